public final class Cursor {
    public int x = 0;
    public int z = 0;

    public Cursor(GameCanvas unused) {}
}
