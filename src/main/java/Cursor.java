/**
 * Mutable x/y pair starting at the origin; the constructor stores nothing.
 */
public final class Cursor {
    public int x = 0;
    public int y = 0;

    public Cursor(GameCanvas unused) {}
}
