/*
 * Starts the game from its jar and steps it frame by frame. It checks the MIDlet and screen
 * classes, then strings and the logo after one frame, state 0 after 41 frames, the intro text
 * image after 101, and finally state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * BIA as MicroEmulator starts it from the jar.
 */
public class StartTest {

	@Test
	public void startShowsGameScreenThenLogoStartupLineIntroAndSoundQuestion() throws Exception {
		final Phone p = new Phone(false);
		assertEquals("BIA", p.midlet.getClass().getName());
		assertEquals("GameScreen", p.screen.getClass().getName());

		p.frames(1);
		assertNotNull("strings loaded", p.string(107));
		assertTrue("logo drawn", p.pixel(64, 80) != 0);
		p.frames(40);
		assertEquals(0, p.state());
		p.frames(60);
		assertNotNull("intro scrolling", p.get("textImage"));
		p.until(1, 300);
	}
}
