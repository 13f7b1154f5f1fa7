/*
 * Builds and drives the messaging screens: a chat history form, a live contacts form, a write box,
 * a new-message form, an add-contact form and a template list. All of them are held in static
 * fields and served by one private instance acting as command listener. init must run first, since
 * it creates the shared commands and that instance. screenType and previousScreenType record which
 * screen is showing, and commandAction uses them to decide where send and back lead. Offline,
 * messages go through MessageStore; with a session of type 7, live messages collect in
 * contactsForm and are sent through the game.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MessageScreens implements GameListener, CommandListener {
	// Screen types: 1 chat, 2 write, 3 new message, 4 new contact, 5 templates

	public static boolean templateOpen = false; 

	public static int						screenType = -1;
	/**
	 * Type of the screen that opened the template list, so send and back from the list act as they
	 * would for that screen.
	 */
	public static int		previousScreenType = -1;

	private static GameLogic				app;

	private static MessageScreens			instance;
	// Various Commands on screens and forms
	private static Command					writeCommand = null; // write message
	private static Command					sendCommand = null; // send message
	private static Command					backCommand = null; // back
	private static Command					saveContactCommand = null; // save/delete to/from contacts, mode depend on saveMode
	private static Command					templateCommand = null; // show templates list
	private static Command					saveCommand = null;
	private static Command					clearCommand = null; // clears chat history

	// Curent title for back to last chat
	public static String					currentTitle;
	// Current mode of save/delete commands
	private static boolean					saveMode;
	// textbox for sending messages
	private static TextBox					textBox = null;
	private static TextField				toField;
	private static TextField				textField;
	// whole chat history
	public static Form						chatForm;
	// received friends form
	public static Form						contactsForm;
	// Message templates list
	private static List						templateList;

	// constructor
	private MessageScreens() {
	}

	/**
	 * Must be called before any show method, since those attach these commands and this instance
	 * as listener.
	 */
	public static final void init(final GameLogic a) {
		app = a;
		createCommands(); // create all commands
		instance = new MessageScreens();
	}

	/**
	 * Public so a language change can rebuild the commands with labels in the new language.
	 */
	public static final void createCommands() {
		writeCommand = new Command(Strings.get("write"), Command.ITEM, 1);
		sendCommand = new Command(Strings.get("send"), Command.OK, 1);

		saveCommand = new Command(Strings.get("save"), Command.SCREEN, 1);
		backCommand = new Command(Strings.get("back"), Command.BACK, 2);
		templateCommand = new Command(Strings.get("template"), Command.SCREEN, 1);
		clearCommand = new Command(Strings.get("clear"), Command.SCREEN, 2);
	}

	// Show chat with one message pool
	public static final void showChat(final int poolId, Contact contact) {
		screenType = 1;

		String fromName = new String();
		Vector messages;
		int i;
		ChatMessage msg;

		// With no contact given, it is looked up by pool id; its name becomes the title, so the
		// lookup must find one.
		if (contact == null) {
			contact = MessageStore.getContactById(poolId);
		}

		currentTitle = contact.name;
		// get all messages from the pool
		messages = MessageStore.getMessagesFor(poolId);
		chatForm = new Form(currentTitle);

		// Walks the pool from its last element to its first, so the form lists messages in reverse
		// of their stored order; each line reads "name date: text", using the player's name for
		// outgoing messages.
		for (i = messages.size() - 1; i >= 0; i--) {
			msg = (ChatMessage) messages.elementAt(i);
			fromName = msg.outgoing ? ChatConnection.playerName : contact.name;
			chatForm.append(new StringBuffer().append(fromName).append(" ").append(msg.date).append(": ").append(msg.text)
			    .append("\n").toString());
		}

		chatForm.addCommand(MessageScreens.backCommand);
		chatForm.addCommand(MessageScreens.writeCommand);

		addSaveCommand(chatForm, contact);
		chatForm.addCommand(MessageScreens.clearCommand);

		chatForm.setCommandListener(instance);

		GameLogic.showScreen(chatForm);
	}

	// show all available contacts chats
	public static final void showContacts() {
		screenType = 1;
		currentTitle = ChatConnection.opponentName;

		// The first call only builds the form and goes straight to the write box; later calls show
		// the stored form.
		if (contactsForm == null) {
			contactsForm = new Form(currentTitle);
			contactsForm.addCommand(MessageScreens.backCommand);
			contactsForm.addCommand(MessageScreens.writeCommand);

			contactsForm.addCommand(MessageScreens.clearCommand);
			contactsForm.setCommandListener(instance);

			showWrite();
		} else {
			GameLogic.showScreen(contactsForm);
		}
	}

	// add message to friend chat form
	public static final void addMessage(final String msg, final String time) {
		if (contactsForm == null) {
			contactsForm = new Form(ChatConnection.opponentName);
			contactsForm.addCommand(MessageScreens.backCommand);
			contactsForm.addCommand(MessageScreens.writeCommand);
			contactsForm.addCommand(MessageScreens.clearCommand);
			contactsForm.setCommandListener(instance);
		}
		// Inserting at index 0 keeps the newest message at the top; the form is created here first
		// if nothing has built it yet.
		contactsForm.insert(0,
		    new StringItem(null, new StringBuffer().append(ChatConnection.opponentName).append(" ").append(time).append(": ").append(msg)
		    .append("\n").toString()));
	}

	// new messages for a contact
	public static final void showWrite() {
		screenType = 2;
		textBox = new TextBox(currentTitle, "", 255, TextField.ANY);
		textBox.addCommand(MessageScreens.sendCommand);
		textBox.addCommand(MessageScreens.templateCommand);

		// Registers currentTitle as a contact with flag 0 before the lookup below, so
		// addSaveCommand has an entry to read.
		MessageStore.addContact(currentTitle, (byte) 0);
		addSaveCommand(textBox, MessageStore.getContactById(MessageStore.findContactId(currentTitle)));
		textBox.addCommand(MessageScreens.backCommand);
		textBox.setCommandListener(instance);
		GameLogic.showScreen(textBox);
	}

	// new message to a user, get user name
	public static final void showNewMessage(final String username) {
		screenType = 3;

		MessageScreens.currentTitle = username;

		final Form form = new Form(Strings.get("new_msg"));
		// The recipient field takes at most 8 characters; commandAction upper-cases it before use.
		toField = new TextField(Strings.get("to"), MessageScreens.currentTitle, 8, TextField.URL);
		form.append(toField);
		textField = new TextField(Strings.get("text"), "", 255, TextField.ANY);
		form.append(textField);

		form.addCommand(MessageScreens.sendCommand);
		form.addCommand(MessageScreens.templateCommand);
		form.addCommand(MessageScreens.backCommand);
		form.setCommandListener(instance);
		GameLogic.showScreen(form);

	}

	// add contact
	public static final void showAddContact() {
		screenType = 4;
		final Form form = new Form(Strings.get("add_cont"));
		toField = new TextField(Strings.get("u_name"), "", 8, TextField.URL);
		form.append(toField);

		form.addCommand(MessageScreens.saveCommand);
		form.addCommand(MessageScreens.backCommand);
		form.setCommandListener(instance);
		GameLogic.showScreen(form);

	}

	// Templates list
	private static final void showTemplates() {
		// Saving the current type lets back return to the write box or new-message form, and lets
		// send treat a template chosen from the new-message form as a new message.
		previousScreenType = screenType; // we need to remember screen type
		screenType = 5;
		templateOpen = true;
		templateList = new List(Strings.get("template"), List.IMPLICIT);

		// Lists the eight texts templ0 to templ7; the selected index becomes the template id.
		for (byte i = 0; i < 8; i++) {
			templateList.append(Strings.get(new StringBuffer().append("templ").append(i).toString()), null);
		}

		templateList.addCommand(MessageScreens.sendCommand);
		templateList.addCommand(MessageScreens.backCommand);
		templateList.setCommandListener(instance);
		GameLogic.showScreen(templateList);
	}

	// Add save contact command depend on the contact info
	private static final void addSaveCommand(final Screen screen, final Contact contact) {
		// Flag 0 gives a save command and 1 a delete command; saveMode records which one is shown
		// so the toggle in commandAction knows what to do. For any other flag the previous command
		// and mode are kept.
		switch (contact.saved) {
		case 0:
			saveMode = true;
			saveContactCommand = new Command(Strings.get("save_con"), Command.SCREEN, 3);
			break;
		case 1:
			saveMode = false;
			saveContactCommand = new Command(Strings.get("del_con"), Command.SCREEN, 3);
			break;
		}
		screen.addCommand(saveContactCommand);
	}

	// get input text from textbox
	private static final String getInputText() {
		String msg;

		// An open template list takes precedence over typed text; screen type 3 reads the
		// new-message text field, every other type reads the write box.
		if (templateOpen == true) {
			// codify template
			msg = formatTemplateCode(83, templateList.getSelectedIndex());
		} else {
			switch (screenType) {
			case 3:
				msg = textField.getString();
				break;
			default:
				msg = textBox.getString();
				break;
			}
		}
		return msg;
	}

	// Codify template as escape char, type char and three-digit id
	private static final String formatTemplateCode(final int type, final int id) {
		String result = "";

		// Ids outside 0 to 999 give an empty string. For id 7, "000" plus "7" is "0007" and its
		// last three chars give "007"; id 42 gives "042". The code is the escape char, the type
		// char and those three digits.
		if (id >= 0 && id <= 999) {
			String paddedId = new StringBuffer().append("000").append(String.valueOf(id)).toString();
			paddedId = paddedId.substring(paddedId.length() - 3, paddedId.length());
			result = new StringBuffer().append('\u00a9').append((char) type).append(paddedId).toString();
		}

		return result;
	}

	// get text for template code
	public static final String resolveTemplate(final String code) {
		String result = "";
		try {
			// The type is the char after the escape char and the id the next three digits; a
			// string too short or without digits there throws and is returned unchanged, and a
			// type other than 83 yields an empty string.
			final byte type = (byte) code.charAt(1);
			final int id = Integer.valueOf(code.substring(2, 5)).intValue();

			switch (type) {
			case 83:
				result = Strings.get(new StringBuffer().append("templ").append(id).toString());
				break;
			}
		} catch (RuntimeException e) {
			result = code; // typed text that only starts with the escape char
		}
		return result;
	}

	public final void commandAction(final Command command, final Displayable displayable) {

		String input;

		if (command == sendCommand || command == List.SELECT_COMMAND) {

			// Sending from the new-message form, or from a template opened there, needs both a
			// recipient and text; the name is upper-cased, stored as a contact with flag 1, and
			// that contact's chat is shown after sending.
			if (screenType == 3 || (screenType == 5 && previousScreenType == 3)) {
				MessageStore.lastText = getInputText();
				if ((toField.size() == 0) || (MessageStore.lastText.length() == 0)) {

					// The error dialog is built on its own thread and the method returns without
					// sending.
					final Thread thread = new Thread() {
						public final void run() {
							new DebugLog(GameLogic.getDisplay(), Strings
							    .get("error"), Strings.get("badmsg"));
						}
					};
					thread.start();
					return;
				}

				final String username = toField.getString().toUpperCase();
				MessageStore.addContact(username, (byte) 1);
				final int id = MessageStore.findContactId(username);

				MessageStore.sendMessage(username);
				showChat(id, null);
			} else {

				input = getInputText();
				// Empty input is rejected here, which also keeps the charAt(0) check below from
				// failing.
				if (input.length() == 0) {

					final Thread thread = new Thread() {
						public final void run() {
							new DebugLog(GameLogic.getDisplay(), Strings.get("error"), Strings
							    .get("badmsg"));
						}
					};
					thread.start();
					return;
				}
				screenType = 1;

				String text = input;
				// A template code is turned back into its text for the local display only; the raw
				// input, code included, is what gets sent.
				if (input.charAt(0) == '\u00a9') {
					text = resolveTemplate(input);
				}

				// With a session of type 7 the message goes on top of contactsForm and is sent
				// through the game; otherwise it goes through MessageStore and the stored chat is
				// rebuilt and shown.
				if (GameLogic.currentGame.getSessionType() == 7) { // << network connected
					MessageScreens.contactsForm.insert(0, new StringItem(null, new StringBuffer().append(ChatConnection.playerName)
					    .append(" ")
					    .append(Utils.formatDate(System.currentTimeMillis())).append(": ").append(text).append("\n")
					    .toString()));
					GameLogic.currentGame.sendMessage(currentTitle, System.currentTimeMillis(), input);

					templateOpen = false;
					GameLogic.showScreen(MessageScreens.contactsForm);
				} else {
					MessageStore.lastText = input;
					MessageStore.sendMessage(currentTitle);
					showChat(MessageStore.findContactId(currentTitle), null);
					GameLogic.showScreen(MessageScreens.chatForm);
				}
			}
		} else if (command == writeCommand) {
			showWrite();
			return;
		} else if (command == templateCommand) {
			showTemplates();
		} 
		else if (command == backCommand) {

			// Back follows screenType: from a chat to the game or home, from the write box to the
			// matching chat or home, from the template list to the screen that opened it, and from
			// the new-message and add-contact forms home.
			switch (MessageScreens.screenType) {
			case 1:

				if (GameLogic.currentGame.getSessionType() == 7) {
					// Multiplayer
					GameCanvas.disableHint();
					GameScreen.hideMenuHint();
					app.returnToGame();
				} else {

					MessageStore.showHome();
				}
				break;
			case 2:
				// check input state
				if (GameLogic.currentGame.getSessionType() == 7 || MessageScreens.chatForm != null && MessageScreens.chatForm.getTitle().equals(currentTitle)) {
					MessageScreens.screenType = 1;
					// is connected
					if (GameLogic.currentGame.getSessionType() == 7) {
						GameLogic.showScreen(MessageScreens.contactsForm);
						return;
					}

					GameLogic.showScreen(MessageScreens.chatForm);
				} else {

					MessageStore.showHome();
				}
				break;
			case 5:
				templateOpen = false;
				switch (previousScreenType) {
				case 2:
					showWrite();
					break;
				case 3:
					showNewMessage(toField.getString());
					break;
				default:
					DebugLog.append("Wrong back from Template screen!");
					MessageStore.showHome();
					break;
				}
				break;
			case 3:

				MessageStore.showHome();
				break;
			case 4:

				MessageStore.showHome();
				break;
			default:
				break;
			}
		} else if (command == saveContactCommand) {
			// The save/delete command sits on the chat form, or on the write box when that is
			// showing; after the contact flag changes it is swapped for one with the opposite
			// label.
			Displayable target = MessageScreens.chatForm;

			if (MessageScreens.screenType == 2) {
				target = textBox;
			}
			target.removeCommand(MessageScreens.saveContactCommand);

			// new command
			if (saveMode) {
				MessageStore.flagSelected();
				saveContactCommand = new Command(Strings.get("del_con"), Command.SCREEN, 3);

			} else {
				MessageStore.clearSelectedFlag();
				saveContactCommand = new Command(Strings.get("save_con"), Command.SCREEN, 3);
			}

			// Flipping saveMode keeps it matched to the label now on screen, so the next press
			// undoes this one.
			saveMode = !saveMode;
			target.addCommand(MessageScreens.saveContactCommand);

		} else if (command == saveCommand) {

			// A new contact needs a non-empty name that Utils.isAlphanumeric accepts; it is stored
			// upper-cased with flag 1.
			if ((toField.size() != 0) && (Utils.isAlphanumeric(toField.getString()))) {
				MessageStore.addContact(toField.getString().toUpperCase(), (byte) 1);
				MessageStore.showHome();
			} else {
				final Thread thread = new Thread() {
					public final void run() {
						new DebugLog(GameLogic.getDisplay(), Strings.get("error"), Strings
						    .get("badname"));
					}
				};
				thread.start();
			}
		} else if (command == clearCommand) {

			// Clear for connected
			if (GameLogic.currentGame.getSessionType() == 7) {
				// A missing form makes clear do nothing. Connected, only the live form is emptied;
				// offline, the stored messages for currentTitle are deleted as well as the form's
				// items.
				if (MessageScreens.contactsForm == null) {
					return;
				}
				MessageScreens.contactsForm.deleteAll();
			} else {
				if (MessageScreens.chatForm == null) {
					return;
				}
				MessageStore.deleteMessagesFrom(currentTitle);
				MessageScreens.chatForm.deleteAll();
			}
		}
	}
}
