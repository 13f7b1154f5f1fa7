package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SingleGameTest {
	/**
	 * Set once a phone turn in state 4 is seen with a non-empty cursor path.
	 */
	static boolean phoneAnimated;

	/** Plays white's turns with the keys and waits through the phone's turns until white is asked to roll. */
	static void untilWhiteRolls(boolean arrows) {
		// White's turns are played inside the condition; it returns only on white to roll (state
		// 10, pending 1) with the banner gone and the board on screen.
		Phone.await("white to roll", () -> {
			if (GameLogic.getState() == 4) phoneAnimated |= GameLogic.currentPlayer == 1 && FocusController.path.size() > 0;
			if (GameLogic.currentPlayer == 0 && (GameLogic.getState() == 1 || GameLogic.getState() == 2) && Dialogs.getState() == 4)
				OnePhone.playTurnWithKeys(arrows);
			return GameLogic.currentPlayer == 0 && GameLogic.getState() == 10 && GameLogic.getPendingState() == 1 && Dialogs.getState() == 4
				&& GameLogic.gameCanvas.screen == GameLogic.boardScreen;
		});
	}

	@Test
	public void singleGameAgainstThePhone() {
		OnePhone.startToMenu();
		OnePhone.newGame("single_game");
		assertEquals(30, FocusController.currentCell);
		int w = Backgammon.cubeSprite.frameWidth;
		// For example, w = 20 gives 63 + 40 + 28 + 10 = 141, the middle of the roll button.
		OnePhone.pointer(63 + 2 * w + 28 + w / 2, 195); // the roll button: roll for the first move
		assertEquals(8, GameLogic.getState());
		OnePhone.awaitState(1, 3, 4, 10);
		// The opening roll is never a double.
		assertNotEquals(Backgammon.dice[0], Backgammon.dice[1]);
		untilWhiteRolls(false);
		assertTrue("the phone's moves run along the cursor's path", phoneAnimated);

		// the messages key with no server account asks for one (dialog 22); "no" goes back to the game
		OnePhone.press(GameScreen.leftSoftKey);
		Phone.await("the account question", () -> GameLogic.gameCanvas.screen instanceof DialogBox && ((DialogBox) GameLogic.gameCanvas.screen).dialogType == 22);
		Phone.rightSoft();
		assertTrue(GameLogic.gameCanvas.screen == GameLogic.boardScreen);

		// double (tool button 29) with the keys: the phone takes it and white rolls
		OnePhone.press(Canvas.KEY_NUM4);
		assertEquals(29, FocusController.currentCell);
		OnePhone.press(Canvas.KEY_NUM5);
		Phone.await("the double question", () -> GameLogic.gameCanvas.screen instanceof DialogBox);
		assertEquals(9, ((DialogBox) GameLogic.gameCanvas.screen).dialogType);
		Phone.leftSoft();
		Phone.await("the phone's answer", () -> Dialogs.getState() == 2);
		OnePhone.press(Canvas.KEY_NUM5); // closes "double confirmed"
		OnePhone.awaitState(1, 13, 3);
		assertEquals(1, GameLogic.cubeOwner);
		// After the phone takes the double, it owns the cube at level 0.
		assertEquals(0, GameLogic.cubeLevel);

		// one move with the arrows and fire, then undo (tool button 28) with the keys
		if (GameLogic.getState() == 1) {
			byte[] before = Backgammon.points.clone();
			int fire = GameLogic.gameCanvas.getKeyCode(Canvas.FIRE);
			OnePhone.playMovesWithKeys(true, 1);
			if (Backgammon.moveIndex == 1 && GameLogic.currentPlayer == 0) {
				// At most three presses down to the undo button.
				for (int i = 0; i < 3 && FocusController.currentCell != 28; i++) OnePhone.press(Canvas.KEY_NUM8);
				assertEquals(28, FocusController.currentCell);
				OnePhone.press(fire);
				Phone.await("the undo", () -> Backgammon.moveIndex == 0);
				assertTrue(java.util.Arrays.equals(before, Backgammon.points));
			}
		}
		untilWhiteRolls(false);

		// white on the bar before a closed board: the roll has no move; the phone, far ahead, doubles
		OnePhone.position(new int[] { 24, 1, 12, 14 }, new int[] { 17, 3, 18, 2, 19, 2, 20, 2, 21, 2, 22, 2, 23, 2 });
		OnePhone.press(Canvas.KEY_NUM5);
		Phone.await("the phone's double", () -> GameLogic.gameCanvas.screen instanceof DialogBox);
		assertEquals(8, ((DialogBox) GameLogic.gameCanvas.screen).dialogType);
		assertEquals(1, Backgammon.getBarCount((byte) 0));
		OnePhone.press(Canvas.KEY_NUM5);
		assertEquals(10, ((DialogBox) GameLogic.gameCanvas.screen).dialogType);
		Phone.leftSoft();
		assertEquals(0, GameLogic.cubeOwner);
		// White owns the cube now, at level 1.
		assertEquals(1, GameLogic.cubeLevel);
		untilWhiteRolls(false);

		// bearing off the last checker wins; black has one on the bar: backgammon
		OnePhone.position(new int[] { 0, 1, 26, 14 }, new int[] { 25, 1, 20, 14 });
		OnePhone.press(Canvas.KEY_NUM5);
		OnePhone.awaitState(1);
		OnePhone.press(Canvas.KEY_NUM5);
		OnePhone.awaitState(2);
		// From point 0, 8 leads to white's tray (26).
		OnePhone.press(Canvas.KEY_NUM8);
		assertEquals(26, FocusController.currentCell);
		OnePhone.press(Canvas.KEY_NUM5);
		Phone.await("the game-over dialog", () -> GameLogic.gameCanvas.screen instanceof DialogBox);
		DialogBox over = (DialogBox) GameLogic.gameCanvas.screen;
		assertEquals(3, over.dialogType);
		assertTrue(OnePhone.dialogText().contains(Strings.get("win_backgammon").replace(" ", "")));
		// 3 for backgammon times a cube of 4 (level 1, value 2^(level+1)).
		assertEquals(3 * 4, StatsStore.stats[7]);
		Phone.rightSoft(); // no more games
		OnePhone.awaitMenu(3);

		// the phone refuses white's double; its answer may come at once (its own thread): the game-over dialog stays
		Phone.choose("new");
		OnePhone.awaitState(7);
		OnePhone.press(Canvas.KEY_NUM5);
		OnePhone.awaitState(1, 3, 4, 10);
		untilWhiteRolls(false);
		OnePhone.press(Canvas.KEY_NUM4);
		OnePhone.press(Canvas.KEY_NUM5);
		Phone.await("the double question", () -> GameLogic.gameCanvas.screen instanceof DialogBox);
		Channel phone = GameLogic.session;
		// Answers the double inside request, with message 30 arriving before leftSoft returns; the
		// real session is put back right after.
		GameLogic.session = new Channel() {
			public int getSessionType() { return 0; }
			public int request(byte[] data) { GameLogic.instance.handleMessage(new byte[] { 30 }); return 0; }
			public int write(byte[] data) { return 0; }
			public void close() {}
		};
		Phone.leftSoft();
		GameLogic.session = phone;
		assertEquals(3, ((DialogBox) GameLogic.gameCanvas.screen).dialogType);
		Phone.rightSoft();
		OnePhone.awaitMenu(3);
	}
}
