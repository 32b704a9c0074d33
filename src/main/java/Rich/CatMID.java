/*
 * MIDlet entry point holding a static instance and the SplashScreen set by showSplash. Until one
 * exists, startApp shows a TitleCanvas; afterwards it shows the splash again, and pauseApp pauses
 * only that splash's loop.
 */
package Rich;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

	static CatMID instance;

	static SplashScreen currentCanvas = null;

	public CatMID() {
		instance = this;
	}

	public void startApp() {
		if (currentCanvas == null) {
			// A title already shown is shown again, so a resume starts no second loop.
			Displayable shown = Display.getDisplay(this).getCurrent();
			BaseCanvas canvas = shown instanceof TitleCanvas ? (BaseCanvas) shown : new TitleCanvas(this);
			canvas.show(canvas);
		} else {
			Display.getDisplay(this).setCurrent(currentCanvas);
		}
	}

	static Display getDisplay() {
		return Display.getDisplay(instance);
	}

	static void showSplash(Image image) {
		currentCanvas = new SplashScreen(instance, image);
		currentCanvas.show(currentCanvas);
	}

	public void pauseApp() {
		if (currentCanvas != null) {
			currentCanvas.pauseLoop();
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Needs showSplash to have run, since currentCanvas is used at once. Afterwards instance is
	 * null, so getDisplay and showSplash no longer work.
	 */
	public static void quit() {
		currentCanvas.stop();
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
