package unnamed;

import javax.microedition.lcdui.Graphics;

public final class KeysHelp {

	public MainCanvas game;
	public FontManager fonts;
	
	public int lineIndex;
	
	public KeysHelp(MainCanvas aGame){
		game = aGame;
	}
	
	public final void init(){
		fonts = game.fontRenderer;
		fonts.loadFont( 2 );
		lineIndex = 0;
	}
	
	public final void drawPage(Graphics g, int page){
		g.setColor( 1118481 );
		int w = game.getWidth() - 20;
		g.fillRect( 11, 21, w - 1 , 149 );
		
		// window border with cut corners
		g.setColor( 8519680 );
		g.drawLine( 12, 20, 10 + w - 2, 20 );
		g.drawLine( 12, 170, 10 + w - 2, 170 );
		g.drawLine( 10, 22, 10, 168 );
		g.drawLine( 10 + w, 22, 10 + w, 168 );

		g.drawLine( 11, 21, 11, 21 );
		g.drawLine( 11, 169, 11, 169 );
		g.drawLine( 10 + w - 1, 21, 10 + w - 1, 21 );
		g.drawLine( 10 + w - 1, 169, 10 + w - 1, 169 );

		lineIndex = 0;
		
		switch (page){
		
		case 0:
			String title = "Keys in Map";
			fonts.drawText( 2, g, title, 10 + (w - title.length() * 6 ) / 2, 27 );
			drawLine( g, "ARROW - Move cursor" );
			drawLine( g, "FIRE  - Enter location" );
			drawLine( g, "1     - Location" );
			drawLine( g, "2     - Own Force" );
			drawLine( g, "3     - Other Force" );
			drawLine( g, "4     - Next Group" );
			drawLine( g, "5     - " );
			drawLine( g, "6     - " );
			drawLine( g, "7     - Move" );
			drawLine( g, "8     - Stop" );
			drawLine( g, "9     - Send message" );
			drawLine( g, "0     - End of turn" );
			drawLine( g, "*     - Main Menu" );
			drawLine( g, "#     - Key help" );
			break;
		
		case 1:
			title = "Keys in Force";
			fonts.drawText( 2, g, title, 10 + (w - title.length() * 6 ) / 2, 27 );
			drawLine( g, "ARROW - Move cursor" );
			drawLine( g, "FIRE  - " );
			drawLine( g, "1     - Add to selected" );
			drawLine( g, "2     - Deselect" );
			drawLine( g, "3     - Deselect all" );
			drawLine( g, "4     - Group selected" );
			drawLine( g, "5     - UnGroup selected" );
			drawLine( g, "6     - Select this group" );
			drawLine( g, "7     - " );
			drawLine( g, "8     - " );
			drawLine( g, "9     - Other forces" );
			drawLine( g, "0     - " );
			drawLine( g, "*     - Back" );
			drawLine( g, "#     - Key help" );
			break;

		case 2:
			title = "Keys in Location";
			fonts.drawText( 2, g, title, 10 + (w - title.length() * 6 ) / 2, 27 );
			drawLine( g, "ARROW - Select buildings" );
			drawLine( g, "FIRE  - " );
			drawLine( g, "1     - Build menu" );
			drawLine( g, "2     - " );
			drawLine( g, "3     - Build step(temp)" );
			drawLine( g, "4     - 1st panel button" );
			drawLine( g, "5     - 2nd panel button" );
			drawLine( g, "6     - 3rd panel button" );
			drawLine( g, "7     - 4th panel button" );
			drawLine( g, "8     - 5th panel button" );
			drawLine( g, "9     - 6th panel button" );
			drawLine( g, "0     - End of turn" );
			drawLine( g, "*     - Back to map" );
			drawLine( g, "#     - Key help" );
			break;
			
		case 3:
			title = "Keys in Battle";
			fonts.drawText( 2, g, title, 10 + (w - title.length() * 6 ) / 2, 27 );
			drawLine( g, "ARROW - Move cursor" );
			drawLine( g, "FIRE  - " );
			drawLine( g, "1     - " );
			drawLine( g, "2     - " );
			drawLine( g, "3     - " );
			drawLine( g, "4     - 1st panel button" );
			drawLine( g, "5     - 2nd panel button" );
			drawLine( g, "6     - 3rd panel button" );
			drawLine( g, "7     - 4th panel button" );
			drawLine( g, "8     - 5th panel button" );
			drawLine( g, "9     - 6th panel button" );
			drawLine( g, "0     - End of turn" );
			drawLine( g, "*     - Back" );
			drawLine( g, "#     - Key help" );
			break;
		}
		
	}
	
	private void drawLine(Graphics g, String str){
		fonts.drawText( 2, g, str, 15, 40 + 9 * lineIndex );
		lineIndex ++;
	}
	
}
