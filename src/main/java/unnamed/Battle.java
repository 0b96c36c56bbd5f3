/*
 * Runs one turn-based battle between two eight-slot forces as a state machine that renderFrame
 * advances one frame at a time. State 0 loads units and images, 1 lets the player choose a unit
 * and a skill for each side, 2 chooses a target, 3 plays back the events the simulator produced,
 * and 4 ends the battle. Chosen orders collect in plans as a skill index and a global target index
 * (slot + 8 × force). resolveTurn turns both sides' plans into timed BattleEvent entries in
 * pendingEvents, and processEvent applies each one to the grids and the Battlefield effects once
 * tick reaches its time. init must run before the first frame, and release drops everything when
 * the player leaves or a force is emptied.
 */
package unnamed;

import app.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Keeps all battle state in public fields. The owning canvas supplies input, fonts, random
 * numbers, the HUD, the loading screen and the stats panel.
 */
public final class Battle {
    /**
     * Index 0 and 1 are the two sides, and each SlotGrid holds cells 0-7. Cells 0-3 form the front
     * group: while both front groups are occupied, markTargets lets a back-group attacker reach
     * only enemy front units. Cells 4-7 form the back group, and a null cell is an empty slot.
     */
    public SlotGrid[] forces;

    public FontManager font;
    public MainCanvas canvas;
    /**
     * Phase of renderFrame: 0 loading, 1 unit and skill choice, 2 target choice, 3 turn playback,
     * 4 battle over. It is changed only through setState, so the frame timer restarts with each
     * phase.
     */
    public int state = 0;

    /**
     * Index of the force that owns the selected unit, or -1 when no cell holds a unit. Most of
     * states 1 and 2 dereferences forces[selForce].cells[selSlot], so the pair must point at an
     * occupied cell there.
     */
    public int selForce = 0;
    public int selSlot = 0;
    /**
     * Index 0-5 into the selected unit's items for the skill being planned; cancelling in state 2
     * sets it to -1.
     */
    public int selSkill = 0;
    // 1 when the selected skill targets the opposing force, 0 when it targets the own force
    public int targetSide = 0;
    /**
     * Slot highlighted in the targeted force during state 2, or -1. markTargets sets it to the
     * first flagged slot only while it is still -1, so a value of -1 after marking means there is
     * no valid target.
     */
    public int targetSlot = -1;
    /**
     * One entry per slot of the targeted force, set to 1 where the current skill may aim. For kind
     * 5 the index is a lane (0-3), and for kinds 4 and 22 it is the upper slot of a pair. It is
     * cleared when the choice is confirmed or cancelled, not by markTargets.
     */
    public int[] targetFlags;
    /**
     * Set to 1 for each of the six skill buttons the selected unit may use this turn, as worked
     * out by updateActions; every skill key checks it first.
     */
    public int[] actionFlags;

    /**
     * Set on the first frame of state 2 so markTargets runs only once per targeting pass. Every
     * exit from targeting resets it.
     */
    public boolean targetingStarted;

    /**
     * False means actionFlags are stale. State 1 recomputes them once and sets this to true, and
     * every change of selection sets it back to false.
     */
    public boolean selectionDirty;

    /**
     * plans[force][slot] is that unit's order for the turn: x is the skill index and y the global
     * target index, with x set to -1 for no order. Both are reset to -1 once resolveTurn has used
     * them.
     */
    public GridPoint[][] plans;

    public Image background;
    public Sprite zergIcon;
    public Sprite protossIcon;
    public Sprite terranIcon;
    /**
     * Holds the loaded unit frames, the per-unit animation states in units and the on-screen
     * effects. Effects are drawn in two passes, one before the units and one after them.
     */
    public Battlefield field;
    public BattleSimulator simulator;
    /**
     * Queue of BattleEvent entries for playback; each fires once tick reaches its time.
     * processEvent may append follow-up events while the queue is being walked.
     */
    public Vector pendingEvents;
    /**
     * Milliseconds summed from frameMillis. It animates the cursors in states 1 and 2 and serves
     * as the playback clock that state 3 compares with event times. It is reset to 0 when a turn
     * is resolved and when playback ends.
     */
    public int tick;
    public AnimatedSprite cursor;
    public AnimatedSprite targetCursor;

    /**
     * Only stores the owner; nothing else is usable until init runs.
     */
    public Battle(MainCanvas owner) {
        this.canvas = owner;
    }

    /**
     * Builds fresh grids, effects, simulator and event queue, and puts the screen into loading
     * state 0. Force 0 is mirrored and force 1 is not, and setStage later receives the negation of
     * this flag.
     */
    public final void init() {
        font = canvas.fontRenderer;
        font.loadFont(0);
        forces = new SlotGrid[2];
        forces[0] = new SlotGrid();
        forces[1] = new SlotGrid();
        forces[0].mirrored = true;
        forces[1].mirrored = false;
        field = new Battlefield();
        simulator = new BattleSimulator(canvas);
        pendingEvents = new Vector();
        canvas.loadingScreen.reset();
        canvas.resetFrameTimer();
        state = 0;
        // Eight target flags (one per slot of a grid) and six action flags (one per skill button).
        targetFlags = new int[8];
        actionFlags = new int[6];
        targetingStarted = false;
        selectionDirty = false;
        // One plan for each of the eight slots of both forces, each starting with x = -1 (no
        // order).
        plans = new GridPoint[2][8];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 8; j++) {
                plans[i][j] = new GridPoint();
                plans[i][j].x = -1;
            }
        }
    }

    /**
     * Frees the font, both grids, the field and the simulator, then nulls every reference. After
     * this renderFrame cannot run again until init is called. The canvas frame timer is also reset
     * as the battle screen is left.
     */
    private void release() {
        font.releaseFont(0);
        forces[0].release();
        forces[1].release();
        forces[0] = null;
        forces[1] = null;
        forces = null;
        background = null;
        field.release();
        field = null;
        simulator.release();
        simulator = null;
        pendingEvents.removeAllElements();
        pendingEvents = null;
        zergIcon = null;
        protossIcon = null;
        terranIcon = null;
        cursor = null;
        targetCursor = null;
        actionFlags = null;
        targetFlags = null;
        canvas.resetFrameTimer();
    }

    /**
     * Clears the screen to black and runs one frame of the current phase. frameMillis is the time
     * since the previous frame and drives the animations and tick.
     */
    public final void renderFrame(Graphics graphics, long frameMillis) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        switch (state) {
            case 0:  // loading
                try {
                    // Each loading block runs only on a frame where drawLoading returns true for
                    // its step index. The text and percentage are what the loading screen shows
                    // for that step.
                    if (canvas.loadingScreen.drawLoading(0, "Units. Force 1", 35, graphics)) {
                        int i;
                        for (i = 0; i < 8; i++) {
                            // nextInt(27) - 1 yields -1 to 25, and -1 empties the slot.
                            forces[0].cells[i].stageId = canvas.random
                                    .nextInt(27) - 1;
                            // Slots 0, 1 and 2 are forced to stage ids 17, 19 and 8 on every pass
                            // of this loop, overriding their random values. Only slots 3-7 keep
                            // random units or can end up null.
                            forces[0].cells[0].stageId = 17;
                            forces[0].cells[1].stageId = 19;
                            forces[0].cells[2].stageId = 8;
                            if (forces[0].cells[i].stageId == -1) {
                                forces[0].cells[i] = null;
                            }
                        }
                        // For every occupied slot, all seven animation frames (0 to 6) of its
                        // stage id are loaded into field before setStage and init receive the same
                        // id and field.
                        for (i = 0; i < 8; i++) {
                            if (forces[0].cells[i] != null) {
                                field
                                        .loadUnitFrame(
                                                forces[0].cells[i].stageId, 0);
                                field
                                        .loadUnitFrame(
                                                forces[0].cells[i].stageId, 6);
                                field
                                        .loadUnitFrame(
                                                forces[0].cells[i].stageId, 1);
                                field
                                        .loadUnitFrame(
                                                forces[0].cells[i].stageId, 2);
                                field
                                        .loadUnitFrame(
                                                forces[0].cells[i].stageId, 3);
                                field
                                        .loadUnitFrame(
                                                forces[0].cells[i].stageId, 4);
                                field
                                        .loadUnitFrame(
                                                forces[0].cells[i].stageId, 5);
                                // setStage gets the inverse of the grid's mirrored flag.
                                forces[0].cells[i].setStage(
                                        forces[0].cells[i].stageId,
                                        !forces[0].mirrored);
                                forces[0].cells[i].init(
                                        forces[0].cells[i].stageId, field);
                            }
                        }
                    }
                    if (canvas.loadingScreen.drawLoading(1, "Units. Force 2", 70, graphics)) {
                        // Force 2 copies force 1 exactly: the same slots are empty and the rest
                        // get the same stage ids, so both sides start with the same line-up.
                        for (int i = 0; i < 8; i++) {
                            if (forces[0].cells[i] == null) {
                                forces[1].cells[i] = null;
                            } else {
                                forces[1].cells[i].stageId = forces[0].cells[i].stageId;
                            }
                        }
                        for (int i = 0; i < 8; i++) {
                            if (forces[1].cells[i] != null) {
                                field
                                        .loadUnitFrame(
                                                forces[1].cells[i].stageId, 0);
                                field
                                        .loadUnitFrame(
                                                forces[1].cells[i].stageId, 6);
                                field
                                        .loadUnitFrame(
                                                forces[1].cells[i].stageId, 1);
                                field
                                        .loadUnitFrame(
                                                forces[1].cells[i].stageId, 2);
                                field
                                        .loadUnitFrame(
                                                forces[1].cells[i].stageId, 3);
                                field
                                        .loadUnitFrame(
                                                forces[1].cells[i].stageId, 4);
                                field
                                        .loadUnitFrame(
                                                forces[1].cells[i].stageId, 5);
                                forces[1].cells[i].setStage(
                                        forces[1].cells[i].stageId,
                                        !forces[1].mirrored);
                                forces[1].cells[i].init(
                                        forces[1].cells[i].stageId, field);
                            }
                        }
                    }
                    if (canvas.loadingScreen.drawLoading(2, "Battle Field", 70, graphics)) {
                        background = Image
                                .createImage("/battle/battle_field.png");
                    }
                    if (canvas.loadingScreen.drawLoading(3, "Icons", 90, graphics)) {
                        // The simulator snapshots both grids once all units are initialised,
                        // before selection begins.
                        simulator.snapshot(forces[0], forces[1]);
                        zergIcon = new Sprite(Image.createImage("/battle/icons_battle_zerg.png"), 16, 16);
                        protossIcon = new Sprite(Image.createImage("/battle/icons_battle_protoss.png"), 16, 16);
                        terranIcon = new Sprite(Image.createImage("/battle/icons_battle_terran.png"), 16, 16);
                        canvas.loadingScreen.reset();
                        // Both cursors are built with identical size, offset and timing arguments;
                        // only their image differs.
                        cursor = new AnimatedSprite("/battle/cursor_select.png", 41, 25, -2, 14, 200, 7);
                        targetCursor = new AnimatedSprite("/battle/cursor_select_red.png", 41, 25, -2, 14, 200, 7);
                        selForce = -1;
                        selSlot = -1;
                        // Scans the 16 global indices, force 0 first, and selects the first
                        // occupied cell; i / 8 is the force and i % 8 the slot. For example, if
                        // force 0 is empty and force 1 has a unit in slot 3, the result is
                        // selForce 1 and selSlot 3.
                        for (int i = 0; i < 16; i++) {
                            if (forces[i / 8].cells[i % 8] != null) {
                                if (selForce == -1) {
                                    selForce = i / 8;
                                    selSlot = i % 8;
                                }
                            }
                        }
                        setState(1);
                    }
                    canvas.loadingScreen.advanceIfDone();
                    break;
                } catch (Throwable e) {
                    canvas.midlet.mErrorReporter.report("Battle.paint()", e.toString());
                }
                break;

            case 1:  // unit and action selection
                // An empty side ends the battle before anything is drawn. This also keeps the code
                // below from dereferencing a selection when one force has no units left.
                if (isForceDefeated()) {
                    setState(4);
                    break;
                }
                // actionFlags are recomputed once per selection change rather than on every frame.
                if (!selectionDirty) {
                    selectionDirty = true;
                    updateActions();
                }
                tick = (int) (tick + frameMillis);
                forces[0].advance(frameMillis);
                forces[1].advance(frameMillis);
                field.advanceShots(frameMillis);
                // Draw order: background, then the selection cursor beneath the units, the first
                // effects pass, force 0 at x offset 0 and force 1 at x offset 96. The second
                // effects pass and the stat and skill panels come last.
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawCursor(graphics);
                field.drawShots(graphics, true);
                forces[0].draw(graphics, 0, 0);
                forces[1].draw(graphics, 96, 0);
                field.drawShots(graphics, false);
                drawUnitStats(graphics);
                drawActions(graphics);

                // Key codes come from the input handler. 0 opens help page 23, and 11 or 18
                // finishes the current side. 12 and 4 both choose skill 0, and 5 to 9 choose
                // skills 1 to 5. 10 or 17 leaves the battle, 15 and 16 step within the selected
                // unit's group, and 13 and 14 switch group. Only the first matching key acts in a
                // frame.
                if (canvas.inputHandler.isPressed(0)) {
                    canvas.assetLoader.showHelp(23);
                } else if (canvas.inputHandler.isPressed(11) || canvas.inputHandler.isPressed(18)) {
                    // Both sides are planned in turn. Finishing force 0 moves the selection to
                    // force 1's first unit, and finishing force 1 hands both plans to the
                    // simulator and starts playback. isForceDefeated has already left state 1 if
                    // force 1 were empty, so this scan always finds a unit.
                    selectionDirty = false;
                    if (selForce == 0) {
                        selForce = -1;
                        for (int i = 0; i < 8; i++) {
                            if (forces[1].cells[i] != null) {
                                if (selForce == -1) {
                                    selForce = 1;
                                    selSlot = i;
                                }
                            }
                        }
                    } else {
                        // resolveTurn fills pendingEvents from both plans. The plans are then
                        // cleared so the next turn starts without orders, and tick restarts at 0
                        // because state 3 compares event times against it.
                        simulator.resolveTurn(plans[0], plans[1], pendingEvents, field);
                        tick = 0;
                        for (int i = 0; i < 16; i++) {
                            plans[i / 8][i % 8].x = -1;
                            plans[i / 8][i % 8].y = -1;
                        }
                        selForce = 0;
                        setState(3);
                    }
                } else if (canvas.inputHandler.isPressed(12)) {
                    // A skill acts only if updateActions enabled it, the item exists and hasEnergy
                    // passes. Instant skills are planned at once with the caster as target, at
                    // global index selSlot + 8 × selForce (force 1 slot 2 gives 10). Other skills
                    // go on to target choice in state 2. A failed energy check leaves the plan
                    // unchanged.
                    if (actionFlags[0] == 1) {
                        selSkill = 0;
                        if (forces[selForce].cells[selSlot].items[selSkill] != null) {
                            if (hasEnergy()) {
                                if (isInstantSkill()) {
                                    plans[selForce][selSlot].x = selSkill;
                                    plans[selForce][selSlot].y = selSlot + 8 * selForce;
                                } else {
                                    setState(2);
                                }
                            }
                        }
                    }
                } else if (canvas.inputHandler.isPressed(4)) {
                    // Key 4 repeats key 12's handling for skill 0.
                    if (actionFlags[0] == 1) {
                        selSkill = 0;
                        if (forces[selForce].cells[selSlot].items[selSkill] != null) {
                            if (hasEnergy()) {
                                if (isInstantSkill()) {
                                    plans[selForce][selSlot].x = selSkill;
                                    plans[selForce][selSlot].y = selSlot + 8 * selForce;
                                } else {
                                    setState(2);
                                }
                            }
                        }
                    }
                } else if (canvas.inputHandler.isPressed(5)) {
                    // Keys 5 to 9 follow the same pattern for skills 1 to 5.
                    if (actionFlags[1] == 1) {
                        selSkill = 1;
                        if (forces[selForce].cells[selSlot].items[selSkill] != null) {
                            if (hasEnergy()) {
                                if (isInstantSkill()) {
                                    plans[selForce][selSlot].x = selSkill;
                                    plans[selForce][selSlot].y = selSlot + 8 * selForce;
                                } else {
                                    setState(2);
                                }
                            }
                        }
                    }
                } else if (canvas.inputHandler.isPressed(6)) {
                    if (actionFlags[2] == 1) {
                        selSkill = 2;
                        if (forces[selForce].cells[selSlot].items[selSkill] != null) {
                            if (hasEnergy()) {
                                if (isInstantSkill()) {
                                    plans[selForce][selSlot].x = selSkill;
                                    plans[selForce][selSlot].y = selSlot + 8 * selForce;
                                } else {
                                    setState(2);
                                }
                            }
                        }
                    }
                } else if (canvas.inputHandler.isPressed(7)) {
                    if (actionFlags[3] == 1) {
                        selSkill = 3;
                        if (forces[selForce].cells[selSlot].items[selSkill] != null) {
                            if (hasEnergy()) {
                                if (isInstantSkill()) {
                                    plans[selForce][selSlot].x = selSkill;
                                    plans[selForce][selSlot].y = selSlot + 8 * selForce;
                                } else {
                                    setState(2);
                                }
                            }
                        }
                    }
                } else if (canvas.inputHandler.isPressed(8)) {
                    if (actionFlags[4] == 1) {
                        selSkill = 4;
                        if (forces[selForce].cells[selSlot].items[selSkill] != null) {
                            if (hasEnergy()) {
                                if (isInstantSkill()) {
                                    plans[selForce][selSlot].x = selSkill;
                                    plans[selForce][selSlot].y = selSlot + 8 * selForce;
                                } else {
                                    setState(2);
                                }
                            }
                        }
                    }
                } else if (canvas.inputHandler.isPressed(9)) {
                    if (actionFlags[5] == 1) {
                        selSkill = 5;
                        if (forces[selForce].cells[selSlot].items[selSkill] != null) {
                            // The sixth skill additionally rejects items of kind 14, which
                            // isInstantSkill would otherwise plan at once.
                            if (forces[selForce].cells[selSlot].items[selSkill].kind != 14) {
                                if (hasEnergy()) {
                                    if (isInstantSkill()) {
                                        plans[selForce][selSlot].x = selSkill;
                                        plans[selForce][selSlot].y = selSlot + 8 * selForce;
                                    } else {
                                        setState(2);
                                    }
                                }
                            }
                        }
                    }
                } else if (canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17)) {
                    // Leaving mid-battle frees every resource and returns the canvas to screen
                    // state 1, asking the garbage collector to run immediately.
                    release();
                    System.gc();
                    canvas.screenState = 1;
                } else if (canvas.inputHandler.isPressed(15)) {
                    // Steps to the previous slot in the same group of four, wrapping 0 to 3 and 4
                    // to 7 (from 5: 4, 7, 6, ...), and skips empty cells. The selected cell is
                    // occupied, so at worst the loop comes back to it.
                    do {
                        selSlot = selSlot == 0 || selSlot == 4
                                ? selSlot + 3
                                : selSlot - 1;
                    } while (forces[selForce].cells[selSlot] == null);
                    selectionDirty = false;
                } else if (canvas.inputHandler.isPressed(14)) {
                    selSlot = nextUnitSlot();
                    selectionDirty = false;
                } else if (canvas.inputHandler.isPressed(16)) {
                    // The same walk in the other direction, wrapping 3 to 0 and 7 to 4.
                    do {
                        selSlot = selSlot == 3 || selSlot == 7
                                ? selSlot - 3
                                : selSlot + 1;
                    } while (forces[selForce].cells[selSlot] == null);
                    selectionDirty = false;
                } else if (canvas.inputHandler.isPressed(13)) {
                    selSlot = nextUnitSlot();
                    selectionDirty = false;
                }
                // Reset on every frame so that entering state 2 always starts markTargets with no
                // target chosen.
                targetSlot = -1;
                break;

            case 2:  // target selection
                tick = (int) (tick + frameMillis);
                // markTargets runs on the first frame of targeting only.
                if (!targetingStarted) {
                    targetingStarted = true;
                    markTargets();
                }
                // If nothing was flagged, targetSlot is still -1, a HUD message is shown and the
                // phase falls back to state 1.
                if (targetSlot == -1) {
                    canvas.hud.addMessage("No valid targets.");
                    targetingStarted = false;
                    setState(1);
                }
                forces[0].advance(frameMillis);
                forces[1].advance(frameMillis);
                field.advanceShots(frameMillis);
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawCursor(graphics);
                drawTargets(graphics);
                field.drawShots(graphics, true);
                forces[0].draw(graphics, 0, 0);
                forces[1].draw(graphics, 96, 0);
                field.drawShots(graphics, false);
                drawUnitStats(graphics);
                drawActions(graphics);
                // Confirming clears the flags for the next pass and writes the plan through
                // commitAction, which also returns to state 1.
                if (canvas.inputHandler.isPressed(12)) {
                    for (int i = 0; i < 8; i++) {
                        targetFlags[i] = 0;
                    }
                    targetingStarted = false;
                    commitAction();
                } else if (canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17)) {
                    // Cancelling drops the selected unit's whole order, not just the skill choice.
                    for (int i = 0; i < 8; i++) {
                        targetFlags[i] = 0;
                    }
                    targetSlot = -1;
                    selSkill = -1;
                    plans[selForce][selSlot].x = -1;
                    plans[selForce][selSlot].y = -1;
                    targetingStarted = false;
                    setState(1);
                } else if (canvas.inputHandler.isPressed(15)) {
                    // Cycles through flagged slots within the current group of four, wrapping the
                    // same way as unit selection. The highlighted slot is itself flagged, so the
                    // loop stops there at the latest.
                    do {
                        targetSlot = targetSlot == 0 || targetSlot == 4
                                ? targetSlot + 3
                                : targetSlot - 1;
                    } while (targetFlags[targetSlot] == 0);
                } else if (canvas.inputHandler.isPressed(16)) {
                    do {
                        targetSlot = targetSlot == 3 || targetSlot == 7
                                ? targetSlot - 3
                                : targetSlot + 1;
                    } while (targetFlags[targetSlot] == 0);
                } else if (canvas.inputHandler.isPressed(14)) {
                    // Math.abs(selForce - targetSide) is the index of the force being targeted:
                    // the own force for targetSide 0, the other one for 1. When force 1 is
                    // targeted, key 14 moves from group 0-3 to group 4-7; when force 0 is
                    // targeted, it moves from 4-7 to 0-3. The same position in the new group is
                    // preferred, otherwise the first flagged slot there. Nothing changes if that
                    // group has no flag.
                    if (Math.abs(selForce - targetSide) == 1) {
                        if (targetSlot >= 4) {
                            break;
                        }
                        if (targetFlags[targetSlot + 4] != 0) {
                            targetSlot += 4;
                        } else {
                            for (int i = 4; i < 8; i++) {
                                if (targetFlags[i] != 0) {
                                    targetSlot = i;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    if (targetSlot > 3) {
                        if (targetFlags[targetSlot - 4] != 0) {
                            targetSlot -= 4;
                        } else {
                            for (int i = 0; i < 4; i++) {
                                if (targetFlags[i] != 0) {
                                    targetSlot = i;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                } else if (canvas.inputHandler.isPressed(13)) {
                    // Key 13 mirrors key 14: it moves toward group 4-7 when force 0 is targeted
                    // and toward group 0-3 when force 1 is.
                    if (Math.abs(selForce - targetSide) == 0) {
                        if (targetSlot >= 4) {
                            break;
                        }
                        if (targetFlags[targetSlot + 4] != 0) {
                            targetSlot += 4;
                        } else {
                            for (int i = 4; i < 8; i++) {
                                if (targetFlags[i] != 0) {
                                    targetSlot = i;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    if (targetSlot > 3) {
                        if (targetFlags[targetSlot - 4] != 0) {
                            targetSlot -= 4;
                        } else {
                            for (int i = 0; i < 4; i++) {
                                if (targetFlags[i] != 0) {
                                    targetSlot = i;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            case 3:  // turn playback
                tick = (int) (tick + frameMillis);
                // Fires every event whose time has come, in queue order. Each event is processed
                // before it is removed so processEvent can still read it by index. i is stepped
                // back after removal so the element that slides into its place is not skipped.
                // Events appended during the pass are reached in the same loop, so a follow-up
                // stamped with the current tick fires this frame.
                for (int i = 0; i < pendingEvents.size(); i++) {
                    if (((BattleEvent) pendingEvents.elementAt(i)).time <= tick) {
                        processEvent(i);
                        pendingEvents.removeElementAt(i);
                        i--;
                    }
                }
                // Playback draws before advancing the animations, the reverse of states 1 and 2.
                // In place of the unit stats it shows empty lines and the elapsed tick.
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                field.drawShots(graphics, true);
                forces[0].draw(graphics, 0, 0);
                forces[1].draw(graphics, 96, 0);
                field.drawShots(graphics, false);
                forces[0].advance(frameMillis);
                forces[1].advance(frameMillis);
                field.advanceShots(frameMillis);
                clearStats(graphics);
                drawTimer(graphics);
                // When the queue drains, the first unit in global order is selected again and a
                // new planning turn begins with tick at 0.
                if (pendingEvents.isEmpty()) {
                    selForce = -1;
                    selSlot = -1;
                    for (int i = 0; i < 16; i++) {
                        if (forces[i / 8].cells[i % 8] != null) {
                            if (selForce == -1) {
                                selForce = i / 8;
                                selSlot = i % 8;
                            }
                        }
                    }
                    setState(1);
                    tick = 0;
                }
                break;

            case 4:  // battle over
                // The message is queued, release runs in the same frame, and the canvas returns to
                // screen state 1.
                canvas.hud.addMessage("Battle has ended.");
                release();
                canvas.screenState = 1;
                break;
        }
    }

    /**
     * Returns the slot to jump to when switching between the front group (0-3) and back group
     * (4-7) of the selected force. The same position in the other group, (selSlot + 4) % 8, wins
     * when occupied. Otherwise positions 0 and 1 scan the other group upward from its first slot,
     * and positions 2 and 3 scan downward from its last. For example, selSlot 2 with slot 6 empty
     * scans 7 down to 4. If the other group is empty, the selection stays where it is.
     */
    private int nextUnitSlot() {
        if (forces[selForce].cells[(selSlot + 4) % 8] != null) {
            return (selSlot + 4) % 8;
        }
        if (selSlot % 4 <= 1) {
            // 1 - selSlot / 4 is the other group (1 for slots 0-3, 0 for 4-7), so 4 times it is
            // that group's first slot.
            for (int i = 4 * (1 - selSlot / 4); i <= 3 + 4 * (1 - selSlot / 4); i++) {
                if (forces[selForce].cells[i] != null) {
                    return i;
                }
            }
        } else {
            for (int i = 3 + 4 * (1 - selSlot / 4); i >= 4 * (1 - selSlot / 4); i--) {
                if (forces[selForce].cells[i] != null) {
                    return i;
                }
            }
        }
        return selSlot;
    }

    /**
     * Sets targetSide and fills targetFlags for the selected unit's skill kind, with a separate
     * reach rule per kind; the opposing force is forces[selForce == 0 ? 1 : 0]. targetSlot is -1
     * on entry, so the first qualifying index becomes the choice. Kinds without a case leave
     * everything unset, which state 2 reports as having no valid targets.
     */
    private void markTargets() {
        switch (forces[selForce].cells[selSlot].items[selSkill].kind) {
            // Reaches the three lanes nearest the attacker's lane (selSlot % 4 ± 1, clipped to
            // 0-3). In each lane, the enemy front cell is checked unless it is empty or flying. In
            // that case i moves to back slot i + 4 for the check and is moved back afterwards, so
            // the loop keeps stepping by lane. The target must be a ground unit. A back-group
            // attacker qualifies only when its own front cell in that lane is empty or flying. An
            // attacker in slot 5 checks lanes 0, 1 and 2.
            case 1:
                targetSide = 1;
                for (int i = selSlot % 4 - 1; i <= selSlot % 4 + 1; i++) {
                    if (i >= 0 && i <= 3) {
                        if (forces[selForce == 0 ? 1 : 0].cells[i] == null || forces[selForce == 0 ? 1 : 0].cells[i].flying == 1) {
                            i += 4;
                        }
                        if ((selSlot < 4 || forces[selForce].cells[i % 4] == null || forces[selForce].cells[i % 4].flying == 1) && forces[selForce == 0 ? 1 : 0].cells[i] != null && forces[selForce == 0 ? 1 : 0].cells[i].flying == 0) {
                            targetFlags[i] = 1;
                            if (targetSlot == -1) {
                                targetSlot = i;
                            }
                        }
                        if (i > 3) {
                            i -= 4;
                        }
                    }
                }
                break;
            // Every enemy unit is reachable when the attacker is in the front group or when either
            // side's front group is empty. Otherwise a back-group attacker may pick enemy front
            // units only.
            case 2: {
                boolean backRowInReach = true;
                targetSide = 1;
                if (selSlot < 4) {
                    backRowInReach = true;
                } else {
                    backRowInReach = true;
                    for (int i = 0; i < 4; i++) {
                        if (forces[selForce].cells[i] != null) {
                            backRowInReach = false;
                        }
                    }
                    if (!backRowInReach) {
                        backRowInReach = true;
                        for (int i = 0; i < 4; i++) {
                            if (forces[selForce == 0 ? 1 : 0].cells[i] != null) {
                                backRowInReach = false;
                            }
                        }
                    }
                }
                if (backRowInReach) {
                    for (int i = 0; i < 8; i++) {
                        if (forces[selForce == 0 ? 1 : 0].cells[i] != null) {
                            targetFlags[i] = 1;
                            if (targetSlot == -1) {
                                targetSlot = i;
                            }
                        }
                    }
                    break;
                }
                for (int i = 0; i < 4; i++) {
                    if (forces[selForce == 0 ? 1 : 0].cells[i] != null) {
                        targetFlags[i] = 1;
                        if (targetSlot != -1) continue;
                        targetSlot = i;
                    }
                }
                break;
            }
            // Any occupied enemy slot.
            case 3:
                targetSide = 1;
                for (int i = 0; i < 8; i++) {
                    if (forces[selForce == 0 ? 1 : 0].cells[i] != null) {
                        targetFlags[i] = 1;
                        if (targetSlot != -1) continue;
                        targetSlot = i;
                    }
                }
                break;
            // Targets pairs of neighbouring slots within one group. i takes the values 0, 1, 2, 4,
            // 5, 6, since 3 is bumped to 4 so that no pair spans both groups. Anchor i is flagged
            // when slot i or i + 1 holds a ground unit.
            case 4:
                targetSide = 1;
                for (int i = 0; i < 7; i++) {
                    if (i % 4 == 3) {
                        ++i;
                    }
                    if (!(forces[selForce == 0 ? 1 : 0].cells[i] != null && forces[selForce == 0 ? 1 : 0].cells[i].flying == 0 || forces[selForce == 0 ? 1 : 0].cells[i + 1] != null && forces[selForce == 0 ? 1 : 0].cells[i + 1].flying == 0)) continue;
                    targetFlags[i] = 1;
                    if (targetSlot != -1) continue;
                    targetSlot = i;
                }
                break;
            // Works by lane: index i covers enemy slots i and i + 4 and is flagged when either one
            // holds a ground unit.
            case 5:
                targetSide = 1;
                for (int i = 0; i < 4; i++) {
                    if (!(forces[selForce == 0 ? 1 : 0].cells[i] != null && forces[selForce == 0 ? 1 : 0].cells[i].flying == 0 || forces[selForce == 0 ? 1 : 0].cells[i + 4] != null && forces[selForce == 0 ? 1 : 0].cells[i + 4].flying == 0)) continue;
                    targetFlags[i] = 1;
                    if (targetSlot != -1) continue;
                    targetSlot = i;
                }
                break;
            // Own units with healable equal to 1 whose timeLeft differs from timeTotal.
            case 6:
                targetSide = 0;
                for (int i = 0; i < 8; i++) {
                    if (forces[selForce].cells[i] == null || forces[selForce].cells[i].timeLeft == forces[selForce].cells[i].timeTotal || forces[selForce].cells[i].healable != 1) continue;
                    targetFlags[i] = 1;
                    if (targetSlot != -1) continue;
                    targetSlot = i;
                }
                break;
            // Own units other than the caster whose status[2] is 0.
            case 18:
                targetSide = 0;
                for (int i = 0; i < 8; i++) {
                    if (forces[selForce].cells[i] == null || forces[selForce].cells[i].status[2] != 0 || i == selSlot) continue;
                    targetFlags[i] = 1;
                    if (targetSlot != -1) continue;
                    targetSlot = i;
                }
                break;
            // Flags enemy slots 0-2 regardless of what they hold. The choice is the corner of a
            // two-by-two block (targetSlot, +1, +4, +5) that drawTargets marks, so corner 2 covers
            // slots 2, 3, 6 and 7.
            case 10:
            case 13:
            case 17:
            case 20:
                targetSide = 1;
                for (int i = 0; i < 3; i++) {
                    targetFlags[i] = 1;
                    if (targetSlot != -1) continue;
                    targetSlot = i;
                }
                break;
            // Enemy units whose special is 1 and whose status[0] is 0.
            case 15:
                targetSide = 1;
                for (int i = 0; i < 8; i++) {
                    if (forces[selForce == 0 ? 1 : 0].cells[i] == null || forces[selForce == 0 ? 1 : 0].cells[i].special != 1 || forces[selForce == 0 ? 1 : 0].cells[i].status[0] != 0) continue;
                    targetFlags[i] = 1;
                    if (targetSlot != -1) continue;
                    targetSlot = i;
                }
                break;
            // Works like kind 4 but only for pairs starting at the attacker's lane minus one or at
            // the lane itself, with anchors 0-2. Front pairs are tried first, and back pairs
            // (anchor i + 4) only when no front pair qualified. An attacker in slot 6 (lane 2)
            // checks the pairs starting at 1 and 2.
            case 22:
                targetSide = 1;
                for (int i = selSlot % 4 - 1; i < selSlot % 4 + 1; i++) {
                    if (i < 0 || i > 2 || !(forces[selForce == 0 ? 1 : 0].cells[i] != null && forces[selForce == 0 ? 1 : 0].cells[i].flying == 0 || forces[selForce == 0 ? 1 : 0].cells[i + 1] != null && forces[selForce == 0 ? 1 : 0].cells[i + 1].flying == 0)) continue;
                    targetFlags[i] = 1;
                    if (targetSlot != -1) continue;
                    targetSlot = i;
                }
                if (targetSlot != -1) break;
                for (int i = selSlot % 4 - 1; i < selSlot % 4 + 1; i++) {
                    if (i < 0 || i > 2 || !(forces[selForce == 0 ? 1 : 0].cells[i + 4] != null && forces[selForce == 0 ? 1 : 0].cells[i + 4].flying == 0 || forces[selForce == 0 ? 1 : 0].cells[i + 4 + 1] != null && forces[selForce == 0 ? 1 : 0].cells[i + 4 + 1].flying == 0)) continue;
                    targetFlags[i + 4] = 1;
                    if (targetSlot != -1) continue;
                    targetSlot = i + 4;
                }
                break;
            // Enemy units whose energyNow is not 0.
            case 26:
                targetSide = 1;
                for (int i = 0; i < 8; i++) {
                    if (forces[selForce == 0 ? 1 : 0].cells[i] == null || forces[selForce == 0 ? 1 : 0].cells[i].energyNow == 0) continue;
                    targetFlags[i] = 1;
                    if (targetSlot != -1) continue;
                    targetSlot = i;
                }
                break;
            // Uses the same reach rule as kind 2, except that flying units neither block nor can
            // be picked. A front group holding only flying units counts as empty.
            case 25: {
                boolean backRowInReach = true;
                targetSide = 1;
                if (selSlot < 4) {
                    backRowInReach = true;
                } else {
                    backRowInReach = true;
                    for (int i = 0; i < 4; i++) {
                        if (forces[selForce].cells[i] == null || forces[selForce].cells[i].flying == 1) continue;
                        backRowInReach = false;
                    }
                    if (!backRowInReach) {
                        backRowInReach = true;
                        for (int i = 0; i < 4; i++) {
                            if (forces[selForce == 0 ? 1 : 0].cells[i] == null || forces[selForce == 0 ? 1 : 0].cells[i].flying == 1) continue;
                            backRowInReach = false;
                        }
                    }
                }
                if (backRowInReach) {
                    for (int i = 0; i < 8; i++) {
                        if (forces[selForce == 0 ? 1 : 0].cells[i] == null || forces[selForce == 0 ? 1 : 0].cells[i].flying == 1) continue;
                        targetFlags[i] = 1;
                        if (targetSlot != -1) continue;
                        targetSlot = i;
                    }
                    break;
                }
                for (int i = 0; i < 4; i++) {
                    if (forces[selForce == 0 ? 1 : 0].cells[i] == null || forces[selForce == 0 ? 1 : 0].cells[i].flying == 1) continue;
                    targetFlags[i] = 1;
                    if (targetSlot != -1) continue;
                    targetSlot = i;
                }
            }
        }
    }

    /**
     * Recomputes actionFlags for the selected unit: each present item starts enabled, then unit
     * rules switch some off. Stage 8 offers skill 1 only while status[6] is 1, and skills 0 and 5
     * only while it is not. While status[1] is 1, only items of kind 7 stay enabled. For stage 17,
     * skill 0's flag is copied straight from status[1], overriding the previous rule, so that
     * skill is usable only while status[1] is 1.
     */
    private void updateActions() {
        for (int i = 0; i < 6; ++i) {
            this.actionFlags[i] = this.forces[this.selForce].cells[this.selSlot].items[i] != null ? 1 : 0;
        }
        if (this.forces[this.selForce].cells[this.selSlot].stageId == 8) {
            if (this.forces[this.selForce].cells[this.selSlot].status[6] == 1) {
                this.actionFlags[0] = 0;
                this.actionFlags[5] = 0;
            } else {
                this.actionFlags[1] = 0;
            }
        }
        if (this.forces[this.selForce].cells[this.selSlot].status[1] == 1) {
            for (int i = 0; i < 6; ++i) {
                if (this.forces[this.selForce].cells[this.selSlot].items[i] == null || this.forces[this.selForce].cells[this.selSlot].items[i].kind == 7) continue;
                this.actionFlags[i] = 0;
            }
        }
        if (this.forces[this.selForce].cells[this.selSlot].stageId == 17) {
            this.actionFlags[0] = this.forces[this.selForce].cells[this.selSlot].status[1];
        }
    }

    /**
     * Kinds 7, 8, 9 and 14 need no target: state 1 plans them on the caster itself instead of
     * entering state 2.
     */
    private boolean isInstantSkill() {
        switch (this.forces[this.selForce].cells[this.selSlot].items[this.selSkill].kind) {
            case 9:
            case 8:
            case 14:
            case 7:
                return true;
        }
        return false;
    }

    /**
     * Returns true as soon as either force has all eight cells empty, checking force 0 first.
     */
    private boolean isForceDefeated() {
        for (int i = 0; i < 2; ++i) {
            boolean empty = true;
            for (int j = 0; j < 8; ++j) {
                if (this.forces[i].cells[j] == null) continue;
                empty = false;
            }
            if (!empty) continue;
            return true;
        }
        return false;
    }

    /**
     * Checks the cost before planning. Kind 9 pays its ammoCost out of timeLeft, and every other
     * kind out of energyNow. A cost equal to the available amount passes: cost 5 with energyNow 5
     * is accepted, cost 6 is not. On failure a HUD message names the pool that is short.
     */
    private boolean hasEnergy() {
        if (this.forces[this.selForce].cells[this.selSlot].items[this.selSkill].kind == 9) {
            if (this.forces[this.selForce].cells[this.selSlot].items[this.selSkill].ammoCost > this.forces[this.selForce].cells[this.selSlot].timeLeft) {
                this.canvas.hud.addMessage("Not enough health.");
                return false;
            }
        } else if (this.forces[this.selForce].cells[this.selSlot].items[this.selSkill].ammoCost > this.forces[this.selForce].cells[this.selSlot].energyNow) {
            this.canvas.hud.addMessage("Not enough energy.");
            return false;
        }
        return true;
    }

    /**
     * Places the selection cursor by slot. Force 0 puts slots 0-3 at x 40 and 4-7 at x 0, force 1
     * puts 0-3 at x 96 and 4-7 at x 136, and each group's row is slot % 4 at 40 pixels per row.
     * Force 1 slot 6 is drawn at (136, 80).
     */
    private void drawCursor(Graphics graphics) {
        int x = 0;
        int y = 0;
        if (this.selForce == 0) {
            if (this.selSlot < 4) {
                x = 40;
                y = this.selSlot;
            } else {
                x = 0;
                y = this.selSlot - 4;
            }
        } else if (this.selSlot < 4) {
            x = 96;
            y = this.selSlot;
        } else {
            x = 136;
            y = this.selSlot - 4;
        }
        y *= 40;
        // The frame loops with tick: tick modulo one full cycle, divided by the frame time. With
        // frameTime 200 and frameCount 7, tick 1500 gives 1500 % 1400 = 100, which is frame 0.
        this.cursor.setFrame(this.tick % (this.cursor.frameTime * this.cursor.frameCount) / this.cursor.frameTime);
        this.cursor.drawAt(graphics, x, y, false);
    }

    /**
     * Marks the possible targets over the targeted force. Positions come from Battlefield using
     * global index i + 8 × (targeted force). The current choice gets the red cursor, animated on
     * the selection cursor's timing, and other eligible cells get a yellow ellipse. What counts as
     * covered follows each kind's layout from markTargets.
     */
    private void drawTargets(Graphics graphics) {
        int x = 0;
        int y = 0;
        this.targetCursor.setFrame(this.tick % (this.cursor.frameTime * this.cursor.frameCount) / this.cursor.frameTime);
        switch (this.forces[this.selForce].cells[this.selSlot].items[this.selSkill].kind) {
            case 3:
            case 15:
            case 26:
            case 1:
            case 2:
            case 6:
            case 12:
            case 18:
            case 25:
                for (int i = 0; i < 8; ++i) {
                    if (this.targetFlags[i] != 1) continue;
                    x = Battlefield.slotX(i + 8 * Math.abs(this.selForce - this.targetSide));
                    y = Battlefield.slotY(i + 8 * Math.abs(this.selForce - this.targetSide));
                    graphics.setColor(0xFFFF00);
                    if (i == this.targetSlot) {
                        this.targetCursor.drawAt(graphics, x, y, false);
                        continue;
                    }
                    graphics.drawArc(x + 2, y + 15, 36, 20, 0, 360);
                }
                break;
            // Flags are per lane, so slots i and i + 4 both read targetFlags[i % 4]. Only ground
            // units are marked, and every ground unit in the chosen lane gets the cursor.
            case 5:
                for (int i = 0; i < 8; ++i) {
                    if (this.targetFlags[i % 4] != 1 || this.forces[this.selForce == 0 ? 1 : 0].cells[i] == null || this.forces[this.selForce == 0 ? 1 : 0].cells[i].flying != 0) continue;
                    x = Battlefield.slotX(i + 8 * Math.abs(this.selForce - this.targetSide));
                    y = Battlefield.slotY(i + 8 * Math.abs(this.selForce - this.targetSide));
                    graphics.setColor(0xFFFF00);
                    if (i % 4 == this.targetSlot) {
                        this.targetCursor.drawAt(graphics, x, y, false);
                        continue;
                    }
                    graphics.drawArc(x + 2, y + 15, 36, 20, 0, 360);
                }
                break;
            // The chosen pair (targetSlot and the slot after it) gets the cursor on its ground
            // units. Other ground units get an ellipse when their own anchor is flagged, or when
            // the previous slot's anchor is flagged and i is not the first slot of its group.
            case 4:
            case 22:
                for (int i = 0; i < 8; ++i) {
                    x = Battlefield.slotX(i + 8 * Math.abs(this.selForce - this.targetSide));
                    y = Battlefield.slotY(i + 8 * Math.abs(this.selForce - this.targetSide));
                    graphics.setColor(0xFFFF00);
                    if (i == this.targetSlot || i - 1 == this.targetSlot) {
                        if (this.forces[this.selForce == 0 ? 1 : 0].cells[i] != null && this.forces[this.selForce == 0 ? 1 : 0].cells[i].flying == 0) {
                            this.targetCursor.drawAt(graphics, x, y, false);
                            continue;
                        }
                    }
                    if ((this.targetFlags[i] == 1 && this.forces[this.selForce == 0 ? 1 : 0].cells[i] != null && this.forces[this.selForce == 0 ? 1 : 0].cells[i].flying != 1 || i % 4 != 0 && this.targetFlags[i - 1] == 1) && this.forces[this.selForce == 0 ? 1 : 0].cells[i] != null && this.forces[this.selForce == 0 ? 1 : 0].cells[i].flying != 1) {
                        graphics.drawArc(x + 2, y + 15, 36, 20, 0, 360);
                    }
                }
                break;
            // Every slot of the targeted force is drawn, occupied or not. The two-by-two block
            // anchored at targetSlot gets the cursor, and the remaining slots get ellipses.
            case 13:
            case 17:
            case 10:
            case 20:
                for (int i = 0; i < 8; ++i) {
                    x = Battlefield.slotX(i + 8 * Math.abs(this.selForce - this.targetSide));
                    y = Battlefield.slotY(i + 8 * Math.abs(this.selForce - this.targetSide));
                    graphics.setColor(0xFFFF00);
                    if (i != this.targetSlot && i - 1 != this.targetSlot && i - 4 != this.targetSlot && i - 4 - 1 != this.targetSlot) {
                        graphics.drawArc(x + 2, y + 15, 36, 20, 0, 360);
                    } else {
                        this.targetCursor.drawAt(graphics, x, y, false);
                    }
                }
        }
    }

    /**
     * Writes the selected unit's timeLeft/timeTotal, healthNow/healthMax and energyNow/energyMax
     * into the three storage lines, each with its own two-character prefix. The health and energy
     * lines are null when their maximum is 0, and storage.draw renders whatever is set.
     */
    private void drawUnitStats(Graphics graphics) {
        this.canvas.storage.line1 = new StringBuffer().append("&s").append(this.forces[this.selForce].cells[this.selSlot].timeLeft).append("/").append(this.forces[this.selForce].cells[this.selSlot].timeTotal).toString();
        this.canvas.storage.line2 = this.forces[this.selForce].cells[this.selSlot].healthMax != 0 ? new StringBuffer().append("&4").append(this.forces[this.selForce].cells[this.selSlot].healthNow).append("/").append(this.forces[this.selForce].cells[this.selSlot].healthMax).toString() : null;
        this.canvas.storage.line3 = this.forces[this.selForce].cells[this.selSlot].energyMax != 0 ? new StringBuffer().append("&0").append(this.forces[this.selForce].cells[this.selSlot].energyNow).append("/").append(this.forces[this.selForce].cells[this.selSlot].energyMax).toString() : null;
        this.canvas.storage.draw(graphics);
    }

    /**
     * During playback the panel is drawn with empty strings rather than nulls.
     */
    private void clearStats(Graphics graphics) {
        this.canvas.storage.line1 = "";
        this.canvas.storage.line2 = "";
        this.canvas.storage.line3 = "";
        this.canvas.storage.draw(graphics);
    }

    /**
     * Shows the playback clock in font 0 at (64, 184).
     */
    private void drawTimer(Graphics graphics) {
        this.font.drawText(0, graphics, new StringBuffer().append("&s").append(this.tick).toString(), 64, 184);
    }

    /**
     * Draws one skill icon in the action panel. race 1, 2 and 3 choose the 16 × 16 sheet, and each
     * call copies it into a new Sprite so setFrame and setPosition never touch the shared sheets.
     * The skill kind picks the frame, with kind 14 using frame 5 for race 2 and frame 7 otherwise.
     * Slots 0-2 sit on y 166 and slots 3-5 on y 186, 20 pixels apart from x 116, so slot 4 is
     * drawn at (136, 186).
     */
    private void drawIcon(Graphics graphics, int race, int skill, int slot) {
        Sprite icon = null;
        switch (race) {
            case 1: {
                icon = new Sprite(this.zergIcon);
                break;
            }
            case 2: {
                icon = new Sprite(this.protossIcon);
                break;
            }
            case 3: {
                icon = new Sprite(this.terranIcon);
            }
        }
        switch (skill) {
            case 9: {
                icon.setFrame(8);
                break;
            }
            case 18: {
                icon.setFrame(2);
                break;
            }
            case 5: {
                icon.setFrame(0);
                break;
            }
            case 19: {
                icon.setFrame(1);
                break;
            }
            case 24: {
                icon.setFrame(2);
                break;
            }
            case 2: {
                icon.setFrame(0);
                break;
            }
            case 23: {
                icon.setFrame(3);
                break;
            }
            case 17: {
                icon.setFrame(3);
                break;
            }
            case 16: {
                icon.setFrame(5);
                break;
            }
            case 13: {
                icon.setFrame(4);
                break;
            }
            case 4: {
                icon.setFrame(0);
                break;
            }
            case 1: {
                icon.setFrame(0);
                break;
            }
            case 11: {
                icon.setFrame(4);
                break;
            }
            case 8: {
                icon.setFrame(9);
                break;
            }
            case 22: {
                icon.setFrame(0);
                break;
            }
            case 20: {
                icon.setFrame(5);
                break;
            }
            case 14: {
                if (race == 2) {
                    icon.setFrame(5);
                    break;
                }
                icon.setFrame(7);
                break;
            }
            case 15: {
                icon.setFrame(6);
                break;
            }
            case 10: {
                icon.setFrame(6);
                break;
            }
            case 7: {
                icon.setFrame(2);
                break;
            }
            case 21: {
                icon.setFrame(1);
                break;
            }
            case 26: {
                icon.setFrame(1);
                break;
            }
            case 12: {
                icon.setFrame(3);
                break;
            }
            case 6: {
                icon.setFrame(4);
                break;
            }
            case 3: {
                icon.setFrame(0);
                break;
            }
        }
        if (slot < 3) {
            icon.setPosition(116 + slot * 20, 166);
        } else {
            icon.setPosition(116 + (slot - 3) * 20, 186);
        }
        icon.paint(graphics);
    }

    /**
     * Draws an icon for each enabled action of the selected unit at the position of its skill
     * index.
     */
    private void drawActions(Graphics graphics) {
        for (int i = 0; i < 6; ++i) {
            if (this.actionFlags[i] != 1) continue;
            this.drawIcon(graphics, this.forces[this.selForce].cells[this.selSlot].race, this.forces[this.selForce].cells[this.selSlot].items[i].kind, i);
        }
    }

    /**
     * Stores the confirmed target in the selected unit's plan. The listed kinds aim at the other
     * force (isEnemy 1), and every other kind aims at the caster's own force. The target lies in
     * force 1 exactly when isEnemy differs from selForce, and then 8 is added to form a global
     * index. Force 0 aiming at enemy slot 2 stores 10, and force 1 aiming at enemy slot 2 stores
     * 2. This list must match the targetSide that markTargets chose, or the order points at the
     * wrong force.
     */
    private void commitAction() {
        int isEnemy = 0;
        switch (forces[selForce].cells[selSlot].items[selSkill].kind) {
            case 10:
            case 13:
            case 17:
            case 20:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 15:
            case 16:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                isEnemy = 1;
        }
        plans[selForce][selSlot].y = targetSlot;
        if (isEnemy != selForce) {
            plans[selForce][selSlot].y += 8;
        }
        plans[selForce][selSlot].x = selSkill;
        targetSlot = -1;
        setState(1);
    }

    /**
     * Applies the event at index idx; target is usually a global index, with force = target / 8
     * and slot = target % 8. Kind 7 empties the cell, 8 sets status[amount] to extra, and 4 starts
     * action amount. Kind 6 removes an effect through the field, and 1, 2 and 3 add amount to
     * timeLeft, healthNow and energyNow. Kind 5 spawns effect amount. Kinds 8, 4, 1, 2 and 3 are
     * ignored when their cell is already empty.
     */
    private void processEvent(int idx) {
        switch (((BattleEvent)this.pendingEvents.elementAt(idx)).kind) {
            case 7: {
                this.forces[((BattleEvent)this.pendingEvents.elementAt(idx)).target / 8].cells[((BattleEvent)this.pendingEvents.elementAt(idx)).target % 8] = null;
                break;
            }
            case 8: {
                if (this.forces[((BattleEvent)this.pendingEvents.elementAt(idx)).target / 8].cells[((BattleEvent)this.pendingEvents.elementAt(idx)).target % 8] == null) break;
                this.forces[((BattleEvent)this.pendingEvents.elementAt(idx)).target / 8].cells[((BattleEvent)this.pendingEvents.elementAt(idx)).target % 8].status[((BattleEvent)this.pendingEvents.elementAt(idx)).amount] = ((BattleEvent)this.pendingEvents.elementAt(idx)).extra;
                break;
            }
            case 4: {
                if (this.forces[((BattleEvent)this.pendingEvents.elementAt(idx)).target / 8].cells[((BattleEvent)this.pendingEvents.elementAt(idx)).target % 8] == null) break;
                Stage unit = this.forces[((BattleEvent)this.pendingEvents.elementAt(idx)).target / 8].cells[((BattleEvent)this.pendingEvents.elementAt(idx)).target % 8];
                this.forces[((BattleEvent)this.pendingEvents.elementAt(idx)).target / 8].cells[((BattleEvent)this.pendingEvents.elementAt(idx)).target % 8].setAction(((BattleEvent)this.pendingEvents.elementAt(idx)).amount);
                // The field's unit state is marked reversed only for action 4 on a unit whose
                // status[6] or status[1] is 1; any other action clears the mark.
                if (unit.status[6] != 1 && unit.status[1] != 1 || ((BattleEvent)this.pendingEvents.elementAt(idx)).amount != 4) {
                    ((UnitState)this.field.units.elementAt(unit.stateIndex)).reversed = false;
                    break;
                }
                ((UnitState)this.field.units.elementAt(unit.stateIndex)).reversed = true;
                break;
            }
            case 6: {
                this.field.removeShot(((BattleEvent)this.pendingEvents.elementAt(idx)).amount, ((BattleEvent)this.pendingEvents.elementAt(idx)).target);
                break;
            }
            case 1: {
                if (this.forces[((BattleEvent)this.pendingEvents.elementAt(idx)).target / 8].cells[((BattleEvent)this.pendingEvents.elementAt(idx)).target % 8] == null) break;
                this.forces[((BattleEvent)this.pendingEvents.elementAt(idx)).target / 8].cells[((BattleEvent)this.pendingEvents.elementAt(idx)).target % 8].timeLeft += ((BattleEvent)this.pendingEvents.elementAt(idx)).amount;
                break;
            }
            case 2: {
                if (this.forces[((BattleEvent)this.pendingEvents.elementAt(idx)).target / 8].cells[((BattleEvent)this.pendingEvents.elementAt(idx)).target % 8] == null) break;
                this.forces[((BattleEvent)this.pendingEvents.elementAt(idx)).target / 8].cells[((BattleEvent)this.pendingEvents.elementAt(idx)).target % 8].healthNow += ((BattleEvent)this.pendingEvents.elementAt(idx)).amount;
                break;
            }
            case 3: {
                if (this.forces[((BattleEvent)this.pendingEvents.elementAt(idx)).target / 8].cells[((BattleEvent)this.pendingEvents.elementAt(idx)).target % 8] == null) break;
                this.forces[((BattleEvent)this.pendingEvents.elementAt(idx)).target / 8].cells[((BattleEvent)this.pendingEvents.elementAt(idx)).target % 8].energyNow += ((BattleEvent)this.pendingEvents.elementAt(idx)).amount;
                break;
            }
            case 5: {
                int endX;
                int startX;
                int startY;
                switch (((BattleEvent)this.pendingEvents.elementAt(idx)).amount) {
                    // Most effects are spawned standing still, with speed 0, 0, at the target
                    // slot's position.
                    case 9: {
                        this.field.addShot(9, Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target), Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target), 0, 0, Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target), Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target), false);
                        break;
                    }
                    case 12: {
                        // Kind 12 takes raw pixel coordinates, target as x and extra as y, as
                        // produced by the kind 10 trail below.
                        this.field.addShot(12, ((BattleEvent)this.pendingEvents.elementAt(idx)).target, ((BattleEvent)this.pendingEvents.elementAt(idx)).extra, 0, 0, ((BattleEvent)this.pendingEvents.elementAt(idx)).target, ((BattleEvent)this.pendingEvents.elementAt(idx)).extra, false);
                        break;
                    }
                    case 5: {
                        this.field.addShot(5, Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target), Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target), 0, 0, Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target), Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target), false);
                        // Kind 5 schedules its own removal: a kind 6 event for effect 5, timed one
                        // full animation (frameTime × frameCount of effectFrames[5]) after the
                        // current tick.
                        BattleEvent local = new BattleEvent();
                        local.kind = 6;
                        local.amount = 5;
                        local.extra = this.selSlot + 8 * this.selForce;
                        local.target = ((BattleEvent)this.pendingEvents.elementAt(idx)).target;
                        local.time = this.tick + this.field.effectFrames[5].frameTime * this.field.effectFrames[5].frameCount;
                        this.pendingEvents.addElement(local);
                        break;
                    }
                    case 3: {
                        this.field.addShot(3, Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target), Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target), 0, 0, Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target), Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target), false);
                        break;
                    }
                    case 6: {
                        this.field.addShot(6, Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target), Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target), 0, 0, Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target), Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target), false);
                        break;
                    }
                    case 4: {
                        this.field.addShot(4, Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target), Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target), 0, 0, Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target), Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target), false);
                        break;
                    }
                    case 10: {
                        // spawns four trail effects between source and target, 120 ms apart
                        int cross = 1;
                        // Points run from the source slot (extra) to the target's x offset by 20 ×
                        // cross, where cross is -1 when the source is in force 1. Step i covers
                        // i/4 of the distance, so a source x of 40 and target x of 136 give x
                        // values 69, 98, 127 and 156. The first point is stamped with the current
                        // tick and fires within this same playback pass.
                        if (((BattleEvent)this.pendingEvents.elementAt(idx)).extra > 7) {
                            cross = -1;
                        }
                        for (int i = 1; i < 5; ++i) {
                            BattleEvent local = new BattleEvent();
                            local.kind = 5;
                            local.amount = 12;
                            local.target = Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).extra) + (Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target) + 20 * cross - Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).extra)) * i / 4;
                            local.extra = Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).extra) + (Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target) - Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).extra)) * i / 4;
                            local.time = this.tick + (i - 1) * 120;
                            this.pendingEvents.addElement(local);
                        }
                        break;
                    }
                    case 1: {
                        // The projectile flies from the source slot (extra) to the target slot.
                        // speedX is the x distance times 1000 divided by the latency of the source
                        // unit's first item, and speedY scales it by dy / dx to keep the path
                        // straight. For example, dx 96, dy 40 and latency 480 give speedX 200 and
                        // speedY 83.
                        startX = Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).extra);
                        startY = Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).extra);
                        endX = Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target);
                        int endY = Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target);
                        int speedX = (endX - startX) * 1000 / this.forces[((BattleEvent)this.pendingEvents.elementAt(idx)).extra / 8].cells[((BattleEvent)this.pendingEvents.elementAt(idx)).extra % 8].items[0].latency;
                        int speedY = speedX * (endY - startY) / (endX - startX);
                        this.field.addShot(1, startX, startY, speedX, speedY, endX, endY, false);
                        break;
                    }
                    case 11: {
                        this.field.addShot(11, Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target), Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target), 0, 0, Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target), Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target), false);
                        break;
                    }
                    case 0: {
                        // Same projectile setup as above, for effect 0.
                        startX = Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).extra);
                        startY = Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).extra);
                        endX = Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target);
                        int endY = Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target);
                        int speedX = (endX - startX) * 1000 / this.forces[((BattleEvent)this.pendingEvents.elementAt(idx)).extra / 8].cells[((BattleEvent)this.pendingEvents.elementAt(idx)).extra % 8].items[0].latency;
                        int speedY = speedX * (endY - startY) / (endX - startX);
                        this.field.addShot(0, startX, startY, speedX, speedY, endX, endY, false);
                        break;
                    }
                    case 2: {
                        this.field.addShot(2, Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target), Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target), 0, 0, Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target), Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target), false);
                        break;
                    }
                    case 8: {
                        // Same projectile setup, for effect 8.
                        startX = Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).extra);
                        startY = Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).extra);
                        endX = Battlefield.slotX(((BattleEvent)this.pendingEvents.elementAt(idx)).target);
                        int endY = Battlefield.slotY(((BattleEvent)this.pendingEvents.elementAt(idx)).target);
                        int speedX = (endX - startX) * 1000 / this.forces[((BattleEvent)this.pendingEvents.elementAt(idx)).extra / 8].cells[((BattleEvent)this.pendingEvents.elementAt(idx)).extra % 8].items[0].latency;
                        int speedY = speedX * (endY - startY) / (endX - startX);
                        this.field.addShot(8, startX, startY, speedX, speedY, endX, endY, false);
                    }
                }
                break;
            }
        }
    }

    /**
     * Every phase change goes through here, so the canvas frame timer restarts along with the new
     * state.
     */
    private void setState(int val) {
        canvas.resetFrameTimer();
        state = val;
    }
}
