/*
 * Checks chat during a Bluetooth game against a peer stub: an incoming message appears in the
 * partner's chat, opened by the left soft key from the board. A typed message and a chosen
 * template reach the peer. An incoming template code is shown as its template text, and back
 * returns from the message box to the chat and then to the board.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** In a Bluetooth game the left button opens the partner's chat; messages both ways, templates. */
public class BluetoothChatTest {
	/**
	 * The timeout stops a stuck await from hanging the build.
	 */
	@Test(timeout = 90000)
	public void theLeftButtonOpensThePartnersChatMessagesAndTemplatesGoBothWays() throws Exception {
		BtPeer partner = BluetoothPlayTest.createAndJoin();
		// Message 300 carries the sender's name (302), the time (303) and the text (304).
		partner.send(300, new TypedValue(302, "BOB"), new TypedValue(303, System.currentTimeMillis()), new TypedValue(304, "HI"));
		Phone.await("the partner's message", () -> MessageScreens.contactsForm != null && MessageScreens.contactsForm.size() == 1);
		Form chat = MessageScreens.contactsForm;
		BluetoothPlayTest.pressKey(GameScreen.leftSoftKey);
		Phone.await("the chat", () -> GameLogic.getDisplay().getCurrent() == chat);
		assertEquals("BOB", chat.getTitle());
		// The newest line is row 0, formatted as the name, the time, then ": text" and a new line.
		assertTrue(line(chat, 0).startsWith("BOB ") && line(chat, 0).endsWith(": HI\n"));

		BluetoothJoinTest.command(chat, Strings.get("write"));
		Phone.await("the message box", () -> GameLogic.getDisplay().getCurrent() instanceof TextBox);
		TextBox box = (TextBox) GameLogic.getDisplay().getCurrent();
		assertEquals("BOB", box.getTitle());
		box.setString("HELLO");
		BluetoothJoinTest.command(box, Strings.get("send"));
		// The outgoing message 300 starts with the user's own name; the next chunk is skipped and
		// the one after holds the text.
		assertEquals("ALICE", partner.expect(300).value);
		partner.read();
		assertEquals("HELLO", partner.read().value);
		Phone.await("the chat", () -> GameLogic.getDisplay().getCurrent() == chat);
		assertTrue(line(chat, 0).startsWith("ALICE ") && line(chat, 0).endsWith(": HELLO\n"));

		BluetoothJoinTest.command(chat, Strings.get("write"));
		Phone.await("the message box", () -> GameLogic.getDisplay().getCurrent() instanceof TextBox);
		BluetoothJoinTest.command(GameLogic.getDisplay().getCurrent(), Strings.get("template"));
		Phone.await("the templates", () -> GameLogic.getDisplay().getCurrent() instanceof List);
		List templates = (List) GameLogic.getDisplay().getCurrent();
		templates.setSelectedIndex(2, true);
		BluetoothJoinTest.command(templates, Strings.get("send"));
		partner.expect(300);
		partner.read();
		// A template goes out as its code, not its text, while the local chat shows the text.
		assertEquals("\u00a9S002", partner.read().value);
		assertTrue(line(chat, 0).endsWith(": " + Strings.get("templ2") + "\n"));
		partner.send(300, new TypedValue(302, "BOB"), new TypedValue(303, System.currentTimeMillis()), new TypedValue(304, "\u00a9S001"));
		// Four rows: the two earlier messages, the sent template and this incoming one.
		Phone.await("the partner's template", () -> chat.size() == 4);
		assertTrue(line(chat, 0).endsWith(": " + Strings.get("templ1") + "\n"));

		BluetoothJoinTest.command(chat, Strings.get("write"));
		Phone.await("the message box", () -> GameLogic.getDisplay().getCurrent() instanceof TextBox);
		// Back from the message box returns to the chat; back from the chat returns to the board
		// screen.
		BluetoothJoinTest.command(GameLogic.getDisplay().getCurrent(), Strings.get("back"));
		Phone.await("the chat again", () -> GameLogic.getDisplay().getCurrent() == chat);
		BluetoothJoinTest.command(chat, Strings.get("back"));
		Phone.await("the board", () -> GameLogic.getDisplay().getCurrent() == GameLogic.gameCanvas && GameLogic.gameCanvas.screen == GameLogic.boardScreen);
	}

	static String line(Form chat, int i) {
		return ((StringItem) chat.get(i)).getText();
	}
}
