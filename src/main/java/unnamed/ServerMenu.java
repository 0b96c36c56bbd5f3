/*
 * Lets the user pick a connection protocol and a server, then ping, register on or join it. Focus
 * 0 is the row of four protocol tabs and focus 1 the server list; changing protocol rebuilds the
 * list through loadServers. The first paint in state 1 loads resources, then each paint draws
 * before reading input. Joining or registering gives the server worker a new ServerConfig built
 * from the chosen entry, sets the protocol index as session state, then switches screens.
 */
package unnamed;

import app.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ServerMenu {
    public MainCanvas canvas;
	public FontManager renderer;

	//paint state: 1 loading resources, 2 ready
	public int state;
	
	//various states that cursor can be in
	public int focus;

	//protocols
	public int[] protocolIds;
	public String[] protocolNames;
	public String[] protocolDescriptions;
	public String[] protocolDetails;
	public int protocolIndex;
	//servers
	public Vector servers;
	/**
	 * Row under the up/down cursor. highlightIndex is the row last chosen with fire, and that row
	 * is what # or soft2 acts on.
	 */
	public int serverIndex;
	//GUI stuff
	public Image buttonImage;
	public boolean connecting;
	//server chosen with fire
	public int highlightIndex;
	
	//constructor/destructor
	public ServerMenu(MainCanvas parcanvas) {
		state = 1;
		// Starts on the tabs: focus 0 moves between protocols with left/right, focus 1 moves
		// through the server list with up/down.
		focus = 0;
		protocolIndex = 0;
		serverIndex = -1;
		highlightIndex = -1;
		
		// The four protocol arrays are parallel and indexed by protocolIndex; their length sets
		// the tab count and tab width.
		protocolIds = new int[] {
				0, 1, 2, 3
		};
		protocolNames = new String[] {
				"HTTP", "B-Tooth", "Socket", "UDP"
		};
		protocolDescriptions = new String[] {
				"HTTP. Online gaming on any phone", "BlueTooth. Free gaming", 
				"Sockets. Fastest online gaming", "UDP. Online fast gaming"
		};
		protocolDetails = new String[] {
				"Up to 4 online or hotseat", "Up to 4 players on 2 phones", 
				"Up to 4. Not on all phones", "Up to 4. Not on all phones"
		};
		canvas = parcanvas;
	}

	//control
	public final void enter() {
		renderer = canvas.fontRenderer;
		servers = new Vector();
		connecting = false;
		loadServers();
		canvas.loadingScreen.reset();
		canvas.resetFrameTimer();
		state = 1;
	}
	public final void exit() {
		if(canvas != null) { canvas.resetFrameTimer(); }
		buttonImage = null;
		if(renderer != null) { renderer.releaseFont(1); }
		if(servers != null) {
			servers.removeAllElements();
			servers = null;
		}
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
				canvas.midlet.mErrorReporter.report("MenuSelectServer.paint()", th.toString());
				// Unlike the fall-through below, a failed load ends this frame without drawing.
				break;
			}
		case 2:
			drawContent(gr);
			if(connecting) {
				canvas.messageBox.drawWaiting(gr, "Connection to server");
			}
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
		drawProtocols(gr);
		drawServers(gr);
		renderer.drawText(1, gr, "1 - Ping server", 5, 155);
		renderer.drawText(1, gr, "2 - Reg on server new user", 5, 163);

		gr.drawImage(buttonImage, 2, 185, Graphics.TOP | Graphics.LEFT);
		renderer.drawText(1, gr, "Cancel", 20, 189);
		if(canConfirm()) {
			gr.drawImage(buttonImage, 103, 185, Graphics.TOP | Graphics.LEFT);
			renderer.drawText(1, gr, "Ok", 133, 189);
		}
	}
	private void drawProtocols(Graphics gr) {
		String text = "&sAvailable protocols";
		renderer.drawText(1, gr, text, (176 - text.length() * 6) / 2, 2);
		gr.setColor(0xFFFFFF);
		gr.drawLine(0, 6, (176 - text.length() * 6) / 2 - 2, 6);
		gr.drawLine((176 + text.length() * 6) / 2 + 2, 6, 176, 6);
		for(int i = 0; i < protocolIds.length; i++) {
			if(protocolIndex == i) {
				int drawcolor;
				if(focus == 0) {
					drawcolor = 0xBB0000;
				} else {
					drawcolor = 0x22BB;
				}
				// Each tab is 176 / 4 = 44 pixels wide, boxed at 44 * i + 1 with width 42. The
				// chosen tab is red while the tabs have focus and blue otherwise, and only it
				// shows the description lines.
				MessagePopup.drawBox	(gr, (176 * i) / protocolIds.length + 1, 13, (176 / protocolIds.length) - 2, 12, drawcolor);
				// Centers the name in its tab, e.g. HTTP (4 characters) at 0 + (44 - 24) / 2 = 10.
				renderer.drawText(1, gr, "&s" + protocolNames[i], (176 * i) / protocolIds.length + ((176 / protocolIds.length) - protocolNames[i].length() * 6) / 2, 16);
				renderer.drawText(1, gr, "&n" + protocolDescriptions[i], 1, 27);
				renderer.drawText(1, gr, "&n" + protocolDetails[i], 1, 35);
			} else {
				MessagePopup.drawBox	(gr, (176 * i) / protocolIds.length + 1, 13, (176 / protocolIds.length) - 2, 12, 0xFFFFFFFF);
				renderer.drawText(1, gr, protocolNames[i], (176 * i) / protocolIds.length + ((176 / protocolIds.length) - protocolNames[i].length() * 6) / 2, 16);
			}
		}
	}
	private void drawServers(Graphics gr) {
		renderer.drawText(1, gr, "&sList of servers", 2, 50);
		renderer.drawText(1, gr, "&sStatus", 136, 50);
		renderer.drawText(1, gr, "&sver", 115, 50);
		
		// The list frame is white only while the list has focus.
		if(focus == 1) { gr.setColor(0xFFFFFF); } else { gr.setColor(0xBBBBBB); }
		gr.drawRect(1, 59, 174, 71);
		// At most 7 rows of 10 pixels fit in the frame, starting at y 60.
		for(int i = 0; i < TrigMath.min(servers.size(), 7); i++) {
			gr.setColor(0x22BB);
			if(i == highlightIndex) {
				gr.fillRect(2, 60 + (i * 10), 172, 10);
			}
			String ln;
			if(i == serverIndex && focus == 1) {
				ln = "&s";
			} else {
				ln = "&n";
			}
			renderer.drawText(1, gr, ln + ((ServerConfig)servers.elementAt(i)).name, 3, 60 + (i * 10) + 1);
			String istatus;
			// Codes 2 and 4 both read CLOSE; status 0, which loadServers gives non-info entries,
			// falls to the default.
			switch(((ServerConfig)servers.elementAt(i)).status) {
			case 1:
				istatus = "  OK";
				break;
			case 3:
				istatus = " FULL";
				break;
			case 2:
				istatus = "CLOSE";
				break;
			case 4:
				istatus = "CLOSE";
				break;
			case 5:
				istatus = " INFO";
				break;
			default:
				istatus = "  ??  ";
				break;
			}
			renderer.drawText(1, gr, ln + istatus, 136, 60 + (i * 10) + 1);
			String iping;
			// A ping of -1 shows as ?.
			if(((ServerConfig)servers.elementAt(i)).ping == -1) {
				iping = "?";
			} else {
				iping = "" + ((ServerConfig)servers.elementAt(i)).ping;
			}
			renderer.drawText(1, gr, ln + iping, 115, 60 + (i * 10) + 1);
		}
	}
	
	//fills the server list for the current protocol
	private void loadServers() {
		// Each call discards the old list and resets both cursors to the first row, so switching
		// protocol loses the previous choice.
		servers.removeAllElements();
		switch(protocolIndex) {
		case 0:
			servers.addElement(new ServerConfig("http://game-server.example/server/012/server.php?mode=bin&ch=rus", "Game Server Russian", 0, -1));
			servers.addElement(new ServerConfig("http://game-server.example/server/012/server.php?mode=bin&ch=int", "Game Server English", 0, -1));
			servers.addElement(new ServerConfig("http://game-server.example/server/infoserver011/infoserver.php?mode=bin&info=lastversion", "Info: New version", 5, -1));
			servers.addElement(new ServerConfig("http://game-server.example/server/infoserver011/infoserver.php?mode=bin&info=homepage", "Info: Get Homepage", 5, -1));
			break;
		default:
			servers.addElement(new ServerConfig("", "NOT SUPPORTED YET", 0, -1));
			break;
		}
		// Both branches above add at least one entry, so this always picks row 0.
		if(servers.size() > 0) {
			serverIndex = 0;
		} else {
			serverIndex = -1;
		}
		highlightIndex = serverIndex;
	}
	
	//checks if selected item is in then we could start a conection
	
	private boolean canConfirm() {
		//right now we allow only http
		if(protocolIndex != 0) { return false; }
		//if we have no servers/hightlight
		if(highlightIndex == -1) { return false; }
		// This check gates both the Ok button in drawContent and the # or soft2 action in
		// handleInput.
		return true;
	}

	private void pingSelected() {
		if(serverIndex == -1) { return; }
		// Pings the row under the cursor, not the highlighted row.
		canvas.serverWorker.ping(protocolIndex, servers.elementAt(serverIndex));
	}

	private void registerSelected() {
		//no server selected; only HTTP servers take registrations
		if(serverIndex == -1 || protocolIndex != 0) { return; }
		//info entries cannot be joined
		if(((ServerConfig)servers.elementAt(serverIndex)).status == 5) {return; }
		//we are set to make a connection
		canvas.serverWorker.server = new ServerConfig(
			((ServerConfig)servers.elementAt(serverIndex)).url, 
			((ServerConfig)servers.elementAt(serverIndex)).name, 
			((ServerConfig)servers.elementAt(serverIndex)).status, 
			((ServerConfig)servers.elementAt(serverIndex)).ping);
		canvas.serverWorker.sessionState = protocolIndex;
		// Registration goes to the briefing screen, while joining with # or soft2 goes to the
		// profile editor.
		canvas.showBriefingScreen();
	}

	private void handleInput() {
		if(canvas.inputHandler.isPressed(0)) {
			canvas.assetLoader.showHelp(10);
		}
		// While connecting, '*' or soft1 cancels the request, and the check below then also closes
		// the screen on the same press.
		if(connecting) {
			if(canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17)) {
				canvas.serverWorker.cancel();
			}
		}
		if(canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17)) {
			//close the screen
			exit();
			// exit releases the image and font and drops the list; returning at once keeps the
			// checks below off the emptied menu.
			canvas.screenState = 1;
			return;
		} else if(canvas.inputHandler.isPressed(1)) {
			pingSelected();
			return;
		} else if(canvas.inputHandler.isPressed(2)) {
			registerSelected();
			return;
		} else if(canvas.inputHandler.isPressed(11) || canvas.inputHandler.isPressed(18)) {
			//'#' or soft2 confirms the server chosen with fire
			if(!canConfirm()) { return; }
			// Info entries (status 5) are pinged instead of joined.
			if(((ServerConfig)servers.elementAt(highlightIndex)).status != 5) {
				//we are set to make a connection
				canvas.serverWorker.server = new ServerConfig(
					((ServerConfig)servers.elementAt(highlightIndex)).url, 
					((ServerConfig)servers.elementAt(highlightIndex)).name, 
					((ServerConfig)servers.elementAt(highlightIndex)).status, 
					((ServerConfig)servers.elementAt(highlightIndex)).ping);
				canvas.serverWorker.sessionState = protocolIndex;
				canvas.showProfileEditor();
				return;
			} else {
				//ping it
				canvas.serverWorker.ping(protocolIndex, servers.elementAt(highlightIndex));
				return;
			}
		//keyboard input
		} else {
			switch(focus) {
			case 0: {
				if(canvas.inputHandler.isPressed(14) || canvas.inputHandler.consumeRepeat(14)) {
					// Right wraps from 3 back to 0; each change rebuilds the list.
					protocolIndex = (protocolIndex + 1) % protocolIds.length;
					loadServers();
				} else if(canvas.inputHandler.isPressed(13) || canvas.inputHandler.consumeRepeat(13)) {
					// Adding the length before the modulo keeps the result non-negative, e.g. from
					// 0 it wraps to 3.
					protocolIndex = (protocolIndex + protocolIds.length - 1) % protocolIds.length;
					loadServers();
				} else if(canvas.inputHandler.isPressed(16)) {
					// Down moves focus into the list, starting on the first row.
					focus = 1;
					if(servers.size() > 0) {
						serverIndex = 0;
					}
				}
				break;
			} case 1: {
				if(canvas.inputHandler.isPressed(15) || canvas.inputHandler.consumeRepeat(15)) {
					// Up from the first row gives focus back to the tabs; down stops at the last
					// row without wrapping.
					if(serverIndex == 0) {
						focus = 0;
					} else if(serverIndex == -1) {
						return;
					} else if (serverIndex != -1){
						serverIndex--;
					}
				} else if(canvas.inputHandler.isPressed(12)) {
					if(serverIndex != -1) {
						// Fire marks the cursor row as the one # or soft2 will join or ping.
						highlightIndex = serverIndex;
					}
				} else if (canvas.inputHandler.isPressed(16) || canvas.inputHandler.consumeRepeat(16)) {
					if(serverIndex == servers.size() - 1) {
					} else if(serverIndex == -1) {
						return;
					} else if(serverIndex != -1){
						serverIndex++;
					}
				}
				break;
			}
			}
		}
	}
}
