/*
 * Checks settings screen 13: on the first row, K6 and K4 step the volume by 20 within 0 to 100,
 * and reaching 0 turns sound off. After K8, K6 turns sound on at 60, K5 turns it off at 0 and K4
 * turns it on at 60 again. K2 then returns to the volume row, where K4 takes 60 to 40.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SettingsTest {
    private static void assertSound(int volume, boolean on) {
        assertEquals(volume, Phone.get("mvol"));
        assertEquals(on, Phone.get("soundOn"));
    }

    @Test
    public void volumeStepsWithinItsBoundsAndSoundToggles() {
        Phone.toMenu(Phone.LEFT_SOFT);
        MainMenuTest.turn(Phone.K4);
        Phone.press(Phone.K5);
        assertEquals(13, Phone.screen());
        Phone.press(Phone.K6);
        Phone.press(Phone.K6);
        Phone.press(Phone.K6);
        assertSound(100, true);
        for (int i = 0; i < 4; i++)
            Phone.press(Phone.K4);
        assertSound(20, true);
        Phone.press(Phone.K4);
        assertSound(0, false);

        Phone.press(Phone.K8);
        Phone.press(Phone.K6);
        assertSound(60, true);
        Phone.press(Phone.K5);
        assertSound(0, false);
        Phone.press(Phone.K4);
        assertSound(60, true);
        Phone.press(Phone.K2);
        Phone.press(Phone.K4);
        assertSound(40, true);

        // The left soft key leaves settings for the menu.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, Phone.screen());
    }
}
