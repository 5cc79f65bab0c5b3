public final class PhaseState {
    public int     delay;
    public boolean done;
    public int     level;

    public PhaseState(GameCanvas unused) { }
}
