/*
 * Keeps the chat contacts and message history in two static Vectors and stores both in one record
 * store: contacts go in record 1 and messages in record 2, and each save rewrites a whole record.
 * init must run first. It loads both lists, rebuilds the store from memory, drops unsaved contacts
 * that have no messages, and queues contacts with unread messages. After that, the contact-list
 * screen, addMessage and sendMessage read and change the lists. unreadIds holds the ids of
 * contacts whose incoming messages have not been opened, and each showContactList call uses up one
 * of them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

public final class MessageStore implements GameListener {
	/**
	 * Position in contacts of the contact being acted on. The list screen sets it after removing
	 * the offset of the leading "new contact" item, and the unread path sets it from
	 * indexOfContact; flagSelected and clearSelectedFlag index contacts with it.
	 */
	public static int selectedIndex;
	public static Vector contacts = null, messages = null;

	/**
	 * Integer contact ids in the order their first pending incoming message was seen, with no
	 * duplicates. It is never stored itself and is rebuilt from the unread flags when messages
	 * load.
	 */
	public static Vector unreadIds = null;
	/**
	 * Composed text that sendMessage sends and records; this class only reads it.
	 */
	public static String lastText = "";
	/**
	 * Next contact id to hand out. It is restored from the contact record and incremented by
	 * addContact, so an id is not reused after pruneContacts removes its contact.
	 */
	public static int nextId;
	/**
	 * Contact list screen last built by showContactList; updateContactList edits its items, so
	 * that screen must have been built first.
	 */
	public static CustomList listForm;
	public static GameLogic app;

	private MessageStore() {}

	public static void init(GameLogic app) {
		MessageStore.app = app;

		// Must exist before loadMessages, because deserializeMessages adds the ids of unread
		// senders to it.
		unreadIds = new Vector();
		loadContacts();
		Resources.loadProgress = 50;
		loadMessages();		
		Resources.loadProgress = 55;

		// the stored data is dropped and written again from memory
		try {
			// After the delete, saveMessages finds an empty store, so it creates record 1 as an
			// empty placeholder and record 2 with the messages; pruneContacts then fills record 1
			// through saveContacts. If the delete fails, the failure is logged and the saves
			// overwrite the existing records in place.
			RecordStore.deleteRecordStore("msgs.db");
		} catch (Exception e4) {
			DebugLog.append("MsgHandler.init(): can't delete RMS!");
			System.err.println("MsgHandler.init(): can't delete RMS!");
			e4.printStackTrace();
		}
		saveMessages();

		Resources.loadProgress = 70;

		// Runs after loadMessages because it keeps any contact that still has a message.
		pruneContacts();		
		
		MessageScreens.init(app);

		if ((unreadIds).size() > 0) {
			GameCanvas.enableHint();
			GameScreen.showMenuHint(0, 0, 22, 194);
		}
	}

	public static void showHome() {
		GameLogic.menuAction = 4;
		app.connect();		
	}

	public static void showContactList() {
		
		// When messages are pending, the oldest pending chat opens instead of the list;
		// indexOfContact gives -1 if no contact has that id.
		if (unreadIds.size() > 0) {
			int id = ((Integer) unreadIds.firstElement()).intValue();
			selectedIndex = indexOfContact(id);
			
			MessageScreens.showChat(id, null);
			// Removed only after showChat, so each call uses up one queued id and the next call
			// opens the next chat or, once the queue is empty, the list.
			unreadIds.removeElementAt(0);
			return;
		}
		
		GameCanvas.disableHint();
		GameScreen.hideMenuHint();
				
		// Item 0 is the "new contact" entry and item i+1 shows contacts[i], so every list index is
		// one higher than its contact position.
		listForm = new CustomList(Strings.get("cont_list"))  {

			private Command newMsgCommand = new Command(Strings.get("new_msg2"), Command.SCREEN, 1);
			private Command backCommand = new Command(Strings.get("back"), Command.BACK, 2);
			{
				GameScreen.setBackground(GameCanvas.createIntroImage());
				setTopOffset(60);
				setTitleX(-1);

				String[] contacts = MessageStore.getContactNames();
					
				// The names are sent through ChatConnection before the items are built from the
				// same snapshot.
				ChatConnection.sendContacts(contacts);
			
				addItem(Strings.get("newcont"));
			
				for (int i = 0; i < contacts.length; ++i) {
					addItem("- " + contacts[i]);
				}	
				addCommand(backCommand, 1);
				addCommand(newMsgCommand, 7);
			}
			
			public final void onCommand(Command command) {
				if (command == newMsgCommand) {					
					MessageScreens.showNewMessage("");
				} else if (command == backCommand) {
					if (GameLogic.running) {
						app.returnToGame();
					} else {
						app.showMainScreen();
					}						
				} else {
					// Any command other than the two declared ones is treated as choosing the
					// highlighted item.
					selectedIndex = selected;

					if (selectedIndex == 0) {
						MessageScreens.showAddContact();
					} else {
						// Removes the offset of the leading entry; for example, selecting item 3
						// picks contacts[2].
						selectedIndex--;

						Contact c = (Contact)contacts.elementAt(selectedIndex);
						// A contact with stored history opens its chat; otherwise the write screen
						// opens with the contact's name as title.
						if (hasMessages(c.id)) {
							MessageScreens.showChat(c.id, c);
						} else {
							MessageScreens.currentTitle = c.name;
							MessageScreens.showWrite();
						}
					}

				}
			}
		};
		
		MessageScreens.screenType = -1;
		GameLogic.showScreen(listForm);
	}
	
	/**
	 * Moves the contacts named in newContacts to the front, in the given order, and shows each of
	 * them in the list with a "+" prefix. Example: old [A,B,C,D] and new [B,D]. B is found with
	 * n=2 and moved to position 0, giving [B,A,C,D]; D is found with n=4 and moved to position 1,
	 * giving [B,D,A,C].
	 */
	public static void updateContactList(String[] newContacts) {
		String[] oldContacts = getContactNames();
		int p = 0;
		int n = 0;
		for (int k = 0; k < newContacts.length; k++) {
			while (!newContacts[k].equals(oldContacts[n++]));			
			Contact c = (Contact) contacts.elementAt(n - 1);
			// The insert shifts the matched contact from n-1 to n, so it is removed at n;
			// positions after n stay the same, which keeps later indexes into the snapshot valid.
			contacts.insertElementAt(c, p);
			contacts.removeElementAt(n);
			p++;
			// List items sit one higher than contacts: p, already incremented, is the new item's
			// list position, and the old item, shifted by this insert, is now at n+1.
			listForm.insertItem(p, "+ " + newContacts[k]); 
			listForm.removeItem(n + 1);
		}

	}
	
	public static String[] getContactNames() { 
		String[] names = new String[contacts.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((Contact)contacts.elementAt(i)).name;
		}
		return names;		
	}
	
	/**
	 * Records a message for the named contact and creates an unsaved contact (saved 0) if the name
	 * is unknown. Incoming messages also queue the contact in unreadIds.
	 */
	public static void addMessage(String from, final String messageText, final String messageDate, boolean unread, boolean outgoing) {
		int id = findContactId(from);
		if (id == -1) {
			id = addContact(from, (byte) 0);
		}

		final int id2 = id;
		final boolean unread2 = unread;
		final boolean outgoing2 = outgoing;
		
		messages.addElement(new ChatMessage() {
			{
				this.contactId = id2;
				this.text = messageText;
				this.date = messageDate;
				this.unread = unread2;
				this.outgoing = outgoing2;
			}
		});

		// Keeps at most 50 messages: adding a 51st drops the oldest, because messages are appended
		// and so ordered oldest first.
		if (messages.size() > 50) {
			messages.removeElementAt(0);
		}

		saveMessages();

		final Integer id3 = new Integer(id);
		// Outgoing messages never queue; an incoming one queues its contact only once, however
		// many messages arrive.
		if ((!outgoing) && !unreadIds.contains(id3)) {
			unreadIds.addElement(id3);
		}
	}
	
	
	/**
	 * Returns the id of the first contact with an equal name, or -1. It locks the contacts Vector,
	 * as addContact and pruneContacts do.
	 */
	public static int findContactId(String name) {
		synchronized (contacts) {
			int result = -1;

			for (int i = 0; i < contacts.size(); ++i) {
				if (((Contact) contacts.elementAt(i)).name.equals(name)) {
					result = ((Contact) contacts.elementAt(i)).id;
					break;
				}
			}

			return result;
		}
	}	
	
	/**
	 * Returns a position in contacts, not an id, or -1 when none matches.
	 */
	private static int indexOfContact(int id) {
		for (int i = 0; i < contacts.size(); ++i) {
			if (((Contact) contacts.elementAt(i)).id == id) {
				return i;
			}
		}

		return -1;
	}

	public static Contact getContactById(final int id) {
		for (int i = 0; i < contacts.size(); ++i) {
			if (((Contact) contacts.elementAt(i)).id == id) {
				return ((Contact) contacts.elementAt(i));
			}
		}
		return null;
	}	

	/**
	 * Returns -1 if the name already exists; otherwise it takes the next id, appends the contact
	 * and rewrites the whole contact record.
	 */
	public static int addContact(String name, byte saved) {
		synchronized (contacts) {
			Contact contact;

			for (int i = 0; i < contacts.size(); ++i) {
				contact = (Contact) contacts.elementAt(i);
				if (contact.name.equals(name)) {
					return -1;
				}
			}

			contact = new Contact();
			contact.name = name;
			contact.id = nextId++;
			contact.saved = saved;
			contacts.addElement(contact);
			saveContacts();
			return contact.id;
		}
	}

	/**
	 * Record 2 holds the messages. On an empty store, record 1 is first added empty so the
	 * messages land at id 2, and later calls can setRecord(2). Exceptions are swallowed, so a
	 * failed write leaves the previous record as it was.
	 */
	private static void saveMessages() {
		try {
			byte[] ex;
			RecordStore rs = RecordStore.openRecordStore("msgs.db", true);

			ex = serializeMessages();		
			if (rs.getNumRecords() == 0) {
				rs.addRecord(null, 0, 0);
				rs.addRecord(ex, 0, ex.length);
			} else {
				rs.setRecord(2, ex, 0, ex.length);
			}
			
			rs.closeRecordStore();
		} catch (Exception ful) {
		}

	}
	
	private static void saveContacts() {
		try {
			byte[] ex;
			RecordStore rs = RecordStore.openRecordStore("msgs.db", true);

			ex = serializeContacts();			
			// Mirror of saveMessages: on an empty store, contacts take record 1 and an empty
			// record 2 is reserved for messages.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(ex, 0, ex.length);
				rs.addRecord(null, 0, 0);
			} else {
				rs.setRecord(1, ex, 0, ex.length);
			}
			
			rs.closeRecordStore();
		} catch (Exception ful) {
		}

	}	
	
	public static boolean hasMessages(int contactId) {
		for (int i = 0; i < messages.size(); i++) {
			if (((ChatMessage)messages.elementAt(i)).contactId == contactId) return true;
		}
		return false;
	}
	
	/**
	 * Returns one contact's messages, oldest first, and marks them read before saving. It does not
	 * remove the contact from unreadIds.
	 */
	public static Vector getMessagesFor(int contactId) {
		Vector list = new Vector();

		for (int i = 0; i < messages.size(); i++) {
			if (((ChatMessage)messages.elementAt(i)).contactId == contactId) {	
				((ChatMessage)messages.elementAt(i)).unread = false;
				list.addElement(messages.elementAt(i));
			}
		}

		saveMessages();
		return list;
	}

	/**
	 * Layout: an int count, then for each message an int contact id, one flag byte, and the text
	 * and date written by Utils.writeString. Returns null on IOException, which makes saveMessages
	 * skip the write.
	 */
	private static byte[] serializeMessages() {
		byte[] result = null;
		byte b;
		byte[] flags = new byte[1];
		int n = messages.size();
		// The capacity is only a starting guess; the stream grows as needed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4 + 50 * n);
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			ChatMessage m;
			dos.writeInt(n);
			for (int i = 0; i < n; i++) {
				m = (ChatMessage) messages.elementAt(i);
				dos.writeInt(m.contactId);
				// Bit 0 is unread and bit 1 is outgoing: an unread incoming message gives 1, and a
				// read outgoing one gives 2.
				b = (byte) (m.unread ? 1 : 0);
				b |= (m.outgoing ? 1 : 0) << 1;
				flags[0] = b;
				dos.write(flags);

				// Writes directly to baos between the DataOutputStream writes; the order holds
				// because DataOutputStream passes each write straight through without buffering.
				Utils.writeString(baos, m.text);
				Utils.writeString(baos, m.date);
			}
			result = baos.toByteArray();
			dos.close();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
			DebugLog.append("Can't convert message list to byte array! :-(");
		}
		return result;
	}
	
	/**
	 * Reads the layout written by serializeMessages and adds each unread message's contact id to
	 * unreadIds once, in the order first met.
	 */
	private static Vector deserializeMessages(byte[] list) {
		Vector result = new Vector();
		byte b;
		ByteArrayInputStream bais = new ByteArrayInputStream(list);
		DataInputStream dis = new DataInputStream(bais);

		try {
			int n = dis.readInt();
			for (int i = 0; i < n; i++) {
				final int id2 = dis.readInt();
				b = dis.readByte();
				// Decodes the flag byte: b = 3 gives unread and outgoing, and b = 2 gives outgoing
				// only.
				final boolean isUnread = (b & 0x01) == 1;
				final boolean isOutgoing = ((b & 0x02) >> 1) == 1;
				final String messageText = Utils.readString(dis);
				final String messageDate = Utils.readString(dis);
				
				if (isUnread) {
					result.addElement(new ChatMessage() {
						{
							this.contactId = id2;
							this.text = messageText;
							this.date = messageDate;
							this.unread = isUnread;
							this.outgoing = isOutgoing;
						}
					});
					Integer id3 = new Integer(id2);
					if (!unreadIds.contains(id3)) {
						unreadIds.addElement(id3);
					}
				}
			}
		} catch (IOException e) {
			messages.removeAllElements();
			e.printStackTrace();
			DebugLog.append("Can't retrieve MessageList from byte array! :-(");
			System.out.println("Can't retrieve MessageList from byte array! :-(");
		}
		return result;
	}	

	/**
	 * Layout: int nextId, an int count, then for each contact a saved byte, an int id and the name
	 * written by Utils.writeString.
	 */
	private static byte[] serializeContacts() {
		byte[] result = null;
		Contact c;
		int n = contacts.size();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8 + 21 * n);

		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeInt(nextId);
			dos.writeInt(n);
			for (int i = 0; i < n; i++) {
				c = (Contact) contacts.elementAt(i);
				dos.writeByte(c.saved);
				dos.writeInt(c.id);
				Utils.writeString(baos, c.name);
			}
			
			// pads the record with zero bytes
			byte[] debug = new byte[Math.max(0, 2100 - 21 * n)];
			dos.write(debug);
			DebugLog.append("write stub ba, size: " + debug.length);
			
			result = baos.toByteArray();
			dos.close();
			baos.close();
					
		} catch (IOException e) {
			e.printStackTrace();
			DebugLog.append("Can't convert contact list to byte array! :-(");
		}
		return result;
	}
	
	/**
	 * Restores nextId as a side effect. On truncated data it keeps the contacts read before the
	 * error.
	 */
	private static Vector deserializeContacts(byte[] list) {
		Vector result = new Vector();
		Contact c;
		ByteArrayInputStream bais = new ByteArrayInputStream(list);
		DataInputStream dis = new DataInputStream(bais);

		try {
			int n;
			nextId = dis.readInt();
			n = dis.readInt();
			for (int i = 0; i < n; i++) {
				c = new Contact();
				c.saved = dis.readByte();
				c.id = dis.readInt();
				c.name = Utils.readString(dis);
				result.addElement(c);
			}
		} catch (IOException e) {
			e.printStackTrace();
			DebugLog.append("Can't retrieve ContactList from byte array! :-(");
		}
		return result;
	}	

	/**
	 * Leaves an empty list when the store is new or record 1 has no data, since getRecord returns
	 * null for an empty record.
	 */
	private static void loadContacts() {
		contacts = new Vector();
		try {
			byte[] bytes;
			RecordStore rs = RecordStore.openRecordStore("msgs.db", true);
			
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				return;
			}

			bytes = rs.getRecord(1);
			if (bytes == null) {
				rs.closeRecordStore();
				return;
			}
			contacts = deserializeContacts(bytes);
			rs.closeRecordStore();
		} catch (Exception zero) {
			DebugLog.append("Error: Can't load contact list from RMS!");
		}
	}

	/**
	 * Same as loadContacts, but for record 2, so a new store gives an empty message list.
	 */
	private static void loadMessages() {
		messages = new Vector();
		try {
			byte[] bytes;
			RecordStore rs = RecordStore.openRecordStore("msgs.db", true);
			
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				return;
			}

			bytes = rs.getRecord(2);
			if (bytes == null) {
				rs.closeRecordStore();
				return;
			}
			
			messages = deserializeMessages(bytes);
			
			rs.closeRecordStore();
		} catch (Exception zero) {
			DebugLog.append("Error: Can't load messages list from RMS!");
		}
	}
	
	/**
	 * Removes contacts that are not saved (saved != 1) and have no message. Walking backwards
	 * means a removal never shifts an entry that has not been checked yet. It saves even if
	 * nothing was removed.
	 */
	private static void pruneContacts() {
		synchronized (contacts) {
			boolean remove;

			for (int k = contacts.size() - 1; k >= 0; k--) {
				if (((Contact) contacts.elementAt(k)).saved == 1) {
					continue;
				}
				remove = true;
				for (int n = 0; n < messages.size() && remove; n++) {
					if (((ChatMessage) messages.elementAt(n)).contactId == ((Contact) contacts
							.elementAt(k)).id) {
						remove = false;
					}
				}
				if (remove) {
					contacts.removeElementAt(k);
				}
			}
			saveContacts();
		}
	}	
	
	/**
	 * Marks the contact at selectedIndex as saved, so pruneContacts keeps it even without
	 * messages.
	 */
	public static void flagSelected() {
		((Contact) contacts.elementAt(selectedIndex)).saved = 1;
		saveContacts();
	}
	
	public static void clearSelectedFlag() {
		((Contact) contacts.elementAt(selectedIndex)).saved = 0;
		saveContacts();
	}	
	
	/**
	 * Removes all messages of the named contact but keeps the contact. i is not advanced after a
	 * removal, because the next element shifts into position i.
	 */
	public static void deleteMessagesFrom(String from) {
		int id = findContactId(from);		
		for (int i = 0; i < messages.size(); ) {
			if (((ChatMessage)messages.elementAt(i)).contactId == id) {
				messages.removeElementAt(i);
				continue;
			}
			i++;
		}
		saveMessages();
	}
	
	public static void sendMessage(String to) {
		GameLogic.currentGame.sendMessage(to, System.currentTimeMillis(), lastText);
		String text = lastText;
		
		// Text that starts with this character is resolved through MessageScreens.resolveTemplate
		// for the local copy, while the raw lastText is what gets sent.
		if (lastText.charAt(0) == '©') {
			text = MessageScreens.resolveTemplate(lastText);
		}
		
		// Stored as an outgoing message that is already read, so it never enters unreadIds.
		addMessage(to, text, Utils.formatDate(System.currentTimeMillis()), false, true);
		MessageScreens.templateOpen = false;
	}	
}
