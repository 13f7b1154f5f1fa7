package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

import gameserver.GameServer;

/**
 * The second player of a network test: a plain socket to the server stand-in that sends the chunks the
 * MIDlet sends (TypedValue) and reads what comes back (ChunkReader). Also the server and form helpers.
 */
final class NetPeer {
	/**
	 * One server is shared by every peer and by setServer, which reads its port.
	 */
	static GameServer server;

	/** Phone.startToMenu, pressing yes again if the first press came before the dialog took keys. */
	static void startPhone() throws InterruptedException {
		Phone.start();
		Phone.await("the sound question", () -> GameLogic.gameCanvas.screen instanceof DialogBox);
		// At most 50 presses, 400 ms apart, about 20 seconds.
		for (int i = 0; i < 50 && GameLogic.gameCanvas.screen instanceof DialogBox; i++) {
			Phone.leftSoft();
			Thread.sleep(400);
		}
		Phone.await("the main menu", () -> GameLogic.gameCanvas.screen == GameLogic.instance.mainMenu && MenuScreen.currentView == 1);
	}

	/** From the main menu: Play > Network > Settings, the server at 127.0.0.1 and the stand-in's port. */
	static void setServer() throws Exception {
		Phone.choose("game");
		awaitMenu(2);
		Phone.choose("mult_game");
		awaitMenu(5);
		Phone.choose("settings");
		awaitForm(4);
		AuthForm.serverField.setString("127.0.0.1");
		AuthForm.portField.setString("" + server.port());
		formCommand("okCommand");
		awaitMenu(5);
	}

	static void awaitMenu(final int view) {
		// The canvas must be current too, since a form or alert can cover it while the menu waits
		// behind.
		Phone.await("menu view " + view, () -> GameLogic.gameCanvas.screen == GameLogic.instance.mainMenu
				&& MenuScreen.currentView == view && GameLogic.getDisplay().getCurrent() == GameLogic.gameCanvas);
	}

	static int startServer() throws IOException {
		System.setProperty("gameserver.quiet", "true");
		// Port 0 is passed here; the port in use comes from server.port().
		server = new GameServer(0);
		server.start();
		return server.port();
	}

	private final Socket socket;
	private final OutputStream out;
	/**
	 * Filled by the reader thread below; expect and next take from it.
	 */
	private final LinkedBlockingQueue<TypedValue> chunks = new LinkedBlockingQueue<TypedValue>();

	NetPeer() throws IOException {
		socket = new Socket("127.0.0.1", server.port());
		out = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		// The reader ends on any exception, including the socket closing, and chunks already read
		// stay queued.
		new Thread() {
			public void run() {
				try {
					while (true) chunks.put(ChunkReader.readChunk(in));
				} catch (Exception e) {
					// closed
				}
			}
		}.start();
	}

	/** Sends one command: chunk 4 with cmd, then id/value pairs. */
	void send(int cmd, Object... idValue) throws IOException {
		// For example send(26, 800, 9) writes the chunks (4, 26) and (800, 9).
		out.write(new TypedValue(4, cmd).toBytes());
		for (int i = 0; i < idValue.length; i += 2) {
			int id = ((Integer) idValue[i]).intValue();
			Object v = idValue[i + 1];
			// The Java type picks the chunk kind: a long needs an L suffix, as in 1000L, or it
			// goes as an int.
			TypedValue tv = v instanceof String ? new TypedValue(id, (String) v)
					: v instanceof Long ? new TypedValue(id, ((Long) v).longValue())
					: v instanceof byte[] ? new TypedValue(id, (byte[]) v) : new TypedValue(id, ((Integer) v).intValue());
			out.write(tv.toBytes());
		}
		out.flush();
	}

	/** Waits for command cmd from the server and returns its next chunk (null if it has none). */
	TypedValue expect(int cmd) throws InterruptedException {
		// Chunks read before the wanted command are dropped, so a chunk a later call needs can be
		// lost here.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			TypedValue tv = chunks.poll(200, TimeUnit.MILLISECONDS);
			// Returns the chunk after the command, waiting at most one second, or null if none
			// comes.
			if (tv != null && tv.id == 4 && ((Integer) tv.value).intValue() == cmd) return chunks.poll(1, TimeUnit.SECONDS);
		}
		fail("the peer got no " + cmd);
		return null;
	}

	TypedValue next() throws InterruptedException {
		// Returns null after five seconds with no chunk.
		return chunks.poll(5, TimeUnit.SECONDS);
	}

	/** Waits for an in-game message (811) that starts with the byte first. */
	byte[] expectGame(int first) throws InterruptedException {
		// Up to 20 other in-game messages are skipped, and each expect can take up to 15 seconds.
		for (int i = 0; i < 20; i++) {
			byte[] d = (byte[]) expect(811).value;
			if (d[0] == first) return d;
		}
		fail("the peer got no game message " + first);
		return null;
	}

	void register(String name, String password) throws Exception {
		send(7, 8, name, 9, password, 10, 1, 800, 9, 801, "1.0.0");
		// A registration is answered with 14, and its next chunk must be 37.
		assertEquals(37, ((Integer) nextAfter(14).value).intValue());
	}

	private TypedValue nextAfter(int cmd) throws InterruptedException {
		expect(cmd);
		return next();
	}

	void close() throws IOException {
		socket.close();
	}

	/** Presses a command of an AuthForm (the soft key or the item's button), as the phone does. */
	static Displayable form;

	static void formCommand(String field) throws Exception {
		Field f = AuthForm.class.getDeclaredField(field);
		f.setAccessible(true);
		Command c = (Command) f.get(form);
		// Ok and back go to the form's Command listener; the other commands go to the item
		// listener, and the null cast to Item picks that overload.
		if (field.equals("okCommand") || field.equals("backCommand")) ((AuthForm) form).commandAction(c, form);
		else ((AuthForm) form).commandAction(c, (Item) null);
	}

	/** From the agreement the phone shows (dialog 22): register a name and password on the register form. */
	static void registerOnPhone(String name, String password) throws Exception {
		awaitDialog(22);
		Phone.leftSoft();
		awaitMenu(13);
		Phone.choose("register");
		awaitDialog(23);
		Phone.rightSoft();
		awaitForm(5);
		AuthForm.nickField.setString(name);
		AuthForm.passwordField.setString(password);
		formCommand("okCommand");
	}

	static void awaitForm(final int mode) {
		Phone.await("the form " + mode, () -> GameLogic.getDisplay().getCurrent() instanceof AuthForm && AuthForm.mode == mode);
		// Kept for formCommand, which calls this form's commandAction.
		form = GameLogic.getDisplay().getCurrent();
	}

	static void awaitDialog(final int type) {
		Phone.await("the dialog " + type, () -> GameLogic.gameCanvas.screen instanceof DialogBox
				&& ((DialogBox) GameLogic.gameCanvas.screen).dialogType == type && GameLogic.getDisplay().getCurrent() == GameLogic.gameCanvas);
	}

	static String dialogText() {
		StringBuilder b = new StringBuilder();
		// Items are joined with spaces, so callers compare without whitespace.
		for (Object o : GameLogic.gameCanvas.screen.items) b.append(o).append(' ');
		return b.toString();
	}

	/** Plays the phone's turn as a user does: fire on a checker, arrows to a target, fire. */
	static void playTurn() throws InterruptedException {
		// Checkers that, once selected, offered no target; they are not fired on again.
		java.util.Set<Integer> stuck = new java.util.HashSet<Integer>();
		// At most 80 keys, stopping once the state leaves 1 and 2.
		for (int i = 0; i < 80 && (GameLogic.getState() == 1 || GameLogic.getState() == 2); i++) {
			int cell = FocusController.currentCell;
			boolean target = false;
			byte[] legal = Backgammon.legalMoves;
			if (GameLogic.getState() == 2 && legal != null) {
				// legal[0] is the selected checker, and the rest are targets.
				for (int k = 1; k < legal.length; k++) target |= legal[k] == cell;
				if (legal.length == 1) stuck.add(legal[0] & 0xFF);
			}
			// With a checker selected, fire goes on a target, or on a selection with no target at
			// all.
			boolean fire = GameLogic.getState() == 1 ? !stuck.contains(cell) : target || legal == null || legal.length == 1;
			gameKey(fire ? javax.microedition.lcdui.Canvas.FIRE : javax.microedition.lcdui.Canvas.LEFT);
		}
	}

	/** A key on the board (game action, or a soft key code below 0): after the board's 300 ms key pause, with no banner open. */
	static void gameKey(int key) throws InterruptedException {
		// 320 ms is just over the board's 300 ms key pause.
		Thread.sleep(320);
		// State 4 means no banner; any other state means one is open or opening.
		if (Dialogs.getState() != 4) {
			Phone.await("the banner open", () -> Dialogs.getState() == 2 || Dialogs.getState() == 4);
			Phone.key(-1000); // any key closes the banner
			Phone.await("the banner closed", () -> Dialogs.getState() == 4);
			Thread.sleep(320);
		}
		// Negative values are soft key codes sent raw, and the others are game actions.
		if (key < 0) Phone.key(key);
		else Phone.action(key);
		// Gives the board's loop time to move the cursor before the next key.
		Thread.sleep(200); // the board's loop moves the cursor
	}
}
