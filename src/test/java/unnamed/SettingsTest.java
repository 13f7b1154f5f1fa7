/*
 * Opens the settings from the main menu, cycles the sound level, turns vibration off and flip on,
 * then changes the language. It checks that the settings form, the main menu and the exit dialog
 * are shown in the new language. Each FIRE changes the setting under the cursor at once, and the
 * row text is compared with the Strings entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Settings from the main menu: sound level, vibration, flip, language; kept in the "Settings" store. */
public class SettingsTest {
	@Test
	public void settingsCycleAndAreStoredAndTheLanguageChangesMenusAndDialogs() {
		MenuScreen menu = Phone.startToMenu();
		Phone.choose("settings");
		Phone.await("the settings", () -> GameLogic.gameCanvas.screen instanceof SettingsForm);
		CustomList form = (CustomList) GameLogic.gameCanvas.screen;
		// The level starts at 3, so the first FIRE wraps to 0 and the loop sees 0, 1, 2, 3.
		assertEquals(3, SettingsStore.getLevel());
		String[] levels = { "off", "min", "mid", "max" };
		for (int level = 0; level < 4; level++) {
			Phone.action(Canvas.FIRE);
			assertEquals(level, SettingsStore.getLevel());
			assertEquals(Strings.get("sound") + ": " + Strings.get(levels[level]), form.getItemText(0));
		}
		// Rows are 0 sound, 1 vibra, 2 language, 3 flip; two DOWNs from row 1 skip the language
		// row.
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.FIRE);
		assertFalse(SettingsStore.isVibra());
		assertEquals(Strings.get("vibra") + ": " + Strings.get("off"), form.getItemText(1));
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.FIRE);
		// Flip is also copied to the board's flag.
		assertTrue(SettingsStore.isFlip() && GameLogic.flipBoard);
		assertEquals(Strings.get("flip") + ": " + Strings.get("on"), form.getItemText(3));

		// Kept to show that the same key gives other text after the switch.
		String english = Strings.get("menu");
		// UP goes back to row 2; one FIRE moves the language from "en" to "ru".
		Phone.action(Canvas.UP);
		Phone.action(Canvas.FIRE);
		assertEquals("ru", SettingsStore.getLocale());
		assertNotEquals(english, Strings.get("menu"));
		CustomList again = (CustomList) GameLogic.gameCanvas.screen;
		// A language change builds a new settings form with the cursor kept on row 2, so the old
		// reference no longer shows the screen.
		assertTrue(again instanceof SettingsForm && again != form && again.selected == 2);
		assertEquals(Strings.get("settings"), again.title);
		assertEquals(Strings.get("lang") + ": " + Strings.get("ru"), again.getItemText(2));

		// The same menu object comes back, its title and rows now in the new language.
		Phone.rightSoft();
		assertTrue(GameLogic.gameCanvas.screen == menu && MenuScreen.currentView == 1);
		assertEquals(Strings.get("menu"), menu.title);
		assertEquals(Strings.get("game"), menu.getItemText(0));
		// A second right soft key on the main menu opens the exit question.
		Phone.rightSoft();
		DialogBox exit = (DialogBox) GameLogic.gameCanvas.screen;
		assertEquals(Strings.get("exit_conf"), exit.items.elementAt(0));
		assertEquals(Strings.get("no"), exit.rightCommand.getLabel());
	}
}
