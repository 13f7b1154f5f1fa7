/*
 * Opens About from the menu and checks its title, the version row and the left soft command;
 * pressing that command must produce a platform request, and the right soft key returns to the
 * same menu object.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** About shows the version from the JAD; "wap" asks the phone to open the site. */
public class AboutTest {
	@Test
	public void aboutShowsTheVersionAndWapRequestsTheSite() {
		Vector<String> requests = new Vector<>();
		// Collects the texts that the emulator reports, where the platform request shows up.
		Message.addListener((level, title, text, e) -> requests.add(text));
		MenuScreen menu = Phone.startToMenu();
		Phone.choose("about");
		ListScreen about = (ListScreen) GameLogic.gameCanvas.screen;
		assertEquals(Strings.get("about"), about.title);
		assertTrue(String.join(" ", about.items).contains(" 1.0.0"));
		assertEquals(Strings.get("wap"), about.leftCommand.getLabel());
		Phone.leftSoft();
		Phone.await("the platform request", () -> !requests.isEmpty());
		// The request must end with the site address.
		assertTrue(requests.get(0), requests.get(0).endsWith("http://wap.example"));
		Phone.rightSoft();
		assertTrue(GameLogic.gameCanvas.screen == menu);
	}
}
