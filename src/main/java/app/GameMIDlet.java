package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	public ErrorReport mErrorReporter;
	public boolean bStarted;
	public MainCanvas mCanvas;

	public GameMIDlet()
	{
		bStarted = false;
		return;
	}

	// MIDlet Start APPLICATION
	public void startApp()
	{
		if(!bStarted)
		{
			try {
				mErrorReporter = new ErrorReport(this);
				// mCanvas
				mCanvas = new MainCanvas();
				// mCanvas Initialization
				mCanvas.init(this);
				// mCanvas starting Thread
				mCanvas.start();
				// mCanvas Now Display it!
				Display.getDisplay(this).setCurrent(mCanvas);
			} catch (Throwable e) {
				// ErrorReport
				mErrorReporter.report("GameMIDlet.startApp()", e.toString());
			}
		}
		// Now is Started
		bStarted = true;
		return;
	}
	// MIDlet Pauses APPLICATION
	public void pauseApp()
	{
		
		return;
	}
	// MIDlet Destroy APPLICATION
	public void destroyApp(boolean flag)
	{
		if(mCanvas != null)
			mCanvas.stop();
		return;
	}
}
