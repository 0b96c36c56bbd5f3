/*
 * Record of a tile's kind, position, size and value, filled from constructor arguments.
 */
package unnamed;

public final class TileInfo {

  public int kind;
  public int x;
  public int y;
  public int size;
  public int value;

  public TileInfo(int kind, int x, int y, int size, int value) {
    this.kind  = kind;
    this.x     = x;
    this.y     = y;
    this.size  = size;
    this.value = value;
  }
}
