/*
 * Runs a chat screen that keeps up to 50 server messages, wraps them into lines of about 27
 * characters and shows 20 lines at a time with a scroll bar. Each render takes over any TextBox
 * text and sends it, loads the button image and font 1 once, polls the server every 20 seconds,
 * draws, and then reads keys. addMessages is called from outside. It trims the history, rewraps
 * all of it and keeps the view on the newest lines when it was already at the bottom.
 */
package unnamed;

import app.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameplayScreen {
	
	public MainCanvas game;
	
	public Image buttonImage;
	public FontManager fonts;
	
	public boolean initialized = false;
	public boolean waitingForInput = false;
	// statusText holds this until the TextBox returns
	private static final String INPUT_PENDING = new String("");
	/**
	 * Last text sent, reused as the default text when the input box opens again.
	 */
	public String chatInput = "";

	public Vector history;
	public Vector wrappedLines;

	/**
	 * Milliseconds since the last accepted poll; enter sets it to 20000 so the first frame polls
	 * at once.
	 */
	public long timer;
	/**
	 * Index of the first visible wrapped line, kept from 0 to size - 20 when there are more than
	 * 20 lines.
	 */
	public int scrollOffset;

	public GameplayScreen(MainCanvas aGame){
		game = aGame;
	}

	public final void enter(){
		fonts = game.fontRenderer;
		history = new Vector();
		wrappedLines = new Vector();
		game.loadingScreen.reset();

		game.resetFrameTimer();
		timer = 20000L;
		scrollOffset = 0;
		initialized = false;
	}

	private void release(){
		if (game != null){
		  game.resetFrameTimer();
		}
		buttonImage = null;
		if (null != fonts){
		  fonts.releaseFont(1);
		}
		if (history != null){
		  history.removeAllElements();
		  history = null;
		}
		if (wrappedLines != null){
		  wrappedLines.removeAllElements();
		  wrappedLines = null;
		}
		initialized = false;
	}

	public final void render(Graphics g, long delta){
		g.setColor(0);
		g.fillRect(0, 0, game.getWidth(), game.getHeight());
		// Checks identity against the sentinel object; a null result ends the wait without sending
		// anything.
		if (waitingForInput && game.statusText != INPUT_PENDING){
			if (game.statusText != null){
			  chatInput = game.statusText;
			  game.serverWorker.sendMessage(chatInput);
			  game.statusText = null;
			  timer = 0;
			}
			waitingForInput = false;
		}
		if (initialized == false){
			try {
				buttonImage = Image.createImage("/menu/gui_button.png");
				fonts.loadFont(1);
			  initialized = true;
			} catch (Throwable e){
				game.midlet.mErrorReporter.report("MenuChat.paint()", e.toString());
				return;
			}
		}		
		// The timer resets only when the request is accepted, so a refused request is retried on
		// the next frame.
		if ((20000L <= timer) && (requestMessages())){
			timer = 0;
		}
		timer += delta;
		
		drawButtons(g);
		
    handleInput();
}

	private void drawButtons(Graphics g){
		drawMessages(g);
		fonts.drawText(1, g, "&n1-Games 2-New 3-Players", 5, 175);
		g.drawImage(buttonImage, 2, 185, Graphics.LEFT | Graphics.TOP);
		fonts.drawText(1, g, "&nCancel", 20, 189);
		g.drawImage(buttonImage, 103, 185, Graphics.LEFT | Graphics.TOP);
		fonts.drawText(1, g, "&nMessage", 117, 189);
	}
	
	private void drawMessages(Graphics g){
		g.setColor(12303291);
		g.drawRect(2, 9, 169, 162);
		
		int size = wrappedLines.size();
		// at most 20 lines are visible at once
		int windowSize = MathUtil.min(size, 20);
		for (int i = scrollOffset; i < windowSize + scrollOffset; i++){
			String message = (String)wrappedLines.elementAt(i);
			// Lines sit 8 px apart from y 11, so the twentieth visible line is drawn at y 163.
			int y = 10 + (i - scrollOffset) * 8 + 1;
			fonts.drawText(1, g, "&n" + message, 4, y);
		}
	  g.setColor(7816243);
		g.fillRect(167, 10, 4, 161);
	  g.setColor(16711680);
	  int scrollMarkerHeight, scrollMarkerYPos;
	  if (wrappedLines.size() <= 20){
	  	scrollMarkerYPos  = 0;
	  	scrollMarkerHeight = 161;
	  } else {
	  	// The marker scales with the visible share: 40 lines at offset 20 give an 80 px marker
	  	// drawn from y 90.
	  	scrollMarkerHeight = 161 * 20 / wrappedLines.size();
	  	scrollMarkerYPos = 161 * scrollOffset / wrappedLines.size();
	  }
		
		g.fillRect(167, 10 + scrollMarkerYPos, 4, scrollMarkerHeight);
		
	}
	
	/**
	 * Rebuilds every wrapped line from the whole history. CR and LF are dropped, a space or tab
	 * closes the current word, and a line is emitted once line plus word reach 27 characters. Each
	 * message starts on a new line.
	 */
	private void wrapHistory(){
	  wrappedLines.removeAllElements();
	  StringBuffer line = new StringBuffer();
	  StringBuffer word = new StringBuffer();
	  int maxLineLength = 27;
	  for (int j = 0; j < history.size(); j++){
	  	String message = (String)history.elementAt(j);
		  for (int i = 0; i < message.length(); i++){
		  	if ((message.charAt(i) == '\n') || (message.charAt(i) == '\r')){
		  		continue;
		  	}
		  	if (word.length() >= maxLineLength){
		  		line.setLength(0);
		  		line.append(word.toString());
		  		wrappedLines.addElement(line.toString());
		  		line.setLength(0);
		  		word.setLength(0);
		  	}
		  	if ((line.length() + word.length()) >= maxLineLength){
		  		 wrappedLines.addElement(line.toString());
		  		 line.setLength(0);
		  	}
		  	if ((message.charAt(i) == '\t') || (message.charAt(i) == ' ')){
		  		line.append(word.toString());
		  		line.append(message.charAt(i));
		  		word.setLength(0);
		  	} else {
		  		word.append(message.charAt(i));
		  	}
		  }
  		line.append(word.toString());
  		wrappedLines.addElement(line.toString());
  		line.setLength(0);
  		word.setLength(0);
	  }
	}
	
	private boolean requestMessages(){
		return game.serverWorker.requestList();
	}
	
	public final void addMessages(Vector messages){
		int sizeNew = messages.size();
		if (0 == sizeNew){
			return;
		}
		// keep at most 50 messages in the history
		if (sizeNew > 50){
			// Keeps only the last 50 new messages by removing the oldest from the passed vector
			// itself; 55 new ones lose indices 4 down to 0.
			for (int i = sizeNew - 50 - 1; i >= 0; i--){
				messages.removeElementAt(i);
			}
			sizeNew = messages.size();
		}
		int sizeCurrent = history.size();
		int new_total = sizeCurrent + sizeNew;
		if (new_total > 50){
			// Drops the oldest history entries to make room: 45 old plus 10 new removes indices 4
			// down to 0, leaving 50.
			for (int i = sizeCurrent - (50 - sizeNew) - 1; i >= 0; i--){
				history.removeElementAt(i);
			}
		}

		for (int i = 0; i < sizeNew; i++){
			String message = (String)messages.elementAt(i);
			history.addElement(message);
		}
		boolean autoIncrement = false;
		// The view follows the newest lines only if everything fit or it was already at the
		// bottom; otherwise the offset is kept and only clamped.
		if ((wrappedLines.size() <= 20) || ((scrollOffset + 20) == wrappedLines.size())){
		  autoIncrement = true;
		}
		wrapHistory();
		if (autoIncrement){
			if (wrappedLines.size() <= 20){
				scrollOffset = 0;
			} else {
			  scrollOffset = wrappedLines.size() - 20;
			}
		} else if ((scrollOffset + 20) > wrappedLines.size()){
			scrollOffset = Math.max(0, wrappedLines.size() - 20);
		}
	}

	private void handleInput(){
		if (game.inputHandler.isPressed(10)   || 
			  game.inputHandler.isPressed(17)){
			// Leaving logs out, frees resources and switches to screen state 1.
			game.serverWorker.logout();
			release();
			game.screenState = 1;
			return;
		}
		if (game.inputHandler.isPressed(11)  || 
			  game.inputHandler.isPressed(18)){
            game.statusText = INPUT_PENDING;
            TextInputForm ti = new TextInputForm();
      	ti.show(game, 255, false, "Enter message", chatInput);
      	waitingForInput = true;
            return;
		}
		if (game.inputHandler.isPressed(1)){
			game.showBuildMenu();
			return;
		}
		if (game.inputHandler.isPressed(2)){
			game.showRaceSelectScreen();
			return;
		}
		if (game.inputHandler.isPressed(3)){
			game.showPlayersMenu();
			return;
		}
		if (game.inputHandler.isPressed(15) ||
		  (game.inputHandler.consumeRepeat(15))){
			if (scrollOffset > 0){
				scrollOffset --;
			}
		} else if (game.inputHandler.isPressed(16) ||
						   game.inputHandler.consumeRepeat(16)){
			if ((scrollOffset + 20) < (wrappedLines.size())){
			  scrollOffset ++;
			}
		}
	}
	
}
