/*
 * Answering the sound question with the right soft key sets volume 0, and the menu opens on item
 * 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void soundOffThenSplashAndTitleReachTheMenu() {
        Phone.toMenu(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.get("mvol"));
        assertEquals(0, Phone.get("menuIndex"));
    }
}
