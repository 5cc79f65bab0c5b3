/**
 * Mutable holder pairing an event type and count with a Cursor built from the given canvas,
 * starting at type -1 and count 0.
 */
public final class NoteEvent {
    public int      eventType;
    public int      count;
    public Cursor   pos;

    public NoteEvent(GameCanvas gameCanvas) {
        eventType = -1;
        count = 0;
        pos = new Cursor(gameCanvas);
    }
}
