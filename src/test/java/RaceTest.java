// The race: rounds driven through GameFlow as Platform drives them (restart, the best
// run's ghost, the demo), then the physics rules on small tracks of their own.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class RaceTest {

    /** Loads a cell (load event 2) and starts its race (mode 36) with car tier 0. */
    static void race(int row, int col) {
        // Load event 2 reads currentRow and currentCol, so they are set before Host.load;
        // leaveRound first drops a previous round's state.
        Game.leaveRound();
        GameFlow.currentRow = row;
        GameFlow.currentCol = col;
        GameFlow.targetTier = 0;
        Host.load(2);
        GameFlow.setScreen(0, 36);
    }

    /** One tick; an open message is dismissed instead (which drops held keys: key is pressed again). */
    static int tick(int key) {
        // 200 ms lets the message reach the point where it may close, then event (1, 3) closes it;
        // this tick reports 0, so ticks never stops on it.
        if (GameFlow.inMenu) {
            GameFlow.update(200);
            GameFlow.handleKey(1, 3);
            if (key != 0) {
                GameFlow.handleKey(key, 0);
            }
            return 0;
        }
        return GameFlow.update(20);
    }

    /**
     * Returns the first nonzero result of GameFlow.update, or 0 if all n ticks ran without one;
     * the demo test expects 2.
     */
    static int ticks(int key, int n) {
        for (int i = 0; i < n; i++) {
            int result = tick(key);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * 6 is held 20 ticks, then 4 until the train is ready, and every tick must return 0, meaning
     * the round does not end meanwhile.
     */
    @Test
    public void aTrainStoppedShortRestartsOnFire() {
        Host.start();
        race(0, 1);
        int retries = Game.retries;
        tick(0);
        GameFlow.handleKey(54, 0);
        ticks(54, 20);
        GameFlow.handleKey(54, 1);
        GameFlow.handleKey(52, 0);
        for (int i = 0; i < 200 && !Game.player.isReady(); i++) {
            assertEquals(0, tick(52));
        }
        GameFlow.handleKey(52, 1);
        assertTrue(Game.player.isReady());
        if (GameFlow.inMenu) {
            tick(0);
        }
        GameFlow.handleKey(53, 0);
        assertTrue(GameFlow.needsRestart);
        assertEquals(0, tick(0));
        assertEquals(retries + 1, Game.retries);
        assertFalse(Game.player.isReady());
        // Points lie 16 pixels apart, so the start marker, point 8, sits at 128 pixels, 524288 in
        // 20.12.
        assertEquals(Track.pointX[8], Game.player.distance[0]);
    }

    /** The car that RaceView draws beside the player's, or null. */
    static Car rival() throws Exception {
        // RaceView keeps the rival in a private field, read here by reflection.
        Field rival = RaceView.class.getDeclaredField("ghostCar");
        rival.setAccessible(true);
        return (Car) rival.get(Game.view);
    }

    /**
     * Cell 2's first run has no saved best run, hence no rival; the finish saves one, and on
     * re-entering the ghost must pass 100 pixels and stay within 4 pixels of the player.
     */
    @Test
    public void aSavedBestRunIsDrivenByAGhostBesideThePlayer() throws Exception {
        FlowTest.toRace(2);
        assertNull(rival());
        FlowTest.drive();
        FlowTest.confirm();
        FlowTest.press(53);
        FlowTest.enter(2);
        Car ghost = rival();
        assertTrue(ghost.isGhost);
        int start = ghost.getX(0);
        FlowTest.drive();
        assertTrue(ghost.getX(0) > start + (100 << 12));
        assertTrue(Math.abs(ghost.getX(0) - Game.player.getX(0)) < 4 << 12);
    }

    /** Cell 2 is no first cell (game type 0): the hints that follow the first cell's own show. */
    @Test
    public void aLaterCellShowsTheHintsThatFollowTheFirstCells() throws Exception {
        FlowTest.toRace(2);
        Field messagePanel = GameFlow.class.getDeclaredField("messagePanel");
        // The first text of each message shown during the race is collected, and text 50 must be
        // among them.
        messagePanel.setAccessible(true);
        String shown = "";
        Platform.key(54, 0);
        for (int i = 0; i < 3000 && !Game.player.finished; i++) {
            if (GameFlow.inMenu) {
                shown += ((Panel) messagePanel.get(null)).texts[0];
                FlowTest.dismiss();
                Platform.key(54, 0);
            }
            Platform.update(20);
        }
        assertTrue(shown.indexOf(Platform.getText(50)) >= 0);
    }

    /**
     * The demo (screen 39) must finish within 3000 ticks and end the update loop with result 2.
     */
    @Test
    public void theDemoDrivesItselfToTheEnd() {
        Host.start();
        GameFlow.setScreen(0, 39);
        assertEquals(2, ticks(0, 3000));
        assertTrue(Game.player.finished);
        assertEquals(2, Game.gameType);
    }

    /** A car standing on its own small track. */
    static Car car(String track) {
        // The "0 5" head gives target 0 and a post every 5 points; parse takes no cell number.
        Track.parse("0 5 " + track);
        Car car = new Car(3, 2);
        car.setTier(1);
        car.reset();
        return car;
    }

    /** Coasts from the start marker at the given speed (pixels a step) until it crashes or stops. */
    static Car coast(String track, int speed) {
        Car car = car(track);
        car.started = true;
        car.along = speed << 12;
        for (int i = 0; i < 300 && !car.crashed && car.stillSteps == 0; i++) {
            car.drive(false, false);
        }
        return car;
    }

    @Test
    public void aJumpTooSlowFallsAndAFastOneLands() {
        // F12 and F4 fill points 0 to 15, G1,0 makes point 16 a gap and point 17 its far lip at
        // the same height, so a fall ends before and below 17.
        String gap = "F12 F4 G1,0 F30 E F10";
        Car slow = coast(gap, 3);
        assertTrue(slow.isCrashed());
        assertTrue(slow.x < Track.pointX[17] && slow.y > Track.pointY[17]);
        Car fast = coast(gap, 9);
        assertFalse(fast.isCrashed());
        assertTrue(fast.x > Track.pointX[17]);
        assertEquals(2, fast.getComboLevel());
        assertEquals(Track.pointY[17], fast.y);
    }

    @Test
    public void brakingSlowsAndEndsTheCombo() {
        Car braked = car("F40 E F10");
        Car rolling = car("F40 E F10");
        // From equal speed and combo 3, 10 braked steps must spark, lose over 2 pixels a step
        // more, and drop the combo to level 1.
        braked.along = rolling.along = 6 << 12;
        braked.started = rolling.started = true;
        braked.combo = rolling.combo = 3;
        for (int i = 0; i < 10; i++) {
            braked.drive(false, true);
            rolling.drive(false, false);
        }
        assertTrue(braked.sparking);
        assertTrue(braked.along < rolling.along - (2 << 12));
        assertEquals(1, braked.getComboLevel());
        assertEquals(3, rolling.getComboLevel());
    }

    /** The speed after a second of coasting onto a slope rising h pixels. */
    static int coastOnto(int h) {
        // U20,h spreads a rise of h pixels over 20 points; a negative h descends, so from 3 pixels
        // a step the car must end above 4 downhill and below 2 uphill.
        Car car = car("F12 U20," + h + " F20 E F10");
        car.along = 3 << 12;
        for (int i = 0; i < 60; i++) {
            car.drive(false, false);
        }
        return car.along;
    }

    @Test
    public void slopesSpeedUpAndSlowDown() {
        assertTrue(coastOnto(-200) > 4 << 12);
        assertTrue(coastOnto(200) < 2 << 12);
    }

    @Test
    public void aCheckpointCountsOnce() {
        // C after F14 puts the checkpoint at point 13; the car passes it forward, back and
        // forward, and checkpoint is counted only on the first pass, worth a bonus of 100.
        Car car = car("F14 C F30 E F10");
        car.started = true;
        int passes = 0;
        for (int pass = 0; pass < 3; pass++) {
            car.along = (pass % 2 == 0 ? 3 : -3) << 12;
            for (int i = 0; i < 30; i++) {
                car.drive(false, false);
                passes += car.checkpoint >= 0 ? 1 : 0;
            }
        }
        assertTrue(car.x > Track.pointX[13]);
        assertEquals(1, passes);
        assertEquals(100, car.bonus);
    }
}
