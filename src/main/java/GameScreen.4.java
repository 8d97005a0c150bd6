import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the in-game HUD, board, floating score texts and framed panels. The drawing helpers
 * restore the full-screen clip when they finish, except drawFilledPanel.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    public static int messageIndex;
    public static int fadeAlpha;       // 屏幕淡入淡出透明度
    public static boolean isLoading;
    public static boolean isRunning;
    public static int cellHeight;      // 单个格子高度
    public static int cellWidth;       // 单个格子宽度，棋盘绘制使用
    public static byte difficulty;
    public static byte fontIndex;
    public static byte fontIndex2;
    public static boolean isDirty;
    public static int lifeCount;
    public static int countdown;
    public static int gameMode;
    public static int[][] boardTiles;  // 棋盘格子
    public static int backBufferHeight;
    public static int[][] boardMask;   // 棋盘下层格子，按 score - shadowOffset 偏移绘制
    public static int rows;            // 棋盘行数
    public static int columns;         // 棋盘列数
    public static int backBufferWidth;
    public static int boardX;          // 棋盘左上角屏幕坐标 (X)
    // 以下五个字段是 effects[] 每一项中各数据所在的下标
    public static byte fxFrameField;
    public static byte fxTimerField;
    public static byte activeIndex;
    public static byte phase;
    public static byte menuState;
    public static int[] columnWidths;
    public static int shadowOffset;
    public static int score;
    public static int scrollStep;
    public static boolean inIntro;
    public static boolean bounceActive;
    public static boolean inPause;
    public static boolean inLoading;
    public static boolean bonusAllowed;
    public static int[][] cellData;
    public static Image[] bigFrameImages;
    public static Image[][] animFrames;
    public static int cooldownTicks;
    public static int cellBase;
    public static int angleOffset;
    public static int bounceX;
    public static int spawnTimer;
    public static int focusCol;
    public static int[] busyFlags;
    public static Image backgroundImage;
    public static int charSpacing;
    public static int charSpacing2;
    public static Image bgImage;
    private static byte[][] indexTable = {
      {0, 0, 5, 0, 15, 3, 7, 9, 10}, {2, 2, 0, 1, 1, 2}, {1, 13, 1, 0}, {1, 6, 1, 0},
      {1, 10, 1, 0}, {1, 10, 1, 0}, {0, 8, 2, 0, 4, 11}, {3, 7, 13, 1},
      {0, 9, 2, 0, 5, 11}, {3, 8, 6, 1}, {3, 9, 8, 1}, {3, 11, 0, 1},
      {3, 12, 0, 1}, {0, 7, 3, 0, 1, 18, 12}, {1, 9, 1, 0}, {1, 5, 1, 0},
      {0, 0, 0, 0}, {0, 0, 0, 0}, {2, 2, 0, 1, 3, 4}, {0, 0, 0, 0},
      {0, 0, 0, 0}, {0, 0, 0, 0},
    };
    public static String[] wrappedLines;
    public static int continueIndex;
    public static Image[] curImages;
    public static TextFont[] fonts;    // 字体数组
    public static Image backgroundImage3;
    public static int rowSpacing;
    public static boolean bonusActive;
    private static int screenHeight;   // 屏幕高度
    public static int elapsedBase;
    public static long elapsedTime;
    public static int[][] explosionRects;
    public static int healthMax;
    public static int healthLevel;
    public static int rowHeight;
    public static int gap;
    public static int listHeight;
    public static int menuWidth;
    public static boolean hardMode;
    public static Image[] bonusImages;
    public static int rowGap;
    public static int cellSize;
    public static Image[] arrowImages2;
    public static Image background2;
    public static byte effectType;
    public static int[][] effects;     // 浮动文字特效，每项按上面的下标字段取值
    public static int lastCell;
    public static Image overlayImage;
    public static Image dialogBg;
    public static Image[] highlightImages;
    public static Image[] iconImages;
    public static int tileSize;
    public static int iconWidth;
    public static int nextState;
    public static int headerHeight;
    public static short[] spriteHeights;
    public static short[] spriteWidths;
    public static Image[] spriteCache;
    public static String[][] messageTable;
    public static Image[][] effectFrames;
    public static int healthCurrent;
    private static int screenWidth;    // 屏幕宽度
    private static int centerX;        // 屏幕中心 X

    private static void drawCounter(Graphics g, int x, int y, int margin, boolean reverse, int anchor) {
        // With reverse the counter is a single line; otherwise it is two lines, and the second
        // starts empty so appending the life count yields text rather than "null".
        String[] rows = new String[reverse ? 1 : 2];
        if (!reverse) rows[1] = "";
        int infoW = measureHint(2, reverse, false);
        int iconW = getButtonWidth(2);
        if (countdown > 0) rows[0] = formatTime(elapsedTime);
        else if (lifeCount > 0) {
            // Example: elapsedBase 3 and lifeCount 5 give "3/5" on one line with reverse, or "3/"
            // above "5" without it.
            rows[0] = elapsedBase + "/";
            rows[reverse ? 0 : 1] = rows[reverse ? 0 : 1] + lifeCount;
        }
        int w = iconW + margin + infoW;
        // The anchor is applied by hand because the icon and the text are drawn separately. RIGHT
        // moves x back by the whole width and HCENTER by half of it.
        if ((anchor & Graphics.RIGHT) > 0) x -= w;
        if ((anchor & Graphics.HCENTER) > 0) x -= w >> 1;
        if (iconW > 0) {
            // A highlight frame replaces the normal icon only while a countdown runs and
            // spawnTimer is a valid, loaded frame below scrollStep.
            if (countdown > 0 && highlightImages != null && spawnTimer < scrollStep && highlightImages[spawnTimer] != null) {
                g.drawImage(highlightImages[spawnTimer], x + (iconW >> 1), y, Graphics.HCENTER | Graphics.VCENTER);
            } else g.drawImage(iconImages[nextState], x + (iconW >> 1), y, Graphics.HCENTER | Graphics.VCENTER);
            if (!bonusActive) x += iconW + margin;
            else y += iconImages[nextState].getHeight() + getLineHeight() >> 1;
        }
        for (int i = 0; i < rows.length; i++) {
            // When nextState is 1 no text is drawn and y does not advance.
            if (nextState != 1) {
                fonts[fontIndex2].drawString(g, rows[i], x, y, Graphics.LEFT | Graphics.VCENTER);
                y += getLineHeight();
            }
        }
    }


    private static void drawStatusBlock(Graphics g, int x, int y, int margin, boolean reverse) {
        // Blinks during a cooldown: the block is hidden whenever the masked tick is in the upper
        // half of the cellBase range. With cellBase 7 it is hidden on ticks whose low bits are 4
        // to 7.
        if (cooldownTicks > 0 && (cooldownTicks & cellBase) > cellBase >> 1) return;
        String[] rows = buildPageLabels(reverse, false);
        int icon = getModeCode();
        measureHint(1, reverse, false);
        int iconW = getButtonWidth(1);
        if (icon > 0 && iconImages != null && iconImages[icon] != null) {
            g.drawImage(iconImages[icon], x, y, Graphics.LEFT | Graphics.VCENTER);
            if (!bonusActive) x += iconW + margin;
            else y += iconImages[icon].getHeight() + getLineHeight() >> 1;
        }
        for (int i = 0; i < rows.length; i++) {
            fonts[fontIndex2].drawString(g, rows[i], x, y, Graphics.LEFT | Graphics.VCENTER);
            y += getLineHeight();
        }
    }


    private static void drawHealthBar(Graphics g, int y, boolean fill) {
        int w = healthMax, fw = healthCurrent;
        int x = (screenWidth - w) >> 1;
        int originX = x;
        int fh = fonts[fontIndex2].getHeight();
        // Frame set 0 draws the empty track; a filled bar uses the set chosen by healthLevel.
        int idx = !fill ? 0 : healthLevel;
        if (effectFrames != null) {
            // Each frame set is left cap [0], repeating middle [1] and right cap [2]. The caps are
            // centred on the bar's two ends.
            int h = effectFrames[idx][0].getHeight();
            y -= (h >> 1);
            int segW = effectFrames[idx][0].getWidth();
            // Middle tiles start half a segment in. Example: w 100 and segW 10 put tiles at x+5,
            // x+15 and so on, clipped to 90 pixels when empty. A fill clips them to fw - 5, or to
            // the full span when less than half a segment remains unfilled.
            int drawW = fill && w - fw >= segW >> 1 ? fw - (segW >> 1) : w - segW;
            g.setClip((x + (segW >> 1)), y - (h >> 1), drawW, h);
            for (x += segW >> 1; x < originX + w; x += segW)
                g.drawImage(effectFrames[idx][1], x, y, Graphics.LEFT | Graphics.VCENTER);
            x = originX;
            // The empty track widens the clip by half a segment on each side so both caps show
            // whole. A fill clips at x + fw, so the right cap appears only near full health.
            if (!fill) g.setClip(x - (segW >> 1), y - (h >> 1), w + segW, h);
            else g.setClip(x, y - (h >> 1), fill ? fw : w, h);
            g.drawImage(effectFrames[idx][0], x, y, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(effectFrames[idx][2], x + w, y, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            y -= (fh >> 1);
            // Without frame images the bar falls back to a plain green fill over a black track.
            g.setColor((fill ? 0xff00 : 0x0));
            g.setClip(originX, y - (fh >> 1), fill ? fw : w, fh);
            g.fillRect(originX, y - (fh >> 1), fill ? fw : w, fh);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawHud(Graphics g) {
        if (backgroundImage3 == null && !bonusActive) {
            g.setColor(0x4883B5);
            g.fillRect(0, 0, screenWidth, rowHeight);
        }
        int row = rowHeight >> 1;
        int y = row - listHeight, x = gap;
        int step = fonts[fontIndex2].stringWidth("0") >> 1;
        int statusW = getButtonWidth(1) + step + measureHint(1, bonusAllowed, true);
        int infoW = getButtonWidth(0) + step + measureHint(0, bonusAllowed, false);
        int scoreW = getButtonWidth(2) + step + measureHint(2, bonusAllowed, true);
        // advance is the width left after both margins and the three blocks. When the middle block
        // has width, the space is split into two gaps, hence the halving.
        int advance = screenWidth - ((x << 1) + statusW + infoW + scoreW);
        if (infoW > 0) advance >>= 1;
        // In bonus layout the three blocks stack vertically down the left side instead of sharing
        // one row.
        if (bonusActive) {
            int centerY = rowSpacing + (tileSize >> 1);
            drawLevelCounter(g, x, centerY, step, Graphics.LEFT | Graphics.VCENTER);
            centerY += tileSize + getLineHeight() + rowSpacing;
            drawStatusBlock(g, x, centerY, step, bonusAllowed);
            centerY += tileSize + getLineHeight() + rowSpacing;
            if (!bonusAllowed) centerY += getLineHeight();
            drawCounter(g, x, centerY, step, bonusAllowed, Graphics.LEFT | Graphics.VCENTER);
            return;
        }
        drawStatusBlock(g, x, y, step, bonusAllowed);
        int levelX = centerX;
        // If the centred level counter would overlap the status block, it is pushed right of it by
        // one step.
        if (centerX - (x + statusW + (infoW >> 1)) < step) levelX = x + statusW + (infoW >> 1) + step;
        // The level counter is skipped entirely when the row has less than one step of spare
        // width.
        if (advance >= step) drawLevelCounter(g, levelX, y, step, Graphics.VCENTER | Graphics.HCENTER);
        drawCounter(g, screenWidth - gap, y, step, bonusAllowed, Graphics.RIGHT | Graphics.VCENTER);
    }

    private static void drawTextBlock(Graphics g, int y) {
        if (wrappedLines == null) return;
        int idx = findLastLevel((int) fontIndex2);
        int fh = fonts[idx].getHeight(), lineH = fonts[idx].lineSpacing;
        drawFrameBorder(g, 0, y, screenWidth, menuWidth);
        // Starting at -lineH leaves no spacing after the last line. Example: 3 lines, fh 10 and
        // lineH 2 give totalH 34.
        int totalH = -lineH;
        for (int i = 0; i < wrappedLines.length; i++) totalH += fh + lineH;
        y += menuWidth >> 1;
        y -= totalH >> 1;
        // Lines are drawn VCENTER, so the first baseline sits half a line below the block's top
        // edge.
        y += fh >> 1;
        for (int i = 0; i < wrappedLines.length; i++) {
            fonts[idx].drawString(g, wrappedLines[i], centerX, y, Graphics.HCENTER | Graphics.VCENTER);
            y += fh + lineH;
        }
    }

    private static void drawBonusTile(Graphics g, int idx, int x, int y, boolean flip) {
        if (bonusImages == null) return;
        switch (idx) {
            case 3:
                // Tile indices are remapped to sheet rows: 3 is shifted by indexTable[1][2], and 4
                // and 5 become 5 and 6.
                idx += indexTable[1][2];
                break;
            case 4:
            case 5:
                idx++;
                break;
        }
        int dx = x + (0 - (cellSize >> 1)), dy = y + (0 - (rowGap >> 1));
        int dh = 0;
        // The sheet is a vertical strip of rowGap-tall frames; dh is idx * rowGap. The clip shows
        // only that frame.
        for (int i = 0; i < idx; i++) dh += rowGap;
        int id = 0;
        // Sheet 1 is used only when flip is requested, busyFlags[0] is positive and that sheet
        // exists; otherwise sheet 0 is used.
        if (flip && busyFlags[0] > 0 && bonusImages[1] != null) id = 1;
        g.setClip(dx, dy, cellSize, rowGap);
        if (bonusImages[id] != null) g.drawImage(bonusImages[id], dx, dy - dh, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static boolean drawStatusIcons(Graphics g, int x, int y, int offset) {
        // Returns true whenever inIntro is set, even when no icon images are loaded.
        if (!inIntro) return false;
        if (iconImages != null) {
            int icon1 = 0, icon2 = 0;
            // Unlisted game modes use icon 0.
            switch (gameMode) {
                case 2:
                    icon1 = 4;
                    break;
                case 3:
                    icon1 = 8;
                    break;
                case 5:
                    icon1 = 2;
                    break;
                case 6:
                    icon1 = 6;
                    break;
            }
            if (iconImages[icon1] != null) g.drawImage(iconImages[icon1], x + (0 - (iconWidth >> 1)) - offset, y, Graphics.HCENTER | Graphics.VCENTER);
            if (countdown > 0) icon2 = 0;
            else if (lifeCount > 0) icon2 = 7;
            if (iconImages[icon2] != null) g.drawImage(iconImages[icon2], x + (0 + (iconWidth >> 1)) + offset, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        return true;
    }

    private static void drawBoard(Graphics g, int x, int y) {
        g.setClip(x, y, backBufferWidth, backBufferHeight);
        for (int row = 0, sy = y; row < rows; row++, sy += cellHeight) {
            for (int col = 0, sx = x; col < columns; col++, sx += cellWidth) {
                // The mask layer is drawn first so tiles cover it, raised by shadowOffset. Both
                // layers move down by score while score is positive.
                if (score > 0 && boardMask != null && row < boardMask.length)
                    drawCellImage(g, boardMask[row][col], sx, sy + (score - shadowOffset));
                drawCellImage(g, boardTiles[row][col], sx, sy + score);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawCellImage(Graphics g, int type, int x, int y) {
        // Type 0 is an empty cell and draws nothing.
        if (type == 0) return;
        int halfW = cellWidth >> 1, halfH = cellHeight >> 1;
        if (bigFrameImages[type] != null) {
            g.drawImage(bigFrameImages[type], x + halfW, y + halfH, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // Without an image the cell falls back to a colour block inset by one pixel. Type 1 is
        // dark and all other types are light.
        g.setColor(type == 1 ? 0x8c431d : 0xffffcd);
        g.fillRect(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
    }

    private static void drawSprite(Graphics g, Image img, int[] region, int maxCount, int x, int y, int anchor) {
        if (img == null || region == null) return;
        int oldX = g.getClipX(), oldY = g.getClipY(), oldW = g.getClipWidth(), oldH = g.getClipHeight();
        // region holds frame width, frame height, columns and rows of the sheet. maxCount selects
        // the frame in row-major order.
        int rw = region[0], rh = region[1], cols = region[2], rows = region[3];
        if ((anchor & Graphics.RIGHT) > 0) x -= rw;
        if ((anchor & Graphics.HCENTER) > 0) x -= rw >> 1;
        if ((anchor & Graphics.BOTTOM) > 0) y -= rh;
        if ((anchor & Graphics.VCENTER) > 0) y -= rh >> 1;
        int drawX = 0, drawY = 0, count = 0;
        boolean done = false;
        // Example: 4 columns and maxCount 6 stop at drawX 2*rw and drawY rh, the third frame of
        // the second row.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (count >= maxCount) {
                    done = true;
                    break;
                }
                drawX += rw;
                count++;
            }
            if (done) break;
            drawX = 0;
            drawY += rh;
        }
        if (setClipRect(g, x, y, rw, rh, oldX, oldY, oldW, oldH)) g.drawImage(img, x - drawX, y - drawY, Graphics.LEFT | Graphics.TOP);
        // The caller's clip is restored even when setClipRect declines to draw.
        g.setClip(oldX, oldY, oldW, oldH);
    }

    public static void drawBackdrop(Graphics g, boolean showArrow) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x252a31);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (background2 != null) {
            // The fade advances 5 per call, and only while background2 is loaded. From 255 it
            // reaches 0 after 51 frames.
            if (fadeAlpha > 0) {
                fadeAlpha -= 5;
                if (fadeAlpha < 0) fadeAlpha = 0;
            }
            g.drawImage(background2, 0, 0, Graphics.LEFT | Graphics.TOP);
            if (showArrow && arrowImages2 != null && arrowImages2[0] != null)
                g.drawImage(arrowImages2[0], centerX, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
            // The overlay is skipped at 0 and would be skipped at full opacity.
            if (fadeAlpha > 0 && fadeAlpha < 255) BaseCanvas.drawFade(g, 0, 0, screenWidth, screenHeight, 0x252a31, fadeAlpha);
        }
    }

    private static void drawFloatingTexts(Graphics g) {
        if (effects == null) return;
        g.setClip(0, 0, screenWidth, screenHeight);
        // The list is walked backwards so lower-index effects are painted on top.
        for (int i = effects.length - 1; i >= 0; --i) {
            if (effects[i][activeIndex] != 0) {
                // A multiplier above 1 draws bgImage plus "Nx", clamped horizontally so the whole
                // group stays inside the board.
                if (effects[i][fxFrameField] > 1 && bgImage != null) {
                    int px = effects[i][phase];
                    String text = effects[i][fxFrameField] + "x";
                    int iw = bgImage.getWidth(), tw = measureText(text);
                    // The addition binds first: this is the average of the two spacings.
                    int gap = charSpacing + charSpacing2 >> 1;
                    int total = iw + gap + tw;
                    if (px - (total >> 1) < boardX) px = boardX + (total >> 1);
                    if (px + (total >> 1) > boardX + backBufferWidth) px = boardX + backBufferWidth - (total >> 1);
                    int ix = px - (total >> 1);
                    g.drawImage(bgImage, ix, effects[i][menuState] - effectType + effects[i][fxTimerField], Graphics.LEFT | Graphics.VCENTER);
                    drawDigits(g, text, ix + (iw + gap), effects[i][menuState] - effectType + effects[i][fxTimerField], Graphics.LEFT | Graphics.VCENTER);
                } else {
                    // Positive values get a "+"; negatives already carry their sign.
                    String text = effects[i][activeIndex] > 0 ? "+" + effects[i][activeIndex] : "" + effects[i][activeIndex];
                    if (backgroundImage != null)
                        drawDigits(g, text, effects[i][phase], effects[i][menuState] - effectType + effects[i][fxTimerField], Graphics.HCENTER | Graphics.VCENTER);
                    else
                        fonts[fontIndex2].drawString(g, text, effects[i][phase], effects[i][menuState] - effectType + effects[i][fxTimerField], Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    private static void drawBonusCell(Graphics g, boolean flash) {
        if (!bounceActive) return;
        if (hardMode || inLoading || inIntro) return;
        int[] cell = explosionRects[angleOffset];
        int imgIndex;
        int w = cellWidth, h = cellHeight;
        int x = cell[4] + (cellWidth >> 1), y = cell[5] + (cellHeight >> 1);
        // Equal x coordinates mean the pair is vertical: image 8, double height, moving along y.
        // Otherwise image 7, double width, moving along x.
        if (cell[4] - cell[6] == 0) {
            imgIndex = 8;
            y = cell[7] + bounceX;
            h += cellHeight;
        } else {
            imgIndex = 7;
            x = cell[6] + bounceX;
            w += cellWidth;
        }
        if (curImages != null && curImages[imgIndex] != null) {
            if (flash) {
                // Flash alpha follows the bounce. bounceX -3 gives 80, and 8 gives 256, clamped to
                // 255.
                int alpha = 128 + bounceX * 16;
                if (alpha < 0) alpha = 0;
                if (alpha > 0xff) alpha = 0xff;
                fillArea(g, cell[4], cell[5], w, h, 0xffffff, alpha);
            } else if (curImages != null && curImages[imgIndex] != null) g.drawImage(curImages[imgIndex], x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else bounceActive = false;
    }

    private static void drawTileMarkers(Graphics g, int x, int y, int offset, boolean drawAllMarkers) {
        if (!inPause) return;
        boolean praise = false, drawCarrot = false, drawPotato = false, drawRedMark = false, drawBlackMark = false, drawSpecial = false;
        int imgIndex = 0;
        switch (messageIndex) {
        case 0:
            imgIndex = 10;
            drawSpecial = true;
            break;
        case 1:
            drawCarrot = true;
            break;
        case 2:
            drawPotato = true;
            break;
        case 3:
            imgIndex = 7;
            break;
        case 4:
            drawRedMark = true;
            break;
        case 5:
            imgIndex = 8;
            break;
        case 6:
            imgIndex = 9;
            break;
        case 7:
            imgIndex = 11;
            break;
        case 8:
            imgIndex = 12;
            drawBlackMark = true;
            break;
        case 9:
            praise = true;
            break;
        }
        if (praise) {
            if (bigFrameImages != null && bigFrameImages[3] != null && bigFrameImages[4] != null) {
                g.drawImage(bigFrameImages[3], x - (cellWidth >> 1) - offset, y, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(bigFrameImages[4], x + (cellWidth >> 1) + offset, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (drawCarrot) {
            // With drawAllMarkers one marker is centred at x. Otherwise a three-cell sample row is
            // drawn across x - cellWidth, x and x + cellWidth.
            if (drawAllMarkers) drawSpriteCell(g, cellData[lastCell], x, y);
            else {
                int cid = cellData[lastCell][0];
                drawTileFrame(g, cid, 0, x - cellWidth, y);
                drawTileFrame(g, cid, 0, x, y);
                drawSpriteCell(g, cellData[lastCell], x + cellWidth, y);
            }
        } else if (drawRedMark) {
            if (curImages[4] != null) g.drawImage(curImages[4], x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else if (drawPotato) {
            if (iconImages != null && iconImages[6] != null) g.drawImage(iconImages[6], x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            if (drawAllMarkers && animFrames != null && animFrames[imgIndex] != null && animFrames[imgIndex][0] != null)
                g.drawImage(animFrames[imgIndex][0], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The extra sample rows for messageIndex 0 and 8 appear only in the three-cell form.
        if (!drawAllMarkers) {
            if (drawBlackMark) {
                drawTileFrame(g, 1, 0, x - cellWidth, y);
                drawTileFrame(g, 1, 0, x, y);
                if (animFrames != null && animFrames[imgIndex] != null && animFrames[imgIndex][0] != null)
                    g.drawImage(animFrames[imgIndex][0], x + cellWidth, y, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (drawSpecial) {
                drawTileFrame(g, 1, 0, x - (cellWidth >> 1), y);
                if (animFrames != null && animFrames[imgIndex] != null && animFrames[imgIndex][0] != null)
                    g.drawImage(animFrames[imgIndex][0], x + (cellWidth >> 1), y, Graphics.HCENTER | Graphics.VCENTER);
                if (curImages != null && curImages[7] != null)
                    g.drawImage(curImages[7], x + bounceX, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    private static void drawLevelLabel(Graphics g, int x, int y, int anchor, boolean bottomBar) {
        int textIndex = findLastLevel((int) fontIndex), fh = fonts[textIndex].getHeight() << 1;
        // The bar height defaults to twice the font height unless headerHeight overrides it.
        if (headerHeight > 0) fh = headerHeight;
        if ((anchor & Graphics.TOP) > 0) y += fh >> 1;
        if ((anchor & Graphics.BOTTOM) > 0) y -= fh >> 1;
        // Nothing is drawn if the bar would start above the top of the screen.
        if (y - (0 + (fh >> 1)) < 0) return;
        if (bottomBar) drawSelector(g, screenWidth >> 1, y, screenWidth, fh, true);
        // The number shown is continueIndex + 1.
        fonts[textIndex].drawString(g, messageTable[0][4] + " " + (continueIndex + 1), x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void drawFilledPanel(Graphics g, int x, int y, int w, int h, int color) {
        // The clip is left set to this panel on return; callers must reset it.
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (overlayImage != null) g.drawImage(overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        drawFooterImage(g, centerX, 0, Graphics.TOP | Graphics.HCENTER);
    }

    private static void drawFooterImage(Graphics g, int x, int baseY, int anchor) {
        if (dialogBg != null) g.drawImage(dialogBg, x, baseY - BoardUtil.toPixels(focusCol), anchor);
    }

    public static void drawFrameBorder(Graphics g, int x, int y, int w, int h) {
        if (spriteCache != null && spriteCache[6] != null && spriteCache[7] != null) {
            int sw = spriteWidths[40], sh = spriteHeights[40];
            // This is a nine-part frame: 40, 42, 45 and 47 are corners, 41 and 46 the top and
            // bottom edges, 43 and 44 the sides, and 39 the fill. Height is raised to at least two
            // corners.
            if (h < sh << 1) h = sh << 1;
            g.setClip(x, y, w, h);
            drawSprite(g, 40, x, y);
            drawSprite(g, 42, (x + w - sw), y);
            drawSprite(g, 45, x, (y + h - sh));
            drawSprite(g, 47, (x + w - sw), (y + h - sh));
            // Each region is clipped separately so partial edge and fill tiles never draw over the
            // corners.
            g.setClip(x + sw, y, w - (sw << 1), h);
            for (int px = x + sw; px < x + w - sw; px += sw) {
                drawSprite(g, 41, px, y);
                drawSprite(g, 46, px, (y + h - sh));
            }
            g.setClip(x, y + sh, w, h - (sh << 1));
            for (int py = y + sh; py < y + h - sh; py += sh) {
                drawSprite(g, 43, x, py);
                drawSprite(g, 44, (x + w - sw), py);
            }
            g.setClip(x + sw, y + sh, w - (sw << 1), h - (sh << 1));
            for (int py = y + sh; py < y + h - sh; py += sh) {
                for (int px = x + sw; px < x + w - sw; px += sw)
                    drawSprite(g, 39, px, py);
            }
        } else {
            g.setColor(0x4883B5);
            g.fillRect(x, y, w, h);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

}
