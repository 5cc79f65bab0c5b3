public final class PhaseState {
    public int     interval;
    public boolean flag;
    public int     level;

    public PhaseState(GameCanvas unused) { }
}
