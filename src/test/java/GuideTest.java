/*
 * Checks that, while no score is kept, starting a song shows guide screen 17, where K5 steps
 * leadStep from 1 to 4 and then starts play on screen 7, and that the guide is skipped once a song
 * has ended with a score.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GuideTest {
    @Test
    public void fivePagesComeBeforeTheFirstPlayOnlyWhileNoScoreIsKept() {
        Phone.toMenu(Phone.LEFT_SOFT);
        Phone.toSong(0);
        assertEquals(17, Phone.screen());
        for (int page = 1; page < 5; page++) {
            Phone.press(Phone.K5);
            assertEquals(page, Phone.get("leadStep"));
            assertEquals(17, Phone.screen());
        }
        Phone.press(Phone.K5);
        assertEquals(7, Phone.screen());

        Phone.endSong(100);
        Phone.awaitGrade(15);
        Phone.press(Phone.K5);
        Phone.press(Phone.RIGHT_SOFT);
        // K5 on the song list starts the same song again, and with 100 now kept it goes straight
        // to screen 7.
        Phone.press(Phone.K5);
        Phone.await("the song", () -> Phone.screen() == 7 || Phone.screen() == 17);
        assertEquals(7, Phone.screen());
    }
}
