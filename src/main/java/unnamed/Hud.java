/*
 * Keeps at most ten chat messages on screen, each living for 8000 units of the dt passed to tick,
 * and draws the newest at the bottom.
 */
package unnamed;

import app.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hud {
    public MainCanvas	canvas;

    public Vector messages;

    public Hud(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Must run before addMessage, because it creates the vector.
     */
    public final void init() {
        canvas.fontRenderer.loadFont(1);
        messages = new Vector(10);
    }

    public final void addMessage( String string ) {
        ChatEntry ci = new ChatEntry();

        ci.remaining = 8000;
        ci.text = string;

        // When the log is full, the oldest entry is dropped before the new one is appended.
        if ( messages.size() == 10 )
            messages.removeElementAt(0);

        messages.addElement(ci);
    }

    public final void update( long dt ) {
        int size = messages.size();

        // Walking backwards lets removeElementAt run without skipping the next entry.
        for ( int i = size - 1; i >= 0; --i ) {
            ChatEntry c = (ChatEntry) messages.elementAt(i);
            c.remaining -= dt;

            if ( c.remaining <= 0 )
                messages.removeElementAt(i);
        }
    }

    public final void paint( Graphics g ) {
        int size = messages.size();

        for ( int i = size - 1; i >= 0; --i ) {
            ChatEntry c = (ChatEntry) messages.elementAt(i);

            // The newest line sits at y 150 and each older one 8 pixels higher; with three
            // messages, index 0 is drawn at y 134.
            canvas.fontRenderer.drawText(1, g, c.text, 1, 150 - ((size-1) - i)*8);
        }
    }
}
