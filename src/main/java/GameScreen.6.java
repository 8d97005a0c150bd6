import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int cellHeight;
    public static int cellWidth;
    public static boolean isLoading2;
    public static boolean isRunning;
    public static boolean gameOver2;
    public static boolean debugLog;
    public static boolean hasOffset;
    public static byte fontIndex;
    public static byte fontIndex2;
    public static int frameCount;
    public static int lifeCount;
    public static int countdown;
    public static int gameMode;
    public static int[][] boardTiles;
    public static int[][] boardSprites;
    public static int backBufferHeight;
    public static int rows;
    public static int columns;
    public static int backBufferWidth;
    public static int boardX;
    public static int boardY;
    public static byte menuState;
    public static int rowBaseline;
    public static boolean hasMusic;
    public static boolean hasSound = true;
    public static boolean needsRedraw;
    public static boolean showHints = true;
    public static boolean isDemo;
    public static int[] columnWidths;
    public static int spareCount;
    public static int score;
    public static final int[] colorPalette = {30, 1};
    public static final int[] columnCounts = {30, 2};
    public static final int[] assetKeyTable = {};
    public static final int[] colorTable = {};
    public static final int[] pieceTypes = {30, 5};
    public static final int[] iconIds = {30, 4};
    public static final int[] xOffsets = {};
    public static final int[] yOffsets = {};
    public static final int[] widths = {};
    public static final int[] heights = {};
    public static final int[] assetSuffixKey = {};
    public static final int[] randomPool = {40, 41, 42};
    public static final int[] fontIds = {30, 3};
    public static String labelPrefix;
    public static int cacheWidth;
    private static int midiCount;
    private static int soundCount;
    public static int maxValue;
    public static int cellCount;
    public static int targetCount;
    public static int doneLevels;
    public static int animStep;
    public static boolean bounceActive;
    public static boolean gameOver;
    public static boolean isTouchMode;
    public static boolean isLoading;
    public static int[][] cellData;
    public static Image[] bigFrameImages;
    public static Image[][] animFrames;
    public static Image[][] bombFrames;
    public static int angleOffset;
    public static int changeCount;
    public static int charSpacing;
    public static int charSpacing2;
    public static String[] wrappedLines;
    public static boolean hasKey;
    public static int letterSpacing;
    public static int cufruHeight;
    public static Image backgroundImage2;
    public static int charWidth;
    public static int continueIndex;
    public static Image[] curImages;
    public static int cursorMode;
    public static int cursorX;
    public static int cursorRow;
    public static TextFont[] fonts;
    private static boolean wantsExit;
    public static boolean bonusActive;
    private static int screenHeight;
    private static int centerY;
    public static int[] hitCounts;
    public static long[] levelTimesMs;
    public static int completedCount;
    public static int[] levelCounts;
    public static int elapsedBase;
    public static int[][] explosionRects;
    public static int rowHeight;
    public static int gap;
    public static int bonusStage;
    public static int bonusBarTargetMax;
    public static int bonusBarMax;
    public static int bonusBarValue;
    public static int bonusBarDelay;
    public static int bonusBarState;
    public static int bonusBarTarget;
    public static int bonusFlashDelay;
    public static int bonusFlashState;
    public static int listHeight;
    public static int[] blinkOffsets;
    public static int[] blinkSizes;
    public static int optionPadding;
    public static int menuWidth;
    public static int nextAction;
    public static int levelTotal;
    public static int[] levelGoals;
    public static String[] menuLabels;
    public static int[] itemHeights;
    public static String tagLarge;
    public static String tagSmall;
    public static String tagImage;
    public static int spriteCount;
    public static int boardCells;
    public static boolean hasSpecial;
    public static Image background2;
    public static boolean isHidden;
    public static byte phase2;
    public static Image[] iconImages;
    public static int buttonIconIndex;
    public static int buttonWidth2;
    public static int bonusLevel;
    public static int lastNumber;
    public static int currentColumn;
    public static int extraWidth;
    public static int bannerHeight;
    public static int blinkSpacing;
    public static int exitCode2;
    public static String[][] messageTable;
    public static Thread gameThread;
    private static long idleSince;
    public static boolean hasNewAction;
    public static boolean cheatMode;
    public static byte dialogCurrent;
    public static int listWidth;
    private static int screenWidth;
    private static int centerX;
    private static int gridSize;

    private final void refreshWithState()
    {
        // Runs one update in phase 12, then puts the previous phase back.
        byte saved = phase2;
        phase2 = 12;
        update();
        phase2 = saved;
    }

    private static void drawStatusLine(Graphics g, String s)
    {
        int j = fonts[fontIndex2].getHeight() + 6;
        // The bar sits 5 px above the banner at the bottom of the screen.
        int i = (screenHeight - j - bannerHeight) - 5;
        fillArea(g, 0, i, screenWidth, j, 0x4883b5, 128);
        // Anchor 33 is BOTTOM | HCENTER. Ending the text 3 px above the bar bottom leaves 3 px of
        // padding on each side of a bar of font height plus 6.
        fonts[fontIndex2].drawString(g, s, centerX, i + fonts[fontIndex2].getHeight() + 3, 33);
    }

    private static void drawMessageScreen(Graphics g)
    {
        drawBackdrop(g, true);
        int i = listWidth;
        int j = fonts[fontIndex2].lineSpacing;
        int k;
        int l = (k = fonts[fontIndex2].getHeight()) + j;
        // (screenWidth - listWidth) >> 2, because shifts bind looser than minus. The frame margin
        // is a quarter of the free width.
        int i1 = screenWidth - i >> 2;
        int j1 = 0;
        int k1 = menuLabels.length;
        for(int l1 = 0; l1 < k1; l1++)
            j1 += l;

        // The last line has no spacing under it, so one lineSpacing is taken back off.
        int i2 = j1 - j;
        int j2 = screenWidth - i >> 1;
        int k2 = screenHeight - bannerHeight - i2 >> 1;
        drawFrameBorder(g, j2 - i1, k2 - i1, i + (i1 << 1), i2 + (i1 << 1));
        // Labels use anchor 6 (LEFT | VCENTER), so the first one sits half a font height below the
        // block top.
        int l2 = k2 + (k >> 1);
        for(int i3 = 0; i3 < k1; i3++)
        {
            fonts[fontIndex2].drawString(g, menuLabels[i3], j2, l2, 6);
            l2 += l;
        }

        // a tap anywhere on the screen moves on
        if(isPointerIn(0, 0, screenWidth, screenHeight))
        {
            nextAction = 53;
            hasNewAction = true;
        }
        drawButtons(g, 1, 2);
    }

    /**
     * Opaque fill unless loading, in which case j1 is passed on as the alpha. The caller's clip is
     * saved and put back, so drawing afterwards is unaffected.
     */
    private static void fillArea(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        if(isLoading)
        {
            BaseCanvas.drawFade(g, i, j, k, l, i1, j1);
            return;
        }
        int k1 = g.getClipX();
        int l1 = g.getClipY();
        int i2 = g.getClipWidth();
        int j2 = g.getClipHeight();
        g.setColor(i1);
        g.setClip(i, j, k, l);
        g.fillRect(i, j, k, l);
        g.setClip(k1, l1, i2, j2);
    }

    private static void stopGame()
    {
        hasSpecial = false;
        wantsExit = true;
        Sound.start();
    }

    private static void resetMenu()
    {
        Popup.setPosition(0, screenHeight);
        Popup.setContent(null);
        resetFrameFlags();
        nextAction = 0;
    }

    private static void openUrl()
    {
        try
        {
            NET_Lizard.instance.platformRequest(labelPrefix);
        }
        catch(Exception exception)
        {
            // If the popup fails as well, the error is dropped.
            try
            {
                Popup.show(null, (new StringBuffer()).append(Popup.texts[9][0]).append(labelPrefix).toString());
            }
            catch(Exception ignored) { }
        }
    }

    private static void restartLevel()
    {
        loadF0Image();
        loadPuImages(true);
        loadImageGroup(6, false);
        Popup.setPosition(0, screenHeight);
        Popup.setImage((Image)null);
        background2 = null;
        loadF0Image();
        loadPuImages(false);
        resetFrameFlags();
        nextAction = 0;
    }

    public final void startGame()
    {
        // Shows the canvas before the loop starts. Thread.start throws if it is called twice, so
        // this may run only once.
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        gameThread.start();
    }

    private static int totalScore()
    {
        int i = 0;
        for(int j = 0; j < spriteCount; j++)
            i += levelCounts[j];

        return i;
    }

    private static int totalProgress()
    {
        int i = 0;
        for(int j = 0; j < spriteCount; j++)
            i += getLevelRating(j);

        return i;
    }

    /**
     * Counts numbered files s0, s1, ... that exist with any of the four extensions, stopping at
     * the first gap. If mm0.mid and mm1.amr exist but no mm2 file does, the result is 2.
     */
    private static int countAudioFiles(String s)
    {
        int i = 0;
        while(BoardUtil.resources.resourceSize((new StringBuffer()).append(s).append(i).append(".mid").toString()) > 0
                || BoardUtil.resources.resourceSize((new StringBuffer()).append(s).append(i).append(".amr").toString()) > 0
                || BoardUtil.resources.resourceSize((new StringBuffer()).append(s).append(i).append(".mp3").toString()) > 0
                || BoardUtil.resources.resourceSize((new StringBuffer()).append(s).append(i).append(".wav").toString()) > 0)
            i++;
        return i;
    }

    /**
     * Searches row j for the nearest nonzero tile to column i, trying i+1, i-1, i+2, i-2 and so
     * on. Column i itself is never tested. It gives up once both sides run past 0..k-1, and it
     * returns -1 for that case or for a negative row.
     */
    private static int findNeighbor(int i, int j, int k)
    {
        if(j < 0)
            return -1;
        int l = i;
        int l1 = 0;
        do
        {
            boolean inRange = false;
            // offsets +1, -1, +2, -2, ... around the start
            for(int i1 = 0; i1 < 2; i1++)
            {
                if(i1 == 0)
                {
                    l1 = BoardUtil.abs(l1) + 1;
                } else
                {
                    l1 = -l1;
                }
                if(l + l1 >= 0 && l + l1 < k)
                {
                    inRange = true;
                    if(boardTiles[j][l + l1] != 0)
                        return l + l1;
                }
            }

            if(!inRange)
                break;
        } while(true);
        return -1;
    }

    private static int measureText(String s)
    {
        if(s == null)
            return 0;
        int i = s.length();
        if(i <= 0)
            return 0;
        // There is no gap after the last character. Three characters with spacings 8 and 1 give
        // 3*9-1 = 26.
        return i * (charSpacing + charSpacing2) - charSpacing2;
    }

    private static int getLineHeight()
    {
        if(backgroundImage2 == null)
            return fonts[fontIndex2].getHeight();
        return cufruHeight;
    }

    private static int measureLine(String s, boolean useFont)
    {
        if(s == null)
            return 0;
        int i = s.length();
        if(i <= 0)
            return 0;
        int j = 0;
        // Bitmap digits have a fixed width per character, and the trailing letterSpacing is
        // removed below.
        if(backgroundImage2 != null && !useFont)
        {
            for(int k = 0; k < i; k++)
                j += charWidth + letterSpacing;

            j -= letterSpacing;
            return j;
        } else
        {
            return fonts[fontIndex2].stringWidth(s);
        }
    }

    /**
     * Returns which page row holds entry continueIndex, counting from 1 and taking 9 per row.
     * Index 20 becomes 21, which leaves 12 after row 0 and 3 after row 1, so the result is 2.
     * Anything past the 45 slots lands on the last row.
     */
    private static int findPageIndex()
    {
        int i = continueIndex + 1;
        int j = getPageRows();
        for(int k = 0; k < j; k++)
        {
            int l = getPageCols();
            if(i <= l)
                return k;
            i -= l;
        }

        return j - 1;
    }

    /**
     * Consumes the tags at the start of s, each written as tag, number, optional x or y, then "#".
     * Every tag must be closed by "#". It returns the total width of the images found, so passing
     * draw as false only measures. A missing image adds no width.
     */
    private static int drawTagged(Graphics g, String s, int i, int j, int k, boolean draw)
    {
        int width = 0;
        while(s.startsWith(tagImage) || s.startsWith(tagSmall) || s.startsWith(tagLarge))
        {
            boolean small = s.startsWith(tagSmall);
            boolean large = s.startsWith(tagLarge);
            int i1;
            if(small)
                i1 = tagSmall.length();
            else
            if(large)
                i1 = tagLarge.length();
            else
                i1 = tagImage.length();
            int i2 = s.indexOf("#", i1);
            String s1 = s.substring(i1, i2);
            boolean directional = false;
            int frame = 0;
            // a trailing "x" or "y" selects one of two frames
            if(s1.endsWith("x") || s1.endsWith("y"))
            {
                directional = true;
                frame = s1.endsWith("x") ? 1 : 0;
                s1 = s1.substring(0, s1.length() - 1);
            }
            int j2 = Integer.parseInt(s1);
            if(directional)
            {
                if(bombFrames != null && bombFrames[j2] != null && bombFrames[j2][frame] != null)
                {
                    if(draw)
                        g.drawImage(bombFrames[j2][frame], j, k + (itemHeights[i] >> 1), 6);
                    j += bombFrames[j2][frame].getWidth();
                    width += bombFrames[j2][frame].getWidth();
                }
            } else
            if(small)
            {
                if(curImages != null && curImages[j2] != null)
                {
                    if(draw)
                        g.drawImage(curImages[j2], j, k + (itemHeights[i] >> 1), 6);
                    j += curImages[j2].getWidth();
                    width += curImages[j2].getWidth();
                }
            } else
            if(large)
            {
                if(bigFrameImages != null && bigFrameImages[j2] != null)
                {
                    if(draw)
                        g.drawImage(bigFrameImages[j2], j, k + (itemHeights[i] >> 1), 6);
                    j += bigFrameImages[j2].getWidth();
                    width += bigFrameImages[j2].getWidth();
                }
            } else
            if(animFrames != null && animFrames[j2] != null && animFrames[j2][0] != null)
            {
                if(draw)
                    g.drawImage(animFrames[j2][0], j, k + (itemHeights[i] >> 1), 6);
                j += animFrames[j2][0].getWidth();
                width += animFrames[j2][0].getWidth();
            }
            s = s.substring(i2 + 1, s.length());
            s = s.trim();
        }
        return width;
    }

    /**
     * Maps the game mode to an icon index, or -1 when the mode has no icon. Callers only use
     * results above 0.
     */
    private static int getModeCode()
    {
        switch(gameMode)
        {
        case 2: // '\002'
            return 4;

        case 3: // '\003'
            return 8;

        case 5: // '\005'
            return 2;

        case 6: // '\006'
            return 6;
        }
        return -1;
    }

    /**
     * In single-line form the one label reads "done/target". Otherwise the slash ends label 0 and
     * the total goes in label 1. "full" puts the total in both places to get the widest width.
     * Modes other than 2, 3, 5 and 6 leave label 0 null, and that measures as 0.
     */
    private static String[] buildPageLabels(boolean singleLine, boolean full)
    {
        int i = singleLine ? 0 : 1;
        String labels[] = new String[singleLine ? 1 : 2];
        if(!singleLine)
            labels[1] = "";
        switch(gameMode)
        {
        case 2: // '\002'
            labels[0] = full ? (new StringBuffer()).append(targetCount).append("/").toString() : (new StringBuffer()).append(doneLevels).append("/").toString();
            labels[i] = (new StringBuffer()).append(labels[i]).append(targetCount).toString();
            break;

        case 3: // '\003'
            labels[0] = full ? (new StringBuffer()).append(targetCount).append("/").toString() : (new StringBuffer()).append(doneLevels).append("/").toString();
            labels[i] = (new StringBuffer()).append(labels[i]).append(targetCount).toString();
            break;

        case 5: // '\005'
            labels[0] = full ? (new StringBuffer()).append(frameCount).append("/").toString() : (new StringBuffer()).append(completedCount).append("/").toString();
            labels[i] = (new StringBuffer()).append(labels[i]).append(frameCount).toString();
            break;

        case 6: // '\006'
            labels[0] = full ? (new StringBuffer()).append(targetCount).append("/").toString() : (new StringBuffer()).append(doneLevels).append("/").toString();
            labels[i] = (new StringBuffer()).append(labels[i]).append(targetCount).toString();
            break;

        default:
            break;
        }
        return labels;
    }

    private static int sumLevelTotal()
    {
        int i = 0;
        for(int j = 0; j < levelTotal; j++)
            i += levelCounts[j];

        return i;
    }

    private static int getButtonWidth(int i)
    {
        int j = 0;
        switch(i)
        {
        case 0: // '\0'
            if(iconImages != null && iconImages[5] != null)
                j = iconImages[5].getWidth();
            else
                j = fonts[fontIndex2].stringWidth("L.");
            break;

        case 1: // '\001'
            int k;
            if((k = getModeCode()) > 0 && iconImages != null && iconImages[k] != null)
                j = iconImages[k].getWidth();
            break;

        case 2: // '\002'
            if(iconImages != null && buttonIconIndex >= 0 && iconImages[buttonIconIndex] != null)
                j = buttonWidth2;
            break;
        }
        return j;
    }

    /**
     * "full" measures fixed samples such as "00" and "00:00" so the slot fits its widest value.
     * Case 2 returns 0 when there is no countdown and no lives.
     */
    private static int measureHint(int i, boolean singleLine, boolean full)
    {
        int j = 0;
        switch(i)
        {
        case 0: // '\0'
            String s = null;
            s = full ? "00" : (new StringBuffer()).append("").append(continueIndex + 1).toString();
            j = measureLine(s, true);
            break;

        case 1: // '\001'
            String labels[] = buildPageLabels(singleLine, full);
            j = measureLine(labels[0], true);
            break;

        case 2: // '\002'
            if(countdown > 0)
            {
                j = measureLine("00:00", true);
            } else
            {
                if(lifeCount <= 0)
                    break;
                if(singleLine)
                {
                    if(full)
                        j = measureLine((new StringBuffer()).append(lifeCount).append("/").append(lifeCount).toString(), true);
                    else
                        j = measureLine((new StringBuffer()).append(elapsedBase).append("/").append(lifeCount).toString(), true);
                } else
                {
                    j = measureLine((new StringBuffer()).append("/").append(lifeCount).toString(), true);
                }
            }
            break;
        }
        return j;
    }

    /**
     * Rates a level 0 to 3 by how far under the goal it finished. With goal 100 and hits 65,
     * (35*100)/100 = 35 > 30 gives 3. No hits, or more hits than the goal, gives 0. The early
     * return also means the goal is at least 1 whenever the division runs.
     */
    private static int getLevelRating(int i)
    {
        if(hitCounts[i] == 0 || hitCounts[i] > levelGoals[i])
            return 0;
        int j = 0;
        if((j = (levelGoals[i] - hitCounts[i]) * 100 / levelGoals[i]) > 30)
            return 3;
        if(j > 20)
            return 2;
        if(j > 10)
            return 1;
        return 0;
    }

    private static int getPageRows()
    {
        return 5;
    }

    private static int getPageCols()
    {
        return 9;
    }

    private static int getPageCapacity()
    {
        int i = getPageRows();
        int j = 0;
        for(int k = 0; k < i; k++)
            j += getPageCols();

        return j;
    }

    public static int findLastLevel(int i)
    {
        // Steps down to the nearest font that has a glyph image. Index 0 is returned even if it
        // has none.
        while(i > 0 && fonts[i].glyphImage == null) 
            i--;
        return i;
    }

    /**
     * Counts the occupied cells on one side of (i, j). When k is 1 it looks along row j, otherwise
     * down column i. "before" looks toward index 0. It starts from the number of cells on that
     * side and subtracts each empty one.
     */
    private static int findEmptyCell(int i, int j, int k, boolean before)
    {
        int l1 = 0;
        int i1 = 0;
        if(k == 1)
        {
            if(before)
            {
                l1 = i1 = i;
                for(int i2 = 0; i2 < i1; i2++)
                    if(boardTiles[j][i2] == 0)
                        l1--;

            } else
            {
                l1 = columns - i - 1;
                i1 = l1 + i;
                for(int j2 = i1; j2 > i; j2--)
                    if(boardTiles[j][j2] == 0)
                        l1--;

            }
        } else
        if(before)
        {
            l1 = i1 = j;
            for(int k2 = 0; k2 < i1; k2++)
                if(boardTiles[k2][i] == 0)
                    l1--;

        } else
        {
            l1 = rows - j - 1;
            i1 = l1 + j;
            for(int l2 = i1; l2 > j; l2--)
                if(boardTiles[l2][i] == 0)
                    l1--;

        }
        return l1;
    }

    private static int getBoardHeight()
    {
        int i = 0;
        for(int j = 0; j < currentColumn; j++)
            i += getPageCols();

        // Nine per column before currentColumn, plus extraWidth.
        i += extraWidth;
        return i;
    }

    /**
     * Formats milliseconds as "MM:SS". Hours are dropped because minutes come from the remainder
     * mod 3600. For example, 125000 gives "02:05", and 3725000 also gives "02:05". The four digits
     * are also left in blinkOffsets and blinkSizes, which must each hold at least two entries.
     */
    private static String formatTime(long l)
    {
        int i = 0;
        int k = i = (int)(l / 1000L);
        int i1 = 0;
        i = k % 60;
        k -= i;
        i1 = k % 3600;
        k = i1 / 60;
        i1 = k % 10;
        blinkOffsets[1] = i1;
        i1 = k / 10;
        blinkOffsets[0] = i1;
        i1 = i % 10;
        blinkSizes[1] = i1;
        i = i / 10;
        k = blinkSizes[0] = i;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(blinkOffsets[0]);
        stringbuffer.append(blinkOffsets[1]);
        stringbuffer.append(":");
        stringbuffer.append(blinkSizes[0]);
        stringbuffer.append(blinkSizes[1]);
        return stringbuffer.toString();
    }

    private final void startLoading()
    {
        refreshWithState();
        hasSpecial = true;
        wantsExit = false;
        saveRecord((byte)3);
        releaseResources();
    }

    public final void hideNotify()
    {
        isHidden = true;
        exitCode2 = 1;
        stopMusic();
        // An exit is pending and the game is not over. Once sound has stopped, the pending exit is
        // cleared and hasKey is set.
        if(wantsExit && !gameOver)
        {
            idleSince = 0L;
            if(!Sound.isActive())
            {
                hasKey = true;
                wantsExit = false;
            }
        }
    }

    public static final String getVersion()
    {
        return "";
    }

    public static final int getVersionCode()
    {
        return lastNumber;
    }

    private static void loadLevelGoals()
    {
        levelGoals = new int[spriteCount];
        byte data[] = BoardUtil.resources.readBytes(BoardUtil.decode(iconIds), -1);
        int l = 0;
        // each record is 25 header bytes followed by width * height cells
        for(int k = 0; k < data.length && l < spriteCount;)
        {
            int j = data[k];
            int j1 = data[k + 1];
            // Big-endian 16-bit value from bytes 4 and 5, used as the goal when the one below is
            // zero.
            int l3 = ((data[k + 4] & 0xff) << 8) + (data[k + 5] & 0xff);
            int k1;
            // Big-endian 16-bit value from bytes 6 and 7, scaled by 1000. Bytes 0x00 0x3C give
            // 60000.
            int l1 = (k1 = ((data[k + 6] & 0xff) << 8) + (data[k + 7] & 0xff)) * 1000;
            // Stops once spriteCount goals are filled. If the data runs out first, the remaining
            // goals stay 0.
            levelGoals[l++] = l1 <= 0 ? l3 : l1;
            k += 25 + j * j1;
        }

    }

    private static void clearBoard()
    {
        // Cell data is cleared before every cell is prepared again.
        cellData = null;
        for(int i = 0; i < rows; i++)
        {
            for(int j = 0; j < columns; j++)
                spawnCell(j, i);

        }

    }

    private void initScreen()
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        gridSize = screenWidth / 3;
        centerY = screenHeight >> 1;
        BoardUtil.init(this, screenWidth, screenHeight);
        fonts = BoardUtil.fonts;
    }

    private static void centerBoard()
    {
        cursorX = columns >> 1;
        cursorRow = rows >> 1;
        // An active bounce puts the cursor on the stored explosion cell instead of the centre.
        if(bounceActive)
        {
            cursorX = explosionRects[angleOffset][0];
            cursorRow = explosionRects[angleOffset][1];
        }
        cursorMode = 0;
        skipEmptyColumn();
    }

    /**
     * bounds needs at least five slots, and bounds[3] is left untouched. The x and y values are
     * fixed-point, and bounds[2] lies between one and two screen heights.
     */
    private static void computeBounds(int bounds[], int i, int j, int k, int l)
    {
        int l1 = screenHeight;
        int i1 = l1 << 1;
        bounds[4] = BoardUtil.randomRange(0, maxValue - 1);
        bounds[0] = BoardUtil.toFixed(BoardUtil.randomRange(i, i + k - 1));
        bounds[1] = BoardUtil.toFixed(BoardUtil.randomRange(j, j + l - 1));
        bounds[2] = BoardUtil.randomRange(l1, i1);
    }

    private static void computeRowHeight()
    {
        if(iconImages != null && iconImages[0] != null)
            rowHeight = iconImages[0].getHeight();
        else
            rowHeight = fonts[fontIndex].getHeight() + (gap << 1);
        listHeight = rowHeight;
    }

    private static void initCursor()
    {
        // One and a half times blinkSpacing, so 10 gives 15.
        bonusBarMax = blinkSpacing + (blinkSpacing >> 1);
        bonusBarTargetMax = bannerHeight;
        bonusBarValue = bonusBarMax;
        bonusBarState = -1;
        bonusBarTarget = bonusBarTargetMax;
        bonusFlashState = -1;
        bonusStage = 0;
        if(!bonusActive)
            bonusStage = 2;
        // Touch mode sets stage 1 whatever bonusActive is.
        if(isTouchMode)
            bonusStage = 1;
        bonusBarDelay = 0;
        bonusFlashDelay = 0;
    }

    private static void buildMessage()
    {
        if(!isSpecialState())
            return;
        int j = 0;
        if(cheatMode)
        {
            switch(dialogCurrent)
            {
            case 6: // '\006'
                j = 1;
                break;

            case 8: // '\b'
                j = 2;
                break;

            case 21: // '\025'
                j = 3;
                break;
            }
        } else
        {
            switch(dialogCurrent)
            {
            case 3: // '\003'
                j = 2;
                break;

            case 23: // '\027'
                j = 4;
                break;
            }
        }
        byte font = fontIndex2;
        int i = screenWidth;
        // Text wraps to three quarters of the width, so 240 becomes 180.
        i -= i >> 2;
        String s = messageTable[5][j];
        wrappedLines = BoardUtil.resources.wrapText(s, fonts[font], i, true);
        int k = fonts[font].getHeight();
        int l = fonts[font].lineSpacing;
        int i1 = wrappedLines.length * (k + l) - l;
        optionPadding = fonts[font].stringWidth("000");
        menuWidth = i1 + (optionPadding << 1);
    }

    /**
     * Level 0 allows 180999 ms. Levels 1 to 4 each add 90000 and later ones add 60000, so level 4
     * gets 540999 and level 5 gets 600999. spriteCount must be at least 1.
     */
    private static void initTimes()
    {
        int i = 90000;
        int j = 60000;
        bonusLevel = 5;
        levelTimesMs = new long[spriteCount];
        levelTimesMs[0] = 180999L;
        for(int k = 1; k < spriteCount; k++)
        {
            levelTimesMs[k] = levelTimesMs[k - 1];
            if(k < 5)
                levelTimesMs[k] += i;
            else
                levelTimesMs[k] += j;
        }

    }

    private static void showLevelMenu(int menuId)
    {
        loadF0Image();
        loadPuImages(false);
        loadImageGroup(5, false);
        phase2 = 5;
        int i = fonts[fontIndex2].getHeight();
        int l = screenWidth >> 1;
        int j = screenWidth - l >> 1;
        int i1 = centerY;
        String s = messageTable[0][6];
        showMessage(menuId, j, i1, l, i, s);
    }

    /**
     * loadLevel has to run first, because rows, columns and cell sizes come from it.
     */
    private static void setupLevel(int i)
    {
        loadLevel(i);
        isPuzzleSolved(true);
        backBufferWidth = columns * cellWidth;
        backBufferHeight = rows * cellHeight;
        boardX = screenWidth - backBufferWidth >> 1;
        // The board goes below a top strip of rowHeight and is centred in the space above the
        // banner. With a 320 px screen, a 240 px board, rowHeight 20 and banner 20, this gives 20
        // + 20 = 40.
        boardY = rowHeight + (screenHeight - backBufferHeight - rowHeight - bannerHeight >> 1);
        layoutPanels();
        boardCells = columns * rows >> 1;
        int j = 0;
        // Sprites are numbered row by row from 0 to rows*columns-1.
        boardSprites = new int[rows][columns];
        for(int k = 0; k < rows; k++)
        {
            for(int l = 0; l < columns; l++)
                boardSprites[k][l] = j++;

        }

        // Two entries for each pair of horizontally adjacent cells.
        explosionRects = new int[(rows * (columns - 1)) << 1][8];
    }

    private static void checkMidiFiles()
    {
        midiCount = countAudioFiles("/mm");
        soundCount = countAudioFiles("/");
        hasMusic = midiCount != 0;
        // A lone "/mm.mid" also turns sound on, even with no numbered files.
        if(BoardUtil.resources.resourceSize("/mm.mid") > 0 || soundCount != 0 || midiCount != 0)
            hasSound = true;
        else
            hasSound = false;
    }
}
