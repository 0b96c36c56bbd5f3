package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Battle;
import unnamed.BattleEvent;
import unnamed.BattleSimulator;
import unnamed.Battlefield;
import unnamed.ChatEntry;
import unnamed.GridPoint;
import unnamed.Shot;
import unnamed.SlotGrid;
import unnamed.Stage;

public class BattleTest {

	private static MainCanvas canvas;
	private static Battle battle;

	/** Main menu › Singleplayer › Battle, then waits until the armies are loaded and orders begin. */
	private static void openBattle() throws Exception {
		canvas = Emulator.openMenu();
		Emulator.digit(1);
		Emulator.frames(12);
		Emulator.waitMenu();
		Emulator.digit(2);
		assertTrue(Emulator.waitState(2, 3000));
		battle = canvas.battle;
		assertTrue(waitBattle(1, 5000));
	}

	private static boolean waitBattle(int state, long millis) throws InterruptedException {
		Emulator.waitUntil(() -> battle.state == state, millis);
		Emulator.frames(2);
		return battle.state == state;
	}

	/** Runs code on the thread that paints the game, between two frames. */
	private static void between(final Runnable r) throws Exception {
		final Throwable[] failed = new Throwable[1];
		Display.getDisplay(Emulator.midlet).callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable e) {
					failed[0] = e;
				}
			}
		});
		Emulator.sync();
		if (failed[0] != null)
			throw new AssertionError(failed[0]);
	}

	/**
	 * Replaces the random armies with our own, as the loading state builds them: pairs of
	 * (side * 8 + slot, unit id); the simulator takes a fresh snapshot; the cursor goes to the first unit.
	 */
	private static void army(final int... pairs) throws Exception {
		between(new Runnable() {
			public void run() {
				try {
					for (int i = 0; i < 16; i++)
						battle.forces[i / 8].cells[i % 8] = null;
					for (int p = 0; p < pairs.length; p += 2) {
						int side = pairs[p] / 8, id = pairs[p + 1];
						Stage s = new Stage();
						for (int a = 0; a < 7; a++)
							battle.field.loadUnitFrame(id, a);
						s.setStage(id, !battle.forces[side].mirrored);
						s.init(id, battle.field);
						battle.forces[side].cells[pairs[p] % 8] = s;
					}
					battle.simulator = new BattleSimulator(canvas);
					battle.simulator.snapshot(battle.forces[0], battle.forces[1]);
					battle.selForce = pairs[0] / 8;
					battle.selSlot = pairs[0] % 8;
					battle.selectionDirty = false;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		Emulator.frames(2);
	}

	private static boolean shown(String text) {
		for (int i = 0; i < canvas.hud.messages.size(); i++)
			if (((ChatEntry) canvas.hud.messages.elementAt(i)).text.equals(text))
				return true;
		return false;
	}

	private static final PrintStream STDERR = System.err;
	private static ByteArrayOutputStream thrown;

	/** Keeps what the emulator prints when the game throws while painting, as it goes on with the next frame. */
	@Before
	public void watchErrors() {
		thrown = new ByteArrayOutputStream();
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				STDERR.write(b);
				thrown.write(b);
			}
		}, true));
	}

	@After
	public void tearDown() throws Exception {
		System.setErr(STDERR);
		Emulator.stop();
		assertFalse(thrown.toString(), thrown.toString().indexOf("at unnamed.") >= 0);
	}

	/** Sets a value of one of the battle's units between two frames: HP, shields or energy. */
	private static void set(final int unit, final int hp, final int shields, final int energy) throws Exception {
		between(new Runnable() {
			public void run() {
				Stage s = battle.forces[unit / 8].cells[unit % 8];
				s.timeLeft = hp;
				s.healthNow = shields;
				s.energyNow = energy;
			}
		});
	}

	private static int plan(int unit) {
		return battle.plans[unit / 8][unit % 8].x * 100 + battle.plans[unit / 8][unit % 8].y;
	}

	@Test
	public void openShowsMirroredArmiesBarsPanelAndSkillIcons() throws Exception {
		openBattle();
		assertEquals(2, canvas.screenState);
		for (int i = 0; i < 8; i++) {
			Stage a = battle.forces[0].cells[i], b = battle.forces[1].cells[i];
			assertEquals(a == null, b == null);
			if (a != null)
				assertEquals(a.stageId, b.stageId);
		}
		// the cursor starts on the first unit, whose HP the panel shows
		assertEquals(0, battle.selForce);
		assertEquals(0, battle.selSlot);
		Stage first = battle.forces[0].cells[0];
		assertEquals("&s" + first.timeLeft + "/" + first.timeTotal, canvas.storage.line1);

		army(0, 1, 1, 3, 8, 1);
		assertEquals("&s1000/1000", canvas.storage.line1);
		assertEquals("&4600/600", canvas.storage.line2);
		assertNull(canvas.storage.line3);
		// both zealots are drawn, with their shield and HP bars under them
		assertEquals(0xC0A040, Emulator.pixel(60, 20));
		assertEquals(0xC0A040, Emulator.pixel(112, 20));
		assertEquals(0x175FD6, Emulator.pixel(48, 36));
		assertEquals(0x37AA37, Emulator.pixel(48, 38));
		// skills 1 and 6 have icons, skill 2 none
		assertEquals(0x4060A0, Emulator.pixel(120, 170));
		assertEquals(0x4060A0, Emulator.pixel(160, 190));
		assertTrue(Emulator.pixel(140, 170) != 0x4060A0);

		Emulator.key(Emulator.DOWN);
		assertEquals("&s400/400", canvas.storage.line1);
		assertEquals("&0200/300", canvas.storage.line3);
		assertEquals(0x9C56AD, Emulator.pixel(50, 72));
	}

	@Test
	public void arrowsMoveTheCursorOverTheSidesUnits() throws Exception {
		openBattle();
		army(0, 6, 1, 6, 4, 6, 8, 6);
		Emulator.key(Emulator.DOWN);
		assertEquals(1, battle.selSlot);
		Emulator.key(Emulator.DOWN);
		assertEquals(0, battle.selSlot);
		Emulator.key(Emulator.RIGHT);
		assertEquals(4, battle.selSlot);
		Emulator.key(Emulator.LEFT);
		assertEquals(0, battle.selSlot);
		Emulator.key(Emulator.UP);
		assertEquals(1, battle.selSlot);
		assertEquals(0, battle.selForce);
	}

	@Test
	public void skillsAreRefusedOrQueuedAtOnce() throws Exception {
		openBattle();
		army(0, 6, 1, 7, 2, 8, 8, 6);
		Emulator.key(Emulator.DOWN);
		set(1, 600, 0, 5);
		Emulator.key(Emulator.FIRE);
		assertTrue(shown("Not enough energy."));
		assertEquals(1, battle.state);
		// nobody is wounded: the medic's heal has no target
		set(1, 600, 0, 100);
		Emulator.digit(4);
		Emulator.frames(2);
		assertTrue(shown("No valid targets."));
		assertEquals(1, battle.state);
		assertEquals(-1, battle.plans[0][1].x);

		Emulator.key(Emulator.UP);
		set(0, 5, 0, 0);
		Emulator.digit(5);
		assertTrue(shown("Not enough health."));
		assertEquals(-1, battle.plans[0][0].x);
		// stim and siege are queued on the unit itself
		set(0, 400, 0, 0);
		Emulator.digit(5);
		assertEquals(100, plan(0));
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.digit(7);
		assertEquals(302, plan(2));
		assertEquals(1, battle.state);
	}

	@Test
	public void targetedSkillShowsTargetsArrowsMoveFireConfirmsStarCancels() throws Exception {
		openBattle();
		army(0, 6, 8, 6, 9, 6, 12, 6);
		Emulator.key(Emulator.FIRE);
		assertEquals(2, battle.state);
		assertEquals(0, battle.targetSlot);
		assertEquals("1,1,0,0,1,0,0,0", join(battle.targetFlags));
		Emulator.key(Emulator.DOWN);
		assertEquals(1, battle.targetSlot);
		Emulator.key(Emulator.RIGHT);
		assertEquals(4, battle.targetSlot);
		Emulator.key(Emulator.KEY_STAR);
		assertEquals(1, battle.state);
		assertEquals(2, canvas.screenState);
		assertEquals(-1, battle.plans[0][0].x);

		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertEquals(1, battle.state);
		assertEquals(9, plan(0));
	}

	private static String join(int[] a) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++)
			sb.append(i == 0 ? "" : ",").append(a[i]);
		return sb.toString();
	}

	@Test
	public void poundEndsOrdersThenTheTurnIsPlayedBack() throws Exception {
		openBattle();
		// a templar's storm on two zealots
		army(0, 3, 8, 1, 9, 1);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		assertEquals(8, plan(0));
		Emulator.key(Emulator.KEY_POUND);
		assertEquals(1, battle.selForce);
		assertEquals(0, battle.selSlot);
		assertEquals(1, battle.state);
		Emulator.key(Emulator.KEY_POUND);
		long end = System.currentTimeMillis() + 3000;
		while (battle.field.shots.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(3, battle.state);
		assertEquals(3, ((Shot) battle.field.shots.elementAt(0)).type);

		assertTrue(waitBattle(1, 5000));
		assertEquals(0, battle.selForce);
		assertEquals(100, battle.forces[0].cells[0].energyNow);
		assertEquals(200, battle.forces[1].cells[0].healthNow);
		assertEquals(200, battle.forces[1].cells[1].healthNow);
		assertEquals(1000, battle.forces[1].cells[1].timeLeft);
		assertTrue(battle.field.shots.isEmpty());
		assertEquals(-101, plan(0));
	}

	@Test
	public void aSideWithoutUnitsEndsTheBattle() throws Exception {
		openBattle();
		// the storm kills the only marine
		army(0, 3, 8, 6);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.KEY_POUND);
		Emulator.key(Emulator.KEY_POUND);
		assertTrue(Emulator.waitState(1, 5000));
		assertTrue(shown("Battle has ended."));
		Emulator.waitMenu();
		assertEquals(5, canvas.mainMenu.items.size());
	}

	@Test
	public void zeroShowsKeyHelpAndStarLeaves() throws Exception {
		openBattle();
		Emulator.digit(0);
		assertTrue(canvas.messageBox.visible);
		assertEquals("Keys in Battle", canvas.messageBox.title);
		Emulator.key(Emulator.KEY_STAR);
		assertFalse(canvas.messageBox.visible);
		assertEquals(2, canvas.screenState);
		assertEquals(1, battle.state);

		Emulator.key(Emulator.KEY_STAR);
		assertTrue(Emulator.waitState(1, 2000));
		assertNull(battle.forces);
		Emulator.waitMenu();
		assertEquals(5, canvas.mainMenu.items.size());
	}

	/** Events for units that were removed before them, and both sides dead, end the battle without a crash. */
	@Test
	public void eventsOnRemovedUnitsAndBothSidesDeadEndTheBattle() throws Exception {
		openBattle();
		army(0, 6, 8, 6, 9, 6);
		between(new Runnable() {
			public void run() {
				int[][] events = { { 7, 0, 8 }, { 8, 2, 8 }, { 4, 1, 8 }, { 3, -5, 8 }, { 1, -5, 8 }, { 2, -5, 8 },
						{ 7, 0, 9 }, { 7, 0, 0 }, { 1, -5, 0 } };
				for (int i = 0; i < events.length; i++) {
					BattleEvent e = new BattleEvent();
					e.kind = events[i][0];
					e.amount = events[i][1];
					e.target = events[i][2];
					battle.pendingEvents.addElement(e);
				}
				// the playback as the second # starts it
				battle.selectionDirty = false;
				battle.tick = 0;
				battle.state = 3;
			}
		});
		assertTrue(Emulator.waitState(1, 3000));
		assertTrue(shown("Battle has ended."));
	}

	private static BattleSimulator simulator;
	private static Battlefield field;

	/** A simulator holding the given units (pairs of side * 8 + slot and unit id) with their frames loaded. */
	private static void simulate(int... pairs) throws Exception {
		Emulator.start(true);
		canvas = Emulator.canvas();
		SlotGrid[] sides = { new SlotGrid(), new SlotGrid() };
		for (int i = 0; i < 16; i++)
			sides[i / 8].cells[i % 8] = null;
		field = new Battlefield();
		for (int p = 0; p < pairs.length; p += 2) {
			Stage s = new Stage();
			s.setStage(pairs[p + 1], true);
			sides[pairs[p] / 8].cells[pairs[p] % 8] = s;
			for (int a = 0; a < 7; a++)
				field.loadUnitFrame(pairs[p + 1], a);
		}
		simulator = new BattleSimulator(canvas);
		simulator.snapshot(sides[0], sides[1]);
	}

	private static Stage unit(int i) {
		return simulator.units[i / 8].cells[i % 8];
	}

	/** Runs a turn in which one unit uses one skill on one target; returns the events as kind:amount@target. */
	private static String turn(int unit, int skill, int target) {
		GridPoint[][] orders = new GridPoint[2][8];
		for (int i = 0; i < 16; i++) {
			orders[i / 8][i % 8] = new GridPoint();
			orders[i / 8][i % 8].x = i == unit ? skill : -1;
			orders[i / 8][i % 8].y = i == unit ? target : -1;
		}
		Vector events = new Vector();
		simulator.resolveTurn(orders[0], orders[1], events, field);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < events.size(); i++) {
			BattleEvent e = (BattleEvent) events.elementAt(i);
			if (e.kind <= 3 || e.kind == 7 || e.kind == 4 && e.amount == 5)
				sb.append(e.kind).append(':').append(e.amount).append('@').append(e.target).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void damageGoesThroughMatrixThenShieldsThenHpLessArmour() throws Exception {
		// a dragoon (20 damage every 3 s) on a zealot (armour 1) under a 15-point matrix with 10 shields left
		simulate(0, 4, 8, 1);
		unit(8).healthNow = 10;
		unit(8).status[2] = 15;
		assertEquals("2:-5@8 2:-5@8 1:-14@8 1:-19@8 1:-19@8", turn(0, 0, 8));
		assertEquals(948, unit(8).timeLeft);
		assertEquals(0, unit(8).healthNow);
		assertEquals(0, unit(8).status[2]);
	}

	@Test
	public void aKilledUnitIsRemovedAndTheAttackerTurnsToAnother() throws Exception {
		simulate(0, 4, 8, 6, 9, 6);
		unit(8).timeLeft = 10;
		// the death animation and the removal follow the hit; the next shots go to the other marine
		assertEquals("1:-10@8 4:5@8 7:0@8 1:-20@9 1:-20@9 1:-20@9", turn(0, 0, 8));
		assertNull(unit(8));
		assertEquals(340, unit(9).timeLeft);
	}

	@Test
	public void healFillsOnlyTheMissingHp() throws Exception {
		// a medic (heals 100 for 10 energy) on a marine missing 30 HP; the second heal finds it whole
		simulate(0, 7, 1, 6);
		unit(1).timeLeft = 370;
		assertEquals("3:-10@0 1:30@1 3:-10@0", turn(0, 0, 1));
		assertEquals(400, unit(1).timeLeft);
	}
}
