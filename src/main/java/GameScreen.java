import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
  public static int cellHeight;
  public static int cellWidth;
  public static boolean isLoading2;
  public static byte fontIndex;
  public static byte fontIndex2;
  public static int frameCount;
  public static int lifeCount;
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
  public static byte fxFrameField;
  public static byte fxTimerField;
  public static byte activeIndex;
  public static byte phase;
  public static byte menuState;
  public static int cellFieldCount;
  public static int maxValue;
  public static int cellCount;
  public static int doneLevels;
  public static int exitCode;
  public static int effectFieldCount;
  public static int frameTicks;
  public static int[] messageQueue;
  public static boolean anyCellChanged;
  public static boolean cheatEnabled;
  public static boolean cursorMoved;
  public static boolean isSelecting;
  public static boolean bounceActive;
  public static boolean bombActive;
  public static boolean isBusy;
  public static boolean gameEnded;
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
  public static boolean hasKey;
  public static int cursorX;
  public static int cursorRow;
  public static TextFont[] fonts;
  private static int screenHeight;
  private static int centerY;
  public static int completedCount;
  public static int elapsedBase;
  public static long elapsedTime;
  public static int[][] explosionRects;
  public static int bonusBarState;
  public static boolean hardMode;
  public static int[] cheatBuffer;
  public static int[][] iconIndex;
  public static byte cheatProgress;
  public static boolean[] cheatUnlocked;
  public static int maxScore;
  public static int boardCells;
  public static boolean hasSpecial;
  public static byte effectType;
  public static int[][] effects;
  public static int lastCell;
  public static byte phase2;
  public static int damageScale;
  public static int bonusLevel;
  public static int[][] slotData;
  public static boolean[] unlockFlags;
  public static int maxProgress;
  public static int ammo;
  public static boolean playerAlive;
  public static int blinkParam;
  public static String[][] messageTable;
  private static long idleSince;
  public static boolean hasEngine;
  public static byte[][] dialogData;
  public static boolean cheatMode;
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
   * The multiplier is the run length minus 2: bonusLevel 10, damageScale 1 and a run of 4 give 20.
   * The early return leaves damageApplied unset.
   */
  private static int computeDamage(int level) {
    if (phase2 == 5 || isBusy) {
      return 0;
    }
    int k = (level - 2);
    int damage = bonusLevel * k * damageScale;
    damageApplied = true;
    return damage;
  }

  private static void assignRandomRoom() {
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
    // activeIndex column is 0 counts as free, so a type of 0 never occupies one.
    for (int slot = effects.length - 1; slot >= 0; slot--) {
      if (effects[slot][activeIndex] == 0) {
        effects[slot][activeIndex] = type;
        effects[slot][phase] = boardX + pixelX;
        effects[slot][menuState] = boardY + pixelY;
        effects[slot][fxTimerField] = effectType;
        effects[slot][fxFrameField] = 0;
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
      if (effects[slot][activeIndex] == 0) {
        effects[slot][activeIndex] = score;
        effects[slot][phase] = x;
        effects[slot][menuState] = y;
        effects[slot][fxTimerField] = effectType;
        return;
      }
    }
  }

  private final void showHelpScreen() {
    phase2 = 10;
    idleSince = 0L;
    bonusBarState = 1;
    isSelecting = true;
    int size = screenWidth < screenHeight ? screenWidth : screenHeight;
    // The shift binds looser than the minus, so this is (screenWidth - size) / 2, centring a
    // square of the smaller side. Example: 240x320 gives size 240 and left 0.
    int left = screenWidth - size >> 1;
    int centerYValue = centerY;
    int top = screenHeight - centerYValue >> 1;
    String message = messageTable[16][0];
    for (int i = 1; i < messageTable[16].length; i++) {
      StringBuffer sb = new StringBuffer();
      sb.append(message);
      sb.append("\r\n");
      String withBreak = sb.toString();
      StringBuffer sb2 = new StringBuffer();
      sb2.append(withBreak);
      sb2.append(messageTable[16][i]);
      message = sb2.toString();
    }
    layoutText(message, left, top, size, centerYValue, true, true, true, 128, false, true);
    // These settings hold only while runGameLoop runs. Afterwards phase2 is 2, whatever it was
    // before.
    runGameLoop();
    isSelecting = false;
    bonusBarState = -1;
    releaseTexts();
    phase2 = 2;
  }

  private static void addScore(int amount) {
    completedCount += amount;
    // Only the upper bound is enforced; negative amounts can take completedCount below zero.
    if (completedCount > maxScore) {
      completedCount = maxScore;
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
      slot[5] = findEmptyCell(type, col, row, true);
      slot[6] = findEmptyCell(type, col, row, false);
      break;
    }
  }

  private static void advanceProgress() {
    // ammo is capped at maxProgress, and cursorDir records frameTicks only when ammo actually
    // rises.
    if (ammo >= maxProgress) {
      ammo = maxProgress;
      return;
    }
    ammo++;
    cursorDir = frameTicks;
  }

  private static void markVisited(int cell) {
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
            if (phase2 != 5 && !isBusy) {
              addScore(20);
              spawnEffect(20, px, py, 0, 0);
            }
          }
          found = 0;
        }
      }
      if (found == 0 || spanX >= 3 || spanY >= 3) {
        if (apply && phase2 != 5 && !isBusy && !skipEffects) {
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
          if (spanX == 0 && spanY == 0 && !hardMode && apply) {
            // Only the run's last cell reaches this block. The slot position is that cell's fields
            // 1 and 2 minus half the run's pixel length, and a failed allocation adds progress
            // instead.
            if (BoardUtil.abs(type) == 7 && !launchFlyingItem(cellData[cell][1] - (startX * cellWidth >> 1), cellData[cell][2] - (startY * cellHeight >> 1))) {
              advanceProgress();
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
                markVisited(0);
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
                markVisited(1);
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
      int spare = 0;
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
    damageScale = 1;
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
    int[] temp = new int[cellFieldCount];
    System.arraycopy(cellData[first], 0, temp, 0, cellFieldCount);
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
        int prevBlink = blinkParam;
        // Outside cheatMode, item 8 is a slider: blinkParam moves by 10 within 0 to 100, and
        // pressing key 53 ('5') at the top wraps it to 0.
        if (item == 8 && !cheatMode) {
          if (pressed) {
            if (dialogData[item][2] == 0) {
              refreshWithState();
            }
            if (dialogData[item][2] < dialogData[item][1] - 1) {
              dialogData[item][2]++;
            }
            blinkParam += 10;
            if (blinkParam > 100) {
              if (key == 53) {
                blinkParam = 0;
                dialogData[item][2] = 0;
              } else {
                blinkParam = 100;
              }
            }
          } else {
            if (dialogData[item][2] > 0) {
              dialogData[item][2]--;
            }
            blinkParam -= 10;
            if (blinkParam < 0) {
              blinkParam = 0;
            }
          }
          setEngineRows(blinkParam);
          // Only crossing into or out of 0 starts or stops; steps inside the range only set the
          // rows.
          if (prevBlink == 0 && blinkParam > 0) {
            playerAlive = true;
            if (SoundPlayer.player == null) {
              refreshWithState();
            }
            if (hasSpecial) {
              updateAndPing();
            }
          }
          if (prevBlink != 0 && blinkParam == 0) {
            playerAlive = false;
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
          if (item == 1 && cheatMode) {
            handled = true;
            if (dialogData[item][2] == 0) {
              playerAlive = true;
              if (SoundPlayer.player == null) {
                refreshWithState();
              }
            } else {
              playerAlive = false;
            }
          }
          if (item == 9 && hasSpecial || item == 18 && hasKey) {
            handled = true;
            if (dialogData[item][2] == 0) {
              hasEngine = true;
              flushEngine();
            } else {
              hasEngine = false;
            }
          }
          if (item == 33 && hasSpecial) {
            handled = true;
            if (dialogData[item][2] == 0) {
              bombActive = false;
              stopMusic();
            } else {
              bombActive = true;
              updateAndPing();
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
    if (hardMode) {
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
    boolean changed;
    if (changed = updateBoard(false)) {
      return false;
    }
    // A pending cascade or an available move keeps the game going.
    if (hasMovablePieces()) {
      return false;
    }
    switch (gameMode) {
      case 2:
      case 3:
      case 6:
        if (isPuzzleSolved(false)) {
          // gameEnded true marks a win; the later returns with gameEnded false end by time or by
          // moves.
          gameEnded = true;
          return true;
        }
        break;
      case 5:
        if (completedCount >= frameCount) {
          gameEnded = true;
          return true;
        }
        break;
      default:
        break;
    }
    if (countdown > 0 && elapsedTime <= 0) {
      gameEnded = false;
      return true;
    }
    if (lifeCount > 0 && elapsedBase >= lifeCount) {
      gameEnded = false;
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
  private static void setEngineRows(int volume) {
    SoundPlayer.setVolume(volume);
  }

  // Sound effects were switched on: the player and its sounds are set up now if they are not yet,
  // since a player made for music alone has no sounds loaded.
  private static void flushEngine() {
    if (SoundPlayer.player == null) {
      SoundPlayer.init(NET_Lizard.instance);
    }
    if (SoundPlayer.sounds == null) {
      SoundPlayer.loadSounds();
    }
  }

}
