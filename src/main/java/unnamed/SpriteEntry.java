package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteEntry {

    public Sprite sprite;
    public int frame;
    public int priority;

    public SpriteEntry(String name, int width, int height, int f, int o)
            throws IOException {
        frame = f;
        priority = o;
        sprite = new Sprite(Image.createImage( name), width, height);
    }
}
