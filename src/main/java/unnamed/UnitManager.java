/*
 * Caches sprite animations for units in a 26 by 7 table indexed by unit id and state, and sprites
 * for effects in an 11-slot table, loading each one from its image path only on the first request.
 * Animated units are kept as records in unitStates and addressed by the index that addUnit
 * returns; projectiles are kept as records in projectiles. Each tick the caller passes the elapsed
 * time to advanceUnit and advanceProjectiles, then draws with drawUnit and drawProjectiles, which
 * work out the frame and position from the accumulated time. Frames have to be loaded before the
 * records that use them are set to a state or drawn. After clear, the sprite tables are gone and
 * the instance can't load or draw again.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// holds animated unit graphics
public final class UnitManager {
    // visual information for a unit
    public FlippableSprite[][] unitFrames = new FlippableSprite[26][];
    // visual information for an effect (e.g. explosion)
    public FlippableSprite[] effectFrames = new FlippableSprite[11];
    // visual state information for animated units
    public Vector unitStates;
    // visual state information for projectiles
    public Vector projectiles;
   
    // constructor
    public UnitManager() {
        // Both lists start empty; addUnit and addProjectile append to them, and only clear empties
        // unitStates.
        this.unitStates = new Vector();
        this.projectiles = new Vector();
    }
    
    // column position of a grid cell
    public static int gridX(int offset) {
        // Four columns 40 apart, so offsets 0, 1, 2 and 3 give 0, 40, 80 and 120, and offset 6
        // gives 80.
        return (offset%4)*40;
    }
    // row position of a grid cell; cells from 8 on are placed in a lower block
    public static int gridY(int offset) {
            // Offsets 0-3 give 40 and offsets 4-7 give 0, so the second row of the top block sits
            // above the first.
            if (offset<8) {
                return 40-(offset/4)*40;
            } else {
                // The lower block starts at 96 and steps by 40 every four cells: offsets 8-11 give
                // 96, and offset 13 gives 96+5/4*40 = 136.
                return 96+(offset-8)/4*40;
            }
    }
    
    // loads unit visual information
    public final void loadUnitFrame(int unitId, int unitState) throws IOException {
        // Drawable instances only
        if (unitId<0) return;
        // The seven-slot row is made the first time any state of this unit is loaded. setUnitState
        // and drawUnit index into this row, so it must exist for a unit before they run. An id of
        // 26 or more, or a state outside 0-6, overruns the arrays and throws
        // ArrayIndexOutOfBoundsException.
        if (unitFrames[unitId]==null) {
            // this unit has no been loaded yet -> create animation list
            unitFrames[unitId]=new FlippableSprite[7]; // always take 7 frames into account
            for (int frameId=0;frameId<7;frameId++)
                unitFrames[unitId][frameId]=null;
        }
        // only load new animations if necessary
        if (unitFrames[unitId][unitState]!=null) return;
        // no animation found (or unit Id unknown)/load it -> create new animation
        switch(unitId) {
            // Each unit loads only the states listed under its case. A state with no case leaves
            // its slot null, which setUnitState treats as not loaded. For example, unit 0 has only
            // state 0, so asking for its state 1 sends the record back to idle.
            case (0): {
                // (Drawable instance)
                switch (unitState) {
                    case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/protoss/unit_observer_I.png",34,25,5,-4,100,1);break;}
                }
                break;
            }
            case(1): {
                // (Drawable instance)
                switch (unitState) {
                    case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/protoss/unit_zealot_I.png" ,26,29 , 6,  4,100,1);break;}
                    case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/protoss/unit_zealot_A.png" ,38,34,-3,  1,100,3);break;}
                    case (5): { unitFrames[unitId][ 5]=new FlippableSprite("/units/protoss/unit_zealot_D.png" ,51,71,-10,-34,150,4);break;}
                }
                break;
            }
            case(2): {
                // (Drawable instance)
                switch (unitState) {
                    case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/protoss/unit_dark_I.png"   ,38,29, 6,  6,130,1);break;}
                    case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/protoss/unit_dark_A.png"   ,48,54,-1,-16,130,5);break;}
                }
                break;
            }
            case(3): {
                // (Drawable instance)
                switch (unitState) {
                    case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/protoss/unit_templar_I.png" ,20,36,10, -2,160,1);break;}
                    case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/protoss/unit_templar_A.png" ,42,34,-10,-2,160,3);break;}
                    case (5): { unitFrames[unitId][ 5]=new FlippableSprite("/units/protoss/unit_templar_D.png" ,31,39, 4, -8,160,3);break;}
                }
                break;
            }
            case(4):  {
                // (Drawable instance)
                switch (unitState) {
                    case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/protoss/unit_dragoon_I.png" ,37,46, 4, -4,160,1);break;}
                    case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/protoss/unit_dragoon_A.png" ,37,48, 4, -6,400,1);break;}
                    case (5): { unitFrames[unitId][ 5]=new FlippableSprite("/units/protoss/unit_dragoon_D.png" ,57,71,-6,-21,160,3);break;}
                }
                break;
            }
            case(5): {
                // (Drawable instance)
                switch (unitState) {
                    case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/terran/unit_vessel_I.png"  ,40,29, -1,-6, 100,1);break;}
                }
                break;
            }
            case(6):  {
                // (Drawable instance)
                switch (unitState) {
                    case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/terran/unit_marine_I.png"   ,21,24, 9,  7,100,1);break;}
                    case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/terran/unit_marine_A.png"   ,27,27, 3,  5,150,3);break;}
                    case (5): { unitFrames[unitId][ 5]=new FlippableSprite("/units/terran/unit_marine_D.png"   ,57,36,-5,  1,150,5);break;}
                }
                break;
            }
            case(7):  {
                // (Drawable instance)
                switch (unitState) {
                    case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/terran/unit_medic_I.png"    ,18,25, 8,  5,100,1);break;}
                    case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/terran/unit_medic_H.png"    ,19,26, 7,  4,150,4);break;}
                    case (5): { unitFrames[unitId][ 5]=new FlippableSprite("/units/terran/unit_medic_D.png"    ,46,43,-5, -3,150,5);break;}
                }
                break;
            }
            case(8):  {
                // (Drawable instance)
                switch (unitState) {
                    // Unit 8 fills six of its seven slots. Its state 6 is the idle that
                    // advanceUnit switches to when state 2 ends, so state 6 has to be loaded as
                    // well for the unit to stay visible.
                    case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/terran/unit_tank_I.png"     ,40,30,0,10, 100,1);break;}
                    case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/terran/unit_tank_A.png"     ,42,30,-2,10,400,1);break;}
                    case (2): { unitFrames[unitId][ 2]=new FlippableSprite("/units/terran/unit_tank_siegeA.png",41,33,0,10, 400,1);break;}
                    case (4): { unitFrames[unitId][ 4]=new FlippableSprite("/units/terran/unit_tank_siege.png",41,40,0,2,150,6);break;}
                    case (6): { unitFrames[unitId][ 6]=new FlippableSprite("/units/terran/unit_tank_siegeI.png",41,33,0,10,100,1);break;}
                    case (5): { unitFrames[unitId][ 5]=new FlippableSprite("/units/terran/unit_tank_D.png"     ,43,32,-1,12,200,4);break;}
                }
                break;
            }
            case(9):  {
                // (Drawable instance)
                switch (unitState) {
                    case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/terran/unit_vulture_I.png" ,40,19,-3,15, 100,1);break;}
                }
                break;
            }
            case(10): {
                // (Drawable instance)
                switch (unitState) {
                    case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/terran/unit_scv_I.png"     ,35,36,1, 2, 100,1);break;}
                    case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/terran/unit_scv_A.png"     ,35,36,-1,2, 150,2);break;}
                }
                break;
            }
            case(11): {
                // (Drawable instance)
                switch (unitState) {
                    case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/terran/unit_ghost_I.png"   ,19,25, 6,  5, 100,1);break;}
                    case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/terran/unit_ghost_A.png"   ,30,24,-4,  6, 150,3);break;}
                    case (5): { unitFrames[unitId][ 5]=new FlippableSprite("/units/terran/unit_ghost_D.png"   ,51,39,-6, -2, 150,5);break;}
                }
                break;
            }
            case(12): {
                // (Drawable instance)
                switch (unitState) {
                case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/terran/unit_firebat_I.png" ,19,29,14,  2,100,1);break;}
                case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/terran/unit_firebat_A.png" ,22,29, 9,  2,250,2);break;}
                }
                break;
            }
            case(13): {
                // (Drawable instance)
                switch (unitState) {
                case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/terran/unit_goliath_I.png"  ,32,40,5,-5,100,1);break;}
                case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/terran/unit_goliath_A.png"  ,37,42,-1,-7,300,1);break;}
                }
                break;
            }
            case(14): {
                // (Drawable instance)
                switch (unitState) {
                // States 4 and 6 appear for units 14, 16, 17, 18 and 21. Of these, only unit 17
                // falls back to state 6 in setUnitState; the others reach state 6 only when it is
                // requested.
                case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/zerg/unit_zergling_I.png" ,28,20,10,9,100,1);break;}
                case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/zerg/unit_zergling_A.png" ,44,28,-10,0,100,4);break;}
                case (4): { unitFrames[unitId][ 4]=new FlippableSprite("/units/zerg/unit_zergling_B.png" ,28,21,9,7,150,3);break;}
                case (5): { unitFrames[unitId][ 5]=new FlippableSprite("/units/zerg/unit_zergling_D.png" ,60,53,3,-14,150,5);break;}
                case (6): { unitFrames[unitId][ 6]=new FlippableSprite("/units/zerg/unit_zergling_BI.png" ,15,9,14,21,100,1);break;}
                }
                break;
            }
            case(15): {
                // (Drawable instance)
                switch (unitState) {
                case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/zerg/unit_ultralisk_I.png" ,43,31,-2,5,250,1);break;}
                case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/zerg/unit_ultralisk_A.png" ,45,35,-7,2,250,2);break;}
                case (5): { unitFrames[unitId][ 5]=new FlippableSprite("/units/zerg/unit_ultralisk_D.png" ,50,47,-7,4,200,5);break;}
                }
                break;
            }
            case(16): {
                // (Drawable instance)
                switch (unitState) {
                case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/zerg/unit_hydra_I.png"    ,39,35,4,-3,100,1);break;}
                case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/zerg/unit_hydra_A.png"    ,36,34,8,-2,100,2);break;}
                case (4): { unitFrames[unitId][ 4]=new FlippableSprite("/units/zerg/unit_hydra_B.png"    ,42,38,2,0,150,3);break;}
                case (5): { unitFrames[unitId][ 5]=new FlippableSprite("/units/zerg/unit_hydra_D.png"    ,91,68,-26,-14,150,5);break;}
                case (6): { unitFrames[unitId][ 6]=new FlippableSprite("/units/zerg/unit_hydra_BI.png"   ,15,9,14,21,100,1);break;}
                }
                break;
            }
            case(17): {
                // (Drawable instance)
                switch (unitState) {
                // Unit 17 has no state 1 case, so a request for state 1 falls back to state 6 in
                // setUnitState. The advanceUnit branch for unit 17 leaving state 1 is therefore
                // reached only if that slot gets filled some other way.
                case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/zerg/unit_lurker_I.png"   ,44,38,0,7,100,1);break;}
                case (4): { unitFrames[unitId][ 4]=new FlippableSprite("/units/zerg/unit_lurker_B.png"   ,40,33,-2,6,150,4);break;}
                case (5): { unitFrames[unitId][ 5]=new FlippableSprite("/units/zerg/unit_lurker_D.png"   ,60,45,-8,3,150,4);break;}
                case (6): { unitFrames[unitId][ 6]=new FlippableSprite("/units/zerg/unit_lurker_BI.png"  ,24,11,7,22,100,1);break;}
                }
                break;
            }
            case(18): {
                // (Drawable instance)
                switch (unitState) {
                case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/zerg/unit_defiler_I.png"   ,46,24,0,10,100,1);break;}
                case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/zerg/unit_defiler_A.png"   ,47,22,1,10,100,1);break;}
                case (4): { unitFrames[unitId][ 4]=new FlippableSprite("/units/zerg/unit_defiler_B.png"   ,40,29,-1,14,150,3);break;}
                case (5): { unitFrames[unitId][ 5]=new FlippableSprite("/units/zerg/unit_defiler_D.png"   ,43,30,0,11,200,3);break;}
                case (6): { unitFrames[unitId][ 6]=new FlippableSprite("/units/zerg/unit_defiler_BI.png"  ,12,7,16,23,100,1);break;}
                }
                break;
            }
            case(19): {
                // (Drawable instance)
                switch (unitState) {
                case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/zerg/unit_queen_I.png"     ,44,41,3,-10,100,1);break;}
                case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/zerg/unit_queen_A.png"     ,56,48,-9,-16,100,2);break;}
                case (5): { unitFrames[unitId][ 5]=new FlippableSprite("/units/zerg/unit_queen_D.png"     ,49,46,-2,-10,200,5);break;}
                }
                break;
            }
            case(20): {
                // (Drawable instance)
                switch (unitState) {
                case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/zerg/unit_overlord_I.png"     ,40,43,1,-12,100,1);break;}
                case (5): { unitFrames[unitId][ 5]=new FlippableSprite("/units/zerg/unit_overlord_D.png"     ,49,46,-4,-12,200,5);break;}
                }
                break;
            }
            case(21): {
                // (Drawable instance)
                switch (unitState) {
                case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/zerg/unit_drone_I.png"     ,42,29,0,10,100,1);break;}
                case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/zerg/unit_drone_A.png"     ,43,30,0,10,100,1);break;}
                case (4): { unitFrames[unitId][ 4]=new FlippableSprite("/units/zerg/unit_drone_B.png"     ,35,36,3,13,150,3);break;}
                case (5): { unitFrames[unitId][ 5]=new FlippableSprite("/units/zerg/unit_drone_D.png"     ,62,43,-4,-1,150,5);break;}
                case (6): { unitFrames[unitId][ 6]=new FlippableSprite("/units/zerg/unit_drone_BI.png"   ,15,9,14,21,100,1);break;}
                }
                break;
            }
            case(22): {
                // (Drawable instance)
                switch (unitState) {
                case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/protoss/unit_archont_I.png"    ,48,48,-4,-8,130,1);break;}
                case (1): { unitFrames[unitId][ 1]=new FlippableSprite("/units/protoss/unit_archont_A.png"    ,48,48,-4,-8,150,3);break;}
                }
                break;
            }
            case(23): {
                // (Drawable instance)
                switch (unitState) {
                case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/protoss/unit_reaver_I.png"   ,45,27,0,9,160,1);break;}
                }
                break;
            }
            case(24): {
                // (Drawable instance)
                switch (unitState) {
                case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/protoss/unit_dakrarchont_I.png"    ,47,48,-3,-8,100,1);break;}
                }
                break;
            }
            case(25): {
                // (Drawable instance)
                switch (unitState) {
                case (0): { unitFrames[unitId][ 0]=new FlippableSprite("/units/protoss/unit_probe_I.png"         ,23,26,13,9,100,1);break;}
                }
                break;
            }
        }
    }

    // loads effect visual information
    public final void loadEffectFrame(int effectId)  throws IOException {
        // Drawable instances only
        if (effectId<0) return;
        // only load new animations if necessary
        if (effectFrames[effectId]!=null) return;
        // no animation found (or unit Id unknown)/load it -> create new animation
        switch(effectId) {
            // Ids 0-6 and 8-10 have cases. Id 7 has none and stays unloaded. Each loaded sprite is
            // shared by every projectile with that id, and drawProjectiles sets its frame before
            // each draw.
            case (0): {
                // (Drawable instance)
                effectFrames[effectId]=new FlippableSprite("/effects/bullet_dragoon.png",20,16,10,12,100,5);
                break;
            }
            case (1): {
                // (Drawable instance)
                effectFrames[effectId]=new FlippableSprite("/effects/bullet_vulture.png",13,12,14,14,150,4);
                break;
            }
            case (2): {
                // (Drawable instance)
                effectFrames[effectId]=new FlippableSprite("/effects/effect_lockdown.png",59,57,-10,-9,250,3);
                break;
            }
            case (3): {
                // (Drawable instance)
                effectFrames[effectId]=new FlippableSprite("/effects/effect_psistorm.png",90,90,-5,-5,250,3);
                break;
            }
            case (4): {
                // (Drawable instance)
                effectFrames[effectId]=new FlippableSprite("/effects/effect_matrix.png",50,50,-5,-5, 150,4);
                break;
            }
            case (5): {
                // (Drawable instance)
                effectFrames[effectId]=new FlippableSprite("/effects/effect_emp.png",100,60,-10,10,150,3);
                break;
            }
            case (6): {
                // (Drawable instance)
                effectFrames[effectId]=new FlippableSprite("/effects/effect_plague.png",30,25,5,7,150,4);
                break;
            }
            case (8): {
                // (Drawable instance)
                effectFrames[effectId]=new FlippableSprite("/effects/bullet_reaver.png",13,11,14,14,150,1);
                break;
            }
            case (9): {
                // (Drawable instance)
                effectFrames[effectId]=new FlippableSprite("/effects/effect_archonthit.png",30,29,5,5,150,3);
                break;
            }
            case (10): {
                // (Drawable instance)
                effectFrames[effectId]=new FlippableSprite("/effects/effect_lurkerhit.png",26,36,7,2,200,4);
                break;
            }
        }
    }
    
    // registers an animation state for a unit and returns its index
    public final int addUnit(int unitId) throws IOException {
        // (TimedValue instance)
        TimedValue temp=new TimedValue();
        // level is the unit id and becomes the first index into unitFrames for this record. index
        // 0 starts the record in idle, which advanceUnit doesn't animate.
        temp.level=unitId;
        temp.index=0;
        temp.timestamp=0;
        unitStates.addElement(temp);
        // The returned position is the handle for setUnitState, advanceUnit and drawUnit. It stays
        // valid because elements leave unitStates only through clear, which removes all of them.
        return unitStates.size()-1;
    }    
    // adds projectile for animation
    public final int addProjectile(int effectId,int fromX,int fromY,int toX, int toY,int distance,int spriteOrientation,boolean item) {
        // (UnitState instance)
        UnitState temp=new UnitState();
        // speed x
        temp.energy=toX;
        // speed y
        temp.shield=toY;
        // animated position x
        temp.hp=fromX;
        // animated position y
        temp.maxHp=fromY;
        // effectSprite.index
        temp.slot=effectId;
        // timer
        temp.timestamp=0L;
        // destination x
        temp.kills=distance;
        // is relative to item grid
        temp.active=item;
        // Only the start point, the speeds and the elapsed time are stored. advanceProjectiles and
        // drawProjectiles work out the current position from these each time, so hp and maxHp keep
        // the start coordinates.
        projectiles.addElement(temp);
        return 0;
    }
    // releases all graphics and states
    public final void clear() {
        // Each loaded slot is nulled row by row, and then the tables themselves are dropped. Any
        // later loadUnitFrame, setUnitState, drawUnit, loadEffectFrame or drawProjectiles call
        // that reaches the tables would then throw NullPointerException.
        for(int i=0;i<26;i++)
            if (unitFrames[i]!=null) {
                for(int j=0;j<7;j++)
                    if (unitFrames[i][j]!=null) {
                        unitFrames[i][j]=null;
                        unitFrames[i][j]=null;
                }
            }
        unitFrames=null;
        unitStates.removeAllElements();
        for(int i=0;i<11;i++)
            if (effectFrames[i]!=null){
                effectFrames[i]=null;
                effectFrames[i]=null;
            }
        effectFrames=null;
        projectiles.removeAllElements();
    }
    // removes the first matching projectile
    public final void removeProjectile(int effectId,int index) {
        UnitState temp=null;
        for(int i=0;i<projectiles.size();i++) {
            // A projectile matches when its effect id equals effectId, its stored hp equals
            // gridY(index) and its stored maxHp equals gridX(index). Since addProjectile stores
            // fromX in hp and fromY in maxHp, index 5 matches a projectile added with fromX 0 and
            // fromY 40.
            if ((temp=(UnitState)projectiles.elementAt(i)).slot!=effectId || temp.hp!=gridY(index) || temp.maxHp!=gridX(index))
                continue;
            // Only the first match is removed, so if several projectiles share the same id and
            // start, the others stay in the list.
            projectiles.removeElementAt(i);
            return;
        }
    }
    
    // updates a sprite's visual state
    public final void setUnitState(int unitOffset,int nextState){
        // A handle below zero or past the end is ignored without any error.
        if (unitOffset<0  || unitStates.size()<=unitOffset) return;
        // (TimedValue instance)
        TimedValue temp=(TimedValue)unitStates.elementAt(unitOffset);
        // requested animation not loaded -> fall back to an idle state
        if (unitFrames[temp.level][nextState]==null) {
            // Unit 17 falls back to state 6 and every other unit to state 0. For example, unit 5
            // asked for state 5 gets index 0, because only its state 0 has a case.
            if (temp.level==17) temp.index=6;
            else temp.index=0;
        } else temp.index=nextState;
        // Resetting the time makes the new state start at its first frame and makes advanceUnit
        // count its length from zero.
        temp.timestamp=0;
    }

    // advances unit animation
    public final void advanceUnit(int unitOffset,long timestamp){
        if (unitOffset<0  || unitStates.size()<=unitOffset) return;
        // (TimedValue instance)
        TimedValue temp=null;
        temp=(TimedValue)unitStates.elementAt(unitOffset);
        // idle states (0 and 6) are not animated
        if ((temp.index!=0) && (temp.index!=6)) {
            // Deltas are added up only for states other than 0 and 6. setUnitState only stores
            // such an index when its sprite is loaded, so currentSprite below is not null.
            temp.timestamp+=timestamp;
            // get sprite
            FlippableSprite currentSprite=unitFrames[temp.level][temp.index];
            // animation finished?
            if (temp.timestamp/currentSprite.frameTime>=currentSprite.frameCount) {
                // frameTime is the time per frame: with 150 per frame and 6 frames, the
                // state ends once elapsed reaches 900. Unit 8 leaving state 2 and unit 17 leaving
                // state 1 go to idle state 6; all others go to 0.
                if ((temp.level==8) && (temp.index==2)) setUnitState(unitOffset,6);
                else if ((temp.level==17) && (temp.index==1)) setUnitState(unitOffset,6);
                else setUnitState(unitOffset,0);    // back to normal
            }
        }
    }
    // draws a sprite using a flicker-free technique
    public final void drawUnit(int unitOffset,Graphics gc,int x,int y,boolean horizontalFlip) {
        // A bad handle draws nothing, the same as in setUnitState and advanceUnit.
        if (unitOffset<0  || unitStates.size()<=unitOffset) return;
        // (TimedValue instance)
        TimedValue temp=(TimedValue)unitStates.elementAt(unitOffset);
        // The slot can be empty when unit 17 has fallen back to a state 6 that was never loaded,
        // or when a state was never loaded at all.
        if (unitFrames[temp.level][temp.index]==null) return;   // don't draw, sprite not found
        // animate sprite using its metrics
        FlippableSprite currentSprite=unitFrames[temp.level][temp.index];
        // enabled plays the frames backwards: 4 frames of 150 at elapsed 320 give frame 4-1-2 = 1.
        // Elapsed time must stay below frameCount*frameTime, which advanceUnit keeps by
        // resetting the state; otherwise setFrame gets an out-of-range index.
        if (temp.enabled)
           currentSprite.setFrame(currentSprite.frameCount-1-(int)(temp.timestamp/currentSprite.frameTime));
        else
           currentSprite.setFrame((int)(temp.timestamp/currentSprite.frameTime));
        // finally draw sprite
        currentSprite.draw(gc,x,y,horizontalFlip);
    }
    // advances projectiles
    public final void advanceProjectiles(long timestamp){
        // (UnitState instance)
        UnitState temp=null;
        // Each call adds the same delta to every projectile and drops those that arrive.
        for(int i=0;i<projectiles.size();i++) {
            // Every record gets the same delta, so all projectiles move on the same clock.
            temp=(UnitState)projectiles.elementAt(i);
            temp.timestamp+=timestamp;
            // has reached its destination?
            if (Math.abs((int)(temp.energy*temp.timestamp/1000L))>Math.abs(temp.kills-temp.hp)) {
                // Arrival is tested on horizontal travel only. For example, with speed 120, start
                // 0 and destination 60, 120*500/1000 = 60 is not yet beyond 60, but at 510 it is
                // 61 and the projectile is removed. The i-- makes the element that shifts down
                // into slot i get checked next, instead of being skipped.
                projectiles.removeElementAt(i--);
            }
        }
    }
    // draws a projectile using a flicker-free technique
    public final void drawProjectiles(Graphics gc,boolean active) {
        // (UnitState instance)
        UnitState temp=null;
        for(int i=0;i<projectiles.size();i++) {
            // The effect sprite for temp.slot must already have been loaded with loadEffectFrame,
            // or the lookup below gives null.
            temp=(UnitState)projectiles.elementAt(i);
            // Only projectiles whose active flag equals the argument are drawn, so grid-relative
            // projectiles and the others are drawn in separate calls.
            if (active!=temp.active) continue;  // don't show
            // animate sprite using its metrics
            FlippableSprite currentSprite=effectFrames[temp.slot];
            // The frame loops over the whole animation. With 5 frames of 100 at elapsed 730,
            // 730%500 = 230 gives frame 2. The position is start plus speed*elapsed/1000 on each
            // axis: speed -80 at elapsed 500 puts x 40 left of the start, and a negative x speed
            // flips the sprite.
            currentSprite.setFrame((int)(temp.timestamp%(currentSprite.frameCount*currentSprite.frameTime)/currentSprite.frameTime));
            // finally draw sprite
            currentSprite.draw(gc,(int)(temp.hp+temp.energy*temp.timestamp/1000L),
                                  (int)(temp.maxHp+temp.shield*temp.timestamp/1000L),
                    temp.energy<0);  // check if it's moving right or left
        }
    }

}
