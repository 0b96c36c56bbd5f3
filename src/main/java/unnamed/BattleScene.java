/*
 * Runs one turn-based fight between two forces of up to eight unit slots each, and render is
 * called once per frame to both draw and read input. State 0 loads assets over several loader
 * stages: it fills force 0 at random and gives force 1 the same roster. STATE_MAIN lets the player
 * choose an ability for units of side 0 and then side 1, storing each choice in placements.
 * Targeted abilities pass through STATE_TARGETING first. When side 1 confirms, the placements go
 * to the simulator, and STATE_RESOLVING applies the resulting PendingAction entries as elapsed
 * reaches their times. Slots across both forces are numbered side*8+column.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BattleScene {

    /**
     * Owning canvas; it supplies input, the timer, resource loading, fonts, overlays, the status
     * panel and the next game state once the battle ends.
     */
    public MainCanvas game;
    /**
     * 0 means loading, and values 1 to 4 match the STATE_ constants below; render's switch uses
     * the literal values for cases 2 to 4.
     */
    public int state = 0;
    /**
     * Force currently being commanded, 0 or 1. It is -1 only briefly while the code searches for
     * the first occupied slot.
     */
    public int side = 0;
    /**
     * Slot 0..7 of the selected unit in forces[side]. Slots 0-3 and 4-7 form two groups of four,
     * which drawCursor places in separate columns of the screen.
     */
    public int column = 0;
    /**
     * While true the lobby overlay is drawn, and the next pressed key only closes it.
     */
    public boolean menuOpen;
    /**
     * Index 0..5 into the selected unit's waves array; it is set to -1 when targeting is
     * cancelled.
     */
    public int abilityIndex = 0;
    /**
     * Queued orders indexed [side][column]. An ability of -1 means no order, and a target holds a
     * global slot number 0..15.
     */
    public Placement[][] placements;
    public SlotPanel[] forces;
    /**
     * One entry per ability slot, 1 when usable and 0 otherwise, rebuilt by computeAbilities
     * whenever abilitiesComputed is false.
     */
    public int[] abilityEnabled;
    public FontManager textPainter;
    public Image battleFieldImage;
    /**
     * Frame time accumulated in the current state; it animates the cursors and is compared against
     * PendingAction.time while resolving.
     */
    public int elapsed;
    /**
     * Selected slot 0..7 in the force being targeted, or -1 when none has been found yet.
     */
    public int targetIndex = -1;
    /**
     * Lets computeAbilities and computeTargets run once per selection instead of on every frame.
     * Clearing a flag forces a recompute on the next frame.
     */
    public boolean abilitiesComputed;
    public boolean targetsComputed;
    /**
     * Set by computeTargets: 1 when the targets lie in the other force and 0 when they lie in the
     * acting force. The drawn force is |side - targetRange|; for example, side 1 with range 1
     * gives force 0.
     */
    public int targetRange = 0;

    public UnitManager board;
    public BattleSimulator ai;
    /**
     * Timed actions; ai.resolveTurn fills it, and applyAction can append follow-up entries while
     * they are being applied.
     */
    public Vector pendingActions;

    public Sprite zergIcon;
    public Sprite protossIcon;
    public Sprite terranIcon;

    public FlippableSprite selectCursor;
    public FlippableSprite targetCursor;

    /**
     * Eight flags, where 1 marks a selectable slot in force |side - targetRange|. computeTargets
     * only sets entries, so the confirm and cancel paths zero it.
     */
    public int[] targets;

    /**
     * Values for state; the loading phase has no constant and is state 0.
     */
    static final int STATE_MAIN = 1;
    static final int STATE_TARGETING = 2;
    static final int STATE_RESOLVING = 3;
    static final int STATE_GAME_OVER = 4;

    /**
     * Only stores the canvas; init must run before the first render.
     */
    public BattleScene(MainCanvas game) {
        this.game = game;
    }

    /**
     * Builds fresh panels, board, simulator, queue and arrays, then puts the scene into loading
     * state 0. It must be called again after dispose before the next render.
     */
    public final void init() {
        textPainter = game.fontRenderer;
        textPainter.loadFont(1);

        // The two panels differ only in mirroring; loading passes the negated flag to setupLevel
        // for each unit.
        forces = new SlotPanel[2];
        forces[0] = new SlotPanel();
        forces[1] = new SlotPanel();
        forces[0].mirrored = true;
        forces[1].mirrored = false;

        board = null;
        board = new UnitManager();

        ai = null;
        ai = new BattleSimulator(game);

        pendingActions = new Vector();

        // Restarts the loader stage sequence and the timer so that state 0 begins at its first
        // stage.
        game.resourceLoader.reset();
        game.resetTimer();

        menuOpen = false;
        state = 0;

        targets = new int[8];
        abilityEnabled = new int[6];

        targetsComputed = false;
        abilitiesComputed = false;

        // All sixteen placements start with ability -1, so no order is queued before the player
        // chooses one.
        placements = new Placement[2][8];
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 8; x++) {
                placements[y][x] = new Placement();
                placements[y][x].ability = -1;
            }
        }
    }

    /**
     * Releases the font, panels, board and simulator and drops every battle reference. Render must
     * not run again until init has rebuilt them, because most fields are then null.
     */
    private void dispose() {
        textPainter.releaseFont(1);

        forces[0].reset();
        forces[1].reset();
        forces[0] = null;
        forces[1] = null;
        forces = null;

        battleFieldImage = null;

        board.clear();
        board = null;

        ai.release();
        ai = null;

        pendingActions.removeAllElements();
        pendingActions = null;

        zergIcon = null;
        protossIcon = null;
        terranIcon = null;

        selectCursor = null;
        targetCursor = null;

        abilityEnabled = null;
        targets = null;

        game.resetTimer();
    }

    /**
     * Draws one frame and handles at most one input action for the current state. elapsedTime is
     * added to elapsed in every state except loading.
     */
    public final void render(Graphics g, long elapsedTime) {
        int option;

        // Clears the whole screen to black before each state draws its own scene.
        g.setColor(0x00000000);
        g.fillRect(0, 0, game.getWidth(), game.getHeight());
        switch (state) {
            // Each block runs only on a frame where drawLoading returns true for its stage number.
            // The stages depend on each other: force 2 copies force 1, and the icon stage needs
            // both forces loaded.
            case 0: {
                try {
                    if (game.resourceLoader.drawLoading(0, "Units. Force 1", 35, g)) {

                        for (int x = 0; x < 8; x++) {
                            // Picks a level of nextInt(27) - 1. For example, a draw of 0 gives -1,
                            // which empties the slot, and a draw of 9 gives level 8.
                            forces[0].slots[x].levelId = game.gameClock.nextInt(27) - 1;
                            if (forces[0].slots[x].levelId == -1) {
                                forces[0].slots[x] = null;
                            }
                        }

                        for (int x = 0; x < 8; x++) {
                            if (forces[0].slots[x] != null) {
                                // Loads seven frame sets (0, 6 and 1 to 5) for the unit's level
                                // before setupLevel and load use the board.
                                board.loadUnitFrame(forces[0].slots[x].levelId, 0);
                                board.loadUnitFrame(forces[0].slots[x].levelId, 6);
                                board.loadUnitFrame(forces[0].slots[x].levelId, 1);
                                board.loadUnitFrame(forces[0].slots[x].levelId, 2);
                                board.loadUnitFrame(forces[0].slots[x].levelId, 3);
                                board.loadUnitFrame(forces[0].slots[x].levelId, 4);
                                board.loadUnitFrame(forces[0].slots[x].levelId, 5);

                                forces[0].slots[x].setupLevel(forces[0].slots[x].levelId, !forces[0].mirrored);
                                forces[0].slots[x].load(forces[0].slots[x].levelId, board);
                            }
                        }
                    }

                    if (game.resourceLoader.drawLoading(1, "Units. Force 2", 70, g)) {

                        // Mirrors force 1's roster slot by slot, so both sides field the same
                        // levels. A slot that is empty in force 0 is emptied in force 1 as well.
                        for (int x = 0; x < 8; x++) {
                            if (forces[0].slots[x] == null) {
                                forces[1].slots[x] = null;
                            } else {
                                forces[1].slots[x].levelId = forces[0].slots[x].levelId;
                            }
                        }

                        for (int x = 0; x < 8; x++) {
                            if (forces[1].slots[x] != null) {
                                board.loadUnitFrame(forces[1].slots[x].levelId, 0);
                                board.loadUnitFrame(forces[1].slots[x].levelId, 6);
                                board.loadUnitFrame(forces[1].slots[x].levelId, 1);
                                board.loadUnitFrame(forces[1].slots[x].levelId, 2);
                                board.loadUnitFrame(forces[1].slots[x].levelId, 3);
                                board.loadUnitFrame(forces[1].slots[x].levelId, 4);
                                board.loadUnitFrame(forces[1].slots[x].levelId, 5);

                                forces[1].slots[x].setupLevel(forces[1].slots[x].levelId, !forces[1].mirrored);
                                forces[1].slots[x].load(forces[1].slots[x].levelId, board);
                            }
                        }
                    }

                    if (game.resourceLoader.drawLoading(2, "Battle Field", 70, g)) {
                        battleFieldImage = Image.createImage("/battle/battle_field.png");
                    }

                    if (game.resourceLoader.drawLoading(3, "Icons", 90, g)) {
                        // Gives the simulator both panels once every unit has been set up.
                        ai.copySides(forces[0], forces[1]);

                        zergIcon = new Sprite(Image.createImage("/battle/icons_battle_zerg.png"), 16, 16);
                        protossIcon = new Sprite(Image.createImage("/battle/icons_battle_protoss.png"), 16, 16);
                        terranIcon = new Sprite(Image.createImage("/battle/icons_battle_terran.png"), 16, 16);

                        game.resourceLoader.reset();

                        selectCursor = new FlippableSprite("/battle/cursor_select.png", 41, 25, -2, 14, 200, 7);
                        targetCursor = new FlippableSprite("/battle/cursor_select_red.png", 41, 25, -2, 14, 200, 7);

                        // Scans global slots 0..15 and keeps the first occupied one. For example,
                        // if force 0 is empty and force 1's slot 2 is filled, i=10 gives side 1
                        // and column 2.
                        side = -1;
                        column = -1;
                        for (int i = 0; i < 16; i++) {
                            if (forces[i / 8].slots[i % 8] != null && side == -1) {
                                side = i / 8;
                                column = i % 8;
                            }
                        }

                        setState(STATE_MAIN);
                    }

                    // Called on every loading frame so the loader can move on once the current
                    // stage is finished.
                    game.resourceLoader.advanceIfDone();
                    return;

                } catch (Throwable t) {
                    game.midlet.mErrorReporter.report("Battle.paint()", t.toString());
                    return;
                }
            }
            // Work is ordered as recompute abilities, check for defeat, advance animation, draw,
            // and finally handle one input. Setting STATE_GAME_OVER still lets this frame finish.
            case STATE_MAIN: {
                if (!abilitiesComputed) {
                    abilitiesComputed = true;
                    computeAbilities();
                }

                if (isSideDefeated()) {
                    setState(STATE_GAME_OVER);
                }

                // The accumulated time drives the cursor animation in drawCursor.
                elapsed += elapsedTime;

                forces[0].update(elapsedTime);
                forces[1].update(elapsedTime);

                board.advanceProjectiles(elapsedTime);

                g.drawImage(battleFieldImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                drawCursor(g);

                // Projectiles are drawn once before and once after both unit panels, with the flag
                // choosing which pass this is. Force 1's panel is shifted 96 pixels to the right.
                board.drawProjectiles(g, true);
                forces[0].drawSlots(g, 0, 0);
                forces[1].drawSlots(g, 96, 0);
                board.drawProjectiles(g, false);

                drawUnitStats(g);
                drawAbilityIcons(g);

                if (menuOpen) {
                    game.lobby.draw(g, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The else-if chain means the first matching input wins. While the menu is open,
                // any key only closes it, and none of the other actions below run on that frame.
                if (menuOpen && game.inputController.isAnyPressed()) {
                    menuOpen = false;
                } else if( (game.inputController.isPressed(11)) || 
                           (game.inputController.isPressed(18))) {
                    menuOpen = true;
                // Shortcuts for ability icons
                } else if (game.inputController.isPressed(12)) {
                    option = 0;
                    if (abilityEnabled[option] == 1) {
                        abilityIndex = option;
                        if (forces[side].slots[column].waves[abilityIndex] != null && hasEnoughResources()) {
                            if (isPlacementAbility()) {
                                placements[side][column].ability = abilityIndex;
                                placements[side][column].target = column + (side * 8);
                            } else {
                                setState(STATE_TARGETING);
                            }
                        }
                    }
                } else if (game.inputController.isPressed(4)) {
                    option = 0;
                    if (abilityEnabled[option] == 1) {
                        abilityIndex = option;
                        if (forces[side].slots[column].waves[abilityIndex] != null && hasEnoughResources()) {
                            if (isPlacementAbility()) {
                                placements[side][column].ability = abilityIndex;
                                placements[side][column].target = column + (side * 8);
                            } else {
                                setState(STATE_TARGETING);
                            }
                        }
                    }
                } else if (game.inputController.isPressed(5)) {
                    option = 1;
                    if (abilityEnabled[option] == 1) {
                        abilityIndex = option;
                        if (forces[side].slots[column].waves[abilityIndex] != null && hasEnoughResources()) {
                            if (isPlacementAbility()) {
                                placements[side][column].ability = abilityIndex;
                                placements[side][column].target = column + (side * 8);
                            } else {
                                setState(STATE_TARGETING);
                            }
                        }
                    }
                } else if (game.inputController.isPressed(6)) {
                    option = 2;
                    if (abilityEnabled[option] == 1) {
                        abilityIndex = option;
                        if (forces[side].slots[column].waves[abilityIndex] != null && hasEnoughResources()) {
                            if (isPlacementAbility()) {
                                placements[side][column].ability = abilityIndex;
                                placements[side][column].target = column + (side * 8);
                            } else {
                                setState(STATE_TARGETING);
                            }
                        }
                    }
                } else if (game.inputController.isPressed(7)) {
                    option = 3;
                    if (abilityEnabled[option] == 1) {
                        abilityIndex = option;
                        if (forces[side].slots[column].waves[abilityIndex] != null && hasEnoughResources()) {
                            if (isPlacementAbility()) {
                                placements[side][column].ability = abilityIndex;
                                placements[side][column].target = column + (side * 8);
                            } else {
                                setState(STATE_TARGETING);
                            }
                        }
                    }
                } else if (game.inputController.isPressed(8)) {
                    option = 4;
                    if (abilityEnabled[option] == 1) {
                        abilityIndex = option;
                        if (forces[side].slots[column].waves[abilityIndex] != null && hasEnoughResources()) {
                            if (isPlacementAbility()) {
                                placements[side][column].ability = abilityIndex;
                                placements[side][column].target = column + (side * 8);
                            } else {
                                setState(STATE_TARGETING);
                            }
                        }
                    }
                } else if (game.inputController.isPressed(9)) {
                    option = 5;
                    if (abilityEnabled[option] == 1) {
                        abilityIndex = option;
                        if (forces[side].slots[column].waves[abilityIndex] != null && hasEnoughResources()) {
                            if (isPlacementAbility()) {
                                placements[side][column].ability = abilityIndex;
                                placements[side][column].target = column + (side * 8);
                            } else {
                                setState(STATE_TARGETING);
                            }
                        }
                    }
                } else if( (game.inputController.isPressed(10)) ||
                           (game.inputController.isPressed(17)) ) {
                    // Input codes 10 and 17 leave the battle: the resources are released and the
                    // game returns to state 1.
                    dispose();
                    System.gc();
                    game.state = 1;
                } else if (game.inputController.isPressed(0)) {
                    abilitiesComputed = false;
                    if (side == 0) {
                        side = -1;
                        for (int i = 0; i < 8; i++) {
                            if (forces[1].slots[i] != null && side == -1) {
                                side = 1;
                                column = i;
                            }
                        }
                    } else {
                        ai.resolveTurn(placements[0], placements[1], pendingActions, board);
                        // Resolution times are compared with elapsed, so it restarts from zero for
                        // the new queue.
                        elapsed = 0;
                        for (int i = 0; i < 16; i++) {
                            placements[i / 8][i % 8].ability = -1;
                            placements[i / 8][i % 8].target = -1;
                        }
                        side = 0;
                        setState(STATE_RESOLVING);
                    }
                } else if (game.inputController.isPressed(15)) {
                    // Steps back within the current group of four and wraps: 0 goes to 3, 4 goes
                    // to 7, and any other column goes down by one. Empty slots are skipped, so
                    // from column 4 with slot 7 empty the cursor stops on 6. The loop ends because
                    // the starting slot is occupied.
                    do {
                        if ((column == 0) || (column == 4)) {
                            column += 3;
                        } else {
                            column--;
                        }

                    } while (forces[side].slots[column] == null);

                    abilitiesComputed = false;
                } else if (game.inputController.isPressed(14)) {
                    // Input codes 14 and 13 both move to the other group of four through
                    // nextColumn.
                    column = nextColumn();
                    abilitiesComputed = false;
                } else if (game.inputController.isPressed(16)) {
                    // Steps forward with wrap, where 3 goes to 0 and 7 goes to 4, and skips empty
                    // slots as the backward step does.
                    do {
                        if ((column == 3) || (column == 7)) {
                            column -= 3;
                        } else {
                            column++;
                        }
                    } while (forces[side].slots[column] == null);

                    abilitiesComputed = false;
                } else if (game.inputController.isPressed(13)) {
                    column = nextColumn();
                    abilitiesComputed = false;
                }
                // Leaving targetIndex at -1 lets computeTargets record the first flagged slot when
                // targeting starts.
                targetIndex = -1;
                return;
            }
            // Targeting: targets are computed once, the flagged slots are drawn, and one input is
            // handled per frame.
            case 2: {
                elapsed += elapsedTime;

                if (!targetsComputed) {
                    targetsComputed = true;
                    computeTargets();
                }

                // An ability whose kind flags no slot returns to STATE_MAIN with a notice; the
                // rest of this frame still draws.
                if (targetIndex == -1) {
                    game.notificationOverlay.show("No valid targets.");
                    targetsComputed = false;
                    setState(STATE_MAIN);
                }

                forces[0].update(elapsedTime);
                forces[1].update(elapsedTime);
                board.advanceProjectiles(elapsedTime);

                g.drawImage(battleFieldImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                drawCursor(g);

                drawTargets(g);

                board.drawProjectiles(g, true);

                forces[0].drawSlots(g, 0, 0);
                forces[1].drawSlots(g, 96, 0);

                board.drawProjectiles(g, false);

                drawUnitStats(g);

                drawAbilityIcons(g);

                // Input code 12 confirms the highlighted target: it clears the flags and queues
                // the order through commitPlacement.
                if (game.inputController.isPressed(12)) {
                    for (int i = 0; i < 8; i++) {
                        targets[i] = 0;
                    }
                    targetsComputed = false;
                    commitPlacement();
                } else if( (game.inputController.isPressed(10)) ||
                           (game.inputController.isPressed(17)) ) {
                    // Cancelling clears the flags, the indexes and any order already stored for
                    // the acting slot.
                    for (int i = 0; i < 8; i++) {
                        targets[i] = 0;
                    }
                    targetIndex = -1;
                    abilityIndex = -1;
                    placements[side][column].ability = -1;
                    placements[side][column].target = -1;
                    targetsComputed = false;
                    setState(STATE_MAIN);
                } else if (game.inputController.isPressed(15)) {
                    // Cycles within the current group of four with the same wrap as column
                    // selection, but over flagged slots. The loop ends because targetIndex itself
                    // is flagged.
                    do {
                        if ((targetIndex == 0) || (targetIndex == 4)) {
                            targetIndex += 3;
                        } else {
                            targetIndex--;
                        }
                    } while (targets[targetIndex] == 0);
                } else if (game.inputController.isPressed(16)) {
                    do {
                        if ((targetIndex == 3) || (targetIndex == 7)) {
                            targetIndex -= 3;
                        } else {
                            targetIndex++;
                        }
                    } while (targets[targetIndex] == 0);
                } else if (game.inputController.isPressed(14)) {
                    // When the drawn force is force 1 (|side - targetRange| == 1), code 14 moves
                    // from slots 0-3 to 4-7. It takes the same position if that slot is flagged,
                    // otherwise the first flagged slot in 4-7; from 4-7 it does nothing. For
                    // example, side 0 at target 2 with targets[6] set moves to 6.
                    if (Math.abs(side - targetRange) == 1) {
                        if (targetIndex >= 4) {

                        } else if (targets[targetIndex + 4] != 0) {
                            targetIndex += 4;
                        } else {
                            for (int i = 4; i < 8; i++) {
                                if (targets[i] != 0) {
                                    targetIndex = i;
                                    break;
                                }
                            }
                        }
                    } else {
                        if (targetIndex <= 3) {

                        } else if (targets[targetIndex - 4] != 0) {
                            targetIndex -= 4;
                        } else {
                            for (int i = 0; i < 4; i++) {
                                if (targets[i] != 0) {
                                    targetIndex = i;
                                    break;
                                }
                            }
                        }
                    }
                } else if (game.inputController.isPressed(13)) {
                    // This is the mirror of code 14: it moves toward 4-7 when the drawn force is
                    // force 0 and toward 0-3 otherwise, using the same fallback to the first
                    // flagged slot.
                    if (Math.abs(side - targetRange) == 0) {
                        if (targetIndex >= 4) {

                        } else if (targets[targetIndex + 4] != 0) {
                            targetIndex += 4;
                        } else {
                            for (int i = 4; i < 8; i++) {
                                if (targets[i] != 0) {
                                    targetIndex = i;
                                    break;
                                }
                            }
                        }
                    } else {
                        if (targetIndex <= 3) {

                        } else if (targets[targetIndex - 4] != 0) {
                            targetIndex -= 4;
                        } else {
                            for (int i = 0; i < 4; i++) {
                                if (targets[i] != 0) {
                                    targetIndex = i;
                                    break;
                                }
                            }
                        }
                    }
                }
                return;
            }
            // Resolving: applies every due action and then waits until the queue is empty. Here
            // the scene is drawn before units and projectiles are advanced, unlike the other
            // states.
            case 3: {
                elapsed += elapsedTime;

                // Due actions are applied and removed, and i steps back so the element that shifts
                // into place is not skipped. Because size() is read on every pass, an action
                // appended by applyAction is also checked in the same frame.
                for (int i = 0; i < pendingActions.size(); i++) {
                    if (((PendingAction) pendingActions.elementAt(i)).time <= elapsed) {
                        applyAction(i);
                        pendingActions.removeElementAt(i);
                        i--;
                    }
                }

                g.drawImage(battleFieldImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                board.drawProjectiles(g, true);
                forces[0].drawSlots(g, 0, 0);
                forces[1].drawSlots(g, 96, 0);
                board.drawProjectiles(g, false);

                forces[0].update(elapsedTime);
                forces[1].update(elapsedTime);
                board.advanceProjectiles(elapsedTime);

                // The status panel is blanked during resolution, and the elapsed time is shown in
                // its place.
                clearUnitStats(g);

                drawTimer(g);

                // With the queue drained, the selection returns to the first occupied slot across
                // both forces and ordering starts again with elapsed at zero.
                if (pendingActions.isEmpty()) {
                    side = -1;
                    column = -1;
                    for (int i = 0; i < 16; i++) {
                        if (forces[i / 8].slots[i % 8] != null && side == -1) {
                            side = i / 8;
                            column = i % 8;
                        }
                    }

                    setState(STATE_MAIN);
                    elapsed = 0;
                }
                return;
            }
            // Runs on the first frame in this state: it shows the notice, releases the battle and
            // returns the game to state 1.
            case 4: {
                game.notificationOverlay.show("Battle has ended.");
                dispose();
                game.state = 1;
                return;
            }
        }
    }

    /**
     * Returns the slot in the other group of four, preferring the same position, so column 1 maps
     * to 5 and 6 maps to 2. If that slot is empty, positions 0-1 scan the other group from its
     * left end and positions 2-3 scan from its right end. If nothing is found, the column is
     * unchanged.
     */
    private int nextColumn() {
        if (forces[side].slots[(column + 4) % 8] != null) {
            return (column + 4) % 8;
        } else {
            if ((column % 4) <= 1) {
                for (int i = 0 + (4 * (1 - (column / 4))); i <= 3 + (4 * (1 - (column / 4))); i++) {
                    if (forces[side].slots[i] != null) {
                        return i;
                    }
                }
            } else {
                for (int i = 3 + (4 * (1 - (column / 4))); i >= 0 + (4 * (1 - (column / 4))); i--) {
                    if (forces[side].slots[i] != null) {
                        return i;
                    }
                }
            }
        }
        return column;
    }

    /**
     * Sets targetRange, flags the valid slots in targets, and stores the lowest flagged slot in
     * targetIndex. The rules depend on the selected wave's kind; any kind not listed flags
     * nothing, which leads to the "No valid targets." notice.
     */
    private void computeTargets() {
        // 1 = every enemy slot may be targeted, 0 = only the enemy front row
        int tempStart = 0;
        switch (forces[side].slots[column].waves[abilityIndex].kind) {
            // Checks the enemy positions next to the acting unit's position in its group, clamped
            // to 0..3. If the first-group enemy slot is empty or has bossLevel 1, the slot four
            // higher is checked instead, and i is moved back afterwards. A slot with bossLevel 0
            // counts when the actor is in slots 0-3, or when its own matching first-group slot is
            // empty or has bossLevel 1.
            case 1:
                targetRange = 1;
                for (int i = (column % 4) - 1; i <= (column % 4) + 1; i++) {
                    if (i < 0 || i > 3) continue;
                    if ((forces[1 - side].slots[i] == null) || (forces[1 - side].slots[i].bossLevel == 1)) {
                        i += 4;
                    }

                    if (((column < 4) || (forces[side].slots[i % 4] == null) || (forces[side].slots[i % 4].bossLevel == 1))
                            && forces[1 - side].slots[i] != null && forces[1 - side].slots[i].bossLevel == 0) {
                        targets[i] = 1;
                        if (targetIndex == -1) {
                            targetIndex = i;
                        }
                    }

                    if (i > 3) {
                        i -= 4;
                    }
                }
                return;
            // With the actor in slots 0-3, every enemy unit is valid. Otherwise tempStart ends at
            // 0, which limits targets to enemy slots 0-3, only when both the acting force and the
            // enemy have a unit in slots 0-3.
            case 2:
                targetRange = 1;
                if (column < 4) {
                    tempStart = 1;
                } else {
                    tempStart = 1;
                    for (int i = 0; i < 4; i++) {
                        if (forces[side].slots[i] != null) {
                            tempStart = 0;
                        }
                    }
                    if (tempStart == 0) {
                        tempStart = 1;
                        for (int i = 0; i < 4; i++) {
                            if (forces[1 - side].slots[i] != null) {
                                tempStart = 0;
                            }
                        }
                    }
                }
                if (tempStart == 1) {
                    for (int i = 0; i < 8; i++) {
                        if (forces[1 - side].slots[i] != null) {
                            targets[i] = 1;
                            if (targetIndex == -1) {
                                targetIndex = i;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < 4; i++) {
                        if (forces[1 - side].slots[i] != null) {
                            targets[i] = 1;
                            if (targetIndex == -1) {
                                targetIndex = i;
                            }
                        }
                    }
                }
                return;
            // Every enemy unit is valid.
            case 3:
                targetRange = 1;
                for (int i = 0; i < 8; i++) {
                    if (forces[1 - side].slots[i] != null) {
                        targets[i] = 1;
                        if (targetIndex == -1) {
                            targetIndex = i;
                        }
                    }
                }
                return;
            // Targets units in the acting force whose health is below its maximum and whose
            // sideRule is 1.
            case 6:
                targetRange = 0;
                for (int i = 0; i < 8; i++) {
                    if (forces[side].slots[i] != null && forces[side].slots[i].health != forces[side].slots[i].maxHealth && forces[side].slots[i].sideRule == 1) {
                        targets[i] = 1;
                        if (targetIndex == -1) {
                            targetIndex = i;
                        }
                    }
                }
                return;
            // Kinds 10, 13 and 17 flag enemy slots 0, 1 and 2 regardless of occupancy, so
            // targetIndex starts at 0. drawTargets shows a 2x2 block anchored at the chosen slot.
            case 10:
                targetRange = 1;
                for (int i = 0; i < 3; i++) {
                    targets[i] = 1;
                    if (targetIndex == -1) {
                        targetIndex = i;
                    }
                }
                return;
            case 13:
                targetRange = 1;
                for (int i = 0; i < 3; i++) {
                    targets[i] = 1;
                    if (targetIndex == -1) {
                        targetIndex = i;
                    }
                }
                return;
            // Targets enemy units with fastMode 1 whose cooldowns[0] is zero.
            case 15:
                targetRange = 1;
                for (int i = 0; i < 8; i++) {
                    if (forces[1 - side].slots[i] != null && forces[1 - side].slots[i].fastMode == 1 && forces[1 - side].slots[i].cooldowns[0] == 0) {
                        targets[i] = 1;
                        if (targetIndex == -1) {
                            targetIndex = i;
                        }
                    }
                }
                return;
            case 17:
                targetRange = 1;
                for (int i = 0; i < 3; i++) {
                    targets[i] = 1;
                    if (targetIndex == -1) {
                        targetIndex = i;
                    }
                }
                return;
            // Targets units in the acting force, other than the actor itself, whose cooldowns[2]
            // is zero.
            case 18:
                targetRange = 0;
                for (int i = 0; i < 8; i++) {
                    if (forces[side].slots[i] != null && forces[side].slots[i].cooldowns[2] == 0 && i != column) {
                        targets[i] = 1;
                        if (targetIndex == -1) {
                            targetIndex = i;
                        }
                    }
                }
                return;
            // The loop covers only the position to the left of the actor's position and the
            // actor's position itself, limited to 0..2, and each one starts a pair with its right
            // neighbour. For example, column 3 gives i=2 (pair 2 and 3). A pair counts if either
            // slot holds a bossLevel 0 unit, and slots 4-7 are tried only when slots 0-3 give
            // none.
            case 22:
                targetRange = 1;
                for (int i = (column % 4) - 1; i < (column % 4) + 1; i++) {
                    if (i < 0 || i > 2) continue;
                    if ( (forces[1 - side].slots[i] == null || forces[1 - side].slots[i].bossLevel != 0) &&
                         (forces[1 - side].slots[i + 1] == null || forces[1 - side].slots[i + 1].bossLevel != 0) ) {
                        continue;
                    }
                    targets[i] = 1;
                    if (targetIndex == -1) {
                        targetIndex = i;
                    }
                }
                if (targetIndex == -1) {
                    for (int i = (column % 4) - 1; i < (column % 4) + 1; i++) {
                        if (i < 0 || i > 2) continue;
                        if ( (forces[1 - side].slots[i + 4] == null || forces[1 - side].slots[i + 4].bossLevel != 0) &&
                             (forces[1 - side].slots[i + 1 + 4] == null || forces[1 - side].slots[i + 1 + 4].bossLevel != 0) ) {
                            continue;
                        }
                        targets[i + 4] = 1;
                        if (targetIndex == -1) {
                            targetIndex = i + 4;
                        }
                    }
                }
                return;
            // Works like kind 2, but units with bossLevel 1 are ignored both in the checks of
            // slots 0-3 and as targets.
            case 25:
                targetRange = 1;
                if (column < 4) {
                    tempStart = 1;
                } else {
                    tempStart = 1;
                    for (int i = 0; i < 4; i++) {
                        if (forces[side].slots[i] != null && forces[side].slots[i].bossLevel != 1) {
                            tempStart = 0;
                        }
                    }
                    if (tempStart == 0) {
                        tempStart = 1;
                        for (int i = 0; i < 4; i++) {
                            if (forces[1 - side].slots[i] != null && forces[1 - side].slots[i].bossLevel != 1) {
                                tempStart = 0;
                            }
                        }
                    }
                }
                if (tempStart == 1) {
                    for (int i = 0; i < 8; i++) {
                        if ((forces[1 - side].slots[i] != null) && (forces[1 - side].slots[i].bossLevel != 1)) {
                            targets[i] = 1;
                            if (targetIndex == -1) {
                                targetIndex = i;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < 4; i++) {
                        if ((forces[1 - side].slots[i] != null) && (forces[1 - side].slots[i].bossLevel != 1)) {
                            targets[i] = 1;
                            if (targetIndex == -1) {
                                targetIndex = i;
                            }
                        }
                    }
                }
                return;
            // Targets enemy units whose time field is non-zero.
            case 26:
                targetRange = 1;
                for (int i = 0; i < 8; i++) {
                    if (forces[1 - side].slots[i] != null && forces[1 - side].slots[i].time != 0) {
                        targets[i] = 1;
                        if (targetIndex == -1) {
                            targetIndex = i;
                        }
                    }
                }
                return;
        }
    }

    /**
     * Fills abilityEnabled for the selected unit. The rules apply in order, so later ones override
     * earlier ones: wave presence, then level 8's cooldowns[6] switch, then cooldowns[1] leaving
     * only kind 7 usable, then level 17 copying cooldowns[1] into slot 0. For example, level 17
     * with cooldowns[1] == 1 ends with slot 0 enabled.
     */
    private void computeAbilities() {
        for (int i = 0; i < 6; i++) {
            if (forces[side].slots[column].waves[i] != null) {
                abilityEnabled[i] = 1;
            } else {
                abilityEnabled[i] = 0;
            }
        }

        if (forces[side].slots[column].levelId == 8) {
            if (forces[side].slots[column].cooldowns[6] == 1) {
                abilityEnabled[0] = 0;
                abilityEnabled[5] = 0;
            } else {
                abilityEnabled[1] = 0;
            }
        }

        if (forces[side].slots[column].cooldowns[1] == 1) {
            for (int i = 0; i < 6; i++) {
                if (forces[side].slots[column].waves[i] != null && forces[side].slots[column].waves[i].kind != 7) {
                    abilityEnabled[i] = 0;
                }
            }
        }

        if (forces[side].slots[column].levelId == 17) {
            abilityEnabled[0] = forces[side].slots[column].cooldowns[1];
        }

    }

    // Abilities that are queued on the acting unit itself instead of opening target selection
    private boolean isPlacementAbility() {
        // Reads the wave at abilityIndex, so abilityIndex must already point at a non-null wave.
        switch (forces[side].slots[column].waves[abilityIndex].kind) {
            case 7:
            case 8:
            case 9:
            case 14: 
                return true;
        }
        return false;
    }

    /**
     * True as soon as either force has no unit in slots 0 to 7. Side 0 is checked first.
     */
    private boolean isSideDefeated() {
        int s = 0;

        while (s < 2) {
            boolean temp = true;

            for (int i = 0; i < 8; i++)
            {
                if (forces[s].slots[i] != null)
                {
                    temp = false;
                }
            }

            if (temp == true) {
                return true;
            }

            s++;
        }

        return false;
    }

    /**
     * Kind 9 costs health; every other kind compares its y value with the unit's time field. For
     * example, y=50 against time 30 shows "Not enough energy." and returns false.
     */
    private boolean hasEnoughResources() {
        if (forces[side].slots[column].waves[abilityIndex].kind == 9) {
            if (forces[side].slots[column].waves[abilityIndex].y > forces[side].slots[column].health) {
                game.notificationOverlay.show("Not enough health.");
                return false;
            }
        } else if (forces[side].slots[column].waves[abilityIndex].y > forces[side].slots[column].time) {
            game.notificationOverlay.show("Not enough energy.");
            return false;
        }
        return true;
    }

    private void drawCursor(Graphics g) {
        // Draws cursor to determine which unit we're working with
        int x;
        int y;

        // Side 0 places slots 0-3 in the column at x 40 and slots 4-7 at x 0; side 1 uses x 96 and
        // x 136. Rows are 40 pixels apart, so side 1 column 6 draws at (136, 80).
        if (side == 0) {
            if (column < 4) {
                x = 40;
                y = column * 40;
            } else {
                x = 0;
                y = (column - 4) * 40;
            }
        } else {
            if (column < 4) {
                x = 96;
                y = column * 40;
            } else {
                x = 136;
                y = (column - 4) * 40;
            }
        }
        // Frame = (elapsed mod frameTime * frameCount) / frameTime. With frameTime 10 and
        // frameCount 4, elapsed 57 gives 57 % 40 = 17, frame 1.
        selectCursor.setFrame((elapsed % (selectCursor.frameTime * selectCursor.frameCount)) / selectCursor.frameTime);
        selectCursor.draw(g, x, y, false);
    }

    private void drawTargets(Graphics g) {
        // The red cursor shares the select cursor's frame timing so both animate in step.
        // UnitManager.gridY gives the horizontal position and gridX the vertical one, the same way
        // applyAction uses them.
        targetCursor.setFrame((elapsed % (selectCursor.frameTime * selectCursor.frameCount)) / selectCursor.frameTime);
        switch (forces[side].slots[column].waves[abilityIndex].kind) {
            case 1:
            case 2:
            case 3:
            case 6:
            case 12:
            case 15:
            case 18:
            case 25:
            case 26:
                int y;
                int x;
                // The chosen slot gets the animated cursor and every other flagged slot gets a
                // yellow 36x20 ellipse offset by (2, 15).
                for (int i = 0; i < 8; i++) {
                    if (targets[i] == 1) {
                        y = UnitManager.gridY(i + 8 * Math.abs(side - targetRange));
                        x = UnitManager.gridX(i + 8 * Math.abs(side - targetRange));
                        g.setColor(0x00FFFF00);
                        if (i == targetIndex) {
                            targetCursor.draw(g, y, x, false);
                        } else {
                            g.drawArc(y + 2, x + 15, 36, 20, 0, 360);
                        }
                    }
                }
                return;
            case 10:
            case 13:
            case 17:
                for (int i = 0; i < 8; i++) {
                    y = UnitManager.gridY(i + 8 * Math.abs(side - targetRange));
                    x = UnitManager.gridX(i + 8 * Math.abs(side - targetRange));
                    g.setColor(0x00FFFF00);
                    // Highlights slots t, t+1, t+4 and t+5 for targetIndex t. For example, t=1
                    // covers slots 1, 2, 5 and 6.
                    if ((i == targetIndex) || (i - 1 == targetIndex) || (i - 4 == targetIndex) || (i - 4 - 1 == targetIndex)) {
                        targetCursor.draw(g, y, x, false);
                    } else {
                        g.drawArc(y + 2, x + 15, 36, 20, 0, 360);
                    }
                }
                return;
            case 22:
                for (int i = 0; i < 8; i++) {
                    y = UnitManager.gridY(i + 8 * Math.abs(side - targetRange));
                    x = UnitManager.gridX(i + 8 * Math.abs(side - targetRange));
                    g.setColor(0x00FFFF00);
                    // The cursor covers the chosen slot and its right neighbour where they hold
                    // bossLevel 0 units. Ellipses mark other flagged slots and their right
                    // neighbours, and the i % 4 test stops a neighbour from crossing into the next
                    // group.
                    if ( ((i == targetIndex) || (i - 1 == targetIndex)) && ((forces[1 - side].slots[i] != null) && (forces[1 - side].slots[i].bossLevel == 0)) ) {
                        targetCursor.draw(g, y, x, false);
                    } else if ( ((targets[i] == 1) && ((forces[1 - side].slots[i] != null) && (forces[1 - side].slots[i].bossLevel != 1)) ) || ( ((i % 4 != 0) && (targets[i - 1] == 1) && ((forces[1 - side].slots[i] != null) && (forces[1 - side].slots[i].bossLevel != 1))) )) {
                        g.drawArc(y + 2, x + 15, 36, 20, 0, 360);
                    }
                }

                return;
        }
    }

    private void drawUnitStats(Graphics g) {
        // Text has the form current/max, for example "35/50". The energy and time lines are set to
        // null for units whose maximum is zero.
        game.statusPanel.hpText = forces[side].slots[column].health + "/" + forces[side].slots[column].maxHealth;

        if (forces[side].slots[column].maxEnergy != 0) {
            game.statusPanel.energyText = forces[side].slots[column].energy + "/" + forces[side].slots[column].maxEnergy;
        } else {
            game.statusPanel.energyText = null;
        }

        if (forces[side].slots[column].maxTime != 0) {
            game.statusPanel.timeText = forces[side].slots[column].time + "/" + forces[side].slots[column].maxTime;
        } else {
            game.statusPanel.timeText = null;
        }

        game.statusPanel.draw(g);

    }

    /**
     * Uses empty strings rather than null so the panel still draws with no unit values during
     * resolution.
     */
    private void clearUnitStats(Graphics g) {
        game.statusPanel.hpText = "";
        game.statusPanel.energyText = "";
        game.statusPanel.timeText = "";

        game.statusPanel.draw(g);
    }

    private void drawTimer(Graphics g) {
        // Prints the raw elapsed count with font 1 near the bottom of the screen.
        textPainter.drawText(1, g, elapsed + "", 64, 184);
    }

    /**
     * type is the unit's tier and picks one of three icon sheets. A copy of that sprite is made so
     * the shared sprite's frame and position stay untouched. index is the wave kind and picks the
     * frame; kind 14 depends on the tier, and unlisted kinds keep the copied frame.
     */
    private void drawQueuedIcon(Graphics g, int type, int index, int dem) {
        Sprite sprite = null;
        
        switch (type) { // Race
            case 1:
                sprite = new Sprite(zergIcon);
                break;
            case 2:
                sprite = new Sprite(protossIcon);
                break;
            case 3:
                sprite = new Sprite(terranIcon);
                break;
            default:
                break;
        }
	
        switch (index) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 22:
                sprite.setFrame(0);
                break;
            case 6:
                sprite.setFrame(4);
                break;
            case 7:
                sprite.setFrame(2);
                break;
            case 8:
                sprite.setFrame(9);
                break;
            case 9:
                sprite.setFrame(8);
                break;
            case 10:
                sprite.setFrame(6);
                break;
            case 11:
                sprite.setFrame(4);
                break;
            case 12:
                sprite.setFrame(3);
                break;
            case 13:
                sprite.setFrame(4);
                break;
            case 14:
                if (type == 2) { // Protoss
                    sprite.setFrame(5);
                } else {
                    sprite.setFrame(7);
                }
                break;
            case 15:
                sprite.setFrame(6);
                break;
            case 16:
                sprite.setFrame(5);
                break;
            case 17:
                sprite.setFrame(3);
                break;
            case 18:
                sprite.setFrame(2);
                break;
            case 19:
                sprite.setFrame(1);
                break;
            case 20:
                sprite.setFrame(5);
                break;
            case 21:
                sprite.setFrame(1);
                break;
            case 23:
                sprite.setFrame(3);
                break;
            case 24:
                sprite.setFrame(2);
                break;
            case 26:
                sprite.setFrame(1);
                break;
            default:
                break;
        }
		
        // dem is the ability slot 0..5, laid out three per row 20 pixels apart. For example, dem 4
        // is drawn at (136, 186).
        if (dem < 3) {
            sprite.setPosition(116 + (dem * 20), 166);
        } else {
            sprite.setPosition(116 + ((dem - 3) * 20), 186);
        }
        sprite.paint(g);
    }

    /**
     * Only ability slots marked usable get an icon, so each icon position matches its ability
     * slot.
     */
    private void drawAbilityIcons(Graphics g) {
        for (int i = 0; i < 6; i++) {
            if (abilityEnabled[i] == 1) {
                drawQueuedIcon(g, forces[side].slots[column].tier, forces[side].slots[column].waves[i].kind, i);
            }
        }
    }

    private void commitPlacement() {
        // 1 when the ability is aimed at the opposing force
        int temp = 0;
        // Kinds 1-5, 10, 13, 15-17 and 20-26 are aimed at the opposing force. Kinds 6, 12, 18 and
        // 19 and all unlisted kinds are aimed at the acting force.
        switch (forces[side].slots[column].waves[abilityIndex].kind) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
            case 13:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                temp = 1;
                break;
            case 6:
            case 12:
            case 18:
            case 19:
            default:
                temp = 0;
        }

        // targetIndex is local to the targeted force and becomes global by adding 8 when temp
        // differs from side. Side 0 hitting enemy slot 3 stores 11, side 1 hitting enemy slot 3
        // stores 3, and side 1 aiming at its own slot 3 stores 11.
        placements[side][column].target = targetIndex;

        if (temp != side) {
            placements[side][column].target += 8;
        }

        placements[side][column].ability = abilityIndex;

        targetIndex = -1;

        setState(STATE_MAIN);
    }

    /**
     * Carries out one queued action; target and source are global slot numbers, where /8 gives the
     * force and %8 the slot. Kinds 1 and 2 skip a slot that is already empty, for example one
     * emptied by an earlier kind 7 action.
     */
    private void applyAction(int index) {
        switch (((PendingAction) pendingActions.elementAt(index)).kind) {
            case 1: //adds to health
                if (forces[((PendingAction) pendingActions.elementAt(index)).target / 8].slots[((PendingAction) pendingActions.elementAt(index)).target % 8] != null) {
                    forces[((PendingAction) pendingActions.elementAt(index)).target / 8].slots[((PendingAction) pendingActions.elementAt(index)).target % 8].health += ((PendingAction) pendingActions.elementAt(index)).amount;
                }
                return;
            case 2: //adds to energy
                if (forces[((PendingAction) pendingActions.elementAt(index)).target / 8].slots[((PendingAction) pendingActions.elementAt(index)).target % 8] != null) {
                    forces[((PendingAction) pendingActions.elementAt(index)).target / 8].slots[((PendingAction) pendingActions.elementAt(index)).target % 8].energy += ((PendingAction) pendingActions.elementAt(index)).amount;
                }
                return;
            case 3: //update time by specified amount
                forces[((PendingAction) pendingActions.elementAt(index)).target / 8].slots[((PendingAction) pendingActions.elementAt(index)).target % 8].time += ((PendingAction) pendingActions.elementAt(index)).amount;
                return;
            case 4: //changes target by specified amount
                // The unit is captured before setTarget. Its board state entry is enabled only
                // when amount is 4 and either cooldowns[1] or cooldowns[6] is 1; in every other
                // case it is disabled.
                Level tempTarget = forces[((PendingAction) pendingActions.elementAt(index)).target / 8].slots[((PendingAction) pendingActions.elementAt(index)).target % 8];
                forces[((PendingAction) pendingActions.elementAt(index)).target / 8].slots[((PendingAction) pendingActions.elementAt(index)).target % 8].setTarget(((PendingAction) pendingActions.elementAt(index)).amount);
                if (((tempTarget.cooldowns[1] == 1) || (tempTarget.cooldowns[6] == 1)) && (((PendingAction) pendingActions.elementAt(index)).amount == 4)) {
                    ((TimedValue) board.unitStates.elementAt(tempTarget.stateIndex)).enabled = true;
                } else {
                    ((TimedValue) board.unitStates.elementAt(tempTarget.stateIndex)).enabled = false;
                }
                return;
            case 5: //spawns projectiles
                switch (((PendingAction) pendingActions.elementAt(index)).amount) //determines type of projectile
                {
                    case 0:
                    case 1:
                    case 8: {
                        // The projectile travels from source to target. Horizontal speed is
                        // 1000*dx divided by the source unit's first wave value, and vertical
                        // speed is scaled to keep the slope. For example, dx=96 with value 500
                        // gives vX=192, and dy=40 then gives vY=80.
                        int originX = UnitManager.gridY(((PendingAction) pendingActions.elementAt(index)).source);
                        int originY = UnitManager.gridX(((PendingAction) pendingActions.elementAt(index)).source);
                        int tempX = UnitManager.gridY(((PendingAction) pendingActions.elementAt(index)).target);
                        int tempY = UnitManager.gridX(((PendingAction) pendingActions.elementAt(index)).target);

                        int vX = (1000 * (tempX - originX) / forces[((PendingAction) pendingActions.elementAt(index)).source / 8].slots[((PendingAction) pendingActions.elementAt(index)).source % 8].waves[0].value);
                        int vY = vX * (tempY - originY) / (tempX - originX);

                        board.addProjectile(
                                ((PendingAction) pendingActions.elementAt(index)).amount,
                                originX, originY, vX, vY, tempX, tempY, false);
                        return;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 9: {
                        // These projectile types appear at the target with zero velocity.
                        int tempX = UnitManager.gridY(((PendingAction) pendingActions.elementAt(index)).target);
                        int tempY = UnitManager.gridX(((PendingAction) pendingActions.elementAt(index)).target);

                        board.addProjectile(
                                ((PendingAction) pendingActions.elementAt(index)).amount,
                                tempX, tempY, 0, 0, tempX, tempY, false);
                        // Type 5 effects are removed by a kind 6 action timed at elapsed plus that
                        // effect's frame value times its size. The resolve loop picks up the new
                        // action once elapsed reaches that time.
                        if (((PendingAction) pendingActions.elementAt(index)).amount == 5) {
                            // schedule removal of the effect once its animation has played
                            PendingAction upcomingAction = new PendingAction();
                            upcomingAction.kind = 6;
                            upcomingAction.amount = 5;
                            upcomingAction.source = (column + (8 * side));
                            upcomingAction.target = ((PendingAction) pendingActions.elementAt(index)).target;
                            upcomingAction.time = elapsed + (board.effectFrames[5].value * board.effectFrames[5].size);
                            pendingActions.addElement(upcomingAction);
                        }
                        return;
                    }
                    case 10: {
                        int tempX = UnitManager.gridY(((PendingAction) pendingActions.elementAt(index)).target);
                        int tempY = UnitManager.gridX(((PendingAction) pendingActions.elementAt(index)).target);

                        board.addProjectile(
                                ((PendingAction) pendingActions.elementAt(index)).amount,
                                tempX, tempY, 0, 0, tempX, tempY, false);
                        return;
                    }
                }
                return;
            case 6: //removes projectile
                board.removeProjectile(
                        ((PendingAction) pendingActions.elementAt(index)).amount,
                        ((PendingAction) pendingActions.elementAt(index)).target);
                return;
            case 7: //remove
                // Emptying the slot is what isSideDefeated and the slot scans later see as a lost
                // unit.
                forces[((PendingAction) pendingActions.elementAt(index)).target / 8].slots[((PendingAction) pendingActions.elementAt(index)).target % 8] = null;
                return;
            case 8: //updates cooldowns
                // The source field carries the new value here. For example, amount 2 with source 1
                // sets cooldowns[2] to 1, which removes that unit from kind 18's targets.
                forces[((PendingAction) pendingActions.elementAt(index)).target / 8].slots[((PendingAction) pendingActions.elementAt(index)).target % 8].cooldowns[((PendingAction) pendingActions.elementAt(index)).amount] = ((PendingAction) pendingActions.elementAt(index)).source;
                return;
        }
    }

    /**
     * Every state change resets the game timer before the new state takes effect.
     */
    private void setState(int state) {
        game.resetTimer();
        this.state = state;
    }
}
