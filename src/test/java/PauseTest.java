/*
 * Checks the in-play pause menu, screen 22: continue returns to the song; settings, help and the
 * fourth item open screens 13, 12 and 20, and the right soft key brings each back; two left soft
 * presses leave for the menu with paused cleared.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PauseTest {
    /**
     * Presses K8 until sel reaches the item, then confirms; reaching 0 from 3 needs the selection
     * to wrap round.
     */
    private static void choose(int item) {
        while ((Integer) Phone.get("sel") != item)
            Phone.press(Phone.K8);
        Phone.press(Phone.K5);
    }

    @Test
    public void thePauseMenuContinuesOpensSettingsAndHelpAndExitsAfterConfirmation() {
        Phone.toMenu(Phone.LEFT_SOFT);
        Phone.toSong(0);
        Phone.skipGuide();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(22, Phone.screen());
        assertTrue((Boolean) Phone.get("paused"));
        // K2 from the first item wraps up to item 3, the last.
        Phone.press(Phone.K2);
        assertEquals(3, Phone.get("sel"));

        choose(0);
        // Continue brings back guide screen 17, whose pages must be turned again before play.
        Phone.awaitScreen(17);
        Phone.skipGuide();
        assertFalse((Boolean) Phone.get("paused"));
        Phone.press(Phone.RIGHT_SOFT);

        choose(1);
        assertEquals(13, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(22, Phone.screen());
        choose(2);
        assertEquals(12, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(22, Phone.screen());
        choose(3);
        assertEquals(20, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(22, Phone.screen());
        // Two left soft presses take the game from pause to menu screen 2.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, Phone.screen());
        assertFalse((Boolean) Phone.get("paused"));
    }
}
