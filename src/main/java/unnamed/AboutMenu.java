/*
 * Draws a framed message bar and a titled two-line panel with font 2. open must run before any
 * drawing, because it takes the font manager from the canvas. setContent shows the panel; close
 * hides it only on certain key presses, so the canvas calls close on every frame while visible is
 * true.
 */
package unnamed;

import app.MainCanvas;

import javax.microedition.lcdui.Graphics;

public final class AboutMenu {
	public MainCanvas canvas;
	public FontManager fontRenderer;
	public int frameCounter = 0;
	public String text;
	public String title;
	public boolean visible;

	public AboutMenu(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public final void open() {
		this.frameCounter = 0;
		this.visible = false;
		this.fontRenderer = this.canvas.fontRenderer;

		try {
			this.fontRenderer.loadFont(2);
		} catch (Throwable e) {
			this.canvas.midlet.mErrorReporter.report("AboutMenu.Init()", e.toString());
		}

	}

	public final void drawMessage(Graphics g, String text) {
		// Cycles from 0 to 9, one step per call.
		this.frameCounter = (this.frameCounter + 1) % 10;
		drawFrame(g, 10, 100, 156, 30, 0);
		// Centres the text assuming 6 pixels per character: a 10-character text starts at 20 +
		// (176 - 60 - 20) / 2 = 68.
		this.fontRenderer.drawText(2, g, text, 20 + (176 - text.length() * 6 - 20) / 2, 111);
	}

	public final void drawPanel(Graphics g) {
		drawFrame(g, 10, 50, 156, 50, 0);
		g.setColor(9713343);
		g.fillRect(11, 51, 156, 10);
		this.fontRenderer.drawText(2, g, this.title, (176 - this.title.length() * 6) / 2, 52);
		this.fontRenderer.drawText(2, g, this.text, (176 - this.text.length() * 6) / 2, 70);
	}

	public final void setContent(String title, String text) {
		this.title = title;
		this.text = text;
		this.visible = true;
	}

	public final void close() {
		if (this.canvas.inputHandler.isPressed(10) || this.canvas.inputHandler.isPressed(17) || this.canvas.inputHandler.isPressed(12) || this.canvas.inputHandler.isPressed(5)) {
			this.visible = false;
			this.title = "";
			this.text = "";
		}

	}

	/**
	 * Outlines a box whose corners are clipped, each corner being a single pixel inset by one. A
	 * bg of -1 skips the fill; otherwise the fill covers the interior from x+1 up to x+w.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int bg) {
		if (bg != -1) {
			g.setColor(bg);
			g.fillRect(x + 1, y + 1, w - 1, h - 1);
		}

		g.setColor(8519680);
		g.drawLine(x + 2, y, x + w - 2, y);
		g.drawLine(x + 2, y + h, x + w - 2, y + h);
		g.drawLine(x, y + 2, x, y + h - 2);
		g.drawLine(x + w, y + 2, x + w, y + h - 2);
		g.drawLine(x + 1, y + 1, x + 1, y + 1);
		g.drawLine(x + 1, y + h - 1, x + 1, y + h - 1);
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + 1);
		g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + h - 1);
	}
}
