package app;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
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

	private volatile boolean stopped;

	public Thread gameThread;

	public GameState profiler;

	public FontManager fontRenderer;

	public LogoManager titleScreen;
	public AssetLoader assetLoader;
	public RandomSource playerData;

	public ServerWorker missionSelector;
	public MapLoader mapView;
	public ProfileStore soundPlayer;
	public MessagePopup messageBox;
	public MainMenu mainMenu = null;
	public Battle optionsMenu = null;
	public MapScreen loadingScreen = null;
	public GameCreateMenu lobbyScreen = null;
	public ServerMenu connectScreen = null;
	public RaceSelectScreen raceSelectScreen = null;
	public ProfileEditor hostScreen = null;
	public GameOverScreen gameOverScreen = null;
	public GameplayScreen gameplayScreen = null;
	public BriefingScreen briefingScreen = null;
	public BuildMenu buildMenu = null;
	public PlayersMenu upgradeScreen = null;
	public Hud hud = null;

	public String statusText;
	public Storage storage = null;
	public KeyState inputHandler = null;

	// Current screen, selects what paint() draws
	public int screenState = 1;

	public boolean paused = false;

	public long lastFrameTime;
	public long frameDelta;

	public int interruptCount = 0;

	public boolean interrupted = false;

	public LoadingScreen tileLoader;

	public MainCanvas() {
		return;
	}
	// Canvas Initialization
	public final void init(GameMIDlet gameMIDlet) throws IOException
	{
		midlet = gameMIDlet;
		((Canvas) this).setFullScreenMode(true);
		profiler = new GameState();
		fontRenderer = new FontManager(this);
		fontRenderer.loadFont(1);
		mainMenu = new MainMenu(this);
		optionsMenu = new Battle(this);
		loadingScreen = new MapScreen(this);
		tileLoader = new LoadingScreen(fontRenderer);
		((LoadingScreen)tileLoader).start();
		storage = new Storage(midlet);
		inputHandler = new KeyState(this);
		inputHandler.init();
		assetLoader = new AssetLoader(this);
		hud = new Hud(this);
		((Hud) hud).init();
		titleScreen = new LogoManager(this);
		((LogoManager) titleScreen).init();
		playerData = new RandomSource();
		missionSelector = new ServerWorker(this);
		mapView = new MapLoader(this);
		soundPlayer = new ProfileStore();
		soundPlayer.initProfiles();
		messageBox = new MessagePopup(this);
		messageBox.init();
		lastFrameTime = 0L;
		return;
	}
	// Canvas Started
	public final void start()
	{
		stopped = false;
		soundPlayer.loadProfiles();
		gameThread = new Thread(this);
		gameThread.start();
		
		return;
	}
	// Canvas Stopped
	public final void stop()
	{
		if(!stopped)
		{
			stopped = true;
			soundPlayer.saveProfiles();
		}

		return;
	}
	// SHOWS CONNECTION SCREEN
	public final void showConnectScreen()
	{
		resetFrameTimer();
		connectScreen = new ServerMenu(this);
		((ServerMenu) connectScreen).enter();
		screenState = 5;
		return;
	}
	// SHOWS HOST SCREEN
	public final void showHostScreen()
	{
		if (connectScreen != null)
		{
			connectScreen.exit();
			connectScreen = null;
		}
		resetFrameTimer();
		hostScreen = new ProfileEditor(this);
		((ProfileEditor) hostScreen).start();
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
		((BriefingScreen) briefingScreen).enter();
		screenState = 11;
		
		return;
	}
	// SHOWS BUILD MENU SCREEN
	public final void showBuildMenu()
	{
		resetFrameTimer();
		buildMenu = new BuildMenu(this);
		((BuildMenu) buildMenu).enter();
		screenState = 12;
		
		return;
	}
	// Closes BUILD MENU screen
	public final void closeBuildMenu()
	{
		resetFrameTimer();
		screenState = 10;
		if (buildMenu != null)
		{
			((BuildMenu)buildMenu).exit();
			buildMenu = null;
		}
		
		return;
	}
	// SHOWS UPGRADE SCREEN
	public final void showUpgradeScreen()
	{
		resetFrameTimer();
		upgradeScreen = new PlayersMenu(this);
		((PlayersMenu) upgradeScreen).enter();
		screenState = 13;
		
		return;
	}
	// Closes UPGRADE SCREEN
	public final void closeUpgradeScreen()
	{
		resetFrameTimer();
		screenState = 10;
		if (upgradeScreen != null)
		{
			upgradeScreen.exit();
			upgradeScreen = null;
		}
		
		return;
	}
	// Closes RACE SCREEN
	public final void returnFromRaceSelect()
	{
		resetFrameTimer();
		if (raceSelectScreen != null)
		{
			((RaceSelectScreen) raceSelectScreen).exit();
			raceSelectScreen = null;
		}
		if (missionSelector.sessionState == -1)
		{
			screenState = 1;
		}
		else
		{
			if(missionSelector.sessionState == 0)
				screenState = 10;
		}

		return;
	}
	// Leaves the room and closes the LOBBY screen
	public final void finishMissionSelect()
	{
		resetFrameTimer();
		missionSelector.exitRoom();
		if (lobbyScreen != null)
		{
			((GameCreateMenu) lobbyScreen).release();
			lobbyScreen = null;
		}
		if (missionSelector.sessionState == -1)
		{
			screenState = 6;
		}
		else
		{
			if(missionSelector.sessionState == 0)
				screenState = 10;
		}

		return;
	}
	// SHOWS PLAYING STATE
	public final void showGameplayScreen()
	{
		if (hostScreen != null)
		{
			hostScreen.close();
			hostScreen = null;
		}
		resetFrameTimer();
		gameplayScreen = new GameplayScreen(this);
		((GameplayScreen) gameplayScreen).enter();
		screenState = 10;
		
		return;
	}
	
	// Shows LOBBY scrren
	public final void showLobbyScreen()
	{
		if (buildMenu != null)
		{
			((BuildMenu) buildMenu).exit();
			buildMenu = null;
		}
		resetFrameTimer();
		lobbyScreen = new GameCreateMenu(this);
		screenState = 7;
		
		return;
	}
	
	// SHOWS RACE SCREEN
	public final void showRaceSelectScreen()
	{
		resetFrameTimer();
		raceSelectScreen = new RaceSelectScreen(this);
		((RaceSelectScreen) raceSelectScreen).enter();
		screenState = 6;
		
		return;
	}
	// KICKED OUT
	public final void onKicked()
	{
		resetFrameTimer();
		if (lobbyScreen != null)
		{
			((GameCreateMenu) lobbyScreen).release();
			lobbyScreen = null;
		}
		screenState = 10;
		messageBox.show("We are sorry but", "You were kicked!");
		return;
	}
	// Shows game over screen
	public final void showAboutScreen()
	{
		if (mainMenu != null)
			((MainMenu) mainMenu).unload();

		resetFrameTimer();
		gameOverScreen = new GameOverScreen(this);
		((GameOverScreen) gameOverScreen).enter();
		screenState = 8;
		return;
	}
	// Loads the bottom panel for the current player's race
	public final void prepareGame()
	{
		storage.loadFonts();
		storage.loadRaceImage(profiler.currentPlayerType());
		return;
	}
	// RENDER MAIN CANVAS
	public void paint(Graphics graphic)
	{
		if (lastFrameTime == 0L)
			return;
		
		if (interruptCount > 0 && !interrupted)
			interrupted = true;
		
		if (interrupted)
			return;
		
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
			return;
		}

		long l = System.currentTimeMillis();
		frameDelta = l - lastFrameTime;
		lastFrameTime = l;
		boolean boxShown = messageBox.visible;
		if(boxShown)
		{
			messageBox.hide();
			inputHandler.tick(frameDelta);
			inputHandler.snapshot();
		}
		switch (screenState) {

			case 1:
				if (mainMenu != null)
					((MainMenu) mainMenu).render(graphic, frameDelta);
				break;

			case 2:
				if (optionsMenu != null)
					((Battle) optionsMenu).renderFrame(graphic, frameDelta);
				break;

			case 4:
				if (loadingScreen != null)
					((MapScreen) loadingScreen).render(graphic, frameDelta);
				break;

			case 5:
				if (connectScreen != null)
					((ServerMenu) connectScreen).paint(graphic);
				break;

			case 6:
				if (raceSelectScreen != null)
					raceSelectScreen.paint(graphic);
				break;
	
			case 7:
				if(lobbyScreen != null)
					((GameCreateMenu) lobbyScreen).render(graphic, frameDelta);
				break;
				
			case 8:
				if(gameOverScreen != null)
					((GameOverScreen) gameOverScreen).render(graphic, frameDelta);
				break;

			case 9:
				if(hostScreen != null)
					((ProfileEditor) hostScreen).paint(graphic);
				break;
				
			case 10:
				if(gameplayScreen != null)
					((GameplayScreen) gameplayScreen).render(graphic, frameDelta);
				break;

			case 11:
				if(briefingScreen != null)
					((BriefingScreen) briefingScreen).paint(graphic);
				break;

			case 12:
				if(buildMenu != null)
					((BuildMenu) buildMenu).paint(graphic);
				break;

			case 13:
				if (upgradeScreen != null)
					upgradeScreen.paint(graphic);
				break;
		}
		if(!boxShown)
		{
			inputHandler.tick(frameDelta);
			inputHandler.snapshot();
		}

		hud.update(frameDelta);
		hud.paint(graphic);
		if (profiler.teamsEnabled)
		{
			Runtime.getRuntime().gc();
			String memoryText = "&n" + Runtime.getRuntime().freeMemory();
			fontRenderer.drawText(1, graphic, memoryText, this.getWidth() - FontManager.measureTextLength(memoryText) * 6, 1);
			if (frameDelta > 0L)
			{
				long fps = 1000L / frameDelta;
				String fpsText = "&nFPS: " + fps;
				fontRenderer.drawText(1, graphic, fpsText, 0, 1);
			}
		}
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
		lastFrameTime = System.currentTimeMillis();
		while(!stopped)
		{
			try
			{
				// Repaint
				this.repaint();
				Thread.sleep((long) 30);
			}
			catch (Throwable exception)
			{
				// Error
				midlet.mErrorReporter.report("MainCanvas.run()", exception.toString());
			}
		}
		shutdown();
		return;
	}
	// KEY Pressed
	public void keyPressed(int state)
	{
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
		Display.getDisplay(midlet).setCurrent((Displayable) null);
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
		return;
	}
}
