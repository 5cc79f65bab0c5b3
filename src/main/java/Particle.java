/**
 * Moving sprite spawned 10 pixels above the top at a given x; each update subtracts dx from x and
 * adds dy to y. It counts as finished once x drops under 10 or y passes 320. Once every four
 * updates, mode 0 cycles frames 0 to 2 and mode 1 cycles frames 0 to 1. getType offsets every
 * non-zero mode by 3, so mode 1 reports 3 or 4. Only reset clears the alive flag.
 */
final class Particle {
    private boolean active = false;
    private int mode;
    private int x;
    private int y;
    private int frame;
    private int dx;
    private int dy;
    private int ticks;

    public Particle() {
    }
    public final void spawn(int mode, int initX, int unused, int deltaX, int deltaY) {
        active = true;
        this.mode = mode;
        x = initX;
        y = -10;
        frame = 0;
        dx = deltaX;
        dy = deltaY;
    }
    public final boolean isAlive() {
        return active;
    }
    public final void reset() {
        active = false;
    }
    public final int getX() {
        return x;
    }
    public final int getY() {
        return y;
    }
    public final int getType() {
        if (mode == 0)
            return frame;
        else
            return 3 + frame;
    }
    public final boolean isFinished() {
        if (x < 10 || y > 320)
            return true;
        else
            return false;
    }
    public final void update() {
        x -= dx;
        y += dy;
        ticks ++;
        if (ticks > 3) {
            ticks = 0;

            switch(mode) {
                case 0:
                    frame = (frame + 1) % 3;
                    return;
                case 1:
                    frame = (frame + 1) % 2;
                default:
                    return;
            }
        }
    }
}
