public final class QueuedEvent {
    public int      kind;
    public int      amount;
    public Cursor   cursor;

    public QueuedEvent(GameCanvas gameCanvas) {
        kind = -1;
        amount = 0;
        cursor = new Cursor(gameCanvas);
    }
}
