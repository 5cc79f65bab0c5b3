import javax.microedition.midlet.MIDlet;

final class UrlLauncher extends Thread {
    private GameCanvas canvas;

    UrlLauncher(GameCanvas c) {
        canvas = c;
    }

    public final void run() {
        try {
            ((MIDlet)canvas.midlet).platformRequest("http://portal.example");
        } catch (Exception e) { }
    }
}
