final class Sprite {
    private boolean active = false;
    private int mode;
    private int x;
    private int y;
    private int frame;
    private int dx;
    private int dy;
    private int ticks;

    public Sprite() {
    }
    public final void reset(int mode, int initX, int unused, int deltaX, int deltaY) {
        active = true;
        this.mode = mode;
        x = initX;
        y = -10;
        frame = 0;
        dx = deltaX;
        dy = deltaY;
    }
    public final boolean isActive() {
        return active;
    }
    public final void deactivate() {
        active = false;
    }
    public final int getX() {
        return x;
    }
    public final int getY() {
        return y;
    }
    public final int getFrame() {
        if (mode == 0)
            return frame;
        else
            return 3 + frame;
    }
    public final boolean isOutOfBounds() {
        if (x < 10 || y > 320)
            return true;
        else
            return false;
    }
    public final void advance() {
        x -= dx;
        y += dy;
        ticks ++;
        if (ticks > 3) {
            ticks = 0;

            switch(mode) {
                case 0:
                    frame = (frame + 1 + 3) % 3;
                    return;
                case 1:
                    frame = (frame + 1 + 2) % 2;
                default:
                    return;
            }
        }
    }
}
