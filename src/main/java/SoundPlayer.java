/*
 * Wraps MMAPI playback and vibration behind static calls. Files are located by probing each
 * extension in turn. Music is one looped Player, replaced on each playMusic, that stop and resume
 * pause and continue. Sounds are realized once, in bulk, on first use and rewound before each
 * play. One static volume applies to every Player started afterwards. player holds the Display,
 * which vibrate casts back, so init must run before vibration works.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Music, sounds and vibration over JSR-135 and Display.vibrate. Music is "/mm"+n (or "/mm")
 * and sound n is "/"+n, each with the first of .mid, .amr, .mp3, .wav that exists. Every
 * failure (no audio device, bad file) is swallowed: the game then stays silent.
 */
public final class SoundPlayer {

	/** The MIDlet's Display once init has run (it also vibrates); null means not set up yet. */
	public static Object player;
	/** Realized players of the sound files by number (null if missing); null until loadSounds. */
	public static Object[] sounds;
	/** Volume for a first run, 0..100 in steps of 10. */
	public static final int defaultVolume = 80;

	/**
	 * Parallel arrays: the extension found at index i is played with the content type at the same
	 * index.
	 */
	private static final String[] EXTS = { ".mid", ".amr", ".mp3", ".wav" };
	private static final String[] TYPES = { "audio/midi", "audio/amr", "audio/mpeg", "audio/x-wav" };
	private static Player music;
	private static int volume = defaultVolume;

	public static void init(MIDlet midlet) {
		player = Display.getDisplay(midlet);
	}

	/** Loads sounds 0, 1, ... up to the first number with no file (at least 16 slots). */
	public static void loadSounds() {
		int n = 0;
		// Probing stops at the first missing number, so with files 0, 1 and 3, n is 2 and sound 3
		// is never loaded.
		while (findExt("/" + n) >= 0)
			n++;
		// Unused slots stay null; playSound on one throws, and the catch leaves it silent.
		Object[] s = new Object[Math.max(16, n)];
		for (int i = 0; i < n; i++)
			s[i] = create("/" + i);
		sounds = s;
	}

	/** Replaces the music with track i, looped; falls back to "/mm" when track i has no file. */
	public static void playMusic(int i) {
		try {
			if (music != null)
				music.close();
			// The old music is closed first, so only one music Player exists at a time.
			music = create("/mm" + i);
			if (music == null)
				music = create("/mm");
			// -1 loops forever. If neither file exists, music is null here and the catch leaves
			// the game silent.
			music.setLoopCount(-1);
			applyVolume(music);
			music.start();
		} catch (Throwable t) {
		}
	}

	/** Plays sound i from its start; the sounds are loaded on first use. */
	public static void playSound(int i) {
		try {
			if (sounds == null)
				loadSounds();
			Player p = (Player) sounds[i];
			// Stopping and rewinding let a sound that is still playing start again from the
			// beginning.
			p.stop();
			p.setMediaTime(0);
			applyVolume(p);
			p.start();
		} catch (Throwable t) {
		}
	}

	/** Pauses the music. */
	public static void stop() {
		try {
			music.stop();
		} catch (Throwable t) {
		}
	}

	/** Continues the paused music. */
	public static void resume() {
		try {
			music.start();
		} catch (Throwable t) {
		}
	}

	/** Volume 0..100 for the music now playing and every later sound. */
	public static void setVolume(int v) {
		volume = v;
		try {
			applyVolume(music);
		} catch (Throwable t) {
		}
	}

	public static void vibrate(int ms) {
		try {
			((Display) player).vibrate(ms);
		} catch (Throwable t) {
		}
	}

	public static void stopVibration() {
		vibrate(0);
	}

	private static void applyVolume(Player p) {
		VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
		// Players without a VolumeControl play at their own level.
		if (vc != null)
			vc.setLevel(volume);
	}

	/** Index in EXTS of the first file base+ext that exists, or -1. */
	private static int findExt(String base) {
		for (int i = 0; i < EXTS.length; i++) {
			// The stream is opened only to test that the file exists, and is closed at once.
			InputStream in = SoundPlayer.class.getResourceAsStream(base + EXTS[i]);
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
				return i;
			}
		}
		return -1;
	}

	/** A realized player of base's file, or null if there is none or it cannot be played. */
	private static Player create(String base) {
		int i = findExt(base);
		if (i < 0)
			return null;
		try {
			// Each player gets its own fresh stream, and is realized here so a failure shows up
			// now as null.
			Player p = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(base + EXTS[i]), TYPES[i]);
			p.realize();
			return p;
		} catch (Throwable t) {
			return null;
		}
	}
}
