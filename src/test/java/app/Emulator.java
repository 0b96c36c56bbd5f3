package app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: sets MicroEmulator up once per JVM, headless, with its record stores in memory,
 * starts the game's MIDlet as the emulator does and sends keys as the device sends them.
 */
public final class Emulator {
	public static final int KEY_STAR = 42, KEY_POUND = 35;
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	private static Common common;

	public static GameMIDlet midlet;

	private Emulator() {
	}

	private static synchronized void setUp() {
		if (common != null)
			return;
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) { return false; }
		};
		common = new Common(context);
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		params.add("--quiet");
		DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
		common.initParams(params, device, J2SEDevice.class);
		if (DeviceFactory.getDevice() == null)
			throw new IllegalStateException("no emulated device");
	}

	/** Starts the game as the emulator starts a MIDlet; clearStores empties the record stores first. */
	public static GameMIDlet start(boolean clearStores) throws Exception {
		setUp();
		stop();
		if (clearStores)
			((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = new GameMIDlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		sync();
		return midlet;
	}

	/**
	 * Starts a second copy of the game whose classes can't find the given resource, as on a phone
	 * whose jar lacks it; returns that MIDlet (its classes are not the test's, so reach it through
	 * the MIDlet and Display API).
	 */
	public static MIDlet startWithout(final String resource) throws Exception {
		setUp();
		stop();
		ClassLoader hiding = new ClassLoader(Emulator.class.getClassLoader()) {
			public URL getResource(String name) {
				return name.equals(resource) ? null : super.getResource(name);
			}
			protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("app.") && !name.startsWith("unnamed."))
					return super.loadClass(name, resolve);
				Class c = findLoadedClass(name);
				if (c != null)
					return c;
				try {
					InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;)
						out.write(buffer, 0, n);
					return defineClass(name, out.toByteArray(), 0, out.size());
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		MIDlet other = (MIDlet) hiding.loadClass("app.GameMIDlet").newInstance();
		MIDletBridge.setCurrentMIDlet(other);
		MIDletBridge.getMIDletAccess(other).startApp();
		return other;
	}

	/** Fires the command with the given label on what the MIDlet's display shows, as a soft key does. */
	public static void command(MIDlet m, String label) throws Exception {
		Displayable current = Display.getDisplay(m).getCurrent();
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(current);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess(m).getDisplayAccess().commandAction(c, current);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** Ends the running game, if any, as its own Exit does: the canvas stops and the MIDlet ends itself. */
	public static void stop() throws Exception {
		if (midlet == null)
			return;
		if (midlet.mCanvas != null && midlet.mCanvas.gameThread != null) {
			midlet.mCanvas.stop();
			midlet.mCanvas.gameThread.join(2000);
		}
		if (MIDletBridge.getMIDletContext(midlet) != null)
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		midlet = null;
	}

	public static MainCanvas canvas() {
		return midlet.mCanvas;
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Waits until the display has handled the events sent before. */
	public static void sync() throws InterruptedException {
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				synchronized (done) {
					ran[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 5000;
			while (!ran[0] && System.currentTimeMillis() < end)
				done.wait(100);
		}
	}

	/** Lets the game's 30 ms loop run the given number of frames. */
	public static void frames(int count) throws InterruptedException {
		sync();
		Thread.sleep(35L * count);
		sync();
	}

	/** Presses and releases a key (a key code as the device sends it), letting the game read it. */
	public static void key(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		frames(3);
		display().keyReleased(keyCode);
		frames(2);
	}

	/** Presses a digit key 0-9. */
	public static void digit(int d) throws InterruptedException {
		key('0' + d);
	}

	/** Waits up to the given time for a condition; returns whether it holds. */
	public static boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return condition.getAsBoolean();
	}

	/** Waits up to the given time for the canvas to show a screen state. */
	public static boolean waitState(final int state, long millis) throws InterruptedException {
		return waitUntil(() -> canvas().screenState == state, millis);
	}

	/** Waits until the main menu has finished its intro (and the first-run welcome is shown). */
	public static void waitMenu() throws InterruptedException {
		waitUntil(() -> canvas().mainMenu.state == 2, 5000);
		frames(2);
	}

	/** Starts the game with empty record stores, waits for the main menu and closes the first-run welcome. */
	public static MainCanvas openMenu() throws Exception {
		start(true);
		waitMenu();
		key(FIRE);
		frames(2);
		return canvas();
	}

	/** The colour of one pixel of the device screen. */
	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		org.microemu.device.MutableImage image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
