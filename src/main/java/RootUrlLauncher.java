import javax.microedition.midlet.MIDlet;

final class RootUrlLauncher extends Thread {
    private GameCanvas canvas;

    RootUrlLauncher(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    public final void run() {
        try {
            ((MIDlet)canvas.midlet).platformRequest("http://portal.example/");
        } catch (Exception e) { }
    }
}
