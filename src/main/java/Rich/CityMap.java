/*
 * Models a city board as a grid of packed ints and draws it, with prices that drift every turn.
 * startLevel or loadLevel picks one of the built-in layouts, fills in land values or restores
 * saved state bits, and resets the players listed for that level. During play, setTileKind,
 * raiseTileLevel, neighborBonus and the sum and count methods read and change lots. chooseNextStep
 * moves pieces along road tiles. Each change sets dirty so that paint, paintBuildings and
 * paintMinimap redraw the visible cells, which scrollTo and updateViewport keep in step with the
 * camera; saveState writes the grid, prices and camera for loadLevel to read back.
 */
package Rich;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CityMap {
	public final static int NONE = -1;

	public final static int EMPTY = 0;
	public final static int MARKED = 1;
	public final static int BLOCKED = 2;
	public final static int ROAD = 3;
	public final static int MAX_KIND = 3;

	/**
	 * Holds 15 tiles per row and three rows, so tile id n sits at column n % 15, row n / 15.
	 */
	private Image tileSheet;
	/**
	 * Set by every map change and cleared only after paintBuildings has drawn.
	 */
	private boolean dirty = true;
	/**
	 * Flipped by toggleMarkers; it turns on both the owner bars above buildings and the whole
	 * minimap.
	 */
	private boolean showMarkers = false;
	private final static int PHASE_INTRO = 0;
	private final static int PHASE_PLAY = 1;
	private final static int PHASE_END = 2;
	/**
	 * Pixel size of one minimap cell; the constructor replaces it with screenWidth / 50, e.g. 3 on
	 * a 176-pixel-wide screen.
	 */
	private int miniCell = 2;
	// Per tile type: { minimap color, road exits bitmask (128 marks a special tile), extra value }
	private int[][] tileTypes = {
			{ 9671475 },
			{ 12500615 },
			{ 12500615 },
			{ 12500615 },
			{ 12500615 },
			{ 12500615 },
			{ 12500615 },
			{ 12500615 },
			{ 12500615 },
			{ 8234167 },
			{ 15124846 },
			{ 12564061 },
			{ 12564061 },
			{ 12564061 },
			{ 12564061 },
			{ 12564061 },
			{ 12564061 },
			{ 12564061 },
			{ 12564061 },
			{ 13813102 },
			{ 13813102 },
			{ 13813102 },
			{ 13813102 },
			{ 11581844 },
			{ 11581844 },
			{ 11581844 },
			{ 11581844 },
			{ 10855743, 15 },
			{ 1006080 },
			{ 10855845, 5 },
			{ 10855845, 10 },
			{ 10855845, 6 },
			{ 10855845, 3 },
			{ 10855845, 9 },
			{ 10855845, 12 },
			{ 10855845, 13 },
			{ 10855845, 14 },
			{ 10855845, 7 },
			{ 10855845, 11 },
			{ 10855845, 15 },
			{ 133627904, 15, 1 },
			{ 5994427, 15, 2 },
			{ 10297088, 15, 3 },
			{ 7313797, 128 },
			{ 3959868 },
	};

	private String[] storyTexts = {
			"[D]\u7cca\u91cc\u7cca\u6d82\uff0c[F]\u6b6a\u6b6a[D]\u5927\u5b66\u6bd5\u4e1a\u4e86\uff0c\u53ef\u90c1\u95f7\u7684\u662f\uff0c\u624d\u9ad8\u516b\u6597\u7684[F]\u6b6a\u6b6a[D]\u5c45\u7136\u6ca1\u6709\u627e\u5230\u6ee1\u610f\u7684\u5de5\u4f5c\u3002\n\u5931\u610f\u4e4b\u4e0b\uff0c[F]\u6b6a\u6b6a[D]\u56de\u5230\u4e86\u5bb6\u4e61\u7684\u5c0f\u53bf\u57ce[G]\u8299\u84c9\u9547[D]\uff0c\u4e00\u5929\u3002\u3002\u3002\n[F]\u6b6a\u6b6a[A]\uff1a\u8001\u7238\uff0c\u6682\u501f\u4e00\u767e\u4e07\u5757\u94b1\u7528\u4e00\u4e0b\u3002\n[F]\u8001\u7238[A]\uff1a\u5a03\uff0c\u8981\u90a3\u6837\u591a\u94b1\uff0c\u603b\u6709\u4e2a\u7528\u9014\u5427\uff1f\n[F]\u6b6a\u6b6a[A]\uff1a\u6211\u8981\u5728\u8fd9\u91cc\u5e72\u51fa\u4e00\u756a\u5927\u4e8b\u4e1a\uff0c\u6211\u8981\u8ba9\u5927\u5bb6\u90fd\u77e5\u9053[F]\u6b6a\u6b6a[A]\u7684\u5927\u540d\uff01\n[F]\u8001\u7238[A]\uff1a\u3002\u3002\u3002\u5a03\u5fc3\u6c14\u9ad8\u554a\uff0c\u4e0d\u8fc7\u672c\u57ce\u6709\u4e2a\u901a\u5929\u7684[F]\u76ae\u76ae\u732a[A]\uff0c\u5a03\u6015\u8981\u5403\u4e8f\u5462\uff0c\u4e0d\u5982\u8001\u5b9e\u627e\u4e2a\u5de5\u4f5c\u5427\u3002\n[F]\u6b6a\u6b6a[A]\uff1a\u7f57\u55e6\uff01\u5230\u5e95\u7ed9\u4e0d\u7ed9\u554a\uff0c\u4e0d\u7ed9\u6211\u8d70\u5566\u3002\u3002\u3002\n[D](\u8001\u7238\u65e0\u5948\u4e4b\u4e0b\uff0c\u7ed9\u4e86\u6b6a\u6b6a50000\u5143)[A]\n[F]\u6b6a\u6b6a[A]\uff1a(\u5600\u5495)\u5c0f\u6c14\u9b3c\uff0c\u5c06\u6765\u6323\u5927\u94b1\u4e86\u4e5f\u53ea\u7ed9\u4f60\u4e00\u70b9\u3002",
			"[F]\u6b6a\u6b6a[D]\u5728\u5bb6\u4e61\u7684\u5c0f\u9547\u53d6\u5f97\u6210\u529f\u4ee5\u540e\uff0c\u51b3\u5b9a\u5230\u5357\u65b9\u7684[G]\u6df1\u5733[D]\u7ee7\u7eed\u53d1\u5c55\u3002\u60f3\u5230\u6210\u6346\u7684\u949e\u7968\uff0c[F]\u6b6a\u6b6a[D]\u5165\u4e86\u8ff7\u3002\u3002\u3002\n[F]\u7cd6\u7cd6[A]\uff1a\u5e72\u561b\u5462\uff0c\u522b\u6321\u9053\u3002\n[F]\u6b6a\u6b6a[A]\uff1a\u54c7\uff0c\u6211\u7ec8\u4e8e\u627e\u5230\u4e86\u81ea\u5df1\u7684\u7406\u60f3\u3002\u3002\u3002\uff0c\u5351\u9119\u65e0\u803b\u7684\u6211\u4e00\u5b9a\u4f1a\u6210\u529f\u7684\u3002\u3002\n[F]\u8def\u4eba[A]\uff1a\u795e\u7ecf\u75c5\u3002",
			"[D]\u4e0d\u662f\u51a4\u5bb6\u4e0d\u805a\u5934\uff0c\u6b6a\u6b6a\uff0c\u76ae\u76ae\uff0c\u7cd6\u7cd6\u53c8\u4e0d\u7ea6\u800c\u540c\u6765\u5230[G]\u4e0a\u6d77[D]\uff0c\u4e8e\u662f\u3002\u3002\u3002\n[F]\u6b6a\u6b6a[A]\uff1a\u82f1\u9b42\u4e0d\u6563\uff0c\u7c89\u58a8\u767b\u573a\u3002\u3002\u3002\n[F]\u7cd6\u7cd6[A]\uff1a\u4e0a\u6d77\u53c8\u4e0d\u662f\u4f60\u7684\uff01\n[F]\u76ae\u76ae[A]\uff1a\u5927\u5bb6\u4e0d\u8981\u5435\uff0c\u751f\u6c14\u4f1a\u72af\u55d4\u6212\u7684\u3002\u3002\u3002",
			"[D]\u6b22\u8fce\u5927\u5bb6\u6765\u5230\u6b22\u4e50\u5ca9\u6d46\u57ce\uff01\u6b22\u4e50\u5ca9\u6d46\u57ce\uff0c\u6b22\u4e50\u591a\u591a\uff0c\u8d22\u5bcc\u591a\u591a\uff0c\u4e07\u4e8b\u5982\u610f\u3002",
	};
	static String[] cityNames = { "\u8299\u84c9\u9547", "\u6df1\u5733", "\u4e0a\u6d77", "\u6b22\u4e50\u5ca9\u6d46\u57ce", };
	private String[] levelInfos = {
			"[G]\u5730\u70b9\uff1a\u8299\u84c9\u9547\n\u4eba\u7269\uff1a[F]\u6b6a\u6b6a\uff0c\u76ae\u76ae[G]\n\u542f\u52a8\u8d44\u91d1\uff1a50000\u5143\n\u4efb\u52a1\uff1a\u6253\u8d25\u76ae\u76ae\u732a",
			"[G]\u5730\u70b9\uff1a\u6df1\u5733\n\u4eba\u7269\uff1a[F]\u6b6a\u6b6a\uff0c\u76ae\u76ae\uff0c\u7cd6\u7cd6[G]\n\u542f\u52a8\u8d44\u91d1\uff1a70000\u5143\n\u4efb\u52a1\uff1a\u83b7\u5f97\u7cd6\u7cd6\u7684\u82b3\u5fc3",
			"[G]\u5730\u70b9\uff1a\u4e0a\u6d77\n\u4eba\u7269\uff1a[F]\u6b6a\u6b6a\uff0c\u76ae\u76ae\uff0c\u7cd6\u7cd6[G]\n\u542f\u52a8\u8d44\u91d1\uff1a90000\u5143\n\u4efb\u52a1\uff1a\u6253\u8d25\u6240\u6709\u5bf9\u624b",
			"[G]\u5730\u70b9\uff1a\u6b22\u4e50\u5ca9\u6d46\u57ce\n\u4eba\u7269\uff1a[F]\u6b6a\u6b6a\uff0c\u76ae\u76ae\uff0c\u7cd6\u7cd6[G]\n\u542f\u52a8\u8d44\u91d1\uff1a200000\u5143\n\u4efb\u52a1\uff1a\u6253\u8d25\u6240\u6709\u5bf9\u624b", };
	// Available characters for each level
	private int[][] levelCharacters = { { 0, 1 }, { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1, 2 } };
	// Colors for player pieces and owned lots.
	// Keep this ordered by character number.
	private int[][] teamColors = {
			{ 15756307, 16755776, 9383936 },
			{ 11231147, 15773936, 6299744 },
			{ 6332576, 12055282, 3368807 } };
	// Base land value of the empty lots for each level.
	private int[] levelBase = { 3, 5, 6, 8 };

	// Character dialogs
	private String[][] characterDialogs = {
			{
					"[F]\u6b6a\u6b6a[A]\uff1a\u767d\u732b\u548c\u9ed1\u732b\uff0c\u80fd\u6323\u94b1\u662f\u6b6a\u6b6a\u732b\u3002\u3002\u3002",
					"[F]\u6b6a\u6b6a[A]\u8d44\u91d1\u4e0d\u8db3",
					"[F]\u6b6a\u6b6a[A]\uff1a\u80fd\u6309\u97e9\u5143\u4ed8\u5417\uff1f\n[F]<M>[A]\uff1a\u6b7b\u4e0d\u6539\u6027\u7684\u5c0f\u6c14\u9b3c\u3002",
					"[F]\u6b6a\u6b6a[A]\uff1a\u6211\u9760\uff0c\u8981\u7a77\u6b7b\u5566\n[F]<M>[A]\uff1a\u8981\u6b7b\u5566\uff0c\u90a3\u8c61\u73b0\u91d1\u5566\uff0c\u571f\u5730\u623f\u5c4b\u8fd9\u4e9b\u6ca1\u6709\u7684\u4e1c\u897f\u5c31\u9001\u7ed9\u6211\u5427\u3002",
					"[F]\u6b6a\u6b6a[A]\uff1a\u9760\uff0c\u8d54\u5149\u4e86\uff0c\u4e0d\u77e5\u9053\u8001\u7238\u8fd8\u6709\u6ca1\u6709\u5b58\u6b3e\uff0c\u6211\u8981\u4e1c\u5c71\u518d\u8d77\u3002\n[C]\u6b6a\u6b6a\u5931\u8d25\u4e86",
					"[F]\u6b6a\u6b6a[A]\uff1a\u54c7\uff0c\u53d1\u8d22\u4e86\u3002\u5a36\u4e2a\u8001\u5a46\u5148\u3002\u3002\u3002",
			},
			{
					"[F]\u76ae\u76ae[A]\uff1aOnly \u6211\uff0c\u624d\u662f\u771f\u7684\u5927\u6b3e\u3002\u3002\u3002",
					"[F]\u76ae\u76ae[A]\u8d44\u91d1\u4e0d\u8db3",
					"[F]\u76ae\u76ae[A]\uff1a\u5c0f\u94b1\uff0c\u5c0f\u94b1\n[F]<M>[A]\uff1a\u4e0d\u5982\u518d\u7ed9\u591a\u70b9\uff1f",
					"[F]\u76ae\u76ae[A]\uff1a\u6253\u52ab\u5417\uff1f\u771f\u4e0d\u50cf\u8bdd\n[F]<M>[A]\uff1a\u6253\u52ab\uff1f\u54ea\u91cc\uff1f\u6211\u4e5f\u53c2\u52a0\u3002",
					"[F]\u76ae\u76ae[A]\uff1a\u4e00\u5206\u94b1\u4e5f\u6ca1\u6709\u4e86\uff0c\u8c01\u5077\u4e86\u6211\u7684\u94b1\uff1f",
					"[F]\u76ae\u76ae[A]\uff1a\u5404\u4f4d\u5144\u5f1f\u59d0\u59b9\uff0c\u6709\u56f0\u96be\u627e\u6211\uff0c\u6ca1\u95ee\u9898",
			},
			{
					"[F]\u7cd6\u7cd6[A]\uff1a\u6ca1\u4e8b\u901b\u5546\u5e97\uff0c\u6323\u94b1\u4e70\u8863\u670d\u3002\u3002\u3002",
					"[F]\u7cd6\u7cd6[A]\u8d44\u91d1\u4e0d\u8db3",
					"[F]\u7cd6\u7cd6[A]\uff1a\u771f\u5c0f\u6c14\uff0c\u5c0f\u94b1\u4e5f\u6536\n[F]<M>[A]\uff1a\u563f\u563f\uff0c\u79ef\u5c11\u6210\u591a\uff0c\u805a\u6c99\u6210\u5854\u3002",
					"[F]\u7cd6\u7cd6[A]\uff1a\u6ca1\u94b1\u4e70\u8863\u670d\u5566\u3002\n[F]<M>[A]\uff1a\u6ca1\u94b1\u4e70\u8863\u670d\uff0c\u96be\u9053\u8981\u3002\u3002\u3002\n[F]\u7cd6\u7cd6[A]\uff1a#@%**&^\u3002\u3002\u3002",
					"[F]\u7cd6\u7cd6[A]\uff1a\u5509\uff0c\u751f\u610f\u96be\u505a\uff0c\u8fd8\u662f\u5ac1\u4e2a\u5bcc\u7fc1\u6bd4\u8f83\u597d\u3002",
					"[F]\u7cd6\u7cd6[A]\uff1a\u54e6\uff0c\u6211\u8981\u75af\u72c2\u8d2d\u7269\u3002",
			}, };
	/**
	 * Shown each time upgradeMultiplier doubles the multiplier.
	 */
	private String newsText = "\u653f\u5e9c\u964d\u4f4e\u94f6\u884c\u8d37\u6b3e\u5229\u7387\uff0c\u516c\u5e03\u4e00\u7cfb\u5217\u7ecf\u6d4e\u4f18\u60e0\u653f\u7b56\uff0c\u7269\u4ef7\u666e\u904d\u4e0a\u6da8\u3002";
	// Extra dialogs, by level and character.
	private String[][][] characterEvents = {
			{
					null,
					null,
					null,
			},{
					null,
					null,
					{
							"[F]\u7cd6\u7cd6[A]\uff1a\u6709\u4e8b\u5417\uff1f\n[F]\u6b6a\u6b6a[A]\uff1a\u4e0b\u5348\u6709\u7a7a\u5417\uff1f\u6211\u60f3\u8bf7\u4f60\u559d\u8336\u3002\n[F]\u7cd6\u7cd6[A]\uff1a\u6ca1\u5174\u8da3\u3002",
							"[F]\u7cd6\u7cd6[A]\uff1a\u6321\u7740\u6211\u5e72\u5417\uff1f\n[F]\u6b6a\u6b6a[A]\uff1a\u5468\u672b\u65b0\u4e0a\u6620\u7f8e\u56fd\u5927\u7247\u300a\u6b6a\u6b6a\u6b63\u4f20\u300b\uff0c\u53bb\u770b\u770b\u5417\uff1f\n[F]\u7cd6\u7cd6[A]\uff1a\u54c7\uff0c\u597d\u554a\u3002",
							"[F]\u6b6a\u6b6a[A]\uff1a\u5317\u8857\u65b0\u5f00\u4e00\u5bb6\u9910\u9986\uff0c\u542c\u8bf4\u5473\u9053\uff0c\u60c5\u8c03\u90fd\u5f88\u597d\u3002\n[F]\u7cd6\u7cd6[A]\uff1a\u6211\u8ddf\u4f60\u5f88\u719f\u5417\uff1f\u83ab\u540d\u5176\u5999\u3002",
							"[F]\u7cd6\u7cd6[A]\uff1a\u5728\u8fd9\u5e72\u5417\u5462\u3002\n[F]\u6b6a\u6b6a[A]\uff1a\u7b49\u4f60\u5462\u3002\u3002\u3002\u54e6\uff0c\u8fd9\u662f\u9001\u7ed9\u4f60\u7684\u82b1\uff0c\u795d\u4f60\u751f\u65e5\u5feb\u4e50\u3002\n[F]\u7cd6\u7cd6[A]\uff1a\u3002\u3002\u3002\u8c22\u8c22\uff0c(\u4eca\u5929\u6211\u751f\u65e5\u5417\uff1f)",
					},},
			{
					null,
					null,
					null,
			},{
					null,
					null,
					null,
			}, };

	// Format: [level][character]
	private int[][] meetingPartners = {
			{ 0, 0, 0, },{ 0, 0, 1, },{ 0, 0, 0, },{ 0, 0, 0, }
	};
	// Starting money, format: [level][character]
	private int[][] startMoney = {
			{ 50000, 90000,
					90000, },{ 70000, 100000,
							120000, },{ 90000, 160000,
									150000, },{ 200000, 500000,
											500000, }
	};

	// City layout
	private int[][][] levels = {
			{
					{ 44, 44, 28, 28, 0, 28, 28, 28, 28, 43, 28, 44 },
					{ 43, 40, 29, 29, 29, 29, 29, 29, 29, 29, 42, 44 },
					{ 43, 30, 0, 28, 28, 0, 0, 0, 28, 0, 30, 28 },
					{ 28, 30, 0, 28, 44, 44, 43, 43, 28, 0, 30, 43 },
					{ 0, 30, 28, 43, 43, 0, 0, 28, 28, 43, 30, 0 },
					{ 28, 42, 29, 29, 29, 29, 29, 29, 29, 29, 41, 28 },
					{ 28, 30, 0, 0, 0, 28, 28, 28, 0, 0, 30, 43 },
					{ 44, 30, 0, 44, 43, 44, 43, 43, 43, 28, 30, 0 },
					{ 28, 30, 43, 28, 28, 0, 0, 28, 28, 0, 30, 11 },
					{ 28, 41, 29, 29, 29, 29, 29, 29, 29, 29, 40, 22 },
					{ 28, 43, 0, 0, 28, 43, 28, 0, 0, 11, 22, 1 },
					{ 44, 28, 28, 44, 44, 28, 28, 28, 28, 16, 1, 26 }, },

					{
							{ 44, 44, 28, 28, 28, 28, 16, 1, 26, 9, 9, 24, 7, 7, 23, 27, 9, 24, 3, 18, 44, 28, 43, 0, 0,
									28, 43, 44 },
							{ 44, 28, 44, 43, 28, 43, 16, 6, 9, 27, 24, 3, 20, 19, 2, 7, 23, 25, 4, 21, 14, 32, 29, 29,
									29, 29, 42, 28 },
							{ 44, 43, 42, 29, 29, 29, 31, 2, 7, 7, 3, 40, 29, 29, 29, 29, 42, 23, 25, 4, 18, 30, 0, 43,
									43, 0, 30, 28 },
							{ 28, 43, 30, 0, 0, 0, 30, 17, 19, 20, 17, 30, 0, 0, 44, 0, 30, 6, 9, 8, 21, 30, 0, 28, 28,
									43, 30, 0 },
							{ 28, 0, 30, 43, 28, 0, 30, 28, 12, 13, 0, 30, 28, 28, 43, 0, 30, 6, 9, 25, 4, 30, 0, 28, 0,
									0, 30, 28 },
							{ 28, 0, 30, 44, 44, 0, 30, 28, 0, 0, 0, 30, 28, 0, 0, 0, 30, 2, 23, 24, 3, 38, 29, 29, 29,
									29, 40, 28 },
							{ 28, 0, 30, 28, 43, 44, 41, 29, 29, 29, 29, 40, 29, 29, 29, 29, 41, 29, 29, 29, 29, 40, 43,
									28, 28, 28, 30, 0 },
							{ 44, 28, 42, 29, 29, 29, 40, 29, 29, 29, 29, 41, 29, 29, 29, 29, 42, 29, 29, 29, 29, 41,
									43, 44, 28, 28, 30, 0 },
							{ 28, 28, 30, 0, 0, 0, 30, 28, 0, 0, 0, 30, 28, 0, 0, 0, 30, 6, 8, 21, 14, 30, 28, 43, 28,
									43, 30, 0 },
							{ 28, 0, 30, 43, 28, 0, 30, 11, 15, 15, 14, 30, 0, 43, 28, 0, 30, 6, 25, 4, 18, 42, 29, 29,
									29, 29, 41, 44 },
							{ 28, 0, 30, 28, 28, 0, 30, 22, 1, 4, 21, 30, 0, 43, 28, 28, 30, 2, 23, 8, 18, 30, 0, 0, 0,
									0, 30, 28 },
							{ 28, 43, 42, 29, 29, 29, 34, 1, 26, 25, 4, 30, 0, 44, 43, 0, 30, 10, 6, 8, 18, 30, 0, 28,
									28, 28, 30, 0 },
							{ 28, 43, 44, 0, 0, 12, 19, 2, 23, 27, 8, 30, 0, 44, 0, 0, 30, 1, 26, 8, 21, 30, 28, 43, 43,
									43, 30, 0 },
							{ 44, 28, 28, 28, 43, 43, 12, 19, 2, 7, 3, 42, 29, 29, 29, 29, 41, 26, 24, 3, 20, 33, 29,
									29, 29, 29, 42, 28 },
							{ 44, 44, 28, 28, 28, 28, 28, 12, 17, 17, 17, 13, 11, 22, 1, 26, 9, 24, 3, 20, 13, 28, 0, 0,
									0, 0, 28, 44 }, },

					{
							{ 44, 28, 28, 28, 28, 28, 44, 44, 28, 43, 28, 28, 28, 28, 28, 44, 16, 6, 9, 9, 9, 9, 9, 9, },
							{ 28, 28, 43, 0, 0, 43, 43, 43, 28, 0, 0, 43, 43, 28, 28, 28, 16, 6, 27, 24, 7, 7, 23, 9, },
							{ 28, 43, 40, 29, 29, 29, 41, 40, 29, 29, 29, 29, 42, 28, 28, 11, 22, 6, 24, 3, 20, 19, 2,
									7, },
							{ 28, 0, 30, 44, 28, 0, 30, 30, 0, 28, 44, 0, 30, 43, 11, 22, 1, 26, 8, 41, 29, 29, 29, 42,
									},
							{ 43, 0, 30, 43, 28, 0, 30, 30, 0, 43, 43, 0, 30, 28, 16, 10, 6, 9, 8, 30, 0, 0, 0, 30, },
							{ 28, 0, 30, 43, 28, 44, 30, 30, 43, 28, 44, 43, 30, 43, 22, 1, 26, 24, 3, 30, 28, 43, 28,
									30, },
							{ 44, 43, 30, 0, 0, 0, 30, 33, 29, 29, 29, 29, 40, 43, 19, 6, 24, 3, 20, 40, 29, 29, 29,
									36, },
							{ 44, 43, 42, 29, 29, 29, 41, 28, 0, 0, 0, 0, 30, 28, 16, 6, 8, 20, 13, 30, 0, 0, 0, 30, },
							{ 28, 0, 30, 28, 43, 43, 40, 29, 29, 29, 29, 29, 42, 29, 29, 29, 29, 29, 29, 42, 28, 44, 28,
									30, },
							{ 28, 0, 30, 28, 44, 44, 30, 28, 28, 44, 28, 43, 30, 15, 22, 6, 8, 18, 28, 30, 28, 43, 28,
									30, },
							{ 28, 0, 30, 43, 28, 28, 30, 0, 11, 15, 15, 15, 30, 1, 5, 26, 8, 21, 14, 41, 29, 29, 29,
									40, },
							{ 43, 28, 40, 29, 29, 29, 34, 11, 22, 10, 1, 4, 30, 26, 24, 23, 25, 4, 21, 30, 0, 0, 0, 30,
									},
							{ 44, 28, 30, 0, 0, 0, 11, 22, 1, 5, 26, 25, 30, 24, 3, 2, 23, 25, 4, 30, 28, 28, 0, 30, },
							{ 28, 0, 30, 11, 15, 15, 22, 1, 26, 9, 27, 24, 30, 3, 20, 19, 6, 9, 8, 30, 43, 28, 28, 30,
									},
							{ 43, 11, 30, 22, 1, 5, 5, 26, 27, 9, 24, 3, 30, 17, 13, 16, 6, 9, 25, 42, 29, 29, 29, 36,
									},
							{ 11, 22, 30, 5, 26, 24, 7, 7, 23, 24, 3, 20, 30, 0, 44, 16, 6, 9, 9, 30, 0, 0, 0, 30, },
							{ 22, 1, 30, 9, 24, 3, 20, 19, 2, 3, 32, 29, 42, 43, 28, 16, 2, 23, 9, 30, 0, 44, 0, 30, },
							{ 1, 26, 30, 24, 3, 20, 13, 43, 40, 29, 34, 28, 30, 0, 28, 16, 1, 26, 24, 30, 28, 43, 28,
									30, },
							{ 26, 9, 30, 8, 41, 29, 29, 29, 41, 43, 28, 28, 38, 29, 29, 29, 29, 29, 29, 40, 29, 29, 29,
									41, },
							{ 27, 24, 40, 29, 34, 28, 0, 0, 30, 43, 44, 0, 30, 28, 16, 10, 6, 8, 10, 30, 0, 0, 0, 30,
									},
							{ 24, 3, 30, 0, 43, 44, 28, 43, 30, 0, 28, 0, 30, 28, 16, 1, 26, 25, 4, 33, 29, 29, 29, 34,
									},
							{ 3, 20, 30, 0, 28, 28, 28, 28, 30, 0, 0, 0, 30, 43, 16, 2, 23, 9, 25, 5, 5, 4, 10, 21, },
							{ 20, 13, 42, 29, 29, 29, 29, 29, 35, 29, 29, 29, 34, 21, 22, 1, 26, 9, 27, 9, 9, 25, 4, 1, },
							{ 28, 28, 28, 43, 0, 0, 0, 28, 28, 44, 44, 11, 22, 1, 5, 26, 9, 9, 9, 9, 9, 27, 25, 26, },
					},

					{
							{ 44, 44, 44, 28, 44, 28, 28, 28, 28, 28, 28, 28, 44, 28, 44, 44, 28, 28, 28, 28, 28, 28, 28,
									44, 28, 28, 44, },
							{ 44, 28, 28, 28, 43, 43, 43, 28, 28, 0, 0, 0, 0, 28, 28, 28, 28, 43, 43, 43, 0, 0, 0, 0,
									44, 44, 44, },
							{ 28, 28, 40, 29, 29, 29, 29, 29, 41, 29, 29, 29, 29, 42, 29, 29, 29, 29, 40, 29, 29, 29,
									29, 29, 40, 44, 28, },
							{ 28, 0, 30, 28, 0, 0, 0, 0, 30, 43, 43, 28, 28, 30, 0, 0, 0, 28, 30, 0, 28, 28, 28, 43,
									30, 0, 28, },
							{ 28, 0, 30, 28, 28, 28, 0, 0, 30, 28, 0, 0, 0, 30, 28, 0, 0, 28, 30, 0, 0, 43, 44, 43,
									30, 0, 44, },
							{ 28, 0, 30, 28, 44, 40, 29, 29, 42, 29, 29, 29, 29, 41, 29, 29, 29, 29, 42, 29, 29, 40,
									43, 28, 30, 0, 44, },
							{ 28, 0, 30, 28, 0, 30, 28, 28, 30, 0, 28, 28, 28, 30, 0, 28, 28, 0, 30, 28, 43, 30, 0, 28,
									30, 0, 28, },
							{ 28, 0, 30, 28, 0, 30, 28, 43, 30, 0, 0, 0, 0, 30, 28, 0, 0, 0, 30, 43, 28, 30, 0, 28, 30,
									0, 28, },
							{ 28, 28, 40, 29, 29, 42, 29, 29, 41, 29, 29, 29, 29, 40, 29, 29, 29, 29, 41, 29, 29, 42,
									29, 29, 40, 43, 28, },
							{ 28, 43, 30, 0, 28, 30, 0, 0, 30, 43, 28, 28, 28, 30, 28, 43, 44, 44, 30, 0, 28, 30, 28,
									28, 30, 0, 28, },
							{ 28, 43, 30, 0, 43, 30, 0, 0, 30, 43, 11, 15, 15, 30, 14, 28, 28, 43, 30, 0, 28, 30, 0,
									43, 30, 0, 28, },
							{ 28, 43, 30, 0, 43, 30, 0, 0, 30, 28, 12, 19, 1, 30, 21, 14, 28, 43, 30, 0, 43, 30, 0, 43,
									30, 0, 28, },
							{ 28, 44, 30, 28, 28, 30, 43, 28, 30, 43, 11, 22, 6, 42, 4, 21, 14, 43, 30, 0, 0, 30, 28,
									28, 30, 0, 28, },
							{ 28, 44, 41, 29, 29, 41, 29, 29, 40, 29, 29, 29, 42, 41, 42, 29, 29, 29, 40, 29, 29, 41,
									29, 29, 41, 28, 44, },
							{ 44, 28, 30, 0, 0, 30, 28, 0, 30, 28, 16, 2, 23, 42, 24, 3, 18, 28, 30, 43, 28, 30, 0, 0,
									30, 28, 28, },
							{ 44, 0, 30, 28, 0, 30, 43, 0, 30, 28, 12, 19, 2, 30, 3, 20, 13, 28, 30, 0, 0, 30, 28, 28,
									30, 0, 43, },
							{ 28, 0, 30, 43, 0, 30, 28, 0, 30, 43, 28, 12, 17, 30, 17, 13, 28, 28, 30, 0, 0, 30, 43, 28,
									30, 0, 43, },
							{ 28, 0, 30, 43, 28, 30, 0, 0, 30, 43, 28, 28, 43, 30, 28, 28, 43, 43, 30, 0, 0, 30, 43, 28,
									30, 0, 28, },
							{ 28, 28, 40, 29, 29, 42, 29, 29, 41, 29, 29, 29, 29, 40, 29, 29, 29, 29, 41, 29, 29, 42,
									29, 29, 40, 28, 28, },
							{ 28, 43, 30, 0, 0, 30, 28, 43, 30, 28, 0, 0, 28, 30, 0, 0, 0, 0, 30, 43, 28, 30, 0, 0, 30,
									28, 28, },
							{ 28, 43, 30, 0, 28, 30, 0, 0, 30, 28, 0, 0, 0, 30, 28, 28, 43, 28, 30, 0, 0, 30, 28, 0,
									30, 28, 44, },
							{ 28, 43, 30, 0, 28, 40, 29, 29, 42, 29, 29, 29, 29, 41, 29, 29, 29, 29, 42, 29, 29, 40,
									28, 0, 30, 43, 44, },
							{ 28, 28, 30, 0, 28, 44, 28, 43, 30, 43, 28, 43, 28, 30, 0, 0, 0, 0, 30, 28, 28, 43, 43, 0,
									30, 43, 44, },
							{ 15, 14, 30, 0, 28, 28, 28, 43, 30, 0, 0, 0, 0, 30, 43, 43, 28, 28, 30, 0, 0, 0, 0, 0, 30,
									28, 28, },
							{ 4, 21, 40, 29, 29, 29, 29, 29, 40, 29, 29, 29, 29, 42, 29, 29, 29, 29, 41, 29, 29, 29,
									29, 29, 40, 15, 15, },
							{ 25, 4, 21, 14, 0, 0, 0, 28, 28, 28, 28, 43, 43, 28, 0, 0, 0, 0, 28, 28, 28, 11, 22, 1, 4,
									1, 4, },
							{ 27, 25, 4, 18, 11, 15, 14, 28, 44, 44, 28, 28, 28, 28, 28, 28, 28, 28, 44, 44, 11, 22, 1,
									26, 25, 26, 25, }, },

			};

	/**
	 * Refers to one of the levels arrays rather than a copy, so state bits written here stay in
	 * levels until startLevel strips them again. It is null after startLevel gets a level out of
	 * range, and the painters and applyActions check for that.
	 */
	private int[][] grid = levels[0];
	/**
	 * Shared by scanDirection (a lot position), pickRandomColumn and pickRandomRow (candidate
	 * lists) and chooseNextStep (candidate directions); each of these overwrites what the others
	 * left.
	 */
	private int[] scratch;
	/**
	 * Screen x of the map's left edge in pixels; scrollTo keeps it between screenWidth -
	 * getWidth() and 0 when the map is wider than the screen.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	private int tileSize;
	/**
	 * Rent factor read by getRent; startLevel sets it to 1 and upgradeMultiplier doubles it.
	 */
	private int multiplier = 1;
	/**
	 * Base of the doubling threshold: the start money total at level start, then the money held at
	 * the last doubling.
	 */
	private int targetMoney = 0;
	/**
	 * Visible cell range, first inclusive and end exclusive, set by updateViewport and walked by
	 * paint and paintBuildings.
	 */
	private int firstCol = 0;
	private int firstRow = 0;
	private int endCol = 0;
	private int endRow = 0;
	/**
	 * (dx, dy) for direction 0 right, 1 down, 2 left, 3 up, with y growing downward. The reverse
	 * of d is (d + 2) % 4, and hasPassage tests exit bit 1 << d in the same order.
	 */
	private int[][] DIRECTIONS = { { 1, 0, }, { 0, 1, }, { -1, 0, }, { 0, -1, }, };
	private Random random;
	private Image buildingImage;
	public final static int MODE_SINGLE = 1;
	public final static int MODE_DOUBLE = 2;
	public final static int MODE_TRIPLE = 3;
	/**
	 * X boundaries of the building strip; level n is the slice between entries n - 1 and n, so
	 * only levels 1 to 3 can be drawn.
	 */
	private int[] buildingOffsets = { 0, 18, 44, 72 };
	/**
	 * Distance from the top of a drawn building to its owner bar, indexed by level - 1.
	 */
	private int[] markerY = { 15, 9, 3 };
	/**
	 * Ten entries, as many as prices has rows; getNicknames hands them out.
	 */
	private String[] nicknames = { "\u641c\u732b", "\u96c5\u732a", "\u5ca9\u6d46", "\u95e8\u5b50", "\u6bdb\u817f",
			"\u56db\u661f", "\u957f\u6cb3", "\u65b9\u6b6a", "\u6d6a\u6d9b", "\u65b9\u57ce", };
	/**
	 * Each row is { current price, previous price, change rate in units of 1/10000 }; a rate of
	 * 400 moves the price by 4% per step. updatePrices keeps prices within 200..90000 and rates
	 * within -1000..1000.
	 */
	private int[][] prices = {
			{ 5000, 5000, 400, },
			{ 4000, 4000, -200, },
			{ 3000, 3000, 300, },
			{ 3000, 3000, 200, },
			{ 3000, 3000, 200, },
			{ 3000, 3000, -200, },
			{ 3000, 3000, 200, },
			{ 3000, 3000, 200, },
			{ 3000, 3000, -100, },
			{ 3000, 3000, -100, },
	};

	/**
	 * Loads both images and sizes tiles from the sheet; Image.createImage throws if a resource
	 * cannot be read. BaseCanvas.screenWidth must already be set, because miniCell is derived from
	 * it.
	 */
	public CityMap() throws Exception {
		// Load the city tile sheet.
		tileSheet = Image.createImage("/bk.png");
		miniCell = BaseCanvas.screenWidth / 50;
		// The sheet holds three rows of square tiles.
		tileSize = tileSheet.getHeight() / 3;
		// Load the strip of building images.
		buildingImage = Image.createImage("/bb.png");
		random = new Random();
		// Reusable scratch storage for neighbor and movement calculations.
		scratch = new int[64];
	}

	// Sums the income from the character's lots along the road in all four directions.
	int neighborBonus(int kind, int x, int y) {
		int bonus = 0;
		// Each scan starts on (x, y) itself, so a lot beside the start tile can be met in more
		// than one direction. scanDirection gives each counted lot action 8, and a lot with a
		// running counter is not counted again.
		bonus += this.scanDirection(x, y, kind, 1, 0);
		bonus += this.scanDirection(x, y, kind, 0, 1);
		bonus += this.scanDirection(x, y, kind, -1, 0);
		bonus += this.scanDirection(x, y, kind, 0, -1);
		// Set here as well so the flag is raised even when no lot was counted.
		this.dirty = true;
		return bonus;
	}

	int[][] getPrices() { return prices; }

	String[] getNicknames() {
		return nicknames;
	}

	/**
	 * Walks from (x, y) by (dx, dy) and adds rent for lots of the given owner that lie beside the
	 * road.
	 */
	private int scanDirection(int x, int y, int kind, int dx, int dy) {
		int income = 0;
		// Tile type of the road the scan starts on.
		int roadTile = grid[y][x] & 0xff;

		// Walk at most four steps while the road keeps the same tile type.
		for (int step = 0; step < 4 && this.isRoad(x, y) && (grid[y][x] & 0xff) == roadTile; ++step) {
			// First empty lot beside the road; its position goes to scratch.
			int lot = this.findAdjacentTile(x, y, this.scratch);
			// The step is taken before the lot check, so each road tile contributes at most the
			// first lot that findAdjacentTile finds.
			x += dx;
			y += dy;
			// A road tile with no lot beside it ends the scan in this direction.
			if (lot < 0) {
				break;
			}

			// Lots whose action counter is still running are skipped, which includes lots counted
			// earlier in this call until applyActions runs them down.
			if (this.getKind(lot) == kind && this.getAction(lot) == 0) {
				int level = this.getLevel(lot);
				// Worked example: land value 4 at multiplier 1 gives getRent 1000, so 125 here; a
				// level-2 building triples it twice, giving 125 * 9 = 1125.
				int rent = this.getRent(lot) / 8;

				for (int i = 0; i < level; ++i) {
					rent *= 3;
				}

				// scratch still holds this lot's position from findAdjacentTile. Action 8 makes
				// the lot blink in paint while applyActions counts it down.
				this.setTileAction(this.scratch[0], this.scratch[1], 8);
				income += rent;
			}
		}

		return income;
	}

	// Total value of the lots owned by the given character.
	int sumLotValue(int kind) {
		int total = 0;

		for (int row = 0; row < grid.length; ++row) {
			for (int col = 0; col < grid[row].length; ++col) {
				// Only lots (tile type 0) whose owner field equals kind count; with kind 0 the
				// unowned lots would be summed.
				if ((grid[row][col] & 0xff) == 0 && this.getKind(grid[row][col]) == kind) {
					int rent = this.getRent(grid[row][col]);
					// A lot's value is its rent plus sumSeries(rent, level); e.g. rent 1000 at
					// level 2 adds 333 + 666, for 1999.
					total += rent + this.sumSeries(rent, this.getLevel(grid[row][col]));
				}
			}
		}

		return total;
	}

	// Total building level of the lots owned by the given character.
	int sumLevels(int kind) {
		int total = 0;

		for (int row = 0; row < grid.length; ++row) {
			for (int col = 0; col < grid[row].length; ++col) {
				if ((grid[row][col] & 0xff) == 0 && this.getKind(grid[row][col]) == kind) {
					total += this.getLevel(grid[row][col]);
				}
			}
		}

		return total;
	}

	// Number of lots owned by the given character.
	int countTiles(int kind) {
		int count = 0;

		for (int row = 0; row < grid.length; ++row) {
			for (int col = 0; col < grid[row].length; ++col) {
				if ((grid[row][col] & 0xff) == 0 && this.getKind(grid[row][col]) == kind) {
					++count;
				}
			}
		}

		return count;
	}

	/**
	 * Moves each price one step by its rate. With newTurn the current price first becomes the
	 * previous one; without it, the step is redone from the same previous price using a newly
	 * drifted rate.
	 */
	void updatePrices(boolean newTurn) {
		int i;
		for (i = 0; i < prices.length; ++i) {
			if (newTurn) {
				this.prices[i][1] = this.prices[i][0];
				// This interim price only drives the limit checks below, which flip the rate's
				// sign at either bound; the final price is recomputed from the previous price once
				// the rate has drifted.
				this.prices[i][0] += this.prices[i][0] * this.prices[i][2] / 10000;
				if (this.prices[i][0] < 200) {
					this.prices[i][0] = 200;
					if (this.prices[i][2] < 0) {
						this.prices[i][2] = 200;
					}
				} else if (this.prices[i][0] > 90000) {
					this.prices[i][0] = 90000;
					if (this.prices[i][2] > 0) {
						this.prices[i][2] = -200;
					}
				}
			}

			// nextInt() % 200 lies in -199..199, so the rate drifts by under 2% each call before
			// it is clamped to -1000..1000, that is ±10%.
			this.prices[i][2] += this.random.nextInt() % 200;
			if (this.prices[i][2] < -1000) {
				this.prices[i][2] = -1000;
			} else if (this.prices[i][2] > 1000) {
				this.prices[i][2] = 1000;
			}

			// Worked example: previous 5000 and rate 400 give 5000 * 10400 / 10000 = 5200.
			this.prices[i][0] = this.prices[i][1] * (10000 + this.prices[i][2]) / 10000;
			if (this.prices[i][0] < 200) {
				this.prices[i][0] = 200;
			} else if (this.prices[i][0] > 90000) {
				this.prices[i][0] = 90000;
			}
		}
	}

	int getMultiplier() {
		return this.multiplier;
	}

	/**
	 * Writes, in order, multiplier, targetMoney, each grid int row by row, each prices entry, then
	 * offsetX and offsetY; loadLevel reads back in exactly this order.
	 */
	void saveState(DataOutputStream out) throws Exception {
		out.writeInt(this.multiplier);
		out.writeInt(this.targetMoney);

		int i;
		int j;
		for (i = 0; i < grid.length; ++i) {
			for (j = 0; j < grid[i].length; ++j) {
				out.writeInt(grid[i][j]);
			}
		}

		for (i = 0; i < this.prices.length; ++i) {
			for (j = 0; j < this.prices[i].length; ++j) {
				out.writeInt(this.prices[i][j]);
			}
		}

		out.writeInt(this.offsetX);
		out.writeInt(this.offsetY);
	}

	/**
	 * Reads state written by saveState. level must be the level the data came from, since the grid
	 * size, and so the number of ints read, comes from levels[level]. The level's listed players
	 * are reset to their start values.
	 */
	void loadLevel(DataInputStream in, int level, TypewriterBox box, Player[] players) throws Exception {
		this.dirty = true;
		this.grid = this.levels[level];
		this.multiplier = in.readInt();
		this.targetMoney = in.readInt();

		int i;
		int j;
		for (i = 0; i < this.grid.length; ++i) {
			for (j = 0; j < this.grid[i].length; ++j) {
				// Keep the tile type, restore the saved state bits.
				grid[i][j] = (grid[i][j] & 0xff) | (in.readInt() & ~0xff);
			}
		}

		for (i = 0; i < this.prices.length; ++i) {
			for (j = 0; j < this.prices[i].length; ++j) {
				this.prices[i][j] = in.readInt();
			}
		}

		this.offsetX = in.readInt();
		this.offsetY = in.readInt();

		// Only the characters listed for the level are reset. startMoney, characterEvents and
		// meetingPartners are indexed [level][character].
		for (i = 0; i < this.levelCharacters[level].length; ++i) {
			j = this.levelCharacters[level][i];
			players[j].reset(this.startMoney[level][j], this.characterDialogs[j], this.characterEvents[level][j],
					this.meetingPartners[level][j]);
		}

		// The offsets were just replaced, so the visible cell range must be recomputed before
		// painting.
		this.updateViewport();
		// Only the level summary is shown here; startLevel also shows the story text.
		box.start(this.levelInfos[level], null, 3);
	}

	/**
	 * Worked example with 16-pixel tiles, offsetX -40 and a 176-pixel screen: firstCol is 40 / 16
	 * = 2 and endCol is (176 + 40 + 15) / 16 = 14, capped at the grid width.
	 */
	private void updateViewport() {
		this.firstCol = -this.offsetX / tileSize;
		this.endCol = (BaseCanvas.screenWidth - this.offsetX + tileSize - 1) / tileSize;
		if (this.endCol > this.grid[0].length) {
			this.endCol = this.grid[0].length;
		}

		this.firstRow = -this.offsetY / tileSize;
		this.endRow = (BaseCanvas.screenHeight - this.offsetY + tileSize - 1) / tileSize;
		if (this.endRow > this.grid.length) {
			this.endRow = this.grid.length;
		}

	}

	void markDirty() {
		this.dirty = true;
	}

	void toggleMarkers() {
		this.showMarkers = !this.showMarkers;
		this.dirty = true;
	}

	/**
	 * Doubles the multiplier once money reaches 160% of targetMoney, then makes that money the new
	 * target. At 16 the first check still passes, so the largest multiplier reached is 32.
	 * Example: a 140000 target needs 224000.
	 */
	void upgradeMultiplier(int money, TypewriterBox box) {
		if (this.multiplier > 16) {
			return;
		}
		if (money < this.targetMoney * 8 / 5) {
			return;
		}
		this.multiplier *= 2;
		box.start(this.newsText, null, 3);
		this.targetMoney = money;
	}

	/**
	 * For a level outside levels it nulls grid and returns false, which turns painting and
	 * applyActions into no-ops.
	 */
	boolean startLevel(int level, TypewriterBox box, Player[] players) {
		if (level < this.levels.length && level >= 0) {
			this.dirty = true;
			this.multiplier = 1;
			this.grid = this.levels[level];

			int i;
			int j;
			for (i = 0; i < this.grid.length; ++i) {
				for (j = 0; j < this.grid[i].length; ++j) {
					// Strips every state bit left by earlier play on this shared levels array,
					// keeping only the tile id.
					grid[i][j] = (grid[i][j] & 255);
					if (this.grid[i][j] == 0) {
						// nextInt() % 3 lies in -2..2, so level 0 (base 3) gets land values 1 to
						// 5; values must fit the 4-bit field.
						int value = this.levelBase[level] + this.random.nextInt() % 3;
						grid[i][j] |= value << 8;
					}
				}
			}

			this.offsetX = 0;
			this.offsetY = 0;
			box.start(
					this.storyTexts[level] + "\n\n" + this.levelInfos[level],
					null, 3);
			// The target starts as the total start money of the level's characters, e.g. 50000 +
			// 90000 = 140000 on level 0.
			this.targetMoney = 0;

			for (i = 0; i < this.levelCharacters[level].length; ++i) {
				j = this.levelCharacters[level][i];
				this.targetMoney += this.startMoney[level][j];
				// players needs an entry at each character number listed for the level.
				players[j].reset(this.startMoney[level][j], this.characterDialogs[j], this.characterEvents[level][j],
						this.meetingPartners[level][j]);
			}

			this.updateViewport();
			return true;
		} else {
			this.grid = null;
			return false;
		}
	}

	/**
	 * Fills the cell with colors[0], then draws colors[1] along the top and left edges and
	 * colors[2] along the bottom and right, each stopping one pixel short of the corners.
	 */
	private void drawTileFrame(int x, int y, int width, int height, Graphics g, int[] colors) {
		g.setColor(colors[0]);
		g.fillRect(x, y, width, height);
		g.setColor(colors[1]);
		g.drawLine(x, y + 1, x, y + height - 2);
		g.drawLine(x + 1, y, x + width - 2, y);
		g.setColor(colors[2]);
		g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
		g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
	}

	void paint(Graphics g) {
		// dirty is cleared only by paintBuildings, so paint has to run before it in each frame or
		// the tiles are skipped.
		if (grid == null || !dirty) {
			return;
		}
		for (int y = this.offsetY + this.firstRow * tileSize, row = firstRow;
				row < this.endRow;
				y += tileSize, ++row) {
			for (int x = this.offsetX + this.firstCol * tileSize, col = firstCol;
					col < this.endCol;
					x += tileSize, ++col) {
				// The clip keeps the whole-sheet blit below to this one cell.
				g.setClip(x, y, tileSize, tileSize);
				int tileId = grid[row][col] & 255;
				int kind = this.getKind(grid[row][col]);
				int action = this.getAction(grid[row][col]);
				// Odd action counters hide the owner frame and show the plain tile, so a counter
				// of 8 counted down by applyActions blinks at 7, 5, 3 and 1.
				boolean showOwner = action == 0 || action % 2 == 0;
				if (kind > 0 && showOwner) {
					this.drawTileFrame(x, y, tileSize, tileSize, g, this.teamColors[kind - 1]);
				} else {
					// The sheet is 15 tiles wide.
					int sheetX = tileId % 15 * tileSize;
					int sheetY = tileId / 15 * tileSize;
					// The sheet is drawn shifted so that cell tileId lands under the clip; e.g.
					// tile 28 comes from sheet column 13, row 1.
					g.drawImage(this.tileSheet, x - sheetX, y - sheetY, Graphics.LEFT | Graphics.TOP);
				}
			}
		}

		// Restores the full-screen clip for whatever is drawn next.
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	}

	/**
	 * Draws the players standing in this row, drawing current last so it ends up on top; current
	 * may be null.
	 */
	private void paintCharacterRow(Player[] players, Player current, int row, Graphics g) {
		for (int i = 0; i < players.length; ++i) {
			if (players[i] != current && players[i].getCellY() == row) {
				players[i].drawPlayer(g);
			}
		}

		if (current != null && current.getCellY() == row) {
			current.drawPlayer(g);
		}

	}

	void paintBuildings(Graphics g, Player[] players, Player current) {
		if (grid == null || !dirty) {
			return;
		}
		int y = this.offsetY + this.firstRow * tileSize;
		// Cleared before any row is drawn; a map change made afterwards sets it again for the next
		// frame.
		this.dirty = false;

		for (int row = this.firstRow; row < this.endRow; y += tileSize) {
			int x = this.offsetX + this.firstCol * tileSize;
			// Each row's characters are drawn after the rows above and before this row's
			// buildings. As a result, buildings cover pieces in their own row, and pieces cover
			// buildings in the rows above.
			this.paintCharacterRow(players, current, row, g);

			for (int col = this.firstCol; col < this.endCol; x += tileSize) {
				int tileId = grid[row][col] & 255;
				int level = this.getLevel(grid[row][col]);
				int action = this.getAction(grid[row][col]);
				int kind = this.getKind(grid[row][col]);
				// Odd action counters hide the building just as paint hides the owner frame;
				// levels outside 1..3 are not drawn.
				if ((action == 0 || action % 2 == 0) && level > 0 && level < this.buildingOffsets.length) {
					// buildingImage is a strip sliced by buildingOffsets: level 1 uses x 0-18,
					// level 2 x 18-44 (26 px), level 3 x 44-72 (28 px).
					int width = this.buildingOffsets[level] - this.buildingOffsets[level - 1];
					int height = this.buildingImage.getHeight();
					// Centers the building horizontally in the cell and puts its base 4 pixels
					// above the cell's bottom.
					int left = x + tileSize / 2 - width / 2;
					int top = y + tileSize - 4 - height;
					g.setClip(left, top, width, height);
					// The strip is shifted left by the slice's start so only this building shows
					// through the clip.
					g.drawImage(this.buildingImage, left - this.buildingOffsets[level - 1], top, Graphics.LEFT | Graphics.TOP);
					g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
					if (this.showMarkers && kind > 0) {
						// left is reused here as the bar's y: the building's top plus markerY.
						left = top + this.markerY[level - 1];
						g.setColor(this.teamColors[kind - 1][0]);
						g.fillRect(x - 7 + tileSize / 2, left, 14, 4);
						g.setColor(0);
						g.drawRect(x - 7 + tileSize / 2, left, 13, 3);
					}
				}

				++col;
			}

			++row;
		}

	}

	/**
	 * Draws one miniCell square per map cell, a frame for the visible area and a dot per active
	 * player. It is drawn only while showMarkers is on: at the bottom left when atBottom, else at
	 * the top right.
	 */
	void paintMinimap(Graphics g, boolean atBottom, Player[] players) {
		if (grid == null || !this.showMarkers) {
			return;
		}
		int mapHeight = this.grid.length * miniCell;
		int mapWidth = this.grid[0].length * miniCell;
		int left = atBottom ? 2 : BaseCanvas.screenWidth - mapWidth - 2;
		int top = atBottom ? BaseCanvas.screenHeight - mapHeight - 12 : 2;
		int cellY = top + 1;

		int row;
		int cellX;
		int col;
		for (row = 0; row < this.grid.length; cellY += miniCell) {
			cellX = left + 1;

			for (col = 0; col < this.grid[row].length; cellX += miniCell) {
				int tileId = grid[row][col] & 255;
				// Owned lots take their owner's fill color; every other cell uses the first
				// tileTypes entry.
				if (tileId == 0) {
					int kind = this.getKind(this.grid[row][col]);
					if (kind == 0) {
						g.setColor(this.tileTypes[tileId][0]);
					} else {
						g.setColor(this.teamColors[kind - 1][0]);
					}
				} else {
					g.setColor(this.tileTypes[tileId][0]);
				}

				g.fillRect(cellX, cellY, miniCell, miniCell);
				++col;
			}

			++row;
		}

		g.setColor(0);
		g.drawRect(left, top, mapWidth, mapHeight);
		g.setColor(16777215);
		// Map pixel offsets shrink to minimap pixels by the factor miniCell / tileSize.
		int viewX = left - this.offsetX * miniCell / tileSize;
		int viewY = top - this.offsetY * miniCell / tileSize;
		// Example: 12 columns of 16-pixel tiles give getWidth 192 and, with 3-pixel cells,
		// mapWidth 36, so a 176-pixel screen draws a frame 176 * 36 / 192 = 33 pixels wide.
		int viewWidth = BaseCanvas.screenWidth * mapWidth / this.getWidth();
		int viewHeight = BaseCanvas.screenHeight * mapHeight / this.getHeight();
		g.setColor(16711680);
		g.drawRect(viewX, viewY, viewWidth, viewHeight);

		// teamColors is indexed by position in players, so players must be in character-number
		// order. Each dot is two cells across and centered on the top-left corner of the player's
		// cell.
		for (int i = 0; i < players.length; ++i) {
			if (!players[i].isDone()) {
				g.setColor(this.teamColors[i][0]);
				int px = players[i].getCellX() * miniCell + left;
				int py = players[i].getCellY() * miniCell + top;
				g.fillRoundRect(px - miniCell, py - miniCell, miniCell * 2, miniCell * 2, miniCell * 2, miniCell * 2);
				g.setColor(0);
				g.drawRoundRect(px - miniCell, py - miniCell, miniCell * 2, miniCell * 2, miniCell * 2, miniCell * 2);
			}
		}

	}

	int nextRandom() {
		return this.random.nextInt();
	}

	// Third tileTypes entry of the tile, or -1 when it has none.
	int getTileEvent(int x, int y) {
		// Returns -1 for an outside position; in tileTypes only ids 40, 41 and 42 have a third
		// entry, giving 1, 2 and 3.
		if (this.isOutside(x, y)) {
			return -1;
		}
		int tileId = this.grid[y][x] & 255;
		return this.tileTypes[tileId].length <= 2 ? -1 : this.tileTypes[tileId][2];
	}

	// Sets the owner of an empty lot.
	boolean setTileKind(int x, int y, int kind) {
		if (!this.isEmpty(x, y)) {
			return false;
		} else {
			// Changing the owner of an already owned lot starts a 6-step blink before the new
			// owner is written.
			if (this.getKind(this.grid[y][x]) != 0) {
				this.setTileAction(x, y, 6);
			}

			// kind must fit the 4-bit owner field; 0 removes the owner.
			this.grid[y][x] = this.grid[y][x] & ~0xF000 | kind << 12;
			this.dirty = true;
			return true;
		}
	}

	// Raises the building level of a lot, or resets it when reset is true.
	boolean raiseTileLevel(int x, int y, boolean reset) {
		if (!this.isEmpty(x, y)) {
			return false;
		} else {
			int tile = this.grid[y][x];
			int level = reset ? 0 : this.getLevel(tile) + 1;
			// Level 3 is the top, matching the three slices in buildingOffsets; a further raise
			// returns false and leaves the tile unchanged. A reset keeps owner and land value.
			if (level > 3) {
				return false;
			} else {
				this.grid[y][x] = tile & ~0xF0000 | level << 16;
				if (reset) {
					this.setTileAction(x, y, 6);
				}

				this.dirty = true;
				return true;
			}
		}
	}

	// Tile layout: bits 0-7 tile type, 8-11 land value, 12-15 owner,
	// 16-19 building level, 20-23 action counter.
	int getKind(int tile) {
		return tile >> 12 & 15;
	}

	int getRent(int tile) {
		// Land value times 250 times multiplier; value 4 at multiplier 2 gives 2000.
		return (tile >> 8 & 15) * 250 * this.multiplier;
	}

	int getLevel(int tile) {
		return tile >> 16 & 15;
	}

	int getAction(int tile) {
		return tile >> 20 & 15;
	}

	int calcShare(int amount, int count) {
		// Example: amount 900 and count 2 give 600.
		return amount * count / 3;
	}

	/**
	 * Adds value/3, 2 * (value/3), and so on for count terms, with value/3 rounded down first;
	 * count 0 gives 0. Example: value 1000 and count 3 give 333 + 666 + 999 = 1998.
	 */
	int sumSeries(int value, int count) {
		int step = value / 3;
		int total = 0;

		for (int i = 0; i < count; ++i) {
			total += step;
			step += value / 3;
		}

		return total;
	}

	// Sets the action counter of an empty lot.
	void setTileAction(int x, int y, int action) {
		// Non-lot tiles and outside positions are ignored, so only lots ever carry a counter.
		if (!this.isEmpty(x, y)) {
			return;
		} else {
			this.grid[y][x] = this.grid[y][x] & ~0xF00000 | action << 20;
			this.dirty = true;
		}
	}

	// Counts every running action counter down by one; true if any was running.
	boolean applyActions() {
		if (this.grid == null) {
			return false;
		} else {
			boolean changed = false;

			for (int row = 0; row < this.grid.length; ++row) {
				for (int col = 0; col < this.grid[row].length; ++col) {
					int action = this.getAction(this.grid[row][col]);
					if (action > 0) {
						// Going through setTileAction also sets dirty, so each step of the
						// countdown is repainted.
						this.setTileAction(col, row, action - 1);
						changed = true;
					}
				}
			}

			return changed;
		}
	}

	// Finds the first empty lot next to (x, y) and stores its position in out.
	int findAdjacentTile(int x, int y, int[] out) {
		// Neighbors are tried right, down, left, up, so only the first lot is reported. The
		// returned packed tile is never negative, so -1 means no lot, and out is then left
		// unchanged.
		for (int dir = 0; dir <= 3; ++dir) {
			if (this.isEmpty(x + this.DIRECTIONS[dir][0], y + this.DIRECTIONS[dir][1])) {
				out[0] = x + this.DIRECTIONS[dir][0];
				out[1] = y + this.DIRECTIONS[dir][1];
				return this.grid[out[1]][out[0]];
			}
		}

		return -1;
	}

	// Removes the given owner from all of their lots.
	void clearTileKind(int kind) {
		for (int row = 0; row < this.grid.length; ++row) {
			for (int col = 0; col < this.grid[row].length; ++col) {
				if ((this.grid[row][col] & 255) == 0 && this.getKind(this.grid[row][col]) == kind) {
					// Only the owner bits are cleared; land value, building level and action
					// counter stay.
					this.grid[row][col] = this.grid[row][col] & ~0xF000;
				}
			}
		}

		this.dirty = true;
	}

	/**
	 * True when one of the four neighbors has 128 as its second tileTypes entry; in tileTypes that
	 * is only id 43.
	 */
	boolean isNextToCharacter(int x, int y) {
		for (int dir = 0; dir <= 3; ++dir) {
			if (this.isSpecial(x + this.DIRECTIONS[dir][0], y + this.DIRECTIONS[dir][1])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Guards every grid access; x is tested against that row's own length.
	 */
	private boolean isOutside(int x, int y) {
		return y < 0 || y >= this.grid.length || x < 0 || x >= this.grid[y].length;
	}

	private boolean isEmpty(int x, int y) {
		if (isOutside(x, y)) {
			return false;
		}
		return (grid[y][x] & 0xff) == 0;
	}

	private boolean isSpecial(int x, int y) {
		if (this.isOutside(x, y)) {
			return false;
		} else {
			int tileId = this.grid[y][x] & 255;
			if (this.tileTypes[tileId].length <= 1) {
				return false;
			} else {
				return this.tileTypes[tileId][1] == 128;
			}
		}
	}

	/**
	 * A road tile has a second tileTypes entry with any of the four low exit bits set; 128 alone
	 * does not count, so id 43 is not a road. In tileTypes that leaves ids 27 and 29 to 42.
	 */
	private boolean isRoad(int x, int y) {
		if (isOutside(x, y)) {
			return false;
		}
		int tileId = grid[y][x] & 0xff;
		if (tileId < 0 || tileId >= tileTypes.length) {
			return false;
		}
		if (tileTypes[tileId].length <= 1) {
			return false;
		}
		return (tileTypes[tileId][1] & 15) > 0;
	}

	/**
	 * Tests exit bit 1 << dir of the tile at (x, y); e.g. id 29 has exits 5 (right and left) and
	 * id 30 has 10 (down and up). Any dir outside 0..3 gives false.
	 */
	private boolean hasPassage(int x, int y, int dir) {
		if (!this.isRoad(x, y)) {
			return false;
		} else {
			int mask = 0;
			switch (dir) {
				case 0:
					mask = 1;
					break;
				case 1:
					mask = 2;
					break;
				case 2:
					mask = 4;
					break;
				case 3:
					mask = 8;
			}

			if (mask == 0) {
				return false;
			} else {
				int tileId = this.grid[y][x] & 255;
				return (this.tileTypes[tileId][1] & mask) == mask;
			}
		}
	}

	private int countRoadRows(int col) {
		int count = 0;

		for (int row = 0; row < this.grid.length; ++row) {
			if (this.isRoad(col, row)) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Picks one of the columns holding at least one road cell. pickRandomRow then picks a road row
	 * in that column, overwriting scratch, and together they give a random road cell.
	 */
	int pickRandomColumn() {
		int count = 0;

		int col;
		for (col = 0; col < this.grid[0].length; ++col) {
			if (this.countRoadRows(col) > 0) {
				this.scratch[count] = col;
				++count;
			}
		}

		col = Math.abs(this.random.nextInt()) % count;
		return this.scratch[col];
	}

	int pickRandomRow(int col) {
		int count = 0;

		int row;
		for (row = 0; row < this.grid.length; ++row) {
			if (this.isRoad(col, row)) {
				this.scratch[count] = row;
				++count;
			}
		}

		row = Math.abs(this.random.nextInt()) % count;
		return this.scratch[row];
	}

	/**
	 * Pixel x of the cell's center in map coordinates, before offsetX is applied.
	 */
	int centerX(int col) {
		return tileSize * col + (tileSize >> 1);
	}

	// Pixel y of a row, a little below the tile center.
	int centerY(int row) {
		return tileSize * row + (tileSize / 2 + 4);
	}

	/**
	 * Picks a random direction out of (x, y) among the tile's exits that lead onto a road, never
	 * the reverse of dir; it writes the next cell to out and returns the direction. At a dead end
	 * it returns the reverse direction and does not write out. Example: moving right (dir 0) on
	 * tile 29 rules out direction 2.
	 */
	int chooseNextStep(int x, int y, int dir, int[] out) {
		int count = 0;
		int back = (dir + 2) % 4;

		for (int d = 0; d <= 3; ++d) {
			if (d != back && this.hasPassage(x, y, d)
					&& this.isRoad(x + this.DIRECTIONS[d][0], y + this.DIRECTIONS[d][1])) {
				this.scratch[count] = d;
				++count;
			}
		}

		if (count == 0) {
			return back;
		} else {
			int next = this.scratch[Math.abs(this.random.nextInt()) % count];
			out[0] = x + this.DIRECTIONS[next][0];
			out[1] = y + this.DIRECTIONS[next][1];
			return next;
		}
	}

	int getWidth() {
		return tileSize * this.grid[0].length;
	}

	int getHeight() {
		return tileSize * this.grid.length;
	}

	int getOffsetX() {
		return this.offsetX;
	}

	int getOffsetY() {
		return this.offsetY;
	}

	/**
	 * Centers the view on map pixel (x, y), clamped at the map edges, e.g. x 100 on a 176-pixel
	 * screen gives offsetX -12. It returns true, sets dirty and recomputes the visible range only
	 * when an offset changed.
	 */
	boolean scrollTo(int x, int y) {
		int oldX = this.offsetX;
		int oldY = this.offsetY;
		this.offsetX = BaseCanvas.screenWidth / 2 - x;
		this.offsetY = BaseCanvas.screenHeight / 2 - y;
		int width = this.getWidth();
		int height = this.getHeight();
		if (this.offsetX > 0) {
			this.offsetX = 0;
		} else if (this.offsetX + width < BaseCanvas.screenWidth) {
			this.offsetX = BaseCanvas.screenWidth - width;
		}

		if (this.offsetY > 0) {
			this.offsetY = 0;
		} else if (this.offsetY + height < BaseCanvas.screenHeight) {
			this.offsetY = BaseCanvas.screenHeight - height;
		}

		if (oldX == this.offsetX && oldY == this.offsetY) {
			return false;
		} else {
			this.dirty = true;
			this.updateViewport();
			return true;
		}
	}
}
