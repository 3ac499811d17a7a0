// Starts MicroEmulator's headless phone once per test run (memory record stores), and the game's
// start-up load events as Platform runs them.
final class Host {
    private static boolean up;
    private static boolean started;

    static synchronized void up() {
        if (!up) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "HostMIDlet"});
            up = true;
        }
    }

    /** Load events 11 and 5 once, one player. */
    static synchronized void start() {
        up();
        if (!started) {
            load(11);
            load(5);
            started = true;
        }
        GameFlow.difficulty = 1;
    }

    static void load(int event) {
        for (int step = 0; step < GameFlow.getItemValue(event); step++) {
            GameFlow.onEvent(event, step);
        }
        GameFlow.onPause(event);
    }
}
