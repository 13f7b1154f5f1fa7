package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Network play against the server stand-in: the phone is ANN, the test's
 * plain peer BEN sends the chunks a second phone sends. The steps build on each other, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetGameTest {
	/**
	 * This is kept to check the port record written by the settings form.
	 */
	static int port;
	/**
	 * Created in step2 and used by every later step; NetLoginTest sets it too before calling
	 * benMoves.
	 */
	static NetPeer ben;

	@BeforeClass
	public static void start() throws Exception {
		// One server and one phone serve all steps, and each step starts where the previous one
		// left off.
		port = NetPeer.startServer();
		NetPeer.startPhone();
	}

	/**
	 * Dialog text comes from items joined with spaces, so whitespace is removed before comparing.
	 */
	static String plain(String s) {
		return s.replaceAll("\\s", "");
	}

	static void awaitMenu(final int view) {
		NetPeer.awaitMenu(view);
	}

	@Test
	public void step1_networkSettings() throws Exception {
		NetPeer.setServer();
		// Records 3 and 4 hold the server and port as strings.
		assertEquals("127.0.0.1", AuthForm.readRecord(3));
		assertEquals("" + port, AuthForm.readRecord(4));
	}

	@Test
	public void step2_register() throws Exception {
		ben = new NetPeer();
		ben.register("BEN", "ben12345");
		Phone.choose("new");
		NetPeer.awaitDialog(22);
		Phone.leftSoft(); // the agreement: yes
		awaitMenu(13);
		Phone.choose("register");
		NetPeer.awaitDialog(23);
		Phone.rightSoft(); // connect
		NetPeer.awaitForm(5);

		// BEN was registered in capitals, yet "ben" is reported busy, so name checks ignore case.
		AuthForm.nickField.setString("ben");
		NetPeer.formCommand("checkNickCommand");
		NetPeer.awaitDialog(21);
		assertEquals(plain(Strings.get("nick_busy")), plain(NetPeer.dialogText()));
		Phone.rightSoft();
		NetPeer.awaitForm(5);
		AuthForm.nickField.setString("ann");
		NetPeer.formCommand("checkNickCommand");
		NetPeer.awaitDialog(21);
		assertEquals(plain(Strings.get("nick_free")), plain(NetPeer.dialogText()));
		Phone.rightSoft();
		NetPeer.awaitForm(5);

		// A password equal to the name is refused with an alert, and the generated one passes
		// Utils.isWeak.
		AuthForm.passwordField.setString("ann");
		NetPeer.formCommand("okCommand");
		Phone.await("the weak password refused", () -> GameLogic.getDisplay().getCurrent() instanceof Alert
				&& ((Alert) GameLogic.getDisplay().getCurrent()).getString().equals(Strings.get("unsafepswd")));
		NetPeer.formCommand("genPassCommand");
		assertFalse(Utils.isWeak(AuthForm.passwordField.getString(), "ann"));
		NetPeer.formCommand("okCommand");
		// registered and logged in, the new game asked for waits for a partner
		Phone.await("the created game", () -> GameLogic.running && GameLogic.getState() == 12 && NetConnection.connectMode == 1);
		// Typed as "ann", the name comes back as "ANN".
		assertEquals("ANN", ChatConnection.playerName);
		assertTrue(SettingsStore.isLoginMode());
	}

	@Test
	public void step3_newGameJoinDeclineAccept() throws Exception {
		ben.send(26, 800, 9);
		// The reply to 26 comes under 17 as bytes: the byte 26, the int 1, then a string starting
		// with "ANN ".
		DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) ben.expect(17).value));
		assertEquals(26, in.readByte());
		assertEquals(1, in.readInt());
		assertTrue(Utils.readString(in).startsWith("ANN "));

		// Each 822 shows dialog 14, and the phone answers with its own 822 naming ANN followed by
		// 823 on decline or 824 on accept.
		ben.send(822, 8, "ANN", 800, 9, 818, 822);
		NetPeer.awaitDialog(14);
		Phone.rightSoft(); // decline
		assertEquals("ANN", ben.expect(822).value);
		assertEquals(823, ben.next().value);

		ben.send(822, 8, "ANN", 800, 9, 818, 822);
		NetPeer.awaitDialog(14);
		Phone.leftSoft(); // accept
		assertEquals("ANN", ben.expect(822).value);
		assertEquals(824, ben.next().value);
		ben.send(813, 800, 9, 8, "ANN", 819, 3);
		// For this start, the phone answers 17 with the single byte 10, then 16 with its name.
		assertArrayEquals(new byte[] { 10 }, (byte[]) ben.expect(17).value);
		assertEquals("ANN", ben.expect(16).value);
		Phone.await("the first roll", () -> GameLogic.getState() == 7 && "BEN".equals(ChatConnection.opponentName));
	}

	/** BEN's turn: one move with the first die from a black point that can go there. */
	static void benMoves(int die) throws Exception {
		for (int from = 0; from < 24; from++) {
			int to = from + die;
			// A point byte keeps the count in the low four bits, and bit 0x80 is set for black. A
			// source needs 0x81 or more, and a target with two or more of the other side (for
			// example 0x02) is blocked.
			if ((Backgammon.points[from] & 0x8F) > 0x80 && to < 24
					&& !((Backgammon.points[to] & 0x80) == 0 && (Backgammon.points[to] & 0xF) > 1)) {
				// The move goes as message 13, with from and to in bytes 4 and 5.
				ben.send(811, 802, new byte[] { 13, 1, 0, 0, (byte) from, (byte) to, 0, 0 });
				break;
			}
		}
		Phone.await("the phone's roll", () -> GameLogic.getState() == 10);
	}

	@Test
	public void step4_playRollsMovesDoubles() throws Exception {
		NetPeer.gameKey(Canvas.FIRE); // roll for the first move
		// Bytes 1 and 2 are the two dice of the first roll; equal dice would leave no first
		// player.
		byte[] first = ben.expectGame(27);
		assertTrue(first[1] != first[2]);
		Phone.await("the first move", () -> GameLogic.getState() == 1 || GameLogic.getState() == 3);
		if (first[1] > first[2]) { // white (the phone) moves first
			NetPeer.playTurn();
			assertEquals(13, ben.expectGame(13)[0]);
			// BEN's 28 is answered by the phone's own 28, whose byte 1 is the first die BEN moves
			// by.
			ben.send(811, 802, new byte[] { 28, 0, 0 });
			benMoves(ben.expectGame(28)[1]);
		} else {
			benMoves(first[1]);
		}

		// the phone doubles, BEN accepts, the phone rolls and moves
		for (int i = 0; i < 5 && FocusController.currentCell != 29; i++) NetPeer.gameKey(Canvas.LEFT);
		NetPeer.gameKey(Canvas.FIRE);
		NetPeer.awaitDialog(9);
		Phone.leftSoft();
		ben.expectGame(29);
		// Byte 31 accepts the double, and the phone then rolls, sending 28.
		ben.send(811, 802, new byte[] { 31 });
		ben.expectGame(28);
		Phone.await("the phone's move", () -> GameLogic.getState() == 1);
		assertEquals(0, GameLogic.cubeLevel);
		NetPeer.playTurn();
		ben.expectGame(13);

		// BEN doubles, the phone accepts
		ben.send(811, 802, new byte[] { 29 });
		// Dialog 8 is a notice closed by any key, and dialog 10 asks whether to accept; left soft
		// accepts and sends 31.
		NetPeer.awaitDialog(8);
		Phone.action(Canvas.FIRE); // any key
		NetPeer.awaitDialog(10);
		Phone.leftSoft();
		ben.expectGame(31);
		assertEquals(1, GameLogic.cubeLevel);
		ben.send(811, 802, new byte[] { 28, 0, 0 });
		benMoves(ben.expectGame(28)[1]);
	}

	@Test
	public void step5_playGiveUpInThreeFormsPartnerLeaves() throws Exception {
		// give up: BEN refuses; give up with a gammon: BEN accepts
		NetPeer.gameKey(GameScreen.rightSoftKey);
		awaitMenu(6);
		Phone.choose("act");
		Phone.choose("give_up");
		NetPeer.awaitDialog(4);
		Phone.leftSoft();
		// BEN refuses with 34, so the game goes on and the menu can be opened again.
		ben.expectGame(32);
		ben.send(811, 802, new byte[] { 34 });
		NetPeer.gameKey(GameScreen.rightSoftKey);
		awaitMenu(6);
		Phone.choose("act");
		Phone.choose("give_up_g");
		NetPeer.awaitDialog(19);
		Phone.leftSoft();
		ben.expectGame(37);
		// BEN accepts with 38, and dialog 3 then asks for more games; yes sends 36.
		ben.send(811, 802, new byte[] { 38 });
		NetPeer.awaitDialog(3);
		Phone.leftSoft(); // more games: yes
		ben.expectGame(36);
		Phone.await("the next game", () -> GameLogic.getState() == 7);

		// give up with a backgammon; BEN wants no more games and leaves, then the phone asks for one: BEN has left
		NetPeer.gameKey(GameScreen.rightSoftKey);
		awaitMenu(6);
		Phone.choose("act");
		Phone.choose("give_up_bg");
		NetPeer.awaitDialog(6);
		Phone.leftSoft();
		ben.expectGame(33);
		NetPeer.awaitDialog(3);
		// BEN leaves (815) while dialog 3 is open, which opens a banner over it.
		ben.send(815);
		Phone.await("BEN left", () -> Dialogs.getState() != 4);
		Phone.leftSoft(); // more games: yes
		// Dialog 18 says the partner has left, and back leads to the network menu.
		NetPeer.awaitDialog(18);
		Phone.rightSoft();
		awaitMenu(5);

		// the phone joins BEN's game; BEN leaves
		ben.send(812, 800, 9);
		// The pause lets the server take BEN's new game before the phone asks for the list.
		Thread.sleep(300);
		Phone.choose("new");
		awaitMenu(11);
		Phone.action(Canvas.FIRE); // BEN's room
		assertEquals("ANN", ben.expect(822).value);
		// As in step3, 824 accepts, and the phone confirms with 818 naming ANN.
		ben.send(822, 8, "ANN", 800, 9, 818, 824);
		assertEquals("ANN", ben.expect(818).value);
		Phone.await("the joined game", () -> GameLogic.running && GameLogic.localSide == 1 && "BEN".equals(ChatConnection.opponentName));
		Phone.await("the banners closed", () -> Dialogs.getState() == 4);
		ben.send(815);
		Phone.await("BEN left", () -> Dialogs.getState() != 4);
		assertEquals(2, ChatConnection.status);
	}

	@Test
	public void step6_statisticsAndTraffic() throws Exception {
		NetPeer.gameKey(GameScreen.rightSoftKey);
		awaitMenu(6);
		Phone.choose("postpone");
		NetPeer.awaitDialog(2);
		Phone.leftSoft();
		awaitMenu(5);

		// the server counted the two games the phone gave up: a gammon at cube 4, a backgammon
		Phone.choose("stat");
		Phone.await("the statistics", () -> GameLogic.instance.statScreen != null && GameLogic.gameCanvas.screen == GameLogic.instance.statScreen);
		assertArrayEquals(new int[] { 2, 0, 0, 0, 2, 1, 1, -11 }, StatsStore.stats);
		Phone.rightSoft(); // OK
		awaitMenu(5);

		Phone.choose("traffic");
		Phone.await("the traffic", () -> GameLogic.gameCanvas.screen == GameLogic.instance.trafficScreen);
		// The session count is part of the total, so the total is never smaller.
		assertTrue(ChatConnection.sessionBytes > 0 && ChatConnection.bytesTotal >= ChatConnection.sessionBytes);
		assertTrue(((String) GameLogic.instance.trafficScreen.items.elementAt(0)).contains("" + ChatConnection.sessionBytes));
		Phone.leftSoft(); // clear
		// Clearing asks with dialog 7; yes writes 0 to the stored total.
		NetPeer.awaitDialog(7);
		Phone.leftSoft();
		Phone.await("the traffic again", () -> GameLogic.gameCanvas.screen == GameLogic.instance.trafficScreen);
		assertEquals(0, AuthForm.loadBytesTotal());

		// more traffic, then exit: the total is kept for the next start
		Phone.rightSoft();
		awaitMenu(5);
		Phone.choose("stat");
		// Opening the statistics makes new traffic, so the total grows again after the clear.
		Phone.await("the statistics", () -> GameLogic.gameCanvas.screen == GameLogic.instance.statScreen && ChatConnection.bytesTotal > 0);
		Phone.rightSoft();
		awaitMenu(5);
		// Backing out through views 5, 2 and 1 reaches dialog 1, where yes exits and saves the
		// total.
		Phone.rightSoft();
		awaitMenu(2);
		Phone.rightSoft();
		awaitMenu(1);
		Phone.rightSoft();
		NetPeer.awaitDialog(1);
		Phone.leftSoft();
		Phone.await("the total saved", () -> AuthForm.loadBytesTotal() == ChatConnection.bytesTotal && ChatConnection.bytesTotal > 0);
	}
}
