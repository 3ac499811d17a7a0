// An empty MIDlet for the tests: MicroEmulator's headless host starts it, so that images,
// fonts, record stores and application properties work; the tests then drive the game themselves.
import javax.microedition.midlet.MIDlet;

public class HostMIDlet extends MIDlet {
    static HostMIDlet started;

    public HostMIDlet() {
        started = this;
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
