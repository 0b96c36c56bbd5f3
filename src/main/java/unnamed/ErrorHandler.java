/*
 * Shows a fatal error form with the failing state, the exception text and free heap memory, then
 * ends the MIDlet when Ok is pressed. showError builds the form and registers this object as its
 * listener, so commandAction receives the Ok press.
 */
package unnamed;

import app.GameMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class ErrorHandler implements CommandListener
{
	private GameMIDlet midlet;
	private Command okCommand;
	private Form errorForm;

	public ErrorHandler(GameMIDlet gameMidlet)
	{
		midlet = gameMidlet;
		okCommand = new Command("Ok", Command.OK, 1);
		new Command("Cancel", Command.CANCEL, 2);
	}

	public final void showError(String state, String exception)
	{
		if (midlet != null)
			if (midlet.mCanvas != null)
				midlet.mCanvas.setFullScreenMode(false);
		// Collecting garbage first keeps unreachable objects out of the free memory figure.
		System.gc();
		errorForm = new Form("-= Error =-");
		errorForm.append("Game failed in: \n" + state + "\n" + "Reason: \n" + exception + "\n" + "Available memory: \n  " + Runtime.getRuntime().freeMemory() + "\nNow Game will exit.");
		errorForm.addCommand(okCommand);
		errorForm.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(errorForm);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == okCommand)
		{
			Display.getDisplay(midlet).setCurrent(null);
			// Passing true makes the cleanup unconditional, before notifyDestroyed tells the
			// platform the MIDlet has ended.
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}
}
