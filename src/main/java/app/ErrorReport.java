/*
 * Shows a fatal error on a form and ends the MIDlet once the user confirms. report() leaves
 * full-screen mode and builds a form with the location, the reason and the free heap, then listens
 * for Ok. commandAction() then clears the display and calls destroyApp and notifyDestroyed.
 */
package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// GLOBAL: Error Report
public class ErrorReport implements CommandListener
{
	private GameMIDlet game;
	private Form errorForm;
	private Command okCommand;

	// Constructor
	public ErrorReport(GameMIDlet app)
	{
		game = app;
		okCommand = new Command("Ok", Command.OK, 1);
		return;
	}
	
	// Show error
	public final void report(String where, String why)
	{
		// leave full screen mode
		if (game != null && game.mCanvas != null)
			game.mCanvas.setFullScreenMode(false);

		// Collects garbage first so the free memory figure on the form leaves out reclaimable
		// garbage.
		System.gc();
		errorForm = new Form("-= Error =-");
		// show error
		
		errorForm.append("Game failed in: \n" + where + "\n" + "Reason: \n" + why + "\n" + "Available memory: \n  " + Runtime.getRuntime().freeMemory() + "\n" + "Now Game will exit.");
		errorForm.addCommand(okCommand);
		errorForm.setCommandListener(this);
		Display.getDisplay(game).setCurrent(errorForm);
		return;
	}
	// Command Action 
	public void commandAction(Command cmd, Displayable disp)
	{
		if(cmd == okCommand)
		{
			Display.getDisplay(game).setCurrent(null);
			game.destroyApp(true);
			game.notifyDestroyed();
		}
		return;
	}
}
