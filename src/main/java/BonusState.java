/**
 * Mutable holder for a best score, lock flag and difficulty level.
 */
public final class BonusState {
    public int     bestScore;
    public boolean locked;
    public int     difficulty;

    public BonusState(GameCanvas unused) { }
}
