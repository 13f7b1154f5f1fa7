package unnamed;

/** Marks the board's controllers. */
public interface GameConstants {
}
