/*
 * Starts the MIDlet with Phone.startToMenu and checks the main menu. It has eight items and a
 * title, and none of them reads NOTFOUND. The soft keys read exit and select. A tap at the bottom
 * edge of the shown rows leaves item 0 selected and the current view at 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startAnswersTheSoundQuestionAndShowsTheMainMenu() {
		MenuScreen menu = Phone.startToMenu();
		assertEquals(8, menu.size());
		for (int i = 0; i < menu.size(); i++) assertNotEquals("NOTFOUND", menu.getItemText(i));
		assertNotEquals("NOTFOUND", menu.title);
		assertEquals(Strings.get("exit"), menu.rightCommand.getLabel());
		assertEquals(Strings.get("select"), menu.leftCommand.getLabel());
		// a tap on the lower edge of the rows shown selects nothing
		OnePhone.pointer(104, menu.topOffset + menu.titleHeight + Math.min(menu.visibleCount, menu.size()) * menu.itemHeight);
		assertEquals(0, menu.selected);
		assertEquals(1, MenuScreen.currentView);
	}
}
