import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GradesTest {
    /** Plays the song of the stage from the song list's first song to the given score; returns its grade (0 S .. 3 C). */
    private static int play(int stage, int score) {
        for (int i = 0; i < stage; i++)
            Phone.press(Phone.K6);
        // Wait for the preview so that K5 does not land while it is pending.
        Phone.await("the preview", () -> (Integer) Phone.get("previewDelay") == 0);
        Phone.press(Phone.K5);
        Phone.await("the song", () -> Phone.screen() == 7 || Phone.screen() == 17);
        // The guide shows only while the stage has no kept score.
        if (Phone.screen() == 17)
            Phone.skipGuide();
        Phone.endSong(score);
        Phone.awaitGrade(15);
        // K5 and then right soft leave the results for the song list (5).
        Phone.press(Phone.K5);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, Phone.screen());
        return (Integer) Phone.get("grade");
    }

    @Test
    public void gradesFollowTheStagesThresholdsAndUnlockByTheStagesRule() {
        Phone.toMenu(Phone.LEFT_SOFT);
        Phone.press(Phone.K5);
        Phone.press(Phone.K5);
        PhaseState[] stages = (PhaseState[]) Phone.get("phaseStates");
        // Unlocked by hand so these stages can be played without earning them first.
        stages[3].locked = false;
        stages[8].locked = false;

        // stage 3 unlocks the next song on A: B up to 21000, A up to 23500
        assertEquals(2, play(3, 21000));
        assertTrue(stages[4].locked);
        assertEquals(1, play(3, 21001));
        assertFalse(stages[4].locked);
        // The best score follows the higher play: 21001 after 21000.
        assertEquals(21001, stages[3].bestScore);

        // stage 8 unlocks the next song on S, from 43000
        assertEquals(1, play(8, 42999));
        assertTrue(stages[9].locked);
        assertEquals(0, play(8, 43000));
        assertFalse(stages[9].locked);

        // stage 0 unlocks the next song on B, past 20000; a lower score is a C and unlocks nothing
        assertEquals(3, play(0, 20000));
        assertTrue(stages[1].locked);
    }
}
