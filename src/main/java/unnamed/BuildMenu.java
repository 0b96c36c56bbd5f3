/*
 * Shows a list of public game rooms and lets the player pick one and join it. Each frame, paint()
 * clears the screen, finishes setup on the first frame after enter(), draws the list and buttons,
 * and then reads input. The first frame in the initial state loads the button image and font 1,
 * asks canvas.serverWorker for rooms, and moves to the list state. If loading throws, the error
 * is reported and the state stays initial, so the next frame tries again. The up and down keys
 * move selectedRoom, a separate key copies it into cursorRoom, and joining always uses cursorRoom.
 */
package unnamed;

import app.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BuildMenu {
    public MainCanvas canvas;

    public int state;

    public Image buttonImage;

    private static final int STATE_INIT        = 1;
    private static final int STATE_LISTMENU  = 2;

    /**
     * Holds Token entries; only the first ten are drawn.
     */
    public Vector  rooms;
    /**
     * -1 means no row is highlighted; the up and down keys in handleInput change it.
     */
    public int    selectedRoom = -1;
    /**
     * -1 means no room is confirmed; key 12 sets it from selectedRoom, and joinSelected and the
     * Choose button read it.
     */
    public int    cursorRoom = -1;

    public FontManager textRenderer;

    public boolean loadingRooms;

    public BuildMenu(MainCanvas h) {
        state = STATE_INIT;
        canvas = h;
    }

    /**
     * Clears the list and both selections and sets the initial state, so the next paint loads the
     * image and font again.
     */
    public final void enter() {
        textRenderer = canvas.fontRenderer;

        rooms = new Vector();
        selectedRoom = -1;
        cursorRoom = selectedRoom;
        loadingRooms = false;

        canvas.resetFrameTimer();

        state = STATE_INIT;
    }

    /**
     * Expects enter() to have run first, because it empties rooms; it resets the initial state so a
     * later enter starts over.
     */
    public final void exit() {
        if ( canvas != null )
            canvas.resetFrameTimer();

        buttonImage = null;

        if ( textRenderer != null )
            textRenderer.releaseFont(1);

        rooms.removeAllElements();
        rooms = null;

        state = STATE_INIT;
    }

    public final void paint( Graphics g ) {
        g.setColor( 0 );
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        switch (state) {
            case STATE_INIT: {
                try {
                    buttonImage  = Image.createImage("/menu/gui_button.png");

                    textRenderer.loadFont(1);

                    requestRooms();
                    setState(STATE_LISTMENU);
                } catch (Throwable ex) {
                    canvas.midlet.mErrorReporter.report("MenuGamesList.paint()", ex.toString());
                    return;
                }
                break;
            }
            case STATE_LISTMENU: {
                break;
            }
            // Unknown states draw nothing and skip input.
            default:
                return;
        }

        // Both states reach this point, so buttons and input also run on the setup frame.
        paintButtons( g );
        handleInput();
    }

    private void paintButtons( Graphics g ) {
        paintRooms( g );

        if ( loadingRooms )
            canvas.messageBox.drawWaiting(g, "Getting Rooms List");

        // The Back button sits at the left; the Choose button appears beside it only while a room
        // is confirmed.
        g.drawImage(buttonImage, 2, 185, Graphics.TOP | Graphics.LEFT);
        textRenderer.drawText(1, g, "Back", 20, 185 + 4);

        if ( hasCursor() ) {
            g.drawImage(buttonImage, 103, 185, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawText(1, g, "Choose", 117, 185 + 4);
        }
    }

    private void paintRooms( Graphics g ) {
        textRenderer.drawText(1, g, "&sList of public games", 2, 40);
        g.setColor( 0xFFFFFF );
        // The outline spans y 49 to 149, which fits ten 10-pixel rows starting at y 50.
        g.drawRect(1, 48 + 1, 174, 102 - 1);

        for ( int i = 0; i < TrigMath.min(rooms.size(), 10); i++ ) {
            g.setColor( 0x22BB );

            // Row i sits at y 50 + i*10, so cursor row 3 is filled from y 80.
            if ( i == cursorRoom )
                g.fillRect( 2, 50 + i*10, 172, 10 );

            // The selected row gets the "&s" prefix and the others "&n"; the label prints at x 3
            // and players/maxPlayers at x 102.
            String ns = (i == selectedRoom) ? "&s" : "&n";
            Token p = (Token)rooms.elementAt(i);

            textRenderer.drawText(1, g, ns+p.label, 3, 50 + i*10 + 1);
            textRenderer.drawText(1, g, ns+p.players+"/"+p.maxPlayers, 102, 50 + i*10 + 1);
        }
    }

    private boolean requestRooms() {
        return canvas.serverWorker.requestRooms();
    }

    private void joinSelected() {
        canvas.serverWorker.joinRoom(((Token)rooms.elementAt( cursorRoom )).label, "");
    }

    public final void goBack() {
        canvas.showLobbyScreen();
    }

    private boolean hasCursor() {
        if ( cursorRoom == -1 )
            return false;

        return true;
    }

    /**
     * Checks run in priority order and each handled key returns, so one frame acts on one command.
     */
    private void handleInput() {
        if ( canvas.inputHandler.isPressed(0) ) {
            canvas.assetLoader.showHelp(15);
        }

        // While rooms are loading, keys 10 and 17 cancel the request instead of reaching the close
        // branch below.
        if ( loadingRooms && (canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17)) ) {
            canvas.serverWorker.cancel();
            loadingRooms = false;
            return;
        }

        if ( canvas.inputHandler.isPressed(11) || canvas.inputHandler.isPressed(18) ) {
            if ( hasCursor() )
                joinSelected();

            return;
        }
        else if ( canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17) ) {
            canvas.closeBuildMenu();
            return;
        }
        else if ( canvas.inputHandler.isPressed(5) ) {
            requestRooms();
            return;
        }

        // Moving up stops at row 0 and does nothing when no row is selected.
        if ( canvas.inputHandler.isPressed(15) || canvas.inputHandler.consumeRepeat(15) ) {
            if ( selectedRoom == 0 ) {
                return;
            }
            else if ( selectedRoom != -1 ) {
                selectedRoom--;
                return;
            }
            else if ( selectedRoom == -1 ) {
                return;
            }
        }
        else if ( canvas.inputHandler.isPressed(16) || canvas.inputHandler.consumeRepeat(16) ) {
            // Moving down from no selection picks row 0 if any room exists, and wraps from the
            // last row to 0; with 3 rooms, row 2 goes to 0.
            if ( selectedRoom == -1 ) {
                if ( rooms.size() > 0 )
                    selectedRoom = 0;

                return;
            }
            else if ( selectedRoom == rooms.size()-1 ) {
                selectedRoom = 0;
                return;
            }
            else if ( selectedRoom != -1 ) {
                selectedRoom += 1;
                return;
            }
        }
        else if ( canvas.inputHandler.isPressed(12) ) {
            if ( selectedRoom != -1 )
                cursorRoom = selectedRoom;
        }
    }

    /**
     * Resets the canvas frame timer on every state change.
     */
    private void setState(int newState) {
        canvas.resetFrameTimer();
        state = newState;
    }
}
