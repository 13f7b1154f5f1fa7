/*
 * Logs the phone in against a local game server where ANN and BEN were registered first, then uses
 * that session for an invited game and for a postponed game that is resumed. The steps run in name
 * order and share the server, the phone's state and BEN's socket, so each expects the screen the
 * previous step left.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Log in with the update offer, an invited game and a saved game
 * against the server stand-in; BEN is the test's plain peer. The steps build on each other, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetLoginTest {
	/**
	 * BEN keeps his connection across all steps, and he is also lent to NetGameTest when BEN has
	 * to move.
	 */
	static NetPeer ben;

	@BeforeClass
	public static void start() throws Exception {
		NetPeer.startServer();
		// ANN is registered over a plain socket and disconnected at once, so the phone can log in
		// as ANN while BEN stays connected.
		NetPeer ann = new NetPeer();
		ann.register("ANN", "ann12345");
		ann.close();
		ben = new NetPeer();
		ben.register("BEN", "ben12345");
		NetPeer.startPhone();
		NetPeer.setServer();
	}

	@Test
	public void step1_logInWrongPasswordRefusedAndUpdateRequiredOrOffered() throws Exception {
		Phone.choose("new");
		NetPeer.awaitDialog(22);
		Phone.leftSoft();
		NetPeer.awaitMenu(13);
		Phone.choose("enter");
		NetPeer.awaitForm(1);
		AuthForm.nickField.setString("ann");
		AuthForm.passwordField.setString("wrong1");
		NetPeer.formCommand("okCommand");
		Phone.await("login failed", () -> GameLogic.getDisplay().getCurrent() instanceof Alert
				&& ((Alert) GameLogic.getDisplay().getCurrent()).getString().equals(Strings.get("log_err")));
		// Setting the canvas as current dismisses the alert, so the dialog check below can see the
		// canvas again.
		GameLogic.getDisplay().setCurrent(GameLogic.gameCanvas); // the alert dismissed
		NetPeer.awaitDialog(22); // refused: the agreement again
		// A refused log-in leaves the server time at zero, which these steps use as the sign that
		// no session is open.
		assertEquals(0, ChatConnection.serverTime);

		// The offer code picks the path: 39 brings dialog 13, 38 below brings dialog 12 with the
		// URL, and 37 with an empty URL lets the log-in go on.
		NetPeer.server.offerUpdate(39, "http://update.example/backgammon");
		Phone.leftSoft();
		NetPeer.awaitMenu(13);
		Phone.choose("enter");
		NetPeer.awaitForm(1);
		AuthForm.passwordField.setString("ann12345");
		NetPeer.formCommand("okCommand");
		NetPeer.awaitDialog(13);
		assertTrue(ChatConnection.serverTime != 0);
		Phone.rightSoft(); // a required update refused: the session closed, the log-in menu again
		NetPeer.awaitMenu(13);
		assertEquals(0, ChatConnection.serverTime);

		NetPeer.server.offerUpdate(38, "http://update.example/backgammon");
		Phone.choose("enter");
		NetPeer.awaitForm(1);
		AuthForm.passwordField.setString("ann12345");
		NetPeer.formCommand("okCommand");
		NetPeer.awaitDialog(12);
		assertEquals("http://update.example/backgammon", GameLogic.externalUrl);
		NetPeer.server.offerUpdate(37, "");
		Phone.rightSoft(); // no update: go on to the new game
		Phone.await("the created game", () -> GameLogic.running && GameLogic.getState() == 12 && NetConnection.connectMode == 1);
		assertEquals("ANN", ChatConnection.playerName);
		assertEquals("ann12345", AuthForm.readRecord(2));
	}

	@Test
	public void step2_invitedGame() throws Exception {
		NetPeer.gameKey(GameScreen.rightSoftKey);
		NetPeer.awaitMenu(6);
		Phone.choose("postpone");
		NetPeer.awaitDialog(2);
		Phone.leftSoft();
		NetPeer.awaitMenu(5);

		Phone.choose("invited_game");
		NetPeer.awaitMenu(7);
		Phone.choose("inv_create");
		NetPeer.awaitForm(2);
		AuthForm.opponentField.setString("ben");
		NetPeer.formCommand("okCommand");
		Phone.await("the invitation", () -> GameLogic.running && GameLogic.getState() == 12);

		// The reply to 24 begins with the count 1, then ANN's name, then one more chunk that is
		// skipped.
		ben.send(24, 800, 9);
		assertEquals(1, ben.expect(24).value);
		assertEquals("ANN", ben.next().value);
		ben.next();
		ben.send(813, 800, 9, 8, "ANN", 819, 1);
		assertArrayEquals(new byte[] { 10 }, (byte[]) ben.expect(17).value);
		Phone.await("the invited game", () -> GameLogic.getState() == 7 && "BEN".equals(ChatConnection.opponentName));
	}

	@Test
	public void step3_savedGame() throws Exception {
		NetPeer.gameKey(Canvas.FIRE);
		byte[] first = ben.expectGame(27);
		Phone.await("the first move", () -> GameLogic.getState() == 1 || GameLogic.getState() == 3);
		// Bytes 1 and 2 are the two dice; when the first is higher the phone moves first,
		// otherwise BEN moves with his die.
		if (first[1] > first[2]) {
			NetPeer.playTurn();
			ben.expectGame(13);
			Phone.await("BEN's turn", () -> GameLogic.getState() == 3);
		} else {
			NetGameTest.ben = ben;
			NetGameTest.benMoves(first[1]);
		}
		// The board after the first move is copied so the resumed game can be compared point by
		// point.
		byte[] board = Backgammon.points.clone();

		NetPeer.gameKey(GameScreen.rightSoftKey);
		NetPeer.awaitMenu(6);
		Phone.choose("postpone");
		NetPeer.awaitDialog(2);
		Phone.leftSoft();
		assertEquals("ANN", ben.expect(815).value);
		NetPeer.awaitMenu(5);

		Phone.choose("saved_game");
		NetPeer.awaitMenu(8);
		assertEquals("-BEN", GameLogic.instance.mainMenu.getItemText(0));
		Phone.action(Canvas.FIRE);
		Object waiting = Boolean.FALSE;
		// ANN's resume request may reach the server after BEN's first query, so BEN asks up to ten
		// times until the third chunk reports ANN waiting.
		for (int i = 0; i < 10 && !waiting.equals(Boolean.TRUE); i++) { // until ANN's request is there
			ben.send(23, 800, 9);
			assertEquals(1, ben.expect(23).value);
			assertEquals("ANN", ben.next().value);
			waiting = ben.next().value;
		}
		assertEquals(Boolean.TRUE, waiting);
		ben.send(813, 800, 9, 8, "ANN", 819, 2);
		// The reply to the resume starts with byte 20, unlike the 10 sent for the invited game.
		assertEquals(20, ((byte[]) ben.expect(17).value)[0]);
		Phone.await("the resumed game", () -> GameLogic.running && NetConnection.connectMode == 3 && "BEN".equals(ChatConnection.opponentName)
				&& (GameLogic.getState() == 1 || GameLogic.getState() == 3));
		assertArrayEquals(board, Backgammon.points);
		assertTrue(GameLogic.restoringState);
	}
}
