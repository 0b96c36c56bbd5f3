/*
 * Holds one unit's stats and six item slots and hands its animation to a Battlefield controller,
 * addressed by the index addUnit returns. init binds the controller, preloads effect frames and
 * starts action 0. update, render and setAction all go through controller and stateIndex, so init
 * must come first. setStage fills stats from a fixed table keyed by type 0 to 25, and render draws
 * the unit with up to three bars beneath it. reset, called when LayerManager frees the slot, drops
 * the controller, status and items.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Stage {

    /**
     * Passed inverted as drawUnit's mirror flag; setStage overwrites it from its flip argument.
     */
    public boolean facingRight = true;

    /**
     * Eight status entries; reset nulls the array.
     */
    public int[] status = new int[8];

    /**
     * setStage fills slot 5 for every type, slot 0 for all but types 0 and 20, slot 1 for types 5,
     * 6, 8 and 11, and slot 3 for types 8, 14, 16, 17, 18 and 21; slots 2 and 4 stay null.
     */
    public Item[] items = new Item[6];

    public int stageId;
    /**
     * Controller handle from addUnit; it keeps its prior value, 0 on a new instance, when init
     * gets a negative type.
     */
    public int stateIndex;
    /**
     * Set by init and nulled by reset; every animation and drawing call goes through it.
     */
    public Battlefield controller;

    /**
     * render draws each bar as 25 * now / max, so a max of 0 hides that bar.
     */
    public int healthNow;
    public int healthMax;
    public int energyNow;
    public int energyMax;
    /**
     * render divides by timeTotal, so it must be above 0 before drawing; every type from 0 to 25
     * sets it.
     */
    public int timeLeft;
    public int timeTotal;
    public int speed;

    public int race;

    /**
     * Only types 18, 22 and 23 set actionTime.
     */
    public int actionTime;
    public int nextTime;

    /**
     * flying, special and healable are set to 1 by some types and never cleared here, except that
     * type 22 sets healable to 0.
     */
    public int flying;
    public int armor;
    public int special;
    public int healable;

    public final void init(int type, Battlefield ctrl) throws IOException {
        controller = ctrl;

        // A negative type skips addUnit and frame loading, but setAction still runs on the current
        // stateIndex.
        if (type > -1) {
            // The returned index is the only link to this unit's animation state in the
            // controller.
            stateIndex = controller.addUnit(type);
        }

        // Only these types preload effect frames, and the frame ids are fixed per type: for
        // example type 5 loads frames 4 and 5, and type 0 loads none.
        switch (type) {
            case 3:
                controller.loadEffectFrame(3);
                break;
            case 4:
                controller.loadEffectFrame(0);
                break;
            case 5:
                controller.loadEffectFrame(4);
                controller.loadEffectFrame(5);
                break;
            case 9:
                controller.loadEffectFrame(1);
                break;
            case 11:
                controller.loadEffectFrame(2);
                break;
            case 17:
                controller.loadEffectFrame(12);
                break;
            case 18:
                controller.loadEffectFrame(6);
                break;
            case 19:
                controller.loadEffectFrame(11);
                break;
            case 22:
                controller.loadEffectFrame(9);
                break;
            case 23:
                controller.loadEffectFrame(8);
                break;
        }

        // Every unit starts on action 0.
        setAction(0);
    }

    /**
     * flip is stored as facingRight, so false makes render mirror the unit.
     */
    public final void setStage(int index, boolean flip) {
        facingRight = flip;
        stageId = index;
        // The caps are cleared before the switch so a reused Stage loses its old bars. healthNow,
        // energyNow, speed, race, flags and items are not cleared, so any value a type leaves
        // unset carries over.
        healthMax = 0;
        energyMax = 0;
        armor = 0;
        
        // Types outside 0 to 25 match no case, so only facingRight, stageId and the cleared fields
        // change.
        switch (stageId) {
            case 0:
                {
                    // Every type starts with timeLeft equal to timeTotal, so the timer bar begins
                    // full and green.
                    timeLeft = 400;
                    timeTotal = 400;
                    // Health starts full: 200 of 200 draws all 25 pixels of the health bar.
                    healthNow = 200;
                    healthMax = 200;
                    energyMax = 0;
                    speed = 1;
                    race = 2;
                    special = 1;
                    // Items are built fresh on each call, so this Stage gets its own Item objects.
                    items[5] = new Item(14, 0, 0, 0, 0);
                    flying = 1;
                    break;
                }
            case 1:
                {
                    timeLeft = 1000;
                    timeTotal = 1000;
                    healthNow = 600;
                    healthMax = 600;
                    energyMax = 0;
                    armor = 1;
                    speed = 1;
                    race = 2;
                    healable = 1;
                    items[0] = new Item(1, 16, 0, 2200, 500);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 2:
                {
                    timeLeft = 800;
                    timeTotal = 800;
                    healthNow = 400;
                    healthMax = 400;
                    energyMax = 0;
                    armor = 1;
                    speed = 1;
                    race = 2;
                    healable = 1;
                    items[0] = new Item(1, 40, 0, 3000, 480);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            // Energy starts at 200 of 300, so the energy bar opens at 25 * 200 / 300 = 16 pixels.
            case 3:
                {
                    timeLeft = 400;
                    timeTotal = 400;
                    healthNow = 400;
                    healthMax = 400;
                    energyNow = 200;
                    energyMax = 300;
                    speed = 1;
                    race = 2;
                    healable = 1;
                    items[0] = new Item(13, 400, 100, 10001, 1000);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 4:
                {
                    timeLeft = 1000;
                    timeTotal = 1000;
                    healthNow = 800;
                    healthMax = 800;
                    energyMax = 0;
                    armor = 1;
                    speed = 3;
                    race = 2;
                    special = 1;
                    items[0] = new Item(2, 20, 0, 3000, 1000);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            // Types 5 to 21 all set healthMax to 0, so render draws no health bar for them.
            case 5:
                {
                    timeLeft = 2000;
                    timeTotal = 2000;
                    healthMax = 0;
                    // Type 5 shows only the energy and timer bars, with energy starting full at
                    // 200 of 200.
                    energyNow = 200;
                    energyMax = 200;
                    armor = 1;
                    speed = 3;
                    race = 3;
                    flying = 1;
                    special = 1;
                    items[0] = new Item(18, 1000, 50, 10001, 0);
                    items[1] = new Item(17, 0, 50, 10001, 0);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 6:
                {
                    timeLeft = 400;
                    timeTotal = 400;
                    healthMax = 0;
                    energyMax = 0;
                    speed = 1;
                    race = 3;
                    healable = 1;
                    items[0] = new Item(2, 6, 0, 1500, 450);
                    items[1] = new Item(9, 0, 10, 1500, 0);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 7:
                {
                    timeLeft = 600;
                    timeTotal = 600;
                    healthMax = 0;
                    energyNow = 100;
                    energyMax = 100;
                    armor = 1;
                    speed = 1;
                    race = 3;
                    healable = 1;
                    items[0] = new Item(6, 100, 10, 2000, 600);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            // Type 8 is the only type that fills slots 0, 1 and 3.
            case 8:
                {
                    timeLeft = 1500;
                    timeTotal = 1500;
                    healthMax = 0;
                    energyMax = 0;
                    armor = 1;
                    speed = 3;
                    race = 3;
                    special = 1;
                    items[0] = new Item(25, 30, 0, 3700, 0);
                    items[1] = new Item(4, 100, 0, 5000, 0);
                    items[3] = new Item(8, 50, 0, 5000, 900);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 9:
                {
                    timeLeft = 800;
                    timeTotal = 800;
                    healthMax = 0;
                    energyMax = 0;
                    speed = 2;
                    race = 3;
                    special = 1;
                    items[0] = new Item(25, 20, 0, 3000, 500);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 10:
                {
                    timeLeft = 600;
                    timeTotal = 600;
                    healthMax = 0;
                    energyMax = 0;
                    speed = 1;
                    race = 3;
                    healable = 1;
                    special = 1;
                    items[0] = new Item(1, 5, 0, 1500, 300);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 11:
                {
                    timeLeft = 450;
                    timeTotal = 450;
                    healthMax = 0;
                    energyNow = 200;
                    energyMax = 200;
                    speed = 1;
                    race = 3;
                    healable = 1;
                    items[0] = new Item(2, 10, 0, 2200, 100);
                    items[1] = new Item(15, 10000, 100, 10001, 0);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 12:
                {
                    timeLeft = 500;
                    timeTotal = 500;
                    healthMax = 0;
                    energyMax = 0;
                    armor = 1;
                    speed = 1;
                    race = 3;
                    healable = 1;
                    items[0] = new Item(22, 16, 0, 2200, 100);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 13:
                {
                    timeLeft = 1250;
                    timeTotal = 1250;
                    healthMax = 0;
                    energyMax = 0;
                    armor = 1;
                    speed = 2;
                    race = 3;
                    special = 1;
                    items[0] = new Item(2, 12, 0, 2200, 100);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 14:
                {
                    timeLeft = 350;
                    timeTotal = 350;
                    healthMax = 0;
                    energyMax = 0;
                    speed = 1;
                    race = 1;
                    healable = 1;
                    items[0] = new Item(1, 5, 0, 800, 400);
                    items[3] = new Item(7, 0, 0, 5000, 450);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 15:
                {
                    // Type 15 has the longest timer, 4000; with integer thirds the bar turns
                    // yellow at 2666 and red at 1333.
                    timeLeft = 4000;
                    timeTotal = 4000;
                    healthMax = 0;
                    energyMax = 0;
                    armor = 1;
                    speed = 3;
                    race = 1;
                    healable = 1;
                    items[0] = new Item(1, 20, 0, 1500, 400);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 16:
                {
                    timeLeft = 800;
                    timeTotal = 800;
                    healthMax = 0;
                    energyMax = 0;
                    speed = 2;
                    race = 1;
                    healable = 1;
                    items[0] = new Item(2, 10, 0, 1500, 400);
                    items[3] = new Item(7, 0, 0, 5000, 450);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 17:
                {
                    timeLeft = 1250;
                    timeTotal = 1250;
                    healthMax = 0;
                    energyMax = 0;
                    armor = 1;
                    speed = 3;
                    race = 1;
                    healable = 1;
                    items[0] = new Item(25, 100, 0, 6000, 600);
                    items[3] = new Item(7, 0, 0, 0, 600);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 18:
                {
                    timeLeft = 800;
                    timeTotal = 800;
                    healthMax = 0;
                    energyNow = 200;
                    energyMax = 200;
                    armor = 1;
                    actionTime = 0;
                    speed = 2;
                    race = 1;
                    healable = 1;
                    items[0] = new Item(10, 1000, 0, 10001, 400);
                    items[3] = new Item(7, 0, 0, 5000, 450);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 19:
                {
                    timeLeft = 1200;
                    timeTotal = 1200;
                    healthMax = 0;
                    energyNow = 200;
                    energyMax = 200;
                    speed = 3;
                    race = 1;
                    flying = 1;
                    healable = 1;
                    items[0] = new Item(20, 0, 50, 2000, 0);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            // Type 20, like type 0, has no item in slot 0.
            case 20:
                {
                    timeLeft = 2000;
                    timeTotal = 2000;
                    healthMax = 0;
                    energyMax = 0;
                    speed = 3;
                    race = 1;
                    flying = 1;
                    healable = 1;
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 21:
                {
                    timeLeft = 400;
                    timeTotal = 400;
                    healthMax = 0;
                    energyMax = 0;
                    speed = 1;
                    race = 1;
                    healable = 1;
                    items[0] = new Item(1, 5, 0, 2200, 400);
                    items[3] = new Item(7, 0, 0, 5000, 450);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            // Type 22 has the most health, 3500, and the shortest timer, 100.
            case 22:
                {
                    timeLeft = 100;
                    timeTotal = 100;
                    healthNow = 3500;
                    healthMax = 3500;
                    energyMax = 0;
                    actionTime = 300;
                    speed = 3;
                    race = 2;
                    healable = 0;
                    items[0] = new Item(1, 30, 0, 2000, 500);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 23:
                {
                    timeLeft = 1000;
                    timeTotal = 1000;
                    healthNow = 800;
                    healthMax = 800;
                    energyMax = 0;
                    actionTime = 0;
                    speed = 3;
                    race = 2;
                    special = 1;
                    items[0] = new Item(25, 100, 0, 6000, 1000);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            // Type 24 shares type 3's starting energy of 200 of 300.
            case 24:
                {
                    timeLeft = 250;
                    timeTotal = 250;
                    healthNow = 2000;
                    healthMax = 2000;
                    energyNow = 200;
                    energyMax = 300;
                    speed = 1;
                    race = 2;
                    special = 1;
                    items[0] = new Item(26, 0, 100, 10000, 0);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
            case 25:
                {
                    // Type 25 has a timer of 200, so timeLeft 100 fills 25 * 100 / 200 = 12 pixels
                    // of the timer bar.
                    timeLeft = 200;
                    timeTotal = 200;
                    healthNow = 200;
                    healthMax = 200;
                    energyMax = 0;
                    speed = 1;
                    race = 2;
                    items[0] = new Item(1, 5, 0, 2200, 0);
                    items[5] = new Item(14, 0, 0, 0, 0);
                    break;
                }
        }
    }

    /**
     * Afterward update, render and setAction need init again, and setStage fails on the null items
     * array.
     */
    public final void reset() {
        stateIndex = 0;
        controller = null;
        status = null;

        // Clear item array references
        items = null;
    }

    public final void update(long elapsedMs) {
        // This advances only the controller's animation; timeLeft and health are not changed here.
        controller.advanceUnit(stateIndex, elapsedMs);
    }

    public final void render(Graphics g, int x, int y) {
        // Draw the unit, mirrored when not facing right
        controller.drawUnit(stateIndex, g, x, y, !facingRight);

        // Draw energy bar (if applicable)
        if (energyMax > 0) {
            // Each bar is a gray drawRect of width 25 with the colored fill drawn over it. All
            // bars start at x + 7, with energy at y + 32, health at y + 36 and the timer at y +
            // 38.
            g.setColor(0x6F6F6F);
            g.drawRect(x + 7, y + 40 - 8, 25, 1);
            g.setColor(0x9C56AD);
            // Multiplying before dividing keeps integer precision: 100 of 200 energy gives 25 *
            // 100 / 200 = 12 pixels.
            g.drawRect(x + 7, y + 40 - 8, 25 * energyNow / energyMax, 1);
        }

        // Draw health bar
        if (healthMax > 0) {
            g.setColor(0x6F6F6F);
            g.drawRect(x + 7, y + 40 - 4, 25, 1);
            g.setColor(0x175FD6);
            // Example: healthNow 150 of 200 gives 3750 / 200 = 18 pixels.
            g.drawRect(x + 7, y + 40 - 4, 25 * healthNow / healthMax, 1);
        }

        // Draw timer bar with color thresholds
        g.setColor(0x6F6F6F);
        g.drawRect(x + 7, y + 40 - 2, 25, 1);

        // The thresholds use integer thirds: with timeTotal 400 the bar is green while timeLeft is
        // above 266, yellow above 133, and red at 133 or below.
        if (timeLeft > timeTotal * 2 / 3) {
            g.setColor(0x37AA37);
        } else if (timeLeft > timeTotal / 3) {
            g.setColor(0xFCD640);
        } else {
            g.setColor(0xB81111);
        }
        // The timer bar is always drawn; timeLeft 200 of 400 fills 12 pixels.
        g.drawRect(x + 7, y + 40 - 2, 25 * timeLeft / timeTotal, 1);
    }

    public final void setAction(int actionId) {
        // Action ids go straight to the controller under this unit's stateIndex.
        controller.setUnitAction(stateIndex, actionId);
    }
}
