// Stand-in for the outside licence/trial SDK (not part of the game). It always refuses the
// licence: the game runs as a trial, and the trial's play time is counted for real and kept
// across runs in a record store of its own.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class LicenseCheck {

	/** Trial play time in ms, kept with the played time. Only a test changes it, through setTimeLimit. */
	private static long timeLimit = 180000L;
	/** Longest step counted between two in-game calls, so paused or hidden time is not played. */
	private static final long MAX_STEP = 1000L;
	private static long played, lastCall;
	/** The record store that keeps the played time and the limit: one record, two longs. */
	private static final String STORE = "trial";

	/** Reads back the played time and the limit that an earlier run kept; none kept, none played. */
	public static void init(Canvas canvas, Object appId) {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			played = in.readLong();
			timeLimit = in.readLong();
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeLong(played);
			out.writeLong(timeLimit);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Always a trial, whatever was passed: nothing here ever grants a licence. */
	public static boolean checkTrial(boolean current) {
		return true;
	}

	/** True once the trial time is used up, in this run or an earlier one. */
	public static boolean isExpired() {
		return played > 0 && played >= timeLimit;
	}

	/**
	 * In a menu the play clock pauses and the answer is false. In game, the wall time since the
	 * previous in-game call (at most MAX_STEP) is added and kept each whole second; true once the
	 * trial time is used up.
	 */
	public static boolean checkTimeLimit(boolean inMenu) {
		long now = System.currentTimeMillis();
		if (inMenu) {
			lastCall = 0;
			return false;
		}
		long before = played;
		if (lastCall != 0)
			played += Math.min(Math.max(now - lastCall, 0), MAX_STEP);
		lastCall = now;
		if (played / 1000 != before / 1000 || played >= timeLimit && before < timeLimit)
			save();
		return played >= timeLimit;
	}

	/** For tests: sets the trial time in ms and starts the count again. */
	public static void setTimeLimit(long ms) {
		timeLimit = ms;
		played = 0;
		lastCall = 0;
		save();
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
