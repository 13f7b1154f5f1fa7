/*
 * Plays games to a gammon win with key presses, then reads the statistics screen. In single-game
 * mode, the games, wins, gammons and points rows each go up, and clearing sets all eight rows to
 * zero. In hot-seat mode, each player's game count and the winner's and loser's matching rows read
 * one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StatisticsTest {
	/** The current player bears off the last checker with the keys; the other has none off: gammon. */
	static void winWithGammon() {
		// Read before the position is set up, because the side that moves chooses both the board
		// passed to position and the direction key pressed below.
		byte p = GameLogic.currentPlayer;
		if (p == 0) OnePhone.position(new int[] { 0, 1, 26, 14 }, new int[] { 12, 15 });
		else OnePhone.position(new int[] { 12, 15 }, new int[] { 23, 1, 27, 14 });
		OnePhone.press(Canvas.KEY_NUM5);
		OnePhone.awaitState(1);
		OnePhone.press(Canvas.KEY_NUM5);
		OnePhone.awaitState(2);
		OnePhone.press(p == 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
		OnePhone.press(Canvas.KEY_NUM5);
		Phone.await("the game-over dialog", () -> GameLogic.gameCanvas.screen instanceof DialogBox);
		assertEquals(3, ((DialogBox) GameLogic.gameCanvas.screen).dialogType);
		Phone.rightSoft();
		Phone.await("the mode's menu", () -> !GameLogic.running && GameLogic.boardScreen == null && GameLogic.gameCanvas.screen == GameLogic.instance.mainMenu);
	}

	static String row(int i) {
		return (String) GameLogic.instance.statScreen.items.elementAt(i);
	}

	@Test
	public void figuresGoUpPerModeAndClear() {
		OnePhone.startToMenu();
		OnePhone.newGame("single_game");
		OnePhone.press(Canvas.KEY_NUM5);
		OnePhone.awaitState(1, 3, 4, 10);
		SingleGameTest.untilWhiteRolls(false);
		// Saved before the win, because the expected points on row 7 depend on the cube level of
		// this game.
		int level = GameLogic.cubeLevel;
		winWithGammon();
		assertFalse("a finished game is not autosaved", SaveSlotScreen.hasStore("sg_s.db"));
		Phone.choose("stat");
		assertEquals(Strings.get("s_g_amount") + "|1", row(0));
		assertEquals(Strings.get("s_win") + "|1", row(1));
		assertEquals(Strings.get("s_gammon") + "|1", row(2));
		// Level -1 expects 2; level 0 gives 2 << 1 = 4; level 1 gives 2 << 2 = 8.
		assertEquals(Strings.get("s_points") + "|" + (level == -1 ? 2 : 2 << (level + 1)), row(7));
		Phone.leftSoft(); // clear
		assertEquals(11, ((DialogBox) GameLogic.gameCanvas.screen).dialogType);
		Phone.leftSoft();
		// After the clear is confirmed, each row keeps its label, but the value after the bar must
		// be 0.
		for (int i = 0; i < 8; i++) assertEquals("0", row(i).substring(row(i).indexOf('|') + 1));
		Phone.rightSoft();
		Phone.rightSoft(); // back to the game menu

		Phone.choose("hot_seat");
		Phone.choose("new");
		OnePhone.awaitState(7);
		OnePhone.press(Canvas.KEY_NUM5);
		OnePhone.awaitState(1);
		OnePhone.playTurnWithKeys(false);
		OnePhone.awaitState(10);
		// Taken before winWithGammon, which makes the current player the one who bears off and
		// wins.
		byte winner = GameLogic.currentPlayer;
		winWithGammon();
		Phone.choose("stat");
		assertEquals(19, GameLogic.instance.statScreen.items.size());
		assertEquals(Strings.get("s_g_amount") + "|1", row(1)); // white's games
		assertEquals(Strings.get("s_g_amount") + "|1", row(11)); // black's games
		// With winner 0, rows 2 and 15 are checked here and rows 3 and 16 below. With winner 1,
		// rows 5 and 12 are checked here and rows 6 and 13 below.
		int white = winner == 0 ? 2 : 5, black = winner == 1 ? 12 : 15; // the winner's wins, the loser's losses
		assertEquals("1", row(white).substring(row(white).indexOf('|') + 1));
		assertEquals("1", row(black).substring(row(black).indexOf('|') + 1));
		assertEquals("1", row(white + 1).substring(row(white + 1).indexOf('|') + 1));
		assertEquals("1", row(black + 1).substring(row(black + 1).indexOf('|') + 1));
	}
}
