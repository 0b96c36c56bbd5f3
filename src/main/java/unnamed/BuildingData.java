package unnamed;

/**
 * Static tables for the location (city) screen. Building types 0..39 index the per-type arrays:
 * 0 and 1 are the neutral mineral field and gas geyser, 2..13 belong to race 3, 14..26 to race 1
 * and 27..39 to race 2 (39 is the larva). Actions 0..74 index the per-action arrays; an action is
 * offered by a building through buildActions[k][type], where k 0..5 is the panel button of keys
 * 4..9, and -1 means no button. Times are counted in steps, costs in minerals and gas; a cancel
 * refunds the full cost.
 */
public final class BuildingData
{

    // Footprint in 11 px cells
    public static final int[] width = new int[] {
        2, 4,                                       // mineral, geyser
        4, 2, 4, 4, 3, 3, 3, 3, 2, 3, 3, 3,         // race 3: 2..13
        4, 3, 4, 4, 3, 4, 4, 3, 4, 2, 2, 2, 2,      // race 1: 14..26
        4, 3, 4, 3, 3, 3, 4, 3, 4, 4, 2, 2, 1       // race 2: 27..39
    };
    public static final int[] height = new int[] {
        2, 2,
        3, 2, 2, 3, 2, 2, 2, 2, 2, 2, 2, 2,
        3, 2, 2, 3, 2, 3, 3, 2, 3, 2, 2, 2, 2,
        3, 2, 2, 2, 2, 2, 2, 2, 3, 3, 2, 2, 1
    };

    // Steps to build; a building is finished when its progress equals this
    public static final int[] buildTime = new int[] {
        1, 1,
        5, 2, 3, 5, 4, 4, 4, 4, 2, 4, 4, 4,
        5, 4, 3, 5, 4, 5, 5, 4, 5, 3, 3, 3, 2,
        5, 4, 3, 4, 4, 4, 3, 4, 5, 5, 2, 2, 1
    };
    // Hit points when finished, a multiple of buildTime (hp grows by maxHp / buildTime a step)
    public static final int[] maxHp = new int[] {
        100, 100,
        1000, 300, 450, 500, 500, 500, 500, 400, 200, 400, 400, 500,
        1500, 500, 750, 1000, 600, 850, 1250, 800, 850, 450, 750, 750, 200,
        1250, 760, 750, 840, 760, 840, 840, 600, 1800, 2500, 400, 400, 25
    };
    // Energy when finished; 0 means the building has no energy bar
    public static final int[] maxEnergy = new int[] {
        0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 200, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    public static final int[] buildingMinerals = new int[] {
        0, 0,
        400, 100, 100, 150, 200, 200, 150, 50, 150, 150, 150, 150,
        400, 100, 100, 150, 150, 125, 200, 100, 100, 50, 50, 50, 75,
        300, 200, 50, 100, 75, 150, 100, 150, 150, 200, 75, 75, 0
    };
    public static final int[] buildingGas = new int[] {
        0, 0,
        0, 0, 0, 0, 0, 200, 0, 100, 0, 100, 100, 200,
        0, 0, 0, 0, 0, 0, 100, 50, 150, 50, 50, 50, 0,
        0, 0, 0, 50, 0, 100, 100, 200, 100, 150, 0, 0, 0
    };

    // Building type the player must own before this one can be built, or -1
    public static final int[] requirement = new int[] {
        -1, -1,
        -1, -1, -1, 2, 5, 6, 2, 7, 8, 7, 6, 12,
        -1, -1, -1, 14, 17, 14, 17, 20, 20, -1, -1, -1, 19,
        -1, 27, -1, 28, 27, 35, 36, 36, -1, -1, 27, -1, -1
    };

    // 3: inside the owner's power field, 2: on creep, any other value: off creep
    public static final int[] placementType = new int[] {
        0, 0,
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2
    };

    // Column in the race's building icon sheet
    public static final int[] buildingIconIndex = new int[] {
        0, 0,
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
    };

    public static final String[] buildingNames = new String[] {
        "Minerals", "Gas Geyser",
        "Nexus", "Pylon", "Assimilator", "Gateway", "Cybernetics Core", "Robotics Facility",
        "Forge", "Observatory", "Photon Cannon", "Support Bay", "Citadel", "Templar Archives",
        "Command Center", "Supply Depot", "Refinery", "Barracks", "Academy", "Engineering Bay",
        "Factory", "Armory", "Science Facility", "Comsat Station", "Machine Shop", "Gene Lab",
        "Missile Turret",
        "Hatchery", "Spawning Pool", "Extractor", "Hydralisk Den", "Evolution Chamber",
        "Queen's Nest", "Defiler Mound", "Ultralisk Cavern", "Lair", "Hive", "Creep Colony",
        "Spore Colony", "Larva"
    };

    /**
     * Panel actions by button (row) and building type (column). Race 1: 0 scv, 1 firebat, 2 ghost,
     * 3 tank, 4 marine, 5 medic, 6 vessel, 7 vulture, 8 goliath, 9..11 add-ons 23..25. Race 3:
     * 29 probe, 30 zealot, 31 dragoon, 32 templar, 33 dark templar, 34 reaver, 35 observer.
     * Race 2: 48 drone, 49 zergling, 50 overlord, 51 hydralisk, 52 ultralisk, 53 defiler,
     * 54 queen, 55 creep colony to spore colony, 56 hatchery to lair, 57 lair to hive.
     */
    public static final int[][] buildActions = new int[][] {
        {
            -1, -1,
            29, -1, -1, 30, -1, 34, -1, -1, -1, -1, -1, -1,
            0, -1, -1, 4, -1, -1, 7, -1, 6, -1, -1, -1, -1,
            54, -1, -1, -1, -1, -1, -1, -1, 54, 54, 55, -1, 48
        },
        {
            -1, -1,
            -1, -1, -1, 31, -1, 35, -1, -1, -1, -1, -1, -1,
            9, -1, -1, 1, -1, -1, 3, -1, 11, -1, -1, -1, -1,
            56, -1, -1, -1, -1, -1, -1, -1, 57, -1, -1, -1, 49
        },
        {
            -1, -1,
            -1, -1, -1, 32, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, 5, -1, -1, 8, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 50
        },
        {
            -1, -1,
            -1, -1, -1, 33, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, 2, -1, -1, 10, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 51
        },
        {
            -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 52
        },
        {
            -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 53
        }
    };

    // Per action, ten to a row: 0..9, 10..19, ..., 70..74. Actions no building offers stay 0.
    public static final int[] actionMinerals = new int[] {
        50, 50, 25, 150, 50, 50, 100, 75, 100, 50,
        50, 50, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 50,
        100, 125, 50, 125, 200, 25, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 50, 50,
        100, 75, 200, 50, 100, 75, 150, 200, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0
    };
    public static final int[] actionGas = new int[] {
        0, 25, 75, 100, 0, 25, 225, 0, 50, 50,
        50, 50, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 50, 150, 100, 100, 75, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 25, 200, 150, 100, 0, 100, 150, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0
    };
    // Steps an action runs; the add-on actions 9..11 last as long as building the add-on
    public static final int[] actionTime = new int[] {
        2, 2, 3, 3, 2, 2, 4, 2, 3, 3,
        3, 3, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 2,
        2, 3, 3, 3, 4, 2, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 2, 2,
        2, 2, 4, 3, 3, 2, 5, 6, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1
    };
    // Column in the race's action icon sheet, left of its cancel icon
    public static final int[] actionIconIndex = new int[] {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
        10, 11, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 2, 3, 4, 5, 6, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        2, 3, 4, 5, 6, 7, 8, 9, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0
    };

    // Building types of each race, in the order of PlayerInfo.buildingCounts
    public static final int[] terranTypes = new int[] { 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26 };
    public static final int[] zergTypes = new int[] { 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39 };
    public static final int[] protossTypes = new int[] { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };

    // Build menu rows of each race
    private static final int[] terranMenu = new int[] { 15, 14, 16, 17, 19, 18, 20, 21, 22, 26 };
    private static final int[] zergMenu = new int[] { 27, 29, 28, 31, 37, 30, 32, 33, 34 };
    private static final int[] protossMenu = new int[] { 3, 2, 4, 5, 8, 6, 10, 7, 12, 9, 11, 13 };

    public static int[] buildMenu(int race)
    {
        if(race == 1)
            return terranMenu;
        if(race == 2)
            return zergMenu;
        return protossMenu;
    }

    public static int[] getBuildingTypes(int race)
    {
        if(race == 1)
            return terranTypes;
        if(race == 2)
            return zergTypes;
        return protossTypes;
    }
}
