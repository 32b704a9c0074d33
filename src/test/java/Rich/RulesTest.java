/*
 * Checks the game's rules by loading made-up saves through Emu and watching cash, lot ownership,
 * player state and message text. Dialog and menu buttons are tapped at positions recomputed from
 * their layout formulas. fixRandom pins every random draw of the map, so each event index k leads
 * to one known outcome.
 */
package Rich;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class RulesTest {

	private static final int W = Emu.W, H = Emu.H;

	/**
	 * The row height used by the stock and skill menus: the font height plus 2.
	 */
	private static final int ROW = Emu.FONT.getHeight() + 2;

	private static Emu.P broke(Emu.P p, int cash) {
		p.cash = cash;
		return p;
	}

	private static int cash(int i) {
		return Emu.player(i).getCash();
	}

	private static void waitState(int i, int state) {
		Emu.waitFor(() -> Emu.player(i).getState() == state);
	}

	/** Taps 是 or 否 where ChoiceDialog lays them out. */
	private static void answer(boolean yes) {
		int boxX = (Integer) Emu.get(Emu.get(Emu.player(0), "dialog"), "boxX");
		// bw is the width of 是 plus 6, and pad is a quarter of the width left over.
		int fh = Emu.FONT.getHeight(), bw = Emu.FONT.stringWidth("是") + 6, pad = (W - bw * 2) / 4;
		// pad shrinks so the left button stays 4 pixels inside the dialog box; if 是 is 12 pixels
		// wide, bw is 18, pad is (176 - 36) / 4 = 35, and 是 is tapped at 88 - 35 - 9 = 44 unless
		// the box starts right of 40.
		if (W / 2 - bw - pad < boxX + 4) {
			pad = W / 2 - bw - boxX - 4;
		}
		// The y is the middle of the second text line of a dialog two lines tall.
		Emu.tap(yes ? W / 2 - pad - bw / 2 : W / 2 + pad + bw / 2, H - (fh * 2 + 12) + 5 + fh + 2);
	}

	/** Taps the left or right button of the stock menu (y is bottom - 4) or the skill menu (- 3). */
	private static void button(String label, int fromBottom, boolean left) {
		// The label only sets the button width: its string width plus 8, and dx is a quarter of
		// the width left over.
		int w = Emu.FONT.stringWidth(label) + 8, dx = (W - w * 2) / 4;
		Emu.tap(left ? W / 2 - dx - w / 2 : W / 2 + dx + w / 2, H - ROW - fromBottom + ROW / 2);
	}

	@Test
	public void buyingALotAsksAndTakesThePriceOrDeclinesOrLacksCash() throws Exception {
		// The walker at (3,1) stops beside lot (2,2), the lot every assert here checks.
		Emu.play(0, 0, 1000000, new int[0][], new Emu.P(3, 1, 2), Emu.rolling(1, 7));
		waitState(0, Player.STATE_MESSAGE);
		assertEquals("地价1000，购买？", Emu.get(Emu.get(Emu.player(0), "dialog"), "text"));
		answer(true);
		waitState(0, Player.STATE_WAIT);
		// The dialog's price of 1000 is taken: 50000 becomes 49000.
		assertEquals(49000, cash(0));
		assertEquals(1, Emu.ownerAt(2, 2));
		assertEquals(15756307, Emu.pixel(Emu.paint(), 60, 60));

		Emu.play(0, 0, 1000000, new int[0][], new Emu.P(3, 1, 2), Emu.rolling(1, 7));
		waitState(0, Player.STATE_MESSAGE);
		answer(false);
		waitState(0, Player.STATE_WAIT);
		assertEquals(50000, cash(0));
		assertEquals(0, Emu.ownerAt(2, 2));

		// 999 is one short of the 1000 price, so the character's lacking line appears and the lot
		// stays unowned.
		Emu.play(0, 0, 1000000, new int[0][], broke(new Emu.P(3, 1, 2), 999), Emu.rolling(1, 7));
		String lacking = ((String[][]) Emu.get(Emu.map(), "characterDialogs"))[0][1];
		Emu.waitFor(() -> Emu.text().equals(lacking));
		assertEquals(0, Emu.ownerAt(2, 2));
	}

	@Test
	public void pipiBuysALotByHimself() throws Exception {
		// first is 1, so the second player starts and makes the choice himself.
		Emu.play(0, 1, 1000000, new int[0][], Emu.rolling(1, 7), new Emu.P(3, 1, 2));
		Emu.waitFor(() -> Emu.ownerAt(2, 2) == 2);
		assertEquals(49000, cash(1));
	}

	@Test
	public void buildingOnOnesOwnLotUpToLevelThree() throws Exception {
		// An owned lot at level 0 offers building for 333; at level 3 no offer comes and the cash
		// stays at 50000.
		Emu.play(0, 0, 1000000, new int[][] { { 2, 2, 1, 0 } }, new Emu.P(3, 1, 2), Emu.rolling(1, 7));
		waitState(0, Player.STATE_PAY);
		assertEquals("造价333，盖楼？", Emu.get(Emu.get(Emu.player(0), "dialog"), "text"));
		answer(true);
		waitState(0, Player.STATE_WAIT);
		assertEquals(50000 - 333, cash(0));
		assertEquals(1, Emu.map().getLevel(((int[][]) Emu.get(Emu.map(), "grid"))[2][2]));

		Emu.play(0, 0, 1000000, new int[][] { { 2, 2, 1, 3 } }, new Emu.P(3, 1, 2), Emu.rolling(1, 7));
		waitState(0, Player.STATE_WAIT);
		assertEquals(50000, cash(0));
	}

	@Test
	public void rentIsPaidToTheOwnerUnlessHeTravelsOrIsMadeToPayProtection() throws Exception {
		int[][] pipisLot = { { 2, 2, 2, 0 } };
		// Owner 2 is the other player, so the 125 rent moves from one player to the other.
		Emu.play(0, 0, 1000000, pipisLot, new Emu.P(3, 1, 2), Emu.rolling(1, 7));
		Emu.waitFor(() -> Emu.text().contains("租金"));
		assertEquals(50000 - 125, cash(0));
		assertEquals(50000 + 125, cash(1));

		Emu.P away = Emu.rolling(1, 7);
		// With rest set on the owner, the rent is waived.
		away.rest = 2;
		Emu.play(0, 0, 1000000, pipisLot, new Emu.P(3, 1, 2), away);
		Emu.waitFor(() -> Emu.text().contains("免付租金"));
		assertEquals(50000, cash(0));

		Emu.P bully = new Emu.P(3, 1, 2);
		// With protect set on the walker, the owner pays him 500 instead.
		bully.protect = 2;
		Emu.play(0, 0, 1000000, pipisLot, bully, Emu.rolling(1, 7));
		Emu.waitFor(() -> Emu.text().contains("保护费"));
		assertEquals(50500, cash(0));
		assertEquals(49500, cash(1));
	}

	@Test
	public void stockMenuBuysOrSellsAllOrLeavesThenTheWalkEndsOrGoesOn() throws Exception {
		// (9,9) is next to a stock point; buying takes 50 shares for half the current price, so
		// 3000 would cost 1500.
		Emu.play(0, 0, 1000000, new int[0][], new Emu.P(9, 9, 0), Emu.rolling(1, 7));
		waitState(0, Player.STATE_TRADE);
		int price = ((int[][]) Emu.get(Emu.map(), "prices"))[0][0];
		button("买进", 4, true);
		waitState(0, Player.STATE_WAIT);
		assertEquals(50, ((int[][]) Emu.get(Emu.player(0), "stockHoldings"))[0][1]);
		assertEquals(50000 - price / 2, cash(0));

		Emu.play(0, 0, 1000000, new int[0][], new Emu.P(9, 9, 0), Emu.rolling(1, 7));
		waitState(0, Player.STATE_TRADE);
		button("走啦", 4, false);
		waitState(0, Player.STATE_WAIT);
		assertEquals(50000, cash(0));
		// Leaving without steps left ends the walk one cell on, at x 10.
		assertEquals(10, Emu.player(0).getCellX());

		Emu.P holder = new Emu.P(9, 9, 0);
		// With a step still to go, selling sends the walk on to row 8, and cash rises by half the
		// price for the 50 shares.
		holder.steps = 1;
		holder.stocks[0] = new int[] { 2000, 50 };
		Emu.play(0, 0, 1000000, new int[0][], holder, Emu.rolling(1, 7));
		waitState(0, Player.STATE_TRADE);
		int sold = ((int[][]) Emu.get(Emu.map(), "prices"))[0][0] / 2;
		button("卖出", 4, false);
		waitState(0, Player.STATE_MOVE);
		assertEquals(50000 + sold, cash(0));
		assertEquals(0, ((int[][]) Emu.get(Emu.player(0), "stockHoldings"))[0][1]);
		Emu.waitFor(() -> Emu.player(0).getCellY() == 8);
	}

	@Test
	public void othersTradeByThemselvesAndPricesMoveEachRound() throws Exception {
		// Every price starts at 3000 in the save, so any other value after the round shows that
		// prices moved.
		Emu.play(0, 1, 1000000, new int[0][], Emu.rolling(1, 7), new Emu.P(9, 9, 0));
		Emu.waitFor(() -> Emu.text().contains("买进一些"));
		Emu.hurry();
		int shares = 0;
		for (int[] stock : (int[][]) Emu.get(Emu.player(1), "stockHoldings")) {
			shares += stock[1];
		}
		assertEquals(50, shares);
		assertTrue(cash(1) < 50000);
		Emu.waitFor(() -> (Integer) Emu.get(Emu.game(), "playerIndex") == 0);
		boolean moved = false;
		for (int[] price : (int[][]) Emu.get(Emu.map(), "prices")) {
			moved |= price[0] != 3000;
		}
		assertTrue(moved);
	}

	@Test
	public void bankEventsChangeCashByWhatTheyShow() throws Exception {
		// fixRandom(k) for k from 0 to 4 yields these changes, and the message shows the absolute
		// amount between [C] and [A].
		int[] change = { 500, 101, -1500, -800, 104 };
		for (int k = 0; k < change.length; k++) {
			Emu.load(0, 0, 1000000, new int[0][], new Emu.P(2, 9, 2), Emu.rolling(1, 7));
			Emu.fixRandom(k);
			Emu.hurry();
			Emu.waitFor(() -> Emu.text().contains("元"));
			assertEquals(50000 + change[k], cash(0));
			assertTrue(Emu.text().contains("[C]" + Math.abs(change[k]) + "[A]"));
		}
	}

	@Test
	public void storyEventsTravelWinLoseTireRestAndTeach() throws Exception {
		for (int k = 0; k < 6; k++) {
			Emu.P p = new Emu.P(2, 5, 2);
			// Mood starts at 50 so that a rise to 70 or 100 and a fall to 0 are both visible.
			p.mood = 50;
			Emu.load(0, 0, 1000000, new int[0][], p, Emu.rolling(1, 7));
			Emu.fixRandom(k);
			Emu.hurry();
			Emu.waitFor(() -> Emu.player(0).getCellX() == 1 && Emu.player(0).getState() == Player.STATE_WAIT);
			Player yy = Emu.player(0);
			int mood = (Integer) Emu.get(yy, "mood");
			int[][] skills = (int[][]) Emu.get(yy, "skillLevels");
			assertEquals(k == 0 ? 1 : 0, Emu.get(yy, "restTurns"));
			// k 0 gives one rest turn and mood 70, k 1 cash 50001, k 2 cash 49798, k 3 mood 100, k
			// 4 mood 0, k 5 skill 5 at level 2.
			assertEquals(k == 0 ? 70 : k == 3 ? 100 : k == 4 ? 0 : 50, mood);
			assertEquals(k == 1 ? 50001 : k == 2 ? 49798 : 50000, yy.getCash());
			assertEquals(k == 5 ? 2 : 1, skills[5][0]);
		}
	}

	@Test
	public void skillMenuOpensFromTheCornerAndSpaceWalkCyclesItsSteps() throws Exception {
		Emu.play(0, 0, 1000000, new int[0][], Emu.rolling(3, 1), Emu.rolling(1, 7));
		Player yy = Emu.player(0);
		Emu.waitFor(() -> Emu.get(Emu.game(), "currentPlayer") == yy && yy.getState() == 1);
		// The bottom-right corner opens the skill menu, which is state 7.
		Emu.tap(W - 2, H - 2);
		assertEquals(7, yy.getState());
		assertEquals(40, yy.getSkillCost(0));
		// The right button backs out without using the skill.
		button("干吧", 3, false);
		waitState(0, 1);
		Emu.tap(W - 2, H - 2);
		for (int i = 0; i < 3; i++) {
			// Three taps on the first row step the space walk's count on.
			Emu.tap(W / 2, ROW + ROW / 2);
		}
		button("干吧", 3, true);
		waitState(0, Player.STATE_MOVE);
		Emu.waitFor(() -> yy.getState() != Player.STATE_MOVE);
		assertEquals(7, yy.getCellX());
		// The walk ends at x 7, and using the skill costs 40 of mood: 100 becomes 60.
		assertEquals(60, Emu.get(yy, "mood"));
	}

	@Test
	public void aSkillLevelsUpAfterMoreThanLevelPlusOneSquaredUses() throws Exception {
		Emu.P yy = Emu.rolling(9, 1);
		// Level 1 after 4 uses; (1 + 1) squared is 4, so the next use passes it and lifts the
		// skill to level 2.
		yy.skills[1] = new int[] { 1, 4 };
		Emu.play(0, 0, 1000000, new int[0][], yy, Emu.rolling(1, 7));
		Player p = Emu.player(0);
		Emu.waitFor(() -> Emu.get(Emu.game(), "currentPlayer") == p && p.getState() == 1);
		Emu.tap(W - 2, H - 2);
		Emu.tap(W / 2, ROW * 2 + ROW / 2);
		button("干吧", 3, true);
		Emu.waitFor(() -> Emu.text().contains("技巧有了大幅度提高"));
		assertEquals(2, ((int[][]) Emu.get(p, "skillLevels"))[1][0]);
		assertTrue(p.getCash() >= 50200 && p.getCash() < 50600);
	}

	@Test
	public void pipiUsesASkillByHimself() throws Exception {
		// load leaves the level message running, so fixRandom is in place before any turn draws a
		// number.
		Emu.load(0, 1, 1000000, new int[0][], Emu.rolling(1, 7), Emu.rolling(9, 1));
		Emu.fixRandom(1);
		Emu.hurry();
		Emu.waitFor(() -> Emu.text().contains("洗18小时盘子"));
		assertEquals(50201, cash(1));
	}

	@Test
	public void inShenzhenTangtangMeetingYaiyaiTellsALineAndLikesHimMore() throws Exception {
		Emu.play(1, 0, 1000000, new int[0][], new Emu.P(8, 6, 0), Emu.rolling(3, 2), Emu.rolling(9, 6));
		Emu.waitFor(() -> (Integer) Emu.get(Emu.player(2), "friendliness") == 1);
		String[] lines = ((String[][][]) Emu.get(Emu.map(), "characterEvents"))[1][2];
		assertTrue(Arrays.asList(lines).contains(Emu.text()));
		assertEquals(1, Emu.player(2).getStat(5));
	}

	@Test
	public void pricesDoubleWithTheNewsAtOneHundredSixtyPercentOfTheTarget() throws Exception {
		// The two players' 50000 each make 100000, which is exactly 160% of 62500 but less than
		// 160% of 62501, 100001.6; only the first target brings the news and doubles prices.
		Emu.load(0, 0, 62500, new int[0][], Emu.rolling(3, 1), Emu.rolling(1, 7));
		String news = (String) Emu.get(Emu.map(), "newsText");
		Emu.waitFor(() -> {
			if (!Emu.text().equals(news)) {
				Emu.tap(W / 2, H / 2);
			}
			return Emu.text().equals(news);
		});
		assertEquals(2, Emu.map().getMultiplier());

		Emu.load(0, 0, 62501, new int[0][], Emu.rolling(3, 1), Emu.rolling(1, 7));
		Emu.hurry();
		Thread.sleep(200);
		assertEquals(1, Emu.map().getMultiplier());
	}

	@Test
	public void aBrokePlayerIsOutAndTheLastOneStandingWinsTheCity() throws Exception {
		// The second player moves first with no cash; once he is out, his lot at (2,2) goes back
		// to no owner.
		Emu.play(0, 1, 1000000, new int[][] { { 2, 2, 2, 1 } }, Emu.rolling(3, 1), broke(Emu.rolling(1, 7), 0));
		Emu.waitFor(() -> Emu.player(1).isDone());
		assertEquals(0, Emu.ownerAt(2, 2));
		Emu.hurry();
		Emu.waitFor(() -> (Integer) Emu.get(Emu.game(), "turn") == 1);
		Emu.tap(2, H - 2);
		// Winning city 0 enables city 1 in the menu.
		assertTrue(((boolean[]) Emu.get(CatMID.currentCanvas, "flags"))[1]);
	}

	@Test
	public void whenYaiyaiIsOutTheMenuReturnsAndALoadPlaysOn() throws Exception {
		// Once the first player is out, the menu returns open; a later load must close it and go
		// back to game mode.
		Emu.play(0, 0, 1000000, new int[0][], broke(Emu.rolling(3, 1), 0), Emu.rolling(1, 7));
		Emu.hurry();
		Emu.waitFor(() -> CatMID.currentCanvas.mode == BaseCanvas.MODE_MENU && Emu.menuOpen());
		Emu.save(0, 0, 1000000, new int[0][], Emu.rolling(3, 1), Emu.rolling(1, 7));
		Emu.choose(Emu.LOAD);
		Emu.hurry();
		Thread.sleep(300);
		assertEquals(BaseCanvas.MODE_GAME, CatMID.currentCanvas.mode);
		assertFalse(Emu.menuOpen());
	}

	@Test
	public void winningTheLastCityTellsTheClosingStoryThenTheMenuReturns() throws Exception {
		// One player in state 9 fills both other slots, so only one player is left standing in the
		// last city.
		Emu.P out = new Emu.P(0, 0, 0);
		out.state = 9;
		Emu.play(3, 0, 1000000, new int[0][], Emu.rolling(2, 2), out, out);
		Emu.waitFor(() -> Emu.text().contains("游戏结束"));
		Emu.hurry();
		Emu.waitFor(() -> CatMID.currentCanvas.mode == BaseCanvas.MODE_MENU && Emu.menuOpen());
	}
}
