/**
 * Thread that asks the platform to open a fixed web address, ignoring failures.
 */
final class EnterThread extends Thread {
    private GameCanvas canvas;

    EnterThread(GameCanvas c) {
        canvas = c;
    }

    public final void run() {
        try {
            canvas.midlet.platformRequest("http://portal.example");
        } catch (Exception e) { }
    }
}
