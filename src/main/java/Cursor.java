public final class Cursor {
    public int offset = 0;
    public int length = 0;

    public Cursor(GameCanvas unused) {}
}
