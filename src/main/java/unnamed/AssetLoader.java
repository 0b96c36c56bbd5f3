package unnamed;

import app.MainCanvas;

// Key help: the page of a screen's keys, shown in the message popup
public final class AssetLoader {

	public MainCanvas game;
	
	public StringBuffer page;
	
	public AssetLoader(MainCanvas aGame){
		game = aGame;
	}
	
	public final void load(int topic){
		playSound( topic );
	}
	
	public final void setScreen(int topic){
		playSound( topic );
	}
	
	public final void showScreen(int topic){
		playSound( topic );
	}
	
	// shows the key help page of the topic; every page ends with the help key
	public final void playSound(int topic){
		String title = null;
		page = new StringBuffer();
		
		switch (topic){
		
		case 20:
			title = "Keys in Map";
			drawLine( "ARROW - Move cursor" );
			drawLine( "FIRE  - Enter location" );
			drawLine( "1     - Enter location" );
			drawLine( "2     - Own Force" );
			drawLine( "3     - Other Force" );
			drawLine( "4     - Next Group" );
			drawLine( "7     - Move" );
			drawLine( "8     - Stop" );
			drawLine( "*     - Main Menu" );
			drawLine( "#     - End of turn" );
			break;
		
		case 21:
			title = "Keys in Force";
			drawLine( "ARROW - Move cursor" );
			drawLine( "1     - Add to selected" );
			drawLine( "2     - Deselect" );
			drawLine( "3     - Deselect all" );
			drawLine( "4     - Group selected" );
			drawLine( "5     - UnGroup selected" );
			drawLine( "6     - Select this group" );
			drawLine( "9     - Other forces" );
			drawLine( "*     - Back" );
			drawLine( "#     - End of turn" );
			break;

		case 22:
			title = "Keys in Location";
			drawLine( "ARROW - Select buildings" );
			drawLine( "1     - Build menu" );
			drawLine( "3     - Build step(temp)" );
			drawLine( "4     - 1st panel button" );
			drawLine( "5     - 2nd panel button" );
			drawLine( "6     - 3rd panel button" );
			drawLine( "7     - 4th panel button" );
			drawLine( "8     - 5th panel button" );
			drawLine( "9     - 6th panel button" );
			drawLine( "*     - Back to map" );
			drawLine( "#     - End of turn" );
			break;
			
		case 23:
			title = "Keys in Battle";
			drawLine( "ARROW - Move cursor" );
			drawLine( "FIRE  - Panel button" );
			drawLine( "4     - 1st panel button" );
			drawLine( "5     - 2nd panel button" );
			drawLine( "6     - 3rd panel button" );
			drawLine( "7     - 4th panel button" );
			drawLine( "8     - 5th panel button" );
			drawLine( "9     - 6th panel button" );
			drawLine( "*     - Back" );
			drawLine( "#     - End of turn" );
			break;

		case 30:
			title = "Keys in Menu";
			drawLine( "UP/DOWN - Select item" );
			drawLine( "FIRE  - Choose item" );
			drawLine( "1-5   - Choose item 1-5" );
			break;

		case 10:
			title = "Keys in Servers";
			drawLine( "LEFT/RIGHT - Protocol" );
			drawLine( "UP/DOWN - Select server" );
			drawLine( "FIRE  - Mark server" );
			drawLine( "1     - Ping/Info" );
			drawLine( "2     - Register" );
			drawLine( "#     - Login" );
			drawLine( "*     - Back" );
			break;

		case 14:
			title = "Keys in Players";
			drawLine( "UP/DOWN - Move" );
			drawLine( "FIRE  - Mark player" );
			drawLine( "5     - Refresh" );
			drawLine( "*     - Cancel/Back" );
			break;

		case 15:
			title = "Keys in Games";
			drawLine( "UP/DOWN - Move" );
			drawLine( "FIRE  - Mark game" );
			drawLine( "5     - Refresh" );
			drawLine( "#     - Join game" );
			drawLine( "*     - Cancel/Back" );
			break;

		case 16:
			title = "Keys in Lobby";
			drawLine( "UP/DOWN - Select slot" );
			drawLine( "LEFT/RIGHT - Column" );
			drawLine( "FIRE  - Change" );
			drawLine( "5     - Refresh" );
			drawLine( "#     - Start game" );
			drawLine( "*     - Leave" );
			break;
		}
		
		if (title == null)
			return;
		drawLine( "0     - Key help" );
		game.messageBox.show( title, page.toString() );
	}
	
	private void drawLine(String str){
		if (page.length() > 0)
			page.append( '\n' );
		page.append( str );
	}
	
}
