/*
 * Runs the title menu as a state machine that render(g, dt) advances once per frame. The logo
 * state loads images and fonts and falls through into the intro, where the logo and menu lines
 * slide in. The menu state reads keys, items with hasSubmenu first play a slide-out, and the
 * finish state acts on the chosen item's action code. Each action either rebuilds the item list
 * and replays the intro, changes a gameState setting and redraws at once, or hands over to another
 * screen. All three item lists use Russian labels when gameState.language is 2 and English
 * otherwise.
 */
package unnamed;

import app.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu {
    /**
     * Sum of dt since the intro began; it drives the logo and line positions.
     */
    public int logoOffset = 0;
    /**
     * Cleared after the first intro, so later intros draw the logo already in place while the
     * lines still slide.
     */
    public boolean introRunning = true;
    /**
     * Sum of dt during the slide-out of the unselected lines.
     */
    public int menuSlide = 0;

    /**
     * The game's own welcome words, shown once at the first start and again by the about screen.
     */
    public static final String WELCOME_TEXT =
                                "&0  Welcome to &9MobiCraft&0!  \n\n&nThe Game is in &3BETA&n state\nand is still &3UNPLAYABLE&n!  \n"
                                + "In this version You can't\nplay neither single nor  multiplayer games,  only look over our plans.\n\n"
                                + " &9MobiCraft&n is absolutely\n    &2FREE&n (GPL 2 or 3)\nLook for new versions\non our homepage:\n"
                                + "  &0homepage.example\n    mirror.example&n\n\n   GoodLuck, HaveFun. ^_^\n\n          &9MobiCraft &0Team.&n";

    public MainCanvas canvas;

    public int state = STATE_LOGO;

    public Image logoImage;
    public Image lineImage;

    private static final int STATE_LOGO    = 0;
    private static final int STATE_INIT      = 1;
    private static final int STATE_MENU     = 2;
    private static final int STATE_SLIDE_OUT       = 3;
    private static final int STATE_FINISH    = 4;

    public Vector items;
    public int selectedItem = 0;

    public FontManager textRenderer;

    public MainMenu(MainCanvas canvas) {
        this.canvas = canvas;

        state = STATE_LOGO;

        introRunning = true;
        logoOffset = 0;
    }

    /**
     * Load errors are reported, but the item list is still built so the menu can start.
     */
    private void loadResources() {
        textRenderer = canvas.fontRenderer;

        logoOffset = 0;
        menuSlide = 0;

        try {
            logoImage  = Image.createImage("/menu/logo.png");
            lineImage   = Image.createImage("/menu/menuline.png");

            textRenderer.loadFont(0);
            textRenderer.loadFont(1);
        } catch (Throwable ex) {
            canvas.midlet.mErrorReporter.report("Menu.Init()", ex.toString());
        }

        items = new Vector();

        buildMainItems();
        selectedItem = 0;
    }

    /**
     * Going back to the logo state makes the next render load everything again.
     */
    public final void unload() {
        logoOffset = 0;
        menuSlide = 0;

        logoImage = null;
        lineImage  = null;

        textRenderer.releaseFont(0);
        textRenderer.releaseFont(1);

        if ( items != null ) {
            items.removeAllElements();
            items = null;
        }

        state = STATE_LOGO;
    }

    public final void render( Graphics g, long dt ) {
        g.setColor( 0 );
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        switch (state) {
            // There is no break, so resources load and the intro draws in the same frame.
            case STATE_LOGO: {
                loadResources();
                setState(STATE_INIT);
            }
            case STATE_INIT: {
                // Logo and menu lines slide in until both reach their places
                int yp = introRunning ? Math.min(-40 + ((logoOffset * 200) / 1000), 16) : 16;
                // The logo y is -40 + logoOffset/5, capped at 16; at logoOffset 100 it is -20.
                g.drawImage(logoImage, 0, yp, Graphics.TOP | Graphics.LEFT);

                for ( int i = 0; i < Math.min(items.size(), 5); i++) {
                    int xp = Math.min(-176 - (i*50) + ((logoOffset * 1500) / 1000), 0);
                    g.drawImage(lineImage, xp, 60 + i * 25, Graphics.TOP | Graphics.LEFT);
                }

                logoOffset += dt;

                // The intro ends when logoOffset reaches 284: the logo term reaches 16 at 280, and
                // -426 + 1.5*logoOffset reaches 0 at 284.
                if ( -40 + ((logoOffset * 200) / 1000) >= 16 && -426 + ((logoOffset * 1500) / 1000) >= 0 ) {
                    logoOffset = 0;
                    introRunning = false;

                    // The welcome message appears only once, while gameState.firstRun is still set.
                    if ( canvas.gameState.firstRun ) {
                        canvas.gameState.firstRun = false;
                        canvas.messageBox.show("&sAttention, please!", WELCOME_TEXT);
                    }

                    setState(STATE_MENU);
                    return;
                }
                break;
            }
            case STATE_MENU: {
                paintItems( g );
                // Key 0 calls assetLoader.showHelp(30) and skips all other input that frame.
                if (canvas.inputHandler.isPressed(0)) {
                    canvas.assetLoader.showHelp(30);
                    return;
                }

                // Key 12 confirms: submenu items slide out first, and other items act at once.
                if ( canvas.inputHandler.isPressed(12) ) {
                    if ( (((MenuItem)items.elementAt(selectedItem))).hasSubmenu )
                        setState(STATE_SLIDE_OUT);
                    else
                        setState(STATE_FINISH);
                }
                else if ( canvas.inputHandler.isPressed(15) || canvas.inputHandler.consumeRepeat(15) ) {
                    // Up and down wrap around; with five items, up from row 0 goes to row 4.
                    selectedItem--;

                    if ( selectedItem < 0 )
                        selectedItem = items.size() - 1;
                }
                else if ( canvas.inputHandler.isPressed(16) || canvas.inputHandler.consumeRepeat(16) ) {
                    selectedItem++;

                    if ( selectedItem >= items.size() )
                        selectedItem = 0;
                }
                else {
                    // Key codes 1 to 9 pick the item whose index equals the code.
                    for ( int i = 1; i < 10; i++ ) {
                        if ( canvas.inputHandler.isPressed( i ) ) {
                            selectByAction( i );
                            break;
                        }
                    }
                }

                return;
            }
            case STATE_SLIDE_OUT: {
                // Unselected lines slide out, the chosen one stays
                g.drawImage(logoImage, 0, 16, Graphics.TOP | Graphics.LEFT);

                for ( int i = 0; i < Math.min(items.size(), 5); i++ ) {
                    // Unselected lines move left one pixel per dt unit and stop at -176; the
                    // chosen line stays at x 0 with its index and label drawn over it.
                    int xp = Math.max(0 - ((menuSlide * 1000) / 1000), -176);
                    g.drawImage(lineImage, (i != selectedItem) ? xp : 0, 60 + i*25, Graphics.TOP | Graphics.LEFT);
                }

                textRenderer.drawText(0, g, "&s"+((MenuItem)items.elementAt(selectedItem)).index, 30, 60+selectedItem*25 + 7);
                textRenderer.drawText(0, g, "&s"+((MenuItem)items.elementAt(selectedItem)).label, 30 + 20, 60+selectedItem*25 + 7);

                menuSlide += dt;

                // The slide ends once menuSlide reaches 300, and then the action runs.
                if ( 0 - ((menuSlide * 1000) / 1000) <= -300 ) {
                    menuSlide = 0;

                    setState(STATE_FINISH);
                    return;
                }
                break;
            }
            case STATE_FINISH: {
                // Actions that rebuild the list break out to replay the intro below; actions that
                // leave this menu or redraw in place return.
                switch (((MenuItem)items.elementAt(selectedItem)).action) {
                    case 2: {
                        unload();
                        canvas.showConnectScreen();
                        return;
                    }
                    case 1: {
                        selectedItem = 0;
                        buildBuildItems();
                        break;
                    }
                    case 3: {
                        selectedItem = 0;
                        buildOptionItems();
                        break;
                    }
                    case 4: {
                        // The state is reset first, so coming back from the about screen replays
                        // the intro.
                        setState(STATE_INIT);
                        canvas.showAboutScreen();
                        return;
                    }
                    case 7: {
                        // Cycles through 1 to 5: 5 becomes 1 and 2 becomes 3.
                        canvas.gameState.difficulty = (canvas.gameState.difficulty % 5) + 1;

                        // Rebuilding puts the new value into the label, and switching straight to
                        // the menu state skips the intro.
                        buildOptionItems();
                        setState(STATE_MENU);
                        paintItems( g );
                        return;
                    }
                    case 8: {
                        buildMainItems();
                        selectedItem = 0;
                        break;
                    }
                    case 9: {
                        // The list builders test this value, so toggling it switches every label
                        // between Russian and English.
                        canvas.gameState.language = (canvas.gameState.language == 1) ? 2 : 1;

                        buildOptionItems();
                        setState(STATE_MENU);
                        paintItems( g );
                        return;
                    }
                    case 5: {
                        canvas.stop();
                        return;
                    }
                    case 10: {
                        canvas.gameState.showFpsAndMemory = !canvas.gameState.showFpsAndMemory;

                        buildOptionItems();
                        setState(STATE_MENU);
                        paintItems( g );
                        return;
                    }
                    case 20: {
                        // Releases the menu resources and resets serverWorker before showing
                        // race selection.
                        setState(STATE_INIT);
                        unload();
                        canvas.serverWorker.reset();
                        canvas.showRaceSelectScreen();
                        return;
                    }
                    case 21: {
                        setState(STATE_INIT);
                        // Sets up a one-player profile whose player kind is 2, reloads storage for
                        // that player type, and opens battle with screenState 2.
                        canvas.mainMenu.unload();
                        canvas.gameState.players = new PlayerInfo[1];
                        canvas.gameState.players[0] = new PlayerInfo();
                        canvas.gameState.currentPlayer = 0;
                        (canvas.gameState.players[ canvas.gameState.currentPlayer ]).race = 2;
                        canvas.storage.loadFonts();
                        canvas.storage.loadRaceImage( canvas.gameState.currentRace() );
                        canvas.resetFrameTimer();
                        canvas.battle.init();
                        canvas.screenState = 2;
                        return;
                    }
                    case 22: {
                        buildMainItems();
                        selectedItem = 0;
                        break;
                    }
                    default:
                        return;
                }

                // After a list rebuild, the intro plays again for the new lines; the logo is drawn
                // here so this frame is not left blank.
                setState(STATE_INIT);
                g.drawImage(logoImage, 0, 16, Graphics.TOP | Graphics.LEFT);
                break;
            }
            default:
                break;
        }
    }

    private void paintItems( Graphics g ) {
        g.drawImage(logoImage, 0, 16, Graphics.TOP | Graphics.LEFT);

        // Rows are 25 pixels apart from y 60, with at most five; the index goes at x 30 and the
        // label at x 50, both 7 pixels lower.
        for ( int i = 0; i < Math.min(items.size(), 5); i++ ) {
            g.drawImage(lineImage, 0, 60+i*25, Graphics.TOP | Graphics.LEFT);

            textRenderer.drawText(0, g, "&s"+ ((MenuItem)items.elementAt(i)).index, 30, 60+i*25 + 7);
            textRenderer.drawText(0, g, ((selectedItem == i) ? "&s" : "&n")+((MenuItem)items.elementAt(i)).label, 30 + 20, 60+i*25 + 7);
        }

        // The version text starts at x 175 minus six times its measured length.
        textRenderer.drawText(1, g, "&90.5.18", 175 - FontManager.measureTextLength("&90.5.18")*6, 196);
    }

    private void selectByAction(int what) {
        // Only the first five items are searched, matching the rows paintItems shows.
        for ( int i = 0; i < Math.min(items.size(), 5); i++ ) {
            if ( (((MenuItem)items.elementAt(i))).index == what ) {
                selectedItem = i;
                setState( ((((MenuItem)items.elementAt(selectedItem))).hasSubmenu ? STATE_SLIDE_OUT : STATE_FINISH) );
                break;
            }
        }
    }

    /**
     * Resets the canvas frame timer on every state change.
     */
    private void setState(int state2) {
        canvas.resetFrameTimer();
        state = state2;
    }

    /**
     * Action codes equal the shown index here, 1 to 5, and all are flagged as submenus.
     */
    private void buildMainItems() {
        items.removeAllElements();

        MenuItem i1;
        MenuItem i2;
        MenuItem i3;
        MenuItem i4;
        MenuItem i5;

        if ( canvas.gameState.language == 2 ) {
            i1    = new MenuItem(1, 1, new String("Одиночная игра"), true);
            i2    = new MenuItem(2, 2, new String("Сетевая игра"), true);
            i3    = new MenuItem(3, 3, new String("Опции"), true);
            i4    = new MenuItem(4, 4, new String("Об игре"), true);
            i5      = new MenuItem(5, 5, new String("Выход"), true);
        }
        else {
            i1    = new MenuItem(1, 1, new String("Singleplayer"), true);
            i2    = new MenuItem(2, 2, new String("Multiplayer"), true);
            i3    = new MenuItem(3, 3, new String("Options"), true);
            i4    = new MenuItem(4, 4, new String("About"), true);
            i5      = new MenuItem(5, 5, new String("Exit"), true);
        }

        items.addElement( i1 );
        items.addElement( i2 );
        items.addElement( i3 );
        items.addElement( i4 );
        items.addElement( i5 );
    }

    /**
     * Action codes 7, 9, 10 and 8 are shown as 1 to 4; only Back has the slide-out.
     */
    private void buildOptionItems() {
        items.removeAllElements();

        MenuItem i1;
        MenuItem i2;
        MenuItem i3;
        MenuItem i4;

        if ( canvas.gameState.language == 2 ) {
            i1    = new MenuItem(7, 1, new String("Сложность " + canvas.gameState.difficulty), false);
            i2    = new MenuItem(9, 2, new String("Язык(Language)"), false);
            i3    = new MenuItem(10, 3, new String("FPS+Память " + canvas.gameState.showFpsAndMemory), false);
            i4    = new MenuItem(8, 4, new String("Назад"), true);
        }
        else {
            i1    = new MenuItem(7, 1, new String("Difficulty " + canvas.gameState.difficulty), false);
            i2    = new MenuItem(9, 2, new String("Language"), false);
            i3    = new MenuItem(10, 3, new String("FPS+Mem " + canvas.gameState.showFpsAndMemory), false);
            i4    = new MenuItem(8, 4, new String("Back"), true);
        }

        items.addElement( i1 );
        items.addElement( i2 );
        items.addElement( i3 );
        items.addElement( i4 );
    }

    /**
     * Action codes 20 to 22 are shown as 1 to 3, all with the slide-out.
     */
    private void buildBuildItems() {
        items.removeAllElements();

        MenuItem i1;
        MenuItem i2;
        MenuItem i3;

        if ( canvas.gameState.language == 2 ) {
            i1    = new MenuItem(20, 1, new String("Создать"), true);
            i2    = new MenuItem(21, 2, new String("Бой"), true);
            i3    = new MenuItem(22, 3, new String("Назад"), true);
        }
        else {
            i1    = new MenuItem(20, 1, new String("Create"), true);
            i2    = new MenuItem(21, 2, new String("Battle"), true);
            i3    = new MenuItem(22, 3, new String("Back"), true);
        }

        items.addElement( i1 );
        items.addElement( i2 );
        items.addElement( i3 );
    }
}
