/**
 * Mutable holder for a difficulty, a lock flag and a best score.
 */
public final class PhaseState {
    public int     difficulty;
    public boolean locked;
    public int     bestScore;

    public PhaseState(GameCanvas unused) { }
}
