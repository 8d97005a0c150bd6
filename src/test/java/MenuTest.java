/*
 * Drives the main menu in-process with key and pointer events and reads GameScreen's static menu
 * state. dialogData holds one byte row per menu, with the item count at byte 2 and item ids from
 * byte 4; dialogCurrent, dialogSelect and screenState tell which menu, item and screen are
 * showing. The helpers select an item by id, press fire and poll for the next menu. Tests that
 * need a fresh start or records on disk run this class's main in child JVMs whose user.home is a
 * temporary directory. The first child writes records and a second reads them back, and a child's
 * exit code of 0 means its checks held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Main menu, options, help, info, web link, exit and the saved records. */
public class MenuTest {

	@Test
	public void theMainMenuMovesByKeysOpensByTapsAndAsksBeforeExit() throws Exception {
		GameScreen s = Emulator.mainMenu();
		int n = GameScreen.dialogData[0][2];
		// Starting on the first root item lets one down press reach 1, after which two up presses
		// reach 0 and then wrap to n - 1.
		select(s, GameScreen.dialogData[0][4]);
		Emulator.key(s, -2);
		assertEquals(1, GameScreen.dialogSelect);
		Emulator.key(s, -1);
		Emulator.key(s, -1);
		assertEquals("up from the first item wraps to the last", n - 1, GameScreen.dialogSelect);
		Emulator.key(s, -2);
		// The tap lands at the centre of the options item's row: (row - scroll) x (itemHeight +
		// dialogSpacing) below dialogTop, plus half an item. With row 2, height 30 and spacing 4,
		// that is dialogTop + 68 + 15.
		int row = index(0, 2) - GameScreen.dialogScroll;
		int y = GameScreen.dialogTop + row * (GameScreen.itemHeight + GameScreen.dialogSpacing) + GameScreen.itemHeight / 2;
		s.pointerPressed(GameScreen.dialogX + GameScreen.dialogWidth / 2, y);
		Thread.sleep(100);
		s.pointerReleased(GameScreen.dialogX + GameScreen.dialogWidth / 2, y);
		waitMenu(1);
		assertEquals("a tap on the options item opens the options", 1, GameScreen.dialogCurrent);
		// Back from the options returns to menu 0; back again from the root opens menu 3, the exit
		// question, where item 16 answers no.
		Emulator.key(s, -7);
		waitMenu(0);
		Emulator.key(s, -7);
		waitMenu(3);
		assertEquals("back from the root asks whether to exit", 3, GameScreen.dialogCurrent);
		open(s, 16);
		waitMenu(0);
		assertEquals("no stays in the game", 0, GameScreen.dialogCurrent);
	}

	@Test
	public void theVolumeSliderStaysWithin0And100AndSwitchesTheSound() throws Exception {
		GameScreen s = Emulator.mainMenu();
		open(s, 2);
		waitMenu(1);
		select(s, 8);
		int volume = GameScreen.soundVolume;
		boolean on = GameScreen.soundEnabled;
		// Left presses continue until volume 0, and one more checks it stays there. The slider's
		// byte in row 8 reads 0 at volume 0 and 10 at volume 100.
		while (GameScreen.soundVolume > 0)
			Emulator.key(s, -3);
		Emulator.key(s, -3);
		assertEquals(0, GameScreen.soundVolume);
		assertEquals(0, GameScreen.dialogData[8][2]);
		assertFalse("volume 0 turns the sound off", GameScreen.soundEnabled);
		Emulator.key(s, -4);
		assertTrue("a step up from 0 turns it on", GameScreen.soundEnabled);
		while (GameScreen.soundVolume < 100)
			Emulator.key(s, -4);
		Emulator.key(s, -4);
		assertEquals(100, GameScreen.soundVolume);
		assertEquals(10, GameScreen.dialogData[8][2]);
		// Steps back toward the volume found and restores the sound flag, because later tests
		// share both.
		while (GameScreen.soundVolume > volume)
			Emulator.key(s, -3);
		GameScreen.soundEnabled = on;
		back(s);
	}

	@Test
	public void theMusicAndEffectsItemsSwitchAndShowWhenSoundsShip() throws Exception {
		GameScreen s = Emulator.mainMenu();
		open(s, 2);
		waitMenu(1);
		assertTrue("the shipped sounds keep both items", GameScreen.hasMusic && index(1, 33) >= 0 && index(1, 9) >= 0);
		boolean music = GameScreen.musicEnabled;
		// Each fire on an item flips its flag, so two fires leave music as found. Effects, found
		// on, ends on again.
		open(s, 33);
		assertEquals(!music, GameScreen.musicEnabled);
		fire(s);
		assertEquals(music, GameScreen.musicEnabled);
		open(s, 9);
		assertFalse(GameScreen.effectsEnabled);
		fire(s);
		assertTrue(GameScreen.effectsEnabled);
		assertNotNull("switching effects on loads the sounds", SoundPlayer.sounds);
		back(s);
	}

	@Test
	public void yesToResetProgressResetsAndReturnsToTheOptions() throws Exception {
		GameScreen s = Emulator.mainMenu();
		// A longer copy of the options row gets item 25 appended and its count at byte 2 raised,
		// so reset progress can be reached.
		byte[] o = GameScreen.dialogData[1], w = new byte[o.length + 1]; // item 25 last, as a licensed game lists it
		System.arraycopy(o, 0, w, 0, o.length);
		w[o.length] = 25;
		w[2]++;
		GameScreen.dialogData[1] = w;
		GameScreen.unlockedLevels = 3;
		open(s, 2);
		waitMenu(1);
		// Item 25 opens menu 23, the reset question, and item 22 answers yes. That sets
		// unlockedLevels back to 1 and returns to menu 1.
		open(s, 25);
		waitMenu(23);
		open(s, 22);
		waitMenu(1);
		assertEquals("yes goes back to the options", 1, GameScreen.dialogCurrent);
		assertEquals(1, GameScreen.unlockedLevels);
		back(s);
	}

	@Test
	public void helpShowsItsTextUntilAKeyCloseIt() throws Exception {
		GameScreen s = Emulator.mainMenu();
		open(s, 12);
		// Only the touch-mode help mentions dragging, so the flag must match whether "Drag a gem"
		// appears after the first line.
		assertEquals("h1 in touch mode, else h", GameScreen.isTouchMode, join(waitText("Help")).indexOf("Drag a gem") > 0);
		Emulator.key(s, -5);
		waitMenu(0);
		assertEquals(1, GameScreen.screenState);
	}

	@Test
	public void theInfoTextTakesTheCheatCodesForAllLevelsAndTheDebugKeys() throws Exception {
		GameScreen s = Emulator.mainMenu();
		byte[] root = GameScreen.dialogData[0];
		open(s, 13);
		waitText("About");
		// 50 is '2': '#', '2', '0', '0', '5' unlocks every level and rebuilds the root with
		// continue instead of play. With 56, '8', the same code turns the debug keys on.
		cheat(s, 50);
		assertTrue(GameScreen.allLevelsUnlocked);
		assertTrue("continue replaces the play item", index(0, 11) >= 0 && index(0, 18) < 0);
		open(s, 13);
		waitText("About");
		cheat(s, 56);
		assertTrue(GameScreen.debugKeysEnabled);
		// Flags and root row are put back for the other tests.
		GameScreen.allLevelsUnlocked = false;
		GameScreen.debugKeysEnabled = false;
		GameScreen.dialogData[0] = root;
	}

	@Test
	public void theWebLinkReachesTheHost() throws Exception {
		GameScreen s = Emulator.mainMenu();
		final String[] seen = new String[1];
		// Catches the message text the emulator host shows when the menu opens the link; the text
		// ends with the link.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				seen[0] = text;
			}
		});
		assertEquals("the descriptor's link", "http://localhost/", GameScreen.labelPrefix);
		open(s, 28);
		for (int i = 0; i < 40 && seen[0] == null; i++)
			Thread.sleep(50);
		assertTrue(seen[0], seen[0].endsWith(": http://localhost/"));
		assertEquals(0, GameScreen.dialogCurrent);
	}

	@Test
	public void aTurnedScreenShowsTheOrientationWarning() throws Exception {
		GameScreen s = Emulator.mainMenu();
		J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		Rectangle r = d.getDisplayRectangle();
		DisplayAccess a = MIDletBridge.getMIDletAccess(NET_Lizard.instance).getDisplayAccess();
		// Swaps the display's width and height and reports the size change, then paints at the
		// turned size. The top-left pixel must be black and the warning lines set, and the finally
		// block restores the upright size.
		d.setDisplayRectangle(new Rectangle(r.x, r.y, r.height, r.width));
		a.sizeChanged();
		try {
			Image img = Image.createImage(r.height, r.width);
			s.paint(img.getGraphics());
			int[] px = new int[1];
			img.getRGB(px, 0, 1, 0, 0, 1, 1);
			assertEquals("black fill", 0, px[0] & 0xFFFFFF);
			// No "rot_scr_err" text ships: the built-in text stands in.
			assertTrue(join(s.orientationLines).startsWith("This screen orientation is not supported."));
		} finally {
			d.setDisplayRectangle(r);
			a.sizeChanged();
		}
	}

	@Test
	public void exitSavesTheOptionsAndARestartReadsTheRecordsBack() throws Exception {
		children("exit", "restart");
	}

	@Test
	public void closingTheMidletSavesTheOptions() throws Exception {
		children("close", "restart");
	}

	@Test
	public void aUsedUpTrialMakesTheNextStartQuit() throws Exception {
		children("trial", "expired");
	}

	@Test
	public void aMissingTextTableShowsTheDataError() throws Exception {
		// createTempFile then delete gives an unused path. The copied classes lack the 30_3
		// resource, so a child on that class path must load no label table and show an Alert.
		File classes = File.createTempFile("classes", "");
		classes.delete();
		copy(new File("target/classes"), classes);
		new File(classes, "30_3").delete();
		try {
			assertEquals(0, child(null, "nolabels", classes));
		} finally {
			delete(classes);
		}
	}

	/** The child JVMs' steps: the game started the README's way (records on disk). */
	public static void main(String[] args) throws Exception {
		String mode = args[0];
		// Stays 1 unless every check of the mode passes. Any throw prints its stack and the child
		// exits with that code.
		int code = 1;
		try {
			if (mode.equals("nolabels")) {
				System.setProperty("java.awt.headless", "true");
				// Starts the MIDlet headless with in-memory records and polls up to five seconds
				// for an Alert.
				org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "NET_Lizard" });
				for (int i = 0; i < 100 && !(Display.getDisplay(NET_Lizard.instance).getCurrent() instanceof Alert); i++)
					Thread.sleep(50);
				code = GameScreen.labelTable == null && Display.getDisplay(NET_Lizard.instance).getCurrent() instanceof Alert ? 0 : 2;
			} else if (mode.equals("exit")) {
				// With no records, fire answers the first-start question with yes.
				GameScreen s = Emulator.mainMenu("file", -5);
				check(GameScreen.soundEnabled, "fire says yes and turns the sound on");
				check(GameScreen.soundVolume == 80 && BoardUtil.storeExists("NLPIRATE2_opt"),
						"with no options record the defaults are used and written");
				open(s, 2);
				waitMenu(1);
				select(s, 8);
				// One left step from the default 80 gives 70, the volume the restart child
				// expects.
				Emulator.key(s, -3);
				back(s);
				// As a won level and a tip shown would leave them.
				GameScreen.unlockedLevels = 3;
				GameScreen.unlockFlags[4] = true;
				Emulator.key(s, -7);
				waitMenu(3);
				open(s, 14);
				// Item 14 on the exit question is yes. The game thread must end within five
				// seconds and the MIDlet context must be gone.
				GameScreen.gameThread.join(5000);
				check(!GameScreen.gameThread.isAlive() && MIDletBridge.getMIDletContext(NET_Lizard.instance) == null,
						"yes ends the game");
				code = 0;
			} else if (mode.equals("close")) {
				Emulator.mainMenu("file", -7);
				// As the options menu, a won level and a tip shown would leave them.
				GameScreen.soundVolume = 70;
				GameScreen.unlockedLevels = 3;
				GameScreen.unlockFlags[4] = true;
				MIDletBridge.getMIDletAccess(NET_Lizard.instance).destroyApp(true); // the host's "Close MIDlet"
				code = 0;
			} else if (mode.equals("trial")) {
				Emulator.mainMenu("file", -7);
				Emulator.start();
				// A 500 ms limit after a game start uses the trial up, so the next menu return
				// finds it expired. The expired child then starts on the same records with a jad
				// and must quit.
				LicenseCheck.setTimeLimit(500);
				Emulator.mainMenu(); // the trial's time ran out
				code = LicenseCheck.isExpired() ? 0 : 2;
			} else if (mode.equals("expired")) {
				System.setProperty("java.awt.headless", "true");
				org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "NET_Lizard",
						"--propertiesjad", "swap-three.jad" });
				for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(NET_Lizard.instance) != null; i++)
					Thread.sleep(50);
				check(NET_Lizard.instance != null && MIDletBridge.getMIDletContext(NET_Lizard.instance) == null
						&& GameScreen.dialogData == null, "the start quits");
				code = 0;
			} else {
				Emulator.mainMenu("file", -7);
				// Default mode, run as the second child: the records written by exit or close must
				// give volume 70, three levels and tip 4 seen.
				check(GameScreen.soundVolume == 70 && GameScreen.unlockedLevels == 3 && GameScreen.unlockFlags[4],
						"the options, unlocked levels and tips seen are read back");
				code = 0;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.exit(code);
	}

	/** Two child JVMs, one after the other, with the same home and so the same records on disk. */
	private static void children(String first, String second) throws Exception {
		File home = File.createTempFile("home", "");
		home.delete();
		try {
			// The second child runs only after the first has exited, so it reads the records the
			// first one wrote.
			assertEquals(0, child(home, first, null));
			assertEquals(0, child(home, second, null));
		} finally {
			delete(home);
		}
	}

	private static void check(boolean ok, String what) {
		if (!ok)
			throw new AssertionError(what);
	}

	private static int child(File home, String mode, File classes) throws Exception {
		// Surefire's test class path is used when set, otherwise java.class.path. With classes
		// given, the target/classes entry is replaced by the copy.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		if (classes != null)
			cp = cp.replace(new File("target/classes").getAbsolutePath(), classes.getAbsolutePath());
		ProcessBuilder pb = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + (home != null ? home : new File(System.getProperty("user.home"))).getAbsolutePath(), "-cp", cp,
				"MenuTest", mode });
		pb.inheritIO();
		return pb.start().waitFor();
	}

	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			String[] names = from.list();
			for (int i = 0; i < names.length; i++)
				copy(new File(from, names[i]), new File(to, names[i]));
		} else
			java.nio.file.Files.copy(from.toPath(), to.toPath());
	}

	private static void delete(File f) {
		// Children are deleted first, because File.delete removes a directory only when it is
		// empty.
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++)
			delete(in[i]);
		f.delete();
	}

	/** Position of item id in menu row m, or -1. */
	private static int index(int m, int id) {
		byte[] row = GameScreen.dialogData[m];
		for (int i = 4; i < row.length; i++)
			if (row[i] == id)
				return i - 4;
		return -1;
	}

	/** Moves the selection of the current menu onto item id. */
	private static void select(GameScreen s, int id) throws Exception {
		int i = index(GameScreen.dialogCurrent, id);
		assertTrue("item " + id + " listed", i >= 0);
		// At most 20 presses, down while below the item and up while above it. The assertion then
		// catches an item the selection never reached.
		for (int k = 0; k < 20 && GameScreen.dialogSelect != i; k++)
			Emulator.key(s, GameScreen.dialogSelect < i ? -2 : -1);
		assertEquals("selection in menu " + GameScreen.dialogCurrent, i, GameScreen.dialogSelect);
	}

	/** Selects item id of the current menu and presses fire. */
	private static void open(GameScreen s, int id) throws Exception {
		select(s, id);
		fire(s);
	}

	/** Fire, and the 300 ms that the menu shows the pressed button before it acts. */
	private static void fire(GameScreen s) throws Exception {
		Emulator.key(s, -5);
		Thread.sleep(300);
	}

	/** Back to the main menu's root. */
	private static void back(GameScreen s) throws Exception {
		Emulator.key(s, -7);
		waitMenu(0);
	}

	private static void waitMenu(int m) throws Exception {
		// Up to three seconds. It returns without failing, leaving the assertions to the caller.
		for (int i = 0; i < 60 && !(GameScreen.screenState == 1 && GameScreen.dialogCurrent == m); i++)
			Thread.sleep(50);
	}

	/** Waits until the text's lines, with the title first, are laid out, and returns them. */
	private static String[] waitText(String title) throws Exception {
		// Polls up to three seconds for screen state 10 with the title as the first line, then
		// waits 200 ms more.
		String[] lines = null; // read once a check: the text's layout sets menuLabels to null before its lines
		for (int i = 0; i < 60 && !(GameScreen.screenState == 10 && lines != null && title.equals(lines[0])); i++, Thread.sleep(50))
			lines = GameScreen.menuLabels;
		Thread.sleep(200);
		assertEquals(title, lines[0]);
		return lines;
	}

	/** '#', the digit, two more keys and '5': the last key also closes the text. */
	private static void cheat(GameScreen s, int digit) throws Exception {
		// Key codes for '#', the digit, '0', '0' and '5'.
		int[] keys = { 35, digit, 48, 48, 53 };
		for (int i = 0; i < keys.length; i++)
			Emulator.key(s, keys[i]);
		waitMenu(0);
	}

	private static String join(String[] lines) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
			b.append(lines[i]).append(' ');
		return b.toString();
	}
}
