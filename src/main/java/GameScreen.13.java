import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas
  implements Runnable
{

  public static int fadeAlpha;
  public static int cellHeight;
  public static int cellWidth;
  public static boolean allLevelsUnlocked;
  public static boolean animating;
  public static boolean gameOver2;
  public static boolean debugLog;
  public static boolean hasOffset;
  public static boolean isLocked;
  public static byte menuFontIndex;
  public static byte fontIndex;
  public static int frameCount;
  public static int stackCount;
  public static int hasStack;
  public static int boardRows;
  public static int boardAreaW;
  public static int boardAreaX;
  public static int boardY;
  public static byte itemCol;
  public static byte itemRow;
  public static byte popupCol;
  public static byte popupRow;
  public static int rowBaseline;
  public static boolean hasMusic;
  public static boolean showHints = true;
  public static boolean needsRedraw;
  public static boolean hasSound = true;
  public static boolean isDemo;
  public static final int[] columnCounts;
  public static final int[] assetKeyTable;
  public static final int[] pieceTypes;
  public static final int[] iconIds;
  public static final int[] widths;
  public static String labelPrefix;
  public static int healthFlashValue;
  public static int targetCount;
  public static int doneLevels;
  public static int scrollStep;
  public static int activeSlotCount;
  public static int bestScore;
  public static int digitCount;
  public static boolean scrolling;
  public static int animStep;
  public static int panelStyle;
  public static Image[] arrowImages;
  public static int[][] picGrid;
  public static boolean cheatEnabled;
  public static boolean menuPending;
  public static boolean showDialog;
  private static boolean stopping;
  public static boolean compactMode;
  public static boolean pulseDone;
  public static boolean inPauseBox;
  public static boolean pauseRequested;
  public static boolean inTitle;
  public static boolean isSliding;
  public static boolean bombActive;
  public static boolean selectionCancelled;
  public static boolean isTouchMode;
  public static boolean isLoading;
  public static boolean clearScreenOnce;
  public static boolean inMenu;
  public static Image[] markerImages;
  public static Image[][] pieceFrames;
  public static Image[][] enemyFrames;
  public static Image[][] bombFrames;
  public static int[] counterValues;
  public static int[] counterLimits;
  public static int blinkCounter;
  public static int blinkPeriod;
  public static int cooldownOrCount;
  public static int cooldownTicks;
  public static int cycleCount;
  public static int bonusCount;
  public static int comboCount;
  public static int touchStreak;
  public static int cursorState;
  public static int maxY;
  public static int minY;
  public static int baseX;
  public static int footerIconSize;
  public static int baseY;
  private static byte[][] indexTable;
  public static boolean hasKey;
  public static int pageNumber;
  public static Image[] iconImages;
  public static int extraSpan;
  public static boolean isTrial;
  public static TextFont[] fonts;
  private static boolean loopActive;
  public static int[][] dialogTiles;
  public static boolean isLandscape;
  private static int screenHeight;
  private static int centerY;
  public static int nextAction;
  public static boolean actionCancel;
  public int[] splashKeys = {50, 1};
  public static int levelTotal;
  public static boolean[] cheatUnlocked;
  public static int buttonHeight;
  public static boolean dialogShown;
  public static String[] menuLabels;
  public static int contentHeight;
  public static int dialogSize;
  public static int viewHeight;
  public static int footerX;
  public static int textX;
  public static int textStartY;
  public static int menuX;
  public static int menuY;
  public Image splashImage;
  public short splashWidth = -1;
  public static boolean hasSpecial;
  public static Image background2;
  public static int bodyWidth;
  private static byte[][] optionTables = {
    {0, 0, 5, 0, 18, 43, 2, 12, 13}, {0, 1, 4, 0, 8, 33, 9, 21}, {3, 1, 1, 1}, {0, 2, 2, 0, 14, 16},
    {0, 0, 0, 0}, {0, 0, 0, 0}, {1, 32, 1, 0}, {0, 0, 0, 0},
    {2, 11, 0, 1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14}, {2, 2, 0, 1, 15, 16}, {0, 0, 0, 0}, {1, 21, 1, 0},
    {1, 24, 1, 0}, {1, 25, 1, 0}, {1, 26, 1, 0}, {1, 32, 1, 0},
    {3, 27, 0, 1}, {0, 0, 0, 0}, {1, 22, 1, 0}, {0, 0, 0, 0},
    {0, 0, 0, 0}, {3, 28, 0, 1}, {1, 26, 1, 0}, {0, 3, 2, 0, 22, 24},
    {3, 27, 1, 1}, {3, 29, 23, 1}, {0, 0, 0, 0}, {1, 30, 1, 0},
    {1, 31, 1, 0}, {1, 32, 1, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
    {0, 0, 0, 0}, {2, 2, 0, 1, 17, 18}, {0, 0, 0, 0}, {0, 0, 0, 0},
    {0, 0, 0, 0}, {2, 2, 0, 1, 19, 20}, {1, 32, 1, 0}, {0, 0, 0, 0},
    {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {1, 23, 1, 0},
  };
  public static Image logoImage;
  public static Image dialogBg;
  public static Image overlayImage;
  public static int padStart;
  public static int padEnd;
  public static byte phase2;
  public static Image[] headerImages;
  public static int headerHeight;
  public String[] orientationLines;
  public static int currentColumn;
  public static int extraWidth;
  public static int scoreValue;
  public static int totalValue;
  public static int scrollDirection;
  public static int scrollStep2;
  public static int scrollRemaining;
  private static long frameBudget;
  public static Image buttonImage;
  public static Image buttonPressedImage;
  public static int bannerHeight;
  public static boolean playerAlive;
  public static int blinkParam;
  public static Image[] previewImages;
  public boolean stopped;
  public static String[][] labelTable;
  public boolean paused;
  private static long frameMillis;
  private static long updateMillis;
  private static long drawMillis;
  private static long fadeStart;
  private static long updateEnd;
  private static long drawEnd;
  private static long frameStart;
  public static boolean hasNewAction;
  public static boolean hasEngine;
  public static byte startMode;
  private static int screenWidth;
  private static int centerX;


	private final boolean drawOrientationWarning(Graphics graphics, int color, TextFont font){
		int width = getWidth();
		int height = getHeight();
		// Reports wrong orientation only when both canvas sides sit closer to the swapped screen
		// sides, meaning the canvas width matches the screen height and the canvas height matches
		// the screen width.
		boolean isWrongOrientation = (Math.abs(getScreenWidth() - height) < Math.abs(getScreenWidth() - width) && Math.abs(getScreenHeight() - width) < Math.abs(getScreenHeight() - height));
		if (!isWrongOrientation) return false;

		int screenW = getScreenWidth();
		int screenH = getScreenHeight();
		if( orientationLines == null || orientationLines.length <= 0 ){
			// Lines are wrapped to three quarters of the screen width, 180 on a 240 wide screen,
			// and kept for later calls.
			try {orientationLines = BoardUtil.resources.wrapText(BoardUtil.resources.getString("rot_scr_err"), font, 
				(screenW*3)>>2, true );} catch(Exception ex){}
		}
		// Falls back to built-in text when the string lookup fails or yields no lines.
		if( orientationLines == null || orientationLines.length <= 0 ){
			try {orientationLines = BoardUtil.resources.wrapText("This screen orientation is not supported.  Please adjust your screen position to continue.", font, 
				(screenW*3)>>2, true );} catch(Exception ex){}
		}

		graphics.setClip(0, 0, screenW, screenH);
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenW, screenH);

		if( orientationLines != null ) {
			int ys = font.getHeight()*2;
			// Shift binds looser than minus, so this is (screenH - blockHeight) >> 1. The block
			// drops the gap under the last line: font height 10, descent 2, three lines gives ys
			// 20 and block 60 - (20 - 8) = 48, so on a 320 high screen y starts at 136.
			int y = screenH - (ys*orientationLines.length - (ys-(font.getHeight()-font.descent)))>>1;
			for(int ii=0; ii<orientationLines.length; ii++){
				int x = (screenW - (font.stringWidth(orientationLines[ii])))>>1;
				font.drawString(graphics, orientationLines[ii], x, y, Graphics.TOP|Graphics.LEFT);
				y += ys;
			}
		}

		return true;
	}


  private static void placeSprite(int col, int row, int type, int[] slot)
  {
    switch(type)
    {
    case 7: // '\007'
      markVisited(3);
      markVisited(4);
      break;

    case 8: // '\b'
      markVisited(5);
      break;

    case 9: // '\t'
      markVisited(6);
      break;

    case 11: // '\013'
      markVisited(7);
      break;

    case 12: // '\f'
      markVisited(8);
      break;

    case 13: // '\r'
    case 14: // '\016'
    case 15: // '\017'
      markVisited(2);
      break;
    }
    if(type == 11)
    {
      // Type 11 keeps its original type in slot[12] and is then replaced by a weighted pick.
      slot[12] = type;
      type = randomTileKind(false);
    }
    slot[0] = type;
    // This is the cell centre. For boardAreaX 10, cellWidth 20 and col 2 it gives x = 10 + 10 + 40
    // = 60.
    slot[1] = (boardAreaX + (cellWidth >> 1)) + col * cellWidth;
    slot[2] = (boardY + (cellHeight >> 1)) + row * cellWidth;
  }

  public final void run()
  {
    stopped = false;
    stopping = false;
    initScreen();
    // The license is set up and checked before anything loads. When it has expired, the app quits
    // at once.
    LicenseCheck.init(this, BoardUtil.appParams[0]);
    isTrial = LicenseCheck.checkTrial(isTrial);
    if(LicenseCheck.isExpired())
    {
      NET_Lizard.quit();
      return;
    }
    // The link label comes from the first app property found. If neither is present it stays null,
    // and the main menu then leaves out item 28.
    if(labelPrefix == null)
      try
      {
        labelPrefix = NET_Lizard.instance.getujdAppProperty("SiteURL");
      }
      catch(Exception _ex) { }
    if(labelPrefix == null)
      try
      {
        labelPrefix = NET_Lizard.instance.getujdAppProperty("MIDlet-Info-URL");
      }
      catch(Exception _ex) { }
    Popup.init(this, BoardUtil.appParams[0]);
    // Fades run only when alpha drawing is confirmed. Any failure turns them off.
    if(isLoading)
      try
      {
        isLoading = supportsAlpha();
      }
      catch(Exception _ex)
      {
        isLoading = false;
      }
    loadFigureStrings();
    loadLabelStrings();
    loadTargetStrings();
    // stopping can already be set by now, so setup is abandoned before any images load.
    if(stopping)
      return;
    initPointerSupport();
    if(isLocked)
    {
      for(int i = 0; i < 32; i++)
        runStage(i);

      saveRecord((byte)0);
    }
    else
    {
      runSplashAnimation();
      if(stopping)
        return;
      boolean flag;
      if(flag = runSplashDelay())
        loadMenu();
    }
    if(showHints)
      showHelpText();
    dialogBg = null;
    overlayImage = null;
    refreshWithState();
    hasSpecial = true;
    // The outer loop ends only when stopping is set, after which the music stops and the app
    // quits.
    do
    {
      if(stopping)
        break;
      if(hasSpecial)
      {
        phase2 = 1;
        runMainMenu();
      } else
      if(hasKey)
      {
        phase2 = 1;
        showPauseMenu();
      }
      for(phase2 = 2; loopActive;)
      {
        // When the trial time runs out, the game loop ends and control returns to the main menu.
        if(isTrial && LicenseCheck.checkTimeLimit(hasSpecial))
        {
          resetFrameFlags();
          nextAction = 0;
          loopActive = false;
          hasSpecial = true;
          break;
        }
        // While a license screen is up, only repaints run and the game state is not updated.
        if(LicenseCheck.isShowing())
        {
          repaint();
          serviceRepaints();
          try
          {
            Thread.sleep(7L);
          }
          catch(Exception _ex) { }
        } else
        {
          frameStart = System.currentTimeMillis();
          handleKeyAction();
          // Drops the pending action for this frame.
          if(actionCancel)
          {
            nextAction = 0;
            actionCancel = false;
          }
          if(!loopActive)
            break;
          if(!LicenseCheck.isBlocking())
          {
            updateFrame();
            updateEnd = System.currentTimeMillis();
            updateMillis = updateEnd - frameStart;
            update();
            drawEnd = System.currentTimeMillis();
            drawMillis = drawEnd - updateEnd;
            frameMillis = drawEnd - frameStart;
            try
            {
              Thread.sleep(7L);
            }
            catch(Exception _ex) { }
            // frameMillis is taken before the fixed 7 ms sleep, so a frame lasts at least
            // frameBudget plus 7 ms. With a 40 ms budget and 25 ms of work, the loop sleeps 7 + 15
            // ms, 47 ms in all.
            if(frameMillis < frameBudget)
            {
              try
              {
                Thread.sleep(frameBudget - frameMillis);
              }
              catch(Exception _ex) { }
              frameMillis = frameBudget;
            }
          }
        }
      }

    } while(true);
    stopMusic();
    NET_Lizard.quit();
  }

  private void showPauseMenu()
  {
    hasKey = true;
    indexTable[1][2] = (byte)(playerAlive ? 0 : 1);
    indexTable[18][2] = (byte)(isTouchMode ? 0 : 1);
    if(compactMode)
      indexTable[0] = removeByte(indexTable[0], 2);
    else
    {
      int aint[] = {
        -1
      };
      indexTable[0] = insertCode(indexTable[0], 2, aint);
    }
    if(!showHints)
      indexTable[13] = removeByte(indexTable[13], 1);
    if(!hasSound)
      indexTable[13] = removeByte(indexTable[13], 18);
    indexTable[0] = removeByte(indexTable[0], 14);
    int h = fonts[fontIndex].getHeight();
    if(headerImages == null || headerImages[0] == null)
      h <<= 1;
    else
      h = headerHeight;
    int border = h>>2;
    int boxWidth = bodyWidth + (extraSpan << 1);
    // Box width is clamped to no more than screenWidth and no less than centerX.
    if(boxWidth > screenWidth)
      boxWidth = screenWidth;
    else
    if(boxWidth < centerX)
      boxWidth = centerX;
    int boxX = centerX - (boxWidth >> 1);
    int boxHeight = centerY + (screenHeight >> 3);
    int boxY = (screenHeight - boxHeight - bannerHeight) >> 1;
    startDialog(indexTable, labelTable[2], boxX, boxY, boxWidth, boxHeight, h, border, true);
    boolean running = true;
    byte action;
    // Any choice closes the menu after one pass
    while(true)
    {
      // Clearing nextAction on exit keeps the key that closed the menu from reaching the game.
      if(!running)
      {
        endDialog();
        hasKey = false;
        nextAction = 0;
        return;
      }
      action = runDialogLoop();
      running = false;
      switch(action)
      {
      case 15: // '\017'
        if(!inPauseBox)
          pauseRequested = false;
        loopActive = true;
        break;

      case 3: // '\003'
        loopActive = true;
        pauseBriefly();
        break;

      // Records 3 and 0 are saved before resources are released. Setting stopping ends the loop in
      // run().
      case 5: // '\005'
        refreshWithState();
        loopActive = false;
        stopping = true;
        saveRecord((byte)3);
        saveRecord((byte)0);
        releaseResources();
        break;
      case 4: // '\004'
        stopGame();
        break;
      default:
        loopActive = true;
        break;
      }
    }

  }

  private final void showCheatScreen()
  {
    cheatEnabled = true;
    phase2 = 10;
    dialogTiles = null;
    layoutText(BoardUtil.decode(pieceTypes), 0, 0, screenWidth, screenHeight, true, false, true, 256, true, false);
    releaseTexts();
    if(cheatUnlocked[0])
    {
      clearScreenOnce = true;
      allLevelsUnlocked = true;
      int ai1[] = {
        -1
      };
      optionTables[0] = insertCode(optionTables[0], 11, ai1);
      optionTables[0] = removeByte(optionTables[0], 18);
    }
    if(cheatUnlocked[1])
    {
      clearScreenOnce = true;
      animating = true;
    }
    if(cheatUnlocked[2])
    {
      clearScreenOnce = true;
      gameOver2 = true;
    }
    releaseImages();
    phase2 = 1;
    cheatEnabled = false;
  }

  private final void showDialogScreen()
  {
    showDialog = true;
    int menuWidth;
    // The dialog is sized from the shorter screen side. On a 240x320 screen with padStart and
    // padEnd both 4, text wraps at 240 - 16 = 224.
    if((menuWidth = screenWidth) > screenHeight)
      menuWidth = screenHeight;
    dialogSize = menuWidth;
    int pad = padStart + padEnd;
    footerX = menuWidth - (pad << 1);
    dialogShown = true;
    String s = labelTable[15][0];
    // The body is label 0, then label 1 if hasStack > 0, otherwise label 2 if stackCount > 0, and
    // always label 4.
    if(hasStack > 0)
      s = new StringBuffer().append(s).append(labelTable[15][1]).toString();
    else
    if(stackCount > 0)
      s = new StringBuffer().append(s).append(labelTable[15][2]).toString();
    s = new StringBuffer().append(s).append(labelTable[15][4]).toString();
    menuLabels = BoardUtil.resources.wrapText(s, fonts[fontIndex], footerX, true);
    computeLineHeights();
    viewHeight = contentHeight;
    buttonHeight = viewHeight + (pad << 1);
    textX = (screenWidth - footerX) >> 1;
    textStartY = (screenHeight - viewHeight) >> 1;
    menuX = textX - pad;
    menuY = textStartY - pad;
    resetFrameFlags();
    nextAction = 0;
    do
    {
      if(!showDialog)
        return;
      // Exceptions are swallowed so an interrupted sleep never ends the dialog. Only the close
      // keys do.
      try
      {
        update();
        switch(nextAction)
        {
        // 53 is the digit key '5'.
        case -6: 
        case -5:
        case 53:
          showDialog = false;
          nextAction = 0;
          break;
        }
        Thread.sleep(50L);
      }
      catch(Exception _ex) { }
    }
    while(true);
  }

  private final void fadeScreen(int delta)
  {
    if(!isLoading)
      return;
    // A positive delta fades out from 255 and a negative one fades in from 0.
    if(delta > 0)
      fadeAlpha = 255;
    else
      fadeAlpha = 0;
    // Runs until alpha leaves 0..255, so delta must be nonzero. delta 15 from 255 takes 18 frames
    // of at least 50 ms each.
    while(fadeAlpha >= 0 && fadeAlpha <= 255)
    {
      fadeStart = System.currentTimeMillis();
      fadeAlpha -= delta;
      update();
      long elapsed;
      if((elapsed = System.currentTimeMillis() - fadeStart) < 50L)
        try
        {
          Thread.sleep(50L - elapsed);
        }
        catch(Exception _ex) { }
    }

  }

  private void runMainMenu()
  {
    hasSpecial = true;
    LicenseCheck.checkTimeLimit(hasSpecial);
    nextAction = 0;
    resetFrameFlags();
    if(isLoading)
      fadeAlpha = 255;
    else
      fadeAlpha = 0;
    loadCufruImage();
    if(logoImage != null)
      footerIconSize = BoardUtil.toFixed(bannerHeight);
    optionTables[8][2] = (byte)(playerAlive ? blinkParam/10 : 0);
    optionTables[9][2] = (byte)(hasEngine ? 0 : 1);
    optionTables[33][2] = (byte)(bombActive ? 1 : 0);
    optionTables[37][2] = (byte)(isTouchMode ? 0 : 1);
    if(!showHints)
      optionTables[1] = removeByte(optionTables[1], 8);
    if(!hasSound)
      optionTables[1] = removeByte(optionTables[1], 9);
    if(!hasMusic)
    {
      bombActive = false;
      optionTables[1] = removeByte(optionTables[1], 33);
    }
    if(isTrial)
	{
      int ai[] = {
        18, 43
      };
      optionTables[0] = insertCode(optionTables[0], 27, ai);
	}
    else
      optionTables[0] = removeByte(optionTables[0], 27);
    if(labelPrefix != null)
	{
      int ai1[] = {
        18, 43, 27
      };
      optionTables[0] = insertCode(optionTables[0], 28, ai1);
	}
    boolean flag1;
    // This works out to flag1 = hasFlag("NLPIRATE2_con") || levelTotal > 1.
    if(flag1 = !BoardUtil.storeExists("NLPIRATE2_con") && levelTotal <= 1)
      flag1 = false;
    else
      flag1 = true;
    // Exactly one of items 11 and 18 ends up in table 0, picked by flag1 outside trial mode.
    // showCheatScreen makes the same 11/18 swap when its first entry is set.
    if(flag1 && !isTrial)
    {
      int ai2[] = {
        -1
      };
      optionTables[0] = insertCode(optionTables[0], 11, ai2);
      int ai4[] = {
        8, 33, 9, 21
      };
      optionTables[1] = insertCode(optionTables[1], 25, ai4);
      optionTables[0] = removeByte(optionTables[0], 18);
    } else
    {
      int ai3[] = {
        -1
      };
      optionTables[0] = insertCode(optionTables[0], 18, ai3);
      optionTables[0] = removeByte(optionTables[0], 11);
    }
    if(isDemo)
    {
      int ai5[] = {
        11, 18, 43, 27, 28, 6
      };
      if(paused)
        optionTables[0] = insertCode(optionTables[0], 29, ai5);
      else
        optionTables[0] = insertCode(optionTables[0], 15, ai5);
    }
    int menuItemHeight = fonts[menuFontIndex].getHeight();
    int rowHeight = menuItemHeight;
    if(headerImages == null || headerImages[0] == null)
      rowHeight <<= 1;
    else
      rowHeight = headerHeight;
    int border = rowHeight >> 2;
    // The box is inset by a sixth of the width on each side, so 240 gives boxX 40 and boxWidth
    // 160.
    int boxX = screenWidth/3 >> 1;
    int boxWidth = screenWidth - (boxX << 1);
    int arrowSpace = panelStyle + 2;
    if(arrowImages != null && arrowImages[0] != null)
      arrowSpace = arrowImages[0].getHeight() + 2;
    int footerHeight = bannerHeight;
    int maxBoxHeight = screenHeight - (footerHeight << 1);
    int boxY = (screenHeight - maxBoxHeight - footerHeight) >> 1;
    if(overlayImage != null)
    {
      maxBoxHeight = screenHeight - overlayImage.getHeight() - footerHeight;
      boxY = overlayImage.getHeight();
    }
    // Landscape layout comes last, so it overrides the overlay placement.
    if(isLandscape)
    {
      maxBoxHeight = screenHeight - footerHeight - (arrowSpace << 1);
      boxY = arrowSpace;
    }
    startDialog(optionTables, labelTable[1], boxX, boxY, boxWidth, maxBoxHeight, rowHeight, border, false);
    byte action;
    do
    {
      if(!hasSpecial)
      {
        endDialog();
        return;
      }
      switch(action = runDialogLoop())
      {
      case 11: // '\013'
      {
        loadRecord((byte)3);
        int gp = pageNumber;
        // Turns the saved pageNumber into a row index and an offset by taking away each row's
        // count. With 9 per row, pageNumber 20 gives currentColumn 2 and extraWidth 2.
        int r = getPageRows();
        for(int i = 0; i < r; i++)
        {
          int c = getPageCols();
          if(gp < c)
          {
            currentColumn = i;
            extraWidth = (gp);
            break;
          }
          gp -= c;
        }

        runSelectionLoop();
        if(selectionCancelled)
		{
          loadCufruImage();
          break;
        }
        // Leaving hasSpecial false and loopActive true makes run() go into the game loop.
        // pageNumber becomes the chosen level.
        hasSpecial = false;
        loopActive = true;
        pageNumber = getBoardHeight();
        resetLevel();
        break;
      }

      case 14: // '\016'
        loopActive = false;
        hasSpecial = false;
        stopping = true;
        saveRecord((byte)0);
        break;

      case 18: // '\022'
        inMenu = true;
        // inMenu was just set, so this branch always runs.
        if(inMenu)
        {
          hasSpecial = false;
          loopActive = true;
          pageNumber = 0;
          resetLevel();
        }
        break;

      case 15: // '\017'
      case 38: // '&'
        resetMenu();
        break;

      case 22: // '\026'
      {
        resetGame();
        optionTables[1] = removeByte(optionTables[1], 25);
        int ai6[] = {
          -1
        };
        optionTables[0] = insertCode(optionTables[0], 18, ai6);
        startMode = 1;
        buildMessage();
        layoutMenu();
        break;
      }

      case 27: // '\033'
        openUrl();
        break;

      case 43: // '+'
        runSelectionLoop();
        if(!selectionCancelled)
        {
          hasSpecial = false;
          loopActive = true;
          resetLevel();
        }
        break;

      case 12: // '\f'
      {
        phase2 = 10;
        // Images are loaded only for the help layout and dropped right after it, so the menu does
        // not keep them.
        loadLevelImages();
        loadBoxImages();
        loadCurImages();
        loadBigFrames(false);
        String s = "h";
        // Touch mode uses the "h1" text and keys use "h".
        if(isTouchMode)
          s = new StringBuffer().append(s).append("1").toString();
        dialogTiles = null;
        layoutText(s, 0, 0, screenWidth, screenHeight, true, false, true, 256, true, false);
        releaseTexts();
        releaseImages();
        pieceFrames = null;
        markerImages = null;
        counterValues = null;
        counterLimits = null;
        bombFrames = null;
        enemyFrames = null;
        iconImages = null;
        phase2 = 1;
        break;
      }

      case 13: // '\r'
        showCheatScreen();
        break;

      case 28: // '\034'
        restartGame();
        break;

      case 29: // '\035'
        restartLevel();
        break;

      default:
        loopActive = false;
        hasSpecial = false;
        break;
      }
    } while(true);
  }

  private void runSplashAnimation()
  {
    // The splash is painted in phase 13.
    phase2 = 13;
    splashWidth = 0;
    try
    {
      splashImage = BoardUtil.loadImage(BoardUtil.decode(splashKeys));
    }
    catch(Exception _ex) { }
    long startTime = System.currentTimeMillis();
    long previousTime = startTime;
    // Paces the splash so it takes about 4 s in total. A 240 wide screen gives 60 steps of 66 ms.
    // screenWidth >> 2 must be nonzero, so the screen must be at least 4 pixels wide.
    int delay = 4000 / ((screenWidth >> 2) - splashWidth);
    while (splashWidth < (screenWidth >> 2))
    {
      runStage(splashWidth);
      update();
      try
      {
        Thread.sleep(7L);
      }
      catch(Exception _ex) { }
      splashWidth += 1;
      long curTime;
      if((curTime = System.currentTimeMillis()) - previousTime < delay)
        try
        {
          Thread.sleep(delay - (curTime - previousTime));
        }
        catch(Exception _ex) { }
      previousTime = curTime;
    }
    // The splash ends at full width and its image is released.
    splashWidth = (short)screenWidth;
    splashImage = null;
  }

  public final void update()
  {
    updateScreenSize();
    // Screen size and orientation are refreshed before each paint. serviceRepaints returns only
    // after painting, so callers' timings include drawing.
    isLandscape = screenWidth > screenHeight;
    repaint();
    serviceRepaints();
  }

  private static boolean containsWithWildcards(String s, String p, boolean ignoreCase)
  {
    // Returns false for null input, for s shorter than p, and for an empty p.
    if(s == null || p == null) return false;
    if(s.length() < p.length()) return false;
    int iP = 0;
    for(int iS = 0; iS < s.length()  &&  iP < p.length(); iS++)
    {
      boolean match = charsMatch(s.charAt(iS), p.charAt(iP), ignoreCase);
      if(match)
      {
        iP++;
        if(iP >= p.length()) return true;
        continue;
      }
      iP = 0;
    }
    return false;
  }

  private void runSelectionLoop()
  {
    resetFrameFlags();
    dialogTiles = null;
    prepareMenuScreen();
    boolean running = true;
    nextAction = 0;
    do
    {
      if(!running) break;
      try
      {
        // The slide moves screenWidth / 8 per frame, at least 1. scrollStep2 is screenWidth, so a
        // page change lasts about 8 frames. Keys are ignored until it finishes.
        if(scrollRemaining > 0)
        {
          int step;
          if((step = screenWidth >> 3) < 1)
            step = 1;
          scrollRemaining -= step;
        }
        updateFloaters(5, 8);
        update();
        switch(nextAction)
        {
        // 56 and 50 are the digit keys '8' and '2'. Up and down move by one row of three and keep
        // extraWidth inside 0..8.
        case -2: // 'þ'
        case 56:
          if(scrollRemaining > 0)
          {
            nextAction = 0;
            break;
          }
          if(extraWidth <= 5)
            extraWidth += 3;
          nextAction = 0;
          break;

        case -1:
        case 50:
          if(scrollRemaining > 0)
          {
            nextAction = 0;
            break;
          }
          if(extraWidth >= 3)
            extraWidth -= 3;
          nextAction = 0;
          break;

        case -3:
        case 52:
          if(scrollRemaining > 0)
          {
            nextAction = 0;
            break;
          }
          // extraWidth holds a position 0..8 in a 3-wide grid. Leaving the left column moves to
          // the previous currentColumn and lands in its right column (+2). If there is no previous
          // one, the cursor stays put.
          switch(extraWidth)
          {
          case 0:
          case 3:
          case 6:
            currentColumn--;
            if(currentColumn < 0)
              currentColumn = 0;
            else
            {
              extraWidth += 2;
              scrollRemaining = scrollStep2;
              scrollDirection = 1;
            }
            break;

          default:
            extraWidth--;
            break;
          }
          nextAction = 0;
          break;

        case -4:
        case 54:
          if(scrollRemaining > 0)
          {
            nextAction = 0;
            break;
          }
          // From the right column (2, 5, 8) this moves to the next currentColumn and lands in its
          // left column (-2). It is capped at getPageRows() - 1.
          switch(extraWidth)
          {
          case 2:
          case 5:
          case 8:
            currentColumn++;
            int rowsOnPage;
            if(currentColumn >= (rowsOnPage = getPageRows()))
            {
              currentColumn = rowsOnPage - 1;
            } else
            {
              extraWidth -= 2;
              scrollRemaining = scrollStep2;
              scrollDirection = -1;
            }
            break;

        default:
          extraWidth++;
          break;
          }
          nextAction = 0;
          break;

        // 53 is the digit key '5' and 42 is '*'. Any of these codes confirms the choice, and 35
        // ('#') or -7 cancels it.
        case -5:
        case -6:
        case 42:
        case 53:
          if(scrollRemaining > 0)
          {
            nextAction = 0;
            break;
          }
          int count;
          // Refuses a level at or past levelTotal unless all levels are unlocked. It only flags
          // hasNewAction and keeps the loop running.
          if((count = getBoardHeight()) >= levelTotal && !allLevelsUnlocked)
          {
            hasNewAction = true;
            nextAction = 0;
            break;
          }
          selectionCancelled = false;
          running = false;
          nextAction = 0;
          break;

        case -7:
        case 35:
          selectionCancelled = true;
          running = false;
          nextAction = 0;
          break;
        }
        Thread.sleep(frameBudget);
      }
      catch(Exception _ex) { }
    } while(true);
    releaseLevelState();
    previewImages = null;
    dialogTiles = null;
    phase2 = 1;
  }

  private void prepareMenuScreen()
  {
    // Menu images are dropped before the selection images load, so both sets are never held
    // together.
    overlayImage = null;
    background2 = null;
    headerImages = null;
    buttonPressedImage = null;
    buttonImage = null;
    isSliding = true;
    phase2 = 5;
    // Ten steps, which matches the ten advanceProgress calls below. The bar is 2 pixels high at
    // the bottom edge.
    showMessage(10, 0, screenHeight - 2, screenWidth, 2, labelTable[0][6]);
    advanceProgress(1);
    loadKnImages(false);
    advanceProgress(1);
    loadCurImages();
    advanceProgress(1);
    layoutSelection();
    advanceProgress(1);
    loadPictureImages();
    loadArrowImages();
    advanceProgress(1);
    loadF0Image();
    advanceProgress(1);
    loadSoftKeyImages(false);
    advanceProgress(1);
    loadImageGroup(6, false);
    advanceProgress(1);
    loadPicImages();
    advanceProgress(1);
    scrollStep2 = screenWidth;
    totalValue = totalProgress();
    scoreValue = totalScore();
    advanceProgress(1);
    phase2 = 6;
    resetMessage();
    isSliding = false;
  }

  private final void showHelpText()
  {
    // The previous phase2 is restored after the text closes, so the caller's screen state resumes.
    byte savedState = phase2;
    inTitle = true;
    phase2 = 10;
    int width = screenWidth - 0;
    int height = screenHeight >> 1;
    int y = (screenHeight - height) >> 1;
    int loops = labelTable[8].length;
    String controlsText = "";
    for(int i = 0; i < loops; i++)
    {
      // The lines are joined with CRLF: ["A", "B"] becomes "A\r\nB".
      controlsText = new StringBuffer().append(controlsText).append( (i == 0 ? "" : "\r\n") ).toString();
      controlsText = new StringBuffer().append(controlsText).append( labelTable[8][i] ).toString();
    }
    layoutText(controlsText, 0, y, width, height, false, true, false, 128, false, true);
    releaseTexts();
    releaseImages();
    phase2 = savedState;
    inTitle = false;
  }

  private final void initPointerSupport()
  {
    // Touch screens get the touch controls. The 3x4 touch keypad of checkCheatKeypad sends the
    // codes of the phone keys 1 to 9, '*', '0' and '#', row by row.
    isTouchMode = hasPointerEvents();
    int ai[] = {
      49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35
    };
    cheatKeyMap = ai;
  }

  private final boolean runSplashDelay()
  {
    // The finished splash fades out over its banner (only when fades are on). The menu is loaded
    // next unless the app is stopping.
    fadeScreen(-15);
    return !stopping;
  }

  private final void updateScreenSize()
  {
    // The layout follows the canvas size, which can change after start-up. The first size is
    // kept by BaseCanvas for the orientation check.
    screenWidth = getWidth();
    screenHeight = getHeight();
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;
  }

  private static void releaseLevelState()
  {
    // The level-select cells, pictures, bars and stars are used only on that screen. A chosen
    // level loads its own images.
    knImages = null;
    picImages = null;
    selpImages = null;
    selsImages = null;
    starsImage = null;
  }

}
