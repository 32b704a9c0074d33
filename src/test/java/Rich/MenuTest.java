/*
 * Drives the in-game menu through Emu: a save and load round trip, Save disabled while a dialog
 * waits, the assets view, help and pause freezing the game, and quit.
 */
package Rich;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

	/**
	 * Turn, both players' cash and cell, and every cell's kind and level in one string, so a
	 * single equality compares the whole board.
	 */
	private static String snapshot() {
		StringBuilder b = new StringBuilder().append(Emu.get(Emu.game(), "turn"));
		for (int i = 0; i < 2; i++) {
			Player p = Emu.player(i);
			b.append(' ').append(p.getCash()).append('@').append(p.getCellX()).append(',').append(p.getCellY());
		}
		for (int[] row : (int[][]) Emu.get(Emu.map(), "grid")) {
			for (int cell : row) {
				b.append(Emu.map().getKind(cell)).append(Emu.map().getLevel(cell));
			}
		}
		return b.toString();
	}

	@Test
	public void saveAfterSomeTurnsThenLoadBringsTheGameBack() throws Exception {
		Emu.P yy = Emu.rolling(3, 1);
		yy.cash = 1;
		Emu.play(0, 0, 1000000, new int[][] { { 2, 2, 2, 1 } }, yy, Emu.rolling(1, 7));
		Player p = Emu.player(0);
		Emu.tap(88, 100);
		Emu.waitFor(() -> Emu.get(Emu.game(), "currentPlayer") == Emu.player(1));
		Emu.waitFor(() -> Emu.get(Emu.game(), "currentPlayer") == p && p.getState() == 1 && !Emu.game().isBusy());
		// With the menu open the game waits, so the snapshot and the save see the same state.
		Emu.tap(2, BaseCanvas.screenHeight - 2);
		String saved = snapshot();
		Emu.choose(Emu.SAVE);
		// Closing the menu with a tap lets the game move on, so the later load has something to
		// undo.
		Emu.tap(88, 100);
		Emu.waitFor(() -> !snapshot().equals(saved));
		GameFlow before = Emu.game();
		Emu.choose(Emu.LOAD);
		// Load builds a new GameFlow instead of changing the old one.
		assertNotSame(before, Emu.game());
		assertEquals(saved, snapshot());
	}

	@Test
	public void saveIsDisabledWhileTheBuyDialogIsOpen() throws Exception {
		Emu.play(0, 0, 1000000, new int[0][], new Emu.P(3, 1, 2), Emu.rolling(1, 7));
		Emu.waitFor(() -> Emu.player(0).getState() == Player.STATE_MESSAGE);
		Emu.tap(2, BaseCanvas.screenHeight - 2);
		assertFalse(((boolean[]) Emu.get(CatMID.currentCanvas, "flags"))[Emu.SAVE]);
	}

	@Test
	public void assetsTableShowsUntilATapThenTheMapIsDrawnAgain() throws Exception {
		Emu.play(0, 0, 1000000, new int[0][], new Emu.P(3, 1, 2), Emu.rolling(1, 7));
		Emu.waitFor(() -> (Integer) Emu.get(Emu.get(Emu.player(0), "dialog"), "delayFrames") == 0
				&& Emu.player(0).getState() == Player.STATE_MESSAGE);
		Emu.choose(Emu.ASSETS);
		assertEquals(0, Emu.pixel(Emu.paint(), 100, 150));
		Thread.sleep(300);
		Emu.tap(88, 100);
		Emu.waitFor(() -> (Integer) Emu.get(Emu.game(), "assetsTicks") == 0);
		Emu.waitFor(() -> !(Boolean) Emu.get(Emu.map(), "dirty"));
	}

	@Test
	public void helpOpensAndItsCommandReturnsToTheGame() throws Exception {
		Emu.menu();
		Emu.choose(0);
		Emu.choose(Emu.HELP);
		Emu.waitFor(() -> CatMID.getDisplay().getCurrent() instanceof HelpForm);
		HelpForm help = (HelpForm) CatMID.getDisplay().getCurrent();
		assertTrue(((javax.microedition.lcdui.StringItem) help.get(0)).getText().contains("骰子"));
		// The box's charIndex stays unchanged for 300 ms, which shows the loop is halted while
		// help is shown.
		Thread.sleep(100);
		int typed = (Integer) Emu.get(Emu.box(), "charIndex");
		Thread.sleep(300);
		assertEquals(typed, Emu.get(Emu.box(), "charIndex"));
		// A null command is enough to return, since the help form is shown from handleKey.
		help.commandAction(null, help);
		Emu.waitFor(() -> CatMID.getDisplay().getCurrent() == CatMID.currentCanvas);
		Emu.waitFor(() -> (Integer) Emu.get(Emu.box(), "charIndex") > typed);
	}

	@Test
	public void quitEndsTheMidlet() throws Exception {
		SplashScreen s = Emu.menu();
		Emu.choose(Emu.QUIT);
		assertNull(CatMID.instance);
		assertEquals(BaseCanvas.STATE_STOPPED, s.getState());
	}

	@Test
	public void pauseAndResumeReturnToTheGame() throws Exception {
		Emu.menu();
		Emu.choose(0);
		// Pausing must freeze typing, and startApp must both resume it and show the game canvas
		// again.
		CatMID.instance.pauseApp();
		Thread.sleep(100);
		int typed = (Integer) Emu.get(Emu.box(), "charIndex");
		Thread.sleep(300);
		assertEquals(typed, Emu.get(Emu.box(), "charIndex"));
		CatMID.instance.startApp();
		Emu.waitFor(() -> (Integer) Emu.get(Emu.box(), "charIndex") > typed);
		assertSame(CatMID.currentCanvas, CatMID.getDisplay().getCurrent());
	}
}
