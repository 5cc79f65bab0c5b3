/*
 * Checks song list screen 5. Moving left from the first song wraps to stage 9, and two right steps
 * wrap round to stage 1. Each move drops the preview player until previewDelay runs out. A locked
 * stage answers K5 with a 30-tick lock tip and stays on the list, and an unlocked one loads.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class SongListTest {
    /**
     * A preview player exists once previewDelay has reached 0.
     */
    private static void awaitPreview() {
        Phone.await("the preview", () -> (Integer) Phone.get("previewDelay") == 0);
        assertNotNull(Phone.get(Phone.canvas.musicPlayer, "player"));
    }

    @Test
    public void movesWrapLockedSongsShowTheirRuleAndAnUnlockedOneLoads() {
        Phone.toMenu(Phone.LEFT_SOFT);
        Phone.press(Phone.K5);
        Phone.press(Phone.K5);
        assertEquals(5, Phone.screen());
        awaitPreview();
        Phone.press(Phone.K4);
        assertEquals(9, Phone.get("stageIdx"));
        assertNull(Phone.get(Phone.canvas.musicPlayer, "player"));
        awaitPreview();
        Phone.press(Phone.K6);
        Phone.press(Phone.K6);
        assertEquals(1, Phone.get("stageIdx"));
        awaitPreview();

        Phone.press(Phone.K5);
        assertEquals(30, Phone.get("lockTipTimer"));
        assertEquals(5, Phone.screen());
        Phone.await("the lock tip", () -> (Integer) Phone.get("lockTipTimer") == 0);

        // K2 moves to a stage that loads: screen 9 first, then guide screen 17.
        Phone.press(Phone.K2);
        awaitPreview();
        Phone.press(Phone.K5);
        assertEquals(9, Phone.screen());
        Phone.awaitScreen(17);
    }
}
