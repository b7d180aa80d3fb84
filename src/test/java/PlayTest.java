/*
 * Plays levels through a Phone: objects are moved by writing their coordinates, frames are
 * stepped, and then health, energy, counters, game state and drawn colours are checked. level0
 * starts a new game and dismisses its opening notice; level(n) saves progress for level n and
 * restarts with kept records, so Continue opens that level. Object positions hold 8 fraction bits,
 * so moveTo shifts pixels left by 8 and px shifts right by 8. find looks up live objects in the
 * game's objects array by category and type.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play: level intro and loading, play, level won and lost, pause menu, the ending and
 * its high score.
 */
public class PlayTest {

	/**
	 * Returns the first non-null match in array order; a negative typeIndex matches any type, and
	 * null means no match.
	 */
	static Object find(final Phone p, final int category, final int typeIndex) throws Exception {
		final Object[] objects = (Object[]) p.get("objects");
		for (int i = 0; i < objects.length; i++) {
			if ((objects[i] != null) && (Phone.intOf(objects[i], "category") == category)
					&& ((typeIndex < 0) || (Phone.intOf(objects[i], "typeIndex") == typeIndex))) {
				return objects[i];
			}
		}
		return null;
	}

	static void moveTo(final Object o, final int x, final int y) throws Exception {
		// Pixels to fixed point: 40 becomes 40 << 8 = 10240.
		Phone.setOf(o, "x", Integer.valueOf(x << 8));
		Phone.setOf(o, "y", Integer.valueOf(y << 8));
	}

	static int px(final Object o, final String name) throws Exception {
		// The arithmetic shift floors: 10367 >> 8 = 40.
		return Phone.intOf(o, name) >> 8;
	}

	/*
	 * Level 0 playing with its opening notice dismissed
	 */
	static Phone level0() throws Exception {
		final Phone p = new Phone(false).toPlay();
		assertEquals("opening notice box", 2, ((Integer) p.get("messageType")).intValue());
		assertEquals("world stopped", Boolean.FALSE, p.get("running"));
		// '5' dismisses the notice, and two frames later the world runs.
		p.press('5');
		p.frames(2);
		assertEquals(Boolean.TRUE, p.get("running"));
		return p;
	}

	/*
	 * Level n (1-5) playing, reached through saved progress and Continue after a restart
	 */
	static Phone level(final int n) throws Exception {
		Phone p = new Phone(false).toMenu();
		// Writes levelIndex n - 1 and calls loadProgress(true), which, as for a won level, saves
		// progress for the next level, n; with n 5, index 4 is written and 5 is saved.
		p.set("levelIndex", Byte.valueOf((byte) (n - 1)));
		p.call("loadProgress", new Class<?>[] { boolean.class }, new Object[] { Boolean.TRUE });
		// The second phone keeps the record store, so RIGHT lands on Continue and FIRE opens level
		// n's intro.
		p = new Phone(true).toMenu();
		p.press(Phone.RIGHT);
		p.press(Phone.FIRE);
		assertEquals(n, ((Byte) p.get("levelIndex")).intValue());
		return p.play();
	}

	@Test
	public void levelIntroLoadsWithPercentageThenPlayOpensWithHud() throws Exception {
		final Phone p = new Phone(false).toMenu();
		p.press(Phone.FIRE);
		p.press(Phone.LEFT_SOFT);
		assertEquals(18, p.state());
		p.press(Phone.LEFT_SOFT);
		assertEquals(12, p.state());
		// Ten loading frames must take loadStep past 20 before play (state 4) begins within 40
		// more frames.
		p.frames(10);
		assertTrue(((Integer) p.get("loadStep")).intValue() > 20);
		p.until(4, 40);
		assertTrue("opening transition", ((Short) p.get("transitionOffset")).intValue() > 0);
		p.frames(30);
		assertEquals(0, ((Short) p.get("transitionOffset")).intValue());
		// The health bar pixel must match this exact colour.
		assertEquals("full health bar", 0x57D400, p.pixel(10, 144));
		assertNotNull(p.objectStatic("player"));
	}

	@Test
	public void playerWalksStopsAtWallsAndCameraFollows() throws Exception {
		final Phone p = level0();
		final Object player = p.objectStatic("player");
		final int x = px(player, "x");
		// Ten frames held move the player exactly 10 pixels, one per frame; 40 frames left end at
		// x 12, where the wall stops it.
		p.hold(Phone.RIGHT, 10);
		assertEquals(x + 10, px(player, "x"));
		p.hold(Phone.LEFT, 40);
		assertEquals("stopped at the wall", 12, px(player, "x"));
		moveTo(player, 150, 110);
		p.frames(2);
		// Camera positions use the same 8 fraction bits; at (150, 110) they clamp to 64 and 144 -
		// 127 = 17.
		assertEquals("camera clamped right", 64, ((Integer) p.objectStatic("cameraX")).intValue() >> 8);
		assertEquals("camera clamped to the bottom", 144 - 127, ((Integer) p.objectStatic("cameraY")).intValue() >> 8);
	}

	@Test
	public void enemyHurtsAndIsBeatenByShots() throws Exception {
		final Phone p = level0();
		// Patrol: category 12, type 1; after 200 frames its health field reads 2, the number of
		// waypoints the assertion message counts.
		final Object patrol = find(p, 12, 1);
		p.frames(200);
		assertEquals("two waypoints passed", 2, Phone.intOf(patrol, "health"));
		moveTo(patrol, 40, 20);
		p.frames(1);
		assertEquals("the patrol's own words", 6, ((Integer) p.get("messageValue")).intValue());
		final Object player = p.objectStatic("player");
		moveTo(player, 84, 100);
		p.frames(3);
		final Object enemy = find(p, 1, 1);
		assertNotNull("enemy spawned in view", enemy);
		moveTo(enemy, 92, 100);
		p.set("messageTimer", Integer.valueOf(0));
		p.frames(2);
		// Contact with the enemy leaves the player 38 energy and starts the red flash.
		assertEquals(38, Phone.intOf(player, "energy"));
		assertTrue("red flash", ((Integer) p.get("damageTimer")).intValue() > 0);
		moveTo(enemy, 110, 100);
		// The enemy is set to 8 energy; one frame of RIGHT turns the player to face it, and two
		// shots 8 frames apart beat it, giving 1 kill and 100 score.
		Phone.setOf(enemy, "energy", Integer.valueOf(8));
		p.hold(Phone.RIGHT, 1);
		p.press(Phone.FIRE);
		p.frames(8);
		p.press(Phone.FIRE);
		p.frames(8);
		assertEquals(1, ((Integer) p.objectStatic("kills")).intValue());
		assertEquals(100, ((Integer) p.objectStatic("score")).intValue());
		assertEquals(18, Phone.intOf(player, "frameNumber"));
		assertNull("enemy gone", find(p, 1, 1) == enemy ? enemy : null);
	}

	@Test
	public void itemsPickedUpCountedAndSelectedWithHash() throws Exception {
		final Phone p = level0();
		final Object player = p.objectStatic("player");
		moveTo(player, 40, 60);
		p.frames(2);
		// Stepping onto the item picks it up; after one press of '#' the slot is 1, and two more
		// presses bring it back to 0.
		assertEquals(1, ((Integer) p.objectStatic("pickupCount")).intValue());
		assertEquals(30, Phone.intOf(player, "frameNumber"));
		assertEquals("blinking notice", 1, ((Integer) p.get("messageType")).intValue());
		assertEquals(0, ((Integer) p.get("messageValue")).intValue());
		p.press('#');
		assertEquals(1, ((Integer) p.objectStatic("slot")).intValue());
		p.press('#');
		p.press('#');
		assertEquals(0, ((Integer) p.objectStatic("slot")).intValue());
	}

	@Test
	public void grenadeAndBarrelBlastAndShake() throws Exception {
		final Phone p = level0();
		final Object player = p.objectStatic("player");
		moveTo(player, 64, 56);
		p.frames(3);
		final Object barrel = find(p, 10, 11);
		assertNotNull(barrel);
		// '#' changes the slot before FIRE throws, which leaves 2 grenades.
		p.press('#');
		p.hold(Phone.RIGHT, 1);
		p.press(Phone.FIRE);
		assertEquals(2, ((Integer) p.objectStatic("grenades")).intValue());
		int shaken = 0;
		// Counts the frames in 30 where shakeTimer is above zero, since the shake may be over
		// before the loop ends.
		for (int i = 0; i < 30; i++) {
			p.frames(1);
			shaken += (((Integer) p.objectStatic("shakeTimer")).intValue() > 0) ? 1 : 0;
		}
		assertTrue("view shook", shaken > 0);
		assertEquals("barrel went up too", 1, Phone.intOf(barrel, "state"));
	}

	@Test
	public void dialogueStopsWorldLetterboxesAndGoesOnAfterFive() throws Exception {
		final Phone p = level0();
		final Object player = p.objectStatic("player");
		// Standing at (80, 44) starts the dialogue, which stops the world; 12 frames later the
		// letterbox makes pixel (64, 5) black.
		moveTo(player, 80, 44);
		p.frames(2);
		final Object talker = p.get("dialogueObject");
		assertNotNull(talker);
		assertEquals(Boolean.FALSE, p.get("running"));
		assertEquals(11, ((Integer) p.get("messageValue")).intValue());
		p.frames(12);
		assertEquals("letterbox", 0, p.pixel(64, 5));
		// Each '5' goes on to the next line; after the second line, the dialogue object is cleared
		// and the world runs again.
		p.press('5');
		p.frames(1);
		assertEquals("second line", 12, ((Integer) p.get("messageValue")).intValue());
		p.frames(12);
		p.press('5');
		p.frames(1);
		assertNull(p.get("dialogueObject"));
		assertEquals(Boolean.TRUE, p.get("running"));
	}

	@Test
	public void jeepBoardedDrivesOverWaterShootsAndItsLossLosesTheLevel() throws Exception {
		final Phone p = level(2);
		final Object player = p.objectStatic("player");
		final Object jeep = p.objectStatic("targetRef");
		// Parked jeep colour inside this rectangle; boarding at (44, 60) removes the parked
		// picture (category 4, type 12).
		assertTrue("parked jeep drawn", p.has(0x20A020, 42, 66, 20, 14));
		moveTo(player, 44, 60);
		p.frames(2);
		assertEquals(Boolean.TRUE, p.objectStatic("inJeep"));
		assertNull("parked picture left play", find(p, 4, 12));
		assertTrue(jeep == p.objectStatic("secondaryObject"));
		assertEquals(90, Phone.intOf(jeep, "energy"));
		assertEquals(8, ((Integer) p.objectStatic("shells")).intValue());
		p.press(Phone.FIRE);
		assertEquals(7, ((Integer) p.objectStatic("shells")).intValue());
		// Fifty frames to the right take the jeep to x 102, on the water; the drawn colour moves
		// with it and the player's x follows the jeep's.
		p.hold(Phone.RIGHT, 50);
		assertEquals("on the water", 102, px(jeep, "x"));
		assertTrue("driven jeep drawn", p.has(0x20A020, 54, 66, 20, 14));
		assertFalse("nothing left at the parking place", p.has(0x20A020, 4, 66, 20, 14));
		assertEquals(px(jeep, "x"), px(player, "x"));
		// With 2 energy left, the jeep dies on enemy contact and the level is lost, while the
		// player still has energy.
		Phone.setOf(jeep, "energy", Integer.valueOf(2));
		final Object enemy = find(p, 1, 1);
		moveTo(enemy, px(jeep, "x") + 4, px(jeep, "y"));
		p.frames(3);
		assertEquals(Boolean.TRUE, p.get("levelLost"));
		assertTrue(Phone.intOf(player, "energy") > 0);
		p.until(20, 200);
		assertEquals(49, ((Integer) p.get("titleId")).intValue());
	}

	@Test
	public void levelWonShowsTitleResultAndNextIntroWithProgressSaved() throws Exception {
		final Phone p = level0();
		final Object player = p.objectStatic("player");
		// The item at (40, 60) is picked up before reaching (176, 108), where the level is won
		// (state 13) and byte 0 of the progress record is already 1.
		moveTo(player, 40, 60);
		p.frames(2);
		moveTo(player, 176, 108);
		p.frames(2);
		assertEquals(13, p.state());
		assertEquals("no bonus yet", 0, ((Integer) p.get("bonus")).intValue());
		assertEquals(1, ((byte[]) p.get("progressRecord"))[0]);
		p.until(20, 40);
		assertEquals(50, ((Integer) p.get("titleId")).intValue());
		// LEFT_SOFT leads from title 50 to the result screen (14), which shows the pickup count,
		// then to the intro of level 1.
		p.press(Phone.LEFT_SOFT);
		assertEquals(14, p.state());
		assertEquals(1, ((Integer) p.objectStatic("pickupCount")).intValue());
		p.press(Phone.LEFT_SOFT);
		assertEquals(18, p.state());
		assertEquals(1, ((Byte) p.get("levelIndex")).intValue());
	}

	@Test
	public void levelLostShowsFallenScreenRetryAndQuitQuestion() throws Exception {
		final Phone p = level0();
		final Object player = p.objectStatic("player");
		// With 2 energy, one enemy contact brings the player to 0 and the level is lost.
		Phone.setOf(player, "energy", Integer.valueOf(2));
		moveTo(player, 84, 100);
		p.frames(3);
		moveTo(find(p, 1, 1), 90, 100);
		p.set("messageTimer", Integer.valueOf(0));
		p.frames(2);
		assertEquals(0, Phone.intOf(player, "energy"));
		assertEquals(Boolean.TRUE, p.get("levelLost"));
		p.until(20, 200);
		assertEquals(49, ((Integer) p.get("titleId")).intValue());
		p.press(Phone.LEFT_SOFT);
		assertEquals(10, p.state());
		// RIGHT_SOFT on the result screen (10) retries level 0, which starts again with 40 energy.
		p.press(Phone.RIGHT_SOFT);
		assertEquals("retry: the level's intro", 18, p.state());
		assertEquals(0, ((Byte) p.get("levelIndex")).intValue());
		p.play();
		assertEquals(40, Phone.intOf(p.objectStatic("player"), "energy"));

		// A second loss is forced by writing energy and levelLost directly; two LEFT_SOFT presses
		// reach the quit question (8), where RIGHT_SOFT returns to 10.
		Phone.setOf(p.objectStatic("player"), "energy", Integer.valueOf(0));
		p.set("levelLost", Boolean.TRUE);
		p.until(20, 200);
		p.press(Phone.LEFT_SOFT);
		p.press(Phone.LEFT_SOFT);
		assertEquals(8, p.state());
		p.press(Phone.RIGHT_SOFT);
		assertEquals(10, p.state());
		p.press(Phone.LEFT_SOFT);
		p.press(Phone.LEFT_SOFT);
		assertEquals(3, p.state());
	}

	@Test
	public void pauseMenuFromSoftKeyAndFromHiding() throws Exception {
		final Phone p = level0();
		// RIGHT_SOFT pauses (state 11) and FIRE on the first item resumes play; hideNotify
		// followed by showNotify also opens the pause menu.
		p.press(Phone.RIGHT_SOFT);
		assertEquals(11, p.state());
		p.press(Phone.FIRE);
		assertEquals("continue", 4, p.state());

		p.event("hideNotify");
		p.event("showNotify");
		assertEquals(11, p.state());
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		assertEquals("options", 1, ((Byte) p.get("menuId")).intValue());
		// Leaving options or help returns to the pause menu, and each DOWN steps to the next item:
		// help, then the restart question (21).
		p.press(Phone.RIGHT_SOFT);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		assertEquals("help", 6, p.state());
		p.press(Phone.RIGHT_SOFT);
		assertEquals(11, p.state());
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		assertEquals("restart question", 21, p.state());
		p.press(Phone.RIGHT_SOFT);
		assertEquals(11, p.state());
		// FIRE reopens the restart question with the same item selected, and LEFT_SOFT accepts it,
		// opening the level intro.
		p.press(Phone.FIRE);
		p.press(Phone.LEFT_SOFT);
		assertEquals(18, p.state());
	}

	@Test
	public void lastLevelLeadsToEndingCreditsEndTitleAndHighlightedScore() throws Exception {
		final Phone p = level(5);
		// Score 4321 placed before the exit at (176, 84); after two LEFT_SOFT presses, the score
		// takes rank 1 and the ending loads as levelIndex 6.
		p.setObjectStatic("score", Integer.valueOf(4321));
		moveTo(p.objectStatic("player"), 176, 84);
		p.frames(2);
		p.until(20, 40);
		p.press(Phone.LEFT_SOFT);
		p.press(Phone.LEFT_SOFT);
		assertEquals(1, ((Integer) p.get("newScoreRank")).intValue());
		assertEquals(12, p.state());
		p.until(4, 40);
		assertEquals(6, ((Byte) p.get("levelIndex")).intValue());
		// Twenty frames start the ending's dialogue; after 40 more, the credits are still
		// scrolling, and '5' goes straight to title 51.
		p.frames(20);
		assertNotNull("the ending's dialogue", p.get("dialogueObject"));
		assertEquals(Boolean.FALSE, p.get("running"));
		p.frames(40);
		assertFalse("credits scrolling", ((Boolean) p.get("creditsScrolled")).booleanValue());
		p.press('5');
		assertEquals(20, p.state());
		assertEquals(51, ((Integer) p.get("titleId")).intValue());
		p.press(Phone.LEFT_SOFT);
		assertEquals(6, p.state());
		p.frames(1);
		// The new score row must show this exact colour inside the rectangle.
		assertTrue("new score highlighted", p.has(0x60FF60, 70, 34, 44, 6));
		p.press(Phone.RIGHT_SOFT);
		assertEquals(3, p.state());
	}
}
