// The start and the screen flow as Platform runs them: load events, the demo run, the main menu, the map.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FlowTest {

    static final int LOADING = -1;
    static final int MENU = -2;

    /** Ticks Platform until its screen leaves the given one (at most max ticks), drawing each frame. */
    static void runWhile(int screen, int max) {
        Graphics g = Image.createImage(Platform.getWidth(), Platform.getHeight()).getGraphics();
        for (int i = 0; i < max && Platform.screen == screen; i++) {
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
        Platform.update(150);
        if (GameFlow.inMenu) {
            Platform.key(0, 2);
            Platform.update(20);
        }
        assertTrue(!GameFlow.inMenu);
    }

    /** From the start to the map: loads 11 and 5, the demo run, 5 to the main menu, Play. */
    static void startToMap() {
        Host.up();
        Platform.begin();
        runWhile(LOADING, 500);
        assertEquals(39, Platform.screen);
        press(53);
        assertEquals(MENU, Platform.screen);
        press(53);
        assertEquals(40, Platform.screen);
    }

    @Test
    public void startLoadsShowsTheDemoAndLeadsToTheMap() {
        int visits = Game.mapVisits;
        startToMap();
        assertEquals(visits + 1, Game.mapVisits);
        runWhile(40, 5);
        assertEquals(40, Platform.screen);
    }

    @Test
    public void demoEndsByItselfInTheMainMenu() {
        Host.up();
        Platform.begin();
        runWhile(LOADING, 500);
        runWhile(39, 30000);
        assertEquals(MENU, Platform.screen);
    }

    @Test
    public void mapBackSoftKeyReturnsToTheMainMenu() {
        startToMap();
        dismiss();
        Platform.key(0, 3);
        Platform.update(20);
        assertEquals(MENU, Platform.screen);
        assertTrue(Platform.panel.texts.length == 5);
    }
}
