/*
 * A test harness that boots the MIDlet once in MicroEmulator's headless host and drives it by
 * calling the current GameScreen's key handlers directly. Progress is checked by polling
 * GameScreen's static fields with short sleeps and bounded retries. Boards are inspected and
 * staged through cellData and boardSprites, and paint results are checked by painting into an
 * offscreen image and counting exact colours. Key codes follow translateKey: -1 up, -2 down, -3
 * left, -4 right, -5 fire, -7 right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts NET_Lizard once in MicroEmulator's headless host, as the README starts it, and drives its screen. */
final class Emulator {

	/**
	 * Guards Headless.main so later calls only wait for the menu in the host that is already
	 * running.
	 */
	private static boolean started;

	private static boolean[] seen;

	/** The screen that the MIDlet shows, once the main menu is up; records in memory, sound declined. */
	static GameScreen mainMenu() throws InterruptedException {
		return mainMenu("memory", -7);
	}

	/**
	 * Starts the game once per JVM with its records kept in rms ("memory" or "file"), answers the
	 * start-up question with the key answer, and returns the screen once the main menu is up.
	 */
	static synchronized GameScreen mainMenu(String rms, int answer) throws InterruptedException {
		if (!started) {
			started = true;
			// Set before the emulator starts, so no window toolkit is needed.
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--appclassloader", "system", "--rms", rms, "NET_Lizard", "--propertiesjad",
					"swap-three.jad" });
		}
		// Up to 400 polls of 50 ms (about 20 s). The answer key is pressed on each poll while the
		// title question is up.
		for (int i = 0; i < 400 && !(GameScreen.mainMenuActive && GameScreen.dialogData != null && !GameScreen.dialogModal); i++) {
			if (GameScreen.inTitle)
				key(screen(), answer);
			Thread.sleep(50);
		}
		return screen();
	}

	private static GameScreen screen() {
		return (GameScreen) Display.getDisplay(NET_Lizard.instance).getCurrent();
	}

	/** A key press and release, as the device sends them. */
	static void key(GameScreen screen, int keyCode) throws InterruptedException {
		// The test thread calls the handlers itself; the sleeps give the game thread time to see
		// the press and the release.
		screen.keyPressed(keyCode);
		Thread.sleep(100);
		screen.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** Waits until the screen, painted into an image, shows n pixels of the colour rgb; returns the last count. */
	static int pixels(GameScreen s, int rgb, int n) throws InterruptedException {
		int w = s.getWidth(), h = s.getHeight(), k = -1;
		// Up to 100 paints 50 ms apart. Alpha is masked off, so only an exact RGB match counts.
		for (int i = 0; i < 100 && k != n; i++, Thread.sleep(50)) {
			javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(w, h);
			s.paint(img.getGraphics());
			int[] px = new int[w * h];
			img.getRGB(px, 0, w, 0, 0, w, h);
			k = 0;
			for (int j = 0; j < px.length; j++)
				k += (px[j] & 0xFFFFFF) == rgb ? 1 : 0;
		}
		return k;
	}

	/** Back to the main menu the way the program goes there: the trial's play time runs out; no progress kept. */
	static void toMenu(GameScreen s) throws Exception {
		GameScreen.unlockedLevels = 1;
		GameScreen.continueIndex = 0;
		GameScreen.selectedPageCell = 0;
		// A one-unit limit ends the trial at once; the usual limit is set back once the menu is
		// up.
		LicenseCheck.setTimeLimit(1);
		for (int i = 0; i < 100 && !GameScreen.mainMenuActive; i++) { // a box (goal, tips) holds the game loop until closed
			if (GameScreen.screenState == 10)
				key(s, -5);
			Thread.sleep(50);
		}
		mainMenu();
		Thread.sleep(300);
		LicenseCheck.setTimeLimit(180000);
	}

	/** New pieces are blockers and every tip counts as seen, so a staged board changes by the test's moves alone; end puts the tips back. */
	static void blockersOnly() {
		// A copy, so end can put the tip flags back after the test.
		seen = (boolean[]) GameScreen.unlockFlags.clone();
		for (int i = 0; i < seen.length; i++)
			GameScreen.unlockFlags[i] = true;
		GameScreen.tileWeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0 };
	}

	static void end(GameScreen s) throws Exception {
		System.arraycopy(seen, 0, GameScreen.unlockFlags, 0, seen.length);
		toMenu(s);
	}

	static int kind(int r, int c) {
		return GameScreen.cellData[GameScreen.boardSprites[r][c]][0];
	}

	static int[] kinds() {
		int[] k = new int[GameScreen.rows * GameScreen.columns];
		for (int i = 0; i < k.length; i++)
			k[i] = kind(i / GameScreen.columns, i % GameScreen.columns);
		return k;
	}

	/** Moves the cursor by keys to (r, c). */
	static void goTo(GameScreen s, int r, int c) throws Exception {
		while (GameScreen.cursorX != c)
			Emulator.key(s, GameScreen.cursorX < c ? -4 : -3);
		while (GameScreen.cursorRow != r)
			Emulator.key(s, GameScreen.cursorRow < r ? -2 : -1);
	}

	/** Puts the kinds given row by row (hex digits) on the board at once, so the game never sees half a board. */
	static void stage(String[] board) {
		// Touched records are cloned and edited in a new outer array, and the others are shared.
		// The single assignment at the end means the game thread sees either the old array or the
		// new one. Digits are hex, so "a" stands for 10.
		int[][] cells = new int[GameScreen.cellData.length][];
		for (int r = 0; r < board.length; r++)
			for (int c = 0; c < board[r].length(); c++) {
				int i = GameScreen.boardSprites[r][c];
				cells[i] = (int[]) GameScreen.cellData[i].clone();
				cells[i][0] = Character.digit(board[r].charAt(c), 16);
			}
		GameScreen.cellData = cells;
	}

	/** Swaps (r, c) with its neighbour (r2, c2) by keys: fire selects, an arrow swaps. */
	static void swap(GameScreen s, int r, int c, int r2, int c2) throws Exception {
		goTo(s, r, c);
		key(s, -5);
		// The arrow is chosen by the neighbour's direction: lower row -2, upper -1, then right -4,
		// left -3.
		key(s, r2 > r ? -2 : r2 < r ? -1 : c2 > c ? -4 : -3);
	}

	/** The swap {r, c, r2, c2} that findSwap gives. */
	static void swap(GameScreen s, int[] m) throws Exception {
		swap(s, m[0], m[1], m[2], m[3]);
	}

	/** Kinds 1-7 swap and make runs; blockers, falling items, colour bombs, cages, bomb pieces and rocks take other rules. */
	static boolean gem(int kind) {
		return kind >= 1 && kind <= 7;
	}

	/** A pair {r, c, r2, c2} of neighbours (right or below) whose swap makes a run or not. */
	static int[] findSwap(boolean run) {
		int n = GameScreen.rows, w = GameScreen.columns;
		for (int r = 0; r < n; r++)
			for (int c = 0; c < w; c++)
				for (int d = 0; d < 2; d++) {
					int r2 = d == 0 ? r + 1 : r, c2 = d == 0 ? c : c + 1;
					if (r2 >= n || c2 >= w)
						continue;
					// A fresh copy for each candidate, since the trial swap below changes it.
					int[] k = kinds();
					if (!gem(k[r * w + c]) || !gem(k[r2 * w + c2]))
						continue;
					int t = k[r * w + c];
					k[r * w + c] = k[r2 * w + c2];
					k[r2 * w + c2] = t;
					if (hasRun(k, n, w) == run)
						return new int[] { r, c, r2, c2 };
				}
		throw new IllegalStateException("no such swap");
	}

	static boolean hasRun(int[] k, int n, int w) {
		for (int r = 0; r < n; r++)
			for (int c = 0; c < w; c++) {
				int v = k[r * w + c];
				if (!gem(v))
					continue;
				// Checking right and down from every cell covers every line of three or more.
				if (c + 2 < w && k[r * w + c + 1] == v && k[r * w + c + 2] == v)
					return true;
				if (r + 2 < n && k[(r + 1) * w + c] == v && k[(r + 2) * w + c] == v)
					return true;
			}
		return false;
	}

	/** Picks the main menu's item at position i by keys. */
	static void choose(GameScreen s, int i) throws Exception {
		// At most 20 moves toward item i, then fire.
		for (int k = 0; k < 20 && GameScreen.dialogSelect != i; k++)
			key(s, GameScreen.dialogSelect > i ? -1 : -2);
		key(s, -5);
	}

	/** The main menu; a game that an earlier failure left running is sent back there first. */
	static GameScreen menu() throws Exception {
		if (NET_Lizard.instance != null && !GameScreen.mainMenuActive)
			toMenu((GameScreen) javax.microedition.lcdui.Display.getDisplay(NET_Lizard.instance).getCurrent());
		return mainMenu();
	}

	static GameScreen start() throws Exception {
		GameScreen s = menu();
		choose(s, 0);
		waitFor("goal box");
		key(s, -5);
		settle(s);
		GameScreen.levelScore = 0; // runs that the new board's own fill made scored; each test counts from 0
		return s;
	}

	static void waitFor(String what) throws Exception {
		// Up to 200 polls of 50 ms (about 10 s), then the assertion reports the state.
		for (int i = 0; i < 200 && !(GameScreen.inIntro && GameScreen.screenState == 10); i++)
			Thread.sleep(50);
		assertTrue(what + ", screen state " + GameScreen.screenState, GameScreen.inIntro && GameScreen.screenState == 10);
	}

	static void waitScreenState(int state) throws Exception {
		for (int i = 0; i < 200 && GameScreen.screenState != state; i++)
			Thread.sleep(50);
		assertEquals(state, GameScreen.screenState);
	}

	/** Waits for the "No more moves!" box, closes it and the goal box that the reshuffle brings back, and waits for a still board. */
	static void reshuffled(GameScreen s) throws Exception {
		for (int i = 0; i < 100 && !(GameScreen.noMovesBoxShown && GameScreen.screenState == 10); i++)
			Thread.sleep(50);
		assertTrue(GameScreen.noMovesBoxShown && GameScreen.screenState == 10); // "No more moves!"
		key(s, -5);
		waitFor("the goal box after the reshuffle");
		key(s, -5);
		settle(s);
	}

	/** Waits until no piece moves, falls or is being cleared, or the level is over (its board then empties); a box that comes up on the way (a tip, no moves left, the goal again) is closed. */
	static void settle(GameScreen s) throws Exception {
		int still = 0;
		// still counts consecutive quiet polls; six in a row (about 300 ms) ends the wait, and so
		// does the end of the level.
		for (int i = 0; i < 400 && still < 6 && !GameScreen.gameOver; i++) {
			Thread.sleep(50);
			if (GameScreen.screenState == 10)
				key(s, -5);
			boolean moving = GameScreen.anyCellChanged || GameScreen.busy || GameScreen.initialFill || GameScreen.screenState != 2;
			for (int k = 0; k < GameScreen.cellData.length && !moving; k++) {
				int[] d = GameScreen.cellData[k];
				// A record whose kind is 0 or below, or whose field 3, 4, 6 or 7 is non-zero,
				// counts as movement.
				moving = d[0] <= 0 || d[3] != 0 || d[4] != 0 || d[6] != 0 || d[7] != 0;
			}
			still = moving ? 0 : still + 1;
		}
		assertTrue("board still, screen state " + GameScreen.screenState + ", no-moves box " + GameScreen.noMovesBoxShown, still == 6 || GameScreen.gameOver);
	}
}
