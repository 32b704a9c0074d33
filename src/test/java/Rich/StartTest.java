/*
 * Follows a fresh start through the title, the city menu, the opening story and the first turns,
 * checking state and the pixels that Emu paints or reads from the emulator's display. It also
 * steps a TypewriterBox one update at a time to check how escapes are timed, and checks the corner
 * taps that toggle markers and open or close the menu.
 */
package Rich;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

	@Test
	public void titleTapOpensCityMenuWithOnlyTheFirstCity() throws Exception {
		TitleCanvas title = Emu.title();
		// The emulator screen is 176 pixels wide, and the tap coordinates in these tests assume
		// it.
		assertEquals(176, BaseCanvas.screenWidth);
		Image img = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		title.paint(img.getGraphics());
		assertEquals(0x3F0000, Emu.pixel(img, 1, 1));

		SplashScreen s = Emu.tap(title);
		assertEquals(BaseCanvas.STATE_STOPPED, title.getState());
		assertEquals(BaseCanvas.MODE_MENU, s.mode);
		assertTrue(Emu.menuOpen());
		boolean[] flags = (boolean[]) Emu.get(s, "flags");
		assertTrue(flags[0]);
		// Only city 0 is reached at the start, so the other cities stay disabled.
		assertFalse(flags[1] || flags[2] || flags[3]);
		Emu.choose(1);
		// Choosing a disabled city starts no game.
		assertNull(s.game);
	}

	@Test
	public void furongTypesItsStoryThenShowsMapPiecesAndHud() throws Exception {
		Emu.menu();
		Emu.choose(0);
		assertEquals(BaseCanvas.MODE_GAME, CatMID.currentCanvas.mode);
		// The opening text ends with the city's levelInfos entry.
		assertTrue(Emu.text().endsWith(((String[]) Emu.get(Emu.map(), "levelInfos"))[0]));
		int shown = (Integer) Emu.get(Emu.box(), "charIndex");
		Emu.waitFor(() -> (Integer) Emu.get(Emu.box(), "charIndex") > shown);
		// A tap during typing speeds it up until the text is nearly all shown.
		Emu.tap(88, 100);
		Emu.waitFor(() -> (Integer) Emu.get(Emu.box(), "charIndex") > Emu.text().length() - 3);
		Emu.hurry();
		Emu.waitFor(() -> Emu.get(Emu.game(), "currentPlayer") == Emu.player(0) && Emu.player(0).getState() == 1 && Emu.box().isDone());
		Object face = Emu.get(Emu.player(0), "stepsLeft");
		// stepsLeft changing shows the die is rolling on its own.
		Emu.waitFor(() -> !face.equals(Emu.get(Emu.player(0), "stepsLeft")));
		Image img = Emu.paint();
		int y = BaseCanvas.screenHeight - 24;
		assertEquals(0x606060, Emu.pixel(img, 2, y));
		assertEquals(0x606060, Emu.pixel(img, BaseCanvas.screenWidth - 3, y));
		assertEquals(0xFFFFFF, Emu.pixel(img, Emu.FONT.stringWidth("歪歪") + 13, 10));
		assertTrue(Emu.shows(img, 0x6F0000, 200) && Emu.shows(img, 0xD04000, 0));

		// One update is one step: the pause escape holds the next character for four steps, a
		// colour takes no step, and with no images an image escape takes a step but draws nothing.
		TypewriterBox box = new TypewriterBox(Emu.game(), Emu.FONT);
		box.start("[Z]a[F]b[0]c", null, 3);
		// A huge msPerChar means time reveals nothing, so only each update's step moves charIndex.
		Emu.set(box, "msPerChar", 100000L);
		Emu.set(box, "startTime", System.currentTimeMillis() - 1);
		// charIndex counts raw characters: "[Z]a" ends at 4, "[F]b" at 8, "[0]" at 11 and "c" at
		// 12, the full length.
		for (int revealed : new int[] { 0, 0, 3, 3, 3, 3, 4, 8, 11, 12 }) {
			box.update();
			assertEquals(revealed, Emu.get(box, "charIndex"));
		}
		box.draw(img.getGraphics());
	}

	@Test
	public void dieRollsUntilTapThenPieceWalksAndPipiPlaysAlone() throws Exception {
		Emu.P yy = Emu.rolling(3, 1);
		yy.cash = 1;
		Emu.play(0, 0, 1000000, new int[0][], yy, Emu.rolling(1, 7));
		Player p = Emu.player(0);
		Set<Object> faces = new HashSet<>();
		// Polls until three different die faces have been seen.
		Emu.waitFor(() -> faces.add(Emu.get(p, "stepsLeft")) && faces.size() > 2);
		Emu.tap(88, 100);
		Emu.waitFor(() -> p.getState() == 2);
		int steps = (Integer) Emu.get(p, "stepsLeft");
		while (p.getState() == 2) {
			Thread.sleep(10);
		}
		// The piece starts at x 3, and the walk ends steps + 1 cells further on.
		assertEquals(3 + steps + 1, p.getCellX());
		Player pipi = Emu.player(1);
		Emu.waitFor(() -> Emu.get(Emu.game(), "currentPlayer") == pipi && pipi.getState() == 2);
		Emu.waitFor(() -> Emu.get(Emu.game(), "currentPlayer") == p);
	}

	@Test
	public void topLeftCornerShowsAndHidesMarkersAndMinimap() throws Exception {
		Emu.P yy = Emu.rolling(3, 1);
		Emu.play(0, 0, 1000000, new int[][] { { 2, 2, 1, 1 } }, yy, Emu.rolling(1, 7));
		// Before the corner tap the lot shows its plain colour; after it, the owner marker and the
		// red minimap pixel appear.
		assertEquals(0x8B5A2B, Emu.pixel(Emu.paint(), 60, 65));
		Emu.tap(5, 5);
		Image img = Emu.paint();
		assertEquals(15756307, Emu.pixel(img, 60, 65));
		assertEquals(0xFF0000, Emu.pixel(img, BaseCanvas.screenWidth - 38, 10));
		Emu.tap(5, 5);
		img = Emu.paint();
		assertEquals(0x8B5A2B, Emu.pixel(img, 60, 65));
		assertNotEquals(0xFF0000, Emu.pixel(img, BaseCanvas.screenWidth - 38, 10));

		Emu.play(0, 0, 1000000, new int[0][], new Emu.P(3, 1, 2), Emu.rolling(1, 7));
		Emu.waitFor(() -> Emu.player(0).getState() == Player.STATE_MESSAGE
				&& (Integer) Emu.get(Emu.get(Emu.player(0), "dialog"), "delayFrames") == 0);
		Thread.sleep(200);
		// Read from the emulator's display, this shows the toggle also repaints while the buy
		// dialog waits.
		assertNotEquals(0xFF0000, Emu.pixel(Emu.screen(), BaseCanvas.screenWidth - 38, 10));
		Emu.tap(5, 5);
		Emu.waitFor(() -> Emu.pixel(Emu.screen(), BaseCanvas.screenWidth - 38, 10) == 0xFF0000);
	}

	@Test
	public void bottomLeftCornerOpensAndClosesTheMenuWhileTheGameWaits() throws Exception {
		Emu.menu();
		Emu.choose(0);
		Emu.tap(2, BaseCanvas.screenHeight - 2);
		assertTrue(Emu.menuOpen());
		int typed = (Integer) Emu.get(Emu.box(), "charIndex");
		Thread.sleep(400);
		// charIndex stays the same while the menu is open, so the game is waiting.
		assertEquals(typed, Emu.get(Emu.box(), "charIndex"));
		int menuPixel = Emu.pixel(Emu.screen(), Emu.W / 2, Emu.H / 2);
		// The bottom-right corner closes the menu without a choice, and typing goes on from where
		// it stopped.
		Emu.tap(BaseCanvas.screenWidth - 2, BaseCanvas.screenHeight - 2);
		assertFalse(Emu.menuOpen());
		Emu.waitFor(() -> Emu.pixel(Emu.screen(), Emu.W / 2, Emu.H / 2) != menuPixel);
		assertFalse(Emu.box().isDone());
		Emu.waitFor(() -> (Integer) Emu.get(Emu.box(), "charIndex") > typed);
		Emu.tap(2, BaseCanvas.screenHeight - 2);
		assertTrue(Emu.menuOpen());
		Emu.tap(2, BaseCanvas.screenHeight - 2);
		assertFalse(Emu.menuOpen());
		assertEquals(BaseCanvas.MODE_GAME, CatMID.currentCanvas.mode);
	}
}
