/*
 * Loads an image resource into a Sprite cut into frames of the given size and keeps an x and y
 * offset with it; a failed image load is thrown as IOException.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteEntry {

    public Sprite sprite;
    public int offsetX;
    public int offsetY;

    public SpriteEntry(String name, int width, int height, int offsetX, int offsetY)
            throws IOException {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        sprite = new Sprite(Image.createImage( name), width, height);
    }
}
