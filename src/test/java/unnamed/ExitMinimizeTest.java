/*
 * Tests minimize and exit. minimizeAndShowAgain chooses minimize and then calls pauseApp and
 * startApp through MIDletBridge, as the emulator does. The same menu and its view must come back.
 * This is checked from the main menu (view 1) and the in-game menu (view 6), then exit is refused
 * once and confirmed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitMinimizeTest {
	/** Minimizes from the menu on the screen, then shows the MIDlet again as the emulator does (pauseApp, startApp). */
	static void minimizeAndShowAgain(int view) throws Exception {
		MenuScreen menu = GameLogic.instance.mainMenu;
		Phone.choose("minimize");
		assertTrue(ScreenCanvas.minimized);
		MIDlet midlet = GameLogic.instance.midlet;
		// pauseApp and then startApp must clear the minimized flag and show the game canvas again.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertTrue(!ScreenCanvas.minimized);
		Phone.await("the game shown again", () -> GameLogic.getDisplay().getCurrent() == GameLogic.gameCanvas);
		assertSame(menu, GameLogic.gameCanvas.screen);
		assertEquals(view, MenuScreen.currentView);
	}

	@Test
	public void minimizeFromBothMenusAndExit() throws Exception {
		MenuScreen menu = OnePhone.startToMenu();
		minimizeAndShowAgain(1);
		OnePhone.newGame("single_game");
		OnePhone.press(GameScreen.rightSoftKey);
		Phone.await("the in-game menu", () -> GameLogic.gameCanvas.screen == menu && MenuScreen.currentView == 6);
		minimizeAndShowAgain(6);
		Phone.choose("finish");
		Phone.leftSoft();
		OnePhone.awaitMenu(3);
		// Two right soft key presses go back from view 3 to the main menu, view 1.
		Phone.rightSoft();
		Phone.rightSoft();
		assertEquals(1, MenuScreen.currentView);

		Phone.rightSoft(); // exit
		// Exit opens dialog type 1. The right soft key answers no, and the left soft key answers
		// yes.
		assertEquals(1, ((DialogBox) GameLogic.gameCanvas.screen).dialogType);
		Phone.rightSoft(); // no
		assertSame(menu, GameLogic.gameCanvas.screen);
		Phone.rightSoft();
		Phone.leftSoft(); // yes
		// The MIDlet has ended once the emulator's current MIDlet is no longer this one.
		Phone.await("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != GameLogic.instance.midlet);
	}
}
