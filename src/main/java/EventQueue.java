/**
 * Ring of 16 preallocated NoteEvent slots with public m_head and m_tail indices; equal indices
 * mean empty, and processHead then does nothing. Otherwise it applies the head event to the parent
 * canvas. Types 1 and 2 raise the combo and add 2 or 4 energy; at 70 or more, energy resets and
 * the level rises; then they add 200 plus 5 or 10 points per level and reset the combo timer to 8.
 * So energy 68 with type 1 levels up first and scores 205. Type 0 adds 4 points, then it and any
 * other type clear combo, energy and level. The slot is blanked and the head advances, wrapping 15
 * to 0.
 */
public final class EventQueue {
    public  int             m_head;
    public  int             m_tail;
    public  NoteEvent       events[];
    private int             limit;
    private GameCanvas      parent;

    public EventQueue(GameCanvas gameCanvas, int offset) {
        parent = gameCanvas;
        limit = 16;
        events = new NoteEvent[limit];
        m_head = 0;
        m_tail = 0;

        for (int i = 0; i < limit; i++)
            events[i] = new NoteEvent(gameCanvas);
    }
    public final int nextIndex(int index) {
        return (index + 1) % limit;
    }
    public final boolean isEmpty() {
        if (m_tail == m_head)
            return true;
        else
            return false;
    }
    public final void processHead() {
        if (!isEmpty()) {
            switch (events[m_head].eventType) {
                case 1:
                    GameCanvas.setCombo(parent, GameCanvas.getCombo(parent) + 1);
                    GameCanvas.setEnergy(parent, GameCanvas.getEnergy(parent) + 2);
                    if (GameCanvas.getEnergy(parent) >= 70) {
                        GameCanvas.setEnergy(parent, 0);
                        GameCanvas.setEnergyLevel(parent, GameCanvas.getEnergyLevel(parent) + 1);
                    }
                    GameCanvas.setScore(parent, GameCanvas.getScore(parent) + (200 + (GameCanvas.getEnergyLevel(parent) * 5)));
                    GameCanvas.resetComboTimer(parent, 8); break;
                case 2:
                    GameCanvas.setCombo(parent, GameCanvas.getCombo(parent) + 1);
                    GameCanvas.setEnergy(parent, GameCanvas.getEnergy(parent) + 4);
                    if (GameCanvas.getEnergy(parent) >= 70) {
                        GameCanvas.setEnergy(parent, 0);
                        GameCanvas.setEnergyLevel(parent, GameCanvas.getEnergyLevel(parent) + 1);
                    }
                    GameCanvas.setScore(parent, GameCanvas.getScore(parent) + (200 + (GameCanvas.getEnergyLevel(parent) * 10)));
                    GameCanvas.resetComboTimer(parent, 8); break;
                case 0:
                    GameCanvas.setScore(parent, GameCanvas.getScore(parent) + 4);
                    // falls through to reset the streak
                default:
                    GameCanvas.setCombo(parent, 0);
                    GameCanvas.setEnergy(parent, 0);
                    GameCanvas.setEnergyLevel(parent, 0);
            }

            events[m_head].eventType = -1;
            events[m_head].count = -1;
            events[m_head].pos.x = 0;
            events[m_head].pos.y = 0;
            m_head = nextIndex(m_head);
        }
    }
}
