/*
 * Shows a full-screen TextBox over the owner's canvas and hands the entered string back to that
 * canvas. show must run first, since it sets the owner and builds the box. Ok copies the box's
 * text into the owner's statusText and Cancel sets it to null. Either then makes the owner the
 * current display again and detaches the box.
 */
package unnamed;

import app.MainCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputScreen implements CommandListener
{

	private MainCanvas owner;
	private Command okCommand = new Command("Ok", Command.OK, 1);
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	private TextBox textBox;
	public int maxLength;
	public boolean password;

	public TextInputScreen()
	{
		// -1 marks "no length given"; show overwrites both fields with its arguments.
		this.maxLength = -1;
		this.password = false;
	}

	public final void show(MainCanvas caller,int maxLength,boolean password,String title,String text)
	{
		this.owner = caller;
		this.maxLength = maxLength;
		this.password = password;
		// A maxLength of -1 gives a maximum size of 1024. Any other value is the maximum
		// size itself.
		this.textBox = new TextBox(title, text, this.maxLength == -1 ? 1024 : this.maxLength,
			this.password ? TextField.PASSWORD : TextField.ANY);
		this.textBox.addCommand(this.okCommand);
		this.textBox.addCommand(this.cancelCommand);
		this.textBox.setCommandListener(this);
		Display.getDisplay(this.owner.midlet).setCurrent(this.textBox);
	}
	public final void commandAction(Command c, Displayable d)
	{
		if (c == this.okCommand)
		{
			this.owner.statusText = this.textBox.getString();
			this.close();
			return;
		}
		if (c == this.cancelCommand)
		{
			// Null here, unlike any string from Ok, lets the owner tell a cancel from an empty
			// entry.
			this.owner.statusText = null;
			this.close();
		}
	}

	/**
	 * Switches the display back before clearing owner, because that call reads owner.midlet.
	 */
	private void close()
	{
		Display.getDisplay(this.owner.midlet).setCurrent(this.owner);
		this.owner = null;
		this.textBox.removeCommand(this.okCommand);
		this.textBox.removeCommand(this.cancelCommand);
		this.okCommand = null;
		this.cancelCommand = null;
		this.textBox.setCommandListener(null);
		this.textBox = null;
	}
}
