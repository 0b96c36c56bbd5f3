/*
 * Shows a form for creating a game: a list of maps, the game name, password, type and speed
 * fields, and Cancel and Ok buttons. enter fills the map list and sets state 1. The next paint
 * loads the button image and font 1, moves to state 2, and on that same frame goes on to draw the
 * form and read keys. Cancel hands control back to the canvas, and Ok asks canvas.serverWorker to
 * create a room on the chosen map. exit drops the list and the font, so enter must run again
 * before the next paint.
 */
package unnamed;

import app.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceSelectScreen {
  public MainCanvas canvas;
  public Image buttonImage;
  public FontManager fontRenderer;
  /**
   * 1 means the image and font still have to be loaded; 2 means the form is drawn and keys are
   * read.
   */
  public int state = 1;
  /**
   * Chooses which field is highlighted: 0 the map list, 1 the name, 3 the type and 4 the speed;
   * the password box has no highlight.
   */
  public int focusIndex = 0;
  /**
   * Row highlighted with the selected font. It moves with the keys while the map list has focus
   * (focusIndex 0); -1 means the list is empty.
   */
  public int selectedIndex = -1;
  /**
   * Map confirmed with key 12 and filled in blue; -1 hides the Ok button and keeps Ok from doing
   * anything.
   */
  public int chosenIndex = -1;
  public String[] gameTypes = new String[] { "Free for all" };
  public Vector mapNames;

  public RaceSelectScreen(MainCanvas canvas) {
    this.canvas = canvas;
  }

  /**
   * The image and font 1 are not loaded here; setting state 1 makes the next paint load
   * them.
   */
  public final void enter() {
    this.fontRenderer = this.canvas.fontRenderer;
    this.mapNames = new Vector();
    loadMaps();
    this.canvas.loadingScreen.reset();
    this.canvas.resetFrameTimer();
    this.state = 1;
  }

  /**
   * Expects enter to have run first, because it empties mapNames and sets it to null.
   */
  public final void exit() {
    this.canvas.resetFrameTimer();
    this.buttonImage = null;
    this.fontRenderer.releaseFont(1);
    this.mapNames.removeAllElements();
    this.mapNames = null;
    this.state = 1;
  }

  public final void paint(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());

    switch (this.state) {
      // This case has no break, so the setup frame also paints and reads input through case 2.
      case 1: {
        try {
          this.buttonImage = Image.createImage("/menu/gui_button.png");

          this.fontRenderer.loadFont(1);

          setState(2);
        } catch (Throwable e) {
          this.canvas.midlet.mErrorReporter.report("MenuGameCreate.paint()", e.toString());
        }
      }

      case 2: {
        paintMenu(graphics);
        handleInput();
      }
    }

  }

  private void paintMenu(Graphics graphics) {
    paintMapList(graphics);
    paintGameName(graphics);
    paintGamePassword(graphics);
    paintGameType(graphics);
    paintGameSpeed(graphics);

    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
    graphics.drawImage(this.buttonImage, 2, 185, 20);
    this.fontRenderer.drawText(1, graphics, "&nCancel", 20, 189);
    if (hasSelectedMap()) {
      graphics.drawImage(this.buttonImage, 103, 185, 20);
      this.fontRenderer.drawText(1, graphics, "&nOk", 133, 189);
    }
  }

  private void paintMapList(Graphics graphics) {
    String title = "Available Maps";

    // The title is centred on the 176-pixel width at 6 pixels a character; 14 characters take 84
    // pixels, so it starts at x 46, and the side lines run from 0 to 44 and from 132 to 176.
    this.fontRenderer.drawText(1, graphics, "&s" + title, (176 - title.length() * 6) / 2, 2);

    graphics.setColor(16777215);
    graphics.drawLine(0, 6, (176 - title.length() * 6) / 2 - 2, 6);
    graphics.drawLine((176 + title.length() * 6) / 2 + 2, 6, 176, 6);

    // The border is white while the list has focus and a dimmer colour otherwise.
    graphics.setColor(this.focusIndex == 0 ? 16777215 : 12303291);
    graphics.drawRect(1, 14, 174, 101);

    // Only ten rows fit, at y 15 + i*10, inside the outline.
    int count = MathUtil.min(this.mapNames.size(), 10);

    for (int i = 0; i < count; i++) {
      graphics.setColor(8891);

      if (i == this.chosenIndex) {
        graphics.fillRect(2, 15 + i * 10, 172, 10);
      }
      String font = i == this.selectedIndex && this.focusIndex == 0 ? "&s" : "&n";
      this.fontRenderer.drawText(1, graphics, font + this.mapNames.elementAt(i), 3, 15 + i * 10 + 1);
    }
  }

  private void paintGameName(Graphics graphics) {
    this.fontRenderer.drawText(1, graphics, "&nGame Name", 5, 126);
    MessagePopup.drawBox(graphics, 5, 135, 80, 10, -1);
    String font = this.focusIndex == 1 ? "&s" : "&n";
    this.fontRenderer.drawText(1, graphics, font + "Let's rock!", 7, 137);
  }

  private void paintGamePassword(Graphics graphics) {
    this.fontRenderer.drawText(1, graphics, "&nGame password", 91, 126);
    MessagePopup.drawBox(graphics, 91, 135, 80, 10, -1);
  }

  private void paintGameType(Graphics graphics) {
    this.fontRenderer.drawText(1, graphics, "&nGame Type", 5, 151);
    MessagePopup.drawBox(graphics, 5, 160, 80, 10, -1);
    String font = this.focusIndex == 3 ? "&s" : "&n";
    this.fontRenderer.drawText(1, graphics, font + this.gameTypes[0], 7, 162);
  }

  private void paintGameSpeed(Graphics graphics) {
    this.fontRenderer.drawText(1, graphics, "&nGame Speed", 91, 151);
    MessagePopup.drawBox(graphics, 91, 160, 80, 10, -1);
    String font = this.focusIndex == 4 ? "&s" : "&n";
    this.fontRenderer.drawText(1, graphics, font + "Normal", 93, 162);
  }

  /**
   * With the single built-in map, both indexes start at 0, so Ok is available at once.
   */
  private void loadMaps() {
    this.mapNames.removeAllElements();
    this.mapNames.addElement("The Lost Temple");

    if (this.mapNames.size() > 0)
      this.selectedIndex = 0;
    else {
      this.selectedIndex = -1;
    }
    this.chosenIndex = this.selectedIndex;
  }

  private boolean hasSelectedMap() {
    return this.chosenIndex != -1;
  }

  /**
   * The room gets the name shown in the name field and an empty password.
   */
  private void startGame() {
    this.canvas.serverWorker.createRoom((String) this.mapNames.elementAt(this.chosenIndex), new RoomSettings("Let's rock!", "", 1, 2));
  }

  private void handleInput() {
    if (this.canvas.inputHandler.isPressed(10) || this.canvas.inputHandler.isPressed(17)) {
      this.canvas.returnFromRaceSelect();
      return;
    }

    // Ok creates the room; the lobby opens from the worker and this screen stays alive behind it,
    // so the lobby's Cancel can return here.
    if (this.canvas.inputHandler.isPressed(11) || this.canvas.inputHandler.isPressed(18)) {
      if (hasSelectedMap()) {
        startGame();
      }
      return;
    }

    // Only the map list reacts to keys; the other focus values fall through with no action.
    switch (this.focusIndex) {
      case 0: {
        if (this.canvas.inputHandler.isPressed(12)) {
          if (this.selectedIndex != -1)
            this.chosenIndex = this.selectedIndex;
        } else if (this.canvas.inputHandler.isPressed(16) || this.canvas.inputHandler.consumeRepeat(16)) {
          // Moving down stops at the last row, so with one map the key does nothing.
          if (this.selectedIndex == this.mapNames.size() - 1)
            return;
          if (this.selectedIndex != -1)
            this.selectedIndex += 1;
        }
      }
    }
  }

  /**
   * The canvas frame timer is reset on every state change.
   */
  private void setState(int state) {
    this.canvas.resetFrameTimer();
    this.state = state;
  }
}
