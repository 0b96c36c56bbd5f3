/*
 * Tracks 21 phone keys, each in a fixed slot, between key events and frame updates. keyPressed and
 * keyReleased map a key code or game action to a slot and record it. tick ages the just-pressed
 * and just-released states and adds elapsed time to every slot. snapshot copies the states into
 * prevKeyState, which is what isPressed reads. init must run before any other method, since it
 * creates every array.
 */
package unnamed;

import app.MainCanvas;

public final class KeyState {
    public MainCanvas canvas;
	/**
	 * Per-slot state: 0 idle, 1 pressed since the last tick, 2 released since the last tick, 3
	 * held.
	 */
	public int keyState[];
	/**
	 * Holds the states copied at the last snapshot, overwritten only by the first press or release
	 * after it.
	 */
	public int prevKeyState[];
	public long holdTime[];
	/**
	 * Stays true until the first event after a snapshot, so only that event reaches prevKeyState.
	 */
	public boolean changed[];

    public KeyState(MainCanvas pcanvas) {
		canvas = pcanvas;
    }

	/** METHODS **/
	public final void init() {
		keyState = new int[21];
		prevKeyState = new int[21];
		holdTime = new long[21];
		changed = new boolean[21];
	}
	
	//state tracking
	
	public final boolean isPressed(int kc) {
		//pressed since the last snapshot
		if(prevKeyState[kc] == 1) { return true; }
		return false;
	}
		
	/**
	 * Moving 1 to 3 reports a press at one snapshot only: press slot 5, tick, then snapshot leaves
	 * prevKeyState[5] at 3, so isPressed is false. A snapshot before the tick would report the
	 * press twice.
	 */
	public final void tick(long deltaLong) {
		for(int i = 0; i < 21; i++) {
			if(keyState[i] == 2) {
				keyState[i] = 0;
			} else if(keyState[i] == 1) {
				keyState[i] = 3;
			}
			//update hold time
			holdTime[i] += deltaLong;
		}
	}
	
	public final void snapshot() {
		for(int i = 0; i < 21; i++) {
			changed[i] = true;
			prevKeyState[i] = keyState[i];
		}
	}
	
	/**
	 * Auto-repeat for a key that is down. Once holdTime passes 300 this returns true and takes off
	 * 100, so with steady ticks it fires just after 300 and then every further 100.
	 */
	public final boolean consumeRepeat(int kc) {
		if( (keyState[kc] == 1 || keyState[kc] == 3) && holdTime[kc] > 300) {
			holdTime[kc] -= 100;
			return true;
		}
		return false;
	}

	public final void keyPressed(int keyCode) {
		switch(keyCode) {
			case 48: //0
				setPressed(0);
				return;
			case 49: //1
				setPressed(1);
				return;
			case 50: //2
				setPressed(2);
				return;
			case 51: //3
				setPressed(3);
				return;
			case 52: //4
				setPressed(4);
				return;
			case 53: //5
				setPressed(5);
				return;
			case 54: //6
				setPressed(6);
				return;
			case 55: //7
				setPressed(7);
				return;
			case 56: //8
				setPressed(8);
				return;
			case 57: //9
				setPressed(9);
				return;
			case 42: //*
				setPressed(10);
				return;
			case 35: //#
				setPressed(11);
				return;
			//soft func keys
			case -21: //soft1
				setPressed(17);
				return;
			case -22: //soft2
				setPressed(18);
				return;
			case -23: //soft3
				setPressed(19);
				return;
			case -10:
				setPressed(20);
				return;
			default:
				// Other keys go by MIDP game action: 1 up, 2 left, 5 right, 6 down, 8 fire. Codes
				// with none of these are ignored.
				switch(canvas.getGameAction(keyCode)) { //game keys and other middle function keys
					case 1: //up
 						setPressed(15);
 						return;
					case 2: //left
						setPressed(13);
						return;
					case 5: //right
						setPressed(14);
						return;
					case 6: //down
						setPressed(16);
						return;
					case 8: //fire
						setPressed(12);
						return;
				}
		}
	}

    public final void keyReleased(int keyCode) {
		switch(keyCode) {
			case 48: //0
				setReleased(0);
				return;
			case 49: //1
				setReleased(1);
				return;
			case 50: //2
				setReleased(2);
				return;
			case 51: //3
				setReleased(3);
				return;
			case 52: //4
				setReleased(4);
				return;
			case 53: //5
				setReleased(5);
				return;
			case 54: //6
				setReleased(6);
				return;
			case 55: //7
				setReleased(7);
				return;
			case 56: //8
				setReleased(8);
				return;
			case 57: //9
				setReleased(9);
				return;
			case 42: //*
				setReleased(10);
				return;
			case 35: //#
				setReleased(11);
				return;
			//soft func keys
			case -21: //soft1
				setReleased(17);
				return;
			case -22: //soft2
				setReleased(18);
				return;
			case -23: //soft3
				setReleased(19);
				return;
			case -10:
				setReleased(20);
				return;
			default:
				switch(canvas.getGameAction(keyCode)) { //game keys and other middle function keys
					case 1:
						setReleased(15);
						return;
					case 2:
						setReleased(13);
						return;
					case 5:
						setReleased(14);
						return;
					case 6:
						setReleased(16);
						return;
					case 8:
						setReleased(12);
						return;
				}
		}
	}

	private void setPressed(int bt) {
		// A press and a release before the next snapshot leave prevKeyState at 1, so a quick tap
		// is still seen.
		if(changed[bt]) {
			prevKeyState[bt] = 1;
			changed[bt] = false;
		}
		keyState[bt] = 1;
		holdTime[bt] = 0;
	}

	private void setReleased(int bt) {
		if(changed[bt]) {
			prevKeyState[bt] = 2;
			changed[bt] = false;
		}
		keyState[bt] = 2;
		holdTime[bt] = 0;
    }
}
