/*
 * Counts how many of the current dice a player can still use from a board position, to decide
 * whether a proposed move keeps every remaining die playable. checkMove applies the move on a
 * board copy and runs a new solver over the remaining moves. search and step recurse die by die
 * through table, copying the board before each trial move, and findCandidate supplies bear-off
 * moves. count, maxDepth and done are shared across the whole recursion.
 */
package unnamed;

public final class PuzzleSolver implements ServiceIds {
	
	/**
	 * Deepest number of dice used along any branch so far.
	 */
	public int maxDepth;
	
	private boolean done;

	/**
	 * count is the dice used on the current branch; reaching limit stops the search.
	 */
	private int count, limit;
	
	/**
	 * Private copy of the dice, so swapping values here leaves Backgammon.dice untouched.
	 */
	private byte[] table;

	public PuzzleSolver(int limit) {
		this.limit = limit;
		this.count = 0;
		this.maxDepth = 0;
		this.done = false;
		
		table = new byte[Backgammon.dice.length];
		System.arraycopy(Backgammon.dice, 0, table, 0, table.length);
	}

	public static final boolean checkMove(int die, int posX, int posY) {
		byte player = GameLogic.currentPlayer;
		
		byte[] points = new byte[Backgammon.points.length];
		System.arraycopy(Backgammon.points, 0, points, 0, points.length);
		// One checker is added at posX before it is moved, so the move starts from posX holding
		// one more checker than the shared board shows.
		Backgammon.writePoint(points, posX, Backgammon.getCountIn(points, posX) + 1, player);
		Backgammon.moveChecker(points, posX, posY, player);
		
		// all 15 checkers borne off
		if (Backgammon.getCountOwnedBy(points, 26 + player, player) == 15) {
			return true;
		}
		
		// E.g. 4 total moves at index 1 gives a limit of 2 dice still to play.
		PuzzleSolver solver = new PuzzleSolver(Backgammon.totalMoves - Backgammon.moveIndex - 1);
		if (solver.table[0] != die) {
			// swap the first two dice, slot 2 serves as the temporary
			solver.table[2] = solver.table[0];
			solver.table[0] = solver.table[1];
			solver.table[1] = solver.table[2];
		}
		solver.search(points, Backgammon.moveIndex + 1, false);
		
		// The move passes only if the search used every remaining die.
		if (solver.maxDepth == Backgammon.totalMoves - Backgammon.moveIndex - 1) {
			return true;
		}
		return false;
	}

	public final void search(byte[] points, int moveIndex, boolean multiple) { 
		boolean moved = false;
		
		// With nothing left to play the search ends at once with depth zero.
		if (limit == 0) {
			done = true;
			maxDepth = 0;
			return;
		}
		
		int len = points.length;
		
		byte player = GameLogic.currentPlayer;
		int enemy = (player == 0) ? 1 : 0;
		

		int nextDir = (player == 0) ? -1 : 1;
		
		byte[] copy = new byte[len];

		int nextBits, enemyBits;

		if (Backgammon.getBarCountIn(points, player) > 0) {
			// a checker on the bar has to enter first
			int target = (player == 0) ? 24 - table[moveIndex]
					: table[moveIndex] - 1;
			// Entry needs a point with at most one enemy checker; e.g. player 0 with a die of 3
			// enters from slot 24 to point 21.
			if (Backgammon.getCountOwnedBy(points, target, enemy) <= 1) {
				Point point = Point.at((player == 0) ? 24 : 25, target);
				System.arraycopy(points, 0, copy, 0, points.length);
				Backgammon.moveChecker(copy, point.posX, point.posY, player);
				step(copy, moveIndex, multiple, moved);
			}
		} else {
			nextBits = 0x0;
			enemyBits = 0x0;
			
			// points for player
			for (int a1 = 0; a1 <= 23; a1++) {
				if (Backgammon.getCountOwnedBy(points, a1, player) > 0) {
					nextBits |= Backgammon.bits[a1];
				}
				if (Backgammon.getCountOwnedBy(points, a1, enemy) > 1) {
					// blocked points
					enemyBits |= Backgammon.bits[a1];
				}

			}
			
			// The own-point mask is shifted to destinations, masked with blocked points and
			// shifted back onto sources; for player 0 sources below the die fall off, for player 1
			// 0xff000000 marks destinations 24 and above as blocked.
			if (player == 0) {
				nextBits = (int) (nextBits >>> table[moveIndex]);
				enemyBits = (enemyBits | 0xff000000) & nextBits;
				nextBits = (int) (nextBits << table[moveIndex]);
				enemyBits = (int) (enemyBits << table[moveIndex]);
			} else {
				nextBits = (int) (nextBits << table[moveIndex]);
				enemyBits = (enemyBits | 0xff000000) & nextBits;
				nextBits = (int) (nextBits >>> table[moveIndex]);
				enemyBits = (int) (enemyBits >>> table[moveIndex]);
			}
			
			// A source survives only if its destination holds fewer than two enemy checkers.
			nextBits &= ~enemyBits;
			
			for (int a1 = 0; a1 <= 23; a1++) {
				// A legal bear-off from this point replaces the ordinary move.
				Point point = findCandidate(points, a1, player, table[moveIndex]);
				
				if (point != null) {
					System.arraycopy(points, 0, copy, 0, points.length);
					Backgammon.moveChecker(copy, point.posX, point.posY, player);
					// moved is fed back so the first success at this level deepens count and later
					// siblings reset it.
					moved = step(copy, moveIndex, multiple, moved);
				} else {
					if (((nextBits & Backgammon.bits[a1]) >>> a1) == 0x1) {
						System.arraycopy(points, 0, copy, 0, points.length);
						point = Point.at(a1, a1 + (nextDir * table[moveIndex]));
						Backgammon.moveChecker(copy, point.posX, point.posY, player);
						moved = step(copy, moveIndex, multiple, moved);
					}
				}
				
				if (done) {
					break;
				}
			}
		}
	}
	
	/**
	 * If the dice in order fall short of the limit, the search is repeated with the first two dice
	 * swapped.
	 */
	public final void searchWithSwap(byte[] points) {
		search(points, 0, false);
		if (done) {
			return;
		}
		table[2] = table[0];
		table[0] = table[1];
		table[1] = table[2];
		
		search(points, 0, false);
	}
	
	/**
	 * Returns 1 if searching from the second die misses the limit; otherwise the first two dice
	 * are swapped, done is cleared, the search is rerun and 0 is returned.
	 */
	public final int nextBit() {
		search(Backgammon.points, 1, false);
		if (!done) {
			return 1;
		} else {
			table[2] = table[0];
			table[0] = table[1];
			table[1] = table[2];
			done = false; 
			search(Backgammon.points, 1, false);
			if (!done) {
				return 0;
			}
			return 0;
		}
		
	}
	
	/**
	 * The top level sets count to 1; a later sibling resets it to its own depth, e.g. 3 at
	 * moveIndex 2.
	 */
	private final boolean step(byte[] points, int moveIndex, boolean multiple, boolean moved) {
		if (multiple) {
			if (!moved) {
				count++;
				moved = true;
			} else {
				count = moveIndex + 1;
			}
		} else {
			count = 1;
		}
		if (maxDepth < count) {
			maxDepth = count;
		}
		if (count == limit) {
			done = true;
		} else if (moveIndex < Backgammon.diceMoves - 1) {
			search(points, moveIndex + 1, true);
		}
		return moved;
	}

	/**
	 * Returns a bear-off to slot 26 or 27, or null if the point is empty, not all checkers are
	 * home, or the die does not fit.
	 */
	public static final Point findCandidate(byte[] points, int position, byte player, byte move) {
		if (Backgammon.getCountOwnedBy(points, position, player) == 0) {
			return null;
		}
		
		int from, to, offset;
		
		if (!Backgammon.allHome(player, points)) {
			return null;
		}
		from = 5;
		to = 0;
		offset = 26;
		switch (player) {
		case 0:
			if (position > 5) {
				return null;
			}
			// A die of 4 gives to = 3, so checkers on 4 or 5 cannot bear off with it.
			to = (byte) (move - 1);
			if (to < position) {
				return null;
			}
			break;
		case 1:
			from = 18;
			to = 23;
			if (position < 18) {
				return null;
			}
			// A die of 2 gives to = 22.
			to = (byte) (to - (move - 1));
			if (to > position) {
				return null;
			}
			offset = 27;
			break;
		}
		if (position == to) {
			if (Backgammon.getCountOwnedBy(points, position, player) > 0) {
				return Point.at(position, offset);
			}
			return null;
		}
		// A die larger than needed bears off only if no own checker sits farther back in the home
		// board.
		switch (player) {
		case 0:
			for (int c = from; c > position; c--) {
				if (Backgammon.getCountOwnedBy(points, c, player) > 0) {
					return null;
				}
			}
			break;
		case 1:
			for (int c = from; c < position; c++) {
				if (Backgammon.getCountOwnedBy(points, c, player) > 0) {
					return null;
				}
			}
			break;
		}
		return Point.at(position, offset);
	}
}
