/*
 * Opens the game to its main menu and checks it runs as a trial with the root dialog shown, then
 * reads the root's items in order: each id, taken from index 4 on, picks a dialog row whose index
 * 1 indexes dialogLabels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startRunsPastTheLicenceCheckAndTheLoadingStagesToTheMainMenu() throws Exception {
		GameScreen screen = Emulator.mainMenu();
		assertNotNull(screen);
		assertTrue("the licence stand-in answers trial", GameScreen.isTrial);
		assertTrue("main menu up", GameScreen.mainMenuActive && GameScreen.dialogData != null);
		assertEquals(0, GameScreen.dialogCurrent);
		byte[] root = GameScreen.dialogData[0];
		String[] items = new String[root[2]];
		for (int i = 0; i < items.length; i++)
			items[i] = GameScreen.dialogLabels[GameScreen.dialogData[root[4 + i]][1]];
		assertEquals("New game|Select level|Full version|Web site|Options|Help|About", join(items));
	}

	private static String join(String[] s) {
		// s must hold at least one string, as s[0] is read before the loop.
		StringBuffer b = new StringBuffer(s[0]);
		for (int i = 1; i < s.length; i++)
			b.append('|').append(s[i]);
		return b.toString();
	}
}
