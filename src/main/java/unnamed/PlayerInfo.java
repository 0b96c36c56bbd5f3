/*
 * Per-player state set up during map loading: name, race, resources, supply and building counts.
 */
package unnamed;

public final class PlayerInfo {

    public String name;
    public int level;
    public int[] buildingCounts;
    public int race;
    public int minerals;
    public int gas;
    public int supply;
    public int slot;
}
