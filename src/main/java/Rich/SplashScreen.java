/*
 * Shows the city menu on the game canvas and runs a chosen city in a GameFlow that is drawn under
 * the menu. The menu items are the city names followed by five commands. One boolean array, shared
 * with the menu, decides which items respond; updateFlags refreshes it before every tap and after
 * a game ends. A tap goes to the menu first through handleTap, which reports a confirmed item to
 * handleKey, and only a tap the menu does not take reaches the game. Each frame, update calls
 * game.tick, and a true result puts the canvas back in menu mode with the menu open.
 */
package Rich;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas. It opens on the menu of cities; a chosen city runs in a GameFlow, drawn under
 * the menu.
 */
public class SplashScreen extends BaseCanvas {

	/**
	 * The save lives as record 1 of this one store; hasSave finds it by name, and the Load item is
	 * enabled only when it exists.
	 */
	private static final String SAVE_STORE = "RichSave";

	private static final String[] commands = { "存档", "读档", "资产", "帮助", "退出" };

	private static final String helpText = "点左下角打开菜单：选城市开始游戏，也可存档、读档、查看资产、帮助和退出。"
			+ "菜单打开时再点左下角确认所选项，点右下角关闭菜单。\n"
			+ "轮到歪歪时骰子不停转动，点一下屏幕停下，歪歪就走相应的步数。\n"
			+ "停在空地旁可以买地，停在自己的地旁可以盖楼，点对话框的“是”或“否”回答。\n"
			+ "经过或停在股票点会打开股票菜单：点选公司，“买进”买入50股，“卖出”全部卖出，“走啦”离开。\n"
			+ "掷骰子时点右下角打开计谋菜单：选中计谋后点“干吧”使用，点“走啦”返回；再点太空步可选1到6步。\n"
			+ "点左上角显示或隐藏地主标记和小地图。文字出现时点屏幕可以加快。";

	private Image background;

	private Font font;

	private boolean[] flags;

	GameFlow game = null;

	public SplashScreen(MIDlet midlet, Image background) {
		super(midlet);
		setFullScreenMode(true);
		this.background = background;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int cities = CityMap.cityNames.length;
		// With n cities, indices 0 to n-1 are cities and n to n+4 are Save, Load, Assets, Help and
		// Quit, the same offsets that handleKey subtracts.
		String[] items = new String[cities + commands.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = i < cities ? CityMap.cityNames[i] : commands[i - cities];
		}
		// Filled before initMenu because the menu keeps this array and reads it as items are
		// enabled.
		flags = new boolean[items.length];
		updateFlags();
		try {
			initMenu(items, background, Image.createImage("/pointer.png"), font, flags);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Opens at once, so the first thing after the title is the city list.
		toggleMenu(true);
		setFrameDelay(50);
		beginActivity();
	}

	/**
	 * The menu keeps this array, so its items follow the flags set here. City i is enabled once
	 * it has been reached.
	 */
	private void updateFlags() {
		int cities = CityMap.cityNames.length;
		for (int i = 0; i < cities; i++) {
			// maxTurn 0 enables only city 0, and maxTurn 1 enables cities 0 and 1.
			flags[i] = i <= GameFlow.maxTurn;
		}
		// playing is tested first, so the short-circuit keeps game.isBusy from being called when
		// no game exists.
		boolean playing = mode == MODE_GAME;
		flags[cities] = playing && !game.isBusy();
		flags[cities + 1] = hasSave();
		flags[cities + 2] = playing;
		flags[cities + 3] = true;
		flags[cities + 4] = true;
	}

	/**
	 * listRecordStores returns null when the MIDlet has no stores, hence the null guard in the
	 * loop.
	 */
	private static boolean hasSave() {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (SAVE_STORE.equals(names[i])) {
				return true;
			}
		}
		return false;
	}

	void requestRepaint() {
		repaint();
	}

	/**
	 * Synchronized with pointerPressed, so a tick and a tap never interleave on the game.
	 */
	protected synchronized void update() {
		if (game != null && game.tick(this)) {
			mode = MODE_MENU;
			updateFlags();
			toggleMenu(true);
		}
	}

	protected void paint(Graphics g) {
		if (game != null) {
			game.render(g);
		} else {
			// Before any city is chosen, the area behind the menu is plain black.
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		// The menu is drawn last, over the game.
		super.paint(g);
	}

	protected synchronized void pointerPressed(int x, int y) {
		// Refreshed on every tap so that Save follows the game's current busy state.
		updateFlags();
		if (!handleTap(x, y) && mode == MODE_GAME) {
			game.handleTouch(x, y);
		}
		// In menu mode there is no game to return to, so the menu is reopened after any tap and
		// cannot stay closed.
		if (mode == MODE_MENU) {
			toggleMenu(true);
		}
		repaint();
	}

	/**
	 * code is the 1-based item that the menu confirmed, -1 when the menu closed without a choice,
	 * and 0 when the menu was not touched.
	 */
	protected boolean handleKey(int code) {
		// code 0 becomes -1 and is rejected here, as is a disabled item, so nothing runs for it.
		int item = code - 1;
		if (item < 0 || item >= flags.length || !flags[item]) {
			if (code == -1 && game != null) {
				// Closing the menu without a choice resets the game, as after help or a pause.
				game.reset();
			}
			return false;
		}
		try {
			// Non-negative offsets pick a command; a city gives a negative offset and falls to
			// default.
			switch (item - CityMap.cityNames.length) {
			case 0:
				save();
				game.reset();
				break;
			case 1:
				load();
				break;
			case 2:
				game.showAssets();
				break;
			case 3:
				show(new HelpForm(this, "游戏说明", helpText));
				break;
			case 4:
				CatMID.quit();
				break;
			default:
				// The new game is built and advanced before it replaces the old one, so an
				// exception leaves the current game running.
				GameFlow next = new GameFlow(background, font);
				next.advance(true, item);
				game = next;
				mode = MODE_GAME;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any enabled item counts as handled, even when its action threw.
		return true;
	}

	private void save() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		game.save(new DataOutputStream(bytes));
		byte[] data = bytes.toByteArray();
		// Created on the first save; the first record added gets id 1, which the setRecord branch
		// then overwrites.
		RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	private void load() throws Exception {
		// Not created here: the Load item is only enabled once hasSave finds the store.
		RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
		try {
			// Read into a fresh GameFlow, so a failed read keeps the game that was playing.
			GameFlow next = new GameFlow(background, font);
			next.load(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
			game = next;
			mode = MODE_GAME;
		} finally {
			store.closeRecordStore();
		}
	}

	protected void showNotify() {
		super.showNotify();
		// Back from the help form or from a pause: the map is drawn again.
		if (game != null) {
			game.reset();
		}
		repaint();
	}
}
