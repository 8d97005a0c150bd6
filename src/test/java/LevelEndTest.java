/*
 * JUnit tests that play the real game through Emulator's keys and check GameScreen's static state.
 * A test often sets scores, moves or time directly to put the game one step from an outcome, then
 * makes a real move. Private checks are called by reflection. Most tests finish with toMenu or
 * end, so the next test finds the main menu and level 1 locked again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level end, hints, bombs and the reshuffle, through the keys of the screen NET_Lizard shows. */
public class LevelEndTest {

	@Test
	public void reachingTheGoalShowsTheResultAndFireStartsTheNextLevelUnlocked() throws Exception {
		GameScreen s = Emulator.start();
		// One point short, so any run reaches the goal.
		GameScreen.levelScore = 599; // level 1 (mode 5) asks for 600 points in 25 moves
		Emulator.swap(s, Emulator.findSwap(true));
		over(s, false); // a box that comes up on the way is closed
		assertTrue(GameScreen.levelWon);
		assertEquals(3, GameScreen.activeSlotCount); // 1 move of 25: more than 30 % to spare
		// Three 12x12 stars make 432 pixels of the star colour.
		assertEquals("three full 12x12 stars (star0/2/3) on the panel", 3 * 144, Emulator.pixels(s, 0xFFD800, 3 * 144));
		assertEquals("the moves icon (pic_7, 100 px) on the panel's last row and by the HUD's counter", 200, Emulator.pixels(s, 0xFF6060, 200));
		assertTrue(GameScreen.levelCounts[0] >= 600);
		Emulator.key(s, -5);
		Emulator.waitFor("next level's goal box");
		assertEquals("a timed level: the time icon (pic_0) in the goal box and by the HUD's counter", 200, Emulator.pixels(s, 0x40C0FF, 200));
		assertEquals(0, Emulator.pixels(s, 0xFF6060, 0));
		assertEquals(1, GameScreen.continueIndex);
		assertEquals(2, GameScreen.unlockedLevels);
		assertEquals(2, GameScreen.gameMode);
		Emulator.toMenu(s);
		// Only level 1 keeps a count, so the level select shows stars for it alone: three 7x7
		// stars plus the header's make 196 pixels.
		java.util.Arrays.fill(GameScreen.hitCounts, 1, GameScreen.hitCounts.length, 0); // only level 1 rated
		Emulator.choose(s, 1); // "Select level"
		Emulator.waitScreenState(6);
		assertEquals("level 1's three full 7x7 stars (sels1) and the header's", 4 * 49, Emulator.pixels(s, 0xFFD800, 4 * 49));
		assertEquals("the first page's 6x6 dot (selp1)", 36, Emulator.pixels(s, 0xE8E8E8, 36));
		// The right soft key leaves the level select for state 1.
		Emulator.key(s, -7);
		Emulator.waitScreenState(1);
	}

	@Test
	public void timeRunningOutRestartsTheLevel() throws Exception {
		GameScreen s = level(1, null); // mode 2, 120 s
		GameScreen.levelScore = 30000; // far more than the runs of a new board's own fill score
		long before = System.currentTimeMillis();
		// Zero time left makes the level end on the next frame.
		GameScreen.elapsedTime = 0;
		over(s, true); // the same level's goal box
		long after = System.currentTimeMillis();
		assertEquals(1, GameScreen.continueIndex);
		assertTrue("the score starts again", GameScreen.levelScore < 30000);
		// the full 120999 ms again, less what the clock ran while runs of the new board's fill cleared before the box
		assertTrue(GameScreen.elapsedTime + " ms", GameScreen.elapsedTime <= 120999 && GameScreen.elapsedTime >= 120999 - (after - before));
		Emulator.toMenu(s);
	}

	@Test
	public void aHintCostsPointsAndIsRefusedWithABoxWhenThePointsAreShort() throws Exception {
		GameScreen s = Emulator.start();
		GameScreen.levelScore = GameScreen.hintCost - 1;
		// 48 is the '0' key's code, which asks for a hint.
		Emulator.key(s, 48);
		assertTrue(GameScreen.hintBoxShown && GameScreen.screenState == 10); // "not enough points"
		assertFalse(GameScreen.hintHighlighted);
		Emulator.key(s, -5);
		// The refused hint leaves the score as it was.
		assertEquals(GameScreen.hintCost - 1, GameScreen.levelScore);
		GameScreen.levelScore = GameScreen.hintCost + 5;
		Emulator.key(s, 48);
		assertFalse(GameScreen.hintBoxShown);
		// cost+5 minus the cost leaves 5.
		assertEquals(5, GameScreen.levelScore);
		assertTrue(GameScreen.hintHighlighted); // two cells of a swap blink
		Emulator.toMenu(s);
	}

	@Test
	public void starAimsABombFiveFiresItAtTheCursorAndItsThreeByThreeBlastScores() throws Exception {
		GameScreen s = Emulator.start();
		GameScreen.ammo = 0;
		// 42 is '*'; with no bombs left it brings up a box instead of aiming.
		Emulator.key(s, 42);
		assertTrue(GameScreen.noBombsBoxShown && GameScreen.screenState == 10); // "You have no bombs."
		Emulator.key(s, -5);
		Emulator.settle(s);
		GameScreen.ammo = 2;
		Emulator.goTo(s, 2, 2);
		// the soft keys' blue: the HUD bar's 1616 px, Bomb's (its badge beside it) and Menu's 569 px
		assertEquals("Menu is drawn while a bomb is held", 2758, Emulator.pixels(s, 0x4883B5, 2758));
		int before = GameScreen.levelScore;
		Emulator.key(s, 42);
		assertEquals(1, GameScreen.cursorMode);
		// 53 is '5', which fires at the cursor and uses one bomb.
		Emulator.key(s, 53);
		assertEquals(1, GameScreen.ammo);
		assertTrue(GameScreen.levelScore - before >= 8 * 5 + 5 * GameScreen.basePoints); // eight neighbours 5 each, the centre 25
		// Up to 40 polls of 50 ms for the aim to end.
		for (int i = 0; i < 40 && GameScreen.cursorMode != 0; i++)
			Thread.sleep(50);
		assertEquals(0, GameScreen.cursorMode); // the aim ends after the shot
		Emulator.settle(s);
		Emulator.toMenu(s);
	}

	@Test
	public void aBoardWithoutMovesIsReshuffledAfterTheMessageAndTheLevelKeepsItsProgress() throws Exception {
		GameScreen s = Emulator.start();
		GameScreen.levelScore = 77;
		GameScreen.elapsedBase = 3;
		// no run and no swap that makes one
		Emulator.stage(new String[] { "123456", "345612", "561234", "123456", "345612", "561234" });
		Emulator.reshuffled(s);
		// The reshuffle keeps the moves used and the level: elapsedBase stays 3 and continueIndex
		// stays 0.
		assertEquals(3, GameScreen.elapsedBase);
		assertTrue(GameScreen.levelScore >= 77);
		assertEquals(0, GameScreen.continueIndex);
		Emulator.toMenu(s);
	}

	/** Stars for the share of the goal left over: more than 30 % three, 20 % two, 10 % one; none past the goal. */
	@Test
	public void starsFollowTheShareOfTheGoalToSpare() throws Exception {
		// Private and static: the method is opened by reflection and invoked with a null receiver.
		java.lang.reflect.Method rating = GameScreen.class.getDeclaredMethod("getLevelRating", new Class[] { int.class });
		rating.setAccessible(true);
		Emulator.menu();
		int goal = GameScreen.levelGoals[0], hits = GameScreen.hitCounts[0];
		GameScreen.levelGoals[0] = 100;
		// With a goal of 100: 69 leaves 31 % and gives three stars; 70 leaves exactly 30 % and
		// gives two; 90 leaves 10 % and gives none; 101 is past the goal.
		int[] h = { 69, 70, 79, 80, 89, 90, 101 }, stars = { 3, 2, 2, 1, 1, 0, 0 };
		for (int i = 0; i < h.length; i++) {
			GameScreen.hitCounts[0] = h[i];
			assertEquals(stars[i], ((Integer) rating.invoke(null, new Object[] { new Integer(0) })).intValue());
		}
		// The shared static tables are restored for later tests.
		GameScreen.levelGoals[0] = goal;
		GameScreen.hitCounts[0] = hits;
	}

	/** Mode 3: a run on the last marked target takes its last layer and wins; the HUD counts 16 of 16. */
	@Test
	public void clearingTheLastMarkedTargetCompletesModeThree() throws Exception {
		GameScreen s = level(2, null); // mode 3: 16 marked targets, the middle 4 two layers deep
		assertEquals(16, GameScreen.targetCount);
		// The swap is done on a copy of the kinds, to find which of its two cells ends up in the
		// run.
		int w = GameScreen.columns, m[] = Emulator.findSwap(true), k[] = Emulator.kinds(), t = k[m[0] * w + m[1]];
		k[m[0] * w + m[1]] = k[m[2] * w + m[3]];
		k[m[2] * w + m[3]] = t;
		// i is 0 when the first cell is in a run, otherwise 2, so (m[i], m[i+1]) is that cell.
		int i = inRun(k, m[0], m[1]) ? 0 : 2;
		GameScreen.boardTiles[m[i]][m[i + 1]] = 3; // one layer left, on a cell of the swap's run
		for (int r = 0; r < GameScreen.rows; r++)
			for (int c = 0; c < w; c++)
				if (r != m[i] || c != m[i + 1])
					GameScreen.boardTiles[r][c] = 1; // cleared
		// The real swap clears that cell's last layer, the only target still open.
		Emulator.swap(s, m);
		over(s, false);
		assertTrue(GameScreen.levelWon);
		assertEquals(16, GameScreen.targetsDone); // the HUD's done/target
		Emulator.toMenu(s);
	}

	/** Mode 6: once no rock is above the bottom row the board scrolls up; every rock gone with the last row in sight wins. */
	@Test
	public void bombingTheRocksDigsTheBoardDownToTheLevelsDepth() throws Exception {
		// mode 6: 11 rows, 6 in sight; rocks in the last three, columns 0, 2, 4. Staged with no run and a move in columns
		// 0-2 of its last two rows, which the bombs move down whole (the board never lacks a move); new pieces are
		// blockers, so no run of new pieces breaks a rock: only the bombs dig
		GameScreen s = level(3, new String[] { "123456", "345612", "561234", "234561", "112345", "451623" });
		assertEquals(5, GameScreen.targetCount); // the rows below the screen
		// scrolled waits for the count and then for a still board.
		scrolled(s, 4); // no rock in sight: 2 rows, twice
		assertEquals(2, GameScreen.targetsDone); // the top rock is 2 rows up
		bomb(s, 5, 1);
		bomb(s, 5, 4);
		scrolled(s, 5); // the last row, with 3 rocks
		assertEquals(4, GameScreen.targetsDone);
		bomb(s, 5, 1);
		bomb(s, 5, 4);
		// These two bombs remove the last rocks, which wins the level.
		over(s, false);
		assertTrue(GameScreen.levelWon);
		assertEquals(5, GameScreen.targetsDone);
		// end restores the tip flags that level's staging replaced, then goes back to the menu.
		Emulator.end(s);
	}

	/** Mode 5's move limit: a swap without a run costs no move; the last move with the score short restarts the level. */
	@Test
	public void theLastMoveWithTheScoreShortRestartsTheLevel() throws Exception {
		GameScreen s = Emulator.start(); // 600 points in 25 moves
		// 24 of the 25 moves are already used.
		GameScreen.elapsedBase = 24;
		Emulator.swap(s, Emulator.findSwap(false));
		Emulator.settle(s);
		// The swap made no run, so no move was counted.
		assertEquals(24, GameScreen.elapsedBase);
		GameScreen.levelScore = 400; // short of 600 by more than a run scores, and more than a new board's own fill scores
		Emulator.swap(s, Emulator.findSwap(true));
		over(s, true); // the same level again
		assertEquals(0, GameScreen.continueIndex);
		// The restart sets the moves used back to 0.
		assertEquals(0, GameScreen.elapsedBase);
		assertTrue("the score starts again", GameScreen.levelScore < 400);
		Emulator.toMenu(s);
	}

	/** After the last of the level select's levelCount levels the game keeps it as the continue level and goes to the main menu. */
	@Test
	public void finishingTheLastLevelSavesItForContinueAndShowsTheMainMenu() throws Exception {
		GameScreen s = Emulator.start();
		// The last level's index, so winning it leaves no next level.
		GameScreen.continueIndex = GameScreen.levelCount - 1; // 45 cells: 5 pages of 9
		GameScreen.levelScore = 599;
		Emulator.swap(s, Emulator.findSwap(true));
		over(s, false);
		Emulator.key(s, -5);
		for (int i = 0; i < 100 && !(GameScreen.mainMenuActive && GameScreen.dialogData != null); i++)
			Thread.sleep(50);
		assertTrue(GameScreen.mainMenuActive && GameScreen.dialogData != null);
		// Cleared first, so the 44 checked below can only come from the saved record.
		GameScreen.continueIndex = 0;
		java.lang.reflect.Method load = GameScreen.class.getDeclaredMethod("loadRecord", new Class[] { byte.class });
		load.setAccessible(true);
		// Reloads record slot 3 through the private loadRecord.
		load.invoke(null, new Object[] { new Byte((byte) 3) });
		assertEquals(44, GameScreen.continueIndex);
		Emulator.toMenu(s);
	}

	/** Win tests: mode 2 every cell marked 2; mode 3 no 3 or 4 layer left, a clear taking one (4 to 3, 3 to 1); mode 6 no rock left. */
	@Test
	public void eachModesWinTestCountsItsGoalCells() throws Exception {
		java.lang.reflect.Method solved = GameScreen.class.getDeclaredMethod("isPuzzleSolved", new Class[] { boolean.class });
		java.lang.reflect.Method hit = GameScreen.class.getDeclaredMethod("triggerCellEffect", new Class[] { int.class, int.class, int.class });
		solved.setAccessible(true);
		hit.setAccessible(true);
		Emulator.menu();
		// A 2x2 board replaces the level's, so the win tests see only these four cells.
		GameScreen.rows = GameScreen.extraRows = GameScreen.columns = 2;
		GameScreen.boardSprites = new int[][] { { 0, 1 }, { 2, 3 } };
		GameScreen.cellData = new int[4][20];
		GameScreen.gameMode = 2;
		GameScreen.boardTiles = new int[][] { { 1, 2 }, { 2, 2 } };
		assertFalse(solved(solved, true));
		GameScreen.boardTiles[0][0] = 2;
		assertTrue(solved(solved, false));
		GameScreen.gameMode = 3;
		GameScreen.boardTiles = new int[][] { { 4, 3 }, { 1, 0 } };
		assertFalse(solved(solved, true));
		// The 4 and the 3 are counted as targets.
		assertEquals(2, GameScreen.targetCount);
		Object[] a = { new Integer(0), new Integer(0), new Integer(1) };
		hit.invoke(null, a);
		// One hit takes a cell from 4 layers to 3.
		assertEquals(3, GameScreen.boardTiles[0][0]);
		assertFalse(solved(solved, false));
		hit.invoke(null, a);
		hit.invoke(null, new Object[] { new Integer(1), new Integer(0), new Integer(1) });
		// After the three hits no 3 or 4 is left, so the board is solved.
		assertTrue(solved(solved, false));
		GameScreen.gameMode = 6;
		GameScreen.boardTiles = new int[][] { { 6, 1 }, { 1, 1 } };
		// Called once with counting on, before any rock is placed.
		solved(solved, true);
		// Sprite 2 sits at row 1, column 0, the bottom row of this board.
		GameScreen.cellData[2][0] = 14; // a rock in the bottom row
		assertFalse(solved(solved, false));
		assertEquals(1, GameScreen.targetsDone);
		GameScreen.cellData[2][0] = 1;
		assertTrue(solved(solved, false));
	}

	// --- helpers ---

	/** Level i (0-based) from the level select, its goal box closed and its board still; a board given is staged while the goal box holds the game. */
	private static GameScreen level(int i, String[] board) throws Exception {
		// Five levels unlocked, so levels 0 to 4 can be picked.
		GameScreen s = Emulator.menu();
		GameScreen.unlockedLevels = 5;
		Emulator.choose(s, 1);
		Emulator.waitScreenState(6);
		// The select grid has three cells per row: i=3 is one step down and none right.
		for (int k = 0; k < i / 3; k++)
			Emulator.key(s, -2);
		for (int k = 0; k < i % 3; k++)
			Emulator.key(s, -4);
		Emulator.key(s, -5);
		Emulator.waitFor("goal box");
		if (board != null) {
			Emulator.blockersOnly();
			Emulator.stage(board);
		}
		// The board is staged while the goal box holds the game; this fire closes the box.
		Emulator.key(s, -5);
		Emulator.settle(s);
		return s;
	}

	/** Waits for the level's end, or with intro for the goal box of the next start; a box that comes up on the way (tip, no moves) is closed. */
	private static void over(GameScreen s, boolean intro) throws Exception {
		// Up to 300 polls (about 15 s). Fire closes any box except the goal box being waited for.
		for (int i = 0; i < 300 && !(intro ? GameScreen.inIntro && GameScreen.screenState == 10 : GameScreen.gameOver); i++) {
			Thread.sleep(50);
			if (GameScreen.screenState == 10 && !(intro && GameScreen.inIntro))
				Emulator.key(s, -5);
		}
		assertTrue("screen state " + GameScreen.screenState + " tip " + GameScreen.tipBoxShown + " no moves " + GameScreen.noMovesBoxShown, intro ? GameScreen.inIntro : GameScreen.gameOver);
	}

	/** A bomb fired at (r, c) on a still board: '*' aims (the aim ends after the shot), '5' fires. */
	private static void bomb(GameScreen s, int r, int c) throws Exception {
		Emulator.settle(s);
		// One bomb per shot, whatever was left before.
		GameScreen.ammo = 1;
		Emulator.goTo(s, r, c);
		Emulator.key(s, 42);
		Emulator.key(s, 53);
	}

	/** Waits for the board of mode 6 to have scrolled n rows and to be still. */
	private static void scrolled(GameScreen s, int n) throws Exception {
		for (int i = 0; i < 100 && GameScreen.rowsScrolled < n; i++)
			Thread.sleep(50);
		Emulator.settle(s);
		assertEquals(n, GameScreen.rowsScrolled);
	}

	/** Whether cell (r, c) of the kinds k lies in a row or column of 3 alike. */
	private static boolean inRun(int[] k, int r, int c) {
		int w = GameScreen.columns, n = GameScreen.rows, v = k[r * w + c], h = 1, u = 1;
		// h counts the run across and u the run down, each starting at 1 for the cell itself.
		for (int i = c - 1; i >= 0 && k[r * w + i] == v; i--)
			h++;
		for (int i = c + 1; i < w && k[r * w + i] == v; i++)
			h++;
		for (int i = r - 1; i >= 0 && k[i * w + c] == v; i--)
			u++;
		for (int i = r + 1; i < n && k[i * w + c] == v; i++)
			u++;
		return h >= 3 || u >= 3;
	}

	private static boolean solved(java.lang.reflect.Method m, boolean count) throws Exception {
		// Boxes the flag for the reflective call and unboxes the Boolean it returns.
		return ((Boolean) m.invoke(null, new Object[] { Boolean.valueOf(count) })).booleanValue();
	}
}
