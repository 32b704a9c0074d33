/*
 * Starts CatMID once, headless, in MicroEmulator with in-memory record stores, then drives the
 * real canvases by calling pointerPressed at coordinates worked out from the same layout rules the
 * widgets use. get and set reach private fields anywhere up the class chain, so the tests can read
 * and replace game state. save writes a record in the layout that GameFlow loads, and play and
 * load push it through the menu's Load item, so a test can begin from any board. The game runs on
 * its own thread, so every check polls with waitFor.
 */
package Rich;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;

/**
 * Runs Rich.CatMID in MicroEmulator, in-process and headless, and taps its canvases as a player
 * would.
 */
final class Emu {

	static {
		// This static block runs before the fields below, so W and H read sizes that the title
		// canvas has already set.
		launch();
	}

	static final int W = BaseCanvas.screenWidth, H = BaseCanvas.screenHeight;

	static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Menu indices of the commands, which follow the city entries in SplashScreen's item list.
	 */
	static final int SAVE = 4, LOAD = 5, ASSETS = 6, HELP = 7, QUIT = 8;

	/** A fresh start of the MIDlet: the title screen, with no city reached yet. */
	static synchronized TitleCanvas title() throws Exception {
		// Stops the previous canvas so its loop no longer runs beside the new one.
		if (CatMID.currentCanvas != null) {
			CatMID.currentCanvas.stop();
		}
		CatMID.currentCanvas = null;
		// Back to a first start, so only city 0 is enabled.
		GameFlow.maxTurn = 0;
		if (CatMID.instance == null) {
			launch();
		} else {
			CatMID.instance.startApp();
		}
		waitFor(() -> CatMID.getDisplay().getCurrent() instanceof TitleCanvas);
		return (TitleCanvas) CatMID.getDisplay().getCurrent();
	}

	private static void launch() {
		System.setProperty("java.awt.headless", "true");
		// Record stores are kept in memory, and the MIDlet is loaded through the system class
		// loader, the one the tests use, so both see the same static fields.
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Rich.CatMID" });
		waitFor(() -> CatMID.instance != null && CatMID.getDisplay().getCurrent() instanceof TitleCanvas);
	}

	/** Starts afresh and taps the title: the game canvas with its menu. */
	static SplashScreen menu() throws Exception {
		return tap(title());
	}

	static SplashScreen tap(TitleCanvas title) {
		title.pointerPressed(BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2);
		waitFor(() -> CatMID.currentCanvas != null && CatMID.getDisplay().getCurrent() == CatMID.currentCanvas);
		return CatMID.currentCanvas;
	}

	/** Taps a menu item: once to select it, and again if that did not confirm it. */
	static void choose(int item) {
		SplashScreen s = CatMID.currentCanvas;
		// Rows are the font height plus 6; the menu has nine rows plus 4 pixels and is centred.
		// With a 14-pixel font on a 208-pixel screen, h is 20, top is (208 - 184) >> 1 = 12, and
		// item 4's middle is 12 + 1 + 80 + 10 = 103.
		int h = FONT.getHeight() + 6;
		int top = (BaseCanvas.screenHeight - (h * 9 + 4)) >> 1;
		int y = top + 1 + item * h + h / 2;
		if (!menuOpen()) {
			// The bottom-left corner opens the menu.
			s.pointerPressed(2, BaseCanvas.screenHeight - 2);
		}
		s.pointerPressed(BaseCanvas.screenWidth / 2, y);
		// A first tap may only select the row, so a second tap on it confirms.
		if (menuOpen()) {
			s.pointerPressed(BaseCanvas.screenWidth / 2, y);
		}
	}

	static boolean menuOpen() {
		return ((ChoiceMenu) get(CatMID.currentCanvas, "menu")).isActive();
	}

	static GameFlow game() {
		return CatMID.currentCanvas.game;
	}

	static Player player(int i) {
		return ((Player[]) get(game(), "players"))[i];
	}

	static CityMap map() {
		return (CityMap) get(game(), "map");
	}

	static TypewriterBox box() {
		return (TypewriterBox) get(game(), "messageBox");
	}

	static String text() {
		String t = (String) get(box(), "text");
		return t == null ? "" : t;
	}

	static int ownerAt(int x, int y) {
		// The grid is indexed row first, as [y][x].
		return map().getKind(((int[][]) get(map(), "grid"))[y][x]);
	}

	static void tap(int x, int y) {
		CatMID.currentCanvas.pointerPressed(x, y);
	}

	/** Taps the middle of the screen until the running message has gone. */
	static void hurry() {
		// Taps are sent only while text is still running, because a tap on a finished message
		// would act on the game.
		waitFor(() -> {
			if (!box().isDone()) {
				tap(BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2);
			}
			return box().isDone();
		});
	}

	/** From now on every random number of the map is v. */
	static void fixRandom(final int v) {
		set(map(), "random", new Random() {
			// Only nextInt is overridden, so the other methods of Random still vary.
			public int nextInt() {
				return v;
			}
		});
	}

	/** Paints the game canvas into an image, with the loop paused so that no other paint runs. */
	static Image paint() throws InterruptedException {
		SplashScreen s = CatMID.currentCanvas;
		// The sleep lets a frame already in progress finish, and reset makes the map draw in full
		// into the image.
		s.pauseLoop();
		Thread.sleep(150);
		game().reset();
		Image img = Image.createImage(W, H);
		s.paint(img.getGraphics());
		set(s, "paused", false);
		return img;
	}

	/** What the host shows now: the image that MicroEmulator paints each repaint into. */
	static Image screen() {
		return ((EmulatorContext) get(MIDletBridge.getMicroEmulator(), "emulatorContext")).getDisplayComponent()
				.getDisplayImage();
	}

	/** Whether any pixel from row top down has this colour. */
	static boolean shows(Image img, int color, int top) {
		// Covers the rows from top to H-1; the alpha byte is masked off before comparing.
		int[] rgb = new int[W * (H - top)];
		img.getRGB(rgb, 0, W, 0, top, W, H - top);
		for (int c : rgb) {
			if ((c & 0xFFFFFF) == color) {
				return true;
			}
		}
		return false;
	}

	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static void waitFor(BooleanSupplier done) {
		// After 20 seconds the assert fails the test instead of waiting forever.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static Object get(Object o, String name) {
		try {
			return field(o.getClass(), name).get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o.getClass(), name).set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> c, String name) throws Exception {
		// Walks up the superclasses, since fields such as mode and paused are declared in
		// BaseCanvas.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** One player of a save: a walker at a cell, heading dir, with steps cells still to go. */
	static final class P {
		/**
		 * A fresh walker has 50000 cash, mood 100, ten empty stock slots and seven skills at level
		 * 1 with no uses.
		 */
		int state = 2, cash = 50000, mood = 100, x, y, dir, steps = 0, counter = 0, rest, protect, selected;
		int[][] stocks = new int[10][2];
		int[][] skills = { { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 } };

		P(int x, int y, int dir) {
			this.x = x;
			this.y = y;
			this.dir = dir;
		}

		void write(DataOutputStream out) throws Exception {
			out.writeInt(state);
			// With state 9 nothing else is written; RulesTest uses this for players that are out.
			if (state == 9) {
				return;
			}
			for (int[] s : stocks) {
				out.writeInt(s[0]);
				out.writeInt(s[1]);
			}
			for (int[] s : skills) {
				out.writeInt(s[0]);
				out.writeInt(s[1]);
			}
			// Twenty ints in the order GameFlow reads them; the pixel position is derived from the
			// cell, so cell (3,1) gives 84,40.
			int[] body = { dir, 0, cash, 0, mood, state, selected, x, y, x, y, 2, 24 * x + 12, 24 * y + 16, counter,
					steps, 0, rest, protect, 0 };
			for (int v : body) {
				out.writeInt(v);
			}
		}
	}

	/** A player whose die rolls until a tap once his turn comes. */
	static P rolling(int x, int y) {
		P p = new P(x, y, 0);
		// State 1 with a counter keeps the die rolling when this player's turn comes.
		p.state = 1;
		p.counter = 10;
		return p;
	}

	/**
	 * Loads a save in GameFlow's format through the menu's 读档: every lot is worth 4 and free but
	 * for owners { x, y, owner, level }, and players[first] moves first.
	 */
	static void play(int city, int first, int target, int[][] owners, P... players) throws Exception {
		load(city, first, target, owners, players);
		hurry();
	}

	/** As play, but the level's message is left running. */
	static void load(int city, int first, int target, int[][] owners, P... players) throws Exception {
		menu();
		save(city, first, target, owners, players);
		choose(LOAD);
		waitFor(() -> CatMID.currentCanvas.mode == BaseCanvas.MODE_GAME);
	}

	static void save(int city, int first, int target, int[][] owners, P... players) throws Exception {
		// Taken from a fresh CityMap, so the cells written match the city's real layout.
		int[][][] levels = (int[][][]) get(new CityMap(), "levels");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x12345678);
		out.writeInt(city);
		out.writeInt(first);
		out.writeInt(1);
		out.writeInt(target);
		for (int y = 0; y < levels[city].length; y++) {
			for (int x = 0; x < levels[city][y].length; x++) {
				// Cells whose low byte is 0 get value 4 at bit 8; an owner entry adds owner at bit
				// 12 and level at bit 16. So { 2, 2, 1, 1 } on such a cell writes 1024 + 4096 +
				// 65536 = 70656.
				int bits = (levels[city][y][x] & 0xff) == 0 ? 4 << 8 : 0;
				for (int[] o : owners) {
					if (o[0] == x && o[1] == y) {
						bits |= o[2] << 12 | o[3] << 16;
					}
				}
				out.writeInt(bits);
			}
		}
		// Each of the ten stocks is written as 3000, 3000, 0.
		for (int i = 0; i < 10; i++) {
			out.writeInt(3000);
			out.writeInt(3000);
			out.writeInt(0);
		}
		out.writeInt(0);
		out.writeInt(0);
		// Always three player slots; an empty slot is written as -1.
		for (int i = 0; i < 3; i++) {
			if (i < players.length) {
				players[i].write(out);
			} else {
				out.writeInt(-1);
			}
		}
		// The same store name and record-1 scheme as SplashScreen, so its Load item finds this
		// record.
		RecordStore store = RecordStore.openRecordStore("RichSave", true);
		byte[] data = bytes.toByteArray();
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}
}
