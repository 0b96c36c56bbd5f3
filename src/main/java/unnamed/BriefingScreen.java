/*
 * Drives the registration form one frame at a time. paint clears the screen, takes over any
 * finished TextBox text, loads the button image and font 1 on the first frame after enter, draws
 * the rows and buttons, and reads keys. Text entry is asynchronous: handleInput marks
 * canvas.statusText with a private sentinel and opens a TextInputForm, and a later paint copies
 * the returned value into the edited row. The busy flag, set from outside while a registration
 * request runs, limits input to cancelling it.
 */
package unnamed;

import app.MainCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Registration form: seven rows in the order serverWorker sends them. FIRE edits a row in a
 * TextBox (the country row cycles instead), '#' registers once login and password are set.
 */
public final class BriefingScreen {
    public MainCanvas canvas;
	public FontManager renderer;

	//paint state: 1 loading resources, 2 ready
	public int state;

	public static final String[] labels = new String[] {
			"Login", "Password", "Country", "Answer", "E-mail", "Phone", "Nickname"
	};
	//typed values; the country row uses country instead
	public String[] values;
	/**
	 * Index into RegistrationInfo.countryNames; FIRE on row 2 advances it and wraps back to 0.
	 */
	public int country;
	/**
	 * Highlighted row, from 0 to labels.length - 1; the up and down keys stop at both ends.
	 */
	public int selected;
	//GUI stuff
	public Image buttonImage;
	//set by serverWorker while a registration is on its way
	public boolean busy;

	//statusText holds this until the TextBox returns
	private static final String INPUT_PENDING = new String("");
	//row the TextBox edits, -1 none
	private int editing;

	public BriefingScreen(MainCanvas par_canvas) {
		state = 1;
		canvas = par_canvas;
	}

	//control
	public final void enter() {
		renderer = canvas.fontRenderer;
		values = new String[] { "", "", "", "", "", "", "" };
		country = 0;
		selected = 0;
		editing = -1;
		busy = false;
		canvas.resetFrameTimer();
		state = 1;
	}
	public final void close() {
		if(canvas != null) { canvas.resetFrameTimer(); }
		buttonImage = null;
		if(renderer != null) { renderer.releaseFont(1); }
		state = 1;
	}
	public final void paint(Graphics gr) {
		gr.setColor(0);
		gr.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		// Compares by identity, so an empty string returned by the TextBox still counts as a
		// result because the sentinel is a distinct object. A null result leaves the row
		// unchanged.
		if(editing != -1 && canvas.statusText != INPUT_PENDING) {
			if(canvas.statusText != null) { values[editing] = canvas.statusText; }
			canvas.statusText = null;
			editing = -1;
		}
		switch(state) {
		// No break here: the setup frame falls through and draws and reads input in the same
		// frame.
		case 1:
			try {
				buttonImage = Image.createImage("/menu/gui_button.png");
				renderer.loadFont(1);
				setState(2);
			} catch(Throwable th) {
				canvas.midlet.mErrorReporter.report("BriefingScreen.paint()", th.toString());
			}
		case 2:
			drawContent(gr);
			handleInput();
			break;
		}
	}

	private void setState(int st) {
		canvas.resetFrameTimer();
		state = st;
	}

	//auxilary
	private boolean canRegister() {
		// Only login and password are required; both the Register button and '#' depend on this.
		return values[0].length() > 0 && values[1].length() > 0;
	}
	private String valueText(int row) {
		// Row 2 shows the country name and row 1 one '*' per password character, so a 6-letter
		// password shows six stars.
		if(row == 2) { return RegistrationInfo.countryNames[country]; }
		if(row != 1) { return values[row]; }
		StringBuffer stars = new StringBuffer();
		for(int i = 0; i < values[1].length(); i++) { stars.append('*'); }
		return stars.toString();
	}
	private void drawContent(Graphics gr) {
		renderer.drawText(1, gr, "&sRegistration", 2, 40);
		gr.setColor(0xFFFFFF);
		gr.drawRect(1, 49, 174, 71);
		for(int i = 0; i < labels.length; i++) {
			String ln = "&n";
			if(i == selected) {
				gr.setColor(0x22BB);
				// Rows are 10 px tall from y 50, so row 3 is filled from y 80, and all seven fit
				// in the outline from y 49 to 120.
				gr.fillRect(2, 50 + i * 10, 172, 10);
				ln = "&s";
			}
			renderer.drawText(1, gr, ln + labels[i], 3, 50 + i * 10 + 1);
			renderer.drawText(1, gr, ln + valueText(i), 63, 50 + i * 10 + 1);
		}
		if(busy) {
			canvas.messageBox.drawWaiting(gr, "Registration");
		}
		renderer.drawText(1, gr, "&nFIRE - edit field", 5, 155);
		renderer.drawText(1, gr, "&n# - register new user", 5, 163);

		gr.drawImage(buttonImage, 2, 185, Graphics.TOP | Graphics.LEFT);
		renderer.drawText(1, gr, "Back", 20, 189);
		if(canRegister()) {
			gr.drawImage(buttonImage, 103, 185, Graphics.TOP | Graphics.LEFT);
			renderer.drawText(1, gr, "Register", 114, 189);
		}
	}
	private void handleInput() {
		//while registering only '*' or soft1 works: it cancels the request
		if(busy) {
			if(canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17)) {
				canvas.serverWorker.cancel();
				busy = false;
			}
			return;
		}
		if(canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17)) {
			close();
			canvas.showConnectScreen();
		} else if(canvas.inputHandler.isPressed(11) || canvas.inputHandler.isPressed(18)) {
			if(canRegister()) {
				canvas.serverWorker.register(new RegistrationInfo(values[0], values[1], country,
						values[3], values[4], values[5], values[6]));
			}
		} else if(canvas.inputHandler.isPressed(12)) {
			if(selected == 2) {
				country = (country + 1) % RegistrationInfo.countryNames.length;
			} else {
				editing = selected;
				// Set before the form opens so paint keeps waiting until the TextBox writes a
				// result into statusText.
				canvas.statusText = INPUT_PENDING;
				new TextInputForm().show(canvas, 32, selected == 1, labels[selected], values[selected]);
			}
		} else if(canvas.inputHandler.isPressed(15) || canvas.inputHandler.consumeRepeat(15)) {
			if(selected > 0) { selected--; }
		} else if(canvas.inputHandler.isPressed(16) || canvas.inputHandler.consumeRepeat(16)) {
			if(selected < labels.length - 1) { selected++; }
		}
	}
}
