/*
 * Holds shared game state that callers reach through public fields; the constructor sizes the slot
 * table from capacity and creates both vectors, and dispose empties and releases the collections.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameContext {

  public int offsetX;
  public int offsetY;

  public ObjectList tracker = new ObjectList();
  public SlotTable cache;

  /**
   * Each anchor starts at -1.
   */
  public int anchorA = -1;
  public int anchorB = -1;
  public int anchorC = -1;
  public int anchorD = -1;

  public Image image;

  public String title;
  public int count;
  public int total;

  public Vector items;
  public Vector lines;

  public GameContext(int capacity) {
    this.cache = new SlotTable(capacity);
    this.items = new Vector();
    this.lines = new Vector();
  }

  /**
   * Afterwards these four fields are null, so a second call throws NullPointerException.
   */
  public final void dispose() {
    this.tracker.clear();
    this.tracker = null;
    this.cache.clear();
    this.cache = null;
    this.items.removeAllElements();
    this.items = null;
    this.lines.removeAllElements();
    this.lines = null;
  }
}
