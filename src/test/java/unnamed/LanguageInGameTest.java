/*
 * Starts a single-player game, opens settings from the in-game menu and toggles the language
 * there, then checks that the board's side labels and the menu's first item now come from the
 * reloaded strings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The language toggle in a running game reloads the strings and the board's texts, and the in-game menu follows. */
public class LanguageInGameTest {
	@Test
	public void languageToggleInARunningGameChangesTheBoardTexts() {
		MenuScreen menu = Phone.startToMenu();
		Phone.choose("game");
		Phone.choose("single_game");
		Phone.choose("new");
		Phone.await("the board", () -> GameLogic.running && GameLogic.gameCanvas.screen instanceof GameCanvas);
		// The labels are captured before the toggle, so the assertNotEquals checks below show they
		// were replaced and not merely read again.
		String white = Backgammon.whiteLabel, black = Backgammon.blackLabel;
		assertEquals(Strings.get("white"), white);
		Phone.rightSoft();
		Phone.await("the in-game menu", () -> GameLogic.gameCanvas.screen == menu);
		Phone.choose("settings");
		Phone.await("the settings", () -> GameLogic.gameCanvas.screen instanceof SettingsForm);
		// Two steps down and fire act on the third entry of the settings list, which the selected
		// index of 2 checked below confirms.
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.FIRE);
		assertEquals("ru", SettingsStore.getLocale());
		assertNotEquals(white, Backgammon.whiteLabel);
		assertEquals(Strings.get("white"), Backgammon.whiteLabel);
		assertEquals(Strings.get("black"), Backgammon.blackLabel);
		assertNotEquals(black, Backgammon.blackLabel);
		assertTrue(((CustomList) GameLogic.gameCanvas.screen).selected == 2);
		Phone.rightSoft();
		assertTrue(GameLogic.gameCanvas.screen == menu);
		assertEquals(Strings.get("finish"), menu.getItemText(0));
	}
}
