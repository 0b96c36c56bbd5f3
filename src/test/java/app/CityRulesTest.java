package app;

import static app.SinglePlayerTest.city;
import static app.SinglePlayerTest.openCity;
import static app.SinglePlayerTest.selectedBuilding;
import static app.SinglePlayerTest.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import unnamed.Building;
import unnamed.BuildingList;
import unnamed.BuildingSprites;
import unnamed.CityView;
import unnamed.PlayerInfo;

/** The city's rules: placement, requirements, costs and refunds, add-ons, morphs and larvae. */
public class CityRulesTest {

	@After
	public void tearDown() throws Exception {
		Emulator.stop();
	}

	private static CityView city;

	private static boolean canPlace(int type, int x, int y) throws Exception {
		city.pendingBuilding.setType(type);
		city.pendingBuilding.x = x;
		city.pendingBuilding.y = y;
		Method m = CityView.class.getDeclaredMethod("canPlaceAt", int.class, int.class);
		m.setAccessible(true);
		return ((Boolean) m.invoke(city, x, y)).booleanValue();
	}

	@Test
	public void placementByPowerFieldCreepAndFreeCells() throws Exception {
		Emulator.start(true);
		MainCanvas canvas = Emulator.canvas();
		canvas.gameState.players = new PlayerInfo[] { new PlayerInfo(), new PlayerInfo() };
		city = new CityView(canvas);
		city.buildingList = new BuildingList();
		city.pendingBuilding = new Building();
		BuildingList field = city.buildingList;

		// a gateway needs a finished pylon of the player's own: nexus and pylon need none
		assertFalse(canPlace(5, 9, 7));
		assertTrue(canPlace(3, 9, 7));
		assertTrue(canPlace(2, 9, 7));
		field.addBuilding(8, 6, 1, 3, -1, -1, -1);
		field.addBuilding(2, 6, 0, 3, 1, 0, 0);
		assertFalse(canPlace(5, 9, 7));
		assertFalse(canPlace(5, 4, 8));
		field.addBuilding(8, 2, 0, 3, -1, -1, -1);
		assertTrue(canPlace(5, 9, 4));
		assertFalse(canPlace(5, 9, 10));
		// ... and free cells on the field
		assertFalse(canPlace(5, 8, 3));
		assertFalse(canPlace(3, 16, 3));

		// creep: pool only on it (the hatchery itself anywhere), a depot never
		field.buildings.removeAllElements();
		assertFalse(canPlace(28, 6, 9));
		assertTrue(canPlace(27, 6, 9));
		assertTrue(canPlace(15, 6, 9));
		field.addBuilding(5, 5, 0, 27, -1, -1, -1);
		assertTrue(canPlace(28, 9, 6));
		assertFalse(canPlace(28, 15, 13));
		assertFalse(canPlace(15, 9, 6));
		assertTrue(canPlace(15, 15, 13));
		// the hatchery's larva row is taken too
		assertFalse(canPlace(28, 5, 8));

		// refineries only on a geyser
		field.addBuilding(10, 11, -1, 1, -1, -1, -1);
		assertTrue(canPlace(16, 10, 11));
		assertFalse(canPlace(16, 11, 11));
	}

	@Test
	public void terranAddOnNeedsAcademyAndIsBuiltOnce() throws Exception {
		startGame(1);
		MainCanvas canvas = Emulator.canvas();
		openCity();
		Emulator.key(Emulator.LEFT);
		Building cc = selectedBuilding();
		assertEquals(14, cc.type);
		Emulator.digit(5);
		assertEquals(-1, cc.actionId);
		canvas.gameState.adjustCount(0, 18, 1);
		Emulator.digit(5);
		assertEquals(9, cc.actionId);
		assertEquals(4950, canvas.gameState.currentPlayer().minerals);
		assertEquals(1450, canvas.gameState.currentPlayer().gas);
		assertEquals(4, city().buildingList.buildings.size());
		// cancelled: the add-on goes, the cost comes back
		Emulator.digit(9);
		assertEquals(3, city().buildingList.buildings.size());
		assertEquals(1500, canvas.gameState.currentPlayer().gas);

		Emulator.digit(5);
		for (int i = 0; i < 3; i++)
			Emulator.digit(3);
		Building comsat = (Building) city().buildingList.buildings.elementAt(3);
		assertEquals(23, comsat.type);
		assertEquals(cc.x + 4, comsat.x);
		assertEquals(3, comsat.buildProgress);
		assertEquals(-1, cc.actionId);
		assertEquals(2, cc.counter);
		assertEquals(1, canvas.gameState.getCount(0, 23));
		Emulator.digit(5);
		assertEquals(-1, cc.actionId);
		assertEquals(1450, canvas.gameState.currentPlayer().gas);
	}

	@Test
	public void zergMorphNeedsPoolAndLarvaTurnsIntoAUnit() throws Exception {
		startGame(2);
		MainCanvas canvas = Emulator.canvas();
		openCity();
		Emulator.key(Emulator.LEFT);
		assertEquals(27, selectedBuilding().type);
		Emulator.digit(5);
		assertEquals(-1, selectedBuilding().actionId);
		canvas.gameState.adjustCount(0, 28, 1);
		Emulator.digit(5);
		assertEquals(56, selectedBuilding().actionId);
		assertEquals(4850, canvas.gameState.currentPlayer().minerals);
		assertEquals(1400, canvas.gameState.currentPlayer().gas);
		Emulator.digit(9);
		assertEquals(-1, selectedBuilding().actionId);
		assertEquals(5000, canvas.gameState.currentPlayer().minerals);
		Emulator.digit(5);
		for (int i = 0; i < 5; i++)
			Emulator.digit(3);
		// the hatchery is a lair now, and still selected
		assertEquals(35, selectedBuilding().type);
		assertEquals(1, canvas.gameState.getCount(0, 35));

		// a larva whose sprite is not loaded yet draws nothing
		assertFalse(new BuildingSprites().drawState(39, Image.createImage(1, 1).getGraphics(), 0, 0));
		// a larva below it trains a drone and is used up
		Emulator.key(Emulator.DOWN);
		assertEquals(39, selectedBuilding().type);
		int objects = city().buildingList.buildings.size();
		Emulator.digit(4);
		Emulator.digit(3);
		Emulator.digit(3);
		assertEquals(objects - 1, city().buildingList.buildings.size());
		assertEquals(1, city().forces.countSprites(0));
		assertEquals(21, city().forces.sprites[0][0].stageId);
		// four steps after the lair's last larva a new one fills the free place
		Emulator.digit(3);
		assertEquals(objects - 1, city().buildingList.buildings.size());
		Emulator.digit(3);
		assertEquals(objects, city().buildingList.buildings.size());
		Building larva = (Building) city().buildingList.buildings.lastElement();
		assertEquals(39, larva.type);
		assertEquals(5, larva.y);
	}
}
