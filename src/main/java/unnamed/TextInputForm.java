/*
 * Shows a native TextBox over the canvas and writes the result back to it. Ok stores the typed
 * text in the canvas statusText and Cancel stores null. Either one hands the display back to the
 * canvas and drops the references.
 */
package unnamed;

import app.MainCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputForm implements CommandListener {
    private Command   okCommand = new Command("Ok", Command.OK, 1);
    private Command   cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    private MainCanvas    canvas;
    private TextBox       client;

    public int							maxLength = -1;
    public boolean                      isPassword = false;

    /**
     * hideText selects the PASSWORD constraint. title is the box's title and text its initial text,
     * which the TextBox rejects if it is longer than the size limit.
     */
    public final void show(MainCanvas caller, int maxLength, boolean hideText, String title, String text) {
        canvas =	caller;

        this.maxLength = maxLength;
        isPassword = hideText;

        // -1 means no explicit length limit
        client =
                new TextBox(title,
                text,
                (this.maxLength == -1) ? 1024 : this.maxLength,
                isPassword ? TextField.PASSWORD : TextField.ANY);

        client.addCommand(okCommand);
        client.addCommand(cancelCommand);
        client.setCommandListener(this);

        Display dp = Display.getDisplay(canvas.midlet);
        dp.setCurrent(client);
    }

    /**
     * Commands other than the two added here are ignored and leave the box open.
     */
    public final void commandAction(Command c, Displayable d) {
        if ( c == okCommand )
            canvas.statusText = client.getString();
        else if ( c == cancelCommand )
            canvas.statusText = null;
        else
            return;

        hide();
    }

    /**
     * The canvas must be shown before the field is cleared, because it supplies the midlet for the
     * display lookup.
     */
    private void hide() {
        Display dp = Display.getDisplay(canvas.midlet);
        dp.setCurrent(canvas);

        canvas = null;

        client.removeCommand(okCommand);
        client.removeCommand(cancelCommand);

        okCommand = null;
        cancelCommand = null;

        client.setCommandListener(null);
        client = null;
    }
}
