/*
 * Runs the single-player game in the emulator by pressing keys, then checks screen fields, HUD
 * messages and drawn pixels. The helpers build on each other: openCreate walks from the main menu
 * to the create form, openLobby confirms the form, and startGame fills both lobby slots, starts
 * the game and selects the human's location, so each test enters at the depth it needs. canvas is
 * static and is reassigned by the entry helpers, or by tests that call Emulator.start themselves.
 * where passes its building out through the static found.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import java.util.Vector;

import unnamed.Building;
import unnamed.BuildingData;
import unnamed.ChatEntry;
import unnamed.CityView;
import unnamed.GameCreateMenu;
import unnamed.InventoryPanel;
import unnamed.LayerManager;
import unnamed.MapLocation;
import unnamed.MapScreen;
import unnamed.MenuItem;
import unnamed.PlayerInfo;
import unnamed.RoomSettings;
import unnamed.Route;
import unnamed.Setting;
import unnamed.Stage;

/** The single-player jobs, by keys from the main menu: create form, lobby, map, city, forces. */
public class SinglePlayerTest {

	/**
	 * Every lambda given to waitFor reads this field, so it must be assigned before the first wait
	 * in a test.
	 */
	private static MainCanvas canvas;

	@After
	public void tearDown() throws Exception {
		// Stops the emulator after every test, pass or fail, so no run is left over for the next
		// test.
		Emulator.stop();
	}

	static void waitFor(String what, BooleanSupplier done) throws Exception {
		// Polls done for up to 5000 ms. On timeout the assertion message names what never
		// appeared, such as "lobby".
		assertTrue(what, Emulator.waitUntil(done, 5000));
	}

	/** True when the HUD shows the message. */
	static boolean hud(String text) {
		// A message counts only if its whole text matches exactly; a longer line that contains the
		// text is not a match.
		for (int i = 0; i < canvas.hud.messages.size(); i++)
			if (text.equals(((ChatEntry) canvas.hud.messages.elementAt(i)).text))
				return true;
		return false;
	}

	/** Main menu › Singleplayer › Create: the create-game form. */
	static void openCreate() throws Exception {
		canvas = Emulator.openMenu();
		// The first digit 1 picks Singleplayer. The twelve frames and waitMenu let the submenu
		// come up before the second digit 1 picks Create.
		Emulator.digit(1);
		Emulator.frames(12);
		Emulator.waitMenu();
		Emulator.digit(1);
		// Screen state 6 arrives before the form can take keys; its own state must also reach 2,
		// so both waits are needed.
		assertTrue(Emulator.waitState(6, 3000));
		waitFor("form", () -> canvas.raceSelectScreen.state == 2);
	}

	/** Ok on the form: the lobby with its slots. */
	static void openLobby() throws Exception {
		openCreate();
		Emulator.key(Emulator.KEY_POUND);
		assertTrue(Emulator.waitState(7, 3000));
		// slots is filled only after the lobby has been set up. The null check keeps the lambda
		// from failing while it polls.
		waitFor("lobby", () -> canvas.lobbyScreen.slots != null && canvas.lobbyScreen.state == 2);
	}

	/** Picks row `row` of the popup of the focused cell. */
	static void pick(int row) throws Exception {
		// FIRE on the focused cell opens its popup (lobby state 3). Each DOWN moves one row, and
		// the second FIRE picks the row.
		Emulator.key(Emulator.FIRE);
		assertEquals(3, canvas.lobbyScreen.state);
		for (int i = 0; i < row; i++)
			Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
	}

	/** Sets the human's race and a computer in slot 1, starts and waits for the map. */
	static void startGame(int race) throws Exception {
		openLobby();
		// RIGHT moves focus to the race column of slot 0, so pick(race) sets the human's race.
		Emulator.key(Emulator.RIGHT);
		pick(race);
		waitFor("race", () -> canvas.lobbyScreen.slots[0].race == race);
		// LEFT returns to the slot column and DOWN moves to slot 1. Row 2 of that popup makes the
		// slot a computer, type 5.
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.DOWN);
		pick(2);
		waitFor("computer", () -> canvas.lobbyScreen.slots[1].type == 5);
		Emulator.key(Emulator.KEY_POUND);
		// Screen state 4 is the map; the map itself can take keys once its state is 2.
		assertTrue(Emulator.waitState(4, 3000));
		waitFor("map", () -> canvas.mapScreen.state == 2);
		// the human's start location is dealt at random: select it
		if (own() != canvas.mapScreen.selected)
			Emulator.key(canvas.mapScreen.selected == 0 ? Emulator.RIGHT : Emulator.LEFT);
		assertEquals(own(), canvas.mapScreen.selected);
	}

	static MapLocation location(int i) {
		return (MapLocation) canvas.mapScreen.locations.elementAt(i);
	}

	static Building found;

	/** The location with a building of the owner and type (-1: any), kept in found; else -1. */
	static int where(Vector locations, int owner, int type) {
		// Locations and their buildings are scanned in order, so the first match wins. When
		// nothing matches, found is left on the last building checked, so it is read only after a
		// non-negative result.
		for (int i = 0; i < locations.size(); i++) {
			Vector v = ((MapLocation) locations.elementAt(i)).scene.buildings;
			for (int j = 0; j < v.size(); j++) {
				found = (Building) v.elementAt(j);
				if (found.owner == owner && (type == -1 || found.type == type))
					return i;
			}
		}
		return -1;
	}

	static int own() {
		// Owner 0 is slot 0, the human in startGame. Type -1 accepts any building, so the first
		// location holding any of the human's buildings counts as its start.
		return where(canvas.mapScreen.locations, 0, -1);
	}

	static void openCity() throws Exception {
		// Digit 1 opens the selected location's city. Both the map's state 3 and the view's state
		// 2 must be reached before the view takes keys.
		Emulator.digit(1);
		waitFor("city", () -> canvas.mapScreen.state == 3 && canvas.mapScreen.cityView.viewState == 2);
	}

	static CityView city() {
		return canvas.mapScreen.cityView;
	}

	static Building selectedBuilding() {
		// selectedIndex indexes the buildings of the city's list, so this is the building under
		// the cursor.
		return (Building) city().buildingList.buildings.elementAt(city().selectedIndex);
	}

	@Test
	public void createFormOkOpensTheLobbyStarReturns() throws Exception {
		openCreate();
		// The first map in the list is preselected (chosenIndex 0), and the lobby later loads it.
		assertEquals("The Lost Temple", canvas.raceSelectScreen.mapNames.elementAt(0));
		assertEquals(0, canvas.raceSelectScreen.chosenIndex);
		// Star leaves the form for the main menu (screen state 1). The steps after that repeat
		// openCreate by hand from the menu.
		Emulator.key(Emulator.KEY_STAR);
		assertTrue(Emulator.waitState(1, 3000));
		Emulator.waitMenu();
		assertEquals("Singleplayer", ((MenuItem) canvas.mainMenu.items.elementAt(0)).label);

		Emulator.digit(1);
		Emulator.frames(12);
		Emulator.waitMenu();
		Emulator.digit(1);
		assertTrue(Emulator.waitState(6, 3000));
		waitFor("form", () -> canvas.raceSelectScreen.state == 2);
		Emulator.key(Emulator.KEY_POUND);
		assertTrue(Emulator.waitState(7, 3000));
		// Only slots is awaited here, because the test reads the defaults without pressing any
		// lobby key.
		waitFor("lobby", () -> canvas.lobbyScreen.slots != null);
		assertEquals("Let's rock!", canvas.serverWorker.roomName);
		assertEquals("The Lost Temple", canvas.gameState.map.name);
		assertEquals(2, canvas.lobbyScreen.slots.length);
		assertEquals("PlayerName", canvas.lobbyScreen.slots[0].description);
		// By default slot 0 holds the player's name and slot 1 has type 1, which setup later
		// counts as no player.
		assertEquals(1, canvas.lobbyScreen.slots[1].type);
	}

	@Test
	public void lobbySlotsColumnsPopupsStartAndLeave() throws Exception {
		openLobby();
		// the human's own slot type is locked; the open slot's popup lists the slot states
		Emulator.key(Emulator.FIRE);
		// FIRE on the human's own slot type opens no popup, so the state stays 2 instead of
		// becoming 3.
		assertEquals(2, canvas.lobbyScreen.state);
		Emulator.key(Emulator.DOWN);
		assertEquals(1, canvas.lobbyScreen.selectedSlot);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.RIGHT);
		assertEquals(1, canvas.lobbyScreen.focusColumn);
		// Row 3 of the race popup gives race 3.
		pick(3);
		waitFor("protoss", () -> canvas.lobbyScreen.slots[0].race == 3);
		Emulator.key(Emulator.LEFT);
		assertEquals(0, canvas.lobbyScreen.focusColumn);

		// one filled slot: # is refused
		Emulator.key(Emulator.KEY_POUND);
		// Five frames give a refused start time to show. The screen stays at 7 and no players
		// array is made.
		Emulator.frames(5);
		assertEquals(7, canvas.screenState);
		assertNull(canvas.gameState.players);

		Emulator.key(Emulator.DOWN);
		// Row 0 closes slot 1 (type 0). Row 6 gives type 9 and row 2 gives type 5, so rows 2..6
		// map to computer types 5..9, as row + 3.
		pick(0);
		waitFor("closed", () -> canvas.lobbyScreen.slots[1].type == 0);
		pick(6);
		waitFor("computer", () -> canvas.lobbyScreen.slots[1].type == 9);
		// the computer's race cell
		Emulator.key(Emulator.RIGHT);
		pick(2);
		waitFor("zerg", () -> canvas.lobbyScreen.slots[1].race == 2);

		// Star leaves the lobby for the form: the lobby is dropped (null), and the form comes back
		// to state 2 after a few frames.
		Emulator.key(Emulator.KEY_STAR);
		assertTrue(Emulator.waitState(6, 3000));
		assertNull(canvas.lobbyScreen);
		Emulator.frames(3);
		assertEquals(2, canvas.raceSelectScreen.state);
	}

	@Test
	public void mapShowsSeenLocationsAndOpensScreens() throws Exception {
		startGame(1);
		MapScreen map = canvas.mapScreen;
		// With two locations, 1 - own is the other one: own 0 gives 1, own 1 gives 0.
		int own = own(), other = 1 - own;
		Emulator.frames(2);
		// loc icons are grey, the map picture green: only the own location is seen
		assertEquals(0xA0A0A0, Emulator.pixel(location(own).iconX + 27, 94));
		assertEquals(0x2E5A2E, Emulator.pixel(location(other).iconX + 27, 94));

		Emulator.key(own == 0 ? Emulator.RIGHT : Emulator.LEFT);
		assertEquals(other, map.selected);
		// Nothing lies above the other location, so UP leaves the selection where it was.
		Emulator.key(Emulator.UP);
		assertEquals(other, map.selected);
		Emulator.key(own == 0 ? Emulator.LEFT : Emulator.RIGHT);

		// Digit 3 at the own location finds no other player's forces and only reports that on the
		// HUD.
		Emulator.digit(3);
		assertTrue(hud("No other forces in there"));
		// Digit 0 opens the map's key help, and FIRE closes it.
		Emulator.digit(0);
		assertEquals("Keys in Map", canvas.messageBox.title);
		Emulator.key(Emulator.FIRE);
		// Digit 2 opens the forces screen (map state 4) on player 0's units. Star returns to state
		// 2.
		Emulator.digit(2);
		assertEquals(4, map.state);
		assertEquals(0, map.commandMenu.playerIndex);
		Emulator.key(Emulator.KEY_STAR);
		assertEquals(2, map.state);
		// FIRE opens the city like digit 1 does. Its building list equals the location's scene.
		Emulator.key(Emulator.FIRE);
		waitFor("city", () -> map.state == 3 && city().viewState == 2);
		assertEquals(location(own).scene, city().buildingList);
		Emulator.key(Emulator.KEY_STAR);
		assertEquals(2, map.state);
		// A second star, from the map itself, leaves the game for the main menu.
		Emulator.key(Emulator.KEY_STAR);
		assertTrue(Emulator.waitState(1, 3000));
	}

	@Test
	public void mapMovesGroupsStopsAndEndsTurn() throws Exception {
		startGame(1);
		MapScreen map = canvas.mapScreen;
		int own = own(), other = 1 - own;
		// Digit 7 (move) with nothing selected is refused, and the map stays in subState 0.
		Emulator.digit(7);
		assertTrue(hud("Can't move. Select units first."));
		assertEquals(0, map.subState);

		// an SCV from the command centre, put into group 1 on the forces screen
		openCity();
		// LEFT selects the command centre. Digit 4 trains an SCV and two presses of 3 finish it.
		// In the forces screen (digit 2), digit 1 selects the unit and digit 4 puts it into group
		// 1.
		Emulator.key(Emulator.LEFT);
		Emulator.digit(4);
		Emulator.digit(3);
		Emulator.digit(3);
		Emulator.key(Emulator.KEY_STAR);
		Emulator.digit(2);
		Emulator.digit(1);
		Emulator.digit(4);
		Emulator.key(Emulator.KEY_STAR);
		LayerManager lm = location(own).forces;
		assertEquals(1, lm.layers[0].groups[0].size());
		// 4: all, selection, group 1, all
		assertEquals(-2, lm.layers[0].mode);
		Emulator.digit(4);
		assertEquals(-1, lm.layers[0].mode);
		Emulator.digit(4);
		assertEquals(0, lm.layers[0].mode);

		Emulator.digit(7);
		// subState 1 waits for a target. FIRE on the start location is refused with a HUD message.
		assertEquals(1, map.subState);
		Emulator.key(Emulator.FIRE);
		assertTrue(hud("Move to another location."));
		Emulator.key(own == 0 ? Emulator.RIGHT : Emulator.LEFT);
		Emulator.key(Emulator.FIRE);
		// After the move the map returns to subState 0 and the selection goes back to the start
		// location.
		assertEquals(0, map.subState);
		assertEquals(own, map.selected);
		// Group mode 0 was active, so the move sets group 1's target, and one route from own to
		// other is stored.
		assertEquals(other, lm.layers[0].groupTargets[0]);
		assertEquals(1, map.routes[0].size());
		assertArrayEquals(new int[] { own, other }, ((Route) map.routes[0].elementAt(0)).data);
		// the route is drawn between the two centres (y 88) in group 1's colour, under the HUD
		// lines: clear them
		canvas.hud.messages.removeAllElements();
		Emulator.frames(2);
		// (offset 3 px down for group 1)
		assertEquals(InventoryPanel.groupColors[0], Emulator.pixel(88, 91));
		// From group 1, digit 4 wraps back to all (-2).
		Emulator.digit(4);
		assertEquals(-2, lm.layers[0].mode);

		// Digit 8 stops group 1: its target becomes -1 and its route is removed.
		Emulator.digit(8);
		assertEquals(-1, lm.layers[0].groupTargets[0]);
		assertEquals(0, map.routes[0].size());

		// # ends the turn: player 1 becomes current and the HUD reports it.
		Emulator.key(Emulator.KEY_POUND);
		assertEquals(1, canvas.gameState.currentPlayer);
		assertTrue(hud("Active user changed."));
	}

	@Test
	public void cityBuildsStepsTrainsAndCancels() throws Exception {
		startGame(1);
		openCity();
		Emulator.key(Emulator.LEFT);
		// LEFT lands on the command centre, type 14.
		assertEquals(14, selectedBuilding().type);
		Emulator.digit(0);
		assertEquals("Keys in Location", canvas.messageBox.title);
		Emulator.key(Emulator.FIRE);

		// build menu: the academy (row 5) needs barracks, so its digit does nothing
		Emulator.digit(1);
		assertEquals(2, city().subState);
		Emulator.digit(5);
		assertEquals(2, city().subState);
		// With 99 minerals the depot (digit 0) is refused; placing it later takes 5000 down to
		// 4900, so it costs 100.
		canvas.gameState.currentPlayer().minerals = 99;
		Emulator.digit(0);
		assertTrue(hud("Not enough minerals."));
		canvas.gameState.currentPlayer().minerals = 5000;
		// the factory, open once barracks are counted, costs gas
		canvas.gameState.adjustCount(0, 17, 1);
		canvas.gameState.currentPlayer().gas = 99;
		Emulator.digit(6);
		assertTrue(hud("Not enough gas."));
		assertEquals(2, city().subState);
		canvas.gameState.currentPlayer().gas = 1500;
		// the supply depot at 8,7 would cover the geyser: refused; one cell left it fits
		Emulator.digit(0);
		// subState 3 is placement, holding the pending building until FIRE places it on a free
		// cell.
		assertEquals(3, city().subState);
		assertEquals(15, city().pendingBuilding.type);
		Emulator.key(Emulator.FIRE);
		assertEquals(3, city().subState);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.FIRE);
		// The depot is charged when it is placed, and it sits at x 7, one cell left of 8.
		assertEquals(0, city().subState);
		Building depot = selectedBuilding();
		assertEquals(15, depot.type);
		assertEquals(7, depot.x);
		assertEquals(4900, canvas.gameState.currentPlayer().minerals);

		// 9 on a building under construction removes it with a refund
		Emulator.digit(9);
		assertEquals(5000, canvas.gameState.currentPlayer().minerals);
		// The depot is removed, and the list is back to three buildings.
		assertEquals(3, city().buildingList.buildings.size());

		// an SCV: paid, two steps, then in the location's forces; 9 refunds a running one
		assertEquals(14, selectedBuilding().type);
		// Digit 4 starts the SCV: actionId 0, and 50 minerals are paid (5000 to 4950). Digit 9
		// cancels it and refunds the 50.
		Emulator.digit(4);
		assertEquals(0, selectedBuilding().actionId);
		assertEquals(4950, canvas.gameState.currentPlayer().minerals);
		Emulator.digit(9);
		assertEquals(-1, selectedBuilding().actionId);
		assertEquals(5000, canvas.gameState.currentPlayer().minerals);
		// Each digit 3 advances the running action one step. The unit appears in the forces only
		// after the second step, and the building becomes idle (-1) again.
		Emulator.digit(4);
		Emulator.digit(3);
		assertEquals(0, city().forces.countSprites(0));
		Emulator.digit(3);
		assertEquals(1, city().forces.countSprites(0));
		assertEquals(-1, selectedBuilding().actionId);
		// the comsat add-on needs an academy; an SCV needs 50 minerals
		Emulator.digit(5);
		assertEquals(-1, selectedBuilding().actionId);
		// The HUD is cleared so that the check below sees only this refusal. 49 minerals is one
		// short of an SCV's 50.
		canvas.hud.messages.removeAllElements();
		canvas.gameState.currentPlayer().minerals = 49;
		Emulator.digit(4);
		assertEquals(-1, selectedBuilding().actionId);
		assertTrue(hud("Not enough minerals."));

		// # ends the turn from inside the city and returns to the map (state 2).
		Emulator.key(Emulator.KEY_POUND);
		assertEquals(2, canvas.mapScreen.state);
		assertEquals(1, canvas.gameState.currentPlayer);
		assertTrue(hud("Active user changed."));
	}

	@Test
	public void forcesSelectGroupAndUngroup() throws Exception {
		startGame(1);
		LayerManager lm = location(own()).forces;
		for (int i = 0; i < 10; i++) {
			Stage unit = new Stage();
			unit.setStage(10, true);
			// i / 9 puts units 0..8 in layer 0 and unit 9 in layer 1: nine units for player 0 and
			// one for player 1.
			lm.addSprite(i / 9, unit);
		}
		Emulator.digit(2);
		assertEquals(4, canvas.mapScreen.state);
		InventoryPanel forces = canvas.mapScreen.commandMenu;
		// each unit its own group: eight groups, the ninth is refused
		for (int i = 0; i < 9; i++) {
			// Per unit: 3 clears the selection, 1 selects the unit under the cursor and 4 makes a
			// group of it. Groups 1..8 take the first eight units.
			Emulator.digit(3);
			Emulator.digit(1);
			Emulator.digit(4);
			if (i < 8)
				assertEquals(1, lm.layers[0].groups[i].size());
			Emulator.key(Emulator.DOWN);
			if (i % 4 == 3)
				Emulator.key(Emulator.RIGHT);
		}
		assertTrue(hud("Max 8 groups per location."));
		// The ninth grouping is refused, so one unit stays ungrouped.
		assertEquals(1, lm.layers[0].extraUnits.size());

		Emulator.digit(3);
		assertEquals(0, lm.layers[0].selectedUnits.size());
		// UP and two LEFTs bring the cursor back to position 0.
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.LEFT);
		assertEquals(0, forces.cursorPos);
		// Digit 6 selects one unit and 1 adds the next one (2 selected); 2 removes one again.
		Emulator.digit(6);
		assertEquals(1, lm.layers[0].selectedUnits.size());
		Emulator.key(Emulator.DOWN);
		Emulator.digit(1);
		assertEquals(2, lm.layers[0].selectedUnits.size());
		Emulator.digit(2);
		assertEquals(1, lm.layers[0].selectedUnits.size());
		Emulator.digit(1);
		// Digit 5 ungroups the selection, emptying groups 1 and 2. The ungrouped units grow from 1
		// to 3.
		Emulator.digit(5);
		assertEquals(0, lm.layers[0].groups[0].size());
		assertEquals(0, lm.layers[0].groups[1].size());
		assertEquals(3, lm.layers[0].extraUnits.size());

		// 9: the other player's units here, which can't be selected
		Emulator.digit(9);
		assertEquals(1, forces.playerIndex);
		// Digit 1 on the other player's units selects none of them.
		Emulator.digit(1);
		assertEquals(0, lm.layers[1].selectedUnits.size());
		Emulator.digit(9);
		assertEquals(0, forces.playerIndex);
		Emulator.key(Emulator.KEY_STAR);
		assertEquals(2, canvas.mapScreen.state);
		// # ends the turn from inside the forces screen as well, returning to the map with player
		// 1 current.
		Emulator.digit(2);
		Emulator.key(Emulator.KEY_POUND);
		assertEquals(2, canvas.mapScreen.state);
		assertEquals(1, canvas.gameState.currentPlayer);
	}

	/** Slots as the lobby holds them: slot type (2 human, 5..9 computer) and race cell. */
	static boolean setup(int[] types, int[] races) {
		// A new lobby is made on each call, so the slots of an earlier call are never carried
		// over.
		canvas.lobbyScreen = new GameCreateMenu(canvas);
		canvas.lobbyScreen.slots = new Setting[types.length];
		for (int i = 0; i < types.length; i++) {
			canvas.lobbyScreen.slots[i] = new Setting();
			canvas.lobbyScreen.slots[i].type = types[i];
			canvas.lobbyScreen.slots[i].race = races[i];
		}
		// The result is setupPlayers' verdict on these slots against the loaded map.
		return canvas.mapLoader.setupPlayers();
	}

	@Test
	public void startBuildingsAndResourcesPerRace() throws Exception {
		// The emulator starts without going through the menus. The map is loaded directly, so
		// setup can run at once.
		Emulator.start(true);
		canvas = Emulator.canvas();
		canvas.gameState.loadMap("The Lost Temple");
		assertTrue(setup(new int[] { 2, 5 }, new int[] { 1, 2 }));
		PlayerInfo p = canvas.gameState.players[1];
		assertEquals("n00b", p.name);
		// The computer in slot 1 gets the starting 5000 minerals, 1500 gas and supply 4.
		assertEquals(5000, p.minerals);
		assertEquals(1500, p.gas);
		assertEquals(4, p.supply);
		Vector locations = canvas.mapLoader.locations;
		assertTrue(where(locations, 0, 14) >= 0);
		assertEquals(1, canvas.gameState.getCount(0, 14));
		// the hatchery, finished, with three larvae in the row below it
		int at = where(locations, 1, 27);
		Building hatchery = found;
		assertEquals(1, canvas.gameState.getCount(1, 27));
		// Progress equal to the full build time marks the hatchery as already finished.
		assertEquals(BuildingData.buildTime[27], hatchery.buildProgress);
		Vector v = ((MapLocation) locations.elementAt(at)).scene.buildings;
		for (int i = 0; i < 3; i++) {
			// The larvae are the three buildings at size-4..size-2, with one more building after
			// them. They sit at hatchery.x + i, three rows below it.
			Building larva = (Building) v.elementAt(v.size() - 4 + i);
			assertEquals(39, larva.type);
			assertEquals(1, larva.owner);
			assertEquals(hatchery.x + i, larva.x);
			assertEquals(hatchery.y + 3, larva.y);
		}

		// Slot 1's race cell 0 is resolved to one of races 1..3 during setup.
		assertTrue(setup(new int[] { 7, 2 }, new int[] { 3, 0 }));
		assertTrue(where(canvas.mapLoader.locations, 0, 2) >= 0);
		assertEquals(1, canvas.gameState.getCount(0, 2));
		int race = canvas.gameState.players[1].race;
		assertTrue(race >= 1 && race <= 3);
		// too few or more players than the map has start places
		assertFalse(setup(new int[] { 2, 1 }, new int[] { 1, 1 }));
		assertFalse(setup(new int[] { 2, 5, 6 }, new int[] { 1, 1, 1 }));
	}

	@Test
	public void routesTakeTheFewestLocationsAndSightComesFromForces() throws Exception {
		Emulator.start(true);
		canvas = Emulator.canvas();
		// A bare MapScreen is filled by hand: one location, own count, garrison count and
		// visibility entry per index, for two players.
		canvas.gameState.players = new PlayerInfo[] { new PlayerInfo(), new PlayerInfo() };
		MapScreen map = new MapScreen(canvas);
		map.locations = new Vector();
		map.ownCounts = new Vector();
		map.garrisonCounts = new Vector();
		map.visibleFlags = new Vector();
		// a ring 0-1-2-3-4-0 and a lone 5
		int[][] links = { { 1, 4 }, { 0, 2 }, { 1, 3 }, { 2, 4 }, { 3, 0 }, {} };
		for (int i = 0; i < links.length; i++) {
			MapLocation l = new MapLocation(2);
			for (int j = 0; j < links[i].length; j++)
				l.entries.addElement(new Integer(links[i][j]));
			map.locations.addElement(l);
			map.ownCounts.addElement(new int[2]);
			map.garrisonCounts.addElement(new int[2]);
			map.visibleFlags.addElement(new boolean[2]);
		}
		LayerManager lm = ((MapLocation) map.locations.elementAt(0)).forces;
		for (int i = 0; i < 4; i++)
			lm.addSprite(0, new Stage());
		// two units to 3 (one route), one to 5 (none), group 1 to 2
		lm.layers[0].extraTargets.setElementAt(new Integer(3), 0);
		lm.layers[0].extraTargets.setElementAt(new Integer(3), 1);
		lm.layers[0].extraTargets.setElementAt(new Integer(5), 2);
		// Unit 3 is the one moved into group 1, with target 2. Units 0..2 stay ungrouped with
		// their own targets.
		lm.layers[0].groups[0].addElement(lm.layers[0].extraUnits.elementAt(3));
		lm.layers[0].groupTargets[0] = 2;
		((MapLocation) map.locations.elementAt(0)).inSight.addElement(new Integer(1));
		((MapLocation) map.locations.elementAt(3)).scene.addBuilding(0, 0, 0, 15, -1, -1, -1);
		((MapLocation) map.locations.elementAt(3)).inSight.addElement(new Integer(4));
		// rebuild recomputes routes and sight from forces, targets and buildings.
		map.rebuild();

		// 0-1-2 is two steps against three for 0-4-3-2, and 0-4-3 is two against three for
		// 0-1-2-3. The two units bound for 3 share one route, the target 5 has no route, and the
		// group's route comes first.
		assertEquals(2, map.routes[0].size());
		assertEquals(0, map.routes[1].size());
		assertArrayEquals(new int[] { 0, 1, 2 }, ((Route) map.routes[0].elementAt(0)).data);
		assertArrayEquals(new int[] { 0, 4, 3 }, ((Route) map.routes[0].elementAt(1)).data);
		assertEquals(-1, ((Route) map.routes[0].elementAt(1)).size);
		// sight: own buildings and forces, and what forces see; buildings give no sight beyond
		boolean[] seen = { true, true, false, true, false, false };
		for (int i = 0; i < 6; i++) {
			assertEquals(seen[i], ((boolean[]) map.visibleFlags.elementAt(i))[0]);
			assertFalse(((boolean[]) map.visibleFlags.elementAt(i))[1]);
		}
	}

	@Test
	public void mapFileErrors() throws Exception {
		openCreate();
		// A room on a map name that has no map shows a popup, and the form stays (screen 6).
		canvas.serverWorker.createRoom("No map", new RoomSettings("x", "", 1, 2));
		waitFor("popup", () -> canvas.messageBox.visible);
		assertEquals("Loading map failed", canvas.messageBox.title);
		assertEquals("No such map", canvas.messageBox.message);
		assertEquals(6, canvas.screenState);
		Emulator.key(Emulator.FIRE);

		Emulator.key(Emulator.KEY_POUND);
		assertTrue(Emulator.waitState(7, 3000));
		waitFor("lobby", () -> canvas.lobbyScreen.slots != null && canvas.lobbyScreen.state == 2);
		Emulator.key(Emulator.DOWN);
		pick(2);
		waitFor("computer", () -> canvas.lobbyScreen.slots[1].type == 5);
		// Pointing the map at /badmap/ makes the setup on # fail, while the screen stays in the
		// lobby (7).
		String folder = canvas.gameState.map.basePath;
		canvas.gameState.map.basePath = "/badmap/";
		Emulator.key(Emulator.KEY_POUND);
		waitFor("popup", () -> canvas.messageBox.visible);
		assertEquals("Wrong players setup", canvas.messageBox.message);
		assertEquals(7, canvas.screenState);
		Emulator.key(Emulator.FIRE);
		// the lobby stays usable: with the map's own folder the game starts
		canvas.gameState.map.basePath = folder;
		Emulator.key(Emulator.KEY_POUND);
		assertTrue(Emulator.waitState(4, 3000));
	}
}
