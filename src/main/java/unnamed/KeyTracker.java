/*
 * Records key events into 21 per-key slots so that a game loop can read them once per snapshot.
 * onKeyPressed and onKeyReleased map a key code to a slot and write its live state. The first
 * event on a slot after snapshot is also latched into prevStates, and wasPressed and anyWasPressed
 * read prevStates. updateTimers ages the live states and adds to the hold timers, and consumeBoost
 * turns a long hold into repeats. initArrays must run before any other method, because every
 * method indexes the arrays it creates.
 */
package unnamed;

import app.MainCanvas;

import javax.microedition.lcdui.Canvas;

public final class KeyTracker {

    public MainCanvas canvas;

    // Key slot indices
    public static final int INDEX_NUM0 = 0;
    public static final int INDEX_NUM1 = 1;
    public static final int INDEX_NUM2 = 2;
    public static final int INDEX_NUM3 = 3;
    public static final int INDEX_NUM4 = 4;
    public static final int INDEX_NUM5 = 5;
    public static final int INDEX_NUM6 = 6;
    public static final int INDEX_NUM7 = 7;
    public static final int INDEX_NUM8 = 8;
    public static final int INDEX_NUM9 = 9;
    public static final int INDEX_ASTERISK = 10;
    public static final int INDEX_POUND = 11;
    public static final int INDEX_FIRE = 12;
    public static final int INDEX_DIRECTION_UP = 15;
    public static final int INDEX_DIRECTION_DOWN = 16;
    public static final int INDEX_DIRECTION_LEFT = 13;
    public static final int INDEX_DIRECTION_RIGHT = 14;
    public static final int INDEX_SOFTKEY_LEFT = 17;
    public static final int INDEX_SOFTKEY_RIGHT = 18;
    public static final int INDEX_SOFTKEY_CENTER = 19;
    public static final int INDEX_SOFTKEY_BACK = 20;

    /**
     * Live state values: 0 is idle, PRESSED comes from a press event, CLICKED is a key still down
     * after one updateTimers pass, and RELEASED comes from a release event and returns to 0 at the
     * next updateTimers.
     */
    public static final int PRESSED = 1;
    public static final int RELEASED = 2;

    public static final int CLICKED = 3;

    /**
     * Live state per slot, written by key events and aged by updateTimers; all four arrays use the
     * slot indices above.
     */
    public int[] states;
    /**
     * State as of the last snapshot, overwritten by the first key event on that slot after it.
     */
    public int[] prevStates;
    /**
     * Time added by updateTimers since the slot's last press or release, in the unit of elapsed.
     */
    public long[] holdTimes;
    /**
     * True until a slot gets its first key event after snapshot, so only that event reaches
     * prevStates.
     */
    public boolean[] dirty;

    public KeyTracker(MainCanvas canvas) {
        this.canvas = canvas;
    }

    // Was this key pressed since last snapshot()?
    public final boolean wasPressed(int key) {
        if (prevStates[key] == PRESSED) {
            return true;
        }
        return false;
    }

    // Was ANY key pressed since last snapshot()?
    public final boolean anyWasPressed() {
        for (int i = 0; i < states.length; i++) {
            if (prevStates[i] == PRESSED) {
                return true;
            }
        }
        return false;
    }

    // Advance states: PRESSED→CLICKED, RELEASED→0, advance all hold timers
    public final void updateTimers(long elapsed) {
        // A held key moves to CLICKED here, so a snapshot taken after this pass copies CLICKED and
        // wasPressed reports the press for one snapshot only; a snapshot taken before it copies
        // PRESSED again.
        for (int i = 0; i < states.length; i++) {
            if (states[i] == RELEASED) {
                states[i] = 0;
            } else if (states[i] == PRESSED) {
                states[i] = CLICKED;
            }
            holdTimes[i] += elapsed;
        }
    }

    // Freeze current states and re-arm the per-key dirty flags
    public final void snapshot() {
        for (int i = 0; i < states.length; i++) {
            dirty[i] = true;
            prevStates[i] = states[i];
        }
    }

    // If the key is held long enough, reduce its timer and return true (auto-repeat)
    public final boolean consumeBoost(int key) {
        // With elapsed 50 per updateTimers the hold first passes 300 at 350 and returns true,
        // dropping to 250; two more updates reach 350 again, so after the first repeat it fires
        // once per 100 of accumulated time.
        if ((states[key] == PRESSED || states[key] == CLICKED) && holdTimes[key] > 300L) {
            holdTimes[key] -= 100L;
            return true;
        }
        return false;
    }

    // --- Raw key events ---

    public final void onKeyPressed(int keyCode) {
        int index;
        // Digits, '*' and '#' match on their character codes and four fixed codes go straight to
        // the softkey slots; any other code goes through the canvas's game action, and a code with
        // no mapped action is ignored.
        switch (keyCode) {
            case '0': index = INDEX_NUM0; break;
            case '1': index = INDEX_NUM1; break;
            case '2': index = INDEX_NUM2; break;
            case '3': index = INDEX_NUM3; break;
            case '4': index = INDEX_NUM4; break;
            case '5': index = INDEX_NUM5; break;
            case '6': index = INDEX_NUM6; break;
            case '7': index = INDEX_NUM7; break;
            case '8': index = INDEX_NUM8; break;
            case '9': index = INDEX_NUM9; break;
            case '*': index = INDEX_ASTERISK; break;
            case '#': index = INDEX_POUND; break;
            case -21: index = INDEX_SOFTKEY_LEFT; break;
            case -22: index = INDEX_SOFTKEY_RIGHT; break;
            case -23: index = INDEX_SOFTKEY_CENTER; break;
            case -10: index = INDEX_SOFTKEY_BACK; break;
            default:
                int action = ((Canvas)this.canvas).getGameAction(keyCode);
                switch (action) {
                    case Canvas.FIRE: index = INDEX_FIRE; break;
                    case Canvas.UP: index = INDEX_DIRECTION_UP; break;
                    case Canvas.DOWN: index = INDEX_DIRECTION_DOWN; break;
                    case Canvas.LEFT: index = INDEX_DIRECTION_LEFT; break;
                    case Canvas.RIGHT: index = INDEX_DIRECTION_RIGHT; break;
                    default: return;
                }
                break;
        }
        setPressed(index);
    }

    /**
     * Uses the same mapping as onKeyPressed, so the release of a key lands in the slot its press
     * used.
     */
    public final void onKeyReleased(int keyCode) {
        int index;
        switch (keyCode) {
            case '0': index = INDEX_NUM0; break;
            case '1': index = INDEX_NUM1; break;
            case '2': index = INDEX_NUM2; break;
            case '3': index = INDEX_NUM3; break;
            case '4': index = INDEX_NUM4; break;
            case '5': index = INDEX_NUM5; break;
            case '6': index = INDEX_NUM6; break;
            case '7': index = INDEX_NUM7; break;
            case '8': index = INDEX_NUM8; break;
            case '9': index = INDEX_NUM9; break;
            case '*': index = INDEX_ASTERISK; break;
            case '#': index = INDEX_POUND; break;
            case -21: index = INDEX_SOFTKEY_LEFT; break;
            case -22: index = INDEX_SOFTKEY_RIGHT; break;
            case -23: index = INDEX_SOFTKEY_CENTER; break;
            case -10: index = INDEX_SOFTKEY_BACK; break;
            default:
                int action = ((Canvas)this.canvas).getGameAction(keyCode);
                switch (action) {
                    case Canvas.FIRE: index = INDEX_FIRE; break;
                    case Canvas.UP: index = INDEX_DIRECTION_UP; break;
                    case Canvas.DOWN: index = INDEX_DIRECTION_DOWN; break;
                    case Canvas.LEFT: index = INDEX_DIRECTION_LEFT; break;
                    case Canvas.RIGHT: index = INDEX_DIRECTION_RIGHT; break;
                    default: return;
                }
                break;
        }
        setReleased(index);
    }

    private void setPressed(int key) {
        // A press followed by a release within one snapshot period leaves prevStates at PRESSED,
        // so a quick tap is still reported.
        if (dirty[key]) {
            prevStates[key] = PRESSED;
            dirty[key] = false;
        }
        states[key] = PRESSED;
        // Restarting the timer means consumeBoost needs a new hold of over 300 after each press.
        holdTimes[key] = 0L;
    }

    private void setReleased(int key) {
        if (dirty[key]) {
            prevStates[key] = RELEASED;
            dirty[key] = false;
        }
        states[key] = RELEASED;
        holdTimes[key] = 0L;
    }

    /**
     * The size 21 covers the highest slot index, 20.
     */
    public final void initArrays() {
        states = new int[21];
        prevStates = new int[21];
        holdTimes = new long[21];
        dirty = new boolean[21];
    }
}
