/*
 * Turns the lobby's active slots into players and then loads the map's config file into locations,
 * start points and resources. setupPlayers builds one PlayerInfo per active slot, with starting
 * resources, a race and a name, and only then calls loadMap, because every per-location array is
 * sized by the player count. loadMap reads a line-based format: a version check, header lines, the
 * map file name, and a block per location. It then gives each player a distinct random start point
 * with its race's first building. copyLocations later hands out per-location copies that share
 * their scene and lists with the loaded ones.
 */
package unnamed;

import app.MainCanvas;

import java.util.Vector;

public final class MapLoader {

    /**
     * Supplies the lobby slots, the shared random generator and the game state that loading fills
     * in.
     */
    public MainCanvas canvas;
    /**
     * StartPoint records gathered while loading; loadMap empties this and sets it to null once
     * players are placed, so it is only usable during a load.
     */
    public Vector startLocations;
    /**
     * locations, occupancy, unitCounts and flags are parallel: element i of each belongs to
     * location i, and each per-player array has players.length entries.
     */
    public Vector locations;
    public Vector occupancy;
    public Vector unitCounts;
    public Vector flags;
    /**
     * Set while loadMap runs; release only drops this reference and keeps the loaded vectors.
     */
    public ResourceReader mapReader;

    public MapLoader(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Returns false when fewer than two slots are active, when there are more than the map's
     * slotCount, or when loading fails. Example: slot types {2, 5, 0, 9} give 3 players.
     */
    public final boolean setupPlayers() {
        Setting [] settings =  canvas.lobbyScreen.slots;

        // Сколько играют
        int iCountPlayers = 0;
        // Slot type 2 and types 5 to 9 count as taking part; any other type is skipped here and in
        // the fill loop below.
        for (int i = 0; i < settings.length; i++) {
            if (settings[i].type == 2 ||
                    (settings[i].type >= 5 &&
                            settings[i].type <= 9)) {
                iCountPlayers++;
            }
        }

        if (iCountPlayers <= 1) {
            return false;
        }

        if (iCountPlayers > canvas.gameState.map.slotCount) {
            return false;
        }

        // Players are packed with their own index k, so slots 0 and 3 being active yields players
        // 0 and 1.
        canvas.gameState.players = new PlayerInfo[iCountPlayers];

        // Заполнить инфу про игроков
        int k = 0;
        for (int i = 0; i < settings.length; i++) {
            if (settings[i].type == 2 ||
                    (settings[i].type >= 5 &&
                            settings[i].type <= 9)) {
                canvas.gameState.players[ k ] = new PlayerInfo();
                canvas.gameState.players[ k ].minerals = 5000;
                canvas.gameState.players[ k ].gas = 1500;
                canvas.gameState.players[ k ].supply = 4;
                if(settings[i].race == 0){
                    // Race 0 means random: nextInt(3) gives 0 to 2, which maps to races 1 to 3.
                    // Races 1 to 3 from the slot are copied as they are.
                    switch(canvas.random.nextInt(3)){
                        case 0:
                            canvas.gameState.players[ k ].race = 1;
                        break;

                        case 1:
                            canvas.gameState.players[ k ].race = 2;
                        break;

                        case 2:
                            canvas.gameState.players[ k ].race = 3;
                        break;
                    }
                } else if(settings[i].race == 1){
                    canvas.gameState.players[ k ].race = 1;
                } else if(settings[i].race == 2){
                    canvas.gameState.players[ k ].race = 2;
                } else if (settings[i].race == 3){
                    canvas.gameState.players[ k ].race = 3;
                }
                // The array length follows the race's building type list, and index j lines up
                // with BuildingData.getBuildingTypes(race)[j] when loadMap counts the starting
                // building.
                if(canvas.gameState.players[ k ].race == 1){
                    canvas.gameState.players[ k ].buildingCounts = new int[ BuildingData.terranTypes.length ];
                } else if(canvas.gameState.players[ k ].race == 2){
                    canvas.gameState.players[ k ].buildingCounts = new int[ BuildingData.zergTypes.length ];
                } else if(canvas.gameState.players[ k ].race == 3){
                    canvas.gameState.players[ k ].buildingCounts = new int[ BuildingData.protossTypes.length ];
                }
                String name = "";
                // Type 2 takes the name typed into the slot, while types 5 to 9 get fixed names.
                // The default branch cannot be reached, because only those types get this far.
                switch (settings[i].type) {
                    case 2:
                        name = settings[i].name;
                        break;
                    case 5:
                        name =  "n00b";
                        break;
                    case 6:
                        name = "XaKaC";
                        break;
                    case 7:
                        name = "Bruce";
                        break;
                    case 8:
                        name = "iloveoov";
                        break;
                    case 9:
                        name = "Slayers Boxer";
                        break;
                    default:
                        break;
                }
                canvas.gameState.players[ k ].name = name;
                k++;
            }
        }

        // Must run after players is built, since every MapLocation and per-player array is sized
        // by players.length.
        if (!loadMap()) {
            return false;
        }
        return true;
    }

    public final boolean release() {
        mapReader = null;
        return true;
    }

    /**
     * Any exception, including a number format error or a null line, is caught as Throwable and
     * reported as false.
     */
    private boolean loadMap() {
        try {
            mapReader = new ResourceReader();
            // The path is basePath followed directly by config.txt, so basePath must already end
            // with its separator.
            if (!mapReader.open( canvas.gameState.map.basePath + "config.txt")) {
                throw new Exception("Cant't open map file");
            }

            // The first line must parse to exactly 42.
            if (Integer.parseInt( mapReader.readLine()) != 42) {
                throw new Exception("Version illegal of map format");
            }

            // Header lines that are read but not used
            Integer.parseInt(mapReader.readLine());

            mapReader.readLine();

            mapReader.readLine();

            canvas.gameState.map.fileName =  mapReader.readLine();

            // A count of zero or less aborts the load.
            int nLocations = Integer.parseInt(mapReader.readLine());

            if (nLocations <= 0) {
                throw new Exception("Incorrect number of locations");
            }

            // Each load replaces these vectors, discarding any earlier map.
            locations = new Vector();
            startLocations = new Vector();
            occupancy = new Vector();
            unitCounts = new Vector();
            flags = new Vector();
            for (int i = 0; i < nLocations; ++i) {

                // Each location block holds: a title, the icon's x and y, a position's x and y,
                // the north, south, west and east neighbour indices, then a counted element list.
                MapLocation l = new MapLocation(canvas.gameState.players.length);
                l.title =  mapReader.readLine();
                l.iconX = Integer.parseInt(mapReader.readLine());
                l.iconY = Integer.parseInt(mapReader.readLine());
                l.posX = Integer.parseInt(mapReader.readLine());
                l.posY = Integer.parseInt(mapReader.readLine());
                l.northIndex = Integer.parseInt(mapReader.readLine());
                l.southIndex = Integer.parseInt(mapReader.readLine());
                l.westIndex = Integer.parseInt(mapReader.readLine());
                l.eastIndex = Integer.parseInt(mapReader.readLine());
                int nElements = Integer.parseInt(mapReader.readLine());
                for (int j = 0; j < nElements; ++j) {
                    // Each element is a tag line followed by two coordinate lines. N_START records
                    // a start point tied to location i instead of placing anything. N_MINERAL
                    // becomes type 0 and N_GAS type 1, and any other tag aborts the whole load.
                    String str = mapReader.readLine();

                    // Стартовая позиция.
                    if (str.equals("N_START")) {
                        StartPoint startpoint = new StartPoint();
                        startpoint.x = Integer.parseInt(mapReader.readLine());
                        startpoint.y = Integer.parseInt(mapReader.readLine());
                        startpoint.location = i;
                        startLocations.addElement(startpoint);
                        continue;
                    }
                    int nType;
                    if (str.equals("N_MINERAL")) {
                        nType = 0;
                    } else if (str.equals("N_GAS")) {
                        nType = 1;
                    } else {
                        throw new Exception( "Unknown building");
                    }

                    int cellX = Integer.parseInt(mapReader.readLine());
                    int cellY = Integer.parseInt(mapReader.readLine());
                    // Resources are placed with -1 in the argument where player placement later
                    // passes the player index.
                    l.scene.addBuilding(cellX, cellY, -1, nType, -1, -1, -1);
                }

                // Two more counted lists of integers follow, the first stored in entries and the
                // second in inSight.
                nElements = Integer.parseInt(mapReader.readLine());
                for (int j = 0; j < nElements; ++j) {
                    Integer ut = new Integer(  Integer.parseInt(mapReader.readLine()));
                    l.entries.addElement(ut);
                }

                nElements = Integer.parseInt(mapReader.readLine());
                for (int j = 0; j < nElements; ++j) {
                    Integer u = new Integer(  Integer.parseInt(mapReader.readLine()));
                    l.inSight.addElement(u);
                }


                locations.addElement(l);

                // Fresh zeroed per-player arrays are added for this location, keeping all four
                // vectors the same length.
                int[] o = new int[canvas.gameState.players.length];
                occupancy.addElement(o);

                int[] uc = new int[canvas.gameState.players.length];
                unitCounts.addElement(uc);

                boolean[] fl = new boolean[canvas.gameState.players.length];
                flags.addElement(fl);
            }

            // Every player needs a start point, so the map needs at least as many N_START entries
            // as there are players.
            if (canvas.gameState.players.length > startLocations.size()) {
                throw new Exception("Incorrect map. Not enough start location.");
            }
            for (int i = 0; i < canvas.gameState.players.length; i++) {
                // The picked point is removed at the end of each pass, so no two players share
                // one. Example: with 4 points and 2 players, the first pick is from 0 to 3 and the
                // second from the 3 left.
                int n = canvas.random.nextInt( startLocations.size());
                StartPoint startpoint = (StartPoint) startLocations.elementAt ( n );

                MapLocation l = (MapLocation) locations.elementAt(startpoint.location);

                int building = -1;
                // Race 1 starts with building type 14, race 2 with 27 and race 3 with 2. Race 2
                // also gets three type 39 buildings in the row y + 3, at x, x + 1 and x + 2.
                if(canvas.gameState.players[ i ].race == 1){
                    building = 14;
                } else if(canvas.gameState.players[ i ].race == 2){
                    building = 27;
                    l.scene.addBuilding(startpoint.x + 0, startpoint.y + 3,
                            i, 39,
                            -1, -1, -1);
                    l.scene.addBuilding(startpoint.x + 1, startpoint.y + 3,
                            i, 39,
                            -1, -1, -1);
                    l.scene.addBuilding(startpoint.x + 2, startpoint.y + 3,
                            i, 39,
                            -1, -1, -1);
                } else if(canvas.gameState.players[ i ].race == 3){
                    building = 2;
                }
                l.scene.addBuilding(startpoint.x, startpoint.y,
                        i, building,
                        -1, -1, -1);

                // Подсчитать кол-во зданий каждого вида
                for(int j = 0; j < canvas.gameState.players[ i ].buildingCounts.length; j++){
                    // Only the first index whose type equals the starting building is incremented.
                    if(BuildingData.getBuildingTypes(canvas.gameState.players[ i ].race)[j] == building){
                        canvas.gameState.players[ i ].buildingCounts[j]++;
                        break;
                    }
                }
                startLocations.removeElementAt(n);
            }
            // Start points that no player took are dropped.
            startLocations.removeAllElements();
            startLocations = null;

            // A failed close also turns the whole load into false.
            if (!mapReader.close()) {
                throw new Exception("Cant't close map file");
            }
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Returns false for a null target, and otherwise clears it and adds one new MapLocation per
     * loaded location. Scalar fields are copied, but entries, inSight and scene are the same
     * objects, so changing a copy's scene changes the original's. Requires a completed load, since
     * locations is read without a null check.
     */
    public final boolean copyLocations(Vector locations_d) {
        if (locations_d == null) {
            return false;
        }
        locations_d.removeAllElements();
        for (int i = 0; i < locations.size(); i++) {
            MapLocation dest = new MapLocation(canvas.gameState.players.length);
            MapLocation src = (MapLocation) locations.elementAt(i);
            dest.iconY = src.iconY;
            dest.iconX = src.iconX;
            dest.posX = src.posX;
            dest.posY = src.posY;
            dest.southIndex = src.southIndex;
            dest.northIndex = src.northIndex;
            dest.westIndex = src.westIndex;
            dest.eastIndex = src.eastIndex;
            dest.entries = src.entries;
            dest.inSight = src.inSight;
            dest.scene = src.scene;
            dest.title = src.title;
            locations_d.addElement(dest);
        }
        return true;
    }
}
