/*
 * Tests the creating phone's autosave with a peer that leaves and comes back. A goodbye from the
 * partner, answered with the phone's own, makes the phone save to sg_bt.db. Load game restores
 * that save, and the rejoining peer receives it: byte 20 and then the saved record. The title and
 * dice must match the state before the save. Closing the link again saves once more. title reads
 * Backgammon's non-public title field by reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The partner leaves (the message, the creating phone's autosave), load game restores
 * the autosave and the partner rejoins it; then the link drops (the message, the autosave again).
 */
public class BluetoothSaveTest {
	@Test(timeout = 90000)
	public void thePartnerLeavesTheGameIsAutosavedLoadedAndRejoinedThenTheLinkDrops() throws Exception {
		BtPeer partner = BluetoothPlayTest.createAndJoin();
		// The phone rolls for the first move. The roll is kept to check the dice after the load.
		BluetoothPlayTest.press(Canvas.FIRE);
		byte[] roll = BluetoothPlayTest.next(partner);
		Phone.await("the first move", () -> GameLogic.getState() == 1 || GameLogic.getState() == 3);

		// Command 15 with the name is the goodbye, and the phone answers with its own command 15
		// and name.
		partner.send(15, new TypedValue(8, "BOB"));
		assertEquals("ALICE", partner.expect(15).value);
		partner.close();
		// The save is written only once the connection status is 1 and the store exists.
		Phone.await("the autosave", () -> ChatConnection.status == 1 && SaveSlotScreen.hasStore("sg_bt.db"));
		toMenu();
		// Record 6 of the save is kept to compare its length with the game sent on rejoin.
		byte[] saved = SaveSlotScreen.readRecord(6);

		Phone.choose("load_game");
		Phone.await("the slots", () -> GameLogic.gameCanvas.screen instanceof SaveSlotScreen);
		Phone.action(Canvas.FIRE);
		Phone.await("the loaded board", () -> GameLogic.gameCanvas.screen == GameLogic.boardScreen && GameLogic.running);
		assertEquals(1, GameLogic.gameMode);
		partner = BtPeer.join();
		Phone.await("the partner back", partner::connected);
		byte[] game = (byte[]) partner.expect(18).value;
		assertEquals(20, game[0]);
		// The game chunk is byte 20 followed by the saved record; for example, a 40-byte record
		// arrives as 41 bytes.
		assertEquals(saved.length + 1, game.length);
		assertEquals("ALICE", partner.expect(16).value);
		partner.send(16, new TypedValue(8, "BOB"));
		Phone.await("the partner's name", () -> "BOB".equals(ChatConnection.opponentName));
		String turn = Strings.get(GameLogic.currentPlayer == 0 ? "move_white" : "move_black");
		// The title changes from the waiting text to whose move it is only after the partner's
		// name arrives.
		Phone.await("the title of the turn, no longer 'waiting'", () -> turn.equals(title()));
		assertEquals(roll[1], Backgammon.dice[0]);
		assertEquals(roll[2], Backgammon.dice[1]);

		partner.close();
		// Either state 6 or 5 counts as the lost link.
		Phone.await("the link lost", () -> GameLogic.getState() == 6 || GameLogic.getState() == 5);
		assertTrue(SaveSlotScreen.readRecord(6).length > 0);
		toMenu();
	}

	static String title() {
		try {
			java.lang.reflect.Field title = Backgammon.class.getDeclaredField("title");
			title.setAccessible(true);
			return (String) title.get(null);
		} catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
	}

	/** Closes the banners (connection lost, game over) with a key each, up to the Bluetooth menu. */
	static void toMenu() throws Exception {
		// Each pass presses one key, which also closes a banner if one is up. There are at most 10
		// passes, and the await after the loop fails the test if the menu never shows.
		for (int i = 0; i < 10 && !BluetoothPlayTest.onBluetoothMenu(); i++)
			BluetoothPlayTest.pressKey(Canvas.KEY_NUM1);
		Phone.await("the Bluetooth menu", () -> BluetoothPlayTest.onBluetoothMenu());
	}
}
