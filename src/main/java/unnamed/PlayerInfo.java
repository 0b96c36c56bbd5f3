package unnamed;

public final class PlayerInfo {

    public String name;
    public int level;
    public int[] counts;
    public int kind;
    public int timeLimit;
    public int respawnDelay;
    public int lives;
}
