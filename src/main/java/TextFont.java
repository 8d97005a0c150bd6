/*
 * Wraps a system Font so text can be measured and drawn with extra rules on top of
 * Graphics.drawString. The constructor derives descent from the font's height and baseline and
 * sets a default line spacing, which BoardUtil.applyFonts can overwrite. drawString converts
 * VCENTER to a top anchor and fills in missing anchor parts, then draws white glyphs and puts the
 * caller's colour back.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The font of every text. This one draws with a system font; glyphImage stays null (a bitmap
 * font would keep its glyph strip there).
 */
public final class TextFont {

	private final Font font;
	/** Gap in pixels between two lines. */
	public int lineSpacing;
	/** Pixels of the height that lie below the baseline. */
	public int descent;
	public Image glyphImage;

	public TextFont(Font font) {
		this.font = font;
		// Height 16 with baseline 13 gives a descent of 3.
		descent = font.getHeight() - font.getBaselinePosition();
		lineSpacing = 2;
	}

	/** Full line height, descent included. */
	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(String s) {
		return font.stringWidth(s);
	}

	/**
	 * Like Graphics.drawString, but also takes VCENTER: the text is then centred on y (drawn
	 * from TOP, half the height higher). A missing horizontal or vertical part means LEFT or TOP.
	 * Glyphs are white, as a glyph strip would give them, whatever colour g is set to. A null
	 * string draws nothing, as measureLine gives it no width (the HUD has none before a level).
	 */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (s == null)
			return;
		if ((anchor & Graphics.VCENTER) != 0) {
			// Height 16 with y=100 puts the top at 92, so the text's middle is at 100.
			y -= getHeight() >> 1;
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		}
		if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0)
			anchor |= Graphics.TOP;
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
			anchor |= Graphics.LEFT;
		// The caller's colour is saved so the forced white does not carry over to later drawing.
		int colour = g.getColor();
		g.setColor(0xFFFFFF);
		g.setFont(font);
		g.drawString(s, x, y, anchor);
		g.setColor(colour);
	}
}
