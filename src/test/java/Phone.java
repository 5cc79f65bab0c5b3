import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

import static org.junit.Assert.fail;

/** The phone: runs _AMidlet in MicroEmulator in this JVM, presses its keys and waits on the game. */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int K2 = Canvas.KEY_NUM2, K4 = Canvas.KEY_NUM4, K5 = Canvas.KEY_NUM5,
            K6 = Canvas.KEY_NUM6, K8 = Canvas.KEY_NUM8;

    static _AMidlet midlet;
    static GameCanvas canvas;
    /** The first error that the host logged, that the game printed or that ended one of its threads. */
    static volatile String error;

    static void start(String... more) {
        // Keeps the first host error; await then fails the test on it at its next poll.
        Logger.addAppender(event -> {
            if (event.getLevel() == LoggingEvent.ERROR && error == null)
                error = event.getMessage() + " " + event.getThrowable();
        });
        // An uncaught exception in any thread is recorded, replacing any earlier error.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> error = thread.getName() + ": " + e);
        // A Throwable printed through println(Object) on stderr is recorded too, and still
        // printed.
        System.setErr(new PrintStream(System.err, true) {
            @Override
            public void println(Object x) {
                if (x instanceof Throwable && error == null)
                    error = x.toString();
                super.println(x);
            }
        });
        // Fixed options come first: a 320 x 240 resizable screen and the MIDlet class. The
        // caller's extras, such as --rms file, follow them.
        String[] args = new String[5 + more.length];
        System.arraycopy(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "240", "_AMidlet"}, 0, args, 0, 5);
        System.arraycopy(more, 0, args, 5, more.length);
        Headless.main(args);
        midlet = (_AMidlet) MIDletBridge.getCurrentMIDlet();
        // Polls for up to 10 s for the canvas. If none appears, canvas stays null and the first
        // get fails.
        long end = System.currentTimeMillis() + 10000;
        while ((canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent()) == null && System.currentTimeMillis() < end)
            pause(10);
    }

    /** Starts the MIDlet, answers the sound question with soundKey and goes through the splash and the title. */
    static void toMenu(int soundKey, String... more) {
        start(more);
        // The sound key is pressed only once splashTimer reaches 10; right soft leaves mvol at 0.
        await("the sound question", () -> (Integer) get("splashTimer") >= 10);
        press(soundKey);
        awaitScreen(19);
        await("the title's first frame", () -> (Integer) get("logoTimer") >= 2);
        press(K5);
        press(K5);
        awaitScreen(2);
    }

    /** From the menu: opens mode select, picks the mode, opens its song list and loads its first song into play or its guide. */
    static void toSong(int mode) {
        press(K5);
        awaitScreen(3);
        if (mode == 1) {
            press(K6);
            await("the other mode", () -> (Integer) get("gameMode") == 1);
        }
        await("the mode's animation", () -> spriteFrame(16) == 0);
        press(K5);
        // Mode m's list is screen 5 + m, its play screen 7 + m and its guide 17 - m. For mode 1
        // that gives 6, 8 and 16.
        awaitScreen(5 + mode);
        await("the preview", () -> (Integer) get("previewDelay") == 0);
        press(K5);
        await("the song", () -> screen() == 7 + mode || screen() == 17 - mode);
    }

    /** Turns the guide's five pages into the song. */
    static void skipGuide() {
        for (int page = 0; page < 5; page++)
            press(K5);
    }

    /** Ends the song in play as the host's end of media does, with the given score at its end. */
    static void endSong(int score) {
        // The score is set only after songOver, so the results see exactly this value.
        endOfMedia();
        await("the song's end", () -> (Boolean) get("songOver"));
        GameCanvas.setScore(canvas, score);
    }

    /** The host's end of media for the track that plays now. */
    static void endOfMedia() {
        // Passes the current player, since the end of an earlier player is ignored.
        canvas.musicPlayer.playerUpdate((Player) get(canvas.musicPlayer, "player"), PlayerListener.END_OF_MEDIA, null);
    }

    /** Waits for the results screen to show its grade. */
    static void awaitGrade(int screen) {
        awaitScreen(screen);
        await("the grade", () -> (Boolean) get("isNew"));
    }

    static int spriteFrame(int sprite) {
        return ((SpriteSequence[]) get("spriteSequences"))[sprite].getFrame(0);
    }

    /**
     * Press and release come back to back on the test thread; a hold needs keyPressed and
     * keyReleased called apart.
     */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static int screen() {
        return (Integer) get("screenState");
    }

    static void awaitScreen(int screen) {
        await("screen " + screen, () -> screen() == screen);
    }

    static void await(String what, BooleanSupplier condition) {
        // Polls every 10 ms for up to 30 s, failing first on any recorded error.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (error != null)
                fail(error);
            if (System.currentTimeMillis() > end)
                fail("waited in vain for " + what + " (screen " + screen() + ")");
            pause(10);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name) {
        return get(canvas, name);
    }

    /**
     * Reads a field declared on the owner's own class, private or not. Inherited fields are not
     * found, and a missing name throws.
     */
    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
