// Starts MicroEmulator's headless phone once per test run (memory record stores, test-mode.jad's
// properties), and the game's start-up load events as Platform runs them.
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class Host {
    private static boolean up;

    static synchronized void up() {
        if (!up) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[]{"--propertiesjad", "test-mode.jad", "--appclassloader", "system", "HostMIDlet"});
            up = true;
        }
    }

    /** The phone as on a first start: no saved progress and no best runs. */
    static void erase() {
        up();
        String[] names = RecordStore.listRecordStores();
        try {
            for (int i = 0; names != null && i < names.length; i++) {
                RecordStore.deleteRecordStore(names[i]);
            }
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** A first start's load events 11 and 5, one player. */
    static void start() {
        erase();
        load(11);
        load(5);
        GameFlow.playerCount = 1;
    }

    static void load(int event) {
        for (int step = 0; step < GameFlow.getLoadSteps(event); step++) {
            GameFlow.onLoadStep(event, step);
        }
        GameFlow.onLoadEnd(event);
    }
}
