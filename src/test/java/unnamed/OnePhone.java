package unnamed;

import javax.microedition.lcdui.Canvas;

/** Drives games on one phone as a user does: the board's keys (the board skips keys closer than 300 ms). */
final class OnePhone {
	/**
	 * Time of the last key sent, shared by every press in the JVM, so the gap also holds across
	 * helpers and tests.
	 */
	private static long last;

	static void press(int keyCode) {
		// 320 ms keeps 20 ms over the board's 300 ms; for example, last press at 1000 and now 1100
		// gives a 220 ms sleep first.
		long wait = last + 320 - System.currentTimeMillis();
		if (wait > 0) try { Thread.sleep(wait); } catch (InterruptedException e) { throw new RuntimeException(e); }
		Phone.key(keyCode);
		last = System.currentTimeMillis();
		try { Thread.sleep(150); } catch (InterruptedException e) { throw new RuntimeException(e); } // one turn of the game loop
	}

	/**
	 * Press and release at the same point, sent straight to the canvas from the test thread.
	 */
	static void pointer(int x, int y) {
		GameLogic.gameCanvas.pointerPressed(x, y);
		GameLogic.gameCanvas.pointerReleased(x, y);
	}

	/**
	 * Polls every 20 ms for up to 60 s until the game state is one of the given ones while the
	 * banner state is 4.
	 */
	static void awaitState(int... states) {
		long end = System.currentTimeMillis() + 60000;
		for (;;) {
			for (int s : states) if (GameLogic.getState() == s && Dialogs.getState() == 4) {
				try { Thread.sleep(60); } catch (InterruptedException e) { throw new RuntimeException(e); } // the state's other half is set
				return;
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for game state " + java.util.Arrays.toString(states)
				+ "; state " + GameLogic.getState() + ", banner " + Dialogs.getState() + ", screen " + GameLogic.gameCanvas.screen);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** Phone.startToMenu with the dice seeded. */
	static MenuScreen startToMenu() {
		// Seeding before the start makes the dice the same from the first roll on.
		seed(7);
		return Phone.startToMenu();
	}

	/** The same dice in every run from here on. */
	static void seed(long seed) {
		try {
			// Replaces Utils' private static m_rng. If the field is renamed, this throws a
			// RuntimeException wrapping NoSuchFieldException.
			java.lang.reflect.Field rng = Utils.class.getDeclaredField("m_rng");
			rng.setAccessible(true);
			rng.set(null, new java.util.Random(seed));
		} catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
	}

	/** Waits for a menu view once the game's loop has ended (it frees the board when it stops). */
	static void awaitMenu(int view) {
		// The loop must have stopped and the board must be gone, so a following new game does not
		// race the old loop.
		Phone.await("menu view " + view, () -> !GameLogic.running && GameLogic.boardScreen == null
			&& GameLogic.gameCanvas.screen == GameLogic.instance.mainMenu && MenuScreen.currentView == view);
	}

	/** From the main menu: game > (single game | hot seat) > new, up to the roll for the first move. */
	static void newGame(String mode) {
		Phone.choose("game");
		Phone.choose(mode);
		Phone.choose("new");
		awaitState(7);
	}

	/** Plays the current player's turn with the keys: 5 takes a checker, the arrows choose, 5 puts it down. */
	static void playTurnWithKeys(boolean arrows) {
		playMovesWithKeys(arrows, 4);
	}

	/**
	 * Stops when the player changes, when moveIndex reaches moves, or when the state leaves 1 and
	 * 2. Reaching 200 passes fails the test.
	 */
	static void playMovesWithKeys(boolean arrows, int moves) {
		byte player = GameLogic.currentPlayer;
		// The order is left, right, up, down; keys[2] is the way up from the tool buttons.
		int[] keys = { Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM8 };
		if (arrows) {
			int[] actions = { Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN };
			for (int i = 0; i < 4; i++) keys[i] = GameLogic.gameCanvas.getKeyCode(actions[i]);
		}
		int fire = arrows ? GameLogic.gameCanvas.getKeyCode(Canvas.FIRE) : Canvas.KEY_NUM5;
		for (int n = 0; GameLogic.currentPlayer == player && Backgammon.moveIndex < moves && (GameLogic.getState() == 1 || GameLogic.getState() == 2); n++) {
			if (n > 200) throw new AssertionError("no move found");
			// Cells 28 and above are the tool buttons, not the board.
			if (GameLogic.getState() == 1 && FocusController.currentCell >= 28) { // on the undo button: back to the board
				press(keys[2]);
				continue;
			}
			if (GameLogic.getState() == 1) {
				press(fire);
				awaitState(2);
				continue;
			}
			// legalMoves[0] is the taken checker's own cell, so a length of 1 means no target:
			// fire puts it back, and a direction key moves on to another checker.
			byte[] legal = Backgammon.legalMoves;
			if (legal.length == 1) {
				press(fire);
				awaitState(1);
				press(keys[n % 4]);
				continue;
			}
			// Cycles the directions until the cursor leaves the origin; fire then drops the
			// checker where the cursor stands.
			for (int i = 0; FocusController.currentCell == legal[0]; i++) press(keys[i % 4]);
			press(fire);
			Phone.await("the move", () -> GameLogic.getState() != 2);
		}
	}

	/** Puts checkers on an empty board: pairs of point and count, white's then black's. */
	/** Plays the current player's turn with the pointer: a click on a checker takes it, a click on a target puts it there. */
	static void playTurnWithPointer() {
		byte player = GameLogic.currentPlayer;
		// Centres a checker on the dice row. For example, dice 20 high and checker 14 high give 92
		// + 10 - 7 = 95. The bar is clicked 20 px above or below this.
		int topY = 92 + (Backgammon.diceSprite.frameHeight >> 1) - (Backgammon.checkerSprite.frameHeight >> 1);
		for (int n = 0; GameLogic.currentPlayer == player && (GameLogic.getState() == 1 || GameLogic.getState() == 2); n++) {
			if (n > 100) throw new AssertionError("no move found");
			if (GameLogic.getState() == 2) {
				byte[] legal = Backgammon.legalMoves;
				// Clicks the first target, or the origin itself when there is none.
				click(legal[legal.length > 1 ? 1 : 0], topY);
				Phone.await("the move", () -> GameLogic.getState() != 2);
				continue;
			}
			// The bar (24 white, 25 black) must be entered first. Otherwise (n * 7) % 24 visits
			// every point once in 24 steps (0, 7, 14, 21, 4, ...), since 7 and 24 share no factor.
			int cell = Backgammon.getBarCount(player) > 0 ? 24 + player : (n * 7) % 24;
			// An empty point still counts toward the 100-step limit.
			if (Backgammon.getCountOf(cell, player) == 0) continue;
			click(cell, topY);
			awaitState(2);
		}
	}

	private static void click(int cell, int topY) {
		// 26 and 27 are the borne-off trays at x 150, and 24 and 25 the bar at x 100. flipDice
		// swaps top and bottom.
		if (cell >= 26) pointer(150, (cell == 26) != Backgammon.flipDice ? 178 : 22);
		else if (cell >= 24) pointer(100, (cell == 24) != Backgammon.flipDice ? topY + 20 : topY - 20);
		else {
			Point p = Backgammon.getPointPosition(cell);
			pointer(p.posX + 2, p.posY);
		}
	}

	/** The text of the dialog on the screen, without spaces and line breaks. */
	static String dialogText() {
		StringBuilder b = new StringBuilder();
		// Items are joined without a separator; callers compare against texts with their spaces
		// removed too.
		for (Object line : ((DialogBox) GameLogic.gameCanvas.screen).items) b.append(line);
		return b.toString().replace(" ", "");
	}

	/**
	 * Clears all 28 cells, bar and trays included. Arrays hold point/count pairs, so an odd length
	 * throws.
	 */
	static void position(int[] white, int[] black) {
		for (int i = 0; i < 28; i++) Backgammon.points[i] = 0;
		for (int i = 0; i < white.length; i += 2) Backgammon.writePoint(Backgammon.points, white[i], white[i + 1], (byte) 0);
		for (int i = 0; i < black.length; i += 2) Backgammon.writePoint(Backgammon.points, black[i], black[i + 1], (byte) 1);
		GameCanvas.clearPending();
	}
}
