/*
 * Runs a three-player game on a CityMap; the constructor gives every Player the same map, message
 * box, images and players array. tick, called per frame, first waits out the assets table
 * countdown and then always runs map actions. After that it stops at the first of a typing message
 * box, a map change, the game end, or player 0's loss or win, and otherwise runs the current
 * player's update. advance resets players and starts a level, nextPlayer rotates turns, and save
 * and load keep one field order.
 */
package Rich;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameFlow {

	private int turn = 0;

	private boolean finished = false;

	/**
	 * Static, so it keeps the highest level reached across GameFlow instances; advance raises it.
	 */
	static int maxTurn = 0;

	byte[] dataA = new byte[] {
			0x02, 0x4A, 0x3A,
			0x40, 0x04, 0x00, 0x11, 0x26,
			0x46, 0x24, 0x62, 0x46, (byte) 0x84, 0x20, 0x42, (byte) 0x88, 0x23, 0x00, 0x00 };

	byte[] dataB = new byte[] { 0x02, 0x4A, 0x3A,
			0x40, 0x04, 0x00, 0x11, 0x1C,
			(byte) 0x82, 0x2C, 0x27, 0x02, (byte) 0x90, 0x2D, 0x03, 0x10, 0x37, 0x00, 0x00 };

	private CityMap map;

	private TypewriterBox messageBox;

	private int assetsTicks = 0;

	private Player[] players = { null, null, null };

	private int playerIndex = 0;

	private Player currentPlayer = null;

	private Image dieImage;

	private Image background;

	private Image moneyIcon;

	public GameFlow(Image background, Font font) throws Exception {
		this.background = background;
		map = new CityMap();
		messageBox = new TypewriterBox(this, font);
		dieImage = Image.createImage("/sz.png");
		moneyIcon = Image.createImage("/sc.png");
		players[0] = new Player(1, "yy", map, "歪歪", players, messageBox,
				dieImage, this.background, font, moneyIcon);
		players[1] = new Player(2, "pp", map, "皮皮", players, messageBox,
				dieImage, this.background, font, moneyIcon);
		players[2] = new Player(3, "pin", map, "糖糖", players, messageBox,
				dieImage, this.background, font, moneyIcon);
	}

	void load(DataInputStream in) throws Exception {
		// On a wrong marker nothing more is read and the current state is kept.
		if (in.readInt() != 0x12345678) {
			return;
		}

		turn = in.readInt();
		playerIndex = in.readInt();
		map.loadLevel(in, turn, messageBox, players);
		for (int i = 0; i < players.length; i++) {
			players[i].readState(in);
		}

		currentPlayer = players[playerIndex];
	}

	void save(DataOutputStream out) throws Exception {
		// Order is marker, turn, playerIndex, map state, then each player. load() depends on this
		// order.
		out.writeInt(0x12345678);

		out.writeInt(turn);
		out.writeInt(playerIndex);
		map.saveState(out);
		for (int i = 0; i < players.length; i++) {
			players[i].writeState(out);
		}
	}

	void advance(boolean newGame, int next) {
		finished = false;
		assetsTicks = 0;
		int i;
		for (i = 0; i < players.length; i++) {
			players[i].resetPlayer(newGame);
		}

		// With newGame the game jumps to level next. Otherwise it moves to the following level.
		if (newGame) {
			turn = next;
		} else {
			++turn;
		}

		if (maxTurn < turn) {
			maxTurn = turn;
		}

		// When startLevel returns false the ending text is shown and finished is set; tick returns
		// true only once that text is done.
		if (!map.startLevel(turn, messageBox, players)) {
			messageBox
					.start(
							"[D]经历了4年的艰苦磨难，歪歪终于取得了巨大的成功。在接下来的岁月里。。。"
									+ "[A]\n2007年，[F]歪歪，糖糖[A]在上海举行隆重婚礼，政，商界要人云集"
									+ "[A]\n2008年，[F]歪歪[A]被评为中国十大杰出青年"
									+ "\n2009年，[F]歪歪[A]进军国际市场，取得巨大成功。"
									+ "\n2011年，[F]歪歪[A]成为《财富》杂志封面人物。"
									+ "\n2012年，[F]歪歪[A]荣登全球富豪榜首，同年被评为世界风云人物"
									+ "\n[C]---游戏结束---", null, 3);
			finished = true;
		}

		currentPlayer = players[0];
		playerIndex = 0;
	}

	void nextPlayer() {
		do {
			playerIndex++;
			// updatePrices gets true once per round, when the rotation wraps to index 0; players
			// whose isDone is true are skipped.
			if (playerIndex >= players.length) {
				playerIndex = 0;
				map.updatePrices(true);
			} else {
				map.updatePrices(false);
			}
			currentPlayer = players[playerIndex];
		} while (currentPlayer.isDone());

		map.markDirty();
	}

	void showAssets() {
		assetsTicks = 200;
	}

	/**
	 * Skips done players; the sum goes to upgradeMultiplier on each tick that reaches the player
	 * update.
	 */
	int calcTotal() {
		int sum = 0;
		for (int i = 0; i < players.length; i++) {
			if (players[i].isDone()) {
				continue;
			}
			sum += players[i].getStat(0) + players[i].getStat(3);
		}

		return sum;
	}

	/**
	 * 
	 * return true if the game is over.
	 */
	boolean tick(SplashScreen screen) {
		// 如果延时中 不动作
		if (assetsTicks > 0) {
			// The map is redrawn once, when the assets table's time runs out.
			if (--assetsTicks == 0) {
				map.markDirty();
				screen.requestRepaint();
			}
			return false;
		}

		// 先执行 marker 动作
		boolean changed = map.applyActions();

		if (!messageBox.isDone()) {
			messageBox.update();
			if (messageBox.isDone()) {
				map.markDirty();
			}
			screen.requestRepaint();
			return false;
		}

		if (changed) {
			screen.requestRepaint();
			return false;
		}

		if (finished) {
			screen.requestRepaint();
			return true;
		}

		// Player 0 being done ends the game on a later tick, once the checks above let tick reach
		// the finished test.
		if (players[0].isDone()) {
			finished = true;
			return false;
		}

		if (players[0].isWon()) {
			// The turn argument is not read when newGame is false; advance just increments turn.
			advance(false, turn);
			return false;
		}

		boolean didAnimation = false;
		if (currentPlayer != null) {
			if (currentPlayer.update(this, screen)) {
				didAnimation = true;
			}
		}

		map.upgradeMultiplier(this.calcTotal(), messageBox);

		if (didAnimation) {
			screen.requestRepaint();
		}
		return false;
	}

	boolean isBusy() {
		// With no current player this is false even while the message box is typing.
		if (currentPlayer == null) {
			return false;
		}
		if (assetsTicks > 0) {
			return true;
		}
		if (!messageBox.isDone()) {
			return true;
		}
		return currentPlayer.isBusy();
	}

	void render(Graphics g) {
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		
		// The assets table replaces the whole frame while its time runs.
		if (assetsTicks > 0) {
			players[0].drawPlayerTable(g);
			return;
		}

		// Player states 6 and 7 hide the map and the buildings.
		if (currentPlayer == null || (currentPlayer.getState() != Player.STATE_TRADE && currentPlayer.getState() != 7)) {
			map.paint(g);
			map.paintBuildings(g, players, currentPlayer);
		}

		boolean minimapAtBottom = true;
		
		if (currentPlayer != null) {
			// The minimap goes to the bottom unless the current player's isLeftHalf is true.
			minimapAtBottom = !currentPlayer.isLeftHalf();
		}
		
		map.paintMinimap(g, minimapAtBottom, players);
		
		if (currentPlayer != null) {
			currentPlayer.drawHud(g);
		}

		messageBox.draw(g);

	}

	void handleTouch(int x, int y) {
		// A tap while the assets table shows cuts its time to one tick. In the last four ticks taps
		// fall through to the checks below.
		if (assetsTicks > 4) {
			assetsTicks = 1;
		} else if (BaseCanvas.contains(0, 0, 16, 16, x, y)) {
			map.toggleMarkers();
		} else if (!messageBox.isDone()) {
			messageBox.skip();
		} else if (currentPlayer != null) {
			currentPlayer.handleTouch(x, y);
		}
	}

	void reset() {
		map.markDirty();
	}

}
