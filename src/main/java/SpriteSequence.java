/*
 * Loads a .sprite resource into a table of image regions and draws several independent instances
 * from it. Each instance keeps its own sequence, frame, loop flag and enabled flag in parallel
 * arrays indexed by instance. A caller picks a sequence with setSequence or setAnimation, steps it
 * with advance once per tick and paints it with draw. Every per-instance method takes the instance
 * index as its last argument, and frames are addressed as parts[sequence][frame][part].
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A .sprite resource: a byte, the number of sequences; for each sequence a byte, its number of frames;
// for each frame a byte, its number of parts; for each part six shorts: the x, y, width and height of
// its region of the image, then its offset x and y from where the sprite is drawn.
public final class SpriteSequence {
    /**
     * Shared by all instances: while false, advance leaves every instance's frame where it is.
     */
    public  boolean         playing = true;
    private Image           image;
    private short           parts[][][][];
    private int             sequence[];
    private int             frame[];
    private boolean         loop[];
    private boolean         enabled[];
    private boolean         looping[];

    /**
     * Every instance starts enabled, on sequence 0 and frame 0, with loop false; an IOException
     * while reading is printed and ends the load with parts filled only as far as it got.
     */
    public SpriteSequence(String resource, Image image, int instances) {
        this.image = image;
        sequence = new int[instances];
        frame = new int[instances];
        loop = new boolean[instances];
        enabled = new boolean[instances];
        looping = new boolean[instances];
        for (int i = 0; i < instances; i++)
            enabled[i] = true;

        try {
            DataInputStream reader = new DataInputStream(getClass().getResourceAsStream(resource));
            // Each count is one byte and the reads follow the resource's order exactly: sequence
            // by sequence, frame by frame, part by part, six shorts per part.
            parts = new short[reader.readByte()][][][];
            for (int s = 0; s < parts.length; s++) {
                parts[s] = new short[reader.readByte()][][];
                for (int f = 0; f < parts[s].length; f++) {
                    parts[s][f] = new short[reader.readByte()][6];
                    for (int p = 0; p < parts[s][f].length; p++) {
                        for (int j = 0; j < 6; j++)
                            parts[s][f][p][j] = reader.readShort();
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }
    public final void setPlaying(boolean b) {
        playing = b;
    }
    public final void advance(int i) {
        if (!playing)
            return;
        // Pre-increment, then clamp: with 4 frames, frame 3 becomes 4, past the end, so it wraps
        // to 0 when loop is set and goes back to 3 otherwise.
        if (++frame[i] >= getFrameCount(i)) {
            if (loop[i])
                frame[i] = 0;
            else
                frame[i] = getFrameCount(i) - 1;
        }
    }
    /**
     * Resetting the frame to 0 keeps the frame index inside the new sequence, which may have fewer
     * frames than the old one.
     */
    public final void setSequence(int seq, boolean loop, int i) {
        sequence[i] = seq;
        this.loop[i] = loop;
        frame[i] = 0;
    }
    /**
     * Like setSequence, but keeps the instance's current loop flag.
     */
    public final void setAnimation(int seq, int i) {
        sequence[i] = seq;
        frame[i] = 0;
    }
    public final int getSequence(int i) {
        return sequence[i];
    }
    /**
     * No range check: f must stay below getFrameCount for draw and the offset getters to index it.
     */
    public final void setFrame(int f, int i) {
        frame[i] = f;
    }
    public final int getFrame(int i) {
        return frame[i];
    }
    /**
     * Counts the frames of the instance's current sequence, so the result changes whenever the
     * sequence does.
     */
    public final int getFrameCount(int i) {
        return parts[sequence[i]].length;
    }
    public final void setEnabled(boolean b, int i) {
        enabled[i] = b;
    }
    public final boolean isEnabled(int i) {
        return enabled[i];
    }
    /**
     * Reports only instance 0's enabled flag.
     */
    public final boolean isActive() {
        return enabled[0];
    }
    public final void setLooping(boolean b, int i) {
        looping[i] = b;
    }
    public final boolean isLooping(int i) {
        return looping[i];
    }
    /**
     * Reads column 4, the part's stored x offset, in the instance's current frame; getOffsetY
     * reads column 5.
     */
    public final int getOffsetX(int part, int i) {
        return parts[sequence[i]][frame[i]][part][4];
    }
    public final int getOffsetY(int part, int i) {
        return parts[sequence[i]][frame[i]][part][5];
    }
    /**
     * Copies each part's region of the image untransformed to the given point plus the part's
     * offset; anchor 0 places the region's top-left corner there.
     */
    public final void draw(Graphics g, int x, int y, int i) {
        if (!enabled[i])
            return;
        short frameParts[][] = parts[sequence[i]][frame[i]];
        for (int p = 0; p < frameParts.length; p++) {
            short part[] = frameParts[p];
            g.drawRegion(image, part[0], part[1], part[2], part[3], 0, x + part[4], y + part[5], 0);
        }
    }
    public final Image getImage() {
        return image;
    }
    public final void setImage(Image newImage) {
        image = newImage;
    }
    /**
     * After this, draw has no image until setImage supplies one.
     */
    public final void unload() {
        image = null;
    }
}
