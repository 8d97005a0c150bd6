import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level end, hints, bombs and the reshuffle, through the keys of the screen NET_Lizard shows. */
public class LevelEndTest {

	@Test
	public void reachingTheGoalShowsTheResultAndFireStartsTheNextLevelUnlocked() throws Exception {
		GameScreen s = start();
		GameScreen.completedCount = 599; // level 1 (mode 5) asks for 600 points in 25 moves
		swap(s, findSwap(true));
		for (int i = 0; i < 300 && !GameScreen.gameOver; i++)
			Thread.sleep(50);
		assertTrue("phase " + GameScreen.phase2 + " pause " + GameScreen.inPause + " intro " + GameScreen.inIntro + " score " + GameScreen.completedCount + " moves " + GameScreen.elapsedBase + " menuP " + GameScreen.menuPending + " chg " + GameScreen.anyCellChanged + " busy " + GameScreen.busy + " dlg " + GameScreen.inDialog + " ld " + GameScreen.inLoading, GameScreen.gameOver);
		assertTrue(GameScreen.gameEnded);
		assertEquals(3, GameScreen.activeSlotCount); // 1 move of 25: more than 30 % to spare
		assertTrue(GameScreen.levelCounts[0] >= 600);
		Emulator.key(s, -5);
		waitFor("next level's goal box");
		assertEquals(1, GameScreen.continueIndex);
		assertEquals(2, GameScreen.levelTotal);
		assertEquals(2, GameScreen.gameMode);
		toMenu(s);
	}

	@Test
	public void timeRunningOutRestartsTheLevel() throws Exception {
		GameScreen s = level(1); // mode 2, 120 s
		GameScreen.completedCount = 30;
		GameScreen.elapsedTime = 0;
		waitFor("the same level's goal box");
		assertEquals(1, GameScreen.continueIndex);
		assertEquals(0, GameScreen.completedCount);
		assertEquals(120999, GameScreen.elapsedTime);
		toMenu(s);
	}

	@Test
	public void aHintCostsPointsAndIsRefusedWithABoxWhenThePointsAreShort() throws Exception {
		GameScreen s = start();
		GameScreen.completedCount = GameScreen.targetScore - 1;
		Emulator.key(s, 48);
		assertTrue(GameScreen.inLoading && GameScreen.phase2 == 10); // "not enough points"
		assertFalse(GameScreen.needsRedraw2);
		Emulator.key(s, -5);
		assertEquals(GameScreen.targetScore - 1, GameScreen.completedCount);
		GameScreen.completedCount = GameScreen.targetScore + 5;
		Emulator.key(s, 48);
		assertFalse(GameScreen.inLoading);
		assertEquals(5, GameScreen.completedCount);
		assertTrue(GameScreen.needsRedraw2); // two cells of a swap blink
		toMenu(s);
	}

	@Test
	public void starAimsABombFiveFiresItAtTheCursorAndItsThreeByThreeBlastScores() throws Exception {
		GameScreen s = start();
		GameScreen.ammo = 0;
		Emulator.key(s, 42);
		assertTrue(GameScreen.isSelecting && GameScreen.phase2 == 10); // "You have no bombs."
		Emulator.key(s, -5);
		settle(s);
		GameScreen.ammo = 2;
		goTo(s, 2, 2);
		int before = GameScreen.completedCount;
		Emulator.key(s, 42);
		assertEquals(1, GameScreen.cursorMode);
		Emulator.key(s, 53);
		assertEquals(1, GameScreen.ammo);
		assertTrue(GameScreen.completedCount - before >= 8 * 5); // the eight neighbours, 5 each
		settle(s);
		toMenu(s);
	}

	@Test
	public void aBoardWithoutMovesIsReshuffledAfterTheMessageAndTheLevelKeepsItsProgress() throws Exception {
		GameScreen s = start();
		int[][] cells = new int[GameScreen.cellData.length][];
		for (int r = 0; r < 6; r++)
			for (int c = 0; c < 6; c++) {
				int i = GameScreen.boardSprites[r][c];
				cells[i] = (int[]) GameScreen.cellData[i].clone();
				cells[i][0] = (c + 2 * r) % 6 + 1; // no run and no swap that makes one
			}
		GameScreen.completedCount = 77;
		GameScreen.elapsedBase = 3;
		GameScreen.cellData = cells;
		for (int i = 0; i < 100 && !(GameScreen.inDialog && GameScreen.phase2 == 10); i++)
			Thread.sleep(50);
		assertTrue(GameScreen.inDialog && GameScreen.phase2 == 10); // "No more moves!"
		Emulator.key(s, -5);
		waitFor("the goal box again");
		Emulator.key(s, -5);
		settle(s);
		assertEquals(3, GameScreen.elapsedBase);
		assertTrue(GameScreen.completedCount >= 77);
		assertEquals(0, GameScreen.continueIndex);
		toMenu(s);
	}

	/** Stars for the share of the goal left over: more than 30 % three, 20 % two, 10 % one; none past the goal. */
	@Test
	public void starsFollowTheShareOfTheGoalToSpare() throws Exception {
		java.lang.reflect.Method rating = GameScreen.class.getDeclaredMethod("getLevelRating", new Class[] { int.class });
		rating.setAccessible(true);
		menu();
		int goal = GameScreen.levelGoals[0], hits = GameScreen.hitCounts[0];
		GameScreen.levelGoals[0] = 100;
		int[] h = { 69, 70, 79, 80, 89, 90, 101 }, stars = { 3, 2, 2, 1, 1, 0, 0 };
		for (int i = 0; i < h.length; i++) {
			GameScreen.hitCounts[0] = h[i];
			assertEquals(stars[i], ((Integer) rating.invoke(null, new Object[] { new Integer(0) })).intValue());
		}
		GameScreen.levelGoals[0] = goal;
		GameScreen.hitCounts[0] = hits;
	}

	// --- helpers ---

	/** Picks the main menu's item at position i by keys. */
	private static void choose(GameScreen s, int i) throws Exception {
		while (GameScreen.dialogSelect != i)
			Emulator.key(s, GameScreen.dialogSelect > i ? -1 : -2);
		Emulator.key(s, -5);
	}

	/** The main menu; a game that an earlier failure left running is sent back there first. */
	private static GameScreen menu() throws Exception {
		if (NET_Lizard.instance != null && !GameScreen.hasSpecial)
			toMenu((GameScreen) javax.microedition.lcdui.Display.getDisplay(NET_Lizard.instance).getCurrent());
		return Emulator.mainMenu();
	}

	/** Level i (0-based) from the level select, its goal box closed and its board still. */
	private static GameScreen level(int i) throws Exception {
		GameScreen s = menu();
		GameScreen.levelTotal = 5;
		choose(s, 1);
		waitPhase(6);
		for (int k = 0; k < i; k++)
			Emulator.key(s, -4);
		Emulator.key(s, -5);
		waitFor("goal box");
		Emulator.key(s, -5);
		settle(s);
		return s;
	}

	private static void swap(GameScreen s, int[] m) throws Exception {
		goTo(s, m[0], m[1]);
		Emulator.key(s, -5);
		Emulator.key(s, m[2] > m[0] ? -2 : -4);
	}

	private static GameScreen start() throws Exception {
		GameScreen s = menu();
		choose(s, 0);
		waitFor("goal box");
		Emulator.key(s, -5);
		settle(s);
		return s;
	}

	private static void waitFor(String what) throws Exception {
		for (int i = 0; i < 200 && !(GameScreen.inIntro && GameScreen.phase2 == 10); i++)
			Thread.sleep(50);
		assertTrue(what + ", phase " + GameScreen.phase2, GameScreen.inIntro && GameScreen.phase2 == 10);
	}

	private static void waitPhase(int phase) throws Exception {
		for (int i = 0; i < 200 && GameScreen.phase2 != phase; i++)
			Thread.sleep(50);
		assertEquals(phase, GameScreen.phase2);
	}

	/** Waits until no piece moves, falls or is being cleared; a tip that comes up on the way is read and closed. */
	private static void settle(GameScreen s) throws Exception {
		int still = 0;
		for (int i = 0; i < 400 && still < 6; i++) {
			Thread.sleep(50);
			if (GameScreen.phase2 == 10 && GameScreen.inPause)
				Emulator.key(s, -5);
			boolean moving = GameScreen.anyCellChanged || GameScreen.busy || GameScreen.hardMode || GameScreen.phase2 != 2;
			for (int k = 0; k < GameScreen.cellData.length && !moving; k++) {
				int[] d = GameScreen.cellData[k];
				moving = d[0] <= 0 || d[3] != 0 || d[4] != 0 || d[6] != 0 || d[7] != 0;
			}
			still = moving ? 0 : still + 1;
		}
		assertEquals("board still, phase " + GameScreen.phase2 + ", no-moves box " + GameScreen.inDialog, 6, still);
	}

	/** Back to the main menu the way the program goes there: the trial's play time runs out; no progress kept. */
	private static void toMenu(GameScreen s) throws Exception {
		GameScreen.levelTotal = 1;
		GameScreen.continueIndex = 0;
		GameScreen.extraWidth = 0;
		if (GameScreen.phase2 == 10)
			Emulator.key(s, -5);
		LicenseCheck.setTimeLimit(1);
		Emulator.mainMenu();
		Thread.sleep(300);
		LicenseCheck.setTimeLimit(180000);
	}

	private static int kind(int r, int c) {
		return GameScreen.cellData[GameScreen.boardSprites[r][c]][0];
	}

	private static int[] kinds() {
		int[] k = new int[GameScreen.rows * GameScreen.columns];
		for (int i = 0; i < k.length; i++)
			k[i] = kind(i / GameScreen.columns, i % GameScreen.columns);
		return k;
	}

	/** Moves the cursor by keys to (r, c). */
	private static void goTo(GameScreen s, int r, int c) throws Exception {
		while (GameScreen.cursorX != c)
			Emulator.key(s, GameScreen.cursorX < c ? -4 : -3);
		while (GameScreen.cursorRow != r)
			Emulator.key(s, GameScreen.cursorRow < r ? -2 : -1);
	}

	/** A pair {r, c, r2, c2} of neighbours (right or below) whose swap makes a run or not. */
	private static int[] findSwap(boolean run) {
		int n = GameScreen.rows, w = GameScreen.columns;
		for (int r = 0; r < n; r++)
			for (int c = 0; c < w; c++)
				for (int d = 0; d < 2; d++) {
					int r2 = d == 0 ? r + 1 : r, c2 = d == 0 ? c : c + 1;
					if (r2 >= n || c2 >= w)
						continue;
					int[] k = kinds();
					int t = k[r * w + c];
					k[r * w + c] = k[r2 * w + c2];
					k[r2 * w + c2] = t;
					if (hasRun(k, n, w) == run)
						return new int[] { r, c, r2, c2 };
				}
		throw new IllegalStateException("no such swap");
	}

	private static boolean hasRun(int[] k, int n, int w) {
		for (int r = 0; r < n; r++)
			for (int c = 0; c < w; c++) {
				int v = k[r * w + c];
				if (c + 2 < w && k[r * w + c + 1] == v && k[r * w + c + 2] == v)
					return true;
				if (r + 2 < n && k[(r + 1) * w + c] == v && k[(r + 2) * w + c] == v)
					return true;
			}
		return false;
	}
}
