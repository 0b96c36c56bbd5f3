/*
 * Draws one player's units on a grid of 24x30 cells and turns key presses into selection and
 * grouping edits on that player's board layer. paint clears the screen, draws the frame, title and
 * grid, then calls handleKeys, so input is handled once per painted frame and at most one action
 * is taken. Grid order is shared by paintBoard and getUnitAt: grouped units group by group, then
 * ungrouped units, so the cursor cell maps to the unit drawn there. Edits are allowed only while
 * the viewed player is the current one, and board must be assigned before paint runs.
 */
package unnamed;

import app.MainCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class InventoryPanel {

    /**
     * Only state 0 has drawing and key handling; any other value shows a black screen and ignores
     * keys.
     */
    public int screenState = 0; // 0=Inventory screen

    public MainCanvas canvas;
    /**
     * Whose board is shown; it can differ from gameState.currentPlayer after cycling, which makes
     * the view read-only.
     */
    public int playerIndex;
    /**
     * Cell index in 0..27, column-major: the column is cursorPos / 4 and the row is cursorPos % 4.
     */
    public int cursorPos; // Position of the cursor on the screen

    /**
     * Set by the caller before paint; clearBoard sets it to null when leaving the screen.
     */
    public LayerManager board;
    public FontManager textRenderer;

    // Colors for each unit group
    public static final int[] groupColors = new int[] { 0x00ffff33, 0x00ffffff, 0x00cc3366, 0x0099ccff, 0x0099ff99, 0x0066ccff, 0x00cc66cc, 0x0066cc66 };

    public InventoryPanel(MainCanvas canvas) {
        this.canvas = canvas;
        cursorPos = 0;
    }

    /**
     * Resets the cursor, takes the canvas font renderer and loads font 1; any failure goes to the
     * error reporter, and the screen state still returns to 0.
     */
    public final void init() {
        try {
            cursorPos = 0;
            textRenderer = canvas.fontRenderer;
            textRenderer.loadFont(1);
        } catch (Throwable t) {
            canvas.midlet.mErrorReporter.report("ForceManager.Init()", t.toString());
        }
        screenState = 0;
    }

    /**
     * Drops the board reference and resets the canvas frame timer; both exits from this screen
     * call it first.
     */
    private void clearBoard() {
        board = null;
        canvas.resetFrameTimer();
    }

    public final void paint(Graphics g) {
        // Clear background
        g.setColor(0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());

        // Screen specific drawing
        switch (screenState) {
            case 0: { // Inventory screen
                // Draw border
                g.setColor(0x009ca1b9);
                g.drawRect(3, 21, 169, 122); // Inner border
                g.drawRect(2, 20, 171, 124); // Outer border

                // Draw player name
                String playerName = new StringBuffer().append("Player: ").append(this.canvas.gameState.players[playerIndex].name).toString();
                // Centers the title near x = 88 at 6 pixels per character, shifted 6 right to
                // leave room for the icon; a 10-character title gives 88 - 30 + 6 = 64.
                textRenderer.drawText(1, g, playerName, 88 - playerName.length() * 6 / 2 + 6, 2);

                // Draw player ID
                canvas.logoManager.drawIcon(g, playerIndex, 88 - playerName.length() * 6 / 2 - 6, 1);

                // Draw units in a grid (7 columns x 4 rows)
                // 24x30 is size of each cell
                paintBoard(g);
                break;
            }
        }
        // Handle key input at the end of the paint
        handleKeys();
    }

    /**
     * Cell n is drawn at x = 4 + (n / 4) * 24, y = 22 + (n % 4) * 30; cell 9 is column 2, row 1,
     * at (52, 52). The cursor is drawn last so it stays on top of the unit art.
     */
    private void paintBoard(Graphics g) {
        if (isOwnTurn()) {
            // Counts cells across both loops so ungrouped units continue right after the last
            // grouped one, the same order getUnitAt walks.
            int unitIndex = 0; // Cell index on the grid
            // Paint grouped units first
            for (int group = 0; group < board.layers[playerIndex].groups.length; group++) {
                for (int i = 0; i < board.layers[playerIndex].groups[group].size(); i++) {
                    int spriteId = (Integer) board.layers[playerIndex].groups[group].elementAt(i);
                    g.setColor(groupColors[group]);
                    g.fillRect(4 + (unitIndex / 4) * 24, 22 + (unitIndex % 4) * 30, 24, 30);

                    // Selected unit?
                    if (containsUnit(spriteId)) {
                        g.setColor(0x0000ff00); // Green
                        g.drawRect(4 + (unitIndex / 4) * 24, 22 + (unitIndex % 4) * 30, 23, 30);
                        g.drawRect(4 + (unitIndex / 4) * 24 + 1, 22 + (unitIndex % 4) * 30 + 1, 21, 28);
                    }
                    // Paint unit sprite (24x24)
                    g.drawRegion(canvas.mapScreen.forceIcons, board.sprites[playerIndex][spriteId].stageId * 24, 0, 24, 24,
                            Sprite.TRANS_NONE, 4 + (unitIndex / 4) * 24, 22 + (unitIndex % 4) * 30, Graphics.TOP | Graphics.LEFT);
                    
                    paintUnitBars(g, spriteId, unitIndex);
                    unitIndex++;
                }
            }
            // Now we paint ungrouped units
            for (int i = 0; i < board.layers[playerIndex].extraUnits.size(); i++) {
                int spriteId = (Integer) board.layers[playerIndex].extraUnits.elementAt(i);

                // Selected unit?
                if (containsUnit(spriteId)) {
                    g.setColor(0x0000ff00); // Green
                    g.drawRect(4 + (unitIndex / 4) * 24, 22 + (unitIndex % 4) * 30, 23, 30);
                    g.drawRect(4 + (unitIndex / 4) * 24 + 1, 22 + (unitIndex % 4) * 30 + 1, 21, 28);
                }
                // Paint unit sprite (24x24)
                g.drawRegion(canvas.mapScreen.forceIcons, board.sprites[playerIndex][spriteId].stageId * 24, 0, 24, 24, Sprite.TRANS_NONE, 4 + (unitIndex / 4) * 24, 22 + (unitIndex % 4) * 30, Graphics.TOP | Graphics.LEFT);
                
                paintUnitBars(g, spriteId, unitIndex);
                unitIndex++;
            }
        } else {
            // Opponent inventory screen simple rendering
            for (int i = 0; i < board.sprites[playerIndex].length; i++) {
                if (board.sprites[playerIndex][i] != null) {
                    g.drawRegion(canvas.mapScreen.forceIcons, board.sprites[playerIndex][i].stageId * 24, 0, 24, 24, Sprite.TRANS_NONE, 4 + (i / 4) * 24, 22 + (i % 4) * 30, Graphics.TOP | Graphics.LEFT);
                    paintUnitBars(g, i, i);
                }
            }
        }
        
        // Paint the cursor (a red rectangle)
        g.setColor(0x00ff0000); // Red
        g.drawRect(4 + (cursorPos / 4) * 24, 22 + (cursorPos % 4) * 30, 23, 30);
    }
    
    /**
     * Draws up to three 17-pixel bars at 8, 4 and 2 pixels above the cell's bottom edge (energy,
     * health, remaining time), each a grey track with a fill of 17 * now / max. Energy and health
     * are skipped when their maximum is not positive, which also keeps those divisions off zero.
     */
    private void paintUnitBars(Graphics g, int spriteId, int unitIndex) {
        // Unit energy, health, time
        Stage sprite = board.sprites[playerIndex][spriteId];

        // Energy
        if (sprite.energyMax > 0) {
            g.setColor(0x006f6f6f);
            g.drawRect(4 + (unitIndex / 4) * 24 + 3, 22 + (unitIndex % 4) * 30 + 30 - 8, 17, 1);
            g.setColor(0x009c56ad);
            g.drawRect(4 + (unitIndex / 4) * 24 + 3, 22 + (unitIndex % 4) * 30 + 30 - 8, 17 * sprite.energyNow / sprite.energyMax, 1);
        }

        // Unit health
        if (sprite.healthMax > 0) {
            g.setColor(0x006f6f6f);
            g.drawRect(4 + (unitIndex / 4) * 24 + 3, 22 + (unitIndex % 4) * 30 + 30 - 4, 17, 1);
            g.setColor(0x00175fd6);
            g.drawRect(4 + (unitIndex / 4) * 24 + 3, 22 + (unitIndex % 4) * 30 + 30 - 4, 17 * sprite.healthNow / sprite.healthMax, 1);
        }

        // Time
        g.setColor(0x006f6f6f);
        g.drawRect(4 + (unitIndex / 4) * 24 + 3, 22 + (unitIndex % 4) * 30 + 30 - 2, 17, 1);
        // Time color goes by thirds of timeTotal: above two thirds, above one third, else the last
        // color. With timeTotal 90 and timeLeft 70, 70 > 60 picks the first and the fill is 17 *
        // 70 / 90 = 13 pixels.
        if (sprite.timeLeft > sprite.timeTotal * 2 / 3) {
            g.setColor(0x0037aa37);
        } else {
            if (sprite.timeLeft > sprite.timeTotal / 3) {
                g.setColor(0x00fcd640);
            } else {
                g.setColor(0x00b81111);
            }
        }
        g.drawRect(4 + (unitIndex / 4) * 24 + 3, 22 + (unitIndex % 4) * 30 + 30 - 2, 17 * sprite.timeLeft / sprite.timeTotal, 1);
    }

    /**
     * Checks keys in a fixed order and returns after the first one that acts, so earlier keys win
     * and only one action happens per frame. Selection and grouping keys do nothing on another
     * player's board; help, cycle, leave and cursor keys work on any board.
     */
    private void handleKeys() {
        switch (screenState) {
            case 0: // Inventory screen
                if (this.canvas.inputHandler.isPressed(0)) {
                    canvas.assetLoader.showHelp(21);
                    return;
                }
                // Releases the board, rebuilds the map screen and switches it to state 2.
                if (this.canvas.inputHandler.isPressed(10) || this.canvas.inputHandler.isPressed(17)) {
                    clearBoard();
                    this.canvas.mapScreen.rebuild();
                    this.canvas.mapScreen.state = 2;
                    return;
                }
                if (this.canvas.inputHandler.isPressed(1)) {
                    if (isOwnTurn()) {
                        addUnit(getUnitAt(cursorPos));
                        return;
                    }
                    return;
                }
                if (this.canvas.inputHandler.isPressed(2)) {
                    if (isOwnTurn()) {
                        removeUnit(getUnitAt(cursorPos));
                        return;
                    }
                    return;
                }
                if (this.canvas.inputHandler.isPressed(3)) {
                    if (isOwnTurn()) {
                        clearUnits();
                        return;
                    }
                    return;
                }
                if (this.canvas.inputHandler.isPressed(4)) {
                    if (isOwnTurn()) {
                        moveToGroup();
                        return;
                    }
                    return;
                }
                if (this.canvas.inputHandler.isPressed(5)) {
                    if (isOwnTurn()) {
                        ungroupUnits();
                        return;
                    }
                    return;
                }
                if (this.canvas.inputHandler.isPressed(6)) {
                    if (isOwnTurn()) {
                        selectGroup(getUnitAt(cursorPos));
                        return;
                    }
                    return;
                }
                if (this.canvas.inputHandler.isPressed(9)) {
                    cycleSelectedPlayer();
                    return;
                }
                // Also leaves to map screen state 2, but advances to the next active user instead
                // of rebuilding.
                if (this.canvas.inputHandler.isPressed(11) || this.canvas.inputHandler.isPressed(18)) {
                    clearBoard();
                    this.canvas.mapScreen.state = 2;
                    this.canvas.mapScreen.nextActiveUser();
                    return;
                }

                // Keys for moving cursor
                if (this.canvas.inputHandler.isPressed(15) || this.canvas.inputHandler.consumeRepeat(15)) {
                    moveCursorUp();
                    return;
                }
                if (this.canvas.inputHandler.isPressed(16) || this.canvas.inputHandler.consumeRepeat(16)) {
                    moveCursorDown();
                    return;
                }
                if (this.canvas.inputHandler.isPressed(13) || this.canvas.inputHandler.consumeRepeat(13)) {
                    moveCursorLeft();
                    return;
                }
                if (this.canvas.inputHandler.isPressed(14) || this.canvas.inputHandler.consumeRepeat(14)) {
                    moveCursorRight();
                    return;
                }
                return;
            default:
                return;
        }
    }
    
    // Returns true if player selected is the current one
    private boolean isOwnTurn() {
        if (playerIndex == canvas.gameState.currentPlayer) {
            return true;
        }
        return false;
    }
    
    // Check if the selected units contains the given unit
    private boolean containsUnit(int spriteId) {
        // Compares unboxed int values, so distinct Integer objects with the same id match.
        for (int i = 0; i < board.layers[playerIndex].selectedUnits.size(); i++) {
            if (spriteId == (Integer) board.layers[playerIndex].selectedUnits.elementAt(i)) {
                return true;
            }
        }
        return false;
    }
    
    // Add a unit to the selected ones
    private void addUnit(int spriteId) {
        // Skip if no unit in the cell
        if (spriteId == -1) {
            return;
        }

        // Skip if already selected
        if (containsUnit(spriteId) == true) {
            return;
        }
        
        board.layers[playerIndex].selectedUnits.addElement(new Integer(spriteId));
    }
    
    // Remove a unit from the selected ones
    private void removeUnit(int spriteId) {
        // Skip if no unit in the cell
        if (spriteId == -1 || board.sprites[playerIndex][spriteId] == null) {
            return;
        }
        
        // Only the first match is removed, which is enough because addUnit keeps ids unique.
        for (int i = 0; i < board.layers[playerIndex].selectedUnits.size(); i++) {
            if (spriteId == (Integer) board.layers[playerIndex].selectedUnits.elementAt(i)) {
                board.layers[playerIndex].selectedUnits.removeElementAt(i);
                return;
            }
        }
    }
    
    // Remove from the selected all the units
    private void clearUnits() {
        board.layers[playerIndex].selectedUnits.removeAllElements();
    }
    
    // Gets the unit at the given cell position
    private int getUnitAt(int position) {
        int index = 0;
        // Grouped units
        for (int i = 0; i < board.layers[playerIndex].groups.length; i++) {
            if (index + board.layers[playerIndex].groups[i].size() > position) {
                return (Integer) board.layers[playerIndex].groups[i].elementAt(position - index);
            }
            index += board.layers[playerIndex].groups[i].size();
        }
        // Ungrouped units
        if (index + board.layers[playerIndex].extraUnits.size() > position) {
            return (Integer) board.layers[playerIndex].extraUnits.elementAt(position - index);
        }
        // No unit in this cell
        return -1;
    }
    
    // Puts the selected units in a group
    private void moveToGroup() {
        // Find a free group
        int groupId = -1;
        for (int i = 0; i < board.layers[playerIndex].groups.length; i++) {
            if (board.layers[playerIndex].groups[i].size() == 0) {
                groupId = i;
                break;
            }
        }
        if (groupId == -1) {
            canvas.hud.addMessage("Max 8 groups per location.");
            return;
        }
        
        // Remove the units from previous group
        for (int i = 0; i < board.layers[playerIndex].selectedUnits.size(); i++) {
            boolean found = false;
            int unitId = (Integer) board.layers[playerIndex].selectedUnits.elementAt(i);
            // Other groups
            for (int j = 0; j < board.layers[playerIndex].groups.length; j++) {
                for (int k = board.layers[playerIndex].groups[j].size() - 1; k >= 0; k--) {
                    if (unitId == (Integer) board.layers[playerIndex].groups[j].elementAt(k)) {
                        board.layers[playerIndex].groups[j].removeElementAt(k);
                        found = true;
                        break;
                    }
                }
                if (found == true) {
                    break;
                }
            }
            // Not any group
            if (found == false) {
                for (int j = 0; j < board.layers[playerIndex].extraUnits.size(); j++) {
                    if (unitId == (Integer) board.layers[playerIndex].extraUnits.elementAt(j)) {
                        board.layers[playerIndex].extraUnits.removeElementAt(j);
                        board.layers[playerIndex].extraTargets.removeElementAt(j);
                        break;
                    }
                }
            }
        }
        
        // Add the units to the found group
        for (int i = 0; i < board.layers[playerIndex].selectedUnits.size(); i++) {
            int unitId = (Integer) board.layers[playerIndex].selectedUnits.elementAt(i);
            board.layers[playerIndex].groups[groupId].addElement(new Integer(unitId));
        }
        board.layers[playerIndex].groupTargets[groupId] = -1;
    }
    
    // Ungroup the selected units
    private void ungroupUnits() {
        for (int i = 0; i < board.layers[playerIndex].selectedUnits.size(); i++) {
            int unitId = (Integer) board.layers[playerIndex].selectedUnits.elementAt(i);
            // Other groups
            for (int j = 0; j < board.layers[playerIndex].groups.length; j++) {
                for (int k = board.layers[playerIndex].groups[j].size() - 1; k >= 0; k--) {
                    if (unitId == (Integer) board.layers[playerIndex].groups[j].elementAt(k)) {
                        // Add sprite to ungrouped
                        board.layers[playerIndex].extraUnits.addElement(new Integer(unitId));
                        board.layers[playerIndex].extraTargets.addElement(new Integer(-1));
                        // Remove sprite from group
                        board.layers[playerIndex].groups[j].removeElementAt(k);
                        break;
                    }
                }
            }
        }
    }
    
    // Select all the units from group
    private void selectGroup(int spriteId) {
        // Skip if no unit in the cell
        if (spriteId == -1) {
            return;
        }

        // Replaces the whole selection with the members of the group holding spriteId; if that
        // unit is ungrouped the selection is unchanged.
        for (int i = 0; i < board.layers[playerIndex].groups.length; i++) {
            for (int j = 0; j < board.layers[playerIndex].groups[i].size(); j++) {
                if (spriteId == (Integer) board.layers[playerIndex].groups[i].elementAt(j)) {
                    // Select all units from this group
                    board.layers[playerIndex].selectedUnits.removeAllElements();
                    for (int k = 0; k < board.layers[playerIndex].groups[i].size(); k++) {
                        board.layers[playerIndex].selectedUnits.addElement(new Integer((Integer) board.layers[playerIndex].groups[i].elementAt(k)));
                    }
                    return;
                }
            }
        }
    }
    
    // Cycles through active players
    private void cycleSelectedPlayer() {
        // First player with units left or the current player
        for (int i = 0; i < canvas.gameState.players.length; i++) {
            playerIndex = (playerIndex + 1) % canvas.gameState.players.length;
            if (board.countSprites(playerIndex) != 0) {
                return;
            }
            // End loop if we returned to the current player
            if (playerIndex == canvas.gameState.currentPlayer) {
                return;
            }
        }
    }
    
    // Move the cursor within its column, wrapping around at the edge
    private void moveCursorUp() {
        // Rows wrap: from row 0 the cursor jumps to row 3 of the same column, so 8 goes to 11.
        cursorPos = (cursorPos % 4 == 0) ? cursorPos + 3 : cursorPos - 1;
    }
    
    // Move the cursor within its column, wrapping around at the edge
    private void moveCursorDown() {
        // From row 3 back to row 0, so 11 goes to 8.
        cursorPos = (cursorPos % 4 == 3) ? cursorPos - 3 : cursorPos + 1;
    }
    
    // Move the cursor within its row, wrapping around at the edge
    private void moveCursorLeft() {
        // Columns wrap: from column 0 the cursor jumps 24 cells to column 6, so 2 goes to 26, and
        // positions stay in 0..27.
        cursorPos = (cursorPos / 4 == 0) ? cursorPos + 24 : cursorPos - 4;
    }
    
    // Move the cursor within its row, wrapping around at the edge
    private void moveCursorRight() {
        // From column 6 back to column 0, so 26 goes to 2.
        cursorPos = (cursorPos / 4 == 6) ? cursorPos - 24 : cursorPos + 4;
    }
}
