package unnamed;

import java.util.Vector;

/**
 * slotCount bounds GameCreateMenu's slot indices, and previewPath is loaded as an image resource.
 */
public final class MapInfo
{

	public String title;
	public String description;
	
	public String previewPath;
	public int slotCount;
	public Vector items;
}
