package unnamed;

/**
 * The map chosen for a game, read from /maps/MapsList.txt and the map's config.txt. basePath is
 * the map folder ("/" at both ends); description names the preview image and fileName the map
 * picture, both in that folder. slotCount bounds GameCreateMenu's slot indices.
 */
public final class MapInfo
{

	public String name;
	public String basePath;
	public int slotCount;
	public String description;
	public String text;
	public String fileName;
}
