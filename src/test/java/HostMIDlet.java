// An empty MIDlet for the tests: MicroEmulator's headless host starts it, so that images,
// fonts and record stores work; the tests then drive GameFlow themselves.
import javax.microedition.midlet.MIDlet;

public class HostMIDlet extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
