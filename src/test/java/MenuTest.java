// The menus as the running game opens them: built by GameFlow or Platform, shown and keyed through Panel.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    static final int MENU = FlowTest.MENU;

    /** Start-up to the main menu. */
    static void toMainMenu() {
        Host.up();
        Platform.begin();
        FlowTest.runWhile(FlowTest.LOADING, 500);
        FlowTest.press(53);
        assertEquals(MENU, Platform.screen);
    }

    static void select(int entry) {
        for (int i = 0; i < entry; i++) {
            FlowTest.press(56);
        }
        FlowTest.press(53);
    }

    @Test
    public void playersEntryCyclesOneToFourAndShowsIt() {
        toMainMenu();
        GameFlow.difficulty = 4;
        select(1);
        assertEquals(1, GameFlow.difficulty);
        FlowTest.press(53);
        assertEquals(2, GameFlow.difficulty);
        assertTrue(Platform.panel.texts[1].indexOf('2') >= 0);
        GameFlow.difficulty = 1;
    }

    @Test
    public void wrongKeysChangeNothing() {
        toMainMenu();
        Panel shown = Platform.panel;
        FlowTest.press(49);
        FlowTest.press(51);
        Platform.key(0, 3);
        Platform.update(20);
        assertEquals(MENU, Platform.screen);
        assertEquals(shown, Platform.panel);
        assertEquals(0, shown.selected);
    }

    @Test
    public void resetAsksFirstAndOnlyYesErasesProgress() {
        toMainMenu();
        GameFlow.bestScores[0][0] = 77;
        select(3);
        Platform.key(0, 3);
        Platform.update(20);
        assertEquals(77, GameFlow.bestScores[0][0]);
        select(3);
        Platform.key(0, 2);
        Platform.update(20);
        assertEquals(0, GameFlow.bestScores[0][0]);
        assertEquals(MENU, Platform.screen);
        assertTrue(GameFlow.solvedCells[0][0]);
    }

    @Test
    public void statisticsListItemsAndOpenOnlyCollectedOnes() {
        toMainMenu();
        Game.items[0] = 0;
        Game.items[1] = 2;
        Game.attempts = 12;
        select(2);
        Panel stats = Platform.panel;
        assertTrue(stats.pages[0].texts[5].indexOf("12") >= 0);
        FlowTest.press(54);
        assertEquals(1, stats.page);
        assertEquals(29, stats.pages[1].texts.length);
        FlowTest.press(53);
        assertEquals(stats, Platform.panel);
        FlowTest.press(56);
        FlowTest.press(53);
        assertEquals(1, GameFlow.itemIndex);
        assertEquals(Platform.getText(86), Platform.panel.texts[0]);
        Platform.key(0, 3);
        Platform.update(20);
        assertEquals(1, Platform.panel.page);
    }
}
