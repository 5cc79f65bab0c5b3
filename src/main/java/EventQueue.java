public final class EventQueue {
    public  int             head;
    public  int             tail;
    public  QueuedEvent     events[];
    private int             limit;
    private GameCanvas      parent;

    public EventQueue(GameCanvas gameCanvas, int offset) {
        parent = gameCanvas;
        limit = 16;
        events = new QueuedEvent[limit];
        head = 0;
        tail = 0;

        for (int i = 0; i < limit; i++)
            events[i] = new QueuedEvent(gameCanvas);
    }
    public final int nextIndex(int increment) {
        return (increment + 1) % limit;
    }
    public final boolean isEmpty() {
        if (tail == head)
            return true;
        else
            return false;
    }
    public final void processHead() {
        if (!isEmpty()) {
            switch (events[head].kind) {
                case 1:
                    parent.setScore(parent.getScore() + 1);
                    parent.setCombo(parent.getCombo() + 2);
                    if (parent.getCombo() >= 70) {
                        parent.setCombo(0);
                        parent.setComboBest(parent.getComboBest() + 1);
                    }
                    parent.setScoreTotal(parent.getScoreTotal() + (200 + (parent.getComboBest() * 5)));
                    parent.resetResultTimer(8); break;
                case 2:
                    parent.setScore(parent.getScore() + 1);
                    parent.setCombo(parent.getCombo() + 4);
                    if (parent.getCombo() >= 70) {
                        parent.setCombo(0);
                        parent.setComboBest(parent.getComboBest() + 1);
                    }
                    parent.setScoreTotal(parent.getScoreTotal() + (200 + (parent.getComboBest() * 10)));
                    parent.resetResultTimer(8); break;
                case 0:
                    parent.setScoreTotal(parent.getScoreTotal() + 4);
                    // falls through to reset the streak
                default:
                    parent.setScore(0);
                    parent.setCombo(0);
                    parent.setComboBest(0);
            }

            events[head].kind = -1;
            events[head].amount = -1;
            events[head].cursor.offset = 0;
            events[head].cursor.length = 0;
            head = nextIndex(head);
        }
    }
}
