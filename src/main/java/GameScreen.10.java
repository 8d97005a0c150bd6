import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

	public static int cellHeight;
	public static int cellWidth;
	public static boolean stateFlag1;
	public static boolean debugLog;
	public static boolean stateFlag2;
	public static boolean stateFlag3;
	public static byte stateByte;
	public static byte fontIndex;
	public static int goalCount;
	public static int lives;
	public static int countdown;
	public static int gameMode;
	public static int[][] boardTiles;
	public static int[][] boardSprites;
	public static int backBufferHeight;
	public static int[][] stateTable;
	public static int rows;
	public static int columns;
	public static int backBufferWidth;
	public static int boardX;
	public static int boardY;
	public static final int[] colorPalette;
	public static final int[] resourceKey1 = {};
	public static final int[] resourceKey2 = {};
	public static final int[] fontIds;
	public static String stateText;
	public static int stateValue1;
	public static int waveLength;
	public static int stateValue2;
	public static int floaterCount;
	public static int flashDuration;
	public static int targetCount;
	public static int stateValue3;
	public static int stateValue4;
	public static int tileBarCount;
	public static int digitCount;
	public static int[][] iconTable;
	public static int stateValue5;
	public static boolean anyCellChanged;
	public static boolean cursorMoved;
	public static boolean stateFlag4;
	public static boolean stateFlag5;
	public static boolean stateFlag6;
	public static boolean stateFlag7;
	private static boolean loadFailed;
	public static boolean stateFlag8;
	public static boolean inLoading;
	public static boolean stateFlag9;
	public static boolean inPauseBox;
	public static boolean inMenu;
	public static boolean stateFlag10;
	public static boolean stateFlag11;
	public static boolean stateFlag12;
	public static boolean isBlocked;
	public static boolean stateFlag13;
	public static boolean stateFlag14;
	public static boolean stateFlag15;
	public static boolean stateFlag16;
	public static boolean inPause;
	public static boolean inDialog;
	public static boolean stateFlag17;
	public static boolean stateFlag18;
	public static boolean stateFlag19;
	public static boolean stateFlag20;
	public static boolean gameOver;
	public static boolean stateFlag21;
	public static boolean stateFlag22;
	public static boolean stateFlag23;
	public static boolean showDialog;
	public static boolean isTouchMode;
	public static boolean busy;
	public static boolean stateFlag24;
	public static boolean stateFlag25;
	public static boolean stateFlag26;
	public static boolean finishedFlag;
	public static boolean stateFlag27;
	public static boolean stateFlag28;
	public static boolean stateFlag29;
	public static boolean stateFlag30;
	public static boolean stateFlag31;
	public static boolean stateFlag32;
	public static int[][] cellData;
	public static Image[] stateImages;
	public static int[] counterValues;
	public static int[] counterLimits;
	public static int[] neighborOffsets;
	public static int[][] actorTable;
	public static int cellStride;
	public static int blinkCounter;
	public static int bonusCount;
	public static int comboCount;
	public static int touchStreak;
	public static int changeCount;
	public static int healthFlashValue;
	public static int stateValue6;
	public static int selectionState;
	public static int timerBlinkTick;
	public static int spawnCountdown;
	public static int starAnimSize;
	public static int[][] cellTable;
	public static boolean hasKey;
	public static int cursorMode;
	public static int cursorX;
	public static int cursorX2;
	public static int cursorRow;
	public static int cursorY;
	public static int cursorAnimTick;
	public static TextFont[] fonts;
	public static int[][] dialogTiles;
	public static Image[] dialogImages;
	public static int floaterSize;
	public static boolean bonusActive;
	private static int screenHeight;
	private static int panelHeight;
	public static int[] levelCounts;
	public static int score;
	public static int[] hitCounts;
	public static int moveCount;
	public static long elapsedTime;
	public static int blinkFrame;
	public static int blinkTimer;
	public static int targetScore;
	public static int healthMax;
	public static int healthLevel;
	public static int bonusStage;
	public static int bonusBarTargetMax;
	public static int bonusBarMax;
	public static int bonusBarValue;
	public static int bonusBarDelay;
	public static int bonusBarState;
	public static int bonusBarTarget;
	public static int bonusFlashDelay;
	public static int bonusFlashState;
	public static int messageTimer;
	public static int[] blinkOffsets;
	public static int[] blinkSizes;
	public static boolean hardMode;
	public static int nextAction;
	public static int healthPercent;
	public static Image[] digitImages;
	public static int digitRowHeight;
	public static int digitsPerRow;
	public static int digitSpacing;
	public static int digitHeight;
	public static int digitWidth;
	public static int digitRowWidth;
	public static int digitRowX;
	public static int digitRowY;
	public static int progressTotal;
	public static int progressValue;
	public static int progressWidth;
	public static int progressBarWidth;
	public static long lastTimerMillis;
	public static Image[] flashImages;
	public static int[][] iconIndex;
	public static int starAnimCount;
	public static int bubbleCount;
	public static int levelCount;
	public static boolean hasSpecial;
	public static int maxLabelWidth;
	public static boolean canBonus;
	public static byte prevState;
	public static Image[] timerImages;
	public static int timerFrame;
	public static boolean backPressed;
	public static int bannerHeight;
	public static int blinkSpacing;
	public static int blinkParam;
	public static int waveTick;
	public static int overlayIndex;
	public static String[][] labelTable;
	public static String[][] figureStrings;
	public static long timerDeadline;
	public static int spriteBase;
	public static int spriteRate;
	public static String[][] targetStrings;
	public static Image[][] barImages;
	public static int healthValue;
	private static long idleSince;
	private static int screenWidth;
	private static int initialHealth;
	public static int pointerX;
	public static int pressX;
	public static int pointerY;
	public static int pressY;

	private static void loadTbarImages() {
		barImages = new Image[tileBarCount][3];
		Image img = null;
		for (int index = 0; index < barImages.length; index++) {
			for (int index2 = 0; index2 < barImages[index].length; index2++) {
				try {
					// Name joins both indices: bar 1, frame 2 loads "tbar12".
					img = BoardUtil.loadImage(("tbar" + index + index2));
				} catch (OutOfMemoryError e) {
					continue;
				}
				barImages[index][index2] = img;
			}
		}

		// healthMax must be nonzero; updateHealthLevel divides by it.
		healthMax = initialHealth;
		healthValue = healthMax;
	}

	/**
	 * 加载目标的文字.
	 */
	private static void loadTargetStrings() {
		targetStrings = BoardUtil.resources.readTable("t_target");
	}

	/**
	 * 加载{@link #figureStrings}.
	 */
	private static void loadFigureStrings() {
		figureStrings = BoardUtil.resources.readTable("t_figure");
	}

	/**
	 * 加载{@link #labelTable}, 并记下第1组文字的最大宽度.
	 */
	private static void loadLabelStrings() {
		labelTable = BoardUtil.resources.readTable(BoardUtil.decode(fontIds));
		if (labelTable == null) {
			// With no table, fatalError is called and loadFailed is set; no widths are measured.
			NET_Lizard.fatalError();
			loadFailed = true;
		} else {
			for (int index = 1; index <= 2; index++) {
				int maxWidth = 0;
				for (int index2 = 0; index2 < labelTable[index].length; index2++) {
					// fonts and fontIndex must be set before this runs.
					int tmp = fonts[fontIndex].stringWidth(labelTable[index][index2]);
					if (tmp > maxWidth) {
						maxWidth = tmp;
					}
				}

				switch (index) {
				case 1:
					maxLabelWidth = maxWidth;
					break;
				default:
					break;
				}
			}
		}
	}

	private static void loadDigitImages() {
		digitImages = new Image[digitCount];
		Image img = null;
		for (int index = 0; index < digitCount; index++) {
			try {
				img = BoardUtil.loadImage((BoardUtil.decode(colorPalette)) + index);
			} catch (OutOfMemoryError e) {
				continue;
			}
			digitImages[index] = img;
			if (digitImages[index] != null) {
				// Width and height keep the largest over all loaded digits.
				if (digitWidth < digitImages[index].getWidth()) {
					digitWidth = digitImages[index].getWidth();
				}
				if (digitHeight < digitImages[index].getHeight()) {
					digitHeight = digitImages[index].getHeight();
				}
			}
		}
		if (digitWidth != 0) {
			digitSpacing = digitWidth >> 4;
			if (digitSpacing < 1) {
				digitSpacing = 1;
			}
			digitSpacing = 0;
			// digitsPerRow is capped to what fits: digits 16 wide on a 240 screen allow 15.
			int maxDigitsPerRow = screenWidth / (digitWidth + digitSpacing);
			if (digitsPerRow > maxDigitsPerRow) {
				digitsPerRow = maxDigitsPerRow;
			}
			digitRowWidth = (digitWidth + digitSpacing) * digitsPerRow - digitSpacing;
			digitRowHeight = digitHeight + (digitSpacing << 1);
			// The row sits half a row above the bottom: height 320 and row 20 give y 290.
			digitRowY = screenHeight - (digitRowHeight >> 1) - digitRowHeight;
			digitRowX = (screenWidth - digitRowWidth) >> 1;
		}
	}

	/**
	 * 设置加载进度, 最大为{@link #progressTotal}.
	 */
	private final void advanceProgress(int percent) {
		// With no total there is nothing to scale against, so this avoids dividing by zero.
		if (progressTotal == 0)
			return;
		progressValue += percent;
		if (progressValue > progressTotal) {
			progressValue = progressTotal;
		}
		// Example: value 50 of 100 on a 200-pixel bar gives 100.
		progressWidth = progressValue * progressBarWidth / progressTotal;
		if (hardMode) {
			loadLevelImage(progressValue);
		}

		update();
		if (debugLog) {
			System.out.println(progressValue);
		}
	}

	/**
	 * 顺序加载资源.
	 */
	private static void runStage(int no) {
		switch (no) {
		case 0:
			loadEntryTable();
			break;
		case 1:
			setupTextStyle();
			break;
		case 2:
			iconTable = loadLevelLayouts("star_anim", starAnimCount, starAnimSize);
			break;
		case 3: {
			// hitCounts and levelCounts are sized before initTimes and loadLevelGoals run.
			levelCount = getPageCapacity();
			hitCounts = new int[levelCount];
			levelCounts = new int[levelCount];
			initTimes();
			loadLevelGoals();
		}
			break;
		case 4:
			// Engine is set up only once, even if this stage runs again.
			if (SoundPlayer.player == null)
				SoundPlayer.init(NET_Lizard.instance);
			loadRecord((byte) 0);
			break;
		case 5:
			// Needs the fonts loaded; a 16-pixel line gives a 24-pixel banner.
			int lineHeight = fonts[fontIndex].getHeight();
			blinkSizes = new int[2];
			blinkOffsets = new int[2];
			blinkSpacing = screenWidth / 3;
			bannerHeight = lineHeight + (lineHeight >> 1);
			loadSoftKeyImages(false);
			break;
		case 6:
			checkMidiFiles();
			break;
		case 7:
			loadRecord((byte) 1);
			break;
		case 8: {
			setEngineRows(blinkParam);
		}
			break;
		case 9:
			loadArrowImages();
			break;
		// Stages 10 and above go to scanImageIndices.
		default:
			scanImageIndices(no);
			break;
		}
	}

	/**
	 * 所有动画全部在这里.
	 */
	private final void updateFrame() {

		// While either flag is set nothing advances, changeCount included.
		if (hasSpecial || hasKey) {
			return;
		}
		changeCount++;
		advanceWave();
		decayShake();
		if (gameOver) {
			showCompletion();
			updateRotation();
			updateWobble();
			return;
		}

		decayCells();
		updateCellLevels();
		animateCells();
		if (hardMode)
			return;
		drainScore();
		advanceBlink();
		sortDrawOrder();
		// True from showIntroDialog ends the frame before any later step.
		if (showIntroDialog()) {
			return;
		}
		tickFlash();
		countActive();
		showStatusText();
		updateVibration();
		cycleBlink();
		updateCursorFrame();
		checkLevelComplete();
		updateParticles();
		tickCooldown();
		updateBonusBars();
		handleInput();
		updateHealthLevel();
		updateElapsed();
		updateTimerIcon();
		updateSprites();
		updateTriggers();
		advanceCounters();
		tickEffects();
		updateProgress();
		renderBackBuffer();
		resetSpawnTimer();
		showNextMessage();
		if (blinkCounter > 0)
			blinkCounter--;
	}

	/**
	 * 单元格位移衰减, 并处理待交换的一对单元格.
	 */
	private final void decayCells() {
		if (isBlocked)
			return;
		if (busy)
			return;
		anyCellChanged = false;
		// Per-frame step by which the offsets in cell slots 3 and 4 and beam slot 4 move toward
		// zero. Each sign is clamped at zero so a step larger than the rest never overshoots:
		// offset 5, step 3 gives 2, then 0.
		int scoreBack = BoardUtil.toFixed(cellWidth) / cellStride;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				int ri = boardSprites[row][column];
				// Slot 6 is a delay: while it counts down the cell gets no other handling this
				// frame and still counts as a change.
				if (cellData[ri][6] > 0) {
					anyCellChanged = true;
					cellData[ri][6] -= 1;
					continue;
				}
				// 落到底部的类型9单元格被清除
				if (cellData[ri][0] == 9 && ((row == rows - 1) || (boardTiles[row + 1][column] == 0))) {
					// Called before the cell is zeroed so it still sees the cell's old values.
					refreshRows(cellData[ri]);
					for (int i = 0; i < cellData[ri].length; i++) {
						cellData[ri][i] = 0;
					}
				}
				if (cellData[ri][3] != 0) {
					anyCellChanged = true;
					if (cellData[ri][3] > 0) {
						cellData[ri][3] -= scoreBack;
						cellData[ri][3] = cellData[ri][3] > 0 ? cellData[ri][3] : 0;
					} else {
						cellData[ri][3] += scoreBack;
						cellData[ri][3] = cellData[ri][3] < 0 ? cellData[ri][3] : 0;
					}
				}
				if (cellData[ri][4] == 0)
					continue;
				anyCellChanged = true;
				if (cellData[ri][4] > 0) {
					cellData[ri][4] -= scoreBack;
					cellData[ri][4] = cellData[ri][4] > 0 ? cellData[ri][4] : 0;
				} else {
					cellData[ri][4] += scoreBack;
					cellData[ri][4] = cellData[ri][4] < 0 ? cellData[ri][4] : 0;
				}
			}
		}
		decayBeams(scoreBack);
		// neighborOffsets holds column and row of the first swapped cell, then of the second. If
		// neither line through the two cells forms a match, the pair is swapped back and the move
		// is not counted.
		if (isDragging() && !activateBonus()) {
			boolean goodMove = true;
			if (!processLine(neighborOffsets[0], neighborOffsets[1], false)
					&& !processLine(neighborOffsets[2], neighborOffsets[3], false))
				goodMove = false;
			if (goodMove) {
				moveCount += 1;
			} else {
				// 没有形成消除, 换回原位
				anyCellChanged = true;
				swapCells(boardSprites[neighborOffsets[1]][neighborOffsets[0]],
						boardSprites[neighborOffsets[3]][neighborOffsets[2]], true);
			}

			// Reset after either outcome.
			neighborOffsets[0] = 0;
			neighborOffsets[1] = 0;
			neighborOffsets[2] = 0;
			neighborOffsets[3] = 0;
		}
		// hardMode is cleared only once no cell, beam or swap moved this frame; until then
		// updateFrame stops after animateCells, so input and the rest of the frame wait for the
		// board to settle.
		if (!anyCellChanged) {
			hardMode = false;
		}
		spawnItems(anyCellChanged);
	}

	private static void advanceCounters() {
		if (counterValues == null)
			return;
		// Only counters 10 and 12 advance; each wraps to 0 after passing its limit, so it stays in
		// 0..limit. counterLimits must be at least as long as counterValues.
		for (int currId = counterValues.length - 1; currId >= 0; currId--) {
			switch (currId) {
			case 10:
			case 12:
				counterValues[currId]++;
				if (counterValues[currId] > counterLimits[currId]) {
					counterValues[currId] = 0;
				}
				break;
			default:
				break;
			}
		}
	}

	private static void decayBeams(int minus) {
		if (actorTable == null)
			return;
		for (int currId = 0; currId < actorTable.length; currId++) {
			// Slot 0 > 0 marks a live beam; once its offset is 0 the beam is cleared on the
			// following frame.
			if (actorTable[currId][0] > 0) {
				if (actorTable[currId][4] != 0) {
					anyCellChanged = true;
					if (actorTable[currId][4] > 0) {
						actorTable[currId][4] -= minus;
						actorTable[currId][4] = actorTable[currId][4] > 0 ? actorTable[currId][4] : 0;
					} else {
						actorTable[currId][4] += minus;
						actorTable[currId][4] = actorTable[currId][4] < 0 ? actorTable[currId][4] : 0;
					}
				} else
					actorTable[currId][0] = 0;
			}
		}
	}

	/**
	 * Acts every second frame; bonusCount cycles through 0 .. 2*waveLength - 2.
	 */
	private static void advanceWave() {
		waveTick++;
		if (waveTick >= 2) {
			waveTick = 0;
			bonusCount += 1;
			if (bonusCount >= (waveLength << 1) - 1)
				bonusCount = 0;
			overlayIndex = bonusCount - 1;
			if (overlayIndex >= waveLength)
				overlayIndex -= waveLength - overlayIndex;
			if (overlayIndex < 0)
				overlayIndex = 0;
		}
	}

	private static void updateCellLevels() {
		for (int rowNumber = 0; rowNumber < rows; rowNumber++)
			for (int columnNumber = 0; columnNumber < columns; columnNumber++) {
				int currentSpriteIndex = boardSprites[rowNumber][columnNumber];
				// Recomputed from the board position each frame, because boardSprites can map a
				// position to a different cell after a swap or fall.
				cellData[currentSpriteIndex][14] = isBlockedEdge(columnNumber, rowNumber);
			}
	}

	/**
	 * 棋盘完全静止且没有可走的步时, 打开对话框.
	 */
	private final void checkLevelComplete() {
		if (inDialog)
			return;
		if (anyCellChanged)
			return;// 检测是否动起来
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				if (boardTiles[row][column] == 0)
					continue;
				int currentSpriteIndex = boardSprites[row][column];
				// Any occupied tile that is still empty, moving, delayed or has slot 7 set means
				// the board is not at rest, so no dialog yet.
				if (cellData[currentSpriteIndex][0] == 0 || cellData[currentSpriteIndex][3] != 0
						|| cellData[currentSpriteIndex][4] != 0 || cellData[currentSpriteIndex][6] != 0
						|| cellData[currentSpriteIndex][7] != 0)
					return;
				if (cellData[currentSpriteIndex][0] == 10 && hasAdjacentTarget(column, row))
					return;
			}
		}
		// The dialog opens only when the board is at rest and hasMovablePair finds nothing.
		if (hasMovablePair())
			return;
		inDialog = true;
	}

	/**
	 * 气泡消失动画.
	 */
	private static void updateParticles() {
		if (cellTable == null) {
			cellTable = new int[bubbleCount][5];
		}
		for (int currId = 0; currId < bubbleCount; currId++) {
			if (cellTable[currId][4] > 0) {
				if (cellTable[currId][2] != 0) {
					// Each speed loses a part of itself every frame and snaps to 0 inside minStep,
					// so it stops instead of shrinking forever.
					cellTable[currId][2] -= BoardUtil.divide(cellTable[currId][2], 2);
					if ((cellTable[currId][2] < BoardUtil.minStep) && (cellTable[currId][2] > -BoardUtil.minStep)) {
						cellTable[currId][2] = 0;
					}
				}
				if (cellTable[currId][3] != 0) {
					cellTable[currId][3] -= BoardUtil.divide(cellTable[currId][3], 2);
					if ((cellTable[currId][3] < BoardUtil.minStep) && (cellTable[currId][3] > -BoardUtil.minStep)) {
						cellTable[currId][3] = 0;
					}
				}
				// advanceProgress runs once per bubble, because slot 4 is cleared here.
				if ((cellTable[currId][2] == 0) && (cellTable[currId][3] == 0)) {
					cellTable[currId][4] = 0;
					advanceProgress();
				}
			}
		}
	}

	/**
	 * 更新光标状态.
	 */
	private static void updateCursorFrame() {
		switch (cursorMode) {
		case 0:
			// Mode 0: the tick cycles 0..3 and comboCount toggles 0/1 every 4 frames; a cursor
			// moved by touch holds it at 0.
			cursorAnimTick++;
			if (cursorAnimTick >= 4) {
				cursorAnimTick = 0;
			}
			if (cursorAnimTick == 0) {
				comboCount++;
			}
			if (comboCount >= 2) {
				comboCount = 0;
			}
			if (cursorMoved) {
				comboCount = 0;
			}
			break;
		case 1:
			comboCount = selectionState == 0 ? 2 : 3;
			break;
		default:
			break;
		}
		cursorX2 = boardX + cursorX * cellWidth;
		cursorY = boardY + cursorRow * cellWidth;
	}

	private static void updateFloaters(int minCount, int density) {
		if (dialogImages == null)
			return;
		boolean isNow = false;
		if (dialogTiles == null) {
			// Count scales with screen area against 240x320: density 20 gives 20 there and 5 on
			// 480x640, raised to minCount. Only set on the first call.
			floaterCount = density * 240 * 320 / (screenWidth * screenHeight);
			if (floaterCount < minCount) {
				floaterCount = minCount;
			}

			dialogTiles = new int[floaterCount][5];
			isNow = true;
		}

		for (int currId = 0; currId < floaterCount; currId++) {
			int[] floater = dialogTiles[currId];
			if (isNow) {
				computeBounds(floater, 0, screenHeight + floaterSize, screenWidth, panelHeight);
			}
			// Slot 1 is fixed-point; a floater that rises more than floaterSize above the top is
			// placed again below the bottom.
			floater[1] -= floater[2];
			if (BoardUtil.toPixels(floater[1]) < -floaterSize) {
				computeBounds(floater, 0, screenHeight + floaterSize, screenWidth, panelHeight);
			}
		}
	}

	private static void cycleBlink() {
		blinkTimer++;
		// Blink frame flips every 3 frames.
		if (blinkTimer >= 3) {
			blinkTimer = 0;
			blinkFrame = blinkFrame == 0 ? 1 : 0;
		}
	}

	private final void showMessageBox(boolean isFailed) {
		if (isFailed) {
			// The failure box shows only below the target; the success box shows once, since
			// finishedFlag stays set.
			if (score >= targetScore)
				return;
		} else {
			if (gameOver)
				return;
			if (anyCellChanged)
				return;// 检测是否动起来
			if (finishedFlag)
				return;
			if (score < targetScore) {
				return;
			}
			finishedFlag = true;
		}
		inLoading = true;
		idleSince = 0L;
		// prevState is forced to 10 around runGameLoop and put back afterwards, so the caller's
		// state survives the box.
		byte savedState = prevState;
		prevState = 10;
		int boxSize = screenWidth < screenHeight ? screenWidth : screenHeight;
		// Shift binds looser than minus, so this is (screenWidth - boxSize) / 2: on 320x240 the
		// box is 240 wide and starts at x 40; on 240x320 it starts at 0.
		int boxX = screenWidth - boxSize >> 1;
		int boxHeight = backBufferHeight - cellHeight;
		int boxY = boardY + (backBufferHeight - boxHeight >> 1);
		String text;
		if (isFailed)
			text = labelTable[13][6] + " " + score + labelTable[13][1] + "\r\n" + labelTable[13][0] + targetScore
					+ labelTable[13][1];
		else
			text = labelTable[13][2] + "\r\n" + labelTable[13][3]
					+ (isTouchMode ? labelTable[13][5] : labelTable[13][4]);
		layoutText(text, boxX, boxY, boxSize, boxHeight, true, true, true, 256, false, true);
		runGameLoop();
		releaseTexts();
		inLoading = false;
		prevState = savedState;
	}

	/**
	 * 倒计时.
	 */
	private final void updateTimerIcon() {
		if (gameOver)
			return;
		if (countdown > 0) {
			// Once the deadline is passed, or the second frame image is missing, the icon stays on
			// frame 0.
			if ((elapsedTime > timerDeadline) || (timerImages[1] == null)) {
				timerBlinkTick = 0;
				timerFrame = 0;
				return;
			}
			if (BoardUtil.abs((int) (elapsedTime - lastTimerMillis)) > 1000) {
				lastTimerMillis = elapsedTime;
				playSoundIfOn(1);
			}
			timerBlinkTick++;
			if (timerBlinkTick >= 4) {
				timerBlinkTick = 0;
				timerFrame = timerFrame == 0 ? 1 : 0;
			}
		} else if (lives > 0) {
			timerFrame = 7;
		}
	}

	private static void updateBonusBars() {
		// Bar step scales with screen width, at least 1: 240 wide gives 3 per frame.
		int factor = screenWidth >> 6;
		if (factor < 1) {
			factor = 1;
		}
		// First bar: a negative state drains it to 0 and returns to 0; state 0 with canBonus waits
		// over 20 frames, then the bar fills and is held at bonusBarMax.
		if (bonusBarState < 0 && bonusBarValue > 0) {
			bonusBarValue -= factor;
			if (bonusBarValue <= 0) {
				bonusBarValue = 0;
				bonusBarState = 0;
			}
		}
		if (bonusBarState == 0 && canBonus) {
			bonusBarDelay++;
			if (bonusBarDelay > 20) {
				bonusBarState = 1;
			}
		}
		if (bonusBarState > 0 && bonusBarValue < bonusBarMax) {
			bonusBarValue += factor;
			if (bonusBarValue >= bonusBarMax) {
				bonusBarValue = bonusBarMax;
			}
		}
		if (bonusFlashState < 0 && bonusBarTarget > 0) {
			bonusBarTarget -= factor;
			if (bonusBarTarget < 0) {
				bonusBarTarget = 0;
				bonusFlashState = 0;
			}
		}
		if (bonusFlashState == 0 && bonusStage == 1 && !bonusActive) {
			bonusFlashDelay++;
			if (bonusFlashDelay > 20) {
				bonusFlashState = 1;
			}
		}
		// Reaching the target sets bonusStage to 2, so the 20-frame wait above, which needs stage
		// 1, cannot start again.
		if (bonusFlashState > 0 && bonusBarTarget < bonusBarTargetMax) {
			bonusBarTarget += factor;
			if (bonusBarTarget >= bonusBarTargetMax) {
				bonusBarTarget = bonusBarTargetMax;
				bonusFlashState = -1;
				bonusStage = 2;
			}
		}
	}

	/**
	 * 判断血条等级.
	 */
	private static void updateHealthLevel() {
		// healthMax must not be zero. Example: 30 of 80 gives 37, level 2.
		int tmpBarWidth = healthValue * 100 / healthMax;
		if (tmpBarWidth <= 20) {
			// The flash starts only when the percent crosses the threshold from above: 45 then 38
			// starts it, 38 then 35 does not.
			if (healthPercent > 20) {
				healthFlashValue = flashDuration;
			}
			healthLevel = 3;
		} else if (tmpBarWidth <= 40) {
			if (healthPercent > 40) {
				healthFlashValue = flashDuration;
			}
			healthLevel = 2;
		} else {
			healthLevel = 1;
		}
		// Falls back to level 1 when the images for the chosen level are not loaded.
		if ((barImages == null) || (barImages[healthLevel] == null)
				|| (barImages[healthLevel][0] == null)) {
			healthLevel = 1;
		}
		healthPercent = tmpBarWidth;
		if (healthFlashValue > 0) {
			healthFlashValue -= 1;
		}
	}

	private static void decayShake() {
		int minSide = screenWidth < screenHeight ? screenWidth : screenHeight;
		int factor = minSide >> 5;
		if (factor < 1) {
			factor = 1;
		}
		// Shrinks by the short screen side / 32, at least 1: 240 gives 7.
		if (messageTimer > 0) {
			messageTimer -= factor;
			if (messageTimer < 0) {
				messageTimer = 0;
			}
		}
	}

	private final void showStatusText() {
		if (gameOver)
			return;
		if (anyCellChanged)
			return;// 检测是否动起来
		if (busy)
			return;
		if (inMenu)
			return;
		// inMenu stays set, so this status box appears only once.
		inMenu = true;
		inPauseBox = true;
		idleSince = 0L;
		byte savedState = prevState;
		prevState = 10;
		int boxSize = screenWidth < screenHeight ? screenWidth : screenHeight;
		int boxX = screenWidth - boxSize >> 1;
		int boxHeight = panelHeight;
		int boxY = screenHeight - boxHeight >> 1;
		String text = "";
		switch (gameMode) {
		case 2:
			text = text + targetStrings[5][0];
			break;
		case 3:
			text = text + targetStrings[3][0];
			break;
		case 5:
			text = text + targetStrings[6][0] + " " + goalCount + " " + targetStrings[6][1];
			break;
		case 6:
			text = text + targetStrings[4][0] + " " + targetCount + " " + targetStrings[4][1];
			break;
		default:
			break;
		}
		String fullText = text + " ";
		if (lives > 0)
			fullText = fullText + targetStrings[1][0] + " " + lives + " " + targetStrings[1][1];
		else if (countdown > 0)
			fullText = fullText + (targetStrings[2][0]) + " " + formatTime((long) countdown) + " "
					+ (targetStrings[2][1]);
		layoutText(fullText, boxX, boxY, boxSize, boxHeight, true, true, true, 256, false, true);
		runGameLoop();
		releaseTexts();
		inPauseBox = false;
		prevState = savedState;
	}

	private static void updateSprites() {
		if (flashImages == null) {
			return;
		}
		for (int cellNo = 0; cellNo < cellData.length; cellNo++) {
			int cellState = cellData[cellNo][11];
			if (cellState > 0) {
				cellData[cellNo][10] += 1;
				// Slot 11 is a 1-based index into iconIndex; slot 10 steps through that sequence,
				// then both reset to 0.
				if (cellData[cellNo][10] >= iconIndex[cellState - 1].length) {
					cellData[cellNo][10] = 0;
					cellData[cellNo][11] = 0;
				}
			}
		}
		spawnCountdown -= 1;
		if (spawnCountdown <= 0) {
			spawnCountdown = BoardUtil.randomRange(spriteRate, spriteBase);
			assignRandomRoom();
		}
	}

	/**
	 * 拖动宝石到相应的位置用.
	 */
	private final void handleTouch() {

		if (!isTouchMode)
			return;
		if (anyCellChanged)
			return;// 检测是否动起来

		if (backPressed) {
			cursorMoved = false;
		}
		if ((hasKey) || (showDialog) || (gameOver) || (inLoading) || (inPause) || (inPauseBox)) {
			return;
		}

		int tmpCursorX = 0;
		int tmpCursorY = 0;
		int posY = boardY;
		for (int row = 0; row < rows; row++) {
			int posX = boardX;
			for (int column = 0; column < columns; column++) {
				if (boardTiles[row][column] != 0) {
					// Every occupied tile is tested, so the last one that matches the drag sets
					// the cursor.
					if (isPressedIn(posX, posY, cellWidth, cellHeight)) {
						tmpCursorX = cursorX;
						tmpCursorY = cursorRow;
						cursorX = column;
						cursorRow = row;
						switch (cursorMode) {
						case 0:
							cursorMoved = true;
							touchStreak++;
							break;
						case 1:
							useBomb();
							break;
						default:
							break;
						}
					}
				}
				posX += cellWidth;
			}
			posY += cellHeight;
		}
		if (cursorMoved) {
			if (isPointerIn(boardX, boardY, backBufferWidth, backBufferHeight)) {
				int distX = pointerX - pressX;
				int distY = pointerY - pressY;
				int thresholdX = cellWidth >> 1;
				int thresholdY = cellHeight >> 1;
				// Only the dominant axis counts and it must pass half a cell: -1 up, -2 down, -3
				// left, -4 right.
				if (BoardUtil.abs(distX) > BoardUtil.abs(distY)) {
					if (distX > thresholdX) {
						nextAction = -4; // 右
					}
					if (distX < -thresholdX) {
						nextAction = -3; // 左
					}
				} else {
					if (distY > thresholdY) {
						nextAction = -2; // 下
					}
					if (distY < -thresholdY) {
						nextAction = -1; // 上
					}
				}
			}
		}
		if (touchStreak >= 2) {
			switch (cursorMode) {
			case 0:
				// The new cell is compared with the previously touched one and the move points
				// from the new cell back toward the old: old column 3, new column 2 on the same
				// row gives -4 (right).
				if ((tmpCursorX - 1 == cursorX) && (tmpCursorY == cursorRow)) {
					nextAction = -4;
				}
				if ((tmpCursorX + 1 == cursorX) && (tmpCursorY == cursorRow)) {
					nextAction = -3;
				}
				if ((tmpCursorX == cursorX) && (tmpCursorY - 1 == cursorRow)) {
					nextAction = -2;
				}
				if ((tmpCursorX == cursorX) && (tmpCursorY + 1 == cursorRow)) {
					nextAction = -1;
				}
				break;
			default:
				break;
			}
			// Reset to 1 rather than 0 so the next touch is compared against this one.
			touchStreak = 1;
		}
	}
}
