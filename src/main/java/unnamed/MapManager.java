/*
 * Runs the server side of a match on one map, first as a lobby and then as a started game. loadMap
 * reads the map list, builds one SaveSlot per seat and seats the admin, whose id then gates
 * setSlotState, setSlotOptions and startGame. startGame turns filled seats into PlayerData, clears
 * the lobby through reset and calls loadMapData, which fills the location vectors and places each
 * player's starting units. fillPlayers, getPlayerCount and copyLocations then serve the running
 * game. The loaded flag tracks the lobby phase and started tracks the game phase.
 */
package unnamed;

import java.util.Vector;

public final class MapManager 
{
//***********************************************************************
	//Переменные для работы с сетью
    private int adminId;
    /**
     * Lobby log of join and kick notices as Strings; it is null outside a loaded lobby, so
     * addMessage may only run while loaded is true.
     */
    public Vector messages;
    /**
     * One entry per seat, sized to mapInfo.slotCount (2 to 4); row holds the seat state from the
     * table below and total holds the connected client id.
     */
    public SaveSlot[] slots;
    /**
     * Set by loadMap once the slots exist and cleared by reset; most lobby methods return false
     * while it is false.
     */
    public boolean loaded; //Контроль загрузки карты
//***********************************************************************
    //Общие переменные 	
    public MainCanvas server;   
    /**
     * The map-list entry whose title matched the requested name; its slotCount bounds every slot
     * loop and slot index check.
     */
    public MapInfo mapInfo;
//***********************************************************************
	//Переменные для игры. На сервере
    public String mapName;
    /**
     * StartPosition entries read from N_START lines; they are used only while loadMapData places
     * players, and the field is set to null afterwards.
     */
    public Vector  startLocations;
    /**
     * GameContext objects in file order; the three vectors below hold one per-player array at the
     * same index as each location.
     */
    public Vector  locations;
    public Vector  locationOwners;//locationOwners[номер локации][номер игрока]
    public Vector  locationCounts;
    public Vector  locationFlags;
    /**
     * Built by startGame in seat order; for a human player, health carries the client id and level
     * is 1, which findPlayerIndex relies on.
     */
    public PlayerData[] players;
    /**
     * Unlike loaded, reset does not clear this flag; only stopGame does.
     */
    public boolean started; //Контроль загрузки карты для игры 
//***********************************************************************
    public TextReader reader;
//***********************************************************************
	public static boolean validate(Integer parameterInteger,Integer parameterInteger2,Integer parameterInteger3)
	{
		parameterInteger  = new Integer(0); 
		parameterInteger2 = new Integer(1);
		parameterInteger3 = new Integer(3);
		return true;
	}
//***********************************************************************
    public MapManager(MainCanvas noname)
    {
        server = noname;
        // reset leaves the lobby empty, with no slots, no messages and adminId -1, so lobby calls
        // fail until loadMap succeeds.
        reset();
    }
//***********************************************************************
    public final void reset()
    {
        slots = null;
	    loaded = false;
	    messages = null; 
	    adminId  = -1;
    }
    // public final int loadMap(String p_name,MapInfo p_mapInfo) - загрузка данных о новой карте
    public final int loadMap(String p_name,MapInfo p_mapInfo)
    {
    	// Stays -1 unless the admin gets a seat; any failure also makes the catch return -1.
    	int result = -1;
    	try
    	{
            // Открываем файл со списком карт
            reader = new TextReader();
            if (reader.open("/maps/MapsList.txt") == false)
            	throw new Exception("Cant't open MapList file");
            // Загружаем данные о карте        
            int tempInt;
            mapInfo = null;
            // The list starts with a map count, then for each map a title, description, preview
            // path, slot count, item count and that many item lines.
            int totalMaps = Integer.parseInt(reader.readLine());
            for (int i = 0; i < totalMaps; i++)
            {
                MapInfo subMapInfo = new MapInfo(); 
                subMapInfo.title         = reader.readLine();
                subMapInfo.description   = reader.readLine();
                subMapInfo.previewPath   = reader.readLine();
                subMapInfo.slotCount     = Integer.parseInt(reader.readLine());
                tempInt = Integer.parseInt(reader.readLine());
                subMapInfo.items = new Vector();
                for (int j = 0; j < tempInt; j++)
                {
                	String tempString = reader.readLine();
                	// A null read is stored as an empty string, so items never holds null.
                	if(tempString == null)
                		tempString = "";
                    subMapInfo.items.addElement(tempString);
                }
                // Reading stops at the first matching title, so later maps are not parsed; a name
                // that matches none leaves mapInfo null and throws below.
                if (subMapInfo.title.equals(p_name))
                {
                	mapInfo = subMapInfo;
                	break;
                }
            }
            reader.close();
            if (mapInfo != null)
            {
            	// Записываем слоты серверу
            	if (mapInfo.slotCount > 1 && mapInfo.slotCount <= 4)
            	{
                    // Создаем массив сообщений
                    messages = new Vector();
    	            // Создаем массив состояний слотов
                    slots = new SaveSlot[mapInfo.slotCount];
    	            // Every seat starts open (row 1) with col 0, the random experience code; for
    	            // example, a slotCount of 3 yields open seats labelled Player #0 to Player #2.
    	            for (int i = 0; i < mapInfo.slotCount; i++)
	                {
		                // Создаем объект слота
                        slots[i] = new SaveSlot();
		                // Устанавливаем что слот свободен
                        slots[i].row = 1;
		                slots[i].col = 0;
		                slots[i].label = "Player #" + i;
	                }
    	            // loaded must be true before addAdmin runs, because addAdmin returns -1
    	            // otherwise.
    	            loaded = true;
    	            // All seats were just opened, so the admin lands in slot 0 whenever a free id
    	            // is found.
    	            tempInt = addAdmin();
    	            if (tempInt != -1)
    	            {
    	            	adminId = tempInt;
    	            	result = tempInt;
	                }
    	            else
    	            	throw new Exception("Cant add admin of server");
            	}
            	else
            		throw new Exception("Incorrect number of players in config");
            }
            else
        		throw new Exception("No such map");

    	}
    	catch (Throwable reportedError)
    	{
    		// unloadMap clears the lobby only if loaded was already set; the error text then goes
    		// to the midlet's reporter and the caller gets -1.
    		unloadMap();
    		server.midlet.mErrorReporter.report("CS_LoadMap()", reportedError.toString());
    		return -1;
    	}
    	
    	// Copies the chosen map into the caller's MapInfo; items is the same Vector object, not a
    	// copy.
    	p_mapInfo.slotCount   = mapInfo.slotCount;
    	p_mapInfo.description = mapInfo.description;
    	p_mapInfo.title       = mapInfo.title;
    	p_mapInfo.previewPath = mapInfo.previewPath;
    	p_mapInfo.items       = mapInfo.items;
    	
    	return result;//ID сервера
    }

    public final boolean unloadMap() 
    {
    	// Returns false when nothing is loaded, which also keeps removeAllElements from running on
    	// a null messages vector.
    	if (loaded == false)
    		return false;
    	reader = null;
    	slots  = null;
    	mapInfo = null;
    	messages.removeAllElements();
    	messages = null;
        reset();
    	return true;
    }

    /**
     * Seats a new client with a random unused id in the first open seat (row 1 becomes 2) and logs
     * the join. Returns the id, or -1 if nothing is loaded, no free id is found in ten tries, or
     * no seat is open.
     */
    private int addAdmin()
    {
    	if (loaded == false)
    		return -1;
    	int id = generateFreeId();
    	if (id == -1)
    		return -1;
    	for (int i = 0; i < mapInfo.slotCount; i++)
    	{
    		if (slots[i].row == 1)
    		{
                slots[i].row = 2;
		        slots[i].total = id; 
		        addMessage("Player " + id + " JOINED.");
		        return id;
    		}
    	}
        return -1;
    }

/*
row     : состояние слота
0 - закрыт; 1 - открыт; 2 - подключен

total   : id подключенного игрока
count   : количество золота 
col     : код "опыта"
0 - случайно; 
1 - buildings_1; 
2 - buildings_2; 
3 - buildings_3; 
*/
    public final boolean setSlotState(int clientId,int slot,int state)
    {
    	// Only the admin may change a seat, and never the seat the admin holds. Accepted states
    	// are 0 (closed), 1 (open), 3 (also reopens), and 5 to 9 (computer seat); anything else,
    	// including 2, returns false. A connected player is kicked first, so state 5 on a row-2
    	// seat logs a kick and then sets row 5.
    	if (loaded == false)
    		return false;
        if (adminId == -1)
        	return false;
    	if (clientId != adminId)
    		return false;
    	if (slot < 0 || slot >= mapInfo.slotCount)
    		return false;
    	if (slots[slot].row == 2  && slots[slot].total == adminId)
    		return false;
       	if (state == 0)
    	{
            if (slots[slot].row == 2)
            	kickSlot(slot);
	        slots[slot].row = state;
    	}
    	else if (state == 1)
    	{
            if (slots[slot].row == 2)
            	kickSlot(slot);
	        slots[slot].row = state;
    	}
    	else if (state == 3)
    	{
    		if (slots[slot].row == 2)
            	kickSlot(slot);
            slots[slot].row = 1;
    	}
    	else if (state >= 5 && state <= 9)
    	{
    		if (slots[slot].row == 2)
            	kickSlot(slot);
            slots[slot].row = state;
    	}
    	else
    		return false;
    	
    	return true;
    }
    
    /**
     * Changes col and count only on seats with row 5 to 9, the computer levels named in startGame;
     * p_col must be 0 to 3, while p_count is stored without a range check.
     */
    public final boolean setSlotOptions(int clientId,int slot,int p_col,int p_count)
    {
    	if (loaded == false)
    		return false;
        if (adminId == -1)
        	return false;
    	if (clientId != adminId)
    		return false;
    	if (slot < 0 || slot >= mapInfo.slotCount)
    		return false;
    	if (p_col < 0 || p_col >= 4)
    		return false;
    	if (slots[slot].row >= 5 && slots[slot].row <= 9)
    	{
            slots[slot].col   = p_col;
            slots[slot].count = p_count;
    	}
    	else
    		return false;
    	
    	return true;
    }

    /**
     * Lets a connected client set options on its own seat; both values must be 0 to 3, and a
     * client without a row-2 seat gets false.
     */
    public final boolean setPlayerOptions(int clientId,int p_col,int p_count)
    {
    	if (loaded == false)
    		return false;
    	if (p_col < 0 || p_col >= 4)
    		return false;
    	if (p_count < 0 || p_count >= 4)
    		return false;
        int slot = findPlayerSlot(clientId);
        if (slot == -1)
        	return false;
        slots[slot].col   = p_col;
        slots[slot].count = p_count;
    	
    	return true;
    }

/*
row     : состояние слота
0 - закрыт; 1 - открыт; 2 - подключен
total   : id подключенного игрока
count   : количество золота 
col     : код "опыта"
0 - случайно; 
1 - buildings_1; 
2 - buildings_2; 
3 - buildings_3; 
 */
    public final boolean getSlots(SaveSlot[] p_slots,int[] clientsId) 
    {
    	// p_slots must hold at least mapInfo.slotCount objects; each is overwritten from its seat
    	// with total reset to -1, so only ids listed in clientsId are revealed.
    	if (loaded == false)
    		return false;
        for(int i = 0; i < mapInfo.slotCount; i++)
        {
		    p_slots[i].label = "Player #" + i;
        	//Id игрока заполняется ниже
			p_slots[i].total = -1;
		    p_slots[i].count = slots[i].count;
		    p_slots[i].col   = slots[i].col;
		    p_slots[i].row   = slots[i].row;
        }
            
        // More than four ids returns false, but p_slots has already been filled by then.
        if (clientsId.length > 4)
            return false;
        // A total stays -1 unless the slot's connected player is listed in clientsId.
        for(int i = 0; i < clientsId.length;i++)
        {
            // Ids that match no connected seat are skipped.
            int id = findPlayerSlot(clientsId[i]);
            if (id != -1)
            	p_slots[id].total = clientsId[i];
        }
            
        return true;
    }

    /**
     * Needs the admin, no running game, and at least two filled seats, counting connected players
     * (row 2) and computer seats (rows 5 to 9); for example, rows 2, 5, 1, 0 give two players.
     */
    public final boolean startGame(int clientId)
    {
    	if (loaded == false)
    		return false;
        if (adminId == -1)
        	return false;
    	if (clientId != adminId)
    		return false;
    	if (started == true)
    		return false;
        int count = 0;
        for(int i = 0; i < slots.length; i++)
        {
            if (slots[i].row == 2 || (slots[i].row >= 5  && slots[i].row <= 9))
            	count++;
        }
        if (count <= 1)
            return false; //Недостаточно игроков
        if (count > mapInfo.slotCount)
            return false;  //Количество игроков больше количества слотов
//***********************************************************************
        players = new PlayerData[count];
            //Записываем данные о игроках
        int subCount = 0;
        // Players are added in seat order, so players[k] is the k-th filled seat, not seat k.
        for(int i = 0; i < slots.length; i++)
        {
            if ((slots[i].row == 2) || (slots[i].row >= 5  && slots[i].row <= 9))
            {
//            	Новый игрок
                players[subCount] = new PlayerData();
	            	//Параметры общие для всех
	   			players[subCount].attack = 5000;
				players[subCount].defense = 1500;
				players[subCount].speed = 4;
				
	            	//Уровень опыта
                if (slots[i].col == 0)
                {
                		//"Опыт" полностью рандомен
					int result = server.gameClock.nextInt(3);
      				// Results 0, 1 and 2 become experience 1, 2 and 3; col values 1 to 3 pick the
      				// experience directly.
      				if(result == 0)
                        players[subCount].experience = 1;
                    else if(result == 1)
                        players[subCount].experience = 2;
                    else if(result == 2)
                        players[subCount].experience = 3;
                }
                else if (slots[i].col == 1)
                    players[subCount].experience = 1;
                else if (slots[i].col == 2)
                    players[subCount].experience = 2;
                else if (slots[i].col == 3)
                    players[subCount].experience = 3;

					//Инвентарь. Массив на столько ячеек, сколько видов зданий из одного опыта
                if (players[subCount].experience == 1)
                    players[subCount].inventory = new int[BuildingData.firstBuildings.length];
                else if (players[subCount].experience == 2)
                    players[subCount].inventory = new int[BuildingData.secondBuildings.length];
                else if (players[subCount].experience == 3)
                    players[subCount].inventory = new int[BuildingData.thirdBuildings.length];

                // Experience picks the inventory length from the matching BuildingData list. Row
                // picks level and name: a human seat (row 2) gets level 1 and its slot label, and
                // rows 5 to 9 get levels 2 to 6 with fixed names.
                String name = "";
                int level = 0;
                switch(slots[i].row)
                {
                    case 2:
                    	level = 1;
                        name  = slots[i].label;
                    break;
                    case 5:
                    	level = 2;
                        name = "n00b";
                    break;
                    case 6:
                    	level = 3;
                        name = "XaKaC";
                    break;
                    case 7: 
                    	level = 4;
                        name = "Bruce";
                    break;
                    case 8: 
                    	level = 5;
                        name = "iloveoov";
                    break;
                    case 9: 
                    	level = 6;
                        name = "Slayers Boxer";
                    break;
				  default: break;
                }
    			players[subCount].level = level;
                players[subCount].name  = name;
                // The seat's count becomes starting gold, and its total, the client id for a human
                // seat, is kept in health so findPlayerIndex can match it later.
                players[subCount].gold  = slots[i].count;
        		players[subCount].health = slots[i].total;
        		slots[i] = null;
                subCount++;
            }
            
        }
        // reset drops slots, messages and adminId and clears loaded, so lobby methods return false
        // from here on; if loadMapData then fails, started stays false with the lobby already
        // cleared.
        reset(); //Обнуляем массив слотов
//***********************************************************************
        if (loadMapData() == false)
        	return false;
//***********************************************************************
        started = true;             
        return true;
    }
//***********************************************************************
    private int generateFreeId()
    {
        // Tries ten draws of nextInt(10000000), each checked against connected seats, and returns
        // -1 if all ten match a seated client.
        for (int i = 0; i < 10; i++)
        {
        	int id = server.gameClock.nextInt(10000000);
        	if (findPlayerSlot(id) == -1)
        		return id;
        }
        return -1;
    }
    
    private void kickSlot(int slot)
    {
        // The log line uses the old id before total is reset, and the seat reopens with col 0.
        addMessage("Player " + slots[slot].total + " was KICKED");
        slots[slot].row = 1;
        slots[slot].total = -1;
        slots[slot].col = 0;
    }
    
    private void addMessage(String message)
    {
        messages.addElement(message);
    }
    
    /**
     * Only connected seats (row 2) match, so a kicked seat or a computer seat never returns an
     * index.
     */
    private int findPlayerSlot(int clientsId)
    {
        for (int j = 0; j < mapInfo.slotCount; j++)
        {
        	if (slots[j].total == clientsId && slots[j].row == 2)
        		return j;
        }
        return -1;
    }
//**********************************************
	private void clearStarted()
	{
		started = false;
	}
	
    public final boolean stopGame()
    {
    	if (started == false)
    		return false;
    	// Only reader is dropped; players and locations stay set.
    	reader = null;
    	clearStarted();
    	return true;
    }
    
    /**
     * outputData must hold at least players.length objects. Every entry gets name and gold, with
     * the other fields set to -1 or null. Only players whose id is in clientsId get their full
     * stats, with health again carrying the id.
     */
    public final boolean fillPlayers(PlayerData[] outputData,int[] clientsId)
    {
    	if (started == false)
    		return false;
    	int j; 
    	
    	for (j = 0; j < players.length; j++)
    	{
    		outputData[j].name = players[j].name;
    		outputData[j].gold = players[j].gold;
    		outputData[j].health = -1;
    		outputData[j].defense = -1;
    		outputData[j].attack = -1;
    		outputData[j].speed = -1;
    		outputData[j].inventory = null;
    		outputData[j].experience = -1;
    		outputData[j].level = -1;
    	}
        
    	// As in getSlots, more than four ids returns false after the names and gold are already
    	// written.
    	if (clientsId.length > 4)
            return false;

        for(j = 0; j < clientsId.length;j++)
        {
        	int id = findPlayerIndex(clientsId[j]);
        	if (id != -1)
        	{
        		outputData[id].health	  = clientsId[j];
        		outputData[id].defense    = players[id].defense;
        		outputData[id].attack     = players[id].attack;
        		outputData[id].speed      = players[id].speed;
        		outputData[id].experience = players[id].experience;
        		outputData[id].level      = players[id].level;
        		outputData[id].inventory  = players[id].inventory;
        	}
        }
    	
    	return true;
    }

    /**
     * Matches health against the id and requires level 1, so computer players never match.
     */
    private int findPlayerIndex(int clientsId)
    {
        for (int j = 0; j < players.length; j++)
        {
        	if (players[j].health == clientsId && players[j].level == 1)
        		return j;
        }
        return -1;
    }
    
    public final int getPlayerCount()
    {
    	if(started == false)
    		return -1;
    	else
    		return players.length;
    }
//***********************************************************************
    private boolean loadMapData()
    {
    	// Reads the fixed map file through the reader created by loadMap; any parse or format
    	// error, including a version line other than 40, returns false without a report.
    	try 
    	{
            // Загружаем информацию о карте 
    		if (reader.open("/maps/TheLostTemple/TheLostTemple.txt") == false)
    	       	throw new Exception("Cant't open map file");
            if (Integer.parseInt(reader.readLine()) != 40)
            	throw new Exception("Version illegal of map format");
            mapName = reader.readLine();
            int ÑtotalLocations = Integer.parseInt(reader.readLine());
                 // Проверяем количество локаций
            if (ÑtotalLocations <= 0)
            	throw new Exception("Incorrect number of locations");
            	// For each location the file gives title, count, total, offsetX, offsetY and four
            	// anchors, then a building list, an items list and a lines list, each preceded by
            	// its count.
            	locations = new Vector();
	            startLocations = new Vector();
                locationOwners = new Vector();
				locationCounts = new Vector();
				locationFlags  = new Vector();

                for (int i = 0; i < ÑtotalLocations; i++)
				{
					// GameContext takes the player count, so players must be built before this
					// runs.
					GameContext subLocation = new GameContext(players.length); 
					
					subLocation.title = reader.readLine();
					subLocation.count = Integer.parseInt(reader.readLine());
					subLocation.total = Integer.parseInt(reader.readLine());
					subLocation.offsetX = Integer.parseInt(reader.readLine());
					subLocation.offsetY = Integer.parseInt(reader.readLine());
					subLocation.anchorA = Integer.parseInt(reader.readLine());
					subLocation.anchorB = Integer.parseInt(reader.readLine());
					subLocation.anchorC = Integer.parseInt(reader.readLine());
					subLocation.anchorD = Integer.parseInt(reader.readLine());
                    int totalBuildings = Integer.parseInt(reader.readLine());
                    for (int j = 0; j < totalBuildings; j++)
					{      
						// N_START adds a start position with x, y and this location's index.
						// N_MINERAL and N_GAS add a resource object with cost id 0 or 1 and owner
						// -1. Any other name aborts the load.
						String unitName = reader.readLine();
                        if(unitName.equals("N_START"))
						{
							StartPosition buildingPosition = new StartPosition();
                            buildingPosition.x = Integer.parseInt(reader.readLine());
                            buildingPosition.y = Integer.parseInt(reader.readLine());
                            buildingPosition.locationIndex = i;
							startLocations.addElement(buildingPosition);
                        }
						else
						{
							int costId;
                			if (unitName.equals("N_MINERAL"))
                	    		costId = 0;
                    		else if (unitName.equals("N_GAS"))
                    			costId = 1;
                    		else
                    			throw new Exception("Unknown building");
                			int amount = 0;
                		    int a = Integer.parseInt(reader.readLine());
                            int b = Integer.parseInt(reader.readLine());
							subLocation.tracker.addObject(a,b,-1,costId,-1,-1,-1);
						}
					}
                    totalBuildings = Integer.parseInt(reader.readLine());
					for (int j = 0; j < totalBuildings; j++)
					{
						int munch = Integer.parseInt(reader.readLine());
						Integer tempInt = new Integer(munch);
						subLocation.items.addElement(tempInt);
					}
                    totalBuildings = Integer.parseInt(reader.readLine());
					for (int j = 0; j < totalBuildings; j++)
					{
						Integer tempInt = new Integer(Integer.parseInt(reader.readLine()));
						subLocation.lines.addElement(tempInt);
					}
					// Each location gets three per-player arrays at the same index in
					// locationOwners, locationCounts and locationFlags, all zero or false at
					// first.
					locations.addElement(subLocation);
                    int[] gucci = new int[players.length];
                    locationOwners.addElement(gucci);
                    int[] prada = new int[players.length];
				    locationCounts.addElement(prada);
				    boolean[] ferre = new boolean[players.length];
				    locationFlags.addElement(ferre);
                }
               	// Each player needs its own start position, because every used position is removed
               	// below.
               	if (players.length > startLocations.size())
               		throw new Exception("Incorrect map. Not enough start location.");
                //Распихиваем начальную пехоту по местам
                for (int numberPlayers = 0; numberPlayers < players.length; numberPlayers++)
				{
	                // A random remaining start position is picked, and experience picks the unit
	                // cost id: 14 for 1, 27 for 2, 2 for 3. Experience 2 also gets three objects
	                // of cost id 39 in a row three cells below, at x, x+1 and x+2.
	                int i = server.gameClock.nextInt(startLocations.size());
                    StartPosition subPosition = (StartPosition)startLocations.elementAt(i);
					GameContext subLocation =
						(GameContext)(GameContext)locations.elementAt(subPosition.locationIndex);
					int costId = -1;
                    if (players[numberPlayers].experience == 1)
                        costId = 14;
                    else if (players[numberPlayers].experience == 2)
					{
                        costId = 27;
                        subLocation.tracker.addObject(subPosition.x + 0,subPosition.y + 3,numberPlayers,
                        	                  39,-1,-1,-1);
						subLocation.tracker.addObject(subPosition.x + 1,subPosition.y + 3,numberPlayers,
											  39,-1,-1,-1);
                        subLocation.tracker.addObject(subPosition.x + 2,subPosition.y + 3,numberPlayers,
                        	                  39,-1,-1,-1);
                    }
                    else if (players[numberPlayers].experience == 3)
                        costId = 2;
					// The owner passed is the player's index in players.
					subLocation.tracker.addObject(subPosition.x, subPosition.y, numberPlayers,
                        	              costId, -1, -1, -1);
					// The inventory cell whose building id equals the placed cost id is
					// incremented once, so each player starts with one of its main unit.
					for (int k = 0; k < players[numberPlayers].inventory.length;k++)
					{
						if(BuildingData.getBuildings(players[numberPlayers].experience)[k] == costId)
						{
							players[numberPlayers].inventory[k]++;
                            break;
						}
					}
    		    	// Removing the used position stops two players from sharing one.
    		    	startLocations.removeElementAt(i);
                }
                startLocations.removeAllElements();
                startLocations = null;
				
	            // Закрываем файл с картой
	            if (reader.close() == false)
	        		throw new Exception("Cant't close map file");
    	} 
    	catch (Throwable reportedError) 
    	{
    		return false;
    	}
		return true;
    }

    /**
     * Builds new GameContext objects, but items, lines and tracker are the same objects as the
     * stored ones. locations and players must already exist from loadMapData.
     */
    public final boolean copyLocations(Vector output)
    {
        if(output == null)
            return false;
        // output is cleared first, so it ends with exactly one entry per location.
        output.removeAllElements();
        for(int i = 0; i < locations.size(); i++)
        {
        	GameContext subLocation =
				new GameContext(players.length);
            GameContext temp = (GameContext)locations.elementAt(i);
            subLocation.count    = temp.count;
            subLocation.total  = temp.total;
            subLocation.offsetX  = temp.offsetX;
            subLocation.offsetY  = temp.offsetY;
            subLocation.anchorB  = temp.anchorB;
            subLocation.anchorA  = temp.anchorA;
            subLocation.anchorC  = temp.anchorC;
            subLocation.anchorD  = temp.anchorD;
            
            subLocation.items 	= temp.items;
            subLocation.lines 	= temp.lines;
            subLocation.tracker = temp.tracker;
            subLocation.data 	= temp.data;
            subLocation.title 	= temp.title;
            output.addElement(subLocation);
        }
        return true;
    }
}
