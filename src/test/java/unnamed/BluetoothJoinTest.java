/*
 * Tests the joining phone. The name dialog rejects an empty name and one with a dot, and accepts
 * "alice". The accepted name is stored as typed and uppercased for the session. Join game then
 * lists the creating peer by its name and connects. The peer answers with the game chunk and its
 * name, which puts the phone on the board. ok and command press a form's commands through
 * Displayable's non-public getCommands and getCommandListener.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The joining side: the name asked for, then join game finds the creating phone (a btspp peer). */
public class BluetoothJoinTest {
	@Test
	public void theNameIsAskedForKeptAndSentAndJoinConnectsToTheCreatorListedByName() throws Exception {
		BtPeer.setUp();
		Phone.startToMenu();
		Phone.choose("game");
		Phone.choose("bt");
		Phone.await("the name dialog", () -> GameLogic.getDisplay().getCurrent() instanceof Form);
		Form form = (Form) GameLogic.getDisplay().getCurrent();
		// An empty name raises the badlogin alert; a name with a dot raises badname.
		ok(form, "", Strings.get("badlogin"));
		ok(form, "al.ce", Strings.get("badname"));
		ok(form, "alice", null);
		Phone.await("the Bluetooth menu", () -> BluetoothPlayTest.onBluetoothMenu());
		// Record 1 keeps the name as typed, and the session uses it in capitals.
		assertEquals("alice", AuthForm.readRecord(1));
		assertEquals("ALICE", ChatConnection.playerName);

		// host opens the service and queues the accept, so the phone can connect whenever it
		// joins.
		BtPeer creator = BtPeer.host("bob");
		Phone.choose("join_game");
		Phone.await("the phone list", () -> GameLogic.gameCanvas.screen instanceof DeviceSelectScreen);
		DeviceSelectScreen list = (DeviceSelectScreen) GameLogic.gameCanvas.screen;
		assertEquals(1, list.size());
		assertEquals("BOB", list.getItemText(0));
		Phone.action(Canvas.FIRE);
		Phone.await("the connection", creator::connected);
		// Command 16 with the player's name is the first command the phone sends after connecting.
		assertEquals("ALICE", creator.expect(16).value);
		// The creator's reply is command 18 with a one-byte game value of 20, then command 16 with
		// its name.
		creator.send(18, new TypedValue(802, new byte[] { 20 }));
		creator.send(16, new TypedValue(8, "BOB"));
		Phone.await("the board", () -> GameLogic.gameCanvas.screen == GameLogic.boardScreen && "BOB".equals(ChatConnection.opponentName));
		// The joining phone takes side 1 and mode 2, and waits in state 12.
		assertEquals(1, GameLogic.localSide);
		assertEquals(2, GameLogic.gameMode);
		assertEquals(12, GameLogic.getState());
	}

	/** Types the name into the dialog and presses OK; an error alert with the text must follow, or none. */
	static void ok(Form form, String name, String error) throws Exception {
		AuthForm.nickField.setString(name);
		command(form, "OK");
		// A null error means the name is accepted, so no alert is awaited.
		if (error == null) return;
		Phone.await(error, () -> GameLogic.getDisplay().getCurrent() instanceof Alert && ((Alert) GameLogic.getDisplay().getCurrent()).getString().equals(error));
		// The alert replaced the form, so the form is shown again for the next attempt.
		GameLogic.getDisplay().setCurrent(form);
	}

	/** Presses the command with the label on a form, list or text box of the phone. */
	static void command(Displayable d, String label) throws Exception {
		// Both methods are looked up with getDeclaredMethod and made accessible, because they are
		// not public.
		Method commands = Displayable.class.getDeclaredMethod("getCommands"), listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		// The first command with a matching label goes to the form's listener as if pressed. If no
		// label matches, the test fails.
		for (Object c : (Vector<?>) commands.invoke(d))
			if (((Command) c).getLabel().equals(label)) { ((CommandListener) listener.invoke(d)).commandAction((Command) c, d); return; }
		throw new AssertionError("no command " + label + " on " + d);
	}
}
