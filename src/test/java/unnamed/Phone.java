package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * The game's MIDlet in MicroEmulator's Headless emulator, started once in the test JVM
 * (the game's state is static: Surefire gives every test class a JVM of its own),
 * driven as a user drives it: keys on the game's canvas.
 */
final class Phone {
	/**
	 * Guarded by the synchronized start; a second call only returns.
	 */
	private static boolean started = false;

	static synchronized void start() {
		if (started) return;
		started = true;
		// With in-memory record stores, each test class's JVM starts with empty stores and default
		// settings.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "gameMIDlet.GameMIDlet",
			"--propertiesjad", "src/main/jad/Backgammon.jad" });
		// Headless.main may return before the MIDlet has built its canvas.
		await("the game canvas", () -> GameLogic.gameCanvas != null);
	}

	/** Starts the game, answers the sound question with yes, and waits for the main menu. */
	static MenuScreen startToMenu() {
		start();
		await("the sound question", () -> GameLogic.gameCanvas.screen instanceof DialogBox && SplashLoader.state == 2);
		assertTrue(((DialogBox) GameLogic.gameCanvas.screen).dialogType == 0);
		// The left soft key answers yes.
		leftSoft();
		await("the main menu", () -> GameLogic.gameCanvas.screen == GameLogic.instance.mainMenu && MenuScreen.currentView == 1);
		return GameLogic.instance.mainMenu;
	}

	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			// Polls every 20 ms; after 60 s it fails and shows the current screen.
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; screen: " + GameLogic.gameCanvas.screen);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	static void key(int keyCode) {
		// Delivered on the test thread, not the emulator's event thread.
		GameLogic.gameCanvas.keyPressed(keyCode);
		GameLogic.gameCanvas.keyReleased(keyCode);
	}

	static void action(int gameAction) {
		key(GameLogic.gameCanvas.getKeyCode(gameAction));
	}

	static void leftSoft() {
		key(GameScreen.leftSoftKey);
	}

	static void rightSoft() {
		key(GameScreen.rightSoftKey);
	}

	/** Moves the menu's cursor down to the row that shows the text of the key, and selects it. */
	static void choose(String key) {
		CustomList list = (CustomList) GameLogic.gameCanvas.screen;
		String text = Strings.get(key);
		// size() + 1 steps are enough to pass every row once; the assert catches a missing row.
		for (int i = 0; i <= list.size() && !list.getItemText(list.selected).equals(text); i++) action(Canvas.DOWN);
		assertTrue("no row " + text, list.getItemText(list.selected).equals(text));
		action(Canvas.FIRE);
	}

	/** Presses the soft key of the command with this label on the current LCDUI screen (a Form). */
	static void command(String label) {
		javax.microedition.lcdui.Displayable d = GameLogic.getDisplay().getCurrent();
		try {
			// Displayable offers no public way to its commands or listener, so both are reached by
			// reflection and the listener is called directly.
			java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			for (Object c : (java.util.Vector) m.invoke(d))
				if (((javax.microedition.lcdui.Command) c).getLabel().equals(label)) {
					java.lang.reflect.Field f = javax.microedition.lcdui.Displayable.class.getDeclaredField("listener");
					f.setAccessible(true);
					((javax.microedition.lcdui.CommandListener) f.get(d)).commandAction((javax.microedition.lcdui.Command) c, d);
					return;
				}
		} catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
		fail("no command " + label + " on " + d);
	}
}
