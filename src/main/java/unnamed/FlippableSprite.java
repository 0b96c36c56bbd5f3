/*
 * A Sprite cut from one image into frames of equal width, drawn at a fixed offset inside a
 * 40-pixel cell and mirrored on request.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class FlippableSprite extends Sprite {
   public int frameWidth;
   public int offsetX;
   public int offsetY;
   public int frameCount;
   public int frameTime;

   /**
    * frameTime and frameCount are only stored here; frameWidth is kept so that draw can mirror the
    * x offset.
    */
   public FlippableSprite(String path, int frameWidth, int spriteHeight, int offsetX, int offsetY, int frameTime, int frameCount) throws IOException {
      super(Image.createImage(path), frameWidth, spriteHeight);
      this.frameWidth = frameWidth;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.frameTime = frameTime;
      this.frameCount = frameCount;
   }

   /**
    * The transform and position are set before every paint, so one instance can be drawn at
    * several places in a frame.
    */
   public final void draw(Graphics graphics, int x, int y, boolean flipped) {
      if (flipped) {
         // The x offset is mirrored too: with offsetX 5 and frame width 20, x moves by 15 instead
         // of 5.
         this.setTransform(Sprite.TRANS_MIRROR);
         this.setPosition(x + (40 - this.offsetX - this.frameWidth), y + this.offsetY);
      } else {
         this.setTransform(Sprite.TRANS_NONE);
         this.setPosition(x + this.offsetX, y + this.offsetY);
      }

      this.paint(graphics);
   }
}
