/*
 * Collects the text of emulator messages through a listener and pages through the more-games
 * screen, checking each page's title, image and text. Left soft on the last page must raise a
 * request that ends with that page's link, and right soft then returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** More games: seven pages, next, the link of the page, back to the menu after the last. */
public class MoreGamesTest {
	@Test
	public void sevenPagesWithTheirLinkThenTheMenu() {
		Vector<String> requests = new Vector<>();
		Message.addListener((level, title, text, e) -> requests.add(text));
		MenuScreen menu = Phone.startToMenu();
		Phone.choose("more_g");
		GameAdScreen ads = (GameAdScreen) GameLogic.gameCanvas.screen;
		for (int page = 0; page < 7; page++) {
			assertEquals(Strings.get("game_" + page), ads.title);
			assertTrue(ads.image != null && String.join(" ", ads.items).startsWith(Strings.get("adv_g_" + page).split(" ")[0]));
			// Only six presses, so the seventh page stays open for the left soft key.
			if (page < 6) Phone.rightSoft();
		}
		Phone.leftSoft();
		Phone.await("the platform request", () -> !requests.isEmpty());
		assertTrue(requests.get(0), requests.get(0).endsWith(Strings.get("w_link_6")));
		Phone.rightSoft();
		assertTrue(GameLogic.gameCanvas.screen == menu && MenuScreen.currentView == 1);
	}
}
