/*
 * Groups a map location's centre, its icon, its file (title) and place, its four neighbours, two
 * vectors, a BuildingList and a LayerManager. dispose clears every owned collection and nulls it,
 * so the object cannot be used afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MapLocation {
	public int posX;
	public int posY;
	public int iconX;
	public int iconY;
	public Image	icon;
	public String	title;
	public int northIndex = -1;
	public int southIndex = -1;
	public int westIndex = -1;
	public int eastIndex = -1;
	public Vector entries;
	public Vector inSight;
	public BuildingList scene = new BuildingList();
	public LayerManager forces;
	
	public MapLocation(int i) {
		forces = new LayerManager(i);
		entries = new Vector();
		inSight = new Vector();
	}
	
	public final void dispose() {
		scene.clear();
		scene = null;
		forces.clear();
		forces = null;
		entries.removeAllElements();
		entries = null;
		inSight.removeAllElements();
		inSight = null;
	}
}
