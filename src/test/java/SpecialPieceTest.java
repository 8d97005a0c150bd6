/*
 * Stages 6×6 boards in level 1 from hex-digit rows, swaps two cells through Emulator by row and
 * column, waits for the board to settle and checks kinds, counts and levelScore for each special
 * piece. New pieces are blockers of kind 8, so refills never form fresh runs and count can compare
 * kinds before and after. Kinds read off the strings: c is a bomb, d a rock, 7 a special gem and 9
 * a falling item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The special pieces, on boards staged in level 1 and played by the keys of the screen NET_Lizard shows. */
public class SpecialPieceTest {

	@Test
	public void aFourRunLeavesALineGemThatSweepsItsColumnWhenCleared() throws Exception {
		GameScreen s = stage(new String[] { "112345", "234562", "115123", "341654", "563216", "426431" });
		Emulator.swap(s, 2, 2, 3, 2); // row 2: 1 1 1 1
		Emulator.settle(s);
		int[] gem = GameScreen.cellData[GameScreen.boardSprites[2][1]]; // the run's second cell stays
		assertEquals(1, gem[0]);
		assertEquals(1, gem[19]);
		assertEquals(10, GameScreen.levelScore); // 5 x (4 - 2)
		gem[18] = 0; // its column
		// After the first clear, column 0 fell by one, so (1, 0) holds the 1 from (0, 0); swapped
		// into (1, 1) it makes rows 0 to 2 of column 1 read 1 1 1.
		Emulator.swap(s, 1, 0, 1, 1); // column 1: 1 1 1 with the gem last
		Emulator.settle(s);
		assertEquals(10 + 5 * 5 + 30, GameScreen.levelScore); // the run itself scores nothing
		for (int r = 0; r < 6; r++)
			assertEquals(8, Emulator.kind(r, 1)); // all new
		Emulator.end(s);
	}

	@Test
	public void aFiveRunLeavesAColourBombThatSwappedWithAGemClearsExactlyThatKind() throws Exception {
		GameScreen s = stage(new String[] { "345634", "126426", "112113", "451365", "264252", "632543" });
		Emulator.swap(s, 2, 2, 3, 2); // row 2: 1 1 1 1 1
		Emulator.settle(s);
		assertEquals(10, Emulator.kind(2, 2)); // the run's middle
		// 5 × (5 - 2), by the same rule as the four-run's 10.
		assertEquals(15, GameScreen.levelScore);
		int[] before = count();
		// (3, 2) still holds the 2 that the first swap moved down, as the clear was above it.
		Emulator.swap(s, 2, 2, 3, 2); // with a 2
		Emulator.settle(s);
		// 40 for the bomb and 5 for each 2 it clears.
		assertEquals(15 + 40 + 5 * before[2], GameScreen.levelScore);
		int[] after = count();
		assertEquals(0, after[2]);
		// Kinds other than 2 keep their counts, since refills are blockers of kind 8.
		for (int k = 1; k <= 6; k++)
			if (k != 2)
				assertEquals(before[k], after[k]);
		Emulator.end(s);
	}

	@Test
	public void aPairNextToABombBlowsItsThreeByThreeAndABombInsideChains() throws Exception {
		GameScreen s = stage(new String[] { "124561", "4561c2", "235c46", "613215", "542631", "164523" });
		Emulator.swap(s, 2, 2, 3, 2); // row 2: 3 3 then the bomb at (2, 3); another bomb at (1, 4)
		Emulator.settle(s);
		assertEquals(20 + 11 * 5, GameScreen.levelScore); // the pair scores nothing
		// Kind 12 is c, so both bombs went, the second by the chain.
		assertEquals(0, count()[12]);
		Emulator.end(s);
	}

	@Test
	public void blockersSwapAndBreakRocksStayPutAndBreakACageGoesFirst() throws Exception {
		GameScreen s = stage(new String[] { "234562", "3d5624", "118235", "451346", "5624d3", "623888" });
		GameScreen.cellData[GameScreen.boardSprites[2][0]][12] = 11; // a caged 1
		Emulator.swap(s, 4, 4, 4, 5); // a rock does not move
		Emulator.settle(s);
		assertEquals(13, Emulator.kind(4, 4));
		assertEquals(0, GameScreen.elapsedBase);
		Emulator.swap(s, 2, 2, 3, 2); // the blocker goes down, row 2: 1 1 1
		Emulator.settle(s);
		// Only the run's 5 points: the cage, the rock and the blocker that broke add nothing.
		assertEquals(5, GameScreen.levelScore);
		assertEquals(1, Emulator.kind(2, 0)); // the cage is gone, its gem stays
		assertEquals(0, GameScreen.cellData[GameScreen.boardSprites[2][0]][12]);
		// Kind 13 is d: of the rocks at (1, 1) and (4, 4), one is left.
		assertEquals(1, count()[13]); // the rock above the run broke, the far one stays
		assertEquals(8, Emulator.kind(5, 3)); // 8 8 8 is no run
		assertEquals(5, Emulator.kind(3, 2)); // the blocker next to the run broke too: column 2 fell by two
		Emulator.end(s);
	}

	@Test
	public void aFallingItemCannotSwapAndLeavesTheBoardOffTheBottom() throws Exception {
		GameScreen s = stage(new String[] { "234562", "345626", "456235", "562346", "941453", "113562" });
		// The falling item at (4, 0) is offered to (4, 1); the check below finds it unmoved.
		Emulator.swap(s, 4, 0, 4, 1);
		Emulator.settle(s);
		assertEquals(9, Emulator.kind(4, 0));
		Emulator.swap(s, 5, 2, 4, 2); // row 5: 1 1 1, the item falls to the bottom row
		boolean exit = false;
		// Polls every 20 ms, up to 2 s, for the item's kind in the first actor slot.
		for (int i = 0; i < 100 && !exit; i++) {
			Thread.sleep(20);
			exit = GameScreen.actorTable[0][0] == 9; // it slides off the screen
		}
		assertTrue(exit);
		Emulator.settle(s);
		assertEquals(0, count()[9]);
		// 5 points for the run only; the item leaving adds none.
		assertEquals(5, GameScreen.levelScore);
		Emulator.end(s);
	}

	@Test
	public void aRunOfSpecialGemsScoresFiftyAndGivesABomb() throws Exception {
		GameScreen s = stage(new String[] { "123456", "345612", "775234", "217645", "452163", "631524" });
		// Zeroed so the one bomb the run gives shows.
		GameScreen.ammo = 0;
		// Row 2, 7 7 5 with a 7 below the 5, becomes 7 7 7.
		Emulator.swap(s, 2, 2, 3, 2);
		Emulator.settle(s);
		assertEquals(50, GameScreen.levelScore);
		assertEquals(1, GameScreen.ammo);
		Emulator.end(s);
	}

	/** A run of more than 3 special gems gives 100; the bombs stop at maxProgress. */
	@Test
	public void bombsFromSpecialGemsStopAtNine() throws Exception {
		GameScreen s = stage(new String[] { "772345", "234562", "775723", "347654", "563276", "426437" });
		// Already at the cap, so the run's bomb is not added.
		GameScreen.ammo = 9;
		// Row 2 becomes 7 7 7 7.
		Emulator.swap(s, 2, 2, 3, 2);
		Emulator.settle(s);
		assertEquals(100, GameScreen.levelScore);
		assertEquals(9, GameScreen.ammo);
		Emulator.end(s);
	}

	// --- helpers ---

	private static int[] count() {
		// One slot for each hex-digit kind, 0 to 15.
		int[] n = new int[16];
		int[] k = Emulator.kinds();
		for (int i = 0; i < k.length; i++)
			n[k[i]]++;
		return n;
	}

	/** Level 1 with the board given row by row (kinds in hex digits); new pieces are blockers; tips count as seen. */
	private static GameScreen stage(String[] board) throws Exception {
		GameScreen s = Emulator.start();
		// Set before the board is staged, so every refill from then on is a blocker.
		Emulator.blockersOnly();
		Emulator.stage(board);
		// 200 ms for the game to take the staged board.
		Thread.sleep(200);
		return s;
	}
}
