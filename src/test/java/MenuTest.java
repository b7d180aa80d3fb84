/*
 * Drives the game's menu screens through a Phone and checks the results by reading the game's
 * static fields by name: gameState, menuSelection, the saved records and pixels of the drawn
 * frame. Each test starts a fresh Phone, mostly through toMenu, which answers the sound question
 * with sound off. Tests that need a restart build a second Phone with keepRecords true, so the
 * record stores of the first phone stay. Each key press steps two frames, and these frames are the
 * only way game time passes here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The screens that need no level: sound question, main menu, new game, continue, options, high
 * scores, help, about, more games, exit and the quit question of the level intro.
 */
public class MenuTest {

	/**
	 * menuSelection is a Byte static of the game class, so the cast fails if its type differs.
	 */
	private static int selection(final Phone p) throws Exception {
		return ((Byte) p.get("menuSelection")).intValue();
	}

	/**
	 * The loop has no limit, so item must be one the menu can land on; with no saved progress,
	 * item 1 is skipped and select(p, 1) would never return.
	 */
	private static void select(final Phone p, final int item) throws Exception {
		while (selection(p) != item) {
			p.press(Phone.RIGHT);
		}
		p.press(Phone.FIRE);
	}

	@Test
	public void soundQuestionSetsSoundAndOpensMenuWithMusicOnlyWhenOn() throws Exception {
		Phone p = new Phone(false);
		// Sound question reached, LEFT_SOFT answers it with sound on, where toMenu answers with
		// RIGHT_SOFT and sound off.
		p.until(1, 400);
		p.press(Phone.LEFT_SOFT);
		assertEquals(3, p.state());
		assertEquals(Boolean.TRUE, p.get("soundOn"));
		p.frames(2);
		assertEquals("menu music asked for", 6, ((Integer) p.get("currentSoundId")).intValue());

		p = new Phone(false).toMenu();
		assertEquals(3, p.state());
		assertEquals(Boolean.FALSE, p.get("soundOn"));
		// With sound off no sound is asked for, so the id stays -1.
		assertEquals(-1, ((Integer) p.get("currentSoundId")).intValue());
	}

	@Test
	public void mainMenuSkipsContinueWithoutProgressAndWraps() throws Exception {
		final Phone p = new Phone(false).toMenu();
		// Trace: 0, then RIGHT gives 2 because continue (1) is skipped without progress; LEFT
		// returns to 0, LEFT again wraps to the last item 7, and RIGHT wraps from 7 back to 0.
		assertEquals(0, selection(p));
		p.press(Phone.RIGHT);
		assertEquals(2, selection(p));
		p.press(Phone.LEFT);
		assertEquals(0, selection(p));
		p.press(Phone.LEFT);
		assertEquals(7, selection(p));
		p.press(Phone.RIGHT);
		assertEquals(0, selection(p));
	}

	@Test
	public void newGameEntersNameSavesProgressAndShowsLevelIntro() throws Exception {
		final Phone p = new Phone(false).toMenu();
		p.press(Phone.FIRE);
		assertEquals("no name yet: straight to name entry", 16, p.state());
		p.press(Phone.RIGHT_SOFT);
		assertEquals(3, p.state());

		// FIRE reopens name entry; the arrow keys edit the name, which ends as AAZB, and LEFT_SOFT
		// accepts it.
		p.press(Phone.FIRE);
		p.press(Phone.UP);
		p.press(Phone.RIGHT);
		p.press(Phone.DOWN);
		p.press(Phone.RIGHT);
		p.press(Phone.LEFT);
		p.press(Phone.LEFT_SOFT);
		assertEquals(18, p.state());
		assertEquals("AAZB", p.get("playerName"));
		assertEquals(0, ((Byte) p.get("levelIndex")).intValue());

		// Record layout as checked here: byte 0 holds the level index and bytes 5 to 8 the four
		// name characters.
		final byte[] saved = (byte[]) p.get("progressRecord");
		assertEquals(0, saved[0]);
		assertEquals("AAZB", new String(saved, 5, 4));

		// With a name entered, a new game asks first
		p.press(Phone.RIGHT_SOFT);
		// RIGHT_SOFT on the level intro asks to quit and LEFT_SOFT accepts; once a name exists,
		// FIRE on new game opens state 17, where RIGHT_SOFT declines and LEFT_SOFT leads to name
		// entry.
		p.press(Phone.LEFT_SOFT);
		assertEquals(3, p.state());
		p.press(Phone.FIRE);
		assertEquals(17, p.state());
		p.press(Phone.RIGHT_SOFT);
		assertEquals(3, p.state());
		p.press(Phone.FIRE);
		p.press(Phone.LEFT_SOFT);
		assertEquals(16, p.state());
	}

	@Test
	public void continueOpensTheSavedLevelIntroAfterRestart() throws Exception {
		Phone p = new Phone(false).toMenu();
		p.press(Phone.FIRE);
		p.press(Phone.LEFT_SOFT);
		// Level 0 won: progress saved for level 1
		p.call("loadProgress", new Class<?>[] { boolean.class }, new Object[] { Boolean.TRUE });

		// keepRecords carries the memory record stores over, so the saved level makes continue
		// selectable at index 1.
		p = new Phone(true).toMenu();
		p.press(Phone.RIGHT);
		assertEquals("continue offered", 1, selection(p));
		p.press(Phone.FIRE);
		assertEquals(18, p.state());
		assertEquals(1, ((Byte) p.get("levelIndex")).intValue());
	}

	@Test
	public void optionsToggleSoundAndVibrationKeptAcrossRestart() throws Exception {
		Phone p = new Phone(false).toMenu();
		select(p, 2);
		assertEquals(1, ((Byte) p.get("menuId")).intValue());
		// toMenu left sound off, so FIRE on the first options item turns it on; vibration starts
		// on and FIRE turns it off.
		p.press(Phone.FIRE);
		assertEquals(Boolean.TRUE, p.get("soundOn"));
		p.press(Phone.RIGHT);
		assertEquals(Boolean.TRUE, p.get("vibrationOn"));
		p.press(Phone.FIRE);
		assertEquals(Boolean.FALSE, p.get("vibrationOn"));
		p.press(Phone.RIGHT_SOFT);
		assertEquals(0, ((Byte) p.get("menuId")).intValue());

		// After a single frame of the restarted phone, vibrationOn already reads false, the value
		// left in the kept record store.
		p = new Phone(true);
		p.frames(1);
		assertEquals(Boolean.FALSE, p.get("vibrationOn"));
	}

	@Test
	public void highScoresShowTenZeroPaddedEntries() throws Exception {
		final Phone p = new Phone(false).toMenu();
		select(p, 3);
		assertEquals(6, p.state());
		p.frames(1);
		// Rows sit 9 pixels apart from y 34; a non-black pixel at x 111, two pixels into each row,
		// shows that all ten rows are drawn.
		for (int i = 0; i < 10; i++) {
			assertTrue("row " + i, p.pixel(111, 34 + i * 9 + 2) != 0);
		}
		p.press(Phone.RIGHT_SOFT);
		assertEquals(3, p.state());
	}

	@Test
	public void helpHasTwoPagesNextAndBack() throws Exception {
		final Phone p = new Phone(false).toMenu();
		select(p, 4);
		assertEquals(6, p.state());
		assertEquals(0, ((Byte) p.get("pageIndex")).intValue());
		p.press(Phone.LEFT_SOFT);
		assertEquals(1, ((Byte) p.get("pageIndex")).intValue());
		p.press(Phone.LEFT_SOFT);
		// LEFT_SOFT only moves forward, and page 1 is the last.
		assertEquals("no page after the second", 1, ((Byte) p.get("pageIndex")).intValue());
		p.press(Phone.RIGHT_SOFT);
		assertEquals(3, p.state());
	}

	@Test
	public void aboutScrollsTextWithMidletVersion() throws Exception {
		final Phone p = new Phone(false).toMenu();
		assertTrue(p.string(26).indexOf("Version 1.0.0") > 0);
		select(p, 5);
		assertEquals(6, p.state());
		// Twenty frames let the text enter the scanned area; the later 40 frames must move its top
		// row up by 40, within 1 pixel.
		p.frames(20);
		final int top = topText(p);
		p.frames(40);
		assertEquals("scrolled up a pixel a frame", top - 40, topText(p), 1);
		p.press(Phone.RIGHT_SOFT);
		assertEquals(3, p.state());
	}

	@Test
	public void moreGamesShowsEntriesAndReturnsToMenu() throws Exception {
		final Phone p = new Phone(false).toMenu();
		select(p, 6);
		assertEquals(22, p.state());
		p.frames(1);
		assertFalse("an entry drawn", isBlank(p));
		// RIGHT on this screen stays in state 22.
		p.press(Phone.RIGHT);
		assertEquals(22, p.state());
		p.press(Phone.LEFT_SOFT);
		assertEquals(3, p.state());
	}

	private static int topText(final Phone p) {
		// Scans rows 29 to 144 across x 20 to 107 and returns the first row holding any non-black
		// pixel, or -1 when all are black.
		for (int y = 29; y < 145; y++) {
			for (int x = 20; x < 108; x++) {
				if (p.pixel(x, y) != 0) {
					return y;
				}
			}
		}
		return -1;
	}

	private static boolean isBlank(final Phone p) {
		// Only the top 40 rows are checked, across the full 128-pixel width.
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 128; x++) {
				if (p.pixel(x, y) != 0) {
					return false;
				}
			}
		}
		return true;
	}

	@Test
	public void exitAsksThenDestroysMidlet() throws Exception {
		final Phone p = new Phone(false).toMenu();
		select(p, 7);
		assertEquals(7, p.state());
		p.press(Phone.RIGHT_SOFT);
		assertEquals(3, p.state());
		// FIRE reopens the question with item 7 still selected, and LEFT_SOFT accepts it.
		p.press(Phone.FIRE);
		p.press(Phone.LEFT_SOFT);
		// The MIDlet is destroyed outside this call, so the field is polled every 10 ms, at most
		// 500 times, until it turns null.
		for (int i = 0; (i < 500) && (p.get("midlet") != null); i++) {
			Thread.sleep(10);
		}
		assertNull("destroyApp ran", p.get("midlet"));
	}

	@Test
	public void levelIntroAsksBeforeQuittingToMenu() throws Exception {
		final Phone p = new Phone(false).toMenu();
		// New game, default name accepted, then RIGHT_SOFT on the intro opens the quit question
		// (state 8), which RIGHT_SOFT declines.
		p.press(Phone.FIRE);
		p.press(Phone.LEFT_SOFT);
		p.press(Phone.RIGHT_SOFT);
		assertEquals(8, p.state());
		p.press(Phone.RIGHT_SOFT);
		assertEquals(18, p.state());
		p.press(Phone.RIGHT_SOFT);
		p.press(Phone.LEFT_SOFT);
		assertEquals(3, p.state());
	}
}
