/*
 * Shows the online players fetched by the server worker and lets the user move through them. enter
 * resets the selection and sets state 1. The next paint loads the button image and font, requests
 * the list and switches to state 2; every paint then draws the list and handles input. exit must
 * follow enter, since it empties the vector that enter creates.
 */
package unnamed;

import app.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayersMenu {
    public MainCanvas canvas;
	public FontManager renderer;

	//paint state: 1 loading resources, 2 ready
	public int state;

	//players
	public Vector players;
	public int selected;
	public int cursor;
	//GUI stuff
	public Image buttonImage;
	public boolean waiting;

	public PlayersMenu(MainCanvas par_canvas) {
		state = 1;
		selected = -1;
		cursor = -1;
		canvas = par_canvas;
	}

	//control
	public final void enter() {
		renderer = canvas.fontRenderer;
		players = new Vector();
		selected = 0;
		cursor = selected;
		waiting = false;
		canvas.resetFrameTimer();
		state = 1;
	}
	public final void exit() {
		if(canvas != null) { canvas.resetFrameTimer(); }
		buttonImage = null;
		if(renderer != null) { renderer.releaseFont(1); }
		players.removeAllElements();
		players = null;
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
				refreshPlayersState();
				setState(2);
			} catch(Throwable th) {
				canvas.midlet.mErrorReporter.report("MenuPlayersList.paint()", th.toString());
			}
		// Case 1 has no break, so the frame that loads resources also draws and reads input.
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
		drawPlayerList(gr);
		if(waiting) {
			canvas.messageBox.drawWaiting(gr, "Getting Players List");
		}
		renderer.drawText(1, gr, "5 - Update list of players", 5, 155);

		gr.drawImage(buttonImage, 2, 185, Graphics.TOP | Graphics.LEFT);
		renderer.drawText(1, gr, "Back", 20, 189);
	}
	private void drawPlayerList(Graphics gr) {
		renderer.drawText(1, gr, "&sList of online users", 2, 40);
		
		gr.setColor(0xFFFFFF);
		gr.drawRect(1, 49, 174, 101);
		// At most 10 rows of 10 pixels fit in the frame, starting at y 50.
		for(int i = 0; i < TrigMath.min(players.size(), 10); i++) {
			gr.setColor(0x22BB);
			if(i == cursor) {
				gr.fillRect(2, 50 + i * 10, 172, 10);
			}
			String ln;
			// The cursor row is filled blue; the selected row gets the &s prefix and every other
			// row gets &n.
			if(i == selected) {
				ln = "&s";
			} else {
				ln = "&n";
			}
			TextItem itm = (TextItem)players.elementAt(i);
			renderer.drawText(1, gr, ln + itm.countryCode, 3, 50 + i * 10 + 1);
			renderer.drawText(1, gr, ln + itm.text, 22, 50 + i * 10 + 1);
			String coords = itm.x + "/" + itm.y + "/" + itm.width + " " + itm.height;
			// Right-aligns the coordinates at x 172 at 6 pixels per character, e.g. 9 characters
			// start at 118.
			renderer.drawText(1, gr, ln + coords, 172 - FontManager.measureTextLength(coords) * 6, 50 + i * 10 + 1);
		}
	}
	private boolean refreshPlayersState() {
		return canvas.serverWorker.loadPlayers();
	}
	private void handleInput() {
		if(canvas.inputHandler.isPressed(0)) {
			canvas.assetLoader.showHelp(14);
		}
		//'*' or soft1 cancels a pending request
		if(waiting && (canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17))) {
			// Returning here keeps the same press from also closing the menu at the checks below.
			canvas.serverWorker.cancel();
			waiting = false;
			return;
		}
		if(canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17)) {
			canvas.closePlayersMenu();
		} else if(canvas.inputHandler.isPressed(5)) {
			refreshPlayersState();
		} else if(canvas.inputHandler.isPressed(15) || canvas.inputHandler.consumeRepeat(15)) {
			if(selected == 0) {}
			else if(selected == -1) { return; }
			else if(selected != -1) {
				selected--;
			}
		} else if(canvas.inputHandler.isPressed(16) || canvas.inputHandler.consumeRepeat(16)) {
			if(selected == -1) {
				if(players.size() > 0) {
					selected = 0;
				}
			} else if(selected == players.size() - 1) {
				selected = 0;
			} else if(selected != -1) {
				selected++;
			}
		} else if(canvas.inputHandler.isPressed(12)) {
			// Fire moves the filled cursor row to the selected entry.
			if(selected != -1) {
				cursor = selected;
			}
		}
	}
}
