/*
 * Drives the whole game from one canvas. init() builds the shared services and the first screens.
 * start() loads profiles and launches a thread that requests a repaint about every 30 ms until
 * stop() sets the flag; the thread then shuts the MIDlet down. The show and close methods create
 * or drop screen objects and set screenState, which paint() uses to choose what to draw. Each
 * paint measures the frame time, draws the chosen screen and advances input, then draws the HUD,
 * optional debug text and the message popup on top. Key and visibility callbacks feed input or
 * toggle the pause overlay.
 */
package app;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.AssetLoader;
import unnamed.Battle;
import unnamed.BriefingScreen;
import unnamed.BuildMenu;
import unnamed.FontManager;
import unnamed.GameCreateMenu;
import unnamed.GameOverScreen;
import unnamed.GameState;
import unnamed.GameplayScreen;
import unnamed.Hud;
import unnamed.KeyState;
import unnamed.LoadingScreen;
import unnamed.LogoManager;
import unnamed.MainMenu;
import unnamed.MapLoader;
import unnamed.MapScreen;
import unnamed.MessagePopup;
import unnamed.PlayersMenu;
import unnamed.ProfileEditor;
import unnamed.ProfileStore;
import unnamed.RaceSelectScreen;
import unnamed.RandomSource;
import unnamed.ServerMenu;
import unnamed.ServerWorker;
import unnamed.Storage;

// MAIN
public class MainCanvas extends Canvas implements Runnable
{
	public GameMIDlet midlet;

	/**
	 * Written by stop() and read by the game loop on its own thread; volatile makes the write
	 * visible to the loop.
	 */
	private volatile boolean stopped;

	public Thread gameThread;

	public GameState gameState;

	public FontManager fontRenderer;

	public LogoManager logoManager;
	public AssetLoader assetLoader;
	public RandomSource random;

	public ServerWorker serverWorker;
	public MapLoader mapLoader;
	public ProfileStore profileStore;
	public MessagePopup messageBox;
	public MainMenu mainMenu = null;
	public Battle battle = null;
	public MapScreen mapScreen = null;
	public GameCreateMenu lobbyScreen = null;
	public ServerMenu connectScreen = null;
	public RaceSelectScreen raceSelectScreen = null;
	public ProfileEditor profileEditor = null;
	public GameOverScreen gameOverScreen = null;
	public GameplayScreen gameplayScreen = null;
	public BriefingScreen briefingScreen = null;
	public BuildMenu buildMenu = null;
	public PlayersMenu playersMenu = null;
	public Hud hud = null;

	public String statusText;
	public Storage storage = null;
	public KeyState inputHandler = null;

	// Current screen, selects what paint() draws
	public int screenState = 1;

	/**
	 * Set by hideNotify and cleared by showNotify or a key press; while set, paint() draws only
	 * the pause overlay.
	 */
	public boolean paused = false;

	/**
	 * Stays zero until run() or resetFrameTimer() stamps it, and paint() draws nothing while it is
	 * zero.
	 */
	public long lastFrameTime;
	/**
	 * Milliseconds between the last two painted frames, passed to the screens and used for the FPS
	 * figure.
	 */
	public long frameDelta;

	/**
	 * The first paint that sees a positive count sets interrupted.
	 */
	public int interruptCount = 0;

	/**
	 * While true, paint() returns before drawing anything.
	 */
	public boolean interrupted = false;

	public LoadingScreen loadingScreen;

	public MainCanvas() {
		return;
	}
	// Canvas Initialization
	public final void init(GameMIDlet gameMIDlet) throws IOException
	{
		midlet = gameMIDlet;
		setFullScreenMode(true);
		gameState = new GameState();
		fontRenderer = new FontManager(this);
		fontRenderer.loadFont(1);
		mainMenu = new MainMenu(this);
		battle = new Battle(this);
		mapScreen = new MapScreen(this);
		loadingScreen = new LoadingScreen(fontRenderer);
		loadingScreen.start();
		storage = new Storage(midlet);
		inputHandler = new KeyState(this);
		inputHandler.init();
		assetLoader = new AssetLoader(this);
		hud = new Hud(this);
		hud.init();
		logoManager = new LogoManager(this);
		logoManager.init();
		random = new RandomSource();
		serverWorker = new ServerWorker(this);
		mapLoader = new MapLoader(this);
		profileStore = new ProfileStore();
		// Profiles are only set up here; start() reads them and stop() saves them.
		profileStore.initProfiles();
		messageBox = new MessagePopup(this);
		messageBox.init();
		// Zero keeps paint() idle until run() stamps the first frame time.
		lastFrameTime = 0L;
		return;
	}
	// Canvas Started
	public final void start()
	{
		stopped = false;
		// Profiles are loaded before the thread starts, so the first frame already sees them.
		profileStore.loadProfiles();
		gameThread = new Thread(this);
		gameThread.start();
		
		return;
	}
	// Canvas Stopped
	public final void stop()
	{
		// The guard saves profiles only once. When the loop ends, shutdown() calls destroyApp,
		// which calls stop() again, but the flag is already set, so no second save happens.
		if(!stopped)
		{
			stopped = true;
			profileStore.saveProfiles();
		}

		return;
	}
	// SHOWS CONNECTION SCREEN
	public final void showConnectScreen()
	{
		// Restarting the frame clock keeps the time spent building the new screen out of the next
		// frameDelta; every transition below does the same.
		resetFrameTimer();
		connectScreen = new ServerMenu(this);
		connectScreen.enter();
		screenState = 5;
		return;
	}
	// SHOWS PROFILE EDITOR
	public final void showProfileEditor()
	{
		// Any connect screen still alive is exited and dropped before the editor replaces it.
		if (connectScreen != null)
		{
			connectScreen.exit();
			connectScreen = null;
		}
		resetFrameTimer();
		profileEditor = new ProfileEditor(this);
		profileEditor.start();
		screenState = 9;
		
		return;
	}
	// SHOWS BRIEFING SCREEN
	public final void showBriefingScreen()
	{
		if (connectScreen != null)
		{
			connectScreen.exit();
			connectScreen = null;
		}
		resetFrameTimer();
		briefingScreen = new BriefingScreen(this);
		briefingScreen.enter();
		screenState = 11;
		
		return;
	}
	// SHOWS BUILD MENU SCREEN
	public final void showBuildMenu()
	{
		resetFrameTimer();
		buildMenu = new BuildMenu(this);
		buildMenu.enter();
		screenState = 12;
		
		return;
	}
	// Closes BUILD MENU screen
	public final void closeBuildMenu()
	{
		resetFrameTimer();
		// Returns to state 10, the gameplay screen, and exits and drops the build menu so it can
		// be collected.
		screenState = 10;
		if (buildMenu != null)
		{
			buildMenu.exit();
			buildMenu = null;
		}
		
		return;
	}
	// SHOWS PLAYERS MENU
	public final void showPlayersMenu()
	{
		resetFrameTimer();
		playersMenu = new PlayersMenu(this);
		playersMenu.enter();
		screenState = 13;
		
		return;
	}
	// Closes PLAYERS MENU
	public final void closePlayersMenu()
	{
		resetFrameTimer();
		screenState = 10;
		if (playersMenu != null)
		{
			playersMenu.exit();
			playersMenu = null;
		}
		
		return;
	}
	// Closes RACE SCREEN
	public final void returnFromRaceSelect()
	{
		resetFrameTimer();
		if (raceSelectScreen != null)
		{
			raceSelectScreen.exit();
			raceSelectScreen = null;
		}
		// The session state picks the target: -1 returns to the main menu (1) and 0 to gameplay
		// (10); any other value leaves screenState unchanged.
		if (serverWorker.sessionState == -1)
		{
			screenState = 1;
		}
		else
		{
			if(serverWorker.sessionState == 0)
				screenState = 10;
		}

		return;
	}
	// Leaves the room and closes the LOBBY screen
	public final void leaveLobby()
	{
		resetFrameTimer();
		serverWorker.exitRoom();
		if (lobbyScreen != null)
		{
			lobbyScreen.release();
			lobbyScreen = null;
		}
		// Here -1 goes to state 6, the race select state, and 0 goes to gameplay; other values
		// keep the current state.
		if (serverWorker.sessionState == -1)
		{
			screenState = 6;
		}
		else
		{
			if(serverWorker.sessionState == 0)
				screenState = 10;
		}

		return;
	}
	// SHOWS PLAYING STATE
	public final void showGameplayScreen()
	{
		// Closes and drops any open profile editor before gameplay takes over.
		if (profileEditor != null)
		{
			profileEditor.close();
			profileEditor = null;
		}
		resetFrameTimer();
		gameplayScreen = new GameplayScreen(this);
		gameplayScreen.enter();
		screenState = 10;
		
		return;
	}
	
	// Shows LOBBY scrren
	public final void showLobbyScreen()
	{
		if (buildMenu != null)
		{
			buildMenu.exit();
			buildMenu = null;
		}
		resetFrameTimer();
		// Unlike the other show methods, this one only constructs the lobby object and makes no
		// enter() call.
		lobbyScreen = new GameCreateMenu(this);
		screenState = 7;
		
		return;
	}
	
	// SHOWS RACE SCREEN
	public final void showRaceSelectScreen()
	{
		resetFrameTimer();
		raceSelectScreen = new RaceSelectScreen(this);
		raceSelectScreen.enter();
		screenState = 6;
		
		return;
	}
	// KICKED OUT
	public final void onKicked()
	{
		resetFrameTimer();
		if (lobbyScreen != null)
		{
			lobbyScreen.release();
			lobbyScreen = null;
		}
		screenState = 10;
		messageBox.show("We are sorry but", "You were kicked!");
		return;
	}
	// Shows game over screen
	public final void showAboutScreen()
	{
		// Unloads the main menu's resources but keeps the mainMenu reference before the game-over
		// screen is built.
		if (mainMenu != null)
			mainMenu.unload();

		resetFrameTimer();
		gameOverScreen = new GameOverScreen(this);
		gameOverScreen.enter();
		screenState = 8;
		return;
	}
	// Loads the bottom panel for the current player's race
	public final void prepareGame()
	{
		storage.loadFonts();
		storage.loadRaceImage(gameState.currentRace());
		return;
	}
	// RENDER MAIN CANVAS
	public void paint(Graphics graphic)
	{
		// Without a frame time the loop has not started, and a delta measured from zero would be
		// meaningless.
		if (lastFrameTime == 0L)
			return;
		
		if (interruptCount > 0 && !interrupted)
			interrupted = true;
		
		if (interrupted)
			return;
		
		// The overlay centres each line by assuming 6 px per character, counting the "&n" prefix.
		// On a 240 px canvas, the 20-character paused line starts at 120 - 60 = 60.
		if(paused)
		{
			graphic.setColor(0);
			graphic.fillRect(0, 0, graphic.getClipWidth(), graphic.getClipHeight());
			String title = "&n-= MobiCraft =-";
			String pausedText = "&nThe game is paused";
			String hint = "&nPress any key to continue";
			fontRenderer.drawText(1, graphic, title, getWidth() / 2 - title.length() * 6 / 2, getHeight() / 2 - 20);
			fontRenderer.drawText(1, graphic, pausedText, getWidth() / 2 - pausedText.length() * 6 / 2, getHeight() / 2);
			fontRenderer.drawText(1, graphic, hint, getWidth() / 2 - hint.length() * 6 / 2, getHeight() / 2 + 20);
			// Returns before the frame clock moves; showNotify resets the clock on resume, so the
			// hidden time is not counted as one long frame.
			return;
		}

		// Example: a paint at 1030 ms after a frame at 1000 ms gives a frameDelta of 30.
		long l = System.currentTimeMillis();
		frameDelta = l - lastFrameTime;
		lastFrameTime = l;
		// If the popup was visible at frame start, it is hidden and input advances before the
		// screen draws; otherwise input advances after the screen. Either way, input ticks exactly
		// once per frame.
		boolean boxShown = messageBox.visible;
		if(boxShown)
		{
			messageBox.hide();
			inputHandler.tick(frameDelta);
			inputHandler.snapshot();
		}
		// State 3 and any value not listed draw no screen, only the HUD and overlays that follow.
		switch (screenState) {

			case 1:
				if (mainMenu != null)
					mainMenu.render(graphic, frameDelta);
				break;

			case 2:
				if (battle != null)
					battle.renderFrame(graphic, frameDelta);
				break;

			case 4:
				if (mapScreen != null)
					mapScreen.render(graphic, frameDelta);
				break;

			case 5:
				if (connectScreen != null)
					connectScreen.paint(graphic);
				break;

			case 6:
				if (raceSelectScreen != null)
					raceSelectScreen.paint(graphic);
				break;
	
			case 7:
				if(lobbyScreen != null)
					lobbyScreen.render(graphic, frameDelta);
				break;
				
			case 8:
				if(gameOverScreen != null)
					gameOverScreen.render(graphic, frameDelta);
				break;

			case 9:
				if(profileEditor != null)
					profileEditor.paint(graphic);
				break;
				
			case 10:
				if(gameplayScreen != null)
					gameplayScreen.render(graphic, frameDelta);
				break;

			case 11:
				if(briefingScreen != null)
					briefingScreen.paint(graphic);
				break;

			case 12:
				if(buildMenu != null)
					buildMenu.paint(graphic);
				break;

			case 13:
				if (playersMenu != null)
					playersMenu.paint(graphic);
				break;
		}
		if(!boxShown)
		{
			inputHandler.tick(frameDelta);
			inputHandler.snapshot();
		}

		// The HUD is updated and drawn over every screen state.
		hud.update(frameDelta);
		hud.paint(graphic);
		// Forces a collection on each frame before reading free memory. The memory text is
		// right-aligned at 6 px per measured character.
		if (gameState.showFpsAndMemory)
		{
			Runtime.getRuntime().gc();
			String memoryText = "&n" + Runtime.getRuntime().freeMemory();
			fontRenderer.drawText(1, graphic, memoryText, this.getWidth() - FontManager.measureTextLength(memoryText) * 6, 1);
			// Guards the division, since two paints in the same millisecond give a delta of 0.
			// Example: a delta of 33 ms shows 1000/33 = 30 FPS.
			if (frameDelta > 0L)
			{
				long fps = 1000L / frameDelta;
				String fpsText = "&nFPS: " + fps;
				fontRenderer.drawText(1, graphic, fpsText, 0, 1);
			}
		}
		// The popup is drawn last so it sits above the HUD and debug text.
		if (messageBox.visible)
			messageBox.paint(graphic);

		return;
	}
	
	// Reset Frame Timer
	public final void resetFrameTimer()
	{
		lastFrameTime = System.currentTimeMillis();
		return;
	}
	
	// Thread RUN
	public void run()
	{
		// Stamps the clock first so that paint() starts drawing.
		lastFrameTime = System.currentTimeMillis();
		while(!stopped)
		{
			try
			{
				// Repaint
				this.repaint();
				// Sleeping 30 ms caps repaint requests at about 33 per second; the real frame rate
				// also depends on how long paint takes.
				Thread.sleep(30);
			}
			catch (Throwable exception)
			{
				// Error
				midlet.mErrorReporter.report("MainCanvas.run()", exception.toString());
			}
		}
		// Reached only after stop() sets the flag. shutdown() ends the MIDlet, and its destroyApp
		// call finds the canvas already stopped.
		shutdown();
		return;
	}
	// KEY Pressed
	public void keyPressed(int state)
	{
		// The key that dismisses the pause is consumed and not passed on to input handling.
		if (paused)
			paused = false;
		else
			inputHandler.keyPressed(state);
	
		return;
	}
	// KEY RELEASED
	public void keyReleased(int state)
	{
		inputHandler.keyReleased(state);
		return;
	}
	// SHOW NOTIFY
	public void showNotify()
	{
		// Clears the pause and restarts the frame clock so the hidden interval does not become one
		// huge frameDelta.
		paused = false;
		resetFrameTimer();
		return;
	}
	// HIDE NOTIFY
	public void hideNotify()
	{
		paused = true;
		return;
	}
	// Destroy
	public final void shutdown()
	{
		// Displays nothing, then destroys the application
		Display.getDisplay(midlet).setCurrent(null);
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
		return;
	}
}
