/*
 * Drives the pause menu, hide and show, minimising, the trial limit and the two save paths by
 * pressing key codes on the GameScreen and polling its static fields until the game thread catches
 * up. Each test starts a level with Emulator.start and, where it stays in a game, ends with toMenu
 * so the next test finds the main menu. The helpers share one order: pause waits for the root
 * dialog, select walks dialogSelect to an item's position, press waits until nextAction is
 * cleared, and waitGame or waitMenu poll screenState and the menu flags. Save and exit runs in a
 * child JVM, since it leaves the game thread stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** The pause menu, hide and show, and the trial time limit, through the screen NET_Lizard shows. */
public class PauseTest {

	@Test
	public void theRightSoftKeyPausesBackResumesAndHashWithResumeToo() throws Exception {
		GameScreen s = Emulator.start();
		pause(s, -7);
		byte[] root = GameScreen.dialogData[0];
		assertEquals(6, root[2]); // Continue, Resume, Resume slowly, Options, Main menu, Save and exit
		// Index 4 holds the first item's id, as select reads the ids from there on.
		assertEquals(2, root[4]);
		press(s, -7); // back
		waitGame();
		// 35 is Canvas.KEY_POUND, the # key; this time the menu is left by its Resume item, not by
		// back.
		pause(s, 35);
		pick(s, 15); // "Resume"
		waitGame();
		toMenu(s);
	}

	@Test
	public void resumeSlowlyWaitsASecondFirst() throws Exception {
		GameScreen s = Emulator.start();
		pause(s, 35);
		// Only moves the selection; the fire key is pressed by hand below so t is stamped just
		// before it.
		select(s, 3);
		long t = System.currentTimeMillis();
		s.keyPressed(-5);
		s.keyReleased(-5);
		int[] px = new int[1]; // the "Please wait" box, as wide as the screen, in its middle
		// Polls a pixel at x 2 on the middle row every 20 ms, for up to 2 s, until it has the
		// box's colour.
		for (int i = 0; i < 100 && px[0] != 0xFF4883B5; i++) {
			Thread.sleep(20);
			((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(px, 0, 1, 2, s.getHeight() / 2, 1, 1);
		}
		assertEquals(0xFF4883B5, px[0]);
		waitGame();
		// The bound is 900 ms rather than a full second, leaving 100 ms of slack for timing.
		assertTrue(System.currentTimeMillis() - t >= 900);
		toMenu(s);
	}

	@Test
	public void theOptionsToggleSoundAndEffectsFromTheirCurrentValues() throws Exception {
		GameScreen s = Emulator.start();
		// Set before the menu opens, so the options dialog has to take its state from this value.
		GameScreen.effectsEnabled = false;
		pause(s, 35);
		pick(s, 7);
		assertEquals(13, GameScreen.dialogCurrent);
		assertEquals(1, GameScreen.dialogData[18][2]); // effects off, as effectsEnabled says
		boolean sound = GameScreen.soundEnabled;
		pick(s, 18);
		assertTrue(GameScreen.effectsEnabled);
		pick(s, 1);
		assertEquals(!sound, GameScreen.soundEnabled);
		// The second pick toggles sound back, leaving it as it was.
		pick(s, 1);
		pick(s, 12); // "Back"
		assertEquals(0, GameScreen.dialogCurrent);
		press(s, -7);
		waitGame();
		toMenu(s);
	}

	@Test
	public void mainMenuAsksNoStaysAndYesSavesTheLevelAndGoesBack() throws Exception {
		GameScreen s = Emulator.start();
		pause(s, 35);
		pick(s, 9);
		assertEquals(6, GameScreen.dialogCurrent);
		pick(s, 11); // "No"
		assertEquals(0, GameScreen.dialogCurrent);
		// Deleted first, so the check below proves this Yes wrote the store.
		BoardUtil.deleteStore("NLPIRATE2_con");
		pick(s, 9);
		pick(s, 4); // "Yes"
		waitMenu();
		assertTrue(BoardUtil.storeExists("NLPIRATE2_con"));
	}

	@Test
	public void hidingPausesOnlyAGameShowingAndAKeyLetTheSoundsPlayAgain() throws Exception {
		GameScreen s = menu();
		s.hideNotify(); // as the device does when another program takes the screen
		assertTrue(GameScreen.isHidden);
		assertFalse(GameScreen.pauseMenuActive); // no game runs: nothing pauses
		s.showNotify();
		assertFalse(GameScreen.isHidden);
		assertEquals(2, GameScreen.resumeStage);
		// One key takes resumeStage from 2 straight to 0.
		Emulator.key(s, -2);
		assertEquals(0, GameScreen.resumeStage);
		// -1 moves the selection back up, undoing the -2, as in select.
		Emulator.key(s, -1);
		// Now a game runs, so the same hide and show must bring up the pause menu, polled for up
		// to 5 s.
		s = Emulator.start();
		s.hideNotify();
		s.showNotify();
		for (int i = 0; i < 100 && !(GameScreen.pauseMenuActive && GameScreen.dialogData != null); i++)
			Thread.sleep(50);
		assertTrue("the pause menu is up", GameScreen.pauseMenuActive && GameScreen.dialogData != null);
		Thread.sleep(100);
		press(s, -7);
		waitGame();
		toMenu(s);
	}

	/** The host's window minimised, then restored: pauseApp and startApp as MicroEmulator calls them. */
	@Test
	public void minimisingPausesTheGameAndRestoringShowsIt() throws Exception {
		GameScreen s = Emulator.start();
		MIDletAccess app = MIDletBridge.getMIDletAccess(NET_Lizard.instance);
		app.pauseApp();
		assertTrue(GameScreen.isHidden);
		for (int i = 0; i < 100 && !(GameScreen.pauseMenuActive && GameScreen.dialogData != null); i++)
			Thread.sleep(50);
		assertTrue("the pause menu is up", GameScreen.pauseMenuActive && GameScreen.dialogData != null);
		app.startApp();
		// Waits until the events that the restore queued, and those that they queue, have run.
		final Display d = Display.getDisplay(NET_Lizard.instance);
		// A one-element array, since the anonymous classes can only capture final locals yet must
		// set the flag.
		final boolean[] ran = new boolean[1];
		d.callSerially(new Runnable() {
			public void run() {
				d.callSerially(new Runnable() {
					public void run() {
						ran[0] = true;
					}
				});
			}
		});
		for (int i = 0; i < 100 && !ran[0]; i++)
			Thread.sleep(20);
		assertTrue(ran[0]);
		assertFalse(GameScreen.isHidden);
		assertEquals(2, GameScreen.resumeStage); // the next key plays the music again
		press(s, -7);
		waitGame();
		toMenu(s);
	}

	@Test
	public void whenTheTrialTimeRunsOutTheGameGoesBackToTheMenuAndAgainOnTheNextStart() throws Exception {
		GameScreen s = Emulator.start();
		try {
			// setTimeLimit also zeroes the played time and saves it, so 1.5 s of play ends the
			// trial.
			LicenseCheck.setTimeLimit(1500);
			waitMenu();
			assertFalse(GameScreen.pauseMenuActive);
			// Starting again must end too, as the used-up time is kept.
			Emulator.choose(s, 0);
			for (int i = 0; i < 100 && GameScreen.mainMenuActive; i++)
				Thread.sleep(50);
			assertFalse(GameScreen.mainMenuActive);
			waitMenu();
		} finally {
			// Restores the default 3 minutes with zero played time, so later tests and runs are
			// not left expired.
			LicenseCheck.setTimeLimit(180000);
		}
	}

	@Test
	public void saveAndExitSavesTheLevelAndEndsTheGame() throws Exception {
		// Surefire's test class path when run under it, else the JVM's own.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder pb = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java", "-cp", cp,
				"PauseTest" });
		pb.inheritIO();
		// Exit code 0 means every check in main passed.
		assertEquals(0, pb.start().waitFor());
	}

	/** The child JVM: a level is left by "Save and exit". */
	public static void main(String[] args) throws Exception {
		int code = 1;
		try {
			GameScreen s = Emulator.start();
			pause(s, 35);
			// Item 10 is Save and exit; it opens the confirmation, dialog 8.
			pick(s, 10);
			assertEquals(8, GameScreen.dialogCurrent);
			pick(s, 5); // "Yes"
			GameScreen.gameThread.join(5000);
			assertFalse(GameScreen.gameThread.isAlive());
			assertTrue(BoardUtil.storeExists("NLPIRATE2_con"));
			code = 0;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.exit(code);
	}

	// --- helpers ---

	private static GameScreen menu() throws Exception {
		return Emulator.mainMenu();
	}

	/** Pauses by the key code and waits for the pause menu. */
	private static void pause(GameScreen s, int key) throws Exception {
		// Polls every 50 ms, up to 5 s, until the pause menu is active, loaded and modal, then
		// waits 100 ms more before keys go to it.
		Emulator.key(s, key);
		for (int i = 0; i < 100 && !(GameScreen.pauseMenuActive && GameScreen.dialogData != null && GameScreen.dialogModal); i++)
			Thread.sleep(50);
		Thread.sleep(100);
		assertTrue("the pause menu is up", GameScreen.pauseMenuActive && GameScreen.dialogData != null);
		assertEquals(0, GameScreen.dialogCurrent);
	}

	/** Moves the selection of the shown menu to item id. */
	private static void select(GameScreen s, int id) throws Exception {
		// A dialog row keeps its item count at index 2 and the item ids from index 4; if an id
		// appears twice, the last position wins.
		byte[] row = GameScreen.dialogData[GameScreen.dialogCurrent];
		int at = -1;
		for (int i = 4; i < 4 + row[2]; i++)
			if (row[i] == id)
				at = i - 4;
		assertTrue("item " + id, at >= 0);
		// -1 lowers dialogSelect and -2 raises it, one waited press at a time.
		while (GameScreen.dialogSelect != at)
			press(s, GameScreen.dialogSelect > at ? -1 : -2);
	}

	/** A key, then a wait until the menu's loop has taken it. */
	private static void press(GameScreen s, int key) throws Exception {
		Emulator.key(s, key);
		// nextAction stays non-zero until the menu loop has taken the key; polled every 20 ms, up
		// to 2 s, then 50 ms more.
		for (int i = 0; i < 100 && GameScreen.nextAction != 0; i++)
			Thread.sleep(20);
		Thread.sleep(50);
	}

	private static void pick(GameScreen s, int id) throws Exception {
		select(s, id);
		press(s, -5);
	}

	private static void waitGame() throws Exception {
		// screenState 2 with no pause menu is the level running; polled for up to 5 s.
		for (int i = 0; i < 100 && !(GameScreen.screenState == 2 && !GameScreen.pauseMenuActive); i++)
			Thread.sleep(50);
		assertEquals(2, GameScreen.screenState);
		assertFalse(GameScreen.pauseMenuActive);
	}

	private static void waitMenu() throws Exception {
		// Up to 30 s; the main menu is told from the pause menu by being active, loaded and not
		// modal.
		for (int i = 0; i < 600 && !(GameScreen.mainMenuActive && GameScreen.dialogData != null && !GameScreen.dialogModal); i++)
			Thread.sleep(50);
		Thread.sleep(100);
		assertTrue("the main menu is up, screen state " + GameScreen.screenState + " " + GameScreen.pauseMenuActive + GameScreen.tipBoxShown,
				GameScreen.mainMenuActive && !GameScreen.dialogModal);
	}

	/** Back to the main menu through the pause menu's "Main menu", "Yes". */
	private static void toMenu(GameScreen s) throws Exception {
		pause(s, 35);
		// 9 is Main menu and 4 its Yes, as in the main menu test.
		pick(s, 9);
		pick(s, 4);
		waitMenu();
	}
}
