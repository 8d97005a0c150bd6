import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Level select and playing a level, through the keys and the pointer of the screen NET_Lizard shows. */
public class LevelTest {

	@Test
	public void newGameLoadsLevelOneFillsTheBoardAndShowsTheGoalBoxAndTheHud() throws Exception {
		GameScreen s = menu();
		choose(s, 0); // "New game"
		waitFor("goal box");
		assertEquals(0, GameScreen.continueIndex);
		assertEquals(5, GameScreen.gameMode);
		assertTrue(GameScreen.menuLabels[GameScreen.menuLabels.length - 1].indexOf("600") >= 0);
		Emulator.key(s, -5);
		settle(s);
		for (int r = 0; r < GameScreen.rows; r++)
			for (int c = 0; c < GameScreen.columns; c++)
				assertTrue(kind(r, c) >= 1 && kind(r, c) <= 6);
		// the HUD row shows text (white) on its bar
		Image img = Image.createImage(s.getWidth(), s.getHeight());
		s.paint(img.getGraphics());
		int[] px = new int[s.getWidth() * GameScreen.rowHeight];
		img.getRGB(px, 0, s.getWidth(), 0, 0, s.getWidth(), GameScreen.rowHeight);
		int white = 0;
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xFFFFFF) == 0xFFFFFF)
				white++;
		assertTrue(white > 20);
		toMenu(s);
	}

	@Test
	public void levelSelectRefusesALockedCellAndStartsTheChosenLevelPastTheFileAsTheFirstRecord() throws Exception {
		GameScreen s = menu();
		GameScreen.levelTotal = 5; // progress as the options record keeps it
		choose(s, 1); // "Select level"
		waitPhase(6);
		assertEquals(0, GameScreen.extraWidth);
		Emulator.key(s, -2); // cell 3
		Emulator.key(s, -4); // cell 4
		Emulator.key(s, -4); // cell 5: level 6, locked
		GameScreen.hasNewAction = false;
		Emulator.key(s, -5);
		assertEquals(6, GameScreen.phase2);
		assertTrue(GameScreen.hasNewAction);
		Emulator.key(s, -3); // cell 4: level 5, open
		Emulator.key(s, -5);
		waitFor("goal box");
		assertEquals(4, GameScreen.continueIndex);
		// the file holds four levels: level 5 falls back to the first record
		assertEquals(5, GameScreen.gameMode);
		assertEquals(600, GameScreen.frameCount);
		Emulator.key(s, -5);
		toMenu(s);
	}

	@Test
	public void continueStaysBehindTheLicenceCheck() throws Exception {
		GameScreen.levelTotal = 3; // progress is present
		toMenu(start()); // the main menu is built again
		assertTrue(GameScreen.isTrial);
		byte[] root = GameScreen.dialogData[0];
		boolean play = false, cont = false;
		for (int i = 4; i < 4 + root[2]; i++) {
			play |= root[i] == 18;
			cont |= root[i] == 11;
		}
		assertTrue(play);
		assertFalse(cont);
	}

	@Test
	public void arrowsMoveTheCursorOneCellAndStopAtTheEdge() throws Exception {
		GameScreen s = start();
		int c = GameScreen.cursorX, r = GameScreen.cursorRow;
		Emulator.key(s, -3);
		Emulator.key(s, -1);
		assertEquals(c - 1, GameScreen.cursorX);
		assertEquals(r - 1, GameScreen.cursorRow);
		for (int i = 0; i < GameScreen.columns; i++)
			Emulator.key(s, -4);
		assertEquals(GameScreen.columns - 1, GameScreen.cursorX);
		toMenu(s);
	}

	@Test
	public void fireThenAnArrowSwapsAndARunClears() throws Exception {
		GameScreen s = start();
		int[] m = findSwap(true);
		goTo(s, m[0], m[1]);
		Emulator.key(s, -5);
		Emulator.key(s, m[2] > m[0] ? -2 : -4);
		settle(s);
		assertEquals(1, GameScreen.elapsedBase);
		assertTrue(GameScreen.completedCount > 0);
		toMenu(s);
	}

	@Test
	public void dragOverHalfACellSwaps() throws Exception {
		GameScreen s = start();
		int[] m = findSwap(true);
		int x = GameScreen.boardX + m[1] * GameScreen.cellWidth + GameScreen.cellWidth / 2;
		int y = GameScreen.boardY + m[0] * GameScreen.cellHeight + GameScreen.cellHeight / 2;
		int x2 = x + (m[3] - m[1]) * GameScreen.cellWidth, y2 = y + (m[2] - m[0]) * GameScreen.cellHeight;
		s.pointerPressed(x, y);
		Thread.sleep(200);
		s.pointerDragged(x2, y2);
		Thread.sleep(300);
		s.pointerReleased(x2, y2);
		settle(s);
		assertEquals(1, GameScreen.elapsedBase);
		assertTrue(GameScreen.completedCount > 0);
		toMenu(s);
	}

	@Test
	public void aSwapThatMakesNoRunIsUndone() throws Exception {
		GameScreen s = start();
		int[] m = findSwap(false);
		int[] before = kinds();
		goTo(s, m[0], m[1]);
		Emulator.key(s, -5);
		Emulator.key(s, m[2] > m[0] ? -2 : -4);
		settle(s);
		assertEquals(0, GameScreen.elapsedBase);
		assertEquals(0, GameScreen.completedCount);
		int[] after = kinds();
		for (int i = 0; i < before.length; i++)
			assertEquals(before[i], after[i]);
		toMenu(s);
	}

	/** Each run scores 5 x (length - 2) x combo; the combo grows with each cascade and a swap sets it back to 1. */
	@Test
	public void runsScoreByLengthAndComboCascadesRaiseItASwapResetsItAndTheRefillLeavesNoHole() throws Exception {
		GameScreen s = start();
		String[] board = { "561423", "116622", "642336", "321625", "332661", "136265" };
		int[][] cells = new int[GameScreen.cellData.length][];
		for (int r = 0; r < 6; r++)
			for (int c = 0; c < 6; c++) {
				int i = GameScreen.boardSprites[r][c];
				cells[i] = (int[]) GameScreen.cellData[i].clone();
				cells[i][0] = board[r].charAt(c) - '0';
			}
		GameScreen.cellData = cells; // at once, so the game never sees half a board
		// new pieces are blockers, which never form runs, so only the board above makes runs
		GameScreen.tileWeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0 };
		GameScreen.unlockFlags[5] = true; // the blocker tip was seen
		GameScreen.damageScale = 4;
		goTo(s, 4, 2);
		Emulator.key(s, -5);
		Emulator.key(s, -2); // (4,2) <-> (5,2): the run 6 6 6 in row 4
		settle(s);
		// 5 x 1 x 1 for the swap's run, then 5 x 1 x 2 for the run that the fall makes
		assertEquals(15, GameScreen.completedCount);
		assertEquals(3, GameScreen.damageScale);
		for (int r = 0; r < 6; r++)
			for (int c = 0; c < 6; c++)
				assertTrue(kind(r, c) > 0);
		toMenu(s);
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

	/** Back to the main menu the way the program goes there: the trial's play time runs out. */
	private static void toMenu(GameScreen s) throws Exception {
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
