/*
 * Checks the menu wheel: K4 turns it one way and K8 the other, each of the first four items opens
 * its own screen, and five K6 turns reach the exit item.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainMenuTest {
    /**
     * Waits until the index has changed and sprite 2 is back on frame 0, so the next press starts
     * from a settled wheel.
     */
    static void turn(int key) {
        int before = (Integer) Phone.get("menuIndex");
        Phone.press(key);
        Phone.await("the wheel's turn", () -> (Integer) Phone.get("menuIndex") != before && Phone.spriteFrame(2) == 0);
    }

    @Test
    public void theWheelTurnsBothWaysAndEachItemOpensItsScreen() {
        Phone.toMenu(Phone.LEFT_SOFT);
        turn(Phone.K4);
        assertEquals(1, Phone.get("menuIndex"));
        turn(Phone.K8);
        assertEquals(0, Phone.get("menuIndex"));

        // Screens the first four items open, in order: mode select 3, settings 13, help 12 and
        // about 11; the right soft key returns each one to the menu.
        int[] screens = {3, 13, 12, 11};
        for (int item = 0; item < screens.length; item++) {
            Phone.press(Phone.K5);
            assertEquals(screens[item], Phone.screen());
            Phone.press(Phone.RIGHT_SOFT);
            Phone.awaitScreen(2);
            turn(Phone.K2);
        }
        // The fifth item keeps the menu on screen 2.
        Phone.press(Phone.K5);
        assertEquals(2, Phone.screen());
        turn(Phone.K6);
        turn(Phone.K6);
        turn(Phone.K6);
        turn(Phone.K6);
        turn(Phone.K6);
        assertEquals(5, Phone.get("menuIndex"));
        Phone.press(Phone.K5);
        assertTrue((Boolean) Phone.get("exitConfirm"));
    }
}
