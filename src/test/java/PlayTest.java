/*
 * Plays on the game screen by writing boards and GameData values straight into the running game,
 * pressing keys, and waiting on the canvas flags. Tests run in name order and share one game: a_
 * starts an untimed game, and later tests build on the board, ranking and saved state that earlier
 * ones leave. Helpers wait for the board to settle before replacing it, so that a running cascade
 * cannot overwrite the new cells.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, swaps, scoring, the timed and untimed ends, name entry, pause and continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTestCase
{
	/** No line and no move left: rows 1234... and 3412... alternate. */
	static int[][] noMoveBoard()
	{
		// Cell (row, col) is (col + 2·row) mod 4 + 1, so row 0 reads 1 2 3 4 1 2 3 4, row 1 reads
		// 3 4 1 2 3 4 1 2, and rows repeat every two.
		int[][] board = new int[8][8];
		for (int row = 0; row < 8; row++)
			for (int col = 0; col < 8; col++)
				board[row][col] = (col + 2 * row) % 4 + 1;
		return board;
	}

	/**
	 * No line and two moves: (0,3) with (1,3) lines up 2 2 2 in row 0, and (6,6) with (7,6) 3 3 3
	 * in row 7, which the lines cleared above it never reach, so an untimed game goes on.
	 */
	static int[][] movesBoard()
	{
		// Row 0 becomes 1 2 2 4 with a 2 below at (1,3); row 7 columns 4 to 6 become 3 3 1 with a
		// 3 above at (6,6).
		int[][] board = noMoveBoard();
		board[0][2] = 2;
		board[7][5] = 3;
		return board;
	}

	static void settle()
	{
		// All four flags must be clear at the same moment, and the extra 600 ms lets the last
		// frames finish before the test writes the board.
		waitFor("the board to settle", () -> !canvas.swapping && !canvas.matchesFound && !canvas.needsRefill && !canvas.needsMatchCheck);
		pause(600);
	}

	static void setBoard(int[][] board)
	{
		for (int row = 0; row < 8; row++)
			canvas.board[row] = board[row].clone();
	}

	static void checkBoard()
	{
		// Asks the game to scan the current board for lines, then gives it time to do so.
		canvas.needsMatchCheck = true;
		pause(800);
	}

	static void moveCursor(int row, int col)
	{
		// Moves the cursor by rows first, then by columns, one key press per cell.
		while (canvas.cursorRow != row)
			press(canvas.cursorRow < row ? DOWN : UP);
		while (canvas.cursorCol != col)
			press(canvas.cursorCol < col ? RIGHT : LEFT);
	}

	static void gameOverToNameEntry()
	{
		waitFor("the game to end", () -> canvas.timeUp);
		// Screen 12 is name entry, and the name must start empty.
		waitForState(12);
		assertEquals("", GameData.playerName);
	}

	@Test
	public void a_newGameBuildsTheBoardFromThePatternsAndScoresItsLines()
	{
		toMainMenu(true);
		choose(0);
		assertEquals(5, canvas.screenState);
		assertSame(GameData.modeMenuItems, canvas.menuItems);
		choose(0);
		assertEquals(4, canvas.screenState);
		assertFalse(GameData.timedMode);
		int[][] patterns = {GameData.gemPattern0, GameData.gemPattern1, GameData.gemPattern2, GameData.gemPattern3,
				GameData.gemPattern4, GameData.gemPattern5, GameData.gemPattern6, GameData.gemPattern7};
		int first = -1;
		int offset = -1;
		// Finds the start pattern and rotation from four cells, then checks all 64 cells against
		// them.
		for (int p = 0; p < 8 && first < 0; p++)
			for (int g = 0; g < 8; g++)
				if (canvas.board[0][0] == patterns[p][g] && canvas.board[0][1] == patterns[p][(g + 1) % 8]
						&& canvas.board[0][7] == patterns[p][(g + 7) % 8] && canvas.board[1][0] == patterns[(p + 1) % 8][g])
				{
					first = p;
					offset = g;
					break;
				}
		assertTrue("row 0 comes from a pattern", first >= 0);
		for (int row = 0; row < 8; row++)
			for (int col = 0; col < 8; col++)
				assertEquals(patterns[(first + row) % 8][(offset + col) % 8], canvas.board[row][col]);
		// a line of three on the new board is found by the first check, cleared and scored
		int gem = 1;
		// The chosen gem differs from every cell next to the new run, so exactly three line up,
		// worth 10 points.
		while (gem == canvas.board[0][3] || gem == canvas.board[1][0] || gem == canvas.board[1][1] || gem == canvas.board[1][2])
			gem++;
		canvas.board[0][0] = canvas.board[0][1] = canvas.board[0][2] = gem;
		waitFor("the first check", () -> GameData.score > 0);
		assertEquals(10, GameData.score);
		assertTrue(canvas.matchesFound);
		waitFor("the game tune", () -> canvas.sound.getState((byte) 0) == 2);
	}

	@Test
	public void b_aSwapThatMakesNoLineSwapsBackAndOneThatDoesScoresAndRefills()
	{
		settle();
		setBoard(movesBoard());
		GameData.score = 0;
		GameData.timeLeft = 20;
		// Swapping (4,4) with (5,4) in movesBoard makes no line, so the swap is undone and the
		// board stays as it was set.
		moveCursor(4, 4);
		press(FIRE);
		assertTrue(canvas.selecting);
		press(DOWN);
		waitFor("the swap back", () -> !canvas.swapping);
		assertArrayEquals(movesBoard(), canvas.board);
		assertEquals(0, GameData.score);

		moveCursor(0, 3);
		// '5' selects and '8' moves down, like FIRE and DOWN: (0,3) swaps with (1,3), and row 0
		// reads 1 2 2 2.
		press('5', '8');
		waitFor("the line", () -> canvas.matchesFound);
		// a selection and a move while the line flashes are ignored
		press(FIRE, UP);
		// The 4 that was swapped down stays at (1,3), and the run added 7 seconds, taking 20 to
		// 27.
		assertEquals(4, canvas.board[1][3]);
		assertEquals(10, GameData.score);
		assertEquals(27, GameData.timeLeft);
		assertEquals(3, canvas.matchCount);
		settle();
		for (int row = 0; row < 8; row++)
			for (int col = 0; col < 8; col++)
				assertTrue(canvas.board[row][col] >= 1 && canvas.board[row][col] <= 7);
	}

	@Test
	public void c_runsOfThreeFourAndFiveScoreAddTimeAndSpeedUpTheClock()
	{
		settle();
		int[][] board = movesBoard();
		// Makes a run of five in row 0, four in row 3 and three down column 7: 70 + 30 + 10
		// points, 18 + 12 + 7 seconds, and 5 + 4 + 3 = 12 gems.
		for (int col = 0; col < 5; col++)
			board[0][col] = 5;
		for (int col = 0; col < 4; col++)
			board[3][col] = 6;
		for (int row = 5; row < 8; row++)
			board[row][7] = 7;
		setBoard(board);
		GameData.score = 1400;
		GameData.timeLeft = 1;
		checkBoard();
		assertEquals(1400 + 70 + 30 + 10, GameData.score);
		assertEquals(1 + 18 + 12 + 7, GameData.timeLeft);
		assertEquals(12, canvas.matchCount);
		// At this score the clock is expected to tick every 500 ms, against 1000 ms at the start
		// of a timed game.
		assertEquals(500, canvas.clockInterval);

		settle();
		board = movesBoard();
		board[0][0] = board[0][1] = board[0][2] = 6;
		setBoard(board);
		// 38 plus 7 would pass maxTime, so the time stops at 40.
		GameData.timeLeft = 38;
		checkBoard();
		assertEquals(GameData.maxTime, GameData.timeLeft);
	}

	@Test
	public void d_untimedGameEndsWhenNoMoveIsLeftThenNameEntry()
	{
		settle();
		// A board that still has moves must not end the untimed game.
		setBoard(movesBoard());
		checkBoard();
		pause(500);
		assertFalse(canvas.timeUp);
		setBoard(noMoveBoard());
		GameData.score = 120;
		checkBoard();
		gameOverToNameEntry();

		// multi-tap: 2 2 is B, 3 is D, 0 deletes it, 9 9 is X
		press('2', '2', '3');
		assertEquals("BD", GameData.playerName);
		press('0', '9', '9');
		// The 0 erased the D before 9 9 added the X.
		assertEquals("BX", GameData.playerName);
		press(SELECT);
		assertEquals(8, canvas.screenState);
		assertEquals("BX,120", canvas.rankingLines[0]);
		assertEquals(1, canvas.rankingStore.count);
		press(SELECT);
		assertEquals(5, canvas.screenState);
		// Finishing a game leaves no saved game behind.
		assertEquals(0, canvas.dataStore.count);
	}

	@Test
	public void e_timedGameEndsWhenTheClockRunsOut()
	{
		choose(1);
		assertEquals(4, canvas.screenState);
		assertTrue(GameData.timedMode);
		assertEquals(1000, canvas.clockInterval);
		waitFor("the clock", () -> GameData.timeLeft < GameData.maxTime);
		GameData.timeLeft = 2;
		gameOverToNameEntry();
		// One press of 6 gives M; the new game scored 0, so M,0 ranks below BX,120.
		press('6', SELECT);
		assertEquals("BX,120", canvas.rankingLines[0]);
		assertEquals("M,0", canvas.rankingLines[1]);
		press(SELECT);
		assertEquals(5, canvas.screenState);
	}

	@Test
	public void f_aFullRankingTakesOnlyScoresAboveItsLowest()
	{
		// Four scores fill the ranking, and 10 is below the lowest (20), so the game goes straight
		// to the ranking without name entry.
		canvas.rankingStore.clear();
		String[] ranking = {"AAA,50", "BBB,40", "CCC,30", "DDD,20"};
		for (int i = 0; i < 4; i++)
			canvas.rankingStore.add(ranking[i]);
		choose(1);
		GameData.score = 10;
		GameData.timeLeft = 1;
		waitFor("the game to end", () -> canvas.timeUp);
		waitForState(8);
		waitFor("the ranking", () -> java.util.Arrays.equals(ranking, java.util.Arrays.copyOf(canvas.rankingLines, 4)));
		press(SELECT);

		choose(1);
		GameData.score = 25;
		GameData.timeLeft = 1;
		gameOverToNameEntry();
		// 25 beats 20, so DDD drops out and M,25 takes fourth place.
		press('6', SELECT);
		assertArrayEquals(new String[] {"AAA,50", "BBB,40", "CCC,30", "M,25"}, java.util.Arrays.copyOf(canvas.rankingLines, 4));
		press(SELECT);
		assertEquals(5, canvas.screenState);
	}

	@Test
	public void g_pauseSavesTheGameAndContinueBringsItBack()
	{
		choose(0);
		settle();
		setBoard(movesBoard());
		GameData.score = 40;
		GameData.timeLeft = 33;
		// Select pauses (11). Pause item 1 toggles sound like the options item, item 2 shows help,
		// item 0 resumes, and item 3 asks (14) before quitting.
		press(SELECT);
		assertEquals(11, canvas.screenState);
		assertEquals(9, canvas.menuItems[1]);
		choose(1);
		assertEquals(12, canvas.menuItems[1]);
		assertFalse(GameData.soundEnabled);
		pause(300);
		assertTrue(canvas.sound.getState((byte) 0) != 2);
		choose(1);
		assertTrue(GameData.soundEnabled);
		choose(2);
		assertEquals(9, canvas.screenState);
		press(SELECT);
		assertEquals(11, canvas.screenState);
		choose(0);
		assertEquals(4, canvas.screenState);
		press(SELECT);
		choose(3);
		assertEquals(14, canvas.screenState);
		press(BACK);
		assertEquals(11, canvas.screenState);
		choose(3);
		press(SELECT);
		assertEquals(5, canvas.screenState);
		StringBuffer saved = new StringBuffer();
		for (int row = 0; row < 8; row++)
			for (int col = 0; col < 8; col++)
				saved.append(movesBoard()[row][col]);
		// The saved record is the 64 cell digits row by row, then 0, then time and score as 33,40.
		assertEquals(saved + "033,40", canvas.dataStore.readAll()[0]);

		// the saved game is offered from the mode menu and from Play
		press(BACK);
		// With a saved game, Back from the mode menu and Play from the main menu both open the
		// continue menu (13).
		assertEquals(13, canvas.screenState);
		assertSame(GameData.continueMenuItems, canvas.menuItems);
		press(BACK);
		assertEquals(3, canvas.screenState);
		choose(0);
		assertEquals(13, canvas.screenState);
		// Spoils mode, score and time so the checks below prove that continuing restores them.
		GameData.timedMode = true;
		GameData.score = GameData.timeLeft = 0;
		choose(0);
		assertEquals(4, canvas.screenState);
		assertArrayEquals(movesBoard(), canvas.board);
		assertFalse(GameData.timedMode);
		assertEquals(33, GameData.timeLeft);
		assertEquals(40, GameData.score);
	}
}
