/*
 * Plays the second mode's first song to 8001 and checks results screen 4: grade 2, stage 1
 * unlocked, stage 2 still locked and 8001 kept as the best score. K5 then shows the score, and the
 * right soft key returns to that mode's song list, screen 6.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ResultsTest {
    @Test
    public void aScorePastTheRuleUnlocksTheNextSongAndIsKept() {
        Phone.toMenu(Phone.LEFT_SOFT);
        Phone.toSong(1);
        Phone.skipGuide();
        Phone.awaitScreen(8);
        BonusState[] stages = (BonusState[]) Phone.get("bonusStates");
        assertTrue(stages[1].locked);

        Phone.endSong(8001);
        Phone.awaitGrade(4);
        assertEquals(2, Phone.get("grade"));
        assertFalse(stages[1].locked);
        assertTrue(stages[2].locked);
        assertEquals(8001, stages[0].bestScore);

        Phone.press(Phone.K5);
        assertEquals(8001, Phone.get("scoreDisplay"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, Phone.screen());
    }
}
