import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Display;
import java.util.Random;

/**
 * Game screen canvas: draws the board, its sprites, the cursor, menus and on-screen counters.
 *
 * Draws the in-game HUD, board, floating score texts and framed panels. The drawing helpers
 * restore the full-screen clip when they finish, except drawFilledPanel.
 *
 * Game canvas drawing code; all state lives in static fields, so each draw method reads and
 * changes shared state rather than per-instance values.
 *
 * Canvas for the menu and list screens; almost all state is static and shared. Scroll positions
 * and velocities are fixed point with 8 fractional bits, so 256 means one pixel.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
  public static int cellHeight;
  public static int cellWidth;
  public static boolean isLoading2;
  public static byte fontIndex;
  public static byte fontIndex2;
  public static int goalScore;
  public static int moveLimit;
  public static int countdown;
  public static int gameMode;
  public static int[][] boardTiles;
  public static int[][] boardSprites;
  public static int[][] boardFlags;
  public static int backBufferHeight;
  public static int rows;
  public static int columns;
  public static int boardX;
  public static int boardY;
  /**
   * These five values are used as column indices into each effects row.
   */
  public static byte fxComboField = 4;
  public static byte fxTimerField = 3;
  public static byte fxValueField;
  public static byte fxXField = 1;
  public static byte fxYField = 2;
  public static int cellFieldCount;
  public static int maxValue;
  public static int cellCount;
  public static int targetsDone;
  public static int exitCode;
  public static int effectFieldCount = 5;
  public static int frameTicks;
  public static int[] messageQueue;
  public static boolean anyCellChanged;
  public static boolean cheatEnabled;
  public static boolean cursorMoved;
  public static boolean noBombsBoxShown;
  public static boolean bounceActive;
  public static boolean musicEnabled;
  public static boolean restarting;
  public static boolean levelWon;
  public static boolean damageApplied;
  public static int[][] cellData;
  public static int[] counterValues;
  public static int[] neighborOffsets;
  public static int[][] actorTable;
  public static int angleOffset;
  public static int changeCount;
  public static int cursorDir;
  public static int stateCounter;
  public static Image backgroundImage;
  public static int charSpacing;
  public static boolean pauseMenuActive;
  public static int cursorX;
  public static int cursorRow;
  public static TextFont[] fonts;
  private static int screenHeight;
  private static int centerY;
  public static int levelScore;
  public static int elapsedBase;
  public static long elapsedTime;
  public static int[][] explosionRects;
  public static int bonusBarState;
  public static boolean initialFill;
  public static int[] cheatBuffer = new int[5];
  public static int[][] iconIndex;
  public static byte cheatProgress;
  public static boolean[] cheatUnlocked;
  public static int maxScore = 999999;
  public static int boardCells;
  public static boolean mainMenuActive;
  public static byte effectType = 20;
  public static int[][] effects;
  public static int lastCell;
  public static byte screenState;
  public static int comboMultiplier;
  public static int basePoints;
  public static int[][] slotData;
  public static boolean[] unlockFlags;
  public static int maxProgress = 9;
  public static int ammo;
  public static boolean soundEnabled;
  public static int soundVolume;
  public static String[][] messageTable;
  private static long idleSince;
  public static boolean effectsEnabled;
  public static byte[][] dialogData;
  public static boolean dialogModal;
  public static byte dialogCurrent;
  public static byte dialogSelect;
  private static int screenWidth;

  private static void refreshRows(int[] rowData) {
    if (actorTable == null) {
      return;
    }
    for (int row = 0; row < actorTable.length; row++) {
      if (actorTable[row][0] == 0) {
        System.arraycopy(rowData, 0, actorTable[row], 0, rowData.length);
        // The offset is taken from the copied data and moves field 2 to two cell heights below
        // screenHeight; field 4 drops by the same distance through scaleDelta. Example:
        // screenHeight 320, cellHeight 20 and a copied field 2 of 100 give an offset of 260 and a
        // field 2 of 360.
        int offset = screenHeight - actorTable[row][2] + (cellHeight << 1);
        actorTable[row][2] += offset;
        actorTable[row][4] -= BoardUtil.toFixed(offset);
      }
    }
  }

  /**
   * The multiplier is the run length minus 2: basePoints 10, comboMultiplier 1 and a run of 4 give 20.
   * The early return leaves damageApplied unset.
   */
  private static int computeDamage(int level) {
    if (screenState == 5 || restarting) {
      return 0;
    }
    int damage = basePoints * (level - 2) * comboMultiplier;
    damageApplied = true;
    return damage;
  }

  private static void startRandomSparkle() {
    int i;
    int count = 0;
    for (i = 0; i < cellData.length; i++) {
      if (cellData[i][0] > 0 && cellData[i][0] <= 6) {
        count++;
      }
    }
    // If no cell has type 1 to 6, the second loop matches nothing and no cell changes.
    int pick = BoardUtil.randomRange(0, count);
    int index = 0;
    for (int j = 0; j < cellData.length; j++) {
      if (cellData[j][0] <= 0 || cellData[j][0] > 6) continue;
      if (pick == index) {
        cellData[j][11] = BoardUtil.randomRange(1, iconIndex.length);
        break;
      }
      index++;
    }
  }

  // Inserts value after the last of the given codes (from index 4 on), unless it is already present.
  private static byte[] insertCode(byte[] source, int value, int[] skipCodes) {
    boolean found = false;
    for (int i = 4; i < source.length; i++) {
      if (source[i] == value) {
        found = true;
        break;
      }
    }
    // The same array comes back when the value is present; otherwise a new array one byte longer
    // is returned.
    if (found) {
      return source;
    }
    // Bytes 0 to 3 are a header, and byte 2 counts entries. With -1 as the first skip code, the
    // value goes at index 4. Example: {a,b,2,c,5,7} with skip {5} and value 9 gives
    // {a,b,3,c,5,9,7}.
    int pos = 4;
    if (skipCodes[0] != -1) {
      for (int j = 0; j < skipCodes.length; j++) {
        for (int k = 4; k < source.length; k++) {
          if (source[k] == skipCodes[j] && pos < k + 1) {
            pos = k + 1;
          }
        }
      }
    }
    byte[] result = new byte[source.length + 1];
    System.arraycopy(source, 0, result, 0, pos);
    result[2]++;
    result[pos] = (byte) value;
    System.arraycopy(source, pos, result, pos + 1, source.length - pos);
    return result;
  }

  private static void spawnEffect(int type, int offsetCols, int offsetRows, int spanCols, int spanRows) {
    // Whichever of this method (50 slots) and showScorePopup (10 slots) runs first fixes the
    // capacity for both.
    if (effects == null) {
      effects = new int[50][effectFieldCount];
    }
    int pixelX = offsetCols * cellWidth + (cellWidth >> 1);
    int pixelY = offsetRows * cellHeight + (cellHeight >> 1);
    // With a span, the point is the centre of the span cells that end just before offsetCols.
    // Example: offsetCols 5, span 3 and cellWidth 16 give 2*16 + 24 = 56, the middle of cols 2 to
    // 4.
    if (spanCols != 0) {
      pixelX = (offsetCols - spanCols) * cellWidth + (spanCols * cellWidth >> 1);
    }
    if (spanRows != 0) {
      pixelY = (offsetRows - spanRows) * cellHeight + (spanRows * cellHeight >> 1);
    }
    // Slots are searched from the end, and the effect is dropped when all are busy. A slot whose
    // fxValueField column is 0 counts as free, so a type of 0 never occupies one.
    for (int slot = effects.length - 1; slot >= 0; slot--) {
      if (effects[slot][fxValueField] == 0) {
        effects[slot][fxValueField] = type;
        effects[slot][fxXField] = boardX + pixelX;
        effects[slot][fxYField] = boardY + pixelY;
        effects[slot][fxTimerField] = effectType;
        effects[slot][fxComboField] = 0;
        return;
      }
    }
  }

  private static void showScorePopup(int kind, int score) {
    if (effects == null) {
      effects = new int[10][effectFieldCount];
    }
    int x = 0;
    int y = 0;
    String text = Integer.toString(score);
    if (score > 0) {
      StringBuffer sb = new StringBuffer();
      sb.append("+");
      sb.append(text);
      text = sb.toString();
    }
    switch (kind) {
      case 1:
        x = explosionRects[angleOffset][4];
        y = explosionRects[angleOffset][5];
        break;
      default:
        break;
    }
    int width;
    if (backgroundImage != null) {
      width = charSpacing * text.length();
    } else {
      width = fonts[0].stringWidth(text);
    }
    // Keep the popup inside the screen horizontally
    if (x + (width >> 1) > screenWidth) {
      x = screenWidth - (width >> 1);
    }
    // When the text is wider than the screen, this check wins and x becomes width / 2. Example:
    // screenWidth 240, width 60 and x 230 give x = 210.
    if (x - (width >> 1) < 0) {
      x = width >> 1;
    }
    // A score of 0 is written as 0, so the slot stays free.
    for (int slot = effects.length - 1; slot >= 0; slot--) {
      if (effects[slot][fxValueField] == 0) {
        effects[slot][fxValueField] = score;
        effects[slot][fxXField] = x;
        effects[slot][fxYField] = y;
        effects[slot][fxTimerField] = effectType;
        return;
      }
    }
  }

  private final void showNoBombsBox() {
    screenState = 10;
    idleSince = 0L;
    bonusBarState = 1;
    noBombsBoxShown = true;
    int size = screenWidth < screenHeight ? screenWidth : screenHeight;
    // The shift binds looser than the minus, so this is (screenWidth - size) / 2, centring a
    // square of the smaller side. Example: 240x320 gives size 240 and left 0.
    int left = screenWidth - size >> 1;
    int centerYValue = centerY;
    int top = screenHeight - centerYValue >> 1;
    String message = labelTable[16][0];
    for (int i = 1; i < labelTable[16].length; i++) {
      StringBuffer sb = new StringBuffer();
      sb.append(message);
      sb.append("\r\n");
      String withBreak = sb.toString();
      StringBuffer sb2 = new StringBuffer();
      sb2.append(withBreak);
      sb2.append(labelTable[16][i]);
      message = sb2.toString();
    }
    layoutText(message, left, top, size, centerYValue, true, true, true, 128, false, true);
    // These settings hold only while runTextBoxLoop runs. Afterwards screenState is 2, whatever it was
    // before.
    runTextBoxLoop();
    noBombsBoxShown = false;
    bonusBarState = -1;
    releaseTexts();
    screenState = 2;
  }

  private static void addScore(int amount) {
    levelScore += amount;
    // Only the upper bound is enforced; negative amounts can take levelScore below zero.
    if (levelScore > maxScore) {
      levelScore = maxScore;
    }
  }

  private static void addSprite(int type, int col, int row) {
    if (slotData == null) {
      slotData = new int[boardCells][7];
    }
    for (int i = 0; i < boardCells; i++) {
      int[] slot = slotData[i];
      // The first slot whose field 0 is not above 0 is taken; with no free slot, nothing is added.
      if (slot[0] > 0) continue;
      slot[0] = 1;
      slot[1] = type;
      slot[2] = col;
      slot[3] = row;
      slot[4] = 0;
      slot[5] = countOccupiedCells(type, col, row, true);
      slot[6] = countOccupiedCells(type, col, row, false);
      break;
    }
  }

  private static void addBomb() {
    // ammo is capped at maxProgress, and cursorDir records frameTicks only when ammo actually
    // rises.
    if (ammo >= maxProgress) {
      ammo = maxProgress;
      return;
    }
    ammo++;
    cursorDir = frameTicks;
  }

  private static void queueTipOnce(int cell) {
    if (unlockFlags[cell]) {
      return;
    }
    unlockFlags[cell] = true;
    // Each cell is queued once. exitCode is the next write position in a 10-entry queue.
    if (messageQueue == null) {
      messageQueue = new int[10];
    }
    messageQueue[exitCode++] = cell;
  }

  private static void triggerCellType(int type) {
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < columns; col++) {
        int index = boardSprites[row][col];
        int[] data = cellData[index];
        if (data[0] == type) {
          // Negating the type marks the cell as cleared; each match scores 5 and marks
          // neighbouring blockers.
          data[0] = -type;
          data[12] = 0;
          addScore(5);
          spawnEffect(5, col, row, 0, 0);
          markAllNeighbors(col, row);
        }
      }
    }
  }

  /**
   * spanX or spanY is the length of a run covering the cells just before (col, row), so (col, row)
   * may lie one past the board edge. A run qualifies with at least 3 cells, or when a type-12 cell
   * flanks either end, so a pair of 2 can qualify. The result is the same whether or not apply is
   * set.
   */
  private final boolean tryPushChain(int col, int row, int spanX, int spanY, boolean apply, boolean skipEffects) {
    int found;
    if (spanX < 2 && spanY < 2) {
      return false;
    } else {
      found = 1;
      // Cells just before and just after the run: the first pair for a horizontal run, the second
      // pair for a vertical one.
      int[][] points = new int[][] {{col - spanX - 1, row}, {col, row}, {col, row - spanY - 1}, {col, row}};
      int length = points.length;
      for (int k = 0; k < length; k++) {
        if ((k >= length >> 1 || spanX <= 0) && (k < length >> 1 || spanY <= 0)) continue;
        int px = points[k][0];
        int py = points[k][1];
        if (py >= 0 && py < boardSprites.length && px >= 0 && px < boardSprites[py].length && cellData[boardSprites[py][px]][0] == 12) {
          if (apply) {
            cellData[boardSprites[py][px]][0] = -12;
            if (screenState != 5 && !restarting) {
              addScore(20);
              spawnEffect(20, px, py, 0, 0);
            }
          }
          found = 0;
        }
      }
      if (found == 0 || spanX >= 3 || spanY >= 3) {
        if (apply && screenState != 5 && !restarting && !skipEffects) {
          int startCell = boardSprites[row - spanY][col - spanX];
          int type = cellData[startCell][0];
          int damage = computeDamage(spanX == 0 ? spanY : spanX);
          if (type == 7) {
            damage = 50;
            if (spanX > 3 || spanY > 3) {
              damage = 100;
            }
          }
          // A chain touching an already cleared cell scores triple
          if (BoardUtil.abs(type) <= 6) {
            // Scoring happens before this run's cells are negated, so only cells cleared earlier,
            // such as by a crossing run, trigger the tripling.
            int sx = spanX;
            for (int sy = spanY; sx > 0 || sy > 0; sy = sy == 0 ? 0 : sy - 1) {
              int chainCell = boardSprites[row - sy][col - sx];
              int state = cellData[chainCell][0];
              if (state < 0) {
                damage *= 3;
                break;
              }
              sx = sx == 0 ? 0 : sx - 1;
            }
          }
          addScore(damage);
          spawnEffect(damage, col, row, spanX, spanY);
          playSoundIfOn(0);
        }
        int startX = spanX;
        int startY = spanY;
        while (spanX > 0 || spanY > 0) {
          int cell = boardSprites[row - spanY][col - spanX];
          int type = cellData[cell][0];
          if (apply && type > 0) {
            cellData[cell][0] = -type;
            markAllNeighbors(col - spanX, row - spanY);
          }
          spanX = spanX == 0 ? 0 : spanX - 1;
          spanY = spanY == 0 ? 0 : spanY - 1;
          if (spanX == 0 && spanY == 0 && !initialFill && apply) {
            // Only the run's last cell reaches this block. The slot position is that cell's fields
            // 1 and 2 minus half the run's pixel length, and a failed allocation adds progress
            // instead.
            if (BoardUtil.abs(type) == 7 && !launchFlyingItem(cellData[cell][1] - (startX * cellWidth >> 1), cellData[cell][2] - (startY * cellHeight >> 1))) {
              addBomb();
            }
            if (BoardUtil.abs(type) <= 6) {
              // Example: a run of 5 over cols 2 to 6 arrives with col 7, so tx = 7 - 2 - 1 = 4,
              // the middle cell, which becomes type 10. A run of 4 over cols 3 to 6 also gives tx
              // = 4, its second cell. Runs of 6 or more get neither.
              if (startX == 5 || startY == 5) {
                int tx = startX == 0 ? col : col - (startX >> 1) - 1;
                int ty = startY == 0 ? row : row - (startY >> 1) - 1;
                int tcell = boardSprites[ty][tx];
                triggerCellEffect(tx, ty, BoardUtil.abs(cellData[tcell][0]));
                clearSlots(cellData[tcell]);
                cellData[tcell][0] = 10;
                queueTipOnce(0);
              } else if (startX == 4 || startY == 4) {
                int tx = startX == 0 ? col : col - (startX >> 1) - 1;
                int ty = startY == 0 ? row : row - (startY >> 1) - 1;
                int tcell = boardSprites[ty][tx];
                triggerCellEffect(tx, ty, BoardUtil.abs(cellData[tcell][0]));
                clearSlots(cellData[tcell]);
                cellData[tcell][19] = 1;
                cellData[tcell][18] = BoardUtil.randomRange(0, 1);
                // Restoring the positive type keeps this cell on the board while the rest of the
                // run stays cleared.
                cellData[tcell][0] = BoardUtil.abs(cellData[tcell][0]);
                queueTipOnce(1);
                lastCell = tcell;
              }
            }
          }
        }
        return true;
      } else {
        return false;
      }
    }
  }

  private final boolean tryMoveBlock(int col, int row, int deltaX, int deltaY) {
    // A boardTiles value of 0 means no cell. The caller must keep col + deltaX and row + deltaY on
    // the board.
    if (boardTiles[row][col] == 0 || boardTiles[row + deltaY][col + deltaX] == 0) {
      return false;
    } else {
      int first = boardSprites[row][col];
      int second = boardSprites[row + deltaY][col + deltaX];
      // Swap tentatively, test for a match, then swap back
      swapCells(first, second, false);
      boolean fromMoved = processLine(col, row, false);
      boolean moved;
      // processLine scans the whole row and column of each cell, so any match along those lines
      // counts, not only one formed by the swap.
      if (moved = processLine(col + deltaX, row + deltaY, false) ? true : fromMoved) {
        // Stores the pair in grid and pixel coordinates; cellCount grows by one per valid move,
        // bounded only by the length of explosionRects.
        explosionRects[cellCount][0] = col;
        explosionRects[cellCount][1] = row;
        explosionRects[cellCount][2] = col + deltaX;
        explosionRects[cellCount][3] = row + deltaY;
        explosionRects[cellCount][4] = boardX + explosionRects[cellCount][0] * cellWidth;
        explosionRects[cellCount][5] = boardY + explosionRects[cellCount][1] * cellHeight;
        explosionRects[cellCount][6] = boardX + explosionRects[cellCount][2] * cellWidth;
        explosionRects[cellCount][7] = boardY + explosionRects[cellCount][3] * cellHeight;
        cellCount++;
      }
      // swapCells refuses the same fixed types on both calls, so either both swaps happen or
      // neither does, and the board ends unchanged.
      swapCells(first, second, false);
      return moved;
    }
  }

  private static void selectCell(int col, int row) {
    if (anyCellChanged) {
      return;
    }
    // Clearing cursorMoved below allows one swap per cursor move.
    if (!cursorMoved) {
      return;
    }
    if (bounceActive) {
      bounceActive = false;
    }
    // A new player swap resets the multiplier used by computeDamage.
    comboMultiplier = 1;
    if (neighborOffsets == null) {
      neighborOffsets = new int[4];
    }
    neighborOffsets[0] = cursorX;
    neighborOffsets[1] = cursorRow;
    // col and row are a step: the partner cell is at the cursor minus the step.
    neighborOffsets[2] = cursorX - col;
    neighborOffsets[3] = cursorRow - row;
    cursorMoved = false;
    swapCells(boardSprites[cursorRow][cursorX], boardSprites[cursorRow - row][cursorX - col], true);
  }

  private static void swapCells(int first, int second, boolean adjustOffsets) {
    int[] pair = new int[] {first, second};
    // Fixed cell types cannot be swapped
    for (int i = pair.length - 1; i >= 0; i--) {
      switch (cellData[pair[i]][0]) {
        case 9:
        case 13:
        case 14:
        case 15:
          return;
        default:
          break;
      }
    }
    int[] temp = new int[cellDataSize];
    System.arraycopy(cellData[first], 0, temp, 0, cellDataSize);
    // Only fields 0, 12, 18 and 19 move with the piece; position fields 1 and 2 stay with the
    // cell.
    cellData[first][0] = cellData[second][0];
    cellData[first][12] = cellData[second][12];
    cellData[first][19] = cellData[second][19];
    cellData[first][18] = cellData[second][18];
    cellData[second][0] = temp[0];
    cellData[second][12] = temp[12];
    cellData[second][19] = temp[19];
    cellData[second][18] = temp[18];
    if (adjustOffsets) {
      // Fields 3 and 4 shift by the scaled distance between the two cells, in opposite directions.
      int deltaX = cellData[first][1] - cellData[second][1];
      int deltaY = cellData[first][2] - cellData[second][2];
      cellData[first][3] -= BoardUtil.toFixed(deltaX);
      cellData[first][4] -= BoardUtil.toFixed(deltaY);
      cellData[second][3] += BoardUtil.toFixed(deltaX);
      cellData[second][4] += BoardUtil.toFixed(deltaY);
    }
  }

  private final boolean handleMenuInput(boolean pressed, int key) {
    boolean handled = false;
    // The selection is saved in the dialog's field 3; its items start at index 4.
    dialogData[dialogCurrent][3] = dialogSelect;
    byte item = dialogData[dialogCurrent][(dialogSelect + 4)];
    switch (dialogData[item][0]) {
      case 2: {
        // An option item with field 3 at 0 is disabled. Field 2 holds its value and field 1 its
        // count.
        if (dialogData[item][3] == 0) {
          break;
        }
        int prevBlink = soundVolume;
        // Outside dialogModal, item 8 is a slider: soundVolume moves by 10 within 0 to 100, and
        // pressing key 53 ('5') at the top wraps it to 0.
        if (item == 8 && !dialogModal) {
          if (pressed) {
            if (dialogData[item][2] == 0) {
              refreshWithState();
            }
            if (dialogData[item][2] < dialogData[item][1] - 1) {
              dialogData[item][2]++;
            }
            soundVolume += 10;
            if (soundVolume > 100) {
              if (key == KEY_NUM5) {
                soundVolume = 0;
                dialogData[item][2] = 0;
              } else {
                soundVolume = 100;
              }
            }
          } else {
            if (dialogData[item][2] > 0) {
              dialogData[item][2]--;
            }
            soundVolume -= 10;
            if (soundVolume < 0) {
              soundVolume = 0;
            }
          }
          setSoundVolume(soundVolume);
          // Only crossing into or out of 0 starts or stops; steps inside the range only set the
          // rows.
          if (prevBlink == 0 && soundVolume > 0) {
            soundEnabled = true;
            if (SoundPlayer.player == null) {
              refreshWithState();
            }
            if (mainMenuActive) {
              playRandomMenuMusic();
            }
          }
          if (prevBlink != 0 && soundVolume == 0) {
            soundEnabled = false;
            stopMusic();
          }
          return true;
        } else {
          // The value cycles through 0 to count - 1. For items 1, 9 and 18, 0 means on; for item
          // 33, 0 means off.
          if (dialogData[item][2] < dialogData[item][1] - 1) {
            dialogData[item][2]++;
          } else {
            dialogData[item][2] = 0;
          }
          if (item == 1 && dialogModal) {
            handled = true;
            if (dialogData[item][2] == 0) {
              soundEnabled = true;
              if (SoundPlayer.player == null) {
                refreshWithState();
              }
            } else {
              soundEnabled = false;
            }
          }
          if (item == 9 && mainMenuActive || item == 18 && pauseMenuActive) {
            handled = true;
            if (dialogData[item][2] == 0) {
              effectsEnabled = true;
              ensureSoundsLoaded();
            } else {
              effectsEnabled = false;
            }
          }
          if (item == 33 && mainMenuActive) {
            handled = true;
            if (dialogData[item][2] == 0) {
              musicEnabled = false;
              stopMusic();
            } else {
              musicEnabled = true;
              playRandomMenuMusic();
            }
          }
          break;
        }
      }
      default:
        break;
    }
    return handled;
  }

  // Recognises the key sequence '#', one of 2/7/8/9, then '5'
  private static boolean checkCheatCode() {
    if (!cheatEnabled) {
      return false;
    }
    // A digit other than 2, 7, 8 or 9 at index 1 resets progress, and once a digit is accepted
    // indexes 2 and 3 are ignored. The match is therefore '#' at index 0, the digit at index 1 and
    // '5' at index 4.
    cheatProgress = 0;
    for (int i = 0; i < cheatBuffer.length; i++) {
      switch (i) {
        case 0:
          if (cheatBuffer[i] == 35) {
            cheatProgress = 1;
          }
          break;
        case 1:
        case 2:
        case 3:
          if (cheatProgress == 1) {
            switch (cheatBuffer[i]) {
              case 50:
                cheatProgress = 10;
                break;
              case 55:
                cheatProgress = 11;
                break;
              case 56:
                cheatProgress = 12;
                break;
              case 57:
                cheatProgress = 13;
                break;
              default:
                cheatProgress = 0;
            }
          }
          break;
        case 4:
          if (cheatProgress >= 10 && cheatBuffer[i] == 53) {
            // Digits 2, 7, 8 and 9 unlock entries 0 to 3.
            cheatUnlocked[cheatProgress - 10] = true;
            cheatProgress = 0;
            System.out.println("cheat activate");
            return true;
          }
          break;
        default:
          break;
      }
    }
    return false;
  }

  private static void markNeighborsOfType(int type, int col, int row) {
    // Only orthogonal neighbours holding exactly the positive type are negated.
    if (initialFill) {
      return;
    }
    if (col > 0 && cellData[boardSprites[row][col - 1]][0] == type) {
      cellData[boardSprites[row][col - 1]][0] = -type;
    }
    if (row > 0 && cellData[boardSprites[row - 1][col]][0] == type) {
      cellData[boardSprites[row - 1][col]][0] = -type;
    }
    if (col < columns - 1 && cellData[boardSprites[row][col + 1]][0] == type) {
      cellData[boardSprites[row][col + 1]][0] = -type;
    }
    if (row < rows - 1 && cellData[boardSprites[row + 1][col]][0] == type) {
      cellData[boardSprites[row + 1][col]][0] = -type;
    }
  }

  private static void markAllNeighbors(int col, int row) {
    markNeighborsOfType(8, col, row);
    markNeighborsOfType(13, col, row);
    markNeighborsOfType(14, col, row);
    markNeighborsOfType(15, col, row);
  }

  private final boolean isGameOver() {
    if (updateBoard(false)) {
      return false;
    }
    // A pending cascade or a board still moving keeps the game going.
    if (isBoardMoving()) {
      return false;
    }
    switch (gameMode) {
      case 2:
      case 3:
      case 6:
        if (isPuzzleSolved(false)) {
          // levelWon true marks a win; the later returns with levelWon false end by time or by
          // moves.
          levelWon = true;
          return true;
        }
        break;
      case 5:
        if (levelScore >= goalScore) {
          levelWon = true;
          return true;
        }
        break;
      default:
        break;
    }
    if (countdown > 0 && elapsedTime <= 0) {
      levelWon = false;
      return true;
    }
    if (moveLimit > 0 && elapsedBase >= moveLimit) {
      levelWon = false;
      return true;
    }
    return false;
  }

  private final boolean updateBoard(boolean apply) {
    boolean changed = false;
    int n = columns > rows ? columns : rows;
    // processLine(i, i) covers row i and column i, so every row and every column is scanned once.
    for (int i = 0; i < n; i++) {
      changed = processLine(i, i, apply) ? true : changed;
    }
    if (apply) {
      updateTriggers();
      explodeAll();
    }
    return changed;
  }

  // Scans row startRow (dir 0) and column startCol (dir 1) for runs of equal cell types
  private final boolean processLine(int startCol, int startRow, boolean apply) {
    boolean changed = false;
    boolean hasTrigger = false;
    for (int dir = 0; dir < 2; dir++) {
      // Rows are scanned for dir 0 and columns for dir 1. An index past the board's height or
      // width skips that direction, which lets updateBoard pass the same index for both.
      if ((dir != 0 || startRow < boardSprites.length) && (dir != 1 || startCol < boardSprites[0].length)) {
        int prevType = -1;
        int runX = 0;
        int runY = 0;
        int col = dir == 0 ? 0 : startCol;
        int row = dir == 1 ? 0 : startRow;
        while (col < columns && row < rows) {
          int cell = boardSprites[row][col];
          int type = BoardUtil.abs(cellData[cell][0]);
          // The flag is read before the type-change check, so a flagged cell that ends a run
          // counts toward the run it ends, not the one it starts.
          if (cellData[cell][19] > 0) {
            hasTrigger = true;
          }
          int movable = boardTiles[row][col] != 0 ? 1 : 0;
          // This switch tests the signed value, so a negated 8, 9, 13, 14 or 15 no longer breaks a
          // run.
          switch (cellData[cell][0]) {
            case 8:
            case 9:
            case 13:
            case 14:
            case 15:
              movable = 0;
              break;
            default:
              break;
          }
          if (movable != 0) {
            if (type == prevType) {
              if (dir == 0) {
                // The first match adds 2, so runX and runY hold the full run length: three equal
                // cells give 3.
                runX += runX == 0 ? 2 : 1;
              } else {
                runY += runY == 0 ? 2 : 1;
              }
            }
          } else {
            type = -1;
          }
          // An empty cell zeroes the counts before the type-change check, so a run that ends at an
          // empty cell is dropped and never cleared.
          if (type == 0) {
            runY = 0;
            runX = 0;
          }
          if (type != prevType) {
            changed = tryPushChain(col, row, runX, runY, apply, hasTrigger) ? true : changed;
            runY = 0;
            runX = 0;
            hasTrigger = false;
          }
          prevType = type;
          if (dir == 0) {
            col++;
          } else {
            row++;
          }
        }
        // Evaluates a run that reaches the board edge; col or row equals columns or rows here.
        changed = tryPushChain(col, row, runX, runY, apply, hasTrigger) ? true : changed;
        hasTrigger = false;
      }
    }
    return changed;
  }

  // Sets the sound volume from the item 8 slider, 0 to 100 in steps of 10.
  private static void setSoundVolume(int volume) {
    SoundPlayer.setVolume(volume);
  }

  // Sound effects were switched on: the player and its sounds are set up now if they are not yet,
  // since a player made for music alone has no sounds loaded.
  private static void ensureSoundsLoaded() {
    if (SoundPlayer.player == null) {
      SoundPlayer.init(NET_Lizard.instance);
    }
    if (SoundPlayer.sounds == null) {
      SoundPlayer.loadSounds();
    }
  }
	public static boolean debugLog;
	public static byte difficulty;
	public static int boardMask[][];
	public static int extraRows;
	public static int backBufferWidth;
	public static int rowBaseline;
	public static boolean needsRedraw;
	public static boolean isDemo;
	public static int columnWidths[];
	public static final int encodedData[] = {};
	public static final int spritePathPrefix[] = {20, 6};
	public static final int spriteFileSuffix[] = {20, 7};
	public static int targetCount;
	public static Image iconTiles[];
	public static int lastMoveDir;
	public static boolean hintHighlighted;
	public static boolean inCutscene;
	public static boolean reshuffling;
	public static boolean invertControls;
	public static boolean hintBoxShown;
	public static boolean bonusAllowed;
	public static Image actorFrames[];
	public static Image animFrames[][];
	public static Image gridImages[][];
	public static Image bombFrames[][];
	public static int buttonHit[][];
	public static int cellStride = 3;
	public static int frameCounter;
	public static int cursorState;
	public static int bounceX;
	public static Image background;
	public static Image comboImage;
	public static Image cufruImage;
	public static Image bigTiles[];
	public static Image effectFrames[][];
	public static Image expBigImages[][];
	public static Image backBuffer;
	public static Image levelBackground;
	public static int backgroundTiles[][];
	public static int lineSpacing;
	public static int rowSpacing;
	public static boolean bonusActive;
	public static Image badgeImage;
	public static int hitCounts[];
	public static int levelCounts[];
	public static int nextAction;
	public static Image bonusTiles[];
	public static Image digitImages[];
	public static Image digitImages2[];
	public static int messageType;
	public static boolean messageVisible;
	public static int messageBarHeight;
	public static Image blurredImage;
	public static int frameIndex;
	public static int messageTimer;
	public static String messageString;
	public static int messageBarWidth;
	public static int messageBarX;
	public static int messageBarY;
	public static int unlockedLevels = 1;
	public static Image animImages[];
	public static boolean gameComplete[];
	public static String menuSelect[];
	private static byte storeRecords[][];
	public static Image iconImages[];
	public static Image panelImages[];
	public static int tileSize;
	public static Image itemImages[];
	public static int lastNumber;
	public static Image slotTiles[];
	public static Image animImage;
	public static Image guideImages[];
	public static Image bombBadgeImage;
	public static Image headerImage;
	public static int bannerHeight;
	public static int blinkSpacing;
	public static int drawIndex[];
	public static boolean gameFinished;
	public static Image spriteCache[];
	public static Image heartImages[];
	public static Image bigEffectTiles[][];
	public static boolean cursorVisible;

	// Counts the goal cells for the current mode; returns true once every target is done.
	private static boolean isPuzzleSolved(boolean recount) {
		if(recount)
			targetCount = 0;
		targetsDone = 0;
		int remaining = 0;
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
					if(recount)
						targetCount++;
					if(boardTiles[j][k] == 2)
						targetsDone++;
					break;

				case 3: // '\003'
					if(boardTiles[j][k] == 3 || boardTiles[j][k] == 4)
					{
						if(recount)
							targetCount++;
						remaining++;
					}
					break;

				case 6: // '\006'
					if(recount)
					{
						// rows - j is the distance from the bottom. With rows 8, the highest tile
						// 6 at row 2 gives targetCount 6, plus extraRows - rows.
						if(boardTiles[j][k] == 6 && targetCount < rows - j)
						{
							targetCount = rows - j;
							remaining = targetCount;
						}
						break;
					}
					int cellIndex = boardSprites[j][k];
					if(cellData[cellIndex][0] >= 13 && cellData[cellIndex][0] <= 15 && remaining < rows - j)
						remaining = rows - j;
					break;
				}
			}

		}

		if(gameMode == 3)
			targetsDone = targetCount - remaining;
		if(gameMode == 6)
		{
			int scrolledBefore = rowsScrolled;
			if(recount)
				targetCount += extraRows - rows;
			else
			if(remaining <= 1)
				scrollBoard();
			// rowsScrolled was read into scrolledBefore before scrollBoard could run, so this count uses the
			// baseline from before any growth.
			targetsDone = (targetCount - remaining) - (extraRows - rows - scrolledBefore);
		}
		if(targetCount == targetsDone)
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
		
		int neededWidth = 0;
		int narrowHintWidth = 0;
		for(int k = 0; k < 3; k++)
		{
			int wideHint = measureHudText(k, true, true);
			if(neededWidth < wideHint)
				neededWidth = wideHint;
			int narrowHint = measureHudText(k, false, true);
			if(narrowHintWidth < narrowHint)
				narrowHintWidth = narrowHint;
		}

		int sideWidth = 0;
		boolean overlapsBanner = false;
		if(boardY + backBufferHeight > screenHeight - bannerHeight)
		{
			sideWidth = blinkSpacing;
			overlapsBanner = true;
		} else
		if(headerImage != null)
			sideWidth = headerImage.getWidth();
		// The leftover width is split into 3 gaps, or into 2 when the board would overlap the
		// banner and the header does not take a side.
		int gapCount = !overlapsBanner ? 3 : 2;
		// If the widest hints do not fit, the narrower set is used and the bonus is turned off.
		if((neededWidth = (neededWidth + backBufferWidth) + sideWidth) > screenWidth)
		{
			bonusAllowed = false;
			neededWidth = (narrowHintWidth + backBufferWidth) + sideWidth;
		}
		lineSpacing = (screenWidth - neededWidth) / gapCount;
		boardX = screenWidth - backBufferWidth - sideWidth;
		if(!overlapsBanner)
			boardX -= lineSpacing;
		int availHeight = screenHeight - bannerHeight;
		int spareHeight = availHeight - (tileSize + getLineHeight()) * 3;
		if(!bonusAllowed)
			spareHeight -= getLineHeight() * 2;
		
		// The leftover height is split into 4 gaps around three tile-plus-text rows.
		rowSpacing = spareHeight / 4;
	}

	private final boolean activateBonus() {
		boolean fired = false;
		for(int i = 0; i < 4; i += 2)
		{
			// neighborOffsets holds two (x, y) pairs. Each in turn is tested as the type 10 cell
			// with the other as its partner, and only the first match fires.
			int col = neighborOffsets[i];
			int row = neighborOffsets[i + 1];
			int partnerIndex = i == 0 ? 2 : 0;
			int partnerCol = neighborOffsets[partnerIndex];
			int partnerRow = neighborOffsets[partnerIndex + 1];
			if(cellData[boardSprites[row][col]][0] != 10 || !isBasicTile(cellData[boardSprites[partnerRow][partnerCol]][0]))
				continue;
			fired = true;
			cellData[boardSprites[row][col]][0] = -cellData[boardSprites[row][col]][0];
			addScore(40);
			spawnEffect(40, col, row, 0, 0);
			playSoundIfOn(5);
			int partnerType = cellData[boardSprites[partnerRow][partnerCol]][0];
			triggerCellType(partnerType);
			break;
		}

		return fired;
	}

	private static boolean hasAdjacentTarget(int col, int row) {
		int directions[][] = {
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
		for(int k = 0; k < directions.length; k++)
		{
			// col is a column and row a row. Only the four edge neighbours inside the board count.
			int neighborCol = col + directions[k][0];
			int neighborRow = row + directions[k][1];
			if(neighborCol >= 0 && neighborRow >= 0 && neighborCol < columns && neighborRow < rows && isBasicTile(cellData[boardSprites[neighborRow][neighborCol]][0]))
				return true;
		}

		return false;
	}

	private final void checkRecord() {
		if(!levelWon)
			return;
		if(!isDemo)
			return;
		int total = sumLevelTotal();
		if(lastNumber < total)
		{
			lastNumber = total;
			showSoundQuestion();
			if(invertControls)
				do
					openPopupScreen();
				while((Popup.state) == (1));
			BoardUtil.createStore("NLPIRATE2_rec");
		}
	}

	private static boolean explodeAll() {
		boolean exploded = false;
		for(int i = 0; i < rows; i++)
		{
			for(int j = 0; j < columns; j++)
			{
				if(boardTiles[i][j] == 0)
					continue;
				int cell = boardSprites[i][j];
				if(cellData[cell][0] == -12)
				{
					chainFlip(j, i);
					exploded = true;
				}
			}

		}

		return exploded;
	}

	private final boolean updateTriggers() {
		boolean triggered = false;
		for(int i = 0; i < rows; i++)
		{
			for(int j = 0; j < columns; j++)
			{
				if(boardTiles[i][j] == 0)
					continue;
				int cell = boardSprites[i][j];
				if(cellData[cell][19] > 0 && cellData[cell][0] < 0)
				{
					sweepLine(j, i, cellData[cell][18] == 1);
					addSprite(j, i, cellData[cell][18]);
					triggered = true;
				}
			}

		}

		return triggered;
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

	private static boolean setClipRect(Graphics g, int x, int y, int w, int h, int boundX, 
			int boundY, int boundW, int boundH) {
		// This intersects the rect with the bounds (boundX, boundY, boundW, boundH). For example, x -5, w 20, boundX 0
		// gives x 0, w 15. It returns false and leaves the clip alone when nothing remains.
		if(x >= screenWidth || y >= screenHeight || x + w < 0 || y + h < 0)
			return false;
		if(x < boundX)
		{
			w -= boundX - x;
			x = boundX;
		}
		if(y < boundY)
		{
			h -= boundY - y;
			y = boundY;
		}
		if(x + w > boundX + boundW)
			w = (boundX + boundW) - x;
		if(y + h > boundY + boundH)
			h = (boundY + boundH) - y;
		if(w <= 0 || h <= 0)
			return false;
		g.setClip(x, y, w, h);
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

	private static boolean charsMatch(char c, char other, boolean ignoreCase) {
		if(c == other)
			return true;
		if(ignoreCase)
		{
			// The offsets are the code points of 'A'/'a' and Cyrillic U+0410/U+0430. Only these
			// two 32-letter ranges compare case-insensitively, and only when ignoreCase is set.
			if(c >= 'A' && c <= 'Z' && other >= 'a' && other <= 'z' && c - 65 == other - 97)
				return true;
			if(c >= 'a' && c <= 'z' && other >= 'A' && other <= 'Z' && c - 97 == other - 65)
				return true;
			if(c >= '\u0410' && c <= '\u042F' && other >= '\u0430' && other <= '\u044F' && c - 1040 == other - 1072)
				return true;
			if(c >= '\u0430' && c <= '\u044F' && other >= '\u0410' && other <= '\u042F' && c - 1072 == other - 1040)
				return true;
		}
		return false;
	}

	private static void showMessage(int type, int x, int y, int width, int height, String text) {
		messageType = type;
		messageTimer = 0;
		frameIndex = 0;
		messageString = text;
		messageBarX = x;
		messageBarY = y;
		messageBarWidth = width;
		messageBarHeight = height;
		messageVisible = true;
		messageTimer = 0;
		loadDigitImages();
	}

	private static int[] getFrameGrid(Image image, int frameCols, int frameRows) {
		if(image == null || frameCols < 1 || frameRows < 1)
		{
			return null;
		} else
		{
			int grid[] = new int[4];
			// Integer division drops any remainder. A 100x40 image split 4 by 2 gives frames of
			// 25x20, returned as {w, h, cols, rows}.
			grid[0] = image.getWidth() / frameCols;
			grid[1] = image.getHeight() / frameRows;
			grid[2] = frameCols;
			grid[3] = frameRows;
			return grid;
		}
	}

	private static boolean loadSprite(int group, int spriteId) {
		// The cache has 20 slots, so spriteId must be below 20.
		if(spriteCache == null)
			spriteCache = new Image[20];
		String pathPrefix = BoardUtil.decode(spritePathPrefix);
		try
		{
			switch(spriteId)
			{
			// Sprite 7 is built from a colour file and a separate "_a" alpha file.
			case 7: // '\007'
				spriteCache[spriteId] = BoardUtil.loadImageWithAlpha((new StringBuffer()).append(pathPrefix).append(spriteId).append(".png").toString(), (new StringBuffer()).append(pathPrefix).append(spriteId).append("_a.png").toString());
				break;

			default:
				spriteCache[spriteId] = BoardUtil.loadImage((new StringBuffer()).append(pathPrefix).append(spriteId).append(BoardUtil.decode(spriteFileSuffix)).toString());
				break;
			}
			if(debugLog)
				System.out.println((new StringBuffer()).append("spr_f_").append(spriteId).toString());
		}
		catch(OutOfMemoryError outofmemoryerror)
		{
			// Running out of memory reports failure instead of propagating.
			return false;
		}
		if(spriteCache[spriteId] != null)
			return true;
		else
			return false;
	}

	private static void reloadSprite(int spriteId) {
		if(spriteCache == null)
			spriteCache = new Image[20];
		String pathPrefix = BoardUtil.decode(spritePathPrefix);
		try
		{
			switch(spriteId)
			{
			case 7: // '\007'
				spriteCache[spriteId] = BoardUtil.loadImageWithAlpha((new StringBuffer()).append(pathPrefix).append(spriteId).append(".png").toString(), (new StringBuffer()).append(pathPrefix).append(spriteId).append("_a.png").toString());
				break;

			default:
				spriteCache[spriteId] = BoardUtil.loadImage((new StringBuffer()).append(pathPrefix).append(spriteId).append(BoardUtil.decode(spriteFileSuffix)).toString());
				break;
			}
			if(debugLog)
				System.out.println((new StringBuffer()).append("spr_n_").append(spriteId).toString());
		}
		catch(Exception exception)
		{
		}
	}

	// Drops the last occurrence of the value after the 4-byte header and decrements the count byte.
	private static byte[] removeByte(byte source[], int value) {
		int pos = -1;
		// The header bytes 0-3 are never searched. The byte compare sign-extends, so a value
		// outside -128..127 never matches.
		for(int k = 4; k < source.length; k++)
			if(source[k] == value)
				pos = k;

		// If the value is absent, the same array comes back unchanged.
		if(pos == -1)
			return source;
		byte result[] = new byte[source.length - 1];
		System.arraycopy(source, 0, result, 0, pos);
		// Byte 2 is the header's count of entries. For example, removing 11 from {a,b,3,d,5,11}
		// gives {a,b,2,d,5}.
		result[2]--;
		System.arraycopy(source, pos + 1, result, pos, result.length - pos);
		return result;
	}

	private static void sleepRemaining(long deadline, long now) {
		// This sleeps only for what is left until deadline, measured from now. An
		// interrupt ends the wait early without error.
		if(now < deadline)
			try
			{
				Thread.sleep(deadline - now);
				return;
			}
			catch(Exception exception)
			{
				return;
			}
	}

	private final boolean spawnItems(boolean skipSettle) {
		if(reshuffling)
			return false;
		boolean spawned = false;
		if(!skipSettle)
		{
			settleBlocks();
			if(damageApplied)
			{
				damageApplied = false;
				comboMultiplier++;
			}
		}
		int refillCounts[] = new int[columns];
		// Columns are visited from the centre outwards. With columns 5 the order is 2, 3, 1, 4, 0,
		// and the last pass's 5 and -1 are skipped.
		for(int i = 0; i < (columns >> 1) + 1; i++)
		{
			for(int j = 0; j < 2; j++)
			{
				if(i == 0 && j > 0)
					continue;
				int col = (columns >> 1) + (j != 0 ? -i : i);
				if(col < 0 || col >= columns)
					continue;
				int dropDelay = 0;
				// The scan runs bottom-up, and each refilled cell gets an offset one cellStride
				// larger, so a stacked column starts staggered.
				for(int row = rows - 1; row >= 0; row--)
				{
					if(boardTiles[row][col] == 0)
						continue;
					int cell = boardSprites[row][col];
					if(cellData[cell][0] != 0 || cellData[cell][7] > 0)
						continue;
					refillCounts[col]++;
					spawned = true;
					anyCellChanged = true;
					dropCell(col, row, dropDelay);
					dropDelay += cellStride;
				}

			}

		}

		return spawned;
	}

	private final void sweepLine(int col, int row, boolean alongRow) {
		// If alongRow is true, the whole row is swept; otherwise the whole column is. The crossing
		// cell scores 30 and the others 5.
		int length = alongRow ? columns : rows;
		for(int pos = 0; pos < length; pos++)
		{
			int lineCol = alongRow ? pos : col;
			int lineRow = alongRow ? row : pos;
			if(boardTiles[lineRow][lineCol] == 0)
				continue;
			int cell = boardSprites[lineRow][lineCol];
			if(cellData[cell][0] > 0)
				cellData[cell][0] = -cellData[cell][0];
			int points = 5;
			if(col == lineCol && row == lineRow)
				points = 30;
			addScore(points);
			spawnEffect(points, lineCol, lineRow, 0, 0);
			playSoundIfOn(4);
		}

	}

	private final void settleBlocks() {
		if(updateBoard(true))
			hintHighlighted = false;
		for(int i = 0; i < rows; i++)
		{
			for(int j = 0; j < columns; j++)
				updateCell(j, i);

		}

	}

	private static void chainFlip(int col, int row) {
		for(int k = row - 1; k <= row + 1; k++)
		{
			for(int l = col - 1; l <= col + 1; l++)
			{
				if(l < 0 || k < 0 || l >= columns || k >= rows || l == col && k == row || boardTiles[k][l] == 0)
					continue;
				int cell = boardSprites[k][l];
				// Already negative or zero cells are skipped, so each cell flips once and the
				// recursion on -12 ends. During the initial fill it spares types 13-15 and gives no score.
				if(cellData[cell][0] <= 0 || initialFill && cellData[cell][0] >= 13 && cellData[cell][0] <= 15)
					continue;
				cellData[cell][0] = -cellData[cell][0];
				// A cell that becomes -12 sets off its own 3x3 neighbourhood in turn.
				if(cellData[cell][0] == -12)
					chainFlip(l, k);
				else
				if(!initialFill)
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

		unlockedLevels = 1;
		gameFinished = false;
		ammo = 0;
	}

	private static void resetGame() {
		BoardUtil.deleteStore("NLPIRATE2_con");
		BoardUtil.deleteStore("NLPIRATE2_rec");
		resetState();
		Popup.reset();
		// Entry 11 (continue) is removed from the main menu's root before the options are saved again.
		optionTables[0] = removeByte(optionTables[0], 11);
		unlockedLevels = 1;
		saveRecord((byte)0);
	}

	private static void updateCell(int col, int row) {
		int cell = boardSprites[row][col];
		if(cellData[cell][0] < 0)
		{
			int type = BoardUtil.abs(cellData[cell][0]);
			// A pending type 11 in slot 12 keeps the cell alive: its type goes positive again and
			// slot 12 clears, so the next pass zeroes it.
			if(cellData[cell][12] == 11)
			{
				cellData[cell][12] = 0;
				cellData[cell][0] = -cellData[cell][0];
				triggerCellEffect(col, row, 11);
			} else
			{
				triggerCellEffect(col, row, type);
				cellData[cell][0] = 0;
			}
		}
	}

	private static void releaseResources() {
		hintBoxShown = false;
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
		comboImage = null;
		levelBackground = null;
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
		cufruImage = null;
		bombBadgeImage = null;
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
		cufruImage = null;
	}

	private static void settleAll() {
		for(int i = 0; i < rows; i++)
		{
			for(int j = 0; j < columns; j++)
			{
				if(boardTiles[i][j] == 0)
					continue;
				int cell = boardSprites[i][j];
				// This ends only because updateCell leaves the type at zero or clears slot 12, so
				// a cell takes at most two passes.
				for(; cellData[cell][0] > 0; updateCell(j, i))
					cellData[cell][0] = -cellData[cell][0];

			}

		}

	}

	private static void drawTitleScreen(Graphics g) {
		byte fontId = difficulty;
		drawFilledPanel(g, 0, 0, screenWidth, screenHeight, 2435633);
		int fontHeight = fonts[fontId].getHeight();
		int lineGap = fontHeight >> 1;
		int blockHeight = lineGap;
		int labelCount = menuSelect.length;
		for(int i = 0; i < labelCount; i++)
			blockHeight += fontHeight + lineGap;

		// The menu block is lineGap + n*(fontHeight + lineGap) tall. With font height 12 and 3 items, that is 6 + 3*18
		// = 60, centred vertically.
		int blockTop = (screenHeight >> 1) - (blockHeight >> 1);
		fillArea(g, 0, blockTop, screenWidth, blockHeight, 0, 0xc0);
		int lineY = blockTop + (lineGap + (fontHeight >> 1));
		for(int i = 0; i < labelCount; i++)
		{
			fonts[fontId].drawString(g, menuSelect[i], screenWidth >> 1, lineY, Graphics.HCENTER | Graphics.VCENTER);
			lineY += fontHeight + lineGap;
		}

		// A tap anywhere on the screen leaves the title.
		if(isTapIn(0, 0, screenWidth, screenHeight))
		{
			nextAction = KEY_NUM5;
			cursorVisible = true;
		}
		drawButtons(g, 1, 2);
	}

	// Draws a direction arrow: an image when available, otherwise a triangle of two-coloured lines.
	private static void drawArrow(Graphics g, int dir, int x, int y, int color, int edgeColor, boolean blink, 
			int size) {
		// The blink shifts the arrow 2 pixels on 7 of every 16 frames.
		if(blink && (frameCounter & 0xf) > 8)
			switch(dir)
			{
			case 0: // '\0'
				y -= 2;
				break;

			case 1: // '\001'
				y += 2;
				break;

			case 2: // '\002'
				x -= 2;
				break;

			case 3: // '\003'
				x += 2;
				break;
			}
		// A pending move nudges the matching arrow once and is then cleared.
		if(lastMoveDir != 0 && (lastMoveDir < 0 && dir == 0 || lastMoveDir > 0 && dir == 1))
		{
			y += lastMoveDir;
			lastMoveDir = 0;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if(iconTiles != null)
			switch(dir)
			{
			case 0: // '\0'
				if(iconTiles[0] != null)
				{
					// 33 is HCENTER|BOTTOM and 17 is HCENTER|TOP, so the up and down images sit on
					// opposite sides of the point.
					g.drawImage(iconTiles[0], x, y, Graphics.BOTTOM | Graphics.HCENTER);
					return;
				}
				break;

			case 1: // '\001'
				if(iconTiles[1] != null)
				{
					g.drawImage(iconTiles[1], x, y, Graphics.TOP | Graphics.HCENTER);
					return;
				}
				break;
			}
		int dx1 = 0;
		int dy1 = 0;
		int dx2 = 0;
		int dy2 = 0;
		for(int span = size; span > 0; span -= 2)
		{
			switch(dir)
			{
			case 0: // '\0'
				dx2 = -(dx1 = -(span >> 1));
				dy1 = dy2 = -(size - span >> 1);
				break;

			case 1: // '\001'
				dx2 = -(dx1 = -(span >> 1));
				dy1 = dy2 = size - span >> 1;
				break;

			case 2: // '\002'
				dx1 = dx2 = -(size - span >> 1);
				dy2 = -(dy1 = -(span >> 1));
				break;

			case 3: // '\003'
				dx1 = dx2 = size - span >> 1;
				dy2 = -(dy1 = -(span >> 1));
				break;
			}
			g.setColor(color);
			g.drawLine(x + dx1, y + dy1, x + dx2, y + dy2);
			if(span == size)
				continue;
			switch(dir)
			{
			case 0: // '\0'
			case 1: // '\001'
				if(dx1 == 0)
					return;
				dx1++;
				dx2--;
				break;

			case 2: // '\002'
			case 3: // '\003'
				if(dy1 == 0)
					return;
				dy1++;
				dy2--;
				break;
			}
			g.setColor(edgeColor);
			g.drawLine(x + dx1, y + dy1, x + dx2, y + dy2);
		}

	}
	public static int cornerLengthV;
	public static int cornerLengthH;
	public static boolean stateFlag;
	public static boolean modeFlag;
	public static boolean optionFlag;
	public static boolean inputFlag;
	public static boolean drawFlag;
	public static boolean stepFlag;
	public static byte modeId;
	public static int counter;
	public static byte stageId;
	public static int[] valueTable;
	public static int rowOffset;
	public static int overlayOffset;
	public static int floaterCount;
	public static int activeSlotCount;
	public static int hintCount = 3;
	public static int[][] iconTable;
	public static boolean cursorEnabled = true;
	public static boolean showDialog;
	public static boolean inIntro;
	public static boolean tipBoxShown;
	public static boolean eventFlag;
	public static boolean gameOver;
	public static int[][] gridCache;
	public static int[] counterLimits;
	public static int cursorMode;
	public static int selectedSlot;
	public static int blinkTick;
	public static int[][] cellTable;
	public static int charHeight;
	public static int charGap;
	public static int letterSpacing;
	public static int cufruHeight;
	public static int charWidth;
	public static int continueIndex;
	public static Image[] curImages;
	public static int cursorPixelX;
	public static int cursorY;
	public static Image[][] underlayFrames;
	public static Image[][] explosionFrames;
	public static int[][] dialogTiles;
	public static Image[] dialogImages;
	public static boolean isLandscape;
	public static int blinkFrame;
	public static int bonusStage;
	public static int bonusBarTarget;
	public static boolean isModal;
	public static Image[] menuImages;
	public static int frameSize;
	public static int cellSize;
	public static Image[] flashImages;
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
	public static Image[] levelImages;
	public static int padding;
	public static int[] starAnimSteps;
	public static int[] iconStates;
	public static int iconSpacing;
	public static int iconBaseY;
	public static int iconWidth2;
	public static boolean hasNewAction;
	public static boolean hasNewAction2;
	public static String[] dialogLabels;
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
					g.drawImage(flashImages[fx], x, y, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			if ((a[12] > 0) && (animFrames[a[12]] != null) && (animFrames[a[12]][0] != null)) {
				g.drawImage(animFrames[a[12]][0], x, y, Graphics.HCENTER | Graphics.VCENTER);
			}

			if ((a[14] > 0) && (badgeImage != null)) {
				g.drawImage(badgeImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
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
			g.drawImage(animFrames[type][0], x, y, Graphics.HCENTER | Graphics.VCENTER);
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
			g.drawImage(animFrames[type][1], imgX - offX, imgY, Graphics.TOP | Graphics.LEFT);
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
				g.drawImage(underlayFrames[set][frame], x, y, Graphics.HCENTER | Graphics.VCENTER);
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

		// b[7] is a 1-based frame in explosionFrames[b[9]].
		if ((b[7] > 0) && (explosionFrames != null) && (explosionFrames[b[9]] != null) && (explosionFrames[b[9]][b[7] - 1] != null)) {
			g.drawImage(explosionFrames[b[9]][b[7] - 1], x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private static int drawIconRow(Graphics g, int centerX, int y)
	{
		if ((heartImages == null) || (heartImages[0] == null) || (heartImages[1] == null)) {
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
			// other slots use iconTable[id] as {dx, dy, image index}, with id 0 when starAnimSteps is
			// absent or negative.
			if (i >= activeSlotCount) {
				imgIdx = 1;
			}

			if (iconStates[i] > 0) {
				imgIdx = 1;
			}

			if (imgIdx == 1) {
				g.drawImage(heartImages[imgIdx], x, iy, Graphics.BOTTOM | Graphics.HCENTER);
			}
			else {
				int id = 0;
				if ((starAnimSteps != null) && (starAnimSteps[i] >= 0)) {
					id = starAnimSteps[i];
				}
				g.drawImage(heartImages[iconTable[id][2]], x + iconTable[id][0], iy - iconTable[id][1], Graphics.TOP | Graphics.LEFT);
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
			int y = cellTable[i][1] + BoardUtil.toPixels(cellTable[i][3]);
			if (cellTable[i][4] > 0) {
				g.drawImage(background, x, y, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	private static void drawDigits(Graphics g, String str, int x, int y, int anchor)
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
		// The anchoring width counts only charSpacing per glyph, not the extra charGap
		// added while drawing.
		for (int i = 0; i < len; i++) {
			w += charSpacing;
		}
		int h = charHeight;

		// Anchor bits follow Graphics: 1 is HCENTER, 8 is RIGHT, 2 is VCENTER, 32 is BOTTOM.
		if ((anchor & Graphics.HCENTER) > 0) {
			x -= w >> 1;
		}
		if ((anchor & Graphics.RIGHT) > 0) {
			x -= w;
		}

		if ((anchor & Graphics.VCENTER) > 0) {
			y -= h >> 1;
		}
		if ((anchor & Graphics.BOTTOM) > 0) {
			y -= h;
		}

		for (int i = 0; i < len; i++) {
			char glyph = str.charAt(i);
			int index;
			switch (glyph) {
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
					index = glyph - '0';
					break;
			}

			int srcX = 0;
			for (int j = 0; j < index; j++) {
				srcX += charSpacing;
			}
			g.setClip(x, y, charSpacing, charHeight);
			g.drawImage(backgroundImage, x - srcX, y, Graphics.TOP | Graphics.LEFT);
			x += charSpacing + charGap;
			if (glyph == '+') {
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

		int sid = findFontWithGlyphs(cursorRow);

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

		String title = dialogLabels[menuItemText(dialogSelect)];
		int titleX = originX + (vw >> 1);
		int titleY = originY + itemW + (itemH >> 1);
		fonts[sid].drawString(g, title, titleX, titleY, Graphics.HCENTER | Graphics.VCENTER);

		int y = titleY + (itemH >> 1) + gapY + (frameSize >> 1);

		int cmd = 0;
		for (int row = 0; row < lines; row++) {
			int dx = originX + itemW + (cellSize >> 1);
			for (int col = 0; col < itemsPerRow; col++) {
				boolean show = (cmd == dialogSelect) && (curImages != null) && (curImages[6] != null);
				drawBonusTile(g, cmd, dx, y, show);
				if (show) {
					g.drawImage(curImages[6], dx, y, Graphics.HCENTER | Graphics.VCENTER);
				}

				// Hit boxes are computed in the same pass as drawing, so a tap always selects the
				// command drawn at that spot (0..5, row by row) and queues KEY_NUM5.
				int hitW = cellSize + gapX;
				int hitH = frameSize + gapY;
				if (isTapIn(dx - (hitW >> 1), y - (hitH >> 1), hitW, hitH)) {
					dialogSelect = (byte)cmd;
					nextAction = KEY_NUM5;
					hasNewAction = true;
				}
				cmd++;
				dx += cellSize + gapX;
			}

			y += gapY + frameSize;
		}
	}

	private static void drawText(Graphics g, String str, int x, int y, int anchor)
	{
		if (str == null) {
			return;
		}

		// Without the digit strip image, the string is drawn with the current font instead.
		if (cufruImage == null) {
			fonts[fontIndex].drawString(g, str, x, y, anchor);
			return;
		}

		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		int len = str.length();

		int w = measureLine(str, false);
		int h = cufruHeight;

		if ((anchor & Graphics.HCENTER) > 0) {
			x -= w >> 1;
		}
		if ((anchor & Graphics.RIGHT) > 0) {
			x -= w;
		}

		if ((anchor & Graphics.VCENTER) > 0) {
			y -= h >> 1;
		}
		if ((anchor & Graphics.BOTTOM) > 0) {
			y -= h;
		}

		for (int i = 0; i < len; i++) {
			char glyph = str.charAt(i);
			int index;
			// This strip puts ':' at slot 10 and '/' at slot 11 after the digits.
			if (glyph == ':') {
				index = 10;
			}
			else if (glyph == '/') {
				index = 11;
			}
			else {
				index = glyph - '0';
			}

			int srcX = 0;
			for (int j = 0; j < index; j++) {
				srcX += charWidth;
			}

			// A glyph is drawn only when setClipRect returns true. The caller's clip is put back
			// after the loop.
			if (setClipRect(g, x, y, charWidth, cufruHeight, cx, cy, cw, ch)) {
				g.drawImage(cufruImage, x - srcX, y, Graphics.TOP | Graphics.LEFT);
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
		if ((pauseMenuActive) || (hintBoxShown) || (gameOver) || (inCutscene) || (tipBoxShown)) {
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
			int x = cursorPixelX + (cellWidth >> 1);
			int y = cursorY + (cellHeight >> 1);
			g.drawImage(curImages[imgType], x, y, Graphics.HCENTER | Graphics.VCENTER);

			if (cursorState == 1) {
				// When cursorState is 1, overlay 4 is drawn, or overlay 5 if changeCount is
				// positive.
				int t = 4;
				if (changeCount > 0) {
					t = 5;
				}
				if (curImages[t] != null) {
					g.drawImage(curImages[t], x, y, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			return;
		}

		// No cursor images: draw corner brackets instead
		g.setColor(16768512);
		g.fillRect(cursorPixelX + imgType, cursorY + imgType, cornerLengthH, 2);
		g.fillRect(cursorPixelX + imgType, cursorY + imgType, 2, cornerLengthV);
		g.fillRect((cursorPixelX + cellWidth) - cornerLengthH - imgType, cursorY + imgType, cornerLengthH, 2);
		g.fillRect((cursorPixelX + cellWidth) - 2 - imgType, cursorY + imgType, 2, cornerLengthV);
		g.fillRect(cursorPixelX + imgType, (cursorY + cellHeight) - 2 - imgType, cornerLengthH, 2);
		g.fillRect(cursorPixelX + imgType, (cursorY + cellHeight) - cornerLengthV - imgType, 2, cornerLengthV);
		g.fillRect((cursorPixelX + cellWidth) - cornerLengthH - imgType, (cursorY + cellHeight) - 2 - imgType, cornerLengthH, 2);
		g.fillRect(((cursorPixelX + cellWidth) - 2) - imgType, (cursorY + cellHeight) - cornerLengthV - imgType, 2, cornerLengthV);

		g.setColor(0);

		g.fillRect(cursorPixelX + imgType + 1, cursorY + imgType + 1, cornerLengthH - 1, 1);
		g.fillRect(cursorPixelX + imgType + 1, cursorY + imgType + 1, 1, cornerLengthV - 1);
		g.fillRect((cursorPixelX + cellWidth) - cornerLengthH - imgType, cursorY + imgType + 1, cornerLengthH - 1, 1);
		g.fillRect(((cursorPixelX + cellWidth) - 2) - imgType, cursorY + imgType + 1, 1, cornerLengthV - 1);
		g.fillRect(cursorPixelX + imgType + 1, (cursorY + cellHeight) - 2 - imgType, cornerLengthH - 1, 1);
		g.fillRect(cursorPixelX + imgType + 1, (cursorY + cellHeight) - cornerLengthV - imgType, 1, cornerLengthV - 1);
		g.fillRect((cursorPixelX + cellWidth) - cornerLengthH - imgType, ((cursorY + cellHeight) - 2) - imgType, cornerLengthH - 1, 1);
		g.fillRect(((cursorPixelX + cellWidth) - 2) - imgType, (cursorY + cellHeight) - cornerLengthV - imgType, 1, cornerLengthV - 1);
	}

	private final void pauseBriefly()
	{
		byte oldPhase = screenState;
		// The phase is switched only for the one repaint and restored before the sleep. The
		// calling thread then blocks for about a second, and interruption is ignored.
		screenState = 11;

		// The footer starts four font heights from the right edge.
		footerX = screenWidth - (fonts[fontIndex].getHeight() << 2);
		wrapText(labelTable[1][53], false);

		update();
		screenState = oldPhase;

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
		// While the dialog is shown, a tap anywhere on screen queues KEY_NUM5.
		if (isTapIn(0, 0, screenWidth, screenHeight)) {
			hasNewAction2 = true;
			nextAction = KEY_NUM5;
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		drawFrameBorder(g, menuX, menuY, buttonWidth, buttonHeight);

		int ty = textStartY;
		int n = menuLabels.length;
		for (int i = 0; i < n; i++) {
			// Each label is vertically centred in its own row height, left-aligned.
			fonts[fontIndex].drawString(g, menuLabels[i], textX, ty + (itemHeights[i] >> 1), Graphics.LEFT | Graphics.VCENTER);
			ty += itemHeights[i];
		}
	}

	private static void drawBackground(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		// A solid fill goes first so the screen is covered even without a background image.
		g.setColor(0x252A31);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (levelBackground != null) {
			g.drawImage(levelBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	private final void render(Graphics g)
	{
		// Layers are painted back to front, so later calls cover earlier ones and the loading
		// dialog ends up on top. The bonus cell is drawn in two passes around the board layers.
		g.setClip(0, 0, screenWidth, screenHeight);

		drawBackground(g);
		if (backBuffer != null) {
			g.drawImage(backBuffer, boardX, boardY, Graphics.TOP | Graphics.LEFT);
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
		// skipped entirely while pauseMenuActive is set.
		if (!pauseMenuActive) {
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

	private static void drawFloaters(Graphics g)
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
				g.drawImage(dialogImages[iid], x, y, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	private static void drawHighlight(Graphics g)
	{
		if (!hintHighlighted) {
			return;
		}
		// Both highlighted cells are filled only on blink frame 0.
		if (blinkFrame == 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x00FF00);

			int rect[] = explosionRects[selectedSlot];

			g.fillRect(rect[4], rect[5], cellWidth, cellHeight);

			g.fillRect(rect[6], rect[7], cellWidth, cellHeight);
		}
	}

	private static void drawHeader(Graphics g)
	{
		int headerX = centerX;
		int bottom = screenHeight - 1;
		int headerY;
		if (isLandscape) {
			headerY = centerY;
			headerX = screenWidth + bonusBarTarget;
		}
		else {
			headerY = bottom + bonusBarTarget;
		}

		switch (bonusStage) {
			case 1:
				if (headerImage != null) {
					if (isLandscape) {
						g.drawImage(headerImage, headerX, headerY, Graphics.RIGHT | Graphics.VCENTER);
					}
					else {
						g.drawImage(headerImage, headerX, headerY, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
				break;
			case 2:
				drawHealthBar(g, headerY, false);
				// fill is false only when blinkTick is a nonzero multiple of 3.
				boolean fill = (blinkTick == 0) || (blinkTick % 3 > 0);
				drawHealthBar(g, headerY, fill);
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
		// queues KEY_NUM0.
		if (isTapIn(x, y, w, h)) {
			nextAction = KEY_NUM0;
			hasNewAction2 = true;
		}
	}

	private static void drawLevelCounter(Graphics g, int x, int y, int h, int anchor)
	{
		String str = "" + (continueIndex + 1);
		int sw = getHudIconWidth(0);
		// The anchoring width covers the label, the gap h and the number text.
		int w = sw + h + fonts[fontIndex].stringWidth(str);
		if ((anchor & Graphics.RIGHT) > 0) {
			x -= w;
		}
		if ((anchor & Graphics.HCENTER) > 0) {
			x -= w >> 1;
		}

		if ((levelImages != null) && (levelImages[5] != null)) {
			g.drawImage(levelImages[5], x, y, Graphics.LEFT | Graphics.VCENTER);

			if (isLandscape) {
				// Shift binds looser than plus, so y moves down by half of (label height + line
				// height), placing the number below the label in landscape.
				y += levelImages[5].getHeight() + getLineHeight() >> 1;
			}
		}
		else {
			fonts[fontIndex].drawString(g, "L.", x, y, Graphics.LEFT | Graphics.VCENTER);

			if (isLandscape) {
				y += fonts[fontIndex].getHeight() + getLineHeight() >> 1;
			}

		}

		// In portrait the number goes to the right of the label, not below it.
		if (!isLandscape) {
			x += sw + h;
		}
		fonts[fontIndex].drawString(g, str, x, y, Graphics.LEFT | Graphics.VCENTER);
	}    public static int messageIndex;
    public static int fadeAlpha;       // 屏幕淡入淡出透明度
    public static boolean isLoading;
    public static boolean isRunning;
    public static boolean isDirty;
    public static int shadowOffset;
    public static int score;
    public static int scrollStep = 256;
    public static Image[] bigFrameImages;
    public static int cooldownTicks;
    public static int cellBase;
    public static int spawnTimer;
    public static int focusCol;
    public static int[] busyFlags = new int[2];
    private static byte[][] indexTable = {
      {0, 0, 5, 0, 15, 3, 7, 9, 10}, {2, 2, 0, 1, 1, 2}, {1, 13, 1, 0}, {1, 6, 1, 0},
      {1, 10, 1, 0}, {1, 10, 1, 0}, {0, 8, 2, 0, 4, 11}, {3, 7, 13, 1},
      {0, 9, 2, 0, 5, 11}, {3, 8, 6, 1}, {3, 9, 8, 1}, {3, 11, 0, 1},
      {3, 12, 0, 1}, {0, 7, 3, 0, 1, 18, 12}, {1, 9, 1, 0}, {1, 5, 1, 0},
      {0, 0, 0, 0}, {0, 0, 0, 0}, {2, 2, 0, 1, 3, 4}, {0, 0, 0, 0},
      {0, 0, 0, 0}, {0, 0, 0, 0},
    };
    public static String[] wrappedLines;
    public static int healthMax;
    public static int healthLevel;
    public static int rowHeight;
    public static int gap;
    public static int listHeight;
    public static int menuWidth;
    public static Image[] bonusImages;
    public static int rowGap;
    public static Image[] menuArrowImages;
    public static Image menuBackdrop;
    public static Image overlayImage;
    public static Image dialogBg;
    public static Image[] highlightImages;
    public static int iconWidth;
    public static int limitIconIndex;
    public static int headerHeight;
    public static short[] spriteHeights;
    public static short[] spriteWidths;
    public static int healthCurrent;        // filled length of the HUD bar in pixels

    private static void drawCounter(Graphics g, int x, int y, int margin, boolean reverse, int anchor) {
        // With reverse the counter is a single line; otherwise it is two lines, and the second
        // starts empty so appending the life count yields text rather than "null".
        String[] rows = new String[reverse ? 1 : 2];
        if (!reverse) rows[1] = "";
        int infoW = measureHudText(2, reverse, false);
        int iconW = getHudIconWidth(2);
        if (countdown > 0) rows[0] = formatTime(elapsedTime);
        else if (moveLimit > 0) {
            // Example: elapsedBase 3 and moveLimit 5 give "3/5" on one line with reverse, or "3/"
            // above "5" without it.
            rows[0] = elapsedBase + "/";
            rows[reverse ? 0 : 1] = rows[reverse ? 0 : 1] + moveLimit;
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
            } else g.drawImage(iconImages[limitIconIndex], x + (iconW >> 1), y, Graphics.HCENTER | Graphics.VCENTER);
            if (!bonusActive) x += iconW + margin;
            else y += iconImages[limitIconIndex].getHeight() + getLineHeight() >> 1;
        }
        for (int i = 0; i < rows.length; i++) {
            // When limitIconIndex is 1 no text is drawn and y does not advance.
            if (limitIconIndex != 1) {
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
        String[] rows = buildGoalLabels(reverse, false);
        int icon = getModeCode();
        measureHudText(1, reverse, false);
        int iconW = getHudIconWidth(1);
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
        if (levelBackground == null && !bonusActive) {
            g.setColor(0x4883B5);
            g.fillRect(0, 0, screenWidth, rowHeight);
        }
        int y = rowHeight >> 1, x = gap;
        int step = fonts[fontIndex2].stringWidth("0") >> 1;
        int statusW = getHudIconWidth(1) + step + measureHudText(1, bonusAllowed, true);
        int infoW = getHudIconWidth(0) + step + measureHudText(0, bonusAllowed, false);
        int scoreW = getHudIconWidth(2) + step + measureHudText(2, bonusAllowed, true);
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
        int idx = findFontWithGlyphs(fontIndex2);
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
        if (knImages == null) return;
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
        if (flip && busyFlags[0] > 0 && knImages[1] != null) id = 1;
        g.setClip(dx, dy, cellSize, rowGap);
        if (knImages[id] != null) g.drawImage(knImages[id], dx, dy - dh, Graphics.LEFT | Graphics.TOP);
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
            else if (moveLimit > 0) icon2 = 7;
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
        if (menuBackdrop != null) {
            // The fade advances 5 per call, and only while menuBackdrop is loaded. From 255 it
            // reaches 0 after 51 frames.
            if (fadeAlpha > 0) {
                fadeAlpha -= 5;
                if (fadeAlpha < 0) fadeAlpha = 0;
            }
            g.drawImage(menuBackdrop, 0, 0, Graphics.LEFT | Graphics.TOP);
            if (showArrow && menuArrowImages != null && menuArrowImages[0] != null)
                g.drawImage(menuArrowImages[0], centerX, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
            // The overlay is skipped at 0 and would be skipped at full opacity.
            if (fadeAlpha > 0 && fadeAlpha < 255) BaseCanvas.drawFade(g, 0, 0, screenWidth, screenHeight, 0x252a31, fadeAlpha);
        }
    }

    private static void drawFloatingTexts(Graphics g) {
        if (effects == null) return;
        g.setClip(0, 0, screenWidth, screenHeight);
        // The list is walked backwards so lower-index effects are painted on top.
        for (int i = effects.length - 1; i >= 0; --i) {
            if (effects[i][fxValueField] != 0) {
                // A multiplier above 1 draws comboImage plus "Nx", clamped horizontally so the whole
                // group stays inside the board.
                if (effects[i][fxComboField] > 1 && comboImage != null) {
                    int px = effects[i][fxXField];
                    String text = effects[i][fxComboField] + "x";
                    int iw = comboImage.getWidth(), tw = measureText(text);
                    // The addition binds first: this is the average of the two spacings.
                    int gap = charSpacing + charGap >> 1;
                    int total = iw + gap + tw;
                    if (px - (total >> 1) < boardX) px = boardX + (total >> 1);
                    if (px + (total >> 1) > boardX + backBufferWidth) px = boardX + backBufferWidth - (total >> 1);
                    int ix = px - (total >> 1);
                    g.drawImage(comboImage, ix, effects[i][fxYField] - effectType + effects[i][fxTimerField], Graphics.LEFT | Graphics.VCENTER);
                    drawDigits(g, text, ix + (iw + gap), effects[i][fxYField] - effectType + effects[i][fxTimerField], Graphics.LEFT | Graphics.VCENTER);
                } else {
                    // Positive values get a "+"; negatives already carry their sign.
                    String text = effects[i][fxValueField] > 0 ? "+" + effects[i][fxValueField] : "" + effects[i][fxValueField];
                    if (backgroundImage != null)
                        drawDigits(g, text, effects[i][fxXField], effects[i][fxYField] - effectType + effects[i][fxTimerField], Graphics.HCENTER | Graphics.VCENTER);
                    else
                        fonts[fontIndex2].drawString(g, text, effects[i][fxXField], effects[i][fxYField] - effectType + effects[i][fxTimerField], Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    private static void drawBonusCell(Graphics g, boolean flash) {
        if (!bounceActive) return;
        if (initialFill || hintBoxShown || inIntro) return;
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
        if (!tipBoxShown) return;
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
                int cellType = cellData[lastCell][0];
                drawTileFrame(g, cellType, 0, x - cellWidth, y);
                drawTileFrame(g, cellType, 0, x, y);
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
        int textIndex = findFontWithGlyphs(fontIndex), fh = fonts[textIndex].getHeight() << 1;
        // The bar height defaults to twice the font height unless headerHeight overrides it.
        if (headerHeight > 0) fh = headerHeight;
        if ((anchor & Graphics.TOP) > 0) y += fh >> 1;
        if ((anchor & Graphics.BOTTOM) > 0) y -= fh >> 1;
        // Nothing is drawn if the bar would start above the top of the screen.
        if (y - (0 + (fh >> 1)) < 0) return;
        if (bottomBar) drawSelector(g, screenWidth >> 1, y, screenWidth, fh, true);
        // The number shown is continueIndex + 1.
        fonts[textIndex].drawString(g, labelTable[0][4] + " " + (continueIndex + 1), x, y, Graphics.HCENTER | Graphics.VCENTER);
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
    }	public static int cargHeight;
	public static int scream;
	public static byte messageFontIndex;
	public static byte fontIndex1;
	public static int auxValue;
	public static int[][] auxTable;
	public static int gfxOffsetX;
	public static int gfxOffsetY;
	public static int auxCount;
	public static final int[] primaryTable = {};
	public static final int[] secondaryTable = {};
	public static int slotsRemainingCount;
	public static boolean scrolling;
	public static boolean inTitle;
	public static boolean pageIndicatorVisible;
	public static boolean groupEnabled;
	public static Image[][] enemyFrames;
	public static int blinkCounter;
	public static int blinkPeriod;
	public static int bonusCount;
	public static int arrowAnimTimer;
	public static int headerAnimFrame;
	public static int headerAnimTick;
	public static int bonusBarValue;
	public static String[] messageLines;
	public static int[] leftArrowTable;
	public static int arrowX;
	public static int[] rightArrowTable;
	public static int slotCount;
	public static Image[] arrowImages;
	public static Image[] headerImages;
	public static Image[] slotImages;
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
	public static int currentPage;
	public static int indicatorHeight;
	public static Image[] pageDotImages;
	public static int dotSpacing;
	public static int indicatorY;
	public static int clipHeight;
	public static int clipWidth;
	public static int clipX;
	public static int clipY;
	public static int headerAnimFrameCount;
	public static int animHeight;
	public static int animWidth;
	public static int minLabelHeight;
	public static int heartSpacing;
	public static int lastTappedCol;
	public static int scoreValue;
	public static int totalValue;
	public static int scrollDirection;
	public static int pageWidth;
	public static int scrollRemaining;
	public static int bombBadgeHeight;
	public static int bombBadgeWidth;
	public static Image buttonImage;
	public static Image buttonPressedImage;
	public static int buttonMargin;
	public static int buttonSlideX;
	public static int buttonSlideY;
	public static int imageSelector;
	public static short[] spriteSrcX;
	public static short[] spriteSrcY;
	public static Image[] frameImages;
	public static int leftArrowAnimTimer;
	public static int rightArrowAnimTimer;
	public static byte[] frameIndices;
	public static short[] spriteX;
	public static short[] spriteY;
	public static String[][] labelTable;
	private static int screenCenterX;
	public static int pointerX;
	public static int pressX;

	private static void drawMenu2(Graphics g) {
		if (messageTimer < 0) {
			return;
		}

		byte fontIndex = messageFontIndex;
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
				fonts[fontIndex].drawString(g, messageLines[i], screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
				y += fontHeight + halfHeight;
			}
		}

		if (messageTimer > 20) {
			messageTimer = 0;
		}

		return;
	}

	public static void drawSelectionArrows(Graphics g, int x, int y, int width) {
		if (menuArrowImages == null) {
			return;
		}

		int offset = 0;
		if (menuArrowImages[1] != null) {
			int timer = leftArrowAnimTimer;
			// LEFT|VCENTER is used right of the span and RIGHT|VCENTER left of it,
			// so both arrows point away from it.
			drawSprite(g, menuArrowImages[1], leftArrowTable, timer, x + (width >> 1), y, Graphics.LEFT | Graphics.VCENTER);
			drawSprite(g, menuArrowImages[1], leftArrowTable, timer, x - (width >> 1), y, Graphics.RIGHT | Graphics.VCENTER);
			// The second arrow pair is pushed out by arrowX only when the first pair was drawn.
			offset += arrowX;
		}

		if (menuArrowImages[2] != null) {
			int timer = rightArrowAnimTimer;
			drawSprite(g, menuArrowImages[2], rightArrowTable, timer, x + (width >> 1) + offset, y, Graphics.LEFT | Graphics.VCENTER);
			drawSprite(g, menuArrowImages[2], rightArrowTable, timer, x - (width >> 1) - offset, y, Graphics.RIGHT | Graphics.VCENTER);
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
		int fillColor = sel ? 15705682 : 13071411;
		int imageIndex = sel ? 1 : 0;
		if (headerImages != null && headerImages[imageIndex] != null) {
			// The image is centred on x, y like the fallback
			// rectangle.
			g.drawImage(headerImages[imageIndex], x, y, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			g.setColor(fillColor);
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
			g.drawImage(bombFrames[values[0]][values[18]], x, y, Graphics.HCENTER | Graphics.VCENTER);

			// The enemy overlay is only drawn while bonusCount is positive.
			if ((bonusCount > 0) && (!(enemyFrames == null))
					&& (!(enemyFrames[values[18]] == null))
					&& (!(enemyFrames[values[18]][imageSelector] == null))) {

				g.drawImage(enemyFrames[values[18]][imageSelector], x,
						y, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		return;
	}

	private static void drawSlots(Graphics g) {
		if (activeCount == 0) {
			return;
		}

		for (int i = 0; i < boardCells; i++) {
			int[] values = slotData[i];
			if (values[0] == 0) {
				continue;
			}

			int col = values[1];
			int row = values[2];
			int gfxX = boardX + col * cellWidth;
			int gfxY = boardY + row * cellHeight;
			int width = cellWidth;
			int height = cellHeight;

			// Extend backwards by the smaller of values[4] and values[5]
			int growTurns = values[4] < values[5] ? values[4] : values[5];

			if (growTurns > 0) {
				for (int j = 0; j < growTurns; j++) {
					// values[3] == 1 lays the slot out horizontally, in columns of cellWidth. Any
					// other value lays it out vertically, in rows of cellHeight.
					if (values[3] == 1) {
						gfxX -= cellWidth;
						width += cellWidth;
					} else {
						gfxY -= cellHeight;
						height += cellHeight;
					}
				}
			}

			// Extend forwards by the smaller of values[4] and values[6]
			int extTurns = values[4] < values[6] ? values[4] : values[6];
			if (extTurns > 0) {
				for (int j = 0; j < extTurns; j++) {
					if (values[3] == 1) {
						width += cellWidth;
					} else {
						height += cellHeight;
					}
				}
			}

			if ((rocketImages == null) || (rocketImages[values[3]] == null)) {
				g.setColor(0xFFFFFF);
				g.fillRect(gfxX, gfxY, width, height);
				continue;
			}

			// Tile the image over the whole area
			int imgWidth = rocketImages[values[3]].getWidth();
			int imgHeight = rocketImages[values[3]].getHeight();

			g.setClip(gfxX, gfxY, width, height);
			// The anchors are LEFT|VCENTER for horizontal slots and HCENTER|TOP for
			// vertical ones. The matching half-cell shift below centres each tile across the slot.
			int alignment = values[3] == 1 ? Graphics.LEFT | Graphics.VCENTER : Graphics.TOP | Graphics.HCENTER;

			int initGfxX = gfxX;
			int initGfxY = gfxY;
			if (values[3] == 1) {
				initGfxY += (cellHeight >> 1);
			} else {
				initGfxX += (cellWidth >> 1);
			}

			// Each pass uses up one image length along the slot's axis. The clip trims the last
			// tile, and the loop only ends if the image dimension on that axis is positive.
			while ((width > 0) && (height > 0)) {
				g.drawImage(rocketImages[values[3]], initGfxX, initGfxY,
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

		// Any tap anywhere on screen while the panel shows requests KEY_NUM5.
		if (isTapIn(0, 0, screenWidth, screenHeight)) {
			hasNewAction = true;
			nextAction = KEY_NUM5;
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

		drawLevelLabel(g, sX + (panelWidth >> 1), sY, Graphics.HCENTER | Graphics.VCENTER, false);
		sY += (lineHeight >> 1) + padding;

		sY = drawIconRow(g, sX + (panelWidth >> 1), sY) + (lineHeight >> 1);
		// Mode 5 has no completed-count row.
		if (gameMode != 5) {
			if ((iconImages != null) && (iconImages[2] != null)) {
				g.drawImage(iconImages[2], sX + inset + padding
						+ (iconWidth >> 1), sY, Graphics.HCENTER | Graphics.VCENTER);
			}

			fonts[fontIndex2]
					.drawString(g, "" + levelScore, sX + panelWidth - padding - inset,
							sY, Graphics.RIGHT | Graphics.VCENTER);
			sY += padding + lineHeight;
		}

		int col = getModeCode();
		if ((iconImages != null) && (iconImages[col] != null)) {
			g.drawImage(iconImages[col], sX + inset + padding
					+ (iconWidth >> 1), sY, Graphics.HCENTER | Graphics.VCENTER);
		}

		fonts[fontIndex2].drawString(g, buildGoalLabels(true, false)[0], sX + panelWidth
				- padding - inset, sY, Graphics.RIGHT | Graphics.VCENTER);
		sY += padding + lineHeight;

		if ((iconImages != null) && (iconImages[3] != null)) {
			g.drawImage(iconImages[3], sX + inset + padding
					+ (iconWidth >> 1), sY, Graphics.HCENTER | Graphics.VCENTER);
		}

		fonts[fontIndex2].drawString(g, "" + scoreValue,
				sX + panelWidth - padding - inset, sY, Graphics.RIGHT | Graphics.VCENTER);
		sY += padding + lineHeight;

		// Remaining time, or progress against the limit
		String label = null;
		int labelIcon = -1;
		// A running countdown takes priority over the moveLimit ratio. Only one of them is shown.
		if (countdown > 0) {
			label = formatTime(countdown - elapsedTime);
			labelIcon = 0;
		} else if (moveLimit > 0) {
			label = elapsedBase + "/" + moveLimit;
			labelIcon = 7;
		}

		if ((iconImages != null) && (labelIcon >= 0) && (iconImages[labelIcon] != null)) {
			g.drawImage(iconImages[labelIcon], sX + inset + padding
					+ (iconWidth >> 1), sY, Graphics.HCENTER | Graphics.VCENTER);
		}

		fonts[fontIndex2].drawString(g, label, sX + panelWidth - padding - inset, sY, Graphics.RIGHT | Graphics.VCENTER);
		return;
	}

	private static void drawLevelPages(Graphics g) {
		g.setClip(slotGridX, slotGridY, slotGridWidth, slotGridHeight);
		int px = 0;
		if (isPointerIn(0, slotGridY, screenWidth, slotGridHeight)) {
			// A fresh drag is only read once the previous slide has finished. It is then cancelled
			// at the first and last page, so the board cannot be dragged past either end.
			if (scrollRemaining <= 0) {
				px = pressX - pointerX;
			}

			if ((px > 0) && (currentPage >= (getPageCount() - 1))) {
				px = 0;
			}

			if ((px < 0) && (currentPage <= 0)) {
				px = 0;
			}
		}

		// Dragged past a quarter page: switch to the neighbouring page
		if (BoardUtil.abs(px) > pageSlideWidth >> 2) {
			scrollRemaining = pageSlideWidth - BoardUtil.abs(px);

			if (px > 0) {
				scrollDirection = -1;
				currentPage++;
			} else {
				scrollDirection = 1;
				currentPage--;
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
				drawLevelPage(g, currentPage, rc);
				drawLevelPage(g, currentPage - 1, rc - pageSlideWidth);
			} else {
				drawLevelPage(g, currentPage, -rc);
				drawLevelPage(g, currentPage + 1, -rc + pageSlideWidth);
			}
		} else {
			drawLevelPage(g, currentPage, 0);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		return;
	}

	private static void drawLevelPage(Graphics g, int page, int offsetX) {
		int cellCount = slotXs[page].length;
		int currentCellIndex = 0;

		// Cells are numbered globally: the first cell of this page is page * getLevelsPerPage().
		for (int i = 0; i < page; i++) {
			currentCellIndex += getLevelsPerPage();
		}

		for (int i = 0; i < cellCount; i++) {
			int gfxCellX = slotXs[page][i];

			int gfxCellY = slotYs[page][i] + slotGridY;
			gfxCellX += offsetX;

			// Touched a page?
			if ((offsetX == 0)
					&& isTapIn(gfxCellX - (hitPadding >> 1), gfxCellY
							- (hitPadding >> 1), slotWidth + hitPadding,
							slotHeight + hitPadding)) {
				nextAction = KEY_NUM5;
				hasNewAction = true;

				selectedPageCell = i;
			}

			// A cell locks once its index reaches unlockedLevels. allLevelsUnlocked unlocks every cell.
			boolean locked = currentCellIndex >= unlockedLevels && !allLevelsUnlocked;
			int frame = i == selectedPageCell ? 3 : 2;
			if ((knImages != null) && (knImages[frame] != null)) {
				g.drawImage(knImages[frame], gfxCellX, gfxCellY, Graphics.HCENTER | Graphics.VCENTER);
			}

			if (locked) // Page Locked
			{
				if ((knImages != null) && (knImages[4] != null)) {
					g.drawImage(knImages[4], gfxCellX, gfxCellY, Graphics.HCENTER | Graphics.VCENTER);
				}
			} else // Page Unlocked
			{
				drawText(g, currentCellIndex + 1 + "", gfxCellX, gfxCellY, Graphics.HCENTER | Graphics.VCENTER);
			}

			// Three stars are drawn starting one heartSpacing left of the cell centre, so the
			// middle star sits on the centre. The first `rating` of them use the filled image.
			gfxCellX -= heartSpacing;
			gfxCellY += slotHeight >> 1;
			if ((selsImages != null) && (selsImages[0] != null)
					&& (selsImages[1] != null)) {

				int rating = getLevelRating(currentCellIndex);
				for (int star = 0; star < 3; ++star) {
					int starImage = 0;
					if (star < rating) {
						starImage = 1;
					}

					g.drawImage(selsImages[starImage], gfxCellX, gfxCellY, Graphics.HCENTER | Graphics.VCENTER);
					gfxCellX += heartSpacing;
				}
			}

			currentCellIndex++;
		}
		return;
	}

	private static void drawPageIndicator(Graphics g) {
		if (!showSelectionBar) {
			return;
		}

		if ((selpImages != null) && (selpImages[0] != null)
				&& (selpImages[1] != null)) {
			int pageCount = getPageCount();
			int y = selBarY + (selBarHeight >> 1);
			int spacing = selpMaxWidth;
			// The first dot is shifted left by half the span, so an odd count is centred. For
			// example, 5 pages start two spacings left of centerX.
			int x = centerX - (pageCount - 1 >> 1) * spacing;

			for (int i = 0; i < pageCount; i++) {
				int dotImage = 0;
				if (i == currentPage) {
					dotImage = 1;
				}

				g.drawImage(selpImages[dotImage], x, y, Graphics.HCENTER | Graphics.VCENTER);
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
		if (cufruImage != null) {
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

		if (menuBackdrop == null) {
			g.setColor(0x4883B5);
			g.fillRect(0, 0, screenWidth, barHeight + (gap << 1));
		}

		int leftX = gap; // Left X
		int centerY = gap + (rowHeight >> 1); // Center Y
		int spacing = gap;
		if (animImage != null) {
			// The animation advances one frame every second call and wraps at headerAnimFrameCount. The
			// clip below shows one animWidth-wide frame of the horizontal strip.
			++headerAnimTick;
			if (headerAnimTick >= 2) {
				headerAnimTick = 0;
				++headerAnimFrame;
				if (headerAnimFrame >= headerAnimFrameCount) {
					headerAnimFrame = 0;
				}
			}

			int frameOffset = 0;
			int frame = headerAnimFrame;

			for (int i = 0; i < frame; ++i) {
				frameOffset += animWidth;
			}

			g.setClip(leftX, centerY - (animHeight >> 1), animWidth, animHeight);
			g.drawImage(animImage, leftX - frameOffset, centerY - (animHeight >> 1),
					Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
			leftX += animWidth;
		}
		else if ((selsImages != null) && (selsImages[1] != null)) {
			if (rowHeight < minLabelHeight) {
				rowHeight = minLabelHeight;
			}

			g.drawImage(selsImages[1], leftX, centerY, Graphics.LEFT | Graphics.VCENTER);
			leftX += heartSpacing;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		drawText(g, "" + totalValue, leftX + spacing, centerY, Graphics.LEFT | Graphics.VCENTER);
		int rightX = screenWidth - gap;
		int rightY = gap + (rowHeight >> 1);
		drawText(g, "" + scoreValue, rightX, rightY, Graphics.RIGHT | Graphics.VCENTER);
		// The icon sits right-aligned just left of the score text, one gap apart.
		int iconX = rightX - measureLine("" + scoreValue, false) - spacing;
		if ((iconImages != null) && (iconImages[3] != null)) {
			g.drawImage(iconImages[3], iconX, rightY, Graphics.RIGHT | Graphics.VCENTER);
		}
	}

	/**
	 * Drawn back to front, so the header and buttons overlay the scrolling board.
	 */
	private static void drawLevelSelectScreen(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);

		g.setColor(0x252A31);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawBackdrop(g, true);
		drawFloaters(g);
		drawLevelPages(g);
		drawPageIndicator(g);
		drawHeader2(g);
		drawButtons(g, 1, 0);
		return;
	}

	private static void drawBombBadge(Graphics g, int button, int x, int y) {
		// The badge only appears in screenState 2, and only on button 5.
		if (screenState != 2) {
			return;
		}

		switch (button) {
		case 5:
			if (ammo > 0) {
				int frameOffset = 0;

				// bombBadgeImage is a horizontal strip indexed by ammo - 1. Example: ammo 3 shifts it
				// by 2 * bombBadgeWidth.
				for (int count = 1; count < ammo; ++count) {
					frameOffset += bombBadgeWidth;
				}

				int left = x - (bombBadgeWidth >> 1);
				int top = y - (bombBadgeHeight >> 1);
				if (bombBadgeImage != null) {
					g.setClip(left, top, bombBadgeWidth, bombBadgeHeight);
					g.drawImage(bombBadgeImage, left - frameOffset, top, Graphics.TOP
							| Graphics.LEFT);
				} else if (cufruImage != null) {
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
		if (buttonSlideY != 0) {
			// Each call removes half the remaining slide offset. Once the offset is inside plus or
			// minus BoardUtil.minStep it snaps to 0, so it reaches rest in a finite number of
			// frames.
			buttonSlideY -= BoardUtil.divide(buttonSlideY, 2);
			if ((buttonSlideY < BoardUtil.minStep) && (buttonSlideY > -(BoardUtil.minStep))) {
				buttonSlideY = 0;
			}
		}

		if (buttonSlideX != 0) {
			buttonSlideX -= BoardUtil.divide(buttonSlideX, 2);
			if ((buttonSlideX < BoardUtil.minStep)
					&& (buttonSlideX > -(BoardUtil.minStep))) {
				buttonSlideX = 0;
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		int buttonY = screenHeight - bannerHeight - buttonMargin;
		int leftIndex = leftButton;
		boolean leftPressed = false;
		boolean visible = true;

		// Blinking only advances while neither button is sliding and bonusBarValue is 0. Only the
		// left button is ever hidden by it.
		if ((buttonSlideY == 0) && (buttonSlideX == 0) && (bonusBarValue == 0)) {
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

			if (leftIndex == 5 && buttonPressedImage != null) {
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

				int buttonX = buttonMargin - BoardUtil.toPixels(buttonSlideX) - bonusBarValue;
				buttonTop = buttonY + BoardUtil.toPixels(buttonSlideY);
				buttonRight = buttonX + blinkSpacing;

				g.setClip(buttonX, buttonTop, blinkSpacing, bannerHeight);
				g.drawImage(leftPressed ? buttonPressedImage : buttonImage, buttonX,
						buttonTop - frameOffset, Graphics.TOP | Graphics.LEFT);
			} else {
				int labelWidth = fonts[fontIndex2].stringWidth(labelTable[14][leftIndex]) + 10;
				int labelHeight = fonts[fontIndex2].getHeight() + 10;
				int buttonX = buttonMargin - BoardUtil.toPixels(buttonSlideX);
				buttonTop = screenHeight - labelHeight + BoardUtil.toPixels(buttonSlideY);
				buttonRight = buttonX + labelWidth;
				g.setColor(0x4883B5);
				g.fillRect(buttonX, buttonTop, labelWidth, labelHeight);
				g.setColor(0);
				g.drawRect(buttonX, buttonTop, labelWidth - 1, labelHeight - 1);
				fonts[fontIndex2].drawString(g, labelTable[14][leftIndex], buttonX + (labelWidth >> 1),
						screenHeight - (labelHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}

			drawBombBadge(g, leftIndex, buttonRight, buttonTop);
			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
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

				int buttonX = screenWidth - blinkSpacing - buttonMargin + BoardUtil.toPixels(buttonSlideX)
						+ bonusBarValue;
				int buttonTop = buttonY + BoardUtil.toPixels(buttonSlideY);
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
						screenWidth - (labelWidth >> 1), screenHeight - (labelHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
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

		if (spriteCache[frameIndices[cell]] == null) {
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
				g.drawImage(spriteCache[frameIndices[cell]], drawX
						- spriteSrcX[cell], drawY
						- spriteSrcY[cell], Graphics.TOP
						| Graphics.LEFT);
			}

			// The caller's clip is restored, including when the intersection came out empty.
			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			return;
		} else {
			return;
		}
	}
    public static boolean debugKeysEnabled;
    public static boolean hasOffset;
    public static boolean hasMusic;
    public static boolean hasSound = true;
    public static boolean showHints = true;
    public static int spareCount;
    public static final int[] colorPalette = {30, 1};
    public static final int[] columnCounts = {30, 2};
    public static final int[] assetKeyTable = {};
    public static final int[] colorTable = {};
    public static final int[] pieceTypes = {30, 5};
    public static final int[] iconIds = {20, 1};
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
    public static int animStep;
    public static boolean isTouchMode;
    private static boolean wantsExit;
    public static long[] levelTimesMs;
    public static int bonusBarTargetMax;
    public static int bonusBarMax;
    public static int bonusBarDelay;
    public static int bonusFlashDelay;
    public static int bonusFlashState;
    public static int[] blinkOffsets;
    public static int[] blinkSizes;
    public static int optionPadding;
    public static int[] levelGoals;
    public static String tagLarge = "<b";
    public static String tagSmall = "<c";
    public static String tagImage = "<p";
    public static int spriteCount;
    public static boolean isHidden;
    public static int buttonIconIndex;
    public static int counterIconWidth;
    public static int selectedPageCell;
    public static int resumeStage;
    public static Thread gameThread;
    public static int listWidth;
    private static int gridSize;

    private final void refreshWithState()
    {
        // Runs one update in phase 12, then puts the previous phase back.
        byte saved = screenState;
        screenState = 12;
        update();
        screenState = saved;
    }

    private static void drawStatusLine(Graphics g, String text)
    {
        int barHeight = fonts[fontIndex2].getHeight() + 6;
        // The bar sits 5 px above the banner at the bottom of the screen.
        int barY = (screenHeight - barHeight - bannerHeight) - 5;
        fillArea(g, 0, barY, screenWidth, barHeight, 0x4883b5, 128);
        // Ending the text 3 px above the bar bottom leaves 3 px of
        // padding on each side of a bar of font height plus 6.
        fonts[fontIndex2].drawString(g, text, centerX, barY + fonts[fontIndex2].getHeight() + 3, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private static void drawMessageScreen(Graphics g)
    {
        drawBackdrop(g, true);
        int blockWidth = listWidth;
        int lineGap = fonts[fontIndex2].lineSpacing;
        int fontHeight;
        int lineStep = (fontHeight = fonts[fontIndex2].getHeight()) + lineGap;
        // (screenWidth - listWidth) >> 2, because shifts bind looser than minus. The frame margin
        // is a quarter of the free width.
        int frameMargin = screenWidth - blockWidth >> 2;
        int linesHeight = 0;
        int labelCount = menuLabels.length;
        for(int row = 0; row < labelCount; row++)
            linesHeight += lineStep;

        // The last line has no spacing under it, so one lineSpacing is taken back off.
        int blockHeight = linesHeight - lineGap;
        int blockX = screenWidth - blockWidth >> 1;
        int blockY = screenHeight - bannerHeight - blockHeight >> 1;
        drawFrameBorder(g, blockX - frameMargin, blockY - frameMargin, blockWidth + (frameMargin << 1), blockHeight + (frameMargin << 1));
        // Labels use LEFT | VCENTER, so the first one sits half a font height below the
        // block top.
        int labelY = blockY + (fontHeight >> 1);
        for(int labelIndex = 0; labelIndex < labelCount; labelIndex++)
        {
            fonts[fontIndex2].drawString(g, menuLabels[labelIndex], blockX, labelY, Graphics.LEFT | Graphics.VCENTER);
            labelY += lineStep;
        }

        // a tap anywhere on the screen moves on
        if(isPointerIn(0, 0, screenWidth, screenHeight))
        {
            nextAction = KEY_NUM5;
            hasNewAction = true;
        }
        drawButtons(g, 1, 2);
    }

    /**
     * Opaque fill unless loading, in which case alpha is passed on to drawFade. The caller's clip is
     * saved and put back, so drawing afterwards is unaffected.
     */
    private static void fillArea(Graphics g, int x, int y, int w, int h, int rgb, int alpha)
    {
        if(isLoading)
        {
            BaseCanvas.drawFade(g, x, y, w, h, rgb, alpha);
            return;
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        g.setColor(rgb);
        g.setClip(x, y, w, h);
        g.fillRect(x, y, w, h);
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private static void stopGame()
    {
        mainMenuActive = false;
        loopActive = true;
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

    private static void openPopupScreen()
    {
        loadF0Image();
        loadPuImages(true);
        loadImageGroup(6, false);
        Popup.setPosition(0, screenHeight);
        Popup.setImage((Image)null);
        menuBackdrop = null;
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
        for(int j = 0; j < levelCount; j++)
            i += levelCounts[j];

        return i;
    }

    private static int totalProgress()
    {
        int i = 0;
        for(int j = 0; j < levelCount; j++)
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
     * Searches the row for the nearest nonzero tile to column col, trying col+1, col-1, col+2,
     * col-2 and so on. Column col itself is never tested. It gives up once both sides run past
     * 0..limit-1, and it returns -1 for that case or for a negative row.
     */
    private static int findNeighbor(int col, int row, int limit)
    {
        if(row < 0)
            return -1;
        int start = col;
        int offset = 0;
        do
        {
            boolean inRange = false;
            // offsets +1, -1, +2, -2, ... around the start
            for(int side = 0; side < 2; side++)
            {
                if(side == 0)
                {
                    offset = BoardUtil.abs(offset) + 1;
                } else
                {
                    offset = -offset;
                }
                if(start + offset >= 0 && start + offset < limit)
                {
                    inRange = true;
                    if(boardTiles[row][start + offset] != 0)
                        return start + offset;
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
        return i * (charSpacing + charGap) - charGap;
    }

    private static int getLineHeight()
    {
        if(cufruImage == null)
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
        if(cufruImage != null && !useFont)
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
        int j = getPageCount();
        for(int k = 0; k < j; k++)
        {
            int l = getLevelsPerPage();
            if(i <= l)
                return k;
            i -= l;
        }

        return j - 1;
    }

    /**
     * Consumes the tags at the start of text, each written as tag, number, optional x or y, then "#".
     * Every tag must be closed by "#". It returns the total width of the images found, so passing
     * draw as false only measures. A missing image adds no width.
     */
    private static int drawTagged(Graphics g, String text, int row, int drawX, int rowTop, boolean draw)
    {
        int width = 0;
        while(text.startsWith(tagImage) || text.startsWith(tagSmall) || text.startsWith(tagLarge))
        {
            boolean small = text.startsWith(tagSmall);
            boolean large = text.startsWith(tagLarge);
            int numStart;
            if(small)
                numStart = tagSmall.length();
            else
            if(large)
                numStart = tagLarge.length();
            else
                numStart = tagImage.length();
            int hashIndex = text.indexOf("#", numStart);
            String numText = text.substring(numStart, hashIndex);
            boolean directional = false;
            int frame = 0;
            // a trailing "x" or "y" selects one of two frames
            if(numText.endsWith("x") || numText.endsWith("y"))
            {
                directional = true;
                frame = numText.endsWith("x") ? 1 : 0;
                numText = numText.substring(0, numText.length() - 1);
            }
            int imageIndex = Integer.parseInt(numText);
            if(directional)
            {
                if(bombFrames != null && bombFrames[imageIndex] != null && bombFrames[imageIndex][frame] != null)
                {
                    if(draw)
                        g.drawImage(bombFrames[imageIndex][frame], drawX, rowTop + (itemHeights[row] >> 1), Graphics.LEFT | Graphics.VCENTER);
                    drawX += bombFrames[imageIndex][frame].getWidth();
                    width += bombFrames[imageIndex][frame].getWidth();
                }
            } else
            if(small)
            {
                if(curImages != null && curImages[imageIndex] != null)
                {
                    if(draw)
                        g.drawImage(curImages[imageIndex], drawX, rowTop + (itemHeights[row] >> 1), Graphics.LEFT | Graphics.VCENTER);
                    drawX += curImages[imageIndex].getWidth();
                    width += curImages[imageIndex].getWidth();
                }
            } else
            if(large)
            {
                if(bigFrameImages != null && bigFrameImages[imageIndex] != null)
                {
                    if(draw)
                        g.drawImage(bigFrameImages[imageIndex], drawX, rowTop + (itemHeights[row] >> 1), Graphics.LEFT | Graphics.VCENTER);
                    drawX += bigFrameImages[imageIndex].getWidth();
                    width += bigFrameImages[imageIndex].getWidth();
                }
            } else
            if(animFrames != null && animFrames[imageIndex] != null && animFrames[imageIndex][0] != null)
            {
                if(draw)
                    g.drawImage(animFrames[imageIndex][0], drawX, rowTop + (itemHeights[row] >> 1), Graphics.LEFT | Graphics.VCENTER);
                drawX += animFrames[imageIndex][0].getWidth();
                width += animFrames[imageIndex][0].getWidth();
            }
            text = text.substring(hashIndex + 1, text.length());
            text = text.trim();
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
    private static String[] buildGoalLabels(boolean singleLine, boolean full)
    {
        int i = singleLine ? 0 : 1;
        String labels[] = new String[singleLine ? 1 : 2];
        if(!singleLine)
            labels[1] = "";
        switch(gameMode)
        {
        case 2: // '\002'
            labels[0] = full ? (new StringBuffer()).append(targetCount).append("/").toString() : (new StringBuffer()).append(targetsDone).append("/").toString();
            labels[i] = (new StringBuffer()).append(labels[i]).append(targetCount).toString();
            break;

        case 3: // '\003'
            labels[0] = full ? (new StringBuffer()).append(targetCount).append("/").toString() : (new StringBuffer()).append(targetsDone).append("/").toString();
            labels[i] = (new StringBuffer()).append(labels[i]).append(targetCount).toString();
            break;

        case 5: // '\005'
            labels[0] = full ? (new StringBuffer()).append(goalScore).append("/").toString() : (new StringBuffer()).append(levelScore).append("/").toString();
            labels[i] = (new StringBuffer()).append(labels[i]).append(goalScore).toString();
            break;

        case 6: // '\006'
            labels[0] = full ? (new StringBuffer()).append(targetCount).append("/").toString() : (new StringBuffer()).append(targetsDone).append("/").toString();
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
        for(int j = 0; j < unlockedLevels; j++)
            i += levelCounts[j];

        return i;
    }

    private static int getHudIconWidth(int i)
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
            if(iconImages != null && limitIconIndex >= 0 && iconImages[limitIconIndex] != null)
                j = counterIconWidth;
            break;
        }
        return j;
    }

    /**
     * "full" measures fixed samples such as "00" and "00:00" so the slot fits its widest value.
     * Case 2 returns 0 when there is no countdown and no moveLimit.
     */
    private static int measureHudText(int i, boolean singleLine, boolean full)
    {
        int j = 0;
        switch(i)
        {
        case 0: // '\0'
            String s = full ? "00" : (new StringBuffer()).append("").append(continueIndex + 1).toString();
            j = measureLine(s, true);
            break;

        case 1: // '\001'
            j = measureLine(buildGoalLabels(singleLine, full)[0], true);
            break;

        case 2: // '\002'
            if(countdown > 0)
            {
                j = measureLine("00:00", true);
            } else
            {
                if(moveLimit <= 0)
                    break;
                if(singleLine)
                {
                    if(full)
                        j = measureLine((new StringBuffer()).append(moveLimit).append("/").append(moveLimit).toString(), true);
                    else
                        j = measureLine((new StringBuffer()).append(elapsedBase).append("/").append(moveLimit).toString(), true);
                } else
                {
                    j = measureLine((new StringBuffer()).append("/").append(moveLimit).toString(), true);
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

    private static int getPageCount()
    {
        return 5;
    }

    private static int getLevelsPerPage()
    {
        return 9;
    }

    private static int getTotalLevelSlots()
    {
        int i = getPageCount();
        int j = 0;
        for(int k = 0; k < i; k++)
            j += getLevelsPerPage();

        return j;
    }

    public static int findFontWithGlyphs(int i)
    {
        // Steps down to the nearest font that has a glyph image. Index 0 is returned even if it
        // has none.
        while(i > 0 && fonts[i].glyphImage == null) 
            i--;
        return i;
    }

    /**
     * Counts the occupied cells on one side of (col, row). When axis is 1 it looks along the row,
     * otherwise down the column. "before" looks toward index 0. It starts from the number of cells on that
     * side and subtracts each empty one.
     */
    private static int countOccupiedCells(int col, int row, int axis, boolean before)
    {
        int occupied = 0;
        int end = 0;
        if(axis == 1)
        {
            if(before)
            {
                occupied = end = col;
                for(int leftCol = 0; leftCol < end; leftCol++)
                    if(boardTiles[row][leftCol] == 0)
                        occupied--;

            } else
            {
                occupied = columns - col - 1;
                end = occupied + col;
                for(int rightCol = end; rightCol > col; rightCol--)
                    if(boardTiles[row][rightCol] == 0)
                        occupied--;

            }
        } else
        if(before)
        {
            occupied = end = row;
            for(int upperRow = 0; upperRow < end; upperRow++)
                if(boardTiles[upperRow][col] == 0)
                    occupied--;

        } else
        {
            occupied = rows - row - 1;
            end = occupied + row;
            for(int lowerRow = end; lowerRow > row; lowerRow--)
                if(boardTiles[lowerRow][col] == 0)
                    occupied--;

        }
        return occupied;
    }

    private static int getSelectedLevelIndex()
    {
        int i = 0;
        for(int j = 0; j < currentPage; j++)
            i += getLevelsPerPage();

        // Nine per page before currentPage, plus selectedPageCell.
        i += selectedPageCell;
        return i;
    }

    /**
     * Formats milliseconds as "MM:SS". Hours are dropped because minutes come from the remainder
     * mod 3600. For example, 125000 gives "02:05", and 3725000 also gives "02:05". The four digits
     * are also left in blinkOffsets and blinkSizes, which must each hold at least two entries.
     */
    private static String formatTime(long millis)
    {
        int i = 0;
        int k = i = (int)(millis / 1000L);
        int digit = 0;
        i = k % 60;
        k -= i;
        digit = k % 3600;
        k = digit / 60;
        digit = k % 10;
        blinkOffsets[1] = digit;
        digit = k / 10;
        blinkOffsets[0] = digit;
        digit = i % 10;
        blinkSizes[1] = digit;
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

    private final void quitToMainMenu()
    {
        refreshWithState();
        mainMenuActive = true;
        loopActive = false;
        saveRecord((byte)3);
        releaseResources();
    }

    public final void hideNotify()
    {
        isHidden = true;
        resumeStage = 1;
        stopMusic();
        // A game is running and not over. Unless the outside sound module is active, the game loop
        // ends and pauseMenuActive opens the pause menu.
        if(loopActive && !gameOver)
        {
            idleSince = 0L;
            if(!Sound.isActive())
            {
                pauseMenuActive = true;
                loopActive = false;
            }
        }
    }

    public static final String getVersion()
    {
        return "";
    }

    public static final int getBestTotalScore()
    {
        return lastNumber;
    }

    private static void loadLevelGoals()
    {
        levelGoals = new int[levelCount];
        byte data[] = BoardUtil.resources.readBytes(BoardUtil.decode(iconIds), -1);
        int goalIndex = 0;
        // each record is 25 header bytes followed by width * height cells
        for(int k = 0; k < data.length && goalIndex < levelCount;)
        {
            int width = data[k];
            int height = data[k + 1];
            // Big-endian 16-bit value from bytes 4 and 5, used as the goal when the one below is
            // zero.
            int countGoal = ((data[k + 4] & 0xff) << 8) + (data[k + 5] & 0xff);
            // Big-endian 16-bit value from bytes 6 and 7, scaled by 1000. Bytes 0x00 0x3C give
            // 60000.
            int timeGoal = (((data[k + 6] & 0xff) << 8) + (data[k + 7] & 0xff)) * 1000;
            // Stops once levelCount goals are filled. If the data runs out first, the remaining
            // goals stay 0.
            levelGoals[goalIndex++] = timeGoal <= 0 ? countGoal : timeGoal;
            k += 25 + width * height;
        }

    }

    private static void fillBoard()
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

    private static void centerCursor()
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
    private static void computeBounds(int bounds[], int x, int y, int w, int h)
    {
        int minSpeed = screenHeight;
        int maxSpeed = minSpeed << 1;
        bounds[4] = BoardUtil.randomRange(0, maxValue - 1);
        bounds[0] = BoardUtil.toFixed(BoardUtil.randomRange(x, x + w - 1));
        bounds[1] = BoardUtil.toFixed(BoardUtil.randomRange(y, y + h - 1));
        bounds[2] = BoardUtil.randomRange(minSpeed, maxSpeed);
    }

    private static void computeRowHeight()
    {
        if(iconImages != null && iconImages[0] != null)
            rowHeight = iconImages[0].getHeight();
        else
            rowHeight = fonts[fontIndex].getHeight() + (gap << 1);
        listHeight = rowHeight;
    }

    private static void initSlideInBars()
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
        if(dialogModal)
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
        int wrapWidth = screenWidth;
        // Text wraps to three quarters of the width, so 240 becomes 180.
        wrapWidth -= wrapWidth >> 2;
        String text = labelTable[5][j];
        wrappedLines = BoardUtil.resources.wrapText(text, fonts[font], wrapWidth, true);
        int fontHeight = fonts[font].getHeight();
        int lineGap = fonts[font].lineSpacing;
        int linesHeight = wrappedLines.length * (fontHeight + lineGap) - lineGap;
        optionPadding = fonts[font].stringWidth("000");
        menuWidth = linesHeight + (optionPadding << 1);
    }

    /**
     * Level 0 allows 180999 ms. Levels 1 to 4 each add 90000 and later ones add 60000, so level 4
     * gets 540999 and level 5 gets 600999. levelCount must be at least 1.
     */
    private static void initTimes()
    {
        int i = 90000;
        int j = 60000;
        basePoints = 5;
        levelTimesMs = new long[levelCount];
        levelTimesMs[0] = 180999L;
        for(int k = 1; k < levelCount; k++)
        {
            levelTimesMs[k] = levelTimesMs[k - 1];
            if(k < 5)
                levelTimesMs[k] += i;
            else
                levelTimesMs[k] += j;
        }

    }

    private static void showLoadingScreen(int menuId)
    {
        loadF0Image();
        loadPuImages(false);
        loadImageGroup(5, false);
        screenState = 5;
        int i = fonts[fontIndex2].getHeight();
        int l = screenWidth >> 1;
        int j = screenWidth - l >> 1;
        showMessage(menuId, j, centerY, l, i, labelTable[0][6]);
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
    public static int bigFrameCount = 6;
    public static int smallFrameCount;
    public static int levelCount;
    public static int healthFlashValue;
    public static int moveDelay;
    public static int bestScore;
    public static int menuSlotCount;
    public static int[] scoreTable;
    public static boolean dragging;
    public static boolean playing;
    public static boolean noMovesBoxShown;
    public static boolean beatEnabled;
    public static int maxY;
    public static int pressCount;
    public static boolean loadEnabled;
    public static int hintCost = 50;
    public static boolean actionDone;
    public static boolean actionCancel;
    public static boolean freeSlide;
    public static int slideLimit;
    public static boolean wrapEnabled;
    public static int[] menuSlots;
    public static long lastKeyTime;
    public static int itemCount;
    public static int transition;
    public static boolean firstItemSkip;
    public static int contentHeight;
    public static int scrollVel;
    public static int viewHeight;
    public static int pullOffset;
    public static int bottomInset;
    public static int sideInset;
    public static int sideInsetRight;
    public static int topInset;
    public static int leftMargin;
    public static int rightMargin;
    public static int rotateSteps;
    public static int rotateSpan;
    public static int angleIndex;
    public static int rotateSpeed;
    public static int direction;
    public static Image gradientImage;
    public static int cardTop;
    public static int cardWidthPx;
    public static int cardBottomY;
    public static int cardLeft;
    public static int cardTopY;
    public static String[][] targetStrings;
    public static boolean keyHeld;

    private final void showLevelResult() {
        gameOver = true;
        pickOrientation();
        levelCounts[continueIndex] = levelScore;
        // With a countdown the stored value is the time left, for example 120 - 45 = 75. Without
        // one, elapsedBase is stored instead.
        hitCounts[continueIndex] = countdown > 0 ? countdown - (int) elapsedTime : elapsedBase;
        activeSlotCount = getLevelRating(continueIndex);
        scoreValue = totalScore();
        hintHighlighted = false;
        if (levelWon) {
            playSoundIfOn(2);
        } else {
            playSoundIfOn(3);
        }
        byte font = fontIndex2;
        int lineH;
        padding = lineH = fonts[font].getHeight();
        panelWidth = 0;
        starAnimSteps = new int[hintCount];
        iconStates = new int[hintCount];
        // Icon positions start at 8 and step by 8: 8, 16, 24, ...
        for (int i = 0, y = 8; i < hintCount; i++) {
            iconStates[i] = y;
            y += 8;
        }
        // panel width: widest text line or the row of icons, whichever is larger
        for (int i = 0; i < labelTable[3].length; i++) {
            int textW = fonts[font].stringWidth(labelTable[3][i]);
            if (i >= 1) {
                // Lines after the first are widened by five digits to leave room for the number
                // drawn beside them.
                textW += fonts[font].stringWidth("00000");
            }
            if (panelWidth < textW) {
                panelWidth = textW;
            }
        }
        int iconW;
        // Starting at minus one icon width gives n spacings plus n - 1 icons. For example, 3 icons
        // of width 16 with spacing 4 give -16 + 3 * 20 = 44.
        int total = -(iconW = iconWidth2);
        for (int k = 0; k < hintCount; k++) {
            total += iconSpacing + iconW;
        }
        if (panelWidth < total) {
            panelWidth = total;
        }
        panelWidth += padding << 1;
        lineHeight = lineH;
        inset = fonts[fontIndex2].stringWidth("000");
        int rowCount = gameMode == 5 ? 4 : 5;
        // Rows are separated by padding, but none follows the last row, and the inset is added
        // above and below. With line height 12, 5 rows and inset 18: 24 * 5 - 12 + 36 = 144.
        panelHeight = (padding + lineHeight) * rowCount - padding + (inset << 1);
        if (heartImages != null) {
            panelHeight += padding + iconBaseY;
        }
    }

    private static void pickOrientation() {
        direction = BoardUtil.randomRange(0, 3);
        // Directions 0 and 1 rotate across the screen height, 2 and 3 across the width. The angle
        // is 90 or 270 degrees.
        switch (direction) {
        case 0:
            angleIndex = 270;
            rotateSpan = screenHeight;
            break;
        case 1:
            angleIndex = 90;
            rotateSpan = screenHeight;
            break;
        case 2:
            angleIndex = 90;
            rotateSpan = screenWidth;
            break;
        case 3:
            angleIndex = 270;
            rotateSpan = screenWidth;
            break;
        default:
            break;
        }
        updateShakeOffset();
        rotateSpeed = 20;
        rotateSteps = 0;
    }

    private final void startBoardEntryAnimation() {
        // repeat until spawnItems reports nothing more to do
        do {
        } while (spawnItems(false));
        int offset = 0;
        int toggle = 0;
        // pick one of several start offsets for the pieces; types 13-15 are left in place
        switch (BoardUtil.randomRange(2, 9)) {
        case 0:
            for (int row = rows - 1; row >= 0; row--) {
                for (int col = 0; col < columns; col++) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = offset;
                        // Rows are staggered from the bottom up: with cellStride 2 and 8 rows,
                        // delays run 0, 2, ... 14. Branches 0 and 1 overwrite the x displacement,
                        // while the vertical branches subtract from whatever [4] already holds.
                        cellData[cell][3] = -BoardUtil.toFixed(backBufferWidth);
                        break;
                    }
                }
                offset += cellStride;
            }
            return;
        case 1:
            for (int row = rows - 1; row >= 0; row--) {
                for (int col = 0; col < columns; col++) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = offset;
                        cellData[cell][3] = BoardUtil.toFixed(backBufferWidth);
                        break;
                    }
                }
                offset += cellStride;
            }
            return;
        case 2:
            for (int row = rows - 1; row >= 0; row--) {
                for (int col = 0; col < columns; col++) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = offset;
                        cellData[cell][4] -= BoardUtil.toFixed(backBufferHeight);
                        break;
                    }
                }
                offset += cellStride;
            }
            return;
        case 3:
            for (int col = 0; col < columns; col++) {
                for (int row = rows - 1; row >= 0; row--) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = offset;
                        cellData[cell][4] -= BoardUtil.toFixed(backBufferHeight);
                        break;
                    }
                }
                offset += cellStride;
            }
            return;
        case 4:
            for (int col = columns - 1; col >= 0; col--) {
                for (int row = rows - 1; row >= 0; row--) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = offset;
                        cellData[cell][4] -= BoardUtil.toFixed(backBufferHeight);
                        break;
                    }
                }
                offset += cellStride;
            }
            return;
        case 5:
            for (int row = rows - 1; row >= 0; row--) {
                // The toggle advances before the first row, so the bottom row gets 1 and enters
                // from the left. Rows then alternate sides.
                if (++toggle >= 2) {
                    toggle = 0;
                }
                for (int col = 0; col < columns; col++) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = offset;
                        if (toggle == 0) {
                            cellData[cell][3] = BoardUtil.toFixed(backBufferWidth);
                            break;
                        }
                        cellData[cell][3] = -BoardUtil.toFixed(backBufferWidth);
                        break;
                    }
                }
                offset += cellStride;
            }
            return;
        case 6:
            for (int row = rows - 1; row >= 0; row--) {
                for (int col = 0; col < columns; col++) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        // Only the displacement is randomised here, within plus or minus the back
                        // buffer size. Index 6 keeps its current value.
                        cellData[cell][3] = BoardUtil.toFixed(BoardUtil.randomRange(-backBufferWidth, backBufferWidth));
                        cellData[cell][4] = BoardUtil.toFixed(BoardUtil.randomRange(-backBufferHeight, backBufferHeight));
                        break;
                    }
                }
            }
            return;
        case 7:
            for (int col = 0; col < columns; col++) {
                // Each column gets its own random start of 0 to 8, then every piece above waits 1
                // to 4 more. Columns therefore drop raggedly.
                int start = BoardUtil.randomRange(0, 8);
                for (int row = rows - 1; row >= 0; row--) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = start;
                        cellData[cell][4] -= BoardUtil.toFixed(backBufferHeight);
                        start += BoardUtil.randomRange(1, 4);
                        break;
                    }
                }
            }
            return;
        case 8:
            for (int row = 0; row < rows; row++) {
                // Parity starts from the row and flips on every placed piece, giving a
                // checkerboard of pieces pushed up-right and down-left. All delays are zero, so
                // they move together.
                int parity = row % 2;
                for (int col = 0; col < columns; col++) {
                    int cell = boardSprites[row][col];
                    switch (cellData[cell][0]) {
                    case 13:
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = 0;
                        if (parity == 0) {
                            cellData[cell][3] += BoardUtil.toFixed(backBufferWidth);
                            cellData[cell][4] -= BoardUtil.toFixed(backBufferHeight);
                        } else {
                            cellData[cell][3] -= BoardUtil.toFixed(backBufferWidth);
                            cellData[cell][4] += BoardUtil.toFixed(backBufferHeight);
                        }
                        if (++parity >= 2) {
                            parity = 0;
                        }
                        break;
                    }
                }
            }
            return;
        case 9: {
            int[] order = new int[columns];
            for (int k = 0; k < order.length; k++) {
                order[k] = k;
            }
            int[] shuffled = shuffledCopy(order.length, order);
            for (int row = 0; row < columns; row++) {
                for (int col = 0; col < rows; col++) {
                    // The outer loop walks columns in shuffled order. The index into boardSprites
                    // is [row][shuffled column] even though the loop names are swapped.
                    int cell = boardSprites[col][shuffled[row]];
                    switch (cellData[cell][0]) {
                    case 13:
                    // The mode is drawn from 2 to 9. Each branch sets cellData[cell][6], the
                    // per-piece delay that isBoardMoving treats as still moving while above
                    // zero, and a fixed-point displacement in [3] (x) or [4] (y) that the piece
                    // then travels back from.
                    case 14:
                    case 15:
                        break;
                    default:
                        cellData[cell][6] = offset;
                        cellData[cell][4] -= BoardUtil.toFixed(backBufferHeight);
                        break;
                    }
                }
                // Whole columns are spaced four times cellStride apart. For example, cellStride 2
                // gives column delays 0, 8, 16, ...
                offset += cellStride << 2;
            }
            break;
        }
        default:
            break;
        }
    }

    // probes one image index per call and records the indices whose image loads
    private static void scanImageIndices(int level) {
        if (!loadEnabled) {
            return;
        }
        if (level < 10) {
            return;
        }
        // Level 10 begins a fresh scan: the found count and the table of indices are both reset.
        if (level == 10) {
            bestScore = 0;
            scoreTable = new int[10];
        }
        boolean ok = true;
        boolean found = false;
        // The start index is level - 10, so calls with levels 10 to 19 cover indices 0 to 9. The
        // ok flag ends the loop after a single probe, and levels of 20 or more probe nothing.
        for (int i4 = (level - 10) * 1; i4 < 10; i4++) {
            if (!ok) {
                return;
            }
            try {
                {
                    try {
                        levelBackground = BoardUtil.loadImage(new StringBuffer().append(BoardUtil.decode(columnCounts)).append(i4).append(".jpg").toString());
                    } catch (Exception ex) {
                    }
                }
            } catch (OutOfMemoryError err) {
            }
            boolean loaded = levelBackground != null;
            // The image is kept only long enough to test that it loaded. Clearing the field means
            // the next probe starts from null, so a failed load is not counted as found.
            levelBackground = null;
            if (loaded) {
                scoreTable[bestScore] = i4;
                bestScore++;
            }
            ok = false;
        }
    }

    private static boolean isSwapPending() {
        // This is true only when no cell changed and the two stored points differ in x or y.
        if (!anyCellChanged && neighborOffsets != null && (neighborOffsets[0] != neighborOffsets[2] || neighborOffsets[1] != neighborOffsets[3])) {
            return true;
        }
        return false;
    }

    private static boolean isBoardMoving() {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                if (boardTiles[row][col] == 0) {
                    continue;
                }
                int cell = boardSprites[row][col];
                int[] info;
                // A piece still counts as moving while it has a delay or displacement, or while
                // its type is 0. Empty tiles are skipped.
                if ((info = cellData[cell])[6] > 0 || info[3] != 0 || info[4] != 0 || info[0] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int isBlockedEdge(int col, int row) {
        int type = cellData[boardSprites[row][col]][0];
        boolean result = false;
        switch (type) {
        case 13:
        case 14:
        case 15:
            // Types 13 to 15 report 1 in the top row, or when the cell above holds some other
            // type. Note that the argument order is (col, row).
            if (row > 0) {
                switch (cellData[boardSprites[row - 1][col]][0]) {
                case 13:
                case 14:
                case 15:
                    break;
                default:
                    result = true;
                    break;
                }
                break;
            }
            if (row == 0) {
                result = true;
            }
            break;
        default:
            break;
        }
        if (result) {
            return 1;
        }
        return 0;
    }

    private static boolean isIconGridMenu() {
        if (dialogModal && dialogCurrent == 0 && knImages != null && knImages[0] != null) {
            return true;
        }
        return false;
    }

    private static boolean isSpecialState() {
        if (dialogModal) {
            // Which states count as special depends on dialogModal.
            switch (dialogCurrent) {
            case 6:
            case 8:
            case 21:
                return true;
            default:
                break;
            }
        } else {
            switch (dialogCurrent) {
            case 3:
            case 23:
                return true;
            default:
                break;
            }
        }
        return false;
    }

    private static boolean isBasicTile(int tile) {
        if (tile >= 1 && tile <= 6) {
            return true;
        }
        switch (tile) {
        case 7:
            return true;
        default:
            return false;
        }
    }

    private static boolean isOptionItem(int tile) {
        // The tile's kind comes from the current dialog row at offset 4. The tile is linked when
        // that kind's row starts with 2.
        byte kind = dialogData[dialogCurrent][tile + 4];
        if (dialogData[kind][0] == 2) {
            return true;
        }
        return false;
    }

    private final void handleKeyAction() {
        actionDone = true;
        switch (nextAction) {
        // Each case pairs a device code with a keypad key.
        case -7:
        case KEY_POUND:
            showButtonPress(nextAction);
            if (noMovesBoxShown) {
                return;
            }
            if (gameOver) {
                nextAction = 0;
                return;
            }
            idleSince = 0L;
            pauseMenuActive = true;
            loopActive = false;
            nextAction = 0;
            return;
        case -6:
        case KEY_STAR:
            if (!gameOver) {
                toggleBombAim();
                nextAction = 0;
                return;
            }
            // falls through
        case -5:
        case KEY_NUM5:
            showButtonPress(nextAction);
            if (gameOver) {
                checkRecord();
                gameOver = false;
                // Finishing a level records it and advances to the next before resetting.
                continueIndex++;
                resetLevel();
                nextAction = 0;
                return;
            }
            hintHighlighted = false;
            checkTrigger();
            nextAction = 0;
            break;
        case -4:
        case KEY_NUM6:
            if (noMovesBoxShown) {
                return;
            }
            if (gameOver) {
                return;
            }
            if (moveCursor(1, 0)) {
                selectCell(1, 0);
            }
            nextAction = 0;
            return;
        case -3:
        case KEY_NUM4:
            // Returning without clearing nextAction leaves the move pending while a dialog or
            // game-over screen is up.
            if (noMovesBoxShown) {
                return;
            }
            if (gameOver) {
                return;
            }
            if (moveCursor(-1, 0)) {
                selectCell(-1, 0);
            }
            nextAction = 0;
            return;
        case -2:
        case KEY_NUM8:
            if (noMovesBoxShown) {
                return;
            }
            if (gameOver) {
                return;
            }
            if (moveCursor(0, 1)) {
                selectCell(0, 1);
            }
            nextAction = 0;
            return;
        case -1:
        case KEY_NUM2:
            if (noMovesBoxShown) {
                return;
            }
            if (gameOver) {
                return;
            }
            if (moveCursor(0, -1)) {
                selectCell(0, -1);
            }
            nextAction = 0;
            return;
        case KEY_NUM0:
            if (!hintHighlighted && cellCount > 0) {
                showMessageBox(true);
                // Spending hintCost from levelScore picks a random slot and shows the cost
                // as a negative popup. Otherwise only hasNewAction is raised.
                if (levelScore >= hintCost) {
                    levelScore -= hintCost;
                    selectedSlot = BoardUtil.randomRange(0, cellCount - 1);
                    showScorePopup(1, -hintCost);
                    hintHighlighted = true;
                } else {
                    hasNewAction = true;
                }
            }
            nextAction = 0;
            return;
        case KEY_NUM1:
            if (debugKeysEnabled) {
                noMovesBoxShown = true;
            }
            nextAction = 0;
            return;
        case KEY_NUM3:
            if (debugKeysEnabled) {
                levelWon = true;
                showLevelResult();
            }
            nextAction = 0;
            return;
        case KEY_NUM7:
            // Stepping to another level stays within 0 to levelCount - 1.
            if (debugKeysEnabled && continueIndex > 0) {
                continueIndex--;
                resetLevel();
            }
            nextAction = 0;
            return;
        case KEY_NUM9:
            if (debugKeysEnabled && continueIndex < levelCount - 1) {
                continueIndex++;
                resetLevel();
            }
            nextAction = 0;
            return;
        default:
            break;
        }
    }

    private static boolean shouldRepaint() {
        pressCount++;
        if (beatEnabled) {
            beatEnabled = false;
            return true;
        }
        // A key press forces one immediate repaint through beatEnabled. After that, resetting to 3
        // makes every fourth call repaint: the 7th, 11th, 15th and so on after the press.
        if (pressCount > 6) {
            pressCount = 3;
            return true;
        }
        return false;
    }

    public final void keyPressed(int keyCode) {
        handleMoveKey(keyCode);
        pressCount = 0;
        beatEnabled = true;
        dragging = true;
        try {
            // If translation throws, the raw key code is used.
            keyCode = BaseCanvas.translateKey(keyCode);
        } catch (Exception e1) {
        }
        checkPendingInit();
        // The key filter and session state may consume the key first; then nothing is queued.
        if (LicenseCheck.handleKeyPressed(keyCode)) {
            return;
        }
        if (Popup.handleKeyPressed(keyCode)) {
            return;
        }
        switch (screenState) {
        case 10:
            if (cheatEnabled) {
                long now;
                // keep the most recent key codes for the code check
                if ((now = System.currentTimeMillis()) - lastKeyTime > 1000L) {
                    for (int i = 0; i < cheatBuffer.length - 1; i++) {
                        cheatBuffer[i] = cheatBuffer[i + 1];
                    }
                    cheatBuffer[cheatBuffer.length - 1] = keyCode;
                }
                checkCheatCode();
            }
            break;
        default:
            break;
        }
        // The key is only queued here. actionDone stays false until handleKeyAction has run it.
        nextAction = keyCode;
        actionDone = false;
    }

    public final void keyReleased(int keyCode) {
        keyHeld = false;
        if (LicenseCheck.handleKeyReleased()) {
            return;
        }
        if (Popup.handleKeyReleased()) {
            return;
        }
        // A key already handled is cleared on release. Otherwise nextAction is kept and
        // actionCancel is raised.
        if (actionDone) {
            nextAction = 0;
            return;
        }
        actionCancel = true;
    }

    public static final int getStatus() {
        return 1;
    }

    private static void layoutText(String text, int x, int y, int width, int height, boolean hasCard, boolean skipFirst, boolean slideFree, int limit,
            boolean wrap, boolean showTransition) {
        resetFrameFlags();
        nextAction = 0;
        scrollVel = 0;
        sideInset = leftMargin + rightMargin;
        sideInsetRight = hasCard ? sideInset + cardWidthPx : sideInset;
        bottomInset = topInset = sideInset;
        if (mainMenuActive) {
            topInset = headerHeight > 0 ? headerHeight : fonts[fontIndex].getHeight() << 1;
            bottomInset = bannerHeight;
            sideInset = fonts[fontIndex2].stringWidth("0");
            sideInsetRight = fonts[fontIndex2].stringWidth("0");
        }
        menuX = x;
        menuY = y;
        buttonWidth = width;
        buttonHeight = height;
        textX = x + sideInset;
        textStartY = y + topInset;
        footerX = width - sideInset - sideInsetRight;
        viewHeight = height - topInset - bottomInset;
        firstItemSkip = skipFirst;
        wrapEnabled = wrap;
        pullOffset = 0;
        wrapText(text, wrapEnabled);
        computeLineHeights();
        // popup-style screens fit the box to the text and center it vertically
        if (noMovesBoxShown || inCutscene || tipBoxShown || inIntro || noBombsBoxShown) {
            if (viewHeight < contentHeight) {
                int savedView = viewHeight;
                viewHeight = contentHeight;
                // The grown view may not exceed the screen minus both insets and two banner
                // heights. When capped, the text scrolls and the box is centered on screen.
                int maxView = screenHeight - topInset - bottomInset - (bannerHeight << 1);
                if (viewHeight > maxView) {
                    viewHeight = maxView;
                    // Shift binds weaker than minus, so this is (screenHeight - viewHeight) / 2.
                    // For example, 320 and 200 give 60.
                    textStartY = screenHeight - viewHeight >> 1;
                } else {
                    slideFree = false;
                    hasCard = false;
                    sideInsetRight = sideInset;
                    footerX = width - sideInset - sideInsetRight;
                    wrapText(text, wrapEnabled);
                    computeLineHeights();
                    viewHeight = contentHeight;
                    // The content fits after dropping the card, so the box shrinks to it and stays
                    // centered on the old box position.
                    textStartY += savedView - contentHeight >> 1;
                }
                menuY = textStartY - topInset;
                buttonHeight = viewHeight + topInset + bottomInset;
            }
            if (viewHeight > contentHeight) {
                slideFree = false;
                hasCard = false;
                sideInsetRight = sideInset;
                footerX = width - sideInset - sideInsetRight;
                wrapText(text, wrapEnabled);
                computeLineHeights();
                // Here the text is shorter than the box and is centered inside it. For example, a
                // view of 200 and content of 120 shift it down 40.
                textStartY += viewHeight - contentHeight >> 1;
            }
            // The bottom edge is kept in fixed point, like transition.
            pullOffset = BoardUtil.toFixed(textStartY + viewHeight);
        }
        if (inTitle) {
            // Title screens always size the view to the content and center it vertically.
            viewHeight = contentHeight;
            textStartY = screenHeight - viewHeight >> 1;
            menuY = textStartY - topInset;
            buttonHeight = viewHeight + topInset + bottomInset;
        }
        freeSlide = slideFree;
        slideLimit = limit;
        initScrollBounds(freeSlide);
        playing = hasCard;
        if (playing) {
            loadScoreImage();
            cardTop = viewHeight >> 3;
            if (gradientImage != null) {
                cardTop = gradientImage.getHeight();
            }
            // The card sits to the right of the text column, half a right margin away. The special
            // layout instead places it one and a half card widths from the right screen edge.
            cardLeft = textX + footerX + (rightMargin >> 1);
            cardTopY = textStartY;
            cardBottomY = viewHeight;
            if (mainMenuActive) {
                cardLeft = screenWidth - cardWidthPx - (cardWidthPx >> 1);
                cardTop = viewHeight >> 2;
                maxY = cardBottomY;
            } else {
                maxY = 0;
            }
        }
        if (showTransition) {
            // When shown, the transition starts a full box height away in fixed point. Zero means
            // the box appears in place.
            transition = BoardUtil.toFixed(buttonHeight);
        } else {
            transition = 0;
        }
        // All four unlock flags are cleared on every layout.
        cheatUnlocked = new boolean[] { false, false, false, false };
    }

    private static void computeLineHeights() {
        if (menuLabels == null) {
            return;
        }
        itemHeights = new int[menuLabels.length];
        menuSlots = new int[menuSlotCount];
        for (int slot = menuSlotCount - 1; slot >= 0; slot--) {
            // -1 marks a menu slot as unassigned.
            menuSlots[slot] = -1;
        }
        for (int i = 0; i < menuLabels.length; i++) {
            // In cutscene, intro and pause screens, wrapText puts an empty line first. Its height
            // is replaced by the tile, cell or image height, and it stays 0 if none is set.
            if (i == 0) {
                if (inCutscene || inIntro) {
                    if (tileSize > 0) {
                        itemHeights[i] = tileSize;
                    }
                    continue;
                }
                if (tipBoxShown) {
                    if (cellHeight > 0) {
                        itemHeights[i] = cellHeight;
                    }
                    if (curImages[4] != null) {
                        itemHeights[i] = curImages[4].getHeight();
                    }
                    continue;
                }
            }
            // Label prefixes pick the row height. A "00000" row uses the difficulty font, "---" is
            // a separator of one cell height, and tagged rows take their image height once that
            // image is loaded, else one text line.
            if (menuLabels[i].startsWith("00000")) {
                itemHeights[i] = fonts[difficulty].getHeight() + fonts[difficulty].lineSpacing;
            } else if (menuLabels[i].startsWith("---")) {
                itemHeights[i] = cellHeight;
            } else if (menuLabels[i].startsWith(tagImage)) {
                itemHeights[i] = fonts[fontIndex2].getHeight() + fonts[fontIndex2].lineSpacing;
                if (animFrames != null && animFrames[13] != null && animFrames[13][0] != null) {
                    itemHeights[i] = animFrames[13][0].getHeight();
                }
            } else if (menuLabels[i].startsWith(tagSmall)) {
                itemHeights[i] = fonts[fontIndex2].getHeight() + fonts[fontIndex2].lineSpacing;
                if (curImages != null && curImages[4] != null) {
                    itemHeights[i] = curImages[4].getHeight();
                }
            } else if (menuLabels[i].startsWith(tagLarge)) {
                itemHeights[i] = fonts[fontIndex2].getHeight() + fonts[fontIndex2].lineSpacing;
                if (bigFrameImages != null && bigFrameImages[4] != null) {
                    itemHeights[i] = bigFrameImages[4].getHeight();
                }
            } else {
                itemHeights[i] = fonts[fontIndex2].getHeight() + fonts[fontIndex2].lineSpacing;
            }
        }
        contentHeight = 0;
        int start = 0;
        // Item 0 is counted in contentHeight only when firstItemSkip is true.
        if (!firstItemSkip) {
            start = 1;
        }
        for (; start < itemHeights.length; start++) {
            contentHeight += itemHeights[start];
        }
    }

    private static void wrapText(String text, boolean wrap) {
        menuLabels = null;
        String lines;
        if (wrap) {
            lines = BoardUtil.resources.getString(text);
        } else {
            lines = text;
        }
        // The blank first line reserves the space that computeLineHeights sizes for a picture. The
        // intro instead gets a heading and three line breaks.
        if (inCutscene || tipBoxShown) {
            lines = new StringBuffer().append("\r\n").append(lines).toString();
        } else if (inIntro) {
            lines = new StringBuffer().append(targetStrings[0][0]).append("\r\n\r\n\r\n").append(lines).toString();
        }
        // footerX is the line width, so it must be set before wrapping.
        menuLabels = BoardUtil.resources.wrapText(lines, fonts[fontIndex2], footerX, true);
        itemCount = menuLabels.length;
    }
	public static byte titleFontIndex;
	public static int menuIndex;
	public static int tileBarCount = 4;
	public static int mailcount;
	public static int exitMenuId;
	public static int curLevel;
	public static int bounceState;
	public static int bounceLimit;
	public static int levelsLost;
	public static int levelsLostCount;
	public static int groundOffsetY;
	public static int animTick;
	public static int curCount = 9;
	public static boolean flashOn;
	public static boolean blinkOn;
	public static int[][] actorTable2;
	public static int animFrame;
	public static int scrollPos;
	public static int scrollAccel;
	public static int maxScroll;
	public static int minScroll;
	public static byte levelVariant;
	public static boolean backPressed;
	public static int cardOffsetY;
	public static int wobble;
	public static int wobbleDir = 1;
	public static int wobbleOffset;
	public static int pointerY;
	public static int dragEnd;

	/**
	 * Draw the main flow - normal game/dialogs
	 * 
	 * @param g
	 */
	private void drawItemList( Graphics g ) {
		wobbleOffset = computeWobble();

		g.setClip( textX, textStartY + wobbleOffset, footerX, viewHeight );

		drawScene( g );

		drawScrollBar( g, cardLeft, cardTopY, cardWidthPx, cardBottomY, cardOffsetY, cardTop,
				true );

		/**
		 * This position is the current run it -like a line. The text line will
		 * refer to this line
		 */
		int textOffX = textX;
		// Rows start viewHeight below the top, so a scroll of viewHeight aligns row 0 with
		// textStartY; with textStartY 40, viewHeight 200 and scrollPos 200 << 8, the first row
		// lands at y 40.
		int textOffY = ( textStartY + wobbleOffset ) - BoardUtil.toPixels( pullOffset ) + viewHeight;

		// Addition binds tighter than the shift, so this is (scrollPos + scrollAccel) >> 8; for
		// example 2560 + 256 gives 11 pixels. The drag still in progress is shown before it is
		// committed.
		textOffY -= scrollPos + scrollAccel >> 8;

		// Row 0 is drawn only when firstItemSkip is set.
		int firstItem = firstItemSkip ? 0 : 1;

		final int itemEnd = itemCount;

		final int bottomY = ( textStartY - BoardUtil.toPixels( pullOffset ) ) + viewHeight;

		// This is for the menu list clip when pulling up and down
		g.setClip( textX, ( textStartY - BoardUtil.toPixels( pullOffset ) ) + wobbleOffset,
				footerX, viewHeight );
		// Outside the main game, the list is not clipped to the view.
		if ( playing == false )// for all other screen,except main game
			// screen
			g.setClip( 0, 0, screenWidth, screenHeight );

		// Display the containing text lines
		for ( int item = firstItem; item < itemEnd; ++item ) {
			drawRow: {
				// Only display the text line within the display range
				if ( itemHeights != null && item < itemHeights.length &&
						menuLabels != null && item < menuLabels.length
						&& textOffY >= textStartY
						- BoardUtil.toPixels( pullOffset )
						- itemHeights[ item ]
						&& textOffY <= bottomY
						&& menuLabels[ item ] != null ) {

					String text = menuLabels[ item ];
					int height = itemHeights[ item ];

					// The position of the text line
					int lastNumX = textOffX;

					// Default setting of the each line
					int align = Graphics.VCENTER | Graphics.LEFT;

					int w = gap;

					int middleVerticalX = textX + ( footerX >> 1 );
					int middleVerticalY = textOffY + ( height >> 1 );

					if ( noMovesBoxShown ) {
						align = Graphics.VCENTER | Graphics.HCENTER;
						lastNumX = textOffX + ( footerX >> 1 );
					}

					if ( item == 0 ) {
						if ( inIntro ) {
							align = Graphics.VCENTER | Graphics.HCENTER;
							lastNumX = textOffX + ( footerX >> 1 );
						}
						if ( inCutscene ) {
							// The first row shows an image instead of text
							if ( iconImages != null
									&& iconImages[ 7 ] != null ) {
								g.drawImage( iconImages[ 7 ], middleVerticalX, middleVerticalY,
										Graphics.HCENTER | Graphics.VCENTER );
							}
							break drawRow;
						}
						if ( tipBoxShown ) {
							drawTileMarkers( g, middleVerticalX, middleVerticalY, w, true );
							break drawRow;
						}
					}

					// The second row may be drawn by the alarm instead
					if ( item != 1 || !drawStatusIcons( g, middleVerticalX, middleVerticalY, w ) ) {
						// A trailing "00000" is cut off and replaced by the gem icon and
						// lastNumber. For example, "Gems00000" draws "Gems", then the icon, then
						// the number.
						if ( text.endsWith( "00000" ) ) {
							// Text followed by the gem image and the amount
							String label = text.substring( 0, text.length() - 5 );

							fonts[ fontIndex ].drawString( g, label, lastNumX, textOffY
									+ ( height >> 1 ),
									Graphics.VCENTER | Graphics.LEFT );

							int numX = lastNumX + fonts[ fontIndex ].stringWidth( label );

							if ( iconImages != null
									&& iconImages[ 2 ] != null ) {
								g.drawImage( iconImages[ 2 ], numX, textOffY + ( height >> 1 ),
										Graphics.LEFT | Graphics.VCENTER );

								// Update current position for gem amount
								numX += iconImages[ 2 ].getWidth() + w;
							}

							fonts[ fontIndex ].drawString( g, lastNumber + "", numX, textOffY
									+ ( height >> 1 ),
									Graphics.VCENTER | Graphics.LEFT );
						}
						else if ( text.startsWith( "---" ) ) {
							drawTileMarkers( g, menuX + ( buttonWidth >> 1 ), textOffY + ( height >> 1 ), 0,
									false );
						}
						else {
							int tagWidth;

							if ( ( tagWidth = drawTagged( g, text, item, lastNumX, textOffY, false ) ) > 0 ) {
								// Keep the tagged text centered
								if ( noBombsBoxShown ) {
									// Parsed as (footerX - tagWidth) >> 1. The first call passes
									// false and its positive result is centred in the row, e.g.
									// footerX 200 and 120 give a shift of 40, before the second
									// call draws with true.
									lastNumX += footerX - tagWidth >> 1;
								}

								drawTagged( g, text, item, lastNumX, textOffY, true );
							}
							else {
								fonts[ fontIndex2 ].drawString( g, text, lastNumX, textOffY
										+ ( height >> 1 ), align );
							}
						}
					}
				}
			}

			// Update text drawing position for next text line
			if ( itemHeights != null && item < itemHeights.length )
				textOffY += itemHeights[ item ];
		}
	}

	/**
	 * Main menu loop
	 * @return The key that ended the loop
	 */
	private final int runTextBoxLoop() {
		// Holds the key seen on the last pass, taken before nextAction is cleared, and returned to
		// the caller.
		int action = 0;
		long frameRate = 33L;
		boolean running = true;
		nextAction = 0;

		update();

		while ( running ) {

			// Add a frame
			frameCounter++;
			checkCheatKeypad();
			advanceWave();
			bounceOffset();
			updateFloaters( 1, 3 );

			if ( noMovesBoxShown ) {
				decayCells();
				tickEffects();
				animateCells();
			}
			// The offset the page has been pulled up or down by
			if ( pullOffset != 0 ) {
				// Eases the pull back toward zero and snaps it to zero near the end, so it cannot
				// creep forever.
				pullOffset -= BoardUtil.divide( pullOffset, 2 );
				if ( pullOffset >= -BoardUtil.minStep && pullOffset <= BoardUtil.minStep ) {
					pullOffset = 0;
				}
			}

			cardOffsetY = cardTopY; // scroll bar filler y offset

			// Skipped when the range is empty, to avoid dividing by zero. Example: pixel scroll 50
			// in a 0..200 range on a 100-pixel track moves the filler down 25.
			if ( maxScroll - minScroll != 0 ) {
				// Calculate the offset of the scrollbar filler
				cardOffsetY += ( ( scrollPos >> 8 ) - minScroll ) * ( cardBottomY - cardTop )
						/ ( maxScroll - minScroll );
			}

			transition = BoardUtil.approach( transition, 2, 0 );
			BoardUtil.tick();
			action = nextAction;
			boolean next = false;
			switch ( nextAction ) {
			// With cheats on, KEY_POUND is ignored and the loop keeps running. Otherwise it falls
			// through and ends the loop like the other keys.
			case KEY_POUND:
				if ( cheatEnabled )
					break;
			case -7:
			case -6:
			case -5:
			case KEY_STAR:
			case KEY_NUM5:
				showButtonPress( nextAction );

				if ( !cheatEnabled || nextAction != 35 ) {
					// Remember which key closed the title screen
					if ( inTitle ) {
						// Leaving the title with any key other than -7 or KEY_POUND turns on inverted
						// controls.
						if ( nextAction != -7 && nextAction != 35 ) {
							invertControls = true;
						}
						else {
							invertControls = false;
						}
					}

					nextAction = 0;
					running = false;
				}
				break;

			// These keys only suppress this frame's free-slide step.
			case -4:
			case KEY_NUM6:
				next = true;
				break;

			case -3:
			case KEY_NUM4:
				next = true;
				break;

			case -2:
			case KEY_NUM8:
				lastMoveDir = 2;
				if ( playing ) {
					// Velocity is capped at 1280, five pixels per frame. Upward, the cap is
					// widened by scrollStep, e.g. -1536 when scrollStep is 256.
					scrollVel += 256;
					if ( scrollVel > 1280 ) {
						scrollVel = 1280;
					}
				}
				break;

			case -1:
			case KEY_NUM2:
				lastMoveDir = -2;
				if ( playing ) {
					scrollVel -= 256;
					if ( scrollVel < -1280 - scrollStep ) {
						scrollVel = -1280 - scrollStep;
					}
				}
				break;

			default:
				break;
			}
			// Action is handled
			actionDone = true;
			if ( actionCancel ) {
				nextAction = 0;
				actionCancel = false;
			}

			update();

			/* Movement */
			int upper = maxScroll;
			int lower = minScroll;
			int scrollDelta;
			int resetMax;
			int resetMin;
			// In free slide the list moves scrollStep per frame and jumps back to 0 when it passes
			// either bound. Otherwise it is clamped to the bounds.
			if ( freeSlide ) {
				scrollDelta = scrollStep;
				resetMax = 0;
				resetMin = 0;
			}
			else {
				scrollDelta = 0;
				resetMax = upper;
				resetMin = lower;
			}
			if ( next )
				scrollDelta = 0;
			scrollPos += scrollDelta + scrollVel;

			if ( scrollPos >> 8 > upper )
				scrollPos = resetMax << 8;
			if ( scrollPos >> 8 < lower )
				scrollPos = resetMin << 8;

			/* Slow the velocity down */
			if ( scrollVel != 0 ) {
				// Friction of 128 per frame. A single 256 press moves 256 + 128, which is 1.5
				// pixels, then stops.
				if ( scrollVel < 0 ) {
					scrollVel += 128;
				}
				else {
					scrollVel -= 128;
				}
			}

			// 33 ms per frame, about 30 frames per second.
			BoardUtil.sleep( frameRate );
		}
		// Return the current action
		return action;
	}

	/**
	 *  Display a scroll bar on the rightmost side of the screen
	 */
	public static void drawScrollBar( Graphics g, int x, int y, int barWidth,
			int barHeight, int fillerY, int fillerHeight, boolean animate ) {
		// The bar appears only in the main game and only once the slide-in transition has
		// finished.
		if ( playing == false )
			return;

		if ( transition != 0 )
			return;

		int shownHeight = barHeight;
		int step = 2;
		/* Cleared while the bar is still growing */
		int fullyGrown = 1;
		if ( animate ) {
			if ( maxY < barHeight ) {
				fullyGrown = 0;
				// While animate is set, the bar grows by a sixteenth of its height per call, e.g. 10
				// pixels per frame for barHeight 160. fullyGrown stays 0 for every call that began short of full,
				// so the top part waits.
				maxY += ( barHeight >> 4 );
				if ( maxY > barHeight )
					maxY = barHeight;
			}
			if ( maxY < barHeight )
				shownHeight = maxY;
		}

		// Set the clip to the height of the bar
		int dy = ( barHeight - shownHeight ) >> 1;
		int pullY = BoardUtil.toPixels( pullOffset );

		g.setClip( x, y + dy - pullY, barWidth, shownHeight );

		// Fill in the bar layer by layer
		g.setColor( 0x78B5E4 );
		int layerX = x + ( barWidth >> 1 ) - 1;
		// Each layer is 2 pixels wider and 2 pixels shorter, and layerX moves left by one, so the
		// layers stay centred and give rounded ends. Width 8 gives widths 2, 4, 6, 8 and heights
		// barHeight down to barHeight - 6.
		for ( int j = 0; j < barWidth >> 1; j++, layerX-- ) {
			g.fillRect( layerX, y - pullY + j, step, barHeight - ( j << 1 ) );
			step += 2;
		}

		// if the bar is full
		if ( fullyGrown != 0 ) {
			if ( gradientImage != null ) {
				g.drawImage( gradientImage, x + ( barWidth >> 1 ), fillerY - pullY,
						Graphics.TOP | Graphics.HCENTER );
			}
			else {
				g.setColor( 0xffffff );
				g.fillRect( x, fillerY - pullY + ( barWidth >> 1 ), barWidth, fillerHeight - barWidth );
			}
		}
		// Leaves the list clip in place for the rows drawn after it.
		g.setClip( textX, textStartY - pullY, footerX, viewHeight );
	}

	/**
	 * Sets the scroll range of the text list and scrolls to its start
	 */
	private static void initScrollBounds( boolean fullRange ) {
		// The full range runs from 0 to viewHeight + contentHeight. Otherwise it starts at
		// viewHeight and stops one font line short; with 100, 300 and 12 the range is 100..388.
		if ( fullRange ) {
			minScroll = 0;
			maxScroll = viewHeight + contentHeight;
		}
		else {
			minScroll = viewHeight;
			maxScroll = viewHeight + contentHeight - fonts[ fontIndex2 ].getHeight();
		}
		scrollPos = minScroll << 8;
	}

	/**
	 * Displays some background, buttons and arrows (in appropriate defined
	 * modes)
	 * @param g
	 */
	private void drawScene( Graphics g ) {
		if ( noMovesBoxShown == false && inCutscene == false && tipBoxShown == false
				&& inIntro == false && noBombsBoxShown == false ) {

			if ( hintBoxShown ) {
				render( g );

				// Slide in motion from the top of the screen
				drawFrameBorder( g, menuX, menuY + BoardUtil.toPixels( transition ),
						buttonWidth,
						buttonHeight );
			}
			else if ( inTitle ) {
				render( g );

				g.setClip( 0, 0, screenWidth, screenHeight );
				drawFrameBorder( g, menuX, menuY, buttonWidth, buttonHeight );
				drawButtons( g, 1, 2 );
			}
			else {
				// Clear background
				g.setClip( 0, 0, screenWidth, screenHeight );
				g.setColor( 0xE2C46A );
				g.fillRect( 0, 0, screenWidth, screenHeight );

				drawBackdrop( g, false );
				drawFloaters( g );

				// Title bar at the top of the screen
				int barFontIndex = findFontWithGlyphs( titleFontIndex );
				final int titleCenterX = screenWidth >> 1;
				// The bar is one and a half font lines tall, or headerHeight when a header image
				// exists.
				int titleBarHeight = fonts[ barFontIndex ].getHeight()
						+ ( fonts[ barFontIndex ].getHeight() >> 1 );
				if ( headerImages != null && headerImages[ 0 ] != null )
					titleBarHeight = headerHeight;
				final int titleBarCenterY = titleBarHeight >> 1;
				drawSelector( g, screenWidth >> 1, titleBarCenterY, screenWidth, titleBarHeight, true );
				fonts[ titleFontIndex ].drawString( g, menuLabels[ 0 ], titleCenterX, titleBarCenterY,
						Graphics.VCENTER | Graphics.HCENTER );
				drawButtons( g, -1, 0 );
			}

			// If the screen can be clicked
			if ( isTapIn( menuX, menuY, buttonWidth, buttonHeight ) ) {
				nextAction = -7;
			}

			// The dragging motion only works in the main screen
			if ( playing ) {
				if ( isPointerIn( menuX, menuY, buttonWidth, buttonHeight ) ) {
					// (pressY - pointerY) << 8 turns the drag into fixed point, e.g. 10 pixels
					// gives 2560. It is committed to scrollPos only on release.
					scrollAccel = pressY - pointerY << 8;
				}

				// Sets the final velocity from the drag
				if ( backPressed ) {
					scrollPos += scrollAccel;
					scrollAccel = 0;
				}
			}
			return;
		}

		// Detail menu drawn with the wobble offset
		g.setClip( 0, 0, screenWidth, screenHeight );
		drawFrameBorder( g, menuX, menuY - BoardUtil.toPixels( pullOffset ) + wobbleOffset,
				buttonWidth, buttonHeight );

		// The detail menu can be clicked everywhere
		if ( isTapIn( 0, 0, screenWidth, screenHeight ) ) {
			nextAction = KEY_NUM5;
			hasNewAction = true;
		}
	}

	/**
	 * Constructs the wobble offset in pixels used to offset the menu to create
	 * a wave effect
	 * @return The y-offset in pixels to display the main menu
	 */
	private static int computeWobble() {
		// There is no wobble outside dialogs, cutscenes, pause, intro and selection.
		if ( noMovesBoxShown == false && inCutscene == false
				&& tipBoxShown == false && inIntro == false
				&& noBombsBoxShown == false ) {
			return 0;
		}

		int wobbleDistance = fonts[ fontIndex2 ].getHeight() >> 1;
		int wobbleSpeed = BoardUtil.toFixed( screenHeight ) >> 10;

		if ( wobbleDistance < 2 )
			wobbleDistance = 2;

		wobble += wobbleDir > 0 ? wobbleSpeed : -wobbleSpeed;

		// Turn around at both ends
		if ( wobble > BoardUtil.toFixed( wobbleDistance ) || wobble < 0 ) {
			wobbleDir = -wobbleDir;
		}

		return BoardUtil.toPixels( wobble ) - ( wobbleDistance >> 1 );
	}

	private static int[][] loadLevelLayouts( String path, int maxRecords, int maxTriples ) {
		byte[] data = BoardUtil.resources.readBytes( path, -1 );
		int[][] result = new int[ maxRecords ][ maxTriples * 3 ];
		int index = 0;
		int count = 0;
		// Variant 5 stores the second value of each entry in two bytes
		boolean twoByteValues = false;
		if ( levelVariant == 5 ) {
			twoByteValues = true;
		}

		// Each record is a signed length byte counting values, followed by triples: a signed byte,
		// then a signed byte (or, in variant 5, a big-endian 16-bit value such as 0x01 0x2C giving
		// 300), then an unsigned byte. A length byte of 0x80 or more reads as negative and gives
		// an empty row.
		while ( index < data.length ) {
			byte len = data[ index++ ];
			for ( int j = 0; j < len; ) {
				result[ count ][ j++ ] = data[ index++ ];
				if ( twoByteValues == false ) {
					result[ count ][ j++ ] = data[ index++ ];
				}
				else {
					result[ count ][ j++ ] = ( short ) ( ( ( data[ index ] & 0xff ) << 8 ) + ( data[ index + 1 ] & 0xff ) );
					index += 2;
				}
				result[ count ][ j++ ] = ( data[ index++ ] & 0xff );
			}
			count++;
		}

		// Trims to the number of records read. Each row keeps its full width of maxTriples * 3.
		int[][] trimmed = new int[ count ][ maxTriples * 3 ];
		for ( int i = 0; i < count; i++ )
			System.arraycopy( result[ i ], 0, trimmed[ i ], 0,
					result[ i ].length );

		return trimmed;
	}

	private static void loadArrowImages() {
		arrowImages = new Image[ 2 ];
		String prefix = "arr";
		for ( int i = 0; i < 2; i++ ) {
			try {
				arrowImages[ i ] = BoardUtil.loadImage( prefix + i );
			}
			catch ( OutOfMemoryError e ) {
			}
		}
	}

	private static void loadBigFrames( boolean toWrap ) {
		// Index 0 is unused; frames are numbered from 1, and any that fail to load stay null.
		bigFrameImages = new Image[ bigFrameCount + 1 ];
		for ( int i = 1; i <= bigFrameCount; i++ ) {
			try {
				bigFrameImages[ i ] = BoardUtil.loadImage( "bf" + i );
			}
			catch ( Exception e ) {
			}
			if ( toWrap && bigFrameImages[ i ] != null ) {
				try {
					bigFrameImages[ i ] = wrapImage( bigFrameImages[ i ] );
				}
				catch ( OutOfMemoryError e ) {
				}
			}
		}
		// Find big frame image dimensions
		if ( bigFrameImages[ 1 ] != null ) {
			cellWidth = bigFrameImages[ 1 ].getWidth();
			cellHeight = bigFrameImages[ 1 ].getHeight();
		}
		else {
			switch ( levelVariant ) {
				case 0:
					cellWidth = 29;
					cellHeight = 29;
					break;
				default:
					cellWidth = 29;
					cellHeight = 29;
					break;
			}
		}

		// The corner length is a third of the cell, e.g. 29 / 3 gives 9.
		cornerLengthH = cellWidth / 3;
		cornerLengthV = cellHeight / 3;
	}

	/**
	 * Loads the level images and their second animation frames
	 */
	private static void loadLevelImages() {
		animFrames = new Image[ tileKindCount + 1 ][ 2 ];
		counterLimits = new int[ tileKindCount + 1 ];
		counterValues = new int[ tileKindCount + 1 ];
		for ( int i = 1; i <= tileKindCount; i++ ) {
			try {
				animFrames[ i ][ 0 ] = BoardUtil.loadImage( "b" + i );
			}
			catch ( Exception e ) {
			}
			if ( animFrames[ i ][ 0 ] != null ) {
				animFrames[ i ][ 0 ].getWidth();
				animFrames[ i ][ 0 ].getHeight();
			}

			// Number of animation steps for the level
			switch ( i ) {
				case 7:
				case 12:
					counterLimits[ i ] = 1;
					break;
				case 10:
					counterLimits[ i ] = 5;
					break;
				default:
					break;
			}

			// Only animated levels have a second image
			if ( counterLimits[ i ] > 0 ) {
				try {
					animFrames[ i ][ 1 ] = BoardUtil.loadImage( "b" + i + "a" );
				}
				catch ( OutOfMemoryError e ) {
				}
			}
		}
	}

	/**
	 * Extract the small frames
	 */
	private static void loadSmallFrames() {
		int framesPerRow = smallFrameCount;

		enemyFrames = new Image[ 2 ][ framesPerRow ];

		for ( int i = 0; i < enemyFrames.length; i++ ) {
			// Row 0 uses "bx" names and row 1 uses "by".
			String gifHeader = i == 0 ? "bx" : "by";
			for ( int j = 0; j < framesPerRow; j++ ) {
				try {
					try {
						enemyFrames[ i ][ j ] = BoardUtil.loadImage( gifHeader + j );
					}
					catch ( OutOfMemoryError e ) {
					}
				}
				catch ( Exception e ) {
				}
			}
		}
	}

	/**
	 * Extract the explosion bomb frames
	 */
	private static void loadBoxImages() {
		// Index 0 is unused; names run from "b1x" to "b6y".
		bombFrames = new Image[ 7 ][ 2 ];

		for ( int level = 1; level <= 6; level++ ) {
			for ( int type = 0; type < 2; type++ ) {
				String gifHeader = "b" + level;
				gifHeader += type == 0 ? "x" : "y";
				try {
					bombFrames[ level ][ type ] = BoardUtil.loadImage( gifHeader );
				}
				catch ( Exception e ) {
				}
			}
		}
	}

	private static void loadStarImages() {
		String gifHeader = "/star";
		heartImages = new Image[ 4 ];

		for ( int i = 0; i < 4; i++ ) {
			try {
				heartImages[ i ] = BoardUtil.loadImage( gifHeader + i );
			}
			catch ( OutOfMemoryError e ) {
				// Running out of memory drops the whole set rather than keeping it partly loaded.
				heartImages = null;
				return;
			}

			if ( heartImages[ i ] != null ) {
				if ( iconSpacing < heartImages[ i ].getWidth() )
					iconSpacing = heartImages[ i ].getWidth();
				if ( iconBaseY < heartImages[ i ].getHeight() )
					iconBaseY = heartImages[ i ].getHeight();
				// A quarter of the widest star, e.g. 5 for a width of 20.
				iconWidth2 = iconSpacing >> 2;
			}
		}
	}

	/**
	 * Extraction of menu images
	 */
	private static void loadMenuImage() {
		try {
			background = BoardUtil.loadImage( "m0" );
		}
		catch ( OutOfMemoryError e ) {
		}
	}

	/**
	 * Extract combo images
	 */
	private static void loadComboImages() {
		try {
			backgroundImage = BoardUtil.loadImage( "combo1" );
		}
		catch ( OutOfMemoryError e ) {
		}
		if ( backgroundImage != null ) {
			// The strip holds 13 glyphs side by side; 260 pixels gives 20 per glyph.
			charSpacing = backgroundImage.getWidth() / 13;
			charHeight = backgroundImage.getHeight();
		}
		try {
			comboImage = BoardUtil.loadImage( "combo" );
		}
		catch ( OutOfMemoryError e ) {
		}
	}

	/**
	 * Load the cufru chars
	 */
	private static void loadCufruImage() {
		try {
			cufruImage = BoardUtil.loadImage( "cufru" );
		}
		catch ( OutOfMemoryError e ) {
		}
		if ( cufruImage != null ) {
			// The strip holds 10 glyphs; 150 pixels gives 15 each.
			charWidth = cufruImage.getWidth() / 10;
			cufruHeight = cufruImage.getHeight();
		}
	}

	private static void loadCurImages() {
		curImages = new Image[ curCount ];
		for ( int i = 0; i < curImages.length; i++ ) {
			try {
				curImages[ i ] = BoardUtil.loadImage( "cur" + i );
			}
			catch ( OutOfMemoryError e ) {
			}
		}
	}

	private static void loadExpBigImages() {
		int amount;
		expBigImages = new Image[ 5 ][];
		for ( int stripeNum = 1; stripeNum <= 4; stripeNum++ ) {
			amount = 0;

			switch ( stripeNum ) {
				case 3:
					amount = 2;
					break;
				default:
					break;
			}
			// Only stripe 3 has frames, two of them.
			if ( amount > 0 )
				expBigImages[ 3 ] = new Image[ 2 ];
		}

		// Load the frames into the array
		for ( int frame = 1; frame < expBigImages.length; frame++ ) {
			if ( expBigImages[ frame ] == null )
				continue;
			for ( int id = 0; id < expBigImages[ frame ].length; id++ ) {
				try {
					switch ( frame ) {
						// Frames made of an image and its alpha part
						case 3:
							expBigImages[ frame ][ id ] = BoardUtil.loadImageWithAlpha( "/expbf"
									+ frame + "_" + id + ".png", "/expbf"
									+ frame + "_" + id + "_a.png" );
							break;
						default:
							expBigImages[ frame ][ id ] = BoardUtil.loadImage( "expbf"
									+ frame + "_" + id );
							break;
					}
				}
				catch ( OutOfMemoryError e ) {
					expBigImages = null;
					return;
				}
			}
		}
	}

	/**
	 * Loads the explosion frames of each level
	 */
	private static void loadExpImages() {
		int amount;
		explosionFrames = new Image[ tileKindCount + 1 ][];

		for ( int stripeNum = 1; stripeNum <= tileKindCount; stripeNum++ ) {
			amount = 0;

			// Levels 1 to 6 get 4 frames, 8, 9 and 11 get 2, 12 gets 5 and 13 gets 3. Other levels
			// have none and stay null.
			if ( stripeNum <= 6 ) {
				amount = 4;
			}
			else {
				switch ( stripeNum ) {
					case 8:
					case 9:
					case 11:
						amount = 2;
						break;
					case 12:
						amount = 5;
						break;
					case 13:
						amount = 3;
						break;
					default:
						break;
				}
			}

			if ( amount > 0 ) {
				explosionFrames[ stripeNum ] = new Image[ amount ];
			}
		}

		// Load the frames into the array
		for ( int frame = 1; frame < explosionFrames.length; frame++ ) {
			if ( explosionFrames[ frame ] == null )
				continue;
			for ( int id = 0; id < explosionFrames[ frame ].length; id++ ) {
				try {
					switch ( frame ) {
						// Frames made of an image and its alpha part
						case 8:
						case 9:
						case 11:
						case 13:
							explosionFrames[ frame ][ id ] = BoardUtil.loadImageWithAlpha( "/exp"
									+ frame + "_" + id + ".png", "/exp"
									+ frame + "_" + id + "_a.png" );
							break;
						default:
							explosionFrames[ frame ][ id ] = BoardUtil.loadImage( "exp"
									+ frame + "_" + id );
							break;
					}
				}
				catch ( OutOfMemoryError e ) {
					// Out of memory discards every explosion frame.
					explosionFrames = null;
					return;
				}
			}
		}
	}

	/**
	 * Background extraction
	 */
	private static void loadBackground() {
		if ( bestScore == 0 )
			return;
		int level;
		// The index is clamped below bestScore; with no score, no background is loaded.
		if ( ( level = findPageIndex() ) >= bestScore )
			level = bestScore - 1;

		String bgPath = BoardUtil.decode( columnCounts ) + level + ".jpg";

		try {
			try {
				levelBackground = BoardUtil.loadImage( bgPath );
			}
			catch ( Exception e2 ) {
			}
			if ( levelBackground != null ) {
				try {
					levelBackground = wrapImage( levelBackground );
				}
				catch ( OutOfMemoryError e ) {
				}
			}
		}
		catch ( OutOfMemoryError e ) {
		}
		// Scale the image to the screen size
		if ( levelBackground != null
				&& ( levelBackground.getWidth() != screenWidth || levelBackground.getHeight() != screenHeight ) ) {
			try {
				try {
					levelBackground = fitImage( levelBackground, screenWidth,
							screenHeight );
				}
				catch ( Exception e ) {
				}
			}
			catch ( OutOfMemoryError e ) {
			}
		}

		if ( levelBackground != null && backBufferWidth > 0 && backBufferHeight > 0 ) {
			try {
				try {
					backBuffer = Image.createImage( backBufferWidth,
							backBufferHeight );
				}
				catch ( Exception e ) {
				}
			}
			catch ( OutOfMemoryError e ) {
				// Without room for the back buffer, the background is dropped too.
				levelBackground = null;
			}

			renderBackBuffer();
		}
		// Without a background the big frames are loaded wrapped
		if ( levelBackground == null ) {
			backBuffer = null;

			loadBigFrames( true );
		}
	}
    public static boolean toggleFlag;
    public static boolean markFlag;
    public static boolean holdFlag;
    public static boolean lockFlag;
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
    public static int[][] extraTable;
    public static int cursorIndex;
    public static int cursorOffset;
    public static int scrollOffset;
    public static Image[] extraImages;
    // Group 2 (a level) loads frame sheet 6, after the negative entry; the wait box measures it.
    public static int[][] imageGroups = { {}, {}, {-1, 6}, {}, {}, {}, {} };
    public static int animationFrame;
    public static int[] rowValues;
    public static int[] columnValues;
    public static int timerValue;
    public static int tickCount;
    public static boolean soundFlag;
    public static boolean pauseFlag;
    public static boolean resumeFlag;
    public static boolean exitFlag;
    public static boolean repaintFlag;
    public static boolean skipLevelLoad;
    public static boolean showSelectionBar;
    public static boolean showTopGap;
    public static boolean featureOff;
    public static int elapsedValue;
    public static int comboCount;
    public static int backgroundHeight;
    public static int textOffset;
    public static int currentLevel;
    public static Image[] cellImages;
    public static boolean randomLevels;
    public static int[] randomLevelPool;
    public static Image[] bmImages;
    public static int bmMaxHeight;
    public static int bmMaxWidth;
    public static Image grassImage;
    public static long timeLeft;
    public static Image[] knImages;
    public static int knFrameHeight;
    public static int knWidth;
    public static int levelImageHeight;
    public static int levelImageWidth;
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
    public static int maxVisibleRows = 6;
    public static boolean useSuffix;
    public static Image[] mnnImages;
    public static Image f0Image;
    public static Image frameImage;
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
    // k0 (bombBadgeImage) has a frame for each bomb count, 1 to maxProgress.
    public static int bombBadgeFrameCount = 9;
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

    /**
     * Starts the level in continueIndex. An index at or past levelCount is clamped to the last
     * level and the all-cleared path runs instead of a load.
     */
    private final void resetLevel() {
        if (continueIndex >= levelCount) {
            continueIndex = levelCount - 1;
            quitToMainMenu();
            return;
        }
        if (randomLevels) {
            // The pool holds one-based level numbers, so the pick is turned into a zero-based
            // index. unlockedLevels is only raised on the non-random path.
            int pick = BoardUtil.randomRange(0, randomLevelPool.length - 1);
            continueIndex = randomLevelPool[pick] - 1;
        } else if (unlockedLevels <= continueIndex) {
            unlockedLevels = continueIndex + 1;
        }
        // All references from the previous level are dropped before any new image is loaded, so
        // they can be collected first.
        saveRecord((byte) 0);
        releaseResources();
        releaseImages();
        spriteCache = null;
        bmImages = null;
        backgroundImage = null;
        softKeyImage2 = null;
        softKeyImage = null;
        f0Image = null;
        mnnImages = null;
        puImages = null;
        // The total of 37 matches the advanceProgress calls that follow: 10 from this loop plus 27
        // single steps. Adding or removing a step means changing this total.
        showLoadingScreen(37);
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
        setupLevel(continueIndex);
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
        centerCursor();
        fillBoard();
        startBoardEntryAnimation();
        initSlideInBars();
        advanceProgress(1);
        loadBombBadgeImage();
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
        playMusicTrack(7 + BoardUtil.randomRange(0, 2));
        screenState = 2;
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
        columns = data[pos++];
        extraRows = data[pos++];
        // Only the first maxVisibleRows rows are copied into boardTiles; levelGrid always holds
        // every row.
        rows = extraRows > maxVisibleRows ? maxVisibleRows : extraRows;
        pos++;
        gameMode = data[pos++];
        // Two-byte fields are big-endian and unsigned, for example 0x01 0x2C gives 300.
        moveLimit = ((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff);
        pos += 2;
        countdown = ((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff);
        // Seconds become milliseconds plus 999, so 60 gives 60999 and whole seconds truncate to 60
        // until a full second has passed. A zero limit stays zero.
        countdown *= 1000;
        if (countdown > 0) {
            countdown += 999;
        }
        pos += 2;
        goalScore = ((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff);
        pos += 2;
        pos += 2;
        tileWeights = new int[14];
        // tileWeights[0] is never set; params are indexed 1 to 13.
        for (int param = 1; param <= 13; param++) {
            tileWeights[param] = data[pos++] & 0xff;
        }
        boardTiles = new int[rows][columns];
        levelGrid = new int[extraRows][columns];
        for (int row = 0; row < extraRows; row++) {
            for (int column = 0; column < columns; column++) {
                // Cells are copied as signed bytes, so stored values above 127 come out negative.
                levelGrid[row][column] = data[pos];
                if (row < rows) {
                    boardTiles[row][column] = data[pos];
                }
                pos++;
            }
        }
        elapsedTime = countdown;
        updateIndicatorFrame();
    }

    /**
     * All-or-nothing: running out of memory on any sprite drops the whole array.
     */
    private static void loadSpriteImages() {
        spriteImages = new Image[levelCount];
        int index = 0;
        while (index < levelCount) {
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
        iconImages = new Image[9];
        for (int index = 0; index < 9; index++) {
            try {
                iconImages[index] = BoardUtil.loadImage(new StringBuffer().append("pic_").append(index).toString());
            } catch (OutOfMemoryError e) {}
            if (iconImages[index] != null) {
                if (iconWidth < iconImages[index].getWidth()) {
                    iconWidth = iconImages[index].getWidth();
                }
                if (tileSize < iconImages[index].getHeight()) {
                    tileSize = iconImages[index].getHeight();
                }
                switch (index) {
                    case 0:
                    case 1:
                    case 7:
                        // This uses the running maximum at that point, not just the width of image
                        // 0, 1 or 7. At index 7 it is the widest of pic_0 to pic_7.
                        if (counterIconWidth < iconWidth) {
                            counterIconWidth = iconWidth;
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
        slotXs = new int[pages = getPageCount()][];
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
        if (slotGridHeight > screenHeight - softKeyHeight - tileSize) {
            gapY = (screenHeight - softKeyHeight - tileSize - slotHeight * 3) / 4;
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
            // getLevelsPerPage must be at least 9, since 9 slots are written on every page. All pages
            // get the same positions.
            int slots = getLevelsPerPage();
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
        try {
            starsImage = BoardUtil.loadImage("sel_stars");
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
                if (heartSpacing < selsImages[index].getWidth()) {
                    heartSpacing = selsImages[index].getWidth();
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

    private static void loadBombBadgeImage() {
        try {
            bombBadgeImage = BoardUtil.loadImage("k0");
        } catch (OutOfMemoryError e) {}
        if (bombBadgeImage != null) {
            // k0 is a horizontal strip of bombBadgeFrameCount frames. bombBadgeFrameCount must be nonzero.
            bombBadgeWidth = bombBadgeImage.getWidth() / bombBadgeFrameCount;
            bombBadgeHeight = bombBadgeImage.getHeight();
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
        if (spriteCache == null || firstPart) {
            spriteCache = new Image[20];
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
            if (chosen[i] < spriteCache.length) {
                // Entries that are already loaded are not loaded again.
                if (spriteCache[chosen[i]] == null) {
                    if (firstPart) {
                        reloadSprite(chosen[i]);
                    } else {
                        loadSprite(group, chosen[i]);
                    }
                }
                // Image 6 is passed through wrapImage on every call, even when it was already
                // loaded and processed before.
                if (chosen[i] == 6 && spriteCache[chosen[i]] != null) {
                    try {
                        spriteCache[chosen[i]] = wrapImage(spriteCache[chosen[i]]);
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
            entryFifth[entry] = data[pos++];
            entrySixth[entry] = data[pos++];
            entrySeventh[entry] = data[pos++];
        }
        // Needs at least 41 entries. For example, 30 gives a bonusStep of 10.
        bonusStep = entryThird[40] / 3;
    }

    /**
     * Every level starts with the base score multiplier, as every new swap does in selectCell.
     */
    private static void resetCombo() {
        comboMultiplier = 1;
        damageApplied = false;
    }
	public static boolean stateFlag1;
	public static boolean stateFlag2;
	public static boolean stateFlag3;
	public static byte stateByte;
	public static int goalCount;
	public static int lives;
	public static int[][] stateTable;
	public static final int[] resourceKey1 = {};
	public static final int[] resourceKey2 = {};
	public static String stateText;
	public static int stateValue1;
	public static int waveLength;
	public static int stateValue2;
	public static int flashDuration;
	public static int stateValue3;
	public static int stateValue4;
	public static int digitCount;
	public static int stateValue5;
	public static boolean stateFlag4;
	public static boolean stateFlag5;
	public static boolean stateFlag6;
	public static boolean stateFlag7;
	private static boolean loadFailed;
	public static boolean stateFlag8;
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
	public static boolean stateFlag17;
	public static boolean stateFlag18;
	public static boolean stateFlag19;
	public static boolean stateFlag20;
	public static boolean stateFlag21;
	public static boolean stateFlag22;
	public static boolean stateFlag23;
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
	public static Image[] stateImages;
	public static int touchStreak;
	public static int stateValue6;
	public static int selectionState;
	public static int timerBlinkTick;
	public static int spawnCountdown;
	public static int starAnimSize = 1;
	public static int cursorAnimTick;
	public static int floaterSize;
	public static int moveCount;
	public static int blinkTimer;
	public static int healthPercent;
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
	public static int starAnimCount = 8;
	public static int bubbleCount;
	public static int maxLabelWidth;
	public static boolean canBonus;
	public static byte prevState;
	public static Image[] timerImages = new Image[2];
	public static int timerFrame;
	public static int waveTick;
	public static int overlayIndex;
	public static String[][] figureStrings;
	public static long timerDeadline;
	public static int spriteBase;
	public static int spriteRate;
	public static Image[][] barImages;
	public static int healthValue;
	private static int initialHealth = 50;
	public static int pressY;

	private static void loadTbarImages() {
		barImages = new Image[tileBarCount][3];
		Image img = null;
		for (int index = 0; index < barImages.length; index++) {
			for (int frame = 0; frame < barImages[index].length; frame++) {
				try {
					// Name joins both indices: bar 1, frame 2 loads "tbar12".
					img = BoardUtil.loadImage(("tbar" + index + frame));
				} catch (OutOfMemoryError e) {
					continue;
				}
				barImages[index][frame] = img;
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
				for (int labelIndex = 0; labelIndex < labelTable[index].length; labelIndex++) {
					// fonts and fontIndex must be set before this runs.
					int labelWidth = fonts[fontIndex].stringWidth(labelTable[index][labelIndex]);
					if (labelWidth > maxWidth) {
						maxWidth = labelWidth;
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
				img = BoardUtil.loadImage(BoardUtil.decode(colorPalette) + index);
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
		if (initialFill) {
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
	private static void runStage(int stage) {
		switch (stage) {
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
			levelCount = getTotalLevelSlots();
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
			setSoundVolume(soundVolume);
		}
			break;
		case 9:
			loadArrowImages();
			break;
		// Stages 10 and above go to scanImageIndices.
		default:
			scanImageIndices(stage);
			break;
		}
	}

	/**
	 * 所有动画全部在这里.
	 */
	private final void updateFrame() {

		// While either flag is set nothing advances, frameTicks included.
		if (mainMenuActive || pauseMenuActive) {
			return;
		}
		frameTicks++;
		advanceWave();
		decayShake();
		if (gameOver) {
			showCompletion();
			updateRotation();
			updateStarAnimation();
			return;
		}

		decayCells();
		updateCellLevels();
		animateCells();
		if (initialFill)
			return;
		drainScore();
		advanceBlink();
		sortDrawOrder();
		// True from showNoMovesBox ends the frame before any later step.
		if (showNoMovesBox()) {
			return;
		}
		tickFlash();
		countActive();
		showLevelGoalBox();
		updateVibration();
		cycleBlink();
		updateCursorFrame();
		checkNoMovesLeft();
		updateParticles();
		tickCooldown();
		updateBonusBars();
		checkLevelEnd();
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
		int decayStep = BoardUtil.toFixed(cellWidth) / cellStride;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				int cellIndex = boardSprites[row][column];
				// Slot 6 is a delay: while it counts down the cell gets no other handling this
				// frame and still counts as a change.
				if (cellData[cellIndex][6] > 0) {
					anyCellChanged = true;
					cellData[cellIndex][6] -= 1;
					continue;
				}
				// 落到底部的类型9单元格被清除
				if (cellData[cellIndex][0] == 9 && ((row == rows - 1) || (boardTiles[row + 1][column] == 0))) {
					// Called before the cell is zeroed so it still sees the cell's old values.
					refreshRows(cellData[cellIndex]);
					for (int i = 0; i < cellData[cellIndex].length; i++) {
						cellData[cellIndex][i] = 0;
					}
				}
				if (cellData[cellIndex][3] != 0) {
					anyCellChanged = true;
					if (cellData[cellIndex][3] > 0) {
						cellData[cellIndex][3] -= decayStep;
						cellData[cellIndex][3] = cellData[cellIndex][3] > 0 ? cellData[cellIndex][3] : 0;
					} else {
						cellData[cellIndex][3] += decayStep;
						cellData[cellIndex][3] = cellData[cellIndex][3] < 0 ? cellData[cellIndex][3] : 0;
					}
				}
				if (cellData[cellIndex][4] == 0)
					continue;
				anyCellChanged = true;
				if (cellData[cellIndex][4] > 0) {
					cellData[cellIndex][4] -= decayStep;
					cellData[cellIndex][4] = cellData[cellIndex][4] > 0 ? cellData[cellIndex][4] : 0;
				} else {
					cellData[cellIndex][4] += decayStep;
					cellData[cellIndex][4] = cellData[cellIndex][4] < 0 ? cellData[cellIndex][4] : 0;
				}
			}
		}
		decayBeams(decayStep);
		// neighborOffsets holds column and row of the first swapped cell, then of the second. If
		// neither line through the two cells forms a match, the pair is swapped back and the move
		// is not counted.
		if (isSwapPending() && !activateBonus()) {
			boolean goodMove = true;
			if (!processLine(neighborOffsets[0], neighborOffsets[1], false)
					&& !processLine(neighborOffsets[2], neighborOffsets[3], false))
				goodMove = false;
			if (goodMove) {
				elapsedBase += 1;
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
		// initialFill is cleared only once no cell, beam or swap moved this frame; until then
		// updateFrame stops after animateCells, so input and the rest of the frame wait for the
		// board to settle.
		if (!anyCellChanged) {
			initialFill = false;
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

	private static void decayBeams(int decayStep) {
		if (actorTable == null)
			return;
		for (int currId = 0; currId < actorTable.length; currId++) {
			// Slot 0 > 0 marks a live beam; once its offset is 0 the beam is cleared on the
			// following frame.
			if (actorTable[currId][0] > 0) {
				if (actorTable[currId][4] != 0) {
					anyCellChanged = true;
					if (actorTable[currId][4] > 0) {
						actorTable[currId][4] -= decayStep;
						actorTable[currId][4] = actorTable[currId][4] > 0 ? actorTable[currId][4] : 0;
					} else {
						actorTable[currId][4] += decayStep;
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
				overlayIndex = ((waveLength - 1) << 1) - overlayIndex;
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
	private final void checkNoMovesLeft() {
		if (noMovesBoxShown)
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
		noMovesBoxShown = true;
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
				// addBomb runs once per bubble, because slot 4 is cleared here.
				if ((cellTable[currId][2] == 0) && (cellTable[currId][3] == 0)) {
					cellTable[currId][4] = 0;
					addBomb();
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
		cursorPixelX = boardX + cursorX * cellWidth;
		cursorY = boardY + cursorRow * cellHeight;
	}

	private static void updateFloaters(int minCount, int density) {
		if (dialogImages == null)
			return;
		boolean justCreated = false;
		if (dialogTiles == null) {
			// Count scales with screen area against 240x320: density 20 gives 20 there and 5 on
			// 480x640, raised to minCount. Only set on the first call.
			floaterCount = density * 240 * 320 / (screenWidth * screenHeight);
			if (floaterCount < minCount) {
				floaterCount = minCount;
			}

			dialogTiles = new int[floaterCount][5];
			justCreated = true;
		}

		for (int currId = 0; currId < floaterCount; currId++) {
			int[] floater = dialogTiles[currId];
			if (justCreated) {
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
			if (levelScore >= hintCost)
				return;
		} else {
			if (gameOver)
				return;
			if (anyCellChanged)
				return;// 检测是否动起来
			if (finishedFlag)
				return;
			if (levelScore < hintCost) {
				return;
			}
			finishedFlag = true;
		}
		hintBoxShown = true;
		idleSince = 0L;
		// screenState is forced to 10 around runTextBoxLoop and put back afterwards, so the caller's
		// state survives the box.
		byte savedState = screenState;
		screenState = 10;
		int boxSize = screenWidth < screenHeight ? screenWidth : screenHeight;
		// Shift binds looser than minus, so this is (screenWidth - boxSize) / 2: on 320x240 the
		// box is 240 wide and starts at x 40; on 240x320 it starts at 0.
		int boxX = screenWidth - boxSize >> 1;
		int boxHeight = backBufferHeight - cellHeight;
		int boxY = boardY + (backBufferHeight - boxHeight >> 1);
		String text;
		if (isFailed)
			text = labelTable[13][6] + " " + levelScore + labelTable[13][1] + "\r\n" + labelTable[13][0] + hintCost
					+ labelTable[13][1];
		else
			text = labelTable[13][2] + "\r\n" + labelTable[13][3]
					+ (isTouchMode ? labelTable[13][5] : labelTable[13][4]);
		layoutText(text, boxX, boxY, boxSize, boxHeight, true, true, true, 256, false, true);
		runTextBoxLoop();
		releaseTexts();
		hintBoxShown = false;
		screenState = savedState;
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
				limitIconIndex = 0;
				return;
			}
			if (BoardUtil.abs((int) (elapsedTime - lastTimerMillis)) > 1000) {
				lastTimerMillis = elapsedTime;
				playSoundIfOn(1);
			}
			timerBlinkTick++;
			if (timerBlinkTick >= 4) {
				timerBlinkTick = 0;
				limitIconIndex = limitIconIndex == 0 ? 1 : 0;
			}
		} else if (moveLimit > 0) {
			limitIconIndex = 7;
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
			if (bonusBarTarget <= 0) {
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
		int newPercent = healthValue * 100 / healthMax;
		if (newPercent <= 20) {
			// The flash starts only when the percent crosses the threshold from above: 45 then 38
			// starts it, 38 then 35 does not.
			if (healthPercent > 20) {
				healthFlashValue = flashDuration;
			}
			healthLevel = 3;
		} else if (newPercent <= 40) {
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
		healthPercent = newPercent;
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
		// The board's scroll offset shrinks by the short screen side / 32, at least 1: 240 gives 7.
		if (overlayOffset > 0) {
			overlayOffset -= factor;
			if (overlayOffset < 0) {
				overlayOffset = 0;
			}
		}
	}

	private final void showLevelGoalBox() {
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
		inIntro = true;
		idleSince = 0L;
		byte savedState = screenState;
		screenState = 10;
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
			text = text + targetStrings[6][0] + " " + goalScore + " " + targetStrings[6][1];
			break;
		case 6:
			text = text + targetStrings[4][0] + " " + targetCount + " " + targetStrings[4][1];
			break;
		default:
			break;
		}
		String fullText = text + " ";
		if (moveLimit > 0)
			fullText = fullText + targetStrings[1][0] + " " + moveLimit + " " + targetStrings[1][1];
		else if (countdown > 0)
			fullText = fullText + targetStrings[2][0] + " " + formatTime(countdown) + " "
					+ (targetStrings[2][1]);
		layoutText(fullText, boxX, boxY, boxSize, boxHeight, true, true, true, 256, false, true);
		runTextBoxLoop();
		releaseTexts();
		inIntro = false;
		screenState = savedState;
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
			startRandomSparkle();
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
		if ((pauseMenuActive) || (showDialog) || (gameOver) || (hintBoxShown) || (tipBoxShown) || (inIntro)) {
			return;
		}

		int prevCursorX = 0;
		int prevCursorRow = 0;
		int posY = boardY;
		for (int row = 0; row < rows; row++) {
			int posX = boardX;
			for (int column = 0; column < columns; column++) {
				if (boardTiles[row][column] != 0) {
					// Every occupied tile is tested, so the last one that matches the drag sets
					// the cursor.
					if (isPressedIn(posX, posY, cellWidth, cellHeight)) {
						prevCursorX = cursorX;
						prevCursorRow = cursorRow;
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
				if ((prevCursorX - 1 == cursorX) && (prevCursorRow == cursorRow)) {
					nextAction = -4;
				}
				if ((prevCursorX + 1 == cursorX) && (prevCursorRow == cursorRow)) {
					nextAction = -3;
				}
				if ((prevCursorX == cursorX) && (prevCursorRow - 1 == cursorRow)) {
					nextAction = -2;
				}
				if ((prevCursorX == cursorX) && (prevCursorRow + 1 == cursorRow)) {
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
    public static int activeCount;
    public static int selectedRow;
    public static int panelY;
    public static int panelStyle;
    public static int animSubTick;
    public static boolean menuPending;
    public static boolean pulseDone;
    public static boolean isSliding;
    public static boolean isShowing;
    public static boolean dirty;
    public static boolean completionShown;
    public static boolean dimmed;
    public static boolean clearScreenOnce;
    public static boolean gameOverFlag;
    public static boolean hasLoseFlag;
    public static int blinkCount;
    public static int blinkTick2;
    public static int bounceDir;
    public static int animLimitA;
    public static int animLimitB;
    public static int scrollDelta;
    public static Image logoImage;
    public static int rotateLimit;
    public static int shakeX;
    public static int shakeY;
    public static int animLimitC;
    public static int animLimitD;
    public static int arrowOffsetA;
    public static int arrowOffsetB;
    public static int dialogBottom;
    public static byte dialogScroll;
    public static int dialogLimit;
    public static byte dialogVisibleRows;
    public static int dialogSpacing;
    public static int dialogLineHeight;
    public static int dialogWidth;
    public static int dialogHalfWidth;
    public static int dialogX;
    public static int dialogTop;
    public static int dialogBaseTop;

    /**
     * Drains score by an eighth of cellHeight per call, clamped at 0. With cellHeight 40 that is 5
     * per call. isBlocked is cleared only on the first call that finds the score already at zero.
     */
    private static void drainScore() {
        if (GameScreen.score > 0) {
            GameScreen.score -= GameScreen.cellHeight >> 3;
            if (GameScreen.score < 0) {
                GameScreen.score = 0;
            }
            GameScreen.dirty = true;
            return;
        }
        GameScreen.isBlocked = false;
    }

    /**
     * Two independent cyclic offsets. arrowOffsetA steps once every animLimitC calls and wraps at
     * animLimitA, and likewise B with D. With C = 3 and A = 4, a full cycle takes 12 calls.
     */
    private static void advanceAnimations() {
        GameScreen.animTick++;
        if (GameScreen.animTick >= GameScreen.animLimitC) {
            GameScreen.animTick = 0;
            GameScreen.arrowOffsetA++;
            if (GameScreen.arrowOffsetA >= GameScreen.animLimitA) {
                GameScreen.arrowOffsetA = 0;
            }
        }
        GameScreen.animSubTick++;
        if (GameScreen.animSubTick >= GameScreen.animLimitD) {
            GameScreen.animSubTick = 0;
            GameScreen.arrowOffsetB++;
            if (GameScreen.arrowOffsetB >= GameScreen.animLimitB) {
                GameScreen.arrowOffsetB = 0;
            }
        }
    }

    private static void tickEffects() {
        if (GameScreen.effects == null) {
            return;
        }
        // Each effect row is read at the columns named by fxValueField, fxTimerField and
        // fxComboField. A nonzero active column marks a live effect, whose timer counts down once
        // per call.
        for (int i = GameScreen.effects.length - 1; i >= 0; i--) {
            if (GameScreen.effects[i][GameScreen.fxValueField] != 0) {
                GameScreen.effects[i][GameScreen.fxTimerField]--;
                if (GameScreen.effects[i][GameScreen.fxTimerField] <= 0) {
                    // Effects with more than one frame restart while the background is loaded.
                    if (GameScreen.effects[i][GameScreen.fxComboField] > 1 && GameScreen.comboImage != null) {
                        // The frame field is zeroed here, so the next expiry of this effect takes
                        // the else branch and deactivates it.
                        GameScreen.effects[i][GameScreen.fxComboField] = 0;
                        GameScreen.effects[i][GameScreen.fxTimerField] = GameScreen.effectType;
                    } else {
                        GameScreen.effects[i][GameScreen.fxTimerField] = 0;
                        GameScreen.effects[i][GameScreen.fxValueField] = 0;
                    }
                }
            }
        }
    }

    /**
     * bounceX steps by bounceDir and reverses once its size reaches bounceLimit. It can pass the
     * limit by less than one step: with step 3 and limit 10 it goes 3, 6, 9, 12 before turning.
     */
    private static void bounceOffset() {
        if (bounceActive || screenState == 10) {
            GameScreen.bounceX += GameScreen.bounceDir;
            if (BoardUtil.abs(GameScreen.bounceX) >= GameScreen.bounceLimit) {
                GameScreen.bounceDir = -GameScreen.bounceDir;
            }
        }
    }

    private static void tickCooldown() {
        if (GameScreen.animFrame > 0) {
            GameScreen.animFrame = GameScreen.animFrame - 1;
        }
    }

    private static void updateSwing() {
        if (GameScreen.shakeX == 0 && GameScreen.shakeY == 0) {
            if (GameScreen.logoImage != null) {
                GameScreen.cursorDir = BoardUtil.cycle(GameScreen.cursorDir, 2, 0);
            }
            return;
        }
    }

    /**
     * Shows the head of messageQueue, with exitCode used as the queue length, and is skipped while
     * the board is busy, changing or over. For example, a queue of [4,7,2] with count 3 shows 4
     * and leaves [7,2] with count 2.
     */
    private final void showNextMessage() {
        if (GameScreen.gameOver) {
            return;
        }
        if (GameScreen.anyCellChanged) {
            return;
        }
        if (GameScreen.busy) {
            return;
        }
        if (GameScreen.exitCode <= 0) {
            return;
        }
        // Take the first queued message and shift the rest forward.
        GameScreen.messageIndex = GameScreen.messageQueue[0];
        GameScreen.exitCode--;
        for (int i = 0; i < GameScreen.exitCode; i++) {
            GameScreen.messageQueue[i] = GameScreen.messageQueue[i + 1];
        }
        GameScreen.tipBoxShown = true;
        // A zero idleSince makes the next updateElapsed charge no time, so the clock restarts
        // after the message.
        GameScreen.idleSince = 0L;
        byte previousPhase = GameScreen.screenState;
        GameScreen.screenState = 10;
        // A square-ish panel as wide as the shorter screen side, centred on both axes, with height
        // centerY.
        int width = GameScreen.screenWidth < GameScreen.screenHeight ? GameScreen.screenWidth : GameScreen.screenHeight;
        int x = GameScreen.screenWidth - width >> 1;
        int height = GameScreen.centerY;
        int y = GameScreen.screenHeight - height >> 1;
        String text = GameScreen.figureStrings[GameScreen.messageIndex][0];
        if (GameScreen.figureStrings[GameScreen.messageIndex].length > 1) {
            text = text + "\r\n" + "---" + "\r\n" + GameScreen.figureStrings[GameScreen.messageIndex][1];
        }
        layoutText(text, x, y, width, height, true, true, true, 256, false, true);
        runTextBoxLoop();
        GameScreen.releaseTexts();
        GameScreen.tipBoxShown = false;
        GameScreen.screenState = previousPhase;
        // Message 4 sets the blink counter to four blink periods, e.g. period 5 gives 20.
        if (GameScreen.messageIndex == 4) {
            GameScreen.blinkCounter = GameScreen.blinkPeriod << 2;
        }
    }

    /**
     * Shown once per noMovesBoxShown flag. A third of the screen high, centred, and followed by a
     * restart, with the phase set to 2 rather than restored.
     */
    private final boolean showNoMovesBox() {
        if (!GameScreen.noMovesBoxShown) {
            return false;
        }
        GameScreen.idleSince = 0L;
        GameScreen.bonusBarState = 1;
        GameScreen.screenState = 10;
        int width = GameScreen.screenWidth < GameScreen.screenHeight ? GameScreen.screenWidth : GameScreen.screenHeight;
        int x = GameScreen.screenWidth - width >> 1;
        int height = GameScreen.screenHeight / 3;
        int y = GameScreen.screenHeight - height >> 1;
        layoutText(GameScreen.labelTable[6][0], x, y, width, height, true, true, true, 128, false, true);
        runTextBoxLoop();
        GameScreen.releaseTexts();
        GameScreen.screenState = 2;
        GameScreen.bonusBarState = -1;
        restartGame();
        GameScreen.noMovesBoxShown = false;
        return true;
    }

    /**
     * Only positive values decay, and a value below BoardUtil.minStep snaps to zero instead of
     * shrinking forever.
     */
    private static void decayOffset() {
        if (GameScreen.focusCol > 0) {
            GameScreen.focusCol -= BoardUtil.divide(GameScreen.focusCol, 2);
            if (GameScreen.focusCol < BoardUtil.minStep && -GameScreen.focusCol > -BoardUtil.minStep) {
                GameScreen.focusCol = 0;
            }
        }
    }

    /**
     * The timer counts down to -1 and is then reloaded from BoardUtil.randomRange(20, 60).
     */
    private static void resetSpawnTimer() {
        GameScreen.spawnTimer = GameScreen.spawnTimer - 1;
        if (GameScreen.spawnTimer < 0) {
            GameScreen.spawnTimer = BoardUtil.randomRange(20, 60);
        }
    }

    /**
     * blinkCount advances every second call.
     */
    private static void advanceBlink() {
        GameScreen.blinkTick2 = GameScreen.blinkTick2 + 1;
        if (GameScreen.blinkTick2 >= 2) {
            GameScreen.blinkTick2 = 0;
            GameScreen.blinkCount = GameScreen.blinkCount + 1;
        }
    }

    /**
     * Counts live slots and ages each one through slot[4]. A slot is cleared once its age exceeds
     * both slot[5] and slot[6], and it is still counted on that call. slotData needs at least
     * boardCells rows of at least 7 entries.
     */
    private static void countActive() {
        GameScreen.activeCount = 0;
        if (GameScreen.slotData == null) {
            return;
        }
        for (int i = 0; i < GameScreen.boardCells; i++) {
            int[] slot = GameScreen.slotData[i];
            if (slot[0] != 0) {
                GameScreen.activeCount = GameScreen.activeCount + 1;
                slot[4]++;
                if (slot[4] > slot[5] && slot[4] > slot[6]) {
                    slot[0] = 0;
                }
            }
        }
    }

    /**
     * Advances angleIndex and counts half turns, either by wrapping past 360 or by crossing 180.
     * At most one is counted per call. It returns true when no rotation runs (span 0) or once
     * rotateSteps reaches rotateLimit, which also clears the span and the highlight.
     */
    private static boolean updateRotation() {
        if (GameScreen.rotateSpan == 0) {
            return true;
        }
        boolean halfTurn = false;
        updateShakeOffset();
        int previousAngle = GameScreen.angleIndex;
        GameScreen.angleIndex += GameScreen.rotateSpeed;
        while (GameScreen.angleIndex >= 360) {
            GameScreen.angleIndex -= 360;
            halfTurn = true;
        }
        if (previousAngle <= 180 && GameScreen.angleIndex > 180) {
            halfTurn = true;
        }
        // The first counted half turn sets the span to a sixteenth of the shorter screen side, at
        // least 1, and each later one halves it. On 240x320 the span goes 15, 7, 3, 1, 0. Once it
        // reaches 0, the next call returns true at the top.
        if (halfTurn) {
            if (GameScreen.rotateSteps == 0) {
                int size = GameScreen.screenWidth < GameScreen.screenHeight ? GameScreen.screenWidth : GameScreen.screenHeight;
                GameScreen.rotateSpan = size >> 4;
                if (GameScreen.rotateSpan < 1) {
                    GameScreen.rotateSpan = 1;
                }
            } else {
                GameScreen.rotateSpan = GameScreen.rotateSpan >> 1;
            }
            GameScreen.rotateSteps = GameScreen.rotateSteps + 1;
        }
        if (GameScreen.rotateSteps >= GameScreen.rotateLimit) {
            GameScreen.rotateSpan = 0;
            GameScreen.highlightX = 0;
            GameScreen.highlightY = 0;
        }
        return GameScreen.rotateSteps >= GameScreen.rotateLimit;
    }

    /**
     * Runs only while no highlight is set. Positive iconStates entries are delays counted down.
     * Otherwise the icon index steps, and after the last icon it is set to a negative random
     * value, which then counts up as a pause before index 0. iconStates and starAnimSteps need
     * hintCount entries.
     */
    private static void updateStarAnimation() {
        if (GameScreen.highlightX == 0 && GameScreen.highlightY == 0) {
            for (int i = 0; i < GameScreen.hintCount; i++) {
                if (GameScreen.iconStates[i] > 0) {
                    GameScreen.iconStates[i]--;
                } else {
                    GameScreen.starAnimSteps[i]++;
                    if (GameScreen.starAnimSteps[i] >= GameScreen.iconTable.length) {
                        GameScreen.starAnimSteps[i] = -BoardUtil.randomRange(20, 50);
                    }
                }
            }
            return;
        }
    }

    /**
     * The reset happens only on the call where changeCount goes from 1 to 0.
     */
    private static void tickFlash() {
        if (GameScreen.changeCount > 0) {
            GameScreen.changeCount = GameScreen.changeCount - 1;
            if (GameScreen.changeCount == 0) {
                GameScreen.cursorMode = 0;
                GameScreen.comboCount = 0;
            }
        }
    }

    /**
     * Rebuilds drawIndex as the identity order and then moves every cell with a nonzero
     * cellData[cell][7] to the end, so animating cells are drawn last. Every value in boardSprites
     * must be a valid index into both cellData and drawIndex.
     */
    private static void sortDrawOrder() {
        int length = GameScreen.drawIndex.length;
        for (int i = 0; i < length; i++) {
            GameScreen.drawIndex[i] = i;
        }
        // Cells that are animating are moved towards the end so they are drawn last.
        for (int row = 0; row < GameScreen.rows; row++) {
            for (int col = 0; col < GameScreen.columns; col++) {
                int cell = GameScreen.boardSprites[row][col];
                if (GameScreen.cellData[cell][7] != 0) {
                    // After a swap, the cell sits at i + 1, which the next iteration checks again,
                    // so one pass carries it to the last slot. Animating cells keep the row-major
                    // scan order: with [0,1,2,3] and cells 1 then 3 animating, the result is
                    // [0,2,1,3].
                    for (int i = 0; i < length - 1; i++) {
                        if (GameScreen.drawIndex[i] == cell) {
                            int swap = GameScreen.drawIndex[i + 1];
                            GameScreen.drawIndex[i + 1] = GameScreen.drawIndex[i];
                            GameScreen.drawIndex[i] = swap;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs once per hintBoxShown: a full-width panel anchored to the bottom edge, with height
     * centerY. Afterwards it releases the overlay and marks the game finished.
     */
    private final void showCompletion() {
        if (!GameScreen.hintBoxShown) {
            return;
        }
        GameScreen.bonusBarState = 1;
        GameScreen.screenState = 10;
        GameScreen.completionShown = true;
        int height = GameScreen.centerY;
        int width = GameScreen.screenWidth;
        int x = GameScreen.screenWidth - width >> 1;
        int y = GameScreen.screenHeight - height;
        layoutText(BoardUtil.randomElement(GameScreen.randomPool), x, y, width, height, true, true, true, 128, true, true);
        runTextBoxLoop();
        GameScreen.releaseTexts();
        GameScreen.overlayImage = null;
        GameScreen.screenState = 2;
        GameScreen.bonusBarState = -1;
        GameScreen.gameFinished = true;
        GameScreen.hintBoxShown = false;
    }

    private final void checkLevelEnd() {
        if (GameScreen.gameOver) {
            return;
        }
        // Input waits for cell animations, except when animateCells has flagged pulseDone for a
        // pending menu.
        if (GameScreen.busy && !GameScreen.pulseDone) {
            return;
        }
        if (GameScreen.menuPending) {
            showLevelResult();
        }
        if (GameScreen.anyCellChanged) {
            return;
        }
        // At game end the menu is raised once (menuPending blocks re-entry). Otherwise the next
        // stage is started and the level reset.
        if (!GameScreen.menuPending && isGameOver()) {
            if (GameScreen.levelWon) {
                GameScreen.menuPending = true;
                GameScreen.settleAll();
                return;
            }
            playLoseSound();
            resetLevel();
        }
    }

    /**
     * Counts elapsedTime down by real milliseconds, clamped at 0. The first call after idleSince
     * is reset charges nothing. With idleSince 1000, now 1033 and elapsedTime 5000, the result is
     * 4967 and idleSince becomes 1033.
     */
    private static void updateElapsed() {
        if (GameScreen.gameOver) {
            return;
        }
        long delta;
        if (GameScreen.idleSince == 0L) {
            delta = 0L;
            GameScreen.idleSince = System.currentTimeMillis();
        } else {
            long now = System.currentTimeMillis();
            delta = now - GameScreen.idleSince;
            GameScreen.idleSince = GameScreen.idleSince + delta;
        }
        GameScreen.elapsedTime = GameScreen.elapsedTime - delta;
        if (GameScreen.elapsedTime < 0L) {
            GameScreen.elapsedTime = 0L;
        }
    }

    /**
     * Scales the remaining time or moveLimit to the health bar. A positive countdown takes precedence
     * over moveLimit. The long arithmetic keeps remaining * healthMax from overflowing int. With
     * countdown 60000, elapsedTime 15000 and healthMax 100, the bar shows 25.
     */
    private static void updateProgress() {
        long remaining = 0L;
        long total = 0L;
        if (GameScreen.countdown > 0) {
            remaining = GameScreen.elapsedTime;
            total = GameScreen.countdown;
        } else if (GameScreen.moveLimit > 0) {
            remaining = GameScreen.moveLimit - GameScreen.elapsedBase;
            total = GameScreen.moveLimit;
        }
        GameScreen.healthCurrent = (int)(remaining * GameScreen.healthMax / total);
    }

    /**
     * Two independent per-cell animations: data[7..9] for explosionFrames and data[15..17] for
     * expBigImages. Each frame number starts at 1 and advances every second call, because data[8]
     * or data[16] alternates 0 and 1. An animation ends after frame "length", so each frame is
     * shown for two calls. A missing frame set ends it at the first advance. busy is true while
     * any cell animates.
     */
    private static void animateCells() {
        GameScreen.busy = false;
        GameScreen.pulseDone = false;
        int framesLeft = 0;
        for (int row = 0; row < GameScreen.rows; row++) {
            for (int col = 0; col < GameScreen.columns; col++) {
                int cell = GameScreen.boardSprites[row][col];
                int[] data = GameScreen.cellData[cell];
                if (data[7] > 0) {
                    GameScreen.busy = true;
                    // framesLeft is the largest number of frames still to show, measured before
                    // this call's advance. With 4 frames and data[7] at 4 it is 4 - 3 = 1.
                    if (GameScreen.explosionFrames != null && GameScreen.explosionFrames[data[9]] != null && framesLeft < GameScreen.explosionFrames[data[9]].length - (data[7] - 1)) {
                        framesLeft = GameScreen.explosionFrames[data[9]].length - (data[7] - 1);
                    }
                    if (data[8] < 1) {
                        data[8]++;
                    } else {
                        data[8] = 0;
                        data[7]++;
                        if (GameScreen.explosionFrames == null || GameScreen.explosionFrames[data[9]] == null || data[7] >= GameScreen.explosionFrames[data[9]].length + 1) {
                            data[7] = 0;
                            data[13] = 0;
                        }
                    }
                }
                if (data[15] > 0) {
                    GameScreen.busy = true;
                    if (data[16] < 1) {
                        data[16]++;
                    } else {
                        data[16] = 0;
                        data[15]++;
                        if (GameScreen.expBigImages == null || GameScreen.expBigImages[data[17]] == null || data[15] >= GameScreen.expBigImages[data[17]].length + 1) {
                            data[15] = 0;
                        }
                    }
                }
            }
        }
        // pulseDone lets checkLevelEnd proceed while busy once a pending menu has no frames left to
        // show. With no explosionFrames at all, framesLeft stays 0 and this is set at once.
        if (GameScreen.menuPending && framesLeft <= 0) {
            GameScreen.pulseDone = true;
        }
    }

    /**
     * Rows of data are menus. From the way they are read: [0] is the entry type, [2] the item
     * count, [3] the remembered selection, and [4 + i] the target of item i. Row 0 must exist
     * because the initial selection is read from it. The modal flag is stored in dialogModal, which
     * makes back return -1 and changes the painted buttons.
     */
    private static void startDialog(byte[][] data, String[] labels, int x, int top, int width, int limit, int lineHeight, int spacing, boolean modal) {
        GameScreen.resetFrameFlags();
        GameScreen.nextAction = 0;
        GameScreen.dialogData = data;
        GameScreen.dialogLabels = labels;
        GameScreen.dialogX = x;
        GameScreen.dialogTop = top;
        GameScreen.dialogBaseTop = top;
        GameScreen.dialogWidth = width;
        GameScreen.itemCenterOffset = width >> 1;
        GameScreen.dialogLimit = limit;
        GameScreen.itemHeight = lineHeight;
        GameScreen.dialogSpacing = spacing;
        GameScreen.dialogCurrent = 0;
        GameScreen.dialogSelect = GameScreen.dialogData[GameScreen.dialogCurrent][3];
        GameScreen.dialogModal = modal;
        GameScreen.layoutMenu();
    }

    /**
     * Dropping these references makes paintDialog draw nothing and lets the dialog images be
     * collected.
     */
    private static void endDialog() {
        GameScreen.dialogLimit = 0;
        GameScreen.dialogWidth = 0;
        GameScreen.dialogData = null;
        GameScreen.dialogLabels = null;
        GameScreen.dialogBg = null;
        GameScreen.dialogTiles = null;
        GameScreen.dialogImages = null;
        GameScreen.menuArrowImages = null;
    }

    private static void paintDialog(Graphics graphics) {
        if (GameScreen.dialogData == null) {
            return;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (GameScreen.dialogModal) {
            if (GameScreen.isLoading) {
                fillArea(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0, 128);
            }
            if (GameScreen.isIconGridMenu()) {
                drawMenu(graphics);
                drawButtons(graphics, 1, 0);
                return;
            }
            if (GameScreen.isTouchMode && GameScreen.arrowImages != null && GameScreen.arrowImages[0] != null && GameScreen.arrowImages[1] != null) {
                GameScreen.arrowImages[0].getHeight();
            }
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else {
            drawBackdrop(graphics, true);
            if (GameScreen.logoImage != null) {
                int logoHeight = GameScreen.logoImage.getHeight();
                int logoY = GameScreen.bannerHeight > logoHeight ? GameScreen.screenHeight - (GameScreen.bannerHeight >> 1) : GameScreen.screenHeight - (logoHeight >> 1);
                graphics.drawImage(GameScreen.logoImage, GameScreen.screenWidth >> 1, logoY + BoardUtil.wave(GameScreen.cursorDir), Graphics.HCENTER | Graphics.VCENTER);
            }
            drawFloaters(graphics);
            GameScreen.drawFooterImage(graphics, GameScreen.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        }
        int rowHeight = GameScreen.itemHeight + GameScreen.dialogSpacing;
        int top = GameScreen.dialogTop;
        if (isSpecialState()) {
            drawTextBlock(graphics, top);
            top = GameScreen.dialogTop + GameScreen.menuWidth;
        }
        if (GameScreen.isTouchMode) {
            // A tap above the list acts as the up key and a tap below it as down.
            // runDialogLoop handles these like KEY_NUM2 and KEY_NUM8.
            if (isPointerIn(0, 0, GameScreen.screenWidth, top)) {
                GameScreen.nextAction = KEY_NUM2;
            }
            if (isPointerIn(0, top, GameScreen.screenWidth, GameScreen.dialogBottom)) {
                // Dragging inside the list scrolls it, clamped to its first and last rows.
                if (GameScreen.scrollDelta == 0) {
                    // Only on the first frame of a drag, when no offset exists yet, does the
                    // touched row become the selection. With top 40, pressY 95, rowHeight 20 and
                    // scroll 1, that gives 1 + 55 / 20 = 3.
                    GameScreen.dialogSelect = (byte)(GameScreen.dialogScroll + (GameScreen.pressY - top) / rowHeight);
                }
                GameScreen.scrollDelta = GameScreen.pointerY - GameScreen.pressY;
                // Clamp the drag so the first row cannot be pulled below the top of the list and
                // the last row cannot be pushed above dialogBottom.
                int maxDelta = GameScreen.dialogScroll * rowHeight + rowHeight - GameScreen.dialogSpacing;
                int rowsBelow = (GameScreen.dialogData[GameScreen.dialogCurrent][2] - GameScreen.dialogScroll) * rowHeight + rowHeight - GameScreen.dialogSpacing - GameScreen.dialogSpacing;
                if (GameScreen.scrollDelta > maxDelta) {
                    GameScreen.scrollDelta = maxDelta;
                }
                if (GameScreen.scrollDelta < -rowsBelow + GameScreen.dialogBottom) {
                    GameScreen.scrollDelta = -rowsBelow + GameScreen.dialogBottom;
                }
            } else {
                // When the drag ends, the pixel offset is turned into whole rows. Integer division
                // drops a partial row. With rowHeight 20, a drag up of 45 gives scrollDelta -45
                // and scrolls 2 rows. The result is then clamped to 0 and to itemCount -
                // visibleRows.
                if (GameScreen.scrollDelta != 0) {
                    GameScreen.dialogScroll += -GameScreen.scrollDelta / rowHeight;
                    if (GameScreen.dialogScroll < 0) {
                        GameScreen.dialogScroll = 0;
                    }
                    if (GameScreen.dialogScroll > GameScreen.dialogData[GameScreen.dialogCurrent][2] - GameScreen.dialogVisibleRows) {
                        GameScreen.dialogScroll = (byte)(GameScreen.dialogData[GameScreen.dialogCurrent][2] - GameScreen.dialogVisibleRows);
                    }
                }
                GameScreen.scrollDelta = 0;
            }
        } else {
            GameScreen.scrollDelta = 0;
        }
        byte visibleRows = GameScreen.dialogVisibleRows;
        byte item = GameScreen.dialogScroll;
        if (GameScreen.isTouchMode) {
            drawArrow(graphics, 0, GameScreen.dialogX + GameScreen.itemCenterOffset, top - 2, GameScreen.animStep, GameScreen.panelY, true, GameScreen.panelStyle);
        }
        graphics.setClip(0, top - 1, GameScreen.screenWidth, GameScreen.dialogBottom + 2);
        if (GameScreen.scrollDelta == 0) {
            int drawn = 0;
            while (drawn < visibleRows) {
                drawMenuItem(graphics, GameScreen.dialogX, top, GameScreen.dialogWidth, item, item == GameScreen.dialogSelect);
                drawn++;
                item++;
                top += rowHeight;
            }
        } else {
            // While dragging, every item is drawn from index 0 and shifted by the drag. Drawing
            // stops at the list's bottom edge or the item count, and the clip set above hides the
            // overflow.
            int itemY = top + GameScreen.scrollDelta - GameScreen.dialogScroll * rowHeight;
            for (byte index = 0; itemY < GameScreen.dialogTop + GameScreen.dialogBottom && index < GameScreen.dialogData[GameScreen.dialogCurrent][2]; index++, itemY += rowHeight) {
                drawMenuItem(graphics, GameScreen.dialogX, itemY, GameScreen.dialogWidth, index, index == GameScreen.dialogSelect);
            }
            top += GameScreen.dialogBottom + GameScreen.dialogSpacing;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int bottom = top - GameScreen.dialogSpacing;
        if (GameScreen.isTouchMode) {
            drawArrow(graphics, 1, GameScreen.dialogX + GameScreen.itemCenterOffset, bottom + 2, GameScreen.animStep, GameScreen.panelY, true, GameScreen.panelStyle);
            if (isPointerIn(0, bottom, GameScreen.screenWidth, GameScreen.screenHeight - bottom)) {
                GameScreen.nextAction = KEY_NUM8;
            }
        }
        // Only a non-modal dialog on its root menu asks drawButtons for right button 2.
        int rightButton;
        if (GameScreen.dialogModal) {
            rightButton = 0;
        } else if (GameScreen.dialogCurrent == 0) {
            rightButton = 2;
        } else {
            rightButton = 0;
        }
        drawButtons(graphics, 1, rightButton);
    }

    /**
     * Runs the menu until a selection or a modal back action returns. Each pass runs the per-frame
     * updates, handles nextAction and sleeps 33 ms (about 30 passes a second). It returns -1 for
     * back in a modal dialog, or the chosen target index.
     */
    private final byte runDialogLoop() {
        while (true) {
            GameScreen.frameCounter = GameScreen.frameCounter + 1;
            updateBonusBars();
            GameScreen.updateFloaters(5, 15);
            GameScreen.decayOffset();
            GameScreen.advanceAnimations();
            GameScreen.updateSwing();
            BoardUtil.tick();
            noRefresh: {
                // Labelled breaks decide the refresh: "break keys" and a plain break out of this
                // switch run buildMessage and layoutMenu below, while "break noRefresh" skips
                // them. Only back-navigation and opening a submenu rebuild the menu text. Plain
                // moves and unhandled selections only repaint.
                keys: switch (GameScreen.nextAction) {
                    case -7:
                    case KEY_POUND:
                        showButtonPress(GameScreen.nextAction);
                        GameScreen.nextAction = 0;
                        if (GameScreen.dialogModal) {
                            return -1;
                        }
                        // Back from the root opens menu 3, back from 23 goes to 1, and back from
                        // 1, 3, 17, 19 and 30 returns to the root. Any other menu stays open.
                        if (GameScreen.dialogCurrent == 0) {
                            GameScreen.dialogCurrent = 3;
                        } else if (GameScreen.dialogCurrent == 23) {
                            GameScreen.dialogCurrent = 1;
                        } else {
                            switch (GameScreen.dialogCurrent) {
                                case 1:
                                case 3:
                                case 17:
                                case 19:
                                case 30:
                                    GameScreen.dialogCurrent = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        GameScreen.dialogSelect = GameScreen.dialogData[GameScreen.dialogCurrent][3];
                        break;
                    case -6:
                    case -5:
                    case KEY_STAR:
                    case KEY_NUM5: {
                        showButtonPress(GameScreen.nextAction);
                        GameScreen.nextAction = 0;
                        // Remember the selection in the current menu before following the item's
                        // target.
                        GameScreen.dialogData[GameScreen.dialogCurrent][3] = GameScreen.dialogSelect;
                        byte target = GameScreen.dialogData[GameScreen.dialogCurrent][GameScreen.dialogSelect + 4];
                        // Targets past the end of the table are returned as commands without being
                        // looked up.
                        if (target >= GameScreen.dialogData.length) {
                            return target;
                        }
                        switch (GameScreen.dialogData[target][0]) {
                            case 1:
                                if (GameScreen.dialogData[target][2] != 0) {
                                    return target;
                                }
                                break;
                            case 2:
                                if (GameScreen.dialogData[target][3] == 0) {
                                    break;
                                }
                                handleMenuInput(true, KEY_NUM5);
                                break;
                            case 3:
                                if (GameScreen.dialogData[target][3] == 0) {
                                    break;
                                }
                                // Leaving a submenu forgets its selection, while the root keeps
                                // its own.
                                if (GameScreen.dialogCurrent > 0) {
                                    GameScreen.dialogData[GameScreen.dialogCurrent][3] = 0;
                                }
                                GameScreen.dialogCurrent = GameScreen.dialogData[target][2];
                                if (GameScreen.dialogCurrent != 0 && GameScreen.dialogData[GameScreen.dialogCurrent][3] <= 0) {
                                    GameScreen.dialogData[GameScreen.dialogCurrent][3] = 0;
                                    GameScreen.dialogSelect = 0;
                                    break keys;
                                }
                                GameScreen.dialogSelect = GameScreen.dialogData[GameScreen.dialogCurrent][3];
                                break keys;
                            default:
                                break;
                        }
                        break noRefresh;
                    }
                    case -4:
                    case KEY_NUM6:
                        if (GameScreen.moveSelection(1, 0)) {
                            GameScreen.nextAction = 0;
                            break noRefresh;
                        }
                        if (handleMenuInput(true, -4)) {
                            GameScreen.nextAction = 0;
                            break noRefresh;
                        }
                        // falls through to moving the selection down
                    case -2:
                    case KEY_NUM8:
                        if (!GameScreen.shouldRepaint()) {
                            break noRefresh;
                        }
                        if (GameScreen.moveSelection(0, 1)) {
                            GameScreen.nextAction = 0;
                            break noRefresh;
                        }
                        GameScreen.lastMoveDir = 2;
                        GameScreen.dialogSelect++;
                        // Moving past the last item wraps to the first and resets the scroll.
                        if (GameScreen.dialogSelect >= GameScreen.dialogData[GameScreen.dialogCurrent][2]) {
                            GameScreen.dialogSelect = 0;
                            GameScreen.dialogScroll = 0;
                            break noRefresh;
                        }
                        if (GameScreen.dialogSelect - GameScreen.dialogScroll >= GameScreen.dialogVisibleRows) {
                            GameScreen.dialogScroll++;
                        }
                        break noRefresh;
                    case -3:
                    case KEY_NUM4:
                        if (GameScreen.moveSelection(-1, 0)) {
                            GameScreen.nextAction = 0;
                            break noRefresh;
                        }
                        if (handleMenuInput(false, -3)) {
                            GameScreen.nextAction = 0;
                            break noRefresh;
                        }
                        // falls through to moving the selection up
                    case -1:
                    case KEY_NUM2:
                        if (!GameScreen.shouldRepaint()) {
                            break noRefresh;
                        }
                        if (GameScreen.moveSelection(0, -1)) {
                            GameScreen.nextAction = 0;
                            break noRefresh;
                        }
                        GameScreen.lastMoveDir = -2;
                        GameScreen.dialogSelect--;
                        // Wrapping to the last item scrolls so it is the bottom visible row: with
                        // 10 items and 4 visible rows, select 9 and scroll 6.
                        if (GameScreen.dialogSelect < 0) {
                            GameScreen.dialogSelect = (byte)(GameScreen.dialogData[GameScreen.dialogCurrent][2] - 1);
                            GameScreen.dialogScroll = (byte)(GameScreen.dialogSelect - GameScreen.dialogVisibleRows + 1);
                            if (GameScreen.dialogScroll < 0) {
                                GameScreen.dialogScroll = 0;
                            }
                            break noRefresh;
                        }
                        if (GameScreen.dialogSelect < GameScreen.dialogScroll) {
                            GameScreen.dialogScroll--;
                        }
                        break noRefresh;
                    default:
                        break noRefresh;
                }
                buildMessage();
                GameScreen.layoutMenu();
            }
            // A cancel or back press drops any pending action before the next pass.
            GameScreen.actionDone = true;
            if (GameScreen.actionCancel) {
                GameScreen.nextAction = 0;
                GameScreen.actionCancel = false;
            }
            if (GameScreen.backPressed) {
                GameScreen.nextAction = 0;
            }
            update();
            BoardUtil.sleep(33L);
        }
    }

    /**
     * Releases the button images and the previous resources before loading. The phase is 5 while
     * loading and 1 afterwards, and each loading step advances the progress bar by one.
     */
    private void loadMenu() {
        GameScreen.buttonPressedImage = null;
        GameScreen.buttonImage = null;
        releaseResources();
        GameScreen.isSliding = true;
        GameScreen.screenState = 5;
        showMessage(9, 0, GameScreen.screenHeight - 2, GameScreen.screenWidth, 2, GameScreen.labelTable[0][6]);
        advanceProgress(1);
        GameScreen.loadPuImages(false);
        advanceProgress(1);
        GameScreen.loadSoftKeyImages(false);
        GameScreen.shakeY = BoardUtil.toFixed(GameScreen.bannerHeight);
        advanceProgress(1);
        if (!GameScreen.bonusActive) {
            loadBackgroundImage("0");
        }
        advanceProgress(1);
        loadBmImages();
        advanceProgress(1);
        GameScreen.loadOverlayImage();
        advanceProgress(1);
        GameScreen.loadF0Image();
        advanceProgress(1);
        GameScreen.loadMnnImages();
        advanceProgress(1);
        loadImageGroup(1, false);
        playRandomMenuMusic();
        advanceProgress(1);
        GameScreen.screenState = 1;
        GameScreen.resetMessage();
        GameScreen.isSliding = false;
    }

    /**
     * cursorMode 1 returns to 0. Mode 0 switches to 1 when ammo is left and opens the help screen
     * when none is.
     */
    private final void toggleBombAim() {
        switch (GameScreen.cursorMode) {
            default: {
                break;
            }
            case 1: {
                GameScreen.cursorMode = 0;
                break;
            }
            case 0: {
                if (GameScreen.ammo > 0) {
                    GameScreen.cursorMode = 1;
                    return;
                }
                showNoBombsBox();
            }
        }
    }

    /**
     * Moves the cursor to the next nonempty tile in direction (dx, dy). The cursor is left
     * unchanged, and false returned, when the step leaves the board or lands on an empty tile.
     * touchStreak is reset even when blocked.
     */
    private static boolean moveCursor(int dx, int dy) {
        GameScreen.touchStreak = 0;
        if (GameScreen.isBlocked) {
            return false;
        }
        int col = GameScreen.cursorX;
        int row = GameScreen.cursorRow;
        // Step in the given direction, skipping empty tiles unless stopping on them is allowed.
        do {
            col += dx;
            row += dy;
            if (col < 0 || row < 0 || col >= GameScreen.columns || row >= GameScreen.rows) {
                return false;
            }
        } while (GameScreen.boardTiles[row][col] == 0 && !GameScreen.cursorMoved);
        if (GameScreen.boardTiles[row][col] == 0) {
            return false;
        }
        GameScreen.cursorX = col;
        GameScreen.cursorRow = row;
        return true;
    }

    /**
     * Active only when isIconGridMenu is true, and then it always returns true, so runDialogLoop treats
     * every direction key as consumed by the grid. Indices 0..5 form two rows of three: right from
     * 2 gives 0, left from 3 gives 5, and down from 4 gives 1.
     */
    private static boolean moveSelection(int dx, int dy) {
        if (!GameScreen.isIconGridMenu()) {
            return false;
        }
        // Selection moves within a grid of two rows of three items, wrapping at the edges.
        if (dx != 0) {
            if (dx < 0) {
                if (GameScreen.dialogSelect % 3 == 0) {
                    GameScreen.dialogSelect += 2;
                } else {
                    GameScreen.dialogSelect--;
                }
            } else {
                GameScreen.dialogSelect++;
                if (GameScreen.dialogSelect % 3 == 0) {
                    GameScreen.dialogSelect -= 3;
                }
            }
        }
        if (dy != 0) {
            if (dy < 0) {
                GameScreen.dialogSelect -= 3;
                if (GameScreen.dialogSelect < 0) {
                    GameScreen.dialogSelect += 6;
                }
            } else {
                GameScreen.dialogSelect += 3;
                if (GameScreen.dialogSelect >= 6) {
                    GameScreen.dialogSelect -= 6;
                }
            }
        }
        return true;
    }

    /**
     * A level lost on time or moves is started again by the caller. The lose cue marks the end
     * here, as showLevelResult does for a level that ends with the result panel.
     */
    private final void playLoseSound() {
        playSoundIfOn(3);
    }

    public static boolean animating;

    public static boolean isLocked;

    public static byte cursorCol;

    public static int[][] cellImageIds;

    public static int[][] overlayIds;

    public static int boardCols;

    public static int boardAreaX;

    public static byte popupRow;
    public static boolean titleReady;
    public static int portraitIndex;
    public static int maxX;
    public static boolean settingsLoaded;
    public static long freeMemory;
    public Graphics offscreenGraphics;
    public static int defaultLevel;
    public static int blurHeight;
    public static int blurWidth;
    public static int effectCount;
    public static String messageText;
    public static long lastFrameTime;
    public Image splashImage;
    private static Image bannerImage;
    private static int bannerWidth;
    public short splashWidth = -1;
    private static Random rng = new Random();
    public static boolean repaintNeeded;
    public static boolean pendingFlagA;
    public static boolean dragEnabled;
    public static boolean releasing;

    /**
     * Offscreen buffer used when the canvas is not double-buffered
     */
    public Image offscreenImage;

    /**
     * Back buffer mode: negative until detected, 0 - paint directly, 1 - paint via offscreenImage
     */
    public int doubleBufferMode = -1;

    /**
     * Id used when opening the continue record store
     */
    private static int recordConId;

    /**
     * Id used when opening the options record store
     */
    private static int recordOptId;
    public boolean stopped;

    private static long maxMemoryShown;

    private static long peakMemoryShown;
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

    private static void playRandomMenuMusic() {
        if (!isHidden)
          if (resumeStage != 0) {} else {
              // nextInt() % 4 lies in -3..3, so the abs gives a sound index from 0 to 3.
              playMusicTrack(Math.abs(rng.nextInt() % 4));
              return;
                  }
    }

    private static javax.microedition.lcdui.Image wrapImage(javax.microedition.lcdui.Image image) {
        return BoardUtil.convertImage(image);
    }

    private void handleMoveKey(int keyCode) {
      if(hasOffset) {
        // pausedByMenu is set here and never cleared in this method. Only the first key after it
        // is cleared moves the view, by one visible page.
        if(!pausedByMenu) {
          pausedByMenu = true;
          switch(keyCode) {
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
  
    public static java.lang.String getLevelName(int levelIndex) {
      // Level numbers are shown 1-based: index 0 gives the label followed by " 1".
      return (new StringBuffer()).append(labelTable[0][4]).append(" ").append(levelIndex + 1).toString();
    }
  
    /**
     * pointerDown is cleared only if backPressed was set, so this test must come before
     * backPressed is reset. paintScene and paintFrame can both call this in one frame; a second
     * call changes nothing further.
     */
    public static final void resetFrameFlags() {
        if(backPressed)
            pointerDown = false;
        pressStarted = false;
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
          g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
          paintFrame(g);
        }
  
      } catch (java.lang.Exception _ex) {
      }
    }
  
    private void paintFrame(Graphics g) {
        if(stopped)
          return;
        // When the orientation warning is drawn, it replaces the whole frame and the flag reset is
        // skipped.
        if(drawOrientationWarning(g, 0, BoardUtil.fonts[0]))
            return;
        paintScene(g);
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
  
        switch(screenState) {
          case 1: // '\001'
            if(pauseMenuActive)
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
                g.drawImage(splashImage, (screenWidth >> 1) - (splashImage.getWidth() >> 1), screenHeight - (screenHeight >> 3) - (splashImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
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
              g.drawImage(bannerImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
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
            paintLoadingScreen(g);
            break;
  
          case 6: // '\006'
            drawLevelSelectScreen(g);
            break;
  
          case 8: // '\b'
            drawFilledPanel(g, 0, 0, screenWidth, screenHeight, 2435633);
            drawMenu2(g);
            // In phase 8, a touch anywhere on the screen queues KEY_NUM5 and shows the cursor.
            if(isTapIn(0, 0, screenWidth, screenHeight)) {
              nextAction = KEY_NUM5;
              cursorVisible = true;
            }
            break;
  
          case 10: // '\n'
            // When any of these states is set, the board is repainted behind the list, and
            // completionShown is consumed by that repaint.
            if(completionShown || noMovesBoxShown || inCutscene || tipBoxShown || inIntro || noBombsBoxShown) {
              render(g);
              completionShown = false;
            }
            drawItemList(g);
            break;
  
          case 11: // '\013'
          {
            drawBackdrop(g, true);
            int fontId = fontIndex(cursorCol);
            int fontHeight = fonts[fontId].getHeight();
            int lineGap = fonts[fontId].lineSpacing;
            int lineCount = menuLabels.length;
            int boxPadding = fontHeight << 1;
            // This is the height of n lines with spacing only between them: 3 labels of height 12
            // with spacing 4 give 3*16-4 = 44. With no labels the value is -lineGap.
            int contentHeight = -lineGap;
            for(int i = 0; i < lineCount; i++)
              contentHeight += fontHeight + lineGap;
  
            // Padding is twice the font height on each side. The box is at least as tall as
            // spriteCache[6] or an eighth of the screen, whichever is larger.
            int contentWidth = footerX + (boxPadding << 1);
            int boxHeight = contentHeight + (boxPadding << 1);
            int minHeight;
            if((minHeight = spriteCache[6].getHeight()) < (screenHeight >> 3))
              minHeight = screenHeight >> 3;
            if(boxHeight < minHeight)
              boxHeight = minHeight;
            int boxX = (screenWidth - contentWidth) >> 1;
            int boxY = (screenHeight - boxHeight) >> 1;
            drawFrameBorder(g, boxX, boxY, contentWidth, boxHeight);
            // The first label sits half a content height above centerY with the center anchor,
            // so the whole block is vertically centered.
            int textY = centerY - ((contentHeight - fontHeight) >> 1);
            for(int i = 0; i < lineCount; i++) {
              fonts[fontId].drawString(g, menuLabels[i], centerX, textY, Graphics.HCENTER | Graphics.VCENTER);
              textY += fontHeight + lineGap;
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
          int debugWidth = centerX - (screenWidth >> 3);
          g.setClip(0, 0, debugWidth, 100);
          g.fillRect(0, 0, debugWidth, 100);
          g.setColor(0xff0000);
          g.setClip(0, 0, screenWidth, screenHeight);
          g.drawString((new StringBuffer()).append("P: ").append(peakMemoryShown).toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
          g.drawString((new StringBuffer()).append("M: ").append(maxMemoryShown).toString(), 0, 20, Graphics.TOP | Graphics.LEFT);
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
          g.drawString((new StringBuffer()).append("U=").append(usedMem).append(";T=").append(totalMemory).toString(), 0, 40, Graphics.TOP | Graphics.LEFT);
        }
      }
      catch(java.lang.Exception exception) {
        exception.printStackTrace();
      }
      resetFrameFlags();
    }
  
    private static void paintLoadingScreen(Graphics g) {
      // Text-only mode: a black screen with messageText two font heights above the bottom,
      // anchored top-center.
      if(messageType == 0 && messageText != null) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
      
        fonts[fontIndex].drawString(g, messageText, screenWidth >> 1, screenHeight - fonts[fontIndex].getHeight() - fonts[fontIndex].getHeight(), Graphics.TOP | Graphics.HCENTER);
        return;
      }
    
      // Progress bar: the red part is messageTimer pixels wide.
      if(isSliding) {
        g.setClip(messageBarX, messageBarY, messageBarWidth, messageBarHeight);
        g.setColor(16777215);
        g.fillRect(messageBarX, messageBarY, messageBarWidth, messageBarHeight);
        g.setColor(0xff0000);
        g.fillRect(messageBarX, messageBarY, messageTimer, messageBarHeight);
        return;
      }
    
      fonts[0].stringWidth("000%");
      int x = screenWidth >> 1;
      int y = screenHeight >> 1;
      // This runs once. It draws the backdrop, copies its centered blurWidth x blurHeight region
      // into blurredImage, then drops menuBackdrop and the other images. The copy must happen
      // before menuBackdrop is cleared; later frames only redraw blurredImage.
      if(messageVisible) {
        g.setColor(2435633);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(menuBackdrop != null)
          g.drawImage(menuBackdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(menuBackdrop != null && blurWidth > 0) {
          int regionWidth = blurWidth;
          int regionHeight = blurHeight;
          blurredImage = Image.createImage(regionWidth, regionHeight);
          Graphics blurGraphics = blurredImage.getGraphics();
          int copyLeft = x - (regionWidth >> 1);
          int copyTop = y - (regionHeight >> 1);
          blurGraphics.drawImage(menuBackdrop, -copyLeft, -copyTop, Graphics.TOP | Graphics.LEFT);
        }
      
        drawLevelLabel(g, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER, true);
        overlayImage = null;
        menuBackdrop = null;
        headerImages = null;
        messageText = null;
        messageVisible = false;
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      if(blurWidth > 0) {
        if(blurredImage != null) {
          g.drawImage(blurredImage, x - (blurWidth >> 1), y - (blurHeight >> 1), Graphics.TOP | Graphics.LEFT);
          // digitImages2 is drawn on one frame only and then released.
          if(digitImages2 != null) {
            int idx = frameIndex % effectCount;
            if(digitImages2[idx] != null)
              g.drawImage(digitImages2[idx], x, y, Graphics.HCENTER | Graphics.VCENTER);
            digitImages2 = null;
          }
        }
      } else {
        blurredImage = null;
      }
      // Slots below filledNow use digitImages[1] and the rest use digitImages[0]; frameIndex 9
      // fills the first 3.
      int filledNow = (frameIndex >> 2) + 1;
      int slotX = digitRowX + (digitWidth >> 1);
      int slotY = digitRowY + (digitRowHeight >> 1);
      for(int i = 0; i < digitsPerRow; i++) {
        int imageIndex = i >= filledNow ? 0 : 1;
        if(digitImages != null && digitImages[imageIndex] != null)
          g.drawImage(digitImages[imageIndex], slotX, slotY, Graphics.HCENTER | Graphics.VCENTER);
        slotX += digitWidth + digitSpacing;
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
  
    private void playSoundEffect(int soundId, boolean useDefaultLevel) {
      if(!isHidden)
        if(resumeStage != 0) {
        } else {
          if(!soundEnabled) {
            return;
          }
      
          // The sound player is created on first use.
          if(SoundPlayer.player == null) {
            refreshWithState();
            // If the sound for slot soundId is not loaded, slots 8 and up fall back to soundId - 8.
            if(SoundPlayer.sounds != null && soundId >= 8 && SoundPlayer.sounds[soundId] == null) {
              soundId -= 8;
            }
            SoundPlayer.init(NET_Lizard.instance);
          }
          // useDefaultLevel replaces soundId with defaultLevel after that fallback.
          if(useDefaultLevel) {
            soundId = defaultLevel;
          }
          SoundPlayer.playSound(soundId);
        }
    }
  
    private static void playMusicTrack(int track) {
      if(!isHidden) {
        if(resumeStage != 0) {
          return;
        }
        if(!soundEnabled) {
          return;
        }
        if(SoundPlayer.player == null) {
          SoundPlayer.init(NET_Lizard.instance);
          if(SoundPlayer.sounds == null) {
            SoundPlayer.loadSounds();
          }
        }
        SoundPlayer.playMusic(track);
      }
    }
  
    public final void pointerDragged(int x, int y) {
      dispatchDrag(x, y);
    }
  
    private static void dispatchDrag(int x, int y) {
      // handlePointer takes press, release and drag flags, and exactly one is set per event.
      handlePointer(x, y, false, false, true);
    }
  
    public final void pointerPressed(int x, int y) {
      dispatchPress(x, y);
    }
  
    private static void dispatchPress(int x, int y) {
      handlePointer(x, y, true, false, false);
    }
  
    public final void pointerReleased(int x, int y) {
      dispatchRelease(x, y);
    }
  
    private static void dispatchRelease(int x, int y) {
      handlePointer(x, y, false, true, false);
    }
  
  
  
    private static void resetGameState() {
      bonusAllowed = true;
      // Four blink periods, so a period of 10 gives 40 ticks.
      cooldownTicks = blinkPeriod << 2;
      effects = null;
      initialFill = true;
      hintHighlighted = false;
      busy = false;
      // Progress and timing survive a restart made while reshuffling is set.
      if(!reshuffling) {
        levelScore = 0;
        elapsedBase = 0;
        elapsedTime = 0L;
        idleSince = 0L;
        inIntro = false;
        rowsScrolled = 0;
      }
      cursorMoved = false;
      inMenu = false;
      gameOver = false;
      noMovesBoxShown = false;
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
            nbrIdx = boardSprites[cursorRow][cursorX];
            if(cellData[nbrIdx][0] != 0 && cellData[nbrIdx][3] == 0 && cellData[nbrIdx][4] == 0 && cellData[nbrIdx][7] == 0)
              cursorMoved = true;
          }
          break;
  
        case 1: // '\001'
          useBomb();
          break;
      }
    }
  
    private void showButtonPress(int keyCode) {
      int buttonIndex = 0;
      int state = screenState;
  
      // The button is 0 unless a case sets it to 1.
      switch(keyCode) {
        case -6:
        case -5:
        case KEY_STAR:
        case KEY_NUM4:
        case KEY_NUM5:
          // In state 10, these keys act as button 1 only when no no-moves, cutscene, tip, goal,
          // hint or no-bombs box is open. On the title they act as button 0, and otherwise they
          // are ignored. In state 2, -5 and '5' are ignored until gameOver.
          switch(state) {
            case 10:
              if(!noMovesBoxShown && !inCutscene && !tipBoxShown && !inIntro && !hintBoxShown && !noBombsBoxShown) {
                if(inTitle) break;
                buttonIndex = 1;
              } else {
                return;
              }
              break;
  
            case 2:
              switch(keyCode) {
                case -5:
                case KEY_NUM5:
                  if(!gameOver) {
                    return;
                  }
                  break;
              }
              break;
          }
          break;
  
        case -7:
        case KEY_POUND:
        case KEY_NUM6:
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
      if(backBuffer == null || levelBackground == null)
        return;
      if(!dirty)
        return;
      dirty = false;
      Graphics g = backBuffer.getGraphics();
      // The background is drawn shifted by the board position, so the buffer holds only the part
      // behind the board. This runs only when dirty is set, as resetGameState does.
      g.drawImage(levelBackground, -boardX, -boardY, Graphics.TOP | Graphics.LEFT);
      drawBoard(g, 0, 0);
    }
  
    /**
     * The array must have at least 20 entries.
     */
    private static void clearSlots(int[] cell) {
      cell[12] = 0;
      cell[19] = 0;
      cell[18] = 0;
    }
  
    private static Image fitImage(Image backImage, int targetWidth, int targetHeight) {
      if(backImage == null) {
        return null;
      }
      int w = backImage.getWidth();
      int h = backImage.getHeight();
      int targetW = targetWidth;
      int targetH = targetHeight;
      int scaleW;
      int scaleH;
      // Aspect ratios are compared in 1/256 units with long arithmetic, so large sizes cannot
      // overflow int. The image is scaled to cover the target and the excess is cropped: a 200x100
      // image fitted to 100x100 gives scaleH 100 and scaleW 200, then w 100 and cropX 50.
      if(256L * w / h < 256L * targetW / targetH) {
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
        if(scaleW > targetWidth) {
          w = w * targetWidth / scaleW;
          scaleW = targetWidth;
          cropX = (backImage.getWidth() - w) / 2;
        }
        if(scaleH > targetHeight) {
          h = h * targetHeight / scaleH;
          scaleH = targetHeight;
          cropY = (backImage.getHeight() - h) / 2;
        }
        if(backImage.getWidth() != scaleW || backImage.getHeight() != scaleH || cropX != 0 || cropY != 0 || w != scaleW || h != scaleH) {
          backImage = BoardUtil.scaleImage(backImage, cropX, cropY, w, h, scaleW, scaleH, 0, false, true);
        }
      }
      catch(OutOfMemoryError _ex) {
        // If scaling runs out of memory, the unscaled image is carried on to be centered.
        System.out.println("No Memory for resize back image");
      }
      try {
        // The result is centered on a black canvas of exactly the target size, which also makes it
        // mutable. If that allocation fails, the scaled image is returned as it is.
        Image image = Image.createImage(targetWidth, targetHeight);
        Graphics canvasGraphics = image.getGraphics();
        canvasGraphics.setClip(0, 0, image.getWidth(), image.getHeight());
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        canvasGraphics.drawImage(backImage, (targetWidth - backImage.getWidth()) / 2, (targetHeight - backImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        backImage = null;
        try {
          Thread.sleep(7L);
        }
        catch(Exception _ex) {
        }
        backImage = image;
      }
      catch(OutOfMemoryError _ex) {
        System.out.println("No Memory for cut & mutable back image");
      }
      return backImage;
  
    }
  
    private static void checkPendingInit() {
      // Acts only when resumeStage is at least 2. It is reset to 0 first, which lets playRandomMenuMusic
      // pass its own resumeStage check.
      if(resumeStage < 2)
        return;
      resumeStage = 0;
      boolean hadSpecial = mainMenuActive;
      try {
        if(hadSpecial) {
          playRandomMenuMusic();
        }
      }
      catch(Exception _ex) {
      }
    }
  
    private final void restartGame() {
      restarting = true;
      // reshuffling borrows noMovesBoxShown for this restart. When it is set, resetGameState keeps the
      // progress counters and the cells are shuffled instead of the level being rebuilt. It is
      // cleared before returning.
      reshuffling = noMovesBoxShown;
      refreshWithState();
      resetGameState();
      if(reshuffling) {
        shuffleCells();
      } else {
        setupLevel(continueIndex);
        fillBoard();
      }
      startBoardEntryAnimation();
      centerCursor();
      initSlideInBars();
      reshuffling = false;
      restarting = false;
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
              effectsEnabled = true;
            else
              effectsEnabled = false;
            musicEnabled = false;
            soundVolume = SoundPlayer.defaultVolume;
            scoreTable = new int[10];
            saveRecord((byte)0);
            break;
          }
          // Fields are read in exactly the reverse of the order saveRecord(0) writes them, and the
          // array counts of 10 must match what was written. A field added to one list must go in
          // the mirrored place in the other, or every value after it is misread.
          unlockFlags = BoardUtil.readBooleanArray(10);
          finishedFlag = BoardUtil.readBoolean();
          unlockedLevels = BoardUtil.readInt(1);
          gameFinished = BoardUtil.readBoolean();
          soundVolume = BoardUtil.readInt(1);
          effectsEnabled = BoardUtil.readBoolean();
          musicEnabled = BoardUtil.readBoolean();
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
  
    static void saveRecord(byte which) {
      switch(which) {
        case 0: // '\0'
          // The write order mirrors the read order in loadRecord(0); keep both lists in step.
          BoardUtil.beginWrite(recordOptId);
          BoardUtil.writeBytes(BoardUtil.intToBytes(ammo));
          BoardUtil.writeBytes(BoardUtil.intArrayToBytes(scoreTable));
          BoardUtil.writeBytes(BoardUtil.intToBytes(bestScore));
          BoardUtil.writeBytes(BoardUtil.booleanToBytes(musicEnabled));
          BoardUtil.writeBytes(BoardUtil.booleanToBytes(effectsEnabled));
          BoardUtil.writeBytes(BoardUtil.intToBytes(soundVolume));
          BoardUtil.writeBytes(BoardUtil.booleanToBytes(gameFinished));
          BoardUtil.writeBytes(BoardUtil.intToBytes(unlockedLevels));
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
  public static boolean allLevelsUnlocked;
  public static byte menuFontIndex;
  public static int stackCount;
  public static int hasStack;
  public static int boardRows;
  public static int boardAreaW;
  public static byte itemCol;
  public static byte itemRow;
  public static byte popupCol;
  public static int[][] picGrid;
  private static boolean stopping;
  public static boolean compactMode;
  public static boolean pauseRequested;
  public static boolean selectionCancelled;
  public static Image[] markerImages;
  public static Image[][] pieceFrames;
  public static int cooldownOrCount;
  public static int cycleCount;
  public static int minY;
  public static int baseX;
  public static int footerIconSize;
  public static int baseY;
  public static int pageNumber;
  public static int extraSpan;
  public static boolean isTrial;
  private static boolean loopActive;
  public int[] splashKeys = {50, 1};
  public static boolean dialogShown;
  public static int dialogSize;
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
  public static int padStart;
  public static int padEnd;
  public String[] orientationLines;
  public static int pageSlideWidth;
  private static long frameBudget = 40L;
  public static Image[] previewImages;
  public boolean paused;
  private static long frameMillis;
  private static long updateMillis;
  private static long drawMillis;
  private static long fadeStart;
  private static long updateEnd;
  private static long drawEnd;
  private static long frameStart;
  public static byte startMode;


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
			int lineStep = font.getHeight()*2;
			// Shift binds looser than minus, so this is (screenH - blockHeight) >> 1. The block
			// drops the gap under the last line: font height 10, descent 2, three lines gives lineStep
			// 20 and block 60 - (20 - 8) = 48, so on a 320 high screen y starts at 136.
			int y = screenH - (lineStep*orientationLines.length - (lineStep-(font.getHeight()-font.descent)))>>1;
			for(int ii=0; ii<orientationLines.length; ii++){
				int x = (screenW - (font.stringWidth(orientationLines[ii])))>>1;
				font.drawString(graphics, orientationLines[ii], x, y, Graphics.TOP|Graphics.LEFT);
				y += lineStep;
			}
		}

		return true;
	}


  private static void placeSprite(int col, int row, int type, int[] slot)
  {
    switch(type)
    {
    case 7: // '\007'
      queueTipOnce(3);
      queueTipOnce(4);
      break;

    case 8: // '\b'
      queueTipOnce(5);
      break;

    case 9: // '\t'
      queueTipOnce(6);
      break;

    case 11: // '\013'
      queueTipOnce(7);
      break;

    case 12: // '\f'
      queueTipOnce(8);
      break;

    case 13: // '\r'
    case 14: // '\016'
    case 15: // '\017'
      queueTipOnce(2);
      break;
    }
    if(type == 11)
    {
      // Type 11 keeps its original type in slot[12] and is then replaced by a weighted pick.
      slot[12] = type;
      type = randomTileKind(false);
    }
    slot[0] = type;
    // This is the cell centre. For boardX 10, cellWidth 20 and col 2 it gives x = 10 + 10 + 40
    // = 60.
    slot[1] = (boardX + (cellWidth >> 1)) + col * cellWidth;
    slot[2] = (boardY + (cellHeight >> 1)) + row * cellHeight;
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
        labelPrefix = NET_Lizard.instance.getAppProperty("SiteURL");
      }
      catch(Exception _ex) { }
    if(labelPrefix == null)
      try
      {
        labelPrefix = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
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
      if(runSplashDelay())
        loadMenu();
    }
    if(showHints)
      showSoundQuestion();
    // The start-up question turns the sound on: fire, '5', '*' or the left soft key says yes, the
    // right soft key or '#' says no.
    soundEnabled = invertControls;
    dialogBg = null;
    overlayImage = null;
    refreshWithState();
    mainMenuActive = true;
    // The outer loop ends only when stopping is set, after which the music stops and the app
    // quits.
    do
    {
      if(stopping)
        break;
      if(mainMenuActive)
      {
        screenState = 1;
        runMainMenu();
      } else
      if(pauseMenuActive)
      {
        screenState = 1;
        showPauseMenu();
      }
      for(screenState = 2; loopActive;)
      {
        // When the trial time runs out, the game loop ends and control returns to the main menu.
        if(isTrial && LicenseCheck.checkTimeLimit(mainMenuActive))
        {
          resetFrameFlags();
          nextAction = 0;
          loopActive = false;
          mainMenuActive = true;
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
    pauseMenuActive = true;
    indexTable[1][2] = (byte)(soundEnabled ? 0 : 1);
    indexTable[18][2] = (byte)(effectsEnabled ? 0 : 1);
    if(compactMode)
      indexTable[0] = removeByte(indexTable[0], 2);
    else
    {
      int skipCodes[] = {
        -1
      };
      indexTable[0] = insertCode(indexTable[0], 2, skipCodes);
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
        pauseMenuActive = false;
        nextAction = 0;
        return;
      }
      action = runDialogLoop();
      running = false;
      switch(action)
      {
      case 15: // '\017'
        if(!inIntro)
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
        quitToMainMenu();
        break;
      default:
        loopActive = true;
        break;
      }
    }

  }

  private final void showAboutScreen()
  {
    cheatEnabled = true;
    screenState = 10;
    dialogTiles = null;
    layoutText(BoardUtil.decode(pieceTypes), 0, 0, screenWidth, screenHeight, true, false, true, 256, true, false);
    runTextBoxLoop();
    releaseTexts();
    if(cheatUnlocked[0])
    {
      clearScreenOnce = true;
      allLevelsUnlocked = true;
      int skipCodes[] = {
        -1
      };
      optionTables[0] = insertCode(optionTables[0], 11, skipCodes);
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
      debugKeysEnabled = true;
    }
    releaseImages();
    screenState = 1;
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
    String bodyText = labelTable[15][0];
    // The body is label 0, then label 1 if hasStack > 0, otherwise label 2 if stackCount > 0, and
    // always label 4.
    if(hasStack > 0)
      bodyText = new StringBuffer().append(bodyText).append(labelTable[15][1]).toString();
    else
    if(stackCount > 0)
      bodyText = new StringBuffer().append(bodyText).append(labelTable[15][2]).toString();
    bodyText = new StringBuffer().append(bodyText).append(labelTable[15][4]).toString();
    menuLabels = BoardUtil.resources.wrapText(bodyText, fonts[fontIndex], footerX, true);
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
        case -6: 
        case -5:
        case KEY_NUM5:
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
    mainMenuActive = true;
    LicenseCheck.checkTimeLimit(mainMenuActive);
    nextAction = 0;
    resetFrameFlags();
    if(isLoading)
      fadeAlpha = 255;
    else
      fadeAlpha = 0;
    loadCufruImage();
    if(logoImage != null)
      footerIconSize = BoardUtil.toFixed(bannerHeight);
    optionTables[8][2] = (byte)(soundEnabled ? soundVolume/10 : 0);
    optionTables[9][2] = (byte)(effectsEnabled ? 0 : 1);
    optionTables[33][2] = (byte)(musicEnabled ? 1 : 0);
    optionTables[37][2] = (byte)(isTouchMode ? 0 : 1);
    if(!showHints)
      optionTables[1] = removeByte(optionTables[1], 8);
    if(!hasSound)
      optionTables[1] = removeByte(optionTables[1], 9);
    if(!hasMusic)
    {
      musicEnabled = false;
      optionTables[1] = removeByte(optionTables[1], 33);
    }
    if(isTrial)
	{
      int trialSkipCodes[] = {
        18, 43
      };
      optionTables[0] = insertCode(optionTables[0], 27, trialSkipCodes);
	}
    else
      optionTables[0] = removeByte(optionTables[0], 27);
    if(labelPrefix != null)
	{
      int linkSkipCodes[] = {
        18, 43, 27
      };
      optionTables[0] = insertCode(optionTables[0], 28, linkSkipCodes);
	}
    boolean canContinue;
    // This works out to canContinue = hasFlag("NLPIRATE2_con") || unlockedLevels > 1.
    if(canContinue = !BoardUtil.storeExists("NLPIRATE2_con") && unlockedLevels <= 1)
      canContinue = false;
    else
      canContinue = true;
    // Exactly one of items 11 and 18 ends up in table 0, picked by canContinue outside trial mode.
    // showAboutScreen makes the same 11/18 swap when its first entry is set.
    if(canContinue && !isTrial)
    {
      int continueSkipCodes[] = {
        -1
      };
      optionTables[0] = insertCode(optionTables[0], 11, continueSkipCodes);
      int resetSkipCodes[] = {
        8, 33, 9, 21
      };
      optionTables[1] = insertCode(optionTables[1], 25, resetSkipCodes);
      optionTables[0] = removeByte(optionTables[0], 18);
    } else
    {
      int newGameSkipCodes[] = {
        -1
      };
      optionTables[0] = insertCode(optionTables[0], 18, newGameSkipCodes);
      optionTables[0] = removeByte(optionTables[0], 11);
    }
    if(isDemo)
    {
      int demoSkipCodes[] = {
        11, 18, 43, 27, 28, 6
      };
      if(paused)
        optionTables[0] = insertCode(optionTables[0], 29, demoSkipCodes);
      else
        optionTables[0] = insertCode(optionTables[0], 15, demoSkipCodes);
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
    do
    {
      if(!mainMenuActive)
      {
        endDialog();
        return;
      }
      switch(runDialogLoop())
      {
      case 11: // '\013'
      {
        loadRecord((byte)3);
        int remaining = continueIndex;
        // Turns the saved continueIndex into a row index and an offset by taking away each row's
        // count. With 9 per row, continueIndex 20 gives currentPage 2 and selectedPageCell 2.
        int r = getPageCount();
        for(int i = 0; i < r; i++)
        {
          int pageCols = getLevelsPerPage();
          if(remaining < pageCols)
          {
            currentPage = i;
            selectedPageCell = remaining;
            break;
          }
          remaining -= pageCols;
        }

        runSelectionLoop();
        if(selectionCancelled)
		{
          loadCufruImage();
          break;
        }
        // Leaving mainMenuActive false and loopActive true makes run() go into the game loop.
        // continueIndex becomes the chosen level.
        mainMenuActive = false;
        loopActive = true;
        continueIndex = getSelectedLevelIndex();
        resetLevel();
        break;
      }

      case 14: // '\016'
        loopActive = false;
        mainMenuActive = false;
        stopping = true;
        saveRecord((byte)0);
        break;

      case 18: // '\022'
        inMenu = true;
        // inMenu was just set, so this branch always runs.
        if(inMenu)
        {
          mainMenuActive = false;
          loopActive = true;
          continueIndex = 0;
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
        int resetNewGameSkipCodes[] = {
          -1
        };
        optionTables[0] = insertCode(optionTables[0], 18, resetNewGameSkipCodes);
        dialogCurrent = 1;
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
          mainMenuActive = false;
          loopActive = true;
          continueIndex = getSelectedLevelIndex();
          resetLevel();
        }
        break;

      case 12: // '\f'
      {
        screenState = 10;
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
        runTextBoxLoop();
        releaseTexts();
        releaseImages();
        pieceFrames = null;
        markerImages = null;
        counterValues = null;
        counterLimits = null;
        bombFrames = null;
        enemyFrames = null;
        iconImages = null;
        screenState = 1;
        break;
      }

      case 13: // '\r'
        showAboutScreen();
        break;

      case 28: // '\034'
        openUrl();
        break;

      case 29: // '\035'
        openPopupScreen();
        break;

      default:
        loopActive = false;
        mainMenuActive = false;
        break;
      }
    } while(true);
  }

  private void runSplashAnimation()
  {
    // The splash is painted in phase 13.
    screenState = 13;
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
      iS -= iP;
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
        // The slide moves screenWidth / 8 per frame, at least 1. pageSlideWidth is screenWidth, so a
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
        // Up and down move by one row of three and keep
        // selectedPageCell inside 0..8.
        case -2: // 'þ'
        case KEY_NUM8:
          if(scrollRemaining > 0)
          {
            nextAction = 0;
            break;
          }
          if(selectedPageCell <= 5)
            selectedPageCell += 3;
          nextAction = 0;
          break;

        case -1:
        case KEY_NUM2:
          if(scrollRemaining > 0)
          {
            nextAction = 0;
            break;
          }
          if(selectedPageCell >= 3)
            selectedPageCell -= 3;
          nextAction = 0;
          break;

        case -3:
        case KEY_NUM4:
          if(scrollRemaining > 0)
          {
            nextAction = 0;
            break;
          }
          // selectedPageCell holds a position 0..8 in a 3-wide grid. Leaving the left column moves to
          // the previous currentPage and lands in its right column (+2). If there is no previous
          // one, the cursor stays put.
          switch(selectedPageCell)
          {
          case 0:
          case 3:
          case 6:
            currentPage--;
            if(currentPage < 0)
              currentPage = 0;
            else
            {
              selectedPageCell += 2;
              scrollRemaining = pageSlideWidth;
              scrollDirection = 1;
            }
            break;

          default:
            selectedPageCell--;
            break;
          }
          nextAction = 0;
          break;

        case -4:
        case KEY_NUM6:
          if(scrollRemaining > 0)
          {
            nextAction = 0;
            break;
          }
          // From the right column (2, 5, 8) this moves to the next currentPage and lands in its
          // left column (-2). It is capped at getPageCount() - 1.
          switch(selectedPageCell)
          {
          case 2:
          case 5:
          case 8:
            currentPage++;
            int rowsOnPage;
            if(currentPage >= (rowsOnPage = getPageCount()))
            {
              currentPage = rowsOnPage - 1;
            } else
            {
              selectedPageCell -= 2;
              scrollRemaining = pageSlideWidth;
              scrollDirection = -1;
            }
            break;

        default:
          selectedPageCell++;
          break;
          }
          nextAction = 0;
          break;

        // Any of these codes confirms the choice, and KEY_POUND or -7 cancels it.
        case -5:
        case -6:
        case KEY_STAR:
        case KEY_NUM5:
          if(scrollRemaining > 0)
          {
            nextAction = 0;
            break;
          }
          // Refuses a level at or past unlockedLevels unless all levels are unlocked. It only flags
          // hasNewAction and keeps the loop running.
          if(getSelectedLevelIndex() >= unlockedLevels && !allLevelsUnlocked)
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
        case KEY_POUND:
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
    screenState = 1;
  }

  private void prepareMenuScreen()
  {
    // Menu images are dropped before the selection images load, so both sets are never held
    // together.
    overlayImage = null;
    menuBackdrop = null;
    headerImages = null;
    buttonPressedImage = null;
    buttonImage = null;
    isSliding = true;
    screenState = 5;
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
    pageSlideWidth = screenWidth;
    totalValue = totalProgress();
    scoreValue = totalScore();
    advanceProgress(1);
    screenState = 6;
    resetMessage();
    isSliding = false;
  }

  private final void showSoundQuestion()
  {
    // The previous screenState is restored after the text closes, so the caller's screen state resumes.
    byte savedState = screenState;
    inTitle = true;
    screenState = 10;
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
    runTextBoxLoop();
    releaseTexts();
    releaseImages();
    screenState = savedState;
    inTitle = false;
  }

  private final void initPointerSupport()
  {
    // Touch screens get the touch controls. The 3x4 touch keypad of checkCheatKeypad sends the
    // codes of the phone keys 1 to 9, '*', '0' and '#', row by row.
    isTouchMode = hasPointerEvents();
    cheatKeyMap = new int[] {
      49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35
    };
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
    iconImages = null;
    selpImages = null;
    selsImages = null;
    starsImage = null;
  }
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
    public static int totalRows;
    public static int rowsScrolled;
    public static int[] tileWeights;
    public static int scrollPixels;
    public static int scrollPixelsTotal;
    public static int effectSlots = 1;
    public static int cellDataSize = 20;
    public static int tileKindCount = 15;
    public static int selectedOption;
    // One frame: tickFlash ends the aim (cursorMode 1) on the frame after a shot.
    public static int bombCooldownTime = 1;
    public static boolean pointerDown;
    public static boolean scrollLocked;
    public static boolean cheatsEnabled;
    public static boolean longPressFired;
    public static boolean listScrollable;
    public static boolean soundOff;
    public static boolean boardChanged;
    public static boolean skipEffects;
    public static boolean inputActive;
    public static int[][] cells;
    public static int[][] scrolledCells;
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
    public static int scrollTimer;
    public static int delayTimer;
    public static int[][] flyingItems;
    public static Image flyingItemImage;
    public static int cursorColumn;
    public static int menuFooterHeight;
    public static int pendingAction;
    public static int[] cheatKeyBuffer;
    public int[] cheatKeyMap;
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
    public int flyDeviceState = -1;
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

    // Clears the cell at (column, row) and fills it with a new random tile.
    private static void spawnCell(int column, int row) {
        // Storage is allocated on the first spawn, one record per board position; actors use the
        // same record size.
        if (cellData == null) {
            cellData = new int[columns * rows][cellDataSize];
            actorTable = new int[effectSlots][cellDataSize];
        }
        if (drawIndex == null) {
            drawIndex = new int[columns * rows];
        }
        int kind = randomTileKind(true);
        int index = boardSprites[row][column];
        int[] cell = cellData[index];
        // The record is zeroed first, so a type 0 position returns as an empty cell with kind 0.
        for (int k = cell.length - 1; k >= 0; k--) {
            cell[k] = 0;
        }
        switch (boardTiles[row][column]) {
            case 0:
                return;
            case 3:
                queueTipOnce(9);
                break;
            // Types 5 and 6 force the kind once and then become ordinary type 1, so the next spawn
            // there is random again.
            case 5:
                kind = 8;
                boardTiles[row][column] = 1;
                break;
            case 6:
                // This gives kinds 13 to 15, the same range shuffleCells leaves in place.
                kind = 13 + BoardUtil.randomRange(0, 2);
                boardTiles[row][column] = 1;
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
        if (screenState != 5 && !restarting) {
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
            int index = boardSprites[row][column];
            // Mode 2 turns type 1 into type 2; mode 3 turns type 3 into 1 and type 4 into 3. Both
            // set boardChanged.
            switch (gameMode) {
                case 2:
                    switch (boardTiles[row][column]) {
                        case 1:
                            boardTiles[row][column] = 2;
                            cellData[index][17] = 1;
                            cellData[index][15] = 1;
                            boardChanged = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (boardTiles[row][column]) {
                        case 3:
                        case 4:
                            cellData[index][17] = 3;
                            cellData[index][15] = 1;
                            boardTiles[row][column] = boardTiles[row][column] == 3 ? 1 : 3;
                            boardChanged = true;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            cellData[index][9] = effect;
            cellData[index][7] = 1;
            cellData[index][8] = -1;
            if (BoardUtil.abs(cellData[index][0]) == 7) {
                cellData[index][13] = 7;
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
        // The countdown wins over the move limit; with both at zero the frame is left as it
        // was.
        if (countdown > 0) {
            limitIconIndex = 0;
            return;
        }
        if (moveLimit > 0) {
            limitIconIndex = 7;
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
                targetIndex = boardSprites[row][column];
                found = true;
                continue;
            }
            // An empty position above is looked past sideways; if no filled column is found the
            // search stays in the original column.
            if (boardTiles[sourceRow][sourceColumn] == 0
                    && (sourceColumn = findNeighbor(sourceColumn, sourceRow, columns)) < 0) {
                sourceColumn = column;
            }
            targetIndex = boardSprites[row][column];
            int sourceIndex = boardSprites[sourceRow][sourceColumn];
            // Only positive kinds move; empty and negated cells are passed over.
            if (cellData[sourceIndex][0] > 0) {
                found = true;
                System.arraycopy(cellData[sourceIndex], 0, cellData[targetIndex], 0, cellData[targetIndex].length);
                // The copied record keeps its pixel position shifted by the distance travelled.
                cellData[targetIndex][2] += cellHeight * (row - sourceRow);
                cellData[targetIndex][1] += cellWidth * (column - sourceColumn);
                for (int k = cellDataSize - 1; k >= 0; k--) {
                    cellData[sourceIndex][k] = 0;
                }
            }
        }
        if (screenState != 5 && !restarting) {
            // Negative fixed-point offsets make the tile start at its old place and slide in; a
            // tile spawned for row 2 starts three cell heights up.
            cellData[targetIndex][3] -= BoardUtil.toFixed(cellWidth * (column - sourceColumn));
            cellData[targetIndex][4] -= BoardUtil.toFixed(cellHeight * (row - sourceRow));
            cellData[targetIndex][6] = delay;
        }
    }

    // Scrolls the board up by up to two rows, filling the bottom from the level layout.
    private static void scrollBoard() {
        if (!scrollLocked && !gameOver) {
            // Nothing to do once the last layout row is on screen.
            if (rows + rowsScrolled >= extraRows) {
                return;
            }
            int shift = 2;
            // The shift is capped by the rows left: with 12 total, 8 visible and 3 already
            // scrolled, only 1 row moves.
            if (rows + rowsScrolled + 2 > extraRows) {
                shift = extraRows - rows - rowsScrolled;
            }
            // rowsScrolled is raised before the loop so the new bottom rows read the next layout
            // rows: with 8 visible rows and 2 scrolled, rows 6 and 7 take layout rows 8 and 9.
            rowsScrolled += shift;
            scrolledRows = new int[shift][columns];
            gridCache = new int[shift * columns][cellDataSize];
            overlayOffset = shift * cellHeight;
            rowOffset = overlayOffset;
            scrolling = true;
            // Rows run top to bottom, so each source row (row + shift) is read before it is
            // overwritten.
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    if (row + shift >= rows) {
                        boardTiles[row][column] = levelGrid[row + rowsScrolled][column];
                        spawnCell(column, row);
                    } else {
                        // Rows leaving the top are saved for the scroll animation; indexing
                        // gridCache by boardSprites needs those rows to map below shift *
                        // columns.
                        if (row < shift) {
                            scrolledRows[row][column] = boardTiles[row][column];
                            System.arraycopy(cellData[boardSprites[row][column]], 0, gridCache[boardSprites[row][column]], 0, cellDataSize);
                        }
                        boardTiles[row][column] = boardTiles[row + shift][column];
                        System.arraycopy(cellData[boardSprites[row + shift][column]], 0, cellData[boardSprites[row][column]], 0, cellDataSize);
                        // Moved tiles keep their drawn position and then animate up by the
                        // scrolled pixels.
                        cellData[boardSprites[row][column]][2] -= cellHeight * shift;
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
        if (ammo <= 0) {
            vibrateMedium = true;
            return;
        }
        // A bomb is spent and the cooldown restarted even when the cursor cell is empty.
        ammo--;
        changeCount = bombCooldownTime;
        int index = boardSprites[cursorRow][cursorX];
        if (cellData[index][0] > 0) {
            // Negating the kind marks the cell as taken; points are basePoints times 5, so basePoints 4
            // gives 20.
            cellData[index][0] = -cellData[index][0];
            chainFlip(cursorX, cursorRow);
            int points = basePoints * 5;
            addScore(points);
            spawnEffect(points, cursorX, cursorRow, 0, 0);
        }
    }

    public final void showNotify() {
        isHidden = false;
        // After a hide (1) the stage becomes 2, so the next key restarts the menu music; resume errors are swallowed.
        if (resumeStage == 1) {
            resumeStage++;
        }
        try {
            resumeMusic();
        } catch (Exception e) {
        }
    }

    // Swaps every ordinary tile with another random ordinary tile; kinds 13..15 stay in place.
    private static void shuffleCells() {
        int cellCount = columns * rows;
        int[] swap = new int[cellDataSize];
        for (int index = 0; index < cellCount; index++) {
            int[] cell = cellData[index];
            // Only fields 0, 12, 18 and 19 move; position and animation data stay with the board
            // slot.
            if (cell[0] != 0 && (cell[0] < 13 || cell[0] > 15)) {
                int other = BoardUtil.randomRange(0, cellCount - 1);
                // Probes forward with wrap-around from a random start; needs at least two ordinary
                // tiles or the search never ends.
                while (other == index || cellData[other][0] == 0 || cellData[other][0] >= 13 && cellData[other][0] <= 15) {
                    if (++other >= cellCount) {
                        other = 0;
                    }
                }
                swap[0] = cell[0];
                swap[12] = cell[12];
                swap[19] = cell[19];
                swap[18] = cell[18];
                cell[0] = cellData[other][0];
                cell[12] = cellData[other][12];
                cell[19] = cellData[other][19];
                cell[18] = cellData[other][18];
                cellData[other][0] = swap[0];
                cellData[other][12] = swap[12];
                cellData[other][19] = swap[19];
                cellData[other][18] = swap[18];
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
        playSoundEffect(sound, false);
    }

    private static void stopMusic() {
        SoundPlayer.stop();
    }

    private static void resumeMusic() {
        SoundPlayer.resume();
    }

    private final void playSoundIfOn(int sound) {
        if (!effectsEnabled) {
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
        if (backPressed && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height && pointerX >= x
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
            backPressed = true;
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
            nextAction = KEY_NUM5;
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
        menuTitle = dialogData[dialogCurrent][1];
        fittingItems = 0;
        dialogScroll = 0;
        // Starting at -dialogSpacing makes n items take n heights plus n-1 gaps: height 20, spacing
        // 4 and area 100 fit 4 items in 92 pixels, top offset 4.
        int usedHeight = -dialogSpacing;
        int step = itemHeight + dialogSpacing;
        byte itemCount = dialogData[dialogCurrent][2];
        int areaHeight = dialogLimit;
        int counted = 0;
        while (usedHeight + step <= areaHeight && counted < itemCount) {
            counted++;
            usedHeight += step;
            fittingItems++;
        }
        dialogVisibleRows = fittingItems;
        dialogTop = dialogBaseTop + (areaHeight - usedHeight >> 1);
        dialogBottom = usedHeight;
        if (isSpecialState()) {
            // With a softkey bar the menu and its footer are centred on the whole screen instead.
            dialogTop = screenHeight - (dialogBottom + menuFooterHeight) >> 1;
        } else {
            menuFooterHeight = 0;
        }
        // A selection past the fitting items scrolls so it becomes the last visible line.
        if (dialogSelect >= dialogVisibleRows) {
            dialogScroll = (byte) (dialogSelect - dialogVisibleRows + 1);
        }
        if (itemCount > dialogVisibleRows) {
            listScrollable = true;
            return;
        }
        listScrollable = false;
    }

    private static void drawMenuItem(Graphics graphics, int x, int y, int width, byte item, boolean selected) {
        byte textId = menuItemText(item);
        int font = fontIndex(selected ? fontSelected : fontNormal);
        int padding = fonts[font].stringWidth("0");
        int maxWidth = dialogWidth;
        // Text width adds one "0" width of padding on each side, capped at the item width; it
        // sizes the highlight.
        int textWidth = (textId >= 0 ? fonts[font].stringWidth(dialogLabels[textId]) : 0) + (padding << 1);
        if (textWidth > maxWidth) {
            textWidth = maxWidth;
        }
        drawSelector(graphics, dialogX + itemCenterOffset, y + (itemHeight >> 1), dialogWidth, itemHeight, selected);
        if (textId >= 0) {
            BoardUtil.drawText(graphics, fonts[font], dialogLabels[textId], dialogX, y, dialogWidth, itemHeight, selected,
                    dialogX + itemCenterOffset, y + (itemHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        if (selected) {
            drawSelectionArrows(graphics, dialogX + itemCenterOffset, y + (itemHeight >> 1), textWidth);
        }
        if (isTapIn(x, y, width, itemHeight)) {
            dialogSelect = item;
            if (isOptionItem(dialogSelect)) {
                // Split items: a tap right of centre gives KEY_NUM6; left of centre gives KEY_NUM4
                // when resume is available, else KEY_NUM6.
                if (pressX >= dialogX + itemCenterOffset) {
                    nextAction = KEY_NUM6;
                    vibrateMedium = true;
                    return;
                }
                if (resumeAvailable) {
                    nextAction = KEY_NUM4;
                } else {
                    nextAction = KEY_NUM6;
                }
                vibrateMedium = true;
            } else {
                nextAction = KEY_NUM5;
                vibrateMedium = true;
            }
        }
    }

    // Returns the text id of a menu item, or the negated entry when it points past the menu table.
    private static byte menuItemText(byte item) {
        // Item entries start at index 4 of the menu row.
        byte entry = dialogData[dialogCurrent][item + 4];
        byte textId = -1;
        // An entry beyond the table is returned negated.
        if (dialogData.length <= entry) {
            return (byte) -entry;
        }
        switch (dialogData[entry][0]) {
            case 1:
                textId = dialogData[entry][1];
                break;
            case 2:
                // Type 2 entries give the text of their current option, chosen by the value at [2]
                // from index 4 on. Types other than 1 to 3 give -1.
                textId = dialogData[entry][dialogData[entry][2] + 4];
                break;
            case 3:
                textId = dialogData[entry][1];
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
