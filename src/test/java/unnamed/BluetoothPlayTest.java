package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The creating side: the phone creates a game, the partner (a btspp peer playing as the
 * joining phone does) finds it by the player's name and joins; rolls, moves both ways, a double
 * accepted and one refused, the game-over dialog; the Bluetooth statistics after it; a second game, given up.
 */
public class BluetoothPlayTest {
	@Test(timeout = 90000)
	public void createFindJoinRollMoveDoubleAndRefuseADouble() throws Exception {
		BtPeer partner = createAndJoin();

		press(Canvas.FIRE);
		byte[] roll = next(partner);
		// A roll chunk starts with 27, then the two dice; the first roll never ties.
		assertEquals(27, roll[0]);
		assertNotEquals(roll[1], roll[2]);
		Phone.await("the first move", () -> GameLogic.getState() == 1 || GameLogic.getState() == 3);
		// The higher first die gives player 0 the first move.
		assertEquals(roll[1] > roll[2] ? 0 : 1, GameLogic.currentPlayer);
		byte a = roll[1], b = roll[2];
		if (GameLogic.currentPlayer == 0) {
			playTurn(partner);
			// Fixed dice make the partner's moves below known in advance.
			a = 1;
			b = 2;
			partner.send(811, new TypedValue(802, new byte[] { 28, a, b }));
			Phone.await("the partner's roll", () -> GameLogic.getState() == 11);
			Phone.await("the partner's move", () -> GameLogic.getState() == 3);
		}
		// the partner moves two checkers from point 16 (black): the phone replays the moves
		partner.send(811, new TypedValue(802, new byte[] { 13, 2, 0, 0, 16, (byte) (16 + a), 1, 0, 16, (byte) (16 + b), 0, 0 }));
		Phone.await("the phone's turn", () -> GameLogic.getState() == 10);
		// After both moves, one of player 1's checkers is left on point 16.
		assertEquals(1, Backgammon.getCountOf(16, 1));

		// the phone doubles, the partner accepts: the phone rolls and moves
		FocusController.setCell(29);
		press(Canvas.FIRE);
		Phone.await("the double question", () -> GameLogic.gameCanvas.screen instanceof DialogBox && ((DialogBox) GameLogic.gameCanvas.screen).dialogType == 9);
		Phone.leftSoft();
		// 29 is the double sent to the partner, 31 its acceptance, and 28 the phone's roll that
		// follows.
		assertArrayEquals(new byte[] { 29 }, next(partner));
		partner.send(811, new TypedValue(802, new byte[] { 31 }));
		assertEquals(28, next(partner)[0]);
		Phone.await("the cube, the partner's", () -> GameLogic.cubeLevel == 0 && GameLogic.cubeOwner == 1);
		Phone.await("the move", () -> GameLogic.getState() == 1 || GameLogic.getState() == 13);
		// Only state 1 leaves the phone a move to play.
		if (GameLogic.getState() == 1) playTurn(partner);

		// the partner doubles, the phone refuses: the game is over, lost
		partner.send(811, new TypedValue(802, new byte[] { 29 }));
		Phone.await("the partner's double", () -> GameLogic.gameCanvas.screen instanceof DialogBox && ((DialogBox) GameLogic.gameCanvas.screen).dialogType == 8);
		Phone.leftSoft();
		// Dialog 8 announces the partner's double; dialog 10 asks to take it or refuse. The right
		// key refuses, which sends 30.
		Phone.await("accept or refuse", () -> ((DialogBox) GameLogic.gameCanvas.screen).dialogType == 10);
		Phone.rightSoft();
		assertArrayEquals(new byte[] { 30 }, next(partner));
		Phone.await("the game-over dialog", () -> GameLogic.gameCanvas.screen instanceof DialogBox && ((DialogBox) GameLogic.gameCanvas.screen).dialogType == 3);

		// the Bluetooth statistics count the game lost (1 point, the cube at 2)
		Phone.rightSoft();
		Phone.await("the Bluetooth menu", () -> onBluetoothMenu());
		Phone.choose("stat");
		Phone.await("the statistics", () -> GameLogic.gameCanvas.screen == GameLogic.instance.statScreen);
		assertArrayEquals(new int[] { 1, 0, 0, 0, 1, 0, 0, -2 }, StatsStore.stats);

		// a game after it: the first connection's end (closed on the way to the menu) leaves the new one alone
		partner.close();
		Phone.rightSoft();
		Phone.await("the Bluetooth menu", () -> BluetoothPlayTest.onBluetoothMenu());
		Phone.choose("create_game");
		partner = BtPeer.join();
		Phone.await("the connection", partner::connected);
		// read() returns raw chunks, so the command chunk's value is checked here and its value
		// chunk is skipped next.
		assertEquals(18, ((Integer) partner.read().value).intValue());
		partner.read();
		partner.send(16, new TypedValue(8, "BOB"));
		Phone.await("the roll for the first move", () -> GameLogic.getState() == 7 && GameLogic.gameCanvas.screen == GameLogic.boardScreen);
		press(Canvas.FIRE);
		assertEquals(27, next(partner)[0]);

		// that game given up: the menu's actions, give up, the partner accepts; the game-over dialog
		pressKey(GameScreen.rightSoftKey);
		Phone.await("the in-game menu", () -> GameLogic.gameCanvas.screen == GameLogic.instance.mainMenu);
		Phone.choose("act");
		Phone.choose("give_up");
		Phone.await("give up?", () -> GameLogic.gameCanvas.screen instanceof DialogBox && ((DialogBox) GameLogic.gameCanvas.screen).dialogType == 4);
		Phone.leftSoft();
		assertArrayEquals(new byte[] { 32 }, next(partner));
		partner.send(811, new TypedValue(802, new byte[] { 35 }));
		Phone.await("the game-over dialog", () -> GameLogic.gameCanvas.screen instanceof DialogBox && ((DialogBox) GameLogic.gameCanvas.screen).dialogType == 3);

		// the partner closes its own game-over dialog first (its goodbye, the link's end): the dialog stays, no autosave
		partner.send(15, new TypedValue(8, "BOB"));
		assertEquals("ALICE", partner.expect(15).value);
		partner.close();
		// Gives the phone time to react to the closed link; the game-over dialog must still be
		// there after it.
		Thread.sleep(500);
		assertEquals(3, ((DialogBox) GameLogic.gameCanvas.screen).dialogType);
		assertFalse(SaveSlotScreen.hasStore("sg_bt.db"));
	}

	/** A key on the board as a user presses it: a banner shown takes a key to close, keys come 300 ms apart. */
	static void press(int gameAction) throws InterruptedException {
		pressKey(GameLogic.gameCanvas.getKeyCode(gameAction));
	}

	static void pressKey(int keyCode) throws InterruptedException {
		// Dialogs state 4 means no banner is shown; otherwise one key closes the banner first.
		if (Dialogs.getState() != 4) {
			// Keys are taken at least 300 ms apart, so each press waits a little longer than that.
			Thread.sleep(310);
			Phone.key(Canvas.KEY_NUM1);
			Phone.await("the banner closed", () -> Dialogs.getState() == 4);
		}
		Thread.sleep(310);
		Phone.key(keyCode);
	}

	static byte[] next(BtPeer partner) throws Exception {
		return (byte[]) partner.expect(811).value;
	}

	/** The phone (ALICE) creates a game, the partner (BOB) finds it by the name, joins and gives its name. */
	static BtPeer createAndJoin() throws Exception {
		BtPeer.setUp();
		createAs("alice");
		BtPeer partner = BtPeer.join();
		Phone.await("the connection", partner::connected);
		assertEquals("ALICE", partner.serviceName);
		assertArrayEquals(new byte[] { 20 }, (byte[]) partner.expect(18).value);
		assertEquals("ALICE", partner.expect(16).value);
		partner.send(16, new TypedValue(8, "BOB"));
		// State 7 is the roll for the first move, reached once the partner's name has arrived.
		Phone.await("the roll for the first move", () -> GameLogic.getState() == 7 && "BOB".equals(ChatConnection.opponentName));
		return partner;
	}

	/** Game > Bluetooth, the name, create game: the board waits for the partner. */
	static void createAs(String name) throws Exception {
		toBluetoothMenu(name);
		Phone.choose("create_game");
		Phone.await("the board", () -> GameLogic.gameCanvas.screen == GameLogic.boardScreen && GameLogic.getState() == 12);
	}

	/** The Bluetooth menu is shown with its rows (showBluetoothMenu sets its view before it fills it). */
	static boolean onBluetoothMenu() {
		MenuScreen menu = GameLogic.instance.mainMenu;
		return GameLogic.gameCanvas.screen == menu && MenuScreen.currentView == 4 && menu.size() == 4 && menu.getItemText(0).equals(Strings.get("create_game"));
	}

	/** Game > Bluetooth and the name asked for: the Bluetooth menu. */
	static void toBluetoothMenu(String name) throws Exception {
		Phone.startToMenu();
		Phone.choose("game");
		Phone.choose("bt");
		Phone.await("the name dialog", () -> GameLogic.getDisplay().getCurrent() instanceof Form);
		BluetoothJoinTest.ok((Form) GameLogic.getDisplay().getCurrent(), name, null);
		Phone.await("the Bluetooth menu", () -> onBluetoothMenu());
	}

	/** Plays the phone's turn: the cursor on a checker, fire, the cursor on its first target, fire; the partner gets the moves. */
	static void playTurn(BtPeer partner) throws Exception {
		// Scans the points while the phone still has a move; state 1 ends when the turn is done.
		for (int cell = 0; cell < 24 && GameLogic.getState() == 1; cell++) {
			if (Backgammon.getCountOf(cell, GameLogic.localSide) == 0) continue;
			FocusController.setCell(cell);
			press(Canvas.FIRE);
			Phone.await("the checker taken", () -> GameLogic.getState() == 2);
			// With only one entry there is no target, so fire on the same cell puts the checker
			// back.
			boolean moves = Backgammon.legalMoves.length > 1;
			if (moves) FocusController.setCell(Backgammon.legalMoves[1]);
			press(Canvas.FIRE);
			Phone.await("the checker put", () -> GameLogic.getState() != 2);
			// A move changes the board, so the scan starts again from point 0.
			if (moves) cell = -1;
		}
		byte[] board = next(partner);
		assertEquals(13, board[0]);
		// The moves chunk carries as many moves as the phone played.
		assertEquals(Backgammon.totalMoves, board[1]);
	}
}
