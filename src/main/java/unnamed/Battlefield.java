/*
 * Holds the state of one battle scene: a list of units, each with a type, a current action and the
 * time spent in it, and a list of moving shots and effects. It also keeps sprite caches that are
 * filled on demand, one per unit type and action and one per effect type. Callers load sprites
 * with loadUnitFrame and loadEffectFrame, add units and shots, then on each tick advance time with
 * advanceUnit and advanceShots and paint with drawUnit and drawShots. A finished one-shot
 * animation drops back to an idle action, and a shot is dropped once it has travelled its
 * horizontal distance. Because sprites are shared by type and action, the frame shown is
 * recomputed from each unit's or shot's own elapsed time just before it is drawn; release empties
 * everything and nulls the caches.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Battlefield {
    /**
     * Unit states in insertion order; the index addUnit returns is the slot that setUnitAction,
     * advanceUnit and drawUnit take. Nothing here removes a single unit, so indexes stay stable
     * until release clears the list.
     */
    public Vector units;
    /**
     * Active shots and effects; advanceShots drops expired ones and removeShot drops one matching
     * a type and start slot.
     */
    public Vector shots;
    
    /**
     * Sprite cache indexed [unit type][action]. A type's row of 7 actions is created only when
     * loadUnitFrame first sees that type, so a type never loaded has a null row. Actions in use: 0
     * idle, 1 attack or ability, 2 siege attack, 4 transform or burrow, 5 death, 6 alternate idle.
     */
    public AnimatedSprite[][] unitFrames = new AnimatedSprite[26][];
    /**
     * Effect sprite cache indexed by shot type, filled by loadEffectFrame and read by drawShots.
     */
    public AnimatedSprite[] effectFrames = new AnimatedSprite[13];
    
    public Battlefield() {
        units = new Vector();
        shots = new Vector();
    }

    /**
     * Slots 0–7 form two columns on one side, 0–3 at x 40 and 4–7 at x 0. Slots from 8 form
     * columns going the other way, 8–11 at x 96 and 12–15 at x 136; e.g. slot 13 gives 96 +
     * (5/4)*40 = 136.
     */
    public static int slotX(int slot) {
        if(slot < 8) {
            return 40 - (slot / 4) * 40;
        }
        return 96 + ((slot - 8) / 4) * 40;
    }
    
    /**
     * Row within a column of four, 40 apart: slot 6 gives 6 % 4 = 2, so y 80.
     */
    public static int slotY(int slot) {
        return (slot % 4) * 40;
    }
    
    /**
     * Appends a unit in action 0 with no elapsed time and returns its index. loadUnitFrame must
     * still be called for this type before setUnitAction, advanceUnit or drawUnit touch the unit,
     * since they index the type's row directly.
     */
    public final int addUnit(int type) throws IOException {
        UnitState unitstate = new UnitState();
        unitstate.type = type;
        unitstate.action = 0;
        unitstate.elapsed = 0L; 
        units.addElement(unitstate);
        return units.size() - 1;
    }
    
    /**
     * Records a shot moving from (x, y) by speedX and speedY per 1000 units of elapsed time. endX
     * bounds its horizontal travel in advanceShots, and air picks which drawShots pass paints it.
     * The return value is 0 whatever the shot's position in the list.
     */
    public final int addShot(int type, int x, int y, int speedX, int speedY, int endX, int endY, boolean air) {
        Shot shot = new Shot();
        shot.speedX = speedX;
        shot.speedY = speedY;
        shot.startX = x;
        shot.startY = y;
        shot.type = type;
        shot.elapsed = 0L; 
        shot.endX = endX;
        shot.airborne = air;
        shots.addElement(shot);
        return 0;
    }
    
    /**
     * Loads one sprite for a unit type and action, doing nothing if it is already cached or if the
     * type has no sprite for that action, so repeated calls are harmless. A negative type is
     * ignored. A type of 26 or more, or an action outside 0–6, throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void loadUnitFrame(int type, int action) throws IOException {
        if(type < 0)
            return;
        // The row is created even when the requested action turns out to be unsupported, so
        // setUnitAction can later test any action of this type without finding a null row.
        if(unitFrames[type] == null) {
            unitFrames[type] = new AnimatedSprite[7];
            for(int pos = 0; pos < 7; pos++) {
                unitFrames[type][pos] = null;
            }
        }
        if(unitFrames[type][action] != null)
            return;
        // Each case fills only the actions its unit has. An unsupported action returns and leaves
        // the entry null, which setUnitAction treats as a signal to fall back to idle. No case
        // loads action 3.
        switch(type) {
        case 0: //Protoss: Observer
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/protoss/unit_observer_I.png", 34, 25, 5, -4, 100, 1);
            else return;
            break;
        case 1: //Protoss: Zealot
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/protoss/unit_zealot_I.png", 26, 29, 6, 4, 100, 1);
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/protoss/unit_zealot_A.png", 38, 34, -3, 1, 100, 3);
            else if(action == 5) //death
                unitFrames[type][5] = new AnimatedSprite("/units/protoss/unit_zealot_D.png", 51, 71, -10, -34, 150, 4);
            else return;
            break;
        case 2: //Protoss: Dark Templar
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/protoss/unit_dark_I.png", 38, 29, 6, 6, 130, 1);
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/protoss/unit_dark_A.png", 48, 54, -1, -16, 130, 5);
            else return;
            break;
        case 3: //Protoss: High Templar
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/protoss/unit_templar_I.png", 20, 36, 10, -2, 160, 1);
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/protoss/unit_templar_A.png", 42, 34, -10, -2, 160, 3);
            else if(action == 5) //death
                unitFrames[type][5] = new AnimatedSprite("/units/protoss/unit_templar_D.png", 31, 39, 4, -8, 160, 3);
            else return;
            break;
        case 4: //Protoss: Dragoon
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/protoss/unit_dragoon_I.png", 37, 46, 4, -4, 160, 1); 
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/protoss/unit_dragoon_A.png", 37, 48, 4, -6, 400, 1);
            else if(action == 5) //death
                unitFrames[type][5] = new AnimatedSprite("/units/protoss/unit_dragoon_D.png", 57, 71, -6, -21, 160, 3);
            else return;
            break;
        case 5: //Terran: Science Vessel
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/terran/unit_vessel_I.png", 40, 29, -1, -6, 100, 1);
            else return;
            break;
        case 6: //Terran: Marine
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/terran/unit_marine_I.png", 21, 24, 9, 7, 100, 1);
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/terran/unit_marine_A.png", 27, 27, 3, 5, 150, 3);
            else if(action == 5) //death
                unitFrames[type][5] = new AnimatedSprite("/units/terran/unit_marine_D.png", 57, 36, -5, 1, 150, 5);
            else return;
            break;
        case 7: //Terran: Medic
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/terran/unit_medic_I.png", 18, 25, 8, 5, 100, 1);
            else if(action == 1) //idle+heal
                unitFrames[type][1] = new AnimatedSprite("/units/terran/unit_medic_H.png", 19, 26, 7, 4, 150, 4);
            else if(action == 5) //death
                unitFrames[type][5] = new AnimatedSprite("/units/terran/unit_medic_D.png", 46, 43, -5, -3, 150, 5);
            else return;
            break;
        case 8: //Terran: Siege Tank
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/terran/unit_tank_I.png", 40, 30, 0, 10, 100, 1);
            else if(action == 6) //idle (siege mode)
                unitFrames[type][6] = new AnimatedSprite("/units/terran/unit_tank_siegeI.png", 41, 33, 0, 10, 100, 1);
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/terran/unit_tank_A.png", 42, 30, -2, 10, 400, 1);
            else if(action == 2) //attack (siege mode)
                unitFrames[type][2] = new AnimatedSprite("/units/terran/unit_tank_siegeA.png", 41, 33, 0, 10, 400, 1);
            else if(action == 4) //transform
                unitFrames[type][4] = new AnimatedSprite("/units/terran/unit_tank_siege.png", 41, 40, 0, 2, 150, 6);
            else if(action == 5) //death
                unitFrames[type][5] = new AnimatedSprite("/units/terran/unit_tank_D.png", 43, 32, -1, 12, 200, 4);
            else return;
            break;
        case 9: //Terran: Vulture
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/terran/unit_vulture_I.png", 40, 19, -3, 15, 100, 1);
            else return;
            break;
        case 10: //Terran: SCV
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/terran/unit_scv_I.png", 35, 36, 1, 2, 100, 1);
            else if(action == 1) //repairing
                unitFrames[type][1] = new AnimatedSprite("/units/terran/unit_scv_A.png", 35, 36, -1, 2, 150, 2);
            else return;
            break;
        case 11: //Terran: Ghost
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/terran/unit_ghost_I.png", 19, 25, 6, 5, 100, 1);
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/terran/unit_ghost_A.png", 30, 24, -4, 6, 150, 3);
            else if(action == 5) //death
                unitFrames[type][5] = new AnimatedSprite("/units/terran/unit_ghost_D.png", 51, 39, -6, -2, 150, 5);
            else return;
            break;
        case 12: //Terran: Firebat
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/terran/unit_firebat_I.png", 19, 29, 14, 2, 100, 1);
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/terran/unit_firebat_A.png", 22, 29, 9, 2, 250, 2);
            else return;
            break;
        case 13: //Terran: Goliath
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/terran/unit_goliath_I.png", 32, 40, 5, -5, 100, 1);
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/terran/unit_goliath_A.png", 37, 42, -1, -7, 300, 1);
            else return;
            break;
        case 14: //Zerg: Zergling
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/zerg/unit_zergling_I.png", 28, 20, 10, 9, 100, 1);
            else if(action == 6) //idle (burrowed)
                unitFrames[type][6] = new AnimatedSprite("/units/zerg/unit_zergling_BI.png", 15, 9, 14, 21, 100, 1);
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/zerg/unit_zergling_A.png", 44, 28, -10, 0, 100, 4);
            else if(action == 4) //burrow
                unitFrames[type][4] = new AnimatedSprite("/units/zerg/unit_zergling_B.png", 28, 21, 9, 7, 150, 3);
            else if(action == 5) //death
                unitFrames[type][5] = new AnimatedSprite("/units/zerg/unit_zergling_D.png", 60, 53, 3, -14, 150, 5);
            else return;
            break;
        case 15: //Zerg: Ultralisk
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/zerg/unit_ultralisk_I.png", 43, 31, -2, 5, 250, 1);
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/zerg/unit_ultralisk_A.png", 45, 35, -7, 2, 250, 2);
            else if(action == 5) //death
                unitFrames[type][5] = new AnimatedSprite("/units/zerg/unit_ultralisk_D.png", 50, 47, -7, 4, 200, 5);
            else return;
            break;
        case 16: //Zerg: Hydralisk
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/zerg/unit_hydra_I.png", 39, 35, 4, -3, 100, 1);
            else if(action == 6) //idle (burrowed)
                unitFrames[type][6] = new AnimatedSprite("/units/zerg/unit_hydra_BI.png", 15, 9, 14, 21, 100, 1);
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/zerg/unit_hydra_A.png", 36, 34, 8, -2, 100, 2);
            else if(action == 4) //burrow
                unitFrames[type][4] = new AnimatedSprite("/units/zerg/unit_hydra_B.png", 42, 38, 2, 0, 150, 3);
            else if(action == 5) //death
                unitFrames[type][5] = new AnimatedSprite("/units/zerg/unit_hydra_D.png", 91, 68, -26, -14, 150, 5);
            else return;
            break;
        case 17: //Zerg: Lurker
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/zerg/unit_lurker_I.png", 44, 38, 0, 7, 100, 1);
            else if(action == 6) //idle (burrowed)
                unitFrames[type][6] = new AnimatedSprite("/units/zerg/unit_lurker_BI.png", 24, 11, 7, 22, 100, 1);
            else if(action == 4) //burrow
                unitFrames[type][4] = new AnimatedSprite("/units/zerg/unit_lurker_B.png", 40, 33, -2, 6, 150, 4);
            else if(action == 5) //death
                unitFrames[type][5] = new AnimatedSprite("/units/zerg/unit_lurker_D.png", 60, 45, -8, 3, 150, 4);
            else return;
            break;
        case 18: //Zerg: Defiler
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/zerg/unit_defiler_I.png", 46, 24, 0, 10, 100, 1);
            else if(action == 6) //idle (burrowed)
                unitFrames[type][6] = new AnimatedSprite("/units/zerg/unit_defiler_BI.png", 12, 7, 16, 23, 100, 1);
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/zerg/unit_defiler_A.png", 47, 22, 1, 10, 100, 1);
            else if(action == 4) //burrow
                unitFrames[type][4] = new AnimatedSprite("/units/zerg/unit_defiler_B.png", 40, 29, -1, 14, 150, 3);
            else if(action == 5) //death
                unitFrames[type][5] = new AnimatedSprite("/units/zerg/unit_defiler_D.png", 43, 30, 0, 11, 200, 3);
            else return;
            break;
        case 19: //Zerg: Queen
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/zerg/unit_queen_I.png", 44, 41, 3, -10, 100, 1); 
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/zerg/unit_queen_A.png", 56, 48, -9, -16, 100, 2);
            else if(action == 5) //death
                unitFrames[type][5] = new AnimatedSprite("/units/zerg/unit_queen_D.png", 49, 46, -2, -10, 200, 5);
            else return;
            break;
        case 20: //Zerg: Overlord
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/zerg/unit_overlord_I.png", 40, 43, 1, -12, 100, 1);
            else if(action == 5) //death
                unitFrames[type][5] = new AnimatedSprite("/units/zerg/unit_overlord_D.png", 49, 46, -4, -12, 200, 5);
            else return;
            break;
        case 21: //Zerg: Drone
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/zerg/unit_drone_I.png", 42, 29, 0, 10, 100, 1);
            else if(action == 6) //idle (burrowed)
                unitFrames[type][6] = new AnimatedSprite("/units/zerg/unit_drone_BI.png", 15, 9, 14, 21, 100, 1);
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/zerg/unit_drone_A.png", 43, 30, 0, 10, 100, 1);
            else if(action == 4) //burrow
                unitFrames[type][4] = new AnimatedSprite("/units/zerg/unit_drone_B.png", 35, 36, 3, 13, 150, 3);
            else if(action == 5) //death
                unitFrames[type][5] = new AnimatedSprite("/units/zerg/unit_drone_D.png", 62, 43, -4, -1, 150, 5);
            else return;
            break;
        case 22: //Protoss: Archon
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/protoss/unit_archont_I.png", 48, 48, -4, -8, 130, 1);
            else if(action == 1) //attack
                unitFrames[type][1] = new AnimatedSprite("/units/protoss/unit_archont_A.png", 48, 48, -4, -8, 150, 3);
            else return;
            break;
        case 23: //Protoss: Reaver
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/protoss/unit_reaver_I.png", 45, 27, 0, 9, 160, 1); 
            else return;
            break;
        case 24: //Protoss: Dark Archon
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/protoss/unit_dakrarchont_I.png", 47, 48, -3, -8, 100, 1);
            else return;
            break;
        case 25: //Protoss: Probe
            if(action == 0) //idle
                unitFrames[type][0] = new AnimatedSprite("/units/protoss/unit_probe_I.png", 23, 26, 13, 9, 100, 1);
            else return;
            break;
        default:
            return;
        }
    }
    
    /**
     * Same lazy caching for effect sprites. Types 7 and 10 are in range but have no case, so they
     * stay null; a type of 13 or more throws ArrayIndexOutOfBoundsException.
     */
    public final void loadEffectFrame(int type) throws IOException {
        if(type < 0)
            return;
        if(effectFrames[type] != null)
            return;
        switch(type) {
        case 0: //Dragoon bullet
            effectFrames[type] = new AnimatedSprite("/effects/bullet_dragoon.png", 20, 16, 10, 12, 100, 5);
            break;
        case 1: //Vulture bullet
            effectFrames[type] = new AnimatedSprite("/effects/bullet_vulture.png", 13, 12, 14, 14, 150, 4);
            break;
        case 2: //Lockdown effect
            effectFrames[type] = new AnimatedSprite("/effects/effect_lockdown.png", 59, 57, -10, -9, 250, 3);
            break;
        case 3: //Psionic Storm effect
            effectFrames[type] = new AnimatedSprite("/effects/effect_psistorm.png", 90, 90, -5, -5, 250, 3);
            break;
        case 4: //Matrix effect
            effectFrames[type] = new AnimatedSprite("/effects/effect_matrix.png", 50, 50, -5, -5, 150, 4);
            break;
        case 5: //EMP effect
            effectFrames[type] = new AnimatedSprite("/effects/effect_emp.png", 100, 60, -10, 10, 150, 3);
            break;
        case 6: //Plague effect
            effectFrames[type] = new AnimatedSprite("/effects/effect_plague.png", 30, 25, 5, 7, 150, 4);
            break;
        case 8: //Scarab
            effectFrames[type] = new AnimatedSprite("/effects/bullet_reaver.png", 13, 11, 14, 14, 150, 1);
            break;
        case 9: //Archon (hit) effect
            effectFrames[type] = new AnimatedSprite("/effects/effect_archonthit.png", 30, 29, 5, 5, 150, 3);
            break;
        case 11: //Ensnare effect
            effectFrames[type] = new AnimatedSprite("/effects/effect_ensnare.png", 32, 25, 4, 7, 150, 4);
            break;
        case 12: //Lurker (hit)
            effectFrames[type] = new AnimatedSprite("/effects/effect_lurkerhit.png", 26, 36, 7, 2, 120, 5);
            break;
        default:
            return;
        }
    }
    
    /**
     * Removes the first shot of the given type whose start point equals the slot's coordinates
     * from slotX and slotY. Only shots created at exactly those coordinates match, and at most one
     * is removed per call.
     */
    public final void removeShot(int type, int slot) {
        Shot shot = null;
        for(int pos = 0; pos < shots.size(); pos++) {
            shot = (Shot)shots.elementAt(pos);
            if(shot.type == type) {
                if(shot.startX == slotX(slot) && shot.startY == slotY(slot)) {
                    shots.removeElementAt(pos);
                    return;
                }
            }
        }
    }
    
    /**
     * Drops every cached sprite and clears both lists. The cache arrays end up null, so
     * loadUnitFrame and loadEffectFrame throw NullPointerException after this. The draw and
     * advance methods find empty lists and do nothing.
     */
    public final void release() {
        for(int pos1 = 0; pos1 < 26; pos1++) {
            if(unitFrames[pos1] != null) {
                for(int pos2 = 0; pos2 < 7; pos2++) {
                    if(unitFrames[pos1][pos2] != null) {
                        unitFrames[pos1][pos2] = null;
                        unitFrames[pos1][pos2] = null;
                    }
                }
            }
        }
        unitFrames = null;
        units.removeAllElements();
        for(int pos = 0; pos < 13; pos++) {
            if(effectFrames[pos] != null) {
                effectFrames[pos] = null;
                effectFrames[pos] = null;
            }
        }
        effectFrames = null;
        shots.removeAllElements();
    }
    
    /**
     * Switches a unit to an action and restarts its timer. If that action's sprite isn't cached,
     * because it is unsupported or not loaded yet, type 17 falls back to 6 and every other type to
     * 0; e.g. type 6 asked for action 4 ends in action 0. Out-of-range slots are ignored. If
     * loadUnitFrame was never called for the unit's type, the row is null and this throws
     * NullPointerException.
     */
    public final void setUnitAction(int slot, int action) {
        if(slot < 0 || units.size() <= slot)
            return;
        UnitState state = (UnitState)units.elementAt(slot);
        state.action = (unitFrames[state.type][action] == null) ? ((state.type == 17) ? 6 : 0) : action;
        state.elapsed = 0L;
    }
    
    /**
     * Moves a non-idle animation forward; actions 0 and 6 never accumulate time, so their elapsed
     * stays 0. Once the whole animation has played it goes back to an idle action through
     * setUnitAction, which also resets elapsed. For example, with frameTime 150 and frameCount 3
     * this happens when elapsed reaches 450, since 450/150 = 3.
     */
    public final void advanceUnit(int slot, long elapsed) {
        if(slot < 0 || units.size() <= slot)
            return;
        UnitState state = (UnitState)units.elementAt(slot);
        if(state.action == 0 || state.action == 6)
            return;
        state.elapsed += elapsed;
        AnimatedSprite frame = unitFrames[state.type][state.action];
        if(state.elapsed / frame.frameTime >= frame.frameCount) {
            // Type 8 after action 2 and type 17 after action 1 return to the alternate idle 6,
            // keeping them in their other mode. Every other finished action, including 4 and 5,
            // returns to 0.
            if((state.type == 8 && state.action == 2) || (state.type == 17 && state.action == 1))
              setUnitAction(slot, 6);
            else
              setUnitAction(slot, 0);
        }
    }
    
    /**
     * Draws the unit's current frame at (x, y), or nothing if the sprite for its action isn't
     * cached. The sprite object is shared by all units with the same type and action, so its frame
     * is set from this unit's own elapsed time right before drawing.
     */
    public final void drawUnit(int slot, Graphics g, int x, int y, boolean flipped) {
        if(slot < 0 || units.size() <= slot)
            return;
        UnitState state = (UnitState)units.elementAt(slot);
        if(unitFrames[state.type][state.action] == null)
            return;
        AnimatedSprite frame = unitFrames[state.type][state.action];
        // The frame index is elapsed / frameTime, counted from the end when reversed. With
        // frameTime 150, frameCount 4 and elapsed 320 the index is 2, or 4 - 1 - 2 = 1 when
        // reversed. advanceUnit switches the action before the index reaches frameCount, so the
        // index stays in range when it runs before each draw. Idle units keep elapsed 0 and show
        // frame 0, or the last frame when reversed.
        frame.setFrame((state.reversed) ? frame.frameCount - 1 - (int)(state.elapsed / frame.frameTime) : (int)(state.elapsed / frame.frameTime));
        frame.drawAt(g, x, y, flipped);
    }
    
    /**
     * Ages every shot and drops expired ones. The pos-- after a removal stops the loop from
     * skipping the element that shifts into the freed index.
     */
    public final void advanceShots(long elapsed) {
        Shot shot = null;
        for(int pos = 0; pos < shots.size(); pos++) {
            shot = (Shot)shots.elementAt(pos);
            shot.elapsed += elapsed; 
            // Only horizontal travel is checked. With speedX 200 and endX - startX = 100, a shot
            // survives at elapsed 500 (200*500/1000 = 100, not more) and is removed at 505 (101).
            // A shot with speedX 0 never passes this test.
            if(Math.abs((int)(shot.speedX * shot.elapsed / 1000L)) > Math.abs(shot.endX - shot.startX)) { //se passou da distancia maxima, remove
                shots.removeElementAt(pos--);
            }
            else if(shot.type == 12 && shot.elapsed >= 600L) { //para o efeito do lurker
                shots.removeElementAt(pos--);
            }
        }
    }
    
    /**
     * Paints either the ground shots or the airborne ones, so the caller chooses the layer each
     * set goes in. Every drawn shot's effect sprite must already be loaded with loadEffectFrame,
     * or this throws NullPointerException.
     */
    public final void drawShots(Graphics g, boolean air) {
        Shot shot = null;
        for(int pos = 0; pos < shots.size(); pos++) {
            shot = (Shot)shots.elementAt(pos);
            if(air != shot.airborne)
                continue;
            AnimatedSprite frame = effectFrames[shot.type];
            // Effects loop: elapsed is reduced modulo one full cycle (frameTime × frameCount)
            // before dividing. With frameTime 100 and frameCount 5, elapsed 730 becomes 230, so
            // 230 / 100 gives frame 2.
            frame.setFrame((int)((shot.elapsed % (effectFrames[shot.type].frameTime * effectFrames[shot.type].frameCount)) / frame.frameTime));
            // The position is computed from the start point and elapsed time rather than stored,
            // with the same speedX * elapsed / 1000 that advanceShots uses for its distance test.
            // The sprite is flipped when the shot moves toward negative x.
            frame.drawAt(g, (int)(shot.startX + shot.speedX * shot.elapsed / 1000L), (int)(shot.startY + shot.speedY * shot.elapsed / 1000L), shot.speedX < 0);
        }
    }
    
}
