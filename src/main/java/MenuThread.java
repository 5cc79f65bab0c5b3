/**
 * Runs a platform request for a fixed web address on its own thread, discarding any exception.
 */
final class MenuThread extends Thread {
    private GameCanvas canvas;

    MenuThread(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    public final void run() {
        try {
            canvas.midlet.platformRequest("http://portal.example/");
        } catch (Exception e) { }
    }
}
