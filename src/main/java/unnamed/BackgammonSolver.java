/*
 * Computes the computer player's move for a backgammon roll by listing legal move sequences and
 * scoring the boards they reach. setup copies the board and dice into shared static state. solve
 * then runs a depth-first search in which explore and record call each other once per die, filling
 * the sequences table keyed by a CRC-16 of each resulting board, and keeps only the sequences that
 * use the most dice. findBestIndex replays each kept sequence on a board copy and ranks it with
 * evaluate, and startMove applies the winner on a background thread. Since all state is static,
 * setup must come before solve, and solve before findBestIndex or startMove; scoreBoard scores any
 * board on its own.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class BackgammonSolver implements ServiceIds {

    private BackgammonSolver() {
    }
    /**
     * Board copied at setup and used as the search root; it is never written, since explore copies
     * into its own buffer before each move and findBestIndex replays sequences on a fresh copy.
     */
    public static byte[] outputbuffer;

    /**
     * Dice values indexed by search depth; entries 2 and 3 repeat the die on doubles, and entry 2
     * is the swap temporary in solve, so a non-double roll needs at least three slots and a double
     * needs four.
     */
    public static byte[] dice;

    /**
     * Number of dice to play, 2 or 4; explore recurses while the depth is below dc - 1.
     */
    public static int dc;

    /**
     * Maps an Integer CRC-16 of the final board to its move vector: element 0 is that Integer and
     * the later elements are from/to Points in play order, so the move count is size minus one.
     */
    public static Hashtable sequences;

    /**
     * Sequence under construction; null before the first move of a search pass.
     */
    public static Vector currentSequence;

    /**
     * Keys of sequences in insertion order with no duplicates, so index i in findBestIndex and
     * startMove names the same sequence.
     */
    public static Vector sequenceKeys;

    // AI

    public static void setup(byte[] origin, byte[] dices) {
        outputbuffer = new byte[origin.length];

        System.arraycopy(origin, 0, outputbuffer, 0, origin.length);

        dice = new byte[dices.length];

        System.arraycopy(dices, 0, dice, 0, dices.length);

        dc = 2;

        // Doubles are played four times: roll 5-5 gives dice 5,5,5,5 and dc 4.
        if (dices[0] == dices[1]) {
            dc = 4;
            dice[2] = dice[3] = dice[0];
        }
    }

    /**
     * Returns the largest move count among recorded sequences after dropping every shorter
     * sequence, or 0 when no sequence holds a move.
     */
    public static final int solve() {

        int size;

        sequences = new Hashtable();

        sequenceKeys = new Vector();

        // Reset so the first depth-0 record starts a new vector instead of committing a stale one.
        currentSequence = null;

        try {
            if (dc == 4) {

                explore(outputbuffer, 0, false);

                // Only the last path is committed here; record commits earlier paths when a
                // sibling move branches.
                commitSequence();

            } else {

                explore(outputbuffer, 0, false);

                commitSequence();

                // Swap the two dice and explore the other order

                currentSequence = null;

                // dice[2] serves as the temporary: roll 3-5 becomes 5-3 for the second pass, and
                // boards both orders reach collapse under one CRC key.
                dice[2] = dice[0];

                dice[0] = dice[1];

                dice[1] = dice[2];

                explore(outputbuffer, 0, false);

                commitSequence();

            }
        } catch (Exception e) {
            // On failure the sequences committed so far are kept, and the filtering below still
            // runs on them.
            System.err.println("Error process dice! :(");
            e.printStackTrace();
        }

        // Starts at 1, a vector holding only its key, so the result is 0 moves when nothing is
        // longer; sizes 3, 3 and 2 give max 3.
        int max = 1;

        for (int i = 0; i < sequenceKeys.size(); i++) {
            if ((size = ((Vector) sequences.get(sequenceKeys.elementAt(i))).size())
                    >= max + 1) {
                max = size;
            }
        }

        // Removes from both collections together so they stay in step; i advances only when
        // nothing was removed, because removal shifts the next key into slot i. With sizes 3, 3
        // and 2, the last is dropped and solve returns 2.
        for (int i = 0; i < sequences.size();) {
            if (((Vector) sequences.get(sequenceKeys.elementAt(i))).size() < max) {
                sequences.remove(sequenceKeys.elementAt(i));
                sequenceKeys.removeElementAt(i);
            } else {
                i++;
            }
        }

        return max - 1;

    }

    /**
     * Tries each single move of die dice[eye] on board p for the current player and passes each
     * resulting board to record, which recurses for the next die; hash is false only at depth 0,
     * and p is left unchanged.
     */
    private static final void explore(byte[] p, int eye, boolean hash) {

        boolean added = false;

        int me = 0;

        int myd = 0;


        byte cp = GameLogic.currentPlayer;

        int opp = ((cp == 0) ? 1 : 0);

        // Player 0 moves toward lower point indices, player 1 toward higher ones.
        int dir = (cp == 0) ? -1 : 1;

        // One scratch board is reused across the loop; each candidate recopies p first, and deeper
        // calls allocate their own.
        byte[] buffer = new byte[p.length];

        // A checker on the bar must enter first, so only one entry move is tried at this depth.
        if (Backgammon.getBarCountIn(p, cp) > 0) {

            int x = (cp == 0) ? 24 : dice[eye];

            int y = (cp == 0) ? dice[eye] : 1;

            // Entry point is 24 - die for player 0 and die - 1 for player 1, so die 3 gives point
            // 21 or point 2; two or more opposing checkers there block entry and end this path.
            if (Backgammon.getCountOwnedBy(p, x - y, opp) <= 1) {

                // The bar is passed as source 24 for player 0 and 25 for player 1.
                Point proposed = Point.at((cp == 0) ? 24 : 25, x - y);

                System.arraycopy(p, 0, buffer, 0, p.length);

                Backgammon.moveChecker(buffer, proposed.posX, proposed.posY,
                        cp);

                added = record(buffer, proposed, eye, hash, added);

                return;
            } else {
                return;

            }
        } else {
            // Two masks with one bit per point: me marks points holding the player's checkers, myd
            // marks points the opponent holds with two or more.
            for (int i = 0; i <= 23; i++) {
                if (Backgammon.getCountOwnedBy(p, i, cp) > 0) {
                    me |= Backgammon.bits[i];
                }
                if (Backgammon.getCountOwnedBy(p, i, opp) > 1) {
                    myd |= Backgammon.bits[i];
                }
            }

            // l moves each source bit to its destination; for player 0 the unsigned right shift
            // drops sources below the die, which would land past point 0.
            int l = (cp == 0) ? (me >>> dice[eye]) : (me << dice[eye]);

            // Blocked destinations; the high byte is forced on so player 1 moves landing on bits
            // 24 to 31, past point 23, count as blocked.
            int ld = l & ((myd >> 0) | 0xFF000000);

            // l2 and ld2 shift both masks back to source positions, so l2 & ~ld2 keeps owned
            // sources with an open destination. For player 1 with die 4, point 21 maps to bit 25
            // in the forced byte and is excluded.
            int l2 = (cp == 0) ? (l << dice[eye]) : (l >>> dice[eye]);

            int ld2 = (cp == 0) ? (ld << dice[eye]) : (ld >>> dice[eye]);

            for (int i = 0; i <= 23; i++) {

                // A non-null candidate from PuzzleSolver.findCandidate is used as the move for
                // point i instead of the plain step below.
                Point proposed = PuzzleSolver.findCandidate(p, i, cp,
                        dice[eye]);

                if (proposed != null) {

                    System.arraycopy(p, 0, buffer, 0, p.length);

                    Backgammon.moveChecker(buffer, proposed.posX,
                            proposed.posY, cp);

                } else {
                    // Passes only when point i's bit is set in the mask, shifting down to exactly
                    // 1.
                    if (((l2 & ~(ld2)) & Backgammon.bits[i]) >>> (i) != 1) {
                        continue;
                    }

                    System.arraycopy(p, 0, buffer, 0, p.length);

                    Backgammon.moveChecker(buffer, i, i + (dir) * dice[eye], cp);

                    proposed = Point.at(i, i + (dir) * dice[eye]);
                }

                // Below depth 0, record returns true after the first move, so later siblings
                // branch off a copy of the shared prefix.
                added = record(buffer, proposed, eye, hash, added);
            }
        }
    }

    /**
     * Adds proposed, which produced buffer, at depth eye, then recurses for the next die unless
     * this was the last. At depth 0 each move starts a fresh sequence; deeper, the first move
     * extends currentSequence in place and each further sibling commits the path so far and starts
     * a new vector.
     */
    private static final boolean record(byte[] buffer,
            Point proposed, int eye, boolean hash, boolean added) {
        if (hash) {

            if (added == false) {

                // The key is overwritten at each depth, so a path ends up keyed by the board after
                // its last move.
                currentSequence.setElementAt(new Integer(Utils.crc16(buffer)), 0);

                currentSequence.addElement(proposed);

                added = true;

            } else {

                // Commits the deepest path the previous sibling reached before branching.
                commitSequence();

                Vector back = currentSequence;

                currentSequence = new Vector();

                currentSequence.addElement(new Integer(Utils.crc16(buffer)));

                // Copies elements 1..eye, the moves for dice 0..eye-1 that this branch shares with
                // the previous path.
                for (int j = 1; j < eye + 1; j++) {

                    Point evc = (Point) back.elementAt(j);

                    currentSequence.addElement(Point.at(evc.posX, evc.posY));
                }

                currentSequence.addElement(proposed);

            }
        } else {

            // Null only for the first move of a pass, after solve resets it.
            if (currentSequence != null) {

                commitSequence();

            }

            currentSequence = new Vector();

            currentSequence.addElement(new Integer(Utils.crc16(buffer)));

            currentSequence.addElement(proposed);

        }

        if (eye < dc - 1) {
            explore(buffer, eye + 1, true);
        }
        return added;
    }

    public static Thread moveThread;

    /**
     * Runs move selection on a new thread stored in moveThread, which run clears after applying
     * the board; it relies on solve having left at least one sequence.
     */
    public static void startMove() {
        moveThread = new Thread() {

            public final void run() {

                int best = BackgammonSolver.findBestIndex();

                // Two header bytes plus four bytes per move; move i, counted from 1, writes from
                // and to at offsets 4i and 4i+1, so totalMoves 2 gives 10 bytes with moves at 4,5
                // and 8,9. The sequence must not hold more than totalMoves moves.
                byte[] os = new byte[2 + (Backgammon.totalMoves << 2)];

                os[0] = 13;

                os[1] = (byte) Backgammon.totalMoves;

                Vector vle = (Vector) sequences.get(
                        sequenceKeys.elementAt(best));

                for (int i = 1; i < vle.size(); i++) {
                    Point par = (Point) vle.elementAt(i);
                    os[4 * i] = (byte) par.posX;
                    os[4 * i + 1] = (byte) par.posY;
                }

                GameLogic.getInstance().applyBoard(os);

                BackgammonSolver.moveThread = null;
            }
        };

        moveThread.start();
    }

    /**
     * Returns the sequenceKeys index whose replayed board scores highest under evaluate; ties keep
     * the earlier index, and -1 means there were no sequences.
     */
    public static int findBestIndex() {

        int bestIndexFound = -1;

        int bestValueFound = -999999;

        byte[] uz = new byte[Backgammon.points.length];

        for (int i = 0; i < sequenceKeys.size(); i++) {
            Vector vl = (Vector) sequences.get(
                    sequenceKeys.elementAt(i));

            // Fresh root copy per sequence, because moveChecker changes uz in place.
            System.arraycopy(outputbuffer, 0, uz, 0, outputbuffer.length);

            for (int j = 1; j < vl.size(); j++) {
                Point par = (Point) vl.elementAt(j);
                Backgammon.moveChecker(uz, par.posX, par.posY,
                        GameLogic.currentPlayer);
            }

            int val = evaluate(uz);

            if (val > bestValueFound) {
                bestValueFound = val;
                bestIndexFound = i;
            }
        }

        return bestIndexFound;
    }

    /**
     * Scores a board for player 1, whose counts the loop names black; player 0's are white.
     * blackBar holds player 0's bar count and whiteBar player 1's, and every formula uses them
     * with that meaning.
     */
    private static int evaluate(byte[] u) {

        int firstBlack = 23;
        int lastWhite = 0;

        int blackPointsHome = 0;

        int blackBar = Backgammon.getBarCountIn(u, (byte) 0);
        int whiteBar = Backgammon.getBarCountIn(u, (byte) 1);

        int blackBlotsInside = 0;
        int whiteBlotsInside = 0;

        int whiteShotsClose = 0;
        int whitePointsClose = 0;
        int whiteShotsFar = 0;
        int whitePointsFar = 0;

        int blackBorneOff = 0;
        // blackInside starts from the borne-off count, so borne-off checkers count as inside.
        int blackInside = blackBorneOff = Backgammon.getOffCountIn(u,
                (byte) 1);

        int whiteOnBlackHome = 0;

        int blackOverDistance = 0;

        boolean noHit = (blackBar == 0);

        int priority = 0;
        int blackPositionSum = 0;
        for (int i = 0; i <= 23; i++) {
            int blackCount;
            if ((blackCount = Backgammon.getCountOwnedBy(u, i, (byte) 1)) > 0) {

                // Difficulty 2 penalizes player 1 checkers on points 0 to 5 by 10 per point below
                // 5: two checkers on point 1 add -80.
                if ((GameLogic.difficulty == 2) && (i >= 0) && (i <= 5)) {
                    priority += -10 * (5 - i - 0) * blackCount;
                }

                // firstBlack ends as the lowest point with a player 1 checker and lastWhite as the
                // highest with a player 0 checker; with none they stay 23 and 0.
                if (i < firstBlack) {
                    firstBlack = i;
                }
            }
            int whiteCount;
            if ((whiteCount = Backgammon.getCountOwnedBy(u, i, (byte) 0)) > 0) {
                lastWhite = i;
                // A player 0 checker above point 12, like one on the bar, clears noHit.
                if (i > 12) {
                    noHit = false;
                }
            }
            // In points 18 to 23, a single player 1 checker counts as blackBlotsInside while
            // player 0 has a bar checker and as whiteBlotsInside otherwise.
            if (i >= 18 && i <= 23) {
                blackPositionSum += (23 - i + 1) * blackCount;

                whiteOnBlackHome += Backgammon.getCountOwnedBy(u, i,
                        (byte) 0);
                if (blackCount > 1) {
                    blackPointsHome++;
                    blackInside += blackCount;
                } else if (blackCount == 1) {
                    blackInside += blackCount;
                    if (blackBar > 0) {
                        blackBlotsInside++;
                    } else {
                        whiteBlotsInside++;
                    }
                }

            }
            // For each single player 1 checker, scans up to 12 points ahead for player 0 checkers:
            // within 6 is close, else far; exactly two is a point, any other count a shot. A blot
            // on 3 with two on 7 and one on 12 gives one close point and one far shot.
            if (blackCount == 1) {

                if (GameLogic.difficulty == 0) {
                    for (int k = i + 1; k <= 23 && k <= i + 12; k++) {
                        int count;
                        if ((count = Backgammon.getCountOwnedBy(u, k, (byte) 0)) > 0) {
                            if (k <= i + 6) {
                                if (count == 2) {
                                    whitePointsClose++;
                                } else {
                                    whiteShotsClose++;
                                }
                            } else {
                                if (count == 2) {
                                    whitePointsFar++;
                                } else {
                                    whiteShotsFar++;
                                }
                            }
                        }
                    }
                } else {
                    // Above difficulty 0 each find is weighted by i + 1, so in that example each
                    // adds 4.
                    for (int k = i + 1; k <= 23 && k <= i + 12; k++) {
                        int count;
                        if ((count = Backgammon.getCountOwnedBy(u, k, (byte) 0)) > 0) {
                            if (k <= i + 6) {
                                if (count == 2) {
                                    whitePointsClose += i + 1;
                                } else {
                                    whiteShotsClose += i + 1;
                                }
                            } else {
                                if (count == 2) {
                                    whitePointsFar += i + 1;
                                } else {
                                    whiteShotsFar += i + 1;
                                }
                            }
                        }
                    }
                }
            }
        }

        // With player 0 checkers in points 18 to 23, player 1 checkers on point 17 add to
        // blackOverDistance, and two or more there also count as a home point.
        if (whiteOnBlackHome > 0) {
            int blackCount;
            if ((blackCount = Backgammon.getCountOwnedBy(u, 17, (byte) 1)) > 1) {
                blackPointsHome++;
                blackOverDistance++;
            } else if (blackCount == 1) {
                blackOverDistance++;
            }
        }

        int whiteShotsCloseCoeff = -5;
        int whitePointsCloseCoeff = -3;
        int whiteShotsFarCoeff = -2;
        int whitePointsFarCoeff = -1;

        // Difficulty 0 makes being within reach of player 0 checkers far costlier.
        if (GameLogic.difficulty == 0) {
            whiteShotsCloseCoeff = -45;
            whitePointsCloseCoeff = -15;
            whiteShotsFarCoeff = -10;
            whitePointsFarCoeff = -3;
        }

        // Every player 1 checker lies above every player 0 checker and both bars are empty, so a
        // race formula may apply.
        if ((firstBlack > lastWhite) && (blackBar == 0) && (whiteBar == 0)) {
            if (GameLogic.difficulty != 2) {
                return (200 + 1 * firstBlack + 15
                        * blackBorneOff + 25 * blackInside);
            } else if (firstBlack >= 18) {
                // Counts empty points above the lowest occupied one in 18 to 23: occupied 18, 20
                // and 23 gives holes 3 from 19, 21 and 22.
                int holes = 0;
                boolean found = false;
                for (int i = 18; i <= 23; i++) {
                    if (Backgammon.getCountOwnedBy(u, i, (byte) 1) > 0) {
                        found = true;
                    } else if (found) {
                        holes++;
                    }
                }
                return (500 + 200 + 1 * firstBlack + 100
                        * blackBorneOff + -30 * holes
                        + -1 * blackPositionSum);
            }
        }

        // Difficulty 2 with noHit true drops the blot and bar-checker terms; other difficulty 2
        // boards, including races with firstBlack below 18, reach the general formula.
        if (GameLogic.difficulty == 2) {
            if (noHit) {
                return (13 * blackInside
                        + whiteShotsCloseCoeff * whiteShotsClose
                        + whitePointsCloseCoeff * whitePointsClose
                        + whiteShotsFarCoeff * whiteShotsFar
                        + whitePointsFarCoeff * whitePointsFar
                        + 15 * blackBorneOff + -150 * whiteBar
                        + 4 * firstBlack + priority);
            }
        }

        return (13 * blackInside + -80 * blackBlotsInside
                + -8 * whiteBlotsInside + 15 * blackOverDistance
                + 150 * blackBar + 60 * blackPointsHome + -150 * whiteBar
                + whiteShotsCloseCoeff * whiteShotsClose
                + whitePointsCloseCoeff * whitePointsClose
                + whiteShotsFarCoeff * whiteShotsFar
                + whitePointsFarCoeff * whitePointsFar + 15 * blackBorneOff
                + 1 * firstBlack + ((GameLogic.difficulty == 2) ? priority
                        : 0));
    }

    /**
     * Returns player 1's total minus player 0's, so a positive result favors player 1. Each total
     * counts bar checkers at 25 pips, the pip count, borne-off and home checkers, made home
     * points, and checkers facing a run of opposing made points.
     */
    public static int scoreBoard(byte[] uz) {

        int scoreHome = 0;

        int scoreAway = 0;

        int blackBarValue = Backgammon.getBarCountIn(uz,
                (byte) 1);
        int whiteBarValue = Backgammon.getBarCountIn(uz,
                (byte) 0);

        scoreHome += blackBarValue * 25;
        scoreAway += whiteBarValue * 25;

        int blackBorneOff = Backgammon.getOffCountIn(uz,
                (byte) 1);
        int whiteBorneOff = Backgammon.getOffCountIn(uz,
                (byte) 0);

        int blackInside = blackBorneOff;
        int whiteInside = whiteBorneOff;

        int blackPointsHome = 0;
        int whitePointsHome = 0;

        int whitePrimes4 = 0;
        int whitePrimes5 = 0;
        int whitePrimes6 = 0;

        int blackPrimes4 = 0;
        int blackPrimes5 = 0;
        int blackPrimes6 = 0;

        for (int i = 0; i <= 23; i++) {
            int sb = Backgammon.getCountOwnedBy(uz, i,
                    (byte) 1);
            int sw = Backgammon.getCountOwnedBy(uz, i,
                    (byte) 0);

            // Pip weight: a player 1 checker on point i counts 24 - i, a player 0 checker i + 1.
            scoreHome += (23 - i + 1) * sb;
            scoreAway += (i + 1) * sw;

            if (i >= 0 && i <= 5) {

                whiteInside += sw;

                if (sw > 1) {
                    whitePointsHome++;
                }

            } else if (i >= 18 && i <= 23) {

                blackInside += sb;

                if (sb > 1) {
                    blackPointsHome++;
                }

            }

            // For player 0 checkers above 11, counts player 1 made points among the six points
            // below; 4, 5 or 6 adds that point's checkers to the matching counter, so a checker on
            // 14 facing pairs on 8 to 13 gives ps 6.
            if (sw > 0) {
                if (i > 11) {

                    int ps = 0;

                    for (int k = i - 1; k >= 0; k--) {
                        if (k >= i - 6) {

                            int count;

                            if ((count = Backgammon.getCountOwnedBy(uz, k,
                                    (byte) 1)) > 1) {
                                ps++;
                            }
                        } else {
                            break;
                        }
                    }

                    switch (ps) {
                        case 4:
                            whitePrimes4 += sw;
                            break;
                        case 5:
                            whitePrimes5 += sw;
                            break;
                        case 6:
                            whitePrimes6 += sw;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Mirror case: player 1 checkers below 12 against player 0 made points among the six
            // points above.
            if (sb > 0) {
                if (i < 12) {

                    int ps = 0;

                    for (int k = i + 1; k <= 23; k++) {
                        if (k <= i + 6) {

                            int count;

                            if ((count = Backgammon.getCountOwnedBy(uz, k,
                                    (byte) 0)) > 1) {
                                ps++;
                            }
                        } else {
                            break;
                        }
                    }

                    switch (ps) {
                        case 4:
                            blackPrimes4 += sb;
                            break;
                        case 5:
                            blackPrimes5 += sb;
                            break;
                        case 6:
                            blackPrimes6 += sb;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        int hCoeff = 2;

        // Player 1 home points weigh 15 instead of 2 while player 0 has a bar checker; aCoeff does
        // the same for player 0.
        if (whiteBarValue > 0) {
            hCoeff = 15;
        }
        int aCoeff = 2;

        if (blackBarValue > 0) {
            aCoeff = 15;
        }

        // Bar and pip totals weigh negatively; borne-off checkers count 30 each
        scoreHome = -2 * scoreHome + 30 * blackBorneOff
                + -5 * blackPrimes4 + -10 * blackPrimes5
                + -20 * blackPrimes6 + hCoeff * blackPointsHome
                + 5 * blackInside;
        scoreAway = -2 * scoreAway + 30 * whiteBorneOff
                + -5 * whitePrimes4 + -10 * whitePrimes5
                + -20 * whitePrimes6 + aCoeff * whitePointsHome
                + 5 * whiteInside;

        return scoreHome - scoreAway;

    }

    /**
     * A new key is appended to sequenceKeys; a repeated key replaces the stored vector with no
     * second key, so two move orders reaching the same board keep only the later one.
     */
    private static final void commitSequence() {
        if (currentSequence != null) {
            if (!currentSequence.isEmpty()) {

                if (sequences.put(currentSequence.firstElement(), currentSequence) == null) {

                    sequenceKeys.addElement(currentSequence.firstElement());

                }
            }
        }
    }
}
