/*
 * Drives the game's own methods and fields through the Phone helper, which calls them by name with
 * explicit parameter types, to check the rules beneath the menus. Resource entries are read from
 * packed tables and checked against well-known file headers, and the number readers are checked
 * against a hand-built four-byte buffer. The sprite frame loader is rerun through a stream that
 * yields one byte per read. Menu wrapping, high score insertion and text measuring are checked on
 * a game already in its menus.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The rules the menus rest on: resource tables, menu wrapping, the high score insertion and
 * text measuring.
 */
public class RulesTest {

	/**
	 * Parameter types for methods that take no arguments.
	 */
	private static final Class<?>[]	NONE	= new Class<?>[0];

	@Test
	public void resourceTablesAndNumberReading() throws Exception {
		final Phone p = new Phone(false);
		// Two frames run first so the game has started before the resource readers are called
		// directly.
		p.frames(2);
		final Class<?>[] open = { String.class, int.class };
		// Entry 3 of /sound.bin is expected to be a MIDI file. It opens with the "MThd" chunk id,
		// and since a track ends with the FF 2F 00 meta event, its last byte but one is 0x2F.
		p.call("openResource", open, new Object[] { "/sound.bin", Integer.valueOf(3) });
		final java.io.DataInputStream in = (java.io.DataInputStream) p.get("resourceStream");
		final int size = ((Integer) p.get("resourceSize")).intValue();
		final byte[] midi = new byte[size];
		in.readFully(midi);
		assertEquals("MThd", new String(midi, 0, 4));
		assertEquals("entry ends at the track's end", 0x2F, midi[size - 2]);
		p.call("closeResource", NONE, new Object[0]);

		final Class<?>[] entry = { String.class, int.class, byte[].class, int.class };
		// Entry 15 is the last one in /i.bin and holds a PNG: it begins with the 0x89 'P' 'N' 'G'
		// signature and ends with the IEND chunk's CRC. Asking for entry 16 gives null.
		final byte[] last = (byte[]) p.call("readResourceEntry", entry, new Object[] { "/i.bin", Integer.valueOf(15), null,
				Integer.valueOf(0) });
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, new byte[] { last[0], last[1], last[2], last[3] });
		assertEquals("ends with IEND's CRC", (byte) 0x82, last[last.length - 1]);
		assertNull("no entry past the table", p.call("readResourceEntry", entry, new Object[] { "/i.bin", Integer.valueOf(16),
				null, Integer.valueOf(0) }));

		// readInt reads little-endian, so 2C 01 00 00 gives 0x0000012C = 300. readUShort reads
		// big-endian, so the same first two bytes give 0x2C01.
		final byte[] bytes = { 0x2C, 0x01, 0, 0 };
		assertEquals(300, ((Integer) p.call("readInt", new Class<?>[] { byte[].class, int.class, int.class }, new Object[] {
				bytes, Integer.valueOf(0), Integer.valueOf(4) })).intValue());
		assertEquals(0x2C01, ((Integer) p.call("readUShort", new Class<?>[] { byte[].class, int.class }, new Object[] { bytes,
				Integer.valueOf(0) })).intValue());

		// A stream may give fewer bytes than asked for in one read: a byte at a time, the frame
		// set loads the same as before
		final byte[][] fragments = ((byte[][]) p.get("frameData")).clone();
		// Copies of what the first load produced, compared after the reload.
		final byte[] parts = ((byte[]) p.get("partData")).clone();
		final byte[] subParts = ((byte[]) p.get("subPartData")).clone();
		// Rewinding the write positions makes the reload fill the same places in the part arrays.
		p.set("partDataPos", Short.valueOf((short) 0));
		p.set("subPartDataPos", Short.valueOf((short) 0));
		// Reopens the frame resource named by string 101 with every read capped at one byte, so a
		// loader that expects one read to fill its buffer would come out short.
		final java.io.DataInputStream slow = new java.io.DataInputStream(new java.io.FilterInputStream(p.game
				.getResourceAsStream(p.string(101))) {
			public int read(final byte[] b, final int off, final int len) throws java.io.IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		// The resource starts with the frame count as an unsigned short, followed by each frame in
		// turn.
		final int frames = slow.readUnsignedShort();
		for (int i = 0; i < frames; i++) {
			p.call("loadSpriteFrame", new Class<?>[] { int.class, java.io.DataInputStream.class }, new Object[] {
					Integer.valueOf(i), slow });
		}
		assertArrayEquals(fragments, (byte[][]) p.get("frameData"));
		assertArrayEquals(parts, (byte[]) p.get("partData"));
		assertArrayEquals(subParts, (byte[]) p.get("subPartData"));
	}

	@Test
	public void listMenusWrapBothWays() throws Exception {
		final Phone p = new Phone(false).toMenu();
		// Menu 3 is the pause menu. With state 11 set, UP from the first item wraps to the last
		// (index 5), and DOWN from there wraps back to 0.
		p.call("setMenu", new Class<?>[] { int.class }, new Object[] { Integer.valueOf(3) });
		p.set("gameState", Integer.valueOf(11));
		p.press(Phone.UP);
		assertEquals("pause menu: six items", 5, ((Byte) p.get("menuSelection")).intValue());
		p.press(Phone.DOWN);
		assertEquals(0, ((Byte) p.get("menuSelection")).intValue());
	}

	@Test
	public void newScoreTakesFirstRankNotHigherAndPushesTheRestDown() throws Exception {
		final Phone p = new Phone(false).toMenu();
		// Ten records of 10 bytes each, with each score stored as a 4-byte int at its record's
		// start.
		final byte[] table = (byte[]) p.get("scoreRecords");
		final Class<?>[] save = { boolean.class, boolean.class };
		p.call("saveScores", save, new Object[] { Boolean.FALSE, Boolean.FALSE });
		for (int i = 0; i < 10; i++) {
			// Fills ranks 1 to 10 with 1000, 900, ..., 100.
			p.call("writeInt", new Class<?>[] { byte[].class, int.class, int.class }, new Object[] { table,
					Integer.valueOf(i * 10), Integer.valueOf(1000 - i * 100) });
		}
		p.setObjectStatic("score", Integer.valueOf(800));
		// 800 ties rank 3, so it goes in at rank 3, the first rank whose score is not higher. The
		// old 800 moves to rank 4 and 100 falls off the end.
		p.call("saveScores", save, new Object[] { Boolean.TRUE, Boolean.FALSE });
		assertEquals(3, ((Integer) p.get("newScoreRank")).intValue());
		final int[] expected = { 1000, 900, 800, 800, 700, 600, 500, 400, 300, 200 };
		for (int i = 0; i < 10; i++) {
			assertEquals("rank " + (i + 1), expected[i], ((Integer) p.call("readInt", new Class<?>[] { byte[].class,
					int.class, int.class }, new Object[] { table, Integer.valueOf(i * 10), Integer.valueOf(4) })).intValue());
		}
	}

	@Test
	public void drawTextMeasuresWidestLineAndNextY() throws Exception {
		final Phone p = new Phone(false).toMenu();
		final Class<?>[] draw = { String.class, int.class, int.class, int.class };
		// A and B are 3 px wide, "i" 1 px, a space 3 px; each glyph adds a 1 px gap
		final int r = ((Integer) p.call("drawText", draw, new Object[] { "AB^i i", Integer.valueOf(0), Integer.valueOf(10),
				Integer.valueOf(0x100) })).intValue();
		assertEquals(8, r & 0xFFFF);
		assertEquals(24, r >> 16);
	}
}
