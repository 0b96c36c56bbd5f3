/*
 * Holds settings and match state shared across the game: difficulty, language, first-run flag, the
 * players and whose turn it is, and the map filled in by loadMap. The current-player queries all
 * index players by currentPlayer, so players must be set first. Per-player building counts sit in
 * an array parallel to the race's type list from BuildingData.
 */
package unnamed;

import java.util.Vector;

public final class GameState {

    public int difficulty;
    public boolean showFpsAndMemory = false;
    public int language = 1;
    public boolean firstRun;
    public PlayerInfo[] players;
    public static final String[] GAME_MODES = {"Melee", "Free for all"};
    public static final String[] GAME_SPEEDS = {"Slowest", "Slow", "Normal", "Fast", "Fastest"};

    public Vector entries;
    public int currentPlayer;
    public MapInfo map;

    public GameState() {
        this.difficulty = 2;
        this.firstRun = true;
        reset();
    }

    /**
     * Starts a fresh entry list and returns the turn to player 0; players and map stay as they
     * are.
     */
    public final void reset() {
        this.entries = new Vector();
        this.currentPlayer = 0;
    }

    /**
     * Is the current player of race 3, Protoss?
     */
    public final boolean isCurrentProtoss() {
        if (this.players[this.currentPlayer].race == 3) {
            return true;
        }
        return false;
    }

    /**
     * Is the current player of race 1, Terran?
     */
    public final boolean isCurrentTerran() {
        if (this.players[this.currentPlayer].race == 1) {
            return true;
        }
        return false;
    }

    /**
     * Is the current player of race 2, Zerg?
     */
    public final boolean isCurrentZerg() {
        if (this.players[this.currentPlayer].race == 2) {
            return true;
        }
        return false;
    }

    public final int currentRace() {
        return this.players[this.currentPlayer].race;
    }

    public final PlayerInfo currentPlayer() {
        return this.players[this.currentPlayer];
    }

    /**
     * Adds amount to the count at the first index whose BuildingData type for this race equals
     * buildingType; an unknown type changes nothing.
     */
    public final void adjustCount(int player, int buildingType, int amount) {
        for (int i = 0; i < this.players[player].buildingCounts.length; i++) {
            if (BuildingData.getBuildingTypes(this.players[player].race)[i] == buildingType) {
                this.players[player].buildingCounts[i] += amount;
                return;                
            }
        }
    }

    /**
     * Same lookup as adjustCount; returns 0 when the race has no such type.
     */
    public final int getCount(int player, int buildingType) {
        for (int i = 0; i < this.players[player].buildingCounts.length; i++) {
            if (BuildingData.getBuildingTypes(this.players[player].race)[i] == buildingType) {
                return this.players[player].buildingCounts[i];
            }
        }
        return 0;
    }

    /**
     * Reads /maps/MapsList.txt (a count line, then a name line and a path line per entry), then
     * basePath + config.txt, throwing on a failed open or close, an unknown name or a format
     * number other than 42.
     */
    public final void loadMap(String mapName) throws Exception {
        ResourceReader mapsReader = new ResourceReader();
        if (!mapsReader.open("/maps/MapsList.txt")) {
            throw new Exception("Cant't open MapList file");
        }
        // Cleared first so a failed lookup leaves map null rather than the previous map.
        this.map = null;
        int mapCount = Integer.parseInt(mapsReader.readLine());
        String foundName = null;
        String foundPath = null;

        // Search for the map in the list
        for (int i = 0; i < mapCount; i++) {
            String name = mapsReader.readLine();
            String path = mapsReader.readLine();
            if (name.equals(mapName)) {
                foundName = name;
                foundPath = path;
                this.map = new MapInfo();
                this.map.name = foundName;
                this.map.basePath = foundPath;
                break;
            }
        }
        if (this.map == null) {
            mapsReader.close();
            throw new Exception("No such map");
        }
        if (!mapsReader.close()) {
            throw new Exception("Cant't close map list");
        }
        
        // Main map configuration data
        if (!mapsReader.open(this.map.basePath + "config.txt")) {
            throw new Exception("Cant't open map file");
        }
        // After the format line the config holds the slot count, the description and one line of
        // map text.
        if (Integer.parseInt(mapsReader.readLine()) != 42) {
            mapsReader.close();
            throw new Exception("Version illegal of map format");
        }
        this.map.slotCount = Integer.parseInt(mapsReader.readLine());
        this.map.description = mapsReader.readLine();
        this.map.text = "";
        String mapText = mapsReader.readLine();
        // Turns each backslash-n pair into a newline, so a\nb becomes a, newline, b; a backslash
        // before any other character is dropped, and one at the very end is kept.
        for (int i = 0; i < mapText.length(); i++) {
            if (mapText.charAt(i) == '\\' && i + 1 < mapText.length()) {
                if (mapText.charAt(i + 1) == 'n') {
                    this.map.text += '\n';
                    i++;
                }
            } else {
                this.map.text += mapText.charAt(i);
            }
        }
        if (!mapsReader.close()) {
            throw new Exception("Cant't close map file");
        }
        
    }
}
