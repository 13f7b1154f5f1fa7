/*
 * Moves a cursor over the cells of a backgammon board and animates a moving piece along a pixel
 * path. move(mode) is the entry point. In state 4 it takes the next point of the path made by
 * buildPath. In other states nextCellFor picks a target cell, button highlights and redraws are
 * updated, and cellPoint places the cursor at the top of that cell's stack. paint draws the sprite
 * set by setView once for each path step, then clears pathMode. All state is static and shared
 * between these calls: cells 0–23 are board points, 24+player is that player's bar cell, 26 and 27
 * are per-player end cells, and 28 and up are buttons.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Manages visual focus (cursor) for transitions/moves, with pause and path modes.
 */
public final class FocusController implements GameConstants {
    // static-only
    private FocusController() {}

    /**
     * Sprite drawn at the cursor by paint. It is used only after setView has supplied it.
     */
    private static AnimatedSprite view = null;

    public static void setView(AnimatedSprite view) {
        FocusController.view = view;
    }

    // paused and path-mode
    private static boolean paused = false;
    /**
     * Set only by move while a path is being followed (state 4). It is cleared by setCell and
     * after every paint, so each path step is drawn once.
     */
    public static boolean pathMode;

    // cursor position and path selection
    public static Point cursor = null;
    /**
     * Last point chosen by move. After each move it is the same object as cursor.
     */
    public static Point selectedPoint = null;
    /**
     * Points filled by buildPath, spaced 5 pixels apart. pathIndex is the index of the next
     * element that move reads.
     */
    public static Vector path = null;

    // cell management
    public static int moveMode = 0;
    /**
     * Direction code read by nextCellFor. Values 0–3 choose a branch in each state; any other
     * value leaves the cell unchanged.
     */
    public static int currentCell = 0;
    public static int nextCell = 0;
    public static int previousCell = 0;
    public static int pathIndex = 0;

    /**
     * Jumps straight to a cell with no redraw and no button update, and leaves path mode.
     */
    public static void setCell(int cell) {
        currentCell = cell;
        cursor = cellPoint(currentCell);
        pathMode = false;
    }

    /**
     * While paused, paint draws nothing. Only the current cell is queued for redraw so the cursor
     * disappears from it.
     */
    public static void pause() {
        paused = true;
        Backgammon.enqueueRedraw(currentCell);
    }

    public static void resume() {
        paused = false;
        Backgammon.enqueueRedraw(currentCell);
    }

    /**
     * Mode -1 means no move. In state 4 the mode is ignored, and each call reads one path point.
     * buildPath must have run, and pathIndex must be below the path size, or elementAt throws.
     */
    public final static void move(int mode) {
        if (GameLogic.getState() == 4) {
            // Queues redraws of the cells the animated piece affects before the cursor moves.
            FocusController.advancePath();
            selectedPoint = (Point)path.elementAt(pathIndex++);
            cursor = selectedPoint;
            pathMode = true;
            return;
        }
        if (mode != -1) {
            moveMode = mode;
            nextCell = nextCellFor(currentCell);
            if (GameLogic.getState() == 2) {
                Backgammon.markTargets(nextCell);
            }
            // A button gets state 2 when the cursor lands on it. A button being left is reset to
            // 0. For example, 28 to 29 sets 29 to 2 and 28 to 0; 28 to 5 only resets 28. Staying
            // on the same button keeps its state 2.
            if (nextCell >= 28) {
                Backgammon.setButtonState(nextCell,  (byte)2);
                if (currentCell >= 28 && nextCell != currentCell) {
                    Backgammon.setButtonState(currentCell,  (byte)0);
                }
            } else if (currentCell >= 28) {
                Backgammon.setButtonState(currentCell,  (byte)0);
            }
            selectedPoint = cellPoint(nextCell);
            cursor = selectedPoint;
            // The old cell is remembered so both the old and the new cell are redrawn.
            previousCell = currentCell;
            currentCell = nextCell;
            Backgammon.enqueueRedraw(previousCell);
            Backgammon.enqueueRedraw(currentCell);
        }
    }

    /**
     * Reads the source cell of the next move from packedState at 4*(moveIndex+1)+1; for moveIndex
     * 0 that is index 5. If the value is 26+currentPlayer, it redraws cell 0 (for 26) or cell 23
     * (otherwise), plus the sides and the cursor. Any other value is redrawn as a cell.
     */
    private final static void advancePath() {
        Backgammon.enqueueRedraw(currentCell);
        Backgammon.markDiceDirty();
        int i = 0;
        if ((i = GameLogic.packedState[4 * (Backgammon.moveIndex + 1) + 1]) == 26 + GameLogic.currentPlayer) {
            Backgammon.enqueueRedraw(i == 26 ? 0 : 23);
            Backgammon.markSidesDirty();
            Backgammon.markCursorDirty();
            return;
        }
        Backgammon.enqueueRedraw(i);
    }

    /**
     * Starts at the current cursor. The path goes vertically to the middle row, then horizontally
     * to the target column, then vertically to the target. Each leg closes with its exact end
     * coordinate, so the last point equals cellPoint(endPoint). The point that closes one leg is
     * added again as the first point of the next leg. Example: with a dice height of 20 and a
     * checker height of 16, middleY is 92+10-8=94; starting at y=80 the path adds 80, 85, 90, then
     * 94.
     */
    public final static void buildPath(int endPoint) {
        path = new Vector<Point>();
        pathIndex = 0;
        int startX = cursor.posX;
        int startY = cursor.posY;
        int middleY = 92 + (Backgammon.diceSprite.frameHeight >> 1) 
                - (Backgammon.checkerSprite.frameHeight >> 1);
        Point point1 = cellPoint(endPoint);
        // leave the column through the middle of the board unless already in the target column
        if (endPoint != 26 + GameLogic.currentPlayer || startX != point1.posX) {
            boolean bl = startY < middleY;
            if (bl) {
                while (startY < middleY) {
                    path.addElement(Point.at(startX, startY));
                    startY += 5;
                }
            } else {
                while (startY > middleY) {
                    path.addElement(Point.at(startX, startY));
                    startY -= 5;
                }
            }
            // Snaps to the exact row, because the 5-pixel steps can stop short of it.
            startY = middleY;
            path.addElement(Point.at(startX, startY));
            if (startX < point1.posX) {
                while (startX < point1.posX) {
                    path.addElement(Point.at(startX, startY));
                    startX += 5;
                }
            } else {
                while (startX > point1.posX) {
                    path.addElement(Point.at(startX, startY));
                    startX -= 5;
                }
            }
            startX = point1.posX;
            path.addElement(Point.at(startX, startY));
        }
        // The final vertical leg runs from the middle row, or from the start when the middle was
        // skipped.
        boolean bl2 = startY < point1.posY;
        if (bl2) {
            while (startY < point1.posY) {
                path.addElement(Point.at(startX, startY));
                startY += 5;
            }
        } else {
            while (startY > point1.posY) {
                path.addElement(Point.at(startX, startY));
                startY -= 5;
            }
        }
        startY = point1.posY;
        path.addElement(Point.at(startX, startY));
    }

    /**
     * Returns the cell the cursor should move to for moveMode, or the given cell when nothing
     * fits. State 1 picks cells holding the player's pieces or button 28. State 2 picks only from
     * legalMoves. State 10 toggles between buttons 29 and 30. State 7 keeps the cell.
     */
    private final static int nextCellFor(int cell) {
        byte player = GameLogic.currentPlayer;
        states:
        switch (GameLogic.getState()) {
            case 1:
                // Top half, 12–23. Mode 1 scans forward and mode 3 scans backward over the
                // player's pieces. Mode 0 jumps to the other half only when flipDice is set; modes
                // 0 and 2 otherwise fall through to the button logic below.
                if (cell >= 12 && cell <= 23) {
                    switch (moveMode) {
                        case 0:
                            if (Backgammon.flipDice) {
                                return findEdgeCell(cell, player);
                            }
                            break;
                        case 1:
                            return scanForward(cell, player);
                        case 2:
                            break;
                        case 3:
                            return scanBackward(cell, player);
                        default:
                            break states;
                    }
                    // When flipped, go straight to button 28. Otherwise jump to the far half, or
                    // to 28 if the far half holds none of the player's pieces. The button is
                    // skipped while its state is 1.
                    if (Backgammon.flipDice) {
                        if (Backgammon.getButtonState(28) != 1) {
                            return 28;
                        }
                        break;
                    }
                    int edge;
                    if ((edge = findEdgeCell(cell, player)) == cell) {
                        if (Backgammon.getButtonState(28) != 1) {
                            return 28;
                        }
                        break;
                    }
                    return edge;
                }
                // Points 0–11 mirror the top half, with the scan directions and the flipDice test
                // reversed.
                if (cell != 25 && cell != 24) {
                    if (cell <= 11) {
                        switch (moveMode) {
                            case 0:
                                if (!Backgammon.flipDice) {
                                    return findEdgeCell(cell, player);
                                }
                                break;
                            case 1:
                                return scanBackward(cell, player);
                            case 2:
                                break;
                            case 3:
                                return scanForward(cell, player);
                            default:
                                break states;
                        }
                        if (Backgammon.flipDice) {
                            int edge;
                            if ((edge = findEdgeCell(cell, player)) != cell) {
                                return edge;
                            }
                            if (Backgammon.getButtonState(28) != 1) {
                                return 28;
                            }
                        } else if (Backgammon.getButtonState(28) != 1) {
                            return 28;
                        }
                        return cell;
                    }
                    // From a button with mode 0, a piece on the bar must be chosen first.
                    // Otherwise the search starts at 0 or 23. For example, from 0 findEdgeCell
                    // searches 23 down to 12, and if that finds nothing the fallback from 23
                    // searches 0 to 11.
                    if (cell >= 28 && moveMode == 0) {
                        // pieces on the bar must be entered first
                        if (Backgammon.getBarCount(player) != 0) {
                            if (player == 1) {
                                return 25;
                            }
                            return 24;
                        }
                        int start;
                        int edge;
                        if ((edge = findEdgeCell(start = Backgammon.flipDice ? 0 : 23, player)) == start) {
                            return findEdgeCell(Backgammon.flipDice ? 23 : 0, player);
                        }
                        return edge;
                    }
                    break;
                }
                // From a bar cell, only mode 2 leaves, and it goes to button 28.
                if (moveMode == 2) {
                    if (Backgammon.getButtonState(28) != 1) {
                        return 28;
                    }
                    return cell;
                }
                break;
            case 2:
                if (cell >= 12 && cell <= 23) {
                    switch (moveMode) {
                        case 0:
                            // In the top half, mode 0 offers end cell 27 first for player 1 when
                            // the board is not flipped and 27 is legal. Otherwise it moves to the
                            // next legal cell with wraparound.
                            if (!Backgammon.flipDice && player == 1 && containsCell(27)) {
                                return 27;
                            }
                            return nextFromBoard(cell);
                        case 1:
                            return nextFromBoard(cell);
                        case 2: {
                            if (Backgammon.flipDice && player == 1 && containsCell(27)) {
                                return 27;
                            }
                            int found;
                            // Takes the first legal cell in 0–11 in legalMoves order, not the
                            // nearest one. It falls back to the previous legal cell.
                            if ((found = findCellInRange(0, 11)) != -1) {
                                return found;
                            }
                            return prevFromBoard(cell);
                        }
                        case 3:
                            return prevFromBoard(cell);
                        default:
                            break;
                    }
                    break;
                }
                // From bar cell 24, every direction goes to the first legal cell in 18–23. From
                // bar cell 25 the range is 0–5. The result is -1 when no such cell exists.
                if (cell == 24) {
                    if (moveMode >= 0 && moveMode <= 3) {
                        return findCellInRange(18, 23);
                    }
                    break;
                }
                if (cell == 25) {
                    if (moveMode >= 0 && moveMode <= 3) {
                        return findCellInRange(0, 5);
                    }
                    break;
                }
                if (cell <= 11 && cell >= 0) {
                    switch (moveMode) {
                        case 0: {
                            if (Backgammon.flipDice && player == 0 && containsCell(26)) {
                                return 26;
                            }
                            int found;
                            if ((found = findCellInRange(12, 23)) != -1) {
                                return found;
                            }
                            return prevFromBoard(cell);
                        }
                        case 1:
                            return prevFromBoard(cell);
                        case 2:
                            if (!Backgammon.flipDice && player == 0 && containsCell(26)) {
                                return 26;
                            }
                            return nextFromBoard(cell);
                        case 3:
                            return nextFromBoard(cell);
                        default:
                            break;
                    }
                    break;
                }
                // From an end cell, every direction returns to the first legal cell on that cell's
                // side of the board.
                if (cell == 26) {
                    if (moveMode >= 0 && moveMode <= 3) {
                        return findCellInRange(0, 11);
                    }
                    break;
                }
                if (cell == 27) {
                    if (moveMode >= 0 && moveMode <= 3) {
                        return findCellInRange(12, 23);
                    }
                }
                break;
            case 7:
                return cell;
            // Modes 1 and 3 toggle: from 30 to 29, and from any other cell to 30. While button 29
            // has state 1, the cursor stays.
            case 10:
                switch (moveMode) {
                    case 1:
                    case 3:
                        if (Backgammon.getButtonState(29) != 1) {
                            if (cell == 30) {
                                return 29;
                            }
                            return 30;
                        }
                        return cell;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return cell;
    }

    /**
     * Wraps around. From 22 it checks 23, then 0 through 22. The start cell is checked last, and
     * the start is also returned when no point holds a piece.
     */
    private final static int scanForward(int from, int player) {
        int i = from + 1;
        while (i <= 23) {
            if (Backgammon.getCountOf(i, player) > 0) {
                return i;
            }
            ++i;
        }
        i = 0;
        while (i <= from) {
            if (Backgammon.getCountOf(i, player) > 0) {
                return i;
            }
            ++i;
        }
        return from;
    }

    /**
     * Mirror of scanForward. From 1 it checks 0, then 23 down to 1.
     */
    private final static int scanBackward(int idx, int side) {
        int i = idx - 1;
        while (i >= 0) {
            if (Backgammon.getCountOf(i, side) > 0) {
                return i;
            }
            --i;
        }
        i = 23;
        while (i >= idx) {
            if (Backgammon.getCountOf(i, side) > 0) {
                return i;
            }
            --i;
        }
        return idx;
    }

    /**
     * Finds the nearest higher cell in legalMoves, wrapping to 0. The start cell itself is never
     * tested; it is returned when no other legal cell exists.
     */
    private static int nextFromBoard(int from) {
        int i = from + 1;
        while (i <= 23) {
            int j = 0;
            while (j < Backgammon.legalMoves.length) {
                if (Backgammon.legalMoves[j] == i) {
                    return i;
                }
                ++j;
            }
            ++i;
        }
        i = 0;
        while (i < from) {
            int j = 0;
            while (j < Backgammon.legalMoves.length) {
                if (Backgammon.legalMoves[j] == i) {
                    return i;
                }
                ++j;
            }
            ++i;
        }
        return from;
    }

    /**
     * Finds the nearest lower cell in legalMoves, wrapping to 23. The start cell is excluded, as
     * in nextFromBoard.
     */
    private static int prevFromBoard(int from) {
        int i = from - 1;
        while (i >= 0) {
            int j = 0;
            while (j < Backgammon.legalMoves.length) {
                if (Backgammon.legalMoves[j] == i) {
                    return i;
                }
                ++j;
            }
            --i;
        }
        i = 23;
        while (i > from) {
            int j = 0;
            while (j < Backgammon.legalMoves.length) {
                if (Backgammon.legalMoves[j] == i) {
                    return i;
                }
                ++j;
            }
            --i;
        }
        return from;
    }

    // scans the opposite half of the board for the first cell holding pieces of the given side
    private final static int findEdgeCell(int from, int side) {
        // Scan ranges by start: 0–5 scans 23 down to 12; 6–11 scans 12 up to 23; 12–17 scans 11
        // down to 0; 18 and up keep the default 0 up to 11.
        int s = 0;
        int e = 11;
        int increment = 1;
        if (from >= 0 && from <= 11) {
            if (from > 5) {
                s = 12;
                e = 23;
            } else {
                s = 23;
                e = 12;
                increment = -1;
            }
        } else if (from >= 12 && from <= 17) {
            s = 11;
            e = 0;
            increment = -1;
        }
        int i = s;
        while (i != e + increment) {
            if (Backgammon.getCountOf(i, side) != 0) {
                break;
            }
            i += increment;
        }
        // The loop stops one step past e when nothing is found. This bound check tells a hit apart
        // from an exhausted range, and an exhausted range returns from.
        if (increment == 1) {
            if (i <= e) {
                return i;
            }
        } else if (i >= e) {
            return i;
        }
        return from;
    }

    private final static boolean containsCell(int cell) {
        int i = 0;
        while (i < Backgammon.legalMoves.length) {
            if (Backgammon.legalMoves[i] == cell) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Returns the first match in legalMoves order, not the lowest cell, or -1 when no entry lies
     * in s..e.
     */
    private final static int findCellInRange(int s, int e) {
        int i = 0;
        while (i < Backgammon.legalMoves.length) {
            if (Backgammon.legalMoves[i] >= s && Backgammon.legalMoves[i] <= e) {
                return Backgammon.legalMoves[i];
            }
            ++i;
        }
        return -1;
    }

    /**
     * A button's position comes back unchanged. A board or bar cell is offset by the height of its
     * stack so the cursor sits at the stack's end.
     */
    private final static Point cellPoint(int cell) {
        Point point = Backgammon.getPointPosition(cell);
        if (cell >= 28) {
            return point;
        }
        int e = Backgammon.getCount(cell);
        // Height available for a stack: 119 minus one checker, or minus four checkers for the bar
        // cells 24 and 25.
        int i = 119 - Backgammon.checkerSprite.frameHeight;
        if (cell >= 24) {
            i = 119 - Backgammon.checkerSprite.frameHeight * 4;
        }
        // shrink the spacing until the stack fits in the available height
        int j = 0;
        // j grows until i >= 2*((h-j)*e+1), so j is at least 1. Example: h=16, i=103, e=3 stops at
        // j=1, a spacing of 15. With e=5 it stops at j=6 (2*(10*5+1)=102), a spacing of 10.
        do {
            if (i >= (Backgammon.checkerSprite.frameHeight - ++j) * e + 1 << 1)
                break;
        } while (true);
        // Outside states 2–4 the offset is e-1 spacings; inside them it is e spacings, one slot
        // further. With e=3 and spacing 15 that is 30 against 45 pixels.
        int k = -1;
        switch (GameLogic.getState()) {
            case 2:
            case 3:
            case 4:
                k = 0;
                break;
            default:
                break;
        }
        // A flipped board mirrors only the cell number used to pick the stacking direction
        // (23-cell, with 24 and 25 swapped). The position itself was read with the original cell.
        if (Backgammon.flipDice) {
            if (cell >= 0 && cell <= 23) {
                cell = 23 - cell;
            } else if (cell == 24) {
                cell = 25;
            } else if (cell == 25) {
                cell = 24;
            }
        }
        // Cells 0–11 and 24 stack upward, with y decreasing; cells 12–23 and 25 stack downward.
        if (cell >= 0 && cell <= 11 || cell == 24) {
            point.posY -= (e + k) * (Backgammon.checkerSprite.frameHeight - j); 
        }
        if (cell >= 12 && cell <= 23 || cell == 25) {
            point.posY += (e + k) * (Backgammon.checkerSprite.frameHeight - j); 
        }
        return point;
    }

   /**
    * In state 1, pieces on the bar make only that player's bar cell active; otherwise a cell is
    * active when it holds the player's pieces. In state 2 a cell is active when it is in
    * legalMoves. Every other state returns false.
    */
   public final static boolean isCellActive(int cell) {
        switch (GameLogic.getState()) {
            case 1: {
                if (Backgammon.getBarCount(GameLogic.currentPlayer) > 0) {
                    if (cell == 24 + GameLogic.currentPlayer) {
                        return true;
                    }
                    return false;
                }
                if (Backgammon.getCountOf(cell, GameLogic.currentPlayer) > 0) {
                    return true;
                }
                return false;
            }
            case 2: {
                int j = 0;
                while (j < Backgammon.legalMoves.length) {
                    if (Backgammon.legalMoves[j] == cell) {
                        return true;
                    }
                    ++j;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Draws only when not paused and a path step is pending. State 1 uses sprite state 0 and frame
     * 3. States 2 and 4 use the current player's sprite state and frame 1. Other states draw
     * nothing, but pathMode is still cleared.
     */
    public final static void paint(Graphics g) {
        if (paused || !pathMode) {
            return;
        }
        switch (GameLogic.getState()) {
            case 1:
                view.setState(0);
                view.setFrame(3);
                view.draw(g, cursor.posX, cursor.posY);
                break;
            case 2:
            case 4:
                view.setState(GameLogic.currentPlayer);
                view.setFrame(1);
                view.draw(g, cursor.posX, cursor.posY);
                break;
        }
        pathMode = false;
    }
}
