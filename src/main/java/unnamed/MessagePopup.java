/*
 * Draws framed text boxes on a 176-pixel-wide screen. show stores a title and message and sets
 * visible, and paint draws them centered. hide clears them only when a closing key was pressed.
 * drawWaiting draws a one-line busy box, and the static drawBox draws the frames used here and by
 * the menus.
 */
package unnamed;

import app.MainCanvas;

import javax.microedition.lcdui.Graphics;

public final class MessagePopup {
    public MainCanvas canvas;
	
	//boolean drawing
	public boolean visible;
	
	//text
	public String title;
	public String message;
	
	//internal stuff
	public FontManager renderer;
	public int frame = 0;
	
	public MessagePopup(MainCanvas par_canvas) {
		canvas = par_canvas;
	}
	
	public final void init() {
		frame = 0;
		visible = false;
		renderer = canvas.fontRenderer;
		try {
			renderer.loadFont(1);
		} catch (Throwable th) {
			canvas.midlet.mErrorReporter.report("AboutMenu.Init()", th.toString());
		}
	}
	
	/** COMMANDS **/
	public final void drawWaiting(Graphics gr, String text) {
		frame = (frame + 1) % 10;
		drawBox(gr, 10, 100, 156, 30, 0);
		// Centers the text assuming 6 pixels per character, e.g. 20 characters: 20 + (176 - 120 -
		// 20) / 2 = 38.
		renderer.drawText(1, gr, text, 20 + (176 - text.length() * 6 - 20) / 2, 111);
	}
	public final void paint(Graphics gr) {
		int mheight = FontManager.measureText(message, 0, 0, -1, 23, 25, true);
		// measureText gives the number of wrapped lines at 8 pixels each, so 3 lines start at (194
		// - 24) / 2 = 85.
		int starty = (194 - mheight * 8) / 2;
		
		drawBox(gr, 8, starty - 2, 160, mheight * 8 + 10 + 3 + 4, 0x00FFFFFF);
		
		drawBox(gr, 10, starty, 156, mheight * 8 + 10 + 3, 0);
		gr.setColor(0x000B256B);
		gr.fillRect(11, starty + 1, 155, 9);
		gr.setColor(0xFFFFFF);
		gr.drawLine(11, starty + 10, 165, starty + 10);
		renderer.drawText(1, gr, title, (176 - FontManager.measureTextLength(title) * 6) / 2, starty + 2);
		renderer.drawTextStyled(1, gr, message, 13, starty + 12, -1, 23, 25, true, 0);
	}
	public final void show(String title, String message) {
		this.title = title;
		this.message = message;
		visible = true;
	}
	public final void hide() {
		//'*', soft1, fire or 5 closes the popup
		if(canvas.inputHandler.isPressed(10) || canvas.inputHandler.isPressed(17) || 
				canvas.inputHandler.isPressed(12) || canvas.inputHandler.isPressed(5)) {
			visible = false;
			title = "";
			message = "";
		}
	}
	
	//auxilary
	public static void drawBox(Graphics gr, int x, int y, int w, int h, int cl) {
		// Passing 0xFFFFFFFF skips the fill and draws only the frame.
		if(cl != 0XFFFFFFFF) {
			gr.setColor(cl);
			gr.fillRect(x + 1, y + 1, w - 1, h - 1);
		}
		// Edges stop 2 pixels short of each corner and one inset pixel bridges the gap, which
		// rounds the corners.
		gr.setColor(0x820000);
		//top level of rect
		gr.drawLine(x + 2, y, x + w - 2, y);
		//bottom
		gr.drawLine(x + 2, y + h, x + w - 2, y + h);
		//left
		gr.drawLine(x, y + 2, x, y + h - 2);
		//right
		gr.drawLine(x + w, y + 2, x + w, y + h - 2);
		//dull edges
		//top-left corner
		gr.drawLine(x + 1, y + 1, x + 1, y + 1);
		//bottom-left corner
		gr.drawLine(x + 1, y + h - 1, x + 1, y + h - 1);
		//top-right corner
		gr.drawLine(x + w - 1, y + 1, x + w - 1, y + 1);
		//bottom-right corner
		gr.drawLine(x + w - 1, y + h - 1, x + w - 1, y + h - 1);
	}
}
