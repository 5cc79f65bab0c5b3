/*
 * Checks that K8 on mode select switches gameMode from 0 to 1, that the left soft key opens that
 * mode's song list on screen 6, and that two right soft presses step back to mode select and then
 * the menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ModeSelectTest {
    @Test
    public void aSwitchChangesTheModeAndOpensItsSongList() {
        Phone.toMenu(Phone.LEFT_SOFT);
        Phone.press(Phone.K5);
        Phone.awaitScreen(3);
        assertEquals(0, Phone.get("gameMode"));
        Phone.press(Phone.K8);
        Phone.await("the switch", () -> (Integer) Phone.get("gameMode") == 1 && Phone.spriteFrame(16) == 0);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(6, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.screen());
    }
}
