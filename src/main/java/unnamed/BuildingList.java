package unnamed;

import java.util.Vector;

public final class BuildingList
{

    public BuildingList()
    {
        buildings = new Vector();
    }

    /**
     * Adds a building at cell (x, y) of a 16 by 14 grid and returns true. Returns false and adds
     * nothing when the cell is out of range or kind is -1; any other kind indexes the BuildingData
     * tables. offsetX is the hp, offsetY the build progress and value the energy.
     */
    public final boolean addBuilding(int x, int y, int owner, int kind, int offsetX, int offsetY, int value)
    {
        if(x >= 16 || x < 0)
            return false;
        if(y >= 14 || y < 0)
            return false;
        if(kind == -1)
            return false;
        Building building;
        (building = new Building()).setType(kind);
        building.x = x;
        building.y = y;
        // negative arguments give a finished building: full energy, hp and build time
        if(value < 0)
            building.energy = BuildingData.maxEnergy[kind];
        else
            building.energy = value;
        building.owner = owner;
        if(offsetX < 0)
            building.hp = BuildingData.maxHp[kind];
        else
            building.hp = offsetX;
        if(offsetY < 0)
            building.buildProgress = BuildingData.buildTime[kind];
        else
            building.buildProgress = offsetY;
        buildings.addElement(building);
        return true;
    }

    /**
     * The vector is dropped too, so addBuilding must not be called afterwards.
     */
    public final void clear()
    {
        buildings.removeAllElements();
        buildings = null;
    }

    public Vector buildings;
}
