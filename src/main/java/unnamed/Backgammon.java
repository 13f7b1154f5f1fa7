/*
 * Holds the backgammon position and the dice as static state, and turns player input into checker
 * moves and partial screen updates. The 28-byte board packs a 4-bit checker count and an owner bit
 * into each cell. Indices 0..23 are points, 24 and 25 are the bars of colors 0 and 1, and 26 and
 * 27 are their borne-off piles. rollDice sets how many moves may be played, commitMove lifts a
 * checker from the focused cell and lists its targets, and makeMove drops it. makeMove also
 * records die, capture, source and target in GameLogic.packedState so that undoMove can reverse
 * the move. Callers queue cell numbers or set dirty flags, redraw repaints just those regions, and
 * drawAll repaints everything; initialize must run before any of this.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 *
 * Класс, управляющий доской в игре: позиция, ходы шашек и отрисовка.
 *
 */
public final class Backgammon implements GameListener {

	/**
	 * When true, the board is mirrored top to bottom: point rows, bars, off piles and labels all
	 * swap sides. Dice placement depends on it too. flip toggles it.
	 */
	public static boolean flipDice = false; // повёрнута ли доска

	// Доска: 28 ячеек (24 пункта, 2 бара, 2 для выброшенных шашек).
	// Младшие 4 бита - число шашек, старший бит - цвет владельца.
	public static byte[] points = null;

	public static byte[] dice = null; // размер 4. Значения элементов
										// от 1 до 6. При дубле элементы 2 и 3
										// повторяют значение кубика

	public static byte[] diceUsed = null;

	public static int[] bits = null; // степени двойки

	// нулевой элемент - исходная точка, далее возможные цели
	public static byte[] legalMoves;

	/**
	 * Indexed by button id minus 28, so it covers buttons 28, 29 and 30; initialize sets all three
	 * to state 1.
	 */
	private static byte[] flags = null; // состояния кнопок 28..30

	/**
	 * The number of whole checker heights that fit in 59 pixels, e.g. 4 for a 12-pixel frame;
	 * drawPoint clears one height more than this.
	 */
	private static int maxStackHeight;

	public static int diceMoves = 0; // сколько ходов даёт бросок (2 или 4)
	public static int moveIndex; // номер текущего хода
	public static int totalMoves; // сколько ходов возможно в этом броске

	/**
	 * Drawn centered at bottomY, while blackLabel is drawn at topY.
	 */
	public static String whiteLabel = "";
	public static String blackLabel = "";

	/**
	 * Kept across setMessage calls that pass an empty title; drawn followed by a space and the
	 * subtitle.
	 */
	private static String title = "";
	private static String subtitle = "";

	// смещение по x для позиции кубиков
	private static int[] dicePos = null;

	/**
	 * Both values come from layoutLabels and already include the offset that centers the font in a
	 * 12-pixel row.
	 */
	private static int topY; // раположение надписей
	private static int bottomY;

	// флаги перерисовки
	private static boolean namesDirty = false;
	/**
	 * Each flag is set through a synchronized mark method and cleared by redraw once it has
	 * repainted the matching region.
	 */
	private static boolean titleDirty = false;
	private static boolean diceDirty = false;
	private static boolean flagsDirty = false;
	private static boolean markersDirty = false;
	private static boolean sidesDirty = false;
	private static boolean cursorDirty = false;
	/**
	 * Integer cell ids waiting for drawPoint; any value of 28 or more repaints the three buttons
	 * instead. redraw empties it.
	 */
	public static Vector pending = null;

	public static AnimatedSprite checkerSprite = null; // спрайты шашек
	public static AnimatedSprite diceSprite = null; // спрайты кубиков
	public static AnimatedSprite cubeSprite = null; // спрайт кнопок

	/**
	 * Loaded only when absent, so a second initialize keeps the existing font; reset drops it.
	 */
	private static CompositeFont font = null;

	private Backgammon() {
	}

	/**
	 * Must run before setupStart or any drawing, because it allocates every array, starts the dice
	 * at 6 and 6, and loads the sprites. A background that fails to load is only logged.
	 */
	public static void initialize() {
		// A new array starts zeroed, so every cell is empty with the owner bit clear.
		points = new byte[28];
		dice = new byte[4];
		dice[0] = dice[1] = 6;
		dicePos = new int[2];
		diceUsed = new byte[2];
		flags = new byte[3];
		for (int i = 0; i < flags.length; i++)
			flags[i] = 1;
		pending = new Vector();
		bits = new int[24];
		for (int i = 0; i <= 23; i++)
			bits[i] = 1 << i;
		Backgammon.flipDice = false;

		// Загружаем необходимые ресурсы
		try {
			GameScreen.setBackground(Resources.loadSprite("back"));
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("Can't load back image! :(");
		}
		checkerSprite = Resources.getSprite(0);
		diceSprite = Resources.getSprite(1);
		cubeSprite = Resources.getSprite(4);
		Backgammon.maxStackHeight = 59 / checkerSprite.frameHeight;
		if (Backgammon.font == null) {
			Backgammon.font = Resources.getFont(2);
		}
	}

	/**
	 * Color 0 gets 5, 3, 5 and 2 checkers on points 5, 7, 12 and 23, and color 1 mirrors this on
	 * 18, 16, 11 and 0, 15 checkers each. Only these eight cells are written, so the board must be
	 * freshly zeroed.
	 */
	public static void setupStart() {
		// начальная расстановка
		Backgammon.setPoint(0, 2, (byte) 1);
		Backgammon.setPoint(5, 5, (byte) 0);
		Backgammon.setPoint(7, 3, (byte) 0);
		Backgammon.setPoint(11, 5, (byte) 1);
		Backgammon.setPoint(12, 5, (byte) 0);
		Backgammon.setPoint(16, 3, (byte) 1);
		Backgammon.setPoint(18, 5, (byte) 1);
		Backgammon.setPoint(23, 2, (byte) 0);
	}

	/**
	 * which is a button id from 28 to 30; any other value falls outside flags and throws.
	 */
	public final static byte getButtonState(int which) {
		return Backgammon.flags[which - 28];
	}

	/**
	 * The flags dirty mark makes the next redraw call drawCube.
	 */
	public final static void setButtonState(int which, byte flag) {
		Backgammon.flags[which - 28] = flag;
		Backgammon.markFlagsDirty();
	}

	/**
	 * Двигаем шашку с одной точки на другую. Берём шашку с from и переносим
	 * на to. Предпологается что ход допустим.
	 */
	public final static void moveChecker(byte[] dest, int from, int to, byte color) {
		// проверяем, сколько шашек на старой точке и на новой
		int fromCount = Backgammon.getCountIn(dest, from);
		int toCount = Backgammon.getCountIn(dest, to);
		// changingColor is the opponent of color. Both counts are read before any write, so the
		// decrement of from uses the original count.
		int changingColor = (color == 0) ? 1 : 0;
		// A lone opposing checker goes onto its own bar (24 plus its color) and the target becomes
		// one checker of color. Example: the target holds 0x81 and color 0 moves in, so bar 25
		// gains one and the target becomes 0x01. The caller must already have excluded a target
		// with two or more opposing checkers.
		if ((toCount == 1) && (Backgammon.getOwnerIn(dest, to) == changingColor)) {
			// на to одна шашка соперника - отправляем её на бар
			Backgammon.writePoint(dest, 24 + changingColor, Backgammon.getBarCountIn(dest, (byte) changingColor) + 1, (byte) changingColor);
			Backgammon.writePoint(dest, to, 1, color);
		} else
			Backgammon.writePoint(dest, to, toCount + 1, color);
		// на старой точке [from] остаётся на 1 меньше.
		Backgammon.writePoint(dest, from, fromCount - 1, color);
	}

	/**
	 * Uses the same packing as writePoint but always on points; a count of 0 leaves a plain 0, so
	 * an emptied cell carries no owner.
	 */
	private static void setPoint(int where, int count, byte color) {
		Backgammon.points[where] = (byte) count;
		if (count != 0)
			Backgammon.points[where] |= (color << 7);
		else
			Backgammon.points[where] |= 0;
	}

	/**
	 * Count goes in the low 4 bits and must stay within 0..15; color goes in bit 7 and must be 0
	 * or 1. For example, 3 checkers of color 1 give 0x83, stored as -125.
	 */
	public final static void writePoint(byte[] dest, int where, int count, byte color) {
		dest[where] = (byte) count;
		if (count != 0)
			dest[where] |= (color << 7);
		else
			dest[where] |= 0;
	}

	/**
	 * Узнать сколько фишек на нужной точке.
	 */
	public final static int getCount(int what) {
		// The 0xf mask drops the owner bit, so the owner never affects the count.
		return (Backgammon.points[what] & 0xf);
	}

	/**
	 * Узнать сколько фишек на нужной точке.
	 */
	public final static int getCountIn(byte[] what, int where) {
		return (what[where] & 0xf);
	}

	/**
	 * The count is returned only when color owns the cell, so an opponent's stack reads 0; an
	 * empty cell reads 0 for both colors.
	 */
	public final static int getCountOf(int what, int color) {
		if (Backgammon.getOwner(what) == color)
			return (Backgammon.points[what] & 0xf);
		return 0;
	}

	public final static int getCountOwnedBy(byte[] where, int what, int color) {
		if (Backgammon.getOwnerIn(where, what) == color)
			return (where[what] & 0xf);
		return 0;
	}

	/**
	 * The byte is widened to int before the mask, and only bit 7 survives, so a negative byte
	 * still yields exactly 1.
	 */
	private static byte getOwner(int where) {
		return (byte) ((Backgammon.points[where] & 0x80) >>> 7);
	}

	private static byte getOwnerIn(byte[] where, int what) {
		return (byte) ((where[what] & 0x80) >>> 7);
	}

	/**
	 * The bar of color 0 is cell 24 and the bar of color 1 is cell 25.
	 */
	public final static int getBarCount(byte color) {
		return Backgammon.getCount(24 + color);
	}

	public final static int getBarCountIn(byte[] where, byte color) {
		return Backgammon.getCountIn(where, 24 + color);
	}

	/**
	 * The borne-off pile of color 0 is cell 26 and that of color 1 is cell 27.
	 */
	public final static int getOffCountIn(byte[] where, byte color) {
		return Backgammon.getCountIn(where, 26 + color);
	}

	/**
	 * Color 0 moves toward point 0, so its home board is 0..5; color 1 moves toward 23, so its
	 * home is 18..23.
	 */
	private static boolean inHomeBoard(int where, byte color) {
		int low = 0;
		int high = 5;
		if (color != 0) {
			low = 18;
			high = 23;
		}
		if ((where >= low) && (where <= high))
			return true;
		return false;
	}

	/**
	 * True when the checkers color owns in its home board plus those it has borne off add up to
	 * 15. Any checker on the bar or outside home makes it false; for example, 12 at home and 3 off
	 * gives true.
	 */
	public final static boolean allHome(byte color, byte board[]) {
		int low = 0;
		int high = 5;
		if (color != 0) {
			low = 18;
			high = 23;
		}
		int val = 0;
		for (int i = low; i <= high; i++) {
			val += getCountOwnedBy(board, i, color);
		}
		if ((val + Backgammon.getOffCountIn(board, color)) == 15)
			return true;
		return false;
	}

	/**
	 * Повернуть доску другой стороной.
	 */
	public static void flip() {
		// Every screen position depends on flipDice, so the dice are laid out again, the focus is
		// placed back on its cell, and GameCanvas pending work is cleared.
		flipDice = !flipDice;
		layoutDice();
		FocusController.setCell(FocusController.currentCell);
		GameCanvas.clearPending();
	}

	/**
	 * Expects dice[0] and dice[1] to be set already; a double is copied into dice[2] and dice[3]
	 * and allows four moves. totalMoves comes from BackgammonSolver for player 1 in game type 0,
	 * and from countPlayableMoves otherwise.
	 */
	public final static void rollDice() {
		GameLogic.diceRolled = true;

		Backgammon.moveIndex = 0;
		Backgammon.diceMoves = 2;
		if (Backgammon.dice[0] == Backgammon.dice[1]) {
			Backgammon.diceMoves = 4;
			Backgammon.dice[2] = Backgammon.dice[3] = Backgammon.dice[0];
		}
		if ((GameLogic.currentPlayer == 1) && (GameLogic.gameType == 0)) {
			BackgammonSolver.setup(Backgammon.points, Backgammon.dice);
			Backgammon.totalMoves = BackgammonSolver.solve();
		} else
			Backgammon.totalMoves = countPlayableMoves();
		// Move k, counted from 1, uses slots 4k-2 (die index), 4k-1 (capture flag), 4k (source)
		// and 4k+1 (target). With four moves the array is 4 + 16 = 20 bytes, and move 4 ends at
		// slot 17.
		GameLogic.packedState = new byte[4 + (Backgammon.totalMoves << 2)];
		GameLogic.packedState[0] = 13;
		GameLogic.packedState[1] = (byte) Backgammon.totalMoves;
		int index;
		// With no playable move, both dice get state 1, the used state.
		if (Backgammon.totalMoves == 0) {
			Backgammon.setDice(0, (byte) 1);
			Backgammon.setDice(1, (byte) 1);
		} else if (Backgammon.totalMoves == 1) {
			if (Backgammon.dice[0] == Backgammon.dice[1])
				index = 0;
			else { // ищем кубик, которым можно сходить
				PuzzleSolver ps = new PuzzleSolver(Backgammon.totalMoves);
				index = ps.nextBit();
			}
			Backgammon.setDice(index, (byte) 1);
		}
		Backgammon.diceSprite.setFrame(Backgammon.dice[0] - 1);
		Backgammon.diceSprite.setFrame(Backgammon.dice[1] - 1);
	}

	/**
	 * Returns the PuzzleSolver maxDepth. Doubles use a plain search from depth 0, and other rolls
	 * use searchWithSwap. Any exception is logged and turned into -1.
	 */
	private static int countPlayableMoves() {
		try {
			PuzzleSolver solver = new PuzzleSolver(Backgammon.diceMoves);
			if (Backgammon.diceMoves == 4) {
				solver.search(Backgammon.points, 0, false);
				return solver.maxDepth;
			}
			solver.searchWithSwap(Backgammon.points);
			return solver.maxDepth;
		} catch (Exception ex) {
			System.err.println("Error process dice! :(");
			ex.printStackTrace();
			return -1;
		}
	}

	/**
	 * Отметить кубики, которыми выполняется ход на точку which.
	 */
	public final static void markTargets(int which) {
		// diceUsed codes here are 0 for free, 1 for used and 2 for the die picked for this move.
		// which is the target cell and firstNum is the source.
		byte firstNum = Backgammon.legalMoves[0];
		if ((which > 23) || (firstNum > 25)) {
			// выбрасывание шашки
			int needed = 0;
			// Bearing off needs a die at least as large as the distance to the edge. From point 3
			// to cell 26 that is 4, and from point 20 to cell 27 it is 24 - 20 = 4.
			if (which == 26)
				needed = firstNum + 1;
			else if (which == 27)
				needed = 24 - firstNum;

			int low = 0;
			int high = Backgammon.dice.length >> 1, inc = 1;
			// The scan starts at the smaller die, so the first unused die that is large enough is
			// the smallest that fits. With dice 5 and 2 and a need of 2, index 1 is tried first
			// and picked.
			if (Backgammon.dice[1] < Backgammon.dice[0]) {
				high = -1;
				low = (Backgammon.dice.length >> 1) - 1;
				inc = -1;
			}
			// берём наименьший подходящий кубик
			for (int i = low; i != high; i += inc) {
				if ((Backgammon.dice[i] >= needed) && (Backgammon.diceUsed[i] != 1)) {
					// The picked die gets state 2; the other die keeps state 1 if it is used, and
					// gets 0 otherwise.
					Backgammon.setDice(i, (byte) 2);
					int other = (i == 0) ? 1 : 0;
					Backgammon.setDice(other, (Backgammon.diceUsed[other] == 1) ? (byte) 1 : (byte) 0);
					break;
				}
			}
		} else if (firstNum == which) {
			// шашка осталась на месте
			for (int i = 0; i < Backgammon.dice.length >> 1; i++)
				Backgammon.setDice(i, (Backgammon.diceUsed[i] == 1) ? (byte) 1 : (byte) 0);
		} else {
			// Distance of the move: from bar 24 it is 24 - which, from bar 25 it is which + 1, and
			// otherwise it is the point difference. For example, bar 25 to point 3 needs a 4.
			int needed = (firstNum == 24) ? firstNum - which : (firstNum == 25) ? which + 1 : Math.abs(firstNum - which);
			for (int i = 0; i < Backgammon.dice.length >> 1; i++) {
				int state;
				// A die matching the distance gets state 2 unless it is used. On a double both
				// dice match, so once one holds state 2 the other is skipped and only one is
				// highlighted.
				if (Backgammon.dice[i] == needed) {
					// при дубле второй кубик уже выбран
					if ((Backgammon.dice[0] == Backgammon.dice[1]) && (Backgammon.diceUsed[(i == 0) ? 1 : 0] == 2))
						continue;
					state = (Backgammon.diceUsed[i] == 1) ? 1 : 2;
				} else
					state = (Backgammon.diceUsed[i] == 1) ? 1 : 0;
				Backgammon.setDice(i, (byte) state);
			}
		}
		Backgammon.markDiceDirty();
	}

	/**
	 * Reverses move moveIndex from the stored bytes, where slot 4k+1 holds the target and slot 4k
	 * the source. The own checker goes back first, which empties the target before a hit checker
	 * returns. In the other order, moveChecker would see one own checker there and send it to the
	 * bar.
	 */
	public static void undoMove() {
		byte hereF = GameLogic.packedState[4 * Backgammon.moveIndex + 1];
		byte hereT = GameLogic.packedState[4 * Backgammon.moveIndex];
		Backgammon.moveChecker(Backgammon.points, hereF, hereT, GameLogic.currentPlayer);
		if (GameLogic.packedState[4 * Backgammon.moveIndex - 1] == 1) {
			// ход бил шашку соперника - возвращаем её с бара
			GameLogic.packedState[4 * Backgammon.moveIndex - 1] = 0;
			int op = GameLogic.currentPlayer == 0 ? 1 : 0;
			Backgammon.moveChecker(Backgammon.points, 24 + op, hereF, (byte) op);
			enqueueRedraw(24 + op);
		}
		// The die recorded in slot 4k-2 becomes free again.
		Backgammon.diceUsed[GameLogic.packedState[4 * Backgammon.moveIndex - 2]] = 0;
		enqueueRedraw(hereF);
		enqueueRedraw(hereT);
		FocusController.setCell(hereT);
		Backgammon.moveIndex--;
		if (Backgammon.dice[0] == Backgammon.dice[1])
			Backgammon.setMessage("", Strings.get("move") + " " + Backgammon.moveIndex + "/" + Backgammon.totalMoves);
		byte flagValue = 0;
		// Button 28 gets state 1 once no move is left to undo, and 0 otherwise.
		if (Backgammon.moveIndex == 0) {
			flagValue = 1;
		}
		Backgammon.setButtonState(28, flagValue);
	}

	/**
	 * Lifts a checker from the focused cell before legalTargets runs, so targets are computed with
	 * the checker already off the board. In state 1 it enters state 2 for a manual pick. In any
	 * other state it aims the focus path at the stored target of the next move (slot 4(k+1)+1) and
	 * enters state 4.
	 */
	public static void commitMove() {
		// снимаем шашку с выбранной точки
		Backgammon.setPoint(FocusController.currentCell, Backgammon.getCount(FocusController.currentCell) - 1, GameLogic.currentPlayer);
		Backgammon.legalMoves = Backgammon.legalTargets(FocusController.currentCell);
		Backgammon.markMarkersDirty();
		int nextState;
		if (GameLogic.getState() == 1) {
			GameLogic.setState(2);
			nextState = 2;
		} else {
			FocusController.setCell(FocusController.currentCell);
			FocusController.buildPath(GameLogic.packedState[(4 * (Backgammon.moveIndex + 1)) + 1]);
			GameLogic.setState(4);
			nextState = 0;
		}
		GameLogic.setPendingState(nextState);
		FocusController.setCell(FocusController.currentCell);
		enqueueRedraw(FocusController.currentCell);
	}

	/**
	 * Drops the held checker on the focused cell. Dropping it on its source cancels the pick, and
	 * no move is counted. Otherwise the move is counted. State 2 stores die, source and target for
	 * undo, while state 4 re-marks the dice and then lifts the next stored source through
	 * commitMove, so recorded moves play one per call. After the last move the picked dice become
	 * used and the turn switches.
	 */
	public static void makeMove() {
		int which = FocusController.currentCell;
		int cc = Backgammon.getCountIn(Backgammon.points, which);
		int op = GameLogic.currentPlayer == 0 ? 1 : 0;
		// A lone opposing checker goes to its bar and cc drops to 0, so the cell ends up with one
		// checker of the current player. The capture flag goes into slot 4(k+1)-1, which belongs
		// to the move about to become number k+1; undoMove checks that slot.
		if ((cc == 1) && (Backgammon.getOwnerIn(Backgammon.points, which) == op)) {
			// одиночная шашка соперника - отправляем её на бар
			Backgammon.writePoint(Backgammon.points, 24 + op, Backgammon.getBarCountIn(Backgammon.points, (byte) op) + 1, (byte) op);
			--cc;
			enqueueRedraw(24 + op);
			GameLogic.packedState[(4 * (Backgammon.moveIndex + 1)) - 1] = 1;
		}

		// кладем на новую точку шашку текущего игрока
		Backgammon.writePoint(Backgammon.points, which, cc + 1, GameLogic.currentPlayer);

		// шашку вернули на исходную точку
		if (which == Backgammon.legalMoves[0]) {
			// Placing the checker back restored the lifted checker, so the board is unchanged.
			// State and pending state return to 1 and the target list is dropped.
			GameLogic.setState(1);
			GameLogic.setPendingState(1);
			Backgammon.legalMoves = null;
			FocusController.setCell(which);
			Backgammon.markSidesDirty();
			Backgammon.markCursorDirty();
			enqueueRedraw(which);
			return;
		}

		// At least one move now exists, so button 28 gets state 0.
		Backgammon.setButtonState(28, (byte) 0);
		Backgammon.moveIndex++;
		if (Backgammon.dice[0] == Backgammon.dice[1])
			Backgammon.setMessage("", Strings.get("move") + " " + Backgammon.moveIndex + "/" + Backgammon.totalMoves);
		if (GameLogic.getState() == 2) {
			// запоминаем ход для отмены
			for (byte i = 0; i < Backgammon.diceUsed.length; i++) {
				// The die in state 2 is the one markTargets picked; its index goes into slot 4k-2
				// so that undoMove can free it.
				if (Backgammon.diceUsed[i] == 2) {
					GameLogic.packedState[(-2 + 4 * Backgammon.moveIndex)] = i;
					break;
				}
			}
			GameLogic.packedState[4 * Backgammon.moveIndex] = Backgammon.legalMoves[0];
			GameLogic.packedState[(4 * Backgammon.moveIndex) + 1] = (byte) which;
		} else if (GameLogic.getState() == 4) {
			Backgammon.markTargets(which);
		}
		// проверим, не закончил ли игру текущий игрок
		if (Backgammon.getCount(26 + GameLogic.currentPlayer) == 15) {
			// Once all 15 checkers are off, the game ends before any further move handling.
			GameLogic.showWin(GameLogic.currentPlayer, false);
			return;
		}

		if (Backgammon.moveIndex < Backgammon.totalMoves) {

			// Between moves, updateDiceUsage greys the dice already spent before the next pick.
			Backgammon.updateDiceUsage();

			// In any state other than 2, focus jumps to the next stored source, and state 3 makes
			// commitMove take its replay branch and lift that checker at once.
			if (GameLogic.getState() != 2) {
				FocusController.setCell(GameLogic.packedState[4 * (Backgammon.moveIndex + 1)]);
				GameLogic.setState(3);
				Backgammon.commitMove();
				enqueueRedraw(which);
				return;
			}
			GameLogic.setState(1);
			GameLogic.setPendingState(1);
			// Checkers on the bar are handled first, so focus goes to the player's bar cell.
			if (Backgammon.getBarCount(GameLogic.currentPlayer) > 0) {
				FocusController.setCell(24 + GameLogic.currentPlayer);
				enqueueRedraw(24 + GameLogic.currentPlayer);
				Backgammon.markSidesDirty();
				Backgammon.markCursorDirty();
				enqueueRedraw(which);
				return;
			}
			// After a checker is borne off, focus moves to the cell found by findFirstChecker
			// instead of staying on the off pile.
			if (which == (26 + GameLogic.currentPlayer)) {
				int target = Backgammon.findFirstChecker(GameLogic.currentPlayer);
				FocusController.setCell(target);
				enqueueRedraw(target);
			} else
				FocusController.setCell(which);
			enqueueRedraw(which);
		} else {
			// On the last move, dice picked this turn become used (state 1) before switchTurn.
			for (int i = 0; i < Backgammon.diceUsed.length; i++)
				if (Backgammon.diceUsed[i] == 2) {
					Backgammon.diceUsed[i] = 1;
				}
			GameLogic.switchTurn();
		}
		Backgammon.legalMoves = null;
		Backgammon.markSidesDirty();
		Backgammon.markCursorDirty();
		enqueueRedraw(which);
	}

	/**
	 * Enters state 10 and waits for a roll, with focus on button 30, which is given state 2.
	 * Button 29 gets state 0 only when cubeLevel is below 5 and the cube is centered (owner -1) or
	 * held by the current player; otherwise it gets 1.
	 */
	public final static void promptRoll() {

		GameLogic.setState(10);
		GameLogic.setPendingState(1);
		byte doubleButtonState = 1;
		if ((GameLogic.cubeLevel < 5) && ((GameLogic.cubeOwner == -1) || (GameLogic.cubeOwner == GameLogic.currentPlayer)))
			doubleButtonState = 0; // можно удваивать
		Backgammon.setButtonState(29, doubleButtonState);
		Backgammon.setButtonState(30, (byte) 2);

		Backgammon.setMessage(Strings.get("rolldices"), "");
		FocusController.setCell(30);
		FocusController.resume();

	}

	/**
	 * With fewer than 3 moves, every die in state 2 becomes used. With more, die 0 is greyed once
	 * the second move is made.
	 */
	private static final void updateDiceUsage() {
		if (Backgammon.totalMoves < 3) {
			for (int i = 0; i < Backgammon.diceUsed.length; i++)
				if (Backgammon.diceUsed[i] == 2)
					Backgammon.diceUsed[i] = 1;
		} else if (Backgammon.moveIndex == 2)
			Backgammon.diceUsed[0] = 1;
	}

	/**
	 * Оценка победы игрока currentTurn по положению шашек соперника.
	 */
	public final static int getWinPoints(byte currentTurn) {
		// Returns 1 when the loser has borne off any checker. Otherwise it returns 3 if a loser
		// checker is on its bar or in the winner's home board, and 2 if not. The scan covers the
		// winner's home: 0..5 when the loser is 1, and 18..23 when the loser is 0.
		int oc = (currentTurn == 0) ? 1 : 0;
		// смотрим, выбросил ли соперник хоть одну шашку
		if (Backgammon.getCount(26 + oc) == 0) {
			int low = 0;
			int high = 5;
			if (oc == 0) {
				low = 18;
				high = 23;
			}
			if (Backgammon.getBarCount((byte) oc) > 0)
				return 3;

			for (int i = low; i <= high; i++)
				if (Backgammon.getCountOf(i, oc) > 0)
					return 3;
			return 2;
		} else
			return 1;
	}

	/**
	 * Вернуть все точки куда можно переместить шашку.
	 */
	private static byte[] legalTargets(int where) {
		// Builds the target list for a checker already lifted from where. Element 0 is where
		// itself, so makeMove can recognize a put-back, and each target a die allows follows. A
		// point is open when the opponent has at most one checker there and PuzzleSolver.checkMove
		// accepts it. Duplicates are not removed.
		ByteArrayOutputStream legalPoints = new ByteArrayOutputStream();
		legalPoints.write(where); // первым элементом идёт исходная точка
		// Color 0 moves down the point numbers and color 1 moves up.
		int dir = (GameLogic.currentPlayer == 0) ? -1 : 1; // куда двигаемся
		int oc = (GameLogic.currentPlayer == 0) ? 1 : 0;
		// sign and base map a die to an entry point. By default the bar is 24 and the target is
		// (-24 + d) * -1 = 24 - d, so 1 enters on 23 and 6 on 18. Bar 25 switches to d - 1, so 1
		// enters on 0 and 6 on 5.
		int sign = -1;
		int base = -24;

		if ((where != 25) && (where != 24)) {
			// On a double only dice[0] is tried and diceUsed is not checked, since every move of a
			// double has the same value.
			if (Backgammon.dice[0] == Backgammon.dice[1]) {
				int target = where + dir * Backgammon.dice[0];
				if ((target >= 0) && (target <= 23) && (Backgammon.getCountOf(target, oc) <= 1) && (PuzzleSolver.checkMove(Backgammon.dice[0], where, target)))
					legalPoints.write(target);

				// из дома можно попробовать выбросить шашку
				if (inHomeBoard(where, GameLogic.currentPlayer)) {
					// The board copy puts the lifted checker back on where before
					// PuzzleSolver.findCandidate searches for a bear-off. The result's posX and
					// posY go to checkMove as source and target, and posY is listed.
					byte[] fouTable = new byte[Backgammon.points.length];
					System.arraycopy(Backgammon.points, 0, fouTable, 0, Backgammon.points.length);
					Backgammon.writePoint(fouTable, where, Backgammon.getCountIn(fouTable, where) + 1, GameLogic.currentPlayer);
					Point canBear = PuzzleSolver.findCandidate(fouTable, where, GameLogic.currentPlayer, Backgammon.dice[0]);
					if ((canBear != null) && (PuzzleSolver.checkMove(Backgammon.dice[0], canBear.posX, canBear.posY)))
						legalPoints.write(canBear.posY);
				}
			} else {
				for (int i = 0; i < Backgammon.dice.length >> 1; i++) {
					int target = where + dir * Backgammon.dice[i];
					// Only unused dice count, and a normal step must land on 0..23; moves past the
					// edge come only from the bear-off check below.
					if ((Backgammon.diceUsed[i] != 1) && (target >= 0) && (target <= 23) && (Backgammon.getCountOf(target, oc) <= 1)
							&& (PuzzleSolver.checkMove(Backgammon.dice[i], where, target))) {
						legalPoints.write(target);
					}
					if (inHomeBoard(where, GameLogic.currentPlayer) && (Backgammon.diceUsed[i] != 1)) {
						byte[] fouTable = new byte[Backgammon.points.length];
						System.arraycopy(Backgammon.points, 0, fouTable, 0, Backgammon.points.length);
						Backgammon.writePoint(fouTable, where, Backgammon.getCountIn(fouTable, where) + 1, GameLogic.currentPlayer);
						Point canBear = PuzzleSolver.findCandidate(fouTable, where, GameLogic.currentPlayer, Backgammon.dice[i]);
						if ((canBear != null) && (PuzzleSolver.checkMove(Backgammon.dice[i], canBear.posX, canBear.posY))) {
							legalPoints.write(canBear.posY);
						}
					}
				}
			}

		} else {
			// вход с бара
			if (where == 25) {
				sign = 1;
				base = -1;
			}

			if (Backgammon.dice[0] == Backgammon.dice[1]) {
				// Entry targets need no range check, because dice 1..6 always map into 18..23 or
				// 0..5.
				if ((Backgammon.getCountOf((base + Backgammon.dice[0]) * sign, oc) <= 1) && (PuzzleSolver.checkMove(Backgammon.dice[0], where, (base + Backgammon.dice[0]) * sign)))
					legalPoints.write((base + Backgammon.dice[0]) * sign);
			} else {
				for (int i = 0; i < Backgammon.dice.length >> 1; i++) {
					if ((Backgammon.diceUsed[i] != 1) && (Backgammon.getCountOf((base + Backgammon.dice[i]) * sign, oc) <= 1)
							&& PuzzleSolver.checkMove(Backgammon.dice[i], where, (base + Backgammon.dice[i]) * sign))
						legalPoints.write((base + Backgammon.dice[i]) * sign);
				}
			}
		}
		// ByteArrayOutputStream.write keeps the low byte, which is enough for any cell number from
		// 0 to 27.
		return legalPoints.toByteArray();
	}

	/**
	 * Установить надпись для белых.
	 */
	public final static void setWhiteLabel() {
		// Game types 0 and 2 use the localized color name, and type 4 uses the local player's
		// name. Any other type leaves the label as it is but still marks the names dirty.
		switch (GameLogic.gameType) {
		case 0:
		case 2:
			Backgammon.whiteLabel = Strings.get("white");
			break;
		case 4:
			Backgammon.whiteLabel = ChatConnection.playerName;
			break;
		}
		Backgammon.markNamesDirty();
	}

	/**
	 * Установить надпись для чёрных.
	 */
	public final static void setBlackLabel() {
		// In type 4 a status mark is set first: for status 1 it is '-', unless the label was
		// empty; for 2 it is '+' and for 3 it is '*'. The opponent's name is then appended to
		// whatever the label holds.
		switch (GameLogic.gameType) {
		case 0:
		case 2:
			Backgammon.blackLabel = Strings.get("black");
			break;
		case 4:
			switch (ChatConnection.status) {
			case 1:
				Backgammon.blackLabel = Backgammon.blackLabel.length() == 0 ? "" : "-";
				break;
			case 2:
				Backgammon.blackLabel = "+";
				break;
			case 3:
				Backgammon.blackLabel = "*";
				break;
			}

			Backgammon.blackLabel += ChatConnection.opponentName; // а теперь ник
			break;
		}
		Backgammon.markNamesDirty();
	}

	/**
	 * Установить состояние кубика (-1 - обоих).
	 */
	public final static void setDice(int which, byte state) {
		// state uses the diceUsed codes, where 0 is free, 1 is used and 2 is picked; which of -1
		// sets both dice.
		if (which == -1) {
			Backgammon.diceUsed[0] = Backgammon.diceUsed[1] = state;
		} else
			Backgammon.diceUsed[which] = state;
	}

	/**
	 * Освободить ресурсы доски.
	 */
	public static void reset() {
		// Clears references, so initialize must run again before any use; legalMoves, flags and
		// bits are left as they are.
		Backgammon.points = null;
		Backgammon.dice = null;
		Backgammon.diceUsed = null;
		Backgammon.dicePos = null;
		Backgammon.pending = null;
		Backgammon.font = null;
		Backgammon.diceSprite = null;
		Backgammon.checkerSprite = null;
		Backgammon.cubeSprite = null;
	}

	/**
	 * An empty title keeps the previous one, so callers can change only the subtitle; the subtitle
	 * is always replaced, and passing an empty string clears it.
	 */
	public static final synchronized void setMessage(String title, String subtitle) {
		if (title.length() > 0)
			Backgammon.title = title;
		Backgammon.subtitle = subtitle;
		Backgammon.titleDirty = true;
	}

	public final static void announceMove() {
		Backgammon.setMessage(Strings.get(GameLogic.currentPlayer == 0 ? "move_white" : "move_black"), "");
		if (Backgammon.dice[0] == Backgammon.dice[1])
			Backgammon.setMessage("", Strings.get("move") + " " + Backgammon.moveIndex + "/" + Backgammon.totalMoves);
	}

	public final static synchronized void markNamesDirty() {
		Backgammon.namesDirty = true;
	}

	private static synchronized void markFlagsDirty() {
		Backgammon.flagsDirty = true;
	}

	private static synchronized void markMarkersDirty() {
		Backgammon.markersDirty = true;
	}

	public final static synchronized void markDiceDirty() {
		Backgammon.diceDirty = true;
	}

	public final static synchronized void markSidesDirty() {
		Backgammon.sidesDirty = true;
	}

	public final static synchronized void markCursorDirty() {
		Backgammon.cursorDirty = true;
	}

	/**
	 * -1 is ignored, so a findFirstChecker result for a player with no checkers can be passed
	 * directly. Duplicates are kept and are drawn again.
	 */
	public synchronized static void enqueueRedraw(int what) {
		if (what == -1) {
			return;
		}
		Backgammon.pending.addElement(new Integer(what));
	}

	/**
	 * The text is centered in a 196-pixel strip starting at x 8, and the background is cleared
	 * under it first.
	 */
	private static void drawTitle(Graphics g) {
		int offsetDice = Utils.halfDifference(196, Backgammon.font.stringWidth(Backgammon.title + " " + Backgammon.subtitle));
		g.setClip(8, 4, 196, 12);
		GameScreen.drawBackground(g);
		Backgammon.font.drawString(g, offsetDice + 8, 4, Backgammon.title + " " + Backgammon.subtitle);
	}

	/**
	 * The clip spans the dice row from y 92, 22 pixels high. When die 0 is in state 3, both dice
	 * are drawn with drawAndAdvance instead of their faces. Otherwise each die uses its diceUsed
	 * code as sprite state and its value minus 1 as frame.
	 */
	public static void drawDice(Graphics g) {
		g.setClip(80 + Backgammon.checkerSprite.frameWidth - 90, 92, 191 + Backgammon.checkerSprite.frameWidth, 22);
		GameScreen.drawBackground(g);
		if (Backgammon.diceUsed[0] != 3) {
			for (int i = 0; i < 2; ++i) {
				Backgammon.diceSprite.setState(Backgammon.diceUsed[i]);
				Backgammon.diceSprite.setFrame(Backgammon.dice[i] - 1);
				Backgammon.diceSprite.draw(g, Backgammon.dicePos[i], 92);
			}
		} else {
			Backgammon.diceSprite.setState(0);
			Backgammon.diceSprite.drawAndAdvance(g, Backgammon.dicePos[0], 92);
			Backgammon.diceSprite.drawAndAdvance(g, Backgammon.dicePos[1], 92);
		}
	}

	/**
	 * Clears two thin strips along the board edges at y 28..33 and 169..173, then queues the
	 * current player's off pile. Since redraw has already emptied the queue, that pile waits for
	 * the next call.
	 */
	private static void drawSides(Graphics g) {
		Point onPoint = Point.at(5, 28);
		g.setClip(onPoint.posX - 1, onPoint.posY, 208, 33 - onPoint.posY);
		GameScreen.drawBackground(g);
		onPoint = Point.at(5, 169);
		g.setClip(onPoint.posX, onPoint.posY, 208, 173 - onPoint.posY);
		GameScreen.drawBackground(g);

		Backgammon.enqueueRedraw(26 + GameLogic.currentPlayer);
		g.setClip(0, 0, 208, 208);
	}

	/**
	 * States 7, 8 and 12 center one die in each 90-pixel half, die 1 on the left and die 0 on the
	 * right. Otherwise both dice share one half: player 0 gets the right half on an unflipped
	 * board and player 1 the left, and flipping swaps the two.
	 */
	public static void layoutDice() {

		switch (GameLogic.getState()) {
		case 7:
		case 8:
		case 12:
			Backgammon.dicePos[1] = 80 + Backgammon.checkerSprite.frameWidth - 90;
			Backgammon.dicePos[1] += Utils.halfDifference(90, 21);
			Backgammon.dicePos[0] = 191 + Backgammon.checkerSprite.frameWidth - 90;
			Backgammon.dicePos[0] += Utils.halfDifference(90, 21);
			break;

		default:
			if (Backgammon.flipDice == (GameLogic.currentPlayer == 0))
				layoutLeft();
			else
				layoutRight();
		}

	}

	/**
	 * Die 0 ends 8 pixels before x 191 plus the frame width. Die 1 sits 31 pixels further left,
	 * one 21-pixel die plus a 10-pixel gap.
	 */
	private final static void layoutRight() {
		Backgammon.dicePos[1] = 191 + Backgammon.checkerSprite.frameWidth - 8 - 42 - 10;
		Backgammon.dicePos[0] = 191 + Backgammon.checkerSprite.frameWidth - 8 - 21;
	}

	private final static void layoutLeft() {
		Backgammon.dicePos[1] = 80 + Backgammon.checkerSprite.frameWidth - 8 - 42 - 10;
		Backgammon.dicePos[0] = 80 + Backgammon.checkerSprite.frameWidth - 8 - 21;
	}

	/**
	 * Buttons 28, 29 and 30 are drawn as frames 0, 1 and 2, each in its own state, starting at x
	 * 63 and spaced by the frame width plus 14 pixels.
	 */
	private static void drawCube(Graphics g) {
		g.setClip(63, 189, 3 * (Backgammon.cubeSprite.frameWidth) + 28, Backgammon.cubeSprite.frameHeight);
		for (int i = 0; i < 3; ++i) {
			Backgammon.cubeSprite.setState(Backgammon.getButtonState(28 + i));
			Backgammon.cubeSprite.setFrame(i);
			Backgammon.cubeSprite.draw(g, 63 + (i * Backgammon.cubeSprite.frameWidth) + (i * 14), 189);
		}
	}

	/**
	 * Markers appear only while a target is being picked (state 2), and the source at index 0 is
	 * marked too unless it is a bar. An off pile gets a white rectangle, swapped when the board is
	 * flipped. A point gets checker frame 4 at the board edge, with state 0 on the top row and 1
	 * on the bottom row.
	 */
	private static void drawMarkers(Graphics g) {
		// отмечаем возможные точки для хода
		if (GameLogic.getState() != 2) {
			return;
		}
		for (int i = 0; i < Backgammon.legalMoves.length; i++) {
			if ((Backgammon.legalMoves[i] == 24) || (Backgammon.legalMoves[i] == 25)) {
				continue;
			}

			byte which = Backgammon.legalMoves[i];
			if (((Backgammon.legalMoves[i] == 26) || (Backgammon.legalMoves[i] == 27)) && Backgammon.flipDice) {
				which = (Backgammon.legalMoves[i] == 27) ? (byte) 26 : (byte) 27;
			}

			if (which == 26) {
				g.setColor(0xffffff);
				g.drawRect(115, 172, 87, 12);
			} else if (which == 27) {
				g.setColor(0xffffff);
				g.drawRect(115, 16, 87, 12);
			} else {
				Point onPoint = getPointPosition(Backgammon.legalMoves[i]);
				// The row is chosen from the displayed index, so on an unflipped board 12..23 are
				// on top.
				int at = Backgammon.flipDice ? 23 - Backgammon.legalMoves[i] : Backgammon.legalMoves[i];
				if ((at <= 23) && (at >= 12)) {
					Backgammon.checkerSprite.setState(0);
					onPoint.posY = 29;
				} else if ((at >= 0) && (at <= 11)) {
					Backgammon.checkerSprite.setState(1);
					onPoint.posY = 168;
				}
				Backgammon.checkerSprite.setFrame(4);
				Backgammon.checkerSprite.draw(g, onPoint.posX, onPoint.posY);
			}
		}
	}

	/**
	 * A cubeLevel of -1 means no cube is drawn. Owner 0's cube sits at y 169 and any other owner's
	 * at 17, swapped when flipped; the cube level selects the frame in state 3.
	 */
	private static void drawCubeOwner(Graphics g) {
		if (GameLogic.cubeLevel != -1) {
			int where = (GameLogic.cubeOwner == 0) ? 169 : 17;
			if (Backgammon.flipDice) {
				where = where == 169 ? 17 : 169;
			}
			Backgammon.diceSprite.setState(3);
			Backgammon.diceSprite.setFrame(GameLogic.cubeLevel);
			Backgammon.diceSprite.draw(g, 95, where);
		}
	}

	/**
	 * The black label is centered in 87 pixels from x 3 at topY, and the white label at bottomY.
	 */
	private static void drawLabels(Graphics g) {
		Backgammon.layoutLabels();
		int offsetDice = Utils.halfDifference(87, Backgammon.font.stringWidth(Backgammon.blackLabel));
		g.setClip(3, Backgammon.topY, 87, 12);
		GameScreen.drawBackground(g);
		Backgammon.font.drawString(g, offsetDice + 3, Backgammon.topY, Backgammon.blackLabel);
		offsetDice = Utils.halfDifference(87, Backgammon.font.stringWidth(Backgammon.whiteLabel));
		g.setClip(3, Backgammon.bottomY, 87, 12);
		GameScreen.drawBackground(g);
		Backgammon.font.drawString(g, offsetDice + 3, Backgammon.bottomY, Backgammon.whiteLabel);
		g.setClip(0, 0, 208, 208);
	}

	/**
	 * y is taken from the original index and x from the mirrored one, so flipping moves a point
	 * vertically but keeps its column. Point 3 is at (146, 157) unflipped and at (146, 33)
	 * flipped. Bars share x 98 and off piles x 191; any other value keeps -1.
	 */
	public final static Point getPointPosition(int at) {
		Point onPoint = Point.at(-1, -1);

		if ((at >= 0) && (at <= 11)) {
			onPoint.posY = flipDice ? 33 : 157;
		}
		if ((at >= 12) && (at <= 23)) {
			onPoint.posY = flipDice ? 157 : 33;
		}

		// Only points are mirrored, so 24..27 keep their numbers for the switch below.
		if (at <= 23) {
			at = Backgammon.flipDice ? 23 - at : at;
		}

		if (at < 6) {
			onPoint.posX = 191 - at * 15;
		} else if ((at >= 6) && (at <= 11)) {
			onPoint.posX = 80 - (at - 6) * 15;
		} else if ((at >= 12) && (at < 18)) {
			onPoint.posX = 80 - (17 - at) * 15;
		} else if ((at >= 18) && (at <= 23)) {
			onPoint.posX = 191 - (23 - at) * 15;
		}

		switch (at) {
		case 24:
			onPoint.posX = 98;
			onPoint.posY = flipDice ? 33 + Backgammon.checkerSprite.frameHeight : 157 - Backgammon.checkerSprite.frameHeight;
			break;
		case 25:
			onPoint.posX = 98;
			onPoint.posY = flipDice ? 157 - Backgammon.checkerSprite.frameHeight : 33 + Backgammon.checkerSprite.frameHeight;
			break;
		case 26:
			onPoint.posX = 191;
			onPoint.posY = flipDice ? 17 : 173;
			break;
		case 27:
			onPoint.posX = 191;
			onPoint.posY = flipDice ? 173 : 17;
			break;
		}
		return onPoint;
	}

	/**
	 * By default black is on top at y 17 unless the board is flipped. When the game type is not 2
	 * and localSide is not 0, this is reversed.
	 */
	private static void layoutLabels() {
		// вертикальное выравнивание текста в строке высотой 12
		int offset = Utils.halfDifference(12, Backgammon.font.lineHeight());
		int base;
		if ((GameLogic.gameType != 2) && (GameLogic.localSide != 0)) {
			if (Backgammon.flipDice) {
				Backgammon.topY = 17 + offset;
				base = 173;
			} else {
				Backgammon.topY = 173 + offset;
				base = 17;
			}
		} else if (!Backgammon.flipDice) {
			Backgammon.topY = 17 + offset;
			base = 173;
		} else {
			Backgammon.topY = 173 + offset;
			base = 17;
		}
		Backgammon.bottomY = base + offset;
	}

	/**
	 * Сторона доски для точки: 0 - снизу, 2 - сверху, 1 - остальное.
	 */
	private static int getPointSide(int which) {
		if ((which >= 0) && (which <= 11)) {
			if (Backgammon.flipDice) {
				return 2;
			}
			return 0;
		}
		if ((which >= 12) && (which <= 23)) {
			if (Backgammon.flipDice) {
				return 0;
			}
			return 2;
		}
		// Bar 24 is drawn like a bottom cell and bar 25 like a top cell, swapped when flipped; off
		// piles return 1 and drawPoint handles them on their own.
		switch (which) {
		case 24:
			if (Backgammon.flipDice) {
				return 2;
			}
			return 0;
		case 25:
			if (Backgammon.flipDice) {
				return 0;
			}
			return 2;
		}
		return 1;
	}

	/**
	 * Найти точку с шашками игрока color (бар в первую очередь).
	 */
	public static int findFirstChecker(byte color) {
		// бар
		if (Backgammon.getBarCount(color) > 0) {
			return 24 + color;
		}
		// Color 0 scans down from 23 and color 1 scans up from 0, so the first hit is the checker
		// farthest from home. If color 0 has none, control falls into the case 1 scan, which also
		// finds none for color 0, and -1 is returned.
		switch (color) {
		case 0:
			int i = 23;
			while (i >= 0) {
				if (Backgammon.getCountOf(i, color) == 0) {
					--i;
					continue;
				}
				break;
			}
			if (i >= 0) {
				return i;
			}
		case 1:
			i = 0;
			while (i <= 23) {
				if (Backgammon.getCountOf(i, color) == 0) {
					++i;
					continue;
				}
				break;
			}
			if (i <= 23) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True while anything is queued or any dirty flag is set.
	 */
	public static final boolean needsRedraw() {
		if (!Backgammon.pending.isEmpty() || Backgammon.namesDirty || Backgammon.diceDirty || Backgammon.titleDirty || Backgammon.flagsDirty || Backgammon.markersDirty || Backgammon.sidesDirty
				|| Backgammon.cursorDirty) {
			return true;
		}
		return false;
	}

	/**
	 * Нарисовать точку с шашками.
	 */
	private static void drawPoint(Graphics g, int which) {
		// Drawing the focused cell sets FocusController.pathMode.
		if (FocusController.currentCell == which) {
			FocusController.pathMode = true;
		}
		Point onPoint = Backgammon.getPointPosition(which);
		int side = Backgammon.getPointSide(which);
		int cc = Backgammon.getCount(which);
		byte owner = Backgammon.getOwner(which);
		Backgammon.checkerSprite.setState(owner);
		int overlap = 0;
		if (which <= 25) {
			// room is the height a stack may use: 119 pixels minus one checker, or minus four on a
			// bar. The empty loop raises overlap until 2 * ((fh - overlap) * cc + 1) fits, because
			// the shift binds after the additions. With fh 12 and 5 checkers, room is 107: overlap
			// 1 gives 112 and overlap 2 gives 102, so checkers are drawn 10 pixels apart.
			int room = 119 - Backgammon.checkerSprite.frameHeight;
			if (which >= 24) {
				room = 119 - Backgammon.checkerSprite.frameHeight * 4;
			}
			// подбираем перекрытие шашек, чтобы стопка влезла
			while (room < (((Backgammon.checkerSprite.frameHeight) - (++overlap)) * cc) + 1 << 1) {
			}

			Backgammon.checkerSprite.setFrame(0);
			// The background is cleared over one checker height more than maxStackHeight before
			// the stack is drawn.
			int heightToBeRedrawn = (1 + Backgammon.maxStackHeight) * (Backgammon.checkerSprite.frameHeight);
			switch (side) {
			case 0:
				// Bottom cells stack upward from posY, so the clip ends one checker below posY;
				// top cells stack downward.
				g.setClip(onPoint.posX, onPoint.posY + (Backgammon.checkerSprite.frameHeight) - heightToBeRedrawn, Backgammon.checkerSprite.frameWidth, heightToBeRedrawn);
				GameScreen.drawBackground(g);
				if (cc > 0) {
					Backgammon.checkerSprite.draw(g, onPoint.posX, onPoint.posY);
				}
				for (int i = 1; i < cc; i++) {
					Backgammon.checkerSprite.draw(g, onPoint.posX, onPoint.posY - (i * (Backgammon.checkerSprite.frameHeight - overlap)));
				}
				break;
			case 2:
				g.setClip(onPoint.posX, onPoint.posY, Backgammon.checkerSprite.frameWidth, heightToBeRedrawn);
				GameScreen.drawBackground(g);
				if (cc > 0) {
					Backgammon.checkerSprite.draw(g, onPoint.posX, onPoint.posY);
				}
				for (int i = 1; i < cc; i++) {
					Backgammon.checkerSprite.draw(g, onPoint.posX, onPoint.posY + (i * (Backgammon.checkerSprite.frameHeight - overlap)));
				}
				break;
			}
		} else { // выброшенные шашки
			// Off piles swap places when flipped, as in drawMarkers; checkers use frame 2, 4
			// pixels apart from x 117.
			int what = which;
			if (Backgammon.flipDice) {
				what = (which == 27) ? 26 : 27;
			}

			switch (what) {

			case 26:
				g.setClip(115, 172, 88, 13);
				Backgammon.checkerSprite.setFrame(2);
				GameScreen.drawBackground(g);
				if (cc > 0) {
					for (int i = 1; i <= cc; i++) {
						Backgammon.checkerSprite.draw(g, 117 + (4 * (i - 1)), 173);
					}
				}
				break;
			case 27:
				g.setClip(115, 16, 88, 13);
				Backgammon.checkerSprite.setFrame(2);
				GameScreen.drawBackground(g);
				if (cc > 0) {
					for (int i = 1; i <= cc; i++) {
						Backgammon.checkerSprite.draw(g, 117 + (4 * (i - 1)), 17);
					}
				}
				break;
			}
			// Clearing the pile also erased any marker rectangle there, so markers are drawn
			// again.
			drawMarkers(g);
		}
		// Dice are repainted after every cell, so they stay on top of whatever this cell's clear
		// covered.
		drawDice(g);
		g.setClip(0, 0, 208, 208);
	}

	/**
	 * Queued cells are painted first, then each region whose flag is set, and the queue and each
	 * flag are cleared as they are handled.
	 */
	public static void redraw(Graphics g) {
		if (!Backgammon.pending.isEmpty()) {
			for (int i = 0; i < Backgammon.pending.size(); i++) {
				int what = (Integer) Backgammon.pending.elementAt(i);
				// Values of 28 or more are button ids, and a single drawCube call repaints all
				// three buttons.
				if (what < 28) {
					drawPoint(g, what);
				} else {
					drawCube(g);
				}
			}
			Backgammon.pending.removeAllElements();
			g.setClip(0, 0, 208, 208);
		}
		if (Backgammon.namesDirty) {
			drawLabels(g);
			Backgammon.namesDirty = false;
		}
		if (Backgammon.titleDirty) {
			drawTitle(g);
			Backgammon.titleDirty = false;
		}
		if (Backgammon.diceDirty) {
			drawDice(g);
			Backgammon.diceDirty = false;
		}
		if (Backgammon.flagsDirty) {
			drawCube(g);
			Backgammon.flagsDirty = false;
		}
		if (Backgammon.markersDirty) {
			drawMarkers(g);
			Backgammon.markersDirty = false;
		}
		if (Backgammon.sidesDirty) {
			drawSides(g);
			Backgammon.sidesDirty = false;
		}
		if (Backgammon.cursorDirty) {
			drawCubeOwner(g);
			Backgammon.cursorDirty = false;
		}
		g.setClip(0, 0, 208, 208);
	}

	/**
	 * Repaints everything in turn: background, all 28 cells, dice, title, labels, buttons, markers
	 * and cube. The queue and the dirty flags are left untouched.
	 */
	public static void drawAll(Graphics g) {
		g.setClip(0, 0, 208, 208);
		GameScreen.drawBackground(g);
		for (int i = 0; i < 28; ++i) {
			drawPoint(g, i);
		}
		g.setClip(0, 0, 208, 208);
		drawDice(g);
		drawTitle(g);
		drawLabels(g);
		drawCube(g);
		drawMarkers(g);
		drawCubeOwner(g);
	}
}
