import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int cellHeight;
    public static boolean isLoading2;
    public static boolean gameOver2;
    public static boolean debugLog;
    public static boolean isDirty;
    public static byte difficulty;
    public static byte fontIndex;
    public static byte fontIndex2;
    public static int lifeCount;
    public static int countdown;
    public static int gameMode;
    public static int[][] boardTiles;
    public static int[][] boardSprites;
    public static int[][] boardFlags;
    public static int backBufferHeight;
    public static int rows;
    public static int columns;
    public static int backBufferWidth;
    public static boolean showHints = true;
    public static final int[] columnCounts;
    public static int bigFrameCount;
    public static int cellFieldCount;
    public static int smallFrameCount;
    public static int levelCount;
    public static int maxValue;
    public static int floaterCount;
    public static int cellCount;
    public static int healthFlashValue;
    public static int moveDelay;
    public static int targetCount;
    public static int activeSlotCount;
    public static int hintCount;
    public static int bestScore;
    public static boolean scrolling;
    public static int menuSlotCount;
    public static int[] messageQueue;
    public static int[] scoreTable;
    public static boolean anyCellChanged;
    public static boolean cheatEnabled;
    public static boolean dragging;
    public static boolean needsRedraw2;
    public static boolean inCutscene;
    public static boolean inIntro;
    public static boolean playing;
    public static boolean inTitle;
    public static boolean isSelecting;
    public static boolean inPause;
    public static boolean inDialog;
    public static boolean gameOver;
    public static boolean gameEnded;
    public static boolean beatEnabled;
    public static int[][] cellData;
    public static Image[] bigFrameImages;
    public static Image[][] animFrames;
    public static int[][] gridCache;
    public static int[] neighborOffsets;
    public static int cellStride;
    public static int selectedSlot;
    public static int maxY;
    public static int pressCount;
    public static boolean hasKey;
    public static int continueIndex;
    public static Image[] curImages;
    public static boolean loadEnabled;
    public static TextFont[] fonts;
    public static Image backgroundImage3;
    private static boolean wantsExit;
    private static int screenHeight;
    public static int[] hitCounts;
    public static int completedCount;
    public static int[] levelCounts;
    public static int elapsedBase;
    public static long elapsedTime;
    public static int targetScore;
    public static int nextAction;
    public static int[] cheatBuffer;
    public static boolean actionDone;
    public static boolean actionCancel;
    public static Image[] bonusImages;
    public static boolean freeSlide;
    public static int slideLimit;
    public static boolean[] cheatUnlocked;
    public static boolean wrapEnabled;
    public static int buttonHeight;
    public static int[] menuSlots;
    public static long lastKeyTime;
    public static int itemCount;
    public static int transition;
    public static boolean firstItemSkip;
    public static String[] menuLabels;
    public static int[] itemHeights;
    public static int contentHeight;
    public static int scrollVel;
    public static int buttonWidth;
    public static int viewHeight;
    public static int footerX;
    public static int textX;
    public static int textStartY;
    public static int menuX;
    public static int menuY;
    public static String tagLarge;
    public static String tagSmall;
    public static String tagImage;
    public static int pullOffset;
    public static int bottomInset;
    public static int sideInset;
    public static int sideInsetRight;
    public static int topInset;
    public static int spriteCount;
    public static boolean hasSpecial;
    public static int leftMargin;
    public static int rightMargin;
    public static byte phase2;
    public static int tileSize;
    public static int headerHeight;
    public static int padding;
    public static int panelHeight;
    public static int lineHeight;
    public static int inset;
    public static int panelWidth;
    public static int[] iconIds2;
    public static int[] iconStates;
    public static int rotateSteps;
    public static int rotateSpan;
    public static int angleIndex;
    public static int rotateSpeed;
    public static int direction;
    public static Image gradientImage;
    public static int cardTop;
    public static int cardWidthPx;
    public static int cardBottomY;
    public static int cardLeft;
    public static int cardTopY;
    public static int scoreValue;
    public static int bannerHeight;
    public static Image[] heartImages;
    public static int iconWidth2;
    public static int iconBaseY;
    public static int iconSpacing;
    public static String[][] messageTable;
    public static String[][] targetStrings;
    private static long idleSince;
    public static boolean keyHeld;
    public static boolean hasNewAction;
    public static byte[][] dialogData;
    public static boolean cheatMode;
    public static byte dialogCurrent;
    private static int screenWidth;

    private final void initLayout() {
        gameOver = true;
        pickOrientation();
        levelCounts[continueIndex] = completedCount;
        // With a countdown the stored value is the time left, for example 120 - 45 = 75. Without
        // one, elapsedBase is stored instead.
        hitCounts[continueIndex] = countdown > 0 ? countdown - (int) elapsedTime : elapsedBase;
        activeSlotCount = getLevelRating(continueIndex);
        scoreValue = totalScore();
        needsRedraw2 = false;
        if (gameEnded) {
            playSoundIfOn(2);
        } else {
            playSoundIfOn(3);
        }
        byte font = fontIndex2;
        int lineH;
        padding = lineH = fonts[font].getHeight();
        panelWidth = 0;
        iconIds2 = new int[hintCount];
        iconStates = new int[hintCount];
        // Icon positions start at 8 and step by 8: 8, 16, 24, ...
        for (int i = 0, y = 8; i < hintCount; i++) {
            iconStates[i] = y;
            y += 8;
        }
        // panel width: widest text line or the row of icons, whichever is larger
        for (int i = 0; i < messageTable[3].length; i++) {
            int textW = fonts[font].stringWidth(messageTable[3][i]);
            if (i >= 1) {
                // Lines after the first are widened by five digits to leave room for the number
                // drawn beside them.
                textW += fonts[font].stringWidth("00000");
            }
            if (panelWidth < textW) {
                panelWidth = textW;
            }
        }
        int iconW;
        // Starting at minus one icon width gives n spacings plus n - 1 icons. For example, 3 icons
        // of width 16 with spacing 4 give -16 + 3 * 20 = 44.
        int total = -(iconW = iconWidth2);
        for (int k = 0; k < hintCount; k++) {
            total += iconSpacing + iconW;
        }
        if (panelWidth < total) {
            panelWidth = total;
        }
        panelWidth += padding << 1;
        lineHeight = lineH;
        inset = fonts[fontIndex2].stringWidth("000");
        int rowCount = gameMode == 5 ? 4 : 5;
        // Rows are separated by padding, but none follows the last row, and the inset is added
        // above and below. With line height 12, 5 rows and inset 18: 24 * 5 - 12 + 36 = 144.
        panelHeight = (padding + lineHeight) * rowCount - padding + (inset << 1);
        if (heartImages != null) {
            panelHeight += padding + iconBaseY;
        }
    }

    private static void pickOrientation() {
        direction = BoardUtil.randomRange(0, 3);
        // Directions 0 and 1 rotate across the screen height, 2 and 3 across the width. The angle
        // is 90 or 270 degrees.
        switch (direction) {
        case 0:
            angleIndex = 270;
            rotateSpan = screenHeight;
            break;
        case 1:
            angleIndex = 90;
            rotateSpan = screenHeight;
            break;
        case 2:
            angleIndex = 90;
            rotateSpan = screenWidth;
            break;
        case 3:
            angleIndex = 270;
            rotateSpan = screenWidth;
            break;
        default:
            break;
        }
        updateShakeOffset();
        rotateSpeed = 20;
        rotateSteps = 0;
    }

    private final void shufflePieces() {
        // repeat until spawnItems reports nothing more to do
        do {
            int count = 0;
        } while (spawnItems(false));
        int offset = 0;
        int toggle = 0;
        int mode;
        // pick one of several start offsets for the pieces; types 13-15 are left in place
        switch (mode = BoardUtil.randomRange(2, 9)) {
        case 0:
            for (int row = rows - 1; row >= 0; row--) {
                for (int col = 0; col < columns; col++) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = offset;
                        // Rows are staggered from the bottom up: with cellStride 2 and 8 rows,
                        // delays run 0, 2, ... 14. Branches 0 and 1 overwrite the x displacement,
                        // while the vertical branches subtract from whatever [4] already holds.
                        cellData[cell][3] = -BoardUtil.toFixed(backBufferWidth);
                        break;
                    }
                }
                offset += cellStride;
            }
            return;
        case 1:
            for (int row = rows - 1; row >= 0; row--) {
                for (int col = 0; col < columns; col++) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = offset;
                        cellData[cell][3] = BoardUtil.toFixed(backBufferWidth);
                        break;
                    }
                }
                offset += cellStride;
            }
            return;
        case 2:
            for (int row = rows - 1; row >= 0; row--) {
                for (int col = 0; col < columns; col++) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = offset;
                        cellData[cell][4] -= BoardUtil.toFixed(backBufferHeight);
                        break;
                    }
                }
                offset += cellStride;
            }
            return;
        case 3:
            for (int col = 0; col < columns; col++) {
                for (int row = rows - 1; row >= 0; row--) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = offset;
                        cellData[cell][4] -= BoardUtil.toFixed(backBufferHeight);
                        break;
                    }
                }
                offset += cellStride;
            }
            return;
        case 4:
            for (int col = columns - 1; col >= 0; col--) {
                for (int row = rows - 1; row >= 0; row--) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = offset;
                        cellData[cell][4] -= BoardUtil.toFixed(backBufferHeight);
                        break;
                    }
                }
                offset += cellStride;
            }
            return;
        case 5:
            for (int row = rows - 1; row >= 0; row--) {
                // The toggle advances before the first row, so the bottom row gets 1 and enters
                // from the left. Rows then alternate sides.
                if (++toggle >= 2) {
                    toggle = 0;
                }
                for (int col = 0; col < columns; col++) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = offset;
                        if (toggle == 0) {
                            cellData[cell][3] = BoardUtil.toFixed(backBufferWidth);
                            break;
                        }
                        cellData[cell][3] = -BoardUtil.toFixed(backBufferWidth);
                        break;
                    }
                }
                offset += cellStride;
            }
            return;
        case 6:
            for (int row = rows - 1; row >= 0; row--) {
                for (int col = 0; col < columns; col++) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        // Only the displacement is randomised here, within plus or minus the back
                        // buffer size. Index 6 keeps its current value.
                        cellData[cell][3] = BoardUtil.toFixed(BoardUtil.randomRange(-backBufferWidth, backBufferWidth));
                        cellData[cell][4] = BoardUtil.toFixed(BoardUtil.randomRange(-backBufferHeight, backBufferHeight));
                        break;
                    }
                }
            }
            return;
        case 7:
            for (int col = 0; col < columns; col++) {
                // Each column gets its own random start of 0 to 8, then every piece above waits 1
                // to 4 more. Columns therefore drop raggedly.
                int start = BoardUtil.randomRange(0, 8);
                for (int row = rows - 1; row >= 0; row--) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = start;
                        cellData[cell][4] -= BoardUtil.toFixed(backBufferHeight);
                        start += BoardUtil.randomRange(1, 4);
                        break;
                    }
                }
            }
            return;
        case 8:
            for (int row = 0; row < rows; row++) {
                // Parity starts from the row and flips on every placed piece, giving a
                // checkerboard of pieces pushed up-right and down-left. All delays are zero, so
                // they move together.
                int parity = row % 2;
                for (int col = 0; col < columns; col++) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = 0;
                        if (parity == 0) {
                            cellData[cell][3] += BoardUtil.toFixed(backBufferWidth);
                            cellData[cell][4] -= BoardUtil.toFixed(backBufferHeight);
                        } else {
                            cellData[cell][3] -= BoardUtil.toFixed(backBufferWidth);
                            cellData[cell][4] += BoardUtil.toFixed(backBufferHeight);
                        }
                        if (++parity >= 2) {
                            parity = 0;
                        }
                        break;
                    }
                }
            }
            return;
        case 9: {
            int[] order = new int[columns];
            for (int k = 0; k < order.length; k++) {
                order[k] = k;
            }
            int[] shuffled = shuffledCopy(order.length, order);
            for (int row = 0; row < columns; row++) {
                for (int col = 0; col < rows; col++) {
                    // The outer loop walks columns in shuffled order. The index into boardSprites
                    // is [row][shuffled column] even though the loop names are swapped.
                    int cell = boardSprites[col][shuffled[row]];
                    switch (cellData[cell][0]) {
                    case 13:
                    // The mode is drawn from 2 to 9. Each branch sets cellData[cell][6], the
                    // per-piece delay that hasMovablePieces treats as still moving while above
                    // zero, and a fixed-point displacement in [3] (x) or [4] (y) that the piece
                    // then travels back from.
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = offset;
                        cellData[cell][4] -= BoardUtil.toFixed(backBufferHeight);
                        break;
                    }
                }
                // Whole columns are spaced four times cellStride apart. For example, cellStride 2
                // gives column delays 0, 8, 16, ...
                offset += cellStride << 2;
            }
            break;
        }
        default:
            break;
        }
    }

    // probes one image index per call and records the indices whose image loads
    private static void scanImageIndices(int level) {
        if (!loadEnabled) {
            return;
        }
        if (level < 10) {
            return;
        }
        // Level 10 begins a fresh scan: the found count and the table of indices are both reset.
        if (level == 10) {
            bestScore = 0;
            scoreTable = new int[10];
        }
        boolean ok = true;
        boolean found = false;
        // The start index is level - 10, so calls with levels 10 to 19 cover indices 0 to 9. The
        // ok flag ends the loop after a single probe, and levels of 20 or more probe nothing.
        for (int i4 = (level - 10) * 1; i4 < 10; i4++) {
            if (!ok) {
                return;
            }
            boolean attempt = false;
            try {
                {
                    try {
                        backgroundImage3 = BoardUtil.loadImage(new StringBuffer().append(BoardUtil.decode(columnCounts)).append(i4).append(".jpg").toString());
                    } catch (Exception ex) {
                    }
                }
            } catch (OutOfMemoryError err) {
            }
            boolean loaded = backgroundImage3 != null;
            // The image is kept only long enough to test that it loaded. Clearing the field means
            // the next probe starts from null, so a failed load is not counted as found.
            backgroundImage3 = null;
            if (loaded) {
                scoreTable[bestScore] = i4;
                bestScore++;
            }
            ok = false;
        }
    }

    private static boolean isDragging() {
        // This is true only when no cell changed and the two stored points differ in x or y.
        if (!anyCellChanged && neighborOffsets != null && (neighborOffsets[0] != neighborOffsets[2] || neighborOffsets[1] != neighborOffsets[3])) {
            return true;
        }
        return false;
    }

    private static boolean hasMovablePieces() {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                if (boardTiles[row][col] == 0) {
                    continue;
                }
                int cell = boardSprites[row][col];
                int[] info;
                // A piece still counts as moving while it has a delay or displacement, or while
                // its type is 0. Empty tiles are skipped.
                if ((info = cellData[cell])[6] > 0 || info[3] != 0 || info[4] != 0 || info[0] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int isBlockedEdge(int col, int row) {
        int type = cellData[boardSprites[row][col]][0];
        boolean result = false;
        switch (type) {
        case 13:
        case 14:
        case 15:
            // Types 13 to 15 report 1 in the top row, or when the cell above holds some other
            // type. Note that the argument order is (col, row).
            if (row > 0) {
                switch (cellData[boardSprites[row - 1][col]][0]) {
                case 13:
                case 14:
                case 15:
                    break;
                default:
                    result = true;
                    break;
                }
                break;
            }
            if (row == 0) {
                result = true;
            }
            break;
        default:
            break;
        }
        if (result) {
            return 1;
        }
        return 0;
    }

    private static boolean hasIntro() {
        if (cheatMode && dialogCurrent == 0 && bonusImages != null && bonusImages[0] != null) {
            return true;
        }
        return false;
    }

    private static boolean isSpecialState() {
        if (cheatMode) {
            // Which states count as special depends on cheatMode.
            switch (dialogCurrent) {
            case 6:
            case 8:
            case 21:
                return true;
            default:
                break;
            }
        } else {
            switch (dialogCurrent) {
            case 3:
            case 23:
                return true;
            default:
                break;
            }
        }
        return false;
    }

    private static boolean isBasicTile(int tile) {
        if (tile >= 1 && tile <= 6) {
            return true;
        }
        switch (tile) {
        case 7:
            return true;
        default:
            return false;
        }
    }

    private static boolean isLinkedTile(int tile) {
        // The tile's kind comes from the current dialog row at offset 4. The tile is linked when
        // that kind's row starts with 2.
        byte kind = dialogData[dialogCurrent][tile + 4];
        if (dialogData[kind][0] == 2) {
            return true;
        }
        return false;
    }

    private final void handleKeyAction() {
        actionDone = true;
        switch (nextAction) {
        // Each case pairs a device code with a keypad character code: 35 is '#', 42 is '*', and 48
        // to 57 are '0' to '9'.
        case -7:
        case 35:
            handleKeyPress(nextAction);
            if (inDialog) {
                return;
            }
            if (gameOver) {
                nextAction = 0;
                return;
            }
            idleSince = 0L;
            hasKey = true;
            wantsExit = false;
            nextAction = 0;
            return;
        case -6:
        case 42:
            if (!gameOver) {
                updateStartup();
                nextAction = 0;
                return;
            }
            // falls through
        case -5:
        case 53:
            handleKeyPress(nextAction);
            if (gameOver) {
                checkRecord();
                gameOver = false;
                // Finishing a level records it and advances to the next before resetting.
                continueIndex++;
                resetLevel();
                nextAction = 0;
                return;
            }
            needsRedraw2 = false;
            checkTrigger();
            nextAction = 0;
            break;
        case -4:
        case 54:
            if (inDialog) {
                return;
            }
            if (gameOver) {
                return;
            }
            if (moveCursor(1, 0)) {
                selectCell(1, 0);
            }
            nextAction = 0;
            return;
        case -3:
        case 52:
            // Returning without clearing nextAction leaves the move pending while a dialog or
            // game-over screen is up.
            if (inDialog) {
                return;
            }
            if (gameOver) {
                return;
            }
            if (moveCursor(-1, 0)) {
                selectCell(-1, 0);
            }
            nextAction = 0;
            return;
        case -2:
        case 56:
            if (inDialog) {
                return;
            }
            if (gameOver) {
                return;
            }
            if (moveCursor(0, 1)) {
                selectCell(0, 1);
            }
            nextAction = 0;
            return;
        case -1:
        case 50:
            if (inDialog) {
                return;
            }
            if (gameOver) {
                return;
            }
            if (moveCursor(0, -1)) {
                selectCell(0, -1);
            }
            nextAction = 0;
            return;
        case 48:
            if (!needsRedraw2 && cellCount > 0) {
                showMessageBox(true);
                // Spending targetScore from completedCount picks a random slot and shows the cost
                // as a negative popup. Otherwise only hasNewAction is raised.
                if (completedCount >= targetScore) {
                    completedCount -= targetScore;
                    selectedSlot = BoardUtil.randomRange(0, cellCount - 1);
                    showScorePopup(1, -targetScore);
                    needsRedraw2 = true;
                } else {
                    hasNewAction = true;
                }
            }
            nextAction = 0;
            return;
        case 49:
            if (gameOver2) {
                inDialog = true;
            }
            nextAction = 0;
            return;
        case 51:
            if (gameOver2) {
                gameEnded = true;
                initLayout();
            }
            nextAction = 0;
            return;
        case 55:
            // Stepping to another level stays within 0 to spriteCount - 1.
            if (gameOver2 && continueIndex > 0) {
                continueIndex--;
                resetLevel();
            }
            nextAction = 0;
            return;
        case 57:
            if (gameOver2 && continueIndex < spriteCount - 1) {
                continueIndex++;
                resetLevel();
            }
            nextAction = 0;
            return;
        default:
            break;
        }
    }

    private static boolean shouldRepaint() {
        pressCount++;
        if (beatEnabled) {
            beatEnabled = false;
            return true;
        }
        // A key press forces one immediate repaint through beatEnabled. After that, resetting to 3
        // makes every fourth call repaint: the 7th, 11th, 15th and so on after the press.
        if (pressCount > 6) {
            pressCount = 3;
            return true;
        }
        return false;
    }

    public final void keyPressed(int keyCode) {
        handleMoveKey(keyCode);
        pressCount = 0;
        beatEnabled = true;
        dragging = true;
        try {
            // If translation throws, the raw key code is used.
            keyCode = BaseCanvas.translateKey(keyCode);
        } catch (Exception e1) {
        }
        checkPendingInit();
        // The key filter and session state may consume the key first; then nothing is queued.
        if (LicenseCheck.handleKeyPressed(keyCode)) {
            return;
        }
        if (Popup.handleKeyPressed(keyCode)) {
            return;
        }
        switch (phase2) {
        case 10:
            if (cheatEnabled) {
                long now;
                // keep the most recent key codes for the code check
                if ((now = System.currentTimeMillis()) - lastKeyTime > 1000L) {
                    for (int i1 = 0; i1 < cheatBuffer.length - 1; i1++) {
                        cheatBuffer[i1] = cheatBuffer[i1 + 1];
                    }
                    cheatBuffer[cheatBuffer.length - 1] = keyCode;
                }
                checkCheatCode();
            }
            break;
        default:
            break;
        }
        // The key is only queued here. actionDone stays false until handleKeyAction has run it.
        nextAction = keyCode;
        actionDone = false;
    }

    public final void keyReleased(int keyCode) {
        keyHeld = false;
        if (LicenseCheck.handleKeyReleased()) {
            return;
        }
        if (Popup.handleKeyReleased()) {
            return;
        }
        // A key already handled is cleared on release. Otherwise nextAction is kept and
        // actionCancel is raised.
        if (actionDone) {
            nextAction = 0;
            return;
        }
        actionCancel = true;
    }

    public static final int getStatus() {
        return 1;
    }

    private static void layoutText(String text, int x, int y, int width, int height, boolean hasCard, boolean skipFirst, boolean slideFree, int limit,
            boolean wrap, boolean showTransition) {
        resetFrameFlags();
        nextAction = 0;
        scrollVel = 0;
        sideInset = leftMargin + rightMargin;
        sideInsetRight = hasCard ? sideInset + cardWidthPx : sideInset;
        bottomInset = topInset = sideInset;
        if (hasSpecial) {
            topInset = headerHeight > 0 ? headerHeight : fonts[fontIndex].getHeight() << 1;
            bottomInset = bannerHeight;
            sideInset = fonts[fontIndex2].stringWidth("0");
            sideInsetRight = fonts[fontIndex2].stringWidth("0");
        }
        menuX = x;
        menuY = y;
        buttonWidth = width;
        buttonHeight = height;
        textX = x + sideInset;
        textStartY = y + topInset;
        footerX = width - sideInset - sideInsetRight;
        viewHeight = height - topInset - bottomInset;
        firstItemSkip = skipFirst;
        wrapEnabled = wrap;
        pullOffset = 0;
        wrapText(text, wrapEnabled);
        computeLineHeights();
        // popup-style screens fit the box to the text and center it vertically
        if (inDialog || inCutscene || inPause || inIntro || isSelecting) {
            if (viewHeight < contentHeight) {
                int savedView = viewHeight;
                viewHeight = contentHeight;
                // The grown view may not exceed the screen minus both insets and two banner
                // heights. When capped, the text scrolls and the box is centered on screen.
                int maxView = screenHeight - topInset - bottomInset - (bannerHeight << 1);
                if (viewHeight > maxView) {
                    viewHeight = maxView;
                    // Shift binds weaker than minus, so this is (screenHeight - viewHeight) / 2.
                    // For example, 320 and 200 give 60.
                    textStartY = screenHeight - viewHeight >> 1;
                } else {
                    slideFree = false;
                    hasCard = false;
                    sideInsetRight = sideInset;
                    footerX = width - sideInset - sideInsetRight;
                    wrapText(text, wrapEnabled);
                    computeLineHeights();
                    viewHeight = contentHeight;
                    // The content fits after dropping the card, so the box shrinks to it and stays
                    // centered on the old box position.
                    textStartY += savedView - contentHeight >> 1;
                }
                menuY = textStartY - topInset;
                buttonHeight = viewHeight + topInset + bottomInset;
            }
            if (viewHeight > contentHeight) {
                slideFree = false;
                hasCard = false;
                sideInsetRight = sideInset;
                footerX = width - sideInset - sideInsetRight;
                wrapText(text, wrapEnabled);
                computeLineHeights();
                // Here the text is shorter than the box and is centered inside it. For example, a
                // view of 200 and content of 120 shift it down 40.
                textStartY += viewHeight - contentHeight >> 1;
            }
            // The bottom edge is kept in fixed point, like transition.
            pullOffset = BoardUtil.toFixed(textStartY + viewHeight);
        }
        if (inTitle) {
            int viewH;
            // Title screens always size the view to the content and center it vertically.
            viewHeight = viewH = contentHeight;
            textStartY = screenHeight - viewHeight >> 1;
            menuY = textStartY - topInset;
            buttonHeight = viewHeight + topInset + bottomInset;
        }
        freeSlide = slideFree;
        slideLimit = limit;
        initScrollBounds(freeSlide);
        playing = hasCard;
        if (playing) {
            loadScoreImage();
            cardTop = viewHeight >> 3;
            if (gradientImage != null) {
                cardTop = gradientImage.getHeight();
            }
            // The card sits to the right of the text column, half a right margin away. The special
            // layout instead places it one and a half card widths from the right screen edge.
            cardLeft = textX + footerX + (rightMargin >> 1);
            cardTopY = textStartY;
            cardBottomY = viewHeight;
            if (hasSpecial) {
                cardLeft = screenWidth - cardWidthPx - (cardWidthPx >> 1);
                cardTop = viewHeight >> 2;
                maxY = cardBottomY;
            } else {
                maxY = 0;
            }
        }
        if (showTransition) {
            // When shown, the transition starts a full box height away in fixed point. Zero means
            // the box appears in place.
            transition = BoardUtil.toFixed(buttonHeight);
        } else {
            transition = 0;
        }
        boolean[] flags;
        // All four unlock flags are cleared on every layout.
        cheatUnlocked = flags = new boolean[] { false, false, false, false };
    }

    private static void computeLineHeights() {
        if (menuLabels == null) {
            return;
        }
        itemHeights = new int[menuLabels.length];
        menuSlots = new int[menuSlotCount];
        for (int slot = menuSlotCount - 1; slot >= 0; slot--) {
            // -1 marks a menu slot as unassigned.
            menuSlots[slot] = -1;
        }
        for (int i = 0; i < menuLabels.length; i++) {
            // In cutscene, intro and pause screens, wrapText puts an empty line first. Its height
            // is replaced by the tile, cell or image height, and it stays 0 if none is set.
            if (i == 0) {
                if (inCutscene || inIntro) {
                    if (tileSize > 0) {
                        itemHeights[i] = tileSize;
                    }
                    continue;
                }
                if (inPause) {
                    if (cellHeight > 0) {
                        itemHeights[i] = cellHeight;
                    }
                    if (curImages[4] != null) {
                        itemHeights[i] = curImages[4].getHeight();
                    }
                    continue;
                }
            }
            // Label prefixes pick the row height. A "00000" row uses the difficulty font, "---" is
            // a separator of one cell height, and tagged rows take their image height once that
            // image is loaded, else one text line.
            if (menuLabels[i].startsWith("00000")) {
                itemHeights[i] = fonts[difficulty].getHeight() + fonts[difficulty].lineSpacing;
            } else if (menuLabels[i].startsWith("---")) {
                itemHeights[i] = cellHeight;
            } else if (menuLabels[i].startsWith(tagImage)) {
                itemHeights[i] = fonts[fontIndex2].getHeight() + fonts[fontIndex2].lineSpacing;
                if (animFrames != null && animFrames[13] != null && animFrames[13][0] != null) {
                    itemHeights[i] = animFrames[13][0].getHeight();
                }
            } else if (menuLabels[i].startsWith(tagSmall)) {
                itemHeights[i] = fonts[fontIndex2].getHeight() + fonts[fontIndex2].lineSpacing;
                if (curImages != null && curImages[4] != null) {
                    itemHeights[i] = curImages[4].getHeight();
                }
            } else if (menuLabels[i].startsWith(tagLarge)) {
                itemHeights[i] = fonts[fontIndex2].getHeight() + fonts[fontIndex2].lineSpacing;
                if (bigFrameImages != null && bigFrameImages[4] != null) {
                    itemHeights[i] = bigFrameImages[4].getHeight();
                }
            } else {
                itemHeights[i] = fonts[fontIndex2].getHeight() + fonts[fontIndex2].lineSpacing;
            }
        }
        contentHeight = 0;
        int start = 0;
        // Item 0 is counted in contentHeight only when firstItemSkip is true.
        if (!firstItemSkip) {
            start = 1;
        }
        for (; start < itemHeights.length; start++) {
            contentHeight += itemHeights[start];
        }
    }

    private static void wrapText(String text, boolean wrap) {
        menuLabels = null;
        Object unused = null;
        String lines;
        if (wrap) {
            lines = BoardUtil.resources.getString(text);
        } else {
            lines = text;
        }
        // The blank first line reserves the space that computeLineHeights sizes for a picture. The
        // intro instead gets a heading and three line breaks.
        if (inCutscene || inPause) {
            lines = new StringBuffer().append("\r\n").append(lines).toString();
        } else if (inIntro) {
            lines = new StringBuffer().append(targetStrings[0][0]).append("\r\n\r\n\r\n").append(lines).toString();
        }
        // footerX is the line width, so it must be set before wrapping.
        menuLabels = BoardUtil.resources.wrapText(lines, fonts[fontIndex2], footerX, true);
        itemCount = menuLabels.length;
    }
}
