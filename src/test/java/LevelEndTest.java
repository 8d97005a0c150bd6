import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level end, hints, bombs and the reshuffle, through the keys of the screen NET_Lizard shows. */
public class LevelEndTest {

	@Test
	public void reachingTheGoalShowsTheResultAndFireStartsTheNextLevelUnlocked() throws Exception {
		GameScreen s = Emulator.start();
		GameScreen.completedCount = 599; // level 1 (mode 5) asks for 600 points in 25 moves
		swap(s, Emulator.findSwap(true));
		for (int i = 0; i < 300 && !GameScreen.gameOver; i++)
			Thread.sleep(50);
		assertTrue("phase " + GameScreen.phase2 + " pause " + GameScreen.inPause + " intro " + GameScreen.inIntro + " score " + GameScreen.completedCount + " moves " + GameScreen.elapsedBase + " menuP " + GameScreen.menuPending + " chg " + GameScreen.anyCellChanged + " busy " + GameScreen.busy + " dlg " + GameScreen.inDialog + " ld " + GameScreen.inLoading, GameScreen.gameOver);
		assertTrue(GameScreen.gameEnded);
		assertEquals(3, GameScreen.activeSlotCount); // 1 move of 25: more than 30 % to spare
		assertTrue(GameScreen.levelCounts[0] >= 600);
		Emulator.key(s, -5);
		Emulator.waitFor("next level's goal box");
		assertEquals(1, GameScreen.continueIndex);
		assertEquals(2, GameScreen.levelTotal);
		assertEquals(2, GameScreen.gameMode);
		Emulator.toMenu(s);
	}

	@Test
	public void timeRunningOutRestartsTheLevel() throws Exception {
		GameScreen s = level(1); // mode 2, 120 s
		GameScreen.completedCount = 30;
		GameScreen.elapsedTime = 0;
		Emulator.waitFor("the same level's goal box");
		assertEquals(1, GameScreen.continueIndex);
		assertEquals(0, GameScreen.completedCount);
		assertEquals(120999, GameScreen.elapsedTime);
		Emulator.toMenu(s);
	}

	@Test
	public void aHintCostsPointsAndIsRefusedWithABoxWhenThePointsAreShort() throws Exception {
		GameScreen s = Emulator.start();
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
		Emulator.toMenu(s);
	}

	@Test
	public void starAimsABombFiveFiresItAtTheCursorAndItsThreeByThreeBlastScores() throws Exception {
		GameScreen s = Emulator.start();
		GameScreen.ammo = 0;
		Emulator.key(s, 42);
		assertTrue(GameScreen.isSelecting && GameScreen.phase2 == 10); // "You have no bombs."
		Emulator.key(s, -5);
		Emulator.settle(s);
		GameScreen.ammo = 2;
		Emulator.goTo(s, 2, 2);
		int before = GameScreen.completedCount;
		Emulator.key(s, 42);
		assertEquals(1, GameScreen.cursorMode);
		Emulator.key(s, 53);
		assertEquals(1, GameScreen.ammo);
		assertTrue(GameScreen.completedCount - before >= 8 * 5); // the eight neighbours, 5 each
		Emulator.settle(s);
		Emulator.toMenu(s);
	}

	@Test
	public void aBoardWithoutMovesIsReshuffledAfterTheMessageAndTheLevelKeepsItsProgress() throws Exception {
		GameScreen s = Emulator.start();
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
		Emulator.waitFor("the goal box again");
		Emulator.key(s, -5);
		Emulator.settle(s);
		assertEquals(3, GameScreen.elapsedBase);
		assertTrue(GameScreen.completedCount >= 77);
		assertEquals(0, GameScreen.continueIndex);
		Emulator.toMenu(s);
	}

	/** Stars for the share of the goal left over: more than 30 % three, 20 % two, 10 % one; none past the goal. */
	@Test
	public void starsFollowTheShareOfTheGoalToSpare() throws Exception {
		java.lang.reflect.Method rating = GameScreen.class.getDeclaredMethod("getLevelRating", new Class[] { int.class });
		rating.setAccessible(true);
		Emulator.menu();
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

	/** Level i (0-based) from the level select, its goal box closed and its board still. */
	private static GameScreen level(int i) throws Exception {
		GameScreen s = Emulator.menu();
		GameScreen.levelTotal = 5;
		Emulator.choose(s, 1);
		Emulator.waitPhase(6);
		for (int k = 0; k < i; k++)
			Emulator.key(s, -4);
		Emulator.key(s, -5);
		Emulator.waitFor("goal box");
		Emulator.key(s, -5);
		Emulator.settle(s);
		return s;
	}

	private static void swap(GameScreen s, int[] m) throws Exception {
		Emulator.goTo(s, m[0], m[1]);
		Emulator.key(s, -5);
		Emulator.key(s, m[2] > m[0] ? -2 : -4);
	}
}
