// The sprite data as RaceView reads it when load event 5 runs loadSprites(0..5): the 99 map cells
// the cursor walks and the car's flame anchors; and sprites moving on with advance.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    /**
     * Built once in loadSprites and shared by every test, so a test's updates carry over to the
     * next.
     */
    private static RaceView view;

    @BeforeClass
    public static void loadSprites() {
        // ImageSet must be ready before RaceView loads sprites; groups 0 to 5 are loaded as load
        // event 5 does.
        Host.up();
        ImageSet.init();
        GameFlow.currentRow = 0;
        view = new RaceView();
        for (int i = 0; i < 6; i++) {
            view.loadSprites(i, false);
        }
    }

    private static Object field(String name) throws Exception {
        Field f = RaceView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }

    /** Left/right step along a group (odd groups run right to left), up/down mirror p to 10 - p. */
    @Test
    public void mapCellsFormTheCursorWalk() throws Exception {
        int[][] xs = (int[][]) field("cellOffsetX");
        int[][] ys = (int[][]) field("cellOffsetY");
        Set<String> cells = new HashSet<String>();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 33; col++) {
                assertTrue("cell " + row + "/" + col, cells.add(xs[row][col] + "," + ys[row][col]));
            }
            for (int g = 0; g < 3; g++) {
                int first = g * 11;
                for (int p = 1; p < 11; p++) {
                    int dx = xs[row][first + p] - xs[row][first + p - 1];
                    int dy = ys[row][first + p] - ys[row][first + p - 1];
                    assertTrue("step " + row + "/" + (first + p), g % 2 == 0 ? dx > 0 : dx < 0);
                    assertTrue(Math.abs(dx) <= 24 && Math.abs(dy) <= 8);
                    if (g < 2) {
                        assertEquals(xs[row][first + p], xs[row][first + 11 + 10 - p]);
                    }
                }
                for (int p = 0; g < 2 && p < 11; p++) {
                    for (int q = 0; q < 11; q++) {
                        assertTrue(ys[row][first + p] + 16 <= ys[row][first + 11 + q]);
                    }
                }
            }
        }
        assertEquals(99, cells.size());
    }

    /** Frame f faces -11.25 * f degrees (RaceView.angleToIndex); both flames sit behind the car. */
    @Test
    public void flamesSitBehindTheCarInEveryFrame() throws Exception {
        int[][] fx = (int[][]) field("flameX");
        int[][] fy = (int[][]) field("flameY");
        for (int f = 0; f < 32; f++) {
            double a = Math.toRadians(-11.25 * f);
            assertFalse("frame " + f, fx[f][0] == fx[f][1] && fy[f][0] == fy[f][1]);
            for (int slot = 0; slot < 2; slot++) {
                double along = fx[f][slot] * Math.cos(a) + fy[f][slot] * Math.sin(a);
                assertTrue("frame " + f + " flame " + slot, along < -6);
            }
        }
    }

    @Test
    public void mapCursorKeepsMovingWithUpdate() throws Exception {
        Sprite cursor = (Sprite) field("cursorSprite");
        Set<Integer> seen = new HashSet<Integer>();
        for (int t = 0; t < 100; t++) {
            view.update(30);
        }
        for (int t = 0; t < 100; t++) {
            view.update(30);
            seen.add(cursor.getFrame());
        }
        assertEquals(cursor.getFrameCount(), seen.size());
    }

    @Test
    public void playOnceSpriteFinishesOnItsLastFrame() {
        // Advancing 1000 ms ends the play-once sprite; from frame 0 again it must take more than
        // one 20 ms step, stop on its last frame and stay there.
        Sprite burst = new Sprite(ImageSet.load(65621, false), false);
        burst.advance(1000);
        assertTrue(burst.isFinished());
        burst.setFrame(0);
        int steps = 0;
        while (!burst.isFinished()) {
            assertTrue(++steps < 100);
            burst.advance(20);
        }
        assertTrue(steps > 1);
        assertEquals(burst.getFrameCount() - 1, burst.getFrame());
        burst.advance(500);
        assertEquals(burst.getFrameCount() - 1, burst.getFrame());
    }
}
