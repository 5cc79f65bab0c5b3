public final class BonusState {
    public int     value;
    public boolean active;
    public int     timer;

    public BonusState(GameCanvas unused) { }
}
