// The menus as the running game opens them: built by GameFlow or Platform, shown and keyed through Panel.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MenuTest {

    /**
     * Every race and menu step here goes through FlowTest's helpers, which tick Platform once per
     * key press, so each assert sees the state one tick after the key.
     */
    static final int menu = FlowTest.menu;

    /**
     * Moves the highlight down with the 8 key once per entry, then opens it with 5; select(0)
     * opens the first entry, and the menu must already be on screen because nothing here waits for
     * it.
     */
    static void select(int entry) {
        for (int i = 0; i < entry; i++) {
            FlowTest.press(56);
        }
        FlowTest.press(53);
    }

    /**
     * Starting from 4 checks the wrap: opening the second entry takes 4 to 1, and a second 5 on
     * the same highlighted entry gives 2, which the entry's rebuilt text then shows.
     */
    @Test
    public void playersEntryCyclesOneToFourAndShowsIt() {
        FlowTest.toMainMenu();
        GameFlow.playerCount = 4;
        select(1);
        assertEquals(1, GameFlow.playerCount);
        FlowTest.press(53);
        assertEquals(2, GameFlow.playerCount);
        assertTrue(Platform.panel.texts[1].indexOf('2') >= 0);
        // playerCount is static, so leaving it at 2 would make later tests in the same run race
        // with two players.
        GameFlow.playerCount = 1;
    }

    /**
     * Keys 1 and 3 and event 3 (the event that took the map back to the main menu in FlowTest)
     * must leave the main menu alone: still on screen, the same Panel object, highlight on the
     * first entry.
     */
    @Test
    public void wrongKeysChangeNothing() {
        FlowTest.toMainMenu();
        Panel shown = Platform.panel;
        FlowTest.press(49);
        FlowTest.press(51);
        Platform.key(0, 3);
        Platform.update(20);
        assertEquals(menu, Platform.screen);
        assertEquals(shown, Platform.panel);
        assertEquals(0, shown.selected);
    }

    /**
     * A finished cell (0,0) gives progress to erase, and 77 is a marker best score; the fourth
     * entry asks first, so event 3 declines and the marker survives, while the left soft key
     * answers yes and clears it.
     */
    @Test
    public void resetAsksFirstAndOnlyYesErasesProgress() {
        FlowTest.toRace(0);
        FlowTest.drive();
        FlowTest.confirm();
        // These steps walk from the finished race's result back to the main menu so that select(3)
        // reaches the reset entry.
        FlowTest.press(53);
        FlowTest.dismiss();
        Platform.key(0, 3);
        Platform.update(20);
        GameFlow.bestScores[0][0] = 77;
        select(3);
        Platform.key(0, 3);
        Platform.update(20);
        assertEquals(77, GameFlow.bestScores[0][0]);
        select(3);
        Platform.key(0, 2);
        Platform.update(20);
        assertEquals(0, GameFlow.bestScores[0][0]);
        assertEquals(menu, Platform.screen);
        // The reset keeps the first cell unlocked, and Play then starts on column 0.
        assertTrue(GameFlow.unlockedCells[0][0]);
        FlowTest.press(53);
        assertEquals(0, GameFlow.currentCol);
    }

    /**
     * Item 0 uncollected, item 1 collected twice and 12 attempts give values the panel must show:
     * attempts on the sixth line of page one, 29 item lines after 6 turns the page.
     */
    @Test
    public void statisticsListItemsAndOpenOnlyCollectedOnes() {
        FlowTest.toMainMenu();
        Game.items[0] = 0;
        Game.items[1] = 2;
        Game.attempts = 12;
        select(2);
        Panel stats = Platform.panel;
        assertTrue(stats.pages[0].texts[5].indexOf("12") >= 0);
        FlowTest.press(54);
        assertEquals(1, stats.page);
        assertEquals(29, stats.pages[1].texts.length);
        // 5 on the uncollected first item must open nothing, so the same panel stays; one step
        // down, the collected item opens with text 86.
        FlowTest.press(53);
        assertEquals(stats, Platform.panel);
        FlowTest.press(56);
        FlowTest.press(53);
        assertEquals(1, GameFlow.itemIndex);
        assertEquals(Platform.getText(86), Platform.panel.texts[0]);
        // Event 3 returns from the item to the list, which keeps its second page.
        Platform.key(0, 3);
        Platform.update(20);
        assertEquals(1, Platform.panel.page);
    }

    /** The race menu from the pause soft key (left, "Menu"). */
    static void pause() {
        Platform.key(0, 2);
        Platform.update(20);
        assertEquals(menu, Platform.screen);
    }

    /**
     * Resume (first entry, text 8) does not count an attempt, the second entry restarts and counts
     * one, and the last entry, found from the panel's length, leaves for the map.
     */
    @Test
    public void raceMenuResumesRestartsAndLeavesForTheMap() {
        FlowTest.toRace(0);
        int attempts = Game.attempts;
        pause();
        assertEquals(Platform.getText(8), Platform.panel.texts[0]);
        FlowTest.press(53);
        assertEquals(36, Platform.screen);
        assertEquals(attempts, Game.attempts);
        pause();
        select(1);
        assertEquals(36, Platform.screen);
        assertEquals(attempts + 1, Game.attempts);
        // The restart opens a message, which must be closed before the pause soft key reaches the
        // race again.
        FlowTest.dismiss();
        pause();
        select(Platform.panel.texts.length - 1);
        assertEquals(40, Platform.screen);
    }

    /** On cell 1: 6 held too short to clear its gap, then the fall runs out. */
    static void fall() {
        // The test relies on 31 ticks of 20 ms (620 ms) being too short a push for cell 1's gap; a
        // longer hold could clear it, and the round would not end in a fall.
        Platform.key(54, 0);
        for (int i = 0; i < 31; i++) {
            Platform.update(20);
        }
        Platform.key(54, 1);
        FlowTest.runWhile(36, 1000);
    }

    /**
     * A fall must leave the preset best score of 5 untouched and open the race menu whose first
     * entry is text 12, not the resume text 8.
     */
    @Test
    public void aFallFailsTheRoundAndOpensTheRaceMenuWithoutResume() {
        FlowTest.toRace(1);
        GameFlow.bestScores[0][1] = 5;
        fall();
        assertTrue(Game.player.isCrashed());
        assertTrue(Game.roundFailed);
        assertEquals(5, GameFlow.bestScores[0][1]);
        assertEquals(menu, Platform.screen);
        assertEquals(Platform.getText(12), Platform.panel.texts[0]);
    }

    /**
     * Flagging the last cell (row 2, column 32) is what makes the text 34 message follow the
     * result.
     */
    @Test
    public void aFinishIsRecordedAndShownThenTheLastCellMessageThenTheMap() {
        FlowTest.toRace(0);
        assertEquals(1, Game.attempts);
        assertEquals(1, GameFlow.playCounts[0][0]);
        Game.cellFlags[2][32] = 1;
        FlowTest.drive();
        FlowTest.confirm();
        assertEquals(menu, Platform.screen);
        assertTrue(Game.getScore() > 0);
        assertEquals(Game.getScore(), GameFlow.bestScores[0][0]);
        assertTrue(GameFlow.getStarRating(0, 0) >= 4);
        assertTrue(Game.cellFlags[0][0] != 0);
        assertTrue(Game.hasReplay(0));
        assertTrue(GameFlow.unlockedCells[0][1]);
        assertTrue(Game.playTime > 0 && Game.roundSpeed > 0);
        Panel result = Platform.panel;
        // The result's first line shows the score without the round bonus; with a score of 1200
        // and a bonus of 200 it must end in " 1000".
        String score = "" + (Game.getScore() - GameFlow.roundBonus);
        assertTrue(result.pages[0].texts[0].endsWith(" " + score));
        assertEquals(2, result.pages.length);
        FlowTest.press(53);
        assertEquals(Platform.getText(34), Platform.panel.texts[0]);
        FlowTest.press(53);
        assertEquals(40, Platform.screen);
        assertFalse(GameFlow.showLastTrackMessage);
    }

    /**
     * Finishing cell 1 once saves a best run to watch; from the race menu the third entry plays it
     * alone, and two presses of 5 race again.
     */
    @Test
    public void watchingTheBestRunShowsItAloneThenRacesAgain() {
        FlowTest.toRace(1);
        FlowTest.drive();
        FlowTest.confirm();
        FlowTest.press(53);
        FlowTest.enter(1);
        pause();
        select(2);
        assertEquals(36, Platform.screen);
        assertTrue(Game.player.isGhost);
        FlowTest.press(53);
        FlowTest.press(53);
        assertEquals(36, Platform.screen);
        assertFalse(Game.player.isGhost);
        // Watched from a fallen round's menu, 5 races again too.
        fall();
        // The fallen round's menu has no resume entry, so watching moves up from index 2 to index
        // 1.
        select(1);
        assertTrue(Game.player.isGhost);
        FlowTest.press(53);
        assertEquals(36, Platform.screen);
        assertFalse(Game.player.isGhost);
    }

    /**
     * With two players, the first finish hands the turn to player 2 on the same screen; the second
     * finish opens a two-line ranking, higher score first, one line holding the last round's
     * score.
     */
    @Test
    public void playersTakeTurnsOnTheCellThenSeeTheRanking() {
        FlowTest.startToMap();
        GameFlow.playerCount = 2;
        FlowTest.enter(0);
        FlowTest.drive();
        FlowTest.runWhile(36, 10);
        assertEquals(36, Platform.screen);
        assertEquals(2, Game.player.playerNumber);
        FlowTest.dismiss();
        FlowTest.drive();
        FlowTest.runWhile(36, 10);
        assertEquals(menu, Platform.screen);
        assertEquals(2, Platform.panel.texts.length);
        int best = lastNumber(Platform.panel.texts[0]);
        int second = lastNumber(Platform.panel.texts[1]);
        assertTrue(second > 0 && best >= second);
        assertTrue(best == Game.getScore() || second == Game.getScore());
        FlowTest.press(53);
        assertEquals(40, Platform.screen);
        GameFlow.playerCount = 1;
    }

    /**
     * Parses what follows the last space, so "2. 1450" gives 1450; a line not ending in a number
     * throws NumberFormatException.
     */
    static int lastNumber(String text) {
        return Integer.parseInt(text.substring(text.lastIndexOf(' ') + 1));
    }

    /** The test mode that MicroEmulator's jad reading hands the MIDlet (test-mode.jad): 2 and 8. */
    @Test
    public void testModeFromTheJadForcesThreeOrFiveStarsAndSavesNothing() throws Exception {
        Host.up();
        Field loop = Platform.class.getDeclaredField("loop");
        loop.setAccessible(true);
        Field testMode = GameFlow.class.getDeclaredField("testMode");
        testMode.setAccessible(true);
        try {
            Platform.start(HostMIDlet.started);
            Thread started = (Thread) loop.get(null);
            Platform.stop();
            started.join();
            // Holding 2 forces 3 stars and 8 forces 5 (3 + 2k), and in both cases no record "c" is
            // written.
            int[] keys = {50, 56};
            for (int k = 0; k < 2; k++) {
                FlowTest.toRace(0);
                GameFlow.bestScores[0][0] = 0;
                Platform.key(keys[k], 0);
                FlowTest.runWhile(36, 20);
                FlowTest.confirm();
                assertEquals(menu, Platform.screen);
                assertEquals(3 + 2 * k, GameFlow.getStarRating(0, 0));
                assertNull(Platform.loadRecord("c"));
            }
        } finally {
            // testMode is static and set from the jad, so it is cleared even on failure to keep
            // later tests saving normally.
            testMode.setBoolean(null, false);
        }
    }
}
