// Stand-in for the outside licence/trial SDK (not part of the game). It always refuses the
// licence: the game runs as a trial, and the trial's play time is counted for real.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LicenseCheck {

	/** Trial play time in ms. Only a test changes it, through setTimeLimit. */
	private static long timeLimit = 180000L;
	/** Longest step counted between two in-game calls, so paused or hidden time is not played. */
	private static final long MAX_STEP = 1000L;
	private static long played, lastCall;

	public static void init(Canvas canvas, Object appId) {
	}

	/** Always a trial, whatever was passed: nothing here ever grants a licence. */
	public static boolean checkTrial(boolean current) {
		return true;
	}

	/** True once the trial time is used up; a new run has played nothing, so it starts false. */
	public static boolean isExpired() {
		return played > 0 && played >= timeLimit;
	}

	/**
	 * In a menu the play clock pauses and the answer is false. In game, the wall time since the
	 * previous in-game call (at most MAX_STEP) is added; true once the trial time is used up.
	 */
	public static boolean checkTimeLimit(boolean inMenu) {
		long now = System.currentTimeMillis();
		if (inMenu) {
			lastCall = 0;
			return false;
		}
		if (lastCall != 0)
			played += Math.min(Math.max(now - lastCall, 0), MAX_STEP);
		lastCall = now;
		return played >= timeLimit;
	}

	/** For tests: sets the trial time in ms and starts the count again. */
	public static void setTimeLimit(long ms) {
		timeLimit = ms;
		played = 0;
		lastCall = 0;
	}

	public static boolean isShowing() {
		return false;
	}

	public static boolean isBlocking() {
		return false;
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
}
