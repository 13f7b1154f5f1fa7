/*
 * Plays a single game at each of the three levels and checks that the level item cycles easy,
 * middle, hard and back to easy. At each level, phoneChoice runs the solver for 2-1 on the board,
 * and the three choices must differ from each other.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Vector;

import org.junit.Test;

public class DifficultyTest {
	/** The board after the phone's choice for 2-1 from the start position (its CRC), at the level the game was started with. */
	static Object phoneChoice() {
		// The solver is run for player 1; the current player is saved and restored so the game's
		// own turn is left unchanged.
		byte player = GameLogic.currentPlayer;
		GameLogic.currentPlayer = 1;
		byte[] dice = { 2, 1, 0, 0 };
		BackgammonSolver.setup(Backgammon.points, dice);
		Backgammon.totalMoves = BackgammonSolver.solve();
		// The best key's sequence list is looked up, and its first element stands for the choice.
		Object choice = ((Vector) BackgammonSolver.sequences.get(BackgammonSolver.sequenceKeys.elementAt(BackgammonSolver.findBestIndex()))).firstElement();
		GameLogic.currentPlayer = player;
		return choice;
	}

	@Test
	public void levelCyclesIsKeptAndSteersThePhone() {
		OnePhone.startToMenu();
		Phone.choose("game");
		Phone.choose("single_game");
		String[] levels = { "easy", "middle", "hard" };
		Object[] choices = new Object[3];
		for (int level = 0; level < 3; level++) {
			assertEquals(level, SettingsStore.getMode());
			Phone.choose("new");
			OnePhone.awaitState(7);
			assertEquals(level, GameLogic.difficulty);
			choices[level] = phoneChoice();
			OnePhone.press(GameScreen.rightSoftKey);
			Phone.choose("finish");
			Phone.leftSoft();
			OnePhone.awaitMenu(3);
			// Choosing the current level's item moves it on. For example, at level 2 (hard), item
			// 2 then reads levels[0], easy.
			Phone.choose(levels[level]);
			assertEquals(Strings.get(levels[(level + 1) % 3]), GameLogic.instance.mainMenu.getItemText(2));
		}
		assertEquals(0, SettingsStore.getMode());
		assertNotEquals(choices[0], choices[1]);
		assertNotEquals(choices[1], choices[2]);
		assertNotEquals(choices[0], choices[2]);
	}
}
