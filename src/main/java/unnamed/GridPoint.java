/*
 * Mutable pair of integer coordinates with public fields and no behaviour.
 */
package unnamed;

public final class GridPoint {

    public int x;
    public int y;
}
