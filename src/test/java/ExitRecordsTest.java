/*
 * Checks that scores kept in file-based record storage survive an exit. The test plays a song
 * under a fresh home directory, walks the exit paths and confirms. It then starts this class's
 * main in a second JVM on the same home and compares that run's printout with the records held
 * before the exit. The records string joins best score and locked flag for ten stages of each
 * mode.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExitRecordsTest {
    /**
     * Record files land under this directory through user.home, so deleting it first gives a start
     * with no kept scores.
     */
    private static final File HOME = new File("target/records-home").getAbsoluteFile();

    /** The next start on the same phone: prints the records that the title read. */
    public static void main(String[] args) {
        // Uses the same "--rms file" option as the test, so this run reads the records the test's
        // run stored.
        Phone.toMenu(Phone.RIGHT_SOFT, "--rms", "file");
        System.out.println("RECORDS " + records());
        // Ends the JVM with status 0, which the test checks through waitFor.
        System.exit(0);
    }

    private static String records() {
        PhaseState[] yueshen = (PhaseState[]) Phone.get("phaseStates");
        BonusState[] wulin = (BonusState[]) Phone.get("bonusStates");
        StringBuilder records = new StringBuilder();
        for (int i = 0; i < 10; i++)
            records.append(yueshen[i].bestScore).append(yueshen[i].locked).append(wulin[i].bestScore).append(wulin[i].locked).append(' ');
        return records.toString();
    }

    @Test
    public void noKeepsTheMenuYesSavesTheRecordsAndTheNextStartReadsThemBack() throws Exception {
        new ProcessBuilder("rm", "-rf", HOME.getPath()).start().waitFor();
        System.setProperty("user.home", HOME.getPath());
        Phone.toMenu(Phone.LEFT_SOFT, "--rms", "file");
        Phone.toSong(0);
        Phone.skipGuide();
        Phone.endSong(20001);
        // K5 and then three right soft keys leave the grade screen through the song list and mode
        // select back to the menu.
        Phone.awaitGrade(15);
        Phone.press(Phone.K5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        String kept = records();

        // One turn down selects exit; K5 opens its confirmation and the right soft key answers no,
        // staying on the menu.
        MainMenuTest.turn(Phone.K8);
        Phone.press(Phone.K5);
        assertTrue((Boolean) Phone.get("exitConfirm"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) Phone.get("exitConfirm"));
        assertEquals(2, Phone.screen());
        // Key 7 during a second confirmation also stays on the menu; the left soft key then opens
        // exit screen 14, whose right soft key ends the MIDlet.
        Phone.press(Phone.K5);
        Phone.press(Canvas.KEY_NUM7);
        assertEquals(2, Phone.screen());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(14, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);

        // Runs main in a headless child JVM with the same class path and home; stderr is merged so
        // the read loop drains it too.
        Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Duser.home=" + HOME.getPath(),
                "ExitRecordsTest").redirectErrorStream(true).start();
        String read = null;
        BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream(), "UTF-8"));
        // Only the RECORDS line matters; its text after the 8-character prefix is the records
        // string.
        for (String line; (line = out.readLine()) != null; )
            if (line.startsWith("RECORDS "))
                read = line.substring(8);
        assertEquals(0, next.waitFor());
        // Stage 0 of the first mode kept 20001 and both modes' stage 0 are unlocked; the first
        // mode's stage 1 is now unlocked while the second mode's stays locked.
        assertTrue(kept.startsWith("20001false0false 0false0true "));
        assertEquals(kept, read);
    }
}
