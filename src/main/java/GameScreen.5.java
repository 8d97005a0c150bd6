import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas drawing code; all state lives in static fields, so each draw method reads and
 * changes shared state rather than per-instance values.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
	public static int cargHeight;
	public static int scream;
	public static boolean isLoading2;
	public static boolean optionFlag;
	public static byte fontIndex0;
	public static byte fontIndex1;
	public static byte fontIndex2;
	public static int auxValue;
	public static int lifeCount;
	public static int countdown;
	public static int gameMode;
	public static int[][] auxTable;
	public static int gfxOffsetX;
	public static int gfxOffsetY;
	public static int auxCount;
	public static final int[] primaryTable = {};
	public static final int[] secondaryTable = {};
	public static int slotsRemainingCount;
	public static boolean scrolling;
	public static boolean inTitle;
	public static boolean gameOver;
	public static boolean pageIndicatorVisible;
	public static boolean isLoading;
	public static boolean groupEnabled;
	public static Image[][] enemyFrames;
	public static Image[][] bombFrames;
	public static int blinkCounter;
	public static int blinkPeriod;
	public static int bonusCount;
	public static int messageTimer;
	public static int arrowAnimTimer;
	public static int animFrame2;
	public static int animTick2;
	public static int[] busyFlags;
	public static int cufruHeight;
	public static Image backgroundImage2;
	public static int charWidth;
	public static int cursorMode;
	public static TextFont[] fonts;
	private static int screenHeight;
	public static int completedCount;
	public static int elapsedBase;
	public static long elapsedTime;
	public static int gap;
	public static int bonusBarValue;
	public static int nextAction;
	public static Image[] bonusImages;
	public static int levelTotal;
	public static String[] messageLines;
	public static int[] leftArrowTable;
	public static int arrowX;
	public static int[] RightarrowTable;
	public static int slotCount;
	public static Image[] arrowImages;
	public static Image background2;
	public static byte phase2;
	public static Image[] iconImages;
	public static int iconWidth;
	public static Image[] headerImages;
	public static int[][] slotData;
	public static Image[] slotImages;
	public static int padding;
	public static int panelHeight;
	public static int lineHeight;
	public static int inset;
	public static int panelWidth;
	public static int highlightX;
	public static int highlightY;
	public static int hitPadding;
	public static int hitHeight;
	public static int hitWidth;
	public static int[][] cellXs;
	public static int[][] cellYs;
	public static int currentColumn;
	public static int indicatorHeight;
	public static Image[] pageDotImages;
	public static int dotSpacing;
	public static int indicatorY;
	public static int clipHeight;
	public static int clipWidth;
	public static int clipX;
	public static int clipY;
	public static int animFrames3;
	public static Image animImage;
	public static int animHeight;
	public static int animWidth;
	public static Image[] guideImages;
	public static int minLabelHeight;
	public static int heartSpacing;
	public static int lastTappedCol;
	public static int scoreValue;
	public static int totalValue;
	public static int scrollDirection;
	public static int pageWidth;
	public static int scrollRemaining;
	public static int ammo;
	public static int lifeHeight;
	public static Image lifeImage;
	public static int lifeWidth;
	public static Image buttonImage;
	public static Image buttonPressedImage;
	public static int bannerHeight;
	public static int buttonMargin;
	public static int blinkSpacing;
	public static int animFlags2;
	public static int animFlags;
	public static int imageSelector;
	public static short[] spriteHeights;
	public static short[] spriteWidths;
	public static short[] spriteWidths2;
	public static short[] spriteHeights2;
	public static Image[] frameImages;
	public static int leftArrowAnimTimer;
	public static int rightArrowAnimTimer;
	public static byte[] frameIndices;
	public static short[] spriteX;
	public static short[] spriteY;
	public static String[][] labelTable;
	public static boolean hasNewAction;
	private static int screenWidth;
	private static int screenCenterX;
	public static int pointerX;
	public static int pressX;

	private static void drawMenu2(Graphics g) {
		if (messageTimer < 0) {
			return;
		}

		byte fontIndex = fontIndex0;
		int fontHeight;
		int halfHeight;
		// Height is half a line of top padding plus one line and a half-line gap per message line.
		// Example: fontHeight 12 with 3 lines gives 6 + 3*18 = 60.
		int totalHeight = halfHeight = (fontHeight = fonts[fontIndex].getHeight()) >> 1;
		int lineCount = messageLines.length;

		for (int i = 0; i < lineCount; ++i) {
			totalHeight += fontHeight + halfHeight;
		}

		int top = (screenHeight >> 1) - (totalHeight >> 1);
		fillArea(g, 0, top, screenWidth, totalHeight, 0, 192);
		// The backdrop appears at once, but the text waits until messageTimer passes 5. Once it
		// passes 20 the timer drops back to 0.
		if (messageTimer > 5) {
			int y = top + (halfHeight + (fontHeight >> 1));

			for (int i = 0; i < lineCount; ++i) {
				fonts[fontIndex].drawString(g, messageLines[i], screenWidth >> 1, y, 3);
				y += fontHeight + halfHeight;
			}
		}

		if (messageTimer > 20) {
			messageTimer = 0;
		}

		return;
	}

	public static void drawScene(Graphics g, int x, int y, int width) {
		if (arrowImages == null) {
			return;
		}

		int offset = 0;
		if (arrowImages[1] != null) {
			int timer = leftArrowAnimTimer;
			// Anchor 6 (LEFT|VCENTER) is used right of the span and 10 (RIGHT|VCENTER) left of it,
			// so both arrows point away from it.
			drawSprite(g, arrowImages[1], leftArrowTable, timer, x + (width >> 1), y, 6);
			drawSprite(g, arrowImages[1], leftArrowTable, timer, x - (width >> 1), y, 10);
			// The second arrow pair is pushed out by arrowX only when the first pair was drawn.
			offset += arrowX;
		}

		if (arrowImages[2] != null) {
			int timer = rightArrowAnimTimer;
			drawSprite(g, arrowImages[2], RightarrowTable, timer, x + (width >> 1) + offset, y, 6);
			drawSprite(g, arrowImages[2], RightarrowTable, timer, x - (width >> 1) - offset, y, 10);
		}

		return;
	}

	public static boolean drawSelector(Graphics g, int x, int y, int w, int h,
			boolean sel) {
		// Halving drops odd pixels. For example, w = 7 gives a fill 6 wide.
		int x0 = x - (w >> 1);
		int x1 = x + (w >> 1);
		int y0 = y - (h >> 1);
		int y1 = y + (h >> 1);
		int c0 = sel ? 15705682 : 13071411;
		int imageIndex = sel ? 1 : 0;
		if (headerImages != null && headerImages[imageIndex] != null) {
			// Anchor 3 is HCENTER|VCENTER, so the image is centred on x, y like the fallback
			// rectangle.
			g.drawImage(headerImages[imageIndex], x, y, 3);
		} else {
			g.setColor(c0);
			g.fillRect(x0, y0, x1 - x0, y1 - y0);
		}

		// The result is always true.
		return true;
	}

	private static void drawSpriteCell(Graphics g, int[] values, int x, int y) {
		// A slot is drawn only when both values[0] and values[19] are non-zero. values[0] picks
		// the bomb image set and values[18] the frame within it.
		if ((values[19] == 0) || (values[0] == 0)) {
			return;
		}

		if ((!(bombFrames == null))
				&& (!(bombFrames[values[0]] == null))
				&& (!(bombFrames[values[0]][values[18]] == null))) {
			g.drawImage(bombFrames[values[0]][values[18]], x, y, 3);

			// The enemy overlay is only drawn while bonusCount is positive.
			if ((bonusCount > 0) && (!(enemyFrames == null))
					&& (!(enemyFrames[values[18]] == null))
					&& (!(enemyFrames[values[18]][imageSelector] == null))) {

				g.drawImage(enemyFrames[values[18]][imageSelector], x,
						y, 3);
			}
		}
		return;
	}

	private static void drawSlots(Graphics g) {
		if (slotsRemainingCount == 0) {
			return;
		}

		for (int i = 0; i < slotCount; i++) {
			int[] values = slotData[i];
			if (values[0] == 0) {
				continue;
			}

			int col = values[1];
			int row = values[2];
			int gfxX = gfxOffsetX + col * scream;
			int gfxY = gfxOffsetY + row * cargHeight;
			int width = scream;
			int height = cargHeight;

			// Extend backwards by the smaller of values[4] and values[5]
			int growTurns = values[4] < values[5] ? values[4] : values[5];

			if (growTurns > 0) {
				for (int j = 0; j < growTurns; j++) {
					// values[3] == 1 lays the slot out horizontally, in columns of scream. Any
					// other value lays it out vertically, in rows of cargHeight.
					if (values[3] == 1) {
						gfxX -= scream;
						width += scream;
					} else {
						gfxY -= cargHeight;
						height += cargHeight;
					}
				}
			}

			// Extend forwards by the smaller of values[4] and values[6]
			int extTurns = values[4] < values[6] ? values[4] : values[6];
			if (extTurns > 0) {
				for (int j = 0; j < extTurns; j++) {
					if (values[3] == 1) {
						width += scream;
					} else {
						height += cargHeight;
					}
				}
			}

			if ((slotImages == null) || (slotImages[values[3]] == null)) {
				g.setColor(0xFFFFFF);
				g.fillRect(gfxX, gfxY, width, height);
				continue;
			}

			// Tile the image over the whole area
			int imgWidth = slotImages[values[3]].getWidth();
			int imgHeight = slotImages[values[3]].getHeight();

			g.setClip(gfxX, gfxY, width, height);
			// The anchors are LEFT|VCENTER (6) for horizontal slots and HCENTER|TOP (17) for
			// vertical ones. The matching half-cell shift below centres each tile across the slot.
			int alignment = values[3] == 1 ? 6 : 17;

			int initGfxX = gfxX;
			int initGfxY = gfxY;
			if (values[3] == 1) {
				initGfxY += (cargHeight >> 1);
			} else {
				initGfxX += (scream >> 1);
			}

			// Each pass uses up one image length along the slot's axis. The clip trims the last
			// tile, and the loop only ends if the image dimension on that axis is positive.
			while ((width > 0) && (height > 0)) {
				g.drawImage(slotImages[values[3]], initGfxX, initGfxY,
						alignment);
				if (values[3] == 1) {
					initGfxX += imgWidth;
					width -= imgWidth;
				} else {
					initGfxY += imgHeight;
					height -= imgHeight;
				}
			}

			// The clip is reset to the full screen, not to whatever was set before this loop.
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		return;
	}

	private static void drawPanel(Graphics g) {
		if (inTitle || gameOver == false) {
			return;
		}

		// Any tap anywhere on screen while the panel shows requests action 53.
		if (isTapIn(0, 0, screenWidth, screenHeight)) {
			hasNewAction = true;
			nextAction = 53;
		}

		// Subtraction binds tighter than the shift, so this is (screenWidth - panelWidth) / 2,
		// which centres the panel.
		int hW = screenWidth - panelWidth >> 1;
		int hH = screenHeight - panelHeight >> 1;
		int sX = hW + highlightX;
		int sY = hH + highlightY;

		g.setClip(0, 0, screenWidth, screenHeight);

		if (isLoading) {
			fillArea(g, 0, 0, screenWidth, screenHeight, 0, 128);
		}

		drawFrameBorder(g, sX, sY, panelWidth, panelHeight);
		sY += inset + (lineHeight >> 1);

		drawLevelLabel(g, sX + (panelWidth >> 1), sY, 3, false);
		sY += (lineHeight >> 1) + padding;

		sY = drawIconRow(g, sX + (panelWidth >> 1), sY) + (lineHeight >> 1);
		// Mode 5 has no completed-count row.
		if (gameMode != 5) {
			if ((iconImages != null) && (iconImages[2] != null)) {
				g.drawImage(iconImages[2], sX + inset + padding
						+ (iconWidth >> 1), sY, 3);
			}

			fonts[fontIndex2]
					.drawString(g, "" + completedCount, sX + panelWidth - padding - inset,
							sY, 10);
			sY += padding + lineHeight;
		}

		int col = getModeCode();
		if ((iconImages != null) && (iconImages[col] != null)) {
			g.drawImage(iconImages[col], sX + inset + padding
					+ (iconWidth >> 1), sY, 3);
		}

		fonts[fontIndex2].drawString(g, buildPageLabels(true, false)[0], sX + panelWidth
				- padding - inset, sY, 10);
		sY += padding + lineHeight;

		if ((iconImages != null) && (iconImages[3] != null)) {
			g.drawImage(iconImages[3], sX + inset + padding
					+ (iconWidth >> 1), sY, 3);
		}

		fonts[fontIndex2].drawString(g, "" + scoreValue,
				sX + panelWidth - padding - inset, sY, 10);
		sY += padding + lineHeight;

		// Remaining time, or progress against the limit
		String label = null;
		int labelIcon = -1;
		// A running countdown takes priority over the lives ratio. Only one of them is shown.
		if (countdown > 0) {
			label = formatTime(countdown - elapsedTime);
			labelIcon = 0;
		} else if (lifeCount > 0) {
			label = elapsedBase + "/" + lifeCount;
			labelIcon = 7;
		}

		if ((iconImages != null) && (labelIcon >= 0) && (iconImages[labelIcon] != null)) {
			g.drawImage(iconImages[labelIcon], sX + inset + padding
					+ (iconWidth >> 1), sY, 3);
		}

		fonts[fontIndex2].drawString(g, label, sX + panelWidth - padding - inset, sY, 10);
		return;
	}

	private static void drawScrollingBoard(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		int px = 0;
		if (isPointerIn(0, clipY, screenWidth, clipHeight)) {
			// A fresh drag is only read once the previous slide has finished. It is then cancelled
			// at the first and last page, so the board cannot be dragged past either end.
			if (scrollRemaining <= 0) {
				px = pressX - pointerX;
			}

			if ((px > 0) && (currentColumn >= (getPageRows() - 1))) {
				px = 0;
			}

			if ((px < 0) && (currentColumn <= 0)) {
				px = 0;
			}
		}

		// Dragged past a quarter page: switch to the neighbouring page
		if (BoardUtil.abs(px) > pageWidth >> 2) {
			scrollRemaining = pageWidth - BoardUtil.abs(px);

			if (px > 0) {
				scrollDirection = -1;
				currentColumn++;
			} else {
				scrollDirection = 1;
				currentColumn--;
			}

			px = 0;
			scrolling = false;
		}

		int rc;
		int rd;
		// Drags within 1/32 of the screen width count as no drag, for example 7 px on a 240 px
		// screen. The pending slide is drawn instead.
		if ((px > (screenWidth >> 5)) || (px < -(screenWidth >> 5))) {
			rc = BoardUtil.abs(px);
			if (px > 0) {
				rd = 1;
			} else {
				rd = -1;
			}
		} else {
			rc = scrollRemaining;
			rd = scrollDirection;
		}

		if (rc > 0) {
			// A non-positive direction shows the previous page entering from the left. A positive
			// one shows the next page entering from the right.
			if (rd <= 0) {
				drawColumn(g, currentColumn, rc);
				drawColumn(g, currentColumn - 1, rc - pageWidth);
			} else {
				drawColumn(g, currentColumn, -rc);
				drawColumn(g, currentColumn + 1, -rc + pageWidth);
			}
		} else {
			drawColumn(g, currentColumn, 0);
		}
		return;
	}

	private static void drawColumn(Graphics g, int column, int offsetX) {
		int cellCount = cellXs[column].length;
		int currentCellIndex = 0;

		// Cells are numbered globally: the first cell of this column is column * getPageCols().
		for (int i = 0; i < column; i++) {
			currentCellIndex += getPageCols();
		}

		for (int i = 0; i < cellCount; i++) {
			int gfxCellX = cellXs[column][i];

			int gfxCellY = cellYs[column][i] + clipY;
			gfxCellX += offsetX;

			// Touched a page?
			if ((offsetX == 0)
					&& isTapIn(gfxCellX - (hitPadding >> 1), gfxCellY
							- (hitPadding >> 1), hitWidth + hitPadding,
							hitHeight + hitPadding)) {
				nextAction = 53;
				hasNewAction = true;

				lastTappedCol = i;
			}

			// A cell locks once its index reaches levelTotal. isLoading2 unlocks every cell.
			boolean locked = currentCellIndex >= levelTotal && !isLoading2;
			int frame = (i == lastTappedCol ? true : false) ? 3 : 2;
			if ((bonusImages != null) && (bonusImages[frame] != null)) {
				g.drawImage(bonusImages[frame], gfxCellX, gfxCellY, 3);
			}

			if (locked) // Page Locked
			{
				if ((bonusImages != null) && (bonusImages[4] != null)) {
					g.drawImage(bonusImages[4], gfxCellX, gfxCellY, 3);
				}
			} else // Page Unlocked
			{
				drawText(g, currentCellIndex + 1 + "", gfxCellX, gfxCellY, 3);
			}

			// Three stars are drawn starting one heartSpacing left of the cell centre, so the
			// middle star sits on the centre. The first `rating` of them use the filled image.
			gfxCellX -= heartSpacing;
			gfxCellY += hitHeight >> 1;
			if ((guideImages != null) && (guideImages[0] != null)
					&& (guideImages[1] != null)) {

				int rating = getLevelRating(currentCellIndex);
				for (int star = 0; star < 3; ++star) {
					int starImage = 0;
					if (star < rating) {
						starImage = 1;
					}

					g.drawImage(guideImages[starImage], gfxCellX, gfxCellY, 3);
					gfxCellX += heartSpacing;
				}
			}

			currentCellIndex++;
		}
		return;
	}

	private static void drawPageIndicator(Graphics g) {
		if (!pageIndicatorVisible) {
			return;
		}

		if ((pageDotImages != null) && (pageDotImages[0] != null)
				&& (pageDotImages[1] != null)) {
			int pageCount = getPageRows();
			int y = indicatorY + (indicatorHeight >> 1);
			int spacing = dotSpacing;
			// The first dot is shifted left by half the span, so an odd count is centred. For
			// example, 5 pages start two spacings left of screenCenterX.
			int x = screenCenterX - (pageCount - 1 >> 1) * spacing;

			for (int i = 0; i < pageCount; i++) {
				int dotImage = 0;
				if (i == currentColumn) {
					dotImage = 1;
				}

				g.drawImage(pageDotImages[dotImage], x, y, 3);
				x += spacing;
			}
			return;
		}
	}

	private static void drawHeader2(Graphics g) {
		int heightImage = 0;
		if ((iconImages != null) && (iconImages[3] != null)) {
			iconImages[3].getWidth();
			heightImage = iconImages[3].getHeight();
		}

		int rowHeight = fonts[fontIndex2].getHeight();
		if (backgroundImage2 != null) {
			rowHeight = cufruHeight;
		}

		// The row is at least as tall as the score icon.
		if (rowHeight < heightImage) {
			rowHeight = heightImage;
		}

		int barHeight = rowHeight;
		if (rowHeight < heightImage) {
			barHeight = heightImage;
		}

		if (background2 == null) {
			g.setColor(0x4883B5);
			g.fillRect(0, 0, screenWidth, barHeight + (gap << 1));
		}

		int leftX = gap; // Left X
		int centerY = gap + (rowHeight >> 1); // Center Y
		int spacing = gap;
		if (animImage != null) {
			// The animation advances one frame every second call and wraps at animFrames3. The
			// clip below shows one animWidth-wide frame of the horizontal strip.
			++animTick2;
			if (animTick2 >= 2) {
				animTick2 = 0;
				++animFrame2;
				if (animFrame2 >= animFrames3) {
					animFrame2 = 0;
				}
			}

			int frameOffset = 0;
			int frame = animFrame2;

			for (int i = 0; i < frame; ++i) {
				frameOffset += animWidth;
			}

			g.setClip(leftX, centerY - (animHeight >> 1), animWidth, animHeight);
			g.drawImage(animImage, leftX - frameOffset, centerY - (animHeight >> 1),
					Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
			leftX += animWidth;
		}
		else if ((guideImages != null) && (guideImages[1] != null)) {
			if (rowHeight < minLabelHeight) {
				rowHeight = minLabelHeight;
			}

			g.drawImage(guideImages[1], leftX, centerY, 6);
			leftX += heartSpacing;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		drawText(g, "" + totalValue, leftX + spacing, centerY, 6);
		int rightX = screenWidth - gap;
		int rightY = gap + (rowHeight >> 1);
		drawText(g, "" + scoreValue, rightX, rightY, 10);
		// The icon sits right-aligned just left of the score text, one gap apart.
		int iconX = rightX - measureLine("" + scoreValue, false) - spacing;
		if ((iconImages != null) && (iconImages[3] != null)) {
			g.drawImage(iconImages[3], iconX, rightY, 10);
		}
	}

	/**
	 * Drawn back to front, so the header and buttons overlay the scrolling board.
	 */
	private static void drawFrame(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);

		g.setColor(0x252A31);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawBackdrop(g, true);
		drawHeroes(g);
		drawScrollingBoard(g);
		drawPageIndicator(g);
		drawHeader2(g);
		drawButtons(g, 1, 0);
		return;
	}

	private static void drawLifeBadge(Graphics g, int button, int x, int y) {
		// The badge only appears in phase2 2, and only on button 5.
		if (phase2 != 2) {
			return;
		}

		switch (button) {
		case 5:
			if (ammo > 0) {
				int frameOffset = 0;

				// lifeImage is a horizontal strip indexed by ammo - 1. Example: ammo 3 shifts it
				// by 2 * lifeWidth.
				for (int count = 1; count < ammo; ++count) {
					frameOffset += lifeWidth;
				}

				int left = x - (lifeWidth >> 1);
				int top = y - (lifeHeight >> 1);
				if (lifeImage != null) {
					g.setClip(left, top, lifeWidth, lifeHeight);
					g.drawImage(lifeImage, left - frameOffset, top, Graphics.TOP
							| Graphics.LEFT);
				} else if (backgroundImage2 != null) {
					g.setColor(0xFFFFFF);
					g.fillRect(left, top, charWidth, cufruHeight);
					g.setColor(0xFF0000);
					g.fillRect(left + 1, top + 1, charWidth - 1,
							cufruHeight - 1);
					fonts[fontIndex2].drawString(g, ammo + "", left, top, Graphics.TOP
							| Graphics.LEFT);
				}
			}

			return;
		default:
			return;
		}
	}

	public static void drawButtons(Graphics g, int leftButton, int rightButton) {
		if (groupEnabled) {
			return;
		}

		// The clip is saved here and restored at the end, so callers keep their own clip.
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();

		// Ease the slide offsets back to zero
		if (animFlags != 0) {
			// Each call removes half the remaining slide offset. Once the offset is inside plus or
			// minus BoardUtil.minStep it snaps to 0, so it reaches rest in a finite number of
			// frames.
			animFlags -= BoardUtil.divide(animFlags, 2);
			if ((animFlags < BoardUtil.minStep) && (animFlags > -(BoardUtil.minStep))) {
				animFlags = 0;
			}
		}

		if (animFlags2 != 0) {
			animFlags2 -= BoardUtil.divide(animFlags2, 2);
			if ((animFlags2 < BoardUtil.minStep)
					&& (animFlags2 > -(BoardUtil.minStep))) {
				animFlags2 = 0;
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		int buttonY = screenHeight - bannerHeight - buttonMargin;
		int leftIndex = leftButton;
		boolean leftPressed = false;
		boolean visible = true;

		// Blinking only advances while neither button is sliding and bonusBarValue is 0. Only the
		// left button is ever hidden by it.
		if ((animFlags == 0) && (animFlags2 == 0) && (bonusBarValue == 0)) {
			if (blinkCounter > 0) {
				--blinkCounter;
				// Hidden on the upper half of each period. Example: blinkPeriod 7 hides the button
				// when the low three bits of the counter are 4 to 7.
				if ((blinkCounter & blinkPeriod) > (blinkPeriod >> 1)) {
					visible = false;
				}
			}
		}

		if (leftIndex >= 0 && visible) {
			if ((busyFlags[0] > 0) && (buttonPressedImage != null)) {
				leftPressed = true;
			}

			if (leftIndex == 5) {
				if (cursorMode == 1) {
					leftPressed = true;
				}

				if (arrowAnimTimer > 0 && arrowAnimTimer % 2 == 0) {
					leftPressed = true;
				}
			}

			int buttonTop;
			int buttonRight;
			if (buttonImage != null) {
				int frameOffset = 0;

				// buttonImage is a vertical strip with one bannerHeight row per button index. The
				// clip shows only that row.
				for (int i = 0; i < leftIndex; ++i) {
					frameOffset += bannerHeight;
				}

				int buttonX = buttonMargin - BoardUtil.toPixels(animFlags2) - bonusBarValue;
				buttonTop = buttonY + BoardUtil.toPixels(animFlags);
				buttonRight = buttonX + blinkSpacing;

				g.setClip(buttonX, buttonTop, blinkSpacing, bannerHeight);
				g.drawImage(leftPressed ? buttonPressedImage : buttonImage, buttonX,
						buttonTop - frameOffset, Graphics.TOP | Graphics.LEFT);
			} else {
				int labelWidth = fonts[fontIndex2].stringWidth(labelTable[14][leftIndex]) + 10;
				int labelHeight = fonts[fontIndex2].getHeight() + 10;
				int buttonX = buttonMargin - BoardUtil.toPixels(animFlags2);
				buttonTop = screenHeight - labelHeight + BoardUtil.toPixels(animFlags);
				buttonRight = buttonX + labelWidth;
				g.setColor(0x4883B5);
				g.fillRect(buttonX, buttonTop, labelWidth, labelHeight);
				g.setColor(0);
				g.drawRect(buttonX, buttonTop, labelWidth - 1, labelHeight - 1);
				fonts[fontIndex2].drawString(g, labelTable[14][leftIndex], labelWidth >> 1,
						screenHeight - (labelHeight >> 1), 3);
			}

			drawLifeBadge(g, leftIndex, buttonRight, buttonTop);
			// The hit area is twice the button's width and height and starts a banner height above
			// it, which makes the button easier to hit.
			if (isTapIn(0, buttonY - bannerHeight, blinkSpacing << 1,
					bannerHeight << 1)) {
				nextAction = -6;
				hasNewAction = true;
				resetFrameFlags();
			}
		}

		boolean rightPressed = false;
		int rightIndex = rightButton;
		if (rightButton >= 0) {
			if ((busyFlags[1] > 0) && (buttonPressedImage != null)) {
				rightPressed = true;
			}

			if (buttonImage != null) {
				int frameOffset = 0;

				for (int i = 0; i < rightIndex; ++i) {
					frameOffset += bannerHeight;
				}

				int buttonX = screenWidth - blinkSpacing - buttonMargin + BoardUtil.toPixels(animFlags2)
						+ bonusBarValue;
				int buttonTop = buttonY + BoardUtil.toPixels(animFlags);
				g.setClip(buttonX, buttonTop, blinkSpacing, bannerHeight);
				g.drawImage(rightPressed ? buttonPressedImage : buttonImage, buttonX,
						buttonTop - frameOffset, Graphics.TOP | Graphics.LEFT);
			} else {
				int labelWidth = fonts[fontIndex2].stringWidth(labelTable[14][rightIndex]) + 10;
				int labelHeight = fonts[fontIndex2].getHeight() + 10;
				g.setColor(0x4883B5);
				g.fillRect(screenWidth - labelWidth, screenHeight - labelHeight,
						labelWidth, labelHeight);
				g.setColor(0);
				g.drawRect(screenWidth - labelWidth, screenHeight - labelHeight,
						labelWidth - 1, labelHeight - 1);
				fonts[fontIndex2].drawString(g, labelTable[14][rightIndex],
						screenWidth - (labelWidth >> 1), screenHeight - (labelHeight >> 1), 3);
			}

			if (isTapIn(screenWidth - (blinkSpacing << 1), buttonY
					- bannerHeight, blinkSpacing << 1, bannerHeight << 1)) {
				nextAction = -7;
				hasNewAction = true;
				resetFrameFlags();
			}
		}

		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		return;
	}

	private static void drawSprite(Graphics g, int cell, int x, int y) {
		if (cell == 0) {
			return;
		}

		if (frameIndices[cell] < 0) {
			return;
		}

		if (frameImages[frameIndices[cell]] == null) {
			return;
		}

		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		int drawX = x + spriteX[cell];
		int drawY = y + spriteY[cell];
		int width = spriteWidths[cell];
		int height = spriteHeights[cell];
		int visibleX = drawX;
		int visibleY = drawY;
		// Cells wholly off screen are skipped. Otherwise the cell rectangle is intersected with
		// the current clip, so a cell never draws outside a clip the caller already set.
		if ((drawX < screenWidth)
				&& (drawY < screenHeight)
				&& ((drawX + width) >= 0)
				&& ((drawY + height) >= 0)) {
			// Intersect the cell with the current clip
			if (visibleX < oldClipX) {
				width -= oldClipX - visibleX;
				visibleX = oldClipX;
			}

			if (visibleY < oldClipY) {
				height -= oldClipY - visibleY;
				visibleY = oldClipY;
			}

			if ((visibleX + width) > (oldClipX + oldClipWidth)) {
				width = oldClipX + oldClipWidth - visibleX;
			}

			if ((visibleY + height) > (oldClipY + oldClipHeight)) {
				height = oldClipY + oldClipHeight - visibleY;
			}

			if ((width > 0) && (height > 0)) {
				g.setClip(visibleX, visibleY, width, height);
				// The sheet image is shifted left and up by the cell's source offset, so only that
				// cell's region lands inside the clip at drawX, drawY.
				g.drawImage(frameImages[frameIndices[cell]], drawX
						- spriteWidths2[cell], drawY
						- spriteHeights2[cell], Graphics.TOP
						| Graphics.LEFT);
			}

			// The caller's clip is restored, including when the intersection came out empty.
			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			return;
		} else {
			return;
		}
	}

}
