// A drawable, animated sprite: one ImageSet per animation, the current frame moved on by time and
// drawn with its anchor at the given point.
import javax.microedition.lcdui.Graphics;

final class Sprite {
    private final ImageSet[] animations;
    private ImageSet set;
    private int animation;
    private int frame;
    /** Time spent in the current frame. */
    private int time;
    /** How many times the animation plays (-1 forever, 0 it stands still), and how many it did. */
    private int loops;
    private int played;
    /** Whether a finished animation stays on its last frame rather than going back to the first. */
    private boolean hold;
    private boolean finished;

    public Sprite(ImageSet set, boolean loop) {
        this(new ImageSet[]{set}, loop);
    }

    /** loop: the animation repeats; otherwise it plays once, stays on its last frame and finishes. */
    public Sprite(ImageSet[] sets, boolean loop) {
        animations = sets;
        setAnimation(0, loop ? -1 : 1, !loop);
    }

    public void paint(Graphics g, int x, int y) {
        g.drawImage(set.frames[frame], x - set.anchorX, y - set.anchorY, Graphics.TOP | Graphics.LEFT);
    }

    /** Shows frame f from its start, and plays the animation's loops anew from there. */
    public void setFrame(int f) {
        frame = f;
        time = 0;
        played = 0;
        finished = false;
    }

    public int getFrame() {
        return frame;
    }

    public int getFrameCount() {
        return set.frames.length;
    }

    public int getWidth() {
        return set.width;
    }

    public int getHeight() {
        return set.height;
    }

    /** From the frame's top-left corner to its anchor: paint at x + getOffsetX() puts the corner at x. */
    public int getOffsetX() {
        return set.anchorX;
    }

    public int getOffsetY() {
        return set.anchorY;
    }

    public int getAnchorX() {
        return set.anchorX;
    }

    public void advance(int dt) {
        if (loops == 0 || finished) {
            return;
        }
        int length = set.frameTime * set.frames.length;
        int t = frame * set.frameTime + time + dt;
        if (loops > 0) {
            played += t / length;
            if (played >= loops) {
                finished = true;
                frame = hold ? set.frames.length - 1 : 0;
                time = 0;
                return;
            }
        }
        t %= length;
        frame = t / set.frameTime;
        time = t % set.frameTime;
    }

    public void setAnimation(int anim, int loops, boolean hold) {
        animation = anim;
        set = animations[anim];
        this.loops = loops;
        this.hold = hold;
        setFrame(0);
    }

    public int getAnimation() {
        return animation;
    }

    public boolean isFinished() {
        return finished;
    }

    /** The records of the current animation; see getFrameDataOffset. */
    public short[] getFrameData() {
        return set.data;
    }

    /** Where the current frame's records start in getFrameData(): a count, then 5 shorts a record. */
    public int getFrameDataOffset() {
        return set.dataOffsets[frame];
    }
}
