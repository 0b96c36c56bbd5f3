/*
 * Runs the game. A thread repaints every 30 ms, and paint measures the time since the last frame,
 * hands it to the screen chosen by the state code, then updates input, the chat overlay, optional
 * debug text and the message box. The open methods switch screens: they release the screen being
 * replaced, reset the frame clock, build the new screen and set its state code. start must run
 * before startThread, because the thread and paint use the objects it builds. stop ends the loop,
 * after which the thread exits the application.
 */
package unnamed;

import app.GameMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
   public GameMIDlet midlet;
   /**
    * Volatile because stop writes it while the game thread polls it.
    */
   private volatile boolean stopped;
   public Thread gameThread;
   public Navigator settings;
   public FontManager fontRenderer;
   public LogoManager hud;
   public KeysHelp lobby;
   public RandomSource gameClock;
   public ServerWorker loadingScreen;
   public MapManager menuScreen;
   public ProfileStore soundManager;
   public AboutMenu aboutMenu;
   public MainMenu splashScreen = null;
   public BattleScene gameScreen = null;
   public MapView gameSetupScreen = null;
   public GameCreateMenu gameCreateMenu = null;
   public MenuSelectServer lobbyScreen = null;
   public GameCreateMenu2 gameCreateMenu2 = null;
   public ProfileMenu resultsScreen = null;
   public BattleScreen battleScreen = null;
   public ChatMenu helpScreen = null;
   public RegistrationScreen dialogScreen = null;
   public ChatLog notificationOverlay = null;
   public String errorMessage;
   public StatusPanel statusPanel = null;
   public KeyTracker inputController = null;
   /**
    * Chooses what paint draws: 1 MainMenu, 2 BattleScene, 4 MapView, 5 MenuSelectServer, 6
    * GameCreateMenu2, 7 GameCreateMenu, 8 BattleScreen, 9 ProfileMenu, 10 ChatMenu, 11
    * RegistrationScreen. Any other value draws no screen.
    */
   public int state;
   public boolean paused;
   /**
    * Stays zero until run or resetTimer sets it; paint draws nothing while it is zero.
    */
   public long lastTickMillis;
   public long frameDeltaMillis;
   /**
    * Any positive count makes the game thread set renderLocked on its next pass.
    */
   public int pendingPauses;
   public boolean renderLocked;
   public LoadingScreen resourceLoader;

   public MainCanvas() {
      this.state = 1;
      this.paused = false;
      this.pendingPauses = 0;
      this.renderLocked = false;
   }

   public final void start(GameMIDlet midlet) throws IOException {
      this.midlet = midlet;
      super.setFullScreenMode(true);
      this.settings = new Navigator();
      // The font is created and loaded before LoadingScreen, which receives it, and before
      // aboutMenu.open, which reads it from this canvas.
      this.fontRenderer = new FontManager(this);
      this.fontRenderer.loadFont(2);
      this.splashScreen = new MainMenu(this);
      this.gameScreen = new BattleScene(this);
      this.gameSetupScreen = new MapView(this);
      this.resourceLoader = new LoadingScreen(this.fontRenderer);
      this.resourceLoader.start();
      this.statusPanel = new StatusPanel(this.midlet);
      this.inputController = new KeyTracker(this);
      this.inputController.initArrays();
      this.lobby = new KeysHelp(this);
      this.lobby.init();
      this.notificationOverlay = new ChatLog(this);
      this.notificationOverlay.init();
      this.hud = new LogoManager(this);
      this.hud.init();
      this.gameClock = new RandomSource();
      this.loadingScreen = new ServerWorker(this);
      this.menuScreen = new MapManager(this);
      this.menuScreen.reset();
      this.soundManager = new ProfileStore();
      this.soundManager.init();
      this.aboutMenu = new AboutMenu(this);
      this.aboutMenu.open();
      // Left at zero so paint draws nothing until run starts the clock.
      this.lastTickMillis = 0L;
   }

   public final void startThread() {
      this.stopped = false;
      // Profiles are loaded before the thread starts; stop saves them.
      this.soundManager.loadProfiles();
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   public final void stop() {
      // The flag makes the save happen only once, however often stop is called. The game thread
      // sees the flag at its next loop check and exits the app.
      if (!this.stopped) {
         this.stopped = true;
         this.soundManager.saveProfiles();
      }
   }

   public final void openLobby() {
      // Resetting the clock here gives the new screen a first delta counted from this point rather
      // than from the last frame. Unlike the other open methods, nothing is released first.
      this.resetTimer();
      this.lobbyScreen = new MenuSelectServer(this);
      this.lobbyScreen.open();
      this.state = 5;
   }

   public final void openResults() {
      // lobbyScreen is closed and dropped before the new screen is built.
      if (this.lobbyScreen != null) {
         this.lobbyScreen.close();
         this.lobbyScreen = null;
      }

      this.resetTimer();
      this.resultsScreen = new ProfileMenu(this);
      this.resultsScreen.enter();
      this.state = 9;
   }

   public final void openDialog() {
      if (this.lobbyScreen != null) {
         this.lobbyScreen.close();
         this.lobbyScreen = null;
      }

      this.resetTimer();
      this.dialogScreen = new RegistrationScreen(this);
      this.dialogScreen.enter();
      this.state = 11;
   }

   public final void openHelp() {
      // Tears down resultsScreen, the screen that openResults creates.
      if (this.resultsScreen != null) {
         this.resultsScreen.exit();
         this.resultsScreen = null;
      }

      this.resetTimer();
      this.helpScreen = new ChatMenu(this);
      this.helpScreen.start();
      this.state = 10;
   }

   public final void openGameSetup() {
      // Only gameCreateMenu2 is torn down, and the new GameCreateMenu gets no enter call here.
      if (this.gameCreateMenu2 != null) {
         this.gameCreateMenu2.exit();
         this.gameCreateMenu2 = null;
      }

      this.resetTimer();
      this.gameCreateMenu = new GameCreateMenu(this);
      this.state = 7;
   }

   public final void openGameCreate() {
      this.resetTimer();
      this.gameCreateMenu2 = new GameCreateMenu2(this);
      this.gameCreateMenu2.enter();
      this.state = 6;
   }

   public final void openBattle() {
      if (this.splashScreen != null) {
         // The field still holds splashScreen after release.
         this.splashScreen.release();
      }

      this.resetTimer();
      this.battleScreen = new BattleScreen(this);
      this.battleScreen.enter();
      this.state = 8;
   }

   public final void paint(Graphics graphics) {
      if (this.lastTickMillis != 0L) {
         // The clock is not advanced while paused. showNotify resets it on resume, so the next
         // frame does not receive the whole hidden time as its delta.
         if (this.paused) {
            String title = "-= MobiCraft =-";
            String pausedText = "The game is paused";
            String hint = "Press any key to continue";
            graphics.setColor(0);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            // Each line is centred assuming 6 pixels per character.
            this.fontRenderer.drawText(2, graphics, title, this.getWidth() / 2 - title.length() * 6 / 2, this.getHeight() / 2 - 20);
            this.fontRenderer.drawText(2, graphics, pausedText, this.getWidth() / 2 - pausedText.length() * 6 / 2, this.getHeight() / 2);
            this.fontRenderer.drawText(2, graphics, hint, this.getWidth() / 2 - hint.length() * 6 / 2, this.getHeight() / 2 + 20);
         } else {
            long now = System.currentTimeMillis();
            this.frameDeltaMillis = now - this.lastTickMillis;
            this.lastTickMillis = now;
            // Read before close runs. Even if close hides the box during this frame, the input
            // timers and snapshot then run exactly once: either here or after the screen has
            // drawn.
            boolean boxShown = this.aboutMenu.visible;
            if (boxShown) {
               // The message box takes the input while it is shown
               this.aboutMenu.close();
               this.inputController.updateTimers(this.frameDeltaMillis);
               this.inputController.snapshot();
            }

            switch (this.state) {
               case 1:
                  if (this.splashScreen != null) {
                     this.splashScreen.render(graphics, this.frameDeltaMillis);
                  }
                  break;
               case 2:
                  if (this.gameScreen != null) {
                     this.gameScreen.render(graphics, this.frameDeltaMillis);
                  }
                  break;
               case 4:
                  if (this.gameSetupScreen != null) {
                     this.gameSetupScreen.render(graphics, this.frameDeltaMillis);
                  }
                  break;
               case 5:
                  if (this.lobbyScreen != null) {
                     this.lobbyScreen.paint(graphics);
                  }
                  break;
               case 6:
                  if (this.gameCreateMenu2 != null) {
                     this.gameCreateMenu2.paint(graphics);
                  }
                  break;
               case 7:
                  if (this.gameCreateMenu != null) {
                     this.gameCreateMenu.render(graphics, this.frameDeltaMillis);
                  }
                  break;
               case 8:
                  if (this.battleScreen != null) {
                     this.battleScreen.render(graphics, this.frameDeltaMillis);
                  }
                  break;
               case 9:
                  if (this.resultsScreen != null) {
                     this.resultsScreen.paint(graphics);
                  }
                  break;
               case 10:
                  if (this.helpScreen != null) {
                     this.helpScreen.paint(graphics, this.frameDeltaMillis);
                  }
                  break;
               case 11:
                  if (this.dialogScreen != null) {
                     this.dialogScreen.paint(graphics);
                  }
            }

            if (!boxShown) {
               this.inputController.updateTimers(this.frameDeltaMillis);
               this.inputController.snapshot();
            }

            // Ticked and drawn after the screen, so the overlay appears on top of it.
            this.notificationOverlay.tick(this.frameDeltaMillis);
            this.notificationOverlay.draw(graphics);
            if (this.settings.dirty) {
               // Forces a garbage collection on every frame before reading free memory, which is
               // drawn right-aligned at the top.
               Runtime.getRuntime().gc();
               String memory = "" + Runtime.getRuntime().freeMemory();
               this.fontRenderer.drawText(2, graphics, memory, this.getWidth() - memory.length() * 6, 1);
               // Guards the division; a 40 ms frame shows FPS: 25.
               if (this.frameDeltaMillis > 0L) {
                  this.fontRenderer.drawText(2, graphics, "FPS: " + Long.toString(1000L / this.frameDeltaMillis), 0, 1);
               }
            }

            // Checked again instead of reusing boxShown, so a box that close hid this frame is not
            // drawn. It is drawn last, over everything else.
            if (this.aboutMenu.visible) {
               this.aboutMenu.drawPanel(graphics);
            }

         }
      }
   }

   public final void resetTimer() {
      this.lastTickMillis = System.currentTimeMillis();
   }

   public final void run() {
      this.lastTickMillis = System.currentTimeMillis();

      while (!this.stopped) {
         // This loop only sets the lock. It then yields, issuing no repaints, until renderLocked
         // becomes false.
         if (this.pendingPauses > 0) {
            this.renderLocked = true;
         }

         while (this.renderLocked) {
            Thread.currentThread();
            Thread.yield();
         }

         try {
            // repaint only queues a paint and the 30 ms sleep sets the pace. Any exception is
            // reported and the loop carries on.
            this.repaint();
            Thread.sleep(30L);
         } catch (Throwable e) {
            this.midlet.mErrorReporter.report("MainCanvas.run()", e.toString());
         }
      }

      // Reached only once stopped is true: it clears the display, then destroys and ends the
      // MIDlet.
      this.exitApp();
   }

   public final void keyPressed(int keyCode) {
      // A key pressed while paused only unpauses and is not passed on; key releases always reach
      // the tracker.
      if (this.paused) {
         this.paused = false;
      } else {
         this.inputController.onKeyPressed(keyCode);
      }
   }

   public final void keyReleased(int keyCode) {
      this.inputController.onKeyReleased(keyCode);
   }

   public final void showNotify() {

	   // Unpause
      this.paused = false;
      // Restarts the clock so the hidden time is not counted as one frame.
      this.resetTimer();
   }

   public final void hideNotify() {

	  // Pause
      this.paused = true;
   }

   private void exitApp() {
      Display.getDisplay(this.midlet).setCurrent((Displayable)null);
      this.midlet.destroyApp(true);
      this.midlet.notifyDestroyed();
   }
}
