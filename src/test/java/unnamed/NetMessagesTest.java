package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Messages over the server stand-in: BEN is online, CAT offline; the phone registers as ANN. */
public class NetMessagesTest {
	/**
	 * Reads a private static field of MessageScreens.
	 */
	static Object field(String name) throws Exception {
		Field f = MessageScreens.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** A soft command of the message screens, on the screen shown, as the phone presses it. */
	static void command(String name) throws Exception {
		// Calls commandAction directly with the displayable shown, the same path a key press
		// takes.
		Field f = MessageScreens.class.getDeclaredField("instance");
		f.setAccessible(true);
		((MessageScreens) f.get(null)).commandAction((Command) field(name), GameLogic.getDisplay().getCurrent());
	}

	static void awaitShown(final Class<?> type) {
		Phone.await("a " + type.getSimpleName(), () -> type.isInstance(GameLogic.getDisplay().getCurrent()));
	}

	@Test
	public void messagesContactsTemplatesAndTheInGameHint() throws Exception {
		NetPeer.startServer();
		NetPeer ben = new NetPeer();
		ben.register("BEN", "ben12345");
		ben.send(300, 302, "ANN", 303, 1000L, 304, "hello ann"); // kept until ANN logs in
		NetPeer cat = new NetPeer();
		cat.register("CAT", "cat12345");
		cat.close();
		NetPeer.startPhone();
		NetPeer.setServer();

		// messages from the network menu: register, then BEN's waiting message opens his chat
		Phone.choose("msgs");
		// Registering starts from the messages item, and after it the waiting message opens BEN's
		// chat.
		NetPeer.registerOnPhone("ann", "ann12345");
		Phone.await("BEN's chat", () -> GameLogic.getDisplay().getCurrent() == MessageScreens.chatForm
				&& MessageScreens.chatForm != null && "BEN".equals(MessageScreens.chatForm.getTitle()));
		// Only the end is compared, since the sender's prefix comes before the colon.
		assertTrue(((StringItem) MessageScreens.chatForm.get(0)).getText().endsWith(": hello ann\n"));

		// an answer, a template, save and delete the contact, clear the history
		command("writeCommand");
		awaitShown(TextBox.class);
		((TextBox) field("textBox")).setString("hi ben");
		command("sendCommand");
		// A message reaches the peer as command 300: the sender, one skipped chunk, then the text.
		assertEquals("ANN", ben.expect(300).value);
		ben.next();
		assertEquals("hi ben", ben.next().value);
		command("writeCommand");
		awaitShown(TextBox.class);
		command("templateCommand");
		awaitShown(List.class);
		((List) field("templateList")).setSelectedIndex(2, true);
		command("sendCommand");
		ben.expect(300);
		ben.next();
		assertEquals("\u00a9S002", ben.next().value);
		// The three are BEN's message, the answer and the template.
		assertEquals(3, MessageStore.getMessagesFor(MessageStore.findContactId("BEN")).size());
		int ben0 = MessageStore.findContactId("BEN");
		// This command toggles saved: the first press gives 1, the second gives 0.
		command("saveContactCommand");
		assertEquals(1, MessageStore.getContactById(ben0).saved);
		command("saveContactCommand");
		assertEquals(0, MessageStore.getContactById(ben0).saved);
		command("clearCommand");
		assertEquals(0, MessageStore.getMessagesFor(ben0).size());
		// Clearing empties both the store and the open chat form.
		assertEquals(0, MessageScreens.chatForm.size());

		// the contact list marks BEN online; add CAT, write to CAT (offline: the server keeps it)
		command("backCommand");
		// Item 0 is the add entry, and an online contact is shown as "+ NAME", an offline one as
		// "- NAME".
		Phone.await("BEN online", () -> GameLogic.gameCanvas.screen == MessageStore.listForm && "+ BEN".equals(MessageStore.listForm.getItemText(1)));
		Phone.action(javax.microedition.lcdui.Canvas.FIRE); // add a contact
		awaitShown(Form.class);
		((TextField) field("toField")).setString("cat");
		command("saveCommand");
		Phone.await("CAT listed", () -> GameLogic.gameCanvas.screen == MessageStore.listForm && MessageStore.listForm.size() == 3
				&& "- CAT".equals(MessageStore.listForm.getItemText(2)));
		Phone.leftSoft(); // new message
		awaitShown(Form.class);
		((TextField) field("toField")).setString("cat");
		((TextField) field("textField")).setString("see you");
		command("sendCommand");
		Phone.await("CAT's chat", () -> MessageScreens.chatForm != null && "CAT".equals(MessageScreens.chatForm.getTitle()));
		cat = new NetPeer();
		// CAT logs in with command 6 and gets the message the server kept.
		cat.send(6, 8, "CAT", 9, "cat12345", 10, 1, 800, 9, 801, "1.0.0");
		assertEquals("ANN", cat.expect(300).value);
		cat.next();
		assertEquals("see you", cat.next().value);
		command("backCommand"); // a template to the recipient typed on the new message
		Phone.await("the contact list", () -> GameLogic.gameCanvas.screen == MessageStore.listForm);
		Phone.leftSoft();
		awaitShown(Form.class);
		((TextField) field("toField")).setString("cat");
		command("templateCommand");
		awaitShown(List.class);
		((List) field("templateList")).setSelectedIndex(1, true);
		command("sendCommand");
		// Sending a template from the new message opens the recipient's chat.
		assertEquals("CAT", MessageScreens.chatForm.getTitle());
		assertEquals("ANN", cat.expect(300).value);
		cat.next();
		assertEquals("\u00a9S001", cat.next().value);

		// a message during a game blinks the hint over the left button
		command("backCommand");
		Phone.await("the contact list", () -> GameLogic.gameCanvas.screen == MessageStore.listForm);
		// The registration left menu 13 on the way, so two backs are needed to reach view 5.
		Phone.rightSoft(); // back: to the menu that the registration left (enter, register), back again
		NetPeer.awaitMenu(13);
		Phone.rightSoft();
		NetPeer.awaitMenu(5);
		Phone.choose("new");
		Phone.await("the created game", () -> GameLogic.running && GameLogic.getState() == 12);
		ben.send(300, 302, "ANN", 303, 2000L, 304, "good luck");
		// A message during a game leaves the board shown and only raises the hint and one unread
		// id.
		Phone.await("the hint", () -> GameScreen.menuHintShown && MessageStore.unreadIds.size() == 1);
		assertTrue(GameLogic.gameCanvas.screen == GameLogic.boardScreen);
	}
}
