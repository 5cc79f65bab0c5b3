/*
 * Opens help, two wheel turns up from the menu, and checks that its page, held in blinkCounter,
 * stays between 0 and 2 as K8 and K2 step it.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HelpTest {
    @Test
    public void threePagesWithinTheirBoundsThenBack() {
        Phone.toMenu(Phone.LEFT_SOFT);
        MainMenuTest.turn(Phone.K4);
        MainMenuTest.turn(Phone.K4);
        Phone.press(Phone.K5);
        assertEquals(12, Phone.screen());
        int[] keys = {Phone.K8, Phone.K8, Phone.K8, Phone.K2, Phone.K2, Phone.K2};
        // Expected page after each key: the third K8 stays on 2 and the third K2 stays on 0.
        int[] pages = {1, 2, 2, 1, 0, 0};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            assertEquals(pages[i], Phone.get("blinkCounter"));
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.screen());
    }
}
