// Stand-in for the second outside SDK (session / overlay popup; not part of the game). It shows
// nothing and consumes nothing.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Popup {

	/** Session state; never 1 (GameScreen loops while it is 1). */
	public static int state;
	/** Popup texts by id, all empty. */
	public static String[][] texts = new String[10][1];

	static {
		for (int i = 0; i < texts.length; i++)
			texts[i][0] = "";
	}

	public static void init(Canvas canvas, Object appId) {
	}

	public static boolean handleKeyPressed(int keyCode) {
		return false;
	}

	public static boolean handleKeyReleased() {
		return false;
	}

	public static boolean paintIfActive(Graphics g) {
		return false;
	}

	public static void reset() {
	}

	public static void setPosition(int x, int y) {
	}

	public static void setContent(Object content) {
	}

	public static void setImage(Image image) {
	}

	public static void show(Object content, String text) {
	}
}
