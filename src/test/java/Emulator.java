import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts NET_Lizard once in MicroEmulator's headless host, as the README starts it, and drives its screen. */
final class Emulator {

	private static boolean started;

	/** The screen that the MIDlet shows, once the main menu is up. */
	static synchronized GameScreen mainMenu() throws InterruptedException {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "NET_Lizard" });
		}
		for (int i = 0; i < 400 && !(GameScreen.hasSpecial && GameScreen.dialogData != null && !GameScreen.cheatMode); i++)
			Thread.sleep(50);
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
