package unnamed;

import java.util.Vector;

public final class ObjectList
{

    public ObjectList()
    {
        servers = new Vector();
    }

    /**
     * Adds a building at cell (x, y) of a 16 by 14 grid and returns true. Returns false and adds
     * nothing when the cell is out of range or kind is -1; any other kind indexes the BuildingData
     * tables.
     */
    public final boolean addObject(int x, int y, int size, int kind, int offsetX, int offsetY, int value)
    {
        if(x >= 16 || x < 0)
            return false;
        if(y >= 14 || y < 0)
            return false;
        if(kind == -1)
            return false;
        Building building;
        (building = new Building()).setKind(kind);
        building.x = x;
        building.y = y;
        // negative arguments fall back to the per-kind defaults
        if(value < 0)
            building.value = BuildingData.defaultValues[kind];
        else
            building.value = value;
        building.size = size;
        if(offsetX < 0)
            building.offsetX = BuildingData.defaultOffsetX[kind];
        else
            building.offsetX = offsetX;
        if(offsetY < 0)
            building.offsetY = BuildingData.defaultOffsetY[kind];
        else
            building.offsetY = offsetY;
        servers.addElement(building);
        return true;
    }

    /**
     * The vector is dropped too, so addObject must not be called afterwards.
     */
    public final void clear()
    {
        servers.removeAllElements();
        servers = null;
    }

    public Vector servers;
}
