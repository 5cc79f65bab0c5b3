/*
 * Drives EventQueue's judging directly, one event at a time, and checks combo, energy, energy
 * level and score after each event on the started game's canvas.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EventQueueTest {
    /**
     * Writes the type into the tail slot, advances the tail and has the queue process its head, so
     * each call judges exactly the event it just queued.
     */
    private static void judge(EventQueue queue, int eventType) {
        queue.events[queue.m_tail].eventType = eventType;
        queue.m_tail = queue.nextIndex(queue.m_tail);
        queue.processHead();
    }

    private static void assertPlay(int combo, int energy, int energyLevel, int score) {
        assertEquals(combo, GameCanvas.getCombo(Phone.canvas));
        assertEquals(energy, GameCanvas.getEnergy(Phone.canvas));
        assertEquals(energyLevel, GameCanvas.getEnergyLevel(Phone.canvas));
        assertEquals(score, GameCanvas.getScore(Phone.canvas));
    }

    @Test
    public void perfectAndCoolRaiseTheStreakGoodAndMissResetIt() {
        Phone.start();
        EventQueue queue = new EventQueue(Phone.canvas, 16);
        judge(queue, 2);
        assertPlay(1, 4, 0, 200);
        judge(queue, 1);
        assertPlay(2, 6, 0, 400);
        // From 66, the next type-2 event gives energy 0 at level 1; at level 1 the scores step by
        // 210 and 205 instead of 200.
        GameCanvas.setEnergy(Phone.canvas, 66);
        judge(queue, 2);
        assertPlay(3, 0, 1, 610);
        judge(queue, 1);
        assertPlay(4, 2, 1, 815);
        judge(queue, 0);
        assertPlay(0, 0, 0, 819);
        judge(queue, 2);
        // Type -1 takes combo and energy from 1 and 4 back to 0 and adds no score.
        judge(queue, -1);
        assertPlay(0, 0, 0, 1019);
        assertTrue(queue.isEmpty());
    }
}
