/*
 * The application entry point that owns the single GameScreen. startApp builds the screen and its
 * thread on the first call; later calls only tell the existing screen it is visible again.
 * pauseApp and destroyApp forward to the screen and to the save routine. The static instance lets
 * quit and fatalError reach the MIDlet from anywhere.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the one GameScreen and its thread. */
public class NET_Lizard extends MIDlet implements CommandListener {

	/**
	 * Set in the constructor, so quit, fatalError and the tests can reach the running MIDlet.
	 */
	public static NET_Lizard instance;
	private GameScreen screen;

	public NET_Lizard() {
		instance = this;
	}

	protected void startApp() {
		if (screen != null) {
			// Back from a pause: the thread is already running and the screen is still current
			// (setCurrent on it would run its hideNotify after its showNotify).
			screen.showNotify();
			return;
		}
		screen = new GameScreen();
		// The thread is stored before startGame is called, so startGame can reach it through
		// GameScreen.gameThread.
		GameScreen.gameThread = new Thread(screen);
		screen.startGame();
	}

	/** A pause (the host's window minimised) does what another screen taking the display does. */
	protected void pauseApp() {
		screen.hideNotify();
	}

	/** Saves the options as the game's exit does, once they have been read. */
	protected void destroyApp(boolean unconditional) {
		// unlockFlags is still null until the options have been read, and saving is skipped in
		// that case.
		if (GameScreen.unlockFlags != null)
			GameScreen.saveRecord((byte) 0);
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/** The game data could not be read: shows an error, and its dismissal ends the app. */
	public static void fatalError() {
		Alert a = new Alert("Error", "The game data could not be loaded.", null, AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		a.setCommandListener(instance);
		Display.getDisplay(instance).setCurrent(a);
	}

	/**
	 * Any command, including the alert's own dismissal, ends the app.
	 */
	public void commandAction(Command c, Displayable d) {
		quit();
	}
}
