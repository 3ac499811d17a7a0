// The menu and message widget: a title and word-wrapped items in a box, a moving selection in lists,
// and pages that keys 4 and 6 switch. options[] holds the text ids of its two soft keys.
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Panel {

    private static final TextFont lockedFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 9474192);

    /** Text ids of the left and right soft keys (0 Select, 1 OK, 5 Back); -1 shows none. */
    public int[] options = {-1, -1};
    /** An item whose state is 2 is shown as locked. */
    public int[] itemStates;
    /** The y under the title, as the last paint left it. */
    public int contentY;
    public Panel[] pages;
    public int page;
    public int selected;

    private boolean selectable;
    private boolean framed;
    private int style;
    private String title;
    public String[] texts;
    private Sprite[] icons;
    private int[] frames;
    private int x, y, width, height;
    private int scroll;

    /** kind 0 is a list to select from and 1 is text; framed panels draw their own box. */
    public void setup(int kind, int count, int framed) {
        selectable = kind == 0;
        this.framed = framed != 0;
        texts = new String[count];
        icons = new Sprite[count];
        frames = new int[count];
        itemStates = new int[count];
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setTitle(String text, Sprite sprite, int n) {
        title = text;
    }

    public void setItem(int i, int type, String text, Sprite sprite, int n) {
        texts[i] = text;
        icons[i] = sprite;
        frames[i] = n;
    }

    public void setIconItem(int i, int type, String text, Sprite sprite, int n) {
        setItem(i, type, text, sprite, n);
    }

    public void setPage(int i, Panel panel) {
        if (pages == null) {
            pages = new Panel[texts.length];
        }
        pages[i] = panel;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    public void open() {
        selected = 0;
        scroll = 0;
    }

    public void update(int dt) {
        // Nothing in a panel moves by itself.
    }

    /**
     * Returns the soft-key option chosen (a text id), or -1. Fire chooses the left option; 2 and 8
     * move the selection or scroll the text; 4 and 6 turn pages.
     */
    public int handleKey(int key, int eventType) {
        if (pages != null) {
            int code = eventType == 0 ? Platform.toKeyCode(key) : 0;
            if (code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM6) {
                page = (page + (code == Canvas.KEY_NUM6 ? 1 : pages.length - 1)) % pages.length;
                return -1;
            }
            return pages[page].handleKey(key, eventType);
        }
        if (eventType == 3) {
            return key == options[0] || key == options[1] ? key : -1;
        }
        if (eventType != 0) {
            return -1;
        }
        switch (Platform.toKeyCode(key)) {
            case Canvas.KEY_NUM2:
                move(-1);
                break;
            case Canvas.KEY_NUM8:
                move(1);
                break;
            case Canvas.KEY_NUM5:
                return options[0];
        }
        return -1;
    }

    private void move(int step) {
        if (selectable) {
            selected = (selected + step + texts.length) % texts.length;
        } else {
            int lineHeight = DCThrill.textFont.getHeight();
            scroll = Math.max(0, Math.min(scroll + step * lineHeight, contentHeight(width) - (height - titleHeight()) + lineHeight));
        }
    }

    /** The height this panel needs at width w, at most maxH. */
    public int measure(int w, int maxH) {
        return Math.min(maxH, titleHeight() + contentHeight(w) + 8);
    }

    private int titleHeight() {
        return title == null ? 4 : DCThrill.font.getHeight() + 8;
    }

    private int contentHeight(int w) {
        int total = 0;
        for (int i = 0; i < texts.length; i++) {
            total += lines(i, w).size() * DCThrill.textFont.getHeight();
        }
        return total;
    }

    /** An item's lines at panel width w: the two characters \n break a line, and words wrap. */
    private Vector lines(int i, int w) {
        Vector lines = new Vector();
        String text = texts[i];
        if (text == null) {
            return lines;
        }
        int room = w - 12 - (icons[i] != null ? icons[i].getWidth() + 4 : 0);
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf("\\n", start);
            String part = text.substring(start, end < 0 ? text.length() : end);
            String line = "";
            int word = 0;
            while (word < part.length()) {
                int space = part.indexOf(' ', word);
                String next = part.substring(word, space < 0 ? part.length() : space);
                String joined = line.length() == 0 ? next : line + " " + next;
                if (line.length() > 0 && DCThrill.textFont.stringWidth(joined) > room) {
                    lines.addElement(line);
                    line = next;
                } else {
                    line = joined;
                }
                word = space < 0 ? part.length() : space + 1;
            }
            lines.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        return lines;
    }

    public void paint(Graphics g) {
        if (framed || style == 3) {
            g.setColor(1585240);
            g.fillRect(x, y, width, style == 3 ? titleHeight() : height);
            g.setColor(16777215);
            g.drawRect(x, y, width - 1, (style == 3 ? titleHeight() : height) - 1);
        }
        if (pages != null) {
            pages[page].setBounds(x, y, width, height);
            pages[page].paint(g);
            DCThrill.font.drawString(g, "< " + (page + 1) + "/" + pages.length + " >", x + width - 4, y + 4, Graphics.TOP | Graphics.RIGHT);
            return;
        }
        int top = y + titleHeight();
        if (title != null) {
            DCThrill.font.drawString(g, title, x + 6, y + 4, Graphics.TOP | Graphics.LEFT);
        }
        contentY = top;
        if (style == 3) {
            return;
        }
        int lineHeight = DCThrill.textFont.getHeight();
        int bottom = y + height - 4;
        int itemY = top - scroll;
        if (style == 4) {
            itemY = Math.max(top, y + (height - contentHeight(width)) / 2);
        }
        g.setClip(x, top, width, bottom - top);
        for (int i = 0; i < texts.length; i++) {
            Vector lines = lines(i, width);
            int itemHeight = lines.size() * lineHeight;
            if (selectable && i == selected) {
                // The selection is kept in view by scrolling on the next frame.
                if (itemY < top) {
                    scroll -= top - itemY;
                } else if (itemY + itemHeight > bottom) {
                    scroll += itemY + itemHeight - bottom;
                }
                g.setColor(3957940);
                g.fillRect(x + 2, itemY, width - 4, itemHeight);
            }
            int textX = x + 6;
            if (icons[i] != null) {
                icons[i].setAnimation(itemStates[i], -1, false);
                icons[i].setFrame(frames[i]);
                icons[i].paint(g, textX, itemY);
                textX += icons[i].getWidth() + 4;
            }
            TextFont font = itemStates[i] == 2 ? lockedFont : DCThrill.textFont;
            for (int l = 0; l < lines.size(); l++) {
                String line = (String) lines.elementAt(l);
                if (style == 4) {
                    font.drawString(g, line, x + width / 2, itemY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    font.drawString(g, line, textX, itemY, Graphics.TOP | Graphics.LEFT);
                }
                itemY += lineHeight;
            }
        }
        g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
    }
}
