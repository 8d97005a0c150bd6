import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts NET_Lizard once in MicroEmulator's headless host, as the README starts it, and drives its screen. */
final class Emulator {

	private static boolean started;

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
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--appclassloader", "system", "--rms", rms, "NET_Lizard", "--propertiesjad",
					"swap-three.jad" });
		}
		for (int i = 0; i < 400 && !(GameScreen.hasSpecial && GameScreen.dialogData != null && !GameScreen.cheatMode); i++) {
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
		screen.keyPressed(keyCode);
		Thread.sleep(100);
		screen.keyReleased(keyCode);
		Thread.sleep(150);
	}
}
