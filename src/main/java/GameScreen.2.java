import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas
implements Runnable {

	public static int cellWidth;
	public static boolean isLoading2;
	public static boolean debugLog;
	public static byte difficulty;
	public static int gameMode;
	public static int boardTiles[][];
	public static int boardSprites[][];
	public static int boardFlags[][];
	public static int backBufferHeight;
	public static int boardMask[][];
	public static int rows;
	public static int extraRows;
	public static int columns;
	public static int backBufferWidth;
	public static int boardX;
	public static int boardY;
	public static byte fxFrameField;
	public static byte fxTimerField;
	public static byte activeIndex;
	public static int rowBaseline;
	public static boolean needsRedraw;
	public static boolean isDemo;
	public static int columnWidths[];
	public static final int encodedData[] = {};
	public static final int spritePathPrefix[] = {20, 6};
	public static final int spriteFileSuffix[] = {20, 7};
	public static int cellCount;
	public static int targetCount;
	public static int doneLevels;
	public static Image iconTiles[];
	public static int lastMoveDir;
	public static boolean anyCellChanged;
	public static boolean needsRedraw2;
	public static boolean inCutscene;
	public static boolean isAnimating;
	public static boolean invertControls;
	public static boolean inLoading;
	public static boolean gameEnded;
	public static boolean bonusAllowed;
	public static boolean damageApplied;
	public static int cellData[][];
	public static Image actorFrames[];
	public static Image animFrames[][];
	public static Image gridImages[][];
	public static Image bombFrames[][];
	public static int buttonHit[][];
	public static int neighborOffsets[];
	public static int actorTable[][];
	public static int cellStride;
	public static int frameCounter;
	public static int cursorState;
	public static int bounceX;
	public static Image background;
	public static Image backgroundImage;
	public static Image bgImage;
	public static Image backgroundImage2;
	public static Image bigTiles[];
	public static int cursorX;
	public static int cursorRow;
	public static Image effectFrames[][];
	public static Image expBigImages[][];
	public static TextFont fonts[];
	public static Image backBuffer;
	public static Image backgroundImage3;
	public static int backgroundTiles[][];
	public static int lineSpacing;
	public static int rowSpacing;
	public static boolean bonusActive;
	public static Image badgeImage;
	private static int screenHeight;
	public static int hitCounts[];
	public static int levelCounts[];
	public static boolean hardMode;
	public static int nextAction;
	public static Image bonusTiles[];
	public static Image digitImages[];
	public static Image digitImages2[];
	public static int messageType;
	public static boolean messageVisible;
	public static int messageDelay;
	public static Image blurredImage;
	public static int frameIndex;
	public static int messageTimer;
	public static String messageString;
	public static int messageX;
	public static int messageY;
	public static int messageWidth;
	public static int levelTotal;
	public static Image animImages[];
	public static boolean gameComplete[];
	public static String menuSelect[];
	private static byte storeRecords[][];
	public static int effects[][];
	public static Image iconImages[];
	public static Image panelImages[];
	public static int tileSize;
	public static int damageScale;
	public static Image itemImages[];
	public static int lastNumber;
	public static Image slotTiles[];
	public static Image animImage;
	public static Image guideImages[];
	public static int ammo;
	public static Image lifeImage;
	public static Image headerImage;
	public static int bannerHeight;
	public static int blinkSpacing;
	public static int drawIndex[];
	public static boolean gameFinished;
	public static Image spriteCache[];
	public static Image heartImages[];
	public static Image bigEffectTiles[][];
	public static boolean cursorVisible;
	private static int screenWidth;

	// Counts the goal cells for the current mode; returns true once every target is done.
	private static boolean isPuzzleSolved(boolean flag) {
		if(flag)
			targetCount = 0;
		doneLevels = 0;
		int i = 0;
		for(int j = 0; j < rows; j++)
		{
			for(int k = 0; k < columns; k++)
			{
				if(boardTiles[j][k] == 0)
					continue;
				switch(gameMode)
				{
				default:
					break;

				case 2: // '\002'
					if(flag)
						targetCount++;
					if(boardTiles[j][k] == 2)
						doneLevels++;
					break;

				case 3: // '\003'
					if(boardTiles[j][k] == 3 || boardTiles[j][k] == 4)
					{
						if(flag)
							targetCount++;
						i++;
					}
					break;

				case 6: // '\006'
					if(flag)
					{
						// rows - j is the distance from the bottom. With rows 8, the highest tile
						// 6 at row 2 gives targetCount 6, plus extraRows - rows.
						if(boardTiles[j][k] == 6 && targetCount < rows - j)
						{
							targetCount = rows - j;
							i = targetCount;
						}
						break;
					}
					int l = boardSprites[j][k];
					if(cellData[l][0] >= 13 && cellData[l][0] <= 15 && i < rows - j)
						i = rows - j;
					break;
				}
			}

		}

		if(gameMode == 3)
			doneLevels = targetCount - i;
		if(gameMode == 6)
		{
			int i1 = rowBaseline;
			if(flag)
				targetCount += extraRows - rows;
			else
			if(i <= 1)
				scrollBoard();
			// rowBaseline was read into i1 before scrollBoard could run, so this count uses the
			// baseline from before any growth.
			doneLevels = (targetCount - i) - (extraRows - rows - i1);
		}
		if(targetCount == doneLevels)
			return true;
		else
			return false;
	}

	// Positions the board and the side panels from the widest hint texts and the screen size.
	private static void layoutPanels() {
		if(!bonusActive)
			return;
		if(backBufferWidth <= 0)
			return;
		
		int i = 0;
		int j = 0;
		for(int k = 0; k < 3; k++)
		{
			int l = measureHint(k, true, true);
			if(i < l)
				i = l;
			int i1 = measureHint(k, false, true);
			if(j < i1)
				j = i1;
		}

		int j1 = 0;
		boolean flag = false;
		if(boardY + backBufferHeight > screenHeight - bannerHeight)
		{
			j1 = blinkSpacing;
			flag = true;
		} else
		if(headerImage != null)
			j1 = headerImage.getWidth();
		// The leftover width is split into 3 gaps, or into 2 when the board would overlap the
		// banner and the header does not take a side.
		int k1 = !flag ? 3 : 2;
		// If the widest hints do not fit, the narrower set is used and the bonus is turned off.
		if((i = (i + backBufferWidth) + j1) > screenWidth)
		{
			bonusAllowed = false;
			i = (j + backBufferWidth) + j1;
		}
		lineSpacing = (screenWidth - i) / k1;
		boardX = screenWidth - backBufferWidth - j1;
		if(!flag)
			boardX -= lineSpacing;
		int l1 = screenHeight - bannerHeight;
		int i2 = l1 - (tileSize + getLineHeight()) * 3;
		if(!bonusAllowed)
			i2 -= getLineHeight() * 2;
		
		// The leftover height is split into 4 gaps around three tile-plus-text rows.
		rowSpacing = i2 / 4;
	}

	private final boolean activateBonus() {
		boolean flag = false;
		for(int i = 0; i < 4; i += 2)
		{
			// neighborOffsets holds two (x, y) pairs. Each in turn is tested as the type 10 cell
			// with the other as its partner, and only the first match fires.
			int j = neighborOffsets[i];
			int k = neighborOffsets[i + 1];
			int l = i == 0 ? 2 : 0;
			int i1 = neighborOffsets[l];
			int j1 = neighborOffsets[l + 1];
			if(cellData[boardSprites[k][j]][0] != 10 || !isBasicTile(cellData[boardSprites[j1][i1]][0]))
				continue;
			flag = true;
			cellData[boardSprites[k][j]][0] = -cellData[boardSprites[k][j]][0];
			addScore(40);
			spawnEffect(40, j, k, 0, 0);
			playSoundIfOn(5);
			int k1 = cellData[boardSprites[j1][i1]][0];
			triggerCellType(k1);
			break;
		}

		return flag;
	}

	private static boolean hasAdjacentTarget(int i, int j) {
		int ai[][] = {
			{
				-1, 0
			}, {
				0, -1
			}, {
				1, 0
			}, {
				0, 1
			}
		};
		for(int k = 0; k < ai.length; k++)
		{
			// i is a column and j a row. Only the four edge neighbours inside the board count.
			int l = i + ai[k][0];
			int i1 = j + ai[k][1];
			if(l >= 0 && i1 >= 0 && l < columns && i1 < rows && isBasicTile(cellData[boardSprites[i1][l]][0]))
				return true;
		}

		return false;
	}

	private final void checkRecord() {
		if(!gameEnded)
			return;
		if(!isDemo)
			return;
		int i = sumLevelTotal();
		if(lastNumber < i)
		{
			lastNumber = i;
			showHelpText();
			if(invertControls)
				do
					restartLevel();
				while((Popup.state) == (1));
			BoardUtil.createStore("NLPIRATE2_rec");
		}
	}

	private static boolean explodeAll() {
		boolean flag = false;
		for(int i = 0; i < rows; i++)
		{
			for(int j = 0; j < columns; j++)
			{
				if(boardTiles[i][j] == 0)
					continue;
				int k = boardSprites[i][j];
				if(cellData[k][0] == -12)
				{
					chainFlip(j, i);
					flag = true;
				}
			}

		}

		return flag;
	}

	private final boolean updateTriggers() {
		boolean flag = false;
		for(int i = 0; i < rows; i++)
		{
			for(int j = 0; j < columns; j++)
			{
				if(boardTiles[i][j] == 0)
					continue;
				int k = boardSprites[i][j];
				if(cellData[k][19] > 0 && cellData[k][0] < 0)
				{
					sweepLine(j, i, cellData[k][18] == 1);
					addSprite(j, i, cellData[k][18]);
					flag = true;
				}
			}

		}

		return flag;
	}

	private final boolean hasMovablePair() {
		cellCount = 0;
		for(int i = 0; i < rows; i++)
		{
			// Horizontal pairs are tried before vertical ones, and the first movable pair ends the
			// search.
			for(int j = 0; j < columns - 1; j++)
				if(tryMoveBlock(j, i, 1, 0))
					return true;

		}

		for(int k = 0; k < columns; k++)
		{
			for(int l = 0; l < rows - 1; l++)
				if(tryMoveBlock(k, l, 0, 1))
					return true;

		}

		return false;
	}

	private static boolean setClipRect(Graphics g, int i, int j, int k, int l, int i1, 
			int j1, int k1, int l1) {
		// This intersects the rect with the bounds (i1, j1, k1, l1). For example, i -5, k 20, i1 0
		// gives i 0, k 15. It returns false and leaves the clip alone when nothing remains.
		if(i >= screenWidth || j >= screenHeight || i + k < 0 || j + l < 0)
			return false;
		if(i < i1)
		{
			k -= i1 - i;
			i = i1;
		}
		if(j < j1)
		{
			l -= j1 - j;
			j = j1;
		}
		if(i + k > i1 + k1)
			k = (i1 + k1) - i;
		if(j + l > j1 + l1)
			l = (j1 + l1) - j;
		if(k <= 0 || l <= 0)
			return false;
		g.setClip(i, j, k, l);
		return true;
	}

	private static void skipEmptyColumn() {
		// There must be at least one non-zero tile in cursorRow. The cursor moves left and wraps
		// to the last column.
		while(boardTiles[cursorRow][cursorX] == 0)
		{
			cursorX--;
			if(cursorX < 0)
				cursorX = columns - 1;
		}

	}

	private static boolean charsMatch(char c, char c1, boolean flag) {
		if(c == c1)
			return true;
		if(flag)
		{
			// The offsets are the code points of 'A'/'a' and Cyrillic U+0410/U+0430. Only these
			// two 32-letter ranges compare case-insensitively, and only when flag is set.
			if(c >= 'A' && c <= 'Z' && c1 >= 'a' && c1 <= 'z' && c - 65 == c1 - 97)
				return true;
			if(c >= 'a' && c <= 'z' && c1 >= 'A' && c1 <= 'Z' && c - 97 == c1 - 65)
				return true;
			if(c >= '\u0410' && c <= '\u042F' && c1 >= '\u0430' && c1 <= '\u044F' && c - 1040 == c1 - 1072)
				return true;
			if(c >= '\u0430' && c <= '\u044F' && c1 >= '\u0410' && c1 <= '\u042F' && c - 1072 == c1 - 1040)
				return true;
		}
		return false;
	}

	private static void showMessage(int i, int j, int k, int l, int i1, String s) {
		messageType = i;
		messageTimer = 0;
		frameIndex = 0;
		messageString = s;
		messageY = j;
		messageWidth = k;
		messageX = l;
		messageDelay = i1;
		messageVisible = true;
		messageTimer = 0;
		loadDigitImages();
	}

	private static int[] getFrameGrid(Image image, int i, int j) {
		if(image == null || i < 1 || j < 1)
		{
			return null;
		} else
		{
			int ai[] = new int[4];
			// Integer division drops any remainder. A 100x40 image split 4 by 2 gives frames of
			// 25x20, returned as {w, h, cols, rows}.
			ai[0] = image.getWidth() / i;
			ai[1] = image.getHeight() / j;
			ai[2] = i;
			ai[3] = j;
			return ai;
		}
	}

	private static boolean loadSprite(int i, int j) {
		// The cache has 20 slots, so j must be below 20.
		if(spriteCache == null)
			spriteCache = new Image[20];
		String s = BoardUtil.decode(spritePathPrefix);
		try
		{
			switch(j)
			{
			// Sprite 7 is built from a colour file and a separate "_a" alpha file.
			case 7: // '\007'
				spriteCache[j] = BoardUtil.loadImageWithAlpha((new StringBuffer()).append(s).append(j).append(".png").toString(), (new StringBuffer()).append(s).append(j).append("_a.png").toString());
				break;

			default:
				spriteCache[j] = BoardUtil.loadImage((new StringBuffer()).append(s).append(j).append(BoardUtil.decode(spriteFileSuffix)).toString());
				break;
			}
			if(debugLog)
				System.out.println((new StringBuffer()).append("spr_f_").append(j).toString());
		}
		catch(OutOfMemoryError outofmemoryerror)
		{
			// Running out of memory reports failure instead of propagating.
			return false;
		}
		if(spriteCache[j] != null)
			return true;
		else
			return false;
	}

	private static void reloadSprite(int i) {
		if(spriteCache == null)
			spriteCache = new Image[20];
		String s = BoardUtil.decode(spritePathPrefix);
		try
		{
			switch(i)
			{
			case 7: // '\007'
				spriteCache[i] = BoardUtil.loadImageWithAlpha((new StringBuffer()).append(s).append(i).append(".png").toString(), (new StringBuffer()).append(s).append(i).append("_a.png").toString());
				break;

			default:
				spriteCache[i] = BoardUtil.loadImage((new StringBuffer()).append(s).append(i).append(BoardUtil.decode(spriteFileSuffix)).toString());
				break;
			}
			if(debugLog)
				System.out.println((new StringBuffer()).append("spr_n_").append(i).toString());
		}
		catch(Exception exception)
		{
		}
	}

	// Drops the last occurrence of the value after the 4-byte header and decrements the count byte.
	private static byte[] removeByte(byte abyte0[], int i) {
		int j = -1;
		// The header bytes 0-3 are never searched. The byte compare sign-extends, so a value
		// outside -128..127 never matches.
		for(int k = 4; k < abyte0.length; k++)
			if(abyte0[k] == i)
				j = k;

		// If the value is absent, the same array comes back unchanged.
		if(j == -1)
			return abyte0;
		byte abyte1[] = new byte[abyte0.length - 1];
		System.arraycopy(abyte0, 0, abyte1, 0, j);
		// Byte 2 is the header's count of entries. For example, removing 11 from {a,b,3,d,5,11}
		// gives {a,b,2,d,5}.
		abyte1[2]--;
		System.arraycopy(abyte0, j + 1, abyte1, j, abyte1.length - j);
		return abyte1;
	}

	private static void sleepRemaining(long l, long l1) {
		// This sleeps only for what is left of the frame budget l after l1 has elapsed. An
		// interrupt ends the wait early without error.
		if(l1 < l)
			try
			{
				Thread.sleep(l - l1);
				return;
			}
			catch(Exception exception)
			{
				return;
			}
	}

	private final boolean spawnItems(boolean flag) {
		if(isAnimating)
			return false;
		boolean flag1 = false;
		if(!flag)
		{
			settleBlocks();
			if(damageApplied)
			{
				damageApplied = false;
				damageScale++;
			}
		}
		int ai[] = new int[columns];
		// Columns are visited from the centre outwards. With columns 5 the order is 2, 3, 1, 4, 0,
		// and the last pass's 5 and -1 are skipped.
		for(int i = 0; i < (columns >> 1) + 1; i++)
		{
			for(int j = 0; j < 2; j++)
			{
				if(i == 0 && j > 0)
					continue;
				int i1 = (columns >> 1) + (j != 0 ? -i : i);
				if(i1 < 0 || i1 >= columns)
					continue;
				int k1 = 0;
				// The scan runs bottom-up, and each refilled cell gets an offset one cellStride
				// larger, so a stacked column starts staggered.
				for(int i2 = rows - 1; i2 >= 0; i2--)
				{
					if(boardTiles[i2][i1] == 0)
						continue;
					int k = boardSprites[i2][i1];
					if(cellData[k][0] != 0 || cellData[k][7] > 0)
						continue;
					ai[i1]++;
					flag1 = true;
					anyCellChanged = true;
					dropCell(i1, i2, k1);
					k1 += cellStride;
				}

			}

		}

		return flag1;
	}

	private final void sweepLine(int i, int j, boolean flag) {
		// If flag is true, the whole row j is swept; otherwise the whole column i is. The crossing
		// cell scores 30 and the others 5.
		int k = flag ? columns : rows;
		for(int l = 0; l < k; l++)
		{
			int i1 = flag ? l : i;
			int k1 = flag ? j : l;
			if(boardTiles[k1][i1] == 0)
				continue;
			int j1 = boardSprites[k1][i1];
			if(cellData[j1][0] > 0)
				cellData[j1][0] = -cellData[j1][0];
			int l1 = 5;
			if(i == i1 && j == k1)
				l1 = 30;
			addScore(l1);
			spawnEffect(l1, i1, k1, 0, 0);
			playSoundIfOn(4);
		}

	}

	private final void settleBlocks() {
		boolean flag = false;
		if(flag = updateBoard(true))
			needsRedraw2 = false;
		for(int i = 0; i < rows; i++)
		{
			for(int j = 0; j < columns; j++)
				updateCell(j, i);

		}

	}

	private static void chainFlip(int i, int j) {
		for(int k = j - 1; k <= j + 1; k++)
		{
			for(int l = i - 1; l <= i + 1; l++)
			{
				if(l < 0 || k < 0 || l >= columns || k >= rows || l == i && k == j || boardTiles[k][l] == 0)
					continue;
				int i1 = boardSprites[k][l];
				// Already negative or zero cells are skipped, so each cell flips once and the
				// recursion on -12 ends. Hard mode spares types 13-15 and gives no score.
				if(cellData[i1][0] <= 0 || hardMode && cellData[i1][0] >= 13 && cellData[i1][0] <= 15)
					continue;
				cellData[i1][0] = -cellData[i1][0];
				// A cell that becomes -12 sets off its own 3x3 neighbourhood in turn.
				if(cellData[i1][0] == -12)
					chainFlip(l, k);
				else
				if(!hardMode)
				{
					addScore(5);
					spawnEffect(5, l, k, 0, 0);
				}
			}

		}

	}

	private static void resetState() {
		lastNumber = 0;
		int i = levelCounts.length;
		for(int j = 0; j < i; j++)
		{
			levelCounts[j] = 0;
			hitCounts[j] = 0;
		}

		levelTotal = 1;
		gameFinished = false;
		ammo = 0;
	}

	private static void resetGame() {
		BoardUtil.deleteStore("NLPIRATE2_con");
		BoardUtil.deleteStore("NLPIRATE2_rec");
		resetState();
		Popup.reset();
		// Entry 11 is removed from the first record's list before it is saved again.
		storeRecords[0] = removeByte(storeRecords[0], 11);
		levelTotal = 1;
		saveRecord((byte)0);
	}

	private static void updateCell(int i, int j) {
		int k = boardSprites[j][i];
		if(cellData[k][0] < 0)
		{
			int l = BoardUtil.abs(cellData[k][0]);
			// A pending type 11 in slot 12 keeps the cell alive: its type goes positive again and
			// slot 12 clears, so the next pass zeroes it.
			if(cellData[k][12] == 11)
			{
				cellData[k][12] = 0;
				cellData[k][0] = -cellData[k][0];
				triggerCellEffect(i, j, 11);
			} else
			{
				triggerCellEffect(i, j, l);
				cellData[k][0] = 0;
			}
		}
	}

	private static void releaseResources() {
		inLoading = false;
		effects = null;
		boardSprites = null;
		boardTiles = null;
		boardFlags = null;
		cellData = null;
		animFrames = null;
		bombFrames = null;
		gridImages = null;
		actorTable = null;
		drawIndex = null;
		neighborOffsets = null;
		backgroundImage = null;
		bgImage = null;
		backgroundImage3 = null;
		bigEffectTiles = null;
		expBigImages = null;
		effectFrames = null;
		bigTiles = null;
		animImages = null;
		badgeImage = null;
		itemImages = null;
		bonusTiles = null;
		panelImages = null;
		iconImages = null;
		actorFrames = null;
		background = null;
		backgroundImage2 = null;
		lifeImage = null;
		boardMask = null;
		buttonHit = null;
		heartImages = null;
		headerImage = null;
		backBuffer = null;
	}

	private static void releaseTexts() {
		menuSelect = null;
		gameComplete = null;
		backgroundTiles = null;
	}

	private static void resetMessage() {
		messageString = null;
		frameIndex = 0;
		messageType = 0;
		messageVisible = true;
		digitImages = null;
		digitImages2 = null;
		blurredImage = null;
	}

	private static void releaseImages() {
		slotTiles = null;
		guideImages = null;
		animImage = null;
		bigTiles = null;
		bonusTiles = null;
		panelImages = null;
		iconImages = null;
		backgroundImage2 = null;
	}

	private static void settleAll() {
		for(int i = 0; i < rows; i++)
		{
			for(int j = 0; j < columns; j++)
			{
				if(boardTiles[i][j] == 0)
					continue;
				int k = boardSprites[i][j];
				// This ends only because updateCell leaves the type at zero or clears slot 12, so
				// a cell takes at most two passes.
				for(; cellData[k][0] > 0; updateCell(j, i))
					cellData[k][0] = -cellData[k][0];

			}

		}

	}

	private static void drawTitleScreen(Graphics g) {
		byte byte0 = difficulty;
		drawFilledPanel(g, 0, 0, screenWidth, screenHeight, 2435633);
		int i = fonts[byte0].getHeight();
		int j = i >> 1;
		int k = j;
		int l = menuSelect.length;
		for(int i1 = 0; i1 < l; i1++)
			k += i + j;

		// The menu block is j + n*(i + j) tall. With font height 12 and 3 items, that is 6 + 3*18
		// = 60, centred vertically.
		int j1 = (screenHeight >> 1) - (k >> 1);
		fillArea(g, 0, j1, screenWidth, k, 0, 0xc0);
		int k1 = j1 + (j + (i >> 1));
		for(int l1 = 0; l1 < l; l1++)
		{
			fonts[byte0].drawString(g, menuSelect[l1], screenWidth >> 1, k1, 3);
			k1 += i + j;
		}

		// A tap anywhere on the screen leaves the title.
		if(isTapIn(0, 0, screenWidth, screenHeight))
		{
			nextAction = 53;
			cursorVisible = true;
		}
		drawButtons(g, 1, 2);
	}

	// Draws a direction arrow: an image when available, otherwise a triangle of two-coloured lines.
	private static void drawBorderLines(Graphics g, int i, int j, int k, int l, int i1, boolean flag, 
			int j1) {
		// The blink shifts the arrow 2 pixels on 7 of every 16 frames.
		if(flag && (frameCounter & 0xf) > 8)
			switch(i)
			{
			case 0: // '\0'
				k -= 2;
				break;

			case 1: // '\001'
				k += 2;
				break;

			case 2: // '\002'
				j -= 2;
				break;

			case 3: // '\003'
				j += 2;
				break;
			}
		// A pending move nudges the matching arrow once and is then cleared.
		if(lastMoveDir != 0 && (lastMoveDir < 0 && i == 0 || lastMoveDir > 0 && i == 1))
		{
			k += lastMoveDir;
			lastMoveDir = 0;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if(iconTiles != null)
			switch(i)
			{
			case 0: // '\0'
				if(iconTiles[0] != null)
				{
					// 33 is HCENTER|BOTTOM and 17 is HCENTER|TOP, so the up and down images sit on
					// opposite sides of the point.
					g.drawImage(iconTiles[0], j, k, 33);
					return;
				}
				break;

			case 1: // '\001'
				if(iconTiles[1] != null)
				{
					g.drawImage(iconTiles[1], j, k, 17);
					return;
				}
				break;
			}
		int k1 = 0;
		int l1 = 0;
		int i2 = 0;
		int j2 = 0;
		for(int k2 = j1; k2 > 0; k2 -= 2)
		{
			switch(i)
			{
			case 0: // '\0'
				i2 = -(k1 = -(k2 >> 1));
				l1 = j2 = -(j1 - k2 >> 1);
				break;

			case 1: // '\001'
				i2 = -(k1 = -(k2 >> 1));
				l1 = j2 = j1 - k2 >> 1;
				break;

			case 2: // '\002'
				k1 = i2 = -(j1 - k2 >> 1);
				j2 = -(l1 = -(k2 >> 1));
				break;

			case 3: // '\003'
				k1 = i2 = j1 - k2 >> 1;
				j2 = -(l1 = -(k2 >> 1));
				break;
			}
			g.setColor(l);
			g.drawLine(j + k1, k + l1, j + i2, k + j2);
			if(k2 == j1)
				continue;
			switch(i)
			{
			case 0: // '\0'
			case 1: // '\001'
				if(k1 == 0)
					return;
				k1++;
				i2--;
				break;

			case 2: // '\002'
			case 3: // '\003'
				if(l1 == 0)
					return;
				l1++;
				j2--;
				break;
			}
			g.setColor(i1);
			g.drawLine(j + k1, k + l1, j + i2, k + j2);
		}

	}

}
