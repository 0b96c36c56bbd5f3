package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// sprite with a drawing offset
public final class AnchoredSprite {
    // sprite
    public Sprite sprite;
    // drawing offset
    public int offsetX,offsetY;
    // constructor
    public AnchoredSprite(String spriteURL,int width,int height,int tlX,int tlY) throws IOException {
        // set initial drawing coordinates
        this.offsetX=tlX;
        this.offsetY=tlY;
        // Sprite needs the image size to be an integer multiple of width and height, or it throws
        // IllegalArgumentException. A missing resource throws IOException.
        this.sprite=new Sprite(Image.createImage(spriteURL),width,height);
    }
}
