package unnamed;

import app.MainCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * About screen: shows the game's welcome words in the popup and goes back to the main menu once
 * the popup is closed.
 */
public final class GameOverScreen {
    public MainCanvas canvas;

    public GameOverScreen(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final void enter() {
        canvas.messageBox.show("&sAbout", MainMenu.WELCOME_TEXT);
    }

    public final void render( Graphics g, long dt ) {
        g.setColor( 0 );
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        if ( !canvas.messageBox.visible ) {
            canvas.gameOverScreen = null;
            canvas.screenState = 1;
        }
    }
}
