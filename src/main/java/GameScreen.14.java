import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int cellHeight;
    public static int cellWidth;
    public static boolean pendingRedraw;
    public static boolean pendingUpdate;
    public static boolean useScreenOffset;
    public static byte fontNormal;
    public static byte fontSelected;
    public static byte fontDefault;
    public static int secondaryCount;
    public static int primaryCount;
    public static int actionMode;
    public static int[][] tileTypes;
    public static int[][] cellIndices;
    public static int[][] levelRows;
    public static int[][] scrolledRows;
    public static int visibleRows;
    public static int totalRows;
    public static int columns;
    public static int rowsScrolled;
    public static int[] tileWeights;
    public static int scrollPixels;
    public static int scrollPixelsTotal;
    public static int effectSlots;
    public static int cellDataSize;
    public static int tileKindCount;
    public static int selectedOption;
    public static int bombCooldownTime;
    public static boolean pointerDown;
    public static boolean scrollLocked;
    public static boolean cheatsEnabled;
    public static boolean longPressFired;
    public static boolean scrolling;
    public static boolean listScrollable;
    public static boolean soundOff;
    public static boolean boardChanged;
    public static boolean skipEffects;
    public static boolean gameEnded;
    public static boolean inputActive;
    public static int[][] cells;
    public static int[][] scrolledCells;
    public static int[][] effects;
    public static int pointerCounter;
    public static int auxTimer;
    public static int stepTimer;
    public static int fadeTimer;
    public static int flashTimer;
    public static int shakeTimer;
    public static int comboTimer;
    public static int bombCooldown;
    public static int bonusTimer;
    public static int idleTimer;
    public static int messageTimer;
    public static int scrollTimer;
    public static int blinkTimer;
    public static int delayTimer;
    public static int[][] flyingItems;
    public static Image flyingItemImage;
    public static int cursorColumn;
    public static int cursorRow;
    public static Image[][] effectFrames;
    public static TextFont[] fonts;
    private static int screenHeight;
    public static int menuFooterHeight;
    public static int pendingAction;
    public static int[] cheatKeyBuffer;
    public int[] cheatKeyMap;
    public static int soundCount;
    public static int maxFlyingItems;
    public static boolean hidden;
    public static boolean pointerCancelled;
    public static byte gameState;
    public static int indicatorFrame;
    public static boolean pointerActive;
    public static boolean pressStarted;
    public static boolean pointerReleased;
    public static int level;
    public static boolean releasePending;
    public static int shakeAmplitude;
    public static int shakePhase;
    public static int shakeDirection;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static int bombsLeft;
    public static int pointerShiftY;
    public static int targetIconHeight;
    public static int targetIconMargin;
    public static int targetIconWidth;
    public static int[] spawnScratch;
    public static boolean resumeAvailable;
    public static int startupStage;
    public static long pressTime;
    public static long releaseTime;
    public int flyDeviceState;
    public static int screenOffsetX;
    public static int screenOffsetY;
    public int alphaSupportState;
    public static boolean vibrateMedium;
    public static boolean vibrateShort;
    public static boolean vibrateTap;
    public static boolean vibrateLong;
    public static boolean vibrationEnabled;
    public static byte[][] menuData;
    public static int menuHeight;
    public static byte menuScroll;
    public static int menuAreaHeight;
    public static byte currentMenu;
    public static byte selectedItem;
    public static byte visibleItemCount;
    public static byte fittingItems;
    public static int itemSpacing;
    public static int itemHeight;
    public static String[] texts;
    public static byte menuTitle;
    public static int itemWidth;
    public static int itemCenterOffset;
    public static int itemLeft;
    public static int menuTop;
    public static int menuAreaTop;
    private static int keypadCellWidth;
    public static int pointerX;
    public static int pressX;
    public static int pointerY;
    public static int pressY;

    // Clears the cell at (column, row) and fills it with a new random tile.
    private static void spawnCell(int column, int row) {
        // Storage is allocated on the first spawn, one record per board position; effects use the
        // same record size.
        if (cells == null) {
            cells = new int[columns * visibleRows][cellDataSize];
            effects = new int[effectSlots][cellDataSize];
        }
        if (spawnScratch == null) {
            spawnScratch = new int[columns * visibleRows];
        }
        int kind = randomTileKind(true);
        int index = cellIndices[row][column];
        int[] cell = cells[index];
        // The record is zeroed first, so a type 0 position returns as an empty cell with kind 0.
        for (int k = cell.length - 1; k >= 0; k--) {
            cell[k] = 0;
        }
        switch (tileTypes[row][column]) {
            case 0:
                return;
            case 3:
                markVisited(9);
                break;
            // Types 5 and 6 force the kind once and then become ordinary type 1, so the next spawn
            // there is random again.
            case 5:
                kind = 8;
                tileTypes[row][column] = 1;
                break;
            case 6:
                // This gives kinds 13 to 15, the same range shuffleCells leaves in place.
                kind = 13 + BoardUtil.randomRange(0, 2);
                tileTypes[row][column] = 1;
                break;
            default:
                break;
        }
        placeSprite(column, row, kind, cell);
    }

    // Starts a free flying-item slot moving from the corner icon towards the target point.
    private static boolean launchFlyingItem(int targetX, int targetY) {
        if (flyingItemImage == null) {
            return false;
        }
        if (flyingItems == null) {
            flyingItems = new int[maxFlyingItems][5];
        }
        // Slot layout: [0],[1] start point at the icon centre in the lower left corner, [2],[3]
        // fixed-point distance to the target, [4] nonzero while in flight. With icon width 40 and
        // margin 4 the start x is 24. Returns false when every slot is busy.
        for (int slot = 0; slot < maxFlyingItems; slot++) {
            int[] item = flyingItems[slot];
            if (item[4] == 0) {
                item[4] = 1;
                item[0] = (targetIconWidth >> 1) + targetIconMargin;
                item[1] = screenHeight - (targetIconHeight >> 1) - targetIconMargin;
                item[2] = BoardUtil.toFixed(targetX - item[0]);
                item[3] = BoardUtil.toFixed(targetY - item[1]);
                return true;
            }
        }
        return false;
    }

    private static void triggerCellEffect(int column, int row, int effect) {
        if (gameState != 5 && !skipEffects) {
            // Kinds 13 to 15 share one effect, and a missing frame set falls back to effect 5.
            switch (effect) {
                case 13:
                case 14:
                case 15:
                    effect = 13;
                    break;
                default:
                    break;
            }
            if (effectFrames != null && (effectFrames[effect] == null || effectFrames[effect][0] == null)) {
                effect = 5;
            }
            int index = cellIndices[row][column];
            // Mode 2 turns type 1 into type 2; mode 3 turns type 3 into 1 and type 4 into 3. Both
            // set boardChanged.
            switch (actionMode) {
                case 2:
                    switch (tileTypes[row][column]) {
                        case 1:
                            tileTypes[row][column] = 2;
                            cells[index][17] = 1;
                            cells[index][15] = 1;
                            boardChanged = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (tileTypes[row][column]) {
                        case 3:
                        case 4:
                            cells[index][17] = 3;
                            cells[index][15] = 1;
                            tileTypes[row][column] = tileTypes[row][column] == 3 ? 1 : 3;
                            boardChanged = true;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            cells[index][9] = effect;
            cells[index][7] = 1;
            cells[index][8] = -1;
            if (BoardUtil.abs(cells[index][0]) == 7) {
                cells[index][13] = 7;
            }
        }
    }

    private static int fontIndex(int font) {
        // Falls back to the default font only when the normal or default font slot was never
        // loaded.
        if ((font == fontNormal || font == fontDefault) && fonts[font] == null) {
            font = fontDefault;
        }
        return font;
    }

    private static void updateShakeOffset() {
        // The shift by 16 implies 16.16 fixed-point sine values: amplitude 8 at a table value of
        // 32768 gives 4 pixels.
        int offset = shakeAmplitude * BoardUtil.sinTable[shakePhase] >> 16;
        // Directions 0 and 1 shake vertically, 2 and 3 horizontally; any other value leaves the
        // previous offsets.
        switch (shakeDirection) {
            case 0:
            case 1:
                shakeOffsetX = 0;
                shakeOffsetY = offset;
                break;
            case 2:
            case 3:
                shakeOffsetX = offset;
                shakeOffsetY = 0;
                break;
            default:
                break;
        }
    }

    private static void updateIndicatorFrame() {
        // The primary count wins over the secondary; with both at zero the frame is left as it
        // was.
        if (primaryCount > 0) {
            indicatorFrame = 0;
            return;
        }
        if (secondaryCount > 0) {
            indicatorFrame = 7;
        }
    }

    // Picks a tile kind at random, weighted by tileWeights; kinds 7..12 (except 10) only when allowed.
    private static int randomTileKind(boolean allowSpecial) {
        // Slot 0 stays zero, so kinds start at 1. Kinds above 12 are never drawn, and kind 10 is
        // excluded even when specials are allowed. With allowSpecial, tileKindCount must be at
        // least 12.
        int[] weights = new int[tileKindCount + 1];
        for (int kind = 1; kind <= 6; kind++) {
            weights[kind] = tileWeights[kind];
        }
        if (allowSpecial) {
            weights[7] = tileWeights[7];
            weights[8] = tileWeights[8];
            weights[9] = tileWeights[9];
            weights[10] = 0;
            weights[11] = tileWeights[11];
            weights[12] = tileWeights[12];
        }
        int total = 0;
        for (int k = weights.length - 1; k >= 0; k--) {
            total += weights[k];
        }
        // Cumulative pick: with weights of 10 for kinds 1 to 6 the total is 60, and a pick of 25
        // passes sums 10, 20, 30 and yields kind 3.
        int pick = BoardUtil.randomRange(0, total - 1);
        int sum = 0;
        int kind;
        for (kind = 1; kind <= tileKindCount; kind++) {
            sum += weights[kind];
            if (pick < sum) {
                break;
            }
        }
        // The clamp keeps the result a valid kind if the loop runs off the end.
        if (kind > tileKindCount) {
            kind = tileKindCount;
        }
        return kind;
    }

    private static void playMusic(int track) {
        SoundPlayer.playMusic(track);
    }

    // Pulls the nearest filled cell from above into (column, row), or spawns a new one at the top.
    private static void dropCell(int column, int row, int delay) {
        int targetIndex = 0;
        int sourceColumn = column;
        int sourceRow = row;
        boolean found = false;
        // Climbs one row at a time; passing row 0 spawns a fresh tile with source row -1, so it
        // falls from above the board.
        while (!found) {
            if (--sourceRow < 0) {
                spawnCell(column, row);
                targetIndex = cellIndices[row][column];
                found = true;
                continue;
            }
            // An empty position above is looked past sideways; if no filled column is found the
            // search stays in the original column.
            if (tileTypes[sourceRow][sourceColumn] == 0
                    && (sourceColumn = findNeighbor(sourceColumn, sourceRow, columns)) < 0) {
                sourceColumn = column;
            }
            targetIndex = cellIndices[row][column];
            int sourceIndex = cellIndices[sourceRow][sourceColumn];
            // Only positive kinds move; empty and negated cells are passed over.
            if (cells[sourceIndex][0] > 0) {
                found = true;
                System.arraycopy(cells[sourceIndex], 0, cells[targetIndex], 0, cells[targetIndex].length);
                // The copied record keeps its pixel position shifted by the distance travelled.
                cells[targetIndex][2] += cellHeight * (row - sourceRow);
                cells[targetIndex][1] += cellWidth * (column - sourceColumn);
                for (int k = cellDataSize - 1; k >= 0; k--) {
                    cells[sourceIndex][k] = 0;
                }
            }
        }
        if (gameState != 5 && !skipEffects) {
            // Negative fixed-point offsets make the tile start at its old place and slide in; a
            // tile spawned for row 2 starts three cell heights up.
            cells[targetIndex][3] -= BoardUtil.toFixed(cellWidth * (column - sourceColumn));
            cells[targetIndex][4] -= BoardUtil.toFixed(cellHeight * (row - sourceRow));
            cells[targetIndex][6] = delay;
        }
    }

    // Scrolls the board up by up to two rows, filling the bottom from the level layout.
    private static void scrollBoard() {
        if (!scrollLocked && !gameEnded) {
            // Nothing to do once the last layout row is on screen.
            if (visibleRows + rowsScrolled >= totalRows) {
                return;
            }
            int shift = 2;
            // The shift is capped by the rows left: with 12 total, 8 visible and 3 already
            // scrolled, only 1 row moves.
            if (visibleRows + rowsScrolled + 2 > totalRows) {
                shift = totalRows - visibleRows - rowsScrolled;
            }
            // rowsScrolled is raised before the loop so the new bottom rows read the next layout
            // rows: with 8 visible rows and 2 scrolled, rows 6 and 7 take layout rows 8 and 9.
            rowsScrolled += shift;
            scrolledRows = new int[shift][columns];
            scrolledCells = new int[shift * columns][cellDataSize];
            scrollPixels = shift * cellHeight;
            scrollPixelsTotal = scrollPixels;
            scrolling = true;
            // Rows run top to bottom, so each source row (row + shift) is read before it is
            // overwritten.
            for (int row = 0; row < visibleRows; row++) {
                for (int column = 0; column < columns; column++) {
                    if (row + shift >= visibleRows) {
                        tileTypes[row][column] = levelRows[row + rowsScrolled][column];
                        spawnCell(column, row);
                    } else {
                        // Rows leaving the top are saved for the scroll animation; indexing
                        // scrolledCells by cellIndices needs those rows to map below shift *
                        // columns.
                        if (row < shift) {
                            scrolledRows[row][column] = tileTypes[row][column];
                            System.arraycopy(cells[cellIndices[row][column]], 0, scrolledCells[cellIndices[row][column]], 0, cellDataSize);
                        }
                        tileTypes[row][column] = tileTypes[row + shift][column];
                        System.arraycopy(cells[cellIndices[row + shift][column]], 0, cells[cellIndices[row][column]], 0, cellDataSize);
                        // Moved tiles keep their drawn position and then animate up by the
                        // scrolled pixels.
                        cells[cellIndices[row][column]][2] -= cellHeight * shift;
                    }
                }
            }
            // The cursor follows the board and stops at the top row.
            cursorRow -= shift;
            if (cursorRow < 0) {
                cursorRow = 0;
            }
            refreshBoard();
        }
    }

    private static void useBomb() {
        // Without bombs only a medium vibration is signalled.
        if (bombsLeft <= 0) {
            vibrateMedium = true;
            return;
        }
        // A bomb is spent and the cooldown restarted even when the cursor cell is empty.
        bombsLeft--;
        bombCooldown = bombCooldownTime;
        int index = cellIndices[cursorRow][cursorColumn];
        if (cells[index][0] > 0) {
            // Negating the kind marks the cell as taken; points are level times 5, so level 4
            // gives 20.
            cells[index][0] = -cells[index][0];
            chainFlip(cursorColumn, cursorRow);
            int points = level * 5;
            addScore(points);
            spawnEffect(points, cursorColumn, cursorRow, 0, 0);
        }
    }

    public final void showNotify() {
        hidden = false;
        // Stage 1 advances only on the first show after startup; resume errors are swallowed.
        if (startupStage == 1) {
            startupStage++;
        }
        try {
            resumeMusic();
        } catch (Exception e) {
        }
    }

    // Swaps every ordinary tile with another random ordinary tile; kinds 13..15 stay in place.
    private static void shuffleCells() {
        int cellCount = columns * visibleRows;
        int[] swap = new int[cellDataSize];
        for (int index = 0; index < cellCount; index++) {
            int[] cell = cells[index];
            // Only fields 0, 12, 18 and 19 move; position and animation data stay with the board
            // slot.
            if (cell[0] != 0 && (cell[0] < 13 || cell[0] > 15)) {
                int other = BoardUtil.randomRange(0, cellCount - 1);
                // Probes forward with wrap-around from a random start; needs at least two ordinary
                // tiles or the search never ends.
                while (other == index || cells[other][0] == 0 || cells[other][0] >= 13 && cells[other][0] <= 15) {
                    if (++other >= cellCount) {
                        other = 0;
                    }
                }
                swap[0] = cell[0];
                swap[12] = cell[12];
                swap[19] = cell[19];
                swap[18] = cell[18];
                cell[0] = cells[other][0];
                cell[12] = cells[other][12];
                cell[19] = cells[other][19];
                cell[18] = cells[other][18];
                cells[other][0] = swap[0];
                cells[other][12] = swap[12];
                cells[other][19] = swap[19];
                cells[other][18] = swap[18];
            }
        }
    }

    private static int[] shuffledCopy(int count, int[] source) {
        int[] result = new int[count];
        System.arraycopy(source, 0, result, 0, count);
        int length = result.length;
        // Each element swaps only with a later one, so with count 2 or more no element stays in
        // place. count must not exceed the source length.
        for (int k = 0; k < length - 1; k++) {
            int value = result[k];
            int other = BoardUtil.randomRange(k + 1, length - 1);
            result[k] = result[other];
            result[other] = value;
        }
        return result;
    }

    private void playSoundChecked(int sound) {
        // Sound ids at or above soundCount are ignored.
        if (sound >= soundCount) {
            return;
        }
        sendKey(sound, false);
    }

    private static void stopMusic() {
        SoundPlayer.stop();
    }

    private static void resumeMusic() {
        SoundPlayer.resume();
    }

    private final void playSoundIfOn(int sound) {
        if (soundOff) {
            return;
        }
        playSoundChecked(sound);
    }

    // Tests once whether half-transparent drawing really blends on this device.
    private boolean supportsAlpha() {
        // A negative state means untested; the result is cached.
        if (alphaSupportState < 0) {
            alphaSupportState = 0;
            try {
                Image image = Image.createImage(1, 1);
                Graphics graphics = image.getGraphics();
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 1, 1);
                BaseCanvas.drawFade(graphics, 0, 0, 1, 1, 0, 127);
                int[] pixel = new int[1];
                image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                // A white pixel overlaid at half strength should leave blue near the middle; 96 to
                // 160 counts as blended, and the display must also report more than two alpha
                // levels. Any exception counts as no support.
                int blue = pixel[0] & 0xff;
                if (blue > 96 && blue < 160) {
                    alphaSupportState = 1;
                }
                if (alphaSupportState > 0 && Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
                    alphaSupportState = 1;
                } else {
                    alphaSupportState = 0;
                }
            } catch (Exception e) {
                alphaSupportState = 0;
            }
        }
        if (alphaSupportState > 0) {
            return true;
        }
        return false;
    }

    private boolean isFlyDevice() {
        // A negative state means untested; the device check runs once.
        if (flyDeviceState < 0) {
            flyDeviceState = 0;
            if (isDevice("Nokia_S60.2_320x240", "Fly", false)) {
                flyDeviceState = 1;
            }
        }
        if (flyDeviceState > 0) {
            return true;
        }
        return false;
    }

    public static final boolean isPointerIn(int x, int y, int width, int height) {
        // Bounds are half-open: x + width itself is outside.
        if (pointerDown && pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height) {
            return true;
        }
        return false;
    }

    // A tap: pressed and released inside the area, moved at most 10 pixels, within 410 ms.
    public static final boolean isTapIn(int x, int y, int width, int height) {
        // Press point and current point must both be inside, the move at most 10 pixels on each
        // axis, and the hold at most 410 ms.
        if (pointerReleased && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height && pointerX >= x
                && pointerX < x + width && pointerY >= y && pointerY < y + height && Math.abs(pointerX - pressX) <= 10
                && Math.abs(pointerY - pressY) <= 10 && releaseTime - pressTime <= 410L) {
            return true;
        }
        return false;
    }

    public static final boolean isPressedIn(int x, int y, int width, int height) {
        // Tests where the press began, not where the pointer is now.
        if (pointerDown && pressStarted && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height) {
            return true;
        }
        return false;
    }

    private static final void handlePointer(int x, int y, boolean pressed, boolean released, boolean dragged) {
        if (pressed || dragged) {
            // A drag with no active pointer is handled as a fresh press.
            if (!pointerActive) {
                pressed = true;
            }
            pointerActive = true;
            pointerX = x;
            pointerY = y + pointerShiftY;
            // pointerShiftY applies before the screen offset is removed.
            if (useScreenOffset) {
                pointerX -= screenOffsetX;
                pointerY -= screenOffsetY;
            }
            if (pressed) {
                idleTimer = 0;
                inputActive = true;
                longPressFired = false;
            }
            // Keep the pointer inside the screen by shifting the vertical offset.
            if (pointerY < 0) {
                // A touch 5 pixels above the top raises the shift by 5, bringing pointerY to 0.
                pointerShiftY += -pointerY;
                pointerY = y + pointerShiftY;
            }
            try {
                int bottom = screenHeight - 1;
                if (bottom > 0 && pointerY > bottom) {
                    pointerShiftY -= pointerY - bottom;
                    pointerY = y + pointerShiftY;
                }
            } catch (Exception e) {}
            if (pressed) {
                pointerDown = true;
                pointerCancelled = false;
                releasePending = false;
                pressStarted = true;
            }
            // The start point and time feed the tap test in isTapIn.
            if (pressed) {
                pressX = pointerX;
                pressY = pointerY;
                pressTime = System.currentTimeMillis();
            }
            checkPendingInit();
        }
        if (released) {
            pointerReleased = true;
            releaseTime = System.currentTimeMillis();
            // A cancelled touch ends at once; otherwise releasePending leaves the release for
            // later handling.
            if (pointerCancelled) {
                pointerDown = false;
                return;
            }
            releasePending = true;
        }
    }

    // Reads presses on a 3x4 touch keypad into the cheat key buffer.
    private void checkCheatKeypad() {
        if (!cheatsEnabled) {
            return;
        }
        int keyWidth = keypadCellWidth;
        // Keys form a 3 by 4 grid over the screen, numbered 0 to 11 row by row, so cheatKeyMap
        // needs 12 entries.
        int keyHeight = screenHeight >> 2;
        int key = 0;
        boolean pressed = false;
        int rowIndex = 0;
        int top = 0;
        while (rowIndex < 4) {
            int columnIndex = 0;
            int left = 0;
            while (columnIndex < 3) {
                if (isPressedIn(left, top, keyWidth, keyHeight)) {
                    // The buffer keeps the latest presses, newest at the end.
                    for (int k = 0; k < cheatKeyBuffer.length - 1; k++) {
                        cheatKeyBuffer[k] = cheatKeyBuffer[k + 1];
                    }
                    cheatKeyBuffer[cheatKeyBuffer.length - 1] = cheatKeyMap[key];
                    pressed = true;
                    System.out.println(new StringBuffer().append("cheat_key=").append(cheatKeyMap[key]).toString());
                }
                key++;
                columnIndex++;
                left += keyWidth;
            }
            rowIndex++;
            top += keyHeight;
        }
        if (pressed && checkCheatCode()) {
            pendingAction = 53;
        }
    }

    private void updateVibration() {
        if (isFlyDevice()) {
            return;
        }
        if (vibrateTap || vibrateShort || vibrateMedium || vibrateLong) {
            // The longest requested pulse wins: 130 ms for long, 77 for medium, 36 otherwise.
            int duration = 36;
            if (vibrateMedium) {
                duration = 77;
            }
            if (vibrateLong) {
                duration = 130;
            }
            if (vibrationEnabled) {
                try {
                    SoundPlayer.vibrate(duration);
                } catch (Exception e) {}
            }
            // Flags clear even when vibration is off, so requests do not pile up.
            vibrateLong = false;
            vibrateMedium = false;
            vibrateShort = false;
            vibrateTap = false;
        }
    }

    private static void stopVibration() {
        if (vibrationEnabled) {
            SoundPlayer.stopVibration();
        }
    }

    // Works out how many items of the current menu fit and where the menu starts.
    private static void layoutMenu() {
        menuTitle = menuData[currentMenu][1];
        fittingItems = 0;
        menuScroll = 0;
        // Starting at -itemSpacing makes n items take n heights plus n-1 gaps: height 20, spacing
        // 4 and area 100 fit 4 items in 92 pixels, top offset 4.
        int usedHeight = -itemSpacing;
        int step = itemHeight + itemSpacing;
        byte itemCount = menuData[currentMenu][2];
        int areaHeight = menuAreaHeight;
        int counted = 0;
        while (usedHeight + step <= areaHeight && counted < itemCount) {
            counted++;
            usedHeight += step;
            fittingItems++;
        }
        visibleItemCount = fittingItems;
        menuTop = menuAreaTop + (areaHeight - usedHeight >> 1);
        menuHeight = usedHeight;
        if (isSpecialState()) {
            // With a softkey bar the menu and its footer are centred on the whole screen instead.
            menuTop = screenHeight - (menuHeight + menuFooterHeight) >> 1;
        } else {
            menuFooterHeight = 0;
        }
        // A selection past the fitting items scrolls so it becomes the last visible line.
        if (selectedItem >= visibleItemCount) {
            menuScroll = (byte) (selectedItem - visibleItemCount + 1);
        }
        if (itemCount > visibleItemCount) {
            listScrollable = true;
            return;
        }
        listScrollable = false;
    }

    private static void drawMenuItem(Graphics graphics, int x, int y, int width, byte item, boolean selected) {
        byte textId = menuItemText(item);
        int font = fontIndex(selected ? (int) fontSelected : (int) fontNormal);
        int padding = fonts[font].stringWidth("0");
        int maxWidth = itemWidth;
        // Text width adds one "0" width of padding on each side, capped at the item width; it
        // sizes the highlight.
        int textWidth = fonts[font].stringWidth(texts[textId]) + (padding << 1);
        if (textWidth > maxWidth) {
            textWidth = maxWidth;
        }
        int height = itemHeight;
        drawSelector(graphics, itemLeft + itemCenterOffset, y + (itemHeight >> 1), itemWidth, height, selected);
        if (textId >= 0) {
            BoardUtil.drawText(graphics, fonts[font], texts[textId], itemLeft, y, itemWidth, itemHeight, selected,
                    itemLeft + itemCenterOffset, y + (itemHeight >> 1), 3);
        }
        if (selected) {
            drawScene(graphics, itemLeft + itemCenterOffset, y + (itemHeight >> 1), textWidth);
        }
        if (isTapIn(x, y, width, itemHeight)) {
            selectedItem = item;
            if (isLinkedTile(selectedItem)) {
                // Split items: a tap right of centre gives action 54; left of centre gives 52 when
                // resume is available, else 54.
                if (pressX >= itemLeft + itemCenterOffset) {
                    pendingAction = 54;
                    vibrateMedium = true;
                    return;
                }
                if (resumeAvailable) {
                    pendingAction = 52;
                } else {
                    pendingAction = 54;
                }
                vibrateMedium = true;
            } else {
                pendingAction = 53;
                vibrateMedium = true;
            }
        }
    }

    // Returns the text id of a menu item, or the negated entry when it points past the menu table.
    private static byte menuItemText(byte item) {
        // Item entries start at index 4 of the menu row.
        byte entry = menuData[currentMenu][item + 4];
        byte textId = -1;
        // An entry beyond the table is returned negated.
        if (menuData.length <= entry) {
            return (byte) -entry;
        }
        switch (menuData[entry][0]) {
            case 1:
                textId = menuData[entry][1];
                break;
            case 2:
                // Type 2 entries give the text of their current option, chosen by the value at [2]
                // from index 4 on. Types other than 1 to 3 give -1.
                textId = menuData[entry][menuData[entry][2] + 4];
                break;
            case 3:
                textId = menuData[entry][1];
                break;
            default:
                break;
        }
        return textId;
    }

    // Marks the board for a redraw after its rows moved, so the back buffer is rebuilt.
    private static void refreshBoard() {
        dirty = true;
    }

    // True when the device's platform name contains the platform or the maker pattern.
    private static boolean isDevice(String platform, String maker, boolean ignoreCase) {
        String name = System.getProperty("microedition.platform");
        return containsWithWildcards(name, platform, ignoreCase) || containsWithWildcards(name, maker, ignoreCase);
    }
}
