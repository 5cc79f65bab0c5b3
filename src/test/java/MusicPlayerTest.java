/*
 * Checks that an end-of-media event from a replaced player is ignored: after a second playTrack,
 * only the event from the player now in the player field marks the music finished.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MusicPlayerTest {
    @Test
    public void onlyTheCurrentTracksEndEndsIt() {
        Phone.start();
        MusicPlayer music = new MusicPlayer();
        music.playTrack(30, 0, false);
        Player first = (Player) Phone.get(music, "player");
        music.playTrack(20, 0, false);
        music.playerUpdate(first, PlayerListener.END_OF_MEDIA, null);
        assertFalse(music.isFinished());
        music.playerUpdate((Player) Phone.get(music, "player"), PlayerListener.END_OF_MEDIA, null);
        assertTrue(music.isFinished());
        // Stops the second track.
        music.stopPlayer();
    }
}
