/*
 * Tests a hot-seat game with "turn board" on. The board faces whoever's turn it is, and flipDice
 * records which way. The second player doubles and the first accepts, so the cube goes to the
 * first player. A save made on black's turn must load with the board facing black again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HotSeatTest {
	@Test
	public void twoPeopleAlternateDoubleAndTheBoardTurns() {
		OnePhone.startToMenu();
		Phone.choose("settings");
		// The fourth settings row is the one the FIRE press switches on.
		for (int i = 0; i < 3; i++) Phone.action(Canvas.DOWN);
		Phone.action(Canvas.FIRE); // turn board: on
		assertTrue(GameLogic.flipBoard);
		Phone.rightSoft();
		OnePhone.newGame("hot_seat");
		OnePhone.seed(8); // black wins the roll for the first move
		OnePhone.press(Canvas.KEY_NUM5);
		OnePhone.awaitState(1);
		byte first = GameLogic.currentPlayer;
		// flipDice is recorded at black's first turn to compare after each turn and after the
		// load.
		boolean flipped = Backgammon.flipDice;
		assertEquals(1, first);
		assertTrue("the board faces black, who moves first", flipped);
		OnePhone.playTurnWithKeys(false);
		OnePhone.awaitState(10);
		assertEquals(1 - first, GameLogic.currentPlayer);
		assertEquals(!flipped, Backgammon.flipDice);

		// the second player doubles; the first one is asked and takes it
		OnePhone.press(Canvas.KEY_NUM4);
		OnePhone.press(Canvas.KEY_NUM5);
		// Dialog 9 is the double question. The left soft key leads to dialog 8, a key press to
		// dialog 10, and the left soft key there takes the double.
		Phone.await("the double question", () -> GameLogic.gameCanvas.screen instanceof DialogBox);
		assertEquals(9, ((DialogBox) GameLogic.gameCanvas.screen).dialogType);
		Phone.leftSoft();
		assertEquals(8, ((DialogBox) GameLogic.gameCanvas.screen).dialogType);
		OnePhone.press(Canvas.KEY_NUM5);
		assertEquals(10, ((DialogBox) GameLogic.gameCanvas.screen).dialogType);
		Phone.leftSoft();
		assertEquals(first, GameLogic.cubeOwner);
		assertEquals(0, GameLogic.cubeLevel);
		// The state after the accepted double is either 1 or 13.
		Phone.await("the roll", () -> GameLogic.getState() == 1 || GameLogic.getState() == 13);
		OnePhone.press(Canvas.KEY_NUM5); // closes "double confirmed"
		// The turn may pass at once (state 10) if no move is played.
		OnePhone.awaitState(1, 10);
		if (GameLogic.getState() == 1) OnePhone.playTurnWithPointer();
		OnePhone.awaitState(10);
		assertEquals(first, GameLogic.currentPlayer);
		assertEquals(flipped, Backgammon.flipDice);

		// saved on black's turn, finished, loaded: the board faces black again
		OnePhone.press(GameScreen.rightSoftKey);
		Phone.choose("save_game");
		// FIRE picks the first slot; the game then goes on in state 10.
		Phone.action(Canvas.FIRE); // slot 1
		OnePhone.awaitState(10);
		OnePhone.press(GameScreen.rightSoftKey);
		Phone.choose("finish");
		Phone.leftSoft();
		// After a hot-seat game, finishing leads to menu view 9.
		OnePhone.awaitMenu(9);
		Phone.choose("load_game");
		Phone.action(Canvas.FIRE);
		Phone.await("the loaded game", () -> GameLogic.running && GameLogic.gameCanvas.screen == GameLogic.boardScreen);
		assertEquals(first, GameLogic.currentPlayer);
		assertEquals(flipped, Backgammon.flipDice);
	}
}
