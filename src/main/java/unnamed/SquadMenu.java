/*
 * Draws a full-screen panel of one player's units and edits that player's unit grouping from key
 * input. render clears the screen, draws the header and the unit grid, then calls handleInput, so
 * a frame's key presses show on the next draw. The grid has 28 cells in 7 columns of 4, filled
 * column by column. For the local player it lists each group's units in group order and then the
 * loose units, and getUnitAt walks the same order to turn the cursor cell into a unit index. team
 * must be set before render, and close sets it to null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SquadMenu {

    public MainCanvas game;

    public static final int MODE_DEFAULT = 0;
    /**
     * Background colour by group position i in drawGroups, one colour for each of eight positions.
     */
    public static final int[] groupColors = {0xffff33, 0xffffff, 0xcc3366, 0x99ccff, 0x99ff99, 0x66ccff, 0xcc66cc, 0x66cc66};
    public SlotTable team;
    /**
     * MODE_DEFAULT is the only state handled by render and handleInput.
     */
    public int state;
    /**
     * Cursor cell 0..27: column is cursor/4 and row is cursor%4; the move methods wrap, so it
     * stays in that range.
     */
    public int cursor;
    /**
     * Index of the player whose units are shown; it also indexes team.groups, team.slots and
     * settings.players.
     */
    public int group;
    public FontManager textRenderer;
    /**
     * While true, the next key press only closes the hint.
     */
    public boolean menuOpen;

    public SquadMenu(MainCanvas game) {
        this.state = MODE_DEFAULT;
        this.game = game;
        this.cursor = 0;
    }

    /**
     * An error while loading font 2 is reported and swallowed, so the menu still starts in the
     * default mode with the hint closed.
     */
    public final void init() {
        try {
            this.cursor = 0;
            this.textRenderer = this.game.fontRenderer;
            this.textRenderer.loadFont(2);
        } catch (Throwable t) {
            this.game.midlet.mErrorReporter.report("ForceManager.Init()", t.toString());
        }
        this.menuOpen = false;
        this.state = MODE_DEFAULT;
    }

    /**
     * team is null after this, so render must not run until it is assigned again.
     */
    private void close() {
        this.team = null;
        this.game.resetTimer();
    }

    public final void render(Graphics g) {
        int mid;
        String label;
        g.setColor(0);
        g.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
        switch (this.state) {
            case MODE_DEFAULT:
                g.setColor(0x9ca1b9);
                g.drawRect(3, 21, 169, 122);
                g.drawRect(2, 20, 171, 124);
                label = "Player: " + this.game.settings.players[this.group].name;
                // Centres on x = 88 at 6 pixels per character: a 12-character label gives mid 52,
                // text at 58 and the group indicator at 46.
                mid = 88 - ((label.length() * 6) / 2);
                this.textRenderer.drawText(2, g, label, mid + 6, 2);
                this.game.hud.drawGroupIndicator(g, this.group, mid - 6, 1);
                drawGroups(g);
                if (this.menuOpen) {
                    this.game.lobby.drawHint(g, 1);
                    break;
                }
                break;
        }
        handleInput();
    }

    private void drawGroups(Graphics g) {
        int unit;
        int cell = 0;
        // The local view follows group order and marks the selection; other players' units are
        // drawn at their own slot index with no group colour or selection.
        if (isLocalPlayer()) {
            for (int i = 0; i < team.groups[this.group].slots.length; i++) {
                for (int j = 0; j < team.groups[this.group].slots[i].size(); j++) {
                    unit = ((Integer)(team.groups[this.group].slots[i].elementAt(j))).intValue();
                    g.setColor(groupColors[i]);
                    // Cells are 24 by 30 pixels, column-major: cell 5 is column 1, row 1, at (28,
                    // 52).
                    g.fillRect(4 + ((cell / 4) * 24), 22 + ((cell % 4) * 30), 24, 30);
                    if (isSelected(unit)) {
                        g.setColor(0xff00);
                        g.drawRect(4 + ((cell / 4) * 24), 22 + ((cell % 4) * 30), 23, 30);
                        g.drawRect(4 + ((cell / 4) * 24) + 1, 22 + ((cell % 4) * 30) + 1, 21, 28);
                    }
                    // Source x is levelId*24 in a strip of 24-pixel sprites; anchor 20 is
                    // Graphics.TOP | Graphics.LEFT.
                    g.drawRegion(game.optionsScreen.sprites, team.slots[this.group][unit].levelId * 24, 0, 24, 24, 0, 4 + ((cell / 4) * 24), 22 + ((cell % 4) * 30), 20);
                    drawUnitBars(g, unit, cell);
                    cell++;
                }
            }
            // Loose units follow the grouped ones in the grid, with no background fill.
            for (int i = 0; i < team.groups[this.group].loose.size(); i++) {
                unit = ((Integer)(team.groups[this.group].loose.elementAt(i))).intValue();
                if (isSelected(unit)) {
                    g.setColor(0xff00);
                    g.drawRect(4 + ((cell / 4) * 24), 22 + ((cell % 4) * 30), 23, 30);
                    g.drawRect(4 + ((cell / 4) * 24) + 1, 22 + ((cell % 4) * 30) + 1, 21, 28);
                }
                g.drawRegion(game.optionsScreen.sprites, team.slots[this.group][unit].levelId * 24, 0, 24, 24, 0, 4 + ((cell / 4) * 24), 22 + ((cell % 4) * 30), 20);
                drawUnitBars(g, unit, cell);
                cell++;
            }
        } else {
            for (int i2 = 0; i2 < team.slots[this.group].length; i2++) {
                if (team.slots[this.group][i2] != null) {
                    g.drawRegion(game.optionsScreen.sprites, team.slots[this.group][i2].levelId * 24, 0, 24, 24, 0, 4 + ((i2 / 4) * 24), 22 + ((i2 % 4) * 30), 20);
                    drawUnitBars(g, i2, i2);
                }
            }
        }
        g.setColor(0xff0000);
        // Drawn last so the cursor lies over any selection outline.
        g.drawRect(4 + ((this.cursor / 4) * 24), 22 + ((this.cursor % 4) * 30), 23, 30);
    }

    /**
     * unit picks the stats in team.slots and cell picks the grid position; the two differ in the
     * local view.
     */
    private void drawUnitBars(Graphics g, int unit, int cell) {
        Level pc = team.slots[this.group][unit];
        // The time and energy bars are skipped when their maximum is 0, which also avoids dividing
        // by zero.
        if (pc.maxTime > 0) {
            g.setColor(0x6f6f6f);
            g.drawRect(4 + ((cell / 4) * 24) + 3, (22 + ((cell % 4) * 30) + 30) - 8, 17, 1);
            g.setColor(0x9c56ad);
            // Fill width is value*17/max with integer division: time 5 of 10 gives 8 pixels.
            g.drawRect(4 + ((cell / 4) * 24) + 3, (22 + ((cell % 4) * 30) + 30) - 8, (pc.time * 17) / pc.maxTime, 1);
        }
        if (pc.maxEnergy > 0) {
            g.setColor(0x6f6f6f);
            g.drawRect(4 + ((cell / 4) * 24) + 3, (22 + ((cell % 4) * 30) + 30) - 4, 17, 1);
            g.setColor(0x175fd6);
            g.drawRect(4 + ((cell / 4) * 24) + 3, (22 + ((cell % 4) * 30) + 30) - 4, (pc.energy * 17) / pc.maxEnergy, 1);
        }
        // The health bar is always drawn, so maxHealth must be nonzero.
        g.setColor(0x6f6f6f);
        g.drawRect(4 + ((cell / 4) * 24) + 3, (22 + ((cell % 4) * 30) + 30) - 2, 17, 1);
        // With maxHealth 90 the cut points are 60 and 30: health 61 and up is green, 31 to 60
        // yellow, 30 or less red.
        if (pc.health > (pc.maxHealth * 2) / 3) {
            g.setColor(0x37aa37);
        } else if (pc.health > pc.maxHealth / 3) {
            g.setColor(0xfcd640);
        } else {
            g.setColor(0xb81111);
        }
        g.drawRect(4 + ((cell / 4) * 24) + 3, (22 + ((cell % 4) * 30) + 30) - 2, (pc.health * 17) / pc.maxHealth, 1);
    }

    private void handleInput() {
        switch (this.state) {
            case MODE_DEFAULT:
                // The else-if chain runs one action per call in this order, and a press that
                // closes the hint does nothing else.
                if (this.menuOpen && game.inputController.anyWasPressed()) {
                    this.menuOpen = false;
                } else if (game.inputController.wasPressed(18) || game.inputController.wasPressed(11)) {
                    this.menuOpen = true;
                } else if (game.inputController.wasPressed(10) || game.inputController.wasPressed(17)) {
                    close();
                    this.game.optionsScreen.open();
                    this.game.optionsScreen.mode = 2;
                } else if (game.inputController.wasPressed(1)) {
                    if (isLocalPlayer()) {
                        selectUnit(getUnitAt(this.cursor));
                    }
                } else if (game.inputController.wasPressed(2)) {
                    if (isLocalPlayer()) {
                        deselectUnit(getUnitAt(this.cursor));
                    }
                } else if (game.inputController.wasPressed(3)) {
                    if (isLocalPlayer()) {
                        clearSelection();
                    }
                } else if (game.inputController.wasPressed(4)) {
                    if (isLocalPlayer()) {
                        assignGroup();
                    }
                } else if (game.inputController.wasPressed(5)) {
                    if (isLocalPlayer()) {
                        ungroup();
                    }
                } else if (game.inputController.wasPressed(6)) {
                    if (isLocalPlayer()) {
                        recallGroup(getUnitAt(this.cursor));
                    }
                } else if (game.inputController.wasPressed(9)) {
                    nextPlayer();
                } else if (game.inputController.wasPressed(0)) {
                    // Digit 0 also leaves, but refreshes the options screen instead of opening it.
                    close();
                    this.game.optionsScreen.mode = 2;
                    this.game.optionsScreen.refresh();
                } else if (game.inputController.wasPressed(15) || game.inputController.consumeBoost(15)) {
                    moveLeft();
                } else if (game.inputController.wasPressed(16) || game.inputController.consumeBoost(16)) {
                    moveRight();
                } else if (game.inputController.wasPressed(13) || game.inputController.consumeBoost(13)) {
                    moveUp();
                } else if (game.inputController.wasPressed(14) || game.inputController.consumeBoost(14)) {
                    moveDown();
                }
                break;
        }
    }

    private boolean isLocalPlayer() {
        return this.group == game.settings.currentPlayer;
    }

    private boolean isSelected(int unit) {
        for (int i = 0; i < team.groups[this.group].selected.size(); i++) {
            if (unit == ((Integer)(team.groups[this.group].selected.elementAt(i))).intValue()) {
                return true;
            }
        }
        return false;
    }

    private void selectUnit(int unit) {
        // Keeps the -1 empty-cell marker and repeats out of selected.
        if (unit == -1 || isSelected(unit)) {
        } else {
            team.groups[this.group].selected.addElement(new Integer(unit));
        }
    }

    private void deselectUnit(int unit) {
        // Removes the first matching entry only.
        if (unit == -1 || team.slots[this.group][unit] == null) {
            return;
        }
        for (int i = 0; i < team.groups[this.group].selected.size(); i++) {
            if (unit == ((Integer)(team.groups[this.group].selected.elementAt(i))).intValue()) {
                team.groups[this.group].selected.removeElementAt(i);
                return;
            }
        }
    }

    private void clearSelection() {
        team.groups[this.group].selected.removeAllElements();
    }

    private int getUnitAt(int position) {
        // Positions run through each group's Vector in turn, then through loose. With group sizes
        // 2, 0, 3 and no others, and loose [7, 9], position 3 is element 1 of group 2, position 6
        // is unit 9, and 7 or more gives -1.
        int index = 0;
        for (int i = 0; i < team.groups[this.group].slots.length; i++) {
            if ((team.groups[this.group].slots[i].size() + index) > position) {
                return ((Integer)(team.groups[this.group].slots[i].elementAt(position - index))).intValue();
            }
            index += team.groups[this.group].slots[i].size();
        }
        if ((team.groups[this.group].loose.size() + index) > position) {
            return ((Integer)(team.groups[this.group].loose.elementAt(position - index))).intValue();
        }
        return -1;
    }

    private void assignGroup() {
        // The first empty group receives the whole selection; if no group is empty, nothing
        // changes.
        int index = -1;
        for (int i = 0; i < team.groups[this.group].slots.length; i++) {
            if (team.groups[this.group].slots[i].size() == 0) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            this.game.notificationOverlay.show("Max 8 groups per location.");
            return;
        }
        // Each selected unit is first taken out of the group holding it or, failing that, out of
        // loose together with its matching looseTags entry, so it is not left in its old place.
        for (int i2 = 0; i2 < team.groups[this.group].selected.size(); i2++) {
            boolean found = false;
            int unit = ((Integer)(team.groups[this.group].selected.elementAt(i2))).intValue();
            int j = 0;
            while (true) {
                if (j >= team.groups[this.group].slots.length) {
                    break;
                }
                for (int k = team.groups[this.group].slots[j].size() - 1; k >= 0; k--) {
                    if (unit == ((Integer)(team.groups[this.group].slots[j].elementAt(k))).intValue()) {
                        team.groups[this.group].slots[j].removeElementAt(k);
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
                j++;
            }
            if (!found) {
                int j2 = 0;
                while (true) {
                    if (j2 >= team.groups[this.group].loose.size()) {
                        break;
                    } else if (unit == ((Integer)(team.groups[this.group].loose.elementAt(j2))).intValue()) {
                        team.groups[this.group].loose.removeElementAt(j2);
                        team.groups[this.group].looseTags.removeElementAt(j2);
                        break;
                    } else {
                        j2++;
                    }
                }
            }
        }
        // The selection is kept and becomes the new group, whose tag is reset to -1.
        for (int i3 = 0; i3 < team.groups[this.group].selected.size(); i3++) {
            team.groups[this.group].slots[index].addElement(new Integer(((Integer)(team.groups[this.group].selected.elementAt(i3))).intValue()));
        }
        team.groups[this.group].groupTags[index] = -1;
    }

    private void ungroup() {
        // Selected units found in a group move to the end of loose with tag -1; units already
        // loose stay as they are.
        for (int i = 0; i < team.groups[this.group].selected.size(); i++) {
            int unit = ((Integer)(team.groups[this.group].selected.elementAt(i))).intValue();
            for (int j = 0; j < team.groups[this.group].slots.length; j++) {
                for (int k = team.groups[this.group].slots[j].size() - 1; k >= 0; k--) {
                    if (unit == ((Integer)(team.groups[this.group].slots[j].elementAt(k))).intValue()) {
                        team.groups[this.group].loose.addElement(new Integer(unit));
                        team.groups[this.group].looseTags.addElement(new Integer(-1));
                        team.groups[this.group].slots[j].removeElementAt(k);
                        break;
                    }
                }
            }
        }
    }

    private void recallGroup(int unit) {
        if (unit == -1) {
            return;
        }
        // Replaces the selection with a copy of the whole group holding the unit; a loose unit or
        // -1 leaves the selection unchanged.
        for (int i = 0; i < team.groups[this.group].slots.length; i++) {
            for (int j = 0; j < team.groups[this.group].slots[i].size(); j++) {
                if (unit == ((Integer)(team.groups[this.group].slots[i].elementAt(j))).intValue()) {
                    team.groups[this.group].selected.removeAllElements();
                    for (int k = 0; k < team.groups[this.group].slots[i].size(); k++) {
                        team.groups[this.group].selected.addElement(new Integer(((Integer)(team.groups[this.group].slots[i].elementAt(k))).intValue()));
                    }
                    return;
                }
            }
        }
    }

    private void nextPlayer() {
        // Steps to the next player in turn, skipping any with a countItems of 0 unless it is the
        // current player; the cursor keeps its cell. With three players, current 0, counts 0, 0, 5
        // and group 0, group 1 is skipped and group 2 is shown.
        for (int i = 0; i < game.settings.players.length; i++) {
            this.group = (this.group + 1) % game.settings.players.length;
            if (team.countItems(this.group) == 0) {
                if (this.group == game.settings.currentPlayer) {
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Rows wrap within a column: cursor 4 goes to 7.
     */
    private void moveLeft() {
        if (this.cursor % 4 == 0) {
            this.cursor += 3;
        } else {
            this.cursor--;
        }
    }

    /**
     * Cursor 7 goes to 4.
     */
    private void moveRight() {
        if (this.cursor % 4 == 3) {
            this.cursor -= 3;
        } else {
            this.cursor++;
        }
    }

    /**
     * Columns wrap across all seven: cursor 2 goes to 26.
     */
    private void moveUp() {
        if (this.cursor / 4 == 0) {
            this.cursor += 24;
        } else {
            this.cursor -= 4;
        }
    }

    /**
     * Cursor 26 goes back to 2.
     */
    private void moveDown() {
        if (this.cursor / 4 == 6) {
            this.cursor -= 24;
        } else {
            this.cursor += 4;
        }
    }
}
