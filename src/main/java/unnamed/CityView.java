/*
 * Runs one location's city screen. A staged loader fills the image and sprite fields. After that
 * comes a grid 16 cells wide and 14 tall, with 11-pixel cells drawn 6 pixels down, where the
 * buildings in buildingList are drawn, selected, placed, advanced step by step and given actions.
 * In the active state each paint call clears the screen, draws the current subState and only then
 * calls handleInput, so a key's effect shows on the next frame. All buildings share one Vector,
 * and selectedIndex indexes it: any code that adds or removes elements must leave it at a valid
 * index or -1. enter must run before paint, and buildingList and forces must be assigned before
 * loading reaches its building step.
 */
package unnamed;

import app.MainCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CityView {
    public MainCanvas canvas;
    /**
     * 1 while the staged loader in paint is running and 2 once the grid is interactive;
     * setViewState changes it and also resets the canvas frame timer.
     */
    public int viewState;
    /**
     * Picks the mode inside viewState 2: 0 browses and selects buildings, 2 shows the build menu,
     * and 3 moves the pending building's footprint. paint and handleInput both switch on it, so a
     * new mode needs a case in each.
     */
    public int subState;
    public Image backgroundImage = null;
    public Image buildingIcons = null;
    public Image actionIcons = null;
    public BuildingList buildingList;
    /**
     * Index into buildingList.buildings, or -1 for no selection. It is only valid while the Vector
     * is unchanged, so every removal here either decrements it, moves it to the last element or
     * clears it.
     */
    public int selectedIndex;
    public LayerManager forces;
    public Image maskImage = null;
    public Image actionBarImage = null;
    /**
     * Owns the per-type sprites. loadBuilding prepares the finished look of a type and loadState
     * the under-construction or morphing look, and every draw call here expects the matching load
     * to have happened first.
     */
    public BuildingSprites buildingRenderer;
    public Image creepImage = null;
    public Image hatcheryImage = null;
    public Image pylonImage = null;
    /**
     * Row of the race's build menu that is highlighted. It wraps through selectPrevBuildOption and
     * selectNextBuildOption, and the number keys can also set it directly.
     */
    public int buildMenuIndex;
    /**
     * Holds the footprint being placed in subState 3. Only its x, y and type matter here, and
     * confirmPlacement copies those into a new list entry rather than adding this object itself.
     */
    public Building pendingBuilding;
    /**
     * Recomputed by paintPlacement on every frame of subState 3. Because paint draws before it
     * handles input, confirmPlacement always sees the result for the position that was just drawn.
     */
    public boolean placementValid;
    /**
     * Thickness of the energy and health bars. With 1, each bar is drawn by drawRect with a height
     * of barThickness - 1 = 0, which gives a single pixel row.
     */
    public int barThickness = 1;

    /**
     * Displayed mineral count. paintResources moves it toward the real value a few units per frame
     * instead of jumping, and animatedGas works the same way for gas.
     */
    public int animatedMinerals;
    public int animatedGas;

    public FontManager font;

    /**
     * Starts in the loading state with subState 0. Building data and resources are left for enter
     * and for paint's loading steps.
     */
    public CityView(MainCanvas canvas) {
        this.viewState = 1;
        this.subState = 0;
        this.canvas = canvas;
    }

    /**
     * Prepares for a fresh visit to the city. It makes a new sprite holder and a new pending
     * building at cell (8,7), clears the selection and restarts the loader. buildingList and
     * forces are not set here.
     */
    public final void enter() {
        this.font = this.canvas.fontRenderer;
        this.buildMenuIndex = 0;
        this.buildingRenderer = new BuildingSprites();
        this.pendingBuilding = new Building();
        this.pendingBuilding.x = 8;
        this.pendingBuilding.y = 7;
        this.selectedIndex = -1;
        // Snaps the animated counters to the real values so that entering the screen does not roll
        // the numbers up from a previous visit.
        this.animatedMinerals = this.canvas.gameState.currentPlayer().minerals;
        this.animatedGas = this.canvas.gameState.currentPlayer().gas;
        // Restarting the loader sends paint back through every step. Steps whose images are still
        // held only advance; they do not reload.
        this.canvas.loadingScreen.reset();
        this.canvas.resetFrameTimer();
        this.viewState = 1;
    }

    /**
     * Drops only the per-visit objects: the list references, the sprite holder and the pending
     * building. Background, icons, overlays and the font stay loaded, so the next enter/paint
     * cycle skips reloading them because their fields are non-null.
     */
    private void releaseState() {
        this.buildingList = null;
        this.forces = null;
        if (this.buildingRenderer != null) {
            this.buildingRenderer.release();
        }
        this.buildingRenderer = null;
        this.pendingBuilding = null;
        this.canvas.resetFrameTimer();
    }

    /**
     * Full teardown. It drops everything releaseState drops, plus every image and font 1, so a
     * later visit has to reload all of them through paint's loading steps.
     */
    public final void dispose() {
        this.backgroundImage = null;
        this.creepImage = null;
        this.hatcheryImage = null;
        this.pylonImage = null;
        this.maskImage = null;
        this.actionBarImage = null;
        if (this.font != null) {
            this.font.releaseFont(1);
            this.font = null;
        }
        this.buildingList = null;
        this.forces = null;
        if (this.buildingRenderer != null) {
            this.buildingRenderer.release();
        }
        this.buildingRenderer = null;
        this.pendingBuilding = null;
        this.buildingIcons = null;
        this.actionIcons = null;
        this.canvas.resetFrameTimer();
    }

    /**
     * Draws one frame, and in the active state also processes input. deltaMs is only used for the
     * resource counter animation.
     */
    public final void paint(Graphics g, long deltaMs) {
        g.setColor(0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        // viewState 1 loads one group of resources per loading step, and viewState 2 draws the
        // grid for the current subState and then reads keys.
        switch (this.viewState) {
            case 1:
                try {
                    // The step is advanced on a later frame than the one that loaded its images,
                    // because this check comes before the load call for the same step. Loading is
                    // therefore spread over several paint calls.
                    if (this.canvas.loadingScreen.isStep(0) && this.backgroundImage != null) {
                        this.canvas.loadingScreen.advance();
                    }
                    if (this.canvas.loadingScreen.drawLoading(0, "Location Field", 0, g) && this.backgroundImage == null) {
                        this.backgroundImage = Image.createImage("/location/location_bg.png");
                    }
                    // Step 1 only advances once both the placement mask and the action bar exist.
                    // If either image failed to load, this step is never left.
                    if (this.canvas.loadingScreen.isStep(1) && this.maskImage != null && this.actionBarImage != null) {
                        this.canvas.loadingScreen.advance();
                    }
                    if (this.canvas.loadingScreen.drawLoading(1, "Stuff", 30, g)) {
                        if (this.maskImage == null) {
                            this.maskImage = Image.createImage("/location/mask_new_building.png");
                        }
                        if (this.actionBarImage == null) {
                            this.actionBarImage = Image.createImage("/location/action_bar.png");
                        }
                    }
                    // Step 2 loads sprites for every building in the list, so buildingList must be
                    // set by now. This step has no isStep/advance check of its own here.
                    if (this.canvas.loadingScreen.drawLoading(2, "Buildings", 40, g)) {
                        for (int buildIdx = 0; buildIdx < this.buildingList.buildings.size(); buildIdx++) {
                            Building bldg = (Building) this.buildingList.buildings.elementAt(buildIdx);
                            // These three type and action pairs are buildings in the middle of a
                            // morph, and they keep their in-progress sprite even when complete.
                            // paintBuildings uses the same test, so the two lists must change
                            // together.
                            if ((bldg.type == 27 && bldg.actionId == 56)
                                    || (bldg.type == 35 && bldg.actionId == 57)
                                    || (bldg.type == 37 && bldg.actionId == 55)) {
                                this.buildingRenderer.loadState(bldg.type);
                            } else {
                                // A building counts as finished only when buildProgress equals
                                // buildTime for its type exactly. Every completeness test in this
                                // class uses that equality.
                                if (bldg.buildProgress == BuildingData.buildTime[bldg.type]) {
                                    this.buildingRenderer.loadBuilding(bldg.type);
                                } else {
                                    this.buildingRenderer.loadState(bldg.type);
                                }
                            }
                            // Finished type 27 and any 35 or 36 get the hatchery ground overlay
                            // and the type 39 sprite that fillHatcherySlots places beneath them.
                            // Type 37 and 38 get the creep overlay, and a finished type 3 gets the
                            // pylon area image.
                            if ((bldg.type == 27 && bldg.buildProgress == BuildingData.buildTime[bldg.type])
                                    || bldg.type == 35 || bldg.type == 36) {
                                if (this.hatcheryImage == null) {
                                    this.hatcheryImage = Image.createImage("/location/slush_hatchery.png");
                                }
                                this.buildingRenderer.loadBuilding(39);
                            }
                            if ((bldg.type == 37 && bldg.buildProgress == BuildingData.buildTime[bldg.type])
                                    || bldg.type == 38) {
                                if (this.creepImage == null) {
                                    this.creepImage = Image.createImage("/location/slush_creep.png");
                                }
                            }
                            if (bldg.type == 3 && bldg.buildProgress == BuildingData.buildTime[bldg.type] && this.pylonImage == null) {
                                this.pylonImage = Image.createImage("/location/pylon_area.png");
                            }
                        }
                        // Starts the screen with the first building selected when the list is
                        // non-empty; otherwise the -1 set by enter stays.
                        if (this.buildingList.buildings.size() > 0) {
                            this.selectedIndex = 0; // initial state for building selection
                        }
                    }
                    if (this.canvas.loadingScreen.isStep(3) && this.buildingIcons != null && this.actionIcons != null) {
                        this.canvas.loadingScreen.advance();
                    }
                    // The icon sheets are chosen by race: isCurrentProtoss first, then
                    // isCurrentTerran, and any other race falls through to the third sheet.
                    if (this.canvas.loadingScreen.drawLoading(3, "Icons", 75, g)) {
                        if (this.buildingIcons == null) {
                            if (this.canvas.gameState.isCurrentProtoss()) {
                                this.buildingIcons = Image.createImage("/location/icons_buildings_protoss.png");
                            } else if (this.canvas.gameState.isCurrentTerran()) {
                                this.buildingIcons = Image.createImage("/location/icons_buildings_terran.png");
                            } else {
                                this.buildingIcons = Image.createImage("/location/icons_buildings_zerg.png");
                            }
                        }
                        if (this.actionIcons == null) {
                            if (this.canvas.gameState.isCurrentProtoss()) {
                                this.actionIcons = Image.createImage("/location/icons_actions_protoss.png");
                            } else if (this.canvas.gameState.isCurrentTerran()) {
                                this.actionIcons = Image.createImage("/location/icons_actions_terran.png");
                            } else {
                                this.actionIcons = Image.createImage("/location/icons_actions_zerg.png");
                            }
                        }
                    }
                    // Step 4 loads font 1 and advances within the same frame, unlike the image
                    // steps, which wait for a later frame to advance.
                    if (this.canvas.loadingScreen.isStep(4)) {
                        this.font.loadFont(1);
                        this.canvas.loadingScreen.advance();
                    }
                    // Step 5 ends loading. The screen switches to the interactive grid in browse
                    // mode and the loader is reset for the next visit.
                    if (this.canvas.loadingScreen.isStep(5)) {
                        this.setViewState(2);
                        this.setSubState(0);
                        this.canvas.loadingScreen.reset();
                    }
                    this.canvas.loadingScreen.advanceIfDone();
                } catch (Throwable e) {
                    this.canvas.midlet.mErrorReporter.report("City.paint()", e.toString());
                }
                break;
            case 2:
                // Anchor 20 is Graphics.TOP | LEFT, as in every drawImage and drawRegion call
                // here, so x and y give the top-left corner.
                g.drawImage(this.backgroundImage, 0, 0, 20);
                switch (this.subState) {
                    case 0:
                        this.paintCreep(g);
                        // The ellipse is drawn before the buildings so that sprites cover its
                        // inner part and it frames the selected footprint from below.
                        if (this.selectedIndex != -1) { // selection marker
                            Building sel = (Building) this.buildingList.buildings.elementAt(this.selectedIndex);
                            // The power area of a selected pylon shows only when it is the current
                            // player's and finished, which is the same test paintPylonArea applies
                            // to each pylon.
                            if (sel.type == 3 && sel.owner == this.canvas.gameState.currentPlayer
                                    && sel.buildProgress == BuildingData.buildTime[sel.type]) {
                                this.paintPylonArea(g);
                            }
                            g.setColor(2398244);
                            // Maps cells to pixels as x*11 and 6 + y*11. For a building at (2,3)
                            // that is 4 wide and 3 tall, the ellipse's bounding box is 22, 39, 44,
                            // 33.
                            g.drawArc(0 + sel.x * 11,
                                    6 + sel.y * 11,
                                    BuildingData.width[sel.type] * 11,
                                    BuildingData.height[sel.type] * 11, 0, 360);
                        }
                        this.paintBuildings(g);
                        this.paintResources(g, deltaMs);
                        this.paintSelection(g);
                        break;
                    case 2:
                        this.paintCreep(g);
                        this.paintBuildings(g);
                        this.paintBuildMenu(g);
                        break;
                    // Placement mode draws the pylon area for every pending type except 2 when the
                    // player's race is the one isCurrentProtoss reports, so the player can see
                    // where power reaches.
                    case 3:
                        this.paintCreep(g);
                        if (this.canvas.gameState.isCurrentProtoss() && this.pendingBuilding.type != 2) {
                            this.paintPylonArea(g);
                        }
                        this.paintBuildings(g);
                        this.paintResources(g, deltaMs);
                        this.paintPlacement(g);
                }
                // Input is read after drawing, so changes such as a moved footprint or a new
                // subState appear on the next frame.
                this.handleInput();
        }
    }

    /**
     * Draws every building with its energy bar and health bar. It costs 14 passes over the list,
     * one per grid row.
     */
    private void paintBuildings(Graphics g) {
        for (int i = 0; i < 14; i++) {
            for (int l = 0; l < this.buildingList.buildings.size(); l++) {
                Building bld = (Building) this.buildingList.buildings.elementAt(l);
                // Buildings are drawn in order of their top row, so a building lower on the grid
                // is drawn over one whose top row is higher, whatever its place in the Vector.
                if (bld.y == i) { // draw buildings row by row
                    bld = (Building) this.buildingList.buildings.elementAt(l);
                    if ((bld.type == 27 && bld.actionId == 56)
                            || (bld.type == 35 && bld.actionId == 57)
                            || (bld.type == 37 && bld.actionId == 55)) {
                        this.buildingRenderer.drawState(bld.type, g, 0 + bld.x * 11,
                                6 + bld.y * 11);
                    } else if (bld.type == 39 && bld.actionId != -1) {
                        this.buildingRenderer.drawState(bld.type, g, 0 + bld.x * 11,
                                6 + bld.y * 11);
                    } else {
                        if (bld.buildProgress == BuildingData.buildTime[bld.type]) {
                            this.buildingRenderer.drawBuilding(bld.type, g, 0 + bld.x * 11,
                                    6 + bld.y * 11);
                        } else {
                            this.buildingRenderer.drawState(bld.type, g, 0 + bld.x * 11,
                                    6 + bld.y * 11);
                        }
                    }
                    // Only types with a positive maxEnergy get an energy bar, which also keeps the
                    // division below from dividing by zero.
                    if (BuildingData.maxEnergy[bld.type] > 0) {
                        g.setColor(7303023);
                        // The energy bar sits 2*barThickness + 1 pixels above the footprint's
                        // bottom edge. For y = 2 and height 3 the bottom edge is 6 + 55 = 61, so
                        // with thickness 1 the bar is at row 58 and the health bar is at 60.
                        g.drawRect(0 + bld.x * 11 + 1,
                                6 + (bld.y + BuildingData.height[bld.type]) * 11 - 2 * this.barThickness - 1,
                                BuildingData.width[bld.type] * 11 - 2, this.barThickness - 1);
                        g.setColor(1531862);
                        // The filled width is the full width scaled by energy / maxEnergy, with 2
                        // pixels taken off. For a footprint 3 wide at half energy that is 33/2 - 2
                        // = 14 pixels of width in integer math.
                        g.drawRect(0 + bld.x * 11 + 1,
                                6 + (bld.y + BuildingData.height[bld.type]) * 11 - 2 * this.barThickness - 1,
                                BuildingData.width[bld.type] * 11 * bld.energy / BuildingData.maxEnergy[bld.type] - 2, this.barThickness - 1);
                    }
                    g.setColor(7303023);
                    // A grey track is drawn first and then the coloured health fill over it, so
                    // lost health shows as the grey part.
                    g.drawRect(
                            0 + bld.x * 11 + 1,
                            6 + (bld.y + BuildingData.height[bld.type]) * 11 - this.barThickness,
                            BuildingData.width[bld.type] * 11 - 2, this.barThickness - 1);
                    // The colour follows thirds of maxHp. With maxHp 90, hp 61 or more uses the
                    // first colour, 31 to 60 the second, and 30 or less the third.
                    if (bld.hp > BuildingData.maxHp[bld.type] * 2 / 3) {
                        g.setColor(3648055);
                    } else if (bld.hp > BuildingData.maxHp[bld.type] / 3) {
                        g.setColor(16569920);
                    } else {
                        g.setColor(12062993);
                    }
                    g.drawRect(0 + bld.x * 11 + 1,
                            6 + (bld.y + BuildingData.height[bld.type]) * 11 - this.barThickness,
                            BuildingData.width[bld.type] * 11 * bld.hp / BuildingData.maxHp[bld.type] - 2, this.barThickness - 1);
                }
            }
        }
    }

    /**
     * Draws the ground overlays under all buildings. paint calls this before paintBuildings so the
     * overlays stay behind sprites.
     */
    private void paintCreep(Graphics g) {
        for (int creepIdx = 0; creepIdx < this.buildingList.buildings.size(); creepIdx++) {
            Building creepBldg = (Building) this.buildingList.buildings.elementAt(creepIdx);
            if ((creepBldg.type == 27 && creepBldg.buildProgress == BuildingData.buildTime[creepBldg.type])
                    || creepBldg.type == 35 || creepBldg.type == 36) {
                // The overlay's top-left corner is fixed at 71 pixels left of and 46 pixels above
                // the building's corner. The creep image uses 63 and 47.
                g.drawImage(this.hatcheryImage, 0 + creepBldg.x * 11 - 71,
                        6 + creepBldg.y * 11 - 46, 20);
            }
            if ((creepBldg.type == 37 && creepBldg.buildProgress == BuildingData.buildTime[creepBldg.type])
                    || creepBldg.type == 38) {
                g.drawImage(this.creepImage, 0 + creepBldg.x * 11 - 63,
                        6 + creepBldg.y * 11 - 47, 20);
            }
        }
    }

    /**
     * Draws the power area image for each finished pylon of type 3 owned by the current player.
     * Enemy pylons never show an area.
     */
    private void paintPylonArea(Graphics g) {
        g.setColor(3623263);
        for (int pylonIdx = 0; pylonIdx < this.buildingList.buildings.size(); pylonIdx++) {
            Building pylonBldg = (Building) this.buildingList.buildings.elementAt(pylonIdx);
            if (pylonBldg.type == 3 && pylonBldg.owner == this.canvas.gameState.currentPlayer
                    && pylonBldg.buildProgress == BuildingData.buildTime[pylonBldg.type]) {
                // Subtracting the value mod 2 makes each coordinate even. Java's remainder keeps
                // the sign, so x = 4 gives 44 - 55 = -11 and -11 - (-1) = -10, while x = 6 gives
                // 11 - 1 = 10.
                g.drawImage(this.pylonImage, 0 + pylonBldg.x * 11 - 55 - (0 + pylonBldg.x * 11 - 55) % 2,
                        6 + pylonBldg.y * 11 - 44 - (6 + pylonBldg.y * 11 - 44) % 2, 20);
            }
        }
    }

    /**
     * Draws the pending building and tints each cell of its footprint by canPlaceAt.
     * placementValid is true only if every cell passed.
     */
    private void paintPlacement(Graphics g) {
        int offsetY = 0;
        // Starts true and is cleared by any rejected cell, so one blocked cell is enough to make
        // confirmPlacement do nothing.
        this.placementValid = true;
        this.buildingRenderer.drawBuilding(this.pendingBuilding.type, g, 0 + this.pendingBuilding.x * 11,
                6 + this.pendingBuilding.y * 11);

        // Types 4, 16 and 29 can only go on a type 1 entry, so every type 1 entry is outlined to
        // show the possible targets.
        if (this.pendingBuilding.type == 4 || this.pendingBuilding.type == 16 || this.pendingBuilding.type == 29) {
            for (int k = 0; k < this.buildingList.buildings.size(); k++) {
                Building neutral = (Building) this.buildingList.buildings.elementAt(k);
                if (neutral.type == 1) {
                    g.setColor(7063872);
                    g.drawRect(0 + neutral.x * 11, 6 + neutral.y * 11, BuildingData.width[neutral.type] * 11,
                            BuildingData.height[neutral.type] * 11);
                }
            }
        }
        // Type 27 checks one extra row below its footprint, the same extra row isFreeCell reserves
        // for types 27, 35 and 36.
        if (this.pendingBuilding.type == 27) {
            offsetY = 1;
        }
        // The loops cover exactly width × height (+offsetY) cells starting at the pending
        // building's origin, so a 3 by 2 footprint checks 6 cells.
        for (int cellX = this.pendingBuilding.x; cellX < this.pendingBuilding.x + BuildingData.width[this.pendingBuilding.type]; cellX++) {
            for (int cellY = this.pendingBuilding.y; cellY < this.pendingBuilding.y + BuildingData.height[this.pendingBuilding.type] + offsetY; cellY++) {
                if (this.canPlaceAt(cellX, cellY)) {
                    // Source x 0 holds the allowed-cell mask and source x 12 the blocked-cell
                    // mask. Each shifts by one pixel on odd columns and rows of the footprint, so
                    // the second column reads from x 1 or x 13.
                    g.drawRegion(this.maskImage, 0 + (cellX - this.pendingBuilding.x) % 2,
                            0 + (cellY - this.pendingBuilding.y) % 2, 11, 11,
                            0, 0 + cellX * 11, 6 + cellY * 11, 20);
                } else {
                    this.placementValid = false;
                    g.drawRegion(this.maskImage, 12 + (cellX - this.pendingBuilding.x) % 2, 0 + (cellY - this.pendingBuilding.y) % 2, 11, 11, 0, 0 + cellX * 11, 6 + cellY * 11, 20);
                }
            }
        }
    }

    /**
     * Draws the race's build menu: one 16-pixel row per entry with its icon, name and mineral/gas
     * cost, and the highlighted row under buildMenuIndex.
     */
    private void paintBuildMenu(Graphics g) {
        g.setColor(16777215);
        // The header strip is a fixed 176 pixels wide, independent of the canvas width measured in
        // paint.
        g.fillRect(0, 0, 176, 11);
        this.font.drawText(1, g, "To build:", 20, 2);
        this.font.drawText(1, g, "Min/Gas", 129, 2);
        g.setColor(15681379);
        g.drawLine(10, 10, 156, 10);

        // Row l of the menu is entry l of this array. handleInput indexes the same array with
        // buildMenuIndex and with the number key pressed, so their order must agree.
        int[] availableBuildings = BuildingData.buildMenu(this.canvas.gameState.currentPlayer().race);

        for (int l = 0; l < availableBuildings.length; l++) {
            // The highlight is filled before the icon and text of the same row, so they draw on
            // top of it.
            if (l == this.buildMenuIndex) {
                g.setColor(16777215);
                g.fillRect(6, 13 + l * 16 - 1, 170, 14);
            }
            // Buildable entries use the top row of the icon sheet and locked entries the row at y
            // = 16. Locked entries also hide their name behind dashes but still show their cost.
            if (this.isBuildable(availableBuildings[l])) {
                g.drawRegion(this.buildingIcons, BuildingData.buildingIconIndex[availableBuildings[l]] * 16, 0, 16, 16,
                        0, 5, 12 + l * 16, 20);
                // The row number printed in front of the name is also the number key that picks
                // the row in handleInput. Row l starts at y = 12 + 16*l, so row 2 is at 44.
                this.font.drawText(1, g, l + " " + BuildingData.buildingNames[availableBuildings[l]], 25, 15 + l * 16);
            } else {
                g.drawRegion(this.buildingIcons, BuildingData.buildingIconIndex[availableBuildings[l]] * 16, 16, 16, 16,
                        0, 5, 12 + l * 16, 20);
                this.font.drawText(1, g, l + " --------", 25, 18 + l * 16);
            }
            this.font.drawText(1, g, "" + BuildingData.buildingMinerals[availableBuildings[l]], 129, 15 + l * 16);
            this.font.drawText(1, g, "/", 147, 15 + l * 16);
            this.font.drawText(1, g, "" + BuildingData.buildingGas[availableBuildings[l]], 153, 15 + l * 16);
        }
    }

    /**
     * Decides whether one footprint cell can take the pending building. Special terrain targets
     * come first, then pylon power, then the creep rule, and finally bounds and overlap.
     */
    private boolean canPlaceAt(int x, int y) { // validate building placement
        // These types are valid only when their origin matches a type 1 entry's origin. The test
        // uses the pending building's origin rather than x and y, so every cell of the footprint
        // gets the same answer. Returning before isFreeCell is needed because the cells under the
        // type 1 entry would otherwise count as occupied.
        if (this.pendingBuilding.type == 4 || this.pendingBuilding.type == 16 || this.pendingBuilding.type == 29) {
            for (int i = 0; i < this.buildingList.buildings.size(); i++) {
                Building rock = (Building) this.buildingList.buildings.elementAt(i);
                if (rock.type == 1 && rock.x == this.pendingBuilding.x && rock.y == this.pendingBuilding.y) {
                    return true;
                }
            }
            return false;
        } else if (BuildingData.placementType[this.pendingBuilding.type] == 3
                && this.pendingBuilding.type != 3
                && this.pendingBuilding.type != 2) {
            // For placementType 3 other than types 3 and 2, the cell must lie in range of a
            // finished pylon owned by the current player. The loop stops at the first pylon in
            // range.
            int inRange = 0;
            for (int bi = 0; bi < this.buildingList.buildings.size(); bi++) {
                Building pylonEntry = (Building) this.buildingList.buildings.elementAt(bi);
                if (pylonEntry.type == 3 && pylonEntry.buildProgress == BuildingData.buildTime[pylonEntry.type]
                        && pylonEntry.owner == this.canvas.gameState.currentPlayer) {
                    // The reach depends on the row offset pylon.y - y, from -5 to 4; other offsets
                    // stay 0. A pylon to the right may be a columns away, and one to the left a +
                    // 1. With a pylon at (5,5) and cell (10,6) the offset is -1 and the distance 5
                    // ≤ 6, so the cell is in range.
                    switch (pylonEntry.y - y) {
                        case -5:
                            inRange = pylonEntry.x >= x && Math.abs(pylonEntry.x - x) <= 2
                                    || pylonEntry.x < x && Math.abs(pylonEntry.x - x) <= 3 ? 1 : 0;
                            break;
                        case -4:
                            inRange = pylonEntry.x >= x && Math.abs(pylonEntry.x - x) <= 3
                                    || pylonEntry.x < x && Math.abs(pylonEntry.x - x) <= 4 ? 1 : 0;
                            break;
                        case -3:
                            inRange = pylonEntry.x >= x && Math.abs(pylonEntry.x - x) <= 4
                                    || pylonEntry.x < x && Math.abs(pylonEntry.x - x) <= 5 ? 1 : 0;
                            break;
                        case -2:
                            inRange = pylonEntry.x >= x && Math.abs(pylonEntry.x - x) <= 5
                                    || pylonEntry.x < x && Math.abs(pylonEntry.x - x) <= 6 ? 1 : 0;
                            break;
                        case -1:
                            inRange = pylonEntry.x >= x && Math.abs(pylonEntry.x - x) <= 5
                                    || pylonEntry.x < x && Math.abs(pylonEntry.x - x) <= 6 ? 1 : 0;
                            break;
                        case 0:
                            inRange = pylonEntry.x >= x && Math.abs(pylonEntry.x - x) <= 5
                                    || pylonEntry.x < x && Math.abs(pylonEntry.x - x) <= 6 ? 1 : 0;
                            break;
                        case 1:
                            inRange = pylonEntry.x >= x && Math.abs(pylonEntry.x - x) <= 5
                                    || pylonEntry.x < x && Math.abs(pylonEntry.x - x) <= 6 ? 1 : 0;
                            break;
                        case 2:
                            inRange = pylonEntry.x >= x && Math.abs(pylonEntry.x - x) <= 4
                                    || pylonEntry.x < x && Math.abs(pylonEntry.x - x) <= 5 ? 1 : 0;
                            break;
                        case 3:
                            inRange = pylonEntry.x >= x && Math.abs(pylonEntry.x - x) <= 3
                                    || pylonEntry.x < x && Math.abs(pylonEntry.x - x) <= 4 ? 1 : 0;
                            break;
                        case 4:
                            inRange = pylonEntry.x >= x && Math.abs(pylonEntry.x - x) <= 2
                                    || pylonEntry.x < x && Math.abs(pylonEntry.x - x) <= 3 ? 1 : 0;
                            break;
                        default:
                            break;
                    }
                    if (inRange != 0) {
                        break;
                    }
                }
            }
            // No pylon was in range, so the cell is rejected before the creep and overlap checks
            // run.
            if (inRange == 0) {
                return false;
            }
        }
        // placementType 2 must stand on creep, except type 27, which can start anywhere. Every
        // other placement type must stay off creep, including powered placements that passed the
        // pylon check.
        if (BuildingData.placementType[this.pendingBuilding.type] == 2) {
            if (this.pendingBuilding.type != 27 && !this.isInCreepRange(x, y)) {
                return false;
            }
        } else if (this.isInCreepRange(x, y)) {
            return false;
        }
        // Last of all, the cell must be on the grid and outside every existing footprint.
        return this.isFreeCell(x, y);
    }

    /**
     * Columns 0-15 and rows 0-14 exclusive are on the grid. A cell inside any listed building's
     * footprint is taken, including type 1 entries and type 39 slots.
     */
    private boolean isFreeCell(int cellX, int cellY) { // check the cell is on the map and not occupied by a building
        if (cellX >= 0 && cellY >= 0 && cellX < 16 && cellY < 14) {
            for (int i = 0; i < this.buildingList.buildings.size(); i++) {
                Building blocker = (Building) this.buildingList.buildings.elementAt(i);
                int extraRow = 0;
                // Types 27, 35 and 36 reserve one extra row below their footprint. A type 27 at y
                // = 4 with height 3 blocks rows 4 to 7, which keeps the slot row clear of other
                // buildings.
                if (blocker.type == 27 || blocker.type == 35 || blocker.type == 36) {
                    extraRow = 1;
                }
                if (blocker.x <= cellX && blocker.x + BuildingData.width[blocker.type] - 1 >= cellX
                        && blocker.y <= cellY && blocker.y + extraRow + BuildingData.height[blocker.type] - 1 >= cellY) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reports whether the cell lies within the creep of any finished type 37, any type 38, any
     * finished type 27, or any type 35 or 36. The loop stops at the first source that reaches it.
     */
    private boolean isInCreepRange(int cellX, int cellY) { // check creep range for placement
        int range = 0;
        for (int creepStructureIdx = 0; creepStructureIdx < this.buildingList.buildings.size(); creepStructureIdx++) {
            Building creepStructure = (Building) this.buildingList.buildings.elementAt(creepStructureIdx);
            if ((creepStructure.type == 37 && creepStructure.buildProgress == BuildingData.buildTime[creepStructure.type])
                    || creepStructure.type == 38) {
                // Row offset creepStructure.y - cellY from -5 to 4 picks the horizontal reach.
                // With a type 38 at (6,6) and cell (9,7), the offset is -1 and the source is 3
                // columns to the left, and 3 ≤ 6 covers it.
                switch (creepStructure.y - cellY) {
                    case -5:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 1
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 2 ? 1 : 0;
                        break;
                    case -4:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 3
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 4 ? 1 : 0;
                        break;
                    case -3:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 4
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 5 ? 1 : 0;
                        break;
                    case -2:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 5
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 6 ? 1 : 0;
                        break;
                    case -1:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 5
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 6 ? 1 : 0;
                        break;
                    case 0:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 5
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 6 ? 1 : 0;
                        break;
                    case 1:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 5
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 6 ? 1 : 0;
                        break;
                    case 2:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 4
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 5 ? 1 : 0;
                        break;
                    case 3:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 3
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 4 ? 1 : 0;
                        break;
                    case 4:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 1
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 2 ? 1 : 0;
                        break;
                    default:
                        break;
                }
            } else if ((creepStructure.type == 27 && creepStructure.buildProgress == BuildingData.buildTime[creepStructure.type])
                    || creepStructure.type == 35 || creepStructure.type == 36) {
                // The hatchery family reaches further, from offset -6 to 4. A hatchery at (6,4)
                // covers cell (2,7): the offset is -3, the hatchery is at or right of the cell,
                // and 4 ≤ 5.
                switch (creepStructure.y - cellY) {
                    case -6:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 0
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 3 ? 1 : 0;
                        break;
                    case -5:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 3
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 6 ? 1 : 0;
                        break;
                    case -4:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 4
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 7 ? 1 : 0;
                        break;
                    case -3:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 5
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 8 ? 1 : 0;
                        break;
                    case -2:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 6
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 9 ? 1 : 0;
                        break;
                    case -1:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 6
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 9 ? 1 : 0;
                        break;
                    case 0:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 6
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 9 ? 1 : 0;
                        break;
                    case 1:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 5
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 8 ? 1 : 0;
                        break;
                    case 2:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 4
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 7 ? 1 : 0;
                        break;
                    case 3:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 3
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 6 ? 1 : 0;
                        break;
                    case 4:
                        range = creepStructure.x >= cellX && Math.abs(creepStructure.x - cellX) <= 0
                                || creepStructure.x < cellX && Math.abs(creepStructure.x - cellX) <= 3 ? 1 : 0;
                        break;
                    default:
                        break;
                }
            }
            // range is only written for matching sources and is 0 until the first hit, so breaking
            // here keeps the first positive result.
            if (range != 0) {
                break;
            }
        }
        if (range == 0) {
            return false;
        }
        return true;
    }

    /**
     * A requirement of -1 means the type is always available. Any other value means at least one
     * building of that required type must be counted for the current player.
     */
    private boolean isBuildable(int buildingType) { // check if building type is available
        return BuildingData.requirement[buildingType] == -1 ? true : this.countOwned(
                BuildingData.requirement[buildingType]) > 0;
    }

    private int countOwned(int buildingType) {
        return this.canvas.gameState.getCount(this.canvas.gameState.currentPlayer, buildingType);
    }

    /**
     * Reads the keys pressed this frame for the current subState. Within each mode the checks form
     * one if/else chain, so at most one key is acted on per frame, and earlier keys in the chain
     * win.
     */
    private void handleInput() {
        switch (this.subState) {
            // Browse mode: key 0 shows help, keys 10/17 and 11/18 leave the city, key 1 opens the
            // build menu, keys 13-16 move the selection, key 3 advances one step, and keys 4-9 run
            // actions on the selected building.
            case 0: // keys 4-9 trigger building actions
                if (this.canvas.inputHandler.isPressed(0)) {
                    this.canvas.assetLoader.showHelp(22);
                } else if (!this.canvas.inputHandler.isPressed(10)
                        && !this.canvas.inputHandler.isPressed(17)) {
                    if (!this.canvas.inputHandler.isPressed(11)
                            && !this.canvas.inputHandler.isPressed(18)) {
                        // Before the menu opens, a highlighted row that is no longer buildable
                        // moves back to the nearest buildable row.
                        if (this.canvas.inputHandler.isPressed(1)) { // open the build menu
                            if (!this.isBuildable(BuildingData.buildMenu(this.canvas.gameState.currentPlayer().race)[this.buildMenuIndex])) {
                                this.selectPrevBuildOption();
                            }
                            this.setSubState(2);
                        } else if (this.canvas.inputHandler.isPressed(15)
                                || this.canvas.inputHandler.consumeRepeat(15)) {
                            this.selectBuildingAbove(); // select building above
                        } else if (this.canvas.inputHandler.isPressed(16)
                                || this.canvas.inputHandler.consumeRepeat(16)) {
                            this.selectBuildingBelow(); // select building below
                        } else if (this.canvas.inputHandler.isPressed(13)
                                || this.canvas.inputHandler.consumeRepeat(13)) {
                            this.selectBuildingLeft(); // select building left
                        } else if (this.canvas.inputHandler.isPressed(14)
                                || this.canvas.inputHandler.consumeRepeat(14)) {
                            this.selectBuildingRight(); // select building right
                        } else if (this.canvas.inputHandler.isPressed(3)) { // advance the simulation one step
                            this.stepBuildings();
                        } else if (this.selectedIndex != -1) {
                            // Actions apply only to the current player's own buildings. Enemy
                            // buildings can be selected and inspected but do not respond to keys
                            // 4-9.
                            Building sel = (Building) this.buildingList.buildings.elementAt(this.selectedIndex);
                            if (sel.owner == this.canvas.gameState.currentPlayer) {
                                for (int k = 4; k <= 9; k++) {
                                    if (this.canvas.inputHandler.isPressed(k)) {
                                        int action;
                                        // While the building is under construction only key 9
                                        // works, and it cancels construction with a full refund.
                                        if (sel.buildProgress < BuildingData.buildTime[sel.type]) {
                                            if (k == 9) {
                                                this.cancelBuilding();
                                            }
                                        } else if (sel.actionId == -1) {
                                            // Key k uses row k - 4 of buildActions, so keys 4-9
                                            // map to the six icon slots paintSelection draws.
                                            // Actions 9, 10 and 11 are only tried while counter is
                                            // 0 or less.
                                            action = BuildingData.buildActions[k - 4][sel.type];
                                            if (action != -1) {
                                                if ((action != 9
                                                        && action != 10
                                                        && action != 11) || sel.counter <= 0) {
                                                    this.tryAction(BuildingData.buildActions[k - 4][sel.type]);
                                                }
                                            }
                                            // When the building is idle, the first pressed key
                                            // from 4 to 9 ends input handling for the frame,
                                            // whether or not it mapped to an action.
                                            return;
                                        } else if (k == 9) {
                                            // While an action is running, key 9 cancels it and
                                            // refunds its cost.
                                            this.cancelAction();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Both exits drop the per-visit objects before handing control back to the
                        // map screen. This path also asks the map screen for the next active user,
                        // and the other path has it rebuild.
                        this.releaseState();
                        this.canvas.mapScreen.state = 2;
                        this.canvas.mapScreen.nextActiveUser();
                    }
                } else {
                    this.releaseState();
                    this.canvas.mapScreen.rebuild();
                    this.canvas.mapScreen.state = 2;
                }
                break;
            case 2:
                // Build menu: keys 10/17 close it, key 12 confirms the highlighted row, keys 15/16
                // move between buildable rows, and a number key picks its own row.
                if (this.canvas.inputHandler.isPressed(10) || this.canvas.inputHandler.isPressed(17)) {
                    this.setSubState(0);
                } else if (this.canvas.inputHandler.isPressed(12)) {
                    // Costs are checked before placement starts, and confirmPlacement checks them
                    // again, because resources can change between the two.
                    if (BuildingData.buildingMinerals[BuildingData.buildMenu(this.canvas.gameState.currentPlayer().race)[this.buildMenuIndex]] > this.canvas.gameState.currentPlayer().minerals) {
                        this.canvas.hud.addMessage("Not enough minerals.");
                    } else if (BuildingData.buildingGas[BuildingData.buildMenu(this.canvas.gameState.currentPlayer().race)[this.buildMenuIndex]] > this.canvas.gameState.currentPlayer().gas) {
                        this.canvas.hud.addMessage("Not enough gas.");
                    } else {
                        this.startPlacement();
                        this.setSubState(3);
                    }
                } else if (!this.canvas.inputHandler.isPressed(15)
                        && !this.canvas.inputHandler.consumeRepeat(15)) {
                    if (!this.canvas.inputHandler.isPressed(16)
                            && !this.canvas.inputHandler.consumeRepeat(16)) {
                        int[] mnu = BuildingData.buildMenu(this.canvas.gameState.currentPlayer().race);

                        // Only the first ten rows can be picked by number, since number keys 0-9
                        // map straight to row indexes.
                        for (int k = 0; k < Math.min(mnu.length, 10); k++) {
                            // A locked row ignores its number key. The first buildable row whose
                            // key is pressed becomes the highlight and starts placement if the
                            // player can afford it.
                            if (this.isBuildable(mnu[k]) && this.canvas.inputHandler.isPressed(k)) {
                                this.buildMenuIndex = k;
                                if (BuildingData.buildingMinerals[mnu[this.buildMenuIndex]] > this.canvas.gameState.currentPlayer().minerals) {
                                    this.canvas.hud.addMessage("Not enough minerals.");
                                } else if (BuildingData.buildingGas[mnu[this.buildMenuIndex]] > this.canvas.gameState.currentPlayer().gas) {
                                    this.canvas.hud.addMessage("Not enough gas.");
                                } else {
                                    this.startPlacement();
                                    this.setSubState(3);
                                }
                                break;
                            }
                        }
                    } else {
                        this.selectNextBuildOption();
                    }
                } else {
                    this.selectPrevBuildOption();
                }
                break;
            case 3:
                // Placement: keys 10/17 cancel, key 12 tries to build, and keys 13-16 move the
                // footprint one cell while keeping it fully on the grid.
                if (this.canvas.inputHandler.isPressed(10) || this.canvas.inputHandler.isPressed(17)) {
                    this.setSubState(0);
                } else if (this.canvas.inputHandler.isPressed(12)) {
                    this.confirmPlacement();
                } else if (!this.canvas.inputHandler.isPressed(15)
                        && !this.canvas.inputHandler.consumeRepeat(15)) {
                    if (!this.canvas.inputHandler.isPressed(16)
                            && !this.canvas.inputHandler.consumeRepeat(16)) {
                        if (this.canvas.inputHandler.isPressed(13)
                                || this.canvas.inputHandler.consumeRepeat(13)) {
                            if (this.pendingBuilding.x - 1 >= 0) {
                                --this.pendingBuilding.x;
                            }
                        } else if (this.canvas.inputHandler.isPressed(14)
                                || this.canvas.inputHandler.consumeRepeat(14)) {
                            // Moves right only while x + width < 16, so a footprint 3 wide stops
                            // at x = 13.
                            if (this.pendingBuilding.x + BuildingData.width[this.pendingBuilding.type] < 16) {
                                ++this.pendingBuilding.x;
                            }
                        }
                    } else if (this.pendingBuilding.y + BuildingData.height[this.pendingBuilding.type] < 14) {
                        // Moves down only while y + height < 14, so a footprint 2 tall stops at y
                        // = 12.
                        ++this.pendingBuilding.y;
                    }
                } else if (this.pendingBuilding.y - 1 >= 0) {
                    --this.pendingBuilding.y;
                }
        }
    }

    /**
     * Turns the pending building into the highlighted menu type and pulls it back onto the grid if
     * the new size would spill over the edge.
     */
    private void startPlacement() { // initialize new building placement
        this.pendingBuilding
                .setType(BuildingData.buildMenu(this.canvas.gameState.currentPlayer().race)[this.buildMenuIndex]);
        // Starting at x = 14 with width 4, 14 + 4 = 18 is past 16, so x becomes 12.
        if (this.pendingBuilding.x + BuildingData.width[this.pendingBuilding.type] > 16) {
            this.pendingBuilding.x = 16 - BuildingData.width[this.pendingBuilding.type];
        }
        if (this.pendingBuilding.y + BuildingData.height[this.pendingBuilding.type] > 14) {
            this.pendingBuilding.y = 14 - BuildingData.height[this.pendingBuilding.type];
        }
        try {
            this.buildingRenderer.loadBuilding(
                    BuildingData.buildMenu(this.canvas.gameState.currentPlayer().race)[this.buildMenuIndex]);
        } catch (Throwable e) {
            this.canvas.midlet.mErrorReporter.report("City.InitNewBuilding()", e.toString());
        }
        // Cleared so that a confirm cannot go through before paintPlacement has checked the new
        // footprint.
        this.placementValid = false;
    }

    /**
     * Builds at the pending position if the last drawn placement was valid and the player can
     * still pay. Otherwise it does nothing or shows a message, and placement mode stays open.
     */
    private void confirmPlacement() { // finalize building placement
        if (this.placementValid) {
            if (BuildingData.buildingMinerals[this.pendingBuilding.type] > this.canvas.gameState.currentPlayer().minerals) {
                this.canvas.hud.addMessage("Not enough minerals.");
            } else if (BuildingData.buildingGas[this.pendingBuilding.type] > this.canvas.gameState.currentPlayer().gas) {
                this.canvas.hud.addMessage("Not enough gas.");
            } else {
                // Costs are taken when construction starts, which matches cancelBuilding refunding
                // the full cost.
                this.canvas.gameState.currentPlayer().minerals -= BuildingData.buildingMinerals[this.pendingBuilding.type];
                this.canvas.gameState.currentPlayer().gas -= BuildingData.buildingGas[this.pendingBuilding.type];
                // The new entry gets the current player as owner. The three trailing values differ
                // from the -1 values used for type 1 entries and slots elsewhere, and they are
                // passed as shown.
                this.buildingList.addBuilding(this.pendingBuilding.x, this.pendingBuilding.y,
                        this.canvas.gameState.currentPlayer, this.pendingBuilding.type,
                        1, 0, 0);
                try {
                    this.buildingRenderer.loadState(this.pendingBuilding.type);
                } catch (Throwable e) {
                    this.canvas.midlet.mErrorReporter.report("City.PutNewBuilding()", e.toString());
                }
                // Building on a type 1 entry replaces it, so the matching entry at the same origin
                // is removed. The loop only compares type 1 entries, so the new building is never
                // matched.
                if (this.pendingBuilding.type == 4 || this.pendingBuilding.type == 16 || this.pendingBuilding.type == 29) {
                    for (int i = 0; i < this.buildingList.buildings.size(); i++) {
                        Building rock = (Building) this.buildingList.buildings.elementAt(i);
                        if (rock.type == 1 && rock.x == this.pendingBuilding.x && rock.y == this.pendingBuilding.y) {
                            this.buildingList.buildings.removeElementAt(i);
                            break;
                        }
                    }
                }

                // Selects the last element of the list and returns to browse mode.
                this.selectedIndex = this.buildingList.buildings.size() - 1;
                this.setSubState(0);
            }
        }
    }

    /**
     * Advances the whole city by one step: construction progress, running actions and slot
     * counters. Afterwards it refreshes add-on status and may add new slots.
     */
    private void stepBuildings() { // advance building progress each step
        // The loop runs downward because finishAction can remove the element at i. A removal only
        // shifts elements above i, which have already been handled.
        for (int i = this.buildingList.buildings.size() - 1; i >= 0; i--) {
            Building hatch = (Building) this.buildingList.buildings.elementAt(i);
            // Hatchery-family counters rise by one per step up to 4. When fillHatcherySlots adds a
            // slot it resets the counter, so a new slot can appear every fourth step.
            if ((hatch.type == 27 && hatch.buildProgress == BuildingData.buildTime[hatch.type])
                    || hatch.type == 35 || hatch.type == 36) {
                if (hatch.counter < 4) {
                    ++hatch.counter;
                }
            }

            if (hatch.buildProgress == BuildingData.buildTime[hatch.type]) {
                if (hatch.actionId != -1) {
                    // An action ends in the step where actionProgress + 1 reaches actionTime, so
                    // an action with time 5 finishes on its fifth step.
                    if (hatch.actionProgress + 1 == BuildingData.actionTime[hatch.actionId]) {
                        this.finishAction(i);
                    }
                    ++hatch.actionProgress;
                }
            } else {
                // This is the last step of construction. The building becomes complete, its
                // owner's count goes up, and full sprites and overlays are loaded.
                if (hatch.buildProgress + 1 == BuildingData.buildTime[hatch.type]) {
                    hatch.buildProgress++;
                    // Finds the position of the type in the race's building type list and
                    // increments the count at that same index of buildingCounts.
                    for (int k = 0; k < this.canvas.gameState.players[hatch.owner].buildingCounts.length; k++) {
                        if (BuildingData.getBuildingTypes(this.canvas.gameState.players[hatch.owner].race)[k] == hatch.type) {
                            this.canvas.gameState.players[hatch.owner].buildingCounts[k]++;
                            break;
                        }
                    }
                    // Each step adds maxHp / buildTime in integer math. With maxHp 500 and
                    // buildTime 6 that is 83 per step, and the cap below keeps the total within
                    // maxHp.
                    hatch.hp += BuildingData.maxHp[hatch.type] / BuildingData.buildTime[hatch.type];
                    hatch.energy += BuildingData.maxEnergy[hatch.type] / BuildingData.buildTime[hatch.type];
                    if (hatch.hp > BuildingData.maxHp[hatch.type]) {
                        hatch.hp = BuildingData.maxHp[hatch.type];
                    }
                    // A finished type 27 also needs the type 39 sprite for its slots, and its
                    // counter restarts at 0. The three overlay images are loaded only if they are
                    // not already held.
                    try {
                        this.buildingRenderer.loadBuilding(hatch.type);
                        if (hatch.type == 27) {
                            this.buildingRenderer.loadBuilding(39);
                            hatch.counter = 0;
                        }
                        if (hatch.type == 27 && this.hatcheryImage == null) {
                            this.hatcheryImage = Image.createImage("/location/slush_hatchery.png");
                        }
                        if (hatch.type == 37 && this.creepImage == null) {
                            this.creepImage = Image.createImage("/location/slush_creep.png");
                        }
                        if (hatch.type == 3 && this.pylonImage == null) {
                            this.pylonImage = Image.createImage("/location/pylon_area.png");
                        }
                    } catch (Throwable e) {
                        this.canvas.midlet.mErrorReporter.report("City.DoStep()", e.toString());
                    }
                } else {
                    // A construction step that does not finish adds the same per-step hp and
                    // energy but has no cap, as the last step does.
                    hatch.buildProgress++;
                    hatch.hp += BuildingData.maxHp[hatch.type] / BuildingData.buildTime[hatch.type];
                    hatch.energy += BuildingData.maxEnergy[hatch.type] / BuildingData.buildTime[hatch.type];
                }
            }
        }
        // Runs after every building has advanced, so add-on completion and the new counter values
        // show up in the same step.
        this.updateBuildingStatus();
        this.fillHatcherySlots();
    }

    /**
     * Moves the displayed mineral and gas counts toward the real values, then draws them with
     * supply and the resource icons.
     */
    private void paintResources(Graphics g, long deltaMs) {
        if (this.canvas.gameState.currentPlayer().minerals > this.animatedMinerals) { // animate when minerals increase
            // The step is deltaMs*200/1000 + 1, so at least 1 per frame. At 40 ms it is 9, and
            // going from 100 to 120 shows 109, 118, then 120 because the last step is clamped to
            // the target.
            this.animatedMinerals = this.canvas.gameState.currentPlayer().minerals < this.animatedMinerals + (int) deltaMs * 200 / 1000 + 1
                    ? this.canvas.gameState.currentPlayer().minerals
                    : this.animatedMinerals + (int) deltaMs * 200 / 1000 + 1;
        } else if (this.canvas.gameState.currentPlayer().minerals < this.animatedMinerals) { // animate when minerals decrease
            // Decreases use the same step in the other direction and are clamped so the display
            // never goes below the real value.
            this.animatedMinerals = this.canvas.gameState.currentPlayer().minerals > this.animatedMinerals + -((int) deltaMs * 200 / 1000 + 1)
                    ? this.canvas.gameState.currentPlayer().minerals
                    : this.animatedMinerals + -((int) deltaMs * 200 / 1000 + 1);
        }
        if (this.canvas.gameState.currentPlayer().gas > this.animatedGas) { // animate when gas increases
            this.animatedGas = this.canvas.gameState.currentPlayer().gas < this.animatedGas + (int) deltaMs * 200 / 1000 + 1
                    ? this.canvas.gameState.currentPlayer().gas
                    : this.animatedGas + (int) deltaMs * 200 / 1000 + 1;
        } else if (this.canvas.gameState.currentPlayer().gas < this.animatedGas) { // animate when gas decreases
            this.animatedGas = this.canvas.gameState.currentPlayer().gas > this.animatedGas + -((int) deltaMs * 200 / 1000 + 1)
                    ? this.canvas.gameState.currentPlayer().gas
                    : this.animatedGas + -((int) deltaMs * 200 / 1000 + 1);
        }

        this.canvas.storage.line1 = "&4  " + this.animatedMinerals + "";
        this.canvas.storage.line2 = "&2  " + this.animatedGas + "";
        // Supply is always shown over a fixed 40.
        this.canvas.storage.line3 = "&0  " + this.canvas.gameState.currentPlayer().supply + "/" + 40;
        this.canvas.storage.draw(g);
        // Draws 12-pixel icons at x = 3 and y = 166, 178 and 190, next to the three storage lines.
        // The third icon's source x depends on the race.
        g.drawRegion(this.canvas.mapScreen.iconsImage, 0, 0, 12, 12,
                0, 3, 166, 20);
        g.drawRegion(this.canvas.mapScreen.iconsImage, 12, 0, 12, 12,
                0, 3, 178, 20);
        if (this.canvas.gameState.isCurrentTerran()) {
            g.drawRegion(this.canvas.mapScreen.iconsImage, 24, 0, 12, 12,
                    0, 3, 190, 20);
        } else if (this.canvas.gameState.isCurrentZerg()) {
            g.drawRegion(this.canvas.mapScreen.iconsImage, 36, 0, 12, 12,
                    0, 3, 190, 20);
        } else if (this.canvas.gameState.isCurrentProtoss()) {
            g.drawRegion(this.canvas.mapScreen.iconsImage, 48, 0, 12, 12,
                    0, 3, 190, 20);
        }
    }

    /**
     * Draws the action icons for an idle, finished building of the current player. Otherwise it
     * draws one race-specific icon, and when an action is running, its icon and a progress bar.
     */
    private void paintSelection(Graphics g) {
        if (this.selectedIndex != -1) { // render selected building panel
            Building selected = (Building) this.buildingList.buildings.elementAt(this.selectedIndex);
            if (selected.owner == this.canvas.gameState.currentPlayer) {
                if (selected.buildProgress >= BuildingData.buildTime[selected.type] && selected.actionId == -1) {
                    for (int k = 0; k < 6; k++) {
                        // Actions 9, 10 and 11 are shown while counter is 1 or less, but
                        // handleInput only tries them when counter is 0 or less.
                        if (BuildingData.buildActions[k][selected.type] != -1
                                && ((BuildingData.buildActions[k][selected.type] != 9
                                && BuildingData.buildActions[k][selected.type] != 10
                                && BuildingData.buildActions[k][selected.type] != 11)
                                || selected.counter <= 1)) {
                            // Icons whose requirements fail come from the sheet's second row at y
                            // = 16, so the player sees the action but greyed.
                            if (this.hasRequirements(BuildingData.buildActions[k][selected.type], this.selectedIndex)) {
                                // Slot k is at x = 116 + 20*(k%3) and y = 186 - 20*(1 - k/3), so
                                // slots 0-2 are on row 166 and 3-5 on row 186. Slot 4, for key 8,
                                // lands at (136,186).
                                g.drawRegion(this.actionIcons, BuildingData.actionIconIndex[BuildingData.buildActions[k][selected.type]] * 16, 0, 16,
                                        16, 0, 116 + k % 3 * 20, 186 + (-20 * (1 - k / 3)),
                                        20);
                            } else {
                                g.drawRegion(this.actionIcons, BuildingData.actionIconIndex[BuildingData.buildActions[k][selected.type]] * 16, 16, 16,
                                        16, 0, 116 + k % 3 * 20, 186 + (-20 * (1 - k / 3)),
                                        20);
                            }
                        }
                    }
                } else {
                    int icon;
                    if (this.canvas.gameState.isCurrentTerran()) {
                        icon = 30;
                    } else if (this.canvas.gameState.isCurrentZerg()) {
                        icon = 28;
                    } else {
                        icon = 21;
                    }
                    // This single icon sits at (156,186), which is slot 5, the place of key 9. Key
                    // 9 is also the key that cancels construction or a running action.
                    g.drawRegion(this.actionIcons, icon * 16, 0, 16,
                            16, 0, 156, 186,
                            20);
                }
                if (selected.actionId != -1) {
                    g.drawRegion(this.actionIcons, BuildingData.actionIconIndex[selected.actionId] * 16, 0, 16, 16,
                            0, 80, 169, 20);
                    g.drawRegion(this.actionBarImage, 0, 0, 32, 6,
                            0, 72, 192, 20);
                    // The fill is 32*actionProgress/actionTime pixels wide, so progress 3 of 8
                    // draws 12 of the 32-pixel bar.
                    g.drawRegion(this.actionBarImage, 0, 6, 32 * selected.actionProgress / BuildingData.actionTime[selected.actionId],
                            6, 0, 72, 192, 20);
                }
            }
        }
    }

    /**
     * Checks race-specific prerequisites for an action, usually that the player owns a certain
     * building type. index is used only by the case that reads the selected building's counter.
     */
    private boolean hasRequirements(int type, int index) {
        if (this.canvas.gameState.isCurrentTerran()) {
            switch (type) {
                case 1:
                case 5:
                    return this.countOwned(18) > 0 ? true : false;
                case 2:
                    return this.countOwned(18) > 0 && this.countOwned(22) > 0 ? true
                            : false;
                case 3:
                    // This action needs counter 2 on the building, which updateBuildingStatus sets
                    // only while the linked add-on next to it is finished.
                    if (((Building) this.buildingList.buildings.elementAt(index)).counter == 2) {
                        return true;
                    }
                    return false;
                case 8:
                case 15:
                    return this.countOwned(21) > 0 ? true : false;
                case 9:
                    if (this.countOwned(18) > 0) {
                        return true;
                    }
                    return false;
                default:
                    return true;
            }
        } else if (this.canvas.gameState.isCurrentZerg()) {
            switch (type) {
                case 49:
                    return this.countOwned(28) > 0 ? true : false;
                case 51:
                    return this.countOwned(30) > 0 ? true : false;
                case 52:
                    return this.countOwned(34) > 0 ? true : false;
                case 53:
                    return this.countOwned(33) > 0 ? true : false;
                case 54:
                    return this.countOwned(32) > 0 ? true : false;
                case 55:
                    return this.countOwned(31) > 0 ? true : false;
                case 56:
                    return this.countOwned(28) > 0 ? true : false;
                case 57:
                    return this.countOwned(32) > 0 ? true : false;
                case 63:
                    return this.countOwned(36) > 0 ? true : false;
                case 66:
                    return this.countOwned(35) > 0 ? true : false;
                default:
                    return true;
            }
        } else {
            if (this.canvas.gameState.isCurrentProtoss()) {
                switch (type) {
                    case 31:
                        return this.countOwned(6) > 0 ? true : false;
                    case 32:
                    case 33:
                        return this.countOwned(13) > 0 ? true : false;
                    case 34:
                        return this.countOwned(11) > 0 ? true : false;
                    case 35:
                        return this.countOwned(9) > 0 ? true : false;
                    default:
                        return true;
                }
            }
            // A player whose race matches none of the three checks gets no action.
            return false;
        }
    }

    /**
     * Sets counter on types 14, 20 and 22 from the add-on at offset (+4, +1): 2 when it is
     * finished, 1 while it is building. With no add-on there, counter keeps its previous value.
     */
    private void updateBuildingStatus() {
        for (int i = 0; i < this.buildingList.buildings.size(); i++) {
            Building bld = (Building) this.buildingList.buildings.elementAt(i);
            if (bld.type == 14) {
                for (int j = 0; j < this.buildingList.buildings.size(); j++) {
                    Building map = (Building) this.buildingList.buildings.elementAt(j);
                    // The type must match too. Type 14 only pairs with type 23, 20 with 24, and 22
                    // with 25.
                    if (map.x == bld.x + 4 && map.y == bld.y + 1 && map.type == 23) {
                        if (map.buildProgress == BuildingData.buildTime[map.type]) {
                            bld.counter = 2;
                        } else {
                            bld.counter = 1;
                        }
                        break;
                    }
                }
            } else if (bld.type == 20) {
                for (int j = 0; j < this.buildingList.buildings.size(); j++) {
                    Building ward = (Building) this.buildingList.buildings.elementAt(j);
                    if (ward.x == bld.x + 4 && ward.y == bld.y + 1 && ward.type == 24) {
                        if (ward.buildProgress == BuildingData.buildTime[ward.type]) {
                            bld.counter = 2;
                        } else {
                            bld.counter = 1;
                        }
                        break;
                    }
                }
            } else if (bld.type == 22) {
                for (int j = 0; j < this.buildingList.buildings.size(); j++) {
                    Building ausforge = (Building) this.buildingList.buildings.elementAt(j);
                    if (ausforge.x == bld.x + 4 && ausforge.y == bld.y + 1 && ausforge.type == 25) {
                        if (ausforge.buildProgress == BuildingData.buildTime[ausforge.type]) {
                            bld.counter = 2;
                        } else {
                            bld.counter = 1;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds a type 39 slot under each hatchery-family building whose counter has reached 4. There
     * are at most four slots, on the row y + 3 in columns x to x + 3.
     */
    private void fillHatcherySlots() {
        for (int j = this.buildingList.buildings.size() - 1; j >= 0; j--) {
            Building o;
            Building bld = (Building) this.buildingList.buildings.elementAt(j);
            if ((bld.type == 27 || bld.type == 35 || bld.type == 36)
                    && bld.counter >= 4) {
                // slot states below the hatchery: 0 empty, 1 busy, 2 idle
                int[] itemSlotUsage = new int[4];
                int freeSlots = 0;
                int usedSlots = 0;

                for (int k = 0; k < this.buildingList.buildings.size(); k++) {
                    o = (Building) this.buildingList.buildings.elementAt(k);
                    // Each slot entry is recorded by its column offset, 0 to 3. One running an
                    // action counts as busy and one without an action as idle.
                    if (o.x >= bld.x && o.x < bld.x + 4 && o.y == bld.y + 3
                            && o.type == 39) {
                        if (o.actionId != -1) {
                            itemSlotUsage[o.x - bld.x] = 1;
                            ++usedSlots;
                        } else {
                            itemSlotUsage[o.x - bld.x] = 2;
                            ++freeSlots;
                        }
                    }
                }
                // A slot is added only while fewer than three are idle and at least one column is
                // empty. With slots busy, idle, empty, empty, freeSlots is 1 and usedSlots 1, so
                // one is added at offset 2.
                if (freeSlots < 3 && usedSlots + freeSlots < 4) {
                    for (int m = 0; m < 4; m++) {
                        if (itemSlotUsage[m] == 0) {
                            this.buildingList.addBuilding(bld.x + m, bld.y + 3,
                                    bld.owner, 39, -1, -1, -1);
                            break;
                        }
                    }
                    // The counter is reset only when a slot was due. When the limit is reached it
                    // stays at 4, and the check runs again each step.
                    bld.counter = 0;
                }
            }
        }
    }

    /**
     * Changes the view state and also resets the frame timer so the next deltaMs does not include
     * time spent in the old state.
     */
    private void setViewState(int newState) {
        this.canvas.resetFrameTimer();
        this.viewState = newState;
    }

    private void setSubState(int newState) {
        this.canvas.resetFrameTimer();
        this.subState = newState;
    }

    /**
     * Moves the selection to the nearest building above by scanning rows upward from just above
     * the selected one. The first row with any candidate decides; no selection yet picks index 0.
     */
    private void selectBuildingAbove() {
        int bestIndex;
        int bestDelta;
        int rivalX;
        int delta;
        if (this.selectedIndex == -1) {
            if (this.buildingList.buildings.size() > 0) {
                this.selectedIndex = 0; // first building selection
            }
        } else {
            bestDelta = 16;
            bestIndex = -1;
            Building selected = (Building) this.buildingList.buildings.elementAt(this.selectedIndex);

            // The window allowed on either side grows by one column per row scanned. On the first
            // row up, gap 0 only admits buildings that overlap columns selected.x - width to
            // selected.x + width.
            for (int targetRow = selected.y - 1; targetRow >= 0; targetRow--) {
                int gap = selected.y - 1 - targetRow;

                for (int idx = 0; idx < this.buildingList.buildings.size(); idx++) {
                    Building entry = (Building) this.buildingList.buildings.elementAt(idx);
                    // A candidate's bottom row must be exactly the row being scanned, so a
                    // building is found at its lower edge.
                    if (entry.y + BuildingData.height[entry.type] - 1 == targetRow
                            && entry.x + BuildingData.width[entry.type] >= selected.x - gap
                            && entry.x <= selected.x + BuildingData.width[selected.type] + gap) {
                        // A candidate fully inside the selected building's columns scores -1,
                        // which beats any other candidate. Others score by how far their edge is
                        // from the selected building's x.
                        if (entry.x >= selected.x && entry.x + BuildingData.width[entry.type] - 1 <= selected.x + BuildingData.width[selected.type] - 1) {
                            delta = -1;
                        } else {
                            rivalX = Math.min(
                                    Math.abs(entry.x + BuildingData.width[entry.type] - 1 - selected.x),
                                    Math.abs(entry.x - BuildingData.width[selected.type] + 1 - selected.x));
                            delta = rivalX;
                        }
                        if (delta < bestDelta) {
                            bestDelta = delta;
                            bestIndex = idx;
                        }
                    }
                }

                // The search stops at the first row that produced a candidate, so a nearer row
                // always wins over a better-aligned building further up.
                if (bestIndex >= 0) {
                    this.selectedIndex = bestIndex;
                    break;
                }
            }
        }

    }

    /**
     * Mirror of selectBuildingAbove going down. Scanning starts at the row just below the selected
     * footprint, and candidates are matched by their top row.
     */
    private void selectBuildingBelow() {
        int idx;
        int indexGap;
        int bestDelta;
        int bestIndex;
        int delta;
        int alignedX;
        if (this.selectedIndex == -1) {
            if (this.buildingList.buildings.size() > 0) {
                this.selectedIndex = 0; // initial selection down
            }
        } else {
            bestDelta = 16;
            bestIndex = -1;
            Building selected = (Building) this.buildingList.buildings.elementAt(this.selectedIndex);

            // The scan stops before row 14, the grid's last row bound.
            for (int targetRow = selected.y + BuildingData.height[selected.type]; targetRow < 14; targetRow++) {
                indexGap = targetRow - selected.y - BuildingData.height[selected.type];

                for (idx = 0; idx < this.buildingList.buildings.size(); idx++) {
                    Building other = (Building) this.buildingList.buildings.elementAt(idx);
                    if (other.y == targetRow && other.x + BuildingData.width[other.type] >= selected.x - indexGap
                            && other.x <= selected.x + BuildingData.width[selected.type] + indexGap) {
                        if (other.x >= selected.x && other.x + BuildingData.width[other.type] - 1 <= selected.x + BuildingData.width[selected.type] - 1) {
                            delta = -1;
                        } else {
                            alignedX = Math.min(
                                    Math.abs(other.x + BuildingData.width[other.type] - 1 - selected.x),
                                    Math.abs(other.x - BuildingData.width[selected.type] + 1 - selected.x));
                            delta = alignedX;
                        }

                        if (delta < bestDelta) {
                            bestDelta = delta;
                            bestIndex = idx;
                        }
                    }
                }

                if (bestIndex >= 0) {
                    this.selectedIndex = bestIndex;
                    break;
                }
            }
        }

    }

    /**
     * Same search across columns to the left. Candidates are matched by their rightmost column,
     * vertical overlap is scored the same way, and the starting bound is 14 rows.
     */
    private void selectBuildingLeft() {
        int alignedY;
        if (this.selectedIndex == -1) {
            if (this.buildingList.buildings.size() > 0) {
                this.selectedIndex = 0;
            }
        } else {
            int bestDelta = 14;
            int bestIndex = -1;
            Building selected = (Building) this.buildingList.buildings.elementAt(this.selectedIndex);

            for (int col = selected.x - 1; col >= 0; col--) {
                int gap = selected.x - 1 - col;

                for (int i = 0; i < this.buildingList.buildings.size(); i++) {
                    Building entry = (Building) this.buildingList.buildings.elementAt(i);
                    // The row window widens by one per column scanned, so farther columns admit
                    // buildings further above or below.
                    if (entry.x + BuildingData.width[entry.type] - 1 == col
                            && entry.y + BuildingData.height[entry.type] >= selected.y - gap
                            && entry.y <= selected.y + BuildingData.height[selected.type] + gap) {
                        if (entry.y >= selected.y && entry.y + BuildingData.height[entry.type] - 1 <= selected.y + BuildingData.height[selected.type] - 1) {
                            alignedY = -1;
                        } else {
                            alignedY = Math.min(
                                    Math.abs(entry.y + BuildingData.height[entry.type] - 1 - selected.y),
                                    Math.abs(entry.y - BuildingData.height[selected.type] + 1 - selected.y));
                        }

                        if (alignedY < bestDelta) {
                            bestDelta = alignedY;
                            bestIndex = i;
                        }
                    }
                }

                if (bestIndex >= 0) {
                    this.selectedIndex = bestIndex;
                    break;
                }
            }
        }

    }

    /**
     * Scans to the right, starting at the first column past the selected footprint. Candidates are
     * matched by their leftmost column.
     */
    private void selectBuildingRight() {
        int alignedY;
        if (this.selectedIndex == -1) {
            if (this.buildingList.buildings.size() > 0) {
                this.selectedIndex = 0; // initial position
            }
        } else {
            int bestDelta = 14;
            int bestIndex = -1;
            Building selected = (Building) this.buildingList.buildings.elementAt(this.selectedIndex);

            for (int col = selected.x + BuildingData.width[selected.type]; col < 16; col++) {
                int gap = col - selected.x - BuildingData.width[selected.type];

                for (int entryIdx = 0; entryIdx < this.buildingList.buildings.size(); entryIdx++) {
                    Building entry = (Building) this.buildingList.buildings.elementAt(entryIdx);
                    if (entry.x == col && entry.y + BuildingData.height[entry.type] >= selected.y - gap
                            && entry.y <= selected.y + BuildingData.height[selected.type] + gap) {
                        if (entry.y >= selected.y && entry.y + BuildingData.height[entry.type] - 1 <= selected.y + BuildingData.height[selected.type] - 1) {
                            alignedY = -1;
                        } else {
                            alignedY = Math.min(
                                    Math.abs(entry.y + BuildingData.height[entry.type] - 1 - selected.y),
                                    Math.abs(entry.y - BuildingData.height[selected.type] + 1 - selected.y));
                        }

                        if (alignedY < bestDelta) {
                            bestDelta = alignedY;
                            bestIndex = entryIdx;
                        }
                    }
                }

                if (bestIndex >= 0) {
                    this.selectedIndex = bestIndex;
                    break;
                }
            }
        }
    }

    /**
     * Moves the highlight back one row, wrapping around. It keeps going until a buildable row is
     * reached, which requires at least one buildable row in the menu.
     */
    private void selectPrevBuildOption() {
        // Adding length - 1 before taking the modulus avoids a negative index: with 8 rows, 0
        // becomes 7.
        this.buildMenuIndex = (this.buildMenuIndex
                + BuildingData.buildMenu(this.canvas.gameState.currentPlayer().race).length - 1)
                % BuildingData.buildMenu(this.canvas.gameState.currentPlayer().race).length;
        if (!this.isBuildable(
                BuildingData.buildMenu(this.canvas.gameState.currentPlayer().race)[this.buildMenuIndex])) {
            this.selectPrevBuildOption();
        }

    }

    /**
     * Moves forward one row and wraps from the last row to 0. Like the backward move, it recurses
     * past locked rows.
     */
    private void selectNextBuildOption() {
        this.buildMenuIndex = (this.buildMenuIndex + 1) % BuildingData.buildMenu(this.canvas.gameState.currentPlayer().race).length;
        if (!this.isBuildable(
                BuildingData.buildMenu(this.canvas.gameState.currentPlayer().race)[this.buildMenuIndex])) {
            this.selectNextBuildOption();
        }

    }

    /**
     * Only reached for a building under construction. It refunds the full cost, puts back whatever
     * the building replaced or detaches it from its parent, and removes it.
     */
    private void cancelBuilding() {
        Building bld;
        if (this.selectedIndex != -1) {
            bld = (Building) this.buildingList.buildings.elementAt(this.selectedIndex);
            this.canvas.gameState.currentPlayer().minerals += BuildingData.buildingMinerals[bld.type];
            this.canvas.gameState.currentPlayer().gas += BuildingData.buildingGas[bld.type];
            Building hatch;
            switch (bld.type) {
                case 4:
                case 16:
                case 29:
                    // A cancelled type 4, 16 or 29 puts a type 1 entry back at its origin with
                    // owner -1, undoing the removal done in confirmPlacement.
                    this.buildingList.addBuilding(bld.x, bld.y, -1, 1,
                            -1, -1, -1);
                    try {
                        this.buildingRenderer.loadBuilding(1);
                    } catch (Throwable e) {
                        this.canvas.midlet.mErrorReporter.report("City.CancelBuilding()", e.toString());
                    }
                    break;
                case 23:
                case 24:
                case 25:
                    for (int i = 0; i < this.buildingList.buildings.size(); i++) {
                        hatch = (Building) this.buildingList.buildings.elementAt(i);
                        // An add-on of type 23, 24 or 25 sits at parent.x + width and parent.y +
                        // height - 2, where tryAction placed it. That parent's action and counter
                        // are cleared.
                        if (bld.x == hatch.x + BuildingData.width[hatch.type]
                                && bld.y == hatch.y + BuildingData.height[hatch.type] - 2) {
                            hatch.actionId = -1;
                            hatch.actionProgress = 0;
                            hatch.counter = 0;
                            break;
                        }
                    }
            }
            // The building is removed by its stored index after any addBuilding above, and the
            // selection then moves to the last element.
            this.buildingList.buildings.removeElementAt(this.selectedIndex);
            this.selectedIndex = this.buildingList.buildings.size() - 1;
        }
    }

    /**
     * Starts an action on the selected building after checking requirements and resources, and
     * some actions first create an add-on entry. On success the cost is paid and actionProgress
     * restarts at 0.
     */
    private boolean tryAction(int action) {
        if (this.selectedIndex == -1) {
            return false;
        } else if (!this.hasRequirements(action, this.selectedIndex)) {
            return false;
        } else if (!this.hasResources(action)) {
            return false;
        } else {
            int actor;
            if (this.canvas.gameState.isCurrentTerran()) {
                switch (action) {
                    case 9:
                    case 10:
                    case 11:
                        actor = -1;
                        Building bunker = (Building) this.buildingList.buildings.elementAt(this.selectedIndex);
                        // The add-on needs a free 2 by 2 block just right of the building,
                        // covering its two lowest rows. Any blocked cell rejects the action
                        // without a message.
                        if (!this.isFreeCell(bunker.x + BuildingData.width[bunker.type],
                                bunker.y + BuildingData.height[bunker.type] - 2)) {
                            return false;
                        } else if (!this.isFreeCell(bunker.x + BuildingData.width[bunker.type] + 1,
                                bunker.y + BuildingData.height[bunker.type] - 2)) {
                            return false;
                        } else if (!this.isFreeCell(bunker.x + BuildingData.width[bunker.type],
                                bunker.y + BuildingData.height[bunker.type] - 1)) {
                            return false;
                        } else if (!this.isFreeCell(bunker.x + BuildingData.width[bunker.type] + 1,
                                bunker.y + BuildingData.height[bunker.type] - 1)) {
                            return false;
                        } else {
                            if (action == 9) {
                                actor = 23;
                            } else if (action == 10) {
                                actor = 24;
                            } else if (action == 11) {
                                actor = 25;
                            }
                            // The add-on is created at once, under construction and owned by the
                            // same player. cancelAction and cancelBuilding find it again by this
                            // same offset.
                            this.buildingList.addBuilding(bunker.x + BuildingData.width[bunker.type],
                                    bunker.y + BuildingData.height[bunker.type] - 2, bunker.owner, actor,
                                    1, 0, 0);
                            try {
                                this.buildingRenderer.loadState(actor);
                            } catch (Throwable e) {
                                this.canvas.midlet.mErrorReporter.report("City.TryBuildingAction()", e.toString());
                            }
                            break;
                        }
                }
            } else if (this.canvas.gameState.isCurrentZerg()) {
                // These morph actions only preload the sprite of the resulting type (38, 35 or
                // 36). finishAction does the actual replacement.
                switch (action) {
                    case 55:
                        try {
                            this.buildingRenderer.loadState(38);
                        } catch (Throwable e) {
                            this.canvas.midlet.mErrorReporter.report("City.TryBuildingAction()", e.toString());
                        }
                        break;
                    case 56:
                        try {
                            this.buildingRenderer.loadState(35);
                        } catch (Throwable e) {
                            this.canvas.midlet.mErrorReporter.report("City.TryBuildingAction()", e.toString());
                        }
                        break;
                    case 57:
                        try {
                            this.buildingRenderer.loadState(36);
                        } catch (Throwable e) {
                            this.canvas.midlet.mErrorReporter.report("City.TryBuildingAction()", e.toString());
                        }
                }
            }
            // Costs are paid as the action starts. cancelAction refunds the same amounts.
            this.canvas.gameState.currentPlayer().minerals -= BuildingData.actionMinerals[action];
            this.canvas.gameState.currentPlayer().gas -= BuildingData.actionGas[action];
            Building selected;
            (selected = (Building) this.buildingList.buildings.elementAt(this.selectedIndex)).actionId = action;
            selected.actionProgress = 0;
            return true;
        }
    }

    /**
     * Shows a message and returns false for the first resource that falls short; minerals are
     * checked before gas.
     */
    private boolean hasResources(int action) {
        if (BuildingData.actionMinerals[action] > this.canvas.gameState.currentPlayer().minerals) {
            this.canvas.hud.addMessage("Not enough minerals.");
            return false;
        } else if (BuildingData.actionGas[action] > this.canvas.gameState.currentPlayer().gas) {
            this.canvas.hud.addMessage("Not enough gase.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only reached while the selected building has an action running. It undoes the action's side
     * effects, refunds its cost and leaves the building idle.
     */
    private void cancelAction() {
        Building bld;
        if (this.selectedIndex != -1) {
            bld = (Building) this.buildingList.buildings.elementAt(this.selectedIndex);
            if (this.canvas.gameState.isCurrentZerg()) {
                // A cancelled morph goes back to the finished sprite of the type it started from:
                // 55 to 37, 56 to 27, 57 to 35.
                switch (bld.actionId) {
                    case 55:
                        try {
                            this.buildingRenderer.loadBuilding(37);
                        } catch (Throwable e) {
                            this.canvas.midlet.mErrorReporter.report("City.CancelAction()", e.toString());
                        }
                        break;
                    case 56:
                        try {
                            this.buildingRenderer.loadBuilding(27);
                        } catch (Throwable e) {
                            this.canvas.midlet.mErrorReporter.report("City.CancelAction()", e.toString());
                        }
                        break;
                    case 57:
                        try {
                            this.buildingRenderer.loadBuilding(35);
                        } catch (Throwable e) {
                            this.canvas.midlet.mErrorReporter.report("City.CancelAction()", e.toString());
                        }
                }
            } else if (this.canvas.gameState.isCurrentTerran()) {
                switch (bld.actionId) {
                    case 9:
                    case 10:
                    case 11:
                        // Removes the first entry at the add-on offset, which is the add-on
                        // tryAction created there.
                        for (int i = 0; i < this.buildingList.buildings.size(); i++) {
                            Building afx = (Building) this.buildingList.buildings.elementAt(i);
                            if (afx.x == bld.x + BuildingData.width[bld.type]
                                    && afx.y == bld.y + BuildingData.height[bld.type] - 2) {
                                this.buildingList.buildings.removeElementAt(i);
                                break;
                            }
                        }
                        bld.counter = 0;
                }
            }
            // The refund reads actionId before it is reset to -1 below, so these two lines must
            // stay before that reset.
            this.canvas.gameState.currentPlayer().minerals += BuildingData.actionMinerals[bld.actionId];
            this.canvas.gameState.currentPlayer().gas += BuildingData.actionGas[bld.actionId];
            bld.actionId = -1;
            bld.actionProgress = 0;
        }

    }

    /**
     * Applies the result of a finished action on the building at index. It may replace the
     * building, spawn a unit into forces, or remove the building, and it keeps selectedIndex in
     * step with any removal.
     */
    private void finishAction(int index) {
        Building bld = (Building) this.buildingList.buildings.elementAt(index);
        Stage unit;
        // The race 2 branch handles the same morph ids, 55-57, that tryAction and cancelAction
        // treat under isCurrentZerg.
        if (this.canvas.gameState.players[bld.owner].race == 2) {
            switch (bld.actionId) {
                case 55:
                    // A morph removes the old entry and adds a new one of the resulting type at
                    // the same place and owner. The new type's count goes up, and for 55 the old
                    // type's count goes down.
                    this.buildingList.buildings.removeElementAt(index);
                    this.buildingList.addBuilding(bld.x, bld.y, bld.owner, 38,
                            -1, -1, -1);
                    // Selection follows the list: if this building was selected, the selection
                    // moves to the last element; an index above the removed one drops by one.
                    if (this.selectedIndex == index) {
                        this.selectedIndex = this.buildingList.buildings.size() - 1;
                    } else if (this.selectedIndex > index) {
                        --this.selectedIndex;
                    }
                    this.canvas.gameState.adjustCount(bld.owner, 38, 1);
                    this.canvas.gameState.adjustCount(bld.owner, 37, -1);
                    try {
                        this.buildingRenderer.loadBuilding(38);
                    } catch (Throwable e) {
                        this.canvas.midlet.mErrorReporter.report("City.FinishBuildingAction()", e.toString());
                    }
                    break;
                case 56:
                    this.buildingList.buildings.removeElementAt(index);
                    this.buildingList.addBuilding(bld.x, bld.y, bld.owner, 35,
                            -1, -1, -1);
                    if (this.selectedIndex == index) {
                        this.selectedIndex = this.buildingList.buildings.size() - 1;
                    } else if (this.selectedIndex > index) {
                        --this.selectedIndex;
                    }
                    this.canvas.gameState.adjustCount(bld.owner, 35, 1);
                    try {
                        this.buildingRenderer.loadBuilding(35);
                    } catch (Throwable e) {
                        this.canvas.midlet.mErrorReporter.report("City.FinishBuildingAction()", e.toString());
                    }
                    break;
                case 57:
                    this.buildingList.buildings.removeElementAt(index);
                    this.buildingList.addBuilding(bld.x, bld.y, bld.owner, 36,
                            -1, -1, -1);
                    if (this.selectedIndex == index) {
                        this.selectedIndex = this.buildingList.buildings.size() - 1;
                    } else if (this.selectedIndex > index) {
                        --this.selectedIndex;
                    }
                    this.canvas.gameState.adjustCount(bld.owner, 36, 1);
                    try {
                        this.buildingRenderer.loadBuilding(36);
                    } catch (Throwable e) {
                        this.canvas.midlet.mErrorReporter.report("City.FinishBuildingAction()", e.toString());
                    }
                    break;
                // These action ids finish without spawning anything; only the final reset of the
                // action applies.
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                    break;
                default:
                    // Any other action spawns a unit through setStage. An id not listed in the
                    // inner switch still adds a Stage to the owner's forces, without calling
                    // setStage.
                    unit = new Stage();

                    switch (bld.actionId) {
                        case 48:
                            unit.setStage(21, true);
                            break;
                        case 49:
                            unit.setStage(14, true);
                            break;
                        case 50:
                            unit.setStage(20, true);
                            break;
                        case 51:
                            unit.setStage(16, true);
                            break;
                        case 52:
                            unit.setStage(15, true);
                            break;
                        case 53:
                            unit.setStage(18, true);
                            break;
                        case 54:
                            unit.setStage(19, true);
                            break;
                        default:
                            break;
                    }
                    this.forces.addSprite(bld.owner, unit);
                    // Every spawning action except 54 also removes the building that ran it and
                    // clears or shifts the selection to match.
                    if (bld.actionId != 54) {
                        if (this.selectedIndex == index) {
                            this.selectedIndex = -1;
                        } else if (this.selectedIndex > index) {
                            --this.selectedIndex;
                        }
                        this.buildingList.buildings.removeElementAt(index);
                    }
            }
        } else if (this.canvas.gameState.players[bld.owner].race == 1) {
            // Race 1 actions 9 to 28 produce nothing here. Their effects, such as add-ons, were
            // set up in tryAction.
            switch (bld.actionId) {
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                    break;
                default:
                    unit = new Stage();
                    switch (bld.actionId) {
                        case 0:
                            unit.setStage(10, true);
                            break;
                        case 1:
                            unit.setStage(12, true);
                            break;
                        case 2:
                            unit.setStage(11, true);
                            break;
                        case 3:
                            unit.setStage(8, true);
                            break;
                        case 4:
                            unit.setStage(6, true);
                            break;
                        case 5:
                            unit.setStage(7, true);
                            break;
                        case 6:
                            unit.setStage(5, true);
                            break;
                        case 7:
                            unit.setStage(9, true);
                            break;
                        case 8:
                            unit.setStage(13, true);
                            break;
                        default:
                            break;
                    }
                    this.forces.addSprite(bld.owner, unit);
            }
        } else if (this.canvas.gameState.players[bld.owner].race == 3) {
            // Race 3 actions 36 to 47 produce nothing here. 29 to 35 spawn units, and other ids
            // reach the default branch.
            switch (bld.actionId) {
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                    break;
                default:
                    unit = new Stage();
                    switch (bld.actionId) {
                        case 29:
                            unit.setStage(25, true);
                            break;
                        case 30:
                            unit.setStage(1, true);
                            break;
                        case 31:
                            unit.setStage(4, true);
                            break;
                        case 32:
                            unit.setStage(3, true);
                            break;
                        case 33:
                            unit.setStage(2, true);
                            break;
                        case 34:
                            unit.setStage(23, true);
                            break;
                        case 35:
                            unit.setStage(0, true);
                            break;
                        default:
                            break;
                    }
                    this.forces.addSprite(bld.owner, unit);
            }
        }
        // The reset goes through the local reference, so it still applies after the building has
        // been removed from the list.
        bld.actionId = -1;
        bld.actionProgress = 0;
    }
}
