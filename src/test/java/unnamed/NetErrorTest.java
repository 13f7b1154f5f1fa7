package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** The error paths network play rests on: bad chunks, a name that exists, a dropped connection, the server's error shown. */
public class NetErrorTest {
	/**
	 * The class must match exactly, so an EOFException does not pass where a plain IOException is
	 * wanted, nor the reverse.
	 */
	static void refused(byte[] chunk, Class<? extends IOException> error) {
		try {
			ChunkReader.readChunk(new ByteArrayInputStream(chunk));
			fail("read a bad chunk");
		} catch (IOException e) {
			assertEquals(error, e.getClass());
		}
	}

	@Test
	public void chunkReaderRefusesBadTypesSizesAndCutChunks() throws IOException {
		// A good int chunk and a good string chunk must read back unchanged before the bad ones
		// are tried.
		TypedValue tv = ChunkReader.readChunk(new ByteArrayInputStream(new TypedValue(811, 1234).toBytes()));
		assertEquals(811, tv.id);
		assertEquals(1234, tv.value);
		assertEquals("ANN", ChunkReader.readChunk(new ByteArrayInputStream(new TypedValue(8, "ANN").toBytes())).value);
		refused(new byte[] { 4, 0, 9, 1, 0, 0, 0, 0 }, IOException.class);        // type 9
		refused(new byte[] { 4, 0, 4, 3, 0, 0, 0, 1, 2, 3 }, IOException.class);  // an int of 3 bytes
		refused(new byte[] { 8, 0, 6, 1, 0, 9, 0 }, IOException.class);           // a string over 512 KB
		refused(new byte[] { 4, 0, 4, 4, 0, 0, 0, 1, 2 }, EOFException.class);    // cut short
	}

	@Test
	public void registeringAnExistingNameLogsInAndADroppedConnectionLogsInAgain() throws Exception {
		NetPeer.startServer();
		NetPeer ben = new NetPeer();
		ben.register("BEN", "ben12345");
		ben.close();
		NetPeer.startPhone();
		NetPeer.setServer();
		Phone.choose("new");
		NetPeer.registerOnPhone("ben", "ben12345"); // 412 user exists: the phone logs in with the same name and password
		Phone.await("the created game", () -> GameLogic.running && GameLogic.getState() == 12);
		assertEquals("BEN", ChatConnection.playerName);
		// The first session's time is kept, so a changed value proves the phone logged in again.
		final long first = ChatConnection.serverTime;

		// the same name logs in elsewhere: the server drops the phone's connection; the phone logs in again
		ben = new NetPeer();
		// These are the same fields NetPeer.register sends, under command 6.
		ben.send(6, 8, "BEN", 9, "ben12345", 10, 1, 800, 9, 801, "1.0.0");
		// A new server time together with no running game shows the dropped game ended and a new
		// session began.
		Phone.await("the new session", () -> ChatConnection.serverTime != 0 && ChatConnection.serverTime != first
				&& !GameLogic.running);
		NetPeer.awaitMenu(5);
		assertTrue(GameLogic.currentGame.state == 2);

		// joining by a name that has no game: the server's error (421) stays over the menu it leads to
		Phone.choose("invited_game");
		NetPeer.awaitMenu(7);
		Phone.choose("inv_join");
		NetPeer.awaitForm(3);
		AuthForm.opponentField.setString("nobody");
		NetPeer.formCommand("okCommand");
		Phone.await("the error", () -> GameLogic.getDisplay().getCurrent() instanceof Alert
				&& ((Alert) GameLogic.getDisplay().getCurrent()).getString().startsWith("421"));
		// The pause checks that the alert stays up and is not replaced once the menu comes.
		Thread.sleep(500);
		assertTrue(GameLogic.getDisplay().getCurrent() instanceof Alert);
		// Behind the alert, the canvas already shows the network menu, view 5.
		assertTrue(GameLogic.gameCanvas.screen == GameLogic.instance.mainMenu && MenuScreen.currentView == 5);
	}
}
