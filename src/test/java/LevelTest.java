import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The nine stages: each hint path clears its stage, and the game moves on to the next. */
public class LevelTest extends GameHarness {
	private static final int[] BONUS = { 500, 800, 1000 };

	@Test
	public void eachClearedStageTalliesSavesAndLeadsToTheNext() throws Exception {
		playThrough(false);
	}

	@Test
	public void emptyingEveryUselessPipeLeavesEachHintPathWorking() throws Exception {
		playThrough(true);
	}

	private void playThrough(boolean emptyUselessPipes) throws Exception {
		newGame();
		for (int level = 1; level <= 9; level++) {
			int chapter = (level - 1) / 3;
			assertEquals(chapter, number("chapter"));
			assertEquals((level - 1) % 3, number("stage"));
			solve(level, emptyUselessPipes);
			// one dialog line per press, then the tally
			int lines = ((String[][][]) get("dialogs"))[chapter][(level - 1) % 3].length;
			for (int i = 1; i < lines; i++) {
				press(-5);
			}
			assertEquals(45, canvas.screen);
			int score = number("score") + BONUS[chapter] + number("timeLeft") / 10 * 10;
			press(-5);
			waitScreen(52);
			RecordStore store = RecordStore.openRecordStore("level", true);
			assertEquals(level, store.getRecord(1)[3]);
			store.closeRecordStore();
			press(-5);
			for (int i = 0; i < 50 && canvas.screen == 52; i++) {
				Thread.sleep(20);
			}
			assertEquals(score, number("score"));
			if (level % 3 == 0) {
				// the win screen and the chapter picture: keys skip them, the first chapter's end on ticks
				waitScreen(50);
				if (level > 3) {
					press(-5);
				}
				waitScreen(55);
				if (level > 3) {
					press(-5);
				}
			}
			if (level < 9) {
				waitScreen(30);
			}
		}
		waitScreen(80);
	}
}
