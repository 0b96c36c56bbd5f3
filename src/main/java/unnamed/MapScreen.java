/*
 * Runs the strategic map: it loads map and location images step by step across frames, then draws
 * locations, force markers, planned routes and a resource bar for the active player, and reads
 * keys to move the selection, plan moves, pick unit sets and switch players. Three vectors kept
 * parallel to locations hold per-player arrays of building counts, garrison counts and visibility
 * flags. computeVisibility fills these arrays, and the drawing code reads them. Move orders are
 * stored as targets on each location's unit layers. rebuildRoutes turns those targets into
 * per-player node paths found by an exhaustive depth-first search, and drawRoutes draws them.
 */
package unnamed;

import app.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapScreen {
    /**
     * Screen phase chosen in render: 1 loads resources, 2 shows the map, 3 shows the CityView, 4
     * shows the command menu.
     */
    public int state = 1;
    /**
     * Map sub-mode while state is 2: 0 picks a location and a unit set, 1 picks the destination
     * for a move that beginMove started.
     */
    public int subState = 0;
    public CityView cityView = null;
    public Image mapImage, iconsImage, cursorImage, forceIcons;
    public MainCanvas canvas;
    /**
     * Index into locations of the highlighted location; the code checks for a negative value
     * before using it.
     */
    public int selected;
    public FontManager textPainter;
    public InventoryPanel commandMenu;
    /**
     * Index of the location a move starts from, set by beginMove and reset to -1 when the move
     * finishes or is cancelled.
     */
    public int moveFrom;
    /**
     * One vector of Route objects per player index, rebuilt from scratch by rebuildRoutes.
     */
    public Vector[] routes;
    /**
     * ownCounts, garrisonCounts and visibleFlags each hold one array per location, in the same
     * order as locations, and each array has one entry per player.
     */
    public Vector locations, ownCounts, garrisonCounts, visibleFlags;

    public MapScreen(MainCanvas thecanvas) {
        canvas = thecanvas;
    }

    /**
     * Disposes every location and drops the vectors, images, CityView and font. After this, render
     * and the input code would dereference null fields until start() runs again.
     */
    private void release() {
        for (int i = 0; i < locations.size(); i++) {
            ((MapLocation) locations.elementAt(i)).dispose();
        }
        locations.removeAllElements();
        locations = null;
        ownCounts.removeAllElements();
        ownCounts = null;
        garrisonCounts.removeAllElements();
        garrisonCounts = null;
        visibleFlags.removeAllElements();
        visibleFlags = null;
        mapImage = null;
        cursorImage = null;
        iconsImage = null;
        // The frame timer is reset on each screen switch here, so the next screen's first delta
        // does not include the time spent on this one.
        canvas.resetFrameTimer();
        if (cityView != null) {
            cityView.dispose();
            cityView = null;
        }
        if (textPainter != null) {
            // Frees font 1, which loading loaded through textPainter.loadFont(1).
            textPainter.releaseFont(1);
            textPainter = null;
        }
        commandMenu = null;
        forceIcons = null;
    }

    /**
     * Puts the screen back into loading state 1 with empty per-location vectors and a new CityView
     * and InventoryPanel. Call it before render, because render's loading steps append to these
     * vectors.
     */
    public final void start() {
        selected = 0;
        textPainter = canvas.fontRenderer;
        locations = new Vector();
        ownCounts = new Vector();
        garrisonCounts = new Vector();
        visibleFlags = new Vector();
        //
        canvas.loadingScreen.reset();
        canvas.resetFrameTimer();
        cityView = new CityView(canvas);
        commandMenu = new InventoryPanel(canvas);

        state = 1;
    }


    /**
     * Clears the screen and draws the current state. While state is 2, it also handles input once
     * per frame after drawing, so key presses act on what the player last saw.
     */
    public final void render(Graphics g, long delta) {
        // clear screen
        g.setColor(0x000000);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        switch (state) {
            case 1:  // load resources
                try {
                    // Each loading step runs only in a frame where showProgress returns true for
                    // its step index: 0 for the map picture, 1..n for the n locations, n+1 for
                    // shared images and font, n+2 to finish. The numbers 30, 95 and 100 are the
                    // percentages shown.
                    if (canvas.loadingScreen.drawLoading(0, "Map picture", 30, g)) {
                        mapImage = Image.createImage(canvas.gameState.map.basePath + canvas.gameState.map.fileName);
                    }
                    for (int i = 0; i < locations.size(); i++) {
                        // The percentage moves from 30 towards 95 across the locations. With 5
                        // locations, i = 2 gives 30 + 65*2/5 = 56.
                        if (canvas.loadingScreen.drawLoading(1 + i, "Locations", 30 + 65 * i / locations.size(), g)) {
                            // The three arrays are added in the same step as the location's icon,
                            // so ownCounts, garrisonCounts and visibleFlags stay index-aligned
                            // with locations.
                            int[] ownerCount = new int[canvas.gameState.players.length];
                            ownCounts.addElement(ownerCount);
                            int[] garrison = new int[canvas.gameState.players.length];
                            garrisonCounts.addElement(garrison);
                            boolean[] visible = new boolean[canvas.gameState.players.length];
                            visibleFlags.addElement(visible);
                            MapLocation l = (MapLocation) locations.elementAt(i);
                            l.icon = Image.createImage(canvas.gameState.map.basePath + l.title);
                        }
                    }
                    if (canvas.loadingScreen.drawLoading(1 + locations.size(), "Stuff", 95, g)) {
                        textPainter.loadFont(1);
                        iconsImage = Image.createImage("/world/resources_icons.png");
                        forceIcons = Image.createImage("/world/force_icons.png");
                        cursorImage = Image.createImage("/world/cursor_move.png");
                    }
                    if (canvas.loadingScreen.drawLoading(2 + locations.size(), "Finished", 100, g)) {
                        // The counts and visibility are only valid after rebuild(), so it must run
                        // before switching to the map state that draws them.
                        rebuild();
                        setState(2);
                        canvas.loadingScreen.reset();

                        // These HUD messages are queued once, in the frame where the finishing
                        // step runs.
                        canvas.hud.addMessage("Thanks for playing MobiCraft");
                        canvas.hud.addMessage("");
                        canvas.hud.addMessage("It is only BETA build.");
                        canvas.hud.addMessage("Full game is comming soon");
                        canvas.hud.addMessage("");
                        canvas.hud.addMessage("The Game is FREE!");
                        canvas.hud.addMessage("Covered by GNU GPL version 2");

                    }
                    // Called every loading frame, after whichever step ran in it.
                    canvas.loadingScreen.advanceIfDone();
                } catch (Throwable t) {
                    // Any exception or error while loading is reported under this tag instead of
                    // propagating, and the screen stays in state 1.
                    canvas.midlet.mErrorReporter.report("Map.paint()", t.toString());
                }
                break;
            case 2:
                // The map picture is drawn first at the origin so everything after it is painted
                // on top.
                g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                
                switch (subState) {
                    case 0:  // selection
                        // city draw icons
                        drawVisibleLocations(g);
                        // draw move tasks
                        drawRoutes(g);
                        // draw unit signs
                        drawForceCounts(g);
                        // selection box
                        g.setColor(0xFFFFFF);
                        if (selected >= 0) {
                            // A 30x20 box is centred on the selected location's position.
                            g.drawRect(((MapLocation) locations.elementAt(selected)).posX - 15, ((MapLocation) locations.elementAt(selected)).posY - 10, 30, 20);
                        }
                        // draw resources
                        drawHud(g);
                        // The unit strip shows the selected location in selection mode, but the
                        // move source in move mode.
                        drawUnitList(g, selected);
                        break;
                    case 1:  // move
                        drawVisibleLocations(g);
                        drawForceCounts(g);
                        // draw move tasks
                        drawRoutes(g);
                        drawHud(g);
                        drawUnitList(g, moveFrom);
                        if (selected >= 0) {
                            // The move cursor is centred on the candidate destination, and the
                            // arrow runs from the source to that destination.
                            g.drawImage(cursorImage, ((MapLocation) locations.elementAt(selected)).posX, ((MapLocation) locations.elementAt(selected)).posY, Graphics.VCENTER | Graphics.HCENTER );
                            drawArrow(g, moveFrom, selected);
                        }
                        textPainter.drawText(1, g, "Select Move location", 5, 166);
                        break;
                }

                // process input
                handleInput();
                break;
            case 3:
                if (cityView != null) {
                    cityView.paint(g, delta);
                }
                break;
            case 4:
                if (commandMenu != null) {
                    commandMenu.paint(g);
                }
                break;
        }
    }


    /**
     * Handles at most one key action per frame, because every handled key returns at once. The key
     * checks run in a fixed priority order, so when several keys are down the earliest check wins.
     */
    private void handleInput() {
        switch (state) {
            case 2:
                switch (subState) {
                    case 0:
                        if (canvas.inputHandler.isPressed(0)) {
                            canvas.assetLoader.showHelp(20);
                            return;
                        }
                        // Keys 10 and 17 leave the map: the mission selector is closed and all map
                        // resources are released before the canvas moves to screen state 1.
                        if (canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17)) {
                            canvas.serverWorker.close();
                            release();
                            canvas.screenState = 1;
                            return;
                        }
                        if (canvas.inputHandler.isPressed(11) || canvas.inputHandler.isPressed(18)) {
                            nextActiveUser();
                            return;
                        }
                        // Keys 1 and 12 both open the CityView for the selected location.
                        if (canvas.inputHandler.isPressed(1)) {
                            openCity();
                            return;
                        }
                        if (canvas.inputHandler.isPressed(2)) {
                            // own units
                            openGroupMenu(canvas.gameState.currentPlayer);
                            return;
                        }
                        if (canvas.inputHandler.isPressed(3)) {
                            // others
                            int i = canvas.gameState.currentPlayer;
                            int found = 0;
                            for (int j = 0; j < canvas.gameState.players.length - 1; j++) {
                                i = (i + 1) % canvas.gameState.players.length;
                                if (((int[]) garrisonCounts.elementAt(selected))[i] != 0) {
                                    found = 1;
                                    break;
                                }
                            }
                            if (found != 0) {
                                openGroupMenu(i);
                            } else {
                                canvas.hud.addMessage("No other forces in there");
                            }


                            return;
                        }
                        if (canvas.inputHandler.isPressed(12)) {
                            openCity();
                            return;
                        }
                        if (canvas.inputHandler.isPressed(4)) {
                            // cycle selection mode
                            cycleGroup();
                            return;
                        }
                        if (canvas.inputHandler.isPressed(7)) {
                            // move selected/group
                            beginMove();
                            return;
                        }
                        if (canvas.inputHandler.isPressed(8)) {
                            // clear move targets of selected/group
                            deselectUnits();
                            // Routes are rebuilt right after the targets are cleared so the drawn
                            // paths match the new orders.
                            rebuildRoutes();
                            return;
                        }

                        // Keys 15, 16, 13 and 14 follow the selected location's neighbour indices.
                        // In move mode the same keys below move the destination cursor instead.
                        if (canvas.inputHandler.isPressed(15)) {
                            selectNorth();
                            return;
                        }
                        if (canvas.inputHandler.isPressed(16)) {
                            selectSouth();
                            return;
                        }
                        if (canvas.inputHandler.isPressed(13)) {
                            selectWest();
                            return;
                        }
                        if (canvas.inputHandler.isPressed(14)) {
                            selectEast();
                            return;
                        }
                        break;
                    case 1:
                        // move 

                        if (canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17)) {
                            // back to selection
                            moveFrom = -1;
                            subState = 0;
                            return;
                        }
                        if (canvas.inputHandler.isPressed(12)) {
                            // finish
                            finishMove();
                            rebuildRoutes();
                            return;
                        }
                        if (canvas.inputHandler.isPressed(15)) {
                            selectNorth();
                            return;
                        }
                        if (canvas.inputHandler.isPressed(16)) {
                            selectSouth();
                            return;
                        }
                        if (canvas.inputHandler.isPressed(13)) {
                            selectWest();
                            return;

                        }
                        if (canvas.inputHandler.isPressed(14)) {
                            selectEast();
                            return;
                        }
                }
                break;
         default:
                break;
        }
    }

    /**
     * Draws a location's icon only if the current player's visibility flag for it is set.
     */
    private void drawVisibleLocations(Graphics g) {
        for (int i = 0; i < locations.size(); i++) {
            MapLocation l = (MapLocation) locations.elementAt(i);
            if (((boolean[]) visibleFlags.elementAt(i))[canvas.gameState.currentPlayer]) {
                drawLocationIcon(g, i);
            }
        }
    }

    /**
     * Recomputes the per-location counts and visibility, then the routes. Loading calls it once
     * before the map is first shown.
     */
    public final void rebuild() {
        computeVisibility();
        rebuildRoutes();
    }

    /**
     * Rebuilds each location's per-player building and garrison counts. It then marks a location
     * visible to a player if that player owns a building there, has a garrison there, or has a
     * garrison at another location whose inSight list contains this location's index.
     */
    private void computeVisibility() {
        for (int i = 0; i < locations.size(); i++) {
            MapLocation l = (MapLocation) locations.elementAt(i);

            // compute buildings - own force 
            for (int j = 0; j < canvas.gameState.players.length; j++) {
                ((int[]) ownCounts.elementAt(i))[j] = 0;
            }
            Vector buildings = l.scene.buildings;
            for (int j = 0; j < buildings.size(); j++) {
                Building b = (Building) buildings.elementAt(j);
                // Buildings whose owner lies outside the player range, such as -1, are not counted
                // for anyone.
                if (b.owner > -1 && b.owner < canvas.gameState.players.length) {
                    ((int[]) ownCounts.elementAt(i))[b.owner]++;
                }
            }
            // garrisons
            for (int j = 0; j < canvas.gameState.players.length; j++) {
                ((int[]) garrisonCounts.elementAt(i))[j] = 0;
            }
            // The garrison count for index j is the number of non-null entries in the forces'
            // sprite row j.
            for (int j = 0; j < l.forces.layerCount; j++) {
                for (int k = 0; k < l.forces.sprites[j].length; k++) {
                    if (l.forces.sprites[j][k] != null) {
                        ((int[]) garrisonCounts.elementAt(i))[j]++;
                    }
                }
            }
        }
        // This second pass runs only after every location's counts are complete, because a
        // location's visibility can depend on another location's garrison.
        for (int i = 0; i < locations.size(); i++) {
            MapLocation l = (MapLocation) locations.elementAt(i);
            for (int j = 0; j < canvas.gameState.players.length; j++) {
                if (((int[]) ownCounts.elementAt(i))[j] != 0) {
                    // can see
                    ((boolean[]) visibleFlags.elementAt(i))[j] = true;
                    continue;
                }
                if (((int[]) garrisonCounts.elementAt(i))[j] != 0) {
                    // can see
                    ((boolean[]) visibleFlags.elementAt(i))[j] = true;
                    continue;
                }
                for (int k = 0; k < locations.size(); k++) {
                    if (k == i) {
                        continue;
                    }
                    // Only locations where player j has a garrison can grant sight, through their
                    // inSight list.
                    if (((int[]) garrisonCounts.elementAt(k))[j] == 0) {
                        continue;
                    }
                    MapLocation l2 = (MapLocation) locations.elementAt(k);
                    for (int m = 0; m < l2.inSight.size(); m++) {
                        if (((Integer) l2.inSight.elementAt(m)).intValue() == i) {
                            // can see
                            ((boolean[]) visibleFlags.elementAt(i))[j] = true;
                            break;
                        }
                    }
                    // Once the flag is set, the remaining locations need not be checked for this
                    // player.
                    if (((boolean[]) visibleFlags.elementAt(i))[j]) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Markers appear only at locations where the current player has a building or a garrison.
     * There, every player with buildings gets a mark on the upper row and every player with a
     * garrison gets one on the lower row, offset 8 px per player index. For player 2 at posX 100,
     * x = 100 - 10 + 16 = 106.
     */
    private void drawForceCounts(Graphics g) {
        for (int i = 0; i < locations.size(); i++) {
            MapLocation l = (MapLocation) locations.elementAt(i);
            if (((int[]) ownCounts.elementAt(i))[canvas.gameState.currentPlayer] != 0 || ((int[]) garrisonCounts.elementAt(i))[canvas.gameState.currentPlayer] != 0) {
                for (int j = 0; j < canvas.gameState.players.length; j++) {
                    if (((int[]) ownCounts.elementAt(i))[j] != 0) {
                        canvas.logoManager.drawIcon(g, j, l.posX - 10 + 8 * j, l.posY - 10);
                    }
                    if (((int[]) garrisonCounts.elementAt(i))[j] != 0) {
                        canvas.logoManager.drawIconLower(g, j, l.posX - 10 + 8 * j, l.posY);
                    }
                }
            }
        }
    }

    /**
     * Draws the top bar from 12x12 cells of the resource icon sheet: minerals at x 13, gas at x
     * 70, and a race cell at x 120 chosen from cell 2, 3 or 4 by the current player's type. The
     * supply text is drawn against the fixed cap of 40.
     */
    private void drawHud(Graphics g) {
        // resources
        // icon        
        g.drawRegion(iconsImage, 0, 0, 12, 12, Sprite.TRANS_NONE, 12 + 1, 1, Graphics.TOP | Graphics.LEFT );
        // The numeric text sits 12 px right of its icon, at y 3, so it lines up with the icons
        // drawn at y 1.
        textPainter.drawText(1, g, "&n" + canvas.gameState.currentPlayer().minerals, 15 + 12, 3);
        //
        g.drawRegion(iconsImage, 12, 0, 12, 12, Sprite.TRANS_NONE, 58 + 12, 1, Graphics.TOP | Graphics.LEFT );
        textPainter.drawText(1, g, "&n" + canvas.gameState.currentPlayer().gas, 14 + 58 + 12, 3);
        //
        if (canvas.gameState.isCurrentTerran()) {
            g.drawRegion(iconsImage, 24, 0, 12, 12, Sprite.TRANS_NONE, 100 + 20, 1, Graphics.TOP | Graphics.LEFT );
        } else if (canvas.gameState.isCurrentZerg()) {
            g.drawRegion(iconsImage, 36, 0, 12, 12, Sprite.TRANS_NONE, 100 + 20, 1, Graphics.TOP | Graphics.LEFT );
        } else if (canvas.gameState.isCurrentProtoss()) {
            g.drawRegion(iconsImage, 48, 0, 12, 12, Sprite.TRANS_NONE, 100 + 20, 1, Graphics.TOP | Graphics.LEFT );
        }

        textPainter.drawText(1, g, "&n" + canvas.gameState.currentPlayer().supply + "/" + 40, 14 + 100 + 20, 3);
    }

    /**
     * Hands the selected location's scene and forces to the CityView and switches to state 3.
     * enter() runs before the fields are assigned, so it cannot see this location's data.
     */
    private void openCity() {
        canvas.resetFrameTimer();
        cityView.enter();
        cityView.buildingList = ((MapLocation) locations.elementAt(selected)).scene;
        cityView.forces = ((MapLocation) locations.elementAt(selected)).forces;
        state = 3;
    }

    /**
     * Draws the location's icon with its top-left corner at the location's iconX and iconY.
     */
    private void drawLocationIcon(Graphics g, int index) {
        g.drawImage(((MapLocation) locations.elementAt(index)).icon, ((MapLocation) locations.elementAt(index)).iconX, ((MapLocation) locations.elementAt(index)).iconY, Graphics.TOP | Graphics.LEFT);
    }

    private void setState(int newState) {
        canvas.resetFrameTimer();
        state = newState;
    }

    /**
     * Each direction reads one neighbour field of the selected location, where -1 means no
     * neighbour in that direction, so the selection stays put at map edges.
     */
    private void selectNorth() {
        if (-1 != ((MapLocation) locations.elementAt(selected)).northIndex) {
            selected = ((MapLocation) locations.elementAt(selected)).northIndex;
        }
    }

    private void selectSouth() {
        if (-1 != ((MapLocation) locations.elementAt(selected)).southIndex) {
            selected = ((MapLocation) locations.elementAt(selected)).southIndex;
        }
    }

    private void selectWest() {
        if (-1 != ((MapLocation) locations.elementAt(selected)).westIndex) {
            selected = ((MapLocation) locations.elementAt(selected)).westIndex;
        }
    }

    private void selectEast() {
        if (-1 != ((MapLocation) locations.elementAt(selected)).eastIndex) {
            selected = ((MapLocation) locations.elementAt(selected)).eastIndex;
        }
    }

    /**
     * Moves control to the next player after the current one whose slot is not -1. It does not
     * wrap round: at the last active player nothing changes and no message appears. Routes need no
     * rebuild because they are already kept for every player.
     */
    public final void nextActiveUser() {
        int free = -1;
        for (int i = canvas.gameState.currentPlayer + 1; i < canvas.gameState.players.length; i++) {
            if (canvas.gameState.players[i].slot != -1) {
                free = i;
                break;
            }
        }
        if (free == -1) {
            return;
        }
        // The previous player's type is kept so cached CityView images are dropped only when the
        // new player's type differs.
        int i = canvas.gameState.currentPlayer().race;
        canvas.gameState.currentPlayer = free;
        // The CityView's displayed resource values are set to the new player's actual totals.
        cityView.animatedMinerals = canvas.gameState.currentPlayer().minerals;
        cityView.animatedGas = canvas.gameState.currentPlayer().gas;
        if (i != canvas.gameState.currentPlayer().race) {
            canvas.storage.loadRaceImage(canvas.gameState.currentPlayer().race);
            cityView.buildingIcons = null;
            cityView.actionIcons = null;
        }
        // The hatchery and creep images are dropped whenever the new player's type is not 2.
        if (canvas.gameState.currentPlayer().race != 2) {
            cityView.hatcheryImage = null;
            cityView.creepImage = null;
        }
        // Visibility is recomputed on every player change, although the counts themselves do not
        // depend on who is current.
        computeVisibility();
        canvas.hud.addMessage("Active user changed.");
    }

    /**
     * Opens the command menu on the selected location's units for the given player, who may differ
     * from the current player, and switches to state 4.
     */
    private void openGroupMenu(int player) {
        canvas.resetFrameTimer();
        commandMenu.init();
        commandMenu.board = ((MapLocation) locations.elementAt(selected)).forces;
        commandMenu.playerIndex = player;
        state = 4;
    }

    /**
     * Draws the bottom strip for the current player at the given location. The layer mode means:
     * -3 no set, -2 all units, -1 the selection, 0 and up a group index. Before drawing, the mode
     * is corrected: -3 becomes -2 when units exist, and an empty set falls back to -3, returning
     * early without the divider lines.
     */
    private void drawUnitList(Graphics g, int index) {
        LayerManager lm = ((MapLocation) locations.elementAt(index)).forces;
        int player = canvas.gameState.currentPlayer;
        if (lm.layers[player].mode == -3 && lm.countSprites(player) != 0) {
            lm.layers[player].mode = -2;
        }
        if (lm.layers[player].mode == -2) {
            if (lm.countSprites(player) == 0) {
                lm.layers[player].mode = -3;
                return;
            }
            textPainter.drawText(1, g, "&nAll (" + lm.countSprites(player) + ")", 1, 178);
            drawUnits(g, lm);
        } else if (lm.layers[player].mode == -1) {
            if (lm.layers[player].selectedUnits.size() == 0) {
                lm.layers[player].mode = -3;
                return;
            }
            textPainter.drawText(1, g, "&nSel (" + lm.layers[player].selectedUnits.size() + ")", 1, 178);
            drawUnits(g, lm);
        } else if (lm.layers[player].mode >= 0 && lm.layers[player].mode < lm.layers[player].groups.length) {
            if (lm.layers[player].groups[lm.layers[player].mode].size() == 0) {
                lm.layers[player].mode = -3;
                return;
            }
            // Group labels are numbered from 1 on a 58x10 band in that group's colour, so mode 0
            // shows "1 Grp(n)".
            g.setColor(InventoryPanel.groupColors[lm.layers[player].mode]);
            g.fillRect(0, 177, 58, 10);
            textPainter.drawText(1, g, "&n" + (lm.layers[player].mode + 1) + " Grp(" + lm.layers[player].groups[lm.layers[player].mode].size() + ")", 1, 178);
            drawUnits(g, lm);
        }
        g.setColor(0xFFFFFF);
        // The divider lines separate the label column from the icon strip, which starts at x 60.
        g.drawLine(59, 176, 59, 204);
        g.drawLine(0, 176, 176, 176);
    }

    /**
     * Draws one 24x24 cell from forceIcons for each unit in the current set, choosing the column
     * from the unit sprite's frame. In all mode, units come from every group first and then from
     * the extra units, and a running counter places them across the strip.
     */
    private void drawUnits(Graphics g, LayerManager lm) {
        int player = canvas.gameState.currentPlayer;
        if (lm.layers[player].mode == -1) {
            Vector vect = lm.layers[player].selectedUnits;
            int count = vect.size();
            for (int i = 0; i < count; i++) {
                int id = ((Integer) vect.elementAt(i)).intValue();
                g.drawRegion(forceIcons, 24 * lm.sprites[player][id].stageId, 0, 24, 24, Sprite.TRANS_NONE,
                        computeSlotX(i, count), 180, Graphics.TOP | Graphics.LEFT );
            }
            return;
        }
        if (lm.layers[player].mode >= 0 && lm.layers[player].mode < lm.layers[player].groups.length) {
            Vector vect = lm.layers[player].groups[lm.layers[player].mode];
            int count = vect.size();
            for (int i = 0; i < count; i++) {
                int id = ((Integer) vect.elementAt(i)).intValue();
                g.drawRegion(forceIcons, 24 * lm.sprites[player][id].stageId, 0, 24, 24, Sprite.TRANS_NONE,
                        computeSlotX(i, count), 180, Graphics.TOP | Graphics.LEFT );
            }
            return;
        }
        if (lm.layers[player].mode == -2) {
            int count = 0;
            // The total used for spacing comes from countSprites, while the icons come from the
            // group and extra lists.
            int total = lm.countSprites(player);
            for (int i = 0; i < lm.layers[player].groups.length; i++) {
                for (int j = 0; j < lm.layers[player].groups[i].size(); j++, count++) {
                    int id = ((Integer) lm.layers[player].groups[i].elementAt(j)).intValue();
                    g.drawRegion(forceIcons, 24 * lm.sprites[player][id].stageId, 0, 24, 24, Sprite.TRANS_NONE,
                            computeSlotX(count, total), 180, Graphics.TOP | Graphics.LEFT );
                }
            }
            for (int i = 0; i < lm.layers[player].extraUnits.size(); i++, count++) {
                int id = ((Integer) lm.layers[player].extraUnits.elementAt(i)).intValue();
                g.drawRegion(forceIcons, 24 * lm.sprites[player][id].stageId, 0, 24, 24, Sprite.TRANS_NONE,
                        computeSlotX(count, total), 180, Graphics.TOP | Graphics.LEFT );
            }
        }
    }

    // x of an icon slot; icons fill a 116px strip starting at x = 60, overlapping when they don't fit
    private static int computeSlotX(int index, int count) {
        // A single icon goes at x 60, which also avoids dividing by count - 1 = 0 below. With 3
        // icons, 116/3 = 38 leaves room, so indices 0, 1, 2 land at 108, 84, 60. With 6 icons,
        // 116/6 = 19 < 24, so they overlap, and index 0 lands at 60 + 92*5/5 = 152 while index 5
        // lands at 60. Index 0 is always the rightmost icon.
        if (count == 1) {
            return 60;
        }
        if ( 116 / count < 24) {
            return 60 + ((116 - 24) * (count - 1 - index) / (count - 1));
        } else {
            return 60 + (24 * (count - 1 - index));
        }
    }

    /**
     * Starts a move from the selected location if the current unit set is non-empty, switching to
     * destination mode. Otherwise a HUD message explains why nothing happened.
     */
    private void beginMove() {
        LayerManager lm = ((MapLocation) locations.elementAt(selected)).forces;
        int player = canvas.gameState.currentPlayer;
        if (lm.layers[player].mode == -3 || (lm.layers[player].mode == -2 && lm.countSprites(player) == 0) ||
                (lm.layers[player].mode == -1 && lm.layers[player].selectedUnits.size() == 0)) {
            // nothing to move in the sel/grp/all
            canvas.hud.addMessage("Can't move. Select units first.");
            return;
        }
        if (lm.layers[player].mode >= 0 && lm.layers[player].mode < lm.layers[player].groups.length &&
                (lm.layers[player].groups[lm.layers[player].mode].size() == 0)) {
            // nothing to move in the sel/grp/all
            canvas.hud.addMessage("Can't move. Group is empty.");
            return;
        }
        // The source is remembered so finishMove can apply targets to it while the selection
        // roams.
        moveFrom = selected;
        subState = 1;
    }

    /**
     * Applies the selected location as the destination to the current unit set at the move source.
     * The selection then returns to the source and the mode to 0, and the caller rebuilds the
     * routes.
     */
    private void finishMove() {
        // determine target groups
        if (moveFrom == -1) {
            return;
        }
        // Choosing the source itself as destination is refused, and move mode stays active.
        if (selected == moveFrom) {
            canvas.hud.addMessage("Move to another location.");
            return;
        }
        LayerManager lm = ((MapLocation) locations.elementAt(moveFrom)).forces;
        int player = canvas.gameState.currentPlayer;
        if (lm.layers[player].mode == -1) {
            // move selected units
            Vector vect = lm.layers[player].selectedUnits;
            int count = vect.size();
            for (int i = 0; i < count; i++) {
                int id = ((Integer) vect.elementAt(i)).intValue();
                // locate id in extras and groups and modify
                for (int j = 0; j < lm.layers[player].extraUnits.size(); j++) {
                    if (id == ((Integer) lm.layers[player].extraUnits.elementAt(j)).intValue()) {
                        lm.layers[player].extraTargets.setElementAt(new Integer(selected), j);
                    }
                }
                for (int j = 0; j < lm.layers[player].groups.length; j++) {
                    // A selected unit found in a group is taken out of the group and added to the
                    // extra units with its own target, so the group's shared target no longer
                    // applies to it. The scan runs backwards so removing an element does not shift
                    // the indices still to be visited.
                    for (int k = lm.layers[player].groups[j].size() - 1; k >= 0; k--) {
                        if (id == ((Integer) lm.layers[player].groups[j].elementAt(k)).intValue()) {
                            lm.layers[player].extraUnits.addElement(new Integer(id));
                            lm.layers[player].extraTargets.addElement(new Integer(selected));
                            lm.layers[player].groups[j].removeElementAt(k);
                            break;
                        }
                    }
                }
            }
        } else if (lm.layers[player].mode >= 0 && lm.layers[player].mode < lm.layers[player].groups.length) {
            // change group target
            lm.layers[player].groupTargets[lm.layers[player].mode] = selected;
        } else if (lm.layers[player].mode == -2) {
            // change ALL
            for (int j = 0; j < lm.layers[player].groups.length; j++) {
                if (lm.layers[player].groups[j].size() > 0) {
                    lm.layers[player].groupTargets[j] = selected;
                }
            }
            for (int j = 0; j < lm.layers[player].extraUnits.size(); j++) {
                lm.layers[player].extraTargets.setElementAt(new Integer(selected), j);
            }
        }
        selected = moveFrom;
        moveFrom = -1;
        subState = 0;
    }

    /**
     * Clears targets for the current unit set at the selected location, using -1 for no target. In
     * selection mode, grouped units are moved out to the extra units with target -1, as finishMove
     * does. In all mode, every group's target is cleared, including empty groups.
     */
    private void deselectUnits() {
        LayerManager lm = ((MapLocation) locations.elementAt(selected)).forces;
        int player = canvas.gameState.currentPlayer;
        if (lm.layers[player].mode == -1) {
            // clear targets of selected units
            Vector vect = lm.layers[player].selectedUnits;
            int count = vect.size();
            for (int i = 0; i < count; i++) {
                int id = ((Integer) vect.elementAt(i)).intValue();
                // locate id in extras and groups and modify
                for (int j = 0; j < lm.layers[player].extraUnits.size(); j++) {
                    if (id == ((Integer) lm.layers[player].extraUnits.elementAt(j)).intValue()) {
                        lm.layers[player].extraTargets.setElementAt(new Integer(-1), j);
                    }
                }
                for (int j = 0; j < lm.layers[player].groups.length; j++) {
                    for (int k = lm.layers[player].groups[j].size() - 1; k >= 0; k--) {
                        if (id == ((Integer) lm.layers[player].groups[j].elementAt(k)).intValue()) {
                            lm.layers[player].extraUnits.addElement(new Integer(id));
                            lm.layers[player].extraTargets.addElement(new Integer(-1));
                            lm.layers[player].groups[j].removeElementAt(k);
                            break;
                        }
                    }
                }
            }
        } else if (lm.layers[player].mode >= 0 && lm.layers[player].mode < lm.layers[player].groups.length) {
            // clear group target
            lm.layers[player].groupTargets[lm.layers[player].mode] = -1;
        } else if (lm.layers[player].mode == -2) {
            // clear ALL
            for (int j = 0; j < lm.layers[player].groups.length; j++) {
                lm.layers[player].groupTargets[j] = -1;
            }
            for (int j = 0; j < lm.layers[player].extraUnits.size(); j++) {
                lm.layers[player].extraTargets.setElementAt(new Integer(-1), j);
            }
        }
    }

    /**
     * Steps the shown unit set through all, the selection, then each non-empty group in index
     * order, and back to all. Empty sets are skipped, and with nothing to show the mode stays
     * unchanged. From a group, only higher group indices are tried before returning to all.
     */
    private void cycleGroup() {
        LayerManager lm = ((MapLocation) locations.elementAt(selected)).forces;
        int player = canvas.gameState.currentPlayer;
        if (lm.layers[player].mode == -3) {
            if (lm.countSprites(player) != 0) {
                // select
                lm.layers[player].mode = -2;
            }
            return;
        } else if (lm.layers[player].mode == -2) {
            if (lm.layers[player].selectedUnits.size() != 0) {
                lm.layers[player].mode = -1;
                return;
            }
            for (int j = 0; j < lm.layers[player].groups.length; j++) {
                if (lm.layers[player].groups[j].size() != 0) {
                    lm.layers[player].mode = j;
                    return;
                }
            }
            // nothing to display, stay on all

        } else if (lm.layers[player].mode == -1) {
            for (int j = 0; j < lm.layers[player].groups.length; j++) {
                if (lm.layers[player].groups[j].size() != 0) {
                    lm.layers[player].mode = j;
                    return;
                }
            }
            if (lm.countSprites(player) != 0) {
                lm.layers[player].mode = -2;
                return;
            }
        } else if (lm.layers[player].mode >= 0 && lm.layers[player].mode < lm.layers[player].groups.length) {
            for (int j = lm.layers[player].mode + 1; j < lm.layers[player].groups.length; j++) {
                if (lm.layers[player].groups[j].size() != 0) {
                    lm.layers[player].mode = j;
                    return;
                }
                // next
            }
            if (lm.countSprites(player) != 0) {
                lm.layers[player].mode = -2;
                return;
            }
        }
    }

    /**
     * Draws only the current player's routes, one segment per consecutive pair of nodes.
     * Route.size carries the colour index, and a single-node route draws nothing.
     */
    private void drawRoutes(Graphics g) {
        for (int k = 0; k < routes[canvas.gameState.currentPlayer].size(); k++) {
            Route buf = (Route) routes[canvas.gameState.currentPlayer].elementAt(k);
            for (int i = 0; i < buf.data.length - 1; i++) {
                drawRouteLine(g, buf.data[i], buf.data[i + 1], buf.size);
            }
        }
    }

    /**
     * Rebuilds every player's route list from the targets stored at every location. Groups with a
     * target give routes coloured by group index, and extra units with a target give routes with
     * colour -1. Duplicates are merged in addRoute.
     */
    private void rebuildRoutes() {
        // build paths for each individual operation
        routes = new Vector[canvas.gameState.players.length];
        for (int i = 0; i < routes.length; i++) {
            routes[i] = new Vector();
        }
        for (int i = 0; i < locations.size(); i++) {
            LayerManager lm = ((MapLocation) locations.elementAt(i)).forces;
            // all players
            for (int j = 0; j < canvas.gameState.players.length; j++) {
                for (int m = 0; m < lm.layers[j].groups.length; m++) {
                    if (lm.layers[j].groupTargets[m] != -1) {
                        // add route
                        addRoute(j, i, lm.layers[j].groupTargets[m], m);
                    }
                }
                for (int m = 0; m < lm.layers[j].extraUnits.size(); m++) {
                    int target = ((Integer) lm.layers[j].extraTargets.elementAt(m)).intValue();
                    if (target != -1) {
                        // add route
                        addRoute(j, i, target, -1);
                    }
                }
            }
        }
    }

    /**
     * Adds the route with the fewest nodes from startIndex to endIndex through the locations'
     * entries lists, unless one with the same ends and colour already exists. The search is a
     * depth-first walk over every simple path with explicit backtracking, so its cost grows
     * quickly with how connected the map is.
     */
    private void addRoute(int player, int startIndex, int endIndex, int colorIndex) {
        // determine if the start/end are already in the list - fast skip of path calculation
        for (int i = 0; i < routes[player].size(); i++) {
            Route buf = ((Route) routes[player].elementAt(i));
            if ((buf.data[0] == startIndex) && (buf.data[buf.data.length - 1] == endIndex) && (colorIndex == buf.size)) {
                return;
            }
        }
        Vector path = new Vector();
        path.addElement(new Integer(startIndex));
        // currentLink is the index of the next entry to try at the node on top of the path.
        int currentLink = 0;
        Vector bestPath = new Vector();
        while (true) {
            boolean back = false;
            int currentX = ((Integer) path.elementAt(path.size() - 1)).intValue();
            MapLocation l = (MapLocation) locations.elementAt(currentX);
            // outer loop
            if (currentX == endIndex) {
                // reached end
                // is the path better?
                if (bestPath.size() == 0 || path.size() < bestPath.size()) {
                    // best
                    bestPath.removeAllElements();
                    for (int i = 0; i < path.size(); i++) {
                        bestPath.addElement(path.elementAt(i));
                    }
                }
                back = true;
            }
            if (currentLink >= l.entries.size()) {
                back = true;
            }
            if (back) {
                // back up
                if (path.size() == 1) {
                    // finished search
                    break;
                }
                back = false;
                // pop top, search in parent index loop
                MapLocation l2 = (MapLocation) locations.elementAt(((Integer) path.elementAt(path.size() - 2)).intValue());
                for (int i = 0; i < l2.entries.size(); i++) {
                    if (currentX == ((Integer) l2.entries.elementAt(i)).intValue()) {
                        path.removeElementAt(path.size() - 1);
                        currentLink = i + 1;
                        break;
                    }
                }
                continue;
            }
            int connX = ((Integer) l.entries.elementAt(currentLink)).intValue();
            // forward
            // inner loop
            //check for used
            boolean used = false;
            // Nodes already on the path are skipped, so no path visits a location twice and the
            // search always ends.
            for (int i = 0; i < path.size(); i++) {
                if (((Integer) path.elementAt(i)).intValue() == connX) {
                    used = true;
                    break;
                }
            }
            if (used) {
                // next in l (only if not looping
                currentLink++;
                continue;
            }
            // push new
            path.addElement(new Integer(connX));
            // A newly pushed node starts from its first entry.
            currentLink = 0;
        }
        // create Route and add
        if (bestPath.size() == 0) {
            // no paths found
            return;
        }
        Route buf = new Route();
        buf.data = new int[bestPath.size()];
        buf.size = colorIndex;
        for (int i = 0; i < buf.data.length; i++) {
            buf.data[i] = ((Integer) bestPath.elementAt(i)).intValue();
        }
        routes[player].addElement(buf);
    }

    /**
     * Draws one route segment in the colour for colorIndex, with -1 meaning the extra-unit colour.
     * Any other value keeps the current colour. A small dot marks the segment's start.
     */
    private void drawRouteLine(Graphics g, int startIndex, int endIndex, int colorIndex) {
        if (colorIndex >= 0 && colorIndex < InventoryPanel.groupColors.length) {
            g.setColor(InventoryPanel.groupColors[colorIndex]);
        } else if (colorIndex == -1) {
            // group for extra units
            g.setColor(0xBBF682);
        }
        int startX = ((MapLocation) locations.elementAt(startIndex)).posX;
        int startY = ((MapLocation) locations.elementAt(startIndex)).posY;
        int endX = ((MapLocation) locations.elementAt(endIndex)).posX;
        int endY = ((MapLocation) locations.elementAt(endIndex)).posY;
        // Each colour index gets its own offset direction so parallel routes between the same
        // locations don't overlap. The angle is 360*(colorIndex+1)/(groupColors.length+2) degrees,
        // so colour -1 always uses angle 0. The factor 6 and division by 1000 scale the TrigMath
        // result into a pixel shift.
        int offsetX = 6 * TrigMath.cos(360 * (colorIndex + 1) / (InventoryPanel.groupColors.length + 2)) / 1000;
        int offsetY = 6 * TrigMath.sin(360 * (colorIndex + 1) / (InventoryPanel.groupColors.length + 2)) / 1000;
        g.drawLine(startX + offsetX, startY + offsetY, endX + offsetX, endY + offsetY);
        g.fillArc(startX + offsetX - 2, startY + offsetY - 2, 4, 4, 0, 360);
    }

    /**
     * Draws a white arrow from one location to another as two filled triangles sharing the tip at
     * the destination. One has a 6 px base at the start, the other a base 4/5 of the way along,
     * using the unit perpendicular (-dy, dx)/length scaled by 3.
     */
    private void drawArrow(Graphics g, int fromIndex, int toIndex) {
        g.setColor(0xFFFFFF);
        int startX = ((MapLocation) locations.elementAt(fromIndex)).posX;
        int startY = ((MapLocation) locations.elementAt(fromIndex)).posY;
        int endX = ((MapLocation) locations.elementAt(toIndex)).posX;
        int endY = ((MapLocation) locations.elementAt(toIndex)).posY;
        int dx = endX - startX;
        int dy = endY - startY;
        int sq = TrigMath.sqrt(dx * dx + dy * dy);
        // Equal positions give length 0, and returning here avoids dividing by zero.
        if (sq == 0) {
            return;
        }
        // For a move from (0,0) to (40,0), assuming sqrt returns 40, the first triangle is (40,0),
        // (0,3), (0,-3) and the second is (40,0), (32,3), (32,-3).
        g.fillTriangle(endX, endY, startX - 3 * dy / sq, startY + 3 * dx / sq, startX + 3 * dy / sq, startY - 3 * dx / sq);
        g.fillTriangle(endX, endY, startX - 3 * dy / sq + dx * 4 / 5, startY + 3 * dx / sq + dy * 4 / 5, startX + 3 * dy / sq + dx * 4 / 5, startY - 3 * dx / sq + dy * 4 / 5);
    }
}
