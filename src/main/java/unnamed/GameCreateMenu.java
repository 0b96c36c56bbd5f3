/*
 * Runs the match setup screen, and each render call first clears the screen to black. On the first
 * call, state 0 loads the images and font and then switches to state 2. State 2 draws the map
 * title, preview and text, the slot table and the Cancel/Ok buttons, asks the server worker for
 * the room players about every 20000 time units while it is idle, and handles navigation across
 * three columns: slot type, race and colour. State 3 draws the same table with a popup menu for
 * the focused column on top. Its choice goes to canvas.serverWorker.applyChange rather than into
 * slots. slots must hold at least map.slotCount entries before the first render, and release
 * returns to state 0 so the next render reloads everything.
 */
package unnamed;

import app.MainCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCreateMenu {

    public FontManager fontRenderer;
    public MainCanvas canvas;
    /**
     * Set from the map's basePath plus description, and stays null if an earlier image in
     * loadAssets throws.
     */
    public Image minimapRender;
    public Image mapBorder;
    public Image buttonImage;
    public Image arrowIcons;
    /**
     * Row index into slots, kept in 0..slotCount-1. Column 0 wraps at both ends, while columns 1
     * and 2 only stop on rows that are neither closed nor opened.
     */
    public int selectedSlot;
    /**
     * 0 is the slot type column, 1 is the race column and 2 is the colour column. Columns 1 and 2
     * are only reachable on rows whose type is not 0 or 1.
     */
    public int focusColumn;
    /**
     * 0 means assets are not loaded, 2 is the slot table and 3 has a popup open. Any other value
     * draws only the black fill.
     */
    public int state;
    /**
     * Highlighted popup row, kept in range by the modulo with menuItemCount in handlePopupInput.
     */
    public int popupIndex;
    /**
     * Type codes used here: 0 closed, 1 opened, 2 shows the slot's own description, 3 and 4 are
     * the kick and ban menu entries, and 5 to 9 are the computer levels.
     */
    public Setting[] slots;

    /**
     * Type 2 and unknown codes fall through to the empty string, which is why drawSlots shows the
     * description for type 2.
     */
    private static String slotTypeName(int type) {
        String result = "";
        if(type == 0) {
            result = "Closed";
        } else
        if(type == 1) {
            result = "Opened";
        } else
        if(type == 3) {
            result = "Kick";
        } else
        if(type == 4) {
            result = "Ban";
        } else
        if(type == 5) {
            result = "Comp noob";
        } else
        if(type == 6) {
            result = "Comp chobo";
        } else
        if(type == 7) {
            result = "Comp hasu";
        } else
        if(type == 8) {
            result = "Comp gosu";
        } else
        if(type == 9) {
            result = "Comp god";
        }
        return result;
    }

    private void startGame() {
        canvas.serverWorker.startMission();
    }

    /**
     * Counts only the first slotCount entries. Types {2,5,0,1} give a type 2 slot and two filled
     * slots, so the result is true, while {2,1,1,0} fill only one slot and give false.
     */
    private boolean canStart() {
        boolean hasHuman = false;
        int filledSlots = 0;
        for(int s = 0; s < canvas.gameState.map.slotCount; s++) {
            if(slots[s].type == 2) {
                hasHuman = true;
            }
            if(slots[s].type != 0 && slots[s].type != 1) {
                filledSlots++;
            }
        }

        if(!hasHuman) {
            return false;
        }
        if(filledSlots < 2) {
            return false;
        }
        return true;
    }

    /**
     * Loads nothing yet. State 0 makes the first render call loadAssets, so canvas must already
     * have its font renderer and game state by then.
     */
    public GameCreateMenu(MainCanvas canvas) {
        state = 0;
        focusColumn = 0;
        selectedSlot = 0;
        popupIndex = 0;
        this.canvas = canvas;
        busy = false;
    }

    /**
     * Resets the selection, refresh timer and busy flag on every load, so a reopened screen starts
     * at the top row.
     */
    private void loadAssets() {
        fontRenderer = canvas.fontRenderer;
        minimapRender = null;
        selectedSlot = 0;
        refreshTimer = 0L;
        busy = false;
        canvas.gameState.reset();

        // The images share one try block, so an exception skips every image after the one that
        // failed and leaves those fields null. It is reported, and the state still moves to 2.
        try {
            mapBorder = Image.createImage("/menu/gui_map_border.png");
            buttonImage = Image.createImage("/menu/gui_button.png");
            arrowIcons = Image.createImage("/menu/gui_single_player.png");
            fontRenderer.loadFont(1);

            // The path is basePath and description joined with no separator added.
            minimapRender = Image.createImage((new StringBuffer()).append(canvas.gameState.map.basePath).append(canvas.gameState.map.description).toString());
        } catch (Throwable exception) {
            canvas.midlet.mErrorReporter.report("GameCreateMenu.Init()", exception.toString());
        }
        setState(2);
    }

    /**
     * Setting state to 0 makes the next render run loadAssets again, which reloads font 1 after
     * the releaseFont here.
     */
    public final void release() {
        minimapRender = null;
        mapBorder = null;
        arrowIcons = null;
        buttonImage = null;
        fontRenderer.releaseFont(1);
        slots = null;
        state = 0;
    }

    /**
     * timeDelta is added to refreshTimer and so must use the same units as the 20000 threshold.
     */
    public final void render(Graphics g, long timeDelta) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        switch(state) {
            case 0: // '\0'
                // Falls through into case 2, so the first frame is drawn in the same call that
                // loaded the assets.
                loadAssets();
                setState(2);
                // fall through

            case 2: // '\002'
                drawContents(g);
                // The timer is checked before timeDelta is added. With a steady delta of 50 it
                // reads 20000 on the 401st idle frame, fires the request, then restarts at 0 and
                // reads 50 afterwards.
                if(canvas.serverWorker.sessionState == 0 && canvas.serverWorker.action == 0) {
                    if(refreshTimer >= 20000L) {
                        canvas.serverWorker.requestRoomPlayers();
                        refreshTimer = 0L;
                    }
                    refreshTimer += timeDelta;
                }
                // Input is read after drawing, so a change made here shows on the next frame.
                handleInput();
                return;

            case 3: // '\003'
                // The table is drawn first so the popup sits on top of it.
                drawContents(g);
                drawPopup(g);
                handlePopupInput();
                return;
        }
    }

    private void drawContents(Graphics g) {
        drawTitle(g);
        drawMapPreview(g);
        drawMapInfo(g);
        drawSlots(g);
        // Anchor 20 is Graphics.TOP|LEFT.
        g.drawImage(buttonImage, 2, 185, 20);
        fontRenderer.drawText(1, g, "Cancel", 20, 189);
        // Ok is drawn only when canStart holds, the same test handleInput applies before starting.
        if(canStart()) {
            g.drawImage(buttonImage, 103, 185, 20);
            fontRenderer.drawText(1, g, "Ok", 133, 189);
        }
    }

    private void drawMapPreview(Graphics g) {
        g.drawImage(mapBorder, 2, 30, 20);
        g.drawImage(minimapRender, 7, 35, 20);
    }

    private void drawMapInfo(Graphics g) {
        fontRenderer.drawTextStyled(1, g, canvas.gameState.map.text, 80, 30, -1, -1, -1, true, 0);
    }

    private void drawTitle(Graphics g) {
        // Dark red, RGB 0x820000.
        g.setColor(8519680);
        g.drawRect(19, 2, 137, 15);
        // Centres the name across a 176-pixel width at 6 pixels per character. A 10-character name
        // gives x = (176 - 60) / 2 = 58.
        fontRenderer.drawText(1, g, canvas.gameState.map.name, (176 - canvas.gameState.map.name.length() * 6) / 2, 6);
    }

    /**
     * Rows are 14 pixels apart from y = 120. Column 0's box is at x = 3, the race box at x = 83
     * and the colour box at x = 146, and the last two are drawn only for rows not of type 0 or 1.
     */
    private void drawSlots(Graphics g) {
        String slotTypeName = "";
        for(int i = 0; i < canvas.gameState.map.slotCount; i++) {

            MessagePopup.drawBox(g, 3, 120 + i * 14, 79, 10, 0);
            slotTypeName = slots[i].type != 2 ? slotTypeName(slots[i].type) : slots[i].description;
            if(focusColumn == 0 && selectedSlot == i) {
                // The prefix is &s for the focused cell and &n otherwise, the same markers
                // selectionMarker returns.
                fontRenderer.drawText(1, g, (new StringBuffer()).append("&s").append(slotTypeName).toString(), 6, 120 + i * 14 + 2);
            } else {
                fontRenderer.drawText(1, g, (new StringBuffer()).append("&n").append(slotTypeName).toString(), 6, 120 + i * 14 + 2);
            }

            // Picks a 13x7 arrow from arrowIcons: y 14 if the cell can't be edited, y 7 if it is
            // focused and editable, y 0 otherwise. Anchor 24 is TOP|RIGHT, so x is the arrow's
            // right edge.
            if(!canEditSlot(0, i)) {
                g.drawRegion(arrowIcons, 0, 14, 13, 7, 0, 80, 120 + i * 14 + 2, 24);
            } else
            if(focusColumn == 0 && selectedSlot == i) {
                g.drawRegion(arrowIcons, 0, 7, 13, 7, 0, 80, 120 + i * 14 + 2, 24);
            } else {
                g.drawRegion(arrowIcons, 0, 0, 13, 7, 0, 80, 120 + i * 14 + 2, 24);
            }

            if(slots[i].type != 0 && slots[i].type != 1) {

                MessagePopup.drawBox(g, 83, 120 + i * 14, 60, 10, 0);
                String slotName = "";
                // Race codes are 0 Random, 1 Terran, 2 Zerg and 3 Protoss, and any other value
                // leaves the label empty. This is the same order as drawRaceMenu's rows, so a
                // popup index is used directly as a race code.
                if(slots[i].race == 0) {
                    slotName = (new StringBuffer()).append(slotName).append("Random").toString();
                } else
                if(slots[i].race == 2) {
                    slotName = (new StringBuffer()).append(slotName).append("Zerg").toString();
                } else
                if(slots[i].race == 3) {
                    slotName = (new StringBuffer()).append(slotName).append("Protoss").toString();
                } else
                if(slots[i].race == 1) {
                    slotName = (new StringBuffer()).append(slotName).append("Terran").toString();
                }
                if(focusColumn == 1 && selectedSlot == i) {
                    fontRenderer.drawText(1, g, (new StringBuffer()).append("&s").append(slotName).toString(), 86, 120 + i * 14 + 2);
                } else {
                    fontRenderer.drawText(1, g, (new StringBuffer()).append("&n").append(slotName).toString(), 86, 120 + i * 14 + 2);
                }

                if(!canEditSlot(1, i)) {
                    g.drawRegion(arrowIcons, 0, 14, 13, 7, 0, 141, 120 + i * 14 + 2, 24);
                } else
                if(focusColumn == 1 && selectedSlot == i) {
                    g.drawRegion(arrowIcons, 0, 7, 13, 7, 0, 141, 120 + i * 14 + 2, 24);
                } else {
                    g.drawRegion(arrowIcons, 0, 0, 13, 7, 0, 141, 120 + i * 14 + 2, 24);
                }
            }

            // Colour column, drawn under the same condition as the race column.
            if(slots[i].type != 0 && slots[i].type != 1) {

                MessagePopup.drawBox(g, 146, 120 + i * 14, 26, 10, 0);
                if(!canEditSlot(2, i)) {
                    g.drawRegion(arrowIcons, 0, 14, 13, 7, 0, 170, 120 + i * 14 + 2, 24);
                } else
                if(focusColumn == 2 && selectedSlot == i) {
                    g.drawRegion(arrowIcons, 0, 7, 13, 7, 0, 170, 120 + i * 14 + 2, 24);
                } else {
                    g.drawRegion(arrowIcons, 0, 0, 13, 7, 0, 170, 120 + i * 14 + 2, 24);
                }
                // Draws the slot's colour swatch inside the 26-pixel box.
                canvas.logoManager.drawIcon(g, slots[i].color, 148, 120 + i * 14 + 1);
            }
        }

    }

    /**
     * While busy every cell is locked. Column 0 needs admin rights and a slot that isn't the
     * player's own. Column 1 allows the player's own slot, or an admin on a computer slot of type
     * 5 to 9. Column 2 is always locked, so its arrow always uses the locked image.
     */
    private boolean canEditSlot(int column, int slotIndex) {
        if(busy) {
            return false;
        }
        switch (column) {
            case 0: // '\0'
                if(!canvas.serverWorker.isAdmin) {
                    return false;
                }
                if(canvas.serverWorker.isOwnSlot(slots[slotIndex])) {
                    return false;
                }
                return true;

            case 1: // '\001'
                if(canvas.serverWorker.isOwnSlot(slots[slotIndex])) {
                    return true;
                }
                if(!canvas.serverWorker.isAdmin) {
                    return false;
                }
                if(slots[slotIndex].type < 5 || slots[slotIndex].type > 9) {
                    return false;
                } else {
                    return true;
                }

            case 2: // '\002'
                return false;
        }
        return false;
    }

    /**
     * Key 10 or 17 closes the popup without sending anything, and key 12 sends the highlighted
     * choice.
     */
    private void handlePopupInput() {
        if(canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17)) {
            setState(2);
            return;
        }
        if(canvas.inputHandler.isPressed(12)) {
            applySelection();
        } else
        if(canvas.inputHandler.isPressed(15) || canvas.inputHandler.consumeRepeat(15)) {
            // Adding the count before the modulo keeps the index non-negative, because Java's %
            // keeps the dividend's sign. With 7 items, moving up from 0 gives (0 - 1 + 7) % 7 = 6.
            popupIndex = (popupIndex - 1 + menuItemCount()) % menuItemCount();
        } else
        if(canvas.inputHandler.isPressed(16) || canvas.inputHandler.consumeRepeat(16)) {
            popupIndex = (popupIndex + 1) % menuItemCount();
        }
    }

    /**
     * Only columns 0 and 1 have menus. Column 2 never opens state 3, because canEditSlot rejects
     * it and handleInput has no open branch there.
     */
    private void drawPopup(Graphics g) {
        switch (focusColumn) {
            case 0: // '\0'
                drawSlotMenu(g);
                break;

            case 1: // '\001'
                drawRaceMenu(g);
                break;
        }
    }

    /**
     * The 34-pixel box starts 33 pixels above the selected row, so the four entries end just above
     * it.
     */
    private void drawRaceMenu(Graphics g) {
        MessagePopup.drawBox(g, 83, 87 + selectedSlot * 14, 60, 34, 0);
        fontRenderer.drawText(1, g, (new StringBuffer()).append(selectionMarker(0)).append("Random").toString(), 86, 88 + selectedSlot * 14);
        fontRenderer.drawText(1, g, (new StringBuffer()).append(selectionMarker(1)).append("Terran").toString(), 86, 96 + selectedSlot * 14);
        fontRenderer.drawText(1, g, (new StringBuffer()).append(selectionMarker(2)).append("Zerg").toString(), 86, 104 + selectedSlot * 14);
        fontRenderer.drawText(1, g, (new StringBuffer()).append(selectionMarker(3)).append("Protoss").toString(), 86, 112 + selectedSlot * 14);
    }

    /**
     * The row order here fixes how applySelection maps popupIndex to a type: 0, 1, 5, 6, 7, 8, 9
     * for closed, opened and computer slots, and 3, 4, 0 for type 2 slots.
     */
    private void drawSlotMenu(Graphics g) {
        if(slots[selectedSlot].type == 0 || slots[selectedSlot].type == 1 || slots[selectedSlot].type >= 5 && slots[selectedSlot].type <= 9) {
            MessagePopup.drawBox(g, 3, 63 + selectedSlot * 14, 79, 58, 0);
            fontRenderer.drawText(1, g, (new StringBuffer()).append(selectionMarker(0)).append(slotTypeName(0)).toString(), 6, 64 + selectedSlot * 14);
            fontRenderer.drawText(1, g, (new StringBuffer()).append(selectionMarker(1)).append(slotTypeName(1)).toString(), 6, 72 + selectedSlot * 14);
            fontRenderer.drawText(1, g, (new StringBuffer()).append(selectionMarker(2)).append(slotTypeName(5)).toString(), 6, 80 + selectedSlot * 14);
            fontRenderer.drawText(1, g, (new StringBuffer()).append(selectionMarker(3)).append(slotTypeName(6)).toString(), 6, 88 + selectedSlot * 14);
            fontRenderer.drawText(1, g, (new StringBuffer()).append(selectionMarker(4)).append(slotTypeName(7)).toString(), 6, 96 + selectedSlot * 14);
            fontRenderer.drawText(1, g, (new StringBuffer()).append(selectionMarker(5)).append(slotTypeName(8)).toString(), 6, 104 + selectedSlot * 14);
            fontRenderer.drawText(1, g, (new StringBuffer()).append(selectionMarker(6)).append(slotTypeName(9)).toString(), 6, 112 + selectedSlot * 14);
        } else
        if(slots[selectedSlot].type == 2) {
            MessagePopup.drawBox(g, 3, 95 + selectedSlot * 14, 60, 26, 0);
            fontRenderer.drawText(1, g, (new StringBuffer()).append(selectionMarker(0)).append(slotTypeName(3)).toString(), 6, 96 + selectedSlot * 14);
            fontRenderer.drawText(1, g, (new StringBuffer()).append(selectionMarker(1)).append(slotTypeName(4)).toString(), 6, 104 + selectedSlot * 14);
            fontRenderer.drawText(1, g, (new StringBuffer()).append(selectionMarker(2)).append(slotTypeName(0)).toString(), 6, 112 + selectedSlot * 14);
        }
    }

    private String selectionMarker(int index) {
        if(popupIndex == index) {
            return "&s";
        } else {
            return "&n";
        }
    }

    /**
     * Must equal the number of rows drawSlotMenu or drawRaceMenu draws, or the highlight can move
     * past the visible entries. A type 3 or 4 slot in column 0 gives 0.
     */
    private int menuItemCount() {
        int result = 0;
        switch (focusColumn) {
            case 0: // '\0'
                if(slots[selectedSlot].type == 0 || slots[selectedSlot].type == 1 || slots[selectedSlot].type >= 5 && slots[selectedSlot].type <= 9) {
                    result = 7;
                } else
                if(slots[selectedSlot].type == 2) {
                    result = 3;
                }
                break;

            case 1: // '\001'
            case 2: // '\002'
                result = 4;
                break;
        }
        return result;
    }

    /**
     * The first applyChange argument is 0 for a type change, 1 for a race on a type 2 slot and 2
     * for a race on any other slot. The race is popupIndex itself, sent with the slot's current
     * colour. Nothing in slots changes here, and the popup closes after sending.
     */
    private void applySelection() {
        switch (focusColumn) {
            case 0: // '\0'
                if(slots[selectedSlot].type == 0 || slots[selectedSlot].type == 1 || slots[selectedSlot].type >= 5 && slots[selectedSlot].type <= 9) {
                    switch (popupIndex) {
                        case 0: // '\0'
                            canvas.serverWorker.applyChange(0, selectedSlot, 0, 0);
                            break;

                        case 1: // '\001'
                            canvas.serverWorker.applyChange(0, selectedSlot, 1, 0);
                            break;

                        case 2: // '\002'
                            canvas.serverWorker.applyChange(0, selectedSlot, 5, 0);
                            break;

                        case 3: // '\003'
                            canvas.serverWorker.applyChange(0, selectedSlot, 6, 0);
                            break;

                        case 4: // '\004'
                            canvas.serverWorker.applyChange(0, selectedSlot, 7, 0);
                            break;

                        case 5: // '\005'
                            canvas.serverWorker.applyChange(0, selectedSlot, 8, 0);
                            break;

                        case 6: // '\006'
                            canvas.serverWorker.applyChange(0, selectedSlot, 9, 0);
                            break;
                    }
                } else
                if(slots[selectedSlot].type == 2) {
                    switch (popupIndex) {
                        case 0: // '\0'
                            canvas.serverWorker.applyChange(0, selectedSlot, 3, 0);
                            break;

                        case 1: // '\001'
                            canvas.serverWorker.applyChange(0, selectedSlot, 4, 0);
                            break;

                        case 2: // '\002'
                            canvas.serverWorker.applyChange(0, selectedSlot, 0, 0);
                            break;
                    }
                }
                break;

            case 1: // '\001'
                if(slots[selectedSlot].type == 2) {
                    canvas.serverWorker.applyChange(1, selectedSlot, popupIndex, slots[selectedSlot].color);
                } else {
                    canvas.serverWorker.applyChange(2, selectedSlot, popupIndex, slots[selectedSlot].color);
                }
                break;
        }
        setState(2);
    }

    /**
     * Key 0 shows help and still lets the keys below run. The other keys form one chain, so only
     * the first match acts: leave, start, manual refresh, then the focused column's keys.
     */
    private void handleInput() {
        if(canvas.inputHandler.isPressed(0)) {
            canvas.assetLoader.showHelp(16);
        }
        if(canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17)) {
            canvas.leaveLobby();
        } else
        if(canvas.inputHandler.isPressed(11) || canvas.inputHandler.isPressed(18)) {
            if(canStart()) {
                startGame();
            }
        } else
        if(canvas.inputHandler.isPressed(5)) {
            canvas.serverWorker.requestRoomPlayers();
            // A manual request restarts the automatic 20000 countdown.
            refreshTimer = 0L;
        } else
        switch (focusColumn) {
            case 0: // '\0'
                if(canvas.inputHandler.isPressed(12)) {
                    if(canEditSlot(0, selectedSlot)) {
                        // The slot menu always opens on its first entry.
                        popupIndex = 0;
                        setState(3);
                    }
                } else
                if(canvas.inputHandler.isPressed(14)) {
                    // Closed and opened rows have no race or colour cells, so focus stays in
                    // column 0.
                    if(slots[selectedSlot].type == 0 || slots[selectedSlot].type == 1) {
                        return;
                    }
                    // Key 14 steps the columns 0 to 1 to 2 to 0, and key 13 goes the other way: 0
                    // to 2 to 1 to 0.
                    focusColumn = 1;
                } else
                if(canvas.inputHandler.isPressed(13)) {
                    if(slots[selectedSlot].type == 0 || slots[selectedSlot].type == 1) {
                        return;
                    }
                    focusColumn = 2;
                } else
                if(canvas.inputHandler.isPressed(15) || canvas.inputHandler.consumeRepeat(15)) {
                    // Wraps from the top row to the last one, slotCount - 1.
                    if(selectedSlot == 0) {
                        selectedSlot = canvas.gameState.map.slotCount - 1;
                    } else {
                        selectedSlot--;
                    }
                } else
                if(canvas.inputHandler.isPressed(16) || canvas.inputHandler.consumeRepeat(16)) {
                    if(selectedSlot + 1 >= canvas.gameState.map.slotCount) {
                        selectedSlot = 0;
                    } else {
                        selectedSlot++;
                    }
                }
                break;

            case 1: // '\001'
                if(canvas.inputHandler.isPressed(12)) {
                    if(canEditSlot(1, selectedSlot)) {
                        // Starts on the current race, because the race menu rows are in race-code
                        // order.
                        popupIndex = slots[selectedSlot].race;
                        setState(3);
                    }
                } else
                if(canvas.inputHandler.isPressed(13)) {
                    focusColumn = 0;
                } else
                if(canvas.inputHandler.isPressed(14)) {
                    focusColumn = 2;
                } else
                if(canvas.inputHandler.isPressed(15) || canvas.inputHandler.consumeRepeat(15)) {
                    // Searches upward for a filled row without wrapping. If none is found,
                    // selectedSlot stays where it is.
                    for(int i = selectedSlot - 1; i >= 0; i--) {
                        if(slots[i].type != 0 && slots[i].type != 1) {
                            selectedSlot = i;
                            break;
                        }
                    }

                } else
                if(canvas.inputHandler.isPressed(16) || canvas.inputHandler.consumeRepeat(16)) {
                    // Searches downward for a filled row up to slotCount, again without wrapping.
                    for(int i = selectedSlot + 1; i < canvas.gameState.map.slotCount; i++) {
                        if(slots[i].type != 0 && slots[i].type != 1) {
                            selectedSlot = i;
                            break;
                        }
                    }

                }
                break;

            case 2: // '\002'
                if(canvas.inputHandler.isPressed(13)) {
                    focusColumn = 1;
                } else
                if(canvas.inputHandler.isPressed(14)) {
                    focusColumn = 0;
                } else
                if(canvas.inputHandler.isPressed(15) || canvas.inputHandler.consumeRepeat(15)) {
                    for(int i = selectedSlot - 1; i >= 0; i--) {
                        if(slots[i].type != 0 && slots[i].type != 1) {
                            selectedSlot = i;
                            break;
                        }
                    }

                } else
                if(canvas.inputHandler.isPressed(16) || canvas.inputHandler.consumeRepeat(16)) {
                    for(int i = selectedSlot + 1; i < canvas.gameState.map.slotCount; i++) {
                        if(slots[i].type != 0 && slots[i].type != 1) {
                            selectedSlot = i;
                            break;
                        }
                    }

                }
                break;
        }
    }

    /**
     * Restarts the canvas frame timer with each change, including the ones into and out of the
     * popup.
     */
    private void setState(int newState) {
        canvas.resetFrameTimer();
        state = newState;
    }

    /**
     * Time gathered since the last room-player request, added only while the server worker is
     * idle.
     */
    public long refreshTimer;
    // When set, no slot can be edited
    public boolean busy;

}
