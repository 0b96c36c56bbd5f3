/*
 * Groups a positioned, titled element with its icon, hover and pressed indices, cursor, two
 * vectors, a BuildingList and a LayerManager. dispose clears every owned collection and nulls it,
 * so the object cannot be used afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MapLocation {
	public int posX;
	public int posY;
	public int width;
	public int height;
	public Image	icon;
	public String	title;
	public int hoverIndex = -1;
	public int pressedIndex = -1;
	public int cursorX = -1;
	public int cursorY = -1;
	public Vector entries;
	public Vector pending;
	public BuildingList scene = new BuildingList();
	public LayerManager level;
	
	public MapLocation(int i) {
		level = new LayerManager(i);
		entries = new Vector();
		pending = new Vector();
	}
	
	public final void dispose() {
		scene.clear();
		scene = null;
		level.clear();
		level = null;
		entries.removeAllElements();
		entries = null;
		pending.removeAllElements();
		pending = null;
	}
}
