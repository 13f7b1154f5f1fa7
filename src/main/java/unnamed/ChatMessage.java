package unnamed;

/** A chat message (MessageStore): the contact's id, the text, its time, unread, and outgoing for the user's own. */
public class ChatMessage {
	public int contactId;
	public String text;
	public String date;
	/**
	 * Both flags start false, as for a read incoming message.
	 */
	public boolean unread;
	public boolean outgoing;
}
