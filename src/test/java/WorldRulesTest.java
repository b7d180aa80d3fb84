/*
 * Checks play on loaded levels by moving objects directly, holding keys and stepping frames, then
 * reading the game's fields back through the Phone and PlayTest helpers. Walkability and the
 * river, camera bounds, damage, kills, respawn rules, pickups and the level bonus are each checked
 * on a level the test loads itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules play rests on: walls and river cells, camera clamping, damage and death,
 * pickups, the bonus, persistent enemies and objects leaving and coming back into view.
 */
public class WorldRulesTest {

	/**
	 * Asks the game whether the cell at (x, y) can be entered, on foot or by jeep as driving says.
	 */
	private static boolean walkable(final Phone p, final int x, final int y, final boolean driving) throws Exception {
		return ((Boolean) p.call("isWalkable", new Class<?>[] { int.class, int.class, boolean.class }, new Object[] {
				Integer.valueOf(x), Integer.valueOf(y), Boolean.valueOf(driving) })).booleanValue();
	}

	/**
	 * The object in slot i of the game's object table, or null when the slot is empty.
	 */
	private static Object slot(final Phone p, final int i) throws Exception {
		return ((Object[]) p.get("objects"))[i];
	}

	/*
	 * Shoots the enemy from the player's right side
	 */
	private static void shoot(final Phone p, final Object enemy) throws Exception {
		final Object player = p.objectStatic("player");
		// Places the enemy 14 px to the player's right. One frame of RIGHT turns the player that
		// way before FIRE, and six frames let the shot travel and hit.
		PlayTest.moveTo(enemy, PlayTest.px(player, "x") + 14, PlayTest.px(player, "y"));
		p.hold(Phone.RIGHT, 1);
		p.press(Phone.FIRE);
		p.frames(6);
	}

	@Test
	public void riverCellsPassOnlyTheJeepWallsNothing() throws Exception {
		final Phone p = PlayTest.level(2);
		// The cell at (92, 60) is river: closed on foot, open by jeep. (4, 60) is closed either
		// way, and x = -4 lies off the map.
		assertFalse(walkable(p, 92, 60, false));
		assertTrue(walkable(p, 92, 60, true));
		assertFalse(walkable(p, 4, 60, true));
		assertFalse("outside the map", walkable(p, -4, 60, true));
		final Object player = p.objectStatic("player");
		// Walking right from x = 70 for 30 frames halts at 84, short of the river.
		PlayTest.moveTo(player, 70, 100);
		p.hold(Phone.RIGHT, 30);
		assertEquals("stopped at the river", 84, PlayTest.px(player, "x"));
	}

	@Test
	public void cameraKeptInsideTheMap() throws Exception {
		final Phone p = PlayTest.level0();
		// At the start the camera rests at the map's top-left corner. Its coordinates carry 8
		// fraction bits, so >> 8 gives pixels once the player has moved to (100, 70).
		assertEquals(0, ((Integer) p.objectStatic("cameraX")).intValue());
		assertEquals(0, ((Integer) p.objectStatic("cameraY")).intValue());
		PlayTest.moveTo(p.objectStatic("player"), 100, 70);
		p.frames(1);
		assertEquals(36, ((Integer) p.objectStatic("cameraX")).intValue() >> 8);
		assertEquals(7, ((Integer) p.objectStatic("cameraY")).intValue() >> 8);
	}

	@Test
	public void shotsWearEnemiesDownAndBeatenOnesDoNotComeBack() throws Exception {
		final Phone p = PlayTest.level0();
		final Object enemy = slot(p, 2);
		// The first shot leaves the enemy at 4 energy with no kill, and the second kills it.
		// Thirty frames later its slot is still empty, so a beaten enemy is not spawned again.
		shoot(p, enemy);
		assertEquals(4, Phone.intOf(enemy, "energy"));
		assertEquals(0, ((Integer) p.objectStatic("kills")).intValue());
		shoot(p, enemy);
		assertEquals(1, ((Integer) p.objectStatic("kills")).intValue());
		p.frames(30);
		assertNull("not spawned again", slot(p, 2));
	}

	@Test
	public void pickupsAddToTheirCountsAndMedkitHealsOnlyWhenHurt() throws Exception {
		final Phone p = PlayTest.level0();
		final Object player = p.objectStatic("player");
		// Each pickup is reached by placing the player on it and running two frames. The three
		// pickups leave 5 grenades, 2 medkits and a score of 530.
		PlayTest.moveTo(player, 70, 76);
		p.frames(2);
		assertEquals(5, ((Integer) p.objectStatic("grenades")).intValue());
		PlayTest.moveTo(player, 124, 24);
		p.frames(2);
		assertEquals(2, ((Integer) p.objectStatic("medkits")).intValue());
		PlayTest.moveTo(player, 20, 108);
		p.frames(2);
		assertEquals(3, ((Integer) p.objectStatic("pickupCount")).intValue());
		assertEquals(530, ((Integer) p.objectStatic("score")).intValue());

		// With energy full, FIRE after the two '#' presses keeps the medkit. At 9 energy it raises
		// energy to 40 and spends one medkit.
		p.press('#');
		p.press('#');
		p.press(Phone.FIRE);
		assertEquals("full: medkit kept", 2, ((Integer) p.objectStatic("medkits")).intValue());
		Phone.setOf(player, "energy", Integer.valueOf(9));
		p.press(Phone.FIRE);
		assertEquals(40, Phone.intOf(player, "energy"));
		assertEquals(1, ((Integer) p.objectStatic("medkits")).intValue());
	}

	@Test
	public void bonusForAllItemsAndForAllEnemiesToo() throws Exception {
		Phone p = PlayTest.level0();
		final Object player = p.objectStatic("player");
		// Collecting all four items and then reaching (176, 108) sets bonus to 1.
		final int[][] items = { { 40, 60 }, { 70, 76 }, { 124, 24 }, { 20, 108 } };
		for (int i = 0; i < items.length; i++) {
			PlayTest.moveTo(player, items[i][0], items[i][1]);
			p.frames(2);
		}
		PlayTest.moveTo(player, 176, 108);
		p.frames(2);
		assertEquals(1, ((Integer) p.get("bonus")).intValue());

		// On level 4 both enemies are set to 1 energy so one shot each kills them. After the two
		// spots are visited, the game is in state 13 with bonus 3.
		p = PlayTest.level(4);
		final Object[] enemies = { slot(p, 2), slot(p, 3) };
		for (int i = 0; i < 2; i++) {
			Phone.setOf(enemies[i], "energy", Integer.valueOf(1));
			shoot(p, enemies[i]);
		}
		assertEquals(2, ((Integer) p.objectStatic("kills")).intValue());
		PlayTest.moveTo(p.objectStatic("player"), 100, 84);
		p.frames(2);
		PlayTest.moveTo(p.objectStatic("player"), 176, 12);
		p.frames(2);
		assertEquals(13, p.state());
		assertEquals(3, ((Integer) p.get("bonus")).intValue());
	}

	@Test
	public void persistentEnemyComesBackWhileItHasLives() throws Exception {
		final Phone p = PlayTest.level0();
		// Slot 3 holds an enemy with lives. When beaten it is hidden, its lives drop to 0 and it
		// is parked at x = -10000 instead of being freed. Sixty-two frames later it returns at x =
		// 150 with 12 energy. Beaten again with no lives left, its slot is emptied and the kill
		// count reaches 2.
		final Object heavy = slot(p, 3);
		Phone.setOf(heavy, "energy", Integer.valueOf(1));
		shoot(p, heavy);
		assertFalse(((Boolean) Phone.of(heavy, "visible")).booleanValue());
		assertEquals(0, Phone.intOf(heavy, "lives"));
		assertEquals(-10000, Phone.intOf(heavy, "x"));
		p.frames(62);
		assertTrue("back", ((Boolean) Phone.of(heavy, "visible")).booleanValue());
		assertEquals(150, PlayTest.px(heavy, "x"));
		assertEquals(12, Phone.intOf(heavy, "energy"));
		Phone.setOf(heavy, "energy", Integer.valueOf(1));
		shoot(p, heavy);
		p.frames(2);
		assertNull("no lives left", slot(p, 3));
		assertEquals(2, ((Integer) p.objectStatic("kills")).intValue());
	}

	@Test
	public void objectOutOfViewIsReleasedAndSpawnsAgainFromItsRecord() throws Exception {
		final Phone p = PlayTest.level0();
		// Moving the enemy to x = 400 takes it out of view, so the next frame frees the slot. On
		// the frame after, a fresh object spawns from the slot's record at x = 100 with 8 energy,
		// not the 3 set here. The dropped object's removed flag stays false.
		final Object enemy = slot(p, 2);
		Phone.setOf(enemy, "energy", Integer.valueOf(3));
		PlayTest.moveTo(enemy, 400, 100);
		p.frames(1);
		assertTrue(slot(p, 2) != enemy);
		p.frames(1);
		final Object again = slot(p, 2);
		assertNotNull(again);
		assertEquals(100, PlayTest.px(again, "x"));
		assertEquals(8, Phone.intOf(again, "energy"));
		assertFalse("the far-off one was dropped", ((Boolean) Phone.of(enemy, "removed")).booleanValue());
	}
}
