/*
 * Loads one icon sheet and draws 8x8 tiles from it. Index 0 to 3 picks the column; drawIcon uses
 * the top row and drawIconLower the row below it. If loading fails, the error is reported and
 * logos stays null, so both draw methods draw nothing.
 */
package unnamed;

import app.MainCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LogoManager {
    public MainCanvas canvas;
	public Image logos;
	
	public LogoManager(MainCanvas par_canvas) {
		canvas = par_canvas;
	}
	
	public final void init() {
		//init small logos
		try {
			logos = Image.createImage("/world/logos.png");
		} catch(Throwable th) {
			canvas.midlet.mErrorReporter.report("LogoManager.Init()", th.toString());
		}
	}
	
	public final void drawIconLower(Graphics gr, int index, int sx, int sy) {
		if(index < 0 || index >= 4) { return; }
		if(logos == null) { return; }
		gr.drawRegion(logos, index * 8, 8, 8, 8, Sprite.TRANS_NONE, sx, sy, Graphics.TOP + Graphics.LEFT);
	}
	
	public final void drawIcon(Graphics gr, int index, int sx, int sy) {
		if(index < 0 || index >= 4) { return; }
		if(logos == null) { return; }
		gr.drawRegion(logos, index * 8, 0, 8, 8, Sprite.TRANS_NONE, sx, sy, Graphics.TOP + Graphics.LEFT);
	}
}
