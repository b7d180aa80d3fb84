/*
 * Starts the game jar inside MicroEmulator with a display that never repaints and memory record
 * stores, waits until the MIDlet shows a Canvas, then drives that Canvas by reflection. frames
 * calls the Canvas's own paint on a private 128 x 160 image, key calls keyPressed or keyReleased,
 * and fields and static methods of the game class and of GameObject are read and written by name.
 * The game advances only when a test steps frames, directly or through press, hold, until, toMenu,
 * toPlay or play. The static records field passes the record store manager from one Phone to the
 * next, which is how tests restart with their saves kept.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * BIA started from target/bia.jar in MicroEmulator (its class loader, memory record stores), with
 * the frames stepped by the test: each frame is one GameScreen.paint on a 128 x 160 image.
 */
final class Phone {

	/**
	 * Soft and direction keys are negative codes; tests pass digits and '#' as their char values.
	 */
	static final int		LEFT_SOFT	= -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/**
	 * Static, so it outlives each Phone; every constructor overwrites it with the manager it ended
	 * up using.
	 */
	private static RecordStoreManager	records;

	final MIDlet			midlet;
	final Canvas			screen;
	final Class<?>			game;
	/**
	 * GameObject is loaded through the game class's own loader, so its statics are the ones the
	 * running game uses.
	 */
	final Class<?>			object;
	final Image				image;
	private final Method	paint;

	/*
	 * A new phone; with keepRecords the record stores of the last one stay (a restart)
	 */
	Phone(final boolean keepRecords) throws Exception {
		// repaintRequest is empty, so only frames paints; resources are read through the current
		// MIDlet's class, and platformRequest always refuses.
		final EmulatorContext context = new EmulatorContext() {
			final DisplayComponent	display		= new NoUiDisplayComponent() {
													public void repaintRequest(int x, int y, int w, int h) {
													}
												};
			final InputMethod		input		= new J2SEInputMethod();
			final DeviceDisplay		deviceDisplay	= new J2SEDeviceDisplay(this);
			final FontManager		fonts		= new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public java.io.InputStream getResourceAsStream(final String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(final String url) {
				return false;
			}
		};
		final Common emulator = new Common(context);
		// With memory record stores nothing is kept on disk; a restart sees old saves only through
		// the records field.
		final List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "target/bia.jar"));
		emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
				false), J2SEDevice.class);
		// Without keepRecords, or on the first phone, the fresh memory manager is kept and earlier
		// saves are gone.
		if (keepRecords && (records != null)) {
			emulator.setRecordStoreManager(records);
		}
		records = emulator.getRecordStoreManager();
		image = Image.createImage(128, 160);
		emulator.initMIDlet(true);

		MIDlet m = null;
		Object current = null;
		// Polls every 10 ms, at most 500 times, until the current displayable is a Canvas; if none
		// appears, screen stays null and getClass throws.
		for (int i = 0; (i < 500) && !(current instanceof Canvas); i++) {
			Thread.sleep(10);
			m = MIDletBridge.getCurrentMIDlet();
			current = (m == null) ? null : Display.getDisplay(m).getCurrent();
		}
		midlet = m;
		screen = (Canvas) current;
		game = screen.getClass();
		object = game.getClassLoader().loadClass("GameObject");
		// getDeclaredMethod finds paint only when the Canvas class declares it itself.
		paint = game.getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
	}

	/*
	 * FRAMES AND KEYS
	 */
	void frames(final int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// Each frame draws on the same image, so pixels not redrawn keep their old colour.
			paint.invoke(screen, image.getGraphics());
		}
	}

	/**
	 * The method is looked up by name on each call, and it must be declared on the game class
	 * itself.
	 */
	void key(final String event, final int code) throws Exception {
		final Method m = game.getDeclaredMethod(event, int.class);
		m.setAccessible(true);
		m.invoke(screen, code);
	}

	void event(final String name) throws Exception {
		final Method m = game.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(screen);
	}

	/*
	 * Press, one frame, release, and one frame more
	 */
	void press(final int code) throws Exception {
		key("keyPressed", code);
		frames(1);
		// Releasing and stepping one more frame lets the game see a full press and release before
		// the next key.
		key("keyReleased", code);
		frames(1);
	}

	void hold(final int code, final int count) throws Exception {
		key("keyPressed", code);
		frames(count);
		// No frame follows the release; the next frame stepped sees it.
		key("keyReleased", code);
	}

	/*
	 * Frames until gameState is the given one; fails past the limit
	 */
	void until(final int state, final int limit) throws Exception {
		// The state is checked before each frame, so a state already reached returns with no frame
		// stepped; at most limit frames run.
		for (int i = 0; i < limit; i++) {
			if (state() == state) {
				return;
			}
			frames(1);
		}
		throw new AssertionError("state " + state + " not reached, still " + state());
	}

	/*
	 * Through the intro and the sound question (sound off) to the main menu
	 */
	Phone toMenu() throws Exception {
		until(1, 400);
		// RIGHT_SOFT answers the sound question with sound off.
		press(RIGHT_SOFT);
		return this;
	}

	/*
	 * New game with the default name; level 0 is playing
	 */
	Phone toPlay() throws Exception {
		toMenu();
		// FIRE on new game goes to name entry, where LEFT_SOFT accepts the default name.
		press(FIRE);
		press(LEFT_SOFT);
		return play();
	}

	/*
	 * From a level intro through the loading into play, the opening transition done
	 */
	Phone play() throws Exception {
		// LEFT_SOFT leaves the level intro, and 30 frames after state 4 let the opening transition
		// end.
		press(LEFT_SOFT);
		until(4, 100);
		frames(30);
		return this;
	}

	/*
	 * FIELDS
	 */
	int state() throws Exception {
		return ((Integer) get("gameState")).intValue();
	}

	Object get(final String name) throws Exception {
		// Only statics declared on the game class itself can be read here, since the receiver is
		// null.
		return field(game, name).get(null);
	}

	void set(final String name, final Object value) throws Exception {
		field(game, name).set(null, value);
	}

	Object objectStatic(final String name) throws Exception {
		return field(object, name).get(null);
	}

	void setObjectStatic(final String name, final Object value) throws Exception {
		field(object, name).set(null, value);
	}

	static Object of(final Object o, final String name) throws Exception {
		// Looks the field up on the runtime class of o, so a field declared on a superclass is not
		// found.
		return field(o.getClass(), name).get(o);
	}

	static int intOf(final Object o, final String name) throws Exception {
		return ((Integer) of(o, name)).intValue();
	}

	static void setOf(final Object o, final String name, final Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	Object call(final String name, final Class<?>[] types, final Object[] args) throws Exception {
		final Method m = game.getDeclaredMethod(name, types);
		m.setAccessible(true);
		// The null receiver means only static methods can be called.
		return m.invoke(null, args);
	}

	String string(final int id) throws Exception {
		return (String) call("getString", new Class<?>[] { int.class }, new Object[] { Integer.valueOf(id) });
	}

	int pixel(final int x, final int y) {
		final int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha, so 0 means black; x and y must lie inside the 128 x 160 image.
		return rgb[0] & 0xFFFFFF;
	}

	/*
	 * True when the colour is somewhere in the rectangle
	 */
	boolean has(final int colour, final int x, final int y, final int w, final int h) {
		// Walks the rectangle row by row, column i % w and row i / w; with w 20, i 25 checks (x +
		// 5, y + 1). Only an exact colour match counts.
		for (int i = 0; i < w * h; i++) {
			if (pixel(x + i % w, y + i / w) == colour) {
				return true;
			}
		}
		return false;
	}

	private static Field field(final Class<?> c, final String name) throws Exception {
		final Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
