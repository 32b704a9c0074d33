/*
 * Abstract canvas that starts its own thread and runs a frame loop. Each pass animates or repaints
 * an optional ChoiceMenu, calls the subclass update() only while state is STATE_ACTIVE and no menu
 * is open, and paces passes by frameDelay. beginActivity, suspend, resume, cancel and stop change
 * state, while checkState only tests whether a move is allowed. The paused flag set by the
 * visibility callbacks makes the loop sleep.
 */
package Rich;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends Canvas implements Runnable {

	protected Thread thread = null;

	public static final byte STATE_IDLE = 0;

	public static final byte STATE_ACTIVE = 1;

	public static final byte STATE_PENDING = 2;

	public static final byte STATE_SUSPENDED = 3;

	public static final byte STATE_RESUMING = 4;

	public static final byte STATE_STOPPED = 5;

	public static int screenWidth = 240;
	public static int screenHeight = 240;

	protected byte state = STATE_IDLE;

	protected int frameDelay = 0;

	private boolean paused = false;

	private ChoiceMenu menu;

	protected MIDlet midlet;

	public static final int MODE_MENU = 21;

	public static final int MODE_GAME = 22;

	public int mode = MODE_MENU;
	public int frameCount;

	/**
	 * The loop starts before any subclass constructor body has run. Because state begins at
	 * STATE_IDLE, it does not call update() until beginActivity switches to STATE_ACTIVE.
	 */
	public BaseCanvas(MIDlet midlet) {
		this.midlet = midlet;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Only the first call builds the menu; later calls return at once, even with different items.
	 */
	void initMenu(String[] items, Image tiles, Image pointer, Font font,
			boolean[] enabled) throws Exception {
		if (menu != null) {
			return;
		}
		menu = new ChoiceMenu(items, enabled, tiles, pointer, font);
	}

	/**
	 * With onlyOpen true an open menu stays open and a closed one opens; with false the menu flips
	 * either way.
	 */
	void toggleMenu(boolean onlyOpen) {
		if (menu == null) {
			return;
		}
		if (onlyOpen && menu.isActive()) {
			return;
		}
		menu.toggleActive();
	}

	void closeMenu() {
		if (menu == null) {
			return;
		}

		if (!menu.isActive()) {
			return;
		}

		menu.toggleActive();
	}

	byte getState() {
		return state;
	}

	void setFrameDelay(int d) {
		frameDelay = d;
	}

	protected abstract void update();

	protected abstract boolean handleKey(int code);

	void show(Displayable disp) {
		Display.getDisplay(midlet).setCurrent(disp);
	}

	public void run() {
		long current = System.currentTimeMillis();

		for (;;) {
			if (state == STATE_STOPPED) {
				break;
			}

			try {
				if (paused) {
					Thread.sleep(10L);
					continue;
				}
				if (menu != null) {
					if (menu.isActive()) {
						menu.advanceArrowFrame();
						menu.repaint(this);
					} else if (menu.isDirty()) {
						menu.repaint(this);
					}
				}
				// Outside STATE_ACTIVE the loop only sleeps, for frameDelay or 50 ms, and skips
				// the pacing below.
				if ((menu == null || !menu.isActive())) {
					if (state != STATE_ACTIVE) {
						if (frameDelay > 0) {
							Thread.sleep(frameDelay);
						} else {
							Thread.sleep(50L);
						}
						continue;
					}
					update();
				}
				// Sleeps off what is left of the frame: with frameDelay 40 and 15 ms spent since
				// current, it sleeps 25 ms, and a pass longer than 40 ms does not sleep at all.
				if (frameDelay > 0) {
					long now = System.currentTimeMillis();
					if (now - current < frameDelay) {
						Thread.sleep(frameDelay - (now - current));
					}
					current = System.currentTimeMillis();
					continue;
				}
				// Reached only when frameDelay is not positive, so then one pass that gets here
				// ends the loop.
				state = STATE_STOPPED;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		thread = null;
	}

	boolean beginActivity() {
		if (state != STATE_IDLE) {
			return false;
		}
		state = STATE_ACTIVE;
		return true;
	}

	protected void paint(Graphics g) {
		if (menu != null) {
			// In menu mode the menu is drawn with STATE_IDLE in place of the state.
			menu.draw(g, (mode != MODE_MENU) ? this.state : STATE_IDLE);
		}
	}

	protected static boolean contains(int x1, int y1, int width, int height,
			int x2, int y2) {
		// Both edges count: x1 216 and width 24 accept x from 216 to 240.
		return x2 >= x1 && y2 >= y1 && x2 <= x1 + width && y2 <= y1 + height;
	}

	protected boolean handleTap(int x, int y) {
		if (menu == null) {
			return false;
		}
		// In menu mode the bottom-right 24 by 24 corner is left to the caller and returns false.
		if (contains(screenWidth - 24, screenHeight - 24, 24, 24, x, y)
				&& mode == MODE_MENU) {
			return false;
		}
		// handleKey gets the code only when the menu is closed after the tap, a zero code
		// included.
		int code = menu.handlePointer(x, y);
		if (!menu.isActive()) {
			handleKey(code);
		}
		return code != 0;
	}

	/**
	 * Only tests the move from the current state; ACTIVE, STOPPED and unknown values always pass.
	 */
	boolean checkState(byte next) {
		switch (next) {
		case STATE_ACTIVE:
			break;
		case STATE_IDLE:
			if (state != STATE_ACTIVE && state != STATE_PENDING) {
				return false;
			}
			break;
		case STATE_PENDING:
			if (state != STATE_ACTIVE) {
				return false;
			}
			break;
		case STATE_RESUMING:
			if (state != STATE_PENDING) {
				return false;
			}
			break;
		case STATE_SUSPENDED:
			if (state != STATE_IDLE) {
				return false;
			}
			break;
		case STATE_STOPPED:
			break;
		}
		return true;
	}

	boolean resume() {
		if (state != STATE_PENDING) {
			return false;
		}
		state = STATE_ACTIVE;
		return true;
	}

	boolean cancel() {
		if (state == STATE_IDLE) {
			return false;
		}
		state = STATE_IDLE;
		return true;
	}

	boolean suspend() {
		if (state != STATE_ACTIVE) {
			return false;
		}
		state = STATE_PENDING;
		return true;
	}

	void stop() {
		state = STATE_STOPPED;
		thread = null;
	}

	void pauseLoop() {
		paused = true;
	}

	protected void hideNotify() {
		// Pausing follows visibility, so the loop idles while another Displayable is shown. A
		// canvas set current again while shown gets this after its showNotify, and plays on.
		if (!isShown()) {
			paused = true;
		}
	}

	protected void showNotify() {
		paused = false;
	}

}
