package unnamed;

/** Marks the parts of the game that the MIDlet drives. */
public interface GameListener {
}
