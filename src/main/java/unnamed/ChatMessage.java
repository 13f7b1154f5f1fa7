package unnamed;

/** A chat message (MessageStore): the contact's id, the text, its time, unread, and viewed for the user's own. */
public class ChatMessage {
	public int id;
	public String text;
	public String date;
	public boolean unread;
	public boolean viewed;
}
