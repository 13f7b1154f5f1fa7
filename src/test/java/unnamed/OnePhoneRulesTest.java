package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the games on one phone rest on, on the game's own board (no game loop running). */
public class OnePhoneRulesTest {
	/**
	 * Runs once for the class; the board is static, and each test rewrites it with position.
	 */
	@BeforeClass
	public static void board() {
		OnePhone.startToMenu();
		GameLogic.gameType = 2;
		GameLogic.session = new PacketHandler(GameLogic.instance);
		Backgammon.initialize();
	}

	/** Empties the board, then puts count checkers of color (0 white, 1 black) on each point. */
	static void position(int[] whitePoints, int[] blackPoints) {
		for (int i = 0; i < 28; i++) Backgammon.points[i] = 0;
		for (int i = 0; i < whitePoints.length; i += 2) Backgammon.writePoint(Backgammon.points, whitePoints[i], whitePoints[i + 1], (byte) 0);
		for (int i = 0; i < blackPoints.length; i += 2) Backgammon.writePoint(Backgammon.points, blackPoints[i], blackPoints[i + 1], (byte) 1);
	}

	/** Rolls d1,d2 for white and returns the legal targets of the checker on cell (first: the cell itself). */
	static byte[] roll(int d1, int d2, int cell) {
		// Sets the dice by hand. With a negative cell it only counts the moves into totalMoves;
		// otherwise it takes the checker on that cell.
		GameLogic.currentPlayer = 0;
		Backgammon.dice[0] = (byte) d1;
		Backgammon.dice[1] = (byte) d2;
		Backgammon.setDice(-1, (byte) 0);
		Backgammon.rollDice();
		if (cell < 0) return null;
		GameLogic.setState(1);
		FocusController.setCell(cell);
		Backgammon.commitMove();
		return Backgammon.legalMoves;
	}

	@Test
	public void legalTargetsCountAndHitWithUndo() {
		// the start position: black's two checkers on point 0 are not white's bar
		position(new int[] { 5, 5, 7, 3, 12, 5, 23, 2 }, new int[] { 0, 2, 11, 5, 16, 3, 18, 5 });
		// White moves down: 23 - 3 = 20 and 23 - 1 = 22, listed after the origin.
		assertArrayEquals(new byte[] { 23, 20, 22 }, roll(3, 1, 23));
		assertEquals(2, Backgammon.totalMoves);
		// white on point 0, none on the bar: 6-5 bears off two
		position(new int[] { 0, 2, 26, 13 }, new int[] { 18, 2 });
		// 6 and 5 are both higher than point 0, so each die bears off a checker.
		roll(6, 5, -1);
		assertEquals(2, Backgammon.totalMoves);
		// 3 is blocked, 1 hits the blot on 11; undo brings it back from the bar
		position(new int[] { 12, 1, 5, 14 }, new int[] { 9, 2, 11, 1, 20, 12 });
		// 12 - 3 = 9 holds two black checkers; 12 - 1 = 11 holds a single one.
		assertArrayEquals(new byte[] { 12, 11 }, roll(3, 1, 12));
		FocusController.setCell(11);
		Backgammon.markTargets(11);
		Backgammon.makeMove();
		assertEquals(1, Backgammon.getBarCount((byte) 1));
		// The low bits hold the count; 0x81 is one black checker.
		assertEquals(0x01, Backgammon.points[11]);
		Backgammon.undoMove();
		assertEquals(0, Backgammon.getBarCount((byte) 1));
		assertEquals((byte) 0x81, Backgammon.points[11]);
		assertEquals(1, Backgammon.getCountOf(12, 0));
	}

	@Test
	public void enteringFromTheBarAndRollsWithNoMove() {
		// on the bar: only entering points count, 6 (point 18) is blocked
		position(new int[] { 24, 1, 5, 14 }, new int[] { 18, 2 });
		// White enters at 24 - die: 6 gives 18 (blocked) and 2 gives 22.
		assertArrayEquals(new byte[] { 24, 22 }, roll(6, 2, 24));
		// both entering points blocked: no move at all
		position(new int[] { 24, 1, 5, 14 }, new int[] { 18, 2, 22, 2 });
		roll(6, 2, -1);
		assertEquals(0, Backgammon.totalMoves);
		// a double that is blocked after the first step gives one move
		position(new int[] { 10, 1, 26, 14 }, new int[] { 2, 2 });
		// 10 - 4 = 6 is open, but 6 - 4 = 2 is blocked, so only one of the four steps can be
		// played.
		roll(4, 4, -1);
		assertEquals(1, Backgammon.totalMoves);
	}

	@Test
	public void bearingOffAndGammons() {
		position(new int[] { 2, 1, 4, 1, 26, 13 }, new int[] { 20, 15 });
		// 6 is more than point 4 needs, so it bears off; 1 reaches 3.
		byte[] targets = roll(6, 1, 4);
		assertTrue(contains(targets, 26) && contains(targets, 3));
		// a checker outside the home board: no bearing off
		position(new int[] { 2, 1, 8, 1, 26, 13 }, new int[] { 20, 15 });
		// Point 8 lies outside white's home (0 to 5).
		assertTrue(!contains(roll(6, 3, 2), 26));
		// black borne off one: single; none off: gammon; one in white's home or on the bar: backgammon
		position(new int[] { 26, 15 }, new int[] { 27, 1, 20, 14 });
		assertEquals(1, Backgammon.getWinPoints((byte) 0));
		position(new int[] { 26, 15 }, new int[] { 10, 1, 20, 14 });
		assertEquals(2, Backgammon.getWinPoints((byte) 0));
		position(new int[] { 26, 15 }, new int[] { 3, 1, 20, 14 });
		// Point 3 is in white's home board, which makes a backgammon.
		assertEquals(3, Backgammon.getWinPoints((byte) 0));
		position(new int[] { 26, 15 }, new int[] { 25, 1, 20, 14 });
		assertEquals(3, Backgammon.getWinPoints((byte) 0));
		position(new int[] { 20, 1, 5, 14 }, new int[] { 27, 15 });
		// Point 20 is in black's home (18 to 23).
		assertEquals(3, Backgammon.getWinPoints((byte) 1));
	}

	@Test
	public void phoneDoubleAndBoardCrc() {
		// the phone's 3-3 from the start position, its dice given as two: the same moves as four threes
		position(new int[] { 5, 5, 7, 3, 12, 5, 23, 2 }, new int[] { 0, 2, 11, 5, 16, 3, 18, 5 });
		// The solver plays black. Zeros in the last two dice must yield the same sequences as four
		// threes.
		GameLogic.currentPlayer = 1;
		BackgammonSolver.setup(Backgammon.points, new byte[] { 3, 3, 3, 3 });
		assertEquals(4, BackgammonSolver.solve());
		java.util.Vector fourThrees = BackgammonSolver.sequenceKeys;
		BackgammonSolver.setup(Backgammon.points, new byte[] { 3, 3, 0, 0 });
		assertEquals(4, BackgammonSolver.solve());
		assertEquals(fourThrees, BackgammonSolver.sequenceKeys);
		// a black checker's byte counts as unsigned in the board's CRC (CRC-16/MODBUS)
		assertEquals(0xE3A1, Utils.crc16(new byte[] { (byte) 0x81, 5 }));
		// 0x4B37 is the published check value of CRC-16/MODBUS for "123456789".
		assertEquals(0x4B37, Utils.crc16("123456789".getBytes()));
	}

	@Test
	public void saveRecordRoundTrip() {
		GameLogic.gameType = 0;
		GameLogic.difficulty = 2; // the level the game is played at, not the menu's
		SettingsStore.setMode(0);
		position(new int[] { 3, 4, 9, 11 }, new int[] { 14, 7, 22, 8 });
		roll(5, 3, -1);
		GameLogic.currentPlayer = 1;
		Backgammon.setDice(-1, (byte) 1);
		GameLogic.setState(10);
		GameLogic.setPendingState(1);
		GameLogic.cubeOwner = 1;
		GameLogic.cubeLevel = 2;
		byte[] points = Backgammon.points.clone();
		SaveSlotScreen.quickSave(GameLogic.instance);
		// Everything saved is overwritten before the restore, so the asserts see only what the
		// record brought back.
		position(new int[0], new int[0]);
		GameLogic.currentPlayer = 0;
		GameLogic.cubeOwner = GameLogic.cubeLevel = -1;
		GameLogic.difficulty = 0;
		GameLogic.setState(7);
		SaveSlotScreen.restoreGame(SaveSlotScreen.readRecord(-1));
		assertArrayEquals(points, Backgammon.points);
		assertEquals(5, Backgammon.dice[0]);
		assertEquals(3, Backgammon.dice[1]);
		assertEquals(10, GameLogic.getState());
		assertEquals(1, GameLogic.getPendingState());
		assertEquals(1, GameLogic.currentPlayer);
		assertEquals(1, GameLogic.cubeOwner);
		assertEquals(2, GameLogic.cubeLevel);
		assertEquals(2, GameLogic.difficulty);
		// The restore must recount the two moves of the 5-3.
		assertEquals(2, Backgammon.totalMoves);
	}

	@Test
	public void statisticsCountEachMode() {
		GameLogic.cubeLevel = -1;
		GameLogic.gameType = 0;
		StatsStore.load(null);
		StatsStore.reset();
		// Each mode keeps figures of its own: 8 for type 0 and 16 for type 2. The second load
		// reads them afresh.
		StatsStore.record((byte) 0, 2);
		StatsStore.record((byte) 1, 3);
		StatsStore.load(null);
		assertArrayEquals(new int[] { 2, 1, 1, 0, 1, 0, 1, -1 }, StatsStore.stats);
		GameLogic.gameType = 2;
		StatsStore.load(null);
		StatsStore.reset();
		StatsStore.record((byte) 0, 1);
		StatsStore.record((byte) 1, 2);
		StatsStore.load(null);
		assertArrayEquals(new int[] { 2, 1, 0, 0, 1, 1, 0, -1, 2, 1, 1, 0, 1, 0, 0, 1 }, StatsStore.stats);
		// the single game's figures are kept apart
		GameLogic.gameType = 0;
		StatsStore.load(null);
		assertEquals(2, StatsStore.stats[0]);
	}

	static boolean contains(byte[] a, int v) {
		for (int i = 0; i < a.length; i++) if (a[i] == v) return true;
		return false;
	}
}
