package unnamed;

/**
 * Simple pair of integer coordinates.
 */
public final class Point {

    /** The pos x. */
    public int posX;

    /** The pos y. */
    public int posY;

    private Point() {
    }

    /**
     * Creates an empty point.
     *
     * @return the point
     */
    private static synchronized Point create() {
        // Kept private so that at() is the only way to obtain a point.
        return new Point();
    }

    /**
     * Creates a point at the given coordinates.
     *
     * @param x the x
     * @param y the y
     * @return the point
     */
    public static synchronized Point at(int x, int y) {
        // Every call returns a new instance, so callers never share a point.
        final Point res = create();
        res.posX = x;
        res.posY = y;
        return res;
    }
}
