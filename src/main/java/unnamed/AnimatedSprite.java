/*
 * Wraps a strip-image Sprite with a draw offset, frame time and frame count. drawAt places it
 * relative to a cell origin and paints it, mirrored when asked.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite extends Sprite {

    public int frameWidth;
    public int offsetX;
    public int offsetY;
    public int frameTime;
    public int frameCount;

    public AnimatedSprite(String pngFile, int frameW, int frameH,
                              int offX, int offY, int frameMs, int frames)
            throws IOException {
        super(Image.createImage(pngFile), frameW, frameH);
        frameWidth = frameW;
        offsetX = offX;
        offsetY = offY;
        frameTime = frameMs;
        frameCount = frames;
    }

    public final void drawAt(Graphics g, int x, int y, boolean flipH) {
        if (flipH) {
            setTransform(TRANS_MIRROR);
            // Mirroring reflects the offset across a 40 px span, so offsetX 5 with frameWidth 20
            // lands at x + 15.
            setPosition(x + (40 - offsetX - frameWidth), y + offsetY);
        } else {
            setTransform(TRANS_NONE);
            setPosition(x + offsetX, y + offsetY);
        }
        paint(g);
    }
}
