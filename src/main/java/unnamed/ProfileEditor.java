/*
 * Screen flow runs through paint, called each frame. State 1 loads the button image and font 1 and
 * then falls through to state 2, which draws the profile list and polls keys in the same frame.
 * start must run before the first paint because it fetches renderer from the canvas. close frees
 * the image and font and sets state back to 1, so the next paint after a later start loads them
 * again. While busy is set, input is limited to cancelling the pending login.
 */
package unnamed;

import app.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Login screen: lists the saved profiles (canvas.profileStore.profiles); '#' logs in with the one
 * under the cursor, '*' goes back to the server list.
 */
public final class ProfileEditor {
    public MainCanvas canvas;
	public FontManager renderer;

	//paint state: 1 loading resources, 2 ready
	public int state;

	//profile under the cursor
	public int selected;
	//GUI stuff
	public Image buttonImage;
	//set by serverWorker while a login is on its way
	public boolean busy;

	public ProfileEditor(MainCanvas par_canvas) {
		state = 1;
		selected = 0;
		canvas = par_canvas;
	}

	//control
	public final void start() {
		// paint and close use renderer, so start has to set it before any frame is drawn.
		renderer = canvas.fontRenderer;
		selected = 0;
		busy = false;
		canvas.resetFrameTimer();
		state = 1;
	}
	public final void close() {
		// The null checks let close run even when start never set renderer.
		if(canvas != null) { canvas.resetFrameTimer(); }
		buttonImage = null;
		if(renderer != null) { renderer.releaseFont(1); }
		state = 1;
	}
	public final void paint(Graphics gr) {
		gr.setColor(0);
		gr.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		switch(state) {
		case 1:
			try {
				buttonImage = Image.createImage("/menu/gui_button.png");
				renderer.loadFont(1);
				setState(2);
			} catch(Throwable th) {
				canvas.midlet.mErrorReporter.report("ProfileEditor.paint()", th.toString());
			}
		// No break here, so the loading frame also draws the list and reads keys.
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
	private void drawContent(Graphics gr) {
		Vector profiles = canvas.profileStore.profiles;
		renderer.drawText(1, gr, "&sProfiles", 2, 40);
		gr.setColor(0xFFFFFF);
		gr.drawRect(1, 49, 174, 101);
		//ten rows fit, the list scrolls with the cursor
		int top = selected < 10 ? 0 : selected - 9;
		// The loop stops early on a short list. With 15 profiles and selected 12, top is 3, so
		// rows 3 to 12 are drawn and the cursor sits in the bottom row at y 140.
		for(int i = top; i < TrigMath.min(profiles.size(), top + 10); i++) {
			String ln = "&n";
			if(i == selected) {
				gr.setColor(0x22BB);
				gr.fillRect(2, 50 + (i - top) * 10, 172, 10);
				ln = "&s";
			}
			// The extra 1 px puts the text inside the 10 px highlight bar.
			renderer.drawText(1, gr, ln + ((Profile)profiles.elementAt(i)).name, 3, 50 + (i - top) * 10 + 1);
		}
		if(busy) {
			canvas.messageBox.drawWaiting(gr, "Logging in");
		}
		renderer.drawText(1, gr, "&nChoose profile to login", 5, 155);
		renderer.drawText(1, gr, "&nNew one: 2 in server list", 5, 163);

		gr.drawImage(buttonImage, 2, 185, Graphics.TOP | Graphics.LEFT);
		renderer.drawText(1, gr, "Back", 20, 189);
		// Login is shown only when a profile exists, matching the size check in handleInput.
		if(profiles.size() > 0) {
			gr.drawImage(buttonImage, 103, 185, Graphics.TOP | Graphics.LEFT);
			renderer.drawText(1, gr, "Login", 123, 189);
		}
	}
	private void handleInput() {
		//while logging in only '*' or soft1 works: it cancels the request
		if(busy) {
			if(canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17)) {
				canvas.serverWorker.cancel();
				busy = false;
			}
			return;
		}
		if(canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17)) {
			// close runs first so font 1 and the image are released before the server list opens.
			close();
			canvas.showConnectScreen();
		} else if(canvas.inputHandler.isPressed(11) || canvas.inputHandler.isPressed(18)) {
			// Without this check, elementAt would throw on an empty list.
			if(canvas.profileStore.profiles.size() > 0) {
				canvas.serverWorker.login((Profile)canvas.profileStore.profiles.elementAt(selected));
			}
		} else if(canvas.inputHandler.isPressed(15) || canvas.inputHandler.consumeRepeat(15)) {
			if(selected > 0) { selected--; }
		} else if(canvas.inputHandler.isPressed(16) || canvas.inputHandler.consumeRepeat(16)) {
			// The cursor stays within 0 to size-1. With no profiles, size-1 is -1, so selected
			// stays 0.
			if(selected < canvas.profileStore.profiles.size() - 1) { selected++; }
		}
	}
}
