/*
 * Paints a fixed title screen and waits for a tap, which loads the tile image, hands it to
 * CatMID.showSplash and stops this canvas. update and handleKey do nothing, so the tap is its only
 * input.
 */
package Rich;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The first screen: the game's title. A tap loads the tile image and hands over to the game
 * canvas.
 */
public class TitleCanvas extends BaseCanvas {

	public TitleCanvas(MIDlet midlet) {
		super(midlet);
		setFullScreenMode(true);
		// Everything else lays itself out from these, so they are set first.
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	protected void update() {
	}

	protected boolean handleKey(int code) {
		return false;
	}

	protected void paint(Graphics g) {
		// Coordinates come from the size fields set in the constructor.
		g.setColor(0x3F0000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		g.setFont(font);
		g.setColor(0xFFD700);
		g.drawString("歪歪创业记", screenWidth / 2, screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
		g.setFont(Font.getDefaultFont());
		g.setColor(0xFFFFFF);
		g.drawString("点击屏幕开始", screenWidth / 2, screenHeight * 2 / 3, Graphics.TOP | Graphics.HCENTER);
	}

	protected void pointerPressed(int x, int y) {
		try {
			// If the image cannot be loaded, the trace is printed and this canvas keeps running,
			// so a later tap tries again.
			CatMID.showSplash(Image.createImage("/tile.png"));
			// Stopped only after the handover succeeded.
			stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
