/*
 * Builds and shows the game canvas, runs its loop on a new thread on each start, and saves data on
 * destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class _AMidlet extends MIDlet implements Runnable{
    static private GameCanvas        game;

    public _AMidlet(){
        game = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(game);
    }
    public void run() {
        // The application exits only when runLoop returns true.
        if (game.runLoop())
            notifyDestroyed();
    }
    
    public void startApp(){
        new Thread(this).start();
        // While the running flag is set, track 0 is not started again.
        if (!game.isRunning) {
            game.musicPlayer.playTrack(0, 0, true);
            game.isRunning = true;
        }
    }
    public void pauseApp(){
        game.stopRunning();
    }
    public void destroyApp(boolean unconditional){
        game.saveData();
    }
}
