// One train on the track: the lead part is driven by the physics (drive: thrust, brakes, slopes,
// flights over gaps) or placed from a recorded run (place); the other parts follow its path.
// Places are 20.12 pixels, speeds pixels per 20 ms step; angles are degrees of the track's normal
// (90 = level), as Track.angles.
final class Car {
    /**
     * Gravity per step squared in 20.12: 1229/4096 is about 0.3 px per step each step; roll takes
     * only its share along the slope.
     */
    private static final int gravity = 1229;
    /**
     * Extra loss of along per step while the brake is held, 0.25 px/step, added to friction in
     * roll.
     */
    private static final int brake = 1024;
    /**
     * Rolling loss per step; any along smaller than this (plus brake) snaps to exactly 0, which
     * stillSteps relies on.
     */
    private static final int friction = 16;
    /**
     * Cap on along in both directions: 16 px per step.
     */
    private static final int maxSpeed = 16 << 12;
    /**
     * Distance along the lead's path between one part and the next, 22 px, so with four parts the
     * last sits 66 px behind.
     */
    private static final int partGap = 22 << 12;
    private static final int maxCombo = 5;
    /** Air steps that make a flight off a crest a jump. */
    private static final int jumpSteps = 15;

    /**
     * posX, posY, angles and the other per-part arrays hold 4 entries, so partCount must not
     * exceed 4.
     */
    public int partCount;
    public int riderCount;
    public int[] angles = new int[4];
    public int velX;
    public int velY;
    /** How fast the train goes, never negative. */
    public int speed;
    public int[] distance = new int[4];
    public int[] segment = new int[4];
    public int finishIndex;
    /**
     * Set to 1 for every part while up is held and the train has not crashed, else 0.
     */
    public int[] thrust = new int[4];
    public boolean sparking;
    public boolean isGhost;
    /**
     * The lead's place, copied in layout except after a crash, when it stays where the crash
     * happened.
     */
    public int viewX;
    public int viewY;
    public int score;
    public int playerNumber = 1;
    public RaceView view;

    /**
     * accel and topSpeed are 0 until setTier runs, so a train driven before that cannot pick up
     * speed.
     */
    private int accel;
    private int topSpeed;
    /** Speed along the track, negative rolling back. */
    public int along;
    /** The lead part's place. */
    public int x;
    public int y;
    private boolean inAir;
    public boolean crashed;
    public boolean finished;
    public boolean started;
    public int combo;
    /** Checkpoint passed on the last step (index into Track.checkpoints), else -1. */
    public int checkpoint;
    public int bonus;
    /**
     * effectStart and effectEnd are one-step flags set by rules; Game.update clears both before
     * each frame's steps.
     */
    public int effectStart;
    public int effectEnd;
    /**
     * Counts 75 steps (1.5 s) from a checkpoint; the step it reaches zero sets effectEnd.
     */
    private int effectTimer;
    public int stillSteps;
    /**
     * Consecutive grounded steps below half of topSpeed; at 50 (1 s) the combo drops one level.
     */
    private int slowSteps;
    private int airSteps;
    /**
     * Set when a flight passes over a point without ground; such a landing raises the combo
     * whatever the flight's length.
     */
    private boolean overGap;
    private int takeoffX;
    public int longestJump;
    public int highest;
    public int topReached;
    public int travelled;
    /**
     * Score accumulator in (20.12 speed) squared units; score is points >> 28 plus bonus.
     */
    private long points;
    private boolean[] passed;
    private int[] posX = new int[4];
    private int[] posY = new int[4];
    /**
     * Ring of the lead's last 32 places; histHead is the newest slot and histCount the filled
     * slots, used to lay the trailing parts along the actual path.
     */
    private int[] histX = new int[32];
    private int[] histY = new int[32];
    private int histCount;
    private int histHead;

    public Car(int parts, int riders) {
        partCount = parts;
        riderCount = riders;
    }

    public void setTier(int tier) {
        // Tier 0 ({45, 40}): accel = 45 * 4096 / 400 = 460 (about 0.11 px/step per step), topSpeed
        // = 40 * 12 * 4096 / 100 = 19660 (about 4.8 px/step).
        accel = Config.tierStats[tier][0] * 4096 / 400;
        topSpeed = Config.tierStats[tier][1] * 12 * 4096 / 100;
    }

    /** Puts the train at the start marker, standing. */
    public void reset() {
        finishIndex = Track.finishIndex;
        x = Track.pointX[8];
        y = Track.pointY[8];
        along = speed = velX = velY = 0;
        inAir = crashed = finished = started = sparking = false;
        combo = 1;
        checkpoint = -1;
        bonus = score = 0;
        points = 0;
        effectStart = effectEnd = effectTimer = 0;
        stillSteps = slowSteps = airSteps = 0;
        longestJump = highest = topReached = travelled = 0;
        // Sized from the loaded track's checkpoints, so reset must follow Track.load.
        passed = new boolean[Track.checkpoints.length];
        // With no history, layout puts the trailing parts on the ground behind the lead.
        histCount = 0;
        for (int i = 0; i < 4; i++) {
            thrust[i] = 0;
        }
        layout();
    }

    public int getX(int i) {
        return posX[i];
    }

    public int getY(int i) {
        return posY[i];
    }

    public boolean isInAir() {
        return inAir;
    }

    public boolean isCrashed() {
        return crashed;
    }

    public int getComboLevel() {
        return combo;
    }

    public int getEffectStart() {
        return effectStart;
    }

    public int getEffectEnd() {
        return effectEnd;
    }

    /** Stopped short of the finish after having started. */
    public boolean isReady() {
        // 25 still steps is half a second standing.
        return started && !finished && !crashed && stillSteps >= 25;
    }

    /** One 20 ms step of the physics with the given controls. */
    public void drive(boolean up, boolean down) {
        // Cleared every step, so checkpoint names one only on the step it was crossed.
        checkpoint = -1;
        // After the finish the controls are overridden to braking, so the train coasts to a stop.
        if (finished) {
            up = false;
            down = true;
        }
        if (up) {
            started = true;
        }
        for (int i = 0; i < 4; i++) {
            thrust[i] = up && !crashed ? 1 : 0;
        }
        int oldX = x;
        // A crashed train falls freely: no ground, friction or rules; the view stays where it
        // crashed.
        if (crashed) {
            velY += gravity;
            x += velX;
            y += velY;
            layout();
            return;
        }
        sparking = down && along > 0 && !inAir;
        if (inAir) {
            fly();
        } else {
            roll(up, down);
        }
        // rules is skipped on the step a flight ends in a crash as well as after it.
        if (!crashed) {
            travelled += Math.abs(x - oldX);
            rules(oldX);
        }
        speed = inAir ? MathUtil.distance(velX, velY) : Math.abs(along);
        layout();
    }

    private void roll(boolean up, boolean down) {
        int i = Track.index(x);
        int dy = Track.pointY[i + 1] - Track.pointY[i];
        int len = MathUtil.distance(Track.spacing, dy);
        // y grows downward, so dy > 0 (downhill) adds speed; on a 45° segment (dy = spacing) along
        // gains gravity / √2, about 869.
        along += Fixed.div(Fixed.mul(gravity, dy), len);
        if (up && along < topSpeed) {
            along += accel;
        }
        if (along > topSpeed) {
            // Above top speed, an eighth of the excess goes each step: with topSpeed 19660 and
            // along 27852 the excess 8192 loses 1024.
            along -= along - topSpeed >> 3;
        }
        int f = friction + (down ? brake : 0);
        if (along > f) {
            along -= f;
        } else if (along < -f) {
            along += f;
        } else {
            along = 0;
        }
        along = Math.max(-maxSpeed, Math.min(maxSpeed, along));
        // Splits along into the segment's direction, (spacing, dy) / len.
        velX = Fixed.div(Fixed.mul(along, Track.spacing), len);
        velY = Fixed.div(Fixed.mul(along, dy), len);
        int nx = x + velX;
        int end = Track.pointX[Track.pointCount - 1];
        // At either track end the train stops dead on the ground.
        if (nx <= 0 || nx >= end) {
            x = nx <= 0 ? 0 : end;
            y = Track.groundY(x);
            along = velX = velY = 0;
        } else if (!Track.hasGround(nx) || y + velY + (gravity >> 1) < Track.groundY(nx) - 4096) {
            // off a lip or over a crest faster than the track bends: the train flies
            inAir = true;
            // Flight state starts afresh; fly runs at once so the takeoff step still moves the
            // train.
            overGap = false;
            airSteps = 0;
            takeoffX = x;
            fly();
        } else {
            x = nx;
            y = Track.groundY(nx);
        }
    }

    private void fly() {
        airSteps++;
        velY += gravity;
        int nx = x + velX;
        int ny = y + velY;
        if (!Track.hasGround(nx)) {
            overGap = true;
            // Over a hole the train crashes once falling more than 6 px below the lip ahead, or on
            // leaving the track's ends.
            if (velY > 0 && ny > Track.pointY[lip(nx)] + (6 << 12) || nx <= 0 || nx >= Track.pointX[Track.pointCount - 1]) {
                crashed = true;
            }
        } else if (ny >= Track.groundY(nx)) {
            if (!Track.hasGround(x)) {
                // crossing the lip: below it the train hits the wall
                int lip = lip(x);
                // Height of the flight line at the lip's x, by linear interpolation; e.g. y = 0,
                // ny = 8 px, covering 4 px with the lip 1 px ahead gives 2 px.
                int atLip = y + (int) ((long) (ny - y) * (Track.pointX[lip] - x) / (nx - x));
                if (atLip > Track.pointY[lip] + (6 << 12)) {
                    crashed = true;
                    x = nx;
                    y = ny;
                    return;
                }
            }
            land(nx);
            return;
        }
        // Height above ground (positive above, since y grows downward); feeds the round's height
        // stat.
        highest = Math.max(highest, Track.groundY(nx) - ny);
        x = nx;
        y = ny;
    }

    /** The first track point past the hole at x in the direction of flight. */
    private int lip(int at) {
        // Moving right, the search starts at the next point; it walks over gap points and stops at
        // either track end.
        int lip = Track.index(at) + (velX > 0 ? 1 : 0);
        while (lip > 0 && lip < Track.pointCount - 1 && Track.isGap(lip)) {
            lip += velX > 0 ? 1 : -1;
        }
        return lip;
    }

    private void land(int nx) {
        int i = Track.index(nx);
        int dy = Track.pointY[i + 1] - Track.pointY[i];
        int len = MathUtil.distance(Track.spacing, dy);
        // Keeps the velocity's component along the landing segment, so the train rolls on at a
        // matching speed.
        along = Fixed.div(Fixed.mul(velX, Track.spacing) + Fixed.mul(velY, dy), len);
        x = nx;
        y = Track.groundY(nx);
        inAir = false;
        // Only flights over a hole or of at least 15 steps (0.3 s), between start and finish,
        // count as jumps.
        if (started && !finished && (overGap || airSteps >= jumpSteps)) {
            combo = Math.min(maxCombo, combo + 1);
            longestJump = Math.max(longestJump, Math.abs(nx - takeoffX));
        }
    }

    /** Score, combo, checkpoints, finish and standing still after a step from oldX. */
    private void rules(int oldX) {
        int v = inAir ? Math.abs(velX) : Math.abs(along);
        topReached = Math.max(topReached, v);
        // Pre-decrement: effectEnd is set on the step the timer reaches zero, never while it is
        // already 0.
        if (effectTimer > 0 && --effectTimer == 0) {
            effectEnd = 1;
        }
        stillSteps = !inAir && along == 0 ? stillSteps + 1 : 0;
        if (!started || finished) {
            return;
        }
        // Braking drops the combo straight back to 1.
        if (sparking) {
            combo = 1;
        }
        if (!inAir && along < topSpeed >> 1 && ++slowSteps >= 50) {
            slowSteps = 0;
            combo = Math.max(1, combo - 1);
        } else if (inAir || along >= topSpeed >> 1) {
            slowSteps = 0;
        }
        // v * v in 2^24 units per px²: at 4 px/step (16384) that is 2^28, one point per step at
        // combo 1; flying adds the same as about 6.3 px/step.
        points += ((long) v * v + (inAir ? 40L << 24 : 0)) * combo;
        for (int k = 0; k < passed.length; k++) {
            int cx = Track.pointX[Track.checkpoints[k]];
            // Only a forward crossing (oldX < cx ≤ x) counts, and each checkpoint only once per
            // reset.
            if (!passed[k] && oldX < cx && x >= cx) {
                passed[k] = true;
                checkpoint = k;
                bonus += 100 * combo;
                effectStart = 1;
                effectTimer = 75;
            }
        }
        score = (int) (points >> 28) + bonus;
        if (x >= Track.pointX[finishIndex]) {
            finished = true;
        }
    }

    /** Moves the lead part of a recorded run to (nx, ny). */
    public void place(int nx, int ny) {
        // Velocity is the difference from the last place, so speed and a flying train's angle
        // follow the recording.
        velX = nx - x;
        velY = ny - y;
        speed = MathUtil.distance(velX, velY);
        x = nx;
        y = ny;
        // Flying when there is no ground or more than 2 px above it.
        inAir = !Track.hasGround(x) || y < Track.groundY(x) - (2 << 12);
        layout();
    }

    /** Places the parts behind the lead along its path, their angles, and the view point. */
    private void layout() {
        // After rolling back on the ground, history at or ahead of x is dropped so no part is laid
        // out in front of the lead.
        if (histCount > 0 && x < histX[histHead] && !inAir) {
            // rolled back over its own path
            while (histCount > 0 && x <= histX[histHead]) {
                // Adding 31 modulo 32 steps one slot back.
                histHead = (histHead + 31) % 32;
                histCount--;
            }
        }
        // A new place is kept only after 4 px of movement (|dx| + |dy|), so a full ring reaches
        // about 124 px back, more than the 66 px three trailing parts need.
        if (histCount == 0 || Math.abs(x - histX[histHead]) + Math.abs(y - histY[histHead]) >= 4 << 12) {
            histHead = (histHead + 1) % 32;
            histX[histHead] = x;
            histY[histHead] = y;
            histCount = Math.min(32, histCount + 1);
        }
        posX[0] = x;
        posY[0] = y;
        angles[0] = inAir || crashed ? normal(velX, velY) : Track.angles[Track.index(x)];
        int ax = x;
        int ay = y;
        int walked = 0;
        int need = partGap;
        int part = 1;
        // Walks history from newest to oldest, dropping a part each time the path walked reaches
        // need (22, 44, 66 px).
        for (int k = 0; k < histCount && part < partCount; k++) {
            int s = (histHead + 32 - k) % 32;
            int bx = histX[s];
            int by = histY[s];
            int len = MathUtil.distance(ax - bx, ay - by);
            while (part < partCount && len > 0 && walked + len >= need) {
                int t = need - walked;
                posX[part] = ax + (int) ((long) (bx - ax) * t / len);
                posY[part] = ay + (int) ((long) (by - ay) * t / len);
                angles[part] = normal(ax - bx, ay - by);
                part++;
                need += partGap;
            }
            walked += len;
            ax = bx;
            ay = by;
        }
        // Parts the history cannot reach go on the ground that much further behind the oldest
        // place, at x 0 at the least.
        for (; part < partCount; part++) {
            posX[part] = Math.max(0, ax - (need - walked));
            posY[part] = Track.groundY(posX[part]);
            angles[part] = Track.angles[Track.index(posX[part])];
            need += partGap;
        }
        for (int i = 0; i < partCount; i++) {
            distance[i] = posX[i];
            segment[i] = Track.index(posX[i]);
        }
        if (!crashed) {
            viewX = x;
            viewY = y;
        }
    }

    /** The normal angle of a travel direction, taken facing forward. */
    private static int normal(int dx, int dy) {
        // Turning a backward direction around keeps the angle facing forward, so rolling back does
        // not flip the parts.
        if (dx < 0) {
            dx = -dx;
            dy = -dy;
        }
        return (MathUtil.atan2(dy, dx) + 90) % 360;
    }
}
