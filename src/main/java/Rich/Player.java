/*
 * Runs one player of a property board game as a state machine that update advances once per frame:
 * a random start cell, a die spin, a six-tick slide per cell, an effect for the cell reached, then
 * a short wait that passes the turn through GameFlow.nextPlayer. The player reads and changes the
 * shared CityMap for tiles, rents, stock prices and random numbers, and changes other Player
 * objects in the shared players array directly when rent or a skill moves money or turns between
 * them. Computer players buy, build, trade stocks and use skills inline. The human player stops in
 * dialog or menu states, where handleTouch records a pendingAction code that the next update
 * consumes. The draw methods render the sprite, HUD and full-screen menus from the same fields,
 * and readState and writeState save and restore those fields in one fixed order.
 */
package Rich;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 玩家类，管理单个玩家的状态和逻辑，包括移动、交易、技能使用等
public class Player {
	/**
	 * Pixel position on the map, before the board scroll offset is added; while moving it is
	 * interpolated between two cell centres.
	 */
	private int posX, posY;
	/**
	 * state is -1 when inactive, 0 to 6 as the STATE_ constants, 7 for the skill menu, 8 once this
	 * is the last active player and 9 once bankrupt. spriteIndex picks a pair of frames in the
	 * sprite sheet, and -1 hides the sprite.
	 */
	private int spriteIndex, state;
	private int cellX, cellY, cash;
	/**
	 * stepCounter has three uses: the die-spin countdown in DECIDE, the pause before the turn
	 * passes in WAIT, and the tick within a cell step (0 to 6) in MOVE.
	 */
	private int waitTicks, playerId, stepCounter;
	/**
	 * While moving this is the next cell. After landing it is the lot cell from findAdjacentTile,
	 * which the buy and build answers in update act on.
	 */
	private int targetX, targetY;
	/**
	 * Die face 0 to 5. A face of k moves k+1 cells, because movement stops only when this drops
	 * below zero.
	 */
	private int stepsLeft = 0;
	private int frameOffset = 0;
	/**
	 * Price of the pending purchase or upgrade, kept from the moment the dialog opens until the
	 * YES answer is handled in update.
	 */
	private int lastCost = 0;
	/**
	 * Stamina spent on skills. Most raises clamp it at 100.
	 */
	private int mood = 0;
	/**
	 * Tap result waiting for update: 1 buy or use, 2 sell or leave the skill menu, 3 leave the
	 * stock menu, 4 redraw only, 0 nothing.
	 */
	private int pendingAction = 0;
	/**
	 * What follows a stock trade: 1 (the move ended on the stock cell) waits out the turn, any
	 * other value resumes the move.
	 */
	private int endMode = 0;
	private int frameWidth, frameHeight;
	/**
	 * Die face that the tour skill sets, cycled 0 to 5 from the skill menu.
	 */
	private int tourIndex = 0;
	
	private Image spriteSheet = null;
	private Image dieImage;
	private Image moneyIcon;

	public static final int STATE_BEGIN = 0;
	public static final int STATE_DECIDE = 1;
	public static final int STATE_MOVE = 2;
	public static final int STATE_MESSAGE = 3;
	public static final int STATE_WAIT = 4;
	public static final int STATE_PAY = 5;
	public static final int STATE_TRADE = 6;
	/**
	 * Shares the value 2 with STATE_MOVE; the skill menu itself uses the literal state 7.
	 */
	public static final int STATE_SKILL = 2;

	private CityMap board;
	private String playerName;
	/**
	 * Shared array. The rent and skill code looks up a tile owner as players[kind - 1], so the
	 * player with id n must sit at index n-1.
	 */
	private Player[] players;
	private TypewriterBox messageBox;
	/**
	 * Read by index: 0 turn start, 1 cannot afford, 2 and 3 rent remarks split by size, 4
	 * bankruptcy, 5 victory.
	 */
	private String[] eventTexts = null;
	public static final int MAX_LEVEL = 5;
	public static final int NO_CELL = -1;
	/**
	 * Derived from MAX_LEVEL, so CELL_START to CELL_HOME run 0 to 9, and changing MAX_LEVEL shifts
	 * all of them.
	 */
	public static final int CELL_START = 0;
	public static final int CELL_LAND = MAX_LEVEL - 4;
	public static final int CELL_TAX = MAX_LEVEL - 3;
	public static final int CELL_CHANCE = MAX_LEVEL - 2;
	public static final int CELL_BANK = MAX_LEVEL - 1;
	public static final int CELL_STOCK = MAX_LEVEL;
	public static final int CELL_GIFT = MAX_LEVEL + 1;
	public static final int CELL_JAIL = MAX_LEVEL + 2;
	public static final int CELL_SHOP = MAX_LEVEL + 3;
	public static final int CELL_HOME =MAX_LEVEL + 4;

	/**
	 * Each playerId except 1 is a computer player.
	 */
	private boolean isComputer;
	/**
	 * Turns still to skip. While this is above zero the player collects no rent.
	 */
	private int restTurns = 0;

	/**
	 * playerId whose arrival on this player's cell starts a meeting; reset and resetPlayer set it.
	 */
	private int meetsPlayerId = 0;
	private int friendliness = 0;
	private ChoiceDialog dialog;
	private Font font;
	/**
	 * Counted down at every turn end in WAIT. While above zero, landing on another player's lot
	 * makes the owner pay this player 500.
	 */
	private int protectTurns = 0;
	private int selected;
	/**
	 * Two-cell out parameter for board lookups. canUseSkill overwrites it too, so read it right
	 * after the call that filled it.
	 */
	private int[] cellOut = new int[2];
	private final int statCount = 6;
	/**
	 * One row per company: [average buy price, share count]. A row is worth price * count / 100 in
	 * cash, with the price taken from column 0 of board.getPrices.
	 */
	private int[][] stockHoldings = {{ 0, 0 },{ 0, 0 },{ 0, 0 },{ 0, 0 },{ 0, 0 },{ 0, 0 },{ 0, 0 },{ 0, 0 },{ 0, 0 },{ 0, 0 }};
	/**
	 * One row per skill: [level, uses since the last level-up]. Level 0 makes the skill cost 999,
	 * so it cannot be used.
	 */
	private int[][] skillLevels = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
	private String[] meetingTexts = null;
	/**
	 * Order matches the cases of triggerStoryEvent; <T> receives the amount, the day count or the
	 * skill name.
	 */
	private static String[] eventStories = 
							{"[F]<M>[A]：李大夫，近来身体多有不适，不知是不是病了？\n" +
    							"[P]李大夫给[F]<M>[P]探了探脉。。\n[F]" + 
    							"李大夫[A]：没啥大问题，是太累了，建议休息几天\n[F]"+
    							"<M>[P]决定作一次[C]<T>[P]天的短期旅游。"
  								,"[F]<M>[A]：陈半仙，看看我近来运气如何？\n[F]" + 
    							"陈半仙[A]：这个，天机不可泻露。。\n" + 
    							"[P]<M>掏出100元交给[F]陈半仙[A]\n[F]" + 
    							"陈半仙[A]：恭喜，恭喜，近来有意外之财。\n[F]" + 
    							"<M>[P]店面高价转让，获利[C]<T>[P]元。"
								,"[F]<M>[A]：陈半仙，我近来运气如何？\n[F]"+
    							"陈半仙[A]：这个，老规矩啦。。\n"+
    							"[F]<M>[P]掏出100元交给[F]陈半仙[A]\n" + 
    							"[F]陈半仙[A]：不好了，近日有无妄之灾。\n" + 
    							"[F]<M>[P]遭遇车祸，治疗花费[C]<T>[P]元"
								,"[P]听说[F]<M>[P]从一江湖郎中买了一只千年何首乌，吃了后精神百倍，不眠不休。",
							    "[P]听说[F]<M>[P]乱吃蒙古大夫开的偏方，上吐下泄，休息了几天才好一点",
						        "[F]<M>[A]：比尔先生，比尔先生。。。\n"+ 
    							"[F]比尔[A]：(冷淡的)我姓盖茨，你有事吗？\n"+ 
    							"[F]<M>[A]：先生商界奇才，天上少有，世上无双。我对先生的敬仰之心，有如滔滔江水，绵绵不绝，又如。。。\n"+ 
    							"[F]比尔[A]：你说话挺招人喜欢，这样吧，我教你一点东西。\n"+ 
    							"[F]<M>[P]学到一些[C]<T>[P]的技能。"};

	/**
	 * Order matches the cases of triggerBankEvent; <T> receives the amount.
	 */
	private static String[] bankEvents = {
								"银行派发利息，[F]<M>[A]领取利息金额[C]<T>[A]元。",
 								"政府鼓励民营企业发展，返还[F]<M>[A]税金[C]<T>[A]元。",
								"政府严厉打击偷税，[F]<M>[A]补交税金[C]<T>[A]元",
								"[F]<M>[A]违章建房，被市政罚款[C]<T>[A]元",
								"[F]<M>[A]被评为市十佳民营企业家，获取奖金[C]<T>[A]元。"
           					};

	/**
	 * Skill menu column headings: skill, mood cost, level.
	 */
	private static String[] menuLabels = { "计谋", "耗体力", "等级" };
        private static String upgradeNote = "\n[H]通过不断实践，[F]<M>[H]的[C]<T>[H]技巧有了大幅度提高。";
        /**
         * Row index is the skill index used by skillCosts, skillLevels and useSkill. Column 0 is
         * the name and column 1 the report template.
         */
        private static String[][] specialMoves = {
                { "太空步", "[F]<M>[A]使出[C]太空步[A]绝技，正好走了[C]<T>[A]步，哇！老师，有人作弊呢。" },
                { "养家糊口", "[F]<M>[A]在快餐店洗18小时盘子挣了[C]<T>[A]元，有家的人不容易啊。" },
                { "巧取豪夺", "[F]<M>[A]使出[C]巧取豪夺[A]绝技，把[F]<T>[A]的土地据为己有。\n[F]<T>[A]：真无耻啊。\n[F]<M>[A]：我付钱了啊。" },
		{ "暴风骤雨", "[F]<M>[A]使出[C]暴风骤雨[A]绝技，把一处[F]<T>[A]的房屋夷为平地。\n[F]<M>[A]：好爽啊。。。\n[F]<T>[A]：没品位。" },
		{ "苦口婆心", "[F]<M>[A]：[F]<T>[A],工作辛苦啊。\n[F]<T>[A]：是啊，真想休息几天\n" +
			"[F]<M>[A]：不如出去转转，调整一下？\n[F]<T>[A]：你说的有道理。\n[P]([F]<T>[P]听从[F]<M>[P]的劝告，决定出去旅游[C]<K>[P]天)" },
		{ "妙手空空", "[F]<M>[A]使出[C]妙手空空[A]绝技，从[F]<T>[A]处偷到[C]<K>[A]元。\n[F]<T>[A]：我要报警啦。" },
		{ "欺行霸市", "[F]<M>[A]撕下温情默默的假面孔，顿时露出一幅[C]欺行霸市[A]真面目，顿时路人侧目。[F]<M>[A]：谁碰我，我砍谁！\n[P]看来[C]<T>[P]个回合内没人敢碰了。" } };

	/**
	 * One row of starting levels per playerId 1 to 3, copied by resetPlayer.
	 */
	private static int[][] initialSkillLevels = {
                { 1, 3, 1, 0, 0, 1, 0 },
                { 0, 1, 3, 1, 0, 0, 1 },
                { 0, 0, 1, 3, 2, 0, 0 } };

	private static String fineText = "[P]但是[F]<M>[A]眼一瞪，挽起衣袖，露出左臂醒目的青龙纹身。\n"+"[F]<M>[A]：怎么？我的钱也要收，活的不耐烦了。我还缺钱花呢。\n[F]<T>[P]一下焉了，反而奉上500元保护费";

	/**
	 * Base mood cost per skill, scaled by level in getSkillCost.
	 */
	private static int[] skillCosts = {40, 12, 100, 60, 40, 30, 70};
	private static String[] assetNames = { "现金", "土地", "房产", "股票", "体力", "友好", "总计" };
	/**
	 * Read by index: 0 buy prompt, 1 build prompt, 2 rest days left, 3 rent waived, 4 rent due, 5
	 * shares sold, 6 shares bought.
	 */
	private static String[] tradeTexts = { "地价<T>，购买？", "造价<T>，盖楼？", "[F]<M>[A]旅游中还有[C]<T>[A]天",
					"地主[F]<M>[A]旅游中，免付租金。\n[F]<T>[A]：哇，真走运", "本地属于[F]<M>[A]，需要支付[C]<T>[A]元租金\n",
					"[F]<M>[A]卖出一些[C]<T>[A]公司的股票", "[F]<M>[A]买进一些[C]<T>[A]公司的股票" };
        private static String[] stockColumns = { "公司", "现价", "涨幅", "持有" };

	public Player(int id, String spriteName, CityMap board, String playerName, Player[] players,
				  TypewriterBox messageBox, Image dieImage, Image tileImage, Font font,
				  Image moneyIcon) throws Exception {
		this.font = font;
		dialog = new ChoiceDialog(tileImage, font);
		this.moneyIcon = moneyIcon;
		playerId = id;
		this.dieImage = dieImage;
		this.board = board;
		this.players = players;
		this.messageBox = messageBox;
		// Every playerId except 1 is played by the computer. Such a player buys, trades stocks and
		// uses skills automatically, and handleTouch ignores it.
		isComputer = id != 1;
		this.playerName = playerName;
		// Image.createImage throws if the resource is absent, so construction fails for an unknown
		// sprite name.
		spriteSheet =  Image.createImage("/" + spriteName + ".png");
		// The sheet holds eight frames side by side; drawPlayer picks frame spriteIndex * 2 +
		// frameOffset.
		frameWidth = spriteSheet.getWidth() / 8;
		frameHeight = spriteSheet.getHeight();
		// Inactive until reset starts a game.
		state = -1;
	}

	String getName() {
		return playerName;
	}

	int getCash() {
		return cash;
	}

	/**
	 * Must mirror writeState field for field; changing the order in only one of them makes later
	 * loads read shifted values. A leading -1 or 9 means nothing else was stored, and state is
	 * read twice because it is written twice. Fields not listed here, such as tourIndex,
	 * pendingAction, meetsPlayerId and the text tables, keep their current values.
	 */
	void readState(DataInputStream in) throws Exception {
		state = in.readInt();
		if (state == -1 || state == 9) {
			return;
		} else {
			for (int i = 0; i < stockHoldings.length; i++) {
				stockHoldings[i][0] = in.readInt();
				stockHoldings[i][1] = in.readInt();
			}

			for (int i = 0; i < skillLevels.length; i++) {
				skillLevels[i][0] = in.readInt();
				skillLevels[i][1] = in.readInt();
			}

			spriteIndex = in.readInt();
			frameOffset = in.readInt();
			cash = in.readInt();
			friendliness = in.readInt();
			mood = in.readInt();
			state = in.readInt();
			selected = in.readInt();
			cellX = in.readInt();
			cellY = in.readInt();
			targetX = in.readInt();
			targetY = in.readInt();
			waitTicks = in.readInt();
			posX = in.readInt();
			posY = in.readInt();
			stepCounter = in.readInt();
			stepsLeft = in.readInt();
			lastCost = in.readInt();
			restTurns = in.readInt();
			protectTurns = in.readInt();
			endMode = in.readInt();

			// A player whose restored state is done gets its sprite hidden.
			if (isDone()) {
				spriteIndex = -1;
			}
		}
	}

	void writeState(DataOutputStream out) throws Exception {
		out.writeInt(state);
		if (state == -1 || state == 9) {
			return;
		} else {
			for (int i = 0; i < stockHoldings.length; i++) {
				out.writeInt(stockHoldings[i][0]);
				out.writeInt(stockHoldings[i][1]);
			}

			for (int i = 0; i < skillLevels.length; i++) {
				out.writeInt(skillLevels[i][0]);
				out.writeInt(skillLevels[i][1]);
			}

			out.writeInt(spriteIndex);
			out.writeInt(frameOffset);
			out.writeInt(cash);
			out.writeInt(friendliness);
			out.writeInt(mood);
			out.writeInt(state);
			out.writeInt(selected);
			out.writeInt(cellX);
			out.writeInt(cellY);
			out.writeInt(targetX);
			out.writeInt(targetY);
			out.writeInt(waitTicks);
			out.writeInt(posX);
			out.writeInt(posY);
			out.writeInt(stepCounter);
			out.writeInt(stepsLeft);
			out.writeInt(lastCost);
			out.writeInt(restTurns);
			out.writeInt(protectTurns);
			out.writeInt(endMode);
		}
	}

	/**
	 * Prepares a new game. Skill levels, restTurns and protectTurns are left as they are;
	 * resetPlayer handles those. STATE_BEGIN makes the next update place the player.
	 */
	void reset(int money, String[] events, String[] meetings, int partnerId) {
		for (int i = 0; i < stockHoldings.length; i++) {
			stockHoldings[i][0] = 0;
			stockHoldings[i][1] = 0;
		}

		state = STATE_BEGIN;
		eventTexts = events;
		meetsPlayerId = partnerId;
		meetingTexts = meetings;

		frameOffset = 0;

		cash = money;
		friendliness = 0;
		mood = 100;
		selected = 0;
		pendingAction = 0;
	}

	/**
	 * Puts the player on a random cell, picks the first direction of travel, shows the opening
	 * text and waits, so the first die spin comes after the WAIT countdown.
	 */
	private void beginTurn(GameFlow gameManager) {
		cellX = board.pickRandomColumn();
		cellY = board.pickRandomRow(cellX);
		posX = board.centerX(cellX);
		posY = board.centerY(cellY);
		spriteIndex = board.chooseNextStep(cellX, cellY, spriteIndex, cellOut);
		targetX = cellOut[0];
		targetY = cellOut[1];
		frameOffset = 0;
		board.scrollTo(posX, posY);
		messageBox.start(eventTexts[0], null, 2);
		waitTicks = 2;
		setWaiting();
	}

	/**
	 * Four ticks of WAIT before the turn passes; most landing results end here.
	 */
	private void setWaiting() {
		state = STATE_WAIT;
		stepCounter = 4;
	}

        /**
         * Flips the animation frame on every third call: waitTicks goes 2, 1, 0, then it flips and
         * resets to 2. Returns whether a flip happened.
         */
        private boolean tickDelay() {
		if (waitTicks > 0) {
			waitTicks--;
			return false;
		} else {
			frameOffset = 1 - frameOffset;
			waitTicks = 2;
			return true;
		}
	}

	boolean isWon() {
		return state == 8;
	}

	boolean isDone() {
		return state == 9 || state == -1;
	}

	/**
	 * Counts this player too, so a result of 1 means only this player is left.
	 */
	int countActivePlayers() {
		int activeCount = 0;
		for (int i = 0; i < players.length; i++) {
			if (players[i].isDone() == false) activeCount++;
		}
		return activeCount;
	}

	/**
	 * Runs on every DECIDE tick and checks, in order: bankruptcy, last player standing, resting, a
	 * computer skill, then the die.
	 */
	private void takeTurn(GameFlow gameManager, SplashScreen screen) {

		// Bankrupt: passes the turn, clears every tile this player owns and sets state 9, which
		// the next update turns into -1.
		if (cash <= 0) {
			messageBox.start(eventTexts[4], null, 3);
			gameManager.nextPlayer();
			board.clearTileKind(playerId);
			state = 9;
			return;
		}
		// update has no case for state 8, so a winner stays there.
		if (countActivePlayers() == 1) {
			messageBox.start(eventTexts[5], null, 3);
			state = 8;
			return;
		}
		// Resting uses up the whole turn, one rest turn per turn.
		if (restTurns > 0) {
			messageBox.start(formatMessage(tradeTexts[2], playerName, restTurns + "", null), null, 2);
			setWaiting();
			restTurns--;
			return;
		}
		if (isComputer) {
			// Only draws from 1 to 6 lead to a skill, so the tour skill 0 is never chosen here.
			// The method returns whenever the drawn skill is usable, even if the checks below
			// reject it, so the die waits for the next tick.
			int skill = Math.abs(board.nextRandom()) % 20;
			if (skill > 0 && skill < skillCosts.length && canUseSkill(skill)) {
                                if (skill == skillCosts.length - 1) {
				    int myBuildings = getStat(2);
				    int myLots = getStat(1);
                                    int othersBuildings = 0;
                                    for (int i = 0; i < players.length; i++) {
                                        if (players[i] == this || players[i].isDone()) continue;
                                        othersBuildings += players[i].getStat(2);
                                    }
                                    // Protection is used only when cash is under 20000 and the
                                    // other active players' property value is above both this
                                    // player's property value and lot count.
                                    if (cash < 20000 && othersBuildings > myBuildings && othersBuildings > myLots) {
                                        useSkill(skill);
                                    }
                                }
                                else if (skill == 1) {
                                    // The earning skill is used when cash is low or mood is nearly
                                    // full.
                                    if (cash < 15000 || mood > 90) {
                                        useSkill(skill);
                                    }
                                }
                                else {
                                    useSkill(skill);
                                }
                                return;
                        }
		}

		// While stepCounter is above 4 the face is rerolled every tick; this is the spinning die
		// that drawDieBox shows.
		if (stepCounter > 4)
			stepsLeft = Math.abs(board.nextRandom()) % 6;

		if (stepCounter == 0) {
			state = STATE_MOVE;
			// A smaller roll gives a larger mood gain: face 5 adds 1 or 2, face 0 adds 1 to 7.
			mood += 1+ Math.abs(board.nextRandom()) % (7- stepsLeft);
                        if (mood > 100) mood = 100;
                }
		else if (stepCounter > 0) {
			// Computer players count down on their own. A human's counter stays above 4 until a
			// tap in handleTouch drops it to 4.
			if (isComputer)
				stepCounter--;
			else if (stepCounter <= 4) {
				stepCounter--;
			}
		}
	}

	/**
	 * Moves the sprite stepCounter sixths of the way from the current cell to the target. Example:
	 * centres 0 and 24 with stepCounter 3 give 0 + 24 * 3 / 6 = 12.
	 */
	private void interpolatePosition() {
		int startX = board.centerX(cellX), startY = board.centerY(cellY);
		int endX = board.centerX(targetX), endY = board.centerY(targetY);
		posX = startX + ((endX - startX) * stepCounter / 6);
		posY = startY + ((endY - startY) * stepCounter / 6);
	}

	/**
	 * Each cell takes six calls: at counter 0 the next cell is chosen, counters 1 to 5 slide, and
	 * at 5 the move commits the cell and returns the counter to 0.
	 */
	private void moveStep(GameFlow gameManager) {
		// Reached when decideAction set no state of its own, so the move ends as a plain wait.
		if (stepsLeft < 0) {
			setWaiting();
			return;
		}
                
		tickDelay();
		board.markDirty();
                
		if (stepCounter == 0) {
			spriteIndex = board.chooseNextStep(cellX, cellY, spriteIndex, cellOut);
			targetX = cellOut[0];
			targetY = cellOut[1];
			stepCounter++;
			interpolatePosition();
		}
		else if (stepCounter < 5) {
			stepCounter++;
			interpolatePosition();
		}
		else {
			// The cell is committed before interpolating, so start and end coincide and the sprite
			// snaps exactly onto the new cell centre.
			cellX = targetX;
			cellY = targetY;
			stepCounter++;
			interpolatePosition();
			stepCounter = 0;
			stepsLeft--;
			// With no steps left the landing is resolved. A stock cell passed on the way opens
			// trading, and endMode 2 makes the trade resume the move.
			if (stepsLeft < 0) {
				decideAction(gameManager);
			}
			else if (board.getTileEvent(cellX, cellY) == 1) {
				endMode = 2;
				tradeStocks();
			}
		}
	}

	/**
	 * Acts on the lot that findAdjacentTile links to the current cell, split three ways by the
	 * lot's owner kind: 0 unowned, this playerId, or another player's id.
	 */
	private void landOnCell(GameFlow gameManager) {

		int lot = board.findAdjacentTile(cellX, cellY, cellOut);
		targetX = cellOut[0];
		targetY = cellOut[1];
		if (lot < 0) {
			setWaiting();
			return;
		}

		int theKind = board.getKind(lot);
		int theLevel = board.getLevel(lot);
		lastCost = board.getRent(lot);
		int share = board.calcShare(lastCost, theLevel);
		// Purchase price is rent plus calcShare of the rent at the lot's level.
		if (theKind == 0) {
			lastCost += share;
			// When the player cannot afford the lot, the turn simply ends; only the human sees
			// eventTexts[1].
			if (cash < lastCost) {
				setWaiting();
				if(!isComputer) messageBox.start(eventTexts[1], null, 2);
				return;
			}
			if (isComputer) {
				board.setTileKind(targetX, targetY, playerId);
				cash -= lastCost;
				setWaiting();
				return;
			}

			dialog.open(formatMessage(tradeTexts[0], "", lastCost + "", null));
			state = STATE_MESSAGE;
		}
		else if (theKind == playerId) {
			lastCost = board.calcShare(lastCost, theLevel + 1);
			if (cash < lastCost) {
				setWaiting();
				if(!isComputer) messageBox.start(eventTexts[1], null, 2);
				return;
			}
			if (theLevel >= 3) {
				setWaiting();
				return;
			}
			if (isComputer) {
				board.raiseTileLevel(targetX, targetY, false);
				cash -= lastCost;
				setWaiting();
				return;
			}

			dialog.open(formatMessage(tradeTexts[1], "", lastCost + "", null));
			state = STATE_PAY;
		}
		else {
			// A resting owner waives the rent.
			if (players[theKind - 1].restTurns > 0) {
				messageBox.start(formatMessage(tradeTexts[3], players[theKind - 1].getName(), playerName, null), null,
						2);
				setWaiting();
				return;
			}
			{
				// Rent comes from neighborBonus for the owner and the mover's cell, not from
				// lastCost.
				int tax = board.neighborBonus(theKind, cellX, cellY);

				// Protection reverses the payment: the owner hands over 500 while the message
				// still quotes the rent.
				if (protectTurns > 0) {
					cash += 500;
					players[theKind - 1].cash -= 500;
					String message = formatMessage(tradeTexts[4], players[theKind - 1].getName(), tax + "", null)
							+ formatMessage(fineText, playerName, players[theKind - 1].playerName, null);
					messageBox.start(message, null, 3);
					setWaiting();
					return;
				}
				cash -= tax;
				players[theKind - 1].cash += tax;

				String eventStr = formatMessage(tradeTexts[4], players[theKind - 1].getName(), tax + "", null);
				// Rents under 1600 get the eventTexts[2] remark, larger ones eventTexts[3].
				if (tax < 1600)
					eventStr += formatMessage(eventTexts[2], players[theKind - 1].playerName, null, null);
				else
					eventStr += formatMessage(eventTexts[3], players[theKind - 1].playerName, null, null);
				messageBox.start(eventStr, null, 3);
				setWaiting();
				return;
			}
		}
	}

	int getCellY() {
		return cellY;
	}

	int getCellX() {
		return cellX;
	}

	/**
	 * Compares the on-screen x (map position plus scroll offset) with the screen centre.
	 */
	boolean isLeftHalf() {
		return posX + board.getOffsetX() < BaseCanvas.screenWidth / 2;
	}
	
	/**
	 * A computer player makes one trade per visit: it sells its most profitable holding if that
	 * profit exceeds 200, otherwise it buys 50 shares of the fastest riser when cash is above
	 * three times their cost. A human player gets the stock menu instead.
	 */
	private void tradeStocks() {
		if (isComputer) {
			int[][] stockPrices = board.getPrices();
			String[] stockNames = board.getNicknames();

			int minProfit = 0;
			int bestSellStock = -1;
			int bestBuyStock = -1;
			int bestValue = 0;
			for (int i = 0; i < stockHoldings.length; i++) {
				// The first company always starts as the buy candidate, even at 80000 or more; a
				// later one replaces it only with a higher change and a price under 80000.
				if (bestBuyStock < 0) {
					bestBuyStock = i;
					bestValue = stockPrices[i][2];
				}
				else {
					if (bestValue < stockPrices[i][2] && stockPrices[i][0] < 80000) {
						bestBuyStock = i;
						bestValue = stockPrices[i][2];
					}
				}
				if (stockHoldings[i][1] > 0) {
					// Profit in cash units. Example: average 1000, price 1500, 50 shares gives 500
					// * 50 / 100 = 250, which is above 200, so that holding is sold.
					int theProfit = (stockPrices[i][0] - stockHoldings[i][0]) * stockHoldings[i][1] / 100;
					if (bestSellStock < 0) {
						bestSellStock = i;
						minProfit = theProfit;
					}
					else {
						if (minProfit < theProfit) {
							bestSellStock = i;
							minProfit = theProfit;
						}
					}
				}
			}
			// 50 shares cost price * 50 / 100, which is price / 2.
			int amount = stockPrices[bestBuyStock][0] / 2;
			if (minProfit > 200) {
				messageBox.start(formatMessage(tradeTexts[5], playerName, stockNames[bestSellStock], null), null, 2);
				cash += stockPrices[bestSellStock][0] * stockHoldings[bestSellStock][1] / 100;
				stockHoldings[bestSellStock][0] = 0;
				stockHoldings[bestSellStock][1] = 0;
			}
			else {
				if (cash > 3 * amount) {
					messageBox.start(formatMessage(tradeTexts[6], playerName, stockNames[bestBuyStock], null), null, 2);
					cash -= amount;
					// Weighted average of the old and new shares. Example: 50 held at 1000, then
					// 50 bought at 2000, gives (100000 + 50000) / 100 = 1500 for 100 shares.
					stockHoldings[bestBuyStock][0] = (stockPrices[bestBuyStock][0] * 50 + stockHoldings[bestBuyStock][0] * stockHoldings[bestBuyStock][1])
												 / (50 + stockHoldings[bestBuyStock][1]);
					stockHoldings[bestBuyStock][1] += 50;
				}
			}
			if (endMode == 1)
				setWaiting();
			else {
				state = STATE_MOVE;
				stepCounter = 0;
			}
		}
		else {
			state = STATE_TRADE;
			selected = 0;
			pendingAction = 0;
		}
	}

	/**
	 * True in the states that wait for a dialog answer or a menu tap.
	 */
	boolean isBusy() {
		switch (state) {
		case STATE_MESSAGE:
		case STATE_PAY:
		case STATE_TRADE:
		case 7:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Events 0 and 2 add or remove 1 to 4 percent of cash, for example 3 * 5000 / 100 = 150.
	 * Events 1, 3 and 4 use fixed ranges scaled by the board multiplier. The amount shown is
	 * always positive; the case decides its sign.
	 */
	private void triggerBankEvent() {
		int eventValue = (Math.abs(board.nextRandom()) % bankEvents.length);
		int theChange = 0;
                switch (eventValue) {
			case 0:
				theChange = ((Math.abs(board.nextRandom()) % 4) + 1) * cash / 100;
				cash += theChange;
				break;
			case 1:
				theChange = (Math.abs(board.nextRandom()) % 4000 + 100) * board.getMultiplier();
				cash += theChange;
				break;
			case 2:
				theChange = ((Math.abs(board.nextRandom()) % 4) + 1) * cash / 100;
				cash -= theChange;
				break;
                        case 4:
                                theChange = (Math.abs(board.nextRandom()) % 3000 + 100) * board.getMultiplier();
				cash += theChange;
				break;
                        case 3:
			        theChange = ((Math.abs(board.nextRandom()) % 8) * 200 + 200) * board.getMultiplier();
				cash -= theChange;
                }
		
		String eventStr = formatMessage(bankEvents[eventValue], playerName, theChange + "", null);
		messageBox.start(eventStr, null, 3);
		setWaiting();
	}

	// 将文本中的 <M>、<T>、<K> 占位符替换为对应的名字或数值
	private String formatMessage(String inStr, String actor, String targetName, String objname) {
		String retStr = "";
		char readChar;
		for (int i = 0; i < inStr.length(); i++) {
			readChar = inStr.charAt(i);
			if (readChar == '<' && i + 2 < inStr.length()) {
				if (inStr.charAt(i + 2) == '>') {
					readChar = inStr.charAt(i + 1);
					if (readChar == 'M') {
						if (actor != null) {
							retStr += actor;
						}
					}
					else {
						if (readChar == 'K') {
							if (objname != null) {
								retStr += objname;
							}
						}
						else {
							if (readChar == 'T') {
								if (targetName != null) {
									retStr += targetName;
								}
							}
						}
					}
				}
				i += 2;
			}
			else {
				retStr += readChar;
			}
		}
		return retStr;
	}

       private void triggerStoryEvent() {
		// Draws 0 to 6 and clamps to 5, so the skill lesson comes up twice as often as each other
		// story.
		int eventValue = Math.abs(board.nextRandom()) % (eventStories.length + 1);
		if (eventValue > eventStories.length -1) eventValue = eventStories.length - 1;
		String tempStr = "";
		switch (eventValue) {
		case 0:
			// Rests 1 to 4 turns and gains 20 mood for each turn, capped at 100.
			int turns = Math.abs(board.nextRandom()) % 4 + 1;
			restTurns = turns;
			mood += turns * 20;
			if (mood > 100) mood = 100;
			tempStr += turns;
			break;
		case 1:
			// Net gain is the drawn amount minus the 100 fee paid to the fortune teller.
			int nextCash = (Math.abs(board.nextRandom() % 2000) + 100) * board.getMultiplier();
			cash += nextCash;
			cash -= 100;
			tempStr += nextCash;
			break;
		case 2:
			int theChange = (Math.abs(board.nextRandom() % 2000) + 100) * board.getMultiplier();
			cash -= theChange;
			cash -= 100;
			tempStr += theChange;
			break;
		case 3:
			mood = 100;
			break;
		case 4:
			mood = 0;
			break;
		case 5:
			// Raises a random skill by one level, which can make a level-0 skill usable.
			int nextValue = (Math.abs(board.nextRandom()) % skillLevels.length);
			skillLevels[nextValue][0]++;
			tempStr = specialMoves[nextValue][0];
			break;
		}
		String eventStr = formatMessage(eventStories[eventValue], playerName, tempStr, null);
		messageBox.start(eventStr, null, 3);
		setWaiting();
	}

	/**
	 * Runs on another player with the mover as argument. It fires when the mover stands on this
	 * player's cell and this player's meetsPlayerId equals the mover's playerId. It raises this
	 * player's friendliness, shown as stat 5.
	 */
	private boolean checkMeet(Player other) {

		if (meetingTexts == null || isDone())
			return false;

		if (cellX == other.cellX && cellY == other.cellY && meetsPlayerId == other.playerId) {
			int ev = Math.abs(board.nextRandom()) % meetingTexts.length;
			messageBox.start(meetingTexts[ev], null, 3);
			friendliness++;
			return true;
		}
		return false;
	}

	/**
	 * A meeting takes priority and ends the turn. Otherwise the tile event decides: -1 land, 1
	 * stocks, 2 bank, 3 story. Any other value sets no state, so the next moveStep sees stepsLeft
	 * below zero and waits.
	 */
	private void decideAction(GameFlow gameManager) {

		for (int i = 0; i < players.length; i++) {
			if (players[i] == this)
				continue;
			if (players[i].checkMeet(this)) {
				setWaiting();
				return;
			}
		}

		switch (board.getTileEvent(cellX, cellY)) {

		case NO_CELL:
			landOnCell(gameManager);
			return;
		case 1:
			endMode = 1;
			tradeStocks();
			return;
		case 2:
			triggerBankEvent(); 
			return;
		case 3:
			triggerStoryEvent();
			return;
		}
	}

	/**
	 * Advances one frame and returns whether the screen needs a redraw.
	 */
	boolean update(GameFlow gameManager, SplashScreen screen) {

		// A bankrupt player passes from 9 to -1 here and stops taking part.
		if (state == 9 || state == -1) {
			state = -1;
			return false;
		}

		boolean changed = false;
		// In BEGIN the position is not set yet, so no scroll is done.
		if (state != STATE_BEGIN)
			changed = board.scrollTo(posX, posY);

		switch (state) {
		case STATE_BEGIN:
			beginTurn(gameManager);
			changed = true;
			break;
		case STATE_DECIDE:
			takeTurn(gameManager, screen);
			changed = true;
			break;
		case STATE_MOVE:
			moveStep(gameManager);
			changed = true;
			break;
		case STATE_MESSAGE: {
			// YES buys the lot at lastCost, NO just ends the turn, TIMEOUT only redraws, and any
			// other result keeps the dialog open.
			switch (dialog.poll()) {
			case ChoiceDialog.RESULT_YES:
				cash -= lastCost;
				board.setTileKind(targetX, targetY, playerId);

				setWaiting();
				changed = true;
				break;
			case ChoiceDialog.RESULT_NO:
				setWaiting();
				changed = true;
				break;
			case ChoiceDialog.RESULT_TIMEOUT:
				changed = true;
			}
		}
			break;
		// Once the countdown ends, the next DECIDE is set up with a high counter so the die spins,
		// a face is rolled, protection is counted down and the turn passes, unless cash ran out;
		// takeTurn passes it in that case.
		case STATE_WAIT:
			if (stepCounter > 0) {
				stepCounter--;
				break;
			}
			state = STATE_DECIDE;
			stepCounter = board.nextRandom() % 4 + 10;
			stepsLeft = Math.abs(board.nextRandom()) % 6;
			if (protectTurns > 0)
				protectTurns--;
			if (cash > 0)
				gameManager.nextPlayer();
			changed = true;
			break;
		case STATE_PAY: {
			// YES raises the lot at lastCost; the other results behave as in the purchase dialog.
			switch (dialog.poll()) {
			case ChoiceDialog.RESULT_YES:
				cash -= lastCost;
				board.raiseTileLevel(targetX, targetY, false);

				setWaiting();
				changed = true;
				break;
			case ChoiceDialog.RESULT_NO:
				setWaiting();
				changed = true;
				break;
			case ChoiceDialog.RESULT_TIMEOUT:
				changed = true;
			}
		}
			break;
		case STATE_TRADE:
			if (handleTradeMenu())
				changed = true;
			break;
		case 7:
			if (handleChoice())
				changed = true;
			break;
		}

		return changed;
	}

        // 重置玩家状态
	void resetPlayer(boolean resetSkills) {
		dialog.close();
		if (resetSkills) {
			for (int i = 0; i < skillLevels.length; i++) {
				skillLevels[i][0] = initialSkillLevels[playerId - 1][i];
				skillLevels[i][1] = 0;
			}
		}

		meetsPlayerId = 0;
		spriteIndex = -1;
		state = -1;
		eventTexts = null;
		meetingTexts = null;
		friendliness = 0;
		restTurns = 0;
		protectTurns = 0;
		mood = 100;
	}

	/**
	 * dieImage is a strip of square die faces; the clip shows face stepsLeft only.
	 */
	private void drawDieBox(Graphics g) {
		Font f = g.getFont();
		String buttonStr = playerName;
		int textWidth = f.stringWidth(buttonStr);
		int iconWidth = dieImage.getHeight();
		int w = 1;
		int h = 1;
		int width = textWidth + iconWidth + 6;
		int height = f.getHeight() + 4;
		// The box is sized to the name plus the icon, and made at least tall enough for the die
		// face.
		if (height < iconWidth + 4)
			height = iconWidth + 4;
		dialog.drawButton(w, h, width, height, g, buttonStr, true, false, true);
		int x = w + textWidth + 4;
		int y = h + (height - iconWidth) / 2;
		g.setClip(x, y, iconWidth, iconWidth);
		g.drawImage(dieImage, x - stepsLeft * iconWidth, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	}

	int getState() {
		return state;
	}

	void drawPlayer(Graphics g) {
		if (spriteIndex == -1 || state == -1) return;
		// Hidden while the full-screen stock or skill menu covers the board.
		if (state == STATE_TRADE || state == 7) return;

		// Centres the frame on posX and puts its bottom 6 pixels below posY.
		int x = posX + board.getOffsetX() - (frameWidth >> 1);
		int y = posY + board.getOffsetY() + 6 - frameHeight;
		g.setClip(x, y, frameWidth, frameHeight);
		// The clip limits drawing to one frame, and the image is shifted left to the frame
		// spriteIndex * 2 + frameOffset.
		g.drawImage(spriteSheet, x - (spriteIndex * 2 + frameOffset) * frameWidth, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	}

	void drawHud(Graphics g) {

		if (state == STATE_BEGIN) {
			return;
		}

		g.setFont(font);
		int height = font.getHeight() + 2;

		String theStr = "物价:" + board.getMultiplier();

		int x = 2;
		int y = BaseCanvas.screenHeight - height;

		// Each string is drawn in white one pixel lower-right, then in dark red, giving a shadow.
		g.setColor(0xFFFFFF);
		g.drawString(theStr, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x6F0000);
		g.drawString(theStr, x, y + 1, Graphics.TOP | Graphics.LEFT);

		x += font.stringWidth(theStr) + 16;

		int[] points = { cash, mood };

		// moneyIcon is a strip of square icons: frame 0 goes with cash and frame 1 with mood.
		int theWidth = moneyIcon.getHeight();
		for (int i = 0; i < points.length; i++) {
			g.setClip(x, y, theWidth, height);
			g.drawImage(moneyIcon, x - i * theWidth, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
			g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

			x += theWidth + 1;
			g.setColor(0xFFFFFF);
			theStr = "" + points[i];
			g.drawString(theStr, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x6F0000);
			g.drawString(theStr, x, y + 1, Graphics.TOP | Graphics.LEFT);
			x += font.stringWidth(theStr) + 16;
		}

		// Dialogs and menus appear only after the message box has finished its text.
		if (!messageBox.isDone())
			return;

		switch (state) {
		case STATE_DECIDE:
			drawDieBox(g);
			break;
		case STATE_MESSAGE:
		case STATE_PAY:
			dialog.render(g);
			break;
		case STATE_TRADE:
			drawStockMenu(g);
			break;
		case 7:
			drawSkillMenu(g);
			break;
		}
	}

	/**
	 * Shows a hundredths value with at most one decimal. 12345 gives "123.4", 1205 gives "12",
	 * -150 gives "-1.5" and -50 gives "-0.5".
	 */
	private String formatMoney(int val) {
		String retStr = "" + (val / 100);
		int mod = Math.abs((val % 100) / 10);
		if (mod > 0)
			retStr = (val < 0 && val > -100 ? "-" : "") + retStr + "." + mod;
		return retStr;
	}

	/**
	 * Consumes the pendingAction set by handleStockTouch. A single buy or sell ends the visit and
	 * leaves by the endMode rule.
	 */
	private boolean handleTradeMenu() {
		if (selected < 0 || selected > stockHoldings.length) {
			return false;
		}
                int[][] stockPrices = board.getPrices();
		String[] stockNames = board.getNicknames();
		switch (pendingAction) {
		case 0:
			return false;
		case 1: {
			pendingAction = 0;
			// Needs strictly more cash than the cost, the same test drawStockMenu uses to show the
			// buy button.
			if (cash <= stockPrices[selected][0] / 2)
				return false;
			stockHoldings[selected][0] = (stockHoldings[selected][0] * stockHoldings[selected][1] + stockPrices[selected][0] * 50)
										 / (50 + stockHoldings[selected][1]);
			stockHoldings[selected][1] += 50;
			cash -= stockPrices[selected][0] / 2;
			messageBox.start(formatMessage(tradeTexts[6], playerName, stockNames[selected] + "", null), null, 2);
			if (endMode == 1)
				setWaiting();
			else {
				state = STATE_MOVE;
				stepCounter = 0;
			}
			board.markDirty();
			return true;
		}
		case 2:
			pendingAction = 0;
			if (stockHoldings[selected][1] <= 0)
				return false;
			// Sells the whole holding at the current price.
			cash += stockPrices[selected][0] * stockHoldings[selected][1] / 100;
			messageBox.start(formatMessage(tradeTexts[5], playerName, stockNames[selected] + "", null), null, 2);
			stockHoldings[selected][0] = 0;
			stockHoldings[selected][1] = 0;
			if (endMode == 1)
				setWaiting();
			else {
				state = STATE_MOVE;
				stepCounter = 0;
			}
			board.markDirty();
			return true;
		// 3 leaves without trading; 4 only asks for a redraw after a row was selected.
		case 3:
			pendingAction = 0;
			if (endMode == 1)
				setWaiting();
			else {
				state = STATE_MOVE;
				stepCounter = 0;
			}
			return true;
		case 4:
			pendingAction = 0;
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns the first other active player on this cell, in array order.
	 */
	private Player findPlayerHere() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] == this || players[i].isDone())
				continue;
			if (players[i].cellX == cellX && players[i].cellY == cellY)
				return players[i];
		}
		return null;
	}

	/**
	 * Cost is base * 5 / (4 + level), so a higher level makes a skill cheaper. Example: base 40
	 * costs 40 at level 1 and 20 at level 6. The value 999 is above the mood cap of 100, so it
	 * marks a skill that cannot be used, and the menu prints "---" for it.
	 */
	int getSkillCost(int index) {
		if (index < 0 || index >= skillCosts.length)
			return 999;
		if (skillLevels[index][0] <= 0)
			return 999;
		int theCost = (skillCosts[index] * 5) / (4 + skillLevels[index][0]);
		if (theCost < 1)
			theCost = 1;
		return theCost;
	}

	/**
	 * Mood is checked first, then each skill's own needs; skills 0 and 6 need nothing more.
	 */
	private boolean canUseSkill(int index) {
		if (mood < getSkillCost(index))
			return false;
		switch (index) {
		case 1:
			return board.isNextToCharacter(cellX, cellY);
		case 2: {
			int lot = board.findAdjacentTile(cellX, cellY, cellOut);
			if (lot < 0)
				return false;
			int theKind = board.getKind(lot);
			if (theKind == 0 || theKind == playerId) 
				return false;
			int theMoney = board.getRent(lot);
			int baseCost = board.getLevel(lot);
			// Needs the full price at level 1. useSkill divides the price by the level, so a
			// higher level pays less than this check requires.
			baseCost = theMoney + board.sumSeries(theMoney, baseCost);
			if (cash < baseCost)
				return false;
			return true;
		}
		case 3: {
			int lot = board.findAdjacentTile(cellX, cellY, cellOut);
			if (lot < 0)
				return false;
			int theKind = board.getKind(lot);
			if (theKind == 0 || theKind == playerId) 
				return false;
			int theLevel = board.getLevel(lot);
			if (theLevel <= 0)
				return false;
			return true;
		}
		case 4:
			return findPlayerHere() != null;
		case 5: {
			Player targetObject = findPlayerHere();
			if (targetObject == null)
				return false;
			if (targetObject.cash < 2000)
				return false;
			return true;
		}
		default:
			return true;
		}
	}

	/**
	 * Mood is deducted before the effect. The effect assumes canUseSkill passed, so the lot and
	 * the target player exist. Except for the tour, the state returns to DECIDE, so the player
	 * still rolls afterwards.
	 */
	private void useSkill(int index) {
		String text = "";
		String theObjName = "";
		mood = mood - getSkillCost(index);
		if (mood > 100) {
			state = STATE_DECIDE;
			return;
		}
		int skillLevel = skillLevels[index][0];
		switch (index) {
		case 0:
			// Face tourIndex moves tourIndex + 1 cells, the number shown in the report.
			stepsLeft = tourIndex;
			text = (1+tourIndex)+"";
			state = STATE_MOVE;
			stepCounter = 0;
			break;
		case 1: {
			int nextCash = Math.abs(board.nextRandom()) % 400 + (200 * (skillLevel));
			cash += nextCash;
			text += nextCash;
			state = STATE_DECIDE;
		}
			break;
		case 2: {
			int lot = board.findAdjacentTile(cellX, cellY, cellOut);
			int theKind = board.getKind(lot);
			int theValue = board.getRent(lot);
			int cost = board.getLevel(lot);
			// Example: lot value 3000 at skill level 2 pays 1500 to the owner, who then loses the
			// lot.
			theValue = (theValue + board.sumSeries(theValue, cost)) / skillLevel;
			cash -= theValue;
			players[theKind - 1].cash += theValue;
			board.setTileKind(cellOut[0], cellOut[1], playerId);
			text = players[theKind - 1].getName();
			state = STATE_DECIDE;
		}
			break;
		case 3: {
			int lot = board.findAdjacentTile(cellX, cellY, cellOut);
			board.raiseTileLevel(cellOut[0], cellOut[1], true);
			int theKind = board.getKind(lot);
			text = players[theKind - 1].getName();
			state = STATE_DECIDE;
			break;
		}
		case 4: {
			Player targetObject = findPlayerHere();
			// The target rests 0 to 3 turns plus the skill level, gaining 10 mood for each turn.
			int theLevel = Math.abs(board.nextRandom()) % 4 + skillLevel;
			targetObject.restTurns += theLevel;
			targetObject.mood += 10 * theLevel;
			if (targetObject.mood > 100) targetObject.mood = 100;
			text = targetObject.getName();
			theObjName += theLevel;
			state = STATE_DECIDE;
			break;
		}
		case 5:
			Player targetObject = findPlayerHere();
			int theMoney = Math.abs(board.nextRandom()) % 1800 + 600 * skillLevel;
			cash += theMoney;
			targetObject.cash -= theMoney;
			state = STATE_DECIDE;
			text = targetObject.getName();
			theObjName += theMoney;
			break;
		case 6:
			protectTurns = Math.abs(board.nextRandom()) % 4 + skillLevel;
			text += protectTurns;
			state = STATE_DECIDE;
			break;
		}
		String reportStr = formatMessage(specialMoves[index][1], playerName, text, theObjName);
		// A level-up needs more than (level + 1)^2 uses; at level 1 the fifth use raises the level
		// to 2.
		skillLevels[index][1]++;
		int nextLevel = skillLevels[index][0] + 1;
		if (skillLevels[index][1] > nextLevel * nextLevel) {
			skillLevels[index][0]++;
			skillLevels[index][1] = 0;
			reportStr += formatMessage(upgradeNote, playerName, specialMoves[index][0], null);
		}
		messageBox.start(reportStr, null, 3);
	}

	/**
	 * Consumes the pendingAction set by handleTouchMenu: 1 uses the selected skill if it is still
	 * allowed, 2 goes back to the die, 4 only redraws.
	 */
	private boolean handleChoice() {
		switch (pendingAction) {
		case 0:
			return false;
		case 1:
			if (canUseSkill(selected) == false)
				return false;
			useSkill(selected);
			board.markDirty();
			return true;
		case 2:
			state = STATE_DECIDE;
			board.markDirty();
			return true;
		case 4:
			pendingAction = 0;
			return true;
		}
		return false;
	}

	/**
	 * The geometry must match drawSkillMenu exactly, or taps land on the wrong rows or buttons.
	 */
	private void handleTouchMenu(int x, int y) {
		int skillCount = specialMoves.length;

		int h = font.getHeight() + 2;

		int steps = h;
		// First visible row. Example: a 160-pixel screen with 16-pixel rows and selected 7 gives 7
		// + 4 - 10 = 1.
		int stepLevel = selected + 4 - BaseCanvas.screenHeight / steps;
		if (stepLevel < 0)
			stepLevel = 0;

		int textY = steps;

		int w2 = BaseCanvas.screenWidth / 2;
		int buttonY = BaseCanvas.screenHeight - steps - 3;
		int width = font.stringWidth("干吧") + 8;

		int dx = (BaseCanvas.screenWidth - width * 2) / 4;

		if (BaseCanvas.contains(w2 - width - dx, buttonY, width, steps + 2, x, y) && canUseSkill(selected)) {
			pendingAction = 1;
		}
		else if (BaseCanvas.contains(w2 + dx, buttonY, width, steps + 2, x, y)) {
			pendingAction = 2;
		}
		else {
			for (int i = stepLevel; i < skillCount; i++) {
				if (BaseCanvas.contains(0, textY, BaseCanvas.screenWidth, h, x, y)) {
					pendingAction = 4;
					if (i == selected) {
                                            // Tapping the already-selected tour row cycles the
                                            // tour face 0 to 5 and back.
                                            if (selected == 0) {
                                                tourIndex = (tourIndex+1) % 6;
                                            }
                                        }
					else
						selected = i;
				}
				textY += steps;
			}
		}
	}

	private void drawSkillMenu(Graphics g) {
		int skillCount = specialMoves.length;

		int h = font.getHeight() + 2;

		g.setColor(0x000000);
		g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

		int steps = h;

		dialog.drawButton(0, 0, BaseCanvas.screenWidth, steps, g, null, true, false, false);

		// Headings sit at 0, 2w and 4w, the same x positions as the name, cost and level of each
		// row.
		int w = BaseCanvas.screenWidth / 5;

		int stepsY = 0;

		for (int i = 0; i < menuLabels.length; i++) {
			g.setColor(0xFFFFFF);
			g.drawString(menuLabels[i], 3 + w * i * 2, 2, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);
			g.drawString(menuLabels[i], 2 + w * i * 2, 1, Graphics.TOP | Graphics.LEFT);
		}

		int textY = stepsY + steps;

		int stepLevel = selected + 4 - BaseCanvas.screenHeight / steps;
		if (stepLevel < 0)
			stepLevel = 0;

		for (int i = stepLevel; i < skillCount; i++) {
			if (i == selected) {
				g.setColor(0xFFFFAF);
				g.drawRect(0, textY, BaseCanvas.screenWidth - 1, steps - 1);
			}
			// Skills that cannot be used now are drawn grey.
			g.setColor(canUseSkill(i) ? 0xFFFFEF : 0x7F7F7F);
			if (i == 0) {
				g.drawString(specialMoves[i][0] + "("+(tourIndex+1)+")", 0, textY + 1, Graphics.TOP | Graphics.LEFT);
			}
                        else {
				g.drawString(specialMoves[i][0], 0, textY + 1, Graphics.TOP | Graphics.LEFT);
                        }
			if (getSkillCost(i) > 100)
				g.drawString("---", w * 2 + 10, textY + 1, Graphics.TOP | Graphics.LEFT);
			else
				g.drawString("" + getSkillCost(i), w * 2 + 10, textY + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + skillLevels[i][0], w * 4 + 5, textY + 1, Graphics.TOP | Graphics.LEFT);
			textY += steps;
		}

		int w2 = BaseCanvas.screenWidth / 2;
		int y = BaseCanvas.screenHeight - steps - 3;
                int width = font.stringWidth("干吧") + 8;

		int dx = (BaseCanvas.screenWidth - width * 2) / 4;

		// The use button is drawn only when the selected skill is allowed, and handleTouchMenu
		// accepts the tap only under the same test.
		if (canUseSkill(selected)) {
			dialog.drawButton(w2 - width - dx, y, width, steps + 2, g, "干吧", true, true, true);
		}
		dialog.drawButton(w2 + dx, y, width, steps + 2, g, "走啦", true, true, true);
	}

	/**
	 * Indexes match assetNames: cash, tile count, property value, stock value, mood, friendliness
	 * and total. Any other index returns cash.
	 */
	int getStat(int index) {
		switch (index) {
		case 0:
			return cash;
		case 1:
			return board.countTiles(playerId);
		case 2:
                        return board.sumLevels(playerId);
		case 3:
			int stockValue = 0;
			int[][] stockPrices = board.getPrices();
			for (int i = 0; i < stockHoldings.length; i++) {
				if (stockHoldings[i][1] > 0)
					stockValue += stockPrices[i][0] * stockHoldings[i][1];
			}
			// The sum is divided once at the end, while stat 6 divides each row, so the two can
			// differ by rounding.
			return stockValue / 100;
		case 4:
			return mood;
		case 5:
			return friendliness;
		case 6:
			int totalValue = cash;
			totalValue += board.sumLotValue(playerId);
			int[][] stockPrices2 = board.getPrices();
			for (int i = 0; i < stockHoldings.length; i++) {
				if (stockHoldings[i][1] > 0)
					totalValue += stockPrices2[i][0] * stockHoldings[i][1] / 100;
			}
			return totalValue;
		}
		return cash;
	}

	/**
	 * Shows up to three active players as columns, with the first column holding the row labels;
	 * each column is screenWidth / (count + 1) wide.
	 */
	void drawPlayerTable(Graphics g) {

		int h = font.getHeight() + 2;
		g.setColor(0x000000);
		g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

		int steps = h;

		dialog.drawButton(0, 0, BaseCanvas.screenWidth, steps, g, null, true, false, false);

		int stepsY = 0;

		int stepsX = 2;
		int count = 0;
		Player[] showPlayers = { null, null, null };
		for (int i = 0; i < players.length; i++) {
			if (players[i].isDone() == false) {
				showPlayers[count] = players[i];
				count++;
				if (count >= showPlayers.length)
					break;
			}
		}

		int w = BaseCanvas.screenWidth / (count + 1);

		for (int i = -1; i < count; i++) {
			String theName = (i == -1) ? "种类" : showPlayers[i].getName();
			g.setColor(0xFFFFFF);
			g.drawString(theName, stepsX + 1, 2, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);
			g.drawString(theName, stepsX, 1, Graphics.TOP | Graphics.LEFT);
			stepsX += w;
		}

		int textY = stepsY + steps;

		for (int i = 0; i < assetNames.length; i++) {
			g.setColor((i % 2) == 0 ? 0xFFFFFF : 0xFFFFAF);
			g.drawString(assetNames[i], 2, textY, Graphics.TOP | Graphics.LEFT);
			String theValue = "";
			stepsX = w + 2;
			for (int j = 0; j < count; j++) {
				int value = showPlayers[j].getStat(i);
				theValue = "";
				// Values over 10000 are shown in units of 10000 with one decimal: 123456 becomes
				// "12.3万".
				if (value > 10000)
					theValue = (value / 10000) + "." + (value % 10000) / 1000 + "万";
				else
					theValue = "" + value;
				g.drawString(theValue, stepsX, textY, Graphics.TOP | Graphics.LEFT);
				stepsX += w;
			}
			textY += steps;
		}
	}

	private void drawStockMenu(Graphics g) {
		int h = font.getHeight() + 2;
                int[][] stockPrices = board.getPrices();
		String[] stockNames = board.getNicknames();

		g.setColor(0x000000);
		g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

		int steps = h;
		dialog.drawButton(0, 0, BaseCanvas.screenWidth, steps, g, null, true, false, false);

		int w = BaseCanvas.screenWidth / 4 - 1;

		int stepsY = 0;

		for (int i = 0; i < stockColumns.length; i++) {
			g.setColor(0xFFFFFF);
			g.drawString(stockColumns[i], 3 + w * i, 2, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);
			g.drawString(stockColumns[i], 2 + w * i, 1, Graphics.TOP | Graphics.LEFT);
		}

		// One row fewer fits than in the skill menu, because the heading row is counted here.
		int stepLevel = selected + 4 - (BaseCanvas.screenHeight - steps) / steps;
		int textY = stepsY + steps;
		if (stepLevel < 0)
			stepLevel = 0;

		for (int i = stepLevel; i < stockHoldings.length; i++) {
			if (i == selected) {
				g.setColor(0xFFFFAF);
				g.drawRect(0, textY, BaseCanvas.screenWidth - 1, steps - 1);
			}
			// A change below 10 in magnitude is drawn white, a rise red and a fall green.
			if (stockPrices[i][2] / 10 == 0)
				g.setColor(0xFFFFFF);
			else
				g.setColor(stockPrices[i][2] > 0 ? 0xFF3F3F : 0x3FFF3F);
			g.drawString(stockNames[i], 0, textY + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(formatMoney(stockPrices[i][0]), w, textY + 1, Graphics.TOP | Graphics.LEFT);

			g.drawString(formatMoney(stockPrices[i][2]) + "%", w * 2 + 2, textY + 1, Graphics.TOP | Graphics.LEFT);

			// Holdings are shown as count/average price.
			if (stockHoldings[i][1] > 0) 
				g.drawString("" + stockHoldings[i][1] + "/" + formatMoney(stockHoldings[i][0]), w * 3, textY,
						Graphics.TOP | Graphics.LEFT);

			textY += steps;
		}

		int w2 = BaseCanvas.screenWidth / 2;
		int y = BaseCanvas.screenHeight - steps * 2 - 6;
		String theStr = "现金:" + cash + "";
		int strWidth = font.stringWidth(theStr) + 4;
		int x = BaseCanvas.screenWidth - strWidth - 4;

		g.setColor(0x000000);
		g.fillRect(x, y, strWidth, steps);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, strWidth, steps);
		g.setColor(0xFFFF7F);
		g.drawString(theStr, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);

		// The buttons end up at screenHeight - steps - 4, the y that handleStockTouch tests.
		y += steps + 2;
		strWidth = font.stringWidth("买进") + 8;

		int dx = (BaseCanvas.screenWidth - strWidth * 2) / 4;

		if (cash > stockPrices[selected][0] / 2) {
			dialog.drawButton(w2 - strWidth - dx, y, strWidth, steps + 2, g, "买进", true, true, true);
		}
		// The right button sells when shares are held and leaves otherwise, matching actions 2 and
		// 3 in handleStockTouch.
		dialog.drawButton(w2 + dx, y, strWidth, steps + 2, g, stockHoldings[selected][1] > 0 ? "卖出" : "走啦", true,
				true, true);
		y += steps;
	}

	private void handleStockTouch(int x, int y) {
		int h = font.getHeight() + 2;

                int steps = h;

		int w2 = BaseCanvas.screenWidth / 2;
		int y2 = BaseCanvas.screenHeight - steps - 4;
		int width = font.stringWidth("买进") + 8;
		int dx = (BaseCanvas.screenWidth - width * 2) / 4;
		int[][] stockPrices = board.getPrices();

		// The buy area responds only when the buy button is drawn, under the same cash test.
		if (cash > stockPrices[selected][0] / 2) {
			if (BaseCanvas.contains(w2 - width - dx, y2, width, steps + 2, x, y)) {
				pendingAction = 1;
				return;
			}
		}

		if (BaseCanvas.contains(w2 + dx, y2, width, steps + 2, x, y)) {
			if (stockHoldings[selected][1] > 0)
				pendingAction = 2;
			else
				pendingAction = 3;
			return;
		}

		int stepLevel = selected + 4 - (BaseCanvas.screenHeight - steps) / steps;
		int stepsY = steps;
		if (stepLevel < 0)
			stepLevel = 0;

		// Tapping a row selects it and asks for a redraw.
		for (int i = stepLevel; i < stockHoldings.length; i++) {
			if (BaseCanvas.contains(0, stepsY, BaseCanvas.screenWidth, steps, x, y)) {
				selected = i;
				pendingAction = 4;
			}
			stepsY += steps;
		}
	}

	void handleTouch(int x, int y) {
		if (isComputer)
			return;

		switch (state) {
		case STATE_DECIDE:
			// The bottom-right 24-pixel square opens the skill menu unless the player is resting;
			// pendingAction 4 makes the first update redraw the menu.
			if (BaseCanvas.contains(BaseCanvas.screenWidth - 24, BaseCanvas.screenHeight - 24, 24, 24, x, y)
					&& restTurns <= 0) {
				state = 7;
				selected = 0;
				pendingAction = 4;
			} else {
				// Any other tap stops the die spin by dropping the counter into the final
				// countdown.
				stepCounter = 4;
			}
			break;
		case STATE_PAY:
		case STATE_MESSAGE:
			dialog.handleTap(x, y);
			break;
		case STATE_TRADE:
			handleStockTouch(x, y);
			break;
		case 7:
			handleTouchMenu(x, y);
			break;
		}
	}
}
