import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    public static int fadeAlpha;

    public static int cellWidth;

    public static boolean isLoading2;

    public static boolean animating;

    /**
     * True if debug info should be displayed on screen
     */
    public static boolean debugLog;

    /**
     * True if the scroll offset should be applied in paint()
     */
    public static boolean hasOffset;

    public static boolean isLocked;

    public static byte cursorCol;

    public static byte cursorRow;

    /** Index of the font used for the loading screen message */
    public static byte fontIndex;

    public static int[][] cellImageIds;

    public static int[][] boardSprites;

    public static int[][] boardFlags;

    public static int[][] overlayIds;

    public static int boardCols;
    public static int extraRows;

    public static int columns;

    public static int boardAreaX;

    public static int boardY;

    public static byte popupRow;

    public static int rowBaseline;

    public static boolean showHints = true;

    public static int overlayOffset;

    public static final int[] yOffsets;

    public static final int[] heights;

    public static final int[] randomPool;

    public static int smallFrameCount;

    public static int exitCode;

    public static int bestScore;
    public static boolean scrolling;

    public static int[] scoreTable;

    public static boolean anyCellChanged;
    public static boolean cursorMoved;
    public static boolean needsRedraw2;
    public static boolean menuPending;
    public static boolean titleReady;
    public static boolean inCutscene;
    public static boolean inIntro;
    public static boolean inPauseBox;
    public static boolean inTitle;
    public static boolean isSliding;
    public static boolean isBlocked;
    public static boolean isSelecting;
    public static boolean bombActive;
    public static boolean inPause;
    public static boolean inDialog;
    public static boolean dirty;
    public static boolean completionShown;
    public static boolean isAnimating;
    public static boolean isBusy;
    public static boolean gameOver;
    public static boolean inLoading;
    public static boolean busy;
    public static boolean clearScreenOnce;
    public static boolean finishedFlag;
    public static boolean bonusAllowed;
    public static boolean gameOverFlag;
    public static int[][] cellData;
    public static int[][] gridCache;
    public static int[] counterValues;
    public static int[] counterLimits;
    public static int[] neighborOffsets;
    public static int[][] actorTable;
    public static int cellStride;
    public static int blinkCounter;
    public static int cooldownTicks;
    public static int blinkPeriod;
    public static int touchStreak;
    public static int portraitIndex;
    public static int maxX;
    public static int pressCount;
    public static int[] busyFlags;
    public static boolean hasKey;
    public static int continueIndex;
    public static int cursorMode;
    public static int cursorX;
    public static int cursorY;
    public static boolean settingsLoaded;
    public static TextFont[] fonts;
    public static Image backBuffer;
    public static Image backgroundImage3;
    public static long freeMemory;
    public Graphics offscreenGraphics;

    /**
     * Screen height in pixels
     */
    private static int screenHeight;

    /**
     * Center of the screen: Y
     */
    private static int centerY;
    public static int completedCount;
    public static int elapsedBase;
    public static long elapsedTime;
    public static int healthLevel;

    public static boolean hardMode;

    public static int nextAction;
    public static int defaultLevel;
    public static int healthPercent;
    public static Image[] digitImages;
    public static int digitRowHeight;
    public static int digitsPerRow;
    public static int digitSpacing;
    public static int digitWidth;
    public static int digitRowX;
    public static int digitRowY;
    public static int blurHeight;
    public static int blurWidth;
    public static Image[] digitImages2;
    public static int effectCount;
    public static int messageType;
    public static boolean messageVisible;
    public static int messageDelay;
    public static Image blurredImage;
    public static int frameIndex;
    public static int messageTimer;
    public static String messageText;
    public static long lastFrameTime;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static int levelTotal;
    public static String[] menuLabels;
    public static int footerX;
    public Image splashImage;
    private static Image bannerImage;
    private static int bannerHeight;
    private static int bannerWidth;
    public short splashWidth = -1;
    public static boolean hasSpecial;
    public static Image background2;
    public static int[][] effects;
    public static boolean isHidden;
    private static Random rng;
    public static boolean repaintNeeded;
    public static Image overlayImage;
    public static byte phase2;
    public static Image[] iconImages;
    public static boolean pendingFlagA;
    public static boolean dragEnabled;
    public static boolean backPressed;
    public static Image[] headerImages;
    public static int[][] slotData;
    public static boolean releasing;
    public static boolean[] unlockFlags;

    /**
     * Offscreen buffer used when the canvas is not double-buffered
     */
    public Image offscreenImage;

    /**
     * Back buffer mode: negative until detected, 0 - paint directly, 1 - paint via offscreenImage
     */
    public int doubleBufferMode;
    public static int ammo;

    /**
     * Id used when opening the continue record store
     */
    private static int recordConId;

    /**
     * Id used when opening the options record store
     */
    private static int recordOptId;

    public static boolean playerAlive;

    public static int blinkParam;

    public static int exitCode2;

    public static boolean gameFinished;
    public static Image[] frameImages;
    public boolean stopped;
    public static String[][] labelTable;

    private static long maxMemoryShown;

    private static long peakMemoryShown;

    private static long idleSince;
    public static long totalMemory;
    public static boolean pausedByMenu;

    /**
     * Scroll offset applied in paint(): X
     */
    public static int offsetX;

    /**
     * Scroll offset applied in paint(): Y
     */
    public static int offsetY;
    public static boolean cursorVisible;
    public static boolean hasEngine;

    /**
     * Screen width in pixels
     */
    private static int screenWidth;

    /**
     * Center of the screen: X
     */
    private static int centerX;

    private static void updateAndPing() {
        if (!isHidden)
          if (exitCode2 != 0) {} else {
              // nextInt() % 4 lies in -3..3, so the abs gives a sound index from 0 to 3.
              sendKeyCode(Math.abs(rng.nextInt() % 4));
              return;
                  }
    }

    private static javax.microedition.lcdui.Image wrapImage(javax.microedition.lcdui.Image paramImage) {
        return BoardUtil.convertImage(paramImage);
    }

    private void handleMoveKey(int paramInt) {
      if(hasOffset) {
        // pausedByMenu is set here and never cleared in this method. Only the first key after it
        // is cleared moves the view, by one visible page.
        if(!pausedByMenu) {
          pausedByMenu = true;
          switch(paramInt) {
  default:
            return; case 97: // 'a' move left
            offsetX += getScreenWidth();
            if(offsetX > 0)
              offsetX = 0;
            break;
  
          case 100: // 'd' move right
            // Offsets are kept between getScreenWidth() - screenWidth and 0. With screenWidth 480
            // and a visible width of 240, the view can sit only at 0 or -240.
            offsetX -= getScreenWidth();
            if(offsetX < getScreenWidth() - screenWidth)
              offsetX = getScreenWidth() - screenWidth;
            break;
  
          case 119: // 'w' move up
            offsetY += getScreenHeight();
            if(offsetY > 0)
              offsetY = 0;
            break;
  
          case 115: // 's' move down
            offsetY -= getScreenHeight();
            if(offsetY < getScreenHeight() - screenHeight)
              offsetY = getScreenHeight() - screenHeight;
            break;
          }
        }
      }
    }
  
    public static java.lang.String getLevelName(int paramInt) {
      // Level numbers are shown 1-based: index 0 gives the label followed by " 1".
      return (new StringBuffer()).append(labelTable[0][4]).append(" ").append(paramInt + 1).toString();
    }
  
    /**
     * pendingFlagA is cleared only if backPressed was set, so this test must come before
     * backPressed is reset. paintScene and paintFrame can both call this in one frame; a second
     * call changes nothing further.
     */
    public static final void resetFrameFlags() {
        if(backPressed)
            pendingFlagA = false;
        dragEnabled = false;
        backPressed = false;
        repaintNeeded = true;
        if(releasing)
          scrolling = false;
    }

    public final void paint(Graphics g) {
      if(stopped)
        return;
      try {
        // The translation is set on the screen Graphics, so it also moves the offscreen image when
        // that path is taken.
        if(hasOffset)
          g.translate(offsetX, offsetY);
        // Detection runs once, since a negative value means not yet decided. The offscreen path is
        // used only when isFlyDevice() holds and the canvas is not double-buffered.
        if(doubleBufferMode < 0) {
          doubleBufferMode = 0;
          if(isFlyDevice() && !isDoubleBuffered())
            doubleBufferMode = 1;
        }
  
        if(doubleBufferMode > 0) {
          if(offscreenImage == null) {
            offscreenImage = javax.microedition.lcdui.Image.createImage(screenWidth, screenHeight);
          }
          if(offscreenGraphics == null) {
            offscreenGraphics = offscreenImage.getGraphics();
          }
          paintFrame(offscreenGraphics);
          g.drawImage(offscreenImage, 0, 0, 20);
        } else {
          paintFrame(g);
        }
  
      } catch (java.lang.Exception _ex) {
      }
    }
  
    private void paintFrame(Graphics gt) {
        if(stopped)
          return;
        // When the orientation warning is drawn, it replaces the whole frame and the flag reset is
        // skipped.
        if(drawOrientationWarning(gt, 16777215, BoardUtil.fonts[0]))
            return;
        paintScene(gt);
        resetFrameFlags();
    }
  
    private void paintScene(Graphics g) {
      try {
        if(LicenseCheck.paintIfActive(g))
          return;
        if(Popup.paintIfActive(g))
          return;
        // clearScreenOnce produces one white frame (16777215 is 0xFFFFFF) and nothing else.
        if(clearScreenOnce) {
          g.setColor(16777215);
          g.fillRect(0, 0, screenWidth, screenHeight);
          clearScreenOnce = false;
          return;
        }
  
        switch(phase2) {
          case 1: // '\001'
            if(hasKey)
              render(g);
            paintDialog(g);
            break;
  
          case 2: // '\002'
            render(g);
            break;
  
          case 13: // '\r'
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // splashWidth > 0 also guards the division by splashWidth below. The line is 1.5 times
            // splashWidth wide and centered. It is 1 pixel thick up to a screen height of 320 and
            // 2 pixels above that.
            if(splashWidth > 0 && splashWidth < screenWidth) {
              if(splashImage != null)
                g.drawImage(splashImage, (screenWidth >> 1) - (splashImage.getWidth() >> 1), screenHeight - (screenHeight >> 3) - (splashImage.getHeight() >> 1), 20);
              g.setColor(185, 185, 185);
              //a grey line
              g.fillRect((screenWidth >> 1) - (splashWidth >> 1) - (splashWidth >> 2), screenHeight - (screenHeight >> 4), splashWidth + (splashWidth >> 1), screenHeight <= 320 ? 1 : 2);
              // darkening gradient on both sides of the line
              int repr = 640/splashWidth;
              int repg = 640/splashWidth;
              int repb = 640/splashWidth;
              // Colours run in quarter units. They start at 185*4 and lose 640/splashWidth per
              // pixel, so each side fades from about 185 to at least 25. With splashWidth 100 the
              // step is 6 and the last pixel is (740-600)>>2 = 35. Above 640 pixels the step is 0
              // and the sides stay at 185.
              int r = 185*4;
              int gr = 185*4;
              int b = 185*4;
              for(short i = 0; i < splashWidth; i++) {
                r -= repr;
                gr -= repg;
                b -= repb;
                g.setColor(r>>2, gr>>2, b>>2);
                //left margin
                g.fillRect((screenWidth >> 1) - (splashWidth >> 1) - i - 1, screenHeight - (screenHeight >> 4), 1, screenHeight <= 320 ? 1 : 2);
                //right margin
                g.fillRect((screenWidth >> 1) + (splashWidth >> 1) + i, screenHeight - (screenHeight >> 4), 1, screenHeight <= 320 ? 1 : 2);
              }
            }
            // At full fade nothing is drawn. Between 1 and 254, the fade is laid over the banner
            // only.
            if(fadeAlpha >= 255)
              break;
            if(bannerImage != null)
              g.drawImage(bannerImage, centerX, centerY, 3);
            if(fadeAlpha > 0 && fadeAlpha < 255)
              BaseCanvas.drawFade(g, centerX - (bannerWidth >> 1), centerY - (bannerHeight >> 1), bannerWidth, bannerHeight, 0, fadeAlpha);
            break;
  
          case 3: // '\003'
            // Same fade rule as phase 13, but over the whole screen.
            if(fadeAlpha >= 255)
              break;
            drawBackground(g);
            if(fadeAlpha > 0 && fadeAlpha < 255)
              BaseCanvas.drawFade(g, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
            break;
  
          case 4: // '\004'
            if(fadeAlpha >= 255)
              break;
            drawFilledPanel(g, 0, 0, screenWidth, screenHeight, 2435633);
            if(fadeAlpha > 0 && fadeAlpha < 255)
              BaseCanvas.drawFade(g, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
            break;
  
          case 5: // '\005'
            g.setClip(0, 0, screenWidth, screenHeight);
            paintTransition(g);
            break;
  
          case 6: // '\006'
            drawFrame(g);
            break;
  
          case 8: // '\b'
            drawFilledPanel(g, 0, 0, screenWidth, screenHeight, 2435633);
            drawMenu2(g);
            // In phase 8, a touch anywhere on the screen queues action 53 and shows the cursor.
            if(isTapIn(0, 0, screenWidth, screenHeight)) {
              nextAction = 53;
              cursorVisible = true;
            }
            break;
  
          case 10: // '\n'
            // When any of these states is set, the board is repainted behind the list, and
            // completionShown is consumed by that repaint.
            if(completionShown || inDialog || inCutscene || inPause || inIntro || isSelecting) {
              render(g);
              completionShown = false;
            }
            drawItemList(g);
            break;
  
          case 11: // '\013'
          {
            drawBackdrop(g, true);
            int fontId = fontIndex(cursorCol);
            int iw = fonts[fontId].getHeight();
            int lh = fonts[fontId].lineSpacing;
            int frameCount = menuLabels.length;
            int optionsOffset = iw << 1;
            // This is the height of n lines with spacing only between them: 3 labels of height 12
            // with spacing 4 give 3*16-4 = 44. With no labels the value is -lh.
            int contentHeight = -lh;
            for(int i = 0; i < frameCount; i++)
              contentHeight += iw + lh;
  
            // Padding is twice the font height on each side. The box is at least as tall as
            // frameImages[6] or an eighth of the screen, whichever is larger.
            int contentWidth = footerX + (optionsOffset << 1);
            int boxHeight = contentHeight + (optionsOffset << 1);
            int minHeight;
            if((minHeight = frameImages[6].getHeight()) < (screenHeight >> 3))
              minHeight = screenHeight >> 3;
            if(boxHeight < minHeight)
              boxHeight = minHeight;
            int boxX = (screenWidth - contentWidth) >> 1;
            int boxY = (screenHeight - boxHeight) >> 1;
            drawFrameBorder(g, boxX, boxY, contentWidth, boxHeight);
            // The first label sits half a content height above centerY with the center anchor 3,
            // so the whole block is vertically centered.
            int textY = centerY - ((contentHeight - iw) >> 1);
            for(int i = 0; i < frameCount; i++) {
              fonts[fontId].drawString(g, menuLabels[i], centerX, textY, 3);
              textY += iw + lh;
            }
  
            break;
          }
  
          case 12: // '\f'
            if(labelTable != null)
              drawStatusLine(g, labelTable[0][8]);
            break;
  
          case 16: // '\020'
            drawMessageScreen(g);
            break;
  
          case 9: // '\t'
          case 14: // '\016'
          case 15: // '\017'
          default:
            break;
        }
        if(debugLog) {
          g.setColor(0);
          int wTop = centerX - (screenWidth >> 3);
          g.setClip(0, 0, wTop, 100);
          g.fillRect(0, 0, wTop, 100);
          g.setColor(0xff0000);
          g.setClip(0, 0, screenWidth, screenHeight);
          g.drawString((new StringBuffer()).append("P: ").append(peakMemoryShown).toString(), 0, 0, 20);
          g.drawString((new StringBuffer()).append("M: ").append(maxMemoryShown).toString(), 0, 20, 20);
          // A collection is forced on every frame while debug output is on, so the free-memory
          // figure is current.
          Runtime.getRuntime().gc();
          freeMemory = Runtime.getRuntime().freeMemory();
          // gameOverFlag acts as a latch here: total memory is captured once and reused on later
          // frames.
          if(!gameOverFlag) {
            totalMemory = Runtime.getRuntime().totalMemory();
            gameOverFlag = true;
          }
          long usedMem = totalMemory - freeMemory;
          System.out.println((new StringBuffer()).append("Use: ").append(usedMem).append(" = Total: ").append(totalMemory).toString());
          g.drawString((new StringBuffer()).append("U=").append(usedMem).append(";T=").append(totalMemory).toString(), 0, 40, 20);
        }
      }
      catch(java.lang.Exception exception) {
        exception.printStackTrace();
      }
      resetFrameFlags();
    }
  
    private static void paintTransition(Graphics g) {
      // Text-only mode: a black screen with messageText two font heights above the bottom,
      // anchored top-center (17).
      if(messageType == 0 && messageText != null) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
      
        fonts[fontIndex].drawString(g, messageText, screenWidth >> 1, screenHeight - fonts[fontIndex].getHeight() - fonts[fontIndex].getHeight(), 17);
        return;
      }
    
      // Progress bar: the rectangle uses messageY and messageWidth as x and y, and messageX and
      // messageDelay as width and height. The red part is messageTimer pixels wide.
      if(isSliding) {
        g.setClip(messageY, messageWidth, messageX, messageDelay);
        g.setColor(16777215);
        g.fillRect(messageY, messageWidth, messageX, messageDelay);
        g.setColor(0xff0000);
        g.fillRect(messageY, messageWidth, messageTimer, messageDelay);
        return;
      }
    
      fonts[0].stringWidth("000%");
      int x = screenWidth >> 1;
      int y = screenHeight >> 1;
      // This runs once. It draws the backdrop, copies its centered blurWidth x blurHeight region
      // into blurredImage, then drops background2 and the other images. The copy must happen
      // before background2 is cleared; later frames only redraw blurredImage.
      if(messageVisible) {
        g.setColor(2435633);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(background2 != null)
          g.drawImage(background2, 0, 0, 20);
        if(background2 != null && blurWidth > 0) {
          int i = blurWidth;
          int l = blurHeight;
          blurredImage = Image.createImage(i, l);
          Graphics g1 = blurredImage.getGraphics();
          int k = x - (i >> 1);
          int j = y - (l >> 1);
          g1.drawImage(background2, -k, -j, 20);
        }
      
        drawLevelLabel(g, screenWidth >> 1, 0, 17, true);
        overlayImage = null;
        background2 = null;
        headerImages = null;
        messageText = null;
        messageVisible = false;
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      if(blurWidth > 0) {
        if(blurredImage != null) {
          g.drawImage(blurredImage, x - (blurWidth >> 1), y - (blurHeight >> 1), 20);
          // digitImages2 is drawn on one frame only and then released.
          if(digitImages2 != null) {
            int idx = frameIndex % effectCount;
            if(digitImages2[idx] != null)
              g.drawImage(digitImages2[idx], x, y, 3);
            digitImages2 = null;
          }
        }
      } else {
        blurredImage = null;
      }
      // Slots below filledNow use digitImages[1] and the rest use digitImages[0]; frameIndex 9
      // fills the first 3.
      int filledNow = (frameIndex >> 2) + 1;
      int sx = digitRowX + (digitWidth >> 1);
      int by = digitRowY + (digitRowHeight >> 1);
      for(int i = 0; i < digitsPerRow; i++) {
        int idx2 = i >= filledNow ? 0 : 1;
        if(digitImages != null && digitImages[idx2] != null)
          g.drawImage(digitImages[idx2], sx, by, 3);
        sx += digitWidth + digitSpacing;
      }
    
      try {
        Thread.sleep(7L);
      } catch (Exception exception) { }
      // After a 7 ms yield, frames are padded to at least 150 ms apart, which caps this screen
      // near 6 to 7 frames per second. lastFrameTime takes the time read before the padding sleep.
      long now;
      if((now = System.currentTimeMillis()) - lastFrameTime <= 150L)
        try {
          Thread.sleep(150L - (now - lastFrameTime));
        } catch (Exception exception1) { }
      lastFrameTime = now;
    }
  
    private void sendKey(int i, boolean flag) {
      if(!isHidden)
        if(exitCode2 != 0) {
        } else {
          if(!playerAlive) {
            return;
          }
      
          // The sound player is created on first use.
          if(SoundPlayer.player == null) {
            refreshWithState();
            // If the sound for slot i is not loaded, slots 8 and up fall back to i - 8.
            if(SoundPlayer.sounds != null && i >= 8 && SoundPlayer.sounds[i] == null) {
              i -= 8;
            }
            SoundPlayer.init(NET_Lizard.instance);
          }
          // flag replaces i with defaultLevel after that fallback.
          if(flag) {
            i = defaultLevel;
          }
          SoundPlayer.playMusic(i);
        }
    }
  
    private static void sendKeyCode(int keyCode) {
      if(!isHidden) {
        if(exitCode2 != 0) {
          return;
        }
        if(!playerAlive) {
          return;
        }
        if(SoundPlayer.player == null) {
          SoundPlayer.init(NET_Lizard.instance);
          if(SoundPlayer.sounds == null) {
            SoundPlayer.loadSounds();
          }
        }
        SoundPlayer.playSound(keyCode);
      }
    }
  
    public final void pointerDragged(int paramInt1, int paramInt2) {
      dispatchDrag(paramInt1, paramInt2);
    }
  
    private static void dispatchDrag(int paramInt1, int paramInt2) {
      // handlePointer takes press, release and drag flags, and exactly one is set per event.
      handlePointer(paramInt1, paramInt2, false, false, true);
    }
  
    public final void pointerPressed(int paramInt1, int paramInt2) {
      dispatchPress(paramInt1, paramInt2);
    }
  
    private static void dispatchPress(int paramInt1, int paramInt2) {
      handlePointer(paramInt1, paramInt2, true, false, false);
    }
  
    public final void pointerReleased(int paramInt1, int paramInt2) {
      dispatchRelease(paramInt1, paramInt2);
    }
  
    private static void dispatchRelease(int paramInt1, int paramInt2) {
      handlePointer(paramInt1, paramInt2, false, true, false);
    }
  
  
  
    private static void resetGameState() {
      bonusAllowed = true;
      // Four blink periods, so a period of 10 gives 40 ticks.
      cooldownTicks = blinkPeriod << 2;
      effects = null;
      hardMode = true;
      needsRedraw2 = false;
      busy = false;
      // Progress and timing survive a restart made while isAnimating is set.
      if(!isAnimating) {
        completedCount = 0;
        elapsedBase = 0;
        elapsedTime = 0L;
        idleSince = 0L;
        inPauseBox = false;
        rowBaseline = 0;
      }
      cursorMoved = false;
      titleReady = false;
      gameOver = false;
      inDialog = false;
      healthLevel = 1;
      healthPercent = 0;
      slotData = null;
      exitCode = 0;
      overlayOffset = 0;
      overlayIds = null;
      gridCache = null;
      isBlocked = false;
      menuPending = false;
      dirty = true;
      touchStreak = 0;
    }
  
    private final void checkTrigger() {
      // Nothing is checked while anyCellChanged is set.
      if(anyCellChanged)
        return;
      int nbrIdx;
      switch(cursorMode) {
        case 0:
          // In cursor mode 0, each call clears cursorMoved if it is set. Otherwise it sets
          // cursorMoved when the cell under the cursor has entry 0 nonzero and entries 3, 4 and 7
          // zero.
          if(cursorMoved) {
            cursorMoved = false;
          } else {
            nbrIdx = boardSprites[cursorY][cursorX];
            if(cellData[nbrIdx][0] != 0 && cellData[nbrIdx][3] == 0 && cellData[nbrIdx][4] == 0 && cellData[nbrIdx][7] == 0)
              cursorMoved = true;
          }
          break;
  
        case 1: // '\001'
          useBomb();
          break;
      }
    }
  
    private void handleKeyPress(int keyCode) {
      int buttonIndex = 0;
      int phase = phase2;
  
      // 42, 52, 53, 35 and 54 are the key codes of '*', '4', '5', '#' and '6'. The button is 0
      // unless a case sets it to 1.
      switch(keyCode) {
        case -6:
        case -5:
        case 42:
        case 52:
        case 53:
          // In phase 10, these keys act as button 1 only when no dialog, cutscene, pause, intro,
          // loading or selection is open. On the title they act as button 0, and otherwise they
          // are ignored. In phase 2, -5 and '5' are ignored until gameOver.
          switch(phase) {
            case 10:
              if(!inDialog && !inCutscene && !inPause && !inIntro && !inLoading && !isSelecting) {
                if(inTitle) break;
                buttonIndex = 1;
              } else {
                return;
              }
              break;
  
            case 2:
              switch(keyCode) {
                case -5:
                case 53:
                  if(!gameOver) {
                    return;
                  }
                  break;
              }
              break;
          }
          break;
  
        case -7:
        case 35:
        case 54:
          buttonIndex = 1;
          break;
      }
  
      // The button is marked as held, one update runs, and then this thread blocks for 300 ms
      // before the button is released. A key press is therefore seen as a 300 ms hold.
      busyFlags[buttonIndex] = 1;
      update();
      long millis = System.currentTimeMillis();
      long div = 300L;
      while(System.currentTimeMillis() - millis < (div)) {
        try {
          Thread.sleep(7L);
        }
        catch(Exception _ex) {
        }
      }
      busyFlags[buttonIndex] = 0;
    }
  
    private static void renderBackBuffer() {
      if(backBuffer == null || backgroundImage3 == null)
        return;
      if(!dirty)
        return;
      dirty = false;
      Graphics g = backBuffer.getGraphics();
      // The background is drawn shifted by the board position, so the buffer holds only the part
      // behind the board. This runs only when dirty is set, as resetGameState does.
      g.drawImage(backgroundImage3, -boardAreaX, -boardY, 20);
      drawBoard(g, 0, 0);
    }
  
    /**
     * The array must have at least 20 entries.
     */
    private static void clearSlots(int[] paramArrayOfInt) {
      paramArrayOfInt[12] = 0;
      paramArrayOfInt[19] = 0;
      paramArrayOfInt[18] = 0;
    }
  
    private static Image fitImage(Image paramImage, int paramInt1, int paramInt2) {
      if(paramImage == null) {
        return null;
      }
      int w = paramImage.getWidth();
      int h = paramImage.getHeight();
      int targetW = paramInt1;
      int targetH = paramInt2;
      int scaleW;
      int scaleH;
      // Aspect ratios are compared in 1/256 units with long arithmetic, so large sizes cannot
      // overflow int. The image is scaled to cover the target and the excess is cropped: a 200x100
      // image fitted to 100x100 gives scaleH 100 and scaleW 200, then w 100 and cropX 50.
      if((256L * (long)w) / (long)h < ((long)256 * (long)targetW) / (long)targetH) {
        scaleW = targetW;
        scaleH = targetW * h / w;
      } else {
        scaleH = targetH;
        scaleW = targetH * w / h;
      }
      // A shrink of at most 2 pixels, or at most 1/32 of the new size, is dropped and the original
      // dimension kept.
      if(scaleW < w && (w - scaleW <= 2 || w - scaleW <= scaleW >> 5)) {
        scaleW = w;
      }
      if(scaleH < h && (h - scaleH <= 2 || h - scaleH <= scaleH >> 5)) {
        scaleH = h;
      }
      int cropX = 0;
      int cropY = 0;
      try {
        if(scaleW > paramInt1) {
          w = w * paramInt1 / scaleW;
          scaleW = paramInt1;
          cropX = (paramImage.getWidth() - w) / 2;
        }
        if(scaleH > paramInt2) {
          h = h * paramInt2 / scaleH;
          scaleH = paramInt2;
          cropY = (paramImage.getHeight() - h) / 2;
        }
        if(paramImage.getWidth() != scaleW || paramImage.getHeight() != scaleH || cropX != 0 || cropY != 0 || w != scaleW || h != scaleH) {
          paramImage = BoardUtil.scaleImage(paramImage, cropX, cropY, w, h, scaleW, scaleH, 0, false, true);
        }
      }
      catch(OutOfMemoryError _ex) {
        // If scaling runs out of memory, the unscaled image is carried on to be centered.
        System.out.println("No Memory for resize back image");
      }
      try {
        // The result is centered on a black canvas of exactly the target size, which also makes it
        // mutable. If that allocation fails, the scaled image is returned as it is.
        Image image = Image.createImage(paramInt1, paramInt2);
        Graphics g2 = image.getGraphics();
        g2.setClip(0, 0, image.getWidth(), image.getHeight());
        g2.setColor(0);
        g2.fillRect(0, 0, image.getWidth(), image.getHeight());
        g2.drawImage(paramImage, (paramInt1 - paramImage.getWidth()) / 2, (paramInt2 - paramImage.getHeight()) / 2, 20);
        paramImage = null;
        try {
          Thread.sleep(7L);
        }
        catch(Exception _ex) {
        }
        paramImage = image;
      }
      catch(OutOfMemoryError _ex) {
        System.out.println("No Memory for cut & mutable back image");
      }
      return paramImage;
  
    }
  
    private static void checkPendingInit() {
      // Acts only when exitCode2 is at least 2. It is reset to 0 first, which lets updateAndPing
      // pass its own exitCode2 check.
      if(exitCode2 < 2)
        return;
      exitCode2 = 0;
      boolean hadSpecial = hasSpecial;
      try {
        if(hadSpecial) {
          updateAndPing();
        }
      }
      catch(Exception _ex) {
      }
    }
  
    private final void restartGame() {
      isBusy = true;
      // isAnimating borrows inDialog for this restart. When it is set, resetGameState keeps the
      // progress counters and the cells are shuffled instead of the level being rebuilt. It is
      // cleared before returning.
      isAnimating = inDialog;
      refreshWithState();
      resetGameState();
      if(isAnimating) {
        shuffleCells();
      } else {
        setupLevel(continueIndex);
        clearBoard();
      }
      shufflePieces();
      centerBoard();
      initCursor();
      isAnimating = false;
      isBusy = false;
    }
  
    private static boolean loadRecord(byte which) {
      boolean success = false;
      switch(which) {
        case 0: // '\0'
          unlockFlags = new boolean[10];
          // When the options store cannot be opened, defaults are set and written straight back,
          // so the next start finds a store. success stays false for this first run.
          if(!BoardUtil.initializeStoreName("NLPIRATE2_opt", recordOptId)) {
            settingsLoaded = true;
            if(showHints)
              hasEngine = true;
            else
              hasEngine = false;
            bombActive = false;
            blinkParam = SoundPlayer.defaultVolume;
            scoreTable = new int[10];
            saveRecord((byte)0);
            break;
          }
          // Fields are read in exactly the reverse of the order saveRecord(0) writes them, and the
          // array counts of 10 must match what was written. A field added to one list must go in
          // the mirrored place in the other, or every value after it is misread.
          unlockFlags = BoardUtil.readBooleanArray(10);
          finishedFlag = BoardUtil.readBoolean();
          levelTotal = BoardUtil.readInt(1);
          gameFinished = BoardUtil.readBoolean();
          blinkParam = BoardUtil.readInt(1);
          hasEngine = BoardUtil.readBoolean();
          bombActive = BoardUtil.readBoolean();
          bestScore = BoardUtil.readInt(1);
          scoreTable = BoardUtil.readIntArray(10);
          ammo = BoardUtil.readInt(1);
          BoardUtil.closeRecordStorage();
          success = true;
          break;
  
        case 1: // '\001'
          // Always reports success, whether or not there was a store to delete.
          if(BoardUtil.storeExists("NLPIRATE2_rec"))
            BoardUtil.deleteStore("NLPIRATE2_rec");
          success = true;
          break;
  
        case 3: // '\003'
          // When no continue store exists, continueIndex is left untouched and false is returned.
          if(BoardUtil.storeExists("NLPIRATE2_con")) {
            BoardUtil.initializeStoreName("NLPIRATE2_con", recordConId);
            continueIndex = BoardUtil.readInt(1);
            BoardUtil.closeRecordStorage();
            success = true;
          }
          break;
  
        case 2: // '\002'
        default:
          break;
      }
      return success;
    }
  
    private static void saveRecord(byte which) {
      switch(which) {
        case 0: // '\0'
          // The write order mirrors the read order in loadRecord(0); keep both lists in step.
          BoardUtil.beginWrite(recordOptId);
          BoardUtil.writeBytes(BoardUtil.intToBytes(ammo));
          BoardUtil.writeBytes(BoardUtil.intArrayToBytes(scoreTable));
          BoardUtil.writeBytes(BoardUtil.intToBytes(bestScore));
          BoardUtil.writeBytes(BoardUtil.booleanToBytes(bombActive));
          BoardUtil.writeBytes(BoardUtil.booleanToBytes(hasEngine));
          BoardUtil.writeBytes(BoardUtil.intToBytes(blinkParam));
          BoardUtil.writeBytes(BoardUtil.booleanToBytes(gameFinished));
          BoardUtil.writeBytes(BoardUtil.intToBytes(levelTotal));
          BoardUtil.writeBytes(BoardUtil.booleanToBytes(finishedFlag));
          BoardUtil.writeBytes(BoardUtil.booleanArrayToBytes(unlockFlags));
          BoardUtil.commitStore("NLPIRATE2_opt");
          BoardUtil.closeRecordStorage();
          break;
  
        case 1: // '\001'
          BoardUtil.createStore("NLPIRATE2_rec");
          break;
  
        case 3: // '\003'
          BoardUtil.beginWrite(recordConId);
          BoardUtil.writeBytes(BoardUtil.intToBytes(continueIndex));
          BoardUtil.commitStore("NLPIRATE2_con");
          BoardUtil.closeRecordStorage();
          break;
      }
    }
}
