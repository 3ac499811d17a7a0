/*
 * Runs the game's screens around each round, the map and car selection. handleKey turns key events
 * into inputFlags bits, update reads them on its next call and returns a code to the caller, and
 * paint draws the screen that update leaves behind. All state is static and shared. setScreen
 * picks the mode and clears input, and finishing a round records the best score, unlocks the next
 * cell and saves. Progress lives in 3-by-33 tables of best scores, play counts and unlocked cells,
 * which saveState writes as one record and loadState reads back in the same byte order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so all screens read and write the same flow state.
 */
public final class GameFlow {

    /**
     * This is set only by setScreen. handleKey, update, paint and updateSoftkeys all branch on it.
     */
    private static int mode;
    /**
     * This is created in onLoadStep event 11 at step 0, so showMessage and showHint must not run
     * before that step.
     */
    private static Panel messagePanel;
    /**
     * While this is true, handleKey and update serve only the message panel and paint draws that
     * panel over the screen. showMessage sets it, and a dismiss key or setScreen clears it.
     */
    public static boolean inMenu = false;
    /**
     * This is counted in update's deltaTime units. handleKey accepts a dismiss key only after it
     * passes 100.
     */
    private static int messageTimer;
    private static Panel titlePanel;
    /**
     * This grows only in mode 36, and showHint and each new up press reset it. Hints 0, 1 and 2
     * wait on it.
     */
    private static int hintTimer;
    /**
     * update sets this on the first call that sees bit 2 after it was cleared. Hint 2 waits for
     * it.
     */
    private static boolean upPressed;
    public static final int tierCount = Config.tierStats.length;
    /**
     * Both arrows are loaded in onLoadStep event 11 and drawn at mid height, the brake arrow at
     * the left edge and the throttle arrow at the right.
     */
    private static Sprite brakeArrow;
    private static Sprite throttleArrow;
    /**
     * During the score count-up, frame 0 is drawn as the empty bar and frame 5 is drawn clipped to
     * the filled width.
     */
    private static Sprite starBar;
    /**
     * This value is saved. resetState turns it on, so a new profile shows the arrows.
     */
    private static boolean showArrows;
    /**
     * This counts only while Game.isRunning in mode 36. recordResult and resetRound zero it.
     */
    private static int roundTimer;
    private static int demoTimer;
    /**
     * Only setTestMode sets this. It enables the key 2 and key 8 shortcuts in update and stops
     * saveState from writing.
     */
    private static boolean testMode = false;
    /**
     * In test mode with one player, holding key 2 or key 8 sets these flags. update then ends the
     * round with three fifths of the target or the full target as its score.
     */
    private static boolean forceThreeStars = false;
    private static boolean forceFiveStars = false;
    /**
     * The bits are 1 for key 4, 2 for key 6, 4 for key 2, 8 for key 8, 16 for confirm and 32 for
     * back. Bit 64 is softkey 9 in mode 36, and bit 128 asks update to rebuild the car select
     * softkeys. setScreen and an open message clear all bits.
     */
    private static int inputFlags;

    /**
     * This holds the scores of up to four players on the current cell, indexed by currentPlayer -
     * 1.
     */
    private static int[] playerScores;
    /**
     * This holds the best score per cell as [row][col] over 3 rows of 33. Star ratings, the total
     * score and the car and rider counts all come from it.
     */
    public static int[][] bestScores;
    /**
     * buildStatsMenu reads this to find the most played cell. The strict compare there makes ties
     * go to the earlier cell in row-major order.
     */
    public static int[][] playCounts;
    /**
     * A cell can be played once its entry is true. resetState opens only [0][0], and each recorded
     * round may open one more.
     */
    public static boolean[][] unlockedCells;
    /**
     * This is set at the start of each round load to the highest row whose first cell is open. Car
     * select allows confirm only when it is at least targetTier.
     */
    public static int unlockedTier;
    /**
     * Only index 0 is ever written, because unlockCount is zeroed just before each write.
     */
    private static int[] unlockedCols;
    private static int unlockCount;
    /**
     * This is the bonus part of roundScore. setScreen zeroes it when a round starts, and
     * buildResultMenu shows roundScore minus it as the base score.
     */
    public static int roundBonus;
    private static int roundScore;
    /**
     * update stores the best score from before the round here, so buildResultMenu can tell whether
     * the new score beat it.
     */
    private static int previousBest;
    /**
     * This is true when a finished round opened a cell. The next single-player entry to mode 40
     * moves the cursor there once and clears it.
     */
    private static boolean hasNextCell;
    /**
     * This is true when the opened cell is the first cell of the next row rather than a cell in
     * currentRow.
     */
    public static boolean nextRowIsNew;
    /**
     * Entering row 1 or 2 sets this, and the next car select shows text 28 for it.
     */
    private static boolean newCarReady;
    /**
     * update sets this when a recorded round raised getCarCount, and car select shows text 29 for
     * it.
     */
    private static boolean wagonAdded;
    /**
     * update sets this when a recorded round raised getRiderCount, and it unlocks hint 10.
     */
    private static boolean ridersAdded;
    /**
     * update sets this after a round once cell [2][32] has any flag and the message was not shown
     * yet. setScreen 24 clears it and records it as shown.
     */
    public static boolean showLastTrackMessage;
    private static boolean lastTrackMessageShown;
    private static boolean allStarsMessageShown;
    public static boolean allLevelsDone;
    /**
     * This is true while the result view of a round shows in mode 36. It decides whether result 1
     * opens the count-up or records the round.
     */
    private static boolean showingResult;
    /**
     * A confirm during the result view sets this. update turns it into result 1 and clears it on
     * the next call.
     */
    private static boolean confirmPending;
    /**
     * A confirm in mode 36 sets this when no result shows and Game.player.isReady. This class
     * never clears it.
     */
    public static boolean needsRestart;
    public static boolean soundOn;
    /**
     * This is set by resetRound or by entering mode 36 from 18. It suppresses the round start
     * message and closes any open message on the next setScreen.
     */
    private static boolean resetPending;
    /**
     * When set, paint skips the score count-up and star bar while the result view shows.
     */
    private static boolean countUpHidden;
    /**
     * While this is set, the result view ends with return 2 and leaves no score, unlock or save
     * behind.
     */
    private static boolean watchingRun;
    /**
     * This is the flat cell number row * 33 + col passed to Game.load and Game.hasReplay.
     */
    private static int cellIndex;
    /**
     * This is the map cursor. loadState sets it to the last unlocked cell, and setScreen 40 moves
     * it to a newly opened cell.
     */
    public static int currentCol;
    public static int currentRow;
    /**
     * setScreen 41 copies the cursor here before car selection. update in mode 40 keeps lastRow
     * equal to currentRow.
     */
    public static int lastCol;
    public static int lastRow;
    /**
     * A value of 1 enables hints, unlocking and the result view. Larger values make result 1
     * return 2 at once and use playerScores.
     */
    public static int playerCount;
    /**
     * This is 1-based. recordResult writes playerScores[currentPlayer - 1] and then advances it.
     */
    public static int currentPlayer;
    private static int nextRow;
    private static int nextCol;
    /**
     * buildItemMenu reads this as the index of the item to describe, from 0 to 28.
     */
    public static int itemIndex;
    /**
     * This is the tier chosen in car selection. It is saved as one byte and picks the bit that a
     * finished round ORs into cellFlags.
     */
    public static int targetTier;
    public static int ghostTier;
    /**
     * There is one flag per hint number. Each hint opens at most once per profile, because the
     * flags are saved.
     */
    private static boolean[] hintShown;
    /**
     * These text keys are indexed by hint number. Hint 12 joins entries 12 and 13, so entry 13
     * also serves that hint.
     */
    private static int[] hintKeys;
    /**
     * This is paired by index with itemTextKeys and must cover every entry of Game.items.
     */
    private static final int[] itemNameKeys = {
        83, 85, 87, 89, 91, 93, 95, 97, 99, 101, 103, 105, 107, 109, 111, 113, 115,
        117, 119, 121, 123, 125, 127, 129, 131, 133, 135, 137, 139
    };
    /**
     * buildItemMenu is the only reader, taking the body text at itemIndex under the name from
     * itemNameKeys.
     */
    private static final int[] itemTextKeys = {
        84, 86, 88, 90, 92, 94, 96, 98, 100, 102, 104, 106, 108, 110, 112, 114,
        116, 118, 120, 122, 124, 126, 128, 130, 132, 134, 136, 138, 140
    };
    /**
     * getRowName indexes this by row, so rows must stay in 0 to 2.
     */
    private static final int[] rowNameKeys = {20, 21, 22};

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Every progress table is 3 rows by 33 columns, matching the loops in saveState, loadState
        // and resetState.
        playerScores = new int[4];
        bestScores = new int[3][33];
        playCounts = new int[3][33];
        unlockedCells = new boolean[3][33];
        unlockedCols = new int[2];
        showLastTrackMessage = false;
        lastTrackMessageShown = false;
        allStarsMessageShown = false;
        allLevelsDone = false;
        showingResult = false;
        confirmPending = false;
        needsRestart = false;
        soundOn = true;
        resetPending = false;
        countUpHidden = false;
        watchingRun = false;
        cellIndex = 0;
        // There are sixteen flags to match the sixteen hintKeys entries, and saveState writes one
        // byte for each.
        hintShown = new boolean[16];
        hintKeys = new int[]{42, 43, 44, 50, 47, 48, 49, 45, 46, 51, 55, 52, 53, 54, 27, 26};
    }

    /**
     * The hint opens only in single-player games. With more players the method returns before
     * marking, so the hint stays pending.
     */
    private static void showHint(int hint, boolean onlyIfNew) {
        if (playerCount != 1) {
            return;
        }

        String dialog = null;
        if (hint == 12) {
            // hint 12 is shown as two text entries joined together
            String first = Platform.getText(hintKeys[12]);
            String second = Platform.getText(hintKeys[13]);
            dialog = new StringBuffer().append(first).append(second).toString();
        } else {
            dialog = Platform.getText(hintKeys[hint]);
        }

        showMessage(dialog);
        hintShown[hint] = true;
        // Resetting hintTimer makes the time-based hints count from the last hint shown.
        hintTimer = 0;
    }

    /**
     * Key events become inputFlags bits or direct view calls, depending on the mode. Event type 0
     * sets a key's bit and type 1 clears it, with keys mapped through Platform.toKeyCode. Type 3
     * compares the raw key value.
     */
    public static void handleKey(int key, int eventType) {
        if (inMenu) {
            // Clearing every bit here keeps a key held before the message from acting after the
            // message closes.
            inputFlags = 0;
            // Dismissal is ignored until more than 100 time units have passed since showMessage
            // reset messageTimer.
            if (messageTimer > 100 && (eventType == 3 && key == 1 || eventType == 0 && Platform.toKeyCode(key) == Canvas.KEY_NUM5)) {
                // updateSoftkeys puts back the mode's own softkeys, because setScreen may have
                // left only softkey 1 while the message showed.
                inMenu = false;
                updateSoftkeys();
            } else {
                messagePanel.handleKey(key, eventType);
            }
        } else {
            int gameKey;
            switch (mode) {
                case 36:
                    if (eventType == 0) {
                        switch (Platform.toKeyCode(key)) {
                            case Canvas.KEY_NUM2:
                                inputFlags |= 4;
                                break;
                            case Canvas.KEY_NUM4:
                                inputFlags |= 1;
                                break;
                            case Canvas.KEY_NUM5:
                                inputFlags |= 16;
                                break;
                            case Canvas.KEY_NUM6:
                                inputFlags |= 2;
                                break;
                            case Canvas.KEY_NUM8:
                                inputFlags |= 8;
                        }

                        // This runs on any press while bit 16 is still held, so pressing another
                        // key with key 5 held also confirms.
                        if ((inputFlags & 16) != 0) {
                            if (showingResult) {
                                confirmPending = true;
                            } else if (Game.player.isReady()) {
                                needsRestart = true;
                            }
                        }
                    }

                    if (eventType == 1) {
                        switch (Platform.toKeyCode(key)) {
                            case Canvas.KEY_NUM2:
                                // The masks -5, -2, -17, -3 and -9 are the complements of 4, 1,
                                // 16, 2 and 8, so each release clears only the bit its press set.
                                inputFlags &= -5;
                                break;
                            case Canvas.KEY_NUM4:
                                inputFlags &= -2;
                                break;
                            case Canvas.KEY_NUM5:
                                inputFlags &= -17;
                                break;
                            case Canvas.KEY_NUM6:
                                inputFlags &= -3;
                                break;
                            case Canvas.KEY_NUM8:
                                inputFlags &= -9;
                        }
                    }

                    if (eventType == 3) {
                        // Softkey 9 only sets bit 64. The next update returns 1 for it and clears
                        // the bit.
                        if (key == 9) {
                            inputFlags |= 64;
                            break;
                        }

                        // Softkey 14 acts like a key 5 press: it confirms the result view, or else
                        // requests a restart when the player is ready.
                        if (key == 14) {
                            if (showingResult) {
                                confirmPending = true;
                            } else if (Game.player.isReady()) {
                                needsRestart = true;
                            }
                        }
                    }
                    break;
                case 40:
                    if (eventType == 3 && key == 39) {
                        // This bypasses the flags. The next update returns 3 before doing anything
                        // else, unless a message is open.
                        backPressed = true;
                        return;
                    }

                    if (eventType == 0) {
                        gameKey = Platform.toKeyCode(key);
                        switch (gameKey) {
                            case Canvas.KEY_NUM2:
                                inputFlags |= 4;
                                break;
                            case Canvas.KEY_NUM4:
                                inputFlags |= 1;
                                break;
                            case Canvas.KEY_NUM5:
                                inputFlags |= 16;
                                break;
                            case Canvas.KEY_NUM6:
                                inputFlags |= 2;
                                break;
                            case Canvas.KEY_NUM8:
                                inputFlags |= 8;
                        }

                        // A map press goes both to the flags and straight to the view, while a
                        // release goes only to the view and leaves its bit set until update clears
                        // all flags.
                        Game.view.onKey(0, gameKey);
                        return;
                    } else if (eventType == 1) {
                        gameKey = Platform.toKeyCode(key);
                        Game.view.onKey(1, gameKey);
                        return;
                    } else if (eventType == 3) {
                        // Softkey 5 asks to go back through bit 32, and softkey 0 confirms through
                        // bit 16.
                        if (key == 5) {
                            inputFlags |= 32;
                            break;
                        }

                        if (key == 0) {
                            inputFlags |= 16;
                            break;
                        }
                    }
                    break;
                case 41:
                    gameKey = Platform.toKeyCode(key);
                    // The car select view always gets the event first, whether or not the checks
                    // below use it.
                    Game.view.onCarSelectKey(eventType, gameKey);
                    if (eventType == 0 && (gameKey == Canvas.KEY_NUM4 || gameKey == Canvas.KEY_NUM6)) {
                        // Bit 128 makes update rebuild the softkeys, whose confirm entry depends
                        // on unlockedTier and targetTier.
                        inputFlags |= 128;
                    }

                    // Confirm works only when unlockedTier reaches targetTier. Otherwise the key
                    // falls through to the other checks.
                    if ((eventType == 0 && gameKey == Canvas.KEY_NUM5 || eventType == 3 && (key == 1 || key == 0)) && unlockedTier >= targetTier) {
                        inputFlags |= 16;
                        return;
                    }

                    if (eventType == 3 && key == 5) {
                        inputFlags |= 32;
                        return;
                    }
                    break;
                case 39:
                    // In mode 39 a key 5 press or softkey 14 sets bit 16. update returns 2 there
                    // once any bit is set.
                    if (eventType == 0 && Platform.toKeyCode(key) == Canvas.KEY_NUM5 || eventType == 3 && key == 14) {
                        inputFlags |= 16;
                        return;
                    }
                    break;
            }

        }
    }

    /**
     * Only the map handler sets this, and update returns 3 for it on its next call outside a
     * message.
     */
    private static boolean backPressed;
    /**
     * This grows on every update outside a message. setScreen zeroes it when the map opens on a
     * new row.
     */
    private static int idleTicks;
    /**
     * This grows only while showingResult is set. paint turns it into the score count-up and caps
     * it at 5000.
     */
    private static int countUpTicks;
    /**
     * update copies these from bits 2 and 1 in mode 36. paint uses them to light the throttle and
     * brake arrows.
     */
    public static boolean movingUp;
    public static boolean movingDown;

    /**
     * The panel gets two pages: the round's scores with newly collected items, and the round's
     * speed, distance and height. Each item in state 1 moves to state 2 here, and the save at the
     * end keeps that, so an item is listed after one round only.
     */
    public static void buildResultMenu(Panel panel, int kind, int framed) {
        panel.setup(kind, 2, framed);
        Panel pageA = new Panel();
        pageA.setup(1, 36, 0);
        pageA.options[0] = 1;
        pageA.setStyle(8);
        pageA.setTitle(Platform.getText(11), null, 1);

        int row = 0;
        // Rows 0 to 2 show the base score, then the bonus, then the total.
        pageA.setItem(row++, 1, new StringBuffer().append(Platform.getText(16)).append(" ").append(roundScore - roundBonus).toString(), null, 0);
        pageA.setItem(row++, 1, new StringBuffer().append(Platform.getText(80)).append(" ").append(roundBonus).toString(), null, 0);
        pageA.setItem(row++, 1, new StringBuffer().append(Platform.getText(79)).append(" ").append(roundScore).toString(), null, 0);

        // previousBest is set by update before it stores the new best, so this compare still sees
        // a beaten record.
        if (roundScore > previousBest) {
            pageA.setItem(row++, 1, Platform.getText(15), null, 0);
        } else {
            pageA.setItem(row++, 1, new StringBuffer().append(Platform.getText(14)).append(" ").append(bestScores[currentRow][currentCol]).toString(), null, 0);
        }

        pageA.setItem(row++, 1, new StringBuffer().append("\\n").append(Platform.getText(82)).toString(), null, 0);

        // newly collected items are listed once and then marked as seen
        for (int i = 0; i < Game.items.length; i++) {
            if (Game.items[i] == 1) {
                Game.items[i] = 2;
                pageA.setItem(row++, 1, Platform.getText(itemNameKeys[i]), null, 0);
            }
        }

        // Rows 0 to 4 are always filled, so a row counter still at 5 means no item was new, and
        // text 141 takes that row.
        if (5 == row) {
            pageA.setItem(row, 1, Platform.getText(141), null, 0);
        }

        Panel pageB = new Panel();
        pageB.setup(1, 3, 0);
        pageB.options[0] = 1;
        pageB.setStyle(8);
        pageB.setTitle(Platform.getText(18), null, 1);

        // For example, a roundSpeed of 8192 gives 8192 * 30 = 245760, which shifted right by 12
        // gives 60.
        int metric = Game.roundSpeed * 30 >> 12;
        pageB.setItem(0, 1, Platform.format(Platform.getText(66), new String[]{Integer.toString(metric)}), null, 0);

        // The halved distance prints with two decimals. For example, 2010 gives 1005 and prints
        // 10.05, where ".0" pads the remainder 5. A value of 2510 prints 12.55.
        metric = Game.roundDistance >> 1;
        pageB.setItem(1, 1, Platform.format(Platform.getText(67), new String[]{new StringBuffer().append(metric / 100).append(metric % 100 < 10 ? ".0" : ".").append(metric % 100).toString()}), null, 0);

        // For example, a roundHeight of 8192 gives 819200 >> 12 = 200, which prints as 2.00.
        metric = Game.roundHeight * 100 >> 12;
        pageB.setItem(2, 1, Platform.format(Platform.getText(68), new String[]{new StringBuffer().append(metric / 100).append(metric % 100 < 10 ? ".0" : ".").append(metric % 100).toString()}), null, 0);

        panel.setPage(0, pageA);
        panel.setPage(1, pageB);
        // Saving here keeps the items moved to state 2, so they are not listed again after a
        // restart.
        saveState();
    }

    /**
     * The current mode advances by deltaTime, and the return value is a code for the caller: 0 to
     * stay, 1 to 4 as each mode chooses below. While a message is open only the message advances
     * and 0 is returned, so Game.update does not run.
     */
    public static int update(int deltaTime) {
        if (inMenu) {
            messageTimer += deltaTime;
            messagePanel.update(deltaTime);
            return 0;
        } else {
            // A back request from the map wins over hints and mode handling.
            if (backPressed) {
                backPressed = false;
                return 3;
            }

            idleTicks += deltaTime;
            if (showingResult) {
                countUpTicks += deltaTime;
            }

            // The hints form one else-if chain, so at most one opens per call. Each opens a
            // message that holds further updates until it is dismissed.
            if (mode == 36) {
                hintTimer += deltaTime;
                // Hint 0 opens after 1000 units for game types 0 and 1. In type 1, hint 1 follows
                // 1000 units later, since showHint zeroed the timer.
                if (!hintShown[0] && (Game.gameType == 0 || Game.gameType == 1) && hintTimer > 1000) {
                    showHint(0, false);
                } else if (!hintShown[1] && Game.gameType == 1 && hintTimer > 1000) {
                    // Clearing upPressed makes hint 2 wait for a fresh up press. That press resets
                    // hintTimer, so hint 2 needs 2000 more time units after it.
                    upPressed = false;
                    showHint(1, false);
                } else if (!hintShown[2] && Game.gameType == 1) {
                    if (hintTimer > 2000 && upPressed) {
                        showHint(2, false);
                    }
                } else if (!hintShown[8] && Game.needsHelp()) {
                    showHint(8, true);
                } else if (!hintShown[4] && Game.view.turnDirection == 1 && currentCol > 0 && Game.view.turnVisible) {
                    showHint(4, false);
                } else if (!hintShown[5] && Game.view.turnDirection == 0 && currentCol > 0 && Game.view.turnVisible) {
                    showHint(5, false);
                } else if (!hintShown[6] && Game.view.turnDirection == 2 && currentCol > 0 && Game.view.turnVisible) {
                    showHint(6, false);
                } else if (!hintShown[3] && Game.isRunning() && currentCol > 1) {
                    showHint(3, false);
                } else if (!hintShown[7] && Game.checkpointAhead() && currentCol > 1) {
                    showHint(7, false);
                } else if (!hintShown[10] && Game.gameType == 1 && ridersAdded && currentCol > 1) {
                    showHint(10, true);
                }
            } else if (mode == 40) {
                if (!hintShown[11] && !inMenu) {
                    showHint(11, true);
                }
            } else if (mode == 41 && !hintShown[12]) {
                showHint(12, true);
            }

            switch (mode) {
                case 36:
                    movingUp = (inputFlags & 2) != 0;
                    movingDown = (inputFlags & 1) != 0;
                    // Each new up press restarts hintTimer. upPressed then stays true until hint 1
                    // clears it.
                    if (movingUp && !upPressed) {
                        upPressed = true;
                        hintTimer = 0;
                    }

                    if (testMode) {
                        if (playerCount == 1 && (inputFlags & 4) != 0) {
                            forceThreeStars = true;
                        }

                        if (playerCount == 1 && (inputFlags & 8) != 0) {
                            forceFiveStars = true;
                        }
                    }

                    // Game.update returns 1 when the round ends and 2 for the other exit handled
                    // below. Any other value keeps the round going.
                    int roundResult = Game.update(deltaTime);
                    // The force flags stay set until the round is recorded. A forced round
                    // therefore passes result 1 twice: once to open the count-up and once on the
                    // very next call to record.
                    if (forceThreeStars || forceFiveStars || confirmPending) {
                        confirmPending = false;
                        roundResult = 1;
                    }

                    // A failed round takes the result 2 path, with no result view and no
                    // recording.
                    if (roundResult == 1 && Game.roundFailed) {
                        roundResult = 2;
                    }

                    switch (roundResult) {
                        case 1:
                            if (playerCount != 1) {
                                return 2;
                            }

                            // Result 1 arrives twice. The first time it only opens the count-up
                            // view (showingResult) and returns. A later confirm sets confirmPending,
                            // which turns it into result 1 again, and only then is the round
                            // recorded.
                            if (!showingResult) {
                                showingResult = true;
                                // The score is captured when the result view opens, so paint
                                // counts up to a fixed value.
                                roundScore = Game.getScore();
                                Game.setActive(false);
                                countUpHidden = false;
                                updateSoftkeys();
                                if (!hintShown[9]) {
                                    showHint(9, true);
                                }
                                countUpTicks = 0;
                                break;
                            }

                            // From here the round is recorded, and this path always ends with
                            // return 2.
                            showingResult = false;
                            resetPending = false;
                            showArrows = false;
                            ridersAdded = false;
                            // watchingRun is set by startWatching, so a round begun that way leaves
                            // the result view without touching scores or saving.
                            if (watchingRun) {
                                return 2;
                            }

                            // Both counts are read before bestScores changes, so the compare below
                            // can spot a rise.
                            int oldRiderCount = getRiderCount();
                            int oldCarCount = getCarCount();
                            if (forceThreeStars) {
                                // Example: with a target of 1000 this gives 600, which
                                // getStarRating scores as 600*2500/1000/500 = 3 stars. The
                                // forceFiveStars value equals the target, which scores 5 stars.
                                roundScore = Levels.targetScores[currentRow][currentCol] * 3 / 5;
                                forceThreeStars = false;
                            }

                            if (forceFiveStars) {
                                roundScore = Levels.targetScores[currentRow][currentCol];
                                forceFiveStars = false;
                            }

                            // previousBest keeps the previous best so buildResultMenu can tell
                            // whether it was beaten.
                            previousBest = bestScores[currentRow][currentCol];
                            if (roundScore > previousBest) {
                                bestScores[currentRow][currentCol] = roundScore;
                                Game.markRecord(currentRow * 33 + currentCol);
                            }

                            // For example, targetTier 1 ORs 4 into the cell's flags. Tiers above 1
                            // use bit 1.
                            int tierBit = 0;
                            if (targetTier == 0) {
                                tierBit = 2;
                            } else if (targetTier == 1) {
                                tierBit = 4;
                            } else {
                                tierBit = 1;
                            }

                            Game.cellFlags[currentRow][currentCol] |= tierBit;
                            int newRiderCount = getRiderCount();
                            int newCarCount = getCarCount();
                            unlockCount = 0;
                            boolean lastPlayed = false;
                            // The counts come from the total score, so a new best can push it past
                            // a limit. For example, rider counts of 4 before and 6 after set
                            // ridersAdded.
                            ridersAdded = oldRiderCount < newRiderCount;
                            wagonAdded = oldCarCount < newCarCount;
                            // unlock the next cell after the first locked one that follows a played cell
                            outer:
                            for (int row = 0; row != 3; ++row) {
                                // lastPlayed is not reset between rows, so the last cell of one
                                // row counts as the cell before the first cell of the next row.
                                for (int col = 0; col < 33; ++col) {
                                    // The scan stops at the first locked cell that follows a
                                    // played cell. That cell only triggers the search below and is
                                    // not itself opened.
                                    if (lastPlayed && !unlockedCells[row][col]) {
                                        int startCol = 0;
                                        hasNextCell = false;

                                        // The search covers currentRow. For example, if currentRow
                                        // is 0 and columns 0 to 2 are open and played, the scan
                                        // stops at [0][3], this opens [0][3] and nextCol becomes
                                        // 3.
                                        while (startCol < 33) {
                                            if (!unlockedCells[currentRow][startCol]) {
                                                unlockedCells[currentRow][startCol] = true;
                                                nextCol = startCol;
                                                hasNextCell = true;
                                                nextRowIsNew = false;
                                                break;
                                            }
                                            ++startCol;
                                        }

                                        // The first cell of the next row opens only when
                                        // currentRow has no locked cell left and currentRow is
                                        // below 2. nextRow is set only on this path.
                                        if (!hasNextCell && currentRow < 2 && !unlockedCells[currentRow + 1][0]) {
                                            unlockedCells[currentRow + 1][0] = true;
                                            nextCol = 0;
                                            nextRow = currentRow + 1;
                                            hasNextCell = true;
                                            nextRowIsNew = true;
                                        }

                                        // unlockCount is reset to 0 just above, so this always
                                        // writes index 0.
                                        unlockedCols[unlockCount++] = nextCol;
                                        break outer;
                                    }

                                    // A cell counts as played once any tier bit has been ORed into
                                    // its cellFlags.
                                    lastPlayed = Game.cellFlags[row][col] != 0;
                                }
                            }

                            // Once setScreen 24 records the message as shown, this stays false for
                            // the rest of the profile.
                            if (!lastTrackMessageShown) {
                                showLastTrackMessage = Game.cellFlags[2][32] != 0;
                            } else {
                                showLastTrackMessage = false;
                            }

                            // allLevelsDone is checked only when no cell was opened, and it ends
                            // true only if every cell rates 5 stars.
                            if (!hasNextCell && !allStarsMessageShown) {
                                allLevelsDone = true;

                                for (int row = 0; row < 3; ++row) {
                                    for (int col = 0; col < 33; ++col) {
                                        if (getStarRating(row, col) < 5) {
                                            allLevelsDone = false;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                allLevelsDone = false;
                            }

                            // The lifetime bests keep the largest value seen for each round
                            // metric.
                            if (Game.roundSpeed > Game.bestSpeed) {
                                Game.bestSpeed = Game.roundSpeed;
                            }

                            if (Game.roundDistance > Game.bestDistance) {
                                Game.bestDistance = Game.roundDistance;
                            }

                            if (Game.roundHeight > Game.bestHeight) {
                                Game.bestHeight = Game.roundHeight;
                            }

                            // Game.commitRound runs before saveState, so the save holds whatever
                            // it updates along with the new scores.
                            Game.commitRound();
                            saveState();
                            return 2;
                        case 2:
                            // With one player, this return of 0 keeps mode 36 so a pending help
                            // hint or open message can show. Otherwise update returns 4.
                            if (playerCount == 1 && (!hintShown[8] && Game.needsHelp() || inMenu)) {
                                return 0;
                            }
                            return 4;
                        default:
                            break;
                    }

                    // roundTimer counts only while the round runs. The count-up phase returns 0
                    // through here too.
                    if (Game.isRunning()) {
                        roundTimer += deltaTime;
                    }

                    // Clearing bit 64 with XOR after the test keeps one press from returning 1
                    // twice.
                    if ((inputFlags & 64) != 0) {
                        inputFlags ^= 64;
                        return 1;
                    }

                    return 0;
                case 39:
                    // The demo runs until Game.update returns nonzero or any input bit is set, so
                    // any key ends it.
                    demoTimer += deltaTime;
                    int pauseResult = Game.update(deltaTime);
                    if (pauseResult == 0 && inputFlags == 0) {
                        return 0;
                    }

                    return 2;
                case 40:
                    // Bit 32 is checked before bit 16, so back wins when both are set.
                    if ((inputFlags & 32) != 0) {
                        inputFlags ^= 32;
                        return 3;
                    }

                    if ((inputFlags & 16) != 0) {
                        inputFlags ^= 16;
                        // If canSelect returns false, the screen stays and the map still updates.
                        if (Game.view.canSelect()) {
                            return 2;
                        }
                    } else {
                        // Flags are cleared after each map update, so a press reaches onInput
                        // once. Bit 32 is checked before bit 16.
                        Game.view.onInput(inputFlags);
                        inputFlags = 0;
                    }

                    // The view updates even on a confirm that canSelect rejected, so the map keeps
                    // animating.
                    Game.view.update(deltaTime);
                    lastRow = currentRow;
                    return 0;
                case 41:
                    // Bit 128 comes from left and right presses in handleKey. Rebuilding the
                    // softkeys here shows or hides confirm for the newly chosen tier.
                    Game.view.updateCarSelect(deltaTime);
                    if ((inputFlags & 128) != 0) {
                        inputFlags ^= 128;
                        updateSoftkeys();
                    }

                    if ((inputFlags & 32) != 0) {
                        inputFlags ^= 32;
                        return 3;
                    }

                    if ((inputFlags & 16) != 0) {
                        inputFlags ^= 16;
                        return 2;
                    }

                    return 0;
                default:
                    return 0;
            }
        }
    }

    /**
     * Progress is written as one record named "c". For each cell in row-major order come an int
     * best score, an int play count and an unlocked byte, which is 9 bytes per cell and 891 in
     * all. Then follow four flag bytes, one targetTier byte, 16 hint bytes, nine ints of totals,
     * one byte per item and one per cellFlags entry. loadState reads the same order, so both must
     * change together.
     */
    public static final void saveState() {
        // Test mode leaves the stored record as it was, so forced scores never persist.
        if (testMode) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 33; col++) {
                    dos.writeInt(bestScores[row][col]);
                    dos.writeInt(playCounts[row][col]);
                    dos.writeByte(unlockedCells[row][col] ? 1 : 0);
                }
            }

            dos.writeByte(lastTrackMessageShown ? 1 : 0);
            dos.writeByte(soundOn ? 1 : 0);
            dos.writeByte(showArrows ? 1 : 0);
            dos.writeByte(allStarsMessageShown ? 1 : 0);
            dos.writeByte(targetTier);

            for (int i = 0; i < hintShown.length; i++) {
                dos.writeByte(hintShown[i] ? 1 : 0);
            }

            dos.writeInt(Game.playTime);
            dos.writeInt(Game.totalDistance);
            dos.writeInt(Game.attempts);
            dos.writeInt(Game.bestDistance);
            dos.writeInt(Game.bestSpeed);
            dos.writeInt(Game.bestHeight);
            dos.writeInt(Game.retries);
            dos.writeInt(Game.mapVisits);
            dos.writeInt(Game.pickups);

            for (int i = 0; i < Game.items.length; i++) {
                dos.writeByte(Game.items[i]);
            }

            for (int i = 0; i < Game.cellFlags.length; i++) {
                for (int j = 0; j < Game.cellFlags[i].length; j++) {
                    dos.writeByte(Game.cellFlags[i][j]);
                }
            }
        } catch (IOException ignored) {
        }

        // The record is written even if the stream stopped early, holding whatever bytes were
        // produced.
        Platform.saveRecord("c", baos.toByteArray());
    }

    /**
     * The record saveState writes is read back here, and a missing record leaves the resetState
     * values in place. A short record throws EOFException at the first missing field. That
     * exception is caught, so earlier fields keep their stored values and later ones keep their
     * defaults.
     */
    private static final void loadState() {
        byte[] data = Platform.loadRecord("c");
        if (data == null) {
            return;
        }

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 33; col++) {
                    bestScores[row][col] = dis.readInt();
                    playCounts[row][col] = dis.readInt();
                    unlockedCells[row][col] = dis.readByte() == 1;
                    // The cursor ends on the last open cell in row-major order. For example, with
                    // [0][0] to [0][4] and [1][0] open, it lands on row 1, column 0.
                    if (unlockedCells[row][col]) {
                        currentRow = row;
                        lastRow = row;
                        nextRow = row;
                        currentCol = col;
                        lastCol = col;
                        nextCol = col;
                    }
                }
            }

            lastTrackMessageShown = dis.readByte() == 1;
            soundOn = dis.readByte() == 1;
            showArrows = dis.readByte() == 1;
            allStarsMessageShown = dis.readByte() == 1;
            // readByte is signed, which holds the tier values 0 to 2 used here.
            targetTier = dis.readByte();

            for (int i = 0; i < hintShown.length; i++) {
                hintShown[i] = dis.readByte() == 1;
            }

            Game.playTime = dis.readInt();
            Game.totalDistance = dis.readInt();
            Game.attempts = dis.readInt();
            Game.bestDistance = dis.readInt();
            Game.bestSpeed = dis.readInt();
            Game.bestHeight = dis.readInt();
            Game.retries = dis.readInt();
            Game.mapVisits = dis.readInt();
            Game.pickups = dis.readInt();

            for (int i = 0; i < Game.items.length; i++) {
                Game.items[i] = dis.readByte();
            }

            for (int row = 0; row < Game.cellFlags.length; row++) {
                for (int col = 0; col < Game.cellFlags[row].length; col++) {
                    Game.cellFlags[row][col] = dis.readByte();
                }
            }

            // Clearing hasNextCell keeps the first map entry after loading from moving the cursor
            // the loaded state already set.
            hasNextCell = false;
        } catch (IOException ignored) {
        }
    }

    /**
     * All progress, totals, items, hints and flags return to a new profile with only cell [0][0]
     * open. hasNextCell is left true with nextCol 0, so the next single-player map entry puts the
     * cursor on column 0. nextRowIsNew keeps its current value.
     */
    public static final void resetState() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 33; j++) {
                bestScores[i][j] = 0;
                playCounts[i][j] = 0;
                unlockedCells[i][j] = false;
            }
        }

        lastTrackMessageShown = false;
        soundOn = true;
        // A new profile turns the arrows on, unlike the static default of false.
        showArrows = true;
        allStarsMessageShown = false;
        allLevelsDone = false;
        ridersAdded = false;
        wagonAdded = false;
        unlockedCells[0][0] = true;

        for (int i = 0; i < hintShown.length; i++) {
            hintShown[i] = false;
        }

        Game.playTime = 0;
        Game.totalDistance = 0;
        Game.attempts = 0;
        Game.bestDistance = 0;
        Game.bestSpeed = 0;
        Game.bestHeight = 0;
        Game.retries = 0;
        Game.mapVisits = 0;
        Game.pickups = 0;

        for (int i = 0; i < Game.items.length; i++) {
            Game.items[i] = 0;
        }

        for (int i = 0; i < Game.cellFlags.length; i++) {
            for (int j = 0; j < Game.cellFlags[i].length; j++) {
                Game.cellFlags[i][j] = 0;
            }
        }

        hasNextCell = true;
        nextRow = 0;
        nextCol = 0;
        currentRow = 0;
        currentCol = 0;
        targetTier = 0;
        upPressed = false;
        hintTimer = 0;
    }

    /**
     * The current mode's screen is drawn first, and then the message panel over it when one is
     * open.
     */
    public static void paint(Graphics g) {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        switch (mode) {
            case 36:
                Game.paint(g);
                if (showingResult && !countUpHidden) {
                    // counts the score up over five seconds and fills the bar accordingly
                    int scoreValue = countUpTicks * roundScore / 5000;
                    if (scoreValue > roundScore) {
                        scoreValue = roundScore;
                    }

                    // The cap keeps the sprite frame index at most frameCount - 1. With 10 frames
                    // and 2500 ticks, the frame is 9 * 2500 / 5000 = 4.
                    if (countUpTicks > 5000) {
                        countUpTicks = 5000;
                    }

                    String scoreText = Integer.toString(scoreValue);
                    int textY = height / 4;
                    Game.counterSprite.setFrame((Game.counterSprite.getFrameCount() - 1) * countUpTicks / 5000);
                    int iconWidth = Game.counterSprite.getWidth();
                    int textOffset = iconWidth * 3 / 2;
                    // The shift applies after the subtraction, so this halves the spare width to
                    // center the icon plus room for four digits. For example, a width of 240,
                    // textOffset 24 and digits 56 wide give 80.
                    int iconX = width - textOffset - DCThrill.digitFont.stringWidth("0000") >> 1;
                    Game.counterSprite.paint(g, iconX + Game.counterSprite.getOffsetX(), textY + Game.counterSprite.getOffsetY());
                    DCThrill.digitFont.drawString(g, scoreText, iconX + textOffset, textY, Graphics.TOP | Graphics.LEFT);
                    int barWidth = starBar.getWidth();
                    int barX = width - barWidth >> 1;
                    // For example, a scoreValue of 400, a bar width of 100 and a target of 1000
                    // fill 40 pixels. The target must be nonzero.
                    int filledWidth = scoreValue * barWidth / Levels.targetScores[currentRow][currentCol];
                    int barY = textY + (starBar.getHeight() << 1);
                    starBar.setFrame(0);
                    starBar.paint(g, barX, barY);
                    // The clip limits frame 5 to the filled part of the bar, and resetting it
                    // afterwards lets the arrows and message draw in full.
                    g.setClip(barX, 0, filledWidth, height);
                    starBar.setFrame(5);
                    starBar.paint(g, barX, barY);
                    g.setClip(0, 0, width, height);
                }

                // Direction arrows appear only for one player while showArrows is set and no
                // result is showing. Each one shows frame 1 while its bit is held.
                if (showArrows && !showingResult && playerCount == 1) {
                    if (movingDown) {
                        brakeArrow.setFrame(1);
                    } else {
                        brakeArrow.setFrame(0);
                    }

                    if (movingUp) {
                        throttleArrow.setFrame(1);
                    } else {
                        throttleArrow.setFrame(0);
                    }

                    brakeArrow.paint(g, 0, height >> 1);
                    throttleArrow.paint(g, width, height >> 1);
                }
                break;
            case 39:
                Game.paint(g);
                break;
            case 40:
                Game.view.paint(g);
                break;
            case 41:
                // paintCarSelect is drawn below the title panel, starting at its contentY.
                titlePanel.paint(g);
                Game.view.paintCarSelect(g, titlePanel.contentY);
        }

        // The message is painted last, so it sits over every mode.
        if (inMenu) {
            messagePanel.paint(g);
        }

    }

    /**
     * The panel gets two pages: lifetime totals and records, and a list of every item with the
     * ones not yet in state 2 marked.
     */
    public static final void buildStatsMenu(Panel panel, int kind, int framed) {
        panel.setup(kind, 2, framed);
        Panel pageA = new Panel();
        pageA.setup(1, 10, 0);
        pageA.options[1] = 5;
        pageA.setStyle(8);
        pageA.setTitle(Platform.getText(18), null, 1);

        int mostPlays = 0;
        int bestRow = 0;
        int bestCol = 0;
        int totalScore = getTotalScore();
        boolean anyPlayed = false;

        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 33; ++col) {
                // anyPlayed is set only if some playCounts entry is above 0.
                if (playCounts[row][col] > mostPlays) {
                    mostPlays = playCounts[row][col];
                    bestRow = row;
                    bestCol = col;
                    anyPlayed = true;
                }
            }
        }

        // For example, a playTime of 3723000 gives 3723 seconds, which is 1 hour and 123 left
        // over, then 2 minutes and 3 seconds.
        int seconds = Game.playTime / 1000;
        int hours = seconds / 3600;
        seconds -= hours * 3600;
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        String timeFormat = Platform.getText(59);
        String timeStr = Platform.format(timeFormat, new String[]{Integer.toString(hours), Integer.toString(minutes), Integer.toString(seconds)});
        String formatStr = Platform.getText(60);
        String line = Platform.format(formatStr, new String[]{Integer.toString(totalScore)});
        pageA.setItem(0, 1, line, null, 0);
        pageA.setItem(1, 1, timeStr, null, 0);

        int totalStars = 0;

        for (int row = 0; row < 3; ++row) {
            totalStars += sumRowStars(row);
        }

        // 3 rows * 33 cells * 5 stars
        int pct = totalStars * 100 / 495;
        formatStr = Platform.getText(61);
        String percentLine = Platform.format(formatStr, new String[]{Integer.toString(totalStars)});
        formatStr = Platform.getText(62);
        String percentLabel = Platform.format(formatStr, new String[]{Integer.toString(pct)});
        pageA.setItem(2, 1, percentLine, null, 0);
        pageA.setItem(3, 1, percentLabel, null, 0);
        // With no plays row 4 is set to null text, so the row count stays fixed.
        if (anyPlayed) {
            String levelName = formatLevelName(bestRow, bestCol);
            formatStr = Platform.getText(63);
            String levelText = Platform.format(formatStr, new String[]{levelName});
            pageA.setItem(4, 1, levelText, null, 0);
        } else {
            pageA.setItem(4, 1, null, null, 0);
        }

        formatStr = Platform.getText(64);
        String attemptsText = Platform.format(formatStr, new String[]{Integer.toString(Game.attempts)});
        pageA.setItem(5, 1, attemptsText, null, 0);
        formatStr = Platform.getText(65);
        // The shift divides by 4096, so 40960 shows as 10.
        int distance = Game.totalDistance >> 12;
        line = Platform.format(formatStr, new String[]{Integer.toString(distance)});
        pageA.setItem(6, 1, line, null, 0);

        int metrics = Game.bestSpeed * 30 >> 12;
        formatStr = Platform.getText(66);
        line = Platform.format(formatStr, new String[]{Integer.toString(metrics)});
        pageA.setItem(7, 1, line, null, 0);

        metrics = Game.bestDistance >> 1;
        formatStr = Platform.getText(67);
        String metricStr = Platform.format(formatStr, new String[]{new StringBuffer().append(metrics / 100).append(metrics % 100 < 10 ? ".0" : ".").append(metrics % 100).toString()});
        pageA.setItem(8, 1, metricStr, null, 0);

        metrics = Game.bestHeight * 100 >> 12;
        formatStr = Platform.getText(68);
        metricStr = Platform.format(formatStr, new String[]{new StringBuffer().append(metrics / 100).append(metrics % 100 < 10 ? ".0" : ".").append(metrics % 100).toString()});
        pageA.setItem(9, 1, metricStr, null, 0);

        Panel pageB = new Panel();
        pageB.setup(0, 29, 0);
        pageB.options[0] = 0;
        pageB.options[1] = 5;
        pageB.setStyle(8);
        pageB.setTitle(Platform.getText(81), null, 1);

        // One sprite is shared by every item row.
        Sprite sprite = new Sprite(ImageSet.loadFrames(new int[]{65552, 65552, 65559}, true), true);

        for (int i = 0; i < Game.items.length; ++i) {
            pageB.setIconItem(i, 0, Platform.getText(itemNameKeys[i]), sprite, 3);
            // Every item not in state 2 gets itemStates 2, which includes items only just
            // collected and not yet shown in a result.
            if (Game.items[i] != 2) {
                pageB.itemStates[i] = 2;
            }
        }

        panel.setPage(0, pageA);
        panel.setPage(1, pageB);
    }

    /**
     * This is a one-page panel titled with the item's name and showing its description. itemIndex
     * must be in 0 to 28.
     */
    public static final void buildItemMenu(Panel panel, int kind, int framed) {
        panel.setup(kind, 1, framed);
        panel.setTitle(Platform.getText(itemNameKeys[itemIndex]), null, 1);
        panel.setItem(0, 1, Platform.getText(itemTextKeys[itemIndex]), null, 0);
    }

    /**
     * One row is filled per player, highest score first. For example, scores {300, 500, 500} list
     * players 2, 3 and 1, because a tie keeps the lower index first.
     */
    public static void buildRankMenu(Panel panel, int kind, int framed) {
        panel.setup(kind, playerCount, framed);
        boolean[] used = new boolean[playerCount];

        for (int rank = 0; rank < playerCount; ++rank) {
            int bestScore = Integer.MIN_VALUE;
            int bestId = 0;

            for (int i = 0; i != playerCount; ++i) {
                // This is a selection sort, highest first. The strict > keeps the lower index
                // first on ties, and MIN_VALUE lets negative scores be picked. playerCount must not
                // exceed 4.
                if (!used[i] && playerScores[i] > bestScore) {
                    bestScore = playerScores[i];
                    bestId = i;
                }
            }

            // Marking the pick keeps the next pass from choosing the same player again.
            used[bestId] = true;
            String formatStr = Platform.getText(40);
            String rankLabel = Platform.format(formatStr, new String[]{Integer.toString(bestId + 1), Integer.toString(bestScore)});
            panel.setItem(rank, 1, rankLabel, null, 0);
        }
    }

    /**
     * For example, a best of 700 against a target of 1000 gives 1750, which divided by 500 is 3
     * stars. A best at or above the target caps at 5, and the target must be nonzero.
     */
    public static int getStarRating(int row, int col) {
        int ratio = bestScores[row][col] * 2500 / Levels.targetScores[row][col];
        return Math.min(5, ratio / 500);
    }

    /**
     * The sum ranges from 0 to 165, that is 33 cells at up to 5 stars each.
     */
    private static int sumRowStars(int row) {
        int total = 0;

        for (int col = 0; col < 33; ++col) {
            total += getStarRating(row, col);
        }

        return total;
    }

    /**
     * The count rises with the total of all best scores. With limits of 1000 and 5000, a total of
     * 3000 gives 3.
     */
    private static int getCarCount() {
        int total = getTotalScore();
        if (total < Levels.carCountLimits[0]) {
            return 2;
        } else if (total < Levels.carCountLimits[1]) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * This returns 2, 4, 6 or 8, and getCarCount returns 2, 3 or 4. Both limit tables are assumed
     * to be ascending.
     */
    private static int getRiderCount() {
        int total = getTotalScore();
        if (total < Levels.riderCountLimits[0]) {
            return 2;
        } else if (total < Levels.riderCountLimits[1]) {
            return 4;
        } else if (total < Levels.riderCountLimits[2]) {
            return 6;
        } else {
            return 8;
        }
    }

    /**
     * The row name comes from rowNameKeys, which has an entry only for rows 0 to 2.
     */
    public static String getRowName(int row) {
        return Platform.getText(rowNameKeys[row]);
    }

    /**
     * For example, row 1 and column 4 give row 1's name followed by "-5", because columns print
     * 1-based.
     */
    public static String formatLevelName(int row, int col) {
        return new StringBuffer().append(getRowName(row)).append("-").append(col + 1).toString();
    }

    /**
     * The current player's score is stored, and Game.markRecord is called when no earlier player
     * on this cell scored higher. Then the next player takes the cell with a fresh round.
     */
    public static void recordResult() {
        int score = Game.getScore();
        // currentPlayer must be 1 to 4 here, because playerScores holds 4 entries.
        playerScores[currentPlayer - 1] = score;
        boolean isBest = true;

        if (currentPlayer > 1) {
            for (int i = 0; i < currentPlayer - 1; ++i) {
                // Ties do not block a record, since only a strictly higher earlier score clears
                // isBest.
                if (playerScores[i] > score) {
                    isBest = false;
                }
            }
        }

        if (isBest) {
            Game.markRecord(currentRow * 33 + currentCol);
        }

        // Advancing before the reset lets the next player begin with roundTimer at 0 and the
        // result view closed.
        ++currentPlayer;
        roundTimer = 0;
        Game.resetRound();
        showingResult = false;
    }

    /**
     * The step count tells the loader how often to call onLoadStep for the event. Event 5 has six
     * sprite steps, and unknown events have none.
     */
    public static int getLoadSteps(int event) {
        switch (event) {
            case 2:
            case 11:
                return Game.getLoadSteps();
            case 5:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Event 2 loads a round on the current cell, event 5 loads map sprites, and event 11 does
     * first start-up. Each call handles one step, with step 0 doing the setup.
     */
    public static void onLoadStep(int event, int step) {
        switch (event) {
            case 2:
                if (step == 0) {
                    // For example, row 1 and column 4 give 33 + 4 = 37.
                    cellIndex = 33 * currentRow + currentCol;
                    showingResult = false;
                    watchingRun = false;
                    // With several players, replay and multiplayer are both on. With one player,
                    // replay is on only when Game.hasReplay reports one for this cell.
                    if (playerCount > 1) {
                        Game.replayEnabled = true;
                        Game.multiplayer = true;
                    } else {
                        if (Game.hasReplay(cellIndex)) {
                            Game.replayEnabled = true;
                            Game.multiplayer = false;
                        } else {
                            Game.replayEnabled = false;
                            Game.multiplayer = false;
                        }
                    }

                    // unlockedTier is the highest row whose first cell is unlocked.
                    if (unlockedCells[2][0]) {
                        unlockedTier = 2;
                    } else if (unlockedCells[1][0]) {
                        unlockedTier = 1;
                    } else {
                        unlockedTier = 0;
                    }
                }

                // The car and rider counts come from the total score, so they grow as best scores
                // rise. For example, a total below both first limits loads 2 cars and 2 riders.
                Game.load(cellIndex, step, getCarCount(), getRiderCount(), false);
                break;
            case 5:
                Game.view.loadSprites(step, false);
                break;
            case 11:
                if (step == 0) {
                    // Assets and images must be ready before the sprites and panels below are
                    // built.
                    Assets.init();
                    ImageSet.init();
                    Game.init();
                    starBar = new Sprite(ImageSet.load(65706, true), false);
                    brakeArrow = new Sprite(ImageSet.load(65720, true), false);
                    throttleArrow = new Sprite(ImageSet.load(65719, true), false);
                    messagePanel = new Panel();
                    messagePanel.setup(1, 1, 1);
                    messagePanel.options[0] = 1;
                    messagePanel.setStyle(4);
                    makeTitlePanel();
                    // Reset comes before load so any field a stored record lacks keeps its
                    // default. messagePanel already exists for any later showMessage.
                    resetState();
                    loadState();
                }

                // Every step of event 11 loads with 4 cars and 6 riders, whatever the profile's
                // counts are.
                Game.load(99, step, 4, 6, true);
        }
    }

    /**
     * After a round load or the start-up load, Unloader.release is called.
     */
    public static void onLoadEnd(int event) {
        switch (event) {
            case 2:
            case 11:
                Unloader.release();
        }
    }

    /**
     * The new mode is entered with input cleared. The message, softkeys and per-mode flags are set
     * up first, and then each mode's entry work runs.
     */
    public static void setScreen(int from, int screenId) {
        mode = screenId;
        inputFlags = 0;
        // This reads resetPending before the next statement overwrites it, so a resetRound call
        // still affects this screen change. The open message survives only on a return to mode 36
        // with from 10 or 65543 and no pending reset.
        if (screenId != 36 || from != 10 && from != 65543 || resetPending) {
            inMenu = false;
        }

        // Entering mode 36 from 18 marks a pending reset, which suppresses the start message
        // below. Every other change clears it.
        if (screenId == 36 && from == 18) {
            resetPending = true;
        } else {
            resetPending = false;
        }

        // Screens 24 and 25 only record which message was shown and save, leaving the softkeys as
        // they were.
        if (screenId != 24 && screenId != 25) {
            updateSoftkeys();
        }

        switch (screenId) {
            case 24:
                lastTrackMessageShown = true;
                showLastTrackMessage = false;
                saveState();
                break;
            case 25:
                lastTrackMessageShown = true;
                allStarsMessageShown = true;
                saveState();
                break;
            case 36:
                // From 10 or 65543 the round resumes without restarting. Any other source starts a
                // new round and zeroes its ticks and bonus.
                if (from != 10 && from != 65543) {
                    Game.startRound();
                    updateSoftkeys();
                    if (!resetPending && Game.gameType != 2) {
                        // Game type 2 and reset rounds start without the start message.
                        showMessage(Platform.getText(17));
                    }

                    Game.view.prepareRace();
                    Game.roundTicks = 0;
                    Game.roundStarted = false;
                    roundBonus = 0;
                } else if (inMenu) {
                    Platform.clearSoftkeys();
                    Platform.addSoftkey(1, 0);
                }
                break;
            case 39:
                // The round is left before the demo starts, and demoTimer counts the demo from 0.
                Game.leaveRound();
                Game.startDemo();
                demoTimer = 0;
                break;
            case 40:
                Game.leaveRound();
                // In single player, a cell opened by the last round is applied once here. A new
                // row moves the cursor to its first column and shows that row's message.
                if (playerCount == 1 && hasNextCell) {
                    hasNextCell = false;
                    if (nextRowIsNew) {
                        nextRowIsNew = false;
                        idleTicks = 0;
                        currentRow = nextRow;
                        currentCol = 0;
                        // Rows 1 and 2 also set newCarReady, so the next car select shows the new
                        // car message.
                        if (nextRow == 0) {
                            showMessage(Platform.getText(23));
                        } else if (nextRow == 1) {
                            showMessage(Platform.getText(24));
                            newCarReady = true;
                        } else {
                            showMessage(Platform.getText(25));
                            newCarReady = true;
                        }
                    } else {
                        currentCol = nextCol;
                    }
                }

                // Only entries from 20 count as map visits.
                if (from == 20) {
                    ++Game.mapVisits;
                }

                Game.view.enterMap();
                break;
            case 41:
                // The cursor is saved before car select so lastCol and lastRow hold the cell being
                // played.
                lastCol = currentCol;
                lastRow = currentRow;
                Game.leaveRound();
                Game.view.enterCarSelect();
                // The new car message takes priority. wagonAdded stays set until a car select
                // without the new car message.
                if (!newCarReady) {
                    if (wagonAdded) {
                        wagonAdded = false;
                        showMessage(Platform.getText(29));
                    }
                } else {
                    newCarReady = false;
                    showMessage(Platform.getText(28));
                }
                break;
            default:
                break;
        }

    }

    /**
     * The title panel covers the whole screen. paint draws it behind car selection, and its
     * contentY places the view.
     */
    public static void makeTitlePanel() {
        titlePanel = new Panel();
        titlePanel.setup(1, 1, 1);
        titlePanel.setTitle(Platform.getText(10), null, 1);
        titlePanel.setStyle(3);
        titlePanel.setBounds(0, 0, Platform.getWidth(), Platform.getHeight());
    }

    /**
     * The panel is sized to three quarters of the screen width and at most three quarters of its
     * height, but never under three text lines, and then centered. For example, on 240 by 320 it
     * is 180 wide at x 30. messageTimer restarts so dismissal waits 100 units.
     */
    private static void showMessage(String message) {
        messagePanel.setItem(0, 1, message, null, -1);
        int panelWidth = Platform.getWidth() * 3 / 4;
        int panelHeight = messagePanel.measure(panelWidth, Platform.getHeight() * 3 / 4);
        panelHeight = Math.max(panelHeight, DCThrill.textFont.getHeight() * 3);
        int panelX = Platform.getWidth() - panelWidth >> 1;
        int panelY = Platform.getHeight() - panelHeight >> 1;
        messagePanel.setBounds(panelX, panelY, panelWidth, panelHeight);
        messagePanel.open();
        messageTimer = 0;
        inMenu = true;
    }

    /**
     * The softkey list is rebuilt for the current mode. In mode 41, confirm appears only when the
     * chosen tier is open, and a locked tier opens its hint once instead.
     */
    public static void updateSoftkeys() {
        Platform.clearSoftkeys();
        switch (mode) {
            case 36:
                // When ready, softkey 14 is added and then 9 as well, because there is no break.
                // showingResult alone adds only 14, and any other case adds only 9.
                if (Game.player.isReady()) {
                    Platform.addSoftkey(14, 0);
                } else if (showingResult) {
                    Platform.addSoftkey(14, 0);
                    break;
                }

                Platform.addSoftkey(9, 0);
                break;
            case 39:
                Platform.addSoftkey(14, 0);
                break;
            case 40:
                Game.view.addSoftkeys();
                break;
            case 41:
                Platform.addSoftkey(5, 0);
                // A locked tier 1 or 2 gets no confirm softkey. handleKey also refuses confirm
                // until unlockedTier reaches targetTier.
                if (unlockedTier >= targetTier) {
                    Platform.addSoftkey(0, 0);
                } else if (targetTier == 1 && !hintShown[14]) {
                    showHint(14, true);
                } else if (targetTier == 2 && !hintShown[15]) {
                    showHint(15, true);
                }
        }
    }

    /**
     * The mode 36 result view is opened for a run being watched. The next confirm sets
     * confirmPending, and update then clears showingResult and returns 2 without recording.
     */
    public static void startWatching() {
        // Setting watchingRun makes the next result view exit without recording. countUpHidden hides
        // the score count-up.
        Game.setActive(false);
        countUpHidden = true;
        watchingRun = true;
        showingResult = true;
    }

    /**
     * The round restarts in place. resetPending makes the next setScreen close any open message
     * and skip the start message.
     */
    public static void resetRound() {
        roundTimer = 0;
        resetPending = true;
        Game.resetRound();
        showingResult = false;
    }

    /**
     * The watched-run result view ends without going through update, so nothing is recorded.
     */
    public static void stopWatching() {
        watchingRun = false;
        showingResult = false;
    }

    /**
     * The result is the sum of all 99 best scores. getCarCount, getRiderCount and the stats page
     * all use it.
     */
    public static final int getTotalScore() {
        int total = 0;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 33; col++) {
                total += bestScores[row][col];
            }
        }

        return total;
    }

    /**
     * Test mode cannot be turned off here, and from now on saveState writes nothing.
     */
    public static void setTestMode() {
        testMode = true;
    }
}
