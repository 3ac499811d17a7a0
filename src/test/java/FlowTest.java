// The start and the screen flow as Platform runs them: load events, the demo run, the main menu, the map.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FlowTest {

    static final int loading = -1;
    static final int menu = -2;

    /**
     * Ticks Platform until its screen leaves the given one (at most max ticks), drawing each frame;
     * open messages are closed.
     */
    static void runWhile(int screen, int max) {
        Graphics g = Image.createImage(Platform.getWidth(), Platform.getHeight()).getGraphics();
        for (int i = 0; i < max && Platform.screen == screen; i++) {
            if (GameFlow.inMenu && Platform.screen > 0) {
                dismiss();
            }
            Platform.update(20);
            Platform.paint(g);
        }
    }

    static void press(int key) {
        Platform.key(key, 0);
        Platform.key(key, 1);
        Platform.update(20);
    }

    /** Closes an open message (a hint) with its OK soft key, once it may close. */
    static void dismiss() {
        for (int i = 0; i < 5 && (GameFlow.inMenu || i == 0); i++) {
            Platform.update(150);
            if (GameFlow.inMenu) {
                Platform.key(0, 2);
            }
            Platform.update(20);
        }
        assertTrue(!GameFlow.inMenu);
    }

    /** From a first start to the main menu: loads 11 and 5, the demo run, 5. */
    static void toMainMenu() {
        Host.erase();
        Platform.begin();
        runWhile(loading, 500);
        assertEquals(39, Platform.screen);
        press(53);
        assertEquals(menu, Platform.screen);
    }

    /** From a first start to the map: the main menu's Play. */
    static void startToMap() {
        toMainMenu();
        press(53);
        assertEquals(40, Platform.screen);
    }

    /** From a first start to the race on cell (0, col); messages closed. */
    static void toRace(int col) {
        startToMap();
        enter(col);
    }

    /** From the map to the race on cell (0, col), opened: its load, the car select, 5. */
    static void enter(int col) {
        dismiss();
        GameFlow.unlockedCells[0][col] = true;
        GameFlow.currentRow = 0;
        GameFlow.currentCol = col;
        press(53);
        runWhile(loading, 50);
        assertEquals(41, Platform.screen);
        dismiss();
        press(53);
        assertEquals(36, Platform.screen);
        dismiss();
    }

    /**
     * Holds 6 until the train finishes or falls, or the turn ends; a message is closed with 6
     * pressed again at once, so that no tick of the race goes without it.
     */
    static void drive() {
        int turn = GameFlow.currentPlayer;
        Platform.key(54, 0);
        for (int i = 0; i < 5000 && !Game.player.finished && !Game.player.isCrashed() && turn == GameFlow.currentPlayer; i++) {
            if (GameFlow.inMenu) {
                Platform.update(150);
                Platform.key(0, 2);
                Platform.key(54, 0);
            }
            Platform.update(20);
        }
        Platform.key(54, 1);
    }

    /** After a finish: the count-up, then 5 until Platform leaves the race. */
    static void confirm() {
        for (int i = 0; i < 50 && Platform.screen == 36; i++) {
            dismiss();
            press(53);
        }
    }

    @Test
    public void startLoadsShowsTheDemoAndLeadsToTheMapAndBack() {
        startToMap();
        dismiss();
        int visits = Game.mapVisits;
        Platform.key(0, 3);
        Platform.update(20);
        assertEquals(menu, Platform.screen);
        assertEquals(5, Platform.panel.texts.length);
        press(53);
        assertEquals(40, Platform.screen);
        assertEquals(visits + 1, Game.mapVisits);
    }
}
