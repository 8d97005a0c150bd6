/*
 * Drives level play through the Emulator helper and checks the results on GameScreen's static
 * fields. Each test starts from the main menu or a running level and pushes key codes or pointer
 * events into the screen. It then polls or settles until the game thread has acted, and asserts on
 * board kinds, score, cursor, boxes and flags. All tests share that static state, so each one ends
 * by returning to the menu, and tests that change unlockFlags or debugKeysEnabled put them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Level select and playing a level, through the keys and the pointer of the screen NET_Lizard shows. */
public class LevelTest {

	@Test
	public void newGameLoadsLevelOneFillsTheBoardAndShowsTheGoalBoxAndTheHud() throws Exception {
		GameScreen s = Emulator.menu();
		Emulator.choose(s, 0); // "New game"
		Emulator.waitFor("goal box");
		String[] lines = null; // read once a check: the box's layout sets menuLabels to null before its lines
		// Polls up to 200 times at 50 ms, about ten seconds, until the box's last line holds 600,
		// the first level's goal score that the level select test also asserts.
		for (int i = 0; i < 200 && !(lines != null && lines[lines.length - 1].indexOf("600") >= 0); i++, Thread.sleep(50))
			lines = GameScreen.menuLabels;
		assertEquals(0, GameScreen.continueIndex);
		assertEquals(5, GameScreen.gameMode);
		assertTrue(lines != null && lines[lines.length - 1].indexOf("600") >= 0);
		// Fire closes the goal box, and the board is settled before every cell is checked for a
		// gem kind from 1 to 6.
		Emulator.key(s, -5);
		Emulator.settle(s);
		for (int r = 0; r < GameScreen.rows; r++)
			for (int c = 0; c < GameScreen.columns; c++)
				assertTrue(Emulator.kind(r, c) >= 1 && Emulator.kind(r, c) <= 6);
		// the HUD row shows text (white) on its bar
		Image img = Image.createImage(s.getWidth(), s.getHeight());
		s.paint(img.getGraphics());
		// Reads only the top rowHeight rows of pixels, where the HUD bar lies. The mask drops
		// alpha, so any pure white pixel counts, and more than 20 of them means text was drawn.
		int[] px = new int[s.getWidth() * GameScreen.rowHeight];
		img.getRGB(px, 0, s.getWidth(), 0, 0, s.getWidth(), GameScreen.rowHeight);
		int white = 0;
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xFFFFFF) == 0xFFFFFF)
				white++;
		assertTrue(white > 20);
		Emulator.toMenu(s);
	}

	@Test
	public void levelSelectRefusesALockedCellAndStartsTheChosenLevelPastTheFileAsTheFirstRecord() throws Exception {
		GameScreen s = Emulator.menu();
		GameScreen.unlockedLevels = 5; // progress as the options record keeps it
		Emulator.choose(s, 1); // "Select level"
		// Screen state 6 is the level select page, reached with cell 0 selected.
		Emulator.waitScreenState(6);
		assertEquals(0, GameScreen.selectedPageCell);
		Emulator.key(s, -2); // cell 3
		Emulator.key(s, -4); // cell 4
		Emulator.key(s, -4); // cell 5: level 6, locked
		// The flag is cleared so that fire on the locked cell must set hasNewAction while
		// screenState stays at 6.
		GameScreen.hasNewAction = false;
		Emulator.key(s, -5);
		assertEquals(6, GameScreen.screenState);
		assertTrue(GameScreen.hasNewAction);
		Emulator.key(s, -3); // cell 4: level 5, open
		Emulator.key(s, -5);
		Emulator.waitFor("goal box");
		// continueIndex is zero-based: cell 4 holds level 5, so it reads 4.
		assertEquals(4, GameScreen.continueIndex);
		// level 5 repeats the first level's design
		assertEquals(5, GameScreen.gameMode);
		assertEquals(600, GameScreen.goalScore);
		Emulator.key(s, -5);
		Emulator.toMenu(s);
	}

	@Test
	public void continueStaysBehindTheLicenceCheck() throws Exception {
		GameScreen.unlockedLevels = 3; // progress is present
		Emulator.toMenu(Emulator.start()); // the main menu is built again
		assertTrue(GameScreen.isTrial);
		byte[] root = GameScreen.dialogData[0];
		boolean play = false, cont = false;
		// Byte 2 of a menu row is its item count and item ids start at byte 4, as MenuTest.index
		// reads them. Id 18 is play and 11 is continue.
		for (int i = 4; i < 4 + root[2]; i++) {
			play |= root[i] == 18;
			cont |= root[i] == 11;
		}
		assertTrue(play);
		assertFalse(cont);
	}

	@Test
	public void arrowsMoveTheCursorOneCellAndStopAtTheEdge() throws Exception {
		GameScreen s = Emulator.start();
		int c = GameScreen.cursorX, r = GameScreen.cursorRow;
		Emulator.key(s, -3);
		Emulator.key(s, -1);
		assertEquals(c - 1, GameScreen.cursorX);
		assertEquals(r - 1, GameScreen.cursorRow);
		// Pressing right as many times as there are columns is enough from any start, so the
		// cursor must stop on the last column.
		for (int i = 0; i < GameScreen.columns; i++)
			Emulator.key(s, -4);
		assertEquals(GameScreen.columns - 1, GameScreen.cursorX);
		Emulator.toMenu(s);
	}

	@Test
	public void fireThenAnArrowSwapsAndARunClears() throws Exception {
		GameScreen s = Emulator.start();
		// findSwap(true) gives a pair whose swap makes a run, as row and column of each cell. One
		// accepted swap brings elapsedBase to 1.
		int[] m = Emulator.findSwap(true);
		Emulator.swap(s, m);
		Emulator.settle(s);
		assertEquals(1, GameScreen.elapsedBase);
		assertTrue(GameScreen.levelScore > 0);
		Emulator.toMenu(s);
	}

	@Test
	public void dragOverHalfACellSwaps() throws Exception {
		GameScreen s = Emulator.start();
		int[] m = Emulator.findSwap(true);
		int x = GameScreen.boardX + m[1] * GameScreen.cellWidth + GameScreen.cellWidth / 2;
		int y = GameScreen.boardY + m[0] * GameScreen.cellHeight + GameScreen.cellHeight / 2;
		// The press lands at the first cell's centre and the drag ends a whole cell toward the
		// second, which is more than the half cell needed.
		int x2 = x + (m[3] - m[1]) * GameScreen.cellWidth, y2 = y + (m[2] - m[0]) * GameScreen.cellHeight;
		s.pointerPressed(x, y);
		Thread.sleep(200);
		s.pointerDragged(x2, y2);
		Thread.sleep(300);
		s.pointerReleased(x2, y2);
		Emulator.settle(s);
		assertEquals(1, GameScreen.elapsedBase);
		assertTrue(GameScreen.levelScore > 0);
		Emulator.toMenu(s);
	}

	@Test
	public void aSwapThatMakesNoRunIsUndone() throws Exception {
		GameScreen s = Emulator.start();
		int[] m = Emulator.findSwap(false);
		// Board snapshots before and after: an undone swap must leave every kind as it was, with
		// no score and elapsedBase still 0.
		int[] before = Emulator.kinds();
		Emulator.swap(s, m);
		Emulator.settle(s);
		assertEquals(0, GameScreen.elapsedBase);
		assertEquals(0, GameScreen.levelScore);
		int[] after = Emulator.kinds();
		for (int i = 0; i < before.length; i++)
			assertEquals(before[i], after[i]);
		Emulator.toMenu(s);
	}

	/** Each run scores 5 x (length - 2) x combo; the combo grows with each cascade and a swap sets it back to 1. */
	@Test
	public void runsScoreByLengthAndComboCascadesRaiseItASwapResetsItAndTheRefillLeavesNoHole() throws Exception {
		GameScreen s = Emulator.start();
		String[] board = { "561423", "116622", "642336", "321625", "332661", "136265" };
		Emulator.stage(board);
		Emulator.blockersOnly(); // new pieces are blockers, which never form runs, so only the board above makes runs
		// Set high to show that the swap sets it back to 1. The swap's run scores 5 x (3 - 2) x 1
		// = 5 and the fall's run 5 x 1 x 2 = 10, making 15, and the combo ends at 3.
		GameScreen.comboMultiplier = 4;
		Emulator.swap(s, 4, 2, 5, 2); // the run 6 6 6 in row 4
		Emulator.settle(s);
		// 5 x 1 x 1 for the swap's run, then 5 x 1 x 2 for the run that the fall makes
		assertEquals(15, GameScreen.levelScore);
		assertEquals(3, GameScreen.comboMultiplier);
		// Blockers fill the emptied cells, so no cell is left at 0.
		for (int r = 0; r < 6; r++)
			for (int c = 0; c < 6; c++)
				assertTrue(Emulator.kind(r, c) > 0);
		Emulator.end(s);
	}

	@Test
	public void theFirstLineGemBringsUpItsTipWithAPictureAndFireClosesIt() throws Exception {
		GameScreen s = Emulator.start();
		// The clone lets the test clear flag 1 and put the whole array back. Showing the tip must
		// set flag 1 again.
		boolean[] seen = (boolean[]) GameScreen.unlockFlags.clone();
		GameScreen.unlockFlags[1] = false; // no line gem made yet
		fourRun(s);
		String[] lines = null; // read once a check: the box's layout sets menuLabels to null before its lines
		for (int i = 0; i < 100 && !(GameScreen.tipBoxShown && GameScreen.screenState == 10 && lines != null && lines.length > 1 && lines[1].startsWith("Four in a row")); i++, Thread.sleep(50))
			lines = GameScreen.menuLabels;
		assertTrue(GameScreen.tipBoxShown && GameScreen.screenState == 10);
		assertEquals(1, GameScreen.messageIndex);
		assertEquals("", lines[0]); // the line gem's picture stands there
		assertTrue(lines[1].startsWith("Four in a row"));
		assertTrue(GameScreen.unlockFlags[1]); // remembered in the options record
		// After two seconds the box's sway must stay within half a line of the fontIndex2 font.
		Thread.sleep(2000);
		int line = GameScreen.fonts[GameScreen.fontIndex2].getHeight();
		assertTrue("the box sways by " + GameScreen.wobbleOffset, Math.abs(GameScreen.wobbleOffset) <= line / 2);
		Emulator.key(s, -5);
		assertFalse(GameScreen.tipBoxShown);
		Emulator.settle(s);
		GameScreen.unlockFlags = seen;
		Emulator.toMenu(s);
	}

	@Test
	public void aTipSeenOnceIsNotShownAgain() throws Exception {
		GameScreen s = Emulator.start();
		GameScreen.unlockFlags[1] = true;
		fourRun(s);
		boolean shown = false;
		// Watches for three seconds: with flag 1 already set, the tip box never appears.
		for (int i = 0; i < 60; i++, Thread.sleep(50))
			shown |= GameScreen.tipBoxShown;
		assertFalse(shown);
		Emulator.settle(s);
		Emulator.toMenu(s);
	}

	/** After the info screen's cheat 2 (MenuTest enters it): '9'/'7' next/previous level, '1' the no-moves box, '3' a win. */
	@Test
	public void theDebugKeysChangeLevelForceTheNoMovesBoxAndWin() throws Exception {
		GameScreen s = Emulator.start();
		boolean cheat = GameScreen.debugKeysEnabled;
		GameScreen.debugKeysEnabled = true;
		try {
			// 57 is '9', the next level, giving continueIndex 1 and gameMode 2.
			Emulator.key(s, 57);
			Emulator.waitFor("level 2's goal box");
			assertEquals(1, GameScreen.continueIndex);
			assertEquals(2, GameScreen.gameMode);
			Emulator.key(s, -5);
			Emulator.settle(s);
			// 55 is '7', back to level 1.
			Emulator.key(s, 55);
			Emulator.waitFor("level 1's goal box");
			assertEquals(0, GameScreen.continueIndex);
			Emulator.key(s, -5);
			Emulator.settle(s);
			// 49 is '1', which forces the no-moves box; 51 is '3', which wins at once.
			Emulator.key(s, 49);
			Emulator.reshuffled(s);
			Emulator.key(s, 51);
			assertTrue(GameScreen.gameOver && GameScreen.levelWon); // the result panel
		} finally {
			GameScreen.debugKeysEnabled = cheat;
		}
		Emulator.toMenu(s);
	}

	// --- helpers ---

	/** Stages a board where moving (0,2) down makes the run 1 1 1 1 in row 0, and makes that swap. */
	private static void fourRun(GameScreen s) throws Exception {
		// the 3s at (4,1) and (5,2) leave a move afterwards: (4,2) with (5,2)
		Emulator.stage(new String[] { "112156", "341612", "561234", "123456", "335612", "563234" });
		// The 2 at (0,2) moves down and the 1 at (1,2) moves up. Row 0 becomes 1 1 1 1 5 6, a
		// four-run, and row 1 becomes 3 4 2 6 1 2, which has no run.
		Emulator.swap(s, 0, 2, 1, 2);
	}
}
