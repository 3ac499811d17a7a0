// The race: loads a cell's track, runs the player's rounds (and the self-driving demo) in 20 ms
// physics steps, keeps the round's stats and each cell's best run, which a ghost train drives.
import javax.microedition.lcdui.Graphics;

final class Game {
    private static final int stepTime = 20;
    /** Steps between two recorded places of a run. */
    private static final int runEvery = 2;
    /**
     * 3000 places at one every 2 steps is 120 s of driving; a longer run records only its start.
     */
    private static final int runMax = 3000;

    public static RaceView view;
    public static Car player;
    public static Sprite counterSprite;
    public static int[] items;
    public static int[][] cellFlags;
    public static int[] checkpoints = new int[0];
    public static boolean replayEnabled;
    public static boolean multiplayer;
    public static boolean roundStarted;
    public static boolean roundFailed;
    public static int gameType;
    public static int roundTicks;
    public static int roundSpeed;
    public static int roundDistance;
    public static int roundHeight;
    public static int bestSpeed;
    public static int bestDistance;
    public static int bestHeight;
    public static int playTime;
    public static int totalDistance;
    public static int attempts;
    public static int retries;
    public static int mapVisits;
    public static int pickups;
    public static int character;

    private static Car driver;
    private static Car ghost;
    private static boolean ghostOn;
    /**
     * When false, the next startRound replays the best run instead of a playable round.
     */
    private static boolean active = true;
    /** A round started while inactive: the best run alone. */
    private static boolean replay;
    private static boolean reported;
    private static boolean wasReady;
    private static int cell;
    /**
     * Milliseconds not yet turned into 20 ms steps.
     */
    private static int timeLeft;
    /**
     * Steps since the round started moving; both the recording and the ghost are indexed by it.
     */
    private static int runTicks;
    private static int crashTicks;
    /**
     * Places of this round in whole pixels, one every runEvery steps.
     */
    private static int[] runX = new int[runMax];
    private static int[] runY = new int[runMax];
    private static int runCount;
    private static int runTier;
    private static int[] bestX = new int[0];
    private static int[] bestY = new int[0];
    private static int bestTier;

    public static void init() {
        view = new RaceView();
        items = new int[29];
        cellFlags = new int[3][33];
        counterSprite = new Sprite(ImageSet.load(65722, true), false);
    }

    public static int getLoadSteps() {
        return 2;
    }

    public static void load(int cell, int step, int carCount, int riderCount, boolean demo) {
        // Loading takes two calls (getLoadSteps): step 0 the track and gameType (2 demo, 1 cell 0,
        // 0 otherwise), then the cars and the saved best run.
        if (step == 0) {
            Track.load(cell);
            Game.cell = cell;
            checkpoints = Track.checkpoints;
            gameType = demo ? 2 : cell == 0 ? 1 : 0;
            return;
        }
        makeCars(carCount, riderCount);
        // Emptied first so a cell without a saved run has no ghost.
        bestX = new int[0];
        if (!demo && !multiplayer) {
            byte[] data = Platform.loadRecord("r" + cell);
            if (data != null) {
                readRun(data);
                GameFlow.ghostTier = bestTier;
            }
        }
    }

    private static void makeCars(int parts, int riders) {
        driver = new Car(parts, riders);
        driver.setTier(0);
        driver.reset();
        ghost = new Car(parts, riders);
        ghost.isGhost = true;
        ghost.reset();
        player = driver;
        view.attachCars(driver, null);
    }

    public static void startRound() {
        timeLeft = 0;
        runTicks = 0;
        roundFailed = false;
        // An inactive start puts the ghost in the player's place and skips stats, attempts and
        // recording.
        if (!active) {
            replay = true;
            ghost.reset();
            player = ghost;
            view.attachCars(ghost, null);
            return;
        }
        replay = false;
        reported = false;
        wasReady = false;
        runCount = 0;
        crashTicks = 0;
        roundSpeed = roundDistance = roundHeight = 0;
        runTier = GameFlow.targetTier;
        // The demo always drives the top tier.
        driver.setTier(gameType == 2 ? 2 : runTier);
        driver.playerNumber = GameFlow.playerCount > 1 ? GameFlow.currentPlayer : 1;
        character = driver.playerNumber - 1;
        driver.reset();
        player = driver;
        if (gameType != 2) {
            attempts++;
            GameFlow.playCounts[cell / 33][cell % 33]++;
        }
        // A ghost runs only with replays enabled, outside the demo, when a best run exists.
        ghostOn = replayEnabled && gameType != 2 && bestX.length > 0;
        ghost.reset();
        if (ghostOn) {
            GameFlow.ghostTier = bestTier;
        }
        view.attachCars(driver, ghostOn ? ghost : null);
    }

    public static void resetRound() {
        active = true;
    }

    public static void leaveRound() {
        active = true;
    }

    /** The demo: the loaded track 99 driven by itself until it ends. */
    public static void startDemo() {
        startRound();
    }

    public static int update(int dt) {
        // Cleared before this call's steps, so the view sees each effect flag for one frame.
        player.effectStart = player.effectEnd = 0;
        // A restart request starts the round afresh and counts a retry; no step runs this call.
        if (GameFlow.needsRestart) {
            GameFlow.needsRestart = false;
            retries++;
            startRound();
            GameFlow.roundBonus = 0;
            roundTicks = 0;
            roundStarted = false;
            GameFlow.updateSoftkeys();
            return 0;
        }
        timeLeft += dt;
        // At most 10 steps a call; e.g. dt 45 with nothing left over runs two steps and keeps 5
        // ms, and leftovers still a full step after 10 are dropped.
        for (int n = 0; timeLeft >= stepTime && n < 10; n++) {
            timeLeft -= stepTime;
            step();
        }
        if (timeLeft >= stepTime) {
            timeLeft = 0;
        }
        if (isRunning()) {
            roundTicks += dt;
        }
        view.updateEffects(dt);
        view.updateFireworks(dt);
        view.updateHud(dt);
        view.centerCamera(true);
        view.advanceCamera(dt);
        if (replay || !active) {
            return 0;
        }
        // Softkeys are refreshed only when the driver's readiness flips.
        if (gameType != 2 && driver.isReady() != wasReady) {
            wasReady = !wasReady;
            GameFlow.updateSoftkeys();
        }
        // Returns 1 on every call after a crash; a finish returns 1 just once, guarded by
        // reported.
        if (driver.crashed) {
            roundFailed = true;
            return 1;
        }
        if (driver.finished && !reported) {
            reported = true;
            return 1;
        }
        return 0;
    }

    private static void step() {
        if (replay) {
            playRun(ghost);
            runTicks++;
            return;
        }
        // States before the step, so the crash (debris) and finish (burst) are acted on only the
        // step they happen.
        boolean crashed = driver.crashed;
        boolean finished = driver.finished;
        // The demo always holds up and never brakes.
        driver.drive(gameType == 2 || GameFlow.movingUp, gameType != 2 && GameFlow.movingDown);
        roundStarted |= driver.started;
        if (driver.started) {
            // Records every second moving step; stops after a crash and once the finished train
            // stands still.
            if (runTicks % runEvery == 0 && runCount < runMax && !crashed && !(finished && driver.speed == 0)) {
                runX[runCount] = driver.x >> 12;
                runY[runCount++] = driver.y >> 12;
            }
            // The ghost advances on the same runTicks as the recording, so it keeps time with the
            // driver.
            if (ghostOn) {
                playRun(ghost);
            }
            runTicks++;
        }
        if (driver.checkpoint >= 0) {
            GameFlow.roundBonus = driver.bonus;
            // A checkpoint's item (negative for none) is collected only the first time, and never
            // in the demo.
            int item = Track.checkpointItems[driver.checkpoint];
            if (item >= 0 && items[item] == 0 && gameType != 2) {
                items[item] = 1;
                pickups++;
            }
        }
        if (driver.crashed) {
            if (!crashed) {
                for (int i = 0; i < driver.partCount; i++) {
                    view.spawnDebris(driver.getX(i), driver.getY(i), 2, true, i, false);
                }
            }
            crashTicks += stepTime;
        }
        if (driver.finished && !finished) {
            view.startBurst(0);
        }
        roundSpeed = driver.topReached;
        // Longest jump in whole pixels times 10; height is highest divided by 20.
        roundDistance = (driver.longestJump >> 12) * 10;
        roundHeight = driver.highest / 20;
    }

    /** Moves the car to the best run's place at runTicks. */
    private static void playRun(Car car) {
        // i and j are neighbouring recorded places, f the steps between them; with runEvery 2 and
        // runTicks 5: i = 2, j = 3, f = 1, halfway. Past the end both stick to the last place; i
        // is -1 only for an empty run.
        int i = Math.min(runTicks / runEvery, bestX.length - 1);
        int j = Math.min(i + 1, bestX.length - 1);
        int f = runTicks % runEvery;
        if (i >= 0) {
            car.place((bestX[i] * (runEvery - f) + bestX[j] * f << 12) / runEvery,
                    (bestY[i] * (runEvery - f) + bestY[j] * f << 12) / runEvery);
        }
    }

    public static void paint(Graphics g) {
        view.paintScene(g);
        view.paintTrail(g, 1);
        view.paintHud(g);
    }

    public static void setActive(boolean on) {
        active = on;
    }

    public static int getScore() {
        return driver.score;
    }

    /** Shortly after a fall. */
    public static boolean needsHelp() {
        // 1500 ms after a crash.
        return driver.crashed && crashTicks < 1500;
    }

    public static boolean isRunning() {
        return !replay && driver.started && !driver.finished && !driver.crashed;
    }

    /** A checkpoint is on screen ahead. */
    public static boolean checkpointAhead() {
        for (int k = 0; k < checkpoints.length; k++) {
            int ahead = Track.pointX[checkpoints[k]] - driver.x;
            // width << 11 is half the screen width in 20.12 pixels.
            if (ahead > 0 && ahead < Platform.getWidth() << 11) {
                return true;
            }
        }
        return false;
    }

    /** Keeps this round's run as the cell's best run (saved unless multiplayer). */
    public static void markRecord(int cell) {
        // The run becomes the ghost right away, even when nothing is saved.
        bestTier = runTier;
        bestX = new int[runCount];
        bestY = new int[runCount];
        System.arraycopy(runX, 0, bestX, 0, runCount);
        System.arraycopy(runY, 0, bestY, 0, runCount);
        if (multiplayer || runCount == 0) {
            return;
        }
        // Byte 0 tier, 1-2 place count, 3-6 the first x and y as 16-bit values, then per later
        // place the x and y change as one signed byte each (x 100 then 103 stores 3).
        byte[] data = new byte[7 + 2 * runCount];
        data[0] = (byte) runTier;
        data[1] = (byte) (runCount >> 8);
        data[2] = (byte) runCount;
        data[3] = (byte) (runX[0] >> 8);
        data[4] = (byte) runX[0];
        data[5] = (byte) (runY[0] >> 8);
        data[6] = (byte) runY[0];
        for (int i = 1; i < runCount; i++) {
            data[5 + 2 * i] = (byte) (runX[i] - runX[i - 1]);
            data[6 + 2 * i] = (byte) (runY[i] - runY[i - 1]);
        }
        Platform.saveRecord("r" + cell, data);
    }

    private static void readRun(byte[] data) {
        bestTier = data[0];
        // The count is read unsigned; the first high bytes and the changes are sign-extended,
        // matching what markRecord wrote.
        int count = (data[1] & 255) << 8 | data[2] & 255;
        bestX = new int[count];
        bestY = new int[count];
        bestX[0] = data[3] << 8 | data[4] & 255;
        bestY[0] = data[5] << 8 | data[6] & 255;
        for (int i = 1; i < count; i++) {
            bestX[i] = bestX[i - 1] + data[5 + 2 * i];
            bestY[i] = bestY[i - 1] + data[6 + 2 * i];
        }
    }

    public static boolean hasReplay(int cell) {
        return Platform.loadRecord("r" + cell) != null;
    }

    public static void commitRound() {
        playTime += roundTicks;
        totalDistance += driver.travelled / 20;
    }
}
