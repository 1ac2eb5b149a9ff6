/*
 * Holds one positioned, animated object that plays sequences from a FrameSet: play picks a
 * sequence and a repeat count, update advances frames against per-frame delays, and paint draws
 * the current frame shifted by a camera offset. posX and posY are whole pixels, while targetX and
 * targetY are fixed-point with 8 fractional bits; snapToTarget and the fill methods convert
 * between the two. The flags word goes to FrameSet for drawing, and some of its bits also stop
 * painting or updating. A Sprite does nothing until frames is set and a sequence other than -1 is
 * playing.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {
    FrameSet frames;
    int flags;
    int kind;
    int posX;
    int posY;
    int targetX;   // fixed-point target X (>>8)
    int targetY;   // fixed-point target Y (>>8)
    int dirX;
    int dirY;
    int quadrant;
    int sequenceIndex;
    int spareInt1;
    /**
     * Starts true through reset, so a new sprite is not animating until play is called.
     */
    private boolean stopped;
    int spareInt2;
    int frameIndex;
    int spareInt3;
    int spareInt4;
    private int frameTick;
    int repeatsLeft;
    int[] dataPoints;
    int[] scratch;
    int spareInt5;
    boolean hidden;
    boolean flipped;
    boolean mirrored;
    int lastFrame;
    int drawLayer;
    int lastSequence;
    // Map objects (WorldMap): the text shown on talking, and the route walk of an NPC: the
    // fixed-point path nodes, walked from pathIndex down to 0, the node aimed at (nodeX, nodeY), the
    // end of a run-once route and the wait before the next leg.
    int messageId;
    int[] pathPoints;
    int pathIndex;
    int nodeX;
    int nodeY;
    boolean pathDone;
    int waitTimer;
    // Route objects: the current waypoint and the ping-pong direction.
    int pathStep;
    int pathDir;

    Sprite() {
        this.frames = null;
        this.dataPoints = null;
        this.hidden = false;
        this.flipped = false;
        this.mirrored = false;
        this.lastFrame = -1;
        this.lastSequence = -1;
        this.reset();
    }

    Sprite(FrameSet frames, int posX, int posY) {
        this(frames, posX, posY, 0);
    }

    Sprite(FrameSet frames, int posX, int posY, int type) {
        this.frames = null;
        this.dataPoints = null;
        this.hidden = false;
        this.flipped = false;
        this.mirrored = false;
        this.lastFrame = -1;
        this.lastSequence = -1;
        this.reset();
        this.posX = posX;
        this.posY = posY;
        // reset clears frames, so frames has to be assigned after reset, not before.
        this.frames = frames;
        this.kind = type;
    }

    private void reset() {
        this.posX = 0;
        this.posY = 0;
        this.sequenceIndex = -1;
        this.frameIndex = 0;
        this.frames = null;
        this.flags = 0;
        this.frameTick = 0;
        this.repeatsLeft = 0;
        this.stopped = true;
    }

    final void addFlags(final int mask) {
        this.flags |= mask;
    }

    final void removeFlags(final int mask) {
        this.flags &= ~mask;
    }

    final boolean hasFlag(final int mask) {
        return (this.flags & mask) != 0;
    }

    final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    final void setTarget(final int targetX, final int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    /**
     * The arithmetic shift drops the 8 fractional bits, e.g. targetX 2600 gives posX 10, and
     * negative values round down.
     */
    final void snapToTarget() {
        this.posX = this.targetX >> 8;
        this.posY = this.targetY >> 8;
    }

    final void playSequence(final int sequenceIndex) {
        this.play(sequenceIndex, -1, false);
    }

    final void playSequence(final int sequenceIndex, final int repeats) {
        this.play(sequenceIndex, repeats, false);
    }

    /**
     * repeats -1 makes repeatsLeft -2, and update never decrements a negative count, so the
     * sequence loops endlessly; repeats 1 makes repeatsLeft 0, so it plays once and holds its last
     * frame. Calling this again with the current sequence and restart false keeps the frame
     * position but resets the count and resumes playback.
     */
    final void play(int sequenceIndex, final int repeats, final boolean restart) {
        if (this.frames == null) {
            return;
        }
        int outOfRange;
        // An index outside the range falls back to sequence 0, but -1 is accepted, and then paint
        // and update do nothing.
        if (sequenceIndex < -1 || sequenceIndex >= this.frames.sequenceCount()) {
            outOfRange = 1;
        } else {
            outOfRange = 0;
        }
        if (outOfRange != 0) {
            sequenceIndex = 0;
        }
        if (sequenceIndex != this.sequenceIndex || restart) {
            this.sequenceIndex = sequenceIndex;
            this.frameIndex = 0;
            this.frameTick = 0;
        }
        this.repeatsLeft = repeats - 1;
        this.stopped = false;
    }

    final boolean isFinished() {
        if (this.sequenceIndex < 0) {
            return true;
        }
        // An endless loop never reports finished, even while stopped.
        if (this.repeatsLeft < 0) {
            return false;
        }
        return this.stopped;
    }

    final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
        if (this.frames == null || this.sequenceIndex == -1) {
            return;
        }
        // Bit 23 or the sign bit of flags skips drawing; the sign bit also blocks update.
        if (this.hasFlag(8388608) || this.hasFlag(Integer.MIN_VALUE)) {
            return;
        }
        if (!this.stopped) {
            this.frames.drawFrame(graphics, this.sequenceIndex, this.frameIndex, this.posX - offsetX, this.posY - offsetY, this.flags);
        } else if (this.frameIndex >= 0) {
            this.frames.drawFrame(graphics, this.sequenceIndex, this.frameIndex, this.posX - offsetX, this.posY - offsetY, this.flags);
        }
    }

    final void update() {
        // A pending screen refresh, and for kind 2 the GameState suspend switch, freeze the
        // animation without touching its tick count.
        if (this.frames == null || this.sequenceIndex == -1 || GameScreen.refreshPending) {
            return;
        }
        if (this.hasFlag(536870912) || this.hasFlag(Integer.MIN_VALUE)) {
            return;
        }
        if (this.kind == 2 && GameState.suspendType2) {
            return;
        }
        if (this.stopped) {
            return;
        }
        // The frame advances when frameTick reaches the delay: with delay 3 the third update call
        // moves on, and a delay of 0 or 1 moves on at every call.
        final int frameDelay = this.frames.frameDelay(this.sequenceIndex, this.frameIndex);
        ++this.frameTick;
        if (frameDelay > this.frameTick) {
            return;
        }
        this.frameTick = 0;
        ++this.frameIndex;
        // E.g. four frames with repeatsLeft 1: after frame 3 the index wraps to 0 and repeatsLeft
        // becomes 0, so the next pass stops and holds frame 3.
        if (this.frameIndex >= this.frames.frameCount(this.sequenceIndex)) {
            if (this.repeatsLeft == 0) {
                this.frameIndex = this.frames.frameCount(this.sequenceIndex) - 1;
                this.stopped = true;
                return;
            }
            this.frameIndex = 0;
            this.frameTick = 0;
            if (this.repeatsLeft > 0) {
                --this.repeatsLeft;
            }
        }
    }

    final void fillPoints(final int[] out, final int part) {
        this.fillPointsOffset(out, part, this.posX, this.posY);
    }

    final void fillPointsOffset(final int[] out, final int part, final int originX, final int originY) {
        this.frames.fillFramePoints(this.sequenceIndex, this.frameIndex, part, out, this.flags);
        // Only the first pair is moved to world space, by the sprite origin plus the current
        // frame's offset; out[2] and out[3] keep the values FrameSet returned.
        out[0] += originX + this.getFrameOffsetX();
        out[1] += originY + this.getFrameOffsetY();
    }

    final void fillBounds(final int[] out) {
        this.frames.fillFrameBounds(out, this.sequenceIndex, this.frameIndex, this.posX, this.posY, this.flags);
    }

    final void fillPivotPoints(final int[] out, final int part) {
        this.fillPointsFixed(out, part, this.targetX, this.targetY);
    }

    /**
     * All four values are turned into fixed-point before adding, and the origin is expected in
     * fixed-point too, e.g. a point of 5 becomes 1280 plus originX.
     */
    final void fillPointsFixed(final int[] out, final int part, final int originX, final int originY) {
        this.frames.fillFramePoints(this.sequenceIndex, this.frameIndex, part, out, this.flags);
        for (int i = 0; i < 4; ++i) {
            out[i] <<= 8;
        }
        out[0] += originX + (this.getFrameOffsetX() << 8);
        out[1] += originY + (this.getFrameOffsetY() << 8);
    }
    
    private int getFrameOffsetX() {
        return this.frames.getFrameOffsetX(this.sequenceIndex, this.frameIndex);
    }
    
    private int getFrameOffsetY() {
        return this.frames.getFrameOffsetY(this.sequenceIndex, this.frameIndex);
    }

    final int getCurrentFrameId() {
        return this.frames.getFrameId(this.sequenceIndex, this.frameIndex);
    }

    final int getFrameHeight() {
        return this.frames.getFrameHeight(this.getCurrentFrameId());
    }

    final int getFrameTop(final int n) {
        return this.frames.getFrameTop(this.getCurrentFrameId(), 0);
    }

    /**
     * Only kind 3 reads dataPoints, and it copies entries 2 to 5 as fixed-point; any other kind
     * gets four zeros.
     */
    final void loadDataPoints(final int[] out) {
        if (this.kind == 3) {
            out[0] = this.dataPoints[2] << 8;
            out[1] = this.dataPoints[3] << 8;
            out[2] = this.dataPoints[4] << 8;
            out[3] = this.dataPoints[5] << 8;
            return;
        }
        for (int i = 0; i < 4; ++i) {
            out[i] = 0;
        }
    }

    /**
     * A nonzero dirX decides first, negative giving 2 and positive 3, so (-1, 1) gives 2; only
     * with dirX zero does dirY choose 1 for positive or 0 for negative. When both are zero,
     * quadrant keeps its old value.
     */
    final void setDirection(final int dirX, final int dirY) {
        this.dirX = dirX;
        this.dirY = dirY;
        if ((this.dirX < 0 && this.dirY < 0) || (this.dirX < 0 && this.dirY > 0)) {
            this.quadrant = 2;
            return;
        }
        if ((this.dirX > 0 && this.dirY < 0) || (this.dirX > 0 && this.dirY > 0)) {
            this.quadrant = 3;
            return;
        }
        if (this.dirY > 0) {
            this.quadrant = 1;
            return;
        }
        if (this.dirY < 0) {
            this.quadrant = 0;
            return;
        }
        if (this.dirX < 0) {
            this.quadrant = 2;
            return;
        }
        if (this.dirX > 0) {
            this.quadrant = 3;
        }
    }

    /**
     * The palette state is set on the FrameSet, not stored in the sprite.
     */
    final void setPalette(final int state) {
        this.frames.setPalette(state);
    }
}
