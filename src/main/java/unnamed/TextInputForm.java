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

    private MainCanvas    h;
    private TextBox       client;

    public int							inputType = -1;
    public boolean                      isPassword = false;

    /**
     * hideText selects the PASSWORD constraint. string becomes the title and str the initial text,
     * which the TextBox rejects if it is longer than the size limit.
     */
    public final void show(MainCanvas h2, int type, boolean hideText, String string, String str) {
        h =	h2;

        inputType = type;
        isPassword = hideText;

        // -1 means no explicit length limit
        client =
                new TextBox(string,
                str,
                (inputType == -1) ? 1024 : inputType,
                isPassword ? TextField.PASSWORD : TextField.ANY);

        client.addCommand(okCommand);
        client.addCommand(cancelCommand);
        client.setCommandListener(this);

        Display dp = Display.getDisplay(h.midlet);
        dp.setCurrent(client);
    }

    /**
     * Commands other than the two added here are ignored and leave the box open.
     */
    public final void commandAction(Command c, Displayable d) {
        if ( c == okCommand )
            h.statusText = client.getString();
        else if ( c == cancelCommand )
            h.statusText = null;
        else
            return;

        hide();
    }

    /**
     * The canvas must be made current before h is cleared, because h supplies the midlet for the
     * display lookup.
     */
    private void hide() {
        Display dp = Display.getDisplay(h.midlet);
        dp.setCurrent(h);

        h = null;

        client.removeCommand(okCommand);
        client.removeCommand(cancelCommand);

        okCommand = null;
        cancelCommand = null;

        client.setCommandListener(null);
        client = null;
    }
}
