/*
 * Drives the main menu with key presses and checks canvas fields read by reflection: how the menu
 * index wraps, level select bounded by saved progress, the settings, ranking and help pages, and
 * exit. Each test begins from a fresh MIDlet at the menu via toMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The main menu and its pages. */
public class MenuTest extends GameHarness {
	@Test
	public void entriesCycleAndContinueIsOfferedOnlyForAResumableGame() throws Exception {
		toMenu();
		// Without a game to continue the entries run 1..6, so up from 1 wraps to 6 and down from 6
		// goes back to 1.
		assertEquals(1, canvas.menuIndex);
		press(-1);
		assertEquals(6, canvas.menuIndex);
		press(-2);
		assertEquals(1, canvas.menuIndex);
		press(-5);
		waitScreen(20);
		press(-5);
		waitScreen(30);
		// Left soft in play returns to the menu with entry 0, continue, now selected and part of
		// the cycle.
		press(-6);
		waitScreen(60);
		assertEquals(0, canvas.menuIndex);
		press(-1);
		assertEquals(6, canvas.menuIndex);
		press(-2);
		assertEquals(0, canvas.menuIndex);
	}

	@Test
	public void levelSelectOpensAsFarAsTheSavedProgressAndStartsTheStage() throws Exception {
		toMenu();
		press(-2, -5);
		assertEquals(1, number("subMode"));
		Thread.sleep(200);
		// With no saved progress, down keeps the chapter at 0.
		press(-2);
		assertEquals(0, number("chapter"));
		press(-5);
		Thread.sleep(200);
		press(-2);
		assertEquals(0, number("stage"));
		press(-7, -7);
		assertEquals(0, number("subMode"));
		// Clearing the first stage saves progress 1 and opens the second stage.
		press(-2, -2, -2, -2, -2, -5);
		waitScreen(20);
		press(-5);
		waitScreen(30);
		solve(1, false);
		while (canvas.screen == 45) {
			press(-5);
		}
		RecordStore store = RecordStore.openRecordStore("level", true);
		// Byte 3 of record 1 holds the progress, and it is already written before the tally screen
		// appears.
		assertEquals(1, store.getRecord(1)[3]);
		store.closeRecordStore();
		waitScreen(52);
		press(-5);
		waitScreen(30);
		press(-6);
		waitScreen(60);
		press(-2, -2, -5, -5);
		Thread.sleep(200);
		// Progress 1 opens stages 0 and 1, so down moves to 1 and a second down wraps to 0.
		press(-2);
		assertEquals(1, number("stage"));
		press(-2);
		assertEquals(0, number("stage"));
		press(-1, -5);
		waitScreen(30);
		assertEquals(0, number("chapter"));
		assertEquals(1, number("stage"));
		// A stage started from the list begins with the full 3000 (within 20) and a score of 0,
		// even though the stage before it was cleared.
		assertEquals(3000, number("timeLeft"), 20);
		assertEquals(0, number("score"));
		// Browsing the stages and backing out leaves "continue" on the stage that was left.
		press(-6);
		waitScreen(60);
		press(-2, -2, -5, -5, -7, -7, -1, -1, -5);
		waitScreen(30);
		assertEquals(0, number("chapter"));
		assertEquals(1, number("stage"));
	}

	@Test
	public void settingsTurnSoundOnWhenConfirmedAndBackUndoesAToggle() throws Exception {
		toMenu();
		press(-2, -2, -5);
		assertEquals(2, number("subMode"));
		press(-4);
		press(-5);
		assertEquals(0, number("subMode"));
		assertTrue(((Boolean) get("soundOn")).booleanValue());
		press(-5, -7);
		assertEquals(0, number("subMode"));
		assertTrue(((Boolean) get("soundOn")).booleanValue());
		press(-5, -4, -7);
		assertEquals(0, number("subMode"));
		assertTrue(((Boolean) get("soundOn")).booleanValue());
	}

	@Test
	public void rankingAndHelpPagesOpenPageAndClose() throws Exception {
		toMenu();
		press(-2, -2, -2, -5);
		assertEquals(3, number("subMode"));
		press(-5);
		assertEquals(3, number("subMode"));
		Thread.sleep(200);
		press(-7);
		assertEquals(0, number("subMode"));
		press(-2, -5);
		assertEquals(4, number("subMode"));
		press(-2);
		assertEquals(1, number("dialogIndex"));
		press(-1, -1);
		assertEquals(3, number("dialogIndex"));
		press(-2);
		assertEquals(0, number("dialogIndex"));
		press(-2, -6);
		assertEquals(0, number("subMode"));
		assertEquals(0, number("dialogIndex"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		toMenu();
		press(-1, -5);
		assertMidletEnded();
	}
}
