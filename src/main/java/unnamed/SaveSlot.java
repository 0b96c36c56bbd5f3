/*
 * Plain record of a grid position, label, count and total.
 */
package unnamed;

public final class SaveSlot {

  public int row;
  public int col;
  public String label;
  public int count;
  public int total;
}
