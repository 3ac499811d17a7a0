// The phone side of the game: the full-screen canvas and its loop, keys and soft keys, the text
// table, record stores, and the screen flow from the load events through GameFlow's modes and menus.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game on the phone. start makes one canvas and a loop thread that calls update and then
 * repaints, about every 30 ms. Key events arrive on the phone's thread and are queued in pairs
 * under a lock; each tick hands them to key, which passes them to the open Panel or to GameFlow.
 * screen picks the path: loading runs one load step per tick, menu waits for an option that
 * menuAction turns into the next screen, and any other value is a GameFlow mode whose update
 * result goes to result. softkeys holds the text ids drawn in the bottom corners and sent when a
 * soft key is pressed.
 */
final class Platform {

    /**
     * Screens of Platform's own beside GameFlow's modes 36, 39, 40 and 41 (and 24, 25, shown as a
     * message).
     */
    private static final int loading = -1;
    /**
     * screen holds -1 while loading and -2 while a Panel is open; every mode this class shows is
     * positive, so these two values cannot clash with a mode.
     */
    private static final int menu = -2;

    /**
     * These are values of menuId, which tells menuAction what a returned option means.
     */
    private static final int mainMenu = 1;
    private static final int resetMenu = 2;
    private static final int statsMenu = 3;
    private static final int itemMenu = 4;
    private static final int raceMenu = 5;
    private static final int resultMenu = 6;
    private static final int rankMenu = 7;
    private static final int endMenu = 8;

    /** Race menu entries, by text id. */
    private static final int resumeEntry = 8;
    /**
     * Entries are text ids, the same ones that list shows, so menuAction can compare the selected
     * entry against these constants.
     */
    private static final int restartEntry = 12;
    private static final int watchEntry = 13;
    private static final int toMapEntry = 19;

    private static MIDlet midlet;
    private static View view;
    /** The running loop's thread; a loop ends once it is no longer this one. */
    private static volatile Thread loop;

    public static int screen;
    private static int menuId;
    public static Panel panel;
    private static int[] menuEntries;
    /**
     * Set when the race menu starts a replay. In mode 36, result 2 then restarts the round instead
     * of scoring it, and restart clears the flag.
     */
    private static boolean watching;

    /**
     * The load events run in order. loadIndex is the event now running, loadStep is its next step,
     * and loadNext is the mode shown once all events are done.
     */
    private static int[] loadEvents;
    private static int loadIndex;
    private static int loadStep;
    private static int loadNext;

    /**
     * Index 0 is the left soft key and 1 the right; -1 draws no label and sends nothing.
     */
    private static final int[] softkeys = {-1, -1};
    /** Key events from the phone's thread: code, and 0 press, 1 release, 2 and 3 left/right soft key. */
    private static final int[] keyQueue = new int[32];
    /**
     * Counts ints, not events. Each event takes two slots, so at most 16 events wait between ticks
     * and any later ones are dropped.
     */
    private static int keyCount;

    /** The canvas; its size is the game's screen. */
    private static final class View extends Canvas implements Runnable {

        private View() {
            // In full-screen mode getWidth and getHeight cover the whole display, so paint draws
            // the soft key labels itself.
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            Platform.paint(g);
        }

        protected void keyPressed(int keyCode) {
            // Codes -6 and -7 are taken as the left and right soft keys (types 2 and 3); every
            // other press is type 0.
            queueKey(keyCode, keyCode == -6 ? 2 : keyCode == -7 ? 3 : 0);
        }

        protected void keyReleased(int keyCode) {
            queueKey(keyCode, 1);
        }

        public void run() {
            long last = System.currentTimeMillis();
            // The loop ends once stop sets loop to null, or once start replaces it with a newer
            // thread.
            while (loop == Thread.currentThread()) {
                long now = System.currentTimeMillis();
                // A long load or a pause gives one big step; it is cut to 100 ms.
                update((int) Math.min(now - last, 100));
                last = now;
                repaint();
                // Waits until the queued paint has run, so the next update never runs while this
                // frame is being drawn.
                serviceRepaints();
                long spent = System.currentTimeMillis() - now;
                try {
                    // Aims at about 30 ms a frame: a tick that took 12 ms sleeps 18, and one that
                    // took 40 ms still sleeps 5, which leaves the phone's thread time to run.
                    Thread.sleep(Math.max(5, 30 - spent));
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public static void start(MIDlet owner) {
        // Only the first call sets the MIDlet and begins the game. A later call keeps all state
        // and just shows the canvas and starts a fresh loop thread.
        if (midlet == null) {
            midlet = owner;
            if ("on".equals(owner.getAppProperty("DCThrill-Test-Mode"))) {
                GameFlow.setTestMode();
            }
            begin();
        }
        Display.getDisplay(owner).setCurrent(view());
        loop = new Thread(view());
        loop.start();
    }

    public static void stop() {
        loop = null;
    }

    /** The start: load events 11 and 5, then the demo run. */
    public static void begin() {
        GameFlow.playerCount = 1;
        // The player count goes back to 1; load events 11 and 5 then run before mode 39 is shown.
        load(new int[]{11, 5}, 39);
    }

    /** The canvas, made on first use (the tests use Platform without the MIDlet). */
    private static View view() {
        if (view == null) {
            view = new View();
        }
        return view;
    }

    public static int getWidth() {
        return view().getWidth();
    }

    public static int getHeight() {
        return view().getHeight();
    }

    public static int getSoftkeyHeight() {
        // The soft key bar is one font line plus 4 pixels high; openMenu keeps panels above it.
        return DCThrill.font.getHeight() + 4;
    }

    public static String getText(int id) {
        return Assets.texts[id];
    }

    /** Replaces {0}, {1} ... in fmt by args. */
    public static String format(String fmt, String[] args) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < fmt.length()) {
            char c = fmt.charAt(i);
            int end = fmt.indexOf('}', i);
            // A '{' needs a '}' with at least one character between them. For example, "{0}
            // players" with {"2"} gives "2 players", while "{}" or a lone '{' is copied unchanged.
            if (c == '{' && end > i + 1) {
                sb.append(args[Integer.parseInt(fmt.substring(i + 1, end))]);
                i = end + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    public static int toKeyCode(int key) {
        // Digit keys pass through unchanged. Other keys are mapped by game action to the digit
        // that Panel and GameFlow read, so the up arrow becomes KEY_NUM2; keys with no mapping are
        // returned as they are.
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            return key;
        }
        switch (view().getGameAction(key)) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            default:
                return key;
        }
    }

    public static void clearSoftkeys() {
        softkeys[0] = -1;
        softkeys[1] = -1;
    }

    /**
     * Slot 1 is the left soft key and 3 the right one; 0 takes the next free side, left first.
     */
    public static void addSoftkey(int textId, int slot) {
        // Two calls with slot 0 put the first id on the left and the second on the right, because
        // the left slot is no longer -1. Slot 3, or any value other than 0 and 1, goes to the
        // right.
        if (slot == 1 || slot == 0 && softkeys[0] == -1) {
            softkeys[0] = textId;
        } else {
            softkeys[1] = textId;
        }
    }

    public static void saveRecord(String name, byte[] data) {
        try {
            // Each store keeps one record. The first save adds it and later saves overwrite record
            // 1; a failed save is silently ignored.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    public static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // An empty store returns null, the same as a store that does not exist.
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            // No such record store yet.
            return null;
        }
    }

    private static void queueKey(int code, int type) {
        synchronized (keyQueue) {
            // keyCount is always even and the array length is even, so both writes of a pair fit
            // whenever this check passes.
            if (keyCount < keyQueue.length) {
                keyQueue[keyCount++] = code;
                keyQueue[keyCount++] = type;
            }
        }
    }

    /** One tick of the game: the keys queued since the last tick, then the current screen. */
    public static void update(int dt) {
        synchronized (keyQueue) {
            // Keys are handled on the loop thread before the screen updates, so key handling never
            // runs at the same time as update. The lock also makes queueKey wait until this loop
            // has finished.
            for (int i = 0; i < keyCount; i += 2) {
                key(keyQueue[i], keyQueue[i + 1]);
            }
            keyCount = 0;
        }
        if (screen == loading) {
            // Only loads whose first event is 2, which mode 40 starts, let the view's time run on;
            // the start-up load leaves it still.
            if (loadEvents[0] == 2) {
                Game.view.addElapsed(dt);
            }
            stepLoad();
        } else if (screen == menu) {
            Game.view.addElapsed(dt);
            panel.update(dt);
        } else {
            result(GameFlow.update(dt));
        }
    }

    /** A key: type 0 press, 1 release, 2 left and 3 right soft key. */
    public static void key(int code, int type) {
        if (type >= 2) {
            int id = softkeys[type - 2];
            if (screen == menu) {
                // The id goes to the panel as event type 3, and the panel returns it only when it
                // is one of its own options.
                menuAction(id < 0 ? -1 : panel.handleKey(id, 3));
            } else if (screen != loading && GameFlow.inMenu && type == 2) {
                // An open message takes the left soft key as its OK.
                GameFlow.handleKey(1, 3);
            } else if (screen != loading && id >= 0) {
                GameFlow.handleKey(id, 3);
            }
        } else if (screen == menu) {
            if (type == 0) {
                menuAction(panel.handleKey(code, 0));
            }
        } else if (screen != loading) {
            GameFlow.handleKey(code, type);
        }
    }

    /**
     * Soft keys are cleared, so no labels show while loading.
     */
    private static void load(int[] events, int next) {
        screen = loading;
        loadEvents = events;
        loadIndex = 0;
        loadStep = 0;
        loadNext = next;
        clearSoftkeys();
    }

    /** One step of the running load event a tick, then onPause, then the next event or screen. */
    private static void stepLoad() {
        int event = loadEvents[loadIndex];
        // Each tick runs a single step. With 3 steps, steps 0, 1 and 2 run on three ticks and
        // onLoadEnd runs on the fourth.
        if (loadStep < GameFlow.getLoadSteps(event)) {
            GameFlow.onLoadStep(event, loadStep++);
            return;
        }
        GameFlow.onLoadEnd(event);
        loadStep = 0;
        if (++loadIndex == loadEvents.length) {
            show(0, loadNext);
        }
    }

    /** Shows one of GameFlow's modes. */
    private static void show(int from, int mode) {
        screen = mode;
        GameFlow.setScreen(from, mode);
    }

    /** What Platform does with GameFlow.update's result in each mode. */
    private static void result(int r) {
        // Maps each mode's result to the next screen. In mode 39, 2 opens the main menu. In 40, 2
        // loads event 2 and then shows mode 41, and 3 returns to the main menu. In 41, 2 starts
        // mode 36 with player 1, and 3 goes back to mode 40.
        switch (screen) {
            case 39:
                if (r == 2) {
                    openMain();
                }
                break;
            case 40:
                if (r == 2) {
                    load(new int[]{2}, 41);
                } else if (r == 3) {
                    openMain();
                }
                break;
            case 41:
                if (r == 2) {
                    GameFlow.currentPlayer = 1;
                    show(0, 36);
                } else if (r == 3) {
                    show(0, 40);
                }
                break;
            case 36:
                // The order matters. Watching is tested first, so the end of a replay restarts the
                // round. With more than one player, both 2 and 4 end a turn. With one player, 2
                // opens the result menu and 4 opens the race menu without Resume.
                if (r == 1) {
                    openRaceMenu(true);
                } else if (r == 2 && watching) {
                    restart();
                } else if ((r == 2 || r == 4) && GameFlow.playerCount > 1) {
                    endTurn();
                } else if (r == 2) {
                    panel = new Panel();
                    GameFlow.buildResultMenu(panel, 1, 1);
                    openMenu(resultMenu);
                } else if (r == 4) {
                    openRaceMenu(false);
                }
                break;
            default:
                break;
        }
    }

    /** With players > 1, a finished or failed turn is recorded; the next player races the cell. */
    private static void endTurn() {
        GameFlow.recordResult();
        // currentPlayer is read after recordResult: while it is at most playerCount, mode 36 runs
        // again; otherwise the ranking opens.
        if (GameFlow.currentPlayer <= GameFlow.playerCount) {
            show(0, 36);
            return;
        }
        panel = new Panel();
        GameFlow.buildRankMenu(panel, 1, 1);
        panel.setTitle(getText(33), null, 1);
        panel.options[0] = 1;
        openMenu(rankMenu);
    }

    private static void openMain() {
        panel = list(37, new int[]{2, 3, 18, 6, 7});
        panel.options[0] = 0;
        openMenu(mainMenu);
    }

    private static void openRaceMenu(boolean canResume) {
        // Cells are numbered 33 to a row.
        int cell = GameFlow.currentRow * 33 + GameFlow.currentCol;
        int[] entries = {resumeEntry, restartEntry, watchEntry, toMapEntry};
        int count = 0;
        for (int i = 0; i < entries.length; i++) {
            // Resume is dropped when canResume is false, and Watch when the cell has no replay.
            // Kept entries are packed to the front; for example, with neither available the list
            // becomes {12, 19}.
            if ((entries[i] != resumeEntry || canResume) && (entries[i] != watchEntry || Game.hasReplay(cell))) {
                entries[count++] = entries[i];
            }
        }
        int[] shown = new int[count];
        System.arraycopy(entries, 0, shown, 0, count);
        panel = list(9, shown);
        panel.options[0] = 0;
        openMenu(raceMenu);
    }

    /** A selectable list of the given texts. */
    private static Panel list(int title, int[] entries) {
        Panel p = new Panel();
        p.setup(0, entries.length, 1);
        p.setTitle(getText(title), null, 1);
        for (int i = 0; i < entries.length; i++) {
            p.setItem(i, 1, entries[i] == 3 ? format(getText(3), new String[]{"" + GameFlow.playerCount}) : getText(entries[i]), null, 0);
        }
        // Remembered so that menuAction can turn panel.selected back into a text id.
        menuEntries = entries;
        return p;
    }

    /** A message box with the given soft-key options. */
    private static void message(int textId, int left, int right, int menu) {
        panel = new Panel();
        panel.setup(1, 1, 1);
        panel.setStyle(4);
        panel.setItem(0, 1, getText(textId), null, -1);
        panel.options[0] = left;
        panel.options[1] = right;
        openMenu(menu);
    }

    private static void openMenu(int id) {
        // The panel takes 7/8 of the screen width, for example 154 of 176 pixels starting at x 11.
        // A paged panel takes the full height minus two soft key bars; any other panel is
        // measured. Either way it is centred in the area above the soft key bar.
        int w = getWidth() * 7 / 8;
        int h = panel.pages != null ? getHeight() - getSoftkeyHeight() * 2 : panel.measure(w, getHeight() - getSoftkeyHeight() * 2);
        panel.setBounds(getWidth() - w >> 1, getHeight() - getSoftkeyHeight() - h >> 1, w, h);
        panel.open();
        screen = menu;
        menuId = id;
        menuSoftkeys();
    }

    private static void menuSoftkeys() {
        // For a paged panel, the labels come from the current page, so this runs again after every
        // key in case 4 or 6 turned the page.
        Panel shown = panel.pages != null ? panel.pages[panel.page] : panel;
        softkeys[0] = shown.options[0];
        softkeys[1] = shown.options[1];
    }

    /** What a menu does with the option its panel returned (-1 none). */
    private static void menuAction(int option) {
        menuSoftkeys();
        if (option < 0) {
            return;
        }
        Panel shown = panel.pages != null ? panel.pages[panel.page] : panel;
        // Lists (the main and race menus) choose by the selected entry's text id.
        int entry = menuId == mainMenu || menuId == raceMenu ? menuEntries[panel.selected] : -1;
        switch (menuId) {
            case mainMenu:
                if (entry == 2) {
                    show(20, 40);
                } else if (entry == 3) {
                    // The count cycles 1, 2, 3, 4, 1 (4 % 4 + 1 = 1). Item 1 is rewritten because
                    // entry 3 is second in the main list.
                    GameFlow.playerCount = GameFlow.playerCount % 4 + 1;
                    shown.setItem(1, 1, format(getText(3), new String[]{"" + GameFlow.playerCount}), null, 0);
                } else if (entry == 18) {
                    panel = new Panel();
                    GameFlow.buildStatsMenu(panel, 1, 1);
                    openMenu(statsMenu);
                } else if (entry == 6) {
                    message(30, 31, 32, resetMenu);
                } else if (entry == 7) {
                    stop();
                    midlet.notifyDestroyed();
                }
                break;
            case resetMenu:
                // Only option 31 resets and saves; any other option returns to the main menu with
                // the saved state unchanged.
                if (option == 31) {
                    GameFlow.resetState();
                    GameFlow.saveState();
                }
                openMain();
                break;
            case statsMenu:
                if (option == 5) {
                    openMain();
                } else if (panel.page == 1 && shown.itemStates[shown.selected] != 2) {
                    GameFlow.itemIndex = shown.selected;
                    panel = new Panel();
                    GameFlow.buildItemMenu(panel, 1, 1);
                    panel.options[1] = 5;
                    openMenu(itemMenu);
                }
                break;
            case itemMenu:
                panel = new Panel();
                GameFlow.buildStatsMenu(panel, 1, 1);
                // Leaving an item returns to the stats menu on the same page it was opened from.
                panel.page = 1;
                openMenu(statsMenu);
                break;
            case raceMenu:
                if (entry == restartEntry) {
                    restart();
                } else if (entry == watchEntry) {
                    GameFlow.startWatching();
                    watching = true;
                    show(18, 36);
                } else if (entry == toMapEntry) {
                    show(0, 40);
                } else {
                    // Any other entry, which is Resume, continues the race.
                    show(10, 36);
                }
                break;
            case resultMenu:
                // The last-track message is checked before the all-levels message. Either
                // message's OK goes through the default case to mode 40.
                if (GameFlow.showLastTrackMessage) {
                    GameFlow.setScreen(0, 24);
                    message(34, 1, -1, endMenu);
                } else if (GameFlow.allLevelsDone) {
                    GameFlow.setScreen(0, 25);
                    message(35, 1, -1, endMenu);
                } else {
                    show(0, 40);
                }
                break;
            default:
                show(0, 40);
                break;
        }
    }

    /** The cell's round anew; after watching its best run, that run's round ends first. */
    private static void restart() {
        // A replay that is running is stopped before the round is reset.
        if (watching) {
            watching = false;
            GameFlow.stopWatching();
        }
        GameFlow.resetRound();
        show(18, 36);
    }

    public static void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        // The art is blank, so nothing else clears the last frame.
        g.setColor(1056832);
        g.fillRect(0, 0, w, h);
        if (screen == loading) {
            // The backdrop shows once the start-up loads have made it.
            if (loadEvents[0] == 2) {
                Game.view.paintBackground(g);
            }
            int total = 0;
            int done = 0;
            for (int i = 0; i < loadEvents.length; i++) {
                int steps = GameFlow.getLoadSteps(loadEvents[i]);
                total += steps;
                // Counts the steps of finished events plus the current event's steps so far. For
                // events of 4 and 6 steps, being at step 3 of the second fills 7/10 of the bar.
                done += i < loadIndex ? steps : i == loadIndex ? loadStep : 0;
            }
            g.setColor(16777215);
            g.drawRect(w / 8, h / 2 - 4, w * 3 / 4, 8);
            // Math.max keeps a load with no steps from dividing by zero.
            g.fillRect(w / 8, h / 2 - 4, w * 3 / 4 * done / Math.max(1, total), 8);
        } else if (screen == menu) {
            Game.view.paintBackground(g);
            panel.paint(g);
        } else {
            GameFlow.paint(g);
        }
        g.setClip(0, 0, w, h);
        for (int side = 0; side < 2; side++) {
            // While a GameFlow message is open, the left label is text 1 and the right is blank,
            // matching how key treats the left soft key as OK.
            int id = screen != menu && screen != loading && GameFlow.inMenu ? (side == 0 ? 1 : -1) : softkeys[side];
            if (id >= 0) {
                DCThrill.font.drawString(g, getText(id), side == 0 ? 2 : w - 2, h - 2, Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT));
            }
        }
    }
}
