/*
 * Starts GameMid fresh for each case and checks the sound prompt's keys, the title's exit and the
 * unlock, reading the "sms" record store that the unlock writes. PackLoader.paid decides whether
 * each unlock step passes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The sound prompt, the title screen and the unlock behind it. */
public class StartTest extends GameHarness {
	@Test
	public void soundPromptTurnsMusicOnOrOffAndOpensTheTitle() throws Exception {
		start();
		// Select does nothing on the prompt; left soft turns music on and right soft turns it off,
		// and both open the title.
		press(-5);
		assertEquals(0, canvas.screen);
		press(-6);
		assertEquals(5, canvas.screen);
		assertTrue(((Boolean) get("soundOn")).booleanValue());
		// Ends this MIDlet so start can launch a new one.
		stopGame();
		start();
		press(-7);
		assertEquals(5, canvas.screen);
		assertFalse(((Boolean) get("soundOn")).booleanValue());
	}

	@Test
	public void rightSoftKeyOnTheTitleEndsTheMidlet() throws Exception {
		start();
		press(-7, -7);
		assertMidletEnded();
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMid);
	}

	@Test
	public void unpaidUnlockReturnsToTheTitleWithNothingSaved() throws Exception {
		start();
		press(-7, -5);
		waitScreen(5);
		assertEquals(0, number("unlocked"));
		RecordStore store = RecordStore.openRecordStore("sms", true);
		assertEquals(0, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void paidUnlockSavesFourStepsAndOpensTheMenu() throws Exception {
		toMenu();
		RecordStore store = RecordStore.openRecordStore("sms", true);
		// Byte 0 of record 1 counts the paid steps.
		assertEquals(4, store.getRecord(1)[0]);
		store.closeRecordStore();
	}

	@Test
	public void storedUnlockOpensTheMenuAtOnceAfterARestart() throws Exception {
		// Record stores on disk, under the test JVM's user.home.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		// File storage keeps the records across both starts; deleting the folder first drops any
		// records from an earlier run.
		start("--rms", "file");
		press(-7);
		PackLoader.paid = true;
		press(-5);
		waitScreen(60);
		stopGame();
		// still unpaid: only the stored count opens the menu
		start("--rms", "file");
		press(-7, -5);
		waitScreen(60);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}
}
