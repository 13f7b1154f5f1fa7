/*
 * Goes from the main menu into the instructions view, opens each of its two text pages, checks
 * each page's title and body against the string table, and comes back with the right soft key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Instructions: the conventions text and the network help text, then back. */
public class InstructionsTest {
	@Test
	public void conventionsAndNetworkHelpAreShownAndBackReturnsToTheMenu() {
		MenuScreen menu = Phone.startToMenu();
		Phone.choose("instructions");
		assertEquals(12, MenuScreen.currentView);
		String[][] pages = { { "conventions", "instr_conv" }, { "net_help", "instr_net" } };
		for (String[] page : pages) {
			Phone.choose(page[0]);
			ListScreen text = (ListScreen) GameLogic.gameCanvas.screen;
			assertEquals(Strings.get("instructions"), text.title);
			// Whitespace is stripped from both sides, so the check holds however the list screen
			// split the text into lines.
			assertTrue(String.join("", text.items).replaceAll("\\s", "").contains(Strings.get(page[1]).replaceAll("\\s", "")));
			Phone.rightSoft();
			assertTrue(GameLogic.gameCanvas.screen == menu && MenuScreen.currentView == 12);
		}
	}
}
