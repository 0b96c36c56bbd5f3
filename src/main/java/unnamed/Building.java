package unnamed;

/**
 * One building or resource object on a location's 16 by 14 cell field. x and y are its top-left
 * cell; owner is a player index or -1 for neutral objects. It is finished when buildProgress
 * equals BuildingData.buildTime[type]. actionId is the running panel action, -1 when idle.
 * counter counts steps since the last larva for hatcheries (27, 35, 36) and holds the add-on
 * state for 14, 20 and 22: 0 none, 1 building, 2 done.
 */
public final class Building
{

    public int x;
    public int y;
    public int type;
    public int owner;
    public int buildProgress;
    public int hp;
    public int energy;
    public int actionId = -1;
    public int actionProgress;
    public int counter;

    public final void setType(int newType)
    {
        type = newType;
    }
}
