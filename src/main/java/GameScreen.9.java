import javax.microedition.lcdui.Image;

public final class GameScreen
        extends BaseCanvas
        implements Runnable {
    public static int gameMode;
    public static boolean stateFlag;
    public static boolean toggleFlag;
    public static boolean markFlag;
    public static boolean holdFlag;
    public static boolean lockFlag;
    public static byte titleFontIndex;
    public static byte fontIndex;
    public static int levelBonus;
    public static int levelGoal;
    public static int timeLimit;
    public static int levelType;
    public static int[][] visibleGrid;
    public static int[][] levelGrid;
    public static int[][] spareGrid;
    public static int visibleRows;
    public static int rowCount;
    public static int columnCount;
    public static int bonusValue;
    public static byte phaseCode;
    public static int[] levelParams;
    public static final int[] extraNameCodes = {};
    public static final int[] spareNameCodes = {};
    public static final int[] entryFileCodes = {20, 2};
    public static final int[] levelFileCodes = {20, 1};
    public static final int[] overlayNameCodes = {20, 3};
    public static final int[] frameNameCodes = {20, 5};
    public static final int[] backgroundNameCodes = {20, 4};
    public static final int[] auxNameCodes = {};
    public static final int[] moreNameCodes = {};
    public static int itemIndex;
    public static int bmImageCount;
    public static int spriteCount;
    public static int pictureCount;
    public static int startX;
    public static int startY;
    public static int endX;
    public static int endY;
    public static int stepX;
    public static int stepY;
    public static int limitX;
    public static int knFrameCount;
    public static int limitY;
    public static int spacing;
    public static boolean extraFlag;
    public static int softKeyFrames;
    public static int margin;
    public static int padding;
    public static int[][] extraTable;
    public static int cursorIndex;
    public static int cursorOffset;
    public static int scrollOffset;
    public static Image[] extraImages;
    public static int[][] imageGroups;
    public static int animationFrame;
    public static int[] rowValues;
    public static int[] columnValues;
    public static int timerValue;
    public static int tickCount;
    public static boolean drawFlag;
    public static boolean soundFlag;
    public static boolean pauseFlag;
    public static boolean resumeFlag;
    public static boolean exitFlag;
    public static boolean repaintFlag;
    public static boolean skipLevelLoad;
    public static boolean showSelectionBar;
    public static boolean showTopGap;
    public static boolean featureOff;
    public static int[] scoreTable;
    public static int elapsedValue;
    public static int comboCount;
    public static int backgroundHeight;
    public static int textOffset;
    public static int currentLevel;
    public static Image[] cellImages;
    public static boolean randomLevels;
    public static int[] randomLevelPool;
    public static TextFont[] fonts;
    public static Image[] bmImages;
    public static int bmMaxHeight;
    public static int bmMaxWidth;
    public static Image grassImage;
    private static int screenHeight;
    public static long timeLeft;
    public static int lineSpacing;
    public static Image[] knImages;
    public static int knFrameHeight;
    public static int knWidth;
    public static int levelImageHeight;
    public static int levelImageWidth;
    public static Image[] levelImages;
    public static int levelImageCount;
    public static Image levelBackdrop;
    public static int maxUnlockedLevel;
    public static Image[] spriteImages;
    public static int menuItemHeight;
    public static int menuItemWidth;
    public static int[] menuItemOffsets;
    public static int firstItemOffset;
    public static int menuArrowHeight;
    public static int menuArrowWidth;
    public static int[] menuArrowOffsets;
    public static int maxVisibleRows;
    public static int levelCount;
    public static boolean useSuffix;
    public static Image[] mnnImages;
    public static Image f0Image;
    public static Image overlayImage;
    public static Image frameImage;
    public static Image backgroundImage;
    public static int bonusStep;
    public static int digitTextWidth;
    public static byte textStyle;
    public static byte loadState;
    public static Image[] pictureImages;
    public static Image[] picImages;
    public static int picMaxHeight;
    public static int picMaxWidth;
    public static int picButtonWidth;
    public static Image[] puImages;
    public static int puHeight;
    public static int puWidth;
    public static Image[] rocketImages;
    public static Image scoreImage;
    public static int textPadding;
    public static int slotGap;
    public static int slotHeight;
    public static int slotWidth;
    public static int[][] slotXs;
    public static int[][] slotYs;
    public static int layoutGap;
    public static int selBarHeight;
    public static Image[] selpImages;
    public static int selpMaxHeight;
    public static int selpMaxWidth;
    public static int selBarY;
    public static int slotGridHeight;
    public static int slotGridWidth;
    public static int slotGridX;
    public static int slotGridY;
    public static int starFrameCount;
    public static Image starsImage;
    public static int starHeight;
    public static int starWidth;
    public static Image[] selsImages;
    public static int selsMaxHeight;
    public static int selsMaxWidth;
    public static int titleHeight;
    public static int titleY;
    public static int topGap;
    public static int keyFrameCount;
    public static int keyHeight;
    public static Image keyImage;
    public static int keyWidth;
    public static Image softKeyImage;
    public static Image softKeyImage2;
    public static Image softKeyImage3;
    public static int softKeyHeight;
    public static int softKeyWidth;
    public static boolean featureOn;
    public static short[] entryFourth;
    public static short[] entryThird;
    public static short[] entryFirst;
    public static short[] entrySecond;
    public static Image[] groupImages;
    public static byte[] entrySeventh;
    public static short[] entryFifth;
    public static short[] entrySixth;
    private static int screenWidth;
    private static int centerX;

    /**
     * Starts the level in currentLevel. An index at or past levelCount is clamped to the last
     * level and the all-cleared path runs instead of a load.
     */
    private final void resetLevel() {
        if (currentLevel >= levelCount) {
            currentLevel = levelCount - 1;
            startLoading();
            return;
        }
        if (randomLevels) {
            // The pool holds one-based level numbers, so the pick is turned into a zero-based
            // index. maxUnlockedLevel is only raised on the non-random path.
            int pick = BoardUtil.randomRange(0, randomLevelPool.length - 1);
            currentLevel = randomLevelPool[pick] - 1;
        } else if (maxUnlockedLevel <= currentLevel) {
            maxUnlockedLevel = currentLevel + 1;
        }
        // All references from the previous level are dropped before any new image is loaded, so
        // they can be collected first.
        saveRecord((byte) 0);
        releaseResources();
        releaseImages();
        groupImages = null;
        bmImages = null;
        backgroundImage = null;
        softKeyImage2 = null;
        softKeyImage = null;
        f0Image = null;
        mnnImages = null;
        puImages = null;
        // The total of 37 matches the advanceProgress calls that follow: 10 from this loop plus 27
        // single steps. Adding or removing a step means changing this total.
        showLevelMenu(37);
        for (int step = 0; step < 10; step++) {
            advanceProgress(1);
        }
        f0Image = null;
        puImages = null;
        advanceProgress(1);
        resetGameState();
        advanceProgress(1);
        loadLevelImages();
        loadCufruImage();
        advanceProgress(1);
        loadBigFrames(false);
        advanceProgress(1);
        loadPicImages();
        loadPictureImages();
        advanceProgress(1);
        advanceProgress(1);
        computeRowHeight();
        advanceProgress(1);
        loadExpBigImages();
        advanceProgress(1);
        setupLevel(currentLevel);
        advanceProgress(1);
        loadBackground();
        advanceProgress(1);
        loadComboImages();
        loadTbarImages();
        advanceProgress(1);
        loadSmallFrames();
        advanceProgress(1);
        loadStarImages();
        advanceProgress(1);
        loadSoftKeyImages(true);
        advanceProgress(1);
        loadExpImages();
        advanceProgress(1);
        centerBoard();
        clearBoard();
        shufflePieces();
        initCursor();
        advanceProgress(1);
        loadKeyImage();
        advanceProgress(1);
        loadBoxImages();
        advanceProgress(1);
        loadCurImages();
        advanceProgress(1);
        loadPuImages(false);
        advanceProgress(1);
        loadRocketImages();
        advanceProgress(1);
        loadMenuImage();
        advanceProgress(1);
        loadSpriteImages();
        advanceProgress(1);
        loadGrassImage();
        advanceProgress(1);
        loadImageGroup(2, false);
        advanceProgress(1);
        stopMusic();
        advanceProgress(1);
        // Passing true loads only kn0 and kn1, which leaves knImages[2] null for layoutSlots.
        loadKnImages(true);
        featureOff = !featureOn;
        advanceProgress(1);
        resetMessage();
        resetCombo();
        // Pick one of tracks 7 to 9, assuming random's upper bound is inclusive, as the pool pick
        // above assumes.
        sendKeyCode(7 + BoardUtil.randomRange(0, 2));
        loadState = 2;
        long now = System.currentTimeMillis();
        // Waits out the 100 ms between now and the first time before the game frames start.
        sleepRemaining(now + 100L, now);
    }

    private static void loadBmImages() {
        if (bmImages != null) {
            return;
        }
        int count;
        bmImages = new Image[count = bmImageCount];
        String prefix = "bm";
        for (int index = 0; index < count; index++) {
            try {
                bmImages[index] = BoardUtil.loadImage(new StringBuffer().append(prefix).append(index).toString());
            } catch (OutOfMemoryError e) {}
            if (bmImages[index] != null) {
                if (bmMaxWidth < bmImages[index].getWidth()) {
                    bmMaxWidth = bmImages[index].getWidth();
                }
                if (bmMaxHeight < bmImages[index].getHeight()) {
                    bmMaxHeight = bmImages[index].getHeight();
                }
            }
        }
    }

    private static void loadGrassImage() {
        try {
            grassImage = BoardUtil.loadImage("grass");
        } catch (OutOfMemoryError e) {}
    }

    private static void loadKnImages(boolean firstPair) {
        knImages = new Image[5];
        for (int index = 0; index < 5; index++) {
            // images 0 and 1 are loaded only for the first pair, the rest only otherwise
            switch (index) {
                case 0:
                case 1:
                    if (!firstPair) {
                        continue;
                    }
                    break;
                default:
                    if (firstPair) {
                        continue;
                    }
                    break;
            }
            try {
                knImages[index] = BoardUtil.loadImage(new StringBuffer().append("kn").append(index).toString());
            } catch (OutOfMemoryError e) {}
            if (knImages[0] != null) {
                knWidth = knImages[0].getWidth();
                knFrameHeight = knImages[0].getHeight() / knFrameCount;
            }
        }
    }

    /**
     * Reads zero-based record `level` from the level file. An index past the last record falls
     * back to record 0.
     */
    private static void loadLevel(int level) {
        if (skipLevelLoad) {
            return;
        }
        byte[] data = BoardUtil.resources.readBytes(BoardUtil.decode(levelFileCodes), -1);
        int pos = 0;
        int index = 0;
        // each record has 25 header bytes followed by columns * rows cells
        for (; pos < data.length && index < level; pos += 25 + data[pos] * data[pos + 1], index++) {}
        if (pos >= data.length) {
            pos = 0;
        }
        columnCount = data[pos++];
        rowCount = data[pos++];
        // Only the first maxVisibleRows rows are copied into visibleGrid; levelGrid always holds
        // every row.
        visibleRows = rowCount > maxVisibleRows ? maxVisibleRows : rowCount;
        pos++;
        levelType = data[pos++];
        // Two-byte fields are big-endian and unsigned, for example 0x01 0x2C gives 300.
        levelGoal = ((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff);
        pos += 2;
        timeLimit = ((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff);
        // Seconds become milliseconds plus 999, so 60 gives 60999 and whole seconds truncate to 60
        // until a full second has passed. A zero limit stays zero.
        timeLimit *= 1000;
        if (timeLimit > 0) {
            timeLimit += 999;
        }
        pos += 2;
        levelBonus = ((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff);
        pos += 2;
        pos += 2;
        levelParams = new int[14];
        // levelParams[0] is never set; params are indexed 1 to 13.
        for (int param = 1; param <= 13; param++) {
            levelParams[param] = data[pos++] & 0xff;
        }
        visibleGrid = new int[visibleRows][columnCount];
        levelGrid = new int[rowCount][columnCount];
        for (int row = 0; row < rowCount; row++) {
            for (int column = 0; column < columnCount; column++) {
                // Cells are copied as signed bytes, so stored values above 127 come out negative.
                levelGrid[row][column] = data[pos];
                if (row < visibleRows) {
                    visibleGrid[row][column] = data[pos];
                }
                pos++;
            }
        }
        timeLeft = timeLimit;
        updateIndicatorFrame();
    }

    /**
     * All-or-nothing: running out of memory on any sprite drops the whole array.
     */
    private static void loadSpriteImages() {
        spriteImages = new Image[spriteCount];
        int index = 0;
        while (index < spriteCount) {
            try {
                spriteImages[index] = BoardUtil.loadImage(new StringBuffer().append("s").append(index).toString());
                index++;
            } catch (OutOfMemoryError e) {
                spriteImages = null;
                return;
            }
        }
    }

    private static void loadLevelImage(int level) {
        // Level 0 without a backdrop shows no level image and reports a size of 0 x 0.
        if (level == 0 && levelBackdrop == null) {
            levelImageHeight = 0;
            levelImageWidth = 0;
            return;
        }
        levelImages = new Image[levelImageCount];
        // Level images cycle: with 4 images, level 6 loads "/l02". Only that one entry of the new
        // array is filled. levelImageCount must be above zero.
        int index = level % levelImageCount;
        try {
            levelImages[index] = BoardUtil.loadImage(new StringBuffer().append("/l0").append(index).toString());
        } catch (OutOfMemoryError e) {
            levelImages = null;
        }
        if (levelImages == null) {
            levelImageHeight = 0;
            levelImageWidth = 0;
            return;
        }
        // A null image with no error leaves the previous width and height in place.
        if (levelImages[index] != null) {
            levelImageWidth = levelImages[index].getWidth();
            levelImageHeight = levelImages[index].getHeight();
        }
    }

    /**
     * Exceptions and out-of-memory errors are both swallowed, so any of the three may stay null.
     */
    private static void loadMnnImages() {
        mnnImages = new Image[3];
        for (int index = 0; index < 3; index++) {
            try {
                try {
                    mnnImages[index] = BoardUtil.loadImage(new StringBuffer().append("mnn").append(index).toString());
                } catch (Exception e) {}
            } catch (OutOfMemoryError e) {}
            if (mnnImages[index] != null) {
                switch (index) {
                    case 0:
                        // shrink to the screen width, keeping the aspect ratio
                        try {
                            if (mnnImages[index].getWidth() > screenWidth) {
                                // For example, 320 x 100 on a 240-wide screen becomes 240 x 75. If
                                // scaling runs out of memory, the unscaled image is kept.
                                mnnImages[index] = BoardUtil.scaleImage(mnnImages[index], 0, 0, mnnImages[index].getWidth(), mnnImages[index].getHeight(), screenWidth,
                                        mnnImages[index].getHeight() * screenWidth / mnnImages[index].getWidth(), 0, true, true);
                            }
                            break;
                        } catch (OutOfMemoryError e) {
                            break;
                        }
                    case 1:
                        menuItemOffsets = getFrameGrid(mnnImages[index], menuItemWidth, menuItemHeight);
                        firstItemOffset = menuItemOffsets[0];
                        break;
                    case 2:
                        menuArrowOffsets = getFrameGrid(mnnImages[index], menuArrowWidth, menuArrowHeight);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Any exception returns early, leaving f0Image as it was.
     */
    private static void loadF0Image() {
        try {
            String name = "f0";
            f0Image = BoardUtil.createImage("f0");
        } catch (Exception e) {
            return;
        } catch (OutOfMemoryError e) {}
    }

    private static void loadOverlayImage() {
        if (overlayImage == null) {
            try {
                overlayImage = BoardUtil.loadImage(BoardUtil.decode(overlayNameCodes));
            } catch (OutOfMemoryError e) {}
        }
    }

    private static void loadBackgroundImage(String suffix) {
        String name = BoardUtil.decode(backgroundNameCodes);
        // The suffix is only used when useSuffix is set. Otherwise every suffix loads the same
        // name.
        if (useSuffix) {
            name = new StringBuffer().append(name).append(suffix).toString();
        }
        try {
            backgroundImage = BoardUtil.loadImage(name);
        } catch (OutOfMemoryError e) {
            backgroundImage = null;
        }
        if (backgroundImage != null) {
            if (backgroundImage != null && backgroundImage.getWidth() > screenWidth) {
                backgroundImage = BoardUtil.scaleImage(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), screenWidth, backgroundImage.getHeight() * screenWidth / backgroundImage.getWidth(), 0, true,
                        true);
            }
            // backgroundHeight only changes when an image loaded; otherwise it keeps its previous
            // value.
            backgroundHeight = BoardUtil.adjustHeight(backgroundImage.getHeight());
        }
    }

    /**
     * Needs loadEntryTable to have run, since it reads entryThird[1]. Values 0, 1, 3, 4 and 5 map
     * directly; anything else becomes style 2.
     */
    private static void setupTextStyle() {
        if (entryThird[1] == 5) {
            textStyle = 5;
        } else if (entryThird[1] == 4) {
            textStyle = 4;
        } else if (entryThird[1] == 3) {
            textStyle = 3;
        } else if (entryThird[1] == 0) {
            textStyle = 0;
        } else if (entryThird[1] == 1) {
            textStyle = 1;
        } else {
            textStyle = 2;
        }
        switch (textStyle) {
            case 0:
                textOffset = -2;
                lineSpacing = 3;
                // digitTextWidth is the width of one or two zero digits, depending on the style.
                digitTextWidth = fonts[fontIndex].stringWidth("00");
                textPadding = 4;
                break;
            case 1:
                textOffset = -2;
                lineSpacing = 2;
                digitTextWidth = fonts[fontIndex].stringWidth("0");
                textPadding = 4;
                break;
            case 2:
                textOffset = -2;
                lineSpacing = 2;
                digitTextWidth = fonts[fontIndex].stringWidth("0");
                textPadding = 4;
                break;
            case 3:
                textOffset = -4;
                lineSpacing = 5;
                digitTextWidth = fonts[fontIndex].stringWidth("00");
                textPadding = 4;
                break;
            case 4:
                textOffset = -4;
                lineSpacing = 5;
                digitTextWidth = fonts[fontIndex].stringWidth("00");
                textPadding = 6;
                break;
            case 5:
                textOffset = -4;
                lineSpacing = 5;
                digitTextWidth = fonts[fontIndex].stringWidth("0");
                textPadding = 8;
                break;
            default:
                break;
        }
        BoardUtil.applyFonts();
    }

    /**
     * Names run "pic_01", "pic_02" and so on. A missing picture drops the whole array, so
     * pictureImages is either complete or null.
     */
    private static void loadPictureImages() {
        pictureImages = new Image[pictureCount];
        for (int index = 0; index < pictureCount; index++) {
            try {
                try {
                    pictureImages[index] = BoardUtil.loadImage(new StringBuffer().append("pic_0").append(index + 1).toString());
                } catch (OutOfMemoryError e) {}
            } catch (Exception e) {}
            if (pictureImages[index] == null) {
                pictureImages = null;
                return;
            }
        }
    }

    /**
     * Loads "pic_0" to "pic_8". The maximum sizes are never reset, so they only grow across calls.
     */
    private static void loadPicImages() {
        picImages = new Image[9];
        for (int index = 0; index < 9; index++) {
            try {
                picImages[index] = BoardUtil.loadImage(new StringBuffer().append("pic_").append(index).toString());
            } catch (OutOfMemoryError e) {}
            if (picImages[index] != null) {
                if (picMaxWidth < picImages[index].getWidth()) {
                    picMaxWidth = picImages[index].getWidth();
                }
                if (picMaxHeight < picImages[index].getHeight()) {
                    picMaxHeight = picImages[index].getHeight();
                }
                switch (index) {
                    case 0:
                    case 1:
                    case 7:
                        // This uses the running maximum at that point, not just the width of image
                        // 0, 1 or 7. At index 7 it is the widest of pic_0 to pic_7.
                        if (picButtonWidth < picMaxWidth) {
                            picButtonWidth = picMaxWidth;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Loads pu2 and pu3 when true, otherwise pu0 and pu1. A missing image drops the array. The
     * size is taken from the first image of the pair.
     */
    private static void loadPuImages(boolean secondPair) {
        puImages = new Image[2];
        String prefix = "/pu";
        int offset = secondPair ? 2 : 0;
        for (int index = 0; index < 2; index++) {
            try {
                puImages[index] = BoardUtil.loadImage(new StringBuffer().append(prefix).append(index + offset).toString());
            } catch (OutOfMemoryError e) {}
            if (puImages[index] == null) {
                puImages = null;
                return;
            }
            switch (index) {
                case 0:
                    puWidth = puImages[index].getWidth();
                    puHeight = puImages[index].getHeight();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads "rocket_x", then "rocket_y". Running out of memory on either drops both.
     */
    private static void loadRocketImages() {
        rocketImages = new Image[2];
        Object none = null;
        int index = 0;
        while (index < 2) {
            String axis = index == 0 ? "x" : "y";
            try {
                rocketImages[index] = BoardUtil.loadImage(new StringBuffer().append("rocket_").append(axis).toString());
                index++;
            } catch (OutOfMemoryError e) {
                rocketImages = null;
                return;
            }
        }
    }

    private static void loadScoreImage() {
        if (scoreImage != null) {
            return;
        }
        try {
            scoreImage = BoardUtil.loadImage("sc0");
        } catch (OutOfMemoryError e) {}
    }

    /**
     * Slot size comes from kn2 and is overridden by cell image 6 when present. If neither exists,
     * the previous size stays.
     */
    private static void layoutSlots() {
        if (knImages != null && knImages[2] != null) {
            slotWidth = knImages[2].getWidth();
            slotHeight = knImages[2].getHeight();
        }
        if (cellImages != null && cellImages[6] != null) {
            slotWidth = cellImages[6].getWidth();
            slotHeight = cellImages[6].getHeight();
        }
        int pages;
        slotXs = new int[pages = getPageRows()][];
        slotYs = new int[pages][];
        // With a slot width of 40, the gap is 20 and the grid is (40+20)*3+20 = 200 wide.
        slotGap = slotWidth >> 1;
        int gapX = slotGap;
        int gapY = slotGap;
        // 3 x 3 grid of slots with gaps around them
        slotGridWidth = (slotWidth + gapX) * 3 + gapX;
        slotGridHeight = (slotHeight + gapY) * 3 + gapY;
        if (slotGridWidth > screenWidth) {
            // The gap shrinks so three slots fit the width. For a 176-wide screen: (176-120)/4 =
            // 14, giving a grid of 176. The gap goes negative if the slots alone are wider than
            // the screen.
            gapX = (screenWidth - slotWidth * 3) / 4;
            slotGridWidth = (slotWidth + gapX) * 3 + gapX;
        }
        // The vertical budget excludes the soft-key bar and the tallest pic image.
        if (slotGridHeight > screenHeight - softKeyHeight - picMaxHeight) {
            gapY = (screenHeight - softKeyHeight - picMaxHeight - slotHeight * 3) / 4;
            slotGridHeight = (slotHeight + gapY) * 3 + gapY;
        }
        // Shift binds looser than minus, so this centres the grid horizontally.
        slotGridX = screenWidth - slotGridWidth >> 1;
        slotGridY = screenHeight >> 2;
        // Slot coordinates are centres. x is absolute, centred on centerX so the middle column
        // sits at the screen centre. y is measured from the grid top.
        int firstY = gapY + (slotHeight >> 1);
        int firstX = centerX - gapX - (slotWidth >> 1) - (slotWidth >> 1);
        for (int page = 0; page < pages; page++) {
            // getPageCols must be at least 9, since 9 slots are written on every page. All pages
            // get the same positions.
            int slots = getPageCols();
            slotXs[page] = new int[slots];
            slotYs[page] = new int[slots];
            int y = firstY;
            int slot = 0;
            for (int row = 0; row < 3; row++) {
                int x = firstX;
                for (int column = 0; column < 3; column++) {
                    slotXs[page][slot] = x;
                    slotYs[page][slot] = y;
                    slot++;
                    x += slotWidth + gapX;
                }
                y += slotHeight + gapY;
            }
        }
    }

    private static void loadSelpImages() {
        String prefix = "selp";
        selpImages = new Image[2];
        for (int index = 0; index < 2; index++) {
            try {
                selpImages[index] = BoardUtil.loadImage(new StringBuffer().append(prefix).append(index).toString());
            } catch (OutOfMemoryError e) {}
            if (selpImages[index] != null) {
                if (selpMaxWidth < selpImages[index].getWidth()) {
                    selpMaxWidth = selpImages[index].getWidth();
                }
                if (selpMaxHeight < selpImages[index].getHeight()) {
                    selpMaxHeight = selpImages[index].getHeight();
                }
            }
        }
        selBarHeight = selpMaxHeight;
    }

    private static void loadStarsImage() {
        String name = "sel_stars";
        try {
            starsImage = BoardUtil.loadImage(name);
        } catch (OutOfMemoryError e) {}
        if (starsImage != null) {
            starWidth = starsImage.getWidth() / starFrameCount;
            starHeight = starsImage.getHeight();
        }
    }

    private static void loadSelsImages() {
        String prefix = "sels";
        selsImages = new Image[2];
        for (int index = 0; index < 2; index++) {
            try {
                selsImages[index] = BoardUtil.loadImage(new StringBuffer().append(prefix).append(index).toString());
            } catch (OutOfMemoryError e) {}
            if (selsImages[index] != null) {
                if (selsMaxWidth < selsImages[index].getWidth()) {
                    selsMaxWidth = selsImages[index].getWidth();
                }
                if (selsMaxHeight < selsImages[index].getHeight()) {
                    selsMaxHeight = selsImages[index].getHeight();
                }
            }
        }
    }

    /**
     * Needs puHeight and softKeyHeight set first, and relies on layoutSlots for slotGridHeight.
     */
    private static void layoutSelection() {
        showSelectionBar = true;
        showTopGap = true;
        layoutSlots();
        titleHeight = fonts[titleFontIndex].getHeight() + 4;
        if (titleHeight < puHeight) {
            titleHeight = puHeight;
        }
        loadSelpImages();
        // Example: screen 320, soft key 20, title 24, grid 200, bar 30 leaves 46 free. That gives
        // a gap of 9, titleY 18, slotGridY 51 and selBarY 261.
        int freeSpace = screenHeight - softKeyHeight - titleHeight - slotGridHeight - selBarHeight;
        int gaps = 5;
        // drop the selection bar, then the top gap, when the screen is too short
        if (freeSpace < 0) {
            // The bar is dropped and its height is freed, leaving four gaps.
            freeSpace = screenHeight - softKeyHeight - titleHeight - slotGridHeight;
            showSelectionBar = false;
            gaps--;
        }
        if (freeSpace < 0) {
            // The top gap is dropped and a soft-key-high band is reserved at the top instead.
            // Space can still be negative, giving a negative gap.
            freeSpace = screenHeight - softKeyHeight - titleHeight - slotGridHeight - softKeyHeight;
            showTopGap = false;
            gaps--;
        }
        layoutGap = freeSpace / gaps;
        topGap = layoutGap;
        if (showTopGap) {
            titleY = topGap + layoutGap;
        } else {
            titleY = softKeyHeight + layoutGap;
        }
        // This overrides the quarter-screen slotGridY set in layoutSlots.
        slotGridY = titleY + titleHeight + layoutGap;
        selBarY = screenHeight - softKeyHeight - layoutGap - selBarHeight;
        loadSelsImages();
        loadStarsImage();
    }

    private static void loadKeyImage() {
        try {
            keyImage = BoardUtil.loadImage("k0");
        } catch (OutOfMemoryError e) {}
        if (keyImage != null) {
            // k0 is a horizontal strip of keyFrameCount frames. keyFrameCount must be nonzero.
            keyWidth = keyImage.getWidth() / keyFrameCount;
            keyHeight = keyImage.getHeight();
        }
    }

    private static void loadSoftKeyImages(boolean withThird) {
        if (softKeyImage == null) {
            try {
                softKeyImage = BoardUtil.loadImageWithAlpha("/soft.png", "/soft_a.png");
            } catch (OutOfMemoryError e) {}
        }
        if (softKeyImage != null) {
            softKeyWidth = softKeyImage.getWidth();
            // The soft-key image is a vertical strip of softKeyFrames frames. soft2 is only tried
            // when the first image loaded.
            softKeyHeight = softKeyImage.getHeight() / softKeyFrames;
            try {
                softKeyImage2 = BoardUtil.loadImageWithAlpha("/soft2.png", "/soft2_a.png");
            } catch (OutOfMemoryError e) {}
        }
        // soft3 is loaded whenever it is asked for, even if the first soft-key image failed.
        if (withThird) {
            try {
                softKeyImage3 = BoardUtil.loadImage("/soft3.png");
            } catch (OutOfMemoryError e) {}
        }
    }

    private static void loadFrameImage(boolean withBackground) {
        if (frameImage == null) {
            try {
                try {
                    frameImage = BoardUtil.createImage(BoardUtil.decode(frameNameCodes));
                } catch (Exception e) {}
                try {
                    frameImage = wrapImage(frameImage);
                } catch (OutOfMemoryError e) {}
            } catch (OutOfMemoryError e) {
                frameImage = null;
            }
        }
        // The empty suffix loads the plain background name, even when useSuffix is set.
        if (withBackground) {
            loadBackgroundImage("");
        }
    }

    /**
     * The array of 20 is kept between calls unless it is null or firstPart is true, so the second
     * part adds to the images from the first part. Ids of 20 or more are skipped.
     */
    private static void loadImageGroup(int group, boolean firstPart) {
        int index = 0;
        if (groupImages == null || firstPart) {
            groupImages = new Image[20];
        }
        int[] ids;
        int length;
        if ((length = (ids = imageGroups[group]).length) <= 0) {
            return;
        }
        int firstCount = 0;
        int secondCount = 0;
        int[] firstIds = null;
        int[] secondIds = null;
        // a negative entry separates the first part from the second
        int inFirst = 1;
        for (int i = 0; i < length; i++) {
            if (ids[i] < 0) {
                inFirst = 0;
            } else if (inFirst != 0) {
                firstCount++;
            } else {
                secondCount++;
            }
        }
        if (firstCount > 0) {
            firstIds = new int[firstCount];
            System.arraycopy(ids, 0, firstIds, 0, firstCount);
        }
        if (secondCount > 0) {
            secondIds = new int[secondCount];
            System.arraycopy(ids, firstCount + 1, secondIds, 0, secondCount);
        }
        int count = firstPart ? firstCount : secondCount;
        int[] chosen = firstPart ? firstIds : secondIds;
        for (int i = 0; i < count; i++) {
            if (chosen[i] < groupImages.length) {
                // Entries that are already loaded are not loaded again.
                if (groupImages[chosen[i]] == null) {
                    if (firstPart) {
                        reloadSprite(chosen[i]);
                    } else {
                        loadSprite(group, chosen[i]);
                    }
                }
                // Image 6 is passed through wrapImage on every call, even when it was already
                // loaded and processed before.
                if (chosen[i] == 6 && groupImages[chosen[i]] != null) {
                    try {
                        Image image = wrapImage(groupImages[chosen[i]]);
                        groupImages[chosen[i]] = image;
                    } catch (OutOfMemoryError e) {}
                }
            }
        }
    }

    private static void loadEntryTable() {
        int pos = 0;
        byte[] data;
        int count;
        // 7 bytes per entry
        entryFirst = new short[count = (data = BoardUtil.resources.readBytes(BoardUtil.decode(entryFileCodes), -1)).length / 7];
        entrySecond = new short[count];
        entryThird = new short[count];
        entryFourth = new short[count];
        entryFifth = new short[count];
        entrySixth = new short[count];
        entrySeventh = new byte[count];
        for (int entry = 0; entry < count; entry++) {
            // The first four fields are unsigned (0 to 255), the fifth and sixth are signed (-128
            // to 127), and the seventh is kept raw.
            entryFirst[entry] = (short) (data[pos++] & 0xff);
            entrySecond[entry] = (short) (data[pos++] & 0xff);
            entryThird[entry] = (short) (data[pos++] & 0xff);
            entryFourth[entry] = (short) (data[pos++] & 0xff);
            entryFifth[entry] = (short) data[pos++];
            entrySixth[entry] = (short) data[pos++];
            entrySeventh[entry] = data[pos++];
        }
        // Needs at least 41 entries. For example, 30 gives a bonusStep of 10.
        bonusStep = entryThird[40] / 3;
    }

    /**
     * Every level starts with the base score multiplier, as every new swap does in selectCell.
     */
    private static void resetCombo() {
        damageScale = 1;
        damageApplied = false;
    }
}
