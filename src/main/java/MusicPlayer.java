/*
 * Plays one MIDI resource at a time, chosen by track number, at a remembered volume, and records
 * events from the current player so callers can poll whether the track reached its end.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class MusicPlayer implements PlayerListener {
    private int             volume = 60;
    private Player          player = null;
    private VolumeControl   volumeControl;
    private String          lastEvent;

    public final void playTrack(int trackNumber, int unused1, boolean loopPlayback) {
        // Stopping and closing the old player first makes a new track replace the old one instead
        // of overlapping it.
        stopPlayer();

        StringBuffer resourcePath = new StringBuffer();
        resourcePath.append("/");
        resourcePath.append(trackNumber);
        // Track 3, for example, loads "/3.mid".
        resourcePath.append(".mid");

        // Cleared so an end-of-media event recorded for the previous track does not report the new
        // one as finished.
        lastEvent = null;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath.toString()), "audio/midi");
            if (loopPlayback)
                player.setLoopCount(-1);
            else
                player.setLoopCount(1);
            player.start();
            player.addPlayerListener(this);
            setVol(volume);
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public final void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
                System.gc();
            } catch (MediaException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                player = null;
            }
        }
    }
    public final void setVol(int newVolume) {
        volume = newVolume;
        if (player != null) {
            // This may be null when the player offers no volume control; the level is still kept
            // for later players.
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            if (volumeControl != null)
                volumeControl.setLevel(volume);
        }
    }

    public final boolean isFinished() {
        if (lastEvent == PlayerListener.END_OF_MEDIA)
            return true;
        else
            return false;
    }
    public final void playerUpdate(Player player, String event, Object eventData){
        // Events from any other player, such as a previously closed one, are ignored.
        if (player == this.player)
            lastEvent = event;
    }
}
