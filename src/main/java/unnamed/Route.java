/*
 * Pairs an int array with a separate size count; data starts null.
 */
package unnamed;

public final class Route {
    public int[] data;
    public int size;

    public Route() {
    }
}
