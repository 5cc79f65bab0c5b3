/*
 * Checks that the more-games item and the exit screen each ask the phone to open the portal. The
 * emulator's messages are counted, and the listener records each message's text. The first request
 * ends in the portal address with a trailing slash and the second ends without it.
 */
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PortalTest {
    @Test
    public void moreGamesAndTheExitScreenAskThePhoneForThePortal() {
        // Copy-on-write, so the listener can add texts while the test thread reads the size.
        List<String> requests = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, e) -> requests.add(text));
        Phone.toMenu(Phone.LEFT_SOFT);
        MainMenuTest.turn(Phone.K8);
        MainMenuTest.turn(Phone.K8);
        Phone.press(Phone.K5);
        Phone.await("the menu's request", () -> requests.size() == 1);
        assertTrue(requests.get(0).endsWith("http://portal.example/"));

        // Back on exit, K5 asks to confirm and the left soft key opens exit screen 14, whose own
        // left soft key sends the second request.
        MainMenuTest.turn(Phone.K2);
        Phone.press(Phone.K5);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(14, Phone.screen());
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the exit screen's request", () -> requests.size() == 2);
        assertTrue(requests.get(1).endsWith("http://portal.example"));
    }
}
