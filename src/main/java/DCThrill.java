// The MIDlet: the program's start. It holds the game's fonts and hands the phone's screen to Platform.
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class DCThrill extends MIDlet {

    public static final TextFont font = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 16777215);
    public static final TextFont digitFont = new TextFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE), 16769088);
    public static final TextFont textFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 16777215);

    protected void startApp() {
        Platform.start(this);
    }

    protected void pauseApp() {
        Platform.stop();
    }

    protected void destroyApp(boolean unconditional) {
        Platform.stop();
    }
}
