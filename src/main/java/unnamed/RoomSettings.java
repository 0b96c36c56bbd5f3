package unnamed;

/**
 * A new room as sent to the server: name, password, game mode (GameState.GAME_MODES index) and
 * speed (GameState.GAME_SPEEDS index).
 */
public final class RoomSettings {
    public String name;
    public String key;
    public int mode;
    public int limit;

    public RoomSettings(String name, String key, int mode, int limit) {
        this.name = name;
        this.key = key;
        this.mode = mode;
        this.limit = limit;
    }
}
