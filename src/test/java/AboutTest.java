/*
 * Opens About from the menu with three downward wheel turns, checks for screen 11 and leaves with
 * the right soft key back to menu screen 2.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AboutTest {
    @Test
    public void onePageThenBack() {
        Phone.toMenu(Phone.LEFT_SOFT);
        MainMenuTest.turn(Phone.K8);
        MainMenuTest.turn(Phone.K8);
        MainMenuTest.turn(Phone.K8);
        Phone.press(Phone.K5);
        assertEquals(11, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(2);
    }
}
