/*
 * Plays a single game to the middle of white's turn and saves it to slot 1. It then finishes that
 * game, which leaves an autosave, and loads slot 1 again. The test checks that the board, dice,
 * used dice, player, state and move index come back as saved, and that play goes on from there.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveLoadTest {
	/**
	 * Reads the disabled flag of a row on the current screen, which must be a CustomList.
	 */
	static boolean disabled(int row) {
		return ((CustomList.ListItem) ((CustomList) GameLogic.gameCanvas.screen).items.elementAt(row)).disabled;
	}

	@Test
	public void saveToASlotAutosaveOnFinishAndLoadGoesOn() {
		OnePhone.startToMenu();
		OnePhone.newGame("single_game");
		OnePhone.press(Canvas.KEY_NUM5);
		// Any of these states may follow the roll for the first move, depending on who won it.
		OnePhone.awaitState(1, 3, 4, 10);
		SingleGameTest.untilWhiteRolls(false);
		OnePhone.press(Canvas.KEY_NUM5);
		OnePhone.awaitState(1);
		// Only one move, so the save holds a half-played turn with a move index of 1.
		OnePhone.playMovesWithKeys(false, 1); // stop in the middle of the turn
		OnePhone.awaitState(1);
		// Clones, so later play can't change the snapshot.
		byte[] points = Backgammon.points.clone(), dice = Backgammon.dice.clone(), used = Backgammon.diceUsed.clone();
		int moveIndex = Backgammon.moveIndex;

		OnePhone.press(GameScreen.rightSoftKey); // the in-game menu
		Phone.choose("save_game");
		assertTrue(GameLogic.gameCanvas.screen instanceof SaveSlotScreen);
		Phone.action(Canvas.FIRE); // slot 1
		Phone.await("back on the board", () -> GameLogic.gameCanvas.screen == GameLogic.boardScreen);

		// awaitState also waits for the banner state 4, so the game is back on the bare board.
		OnePhone.awaitState(1); // "saved" has gone
		OnePhone.press(GameScreen.rightSoftKey);
		Phone.choose("finish");
		assertEquals(2, ((DialogBox) GameLogic.gameCanvas.screen).dialogType);
		Phone.leftSoft();
		// Menu view 3 comes only after the game loop has stopped and freed the board.
		OnePhone.awaitMenu(3);

		Phone.choose("load_game");
		assertFalse(disabled(0));
		// Rows 1 to 4 hold no save; row 5 is the autosave written by finishing.
		for (int i = 1; i <= 4; i++) assertTrue(disabled(i));
		assertEquals(Strings.get("autosave"), ((CustomList) GameLogic.gameCanvas.screen).getItemText(5));
		assertFalse(disabled(5));
		// The cursor starts on row 0, so FIRE loads slot 1, not the autosave.
		assertEquals(0, ((CustomList) GameLogic.gameCanvas.screen).selected);
		Phone.action(Canvas.FIRE);
		Phone.await("the loaded game", () -> GameLogic.running && GameLogic.gameCanvas.screen == GameLogic.boardScreen);
		assertArrayEquals(points, Backgammon.points);
		assertArrayEquals(dice, Backgammon.dice);
		assertArrayEquals(used, Backgammon.diceUsed);
		assertEquals(0, GameLogic.currentPlayer);
		assertEquals(1, GameLogic.getState());
		assertEquals(moveIndex, Backgammon.moveIndex);
		OnePhone.press(Canvas.KEY_NUM5); // closes "loaded"
		OnePhone.awaitState(1);
		OnePhone.playTurnWithKeys(false);
		SingleGameTest.untilWhiteRolls(false);
	}
}
