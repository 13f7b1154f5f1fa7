/*
 * Tests the in-game menu of a single game. The board's right button opens it with six items in a
 * fixed order. Back returns to the board with the game still in state 7. Settings, instructions
 * with conventions, and statistics each lead back to this menu. The game then goes on from the
 * board.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InGameMenuTest {
	static void awaitInGameMenu() {
		Phone.await("the in-game menu", () -> GameLogic.gameCanvas.screen == GameLogic.instance.mainMenu && MenuScreen.currentView == 6);
	}

	@Test
	public void inGameMenuItemsAndBackToTheBoard() {
		MenuScreen menu = OnePhone.startToMenu();
		OnePhone.newGame("single_game");
		OnePhone.pointer(195, 200); // the right button on the board
		awaitInGameMenu();
		String[] items = { "finish", "save_game", "minimize", "settings", "instructions", "stat" };
		assertEquals(items.length, menu.size());
		// The items must appear in exactly this order.
		for (int i = 0; i < items.length; i++) assertEquals(Strings.get(items[i]), menu.getItemText(i));
		Phone.rightSoft(); // back
		Phone.await("the board", () -> GameLogic.gameCanvas.screen == GameLogic.boardScreen);
		// Opening and closing the menu leaves the game waiting for the first roll.
		assertEquals(7, GameLogic.getState());

		OnePhone.press(GameScreen.rightSoftKey);
		awaitInGameMenu();
		Phone.choose("settings");
		assertTrue(GameLogic.gameCanvas.screen instanceof SettingsForm);
		Phone.rightSoft();
		awaitInGameMenu();
		Phone.choose("instructions");
		Phone.choose("conventions");
		assertTrue(GameLogic.gameCanvas.screen instanceof MessageDialog);
		Phone.rightSoft();
		// Leaving the conventions text returns to the instructions menu, view 12, and not to the
		// in-game menu.
		Phone.await("the instructions menu", () -> GameLogic.gameCanvas.screen == menu && MenuScreen.currentView == 12);
		Phone.rightSoft();
		awaitInGameMenu();
		Phone.choose("stat");
		assertTrue(GameLogic.gameCanvas.screen == GameLogic.instance.statScreen);
		Phone.rightSoft();
		awaitInGameMenu();
		Phone.rightSoft();
		Phone.await("the board", () -> GameLogic.gameCanvas.screen == GameLogic.boardScreen);
		OnePhone.press(Canvas.KEY_NUM5); // the game goes on: the roll for the first move
		// After the first roll, any of states 1, 3, 4 or 10 counts as the game going on.
		OnePhone.awaitState(1, 3, 4, 10);
	}
}
