import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
extends BaseCanvas
implements Runnable {
    public static int cellHeight;
    public static boolean isLoading2;
    public static boolean isRunning;
    public static boolean gameOver2;
    public static boolean debugLog;
    public static byte fontIndex2;
    public static int lifeCount;
    public static int countdown;
    public static int[][] boardTiles;
    public static int[][] boardSprites;
    public static int[][] boardFlags;
    public static int[][] boardMask;
    public static int rows;
    public static int columns;
    public static int boardX;
    public static int boardY;
    public static byte fxFrameField;
    public static byte fxTimerField;
    public static byte activeIndex;
    public static int score;
    public static final int[] randomPool;
    public static final int[] fontIds;
    public static int bigFrameCount;
    public static int floaterCount;
    public static int cellCount;
    public static int moveDelay;
    public static int doneLevels;
    public static int bounceLimit;
    public static int exitCode;
    public static int activeCount;
    public static int hintCount;
    public static boolean scrolling;
    public static int selectedRow;
    public static int[][] iconTable;
    public static int animStep;
    public static int panelY;
    public static int panelStyle;
    public static Image[] arrowImages;
    public static int lastMoveDir;
    public static int[] messageQueue;
    public static int animTick;
    public static int animSubTick;
    public static boolean anyCellChanged;
    public static boolean cursorMoved;
    public static boolean menuPending;
    public static boolean pulseDone;
    public static boolean isSliding;
    public static boolean isBlocked;
    public static boolean isShowing;
    public static boolean bounceActive;
    public static boolean bombActive;
    public static boolean inPause;
    public static boolean inDialog;
    public static boolean dirty;
    public static boolean completionShown;
    public static boolean isBusy;
    public static boolean gameOver;
    public static boolean blinkOn;
    public static boolean flashOn;
    public static boolean dimmed;
    public static boolean invertControls;
    public static boolean inLoading;
    public static boolean isTouchMode;
    public static boolean busy;
    public static boolean gameEnded;
    public static boolean isLoading;
    public static boolean clearScreenOnce;
    public static boolean finishedFlag;
    public static boolean bonusAllowed;
    public static boolean beatEnabled;
    public static boolean inMenu;
    public static boolean damageApplied;
    public static boolean gameOverFlag;
    public static boolean hasLoseFlag;
    public static int[][] cellData;
    public static Image[] bigFrameImages;
    public static Image[][] animFrames;
    public static Image[][] enemyFrames;
    public static Image[][] bombFrames;
    public static int[][] gridCache;
    public static int[] counterValues;
    public static int blinkCounter;
    public static int blinkPeriod;
    public static int cellBase;
    public static int frameCounter;
    public static int comboCount;
    public static int touchStreak;
    public static int angleOffset;
    public static int bounceX;
    public static int spawnTimer;
    public static int changeCount;
    public static int animFrame;
    public static int cursorDir;
    public static int focusCol;
    public static int blinkCount;
    public static int blinkTick2;
    public static Image bgImage;
    public static int cursorMode;
    public static int cursorX;
    public static int cursorRow;
    public static int bounceDir;
    public static Image[][] expBigImages;
    public static Image[][] animFrames2;
    public static int[][] dialogTiles;
    public static Image[] dialogImages;
    public static boolean bonusActive;
    private static int screenHeight;
    private static int centerY;
    public static int elapsedBase;
    public static long elapsedTime;
    public static int healthMax;
    public static int bonusBarState;
    public static int menuWidth;
    public static int nextAction;
    public static boolean actionDone;
    public static boolean actionCancel;
    public static int animLimitA;
    public static int animLimitB;
    public static int boardCells;
    public static Image[] arrowImages2;
    public static int scrollDelta;
    public static byte effectType;
    public static int[][] effects;
    public static Image logoImage;
    public static int messageIndex;
    public static Image overlayImage;
    public static Image dialogBg;
    public static byte phase2;
    public static boolean backPressed;
    public static int[][] slotData;
    public static int[] iconIds2;
    public static int[] iconStates;
    public static int rotateSteps;
    public static int rotateSpan;
    public static int angleIndex;
    public static int rotateLimit;
    public static int rotateSpeed;
    public static int highlightX;
    public static int highlightY;
    public static int ammo;
    public static Image buttonImage;
    public static Image buttonPressedImage;
    public static int bannerHeight;
    public static int shakeX;
    public static int shakeY;
    public static int[] drawIndex;
    public static boolean gameFinished;
    public static int animLimitC;
    public static int animLimitD;
    public static int arrowOffsetA;
    public static int arrowOffsetB;
    public static String[][] messageTable;
    public static String[][] figureStrings;
    public static int healthCurrent;
    private static long idleSince;
    public static byte[][] dialogData;
    public static boolean cheatMode;
    public static int dialogBottom;
    public static byte dialogScroll;
    public static int dialogLimit;
    public static byte dialogCurrent;
    public static byte dialogSelect;
    public static byte dialogVisibleRows;
    public static int dialogSpacing;
    public static int dialogLineHeight;
    public static String[] menuLabels2;
    public static int dialogWidth;
    public static int dialogHalfWidth;
    public static int dialogX;
    public static int dialogTop;
    public static int dialogBaseTop;
    private static int screenWidth;
    public static int pointerY;
    public static int dragEnd;

    /**
     * Drains score by an eighth of cellHeight per call, clamped at 0. With cellHeight 40 that is 5
     * per call. isBlocked is cleared only on the first call that finds the score already at zero.
     */
    private static void drainScore() {
        if (GameScreen.score > 0) {
            GameScreen.score -= GameScreen.cellHeight >> 3;
            if (GameScreen.score < 0) {
                GameScreen.score = 0;
            }
            GameScreen.dirty = true;
            return;
        }
        GameScreen.isBlocked = false;
    }

    /**
     * Two independent cyclic offsets. arrowOffsetA steps once every animLimitC calls and wraps at
     * animLimitA, and likewise B with D. With C = 3 and A = 4, a full cycle takes 12 calls.
     */
    private static void advanceAnimations() {
        GameScreen.animTick++;
        if (GameScreen.animTick >= GameScreen.animLimitC) {
            GameScreen.animTick = 0;
            GameScreen.arrowOffsetA++;
            if (GameScreen.arrowOffsetA >= GameScreen.animLimitA) {
                GameScreen.arrowOffsetA = 0;
            }
        }
        GameScreen.animSubTick++;
        if (GameScreen.animSubTick >= GameScreen.animLimitD) {
            GameScreen.animSubTick = 0;
            GameScreen.arrowOffsetB++;
            if (GameScreen.arrowOffsetB >= GameScreen.animLimitB) {
                GameScreen.arrowOffsetB = 0;
            }
        }
    }

    private static void tickEffects() {
        if (GameScreen.effects == null) {
            return;
        }
        // Each effect row is read at the columns named by activeIndex, fxTimerField and
        // fxFrameField. A nonzero active column marks a live effect, whose timer counts down once
        // per call.
        for (int i = GameScreen.effects.length - 1; i >= 0; i--) {
            if (GameScreen.effects[i][GameScreen.activeIndex] != 0) {
                GameScreen.effects[i][GameScreen.fxTimerField]--;
                if (GameScreen.effects[i][GameScreen.fxTimerField] <= 0) {
                    // Effects with more than one frame restart while the background is loaded.
                    if (GameScreen.effects[i][GameScreen.fxFrameField] > 1 && GameScreen.bgImage != null) {
                        // The frame field is zeroed here, so the next expiry of this effect takes
                        // the else branch and deactivates it.
                        GameScreen.effects[i][GameScreen.fxFrameField] = 0;
                        GameScreen.effects[i][GameScreen.fxTimerField] = GameScreen.effectType;
                    } else {
                        GameScreen.effects[i][GameScreen.fxTimerField] = 0;
                        GameScreen.effects[i][GameScreen.activeIndex] = 0;
                    }
                }
            }
        }
    }

    /**
     * bounceX steps by bounceDir and reverses once its size reaches bounceLimit. It can pass the
     * limit by less than one step: with step 3 and limit 10 it goes 3, 6, 9, 12 before turning.
     */
    private static void bounceOffset() {
        if (bounceActive || phase2 == 10) {
            GameScreen.bounceX += GameScreen.bounceDir;
            if (BoardUtil.abs(GameScreen.bounceX) >= GameScreen.bounceLimit) {
                GameScreen.bounceDir = -GameScreen.bounceDir;
            }
        }
    }

    private static void tickCooldown() {
        if (GameScreen.animFrame > 0) {
            GameScreen.animFrame = GameScreen.animFrame - 1;
        }
    }

    private static void updateSwing() {
        if (GameScreen.shakeX == 0 && GameScreen.shakeY == 0) {
            if (GameScreen.logoImage != null) {
                GameScreen.cursorDir = BoardUtil.cycle(GameScreen.cursorDir, 2, 0);
            }
            return;
        }
    }

    /**
     * Shows the head of messageQueue, with exitCode used as the queue length, and is skipped while
     * the board is busy, changing or over. For example, a queue of [4,7,2] with count 3 shows 4
     * and leaves [7,2] with count 2.
     */
    private final void showNextMessage() {
        if (GameScreen.gameOver) {
            return;
        }
        if (GameScreen.anyCellChanged) {
            return;
        }
        if (GameScreen.busy) {
            return;
        }
        if (GameScreen.exitCode <= 0) {
            return;
        }
        // Take the first queued message and shift the rest forward.
        GameScreen.messageIndex = GameScreen.messageQueue[0];
        GameScreen.exitCode--;
        for (int i = 0; i < GameScreen.exitCode; i++) {
            GameScreen.messageQueue[i] = GameScreen.messageQueue[i + 1];
        }
        GameScreen.inPause = true;
        // A zero idleSince makes the next updateElapsed charge no time, so the clock restarts
        // after the message.
        GameScreen.idleSince = 0L;
        byte previousPhase = GameScreen.phase2;
        GameScreen.phase2 = 10;
        // A square-ish panel as wide as the shorter screen side, centred on both axes, with height
        // centerY.
        int width = GameScreen.screenWidth < GameScreen.screenHeight ? GameScreen.screenWidth : GameScreen.screenHeight;
        int x = GameScreen.screenWidth - width >> 1;
        int height = GameScreen.centerY;
        int y = GameScreen.screenHeight - height >> 1;
        String text = GameScreen.figureStrings[GameScreen.messageIndex][0];
        if (GameScreen.figureStrings[GameScreen.messageIndex].length > 1) {
            text = text + "\r\n" + "---" + "\r\n" + GameScreen.figureStrings[GameScreen.messageIndex][1];
        }
        layoutText(text, x, y, width, height, true, true, true, 256, false, true);
        runGameLoop();
        GameScreen.releaseTexts();
        GameScreen.inPause = false;
        GameScreen.phase2 = previousPhase;
        // Message 4 sets the blink counter to four blink periods, e.g. period 5 gives 20.
        if (GameScreen.messageIndex == 4) {
            GameScreen.blinkCounter = GameScreen.blinkPeriod << 2;
        }
    }

    /**
     * Shown once per inDialog flag. A third of the screen high, centred, and followed by a
     * restart, with the phase set to 2 rather than restored.
     */
    private final boolean showIntroDialog() {
        if (!GameScreen.inDialog) {
            return false;
        }
        GameScreen.idleSince = 0L;
        GameScreen.bonusBarState = 1;
        GameScreen.phase2 = 10;
        int width = GameScreen.screenWidth < GameScreen.screenHeight ? GameScreen.screenWidth : GameScreen.screenHeight;
        int x = GameScreen.screenWidth - width >> 1;
        int height = GameScreen.screenHeight / 3;
        int y = GameScreen.screenHeight - height >> 1;
        layoutText(GameScreen.messageTable[6][0], x, y, width, height, true, true, true, 128, false, true);
        runGameLoop();
        GameScreen.releaseTexts();
        GameScreen.phase2 = 2;
        GameScreen.bonusBarState = -1;
        restartGame();
        GameScreen.inDialog = false;
        return true;
    }

    /**
     * Only positive values decay, and a value below BoardUtil.minStep snaps to zero instead of
     * shrinking forever.
     */
    private static void decayOffset() {
        if (GameScreen.focusCol > 0) {
            GameScreen.focusCol -= BoardUtil.divide(GameScreen.focusCol, 2);
            if (GameScreen.focusCol < BoardUtil.minStep && -GameScreen.focusCol > -BoardUtil.minStep) {
                GameScreen.focusCol = 0;
            }
        }
    }

    /**
     * The timer counts down to -1 and is then reloaded from BoardUtil.randomRange(20, 60).
     */
    private static void resetSpawnTimer() {
        GameScreen.spawnTimer = GameScreen.spawnTimer - 1;
        if (GameScreen.spawnTimer < 0) {
            GameScreen.spawnTimer = BoardUtil.randomRange(20, 60);
        }
    }

    /**
     * blinkCount advances every second call.
     */
    private static void advanceBlink() {
        GameScreen.blinkTick2 = GameScreen.blinkTick2 + 1;
        if (GameScreen.blinkTick2 >= 2) {
            GameScreen.blinkTick2 = 0;
            GameScreen.blinkCount = GameScreen.blinkCount + 1;
        }
    }

    /**
     * Counts live slots and ages each one through slot[4]. A slot is cleared once its age exceeds
     * both slot[5] and slot[6], and it is still counted on that call. slotData needs at least
     * boardCells rows of at least 7 entries.
     */
    private static void countActive() {
        GameScreen.activeCount = 0;
        if (GameScreen.slotData == null) {
            return;
        }
        for (int i = 0; i < GameScreen.boardCells; i++) {
            int[] slot = GameScreen.slotData[i];
            if (slot[0] != 0) {
                GameScreen.activeCount = GameScreen.activeCount + 1;
                slot[4]++;
                if (slot[4] > slot[5] && slot[4] > slot[6]) {
                    slot[0] = 0;
                }
            }
        }
    }

    /**
     * Advances angleIndex and counts half turns, either by wrapping past 360 or by crossing 180.
     * At most one is counted per call. It returns true when no rotation runs (span 0) or once
     * rotateSteps reaches rotateLimit, which also clears the span and the highlight.
     */
    private static boolean updateRotation() {
        if (GameScreen.rotateSpan == 0) {
            return true;
        }
        boolean halfTurn = false;
        updateShakeOffset();
        int previousAngle = GameScreen.angleIndex;
        GameScreen.angleIndex += GameScreen.rotateSpeed;
        while (GameScreen.angleIndex >= 360) {
            GameScreen.angleIndex -= 360;
            halfTurn = true;
        }
        if (previousAngle <= 180 && GameScreen.angleIndex > 180) {
            halfTurn = true;
        }
        // The first counted half turn sets the span to a sixteenth of the shorter screen side, at
        // least 1, and each later one halves it. On 240x320 the span goes 15, 7, 3, 1, 0. Once it
        // reaches 0, the next call returns true at the top.
        if (halfTurn) {
            if (GameScreen.rotateSteps == 0) {
                int size = GameScreen.screenWidth < GameScreen.screenHeight ? GameScreen.screenWidth : GameScreen.screenHeight;
                GameScreen.rotateSpan = size >> 4;
                if (GameScreen.rotateSpan < 1) {
                    GameScreen.rotateSpan = 1;
                }
            } else {
                GameScreen.rotateSpan = GameScreen.rotateSpan >> 1;
            }
            GameScreen.rotateSteps = GameScreen.rotateSteps + 1;
        }
        if (GameScreen.rotateSteps >= GameScreen.rotateLimit) {
            GameScreen.rotateSpan = 0;
            GameScreen.highlightX = 0;
            GameScreen.highlightY = 0;
        }
        return GameScreen.rotateSteps >= GameScreen.rotateLimit;
    }

    /**
     * Runs only while no highlight is set. Positive iconStates entries are delays counted down.
     * Otherwise the icon index steps, and after the last icon it is set to a negative random
     * value, which then counts up as a pause before index 0. iconStates and iconIds2 need
     * hintCount entries.
     */
    private static void updateWobble() {
        if (GameScreen.highlightX == 0 && GameScreen.highlightY == 0) {
            for (int i = 0; i < GameScreen.hintCount; i++) {
                if (GameScreen.iconStates[i] > 0) {
                    GameScreen.iconStates[i]--;
                } else {
                    GameScreen.iconIds2[i]++;
                    if (GameScreen.iconIds2[i] >= GameScreen.iconTable.length) {
                        GameScreen.iconIds2[i] = -BoardUtil.randomRange(20, 50);
                    }
                }
            }
            return;
        }
    }

    /**
     * The reset happens only on the call where changeCount goes from 1 to 0.
     */
    private static void tickFlash() {
        if (GameScreen.changeCount > 0) {
            GameScreen.changeCount = GameScreen.changeCount - 1;
            if (GameScreen.changeCount == 0) {
                GameScreen.cursorMode = 0;
                GameScreen.comboCount = 0;
            }
        }
    }

    /**
     * Rebuilds drawIndex as the identity order and then moves every cell with a nonzero
     * cellData[cell][7] to the end, so animating cells are drawn last. Every value in boardSprites
     * must be a valid index into both cellData and drawIndex.
     */
    private static void sortDrawOrder() {
        int length = GameScreen.drawIndex.length;
        for (int i = 0; i < length; i++) {
            GameScreen.drawIndex[i] = i;
        }
        // Cells that are animating are moved towards the end so they are drawn last.
        for (int row = 0; row < GameScreen.rows; row++) {
            for (int col = 0; col < GameScreen.columns; col++) {
                int cell = GameScreen.boardSprites[row][col];
                if (GameScreen.cellData[cell][7] != 0) {
                    // After a swap, the cell sits at i + 1, which the next iteration checks again,
                    // so one pass carries it to the last slot. Animating cells keep the row-major
                    // scan order: with [0,1,2,3] and cells 1 then 3 animating, the result is
                    // [0,2,1,3].
                    for (int i = 0; i < length - 1; i++) {
                        if (GameScreen.drawIndex[i] == cell) {
                            int swap = GameScreen.drawIndex[i + 1];
                            GameScreen.drawIndex[i + 1] = GameScreen.drawIndex[i];
                            GameScreen.drawIndex[i] = swap;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs once per inLoading: a full-width panel anchored to the bottom edge, with height
     * centerY. Afterwards it releases the overlay and marks the game finished.
     */
    private final void showCompletion() {
        if (!GameScreen.inLoading) {
            return;
        }
        GameScreen.bonusBarState = 1;
        GameScreen.phase2 = 10;
        GameScreen.completionShown = true;
        int height = GameScreen.centerY;
        int width = GameScreen.screenWidth;
        int x = GameScreen.screenWidth - width >> 1;
        int y = GameScreen.screenHeight - height;
        layoutText(BoardUtil.randomElement(GameScreen.randomPool), x, y, width, height, true, true, true, 128, true, true);
        runGameLoop();
        GameScreen.releaseTexts();
        GameScreen.overlayImage = null;
        GameScreen.phase2 = 2;
        GameScreen.bonusBarState = -1;
        GameScreen.gameFinished = true;
        GameScreen.inLoading = false;
    }

    private final void handleInput() {
        if (GameScreen.gameOver) {
            return;
        }
        // Input waits for cell animations, except when animateCells has flagged pulseDone for a
        // pending menu.
        if (GameScreen.busy && !GameScreen.pulseDone) {
            return;
        }
        if (GameScreen.menuPending) {
            initLayout();
        }
        if (GameScreen.anyCellChanged) {
            return;
        }
        // At game end the menu is raised once (menuPending blocks re-entry). Otherwise the next
        // stage is started and the level reset.
        if (!GameScreen.menuPending && isGameOver()) {
            if (GameScreen.gameEnded) {
                GameScreen.menuPending = true;
                GameScreen.settleAll();
                return;
            }
            advanceStage();
            resetLevel();
        }
    }

    /**
     * Counts elapsedTime down by real milliseconds, clamped at 0. The first call after idleSince
     * is reset charges nothing. With idleSince 1000, now 1033 and elapsedTime 5000, the result is
     * 4967 and idleSince becomes 1033.
     */
    private static void updateElapsed() {
        if (GameScreen.gameOver) {
            return;
        }
        long delta;
        if (GameScreen.idleSince == 0L) {
            delta = 0L;
            GameScreen.idleSince = System.currentTimeMillis();
        } else {
            long now = System.currentTimeMillis();
            delta = now - GameScreen.idleSince;
            GameScreen.idleSince = GameScreen.idleSince + delta;
        }
        GameScreen.elapsedTime = GameScreen.elapsedTime - delta;
        if (GameScreen.elapsedTime < 0L) {
            GameScreen.elapsedTime = 0L;
        }
    }

    /**
     * Scales the remaining time or lives to the health bar. A positive countdown takes precedence
     * over lifeCount. The long arithmetic keeps remaining * healthMax from overflowing int. With
     * countdown 60000, elapsedTime 15000 and healthMax 100, the bar shows 25.
     */
    private static void updateProgress() {
        long remaining = 0L;
        long total = 0L;
        if (GameScreen.countdown > 0) {
            remaining = GameScreen.elapsedTime;
            total = GameScreen.countdown;
        } else if (GameScreen.lifeCount > 0) {
            remaining = GameScreen.lifeCount - GameScreen.elapsedBase;
            total = GameScreen.lifeCount;
        }
        GameScreen.healthCurrent = (int)(remaining * GameScreen.healthMax / total);
    }

    /**
     * Two independent per-cell animations: data[7..9] for animFrames2 and data[15..17] for
     * expBigImages. Each frame number starts at 1 and advances every second call, because data[8]
     * or data[16] alternates 0 and 1. An animation ends after frame "length", so each frame is
     * shown for two calls. A missing frame set ends it at the first advance. busy is true while
     * any cell animates.
     */
    private static void animateCells() {
        GameScreen.busy = false;
        GameScreen.pulseDone = false;
        int framesLeft = 0;
        for (int row = 0; row < GameScreen.rows; row++) {
            for (int col = 0; col < GameScreen.columns; col++) {
                int cell = GameScreen.boardSprites[row][col];
                int[] data = GameScreen.cellData[cell];
                if (data[7] > 0) {
                    GameScreen.busy = true;
                    // framesLeft is the largest number of frames still to show, measured before
                    // this call's advance. With 4 frames and data[7] at 4 it is 4 - 3 = 1.
                    if (GameScreen.animFrames2 != null && GameScreen.animFrames2[data[9]] != null && framesLeft < GameScreen.animFrames2[data[9]].length - (data[7] - 1)) {
                        framesLeft = GameScreen.animFrames2[data[9]].length - (data[7] - 1);
                    }
                    if (data[8] < 1) {
                        data[8]++;
                    } else {
                        data[8] = 0;
                        data[7]++;
                        if (GameScreen.animFrames2 == null || GameScreen.animFrames2[data[9]] == null || data[7] >= GameScreen.animFrames2[data[9]].length + 1) {
                            data[7] = 0;
                            data[13] = 0;
                        }
                    }
                }
                if (data[15] > 0) {
                    GameScreen.busy = true;
                    if (data[16] < 1) {
                        data[16]++;
                    } else {
                        data[16] = 0;
                        data[15]++;
                        if (GameScreen.expBigImages == null || GameScreen.expBigImages[data[17]] == null || data[15] >= GameScreen.expBigImages[data[17]].length + 1) {
                            data[15] = 0;
                        }
                    }
                }
            }
        }
        // pulseDone lets handleInput proceed while busy once a pending menu has no frames left to
        // show. With no animFrames2 at all, framesLeft stays 0 and this is set at once.
        if (GameScreen.menuPending && framesLeft <= 0) {
            GameScreen.pulseDone = true;
        }
    }

    /**
     * Rows of data are menus. From the way they are read: [0] is the entry type, [2] the item
     * count, [3] the remembered selection, and [4 + i] the target of item i. Row 0 must exist
     * because the initial selection is read from it. The modal flag is stored in cheatMode, which
     * makes back return -1 and changes the painted buttons.
     */
    private static void startDialog(byte[][] data, String[] labels, int x, int top, int width, int limit, int lineHeight, int spacing, boolean modal) {
        GameScreen.resetFrameFlags();
        GameScreen.nextAction = 0;
        GameScreen.dialogData = data;
        GameScreen.menuLabels2 = labels;
        GameScreen.dialogX = x;
        GameScreen.dialogTop = top;
        GameScreen.dialogBaseTop = top;
        GameScreen.dialogWidth = width;
        GameScreen.dialogHalfWidth = width >> 1;
        GameScreen.dialogLimit = limit;
        GameScreen.dialogLineHeight = lineHeight;
        GameScreen.dialogSpacing = spacing;
        GameScreen.dialogCurrent = 0;
        GameScreen.dialogSelect = GameScreen.dialogData[GameScreen.dialogCurrent][3];
        GameScreen.cheatMode = modal;
        GameScreen.layoutMenu();
    }

    /**
     * Dropping these references makes paintDialog draw nothing and lets the dialog images be
     * collected.
     */
    private static void endDialog() {
        GameScreen.dialogLimit = 0;
        GameScreen.dialogWidth = 0;
        GameScreen.dialogData = null;
        GameScreen.menuLabels2 = null;
        GameScreen.dialogBg = null;
        GameScreen.dialogTiles = null;
        GameScreen.dialogImages = null;
        GameScreen.arrowImages2 = null;
    }

    private static void paintDialog(Graphics graphics) {
        if (GameScreen.dialogData == null) {
            return;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (GameScreen.cheatMode) {
            if (GameScreen.isLoading) {
                fillArea(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0, 128);
            }
            if (GameScreen.hasIntro()) {
                drawMenu(graphics);
                drawButtons(graphics, 1, 0);
                return;
            }
            if (GameScreen.isShowing && GameScreen.arrowImages != null && GameScreen.arrowImages[0] != null && GameScreen.arrowImages[1] != null) {
                GameScreen.arrowImages[0].getHeight();
            }
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else {
            drawBackdrop(graphics, true);
            if (GameScreen.logoImage != null) {
                int logoHeight = GameScreen.logoImage.getHeight();
                int logoY = GameScreen.bannerHeight > logoHeight ? GameScreen.screenHeight - (GameScreen.bannerHeight >> 1) : GameScreen.screenHeight - (logoHeight >> 1);
                graphics.drawImage(GameScreen.logoImage, GameScreen.screenWidth >> 1, logoY + BoardUtil.wave(GameScreen.cursorDir), 3);
            }
            drawHeroes(graphics);
            GameScreen.drawFooterImage(graphics, GameScreen.screenWidth >> 1, 0, 17);
        }
        int rowHeight = GameScreen.dialogLineHeight + GameScreen.dialogSpacing;
        int top = GameScreen.dialogTop;
        if (isSpecialState()) {
            drawTextBlock(graphics, top);
            top = GameScreen.dialogTop + GameScreen.menuWidth;
        }
        if (GameScreen.isShowing) {
            // A tap above the list acts as the up key (50) and a tap below it as down (56).
            // runDialogLoop handles these like KEY_NUM2 and KEY_NUM8.
            if (isPointerIn(0, 0, GameScreen.screenWidth, top)) {
                GameScreen.nextAction = 50;
            }
            if (isPointerIn(0, top, GameScreen.screenWidth, GameScreen.dialogBottom)) {
                // Dragging inside the list scrolls it, clamped to its first and last rows.
                if (GameScreen.scrollDelta == 0) {
                    // Only on the first frame of a drag, when no offset exists yet, does the
                    // touched row become the selection. With top 40, dragEnd 95, rowHeight 20 and
                    // scroll 1, that gives 1 + 55 / 20 = 3.
                    GameScreen.dialogSelect = (byte)(GameScreen.dialogScroll + (GameScreen.dragEnd - top) / rowHeight);
                }
                GameScreen.scrollDelta = GameScreen.pointerY - GameScreen.dragEnd;
                // Clamp the drag so the first row cannot be pulled below the top of the list and
                // the last row cannot be pushed above dialogBottom.
                int maxDelta = GameScreen.dialogScroll * rowHeight + rowHeight - GameScreen.dialogSpacing;
                int rowsBelow = (GameScreen.dialogData[GameScreen.dialogCurrent][2] - GameScreen.dialogScroll) * rowHeight + rowHeight - GameScreen.dialogSpacing - GameScreen.dialogSpacing;
                if (GameScreen.scrollDelta > maxDelta) {
                    GameScreen.scrollDelta = maxDelta;
                }
                if (GameScreen.scrollDelta < -rowsBelow + GameScreen.dialogBottom) {
                    GameScreen.scrollDelta = -rowsBelow + GameScreen.dialogBottom;
                }
            } else {
                // When the drag ends, the pixel offset is turned into whole rows. Integer division
                // drops a partial row. With rowHeight 20, a drag up of 45 gives scrollDelta -45
                // and scrolls 2 rows. The result is then clamped to 0 and to itemCount -
                // visibleRows.
                if (GameScreen.scrollDelta != 0) {
                    GameScreen.dialogScroll += -GameScreen.scrollDelta / rowHeight;
                    if (GameScreen.dialogScroll < 0) {
                        GameScreen.dialogScroll = 0;
                    }
                    if (GameScreen.dialogScroll > GameScreen.dialogData[GameScreen.dialogCurrent][2] - GameScreen.dialogVisibleRows) {
                        GameScreen.dialogScroll = (byte)(GameScreen.dialogData[GameScreen.dialogCurrent][2] - GameScreen.dialogVisibleRows);
                    }
                }
                GameScreen.scrollDelta = 0;
            }
        } else {
            GameScreen.scrollDelta = 0;
        }
        byte visibleRows = GameScreen.dialogVisibleRows;
        byte item = GameScreen.dialogScroll;
        if (GameScreen.isShowing) {
            drawBorderLines(graphics, 0, GameScreen.dialogX + GameScreen.dialogHalfWidth, top - 2, GameScreen.animStep, GameScreen.panelY, true, GameScreen.panelStyle);
        }
        graphics.setClip(0, top - 1, GameScreen.screenWidth, GameScreen.dialogBottom + 2);
        if (GameScreen.scrollDelta == 0) {
            int drawn = 0;
            while (drawn < visibleRows) {
                drawMenuItem(graphics, GameScreen.dialogX, top, GameScreen.dialogWidth, item, item == GameScreen.dialogSelect);
                drawn++;
                item++;
                top += rowHeight;
            }
        } else {
            // While dragging, every item is drawn from index 0 and shifted by the drag. Drawing
            // stops at the list's bottom edge or the item count, and the clip set above hides the
            // overflow.
            int itemY = top + GameScreen.scrollDelta - GameScreen.dialogScroll * rowHeight;
            for (byte index = 0; itemY < GameScreen.dialogTop + GameScreen.dialogBottom && index < GameScreen.dialogData[GameScreen.dialogCurrent][2]; index++, itemY += rowHeight) {
                drawMenuItem(graphics, GameScreen.dialogX, itemY, GameScreen.dialogWidth, index, index == GameScreen.dialogSelect);
            }
            top += GameScreen.dialogBottom + GameScreen.dialogSpacing;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int bottom = top - GameScreen.dialogSpacing;
        if (GameScreen.isShowing) {
            drawBorderLines(graphics, 1, GameScreen.dialogX + GameScreen.dialogHalfWidth, bottom + 2, GameScreen.animStep, GameScreen.panelY, true, GameScreen.panelStyle);
            if (isPointerIn(0, bottom, GameScreen.screenWidth, GameScreen.screenHeight - bottom)) {
                GameScreen.nextAction = 56;
            }
        }
        // Only a non-modal dialog on its root menu asks drawButtons for right button 2.
        int rightButton;
        if (GameScreen.cheatMode) {
            rightButton = 0;
        } else if (GameScreen.dialogCurrent == 0) {
            rightButton = 2;
        } else {
            rightButton = 0;
        }
        drawButtons(graphics, 1, rightButton);
    }

    /**
     * Runs the menu until a selection or a modal back action returns. Each pass runs the per-frame
     * updates, handles nextAction and sleeps 33 ms (about 30 passes a second). It returns -1 for
     * back in a modal dialog, or the chosen target index.
     */
    private final byte runDialogLoop() {
        while (true) {
            GameScreen.frameCounter = GameScreen.frameCounter + 1;
            updateBonusBars();
            GameScreen.updateFloaters(5, 15);
            GameScreen.decayOffset();
            GameScreen.advanceAnimations();
            GameScreen.updateSwing();
            BoardUtil.tick();
            noRefresh: {
                // Labelled breaks decide the refresh: "break keys" and a plain break out of this
                // switch run buildMessage and layoutMenu below, while "break noRefresh" skips
                // them. Only back-navigation and opening a submenu rebuild the menu text. Plain
                // moves and unhandled selections only repaint.
                keys: switch (GameScreen.nextAction) {
                    // 35 and 42 are the Canvas KEY_POUND and KEY_STAR codes, and 50, 52, 53, 54
                    // and 56 are KEY_NUM2, 4, 5, 6 and 8.
                    case -7:
                    case 35:
                        handleKeyPress(GameScreen.nextAction);
                        GameScreen.nextAction = 0;
                        if (GameScreen.cheatMode) {
                            return -1;
                        }
                        // Back from the root opens menu 3, back from 23 goes to 1, and back from
                        // 1, 3, 17, 19 and 30 returns to the root. Any other menu stays open.
                        if (GameScreen.dialogCurrent == 0) {
                            GameScreen.dialogCurrent = 3;
                        } else if (GameScreen.dialogCurrent == 23) {
                            GameScreen.dialogCurrent = 1;
                        } else {
                            switch (GameScreen.dialogCurrent) {
                                case 1:
                                case 3:
                                case 17:
                                case 19:
                                case 30:
                                    GameScreen.dialogCurrent = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        GameScreen.dialogSelect = GameScreen.dialogData[GameScreen.dialogCurrent][3];
                        break;
                    case -6:
                    case -5:
                    case 42:
                    case 53: {
                        handleKeyPress(GameScreen.nextAction);
                        GameScreen.nextAction = 0;
                        // Remember the selection in the current menu before following the item's
                        // target.
                        GameScreen.dialogData[GameScreen.dialogCurrent][3] = GameScreen.dialogSelect;
                        byte target = GameScreen.dialogData[GameScreen.dialogCurrent][GameScreen.dialogSelect + 4];
                        // Targets past the end of the table are returned as commands without being
                        // looked up.
                        if (target >= GameScreen.dialogData.length) {
                            return target;
                        }
                        switch (GameScreen.dialogData[target][0]) {
                            case 1:
                                if (GameScreen.dialogData[target][2] != 0) {
                                    return target;
                                }
                                break;
                            case 2:
                                if (GameScreen.dialogData[target][3] == 0) {
                                    break;
                                }
                                handleMenuInput(true, 53);
                                break;
                            case 3:
                                if (GameScreen.dialogData[target][3] == 0) {
                                    break;
                                }
                                // Leaving a submenu forgets its selection, while the root keeps
                                // its own.
                                if (GameScreen.dialogCurrent > 0) {
                                    GameScreen.dialogData[GameScreen.dialogCurrent][3] = 0;
                                }
                                GameScreen.dialogCurrent = GameScreen.dialogData[target][2];
                                if (GameScreen.dialogCurrent != 0 && GameScreen.dialogData[GameScreen.dialogCurrent][3] <= 0) {
                                    GameScreen.dialogData[GameScreen.dialogCurrent][3] = 0;
                                    GameScreen.dialogSelect = 0;
                                    break keys;
                                }
                                GameScreen.dialogSelect = GameScreen.dialogData[GameScreen.dialogCurrent][3];
                                break keys;
                            default:
                                break;
                        }
                        break noRefresh;
                    }
                    case -4:
                    case 54:
                        if (GameScreen.moveSelection(1, 0)) {
                            GameScreen.nextAction = 0;
                            break noRefresh;
                        }
                        if (handleMenuInput(true, -4)) {
                            GameScreen.nextAction = 0;
                            break noRefresh;
                        }
                        // falls through to moving the selection down
                    case -2:
                    case 56:
                        if (!GameScreen.shouldRepaint()) {
                            break noRefresh;
                        }
                        if (GameScreen.moveSelection(0, 1)) {
                            GameScreen.nextAction = 0;
                            break noRefresh;
                        }
                        GameScreen.lastMoveDir = 2;
                        GameScreen.dialogSelect++;
                        // Moving past the last item wraps to the first and resets the scroll.
                        if (GameScreen.dialogSelect >= GameScreen.dialogData[GameScreen.dialogCurrent][2]) {
                            GameScreen.dialogSelect = 0;
                            GameScreen.dialogScroll = 0;
                            break noRefresh;
                        }
                        if (GameScreen.dialogSelect - GameScreen.dialogScroll >= GameScreen.dialogVisibleRows) {
                            GameScreen.dialogScroll++;
                        }
                        break noRefresh;
                    case -3:
                    case 52:
                        if (GameScreen.moveSelection(-1, 0)) {
                            GameScreen.nextAction = 0;
                            break noRefresh;
                        }
                        if (handleMenuInput(false, -3)) {
                            GameScreen.nextAction = 0;
                            break noRefresh;
                        }
                        // falls through to moving the selection up
                    case -1:
                    case 50:
                        if (!GameScreen.shouldRepaint()) {
                            break noRefresh;
                        }
                        if (GameScreen.moveSelection(0, -1)) {
                            GameScreen.nextAction = 0;
                            break noRefresh;
                        }
                        GameScreen.lastMoveDir = -2;
                        GameScreen.dialogSelect--;
                        // Wrapping to the last item scrolls so it is the bottom visible row: with
                        // 10 items and 4 visible rows, select 9 and scroll 6.
                        if (GameScreen.dialogSelect < 0) {
                            GameScreen.dialogSelect = (byte)(GameScreen.dialogData[GameScreen.dialogCurrent][2] - 1);
                            GameScreen.dialogScroll = (byte)(GameScreen.dialogSelect - GameScreen.dialogVisibleRows + 1);
                            if (GameScreen.dialogScroll < 0) {
                                GameScreen.dialogScroll = 0;
                            }
                            break noRefresh;
                        }
                        if (GameScreen.dialogSelect < GameScreen.dialogScroll) {
                            GameScreen.dialogScroll--;
                        }
                        break noRefresh;
                    default:
                        break noRefresh;
                }
                buildMessage();
                GameScreen.layoutMenu();
            }
            // A cancel or back press drops any pending action before the next pass.
            GameScreen.actionDone = true;
            if (GameScreen.actionCancel) {
                GameScreen.nextAction = 0;
                GameScreen.actionCancel = false;
            }
            if (GameScreen.backPressed) {
                GameScreen.nextAction = 0;
            }
            update();
            BoardUtil.sleep(33L);
        }
    }

    /**
     * Releases the button images and the previous resources before loading. The phase is 5 while
     * loading and 1 afterwards, and each loading step advances the progress bar by one.
     */
    private void loadMenu() {
        GameScreen.buttonPressedImage = null;
        GameScreen.buttonImage = null;
        releaseResources();
        GameScreen.isSliding = true;
        GameScreen.phase2 = 5;
        showMessage(9, 0, GameScreen.screenHeight - 2, GameScreen.screenWidth, 2, GameScreen.messageTable[0][6]);
        advanceProgress(1);
        GameScreen.loadPuImages(false);
        advanceProgress(1);
        GameScreen.loadSoftKeyImages(false);
        GameScreen.shakeY = BoardUtil.toFixed(GameScreen.bannerHeight);
        advanceProgress(1);
        if (!GameScreen.bonusActive) {
            loadBackgroundImage("0");
        }
        advanceProgress(1);
        loadBmImages();
        advanceProgress(1);
        GameScreen.loadOverlayImage();
        advanceProgress(1);
        GameScreen.loadF0Image();
        advanceProgress(1);
        GameScreen.loadMnnImages();
        advanceProgress(1);
        loadImageGroup(1, false);
        updateAndPing();
        advanceProgress(1);
        GameScreen.phase2 = 1;
        GameScreen.resetMessage();
        GameScreen.isSliding = false;
    }

    /**
     * cursorMode 1 returns to 0. Mode 0 switches to 1 when ammo is left and opens the help screen
     * when none is.
     */
    private final void updateStartup() {
        switch (GameScreen.cursorMode) {
            default: {
                break;
            }
            case 1: {
                GameScreen.cursorMode = 0;
                break;
            }
            case 0: {
                if (GameScreen.ammo > 0) {
                    GameScreen.cursorMode = 1;
                    return;
                }
                showHelpScreen();
            }
        }
    }

    /**
     * Moves the cursor to the next nonempty tile in direction (dx, dy). The cursor is left
     * unchanged, and false returned, when the step leaves the board or lands on an empty tile.
     * touchStreak is reset even when blocked.
     */
    private static boolean moveCursor(int dx, int dy) {
        GameScreen.touchStreak = 0;
        if (GameScreen.isBlocked) {
            return false;
        }
        int col = GameScreen.cursorX;
        int row = GameScreen.cursorRow;
        // Step in the given direction, skipping empty tiles unless stopping on them is allowed.
        do {
            col += dx;
            row += dy;
            if (col < 0 || row < 0 || col >= GameScreen.columns || row >= GameScreen.rows) {
                return false;
            }
        } while (GameScreen.boardTiles[row][col] == 0 && !GameScreen.cursorMoved);
        if (GameScreen.boardTiles[row][col] == 0) {
            return false;
        }
        GameScreen.cursorX = col;
        GameScreen.cursorRow = row;
        return true;
    }

    /**
     * Active only when hasIntro is true, and then it always returns true, so runDialogLoop treats
     * every direction key as consumed by the grid. Indices 0..5 form two rows of three: right from
     * 2 gives 0, left from 3 gives 5, and down from 4 gives 1.
     */
    private static boolean moveSelection(int dx, int dy) {
        if (!GameScreen.hasIntro()) {
            return false;
        }
        // Selection moves within a grid of two rows of three items, wrapping at the edges.
        if (dx != 0) {
            if (dx < 0) {
                if (GameScreen.dialogSelect % 3 == 0) {
                    GameScreen.dialogSelect += 2;
                } else {
                    GameScreen.dialogSelect--;
                }
            } else {
                GameScreen.dialogSelect++;
                if (GameScreen.dialogSelect % 3 == 0) {
                    GameScreen.dialogSelect -= 3;
                }
            }
        }
        if (dy != 0) {
            if (dy < 0) {
                GameScreen.dialogSelect -= 3;
                if (GameScreen.dialogSelect < 0) {
                    GameScreen.dialogSelect += 6;
                }
            } else {
                GameScreen.dialogSelect += 3;
                if (GameScreen.dialogSelect >= 6) {
                    GameScreen.dialogSelect -= 6;
                }
            }
        }
        return true;
    }

    /**
     * A level lost on time or moves is started again by the caller. The lose cue marks the end
     * here, as initLayout does for a level that ends with the result panel.
     */
    private final void advanceStage() {
        playSoundIfOn(3);
    }
}
