/*
 * Plays the first stage, or a later one reached through maxProgress and the level list, by key
 * presses and reads the canvas by reflection: the clock, cursor wrapping, pipe facings in
 * board[y][x][1], pausing and interruptions, the items and a ring in the flow. Each test starts
 * from a fresh MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Play: the cursor, turning pipes, pausing, the menu and back, the items. */
public class PlayTest extends GameHarness {
	@Test
	public void newGameShowsTheControlsThenPlaysTheFirstStage() throws Exception {
		toMenu();
		press(-5);
		waitScreen(20);
		assertEquals(0, number("chapter"));
		assertEquals(0, number("stage"));
		Thread.sleep(300);
		// The clock stays at 3000 on the controls page; left soft leaves that page, as select does
		// in newGame.
		assertEquals(3000, number("timeLeft"));
		press(-6);
		waitScreen(30);
		Thread.sleep(300);
		assertTrue(number("timeLeft") < 3000);
	}

	@Test
	public void cursorWrapsByTheRowAndColumnRules() throws Exception {
		newGame();
		// From (0, 0) these presses show rows and columns of different lengths: row 0 wraps at x
		// 5, row 11 at x 9, column 9 spans y 7..11 and column 8 spans y 5..11.
		press(-3);
		assertCursor(5, 0);
		press(-4);
		assertCursor(0, 0);
		press(-1);
		assertCursor(0, 11);
		press(-3);
		assertCursor(9, 11);
		press(-2);
		assertCursor(9, 7);
		press(-1);
		assertCursor(9, 11);
		press(-3, -1, -1, -1, -1, -1, -1);
		assertCursor(8, 5);
		press(-4);
		assertCursor(0, 5);
		press(-3, -1);
		assertCursor(8, 11);
	}

	private void assertCursor(int x, int y) throws Exception {
		assertEquals(x, number("cursorX"));
		assertEquals(y, number("cursorY"));
	}

	@Test
	public void selectTurnsThePipeUnderTheCursor() throws Exception {
		newGame();
		int[][][] board = (int[][][]) get("board");
		// (0, 0) is an elbow facing 3, (3, 0) a straight facing 0.
		press(-5);
		// Each select adds one to the facing: the elbow goes 3, 0, 1, 2, 3 (four steps round),
		// while the straight goes 0, 1, 0 (two steps).
		assertEquals(0, board[0][0][1]);
		press(-5, -5, -5);
		assertEquals(3, board[0][0][1]);
		press(-4, -4, -4, -5);
		assertEquals(1, board[0][3][1]);
		press(-5);
		assertEquals(0, board[0][3][1]);
	}

	@Test
	public void pauseStopsTheClockAndTheMenuKeepsTheGameToContinue() throws Exception {
		newGame();
		press(-7);
		assertEquals(70, canvas.screen);
		int paused = number("timeLeft");
		Thread.sleep(300);
		assertEquals(paused, number("timeLeft"));
		press(-7);
		assertEquals(30, canvas.screen);
		press(-5);
		Thread.sleep(150);
		int time = number("timeLeft");
		press(-6);
		waitScreen(60);
		assertEquals(0, canvas.menuIndex);
		press(-5);
		waitScreen(30);
		int[][][] board = (int[][][]) get("board");
		assertEquals(0, board[0][0][1]);
		// Within 5 of the value read before leaving, so the clock did not run down while the menu
		// was shown.
		assertEquals(time, number("timeLeft"), 5);
	}

	@Test
	public void anInterruptionPausesAndARestartKeepsTheSameGame() throws Exception {
		newGame();
		Display display = Display.getDisplay((GameMid) get("midlet"));
		// Showing another screen hides the canvas, and the loop waits up to about a second for
		// play to move to the pause screen.
		display.setCurrent(new Form("call"));
		for (int i = 0; i < 50 && canvas.screen == 30; i++) {
			Thread.sleep(20);
		}
		assertEquals(70, canvas.screen);
		// the call ends, play resumes; then the host pauses (MicroEmulator: its window is
		// minimized) and starts the MIDlet again: the same canvas and thread come back
		display.setCurrent(canvas);
		for (int i = 0; i < 50 && current() != canvas; i++) {
			Thread.sleep(20);
		}
		press(-7);
		Object thread = get("gameThread");
		MIDletAccess access = MIDletBridge.getMIDletAccess((GameMid) get("midlet"));
		// pauseApp keeps the pause screen; startApp shows the canvas again on the same thread, and
		// the game stays paused until right soft is pressed.
		access.pauseApp();
		assertEquals(70, canvas.screen);
		access.startApp();
		Thread.sleep(200);
		assertSame(canvas, current());
		assertSame(thread, get("gameThread"));
		assertEquals(70, canvas.screen);
		press(-7);
		assertEquals(30, canvas.screen);
	}

	@Test
	public void itemsAddTimeClearUselessPipesAndShowThePath() throws Exception {
		// Progress 8 opens the last stage, which holds two of each item.
		toMenu();
		set("maxProgress", Integer.valueOf(8));
		press(-2, -5);
		Thread.sleep(200);
		// Up wraps from chapter 0 to 2 and from stage 0 to 2, since progress 8 opens the last
		// stage.
		press(-1, -5);
		Thread.sleep(200);
		press(-1, -5);
		waitScreen(30);
		assertEquals(2, number("chapter"));
		assertEquals(2, number("stage"));
		// Key 49, the 1 key, opens item mode; select on the first item adds 300 to the clock.
		press(49);
		int time = number("timeLeft");
		press(-5);
		assertEquals(time + 300, number("timeLeft"), 5);
		int[][][] board = (int[][][]) get("board");
		press(-4, -5);
		// Right, then select, uses the clear item: two cells among uselessPipes9 entries 0..6
		// become type 4.
		assertEquals(2, emptied(board, 0, 7));
		// after the menu and "continue", the second clear item still takes slots 7..13
		press(-6);
		waitScreen(60);
		press(-5);
		waitScreen(30);
		press(49, -4, -5);
		assertEquals(2, emptied(board, 7, 14));
		press(-5);
		assertEquals(4, emptied(board, 0, 14));
		press(-4, -5);
		assertTrue(((Boolean) get("showingFlow")).booleanValue());
		for (int i = 0; i < 100 && ((Boolean) get("showingFlow")).booleanValue(); i++) {
			Thread.sleep(50);
		}
		assertFalse(((Boolean) get("showingFlow")).booleanValue());
		press(49);
		assertFalse(((Boolean) get("itemMode")).booleanValue());
	}

	@Test
	public void aRingThatTheFlowEntersThroughATeeDoesNotStopTheGame() throws Exception {
		// The second stage's hint path, then a 2x2 ring turned into place around its tee at (3, 3).
		toMenu();
		set("maxProgress", Integer.valueOf(1));
		press(-2, -5, -5);
		Thread.sleep(200);
		press(-2, -5);
		waitScreen(30);
		int[][][] board = turnHintPath(2, false);
		board[3][2][1] = 3;
		board[3][3][1] = 2;
		board[4][2][1] = 2;
		board[4][3][1] = 1;
		press(-7);
		Thread.sleep(200);
		int time = number("timeLeft");
		Thread.sleep(300);
		// The clock still runs and play goes on, so the ring neither ends the stage nor stops the
		// ticks.
		assertTrue(number("timeLeft") < time);
		assertEquals(30, canvas.screen);
	}

	private static int emptied(int[][][] board, int from, int to) {
		// Counts the entries from `from` to `to` - 1 of uselessPipes9 (x at [0], y at [1]) whose
		// board cell holds type 4, the value the harness writes to empty a pipe.
		int count = 0;
		for (int i = from; i < to; i++) {
			if (board[LevelData.uselessPipes9[i][1]][LevelData.uselessPipes9[i][0]][0] == 4) {
				count++;
			}
		}
		return count;
	}
}
