import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen canvas: draws the board, its sprites, the cursor, menus and on-screen counters.
 */
public final class GameScreen extends BaseCanvas implements Runnable {

	public static int cellHeight;
	public static int cornerLengthV;
	public static int cellWidth;
	public static int cornerLengthH;
	public static boolean stateFlag;
	public static boolean modeFlag;
	public static boolean optionFlag;
	public static boolean inputFlag;
	public static boolean drawFlag;
	public static boolean stepFlag;
	public static byte modeId;
	public static byte cursorRow;
	public static byte fontIndex;
	public static int counter;
	public static int backBufferHeight;
	public static int backBufferWidth;
	public static int boardX;
	public static int boardY;
	public static byte stageId;
	public static int[] valueTable;
	public static int rowOffset;
	public static int overlayOffset;
	public static int floaterCount;
	public static int activeSlotCount;
	public static int hintCount;
	public static int[][] iconTable;
	public static boolean cursorEnabled;
	public static boolean needsRedraw2;
	public static boolean showDialog;
	public static boolean inCutscene;
	public static boolean inIntro;
	public static boolean inPause;
	public static boolean eventFlag;
	public static boolean gameOver;
	public static boolean inLoading;
	public static int[][] cellData;
	public static Image[][] animFrames;
	public static int[][] gridCache;
	public static int[] counterValues;
	public static int[] counterLimits;
	public static int[][] actorTable;
	public static int cursorMode;
	public static int selectedSlot;
	public static int blinkTick;
	public static int changeCount;
	public static int[][] cellTable;
	public static Image background;
	public static int charHeight;
	public static Image backgroundImage;
	public static int charSpacing;
	public static int charSpacing2;
	public static boolean hasKey;
	public static int letterSpacing;
	public static int cufruHeight;
	public static Image backgroundImage2;
	public static int charWidth;
	public static int continueIndex;
	public static Image[] curImages;
	public static int cursorState;
	public static int cursorX2;
	public static int cursorY;
	public static Image[][] underlayFrames;
	public static Image[][] animFrames2;
	public static TextFont[] fonts;
	public static Image backBuffer;
	public static Image backgroundImage3;
	public static int[][] dialogTiles;
	public static Image[] dialogImages;
	public static boolean isLandscape;
	public static Image badgeImage;
	private static int screenHeight;
	private static int centerY;
	public static int[][] explosionRects;
	public static int blinkFrame;
	public static int bonusStage;
	public static int bonusBarTarget;
	public static boolean isModal;
	public static int nextAction;
	public static Image[] menuImages;
	public static int frameSize;
	public static int cellSize;
	public static Image[] flashImages;
	public static int[][] iconIndex;
	public static int buttonHeight;
	public static String[] menuLabels;
	public static int[] itemHeights;
	public static int buttonWidth;
	public static int footerX;
	public static int textX;
	public static int textStartY;
	public static int menuX;
	public static int menuY;
	public static int cellCount2;
	public static byte phase;
	public static Image[] levelImages;
	public static int padding;
	public static int[] iconIds2;
	public static int[] iconStates;
	public static Image headerImage;
	public static int bannerHeight;
	public static int blinkSpacing;
	public static int[] drawIndex;
	public static Image[] iconImages;
	public static int iconSpacing;
	public static int iconBaseY;
	public static int iconWidth2;
	public static String[][] messageTable;
	public static boolean hasNewAction;
	public static boolean hasNewAction2;
	public static byte dialogSelect;
	public static String[] menuLabels2;
	private static int screenWidth;
	private static int centerX;

	private static void drawObjects(Graphics g) {
		if (drawIndex == null) {
			return;
		}
		int n = drawIndex.length;

		// Board sprites are clipped to the board rectangle. The full-screen clip is restored at
		// the end for the layers drawn after.
		g.setClip(boardX, boardY, backBufferWidth, backBufferHeight);
		for (int i = 0; i < n; i++) {
			int b = drawIndex[i];
			int x = cellData[b][1] + BoardUtil.toPixels(cellData[b][3]);
			drawSpriteParts(g, cellData[b], x, cellData[b][2] + BoardUtil.toPixels(cellData[b][4]) + overlayOffset);
		}


		// The gridCache layer is drawn only while overlayOffset is positive, and is shifted up by
		// rowOffset.
		if ((gridCache != null) && (overlayOffset > 0)) {
			n = gridCache.length;

			for (int i = 0; i < n; i++) {
				int x = gridCache[i][1] + BoardUtil.toPixels(gridCache[i][3]);
				int y = gridCache[i][2] + BoardUtil.toPixels(gridCache[i][4]) + overlayOffset - rowOffset;
				drawSpriteParts(g, gridCache[i], x, y);
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawActors(Graphics g)
	{
		if (actorTable == null) {
			return;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < actorTable.length; i++) {
			// Actors whose first field is 0 are skipped.
			if (actorTable[i][0] != 0) {
				int x = actorTable[i][1] + BoardUtil.toPixels(actorTable[i][3]);
				drawSpriteParts(g, actorTable[i], x, actorTable[i][2] + BoardUtil.toPixels(actorTable[i][4]) + overlayOffset);
			}
		}
	}

	private static void drawSpriteLayers(Graphics g, int type, int a[], int variant, int x, int y)
	{
		// With type 0 or no animFrames, none of the overlay layers are drawn either.
		if ((type != 0) && (animFrames != null)) {
			drawTileFrame(g, type, variant, x, y);

			if ((a[11] > 0) && (flashImages != null)) {
				// a[11] is a 1-based row of iconIndex and a[10] picks the column.
				int fx = iconIndex[a[11] - 1][a[10]];
				if (flashImages[fx] != null) {
					g.drawImage(flashImages[fx], x, y, 3);
				}
			}

			if ((a[12] > 0) && (animFrames[a[12]] != null) && (animFrames[a[12]][0] != null)) {
				g.drawImage(animFrames[a[12]][0], x, y, 3);
			}

			if ((a[14] > 0) && (badgeImage != null)) {
				g.drawImage(badgeImage, x, y, 3);
			}
		}
	}

	private static void drawTileFrame(Graphics g, int type, int variant, int x, int y)
	{
		if ((type == 0) || (animFrames[type] == null) || (animFrames[type][0] == null)) {
			return;
		}

		// The single static frame is used when variant is 0, when there is no strip, or when
		// counterLimits[type] is 0.
		if ((variant == 0) || (animFrames[type][1] == null) || (counterLimits[type] == 0)) {
			g.drawImage(animFrames[type][0], x, y, 3);
			return;
		}

		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		int w = animFrames[type][0].getWidth();
		int h = animFrames[type][0].getHeight();

		int imgX = x - (w >> 1);
		int imgY = y - (h >> 1);

		int destX = imgX;
		int destY = imgY;

		// Offset of the wanted frame inside the horizontal frame strip
		int offX = 0;
		for (int i = 0; i < variant-1; i++) {
			offX += w;
		}

		if ((imgX >= screenWidth) || (imgY >= screenHeight) || (imgX + w < 0) || (imgY + h < 0)) {
			return;
		}

		if (destX < cx) {
			w -= (cx - destX);
			destX = cx;
		}
		if (destY < cy) {
			h -= (cy - destY);
			destY = cy;
		}
		if (destX + w > cx + cw) {
			w = (cx + cw) - destX;
		}
		if (destY + h > cy + ch) {
			h = (cy + ch) - destY;
		}
		if ((w > 0) && (h > 0)) {
			g.setClip(destX, destY, w, h);
			g.drawImage(animFrames[type][1], imgX - offX, imgY, 20);
		}
		g.setClip(cx, cy, cw, ch);
	}

	private static void drawSpriteParts(Graphics g, int[] b, int x, int y)
	{
		// b[15] is a 1-based frame in underlay set b[17]; 0 means no underlay.
		if (b[15] > 0) {
			int set = b[17];
			int frame = b[15] - 1;
			if ((underlayFrames != null) && (underlayFrames[set] != null) && (underlayFrames[set][frame] != null)) {
				g.drawImage(underlayFrames[set][frame], x, y, 3);
			}
		}

		// Types 1..6 with b[19] set take the cell path. Everything else goes through the layers,
		// with counterValues[b[0]] as the frame variant, so counterValues is read even for type 0.
		if ((b[19] > 0) && (b[0] > 0) && (b[0] <= 6)) {
			drawSpriteCell(g, b, x, y);
		}
		else {
			drawSpriteLayers(g, b[0], b, counterValues[b[0]], x, y);
		}

		if (b[13] > 0) {
			drawSpriteLayers(g, b[13], b, 1, x, y);
		}

		// b[7] is a 1-based frame in animFrames2[b[9]].
		if ((b[7] > 0) && (animFrames2 != null) && (animFrames2[b[9]] != null) && (animFrames2[b[9]][b[7] - 1] != null)) {
			g.drawImage(animFrames2[b[9]][b[7] - 1], x, y, 3);
		}
	}

	private static int drawIconRow(Graphics g, int centerX, int y)
	{
		if ((iconImages == null) || (iconImages[0] == null) || (iconImages[1] == null)) {
			return y;
		}

		// Total width is hintCount icons plus (hintCount - 1) gaps. With 3 icons 10 wide and
		// spacing 4, w = 38, and x starts at the centre of the first icon.
		int w = -iconSpacing;
		for (int i = 0; i < hintCount; i++) {
			w += iconWidth2 + iconSpacing;
		}
		int x = centerX - (w >> 1);
		x += iconWidth2 >> 1;

		int iy = y + iconBaseY;

		for (int i = 0; i < hintCount; i++) {
			int imgIdx = 0;
			// Slots past activeSlotCount, or with a positive iconStates entry, show image 1. The
			// other slots use iconTable[id] as {dx, dy, image index}, with id 0 when iconIds2 is
			// absent or negative.
			if (i >= activeSlotCount) {
				imgIdx = 1;
			}

			if (iconStates[i] > 0) {
				imgIdx = 1;
			}

			if (imgIdx == 1) {
				g.drawImage(iconImages[imgIdx], x, iy, 33);
			}
			else {
				int id = 0;
				if ((iconIds2 != null) && (iconIds2[i] >= 0)) {
					id = iconIds2[i];
				}
				g.drawImage(iconImages[iconTable[id][2]], x + iconTable[id][0], iy - iconTable[id][1], 20);
			}
			x += iconWidth2 + iconSpacing;
		}

		return y + iconBaseY + padding;
	}

	private static void drawCells(Graphics g)
	{
		if (background == null) {
			return;
		}
		if (cellTable == null) {
			return;
		}

		// Only the first cellCount2 rows are drawn, and only those with a positive fifth field.
		for (int i = 0; i < cellCount2; i++) {
			int x = cellTable[i][0] + BoardUtil.toPixels(cellTable[i][2]);
			int attr = cellTable[i][1] + BoardUtil.toPixels(cellTable[i][3]);
			if (cellTable[i][4] > 0) {
				g.drawImage(background, x, attr, 3);
			}
		}
	}

	private static void drawDigits(Graphics g, String str, int x, int attr, int anchor)
	{
		if (backgroundImage == null) {
			return;
		}

		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		int len = str.length();

		int w = 0;
		// The anchoring width counts only charSpacing per glyph, not the extra charSpacing2 gap
		// added while drawing.
		for (int i = 0; i < len; i++) {
			w += charSpacing;
		}
		int h = charHeight;

		// Anchor bits follow Graphics: 1 is HCENTER, 8 is RIGHT, 2 is VCENTER, 32 is BOTTOM.
		if ((anchor & 1) > 0) {
			x -= w >> 1;
		}
		if ((anchor & 8) > 0) {
			x -= w;
		}

		if ((anchor & 2) > 0) {
			attr -= h >> 1;
		}
		if ((anchor & 32) > 0) {
			attr -= h;
		}

		for (int i = 0; i < len; i++) {
			char ch1 = str.charAt(i);
			int index;
			switch (ch1) {
				case '+':
					index = 11;
					break;
				case '-':
					index = 10;
					break;
				case 'x':
				case 'X':
					index = 12;
					break;
				// The glyph strip holds digits 0-9 at slots 0-9, then '-', '+' and 'x'. Slot n
				// starts at n * charSpacing, so '7' with charSpacing 8 is read from x = 56.
				default:
					index = ch1 - '0';
					break;
			}

			int srcX = 0;
			for (int j = 0; j < index; j++) {
				srcX += charSpacing;
			}
			g.setClip(x, attr, charSpacing, charHeight);
			g.drawImage(backgroundImage, x - srcX, attr, 20);
			x += charSpacing + charSpacing2;
			if (ch1 == '+') {
				// '+' advances one pixel less than the other glyphs.
				x--;
			}
		}

		g.setClip(cx, cy, cw, ch);
	}

	private static void drawMenu(Graphics g)
	{
		if (menuImages == null) {
			return;
		}

		int sid = findLastLevel((int) cursorRow);

		int itemsPerRow = 3;
		int lines = 2;
		int itemW = cellSize - (cellSize >> 2);
		int itemH = fonts[sid].getHeight();
		int gapX = cellSize >> 1;
		int gapY = frameSize >> 1;

		int vw, vh;
		// Shrink the horizontal gap until the menu fits on screen
		do {
			vw = (itemW << 1) - gapX;
			for (int i = 0; i < itemsPerRow; i++) {
				vw += gapX + cellSize;
			}
			if (vw > screenWidth) {
				int n = ((vw - screenWidth) / 2);
				if (n < 1) {
					n = 1;
				}
				gapX -= n;
			}
		}
		while (vw > screenWidth);

		vh = (itemW << 1) + itemH;
		for (int i = 0; i < lines; i++) {
			vh += gapY + frameSize;
		}

		int originX = centerX - (vw >> 1);
		int originY = centerY - (vh >> 1);

		drawFrameBorder(g, originX, originY, vw, vh);

		String title = menuLabels2[menuItemText(dialogSelect)];
		int titleX = originX + (vw >> 1);
		int titleY = originY + itemW + (itemH >> 1);
		fonts[sid].drawString(g, title, titleX, titleY, 3);

		int y = titleY + (itemH >> 1) + gapY + (frameSize >> 1);

		int cmd = 0;
		for (int row = 0; row < lines; row++) {
			int dx = originX + itemW + (cellSize >> 1);
			for (int col = 0; col < itemsPerRow; col++) {
				boolean show = (cmd == dialogSelect) && (curImages != null) && (curImages[6] != null);
				drawBonusTile(g, cmd, dx, y, show);
				if (show) {
					g.drawImage(curImages[6], dx, y, 3);
				}

				// Hit boxes are computed in the same pass as drawing, so a tap always selects the
				// command drawn at that spot (0..5, row by row) and queues action 53.
				int hitW = cellSize + gapX;
				int hitH = frameSize + gapY;
				if (isTapIn(dx - (hitW >> 1), y - (hitH >> 1), hitW, hitH)) {
					dialogSelect = (byte)cmd;
					nextAction = 53;
					hasNewAction = true;
				}
				cmd++;
				dx += cellSize + gapX;
			}

			y += gapY + frameSize;
		}
	}

	private static void drawText(Graphics g, String str, int x, int attr, int anchor)
	{
		if (str == null) {
			return;
		}

		// Without the digit strip image, the string is drawn with the current font instead.
		if (backgroundImage2 == null) {
			fonts[fontIndex].drawString(g, str, x, attr, anchor);
			return;
		}

		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		int len = str.length();

		int w = measureLine(str, false);
		int h = cufruHeight;

		if ((anchor & 1) > 0) {
			x -= w >> 1;
		}
		if ((anchor & 8) > 0) {
			x -= w;
		}

		if ((anchor & 2) > 0) {
			attr -= h >> 1;
		}
		if ((anchor & 32) > 0) {
			attr -= h;
		}

		for (int i = 0; i < len; i++) {
			char ch1 = str.charAt(i);
			int index;
			// This strip puts ':' at slot 10 and '/' at slot 11 after the digits.
			if (ch1 == ':') {
				index = 10;
			}
			else if (ch1 == '/') {
				index = 11;
			}
			else {
				index = ch1 - '0';
			}

			int srcX = 0;
			for (int j = 0; j < index; j++) {
				srcX += charWidth;
			}

			// A glyph is drawn only when setClipRect returns true. The caller's clip is put back
			// after the loop.
			boolean draw = setClipRect(g, x, attr, charWidth, cufruHeight, cx, cy, cw, ch);
			if (draw) {
				g.drawImage(backgroundImage2, x - srcX, attr, 20);
			}

			x += charWidth + letterSpacing;
		}

		g.setClip(cx, cy, cw, ch);
	}

	private static void drawSelectionFrame(Graphics g)
	{
		if (!cursorEnabled) {
			return;
		}

		if (isModal) {
			return;
		}

		// The cursor is hidden in all these states.
		if ((hasKey) || (inLoading) || (gameOver) || (inCutscene) || (inPause)) {
			return;
		}
		if (inIntro) {
			return;
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		int imgType = cursorMode;
		if (curImages != null) {
			// A cursor mode with no image falls back to image 0.
			if (curImages[imgType] == null) {
				imgType = 0;
			}
			int x = cursorX2 + (cellWidth >> 1);
			int y = cursorY + (cellHeight >> 1);
			g.drawImage(curImages[imgType], x, y, 3);

			if (cursorState == 1) {
				// When cursorState is 1, overlay 4 is drawn, or overlay 5 if changeCount is
				// positive.
				int t = 4;
				if (changeCount > 0) {
					t = 5;
				}
				if (curImages[t] != null) {
					g.drawImage(curImages[t], x, y, 3);
				}
			}

			return;
		}

		// No cursor images: draw corner brackets instead
		g.setColor(16768512);
		g.fillRect(cursorX2 + imgType, cursorY + imgType, cornerLengthH, 2);
		g.fillRect(cursorX2 + imgType, cursorY + imgType, 2, cornerLengthV);
		g.fillRect((cursorX2 + cellWidth) - cornerLengthH - imgType, cursorY + imgType, cornerLengthH, 2);
		g.fillRect((cursorX2 + cellWidth) - 2 - imgType, cursorY + imgType, 2, cornerLengthV);
		g.fillRect(cursorX2 + imgType, (cursorY + cellHeight) - 2 - imgType, cornerLengthH, 2);
		g.fillRect(cursorX2 + imgType, (cursorY + cellHeight) - cornerLengthV - imgType, 2, cornerLengthV);
		g.fillRect((cursorX2 + cellWidth) - cornerLengthH - imgType, (cursorY + cellHeight) - 2 - imgType, cornerLengthH, 2);
		g.fillRect(((cursorX2 + cellWidth) - 2) - imgType, (cursorY + cellHeight) - cornerLengthV - imgType, 2, cornerLengthV);

		g.setColor(0);

		g.fillRect(cursorX2 + imgType + 1, cursorY + imgType + 1, cornerLengthH - 1, 1);
		g.fillRect(cursorX2 + imgType + 1, cursorY + imgType + 1, 1, cornerLengthV - 1);
		g.fillRect((cursorX2 + cellWidth) - cornerLengthH - imgType, cursorY + imgType + 1, cornerLengthH - 1, 1);
		g.fillRect(((cursorX2 + cellWidth) - 2) - imgType, cursorY + imgType + 1, 1, cornerLengthV - 1);
		g.fillRect(cursorX2 + imgType + 1, (cursorY + cellHeight) - 2 - imgType, cornerLengthH - 1, 1);
		g.fillRect(cursorX2 + imgType + 1, (cursorY + cellHeight) - cornerLengthV - imgType, 1, cornerLengthV - 1);
		g.fillRect((cursorX2 + cellWidth) - cornerLengthH - imgType, ((cursorY + cellHeight) - 2) - imgType, cornerLengthH - 1, 1);
		g.fillRect(((cursorX2 + cellWidth) - 2) - imgType, (cursorY + cellHeight) - cornerLengthV - imgType, 1, cornerLengthV - 1);
	}

	private final void pauseBriefly()
	{
		byte oldPhase = phase;
		// The phase is switched only for the one repaint and restored before the sleep. The
		// calling thread then blocks for about a second, and interruption is ignored.
		phase = 11;

		// The footer starts four font heights from the right edge.
		footerX = screenWidth - (fonts[fontIndex].getHeight() << 2);
		wrapText(messageTable[1][53], false);

		update();
		phase = oldPhase;

		try {

			Thread.sleep(1000);
		}
		catch (Exception e) {
		}

	}

	private static void drawLoadingText(Graphics g)
	{
		if (!showDialog) {
			return;
		}
		// While the dialog is shown, a tap anywhere on screen queues action 53.
		if (isTapIn(0, 0, screenWidth, screenHeight)) {
			hasNewAction2 = true;
			nextAction = 53;
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		drawFrameBorder(g, menuX, menuY, buttonWidth, buttonHeight);

		int ty = textStartY;
		int n = menuLabels.length;
		for (int i = 0; i < n; i++) {
			// Each label is vertically centred in its own row height, left-aligned (anchor 6).
			fonts[fontIndex].drawString(g, menuLabels[i], textX, ty + (itemHeights[i] >> 1), 6);
			ty += itemHeights[i];
		}
	}

	private static void drawBackground(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		// A solid fill goes first so the screen is covered even without a background image.
		g.setColor(0x252A31);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (backgroundImage3 != null) {
			g.drawImage(backgroundImage3, 0, 0, 20);
		}
	}

	private final void render(Graphics g)
	{
		// Layers are painted back to front, so later calls cover earlier ones and the loading
		// dialog ends up on top. The bonus cell is drawn in two passes around the board layers.
		g.setClip(0, 0, screenWidth, screenHeight);

		drawBackground(g);
		if (backBuffer != null) {
			g.drawImage(backBuffer, boardX, boardY, 20);
		}
		else {
			drawBoard(g, boardX, boardY);

		}

		handleTouch();
		drawBonusCell(g, true);
		drawHighlight(g);
		drawObjects(g);
		drawActors(g);
		drawSlots(g);
		drawHud(g);
		drawHeader(g);
		drawCells(g);
		drawSelectionFrame(g);
		drawBonusCell(g, false);
		// The button set depends on whether the game is over or a dialog is shown, and buttons are
		// skipped entirely while hasKey is set.
		if (!hasKey) {
			if ((gameOver) || (showDialog)) {
				drawButtons(g, 1, -1);
			}
			else {
				drawButtons(g, 5, 4);
			}
		}

		drawFloatingTexts(g);

		drawPanel(g);

		drawLoadingText(g);
	}

	private static void drawHeroes(Graphics g)
	{
		if ((dialogImages == null) || (dialogTiles == null)) {
			return;
		}
		// Only the first floaterCount tiles are drawn. Positions are converted with
		// BoardUtil.toPixels, and p[4] selects the image.
		for (int i = 0; i < floaterCount; i++) {
			int[] p = dialogTiles[i];

			int x = BoardUtil.toPixels(p[0]);
			int y = BoardUtil.toPixels(p[1]);
			int iid = p[4];
			if (dialogImages[iid] != null) {
				g.drawImage(dialogImages[iid], x, y, 3);
			}
		}
	}

	private static void drawHighlight(Graphics g)
	{
		if (!needsRedraw2) {
			return;
		}
		// Both highlighted cells are filled only on blink frame 0.
		if (blinkFrame == 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x00FF00);

			int fr[] = explosionRects[selectedSlot];

			g.fillRect(fr[4], fr[5], cellWidth, cellHeight);

			g.fillRect(fr[6], fr[7], cellWidth, cellHeight);
		}
	}

	private static void drawHeader(Graphics g)
	{
		int anchor = centerX;
		int bottom = screenHeight - 1;
		int attr;
		if (isLandscape) {
			attr = centerY;
			anchor = screenWidth + bonusBarTarget;
		}
		else {
			attr = bottom + bonusBarTarget;
		}

		switch (bonusStage) {
			case 1:
				if (headerImage != null) {
					if (isLandscape) {
						g.drawImage(headerImage, anchor, attr, 10);
					}
					else {
						g.drawImage(headerImage, anchor, attr, 33);
					}
				}
				break;
			case 2:
				drawHealthBar(g, attr, false);
				// flag is false only when blinkTick is a nonzero multiple of 3.
				boolean flag = (blinkTick == 0) || (blinkTick % 3 > 0);
				drawHealthBar(g, attr, flag);
				break;
			default:
				break;
		}

		int x, y, w, h;
		int span = blinkSpacing << 1;
		if (isLandscape) {
			h = screenHeight >> 1;
			w = blinkSpacing;
			x = screenWidth - w;
			// Shift binds looser than minus, so this is (screenHeight - h) >> 1, which centres the
			// strip vertically.
			y = screenHeight - h >> 1;
		}
		else {
			h = bannerHeight;
			w = screenWidth - (span << 1);
			x = screenWidth - w >> 1;
			y = screenHeight - h;
		}

		// The tap area is a right-hand strip in landscape and a bottom banner in portrait, and it
		// queues action 48.
		if (isTapIn(x, y, w, h)) {
			nextAction = 48;
			hasNewAction2 = true;
		}
	}

	private static void drawLevelCounter(Graphics g, int x, int y1, int h, int anchor)
	{
		String str = "" + (continueIndex + 1);
		int sw = getButtonWidth(0);
		// The anchoring width covers the label, the gap h and the number text.
		int w = sw + h + fonts[fontIndex].stringWidth(str);
		if ((anchor & 8) > 0) {
			x -= w;
		}
		if ((anchor & 1) > 0) {
			x -= w >> 1;
		}

		if ((levelImages != null) && (levelImages[5] != null)) {
			g.drawImage(levelImages[5], x, y1, 6);

			if (isLandscape) {
				// Shift binds looser than plus, so y1 moves down by half of (label height + line
				// height), placing the number below the label in landscape.
				y1 += levelImages[5].getHeight() + getLineHeight() >> 1;
			}
		}
		else {
			fonts[fontIndex].drawString(g, "L.", x, y1, 6);

			if (isLandscape) {
				y1 += fonts[fontIndex].getHeight() + getLineHeight() >> 1;
			}

		}

		// In portrait the number goes to the right of the label, not below it.
		if (!isLandscape) {
			x += sw + h;
		}
		fonts[fontIndex].drawString(g, str, x, y1, 6);
	}
}
