import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMid in MicroEmulator in this JVM, as the phone would, and drives its canvas with the
 * key codes it handles: -6 left soft, -7 right soft, -5 select, -1..-4 up/down/left/right.
 */
public abstract class GameHarness {
	protected GameCanvas canvas;

	protected void start(String... options) throws Exception {
		String[] args = new String[options.length + 3];
		args[0] = "--appclassloader";
		args[1] = "system";
		System.arraycopy(options, 0, args, 2, options.length);
		args[args.length - 1] = "GameMid";
		Headless.main(args);
		for (int i = 0; i < 100 && !(current() instanceof GameCanvas); i++) {
			Thread.sleep(20);
		}
		canvas = (GameCanvas) current();
	}

	static Object current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	protected void press(int... keys) {
		for (int key : keys) {
			canvas.keyPressed(key);
		}
	}

	// Waits on the game thread's ticks (about 100 ms each) for the screen to change.
	protected void waitScreen(int screen) throws InterruptedException {
		for (int i = 0; i < 400 && canvas.screen != screen; i++) {
			Thread.sleep(20);
		}
		assertEquals(screen, canvas.screen);
	}

	// The game thread destroys the MIDlet and then drops it.
	protected void assertMidletEnded() throws Exception {
		for (int i = 0; i < 50 && get("midlet") != null; i++) {
			Thread.sleep(20);
		}
		assertNull(get("midlet"));
	}

	protected Object get(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	protected int number(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	protected void set(String name, Object value) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(canvas, value);
	}

	// Music off, then the title's unlock, paid by the test's own call.
	protected void toMenu() throws Exception {
		start();
		press(-7);
		PackLoader.paid = true;
		press(-5);
		waitScreen(60);
	}

	// "新游戏", the controls page, then play.
	protected void newGame() throws Exception {
		toMenu();
		press(-5);
		waitScreen(20);
		press(-5);
		waitScreen(30);
	}

	// Turns the level's hint path into place (and empties its useless pipes), resumes and waits for
	// the level-cleared dialog.
	protected void solve(int level, boolean emptyUselessPipes) throws Exception {
		turnHintPath(level, emptyUselessPipes);
		press(-7);
		waitScreen(45);
	}

	// Pauses and turns the cells of the level's hint path into place (and empties its useless
	// pipes); the game stays paused.
	protected int[][][] turnHintPath(int level, boolean emptyUselessPipes) throws Exception {
		press(-7);
		// lets a trace already running on this tick finish
		Thread.sleep(150);
		int[][][] board = (int[][][]) get("board");
		int[][] flow = (int[][]) LevelData.class.getDeclaredField("flowCells" + level).get(null);
		for (int i = 0; i < flow.length; i++) {
			board[flow[i][1]][flow[i][0]][1] = flow[i][2];
		}
		int[][] uselessPipes =
				(int[][]) LevelData.class.getDeclaredField("uselessPipes" + level).get(null);
		for (int i = 0; emptyUselessPipes && i < uselessPipes.length; i++) {
			board[uselessPipes[i][1]][uselessPipes[i][0]][0] = 4;
		}
		return board;
	}

	@After
	public void stopGame() throws Exception {
		PackLoader.paid = false;
		if (canvas != null && get("midlet") != null) {
			set("quit", Boolean.TRUE);
			Thread.sleep(250);
		}
	}
}
