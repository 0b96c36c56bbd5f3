/*
 * Holds eight Stage cells laid out as two columns of four, 40 pixels apart, and draws, advances
 * and resets them together.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SlotGrid {

    /**
     * When set, cells 0 to 3 go in the right column at x + 40 and cells 4 to 7 in the left column;
     * otherwise the sides are swapped.
     */
    public boolean mirrored;
    public Stage [] cells = new Stage[8];

    public SlotGrid(){
        for (int i = 0; i < 8; i++){
            cells[i] = new Stage();
        }
    }

    /**
     * Example: unmirrored, cell 5 is drawn at (x + 40, y + 40); mirrored, it is drawn at (x, y +
     * 40).
     */
    public final void draw(Graphics g, int x, int y) {
        if (mirrored) {
            for (int i = 0; i < 4; i++) {
                if (cells[i] != null) {
                    cells[i].render(g, x + 40, y + i * 40);
                }
            }
            for (int i = 4; i < 8; i++) {
                if (cells[i] != null) {
                    cells[i].render(g, x, y + (i - 4) * 40);
                }
            }
        } else{
            for (int i = 0; i < 4; i++) {
                if (cells[i] != null) {
                    cells[i].render(g, x, y + i * 40);
                }
            }
            for (int i = 4; i < 8; i++) {
                if (cells[i] != null) {
                    cells[i].render(g, x + 40, y + (i - 4) * 40);
                }
            }
        }
    }

    /**
     * Resets each cell but keeps it in the grid, so the grid can be drawn again afterwards.
     */
    public final void release() {
        for (int i = 0; i < 8; i++) {
            if (cells[i] != null) {
                cells[i].reset();
            }
        }
    }

    public final void advance(long elapsed) {
        for (int j = 0; j < 8; j++) {
            if (cells[j] != null) {
                cells[j].update(elapsed);
            }
        }
    }
}
