// Stand-in for an outside module reached as Sound (start on stop-game, isActive in hideNotify);
// not part of the game. It starts nothing and is never active.
public final class Sound {

	public static void start() {
	}

	public static boolean isActive() {
		return false;
	}
}
