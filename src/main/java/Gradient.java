// Vertical colour gradients drawn in bands; the bottom colour is left set for the caller.
import javax.microedition.lcdui.Graphics;

final class Gradient {
    public static void fill(Graphics g, int x, int y, int w, int h, int top, int bottom, int band) {
        for (int i = 0; i < h; i += band) {
            g.setColor(MathUtil.mixColor(top, bottom, i, h));
            g.fillRect(x, y + i, w, Math.min(band, h - i));
        }
        g.setColor(bottom);
    }
}
