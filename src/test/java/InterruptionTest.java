/*
 * Checks both pauses: hiding the canvas at the menu shows screen 21 and stops the game loop until
 * showNotify, and key 1 during play opens pause screen 22 with paused set until key 3 resumes.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InterruptionTest {
    @Test
    public void hidingPausesTheGameAndShowingResumesIt() {
        Phone.toMenu(Phone.LEFT_SOFT);
        Phone.canvas.hideNotify();
        assertEquals(21, Phone.screen());
        assertFalse(GameCanvas.isRunning);
        Phone.pause(200);
        Phone.canvas.showNotify();
        assertTrue(GameCanvas.isRunning);
        // The right soft key leaves screen 21 for the menu.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.screen());

        Phone.toSong(0);
        Phone.skipGuide();
        Phone.press(Canvas.KEY_NUM1);
        assertEquals(22, Phone.screen());
        assertTrue((Boolean) Phone.get("paused"));
        assertFalse(GameCanvas.isRunning);
        Phone.pause(200);
        Phone.press(Canvas.KEY_NUM3);
        assertTrue(GameCanvas.isRunning);
        // K5 after resuming brings guide screen 17 back.
        Phone.press(Phone.K5);
        Phone.awaitScreen(17);
    }
}
