/*
 * Simulates one 10000-tick window of a two-sided battle and turns each side's orders into a list
 * of timed BattleEvent records. snapshot copies both sides' unit state into grids owned by this
 * simulator. resolveTurn then merges the new orders and repeatedly moves currentTime to the
 * earliest unit action or queued PendingEvent. Due units act in random order through
 * performAction, which can retarget with findTarget, add trigger events with addTriggerEvents and
 * hit cells through applyDamage. Delayed effects wait in pendingEvents until processEvent applies
 * them. The fields row, col, actionSlot, targetIndex, chosenUnit and event are shared scratch
 * state that holds only while one action runs.
 */
package unnamed;

import app.MainCanvas;

import java.util.Vector;

/**
 * A single instance is reused across turns: units, orders and pendingEvents carry their state from
 * one resolveTurn call into the next, with pending times shifted back by 10000 at the end of each
 * window.
 */
public final class BattleSimulator {
   /**
    * Scratch reference to the event being built. Every emission assigns a new BattleEvent before
    * filling it, so events already added to an output vector are never changed afterwards.
    */
   public BattleEvent event;
   public MainCanvas canvas;
   /**
    * Global unit indices (0..15) that have an order and whose nextTime equals currentTime. Entries
    * past readyCount hold -1, and 16 slots cover both sides.
    */
   public int[] readyUnits;
   /**
    * Number of valid leading entries in readyUnits; the random draw in resolveTurn shrinks it by
    * one per action.
    */
   public int readyCount = 0;
   /**
    * Global index of the unit now acting, split into row (side) and col (slot) just after it is
    * drawn.
    */
   public int chosenUnit;
   public int row;
   public int col;
   /**
    * Item slot taken from the acting unit's order x. Values 0..3 also produce the kind 4 event in
    * performAction.
    */
   public int actionSlot;
   /**
    * Global unit index taken from the order y, where -1 means no target. Several effects use only
    * targetIndex % 8 and take the side from row instead.
    */
   public int targetIndex;
   /**
    * Clock inside the current window. 10000 marks the window end and is the value that makes
    * resolveTurn return.
    */
   public int currentTime;
   /**
    * Delayed effects, each with a time, kind, target and amount. They fire when currentTime
    * reaches their time, and resolveTurn subtracts 10000 from each at the window end.
    */
   public Vector pendingEvents;
   /**
    * Index 0 holds side 0 and index 1 holds side 1. A null cell means an empty slot or a unit
    * removed by applyDamage, and every scan skips it.
    */
   public SlotGrid[] units;
   /**
    * Per side and slot, x is the item slot and y the target's global index. An x other than -1 is
    * what makes a unit eligible to act.
    */
   public GridPoint[][] orders;

   /**
    * Builds empty grids for both sides and sets every order to -1/-1, so no unit can act until
    * resolveTurn supplies an order.
    */
   public BattleSimulator(MainCanvas canvas) {
      this.canvas = canvas;
      this.event = new BattleEvent();
      this.readyUnits = new int[16];
      this.units = new SlotGrid[2];
      this.units[0] = new SlotGrid();
      this.units[1] = new SlotGrid();
      this.pendingEvents = new Vector();
      this.orders = new GridPoint[2][8];

      for(int side = 0; side < 2; ++side) {
         for(int slot = 0; slot < 8; ++slot) {
            this.orders[side][slot] = new GridPoint();
            // -1 in both coordinates is the "no order" marker that resolveTurn, performAction and
            // findTarget all test.
            this.orders[side][slot].x = -1;
            this.orders[side][slot].y = -1;
         }
      }

   }

   /**
    * Drops every reference this simulator holds, after calling release on both grids. Every other
    * method reads units, orders or pendingEvents, so none of them can run after this.
    */
   public final void release() {
      this.event = null;
      this.readyUnits = null;
      this.units[0].release();
      this.units[1].release();
      this.units[0] = null;
      this.units[1] = null;
      this.units = null;
      // The queue is emptied before the reference is dropped.
      this.pendingEvents.removeAllElements();
      this.pendingEvents = null;

      for(int side = 0; side < 2; ++side) {
         for(int slot = 0; slot < 8; ++slot) {
            this.orders[side][slot] = null;
         }
      }

      this.orders = null;
   }

   /**
    * Copies unit state from the two given grids into this simulator's own grids, slot by slot, so
    * the battle can change health, timers and cooldowns without touching the source objects. Each
    * destination cell must already exist when its source slot is filled, because only its fields
    * are assigned.
    */
   public final void snapshot(SlotGrid first, SlotGrid second) {
      for(int slot = 0; slot < 8; ++slot) {
         if (first.cells[slot] != null) {
            this.units[0].cells[slot].flying = first.cells[slot].flying;
            this.units[0].cells[slot].energyNow = first.cells[slot].energyNow;
            this.units[0].cells[slot].timeLeft = first.cells[slot].timeLeft;
            this.units[0].cells[slot].healthNow = first.cells[slot].healthNow;
            this.units[0].cells[slot].race = first.cells[slot].race;
            this.units[0].cells[slot].timeTotal = first.cells[slot].timeTotal;
            this.units[0].cells[slot].speed = first.cells[slot].speed;
            // nextTime is seeded from actionTime, so each unit's first action falls at its action
            // time. resolveTurn later pushes it forward by the cooldown of each item used.
            this.units[0].cells[slot].nextTime = first.cells[slot].actionTime;
            this.units[0].cells[slot].armor = first.cells[slot].armor;
            this.units[0].cells[slot].special = first.cells[slot].special;
            this.units[0].cells[slot].actionTime = first.cells[slot].actionTime;
            this.units[0].cells[slot].stageId = first.cells[slot].stageId;

            // Items are rebuilt as new Item objects because performAction and processEvent halve
            // or double cooldown in place. A null source item leaves the destination entry as it
            // was.
            for(int ability = 0; ability < 6; ++ability) {
               if (first.cells[slot].items[ability] != null) {
                  this.units[0].cells[slot].items[ability] = new Item(first.cells[slot].items[ability].kind, first.cells[slot].items[ability].amount, first.cells[slot].items[ability].ammoCost, first.cells[slot].items[ability].cooldown, first.cells[slot].items[ability].latency);
               }
            }
         } else {
            // An empty source slot empties the copy, which removes the unit from every later scan.
            this.units[0].cells[slot] = null;
         }

         // Same copy for the second side into units[1].
         if (second.cells[slot] != null) {
            this.units[1].cells[slot].flying = second.cells[slot].flying;
            this.units[1].cells[slot].energyNow = second.cells[slot].energyNow;
            this.units[1].cells[slot].timeLeft = second.cells[slot].timeLeft;
            this.units[1].cells[slot].healthNow = second.cells[slot].healthNow;
            this.units[1].cells[slot].race = second.cells[slot].race;
            this.units[1].cells[slot].timeTotal = second.cells[slot].timeTotal;
            this.units[1].cells[slot].speed = second.cells[slot].speed;
            this.units[1].cells[slot].nextTime = second.cells[slot].actionTime;
            this.units[1].cells[slot].armor = second.cells[slot].armor;
            this.units[1].cells[slot].special = second.cells[slot].special;
            this.units[1].cells[slot].actionTime = second.cells[slot].actionTime;
            this.units[1].cells[slot].stageId = second.cells[slot].stageId;

            for(int ability = 0; ability < 6; ++ability) {
               if (second.cells[slot].items[ability] != null) {
                  this.units[1].cells[slot].items[ability] = new Item(second.cells[slot].items[ability].kind, second.cells[slot].items[ability].amount, second.cells[slot].items[ability].ammoCost, second.cells[slot].items[ability].cooldown, second.cells[slot].items[ability].latency);
               }
            }
         } else {
            this.units[1].cells[slot] = null;
         }
      }

   }

   // Unit indices 0..7 belong to side 0, 8..15 to side 1.
   public final void resolveTurn(GridPoint[] firstOrders, GridPoint[] secondOrders, Vector events, Battlefield field) {
      // Only coordinates other than -1 overwrite the stored orders. A side can change the item
      // while keeping the target, and an order left over from an earlier turn stays in force when
      // both new coordinates are -1.
      int slot;
      for(slot = 0; slot < 8; ++slot) {
         if (firstOrders[slot].x != -1) {
            this.orders[0][slot].x = firstOrders[slot].x;
         }

         if (firstOrders[slot].y != -1) {
            this.orders[0][slot].y = firstOrders[slot].y;
         }

         if (secondOrders[slot].x != -1) {
            this.orders[1][slot].x = secondOrders[slot].x;
         }

         if (secondOrders[slot].y != -1) {
            this.orders[1][slot].y = secondOrders[slot].y;
         }
      }

      // Each pass finds the next moment something happens, fires the pending events and unit
      // actions due at that moment, and repeats until the clock reaches 10000.
      while(true) {
         boolean hasPending = false;

         int i;
         for(i = 0; i < 16; ++i) {
            // Clears the ready list so that entries from the previous pass cannot be drawn again.
            this.readyUnits[i] = -1;
         }

         // The window end is the upper bound; if nothing is scheduled earlier, this pass ends the
         // window.
         this.currentTime = 10000;

         // Earliest nextTime among units that have an order or have status[0] set to 1. The second
         // condition lets status[0] be cleared at the unit's nextTime even when the unit has no
         // order.
         for(i = 0; i < 16; ++i) {
            if (this.units[i / 8].cells[i % 8] != null && (this.orders[i / 8][i % 8].x != -1 || this.units[i / 8].cells[i % 8].status[0] == 1)) {
               if (this.units[i / 8].cells[i % 8].nextTime < this.currentTime) {
                  this.currentTime = this.units[i / 8].cells[i % 8].nextTime;
               }
            }
         }

         int eventTime;
         // Any pending event at or before the candidate lowers currentTime, so the result is the
         // earliest such time. For example, with a unit due at 3000 and events at 5000, 2500 and
         // 2800, the 5000 event is skipped, 2500 is taken, and 2800 no longer qualifies.
         for(i = 0; i < this.pendingEvents.size(); ++i) {
            eventTime = ((PendingEvent)this.pendingEvents.elementAt(i)).time;
            if (eventTime <= this.currentTime) {
               hasPending = true;
               this.currentTime = eventTime;
            }
         }

         if (hasPending) {
            // Fires every pending event due exactly now. After each removal, i-- keeps the index
            // on the element that shifted into position i, so no entry is skipped.
            for(i = 0; i < this.pendingEvents.size(); ++i) {
               eventTime = ((PendingEvent)this.pendingEvents.elementAt(i)).time;
               if (eventTime == this.currentTime) {
                  this.processEvent(i, events);
                  this.pendingEvents.removeElementAt(i--);
               }
            }
         }

         // readyCount is rebuilt from scratch on every pass.
         this.readyCount = 0;

         for(i = 0; i < 16; ++i) {
            // A unit with status[0] whose timer has been reached gets the flag cleared. It then
            // emits two events at currentTime, kind 8 (amount 0, extra 0) and kind 6 (amount 2).
            if (this.units[i / 8].cells[i % 8] != null && this.units[i / 8].cells[i % 8].status[0] == 1 && this.units[i / 8].cells[i % 8].nextTime <= this.currentTime) {
               this.units[i / 8].cells[i % 8].status[0] = 0;
               this.event = new BattleEvent();
               this.event.kind = 8;
               this.event.amount = 0;
               this.event.extra = 0;
               this.event.target = i;
               this.event.time = this.currentTime;
               events.addElement(this.event);
               this.event = new BattleEvent();
               this.event.kind = 6;
               this.event.amount = 2;
               this.event.extra = 0;
               this.event.target = i;
               this.event.time = this.currentTime;
               events.addElement(this.event);
            }

            // Equality is enough because currentTime never exceeds the nextTime of any unit with
            // an order, so only units due now are selected.
            if (this.units[i / 8].cells[i % 8] != null && this.orders[i / 8][i % 8].x != -1 && this.units[i / 8].cells[i % 8].nextTime == this.currentTime) {
               this.readyUnits[this.readyCount] = i;
               ++this.readyCount;
            }
         }

         // If nothing was ready and no pending event fired, the window is closed after this pass.
         // This covers a pass that only cleared status[0] flags.
         if (this.readyCount == 0 && !hasPending) {
            this.currentTime = 10000;
         }

         // Ready units act in random order.
         while(this.readyCount > 0) {
            // Swap-remove draw: the picked entry is replaced by the last one and the count drops.
            // With ready [3, 9, 12] and pick 0, unit 3 acts, the array becomes [12, 9, -1] and
            // readyCount becomes 2, so each unit is drawn exactly once.
            int pick = this.canvas.random.nextInt(this.readyCount);
            this.chosenUnit = this.readyUnits[pick];
            this.readyUnits[pick] = this.readyUnits[this.readyCount - 1];
            this.readyUnits[this.readyCount - 1] = -1;
            --this.readyCount;
            this.row = this.chosenUnit / 8;
            this.col = this.chosenUnit % 8;
            // An earlier action in the same pass can null this cell through applyDamage, so the
            // unit is checked again before it acts.
            if (this.units[this.row].cells[this.col] != null) {
               this.actionSlot = this.orders[this.row][this.col].x;
               this.targetIndex = this.orders[this.row][this.col].y;
               // Orders whose target is -1 are not carried out here.
               if (this.targetIndex != -1) {
                  this.performAction(events, field);
               }
            }
         }

         // Reaching the window end shifts all remaining timers so that the next call starts again
         // from time 0.
         if (this.currentTime >= 10000) {
            // Rebase all remaining timers onto the next time window.
            for(i = 0; i < 16; ++i) {
               if (this.units[i / 8].cells[i % 8] != null) {
                  // Clamped at 0, so a timer that fell inside the finished window becomes due at
                  // the start of the next one. For example, 12500 becomes 2500 and 9000 becomes 0.
                  this.units[i / 8].cells[i % 8].nextTime -= 10000;
                  if (this.units[i / 8].cells[i % 8].nextTime < 0) {
                     this.units[i / 8].cells[i % 8].nextTime = 0;
                  }
               }
            }

            // Pending times are shifted by the same amount but not clamped, which keeps their
            // spacing. An effect queued 20000 ahead therefore lands two windows later.
            for(i = 0; i < this.pendingEvents.size(); ++i) {
               ((PendingEvent)this.pendingEvents.elementAt(i)).time -= 10000;
            }

            // The only exit from the loop; it is reached once currentTime is 10000 or more.
            return;
         }
      }
   }

   /**
    * Carries out one order for the unit at (row, col), using item actionSlot against targetIndex.
    * The steps run in this order: retarget if needed, advance nextTime by the item's cooldown,
    * emit the slot event, add trigger events, deduct the energy cost, then apply the effect chosen
    * by item kind. Branches that end in break clear the order at the bottom, so the action is
    * one-shot. Branches that return directly keep the order unless they cleared it themselves, so
    * the unit repeats the action at its next time.
    */
   private void performAction(Vector events, Battlefield field) {
      // Retargeting happens only when the stored target cell is empty and the item kind is not 13,
      // 17, 10, 22 or 5. Those kinds hit several cells around the target index (see the switch
      // below), so an empty anchor cell does not cancel them.
      if (this.units[this.targetIndex / 8].cells[this.targetIndex % 8] == null && this.units[this.row].cells[this.col].items[this.actionSlot].kind != 13 && this.units[this.row].cells[this.col].items[this.actionSlot].kind != 17 && this.units[this.row].cells[this.col].items[this.actionSlot].kind != 10 && this.units[this.row].cells[this.col].items[this.actionSlot].kind != 22 && this.units[this.row].cells[this.col].items[this.actionSlot].kind != 5) {
         this.findTarget();
      }

      // findTarget clears both order fields when nothing matches, and then the action is dropped
      // without any cost or cooldown.
      if (this.orders[this.row][this.col].y != -1) {
         // The cooldown pushes back this unit's next action. For example, nextTime 3000 with
         // cooldown 1500 becomes 4500.
         this.units[this.row].cells[this.col].nextTime += this.units[this.row].cells[this.col].items[this.actionSlot].cooldown;
         // Slots 0..3 announce themselves with a kind 4 event on the actor whose amount is the
         // slot plus one, so slot 2 gives amount 3.
         if (this.actionSlot < 4) {
            this.event = new BattleEvent();
            this.event.kind = 4;
            switch (this.actionSlot) {
               case 0:
                  this.event.amount = 1;
                  break;
               case 1:
                  this.event.amount = 2;
                  break;
               case 2:
                  this.event.amount = 3;
                  break;
               case 3:
                  this.event.amount = 4;
            }

            this.event.time = this.currentTime;
            // Events address units by global index, col + 8 * row; side 1 slot 3 is index 11.
            this.event.target = this.col + 8 * this.row;
            events.addElement(this.event);
         }

         // Trigger events are added before the cost and effect events, so they come first in the
         // output list.
         this.addTriggerEvents(events);
         // Energy cost applies to every item with a nonzero ammoCost except kind 9, which spends
         // timeLeft instead in its own case. For example, energyNow 40 with ammoCost 15 emits -15
         // and leaves 25.
         if (this.units[this.row].cells[this.col].items[this.actionSlot].ammoCost != 0 && this.units[this.row].cells[this.col].items[this.actionSlot].kind != 9) {
            this.event = new BattleEvent();
            this.event.kind = 3;
            this.event.amount = -this.units[this.row].cells[this.col].items[this.actionSlot].ammoCost;
            this.event.target = 8 * this.row + this.col;
            this.event.time = this.currentTime;
            events.addElement(this.event);
            this.units[this.row].cells[this.col].energyNow += this.event.amount;
         }

         // Area effects walk the 2x2 block at offsets 0, 1, 4 and 5.
         int offset;
         // Effects on opponents use side 1 - row with slot targetIndex % 8. Their damage lands at
         // currentTime plus the item's latency, not at currentTime.
         switch (this.units[this.row].cells[this.col].items[this.actionSlot].kind) {
            case 1:
            case 2:
            case 3:
            case 25:
               // Single-target damage to the opposing slot; the order is kept, so the unit attacks
               // again after its cooldown.
               this.applyDamage(1 - this.row, this.targetIndex % 8, this.units[this.row].cells[this.col].items[this.actionSlot].amount, this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency, events, field);
               return;
            case 4:
            // Two-cell attack on the target slot and the next slot that skips cells whose flying
            // is not 0. A target in slot 2 hits slots 2 and 3.
            case 22:
               if (this.units[1 - this.row].cells[this.targetIndex % 8] != null && this.units[1 - this.row].cells[this.targetIndex % 8].flying == 0) {
                  this.applyDamage(1 - this.row, this.targetIndex % 8, this.units[this.row].cells[this.col].items[this.actionSlot].amount, this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency, events, field);
               }

               if (this.units[1 - this.row].cells[this.targetIndex % 8 + 1] != null && this.units[1 - this.row].cells[this.targetIndex % 8 + 1].flying == 0) {
                  this.applyDamage(1 - this.row, this.targetIndex % 8 + 1, this.units[this.row].cells[this.col].items[this.actionSlot].amount, this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency, events, field);
               }
               return;
            case 5:
               // Two-cell attack on the target slot and the slot four further on, again only on
               // non-flying units.
               if (this.units[1 - this.row].cells[this.targetIndex % 8] != null && this.units[1 - this.row].cells[this.targetIndex % 8].flying == 0) {
                  this.applyDamage(1 - this.row, this.targetIndex % 8, this.units[this.row].cells[this.col].items[this.actionSlot].amount, this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency, events, field);
               }

               if (this.units[1 - this.row].cells[(this.targetIndex + 4) % 8] != null && this.units[1 - this.row].cells[(this.targetIndex + 4) % 8].flying == 0) {
                  this.applyDamage(1 - this.row, this.targetIndex % 8 + 4, this.units[this.row].cells[this.col].items[this.actionSlot].amount, this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency, events, field);
               }
               return;
            case 6:
               // Kind 6 works on the actor's own side and restores timeLeft toward timeTotal. A
               // unit already at full breaks out, so the order is cleared with no event.
               if (this.units[this.row].cells[this.targetIndex % 8].timeLeft == this.units[this.row].cells[this.targetIndex % 8].timeTotal) {
                  break;
               }

               this.event = new BattleEvent();
               this.event.kind = 1;
               // Capped at the missing amount. With timeTotal 100, timeLeft 70 and amount 50, the
               // event is +30 and timeLeft becomes 100.
               this.event.amount = Math.min(this.units[this.row].cells[this.col].items[this.actionSlot].amount, this.units[this.row].cells[this.targetIndex % 8].timeTotal - this.units[this.row].cells[this.targetIndex % 8].timeLeft);
               this.event.target = this.targetIndex;
               this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
               events.addElement(this.event);
               this.units[this.row].cells[this.targetIndex % 8].timeLeft += this.event.amount;
               // Returning keeps the order, so the unit restores again after each cooldown until
               // its target is full.
               return;
            case 7:
               // Toggles status[1] between 0 and 1. The kind 4 event carries 6 when status[1] was
               // 0 and 0 otherwise, and the kind 8 event carries the new value in extra.
               this.event = new BattleEvent();
               this.event.kind = 4;
               if (this.units[this.row].cells[this.col].status[1] == 0) {
                  this.event.amount = 6;
               } else {
                  this.event.amount = 0;
               }

               this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
               this.event.target = this.col + 8 * this.row;
               events.addElement(this.event);
               this.units[this.row].cells[this.col].status[1] = (this.units[this.row].cells[this.col].status[1] + 1) % 2;
               this.event = new BattleEvent();
               this.event.kind = 8;
               this.event.amount = 1;
               this.event.extra = this.units[this.row].cells[this.col].status[1];
               this.event.target = this.targetIndex;
               this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
               events.addElement(this.event);
               break;
            case 8:
               // Same toggle pattern as kind 7, applied to status[6] and reported with a kind 8
               // event of amount 6.
               this.event = new BattleEvent();
               this.event.kind = 4;
               if (this.units[this.row].cells[this.col].status[6] == 0) {
                  this.event.amount = 6;
               } else {
                  this.event.amount = 0;
               }

               this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
               this.event.target = this.col + 8 * this.row;
               events.addElement(this.event);
               this.units[this.row].cells[this.col].status[6] = (this.units[this.row].cells[this.col].status[6] + 1) % 2;
               this.event = new BattleEvent();
               this.event.kind = 8;
               this.event.amount = 6;
               this.event.extra = this.units[this.row].cells[this.col].status[6];
               this.event.target = this.targetIndex;
               this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
               events.addElement(this.event);
               break;
            case 9:
               // Strictly greater, so paying the cost never takes timeLeft to 0. If timeLeft is
               // not enough, nothing happens and the order is kept.
               if (this.units[this.row].cells[this.col].timeLeft > this.units[this.row].cells[this.col].items[this.actionSlot].ammoCost) {
                  this.event = new BattleEvent();
                  this.event.kind = 1;
                  this.event.amount = -this.units[this.row].cells[this.col].items[this.actionSlot].ammoCost;
                  this.event.target = 8 * this.row + this.col;
                  this.event.time = this.currentTime;
                  events.addElement(this.event);
                  this.units[this.row].cells[this.col].timeLeft += this.event.amount;
                  // Halves item 0's cooldown. The kind 5 pending entry queued below doubles it
                  // back 20000 ticks later in processEvent. For example, timeLeft 50 with cost 20
                  // leaves 30, and cooldown 800 becomes 400.
                  this.units[this.row].cells[this.col].items[0].cooldown /= 2;
                  this.orders[this.row][this.col].x = -1;
                  this.orders[this.row][this.col].y = -1;
                  PendingEvent restore = new PendingEvent();
                  restore.amount = 0;
                  restore.target = this.targetIndex;
                  restore.time = this.currentTime + 20000;
                  restore.kind = 5;
                  this.pendingEvents.addElement(restore);
               }
               return;
            case 10:
               // For each occupied cell in the block at offsets 0, 1, 4 and 5 from the target,
               // this queues ten kind 0 ticks and one kind 1 expiry, and sets status[5].
               offset = 0;

               while(offset != -1) {
                  if (this.units[this.targetIndex / 8].cells[this.targetIndex % 8 + offset] != null) {
                     for(int tick = 0; tick < 10; ++tick) {
                        PendingEvent damage = new PendingEvent();
                        // Integer division splits the amount into ten equal ticks. For example,
                        // amount 105 gives ticks of 10 at currentTime + 2000, + 4000 and so on up
                        // to + 20000, so later ticks fall in the next window after rebasing.
                        damage.amount = this.units[this.row].cells[this.col].items[this.actionSlot].amount / 10;
                        damage.target = this.orders[this.row][this.col].y + offset;
                        damage.time = this.currentTime + 2000 * (tick + 1);
                        damage.kind = 0;
                        this.pendingEvents.addElement(damage);
                     }

                     PendingEvent expire = new PendingEvent();
                     expire.amount = 0;
                     expire.target = this.targetIndex + offset;
                     // The expiry shares the last tick's time, so both fire in the same pass of
                     // resolveTurn.
                     expire.time = this.currentTime + 20000;
                     expire.kind = 1;
                     this.pendingEvents.addElement(expire);
                     this.units[(this.targetIndex + offset) / 8].cells[(this.targetIndex + offset) % 8].status[5] = 1;
                  }

                  // Offset sequence 0, 1, 4, 5, then -1 to stop. With anchor slot 2 the cells
                  // visited are 2, 3, 6 and 7.
                  switch (offset) {
                     case 0:
                        offset = 1;
                        break;
                     case 1:
                        offset = 4;
                        break;
                     case 4:
                        offset = 5;
                        break;
                     case 5:
                        offset = -1;
                  }
               }
               break;
            case 11:
            case 12:
            case 14:
            case 16:
            case 19:
            case 21:
            case 23:
            case 24:
            // Kinds with no effect here return and keep the order.
            default:
               return;
            case 13:
               // Hits all four block cells with no flying check, unlike kinds 4, 5 and 22.
               if (this.units[1 - this.row].cells[this.targetIndex % 8] != null) {
                  this.applyDamage(1 - this.row, this.targetIndex % 8, this.units[this.row].cells[this.col].items[this.actionSlot].amount, this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency, events, field);
               }

               if (this.units[1 - this.row].cells[this.targetIndex % 8 + 1] != null) {
                  this.applyDamage(1 - this.row, this.targetIndex % 8 + 1, this.units[this.row].cells[this.col].items[this.actionSlot].amount, this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency, events, field);
               }

               if (this.units[1 - this.row].cells[this.targetIndex % 8 + 4] != null) {
                  this.applyDamage(1 - this.row, this.targetIndex % 8 + 4, this.units[this.row].cells[this.col].items[this.actionSlot].amount, this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency, events, field);
               }

               if (this.units[1 - this.row].cells[this.targetIndex % 8 + 1 + 4] != null) {
                  this.applyDamage(1 - this.row, this.targetIndex % 8 + 1 + 4, this.units[this.row].cells[this.col].items[this.actionSlot].amount, this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency, events, field);
               }
               break;
            case 15:
               // A target that already has status[0] set makes the order drop with no effect, so
               // the delay cannot stack.
               if (this.units[this.targetIndex / 8].cells[this.targetIndex % 8].status[0] == 1) {
                  this.orders[this.row][this.col].x = -1;
                  this.orders[this.row][this.col].y = -1;
                  return;
               }

               this.units[this.targetIndex / 8].cells[this.targetIndex % 8].status[0] = 1;
               // Delays the target's next action by amount. A nextTime of 4000 with amount 3000
               // becomes 7000, and resolveTurn clears status[0] once that time is reached.
               this.units[this.targetIndex / 8].cells[this.targetIndex % 8].nextTime += this.units[this.row].cells[this.col].items[this.actionSlot].amount;
               this.event = new BattleEvent();
               this.event.kind = 8;
               this.event.amount = 0;
               this.event.extra = 1;
               this.event.target = this.targetIndex;
               this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
               events.addElement(this.event);
               break;
            case 17:
               // Empties energyNow and healthNow of each occupied block cell, emitting kind 3 and
               // kind 2 events with the negated values. A value that is already 0 emits nothing.
               offset = 0;

               while(offset != -1) {
                  if (this.units[this.targetIndex / 8].cells[this.targetIndex % 8 + offset] != null) {
                     if (this.units[this.targetIndex / 8].cells[this.targetIndex % 8 + offset].energyNow != 0) {
                        this.event = new BattleEvent();
                        this.event.kind = 3;
                        this.event.amount = -this.units[this.targetIndex / 8].cells[this.targetIndex % 8 + offset].energyNow;
                        this.event.target = this.targetIndex + offset;
                        this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
                        events.addElement(this.event);
                        this.units[this.targetIndex / 8].cells[this.targetIndex % 8 + offset].energyNow = 0;
                     }

                     if (this.units[this.targetIndex / 8].cells[this.targetIndex % 8 + offset].healthNow != 0) {
                        this.event = new BattleEvent();
                        this.event.kind = 2;
                        this.event.amount = -this.units[this.targetIndex / 8].cells[this.targetIndex % 8 + offset].healthNow;
                        this.event.target = this.targetIndex + offset;
                        this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
                        events.addElement(this.event);
                        this.units[this.targetIndex / 8].cells[this.targetIndex % 8 + offset].healthNow = 0;
                     }
                  }

                  switch (offset) {
                     case 0:
                        offset = 1;
                        break;
                     case 1:
                        offset = 4;
                        break;
                     case 4:
                        offset = 5;
                        break;
                     case 5:
                        offset = -1;
                  }
               }
               break;
            case 18:
               // Only one shield at a time: if the target already has one, the order is dropped.
               if (this.units[this.targetIndex / 8].cells[this.targetIndex % 8].status[2] != 0) {
                  this.orders[this.row][this.col].x = -1;
                  this.orders[this.row][this.col].y = -1;
                  return;
               }

               // The shield value is the item amount. applyDamage consumes it before health, and
               // the kind 4 pending entry queued below removes it after 20000 ticks.
               this.units[this.targetIndex / 8].cells[this.targetIndex % 8].status[2] = this.units[this.row].cells[this.col].items[this.actionSlot].amount;
               this.event = new BattleEvent();
               this.event.kind = 8;
               this.event.amount = 2;
               this.event.extra = this.units[this.row].cells[this.col].items[this.actionSlot].amount;
               this.event.target = this.targetIndex;
               this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
               events.addElement(this.event);
               this.orders[this.row][this.col].x = -1;
               this.orders[this.row][this.col].y = -1;
               PendingEvent shieldExpire = new PendingEvent();
               shieldExpire.amount = 0;
               shieldExpire.target = this.targetIndex;
               shieldExpire.time = this.currentTime + 20000;
               shieldExpire.kind = 4;
               this.pendingEvents.addElement(shieldExpire);
               return;
            case 20:
               // Doubles every item cooldown of each occupied block cell that does not yet have
               // status[7]. The flag stops a second doubling, and the kind 2 pending entry halves
               // the cooldowns back.
               offset = 0;

               while(offset != -1) {
                  if (this.units[this.targetIndex / 8].cells[this.targetIndex % 8 + offset] != null && this.units[this.targetIndex / 8].cells[this.targetIndex % 8 + offset].status[7] == 0) {
                     for(int ability = 0; ability < 6; ++ability) {
                        if (this.units[this.targetIndex / 8].cells[this.targetIndex % 8 + offset].items[ability] != null) {
                           this.units[this.targetIndex / 8].cells[this.targetIndex % 8 + offset].items[ability].cooldown *= 2;
                        }
                     }

                     PendingEvent slowExpire = new PendingEvent();
                     slowExpire.amount = 0;
                     slowExpire.target = this.targetIndex + offset;
                     slowExpire.time = this.currentTime + 20000;
                     slowExpire.kind = 2;
                     this.pendingEvents.addElement(slowExpire);
                     this.units[(this.targetIndex + offset) / 8].cells[(this.targetIndex + offset) % 8].status[7] = 1;
                  }

                  switch (offset) {
                     case 0:
                        offset = 1;
                        break;
                     case 1:
                        offset = 4;
                        break;
                     case 4:
                        offset = 5;
                        break;
                     case 5:
                        offset = -1;
                  }
               }
               break;
            case 26:
               // Removes all of the target's energy and then deals that same amount as damage. For
               // example, energyNow 30 emits -30 and applies 30 damage.
               this.event = new BattleEvent();
               this.event.kind = 3;
               this.event.amount = -this.units[1 - this.row].cells[this.targetIndex % 8].energyNow;
               this.event.target = this.targetIndex;
               this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
               events.addElement(this.event);
               this.units[1 - this.row].cells[this.targetIndex % 8].energyNow = 0;
               this.applyDamage(1 - this.row, this.targetIndex % 8, -this.event.amount, this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency, events, field);
               return;
         }

         // Reached only by branches that break, which makes those actions one-shot.
         this.orders[this.row][this.col].x = -1;
         this.orders[this.row][this.col].y = -1;
      }
   }

   /**
    * Adds extra events chosen by the acting unit's stageId together with the item kind or slot.
    * Each matching case adds a kind 5 event, and a few add a kind 6 partner at currentTime +
    * latency. stageIds without a case add nothing.
    */
   private void addTriggerEvents(Vector events) {
      switch (this.units[this.row].cells[this.col].stageId) {
         // When the opponent is side 0 (actor row 1), the event target is shifted by 4. For
         // example, targetIndex 2 becomes 6, while row 0 keeps the index as it is.
         case 3:
            if (this.units[this.row].cells[this.col].items[this.actionSlot].kind == 13) {
               this.event = new BattleEvent();
               this.event.kind = 5;
               this.event.amount = 3;
               this.event.extra = this.col + 8 * this.row;
               if (1 - this.row == 0) {
                  this.event.target = this.targetIndex + 4;
               } else {
                  this.event.target = this.targetIndex;
               }

               this.event.time = this.currentTime;
               events.addElement(this.event);
               this.event = new BattleEvent();
               this.event.kind = 6;
               this.event.amount = 3;
               this.event.extra = this.col + 8 * this.row;
               if (1 - this.row == 0) {
                  this.event.target = this.targetIndex + 4;
               } else {
                  this.event.target = this.targetIndex;
               }

               this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
               events.addElement(this.event);
               return;
            }
            break;
         case 4:
            // Any item except kind 14 adds one kind 5 event (amount 0) that carries the actor's
            // global index in extra.
            if (this.units[this.row].cells[this.col].items[this.actionSlot].kind != 14) {
               this.event = new BattleEvent();
               this.event.kind = 5;
               this.event.amount = 0;
               this.event.extra = this.col + 8 * this.row;
               this.event.target = this.targetIndex;
               this.event.time = this.currentTime;
               events.addElement(this.event);
               return;
            }
            break;
         case 5:
            // Kind 18 and kind 17 give different events here. Only the kind 17 event uses the +4
            // shift and the actor index.
            if (this.units[this.row].cells[this.col].items[this.actionSlot].kind == 18) {
               this.event = new BattleEvent();
               this.event.kind = 5;
               this.event.amount = 4;
               this.event.extra = 0;
               this.event.target = this.targetIndex;
               this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
               events.addElement(this.event);
               return;
            }

            if (this.units[this.row].cells[this.col].items[this.actionSlot].kind == 17) {
               this.event = new BattleEvent();
               this.event.kind = 5;
               this.event.amount = 5;
               this.event.extra = this.col + 8 * this.row;
               if (1 - this.row == 0) {
                  this.event.target = this.targetIndex + 4;
               } else {
                  this.event.target = this.targetIndex;
               }

               this.event.time = this.currentTime;
               events.addElement(this.event);
               return;
            }
            break;
         case 9:
            if (this.units[this.row].cells[this.col].items[this.actionSlot].kind != 14) {
               this.event = new BattleEvent();
               this.event.kind = 5;
               this.event.amount = 1;
               this.event.extra = this.col + 8 * this.row;
               this.event.target = this.targetIndex;
               this.event.time = this.currentTime;
               events.addElement(this.event);
               return;
            }
            break;
         case 11:
            if (this.units[this.row].cells[this.col].items[this.actionSlot].kind == 15) {
               this.event = new BattleEvent();
               this.event.kind = 5;
               this.event.amount = 2;
               this.event.extra = 0;
               this.event.target = this.targetIndex;
               this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
               events.addElement(this.event);
               return;
            }
            break;
         case 17:
            // Depends on the slot rather than the item kind: only slot 0 adds the event.
            if (this.actionSlot == 0) {
               this.event = new BattleEvent();
               this.event.kind = 5;
               this.event.amount = 10;
               this.event.extra = this.col + 8 * this.row;
               this.event.target = this.targetIndex;
               this.event.time = this.currentTime;
               events.addElement(this.event);
               return;
            }
            break;
         case 18:
            // Adds one event per occupied block cell (offsets 0, 1, 4, 5) at currentTime +
            // latency. This runs before performAction applies its own kind 10 effect.
            if (this.units[this.row].cells[this.col].items[this.actionSlot].kind == 10) {
               int offset = 0;

               while(true) {
                  if (offset == -1) {
                     return;
                  }

                  if (this.units[this.targetIndex / 8].cells[this.targetIndex % 8 + offset] != null) {
                     this.event = new BattleEvent();
                     this.event.kind = 5;
                     this.event.amount = 6;
                     this.event.extra = 0;
                     this.event.target = this.targetIndex + offset;
                     this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
                     events.addElement(this.event);
                  }

                  switch (offset) {
                     case 0:
                        offset = 1;
                        break;
                     case 1:
                        offset = 4;
                        break;
                     case 4:
                        offset = 5;
                        break;
                     case 5:
                        offset = -1;
                  }
               }
            }
            break;
         case 19:
            // Same block walk as stage 18, for item kind 20 with amount 11.
            if (this.units[this.row].cells[this.col].items[this.actionSlot].kind == 20) {
               int offset = 0;

               while(offset != -1) {
                  if (this.units[this.targetIndex / 8].cells[this.targetIndex % 8 + offset] != null) {
                     this.event = new BattleEvent();
                     this.event.kind = 5;
                     this.event.amount = 11;
                     this.event.extra = 0;
                     this.event.target = this.targetIndex + offset;
                     this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
                     events.addElement(this.event);
                  }

                  switch (offset) {
                     case 0:
                        offset = 1;
                        break;
                     case 1:
                        offset = 4;
                        break;
                     case 4:
                        offset = 5;
                        break;
                     case 5:
                        offset = -1;
                  }
               }
            }
            break;
         case 22:
            // Item kind 1 adds a kind 5 event now and a kind 6 event at currentTime + latency,
            // both with amount 9.
            if (this.units[this.row].cells[this.col].items[this.actionSlot].kind == 1) {
               this.event = new BattleEvent();
               this.event.kind = 5;
               this.event.amount = 9;
               this.event.extra = 0;
               this.event.target = this.targetIndex;
               this.event.time = this.currentTime;
               events.addElement(this.event);
               this.event = new BattleEvent();
               this.event.kind = 6;
               this.event.amount = 9;
               this.event.extra = this.col + 8 * this.row;
               this.event.target = this.targetIndex;
               this.event.time = this.currentTime + this.units[this.row].cells[this.col].items[this.actionSlot].latency;
               events.addElement(this.event);
               return;
            }
            break;
         case 23:
            // Last case, so there is nothing after it to return from.
            if (this.units[this.row].cells[this.col].items[this.actionSlot].kind != 14) {
               this.event = new BattleEvent();
               this.event.kind = 5;
               this.event.amount = 8;
               this.event.extra = this.col + 8 * this.row;
               this.event.target = this.targetIndex;
               this.event.time = this.currentTime;
               events.addElement(this.event);
            }
      }

   }

   /**
    * Applies damage to the cell (side, slot) with events timed at time. The caller must pass an
    * occupied cell, because armor is read first. Damage is taken in order by the shield, then
    * healthNow (reported as kind 2), then timeLeft (kind 1), and the unit is removed once timeLeft
    * reaches 0.
    */
   private void applyDamage(int side, int slot, int damage, int time, Vector events, Battlefield field) {
      int remaining = damage;
      int defense = this.units[side].cells[slot].armor;
      // A shield (status[2]) absorbs damage first.
      if (this.units[side].cells[slot].status[2] != 0) {
         // For example, shield 30 against damage 50 leaves 20 to pass through and a shield of 0,
         // while shield 80 against 50 passes nothing and leaves 30.
         remaining = Math.max(damage - this.units[side].cells[slot].status[2], 0);
         this.units[side].cells[slot].status[2] -= damage - remaining;
         // A shield that is used up emits the same event pair as its timed expiry. Its pending
         // kind 4 entry is removed so that the expiry does not fire later.
         if (this.units[side].cells[slot].status[2] == 0) {
            this.event = new BattleEvent();
            this.event.kind = 8;
            this.event.amount = 2;
            this.event.extra = 0;
            this.event.target = slot + 8 * side;
            this.event.time = time;
            events.addElement(this.event);
            this.event = new BattleEvent();
            this.event.kind = 6;
            this.event.amount = 4;
            this.event.extra = 0;
            this.event.target = slot + 8 * side;
            this.event.time = time;
            events.addElement(this.event);

            // i-- after each removal keeps the scan on the element that shifted into place.
            for(int i = 0; i < this.pendingEvents.size(); ++i) {
               if (((PendingEvent)this.pendingEvents.elementAt(i)).target == side * 8 + slot && ((PendingEvent)this.pendingEvents.elementAt(i)).kind == 4) {
                  this.pendingEvents.removeElementAt(i--);
               }
            }
         }
      }

      // A fully absorbed hit changes nothing else.
      if (remaining != 0) {
         if (this.units[side].cells[slot].healthNow == 0) {
            this.event = new BattleEvent();
            this.event.kind = 1;
            // Armor reduces only the part that reaches timeLeft, and the result is capped at
            // timeLeft. With timeLeft 40, damage 25 and armor 5, the event is -20 and timeLeft
            // becomes 20.
            this.event.amount = -Math.min(this.units[side].cells[slot].timeLeft, remaining - defense);
            this.event.target = slot + 8 * side;
            this.event.time = time;
            events.addElement(this.event);
            this.units[side].cells[slot].timeLeft += this.event.amount;
         } else if (this.units[side].cells[slot].healthNow >= remaining) {
            this.units[side].cells[slot].healthNow -= remaining;
            this.event = new BattleEvent();
            this.event.kind = 2;
            this.event.amount = -remaining;
            this.event.target = slot + 8 * side;
            this.event.time = time;
            events.addElement(this.event);
         } else {
            this.event = new BattleEvent();
            this.event.kind = 2;
            this.event.amount = -this.units[side].cells[slot].healthNow;
            this.event.target = slot + 8 * side;
            this.event.time = time;
            events.addElement(this.event);
            this.event = new BattleEvent();
            this.event.kind = 1;
            // Overflow past health, minus armor, goes to timeLeft. With healthNow 10, damage 35
            // and armor 5, the events are -10 health and -20 time.
            this.event.amount = -Math.min(-this.units[side].cells[slot].healthNow + remaining - defense, this.units[side].cells[slot].timeLeft);
            this.event.target = slot + 8 * side;
            this.event.time = time;
            events.addElement(this.event);
            this.units[side].cells[slot].timeLeft += this.event.amount;
            this.units[side].cells[slot].healthNow = 0;
         }

         // Death emits kind 4 (amount 5) at the hit time and kind 7 after the length of the unit's
         // animation in unitFrames slot 5. For example, frameTime 100 and frameCount 6 give +600,
         // and 200 is used when that entry is null.
         if (this.units[side].cells[slot].timeLeft <= 0) {
            this.event = new BattleEvent();
            this.event.kind = 4;
            this.event.amount = 5;
            this.event.time = time;
            this.event.target = slot + 8 * side;
            events.addElement(this.event);
            this.event = new BattleEvent();
            this.event.kind = 7;
            this.event.time = time;
            if (field.unitFrames[this.units[side].cells[slot].stageId][5] != null) {
               this.event.time += field.unitFrames[this.units[side].cells[slot].stageId][5].frameTime * field.unitFrames[this.units[side].cells[slot].stageId][5].frameCount;
            } else {
               this.event.time += 200;
            }

            this.event.target = slot + 8 * side;
            events.addElement(this.event);
            // Active status flags each get their own kind 6 event as the unit dies.
            if (this.units[side].cells[slot].status[0] != 0) {
               this.event = new BattleEvent();
               this.event.kind = 6;
               this.event.amount = 2;
               this.event.extra = 0;
               this.event.target = slot + 8 * side;
               this.event.time = time;
               events.addElement(this.event);
            }

            if (this.units[side].cells[slot].status[5] != 0) {
               this.event = new BattleEvent();
               this.event.kind = 6;
               this.event.amount = 6;
               this.event.extra = 0;
               this.event.target = slot + 8 * side;
               this.event.time = time;
               events.addElement(this.event);
            }

            if (this.units[side].cells[slot].status[4] != 0) {
               this.event = new BattleEvent();
               this.event.kind = 6;
               this.event.amount = 7;
               this.event.extra = 0;
               this.event.target = slot + 8 * side;
               this.event.time = time;
               events.addElement(this.event);
            }

            // Nulling the cell drops the unit from every scan. Pending entries aimed at it are
            // skipped by the null checks in processEvent.
            this.units[side].cells[slot] = null;
         }
      }

   }

   /**
    * Picks a new target for the acting unit among the opposing slots 0..7. The "y == -1" test
    * keeps the first match in slot order. Item kinds without a case find nothing, so the order is
    * cancelled.
    */
   private void findTarget() {
      this.orders[this.row][this.col].y = -1;
      switch (this.units[this.row].cells[this.col].items[this.actionSlot].kind) {
         case 1:
            for(int i = 0; i < 8; ++i) {
               // Kind 1 takes the first unit that is not flying and whose slot % 4 is within 1 of
               // the actor's. An actor in col 5 (5 % 4 = 1) can reach slots 0, 1, 2, 4, 5 and 6.
               if (this.units[1 - this.row].cells[i] != null && this.units[1 - this.row].cells[i].flying != 1 && Math.abs(i % 4 - this.col % 4) <= 1 && this.orders[this.row][this.col].y == -1) {
                  this.orders[this.row][this.col].y = i + 8 * (1 - this.row);
               }
            }
            break;
         case 2:
         case 3:
            for(int i = 0; i < 8; ++i) {
               // Kinds 2 and 3 take the first occupied slot with no other condition.
               if (this.units[1 - this.row].cells[i] != null && this.orders[this.row][this.col].y == -1) {
                  this.orders[this.row][this.col].y = i + 8 * (1 - this.row);
               }
            }
            break;
         default:
            break;
         case 25:
            for(int i = 0; i < 8; ++i) {
               // Kind 25 takes the first occupied slot whose unit is not flying.
               if (this.units[1 - this.row].cells[i] != null && this.orders[this.row][this.col].y == -1 && this.units[1 - this.row].cells[i].flying != 1) {
                  this.orders[this.row][this.col].y = i + 8 * (1 - this.row);
               }
            }
      }

      // Keeps targetIndex in step with the order. Clearing x when there is no target removes the
      // unit from the ready checks in resolveTurn.
      this.targetIndex = this.orders[this.row][this.col].y;
      if (this.orders[this.row][this.col].y == -1) {
         this.orders[this.row][this.col].x = -1;
      }

   }

   /**
    * Applies the pending entry at index; the caller removes it afterwards. Kind 0 is a tick to
    * timeLeft, 1 clears status[5], 2 clears status[7] and halves cooldowns, 4 clears the shield,
    * and 5 doubles item 0's cooldown. Each kind checks the cell first, because the unit may have
    * died since the entry was queued.
    */
   private void processEvent(int index, Vector events) {
      int side;
      int slot;
      switch (((PendingEvent)this.pendingEvents.elementAt(index)).kind) {
         case 0:
            side = ((PendingEvent)this.pendingEvents.elementAt(index)).target / 8;
            slot = ((PendingEvent)this.pendingEvents.elementAt(index)).target % 8;
            if (this.units[side].cells[slot] != null) {
               // Ticks skip the shield and healthNow and can never finish a unit, because both
               // caps are timeLeft - 1. With amount 10, armor 3 and timeLeft 20 the event is -7.
               // With amount 10, armor 0 and timeLeft 5 it is -4, leaving 1.
               int damage = Math.min(((PendingEvent)this.pendingEvents.elementAt(index)).amount, this.units[side].cells[slot].timeLeft - 1);
               this.event = new BattleEvent();
               this.event.kind = 1;
               this.event.amount = -Math.min(damage - this.units[side].cells[slot].armor, this.units[side].cells[slot].timeLeft - 1);
               this.event.target = slot + 8 * side;
               this.event.time = this.currentTime;
               events.addElement(this.event);
               this.units[side].cells[slot].timeLeft += this.event.amount;
            }
            break;
         case 1:
            if (this.units[((PendingEvent)this.pendingEvents.elementAt(index)).target / 8].cells[((PendingEvent)this.pendingEvents.elementAt(index)).target % 8] != null) {
               this.event = new BattleEvent();
               this.event.kind = 6;
               this.event.amount = 6;
               this.event.extra = 0;
               this.event.target = ((PendingEvent)this.pendingEvents.elementAt(index)).target;
               this.event.time = this.currentTime;
               events.addElement(this.event);
               // Ends the state set by kind 10 and announces it with kind 6, amount 6.
               this.units[((PendingEvent)this.pendingEvents.elementAt(index)).target / 8].cells[((PendingEvent)this.pendingEvents.elementAt(index)).target % 8].status[5] = 0;
            }
            break;
         case 2:
            if (this.units[((PendingEvent)this.pendingEvents.elementAt(index)).target / 8].cells[((PendingEvent)this.pendingEvents.elementAt(index)).target % 8] != null) {
               this.event = new BattleEvent();
               this.event.kind = 6;
               this.event.amount = 11;
               this.event.extra = 0;
               this.event.target = ((PendingEvent)this.pendingEvents.elementAt(index)).target;
               this.event.time = this.currentTime;
               events.addElement(this.event);
               this.units[((PendingEvent)this.pendingEvents.elementAt(index)).target / 8].cells[((PendingEvent)this.pendingEvents.elementAt(index)).target % 8].status[7] = 0;

               // Halving undoes the doubling applied by item kind 20.
               for(int ability = 0; ability < 6; ++ability) {
                  if (this.units[((PendingEvent)this.pendingEvents.elementAt(index)).target / 8].cells[((PendingEvent)this.pendingEvents.elementAt(index)).target % 8].items[ability] != null) {
                     this.units[((PendingEvent)this.pendingEvents.elementAt(index)).target / 8].cells[((PendingEvent)this.pendingEvents.elementAt(index)).target % 8].items[ability].cooldown /= 2;
                  }
               }
            }
            break;
         case 3:
         default:
            break;
         case 4:
            if (this.units[((PendingEvent)this.pendingEvents.elementAt(index)).target / 8].cells[((PendingEvent)this.pendingEvents.elementAt(index)).target % 8] != null) {
               this.event = new BattleEvent();
               this.event.kind = 6;
               this.event.amount = 4;
               this.event.extra = 0;
               this.event.target = ((PendingEvent)this.pendingEvents.elementAt(index)).target;
               this.event.time = this.currentTime;
               events.addElement(this.event);
               this.event = new BattleEvent();
               this.event.kind = 8;
               this.event.amount = 2;
               this.event.extra = 0;
               this.event.target = ((PendingEvent)this.pendingEvents.elementAt(index)).target;
               this.event.time = this.currentTime;
               events.addElement(this.event);
               // Removes the shield set by kind 18, after emitting the same two events that
               // applyDamage emits when a shield is used up.
               this.units[((PendingEvent)this.pendingEvents.elementAt(index)).target / 8].cells[((PendingEvent)this.pendingEvents.elementAt(index)).target % 8].status[2] = 0;
            }
            break;
         case 5:
            if (this.units[((PendingEvent)this.pendingEvents.elementAt(index)).target / 8].cells[((PendingEvent)this.pendingEvents.elementAt(index)).target % 8] != null) {
               // Doubles item 0's cooldown again, undoing the halving done by item kind 9.
               this.units[((PendingEvent)this.pendingEvents.elementAt(index)).target / 8].cells[((PendingEvent)this.pendingEvents.elementAt(index)).target % 8].items[0].cooldown *= 2;
            }
      }

   }
}
