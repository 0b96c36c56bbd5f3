/*
 * Draws a bottom panel from three bitmap fonts, a race image and three text lines that other code
 * sets. Nothing shows until loadFonts and loadRaceImage have both succeeded, because draw checks
 * all four resources first. Load failures are passed to the MIDlet's error reporter under a label
 * instead of being thrown.
 */
package unnamed;

import app.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Storage {
   public GameMIDlet midlet;
   public BitmapFont titleFont;
   public BitmapFont bodyFont;
   public BitmapFont smallFont;
   public Image raceImage;
   public String line1;
   public String line2;
   public String line3;

   public Storage(GameMIDlet midlet) {
      this.midlet = midlet;
      this.titleFont = null;
      this.bodyFont = null;
      this.smallFont = null;
      this.raceImage = null;
   }

   /**
    * Fonts are loaded in order, so if one throws, the fonts after it keep their earlier value,
    * which is null on a first call.
    */
   public final void loadFonts() {
      try {
         this.titleFont = new BitmapFont();
         this.titleFont.lettersEnabled = false;
         this.titleFont.load("fonts/font_panel_1.png", 6, 8);
         this.bodyFont = new BitmapFont();
         this.bodyFont.lettersEnabled = false;
         this.bodyFont.load("fonts/font_panel_2.png", 6, 8);
         this.smallFont = new BitmapFont();
         this.smallFont.lettersEnabled = false;
         this.smallFont.load("fonts/font_panel_3.png", 6, 8);
      } catch (Throwable e) {
         this.midlet.mErrorReporter.report("Panel.InitFonts()", e.toString());
      }

   }

   /**
    * Only races 1, 2 and 3 have a panel image; any other race leaves raceImage null and draw shows
    * nothing.
    */
   public final void loadRaceImage(int race) {
      // Clearing first means an unknown race or a failed load never keeps the previous race's
      // image.
      this.raceImage = null;

      try {
         switch (race) {
            case 1:
               this.raceImage = Image.createImage("/menu/panel_terran.png");
               break;
            case 2:
               this.raceImage = Image.createImage("/menu/panel_zerg.png");
               break;
            case 3:
               this.raceImage = Image.createImage("/menu/panel_protoss.png");
         }
      } catch (Throwable e) {
         this.midlet.mErrorReporter.report("Panel.InitRace()", e.toString());
      }

   }

   public final void draw(Graphics g) {
      if (this.titleFont != null && this.bodyFont != null && this.smallFont != null && this.raceImage != null) {
         // Panel text lines start 8 px below its top and are 12 px apart.
         g.drawImage(this.raceImage, 0, 160, Graphics.TOP | Graphics.LEFT);
         // Each line has its own font (title, body, small) and is skipped when null.
         if (this.line1 != null && this.line1 != "") {
            this.titleFont.drawText(g, this.line1, 5, 168);
         }

         if (this.line2 != null && this.line2 != "") {
            this.bodyFont.drawText(g, this.line2, 5, 180);
         }

         if (this.line3 != null && this.line3 != "") {
            this.smallFont.drawText(g, this.line3, 5, 192);
         }

      }
   }
}
