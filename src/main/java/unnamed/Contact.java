package unnamed;

/** A contact of the messages list (MessageStore): the name, its id and the "saved" flag. */
public class Contact {
	public String name;
	public int id;
	public byte saved;
}
