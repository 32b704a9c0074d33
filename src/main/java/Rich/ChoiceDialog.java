/*
 * Yes/no dialog that slides up from the screen bottom. open sets the text, the width and an
 * openDelay-frame slide. poll, called once per frame, returns RESULT_TIMEOUT while the slide runs,
 * then hands back a tap's result once and closes. handleTap and render repeat the same button
 * layout, so a change to one must be made to the other.
 */
package Rich;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceDialog {

	private String text = null;

	private Image tileImage;

	private int boxHeight;

	private int boxWidth;

	private int delayFrames;

	private int openDelay = 6;

	private int boxX;

	private int boxY;

	private int result;

	public static final int RESULT_YES = 1;
	
	public static final int RESULT_NO = 2;
	
	public static final int RESULT_NONE = 0;
	
	public static final int RESULT_TIMEOUT = 3;

	private Font font;

	public ChoiceDialog(Image tile, Font font) {
		tileImage = tile;
		this.font = font;
		// Two text lines plus 12 px padding: a 16 px font gives 44.
		boxHeight = font.getHeight() * 2 + 12;
	}

	void open(String body) {
		text = body;
		result = RESULT_NONE;
		// A 100 px text gives boxWidth 112 and, on a 240 px screen, boxX 64. result is cleared so
		// an old tap is not returned.
		boxWidth = font.stringWidth(body) + 12;
		boxX = BaseCanvas.screenWidth / 2 - boxWidth / 2;
		delayFrames = openDelay;
	}

	boolean isClosed() {
		return text == null;
	}

	/**
	 * 
	 * @return 1 or 2 for yes no, 0 means nothing's done, 3 hold
	 */
	int poll() {
		if (text == null) {
			return RESULT_NONE;
		}

		// Taps during the slide are kept but returned only once delayFrames reaches zero.
		if (delayFrames > 0) {
			delayFrames--;
			return RESULT_TIMEOUT;
		}
		
		if (result != RESULT_NONE) {
			text = null;
			return result;
		}

		return RESULT_NONE;
	}

	void handleTap(int x, int y) {
		if (text == null) {
			return;
		}
		int cx = boxX;
		// Uses the resting box position, so during the slide the hit areas do not follow the drawn
		// buttons.
		int cy = BaseCanvas.screenHeight - boxHeight - 1 + (5 + font.getHeight());
		int centerX = BaseCanvas.screenWidth / 2;
		int buttonWidth = font.stringWidth("是") + 3 * 2;
		int buttonHeight = font.getHeight() + 2 * 2;
		int paddingPush = (BaseCanvas.screenWidth - buttonWidth * 2) / 4;
		int xc1 = centerX - buttonWidth - paddingPush;
		// Worked case: a 16 px glyph on a 240 px screen gives buttonWidth 22 and paddingPush 49,
		// so xc1 is 49. With boxX 64 that is below 68, so paddingPush becomes 30 and the yes
		// button sits at 68.
		if (xc1 < cx + 4) {
			paddingPush = centerX - buttonWidth - cx - 4;
		}

		if (BaseCanvas
				.contains(centerX - buttonWidth - paddingPush, cy,
						buttonWidth, buttonHeight, x, y)) {
			result = RESULT_YES;
		} else if (BaseCanvas.contains(centerX + paddingPush, cy,
				buttonWidth, buttonHeight, x, y)) {
			result = RESULT_NO;
		}
	}

	void drawButton(int x, int y, int width, int height, Graphics g,
			String label, boolean tiled, boolean center, boolean vcenter) {
		if (tiled) {
			g.setColor(218, 172, 154);
			g.fillRect(x, y, width, height);
			g.setClip(x, y, width, height);
			int tileX = x + 1;
			int tileY = y + 1;
			// Tiles go row by row with a 2 px gap, wrapping when the next tile would pass the
			// right edge. The clip trims the last row and is reset to the full screen afterwards.
			int stepX = tileImage.getWidth() + 2;
			int stepY = tileImage.getHeight() + 2;
			while (tileY < y + height) {
				g.drawImage(tileImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
				tileX += stepX;
				if (tileX + tileImage.getWidth() > x + width) {
					tileX = x + 1;
					tileY += stepY;
				}
			}

			g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		}
		
		g.setColor(0);
		g.drawRect(x - 1, y - 1, width + 1, height + 1);

		// 渲染文字
		if (label != null && label.length() > 0) {

			int labelWidth = font.stringWidth(label);

			// Shift binds looser than minus, so this is (width - labelWidth) / 2.
			int textX = center ? x + (width - labelWidth >> 1) : x + 2;
			int textY = vcenter ? y + (height - font.getHeight() >> 1)
					: y + 2;

			g.setColor(0xffffff);
			g.drawString(label, textX + 1, textY + 1, Graphics.TOP
					| Graphics.LEFT);
			g.setColor(0);
			g.drawString(label, textX, textY, Graphics.TOP | Graphics.LEFT);
		}

		// 边框3d
		g.setColor(255, 230, 230);
		g.drawLine(x, y + 1, x, y + height - 2);
		g.drawLine(x + 1, y, x + width - 2, y);
		g.setColor(120, 90, 90);
		g.drawLine(x + 1, y + height - 1, x + width - 2, y + height
				- 1);
		g.drawLine(x + width - 1, y + 1, x + width - 1, y + height
				- 2);
	}

	void close() {
		text = null;
		delayFrames = 0;
	}

	void render(Graphics g) {
		if (text == null) {
			return;
		}

		// 对话框 渲染
		// 做一次滑动渐现
		int cx = boxX;
		// With delayFrames 6 the box top is on the last screen row. With boxHeight 44 and
		// delayFrames 3 it is at 217, and at 0 it rests at screenHeight - boxHeight - 1.
		int cy = BaseCanvas.screenHeight - boxHeight + boxHeight
				* delayFrames / openDelay - 1;
		drawButton(cx, cy, boxWidth, boxHeight, g, text, true, true, false);

		// 按钮渲染
		cy += 5 + font.getHeight();
		int centerX = BaseCanvas.screenWidth / 2;
		int buttonWidth = font.stringWidth("是") + 3 * 2;
		int buttonHeight = font.getHeight() + 2 * 2;
		int paddingPush = (BaseCanvas.screenWidth - buttonWidth * 2) / 4;
		int xc1 = centerX - buttonWidth - paddingPush;

		// 窗口薄怎么办？
		if (xc1 < cx + 4) {
			paddingPush = centerX - buttonWidth - cx - 4;
		}
		drawButton(centerX - buttonWidth - paddingPush, cy, buttonWidth,
				buttonHeight, g, "是", false, true, true);
		drawButton(centerX + paddingPush, cy, buttonWidth, buttonHeight, g,
				"否", false, true, true);

	}
}
