import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Time running out, the name entry and the ranking. */
public class ScoreTest extends GameHarness {
	@Test
	public void timeRunningOutWithoutAScoreReturnsToTheMenu() throws Exception {
		newGame();
		set("timeLeft", Integer.valueOf(3));
		waitScreen(40);
		press(-5);
		waitScreen(60);
		assertEquals(1, canvas.menuIndex);
	}

	@Test
	public void nameEntryRanksTheScoreRefusesABlankNameAndGoesBack() throws Exception {
		toMenu();
		int best = scoreThenRunOut(3000);
		assertTrue(current() instanceof Displayable && !(current() instanceof GameCanvas));
		// a pause and a restart bring the form back
		MIDletAccess access = MIDletBridge.getMIDletAccess((GameMid) get("midlet"));
		access.pauseApp();
		access.startApp();
		Thread.sleep(200);
		assertSame(get("nameForm"), current());
		enter("   ", "okCommand");
		assertEquals(80, canvas.screen);
		enter("ABC", "okCommand");
		waitScreen(60);
		assertSame(canvas, current());
		scoreThenRunOut(1000);
		enter("XYZ", "backCommand");
		waitScreen(60);
		int lower = scoreThenRunOut(1000);
		enter("DEF", "okCommand");
		waitScreen(60);
		press(-2, -2, -2, -5);
		ScoreBoard board = (ScoreBoard) get("scores");
		assertEquals("ABC", board.names[0]);
		assertEquals(best, board.values[0]);
		assertEquals("DEF", board.names[1]);
		assertEquals(lower, board.values[1]);
		assertEquals(0, board.values[2]);
	}

	// From the menu: a new game, the first stage cleared with this much time left, then the time
	// runs out on the second, and the name entry opens.
	private int scoreThenRunOut(int timeLeft) throws Exception {
		press(-5);
		waitScreen(20);
		press(-5);
		waitScreen(30);
		set("timeLeft", Integer.valueOf(timeLeft));
		solve(1, false);
		while (canvas.screen == 45) {
			press(-5);
		}
		waitScreen(52);
		press(-5);
		waitScreen(30);
		set("timeLeft", Integer.valueOf(3));
		waitScreen(40);
		press(-5);
		waitScreen(80);
		return number("score");
	}

	private void enter(String name, String command) throws Exception {
		((TextField) get("nameField")).setString(name);
		canvas.commandAction((Command) get(command), (Displayable) get("nameForm"));
	}
}
