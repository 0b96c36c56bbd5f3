/*
 * Mutable rectangle holder whose position and size start at zero.
 */
package unnamed;

public final class Rect {
    public int    x, y, width, height;

    public Rect() {
    }
}
