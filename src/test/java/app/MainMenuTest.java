/*
 * Tests of the main menu and the canvas around it, driven through Emulator as a player would drive
 * them: each test starts the game, sends keys, then checks canvas fields and device pixels. The
 * static canvas is set by startMenu or openMenu, so label and choose only work after one of them
 * has run. tearDown stops the game after every test, so each test begins with a new MIDlet. Most
 * tests use empty record stores; the exit test restarts with the stores kept so it can see what
 * the game saved.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

import unnamed.MainMenu;
import unnamed.MenuItem;
import unnamed.Profile;

public class MainMenuTest {

	/**
	 * The current game's canvas. Each start replaces it, and after Emulator.stop it belongs to a
	 * game that has ended.
	 */
	private static MainCanvas canvas;

	/** Starts the game with empty record stores and waits for the main menu. */
	private static void startMenu() throws Exception {
		Emulator.start(true);
		canvas = Emulator.canvas();
		Emulator.waitMenu();
	}

	/** Starts the game and closes the first-run welcome. */
	private static void openMenu() throws Exception {
		canvas = Emulator.openMenu();
	}

	/**
	 * Reads the label of item i of whichever list the menu shows now. Vector.elementAt throws if i
	 * is past the end.
	 */
	private static String label(int i) {
		return ((MenuItem) canvas.mainMenu.items.elementAt(i)).label;
	}

	/** Picks a menu line by its digit and waits for the menu to settle on the next list. */
	private static void choose(int digit) throws Exception {
		Emulator.digit(digit);
		// Twelve frames let the menu leave the old list before waitMenu looks for state 2. Without
		// them, the old list could still be in state 2 and waitMenu would return at once.
		Emulator.frames(12);
		Emulator.waitMenu();
	}

	@After
	public void tearDown() throws Exception {
		Emulator.stop();
	}

	@Test
	public void startShowsMenuWithWelcomeOnce() throws Exception {
		startMenu();
		// Screen state 1 is the menu. The welcome popup appears over it only because the record
		// stores were emptied at start.
		assertEquals(1, canvas.screenState);
		assertEquals(5, canvas.mainMenu.items.size());
		assertEquals("Singleplayer", label(0));
		assertEquals("Exit", label(4));
		assertTrue(canvas.messageBox.visible);
		assertEquals("&sAttention, please!", canvas.messageBox.title);
		// the logo lies left of the popup
		assertEquals(0x203060, Emulator.pixel(2, 20));

		// Closing the welcome also clears firstRun, so the popup is shown only once.
		Emulator.key(Emulator.FIRE);
		assertFalse(canvas.messageBox.visible);
		assertFalse(canvas.gameState.firstRun);
	}

	@Test
	public void arrowsMoveAndWrapDigitsAndFireChoose() throws Exception {
		openMenu();
		Emulator.key(Emulator.DOWN);
		assertEquals(1, canvas.mainMenu.selectedItem);
		Emulator.key(Emulator.UP);
		// Wrap example: DOWN moved from 0 to 1, the first UP goes back to 0, and the second wraps
		// to the last of the five items, index 4.
		Emulator.key(Emulator.UP);
		assertEquals(4, canvas.mainMenu.selectedItem);

		choose(1);
		assertEquals("Create", label(0));
		assertEquals("Battle", label(1));

		// Two DOWNs from the first line, then FIRE, choose the third line of the Singleplayer
		// list, which returns to the main list.
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.frames(12);
		Emulator.waitMenu();
		assertEquals("Singleplayer", label(0));
	}

	@Test
	public void optionsDifficultyLanguageAndFps() throws Exception {
		openMenu();
		choose(3);
		assertEquals("Difficulty 2", label(0));
		// Each choice rebuilds the options list, so choose waits after every press. Four presses
		// take the setting from 2 to 1.
		for (int i = 0; i < 4; i++)
			choose(1);
		assertEquals("Difficulty 1", label(0));
		assertEquals(1, canvas.gameState.difficulty);

		// Option 2 switches the language to value 2, and the labels are rebuilt in it at once.
		// Option 4 returns to the main list, and reopening options and choosing 2 again brings
		// English back.
		choose(2);
		assertEquals(2, canvas.gameState.language);
		assertEquals("Сложность 1", label(0));
		choose(4);
		assertEquals("Одиночная игра", label(0));
		choose(3);
		choose(2);
		assertEquals("Language", label(1));

		// Before the overlay is turned on, this pixel is black. After option 3 turns it on, the
		// about screen shows the grey overlay text there.
		assertEquals(0, Emulator.pixel(1, 2));
		choose(3);
		assertTrue(canvas.gameState.showFpsAndMemory);
		assertEquals("FPS+Mem true", label(2));
		// free memory and FPS are drawn over every screen, the about screen too
		choose(4);
		Emulator.digit(4);
		assertTrue(Emulator.waitState(8, 2000));
		Emulator.frames(2);
		assertEquals(0xC0C0C0, Emulator.pixel(1, 2));
	}

	@Test
	public void aboutShowsTheWelcomeWordsAndReturns() throws Exception {
		openMenu();
		Emulator.digit(4);
		assertTrue(Emulator.waitState(8, 2000));
		Emulator.frames(2);
		assertTrue(canvas.messageBox.visible);
		assertEquals(MainMenu.WELCOME_TEXT, canvas.messageBox.message);
		// Star closes the about screen and returns to state 1 without leaving a game-over screen
		// behind.
		Emulator.key(Emulator.KEY_STAR);
		assertTrue(Emulator.waitState(1, 2000));
		assertNull(canvas.gameOverScreen);
		Emulator.waitMenu();
		assertEquals("Singleplayer", label(0));
	}

	@Test
	public void keyZeroShowsHelpClosedByStarFireOrFive() throws Exception {
		openMenu();
		// Each of the three keys must close the help on its own. The loop reopens the help before
		// each key and checks that the menu itself did not react to the closing key.
		int[] closers = { Emulator.KEY_STAR, Emulator.FIRE, '5' };
		for (int i = 0; i < closers.length; i++) {
			Emulator.digit(0);
			assertTrue(canvas.messageBox.visible);
			assertEquals("Keys in Menu", canvas.messageBox.title);
			Emulator.key(closers[i]);
			assertFalse(canvas.messageBox.visible);
			assertEquals(0, canvas.mainMenu.selectedItem);
			assertEquals(5, canvas.mainMenu.items.size());
		}
	}

	@Test
	public void popupOpenedInAFrameWithACloseKeyStaysOpen() throws Exception {
		openMenu();
		// 0 and FIRE reach one frame: the menu opens the help and takes no more keys that frame
		Display.getDisplay(Emulator.midlet).callSerially(() -> {
			canvas.keyPressed('0');
			canvas.keyPressed(Emulator.FIRE);
		});
		Emulator.frames(4);
		canvas.keyReleased('0');
		canvas.keyReleased(Emulator.FIRE);
		Emulator.frames(2);
		assertTrue(canvas.messageBox.visible);
		assertEquals("Keys in Menu", canvas.messageBox.title);
	}

	@Test
	public void helpPagesOfEveryTopic() throws Exception {
		openMenu();
		// Topic ids paired with the title each should show. Every page must end with the key-help
		// line and fit in 23 lines of at most 25 characters.
		int[] topics = { 10, 14, 15, 16, 20, 21, 22, 23, 30 };
		String[] names = { "Servers", "Players", "Games", "Lobby", "Map", "Force", "Location", "Battle", "Menu" };
		for (int i = 0; i < topics.length; i++) {
			canvas.assetLoader.showHelp(topics[i]);
			assertEquals("Keys in " + names[i], canvas.messageBox.title);
			String[] lines = canvas.messageBox.message.split("\n");
			assertEquals("0     - Key help", lines[lines.length - 1]);
			assertTrue(lines.length <= 23);
			for (int j = 0; j < lines.length; j++)
				assertTrue(lines[j], lines[j].length() <= 25);
		}
		// The message still holds the last page shown, the Menu topic.
		assertTrue(canvas.messageBox.message.indexOf("1-5") >= 0);
		// The popup is hidden first, so the check below can show that an unlisted id opens
		// nothing.
		canvas.messageBox.visible = false;
		canvas.assetLoader.showHelp(99);
		assertFalse(canvas.messageBox.visible);
	}

	@Test
	public void hideNotifyPausesUntilAKey() throws Exception {
		openMenu();
		// Called directly, as the platform calls it when the canvas stops being shown.
		canvas.hideNotify();
		Emulator.frames(2);
		assertTrue(canvas.paused);
		// the paused page is black where the menu shows its logo
		assertEquals(0, Emulator.pixel(2, 20));
		Emulator.key(Emulator.DOWN);
		assertFalse(canvas.paused);
		// the key that resumes does not move the menu
		assertEquals(0, canvas.mainMenu.selectedItem);
		Emulator.frames(2);
		assertEquals(0x203060, Emulator.pixel(2, 20));

		// shown again after a while, the first frame does not count the hidden time
		canvas.hideNotify();
		// The game stays hidden for 300 ms. A gap under 100 ms right after showNotify means
		// showNotify reset lastFrameTime, so the first frame does not measure the hidden time.
		Thread.sleep(300);
		final long[] gap = new long[1];
		Display.getDisplay(Emulator.midlet).callSerially(() -> {
			canvas.showNotify();
			gap[0] = System.currentTimeMillis() - canvas.lastFrameTime;
		});
		Emulator.sync();
		assertTrue(gap[0] < 100);
	}

	@Test
	public void exitSavesProfilesAndEnds() throws Exception {
		openMenu();
		// The profile exists only in memory until Exit. Digit 5 chooses Exit, the fifth item.
		canvas.profileStore.profiles.addElement(new Profile("pilot", "secret"));
		Thread game = canvas.gameThread;
		Emulator.digit(5);
		game.join(3000);
		assertFalse(game.isAlive());

		// start(false) keeps the record stores, so the profile found here can only have come from
		// the save done on Exit.
		Emulator.start(false);
		canvas = Emulator.canvas();
		assertEquals(1, canvas.profileStore.profiles.size());
		Profile p = (Profile) canvas.profileStore.profiles.elementAt(0);
		assertEquals("pilot", p.name);
		assertEquals("secret", p.password);
	}

	@Test
	public void missingResourceShowsTheErrorFormWhoseOkEnds() throws Exception {
		// The returned MIDlet comes from another class loader, so it is reached only through the
		// MIDlet and Display APIs.
		final MIDlet game = Emulator.startWithout("menu/logo.png");
		Emulator.waitUntil(() -> Display.getDisplay(game).getCurrent() instanceof Form, 5000);
		Form form = (Form) Display.getDisplay(game).getCurrent();
		assertEquals("-= Error =-", form.getTitle());
		Emulator.command(game, "Ok");
		// The emulator's MIDlet class keeps a private destroyed flag. Reading it shows that Ok
		// ended the MIDlet.
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(game));
	}
}
