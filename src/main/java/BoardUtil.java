/*
 * A static toolkit used across the game, plus a resource reader reached through the shared
 * resources instance. It holds fixed-point helpers (value times 256), a precomputed sine table,
 * random picks, image loading and per-pixel alpha merging, and clipped, scrolling text. It also
 * holds UTF-8 text tables and word wrap over classpath resources. A small record layer serialises
 * big-endian ints and booleans. Its state is static (store, buf, pos, slot): initializeStoreName
 * must run before the read calls, and beginWrite before writeBytes and commitStore, since they all
 * share buf.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's utility library: fixed-point maths (8 fractional bits), random numbers, images,
 * fonts, resource keys and the record store. The instance methods are the resource reader,
 * reached through {@link #resources}.
 */
public final class BoardUtil {

	/** The resource reader (text tables, strings, raw bytes). */
	public static BoardUtil resources = new BoardUtil();
	/**
	 * Built by init; applyFonts and every text draw need init to have run first.
	 */
	public static TextFont[] fonts;
	/** Element 0 is the application id handed to the licence and popup modules. */
	public static String[] appParams = new String[1];
	/** One pixel in fixed point: decaying values inside plus or minus this snap to their rest. */
	public static final int minStep = 256;
	/** sin of 0..359 degrees in 16.16 fixed point. */
	public static int[] sinTable = new int[360];
	private static Random rnd = new Random();
	/** Frames counted by tick; scrolls selected menu text that is too wide. */
	private static int ticks;
	/**
	 * Store, record bytes, read cursor and target slot, shared by the read and write sequences;
	 * only one sequence can be in progress at a time.
	 */
	private static RecordStore store;
	private static byte[] buf;
	private static int pos, slot;

	static {
		// One entry per whole degree: sinTable[90] is 65536 and sinTable[270] is -65536.
		for (int i = 0; i < 360; i++)
			sinTable[i] = (int) (Math.sin(i * Math.PI / 180) * 65536);
	}

	/** Builds the fonts for a w x h screen. */
	public static void init(Canvas c, int w, int h) {
		// A width under 200 pixels takes the small system size; any wider screen takes medium.
		fonts = new TextFont[] { new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				w < 200 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM)) };
	}

	/** Gives every font the line spacing GameScreen's text style has just set. */
	public static void applyFonts() {
		for (int i = 0; i < fonts.length; i++)
			fonts[i].lineSpacing = GameScreen.lineSpacing;
	}

	public static int toFixed(int px) {
		// 3 pixels become 768; toPixels shifts back, and for negative values it rounds toward
		// minus infinity (-1 stays -1).
		return px << 8;
	}

	public static int toPixels(int fx) {
		return fx >> 8;
	}

	/** v / k with the sign kept; callers do v -= divide(v, 2) and then snap inside minStep. */
	public static int divide(int v, int k) {
		// Java division truncates toward zero, so -5 / 2 is -2 and the magnitude shrinks the same
		// way for both signs.
		return v / k;
	}

	/** Moves v 1/k of the way to target, landing on target once inside minStep. */
	public static int approach(int v, int k, int target) {
		// Works on the distance to target: v=1000, k=2, target=0 gives d=500, still at least
		// minStep, so 500 is returned. The next call gives 250, which is under 256 and lands on 0.
		int d = v - target;
		d -= d / k;
		return abs(d) < minStep ? target : target + d;
	}

	/** Advances a phase in degrees by step, starting again at x once it reaches 360. */
	public static int cycle(int phase, int step, int x) {
		// Any overshoot is dropped rather than wrapped: phase 350 with step 20 and x 0 gives 0,
		// not 10.
		return phase + step < 360 ? phase + step : x;
	}

	/** Vertical bob in pixels (plus or minus 4) for a phase in degrees. */
	public static int wave(int phase) {
		// 65536 >> 14 is 4, so the result runs from -4 to 4. The phase must be non-negative,
		// because a negative remainder is no valid index.
		return sinTable[phase % 360] >> 14;
	}

	/** Random number from min to max, both included. */
	public static int randomRange(int min, int max) {
		// Needs max >= min; min=max always returns min.
		return min + rnd.nextInt(max - min + 1);
	}

	public static int abs(int v) {
		return v < 0 ? -v : v;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Per-frame tick of the menu loops. */
	public static void tick() {
		ticks++;
	}

	/** Resource key of a code list: the numbers in decimal joined by "_" ({20, 1} gives "20_1"). */
	public static String decode(int[] codes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < codes.length; i++)
			sb.append(i > 0 ? "_" : "").append(codes[i]);
		return sb.toString();
	}

	/** Resource key of one code picked at random from the list. */
	public static String randomElement(int[] codes) {
		// The list must hold at least one code.
		return String.valueOf(codes[randomRange(0, codes.length - 1)]);
	}

	private static String path(String name) {
		return name.startsWith("/") ? name : "/" + name;
	}

	/** Image from a resource; "/" and ".png" are added when missing. Throws if it cannot load. */
	public static Image createImage(String name) throws java.io.IOException {
		// The extension test looks for any dot in the name, so "bg" becomes "/bg.png" while
		// "/a.gif" is loaded as given.
		return Image.createImage(path(name.indexOf('.') < 0 ? name + ".png" : name));
	}

	/** Like createImage, but null for a missing or unreadable file. */
	public static Image loadImage(String name) {
		try {
			return createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	/** A colour image with its alpha taken from the low byte of a second, grey image. */
	public static Image loadImageWithAlpha(String rgbPath, String alphaPath) {
		Image img = loadImage(rgbPath), mask = loadImage(alphaPath);
		// If either file fails, the colour image (or null) comes back unmerged, with no alpha
		// applied.
		if (img == null || mask == null)
			return img;
		int w = img.getWidth(), h = img.getHeight();
		int[] p = new int[w * h], m = new int[w * h];
		img.getRGB(p, 0, w, 0, 0, w, h);
		// The mask is read with the colour image's size, so it must be at least that large.
		mask.getRGB(m, 0, w, 0, 0, w, h);
		for (int i = 0; i < p.length; i++)
			p[i] = (m[i] & 0xFF) << 24 | p[i] & 0xFFFFFF;
		return Image.createRGBImage(p, w, h, true);
	}

	/** Crops (sx, sy, sw, sh) from src and scales it to dw x dh (nearest pixel); alpha kept when alpha is set. */
	public static Image scaleImage(Image src, int sx, int sy, int sw, int sh, int dw, int dh, int transform,
			boolean alpha, boolean b) {
		int[] in = new int[sw * sh], out = new int[dw * dh];
		src.getRGB(in, 0, sw, sx, sy, sw, sh);
		for (int y = 0; y < dh; y++)
			for (int x = 0; x < dw; x++)
				out[y * dw + x] = in[y * sh / dh * sw + x * sw / dw];
		return Image.createRGBImage(out, dw, dh, alpha);
	}

	/** An immutable copy of the image. */
	public static Image convertImage(Image img) {
		return Image.createImage(img);
	}

	/** Height the background takes on screen: the image height. */
	public static int adjustHeight(int h) {
		return h;
	}

	/**
	 * Draws s at (x, y, anchor) clipped to the item (cx, cy, cw, ch). Selected text wider than
	 * the item scrolls back and forth one pixel per tick. The caller's clip is restored.
	 */
	public static void drawText(Graphics g, TextFont f, String s, int cx, int cy, int cw, int ch, boolean selected,
			int x, int y, int anchor) {
		// The clip is saved before clipRect narrows it to the item, so setClip can restore it
		// exactly.
		int gx = g.getClipX(), gy = g.getClipY(), gw = g.getClipWidth(), gh = g.getClipHeight();
		g.clipRect(cx, cy, cw, ch);
		int over = f.stringWidth(s) - cw;
		if (selected && over > 0) {
			// A back-and-forth cycle of twice the overflow. With over=10, ticks 25 gives p=5 and
			// an offset of 5; ticks 35 gives p=15, which is over 10, and an offset of 20-15=5 on
			// the way back.
			int p = ticks % (over << 1);
			x = cx - (p > over ? (over << 1) - p : p);
			// HCENTER and RIGHT are cleared and LEFT set, so the computed x is the text's left
			// edge.
			anchor = anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT;
		}
		f.drawString(g, s, x, y, anchor);
		g.setClip(gx, gy, gw, gh);
	}

	// ---- resource reader (instance methods on resources) ----

	/** The first len bytes of a resource (len -1: all of it); null when it is missing. */
	public byte[] readBytes(String name, int len) {
		try {
			// A missing resource yields a null stream; the read on it throws, and the catch turns
			// that into null.
			InputStream in = getClass().getResourceAsStream(path(name));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			// len counts the bytes still wanted (a negative len never changes), each read asks for
			// at most 1024 bytes, and the loop ends when read stops returning bytes.
			for (int n; len != 0 && (n = in.read(b, 0, len < 0 || len > 1024 ? 1024 : len)) > 0; len -= len < 0 ? 0 : n)
				out.write(b, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** Byte count of a resource, 0 when it is missing. */
	public int resourceSize(String path) {
		byte[] b = readBytes(path, -1);
		return b == null ? 0 : b.length;
	}

	/** A UTF-8 resource with its "\r" removed, or null. */
	private String text(String name) {
		try {
			// A missing resource makes readBytes return null; the String constructor then throws
			// and the catch returns null.
			return replace(new String(readBytes(name, -1), "UTF-8"), "\r", "");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A text table: one group per line, items split by '|', and "\n" written as backslash-n
	 * inside an item. A final empty line is not a group. Null when the resource is missing.
	 */
	public String[][] readTable(String name) {
		String s = text(name);
		if (s == null)
			return null;
		// split keeps empty pieces, so "a|b\nc\n" gives "a|b", "c" and a trailing "", which the
		// next step drops.
		Vector lines = split(s, '\n');
		if (s.endsWith("\n"))
			lines.removeElementAt(lines.size() - 1);
		String[][] t = new String[lines.size()][];
		for (int i = 0; i < t.length; i++) {
			// The escape is turned into a real break only after the lines were split, so it stays
			// inside its item: "x\\ny|z" gives {"x\r\ny", "z"}.
			Vector items = split(replace((String) lines.elementAt(i), "\\n", "\r\n"), '|');
			items.copyInto(t[i] = new String[items.size()]);
		}
		return t;
	}

	/** The whole text resource key, lines broken by "\r\n" (no final break); null when missing. */
	public String getString(String key) {
		String s = text(key);
		if (s == null)
			return null;
		if (s.endsWith("\n"))
			s = s.substring(0, s.length() - 1);
		// Only one final newline is dropped; every "\n" left becomes "\r\n".
		return replace(s, "\n", "\r\n");
	}

	/**
	 * Splits text into lines no wider than width, breaking at spaces only. "\r\n" and "\n" start
	 * a new line, empty lines are kept, and a single word wider than width stays whole.
	 */
	public String[] wrapText(String text, TextFont f, int width, boolean b) {
		// Carriage returns are removed first, so "\r\n" and "\n" both split paragraphs the same
		// way.
		Vector out = new Vector(), paras = split(replace(text, "\r", ""), '\n');
		for (int i = 0; i < paras.size(); i++) {
			Vector words = split((String) paras.elementAt(i), ' ');
			// line stays null until the first word, so that word is taken whatever its width. An
			// empty paragraph yields one "" word and is kept as an empty line.
			String line = null;
			for (int j = 0; j < words.size(); j++) {
				String t = line == null ? (String) words.elementAt(j) : line + " " + words.elementAt(j);
				// If the word no longer fits, the line so far is emitted and the word starts the
				// next one: "aa bb cc" where only "aa bb" fits gives "aa bb" and "cc".
				if (line != null && f.stringWidth(t) > width) {
					out.addElement(line);
					line = (String) words.elementAt(j);
				} else
					line = t;
			}
			out.addElement(line);
		}
		String[] a = new String[out.size()];
		out.copyInto(a);
		return a;
	}

	private static Vector split(String s, char c) {
		Vector v = new Vector();
		int i = 0;
		// Empty fields are kept: "a||b" gives "a", "", "b", and a trailing separator gives a final
		// "".
		for (int j; (j = s.indexOf(c, i)) >= 0; i = j + 1)
			v.addElement(s.substring(i, j));
		v.addElement(s.substring(i));
		return v;
	}

	private static String replace(String s, String a, String b) {
		// The search resumes after the inserted text, so a replacement that contains a, as "\n" to
		// "\r\n" does, is not scanned again.
		for (int i = 0; (i = s.indexOf(a, i)) >= 0; i += b.length())
			s = s.substring(0, i) + b + s.substring(i + a.length());
		return s;
	}

	// ---- record store ----
	// A record is a chain of chunks. writeBytes puts each chunk in front of the ones before it,
	// so the reads run in the reverse of the write order (last written, first read).

	/** Opens the store and loads record slot rec (0 is the first record); false, with nothing open, when it cannot. */
	public static boolean initializeStoreName(String name, int rec) {
		try {
			store = RecordStore.openRecordStore(name, false);
			// Record ids in the store start at 1, so slot rec is record id rec+1. A missing store
			// or record throws here.
			buf = store.getRecord(rec + 1);
			pos = 0;
			return true;
		} catch (Exception e) {
			// store may still be null at this point; closeRecordStorage swallows that failure and
			// clears both fields.
			closeRecordStorage();
			return false;
		}
	}

	public static boolean readBoolean() {
		return buf[pos++] != 0;
	}

	public static boolean[] readBooleanArray(int n) {
		boolean[] a = new boolean[n];
		for (int i = 0; i < n; i++)
			a[i] = readBoolean();
		return a;
	}

	/** Reads n ints (callers pass 1) and returns the first. */
	public static int readInt(int n) {
		return readIntArray(n)[0];
	}

	public static int[] readIntArray(int n) {
		int[] a = new int[n];
		for (int i = 0; i < n; i++, pos += 4)
			a[i] = buf[pos] << 24 | (buf[pos + 1] & 0xFF) << 16 | (buf[pos + 2] & 0xFF) << 8 | buf[pos + 3] & 0xFF;
		return a;
	}

	/** Closes the open store and drops the buffers. */
	public static void closeRecordStorage() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
		store = null;
		buf = null;
	}

	/** Starts an empty record for slot rec. */
	public static void beginWrite(int rec) {
		slot = rec;
		buf = new byte[0];
	}

	/** Puts a chunk in front of the record being written. */
	public static void writeBytes(byte[] b) {
		// The new chunk goes first and the old bytes follow.
		byte[] n = new byte[b.length + buf.length];
		System.arraycopy(b, 0, n, 0, b.length);
		System.arraycopy(buf, 0, n, b.length, buf.length);
		buf = n;
	}

	public static byte[] intToBytes(int v) {
		return intArrayToBytes(new int[] { v });
	}

	public static byte[] intArrayToBytes(int[] a) {
		byte[] b = new byte[a.length << 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (a[i >> 2] >> (24 - ((i & 3) << 3)));
		return b;
	}

	public static byte[] booleanToBytes(boolean v) {
		return new byte[] { (byte) (v ? 1 : 0) };
	}

	public static byte[] booleanArrayToBytes(boolean[] a) {
		byte[] b = new byte[a.length];
		for (int i = 0; i < a.length; i++)
			b[i] = (byte) (a[i] ? 1 : 0);
		return b;
	}

	/** Writes the record into its slot of the store, creating both when needed; the store stays open. */
	public static void commitStore(String name) {
		try {
			store = RecordStore.openRecordStore(name, true);
			// Overwrites id slot+1 when the store already has more than slot records; otherwise
			// the record is appended and takes the next free id. Any failure is swallowed, so a
			// failed save leaves no sign.
			if (store.getNumRecords() > slot)
				store.setRecord(slot + 1, buf, 0, buf.length);
			else
				store.addRecord(buf, 0, buf.length);
		} catch (Exception e) {
		}
	}

	/** Creates an empty store whose existence is the mark. */
	public static void createStore(String name) {
		try {
			RecordStore.openRecordStore(name, true).closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static boolean storeExists(String name) {
		String[] s = RecordStore.listRecordStores();
		// listRecordStores returns null when no store exists; the null test treats that as not
		// found.
		for (int i = 0; s != null && i < s.length; i++)
			if (s[i].equals(name))
				return true;
		return false;
	}

	/** Deletes a store; nothing happens when it does not exist. */
	public static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}
}
