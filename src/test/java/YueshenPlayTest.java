/*
 * Plays the first mode's first song against its per-lane note queues. A tap in lane 0 while the
 * head note's y is between 250 and 275 scores a perfect worth 200. A note left to pass is a miss
 * that resets the combo. A hold counts one perfect on press and another on release, and a K6 press
 * in lane 2 removes that lane's head note.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class YueshenPlayTest {
    private static EventQueue queue(int lane) {
        return ((EventQueue[]) Phone.get("queues"))[lane];
    }

    /**
     * The note at the lane's queue head, the next one to be judged.
     */
    private static NoteEvent head(int lane) {
        EventQueue queue = queue(lane);
        return queue.events[queue.m_head];
    }

    /**
     * Polls until the head note has the given count and its y lies in the range from inclusive, to
     * exclusive.
     */
    private static void awaitHead(int lane, int count, int from, int to) {
        Phone.await("a note in lane " + lane, () -> head(lane).count == count && head(lane).pos.y >= from && head(lane).pos.y < to);
    }

    @Test
    public void tapsAndHoldsAreJudgedAndTheMusicsEndOpensTheResults() {
        Phone.toMenu(Phone.LEFT_SOFT);
        Phone.toSong(0);
        Phone.skipGuide();
        Phone.awaitScreen(7);

        awaitHead(0, 1, 250, 275);
        Phone.press(Phone.K4);
        assertEquals(1, Phone.get("perfectHits"));
        assertEquals(200, GameCanvas.getScore(Phone.canvas));

        Phone.await("the second note passing", () -> (Integer) Phone.get("missHits") > 0);
        assertEquals(0, GameCanvas.getCombo(Phone.canvas));
        assertTrue(GameCanvas.getScore(Phone.canvas) < 200);

        awaitHead(0, 2, 250, 275);
        Phone.canvas.keyPressed(Phone.K4);
        assertEquals(2, Phone.get("perfectHits"));
        // Waits until the held note has moved 16 further down before releasing.
        awaitHead(0, 2, 253 + 16, 270 + 16);
        int score = GameCanvas.getScore(Phone.canvas);
        Phone.canvas.keyReleased(Phone.K4);
        assertEquals(3, Phone.get("perfectHits"));
        // The release adds at least 200 to the score taken before it.
        assertTrue(GameCanvas.getScore(Phone.canvas) >= score + 200);

        awaitHead(2, 7, 240, 260);
        EventQueue lane = queue(2);
        int next = lane.nextIndex(lane.m_head);
        Phone.press(Phone.K6);
        // The press removed the head note, so the head index has moved to the next slot.
        assertEquals(next, lane.m_head);

        Phone.endOfMedia();
        Phone.awaitScreen(15);
    }
}
