// A text font for the game's labels: the phone's own Font, drawn in one colour over a dark shadow so
// it reads on any backdrop (there is no bitmap-font art).
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextFont {

    private Font font;
    private int color;

    public TextFont(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        int oldColor = g.getColor();
        g.setFont(font);
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
        g.setColor(oldColor);
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int getHeight() {
        return font.getHeight();
    }
}
