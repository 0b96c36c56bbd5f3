/*
 * Builds a titled, newline-separated key list for a numeric topic and hands it to the canvas
 * message box. Each call starts a fresh page, adds one line per key through addLine, appends the
 * help-key line and then shows it. Topics without a case show nothing.
 */
package unnamed;

import app.MainCanvas;

// Key help: the page of a screen's keys, shown in the message popup
public final class AssetLoader {

	/**
	 * Set once at construction; only its messageBox is used, to display the page.
	 */
	public MainCanvas game;
	
	/**
	 * Rebuilt on every showHelp call and kept as a field so addLine can append to it.
	 */
	public StringBuffer page;
	
	public AssetLoader(MainCanvas aGame){
		game = aGame;
	}
	
	// shows the key help page of the topic; every page ends with the help key
	public final void showHelp(int topic){
		// Stays null for any topic without a case, which is how unknown topics are detected below.
		String title = null;
		page = new StringBuffer();
		
		// Topic numbers are the ones screens pass in; the games list passes 15.
		switch (topic){
		
		case 20:
			title = "Keys in Map";
			addLine( "ARROW - Move cursor" );
			addLine( "FIRE  - Enter location" );
			addLine( "1     - Enter location" );
			addLine( "2     - Own Force" );
			addLine( "3     - Other Force" );
			addLine( "4     - Next Group" );
			addLine( "7     - Move" );
			addLine( "8     - Stop" );
			addLine( "*     - Main Menu" );
			addLine( "#     - End of turn" );
			break;
		
		case 21:
			title = "Keys in Force";
			addLine( "ARROW - Move cursor" );
			addLine( "1     - Add to selected" );
			addLine( "2     - Deselect" );
			addLine( "3     - Deselect all" );
			addLine( "4     - Group selected" );
			addLine( "5     - UnGroup selected" );
			addLine( "6     - Select this group" );
			addLine( "9     - Other forces" );
			addLine( "*     - Back" );
			addLine( "#     - End of turn" );
			break;

		case 22:
			title = "Keys in Location";
			addLine( "ARROW - Select buildings" );
			addLine( "1     - Build menu" );
			addLine( "3     - Build step(temp)" );
			addLine( "4     - 1st panel button" );
			addLine( "5     - 2nd panel button" );
			addLine( "6     - 3rd panel button" );
			addLine( "7     - 4th panel button" );
			addLine( "8     - 5th panel button" );
			addLine( "9     - 6th panel button" );
			addLine( "*     - Back to map" );
			addLine( "#     - End of turn" );
			break;
			
		case 23:
			title = "Keys in Battle";
			addLine( "ARROW - Move cursor" );
			addLine( "FIRE  - Panel button" );
			addLine( "4     - 1st panel button" );
			addLine( "5     - 2nd panel button" );
			addLine( "6     - 3rd panel button" );
			addLine( "7     - 4th panel button" );
			addLine( "8     - 5th panel button" );
			addLine( "9     - 6th panel button" );
			addLine( "*     - Back" );
			addLine( "#     - End of turn" );
			break;

		case 30:
			title = "Keys in Menu";
			addLine( "UP/DOWN - Select item" );
			addLine( "FIRE  - Choose item" );
			addLine( "1-5   - Choose item 1-5" );
			break;

		case 10:
			title = "Keys in Servers";
			addLine( "LEFT/RIGHT - Protocol" );
			addLine( "UP/DOWN - Select server" );
			addLine( "FIRE  - Mark server" );
			addLine( "1     - Ping/Info" );
			addLine( "2     - Register" );
			addLine( "#     - Login" );
			addLine( "*     - Back" );
			break;

		case 14:
			title = "Keys in Players";
			addLine( "UP/DOWN - Move" );
			addLine( "FIRE  - Mark player" );
			addLine( "5     - Refresh" );
			addLine( "*     - Cancel/Back" );
			break;

		case 15:
			title = "Keys in Games";
			addLine( "UP/DOWN - Move" );
			addLine( "FIRE  - Mark game" );
			addLine( "5     - Refresh" );
			addLine( "#     - Join game" );
			addLine( "*     - Cancel/Back" );
			break;

		case 16:
			title = "Keys in Lobby";
			addLine( "UP/DOWN - Select slot" );
			addLine( "LEFT/RIGHT - Column" );
			addLine( "FIRE  - Change" );
			addLine( "5     - Refresh" );
			addLine( "#     - Start game" );
			addLine( "*     - Leave" );
			break;
		}
		
		// An unknown topic returns before the help line is added or the popup opens, leaving page
		// empty.
		if (title == null)
			return;
		// Added after the switch so each shown page ends with it; topic 30 gets four lines in all.
		addLine( "0     - Key help" );
		game.messageBox.show( title, page.toString() );
	}
	
	/**
	 * Puts '\n' only between entries, so the page has no leading or trailing line break.
	 */
	private void addLine(String str){
		if (page.length() > 0)
			page.append( '\n' );
		page.append( str );
	}
	
}
