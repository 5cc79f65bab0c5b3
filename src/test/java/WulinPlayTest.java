/*
 * Plays the second mode's first song. It checks the loaded step patterns, enters one pattern with
 * the arrow keys and confirms it with K5 inside the cursor zone. It then confirms the next pass
 * with no input, and ends the music to reach results screen 4.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WulinPlayTest {
    /**
     * Maps direction codes 0 to 3, by index, to keys 2, 8, 4 and 6.
     */
    private static final int[] ARROW_KEYS = {Phone.K2, Phone.K8, Phone.K4, Phone.K6};

    @Test
    public void patternsConfirmedInTheZoneAreJudgedAndTheMusicsEndOpensTheResults() {
        Phone.toMenu(Phone.LEFT_SOFT);
        Phone.toSong(1);
        Phone.skipGuide();
        Phone.awaitScreen(8);

        // the load drew a direction for every arrow and kept the rest beats
        for (int p = 0; p < StepData.steps[0].length; p++) {
            byte[] pattern = StepData.steps[0][p];
            for (int i = 0; i < pattern.length; i++)
                assertTrue(pattern.length == 1 && pattern[0] == 5 || pattern[i] >= 0 && pattern[i] <= 3);
        }

        Phone.await("the third pass", () -> (Integer) Phone.get("beatCount") == 2);
        byte[] pattern = StepData.steps[0][0];
        for (int i = 0; i < pattern.length; i++)
            Phone.press(ARROW_KEYS[pattern[i]]);
        assertEquals(pattern.length, Phone.get("inputCount"));
        // Inside cursorX 182 to 188, K5 gives judgeType 0 and 80 points per entered arrow.
        Phone.await("the zone", () -> (Integer) Phone.get("cursorX") >= 182 && (Integer) Phone.get("cursorX") <= 188);
        Phone.press(Phone.K5);
        assertEquals(0, Phone.get("judgeType"));
        assertEquals(80 * pattern.length, Phone.get("score"));

        Phone.await("the next pass", () -> (Integer) Phone.get("beatCount") == 3);
        // No arrows were entered on this pass, so K5 gives judgeType 3 and clears perfectCombo.
        Phone.await("the zone", () -> (Integer) Phone.get("cursorX") >= 182);
        Phone.press(Phone.K5);
        assertEquals(3, Phone.get("judgeType"));
        assertEquals(0, Phone.get("perfectCombo"));

        Phone.endOfMedia();
        Phone.awaitScreen(4);
    }
}
