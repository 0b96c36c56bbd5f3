/*
 * Keeps two bitmap fonts under reference counts. loadFont reads a font's images on its first
 * request and only counts later requests, releaseFont frees the font when its count reaches zero,
 * and drawing goes to the loaded BitmapFont. Each loadFont for an id should be matched by one
 * releaseFont, and drawing with an id that has no outstanding load does nothing. Measuring is
 * static and works without any loaded font.
 */
package unnamed;

import app.MainCanvas;

import javax.microedition.lcdui.Graphics;

public final class FontManager {
    public MainCanvas canvas;
    public BitmapFont[] fonts;
    public int[] fontRefCounts;

    public FontManager(MainCanvas canvas) {
        this.canvas = canvas;
        fonts = new BitmapFont[2];

        for (int i = 0; i < 2; i++) {
            fonts[i] = null;
        }

        fontRefCounts = new int[2];

        for (int i = 0; i < 2; i++) {
            fontRefCounts[i] = 0;
        }
    }

    public final void loadFont(int id) {
        // Ids other than 0 and 1 are ignored here, as they are in releaseFont and drawTextStyled.
        if (id < 0 || id >= 2) return;

        // Already loaded: a later caller only raises the count, so the images are read once.
        if (fontRefCounts[id] > 0) {
            fontRefCounts[id]++;
            return;
        }

        if (fonts[id] == null) {
            fonts[id] = new BitmapFont();
        }

        try {
            switch (id) {
                case 0:
                    fonts[id].loadFonts(null,
                            "fonts/font_big_normal.png",
                            "fonts/font_big_selected.png",
                            8, 12);
                    break;
                case 1:
                    fonts[id].loadFonts("fonts/font_small_color.png",
                            "fonts/font_small_normal.png",
                            "fonts/font_small_selected.png",
                            6, 8);
                    break;
            }
        } catch (Throwable t) {
            // A load failure is reported rather than thrown, and the count below is still raised,
            // so the caller must still release.
            canvas.midlet.mErrorReporter.report("FontManager.LoadFont()", t.toString());
        }

        fontRefCounts[id]++;
    }

    public final void releaseFont(int id) {
        if (id < 0 || id >= 2) return;

        fontRefCounts[id]--;

        // Dropping the object means the next loadFont builds and reads a fresh BitmapFont.
        if (fontRefCounts[id] <= 0 && fonts[id] != null) {
            fonts[id].release();
            fonts[id] = null;
        }
    }

    public final void drawText(int id, Graphics g, String text, int x, int y) {
        // Plain draw: -1 for each limit, single-line, no lines skipped.
        drawTextStyled(id, g, text, x, y, -1, -1, -1, false, 0);
    }

    public final void drawTextStyled(int id, Graphics g, String text,
                                     int x, int y,
                                     int maxLetters, int maxLines, int lineWidth,
                                     boolean multiline, int skipLines) {
        if (id < 0 || id >= 2 || fontRefCounts[id] <= 0) return;
        if (fonts[id] == null) return;

        fonts[id].drawString(g, text, x, y, maxLetters, maxLines, lineWidth, multiline, skipLines);
    }

    // x and y are not used for measuring
    public static int measureText(String text, int x, int y, int maxLetters, int maxLines, int lineWidth, boolean multiline) {
        return BitmapFont.countLines(text, maxLetters, maxLines, lineWidth, multiline);
    }

    public static int measureTextLength(String text) {
        return BitmapFont.countVisibleChars(text);
    }
}
