/*
 * A full-screen canvas base with two static helpers. drawFade paints a translucent rectangle by
 * building an alpha image in a shared, growing pixel buffer. translateKey folds one device
 * family's key codes into the ones the game uses. getScreenWidth and getScreenHeight fix the
 * canvas size on first use and keep returning it, even if a later orientation change alters
 * getWidth and getHeight.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** GameScreen's superclass: a full-screen canvas with a fade fill and key translation. */
public abstract class BaseCanvas extends Canvas {

	/** Reused pixel buffer of drawFade. */
	private static int[] fadePixels;
	/** Screen size in the orientation first measured; 0 until then. */
	private int screenW, screenH;

	public BaseCanvas() {
		// The game draws its own soft-key labels and needs the soft-key codes.
		setFullScreenMode(true);
	}

	/**
	 * Fills (x, y, w, h) with rgb at opacity alpha/255 (0..255), inside the caller's clip, which
	 * is left as it was. The pixels go through an alpha image drawn with drawImage, which blends
	 * on the screen and on a mutable Image alike.
	 */
	public static void drawFade(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
		// Cut the request down to the clip: x=-10, w=50 with a clip from 0 to 240 gives cx=0 and
		// w=min(40, 240)-0=40.
		int cx = Math.max(x, g.getClipX());
		int cy = Math.max(y, g.getClipY());
		w = Math.min(x + w, g.getClipX() + g.getClipWidth()) - cx;
		h = Math.min(y + h, g.getClipY() + g.getClipHeight()) - cy;
		if (w <= 0 || h <= 0)
			return;
		// The buffer only grows, so a smaller later fill uses just its first n entries, which
		// createRGBImage reads as w rows of h.
		int n = w * h;
		if (fadePixels == null || fadePixels.length < n)
			fadePixels = new int[n];
		// Alpha goes into the top byte and rgb is masked to 24 bits, so alpha must be 0..255:
		// alpha 128 with rgb 0 gives 0x80000000.
		int argb = (alpha << 24) | (rgb & 0xFFFFFF);
		for (int i = 0; i < n; i++)
			fadePixels[i] = argb;
		g.drawImage(Image.createRGBImage(fadePixels, w, h, true), cx, cy, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Maps a device key code to the codes the game switches on: arrows -1..-4, fire -5, soft
	 * keys -6/-7, digits, * and #. Nokia-style devices (and MicroEmulator) already send these;
	 * Motorola's soft keys and fire (-21, -22, -20) are mapped.
	 */
	public static int translateKey(int keyCode) {
		// Codes not listed pass through unchanged, so keys already sent as -5..-7 keep their
		// meaning.
		switch (keyCode) {
		case -20: return -5;
		case -21: return -6;
		case -22: return -7;
		default: return keyCode;
		}
	}

	/** Physical screen width: the canvas width in the orientation the game was first shown in. */
	public int getScreenWidth() {
		measureScreen();
		return screenW;
	}

	public int getScreenHeight() {
		measureScreen();
		return screenH;
	}

	private void measureScreen() {
		// Zero marks "not measured"; the first call fixes both sizes together, so width and height
		// always come from the same orientation.
		if (screenW == 0) {
			screenW = getWidth();
			screenH = getHeight();
		}
	}
}
