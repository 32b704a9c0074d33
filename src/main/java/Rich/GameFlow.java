package Rich;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameFlow {

	private int turn = 0;

	private boolean finished = false;

	static int maxTurn = 0;

	byte[] dataA = new byte[] {
			0x02, 0x4A, 0x3A,
			0x40, 0x04, 0x00, 0x11, 0x26,
			0x46, 0x24, 0x62, 0x46, (byte) 0x84, 0x20, 0x42, (byte) 0x88, 0x23, 0x00, 0x00 };

	byte[] dataB = new byte[] { 0x02, 0x4A, 0x3A,
			0x40, 0x04, 0x00, 0x11, 0x1C,
			(byte) 0x82, 0x2C, 0x27, 0x02, (byte) 0x90, 0x2D, 0x03, 0x10, 0x37, 0x00, 0x00 };

	private CityMap eventLog;

	private TypewriterBox messageBox;

	private int delayTicks = 0;

	private Player[] cards = { null, null, null };

	private int cardIndex = 0;

	private Player currentCard = null;

	private Image imageSz;

	private Image background;

	private Image imageSc;

	public GameFlow(Image background, Font font) throws Exception {
		this.background = background;
		eventLog = new CityMap();
		messageBox = new TypewriterBox(this, font);
		imageSz = Image.createImage("/sz.png");
		imageSc = Image.createImage("/sc.png");
		cards[0] = new Player(1, "yy", eventLog, "歪歪", cards, messageBox,
				imageSz, this.background, font, imageSc);
		cards[1] = new Player(2, "pp", eventLog, "皮皮", cards, messageBox,
				imageSz, this.background, font, imageSc);
		cards[2] = new Player(3, "pin", eventLog, "糖糖", cards, messageBox,
				imageSz, this.background, font, imageSc);
	}

	void load(DataInputStream in) throws Exception {
		// A stream without this marker is ignored, and current progress is left untouched.
		if (in.readInt() != 0x12345678) {
			return;
		}

		// Fields must be read in the same order save() writes them.
		turn = in.readInt();
		cardIndex = in.readInt();
		eventLog.loadLevel(in, turn, messageBox, cards);
		for (int i = 0; i < cards.length; i++) {
			cards[i].readState(in);
		}

		currentCard = cards[cardIndex];
	}

	void save(DataOutputStream out) throws Exception {
		// Order is marker, turn, cardIndex, map state, then each player. load() depends on this
		// order.
		out.writeInt(0x12345678);

		out.writeInt(turn);
		out.writeInt(cardIndex);
		eventLog.saveState(out);
		for (int i = 0; i < cards.length; i++) {
			cards[i].writeState(out);
		}
	}

	void advance(boolean isChance, int next) {
		finished = false;
		delayTicks = 0;
		int i;
		for (i = 0; i < cards.length; i++) {
			cards[i].resetPlayer(isChance);
		}

		// With isChance the game jumps to level next. Otherwise it moves to the following level.
		if (isChance) {
			turn = next;
		} else {
			++turn;
		}

		// maxTurn is static, so it keeps the highest level reached across GameFlow instances.
		if (maxTurn < turn) {
			maxTurn = turn;
		}

		// When no level exists for turn, the closing story is shown and the game is marked
		// finished.
		if (!eventLog.startLevel(turn, messageBox, cards)) {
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

		currentCard = cards[0];
		cardIndex = 0;
	}

	void nextCard() {
		// Skips players whose isDone is true. At least one player must not be done, or this never
		// returns. Wrapping to index 0 passes true to updatePrices.
		do {
			cardIndex++;
			if (cardIndex >= cards.length) {
				cardIndex = 0;
				eventLog.updatePrices(true);
			} else {
				eventLog.updatePrices(false);
			}
			currentCard = cards[cardIndex];
		} while (currentCard.isDone());

		eventLog.markDirty();
	}

	void startCooldown() {
		// For 200 ticks, tick() only counts down and render() draws only the player table.
		delayTicks = 200;
	}

	int calcTotal() {
		int sum = 0;
		for (int i = 0; i < cards.length; i++) {
			if (cards[i].isDone()) {
				continue;
			}
			// Adds stats 0 and 3 of the players still in play.
			sum += cards[i].getStat(0) + cards[i].getStat(3);
		}

		return sum;
	}

	/**
	 * 
	 * return true if the game is over.
	 */
	boolean tick(SplashScreen screen) {
		// 如果延时中 不动作
		if (delayTicks > 0) {
			// The map is redrawn once, when the cooldown reaches zero.
			if (--delayTicks == 0) {
				eventLog.markDirty();
				screen.requestRepaint();
			}
			return false;
		}

		// 先执行 marker 动作
		boolean changed = eventLog.applyActions();

		// A running message blocks the turn. Players act only after it finishes.
		if (!messageBox.isDone()) {
			messageBox.update();
			if (messageBox.isDone()) {
				eventLog.markDirty();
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

		// Player 0 being done ends the game. The next tick, once messages clear, returns true.
		if (cards[0].isDone()) {
			finished = true;
			return false;
		}

		if (cards[0].isWon()) {
			advance(false, turn);
			return false;
		}

		boolean didAnimation = false;
		if (currentCard != null) {
			if (currentCard.update(this, screen)) {
				didAnimation = true;
			}
		}

		eventLog.upgradeMultiplier(this.calcTotal(), messageBox);

		if (didAnimation) {
			screen.requestRepaint();
		}
		return false;
	}

	boolean isBusy() {
		if (currentCard == null) {
			return false;
		}
		if (delayTicks > 0) {
			return true;
		}
		if (!messageBox.isDone()) {
			return true;
		}
		return currentCard.isBusy();
	}

	void render(Graphics g) {
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		
		if (delayTicks > 0) {
			cards[0].drawPlayerTable(g);
			return;
		}

		// Player states 6 and 7 hide the map and the bubbles.
		if (currentCard == null || (currentCard.getState() != 6 && currentCard.getState() != 7)) {
			eventLog.paint(g);
			eventLog.paintBubbles(g, cards, currentCard);
		}

		boolean df = true;
		
		if (currentCard != null) {
			df = !currentCard.isLeftHalf();
		}
		
		eventLog.paintMinimap(g, df, cards);
		
		if (currentCard != null) {
			currentCard.drawHud(g);
		}

		messageBox.draw(g);

	}

	void handleTouch(int x, int y) {
		// A tap during cooldown cuts it to one tick. In the last four ticks taps fall through to
		// the checks below.
		if (delayTicks > 4) {
			delayTicks = 1;
		} else if (BaseCanvas.contains(0, 0, 16, 16, x, y)) {
			eventLog.toggleMarkers();
		} else if (!messageBox.isDone()) {
			messageBox.skip();
		} else if (currentCard != null) {
			currentCard.handleTouch(x, y);
		}
	}

	void reset() {
		eventLog.markDirty();
	}

}
