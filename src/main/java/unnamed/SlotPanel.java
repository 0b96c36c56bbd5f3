/*
 * Holds eight Level slots, all built by the constructor, and passes draw, clear and update calls
 * to each non-null slot. Slots are drawn in two columns of four, spaced 40 pixels apart in both
 * directions. mirrored swaps the columns, so slot 5 lands at (x+40, y+40) normally and at (x,
 * y+40) when mirrored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SlotPanel {
   public Level[] slots = new Level[8];
   public boolean mirrored;

   public SlotPanel() {
      for (int i = 0; i < 8; i++) {
         this.slots[i] = new Level();
      }

   }

   public final void drawSlots(Graphics graphics, int x, int y) {
      int i;
      if(mirrored) {
      	for (i = 0; i < 4; ++i) {
      		if (this.slots[i] != null) {
      			this.slots[i].draw(graphics, x + 40, y + i * 40);
      		}
      	}
      	
      	for (i = 4; i < 8; i++) {
      		if (this.slots[i] != null) {
      			this.slots[i].draw(graphics, x, y + (i - 4) * 40);
      		}
      	}
      	
      } else {
	      for (i = 0; i < 4; i++) {
	         if (this.slots[i] != null) {
	            this.slots[i].draw(graphics, x, y + i * 40);
	         }
	      }
	
	      for (i = 4; i < 8; i++) {
	         if (this.slots[i] != null) {
	            this.slots[i].draw(graphics, x + 40, y + (i - 4) * 40);
	         }
	      }
      }

   }

   public final void reset() {
      for (int i = 0; i < 8; i++) {
         if (this.slots[i] != null) {
            this.slots[i].clear();
         }
      }

   }

   public final void update(long dt) {
      for (int i = 0; i < 8; i++) {
         if (this.slots[i] != null) {
            this.slots[i].update(dt);
         }
      }
   }
}
