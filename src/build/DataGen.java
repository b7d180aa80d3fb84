/*
 * Writes the game's data files into the folder named by the first argument: a string table, an
 * image archive, frame sets, maps, level records and short MIDI sounds. main calls one writer per
 * file. Each writer builds its bytes in memory, mostly with DataOutputStream, which is big-endian,
 * and then hands them to write. Only the image archive's own table is little-endian. images must
 * run before frames, because it fills fontCells with the cropped glyph boxes that the font frame
 * set uses as its fragments. Maps, levels and sounds share the layout of table, and the names of
 * the image, frame, map and level files come from STRINGS entries with their leading slash cut
 * off.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build-time generator of the game's data files (run by the Maven build, with the output folder as
 * its argument): string.bin, the image, frame set, map and level files, and sound.bin. Formats are
 * the ones GameScreen's readers describe. Art is a blank placeholder of plain coloured shapes.
 *
 * Level object records (13 bytes): +0 length 12, +1 type, +2 variant, +3 flags (0x8 spawns, 0x4
 * spawns anywhere and never unloads), +4 typeIndex (frame set), +5 X and +7 Y in pixels, +9 energy
 * (or a trigger's radius, or a pickup's amount), +10 0 for the player else the enemy's kind, +11
 * string id (speech, notice or dialogue; 0 none), +12 lives (type 2), packed entry (type 12
 * variant 2) or the dialogue's line count (type 3). Type 4 is the parked jeep's picture, at the
 * type 0 jeep's place until it is boarded.
 */
public class DataGen {

	/**
	 * Output folder with a trailing slash, set once by main before any writer runs.
	 */
	static String	out;

	public static void main(final String[] args) throws Exception {
		// A first argument is required; with no arguments this line throws before anything is
		// written.
		out = args[0] + "/";
		new java.io.File(out).mkdirs();
		// The order matters only between images and frames, because frames reads the fontCells
		// array that images fills.
		strings();
		images();
		frames();
		maps();
		levels();
		sounds();
	}

	static void write(final String name, final byte[] data) throws Exception {
		// Opening the stream replaces any file of the same name left by an earlier build.
		final FileOutputStream f = new FileOutputStream(out + name);
		f.write(data);
		f.close();
	}

	/*
	 * Resource file of openResource: unsigned short count, big-endian end offsets, then the data
	 */
	static byte[] table(final byte[][] entries) throws Exception {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(b);
		// Layout: entry count, then one end offset per entry, then the entries back to back, so
		// entry i starts where entry i-1 ends and the data begins at byte 2 + 2 * count.
		d.writeShort(entries.length);
		int end = 0;
		for (int i = 0; i < entries.length; i++) {
			// Offsets accumulate, so entries of 10 and 20 bytes get ends 10 and 30. writeShort
			// keeps only the low 16 bits, so the total data has to stay under 65536 bytes.
			end += entries[i].length;
			d.writeShort(end);
		}
		for (int i = 0; i < entries.length; i++) {
			d.write(entries[i]);
		}
		return b.toByteArray();
	}

	/*
	 * STRINGS
	 */
	static final String[]	STRINGS	= {
			// 0-25: GameObject's notices and speech
			"Ammo", "Grenades", "Medkit", "Bonus", "Halt!", "Get him!", "Intruder!",
			"Arrows move, 5 fires.^# picks the item.^Press 5", "Exit ahead", "The jeep! Touch it.", "The river is deep",
			"Take care, soldier.", "The bridge is down.", "Follow the road.", "They are waiting.", "Almost home.",
			"You made it home.", "Guards ahead.^Press 5", "", "", "", "", "", "", "", "",
			// 26 about and credits, 27 and 28 help
			"BIA^Version |^^A game of one^soldier's way home^^Thanks for playing",
			"Arrows: move^5: use the item^#: next item^^Items: gun, grenade^and medkit",
			"Reach the exit of^each level.^Pick up what you find.^Beat every enemy^for a bonus.",
			"Items found:", "BIA",
			// 31-38 main menu
			"New game", "Continue", "Options", "High scores", "Help", "About", "More games", "Exit",
			"Sound ", "Vibration ", "Level ", "on", "off", "No", "Yes", "Back", "OK", "Press 5",
			"Mission failed", "Mission complete", "The end", "Sound on?", "Paused",
			"Continue", "Options", "Help", "Restart", "Quit", "Exit game",
			// 60-65 level titles
			"Border", "Forest", "River", "Village", "Hills", "Home", "", "", "", "", "", "",
			// 72-77 level briefings
			"Learn the ropes^and find the exit.", "Slip through^the forest.", "Take the jeep^over the river.",
			"Clear the village.", "Cross the hills.", "The last stretch.",
			"Bonus!", "Well done.", "All items found", "All enemies beaten", "Everything done", "",
			"has fallen^", "deep in enemy land.", "near the border.", "High scores", "",
			"Quit to the menu?", "Exit the game?", "Start a new game?^Saved progress^will be lost.", "Loading ", "",
			"Next", "Your name", "Up/down: letter^Left/right: move", "Agent", "HP", "",
			"/l.bin", "/f.bin", "/m.bin", "/i.bin", "", "", "Presents",
			"Far from home,^a lone soldier^must cross the^enemy land.^^Six stages^stand in the way.", "",
			"Restart the level?", "Change" };

	static void strings() throws Exception {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(b);
		// The string id the game uses is the index in STRINGS. For example, STRINGS[100] is the
		// level file's name.
		d.writeShort(STRINGS.length);
		for (int i = 0; i < STRINGS.length; i++) {
			// writeUTF puts a two-byte length before the modified UTF-8 bytes, so an empty string
			// takes just two zero bytes.
			d.writeUTF(STRINGS[i]);
		}
		write("string.bin", b.toByteArray());
	}

	/*
	 * IMAGES: 8-bit palette PNGs, index 0 transparent
	 */
	static byte[] chunk(final String type, final byte[] data) throws Exception {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(b);
		// A PNG chunk is data length, four-letter type, data, then a CRC-32 over the type and the
		// data but not the length.
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		final CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		// The CRC fits in 32 bits, and the cast keeps exactly those bits for writeInt.
		d.writeInt((int) crc.getValue());
		return b.toByteArray();
	}

	static byte[] palette(final int[] rgb) {
		// Three bytes per colour, red then green then blue. The byte casts drop everything above
		// each 8-bit channel, so 0x2060E0 gives 0x20, 0x60, 0xE0.
		final byte[] p = new byte[rgb.length * 3];
		for (int i = 0; i < rgb.length; i++) {
			p[i * 3] = (byte) (rgb[i] >> 16);
			p[i * 3 + 1] = (byte) (rgb[i] >> 8);
			p[i * 3 + 2] = (byte) rgb[i];
		}
		return p;
	}

	/*
	 * One PNG; with several palettes, the palette layout of loadImage: sizes A, B, C, then A (up to
	 * the PLTE data), B (after the PLTE chunk), 2 bytes (the palette count) and the palettes, each
	 * the PLTE data with its CRC
	 */
	static byte[] png(final int w, final int h, final byte[] pixels, final int[][] palettes) throws Exception {
		final ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Fixed PNG signature, followed by IHDR. Everything before the PLTE chunk is gathered in
		// head and everything after it in tail, so the multi-palette form can slot palettes in
		// between.
		head.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		final ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(w);
		d.writeInt(h);
		// Bit depth 8, colour type 3 (palette indices), then compression, filter and interlace all
		// 0, as the standard defines them.
		d.write(new byte[] { 8, 3, 0, 0, 0 });
		head.write(chunk("IHDR", ihdr.toByteArray()));

		final ByteArrayOutputStream tail = new ByteArrayOutputStream();
		// A one-entry tRNS makes palette index 0 fully transparent. PNG treats the remaining
		// indices as opaque.
		tail.write(chunk("tRNS", new byte[] { 0 }));
		// Each row gets one extra leading byte, the PNG filter type, which stays 0 (no filter)
		// because the array starts zeroed. A 72 x 12 sheet gives 876 raw bytes.
		final byte[] raw = new byte[(w + 1) * h];
		for (int y = 0; y < h; y++) {
			System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
		}
		final Deflater z = new Deflater();
		z.setInput(raw);
		z.finish();
		// A single deflate call fills buf, so the finished compressed stream must fit in
		// raw.length + 64 bytes for the IDAT to hold all of it.
		final byte[] buf = new byte[raw.length + 64];
		final int n = z.deflate(buf);
		final byte[] idat = new byte[n];
		System.arraycopy(buf, 0, idat, 0, n);
		tail.write(chunk("IDAT", idat));
		tail.write(chunk("IEND", new byte[0]));

		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		// With one palette the result is a normal PNG with PLTE between head and tail.
		if (palettes.length == 1) {
			b.write(head.toByteArray());
			b.write(chunk("PLTE", palette(palettes[0])));
			b.write(tail.toByteArray());
			return b.toByteArray();
		}
		final byte[] plte0 = chunk("PLTE", palette(palettes[0]));
		// Only the PLTE length and type go into head. The palette data and its CRC are stored
		// separately, once per palette.
		head.write(plte0, 0, 8);
		// a counts the signature, the 25-byte IHDR chunk and those 8 PLTE bytes, so a is always
		// 41. c is the palette data plus its 4-byte CRC. For the two-colour font palettes that is
		// 6 + 4 = 10.
		final int a = head.size(), bl = tail.size(), c = plte0.length - 8;
		// Each of the three sizes is stored low byte first in two bytes.
		b.write(new byte[] { (byte) a, (byte) (a >> 8), (byte) bl, (byte) (bl >> 8), (byte) c, (byte) (c >> 8) });
		b.write(head.toByteArray());
		b.write(tail.toByteArray());
		// The palette count is also stored low byte first, so it has to stay under 256.
		b.write(new byte[] { (byte) palettes.length, 0 });
		for (int i = 0; i < palettes.length; i++) {
			final byte[] plte = chunk("PLTE", palette(palettes[i]));
			// Every palette is cut to the same c bytes, so all palettes passed together must have
			// the same number of colours, as the font and tile palettes do.
			b.write(plte, 8, c);
		}
		return b.toByteArray();
	}

	/*
	 * A sheet of plain shapes: each cell {x, y, w, h, colour index, shape} with shape 0 box, 1
	 * round, 2 box with a mark
	 */
	static byte[] sheet(final int w, final int h, final int[][] cells, final int[][] palettes) throws Exception {
		// Pixels start as index 0, transparent, so gaps between cells stay see-through. A cell
		// drawn later overwrites earlier ones, which is how the menu picture lays its second box
		// over the first.
		final byte[] p = new byte[w * h];
		for (int i = 0; i < cells.length; i++) {
			final int[] c = cells[i];
			for (int y = 0; y < c[3]; y++) {
				for (int x = 0; x < c[2]; x++) {
					// Border pixels of every cell take index 1, the outline colour of each palette
					// here. Inside pixels take the cell's colour index.
					final boolean edge = (x == 0) || (y == 0) || (x == c[2] - 1) || (y == c[3] - 1);
					final boolean corner = ((x == 0) || (x == c[2] - 1)) && ((y == 0) || (y == c[3] - 1));
					byte v = (byte) (edge ? 1 : c[4]);
					// Shape 1 clears the four corner pixels to transparent, rounding the box.
					if ((c[5] == 1) && corner) {
						v = 0;
					} else if ((c[5] == 2) && !edge && ((x == c[2] / 2) || (y == c[3] / 2))) {
						v = 2;
					}
					// Cells must lie inside the sheet. A cell crossing the right edge wraps into
					// the next row, and one past the bottom throws.
					p[(c[1] + y) * w + c[0] + x] = v;
				}
			}
		}
		return png(w, h, p, palettes);
	}

	// 5-row font, '!' to '~': a hex digit a row, 8 the left column, up to 4 columns
	static final String	FONT	= "22202 55000 6F6F6 36236 51245 25253 22000 12221 42224 05250 02720 00024 00700 00002 11244 "
			+ "75557 26227 71747 71317 55711 74717 74757 71122 75757 75717 02020 02024 12421 07070 42124 71302 75747 "
			+ "25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 65555 25552 65644 25563 "
			+ "65655 34216 72222 55557 55552 55775 55255 55222 71247 64446 44211 31113 25000 00007 42000 "
			+ "03553 46556 03443 13553 02743 12722 03536 46555 20222 10152 45655 62227 07755 06555 02552 06564 03531 "
			+ "03444 03616 27221 05553 05552 05577 05225 05524 07247 32623 22222 62326 00360";

	/**
	 * Cropped box {x, y, width, 5} of each of the 94 glyphs in the font sheet. It is filled by
	 * images and read by frames as the font set's fragments.
	 */
	static int[][]		fontCells;

	static void images() throws Exception {
		// Shared palette of most sheets. Index 0 is made transparent by tRNS, and 1 and 2 are the
		// outline and mark colours that sheet uses.
		final int[] pal = { 0, 0x101010, 0xFFFFFF, 0x2060E0, 0xE02020, 0x20A020, 0xE0C020, 0x806040, 0x808080,
				0xF08020, 0x404040, 0x60C0E0, 0xA040C0 };
		final byte[][] files = new byte[16][];

		// 111 UI: 0-2 HUD slot icons, 3 health, 4 right, 5 down, 6 left arrow, 7 pip, 8 ornament, 9 up
		final byte[] ui = new byte[72 * 12];
		final String[] arrows = { "4.6.7.6.4", "7.7.2", "1.3.7.3.1", "2.7.7" };
		for (int i = 0; i < 4; i++) {
			final String[] rows = arrows[i].split("\\.");
			for (int y = 0; y < rows.length; y++) {
				for (int x = 0; x < 3; x++) {
					// Each row is one digit whose bits 4, 2 and 1 light columns 0, 1 and 2. For
					// example, 6 lights the first two columns and 7 all three.
					if (((rows[y].charAt(0) - '0') & (4 >> x)) != 0) {
						// Arrow cell i starts at x 32 + 8i, matching the UI fragments at x 32, 40,
						// 48 and 56.
						ui[y * 72 + 32 + i * 8 + x] = 6;
					}
				}
			}
		}
		for (int i = 0; i < 8; i++) {
			for (int y = 0; y < 8; y++) {
				// First 8 x 8 cell: a bar of index 8 in rows 3-5, columns 1-6.
				ui[y * 72 + i] = (byte) (((i > 0) && (i < 7) && (y > 2) && (y < 6)) ? 8 : 0);
				// Second cell: a disc of index 5 where the squared distance from (4, 4) is under
				// 10. Point (1, 4) gives 9 and is inside; (0, 4) gives 16 and is outside.
				ui[y * 72 + 8 + i] = (byte) (((i - 4) * (i - 4) + (y - 4) * (y - 4) < 10) ? 5 : 0);
				// Third cell: a cross of index 4 within the inner 6 x 6, on a background of index
				// 2 rather than transparency.
				ui[y * 72 + 16 + i] = (byte) (((i == 3) || (i == 4) || (y == 3) || (y == 4)) && (i > 0) && (y > 0) && (i < 7) && (y < 7) ? 4 : 2);
				ui[y * 72 + 24 + i] = (byte) ((((i == 2) || (i == 3)) && (y < 6)) || (((y == 2) || (y == 3)) && (i < 6)) ? 4 : 0);
			}
		}
		// A 4 x 4 block of index 6 in rows 8-11, read as the UI pip fragment {0, 8, 4, 4}.
		for (int i = 0; i < 4; i++) {
			for (int y = 0; y < 4; y++) {
				ui[(8 + y) * 72 + i] = 6;
			}
		}
		// Two 64-pixel lines in rows 10 and 11 form the ornament fragment {8, 10, 64, 2}, which
		// the UI set draws 32 pixels left to centre it.
		for (int i = 0; i < 64; i++) {
			ui[10 * 72 + 8 + i] = 4;
			ui[11 * 72 + 8 + i] = 6;
		}
		files[0] = png(72, 12, ui, new int[][] { pal });

		// 112 font, one palette per text style: 0 plain, 1 highlight, 2 new high score, 3, 4
		// notices, 5 titles
		fontCells = new int[94][];
		// Two rows of 47 glyph cells, each 4 wide and 6 high: 5 pixel rows plus a gap. Hence 47 *
		// 4 = 188 by 6 + 5 = 11.
		final byte[] font = new byte[188 * 11];
		final String[] glyphs = FONT.split(" ");
		for (int g = 0; g < 94; g++) {
			// Glyph g sits in column g % 47 and row g / 47. For example, g = 50 gives gx 12 and gy
			// 6.
			final int gx = (g % 47) * 4, gy = (g / 47) * 6;
			// left and right start outside the 0-3 column range, so the first lit pixel sets both
			// and the box narrows to the lit columns. Lit columns 1-2 give x gx + 1 and width 2.
			int left = 4, right = -1;
			for (int y = 0; y < 5; y++) {
				final int bits = Character.digit(glyphs[g].charAt(y), 16);
				for (int x = 0; x < 4; x++) {
					if ((bits & (8 >> x)) != 0) {
						font[(gy + y) * 188 + gx + x] = 1;
						left = Math.min(left, x);
						right = Math.max(right, x);
					}
				}
			}
			// A glyph with no lit pixel would get width 0, so it falls back to a width of 1 at
			// column 0.
			if (right < 0) {
				left = right = 0;
			}
			fontCells[g] = new int[] { gx + left, gy, right - left + 1, 5 };
		}
		final int[] styles = { 0xFFFFFF, 0xFFE040, 0x60FF60, 0x60C0FF, 0xFF9030, 0xE03020 };
		final int[][] fontPalettes = new int[6][];
		for (int i = 0; i < 6; i++) {
			// Index 0 stays transparent and index 1 takes the style colour, so one glyph sheet
			// serves six text colours through the palette layout of png.
			fontPalettes[i] = new int[] { 0, styles[i] };
		}
		files[1] = png(188, 11, font, fontPalettes);

		// 113, 114 spare sheets; 115 player; 116 effects, barrel and shadow
		files[2] = sheet(16, 16, new int[][] { { 0, 0, 16, 16, 8, 0 } }, new int[][] { pal });
		// The spare entries reuse the same byte array as the 16 x 16 sheet, so the archive stores
		// identical copies.
		files[3] = files[2];
		files[4] = sheet(36, 14, new int[][] { { 0, 0, 12, 14, 3, 2 }, { 12, 0, 12, 14, 11, 2 }, { 24, 0, 12, 14, 10, 1 } },
				new int[][] { pal });
		files[5] = sheet(64, 20, new int[][] { { 0, 0, 3, 3, 6, 0 }, { 3, 0, 5, 5, 5, 1 }, { 8, 0, 20, 20, 9, 1 },
				{ 28, 0, 12, 12, 6, 1 }, { 40, 0, 10, 12, 4, 2 }, { 50, 0, 5, 5, 9, 1 }, { 50, 6, 12, 4, 10, 1 },
				{ 40, 12, 10, 6, 10, 0 } }, new int[][] { pal });
		// 118 floor items: ammo, grenades, medkit, bonus and four spares
		final int[][] items = new int[8][];
		final int[] itemColours = { 6, 5, 2, 9, 11, 12, 7, 8 };
		for (int i = 0; i < 8; i++) {
			items[i] = new int[] { i * 8, 0, 8, 8, itemColours[i], (i == 2) ? 2 : 0 };
		}
		files[6] = sheet(64, 8, items, new int[][] { pal });
		// 119 people to talk to; 120 spare; 121 enemies: soldier, heavy, patrol (idle, walk, dead)
		files[7] = sheet(36, 14, new int[][] { { 0, 0, 12, 14, 5, 2 }, { 12, 0, 12, 14, 5, 1 }, { 24, 0, 12, 14, 10, 1 } },
				new int[][] { pal });
		files[8] = files[2];
		final int[][] enemies = new int[9][];
		final int[] enemyColours = { 4, 12, 7 };
		for (int i = 0; i < 9; i++) {
			// Sheet frame i belongs to kind i / 3, and i % 3 picks the shape: idle box, round
			// walk, marked down frame. Every down frame uses colour 10, so i = 5 gets colour 10
			// while i = 4 gets kind 1's colour 12.
			enemies[i] = new int[] { i * 12, 0, 12, 14, ((i % 3) == 2) ? 10 : enemyColours[i / 3], (i % 3) };
		}
		files[9] = sheet(108, 14, enemies, new int[][] { pal });
		// 122 jeep and its wreck
		files[10] = sheet(40, 14, new int[][] { { 0, 0, 20, 14, 5, 2 }, { 20, 0, 20, 14, 10, 1 } }, new int[][] { pal });

		// 123, 125 tile sheets with two palettes (1 for level 0), 124 the wall sheet: 8 x 8 tiles
		final int[][] tiles = { { 0, 0, 8, 8, 3, 0 }, { 8, 0, 8, 8, 3, 2 }, { 16, 0, 8, 8, 4, 0 }, { 24, 0, 8, 8, 5, 2 } };
		// Each tile palette has six colours: 0 transparent, 1 outline, 2 mark, and 3-5 for the
		// tile bodies. That keeps them equal in length as the two-palette form requires.
		final int[] ground = { 0, 0x405020, 0x607030, 0x507828, 0x3050A0, 0x2040C0 };
		final int[] snow = { 0, 0xA0A0B0, 0xE8E8F0, 0xD0D8E0, 0x607080, 0x6080C0 };
		final int[] sand = { 0, 0x806030, 0xC8A060, 0xB89050, 0x3050A0, 0x2040C0 };
		files[11] = sheet(64, 8, tiles, new int[][] { ground, snow });
		files[12] = sheet(64, 8, new int[][] { { 0, 0, 8, 8, 8, 0 }, { 8, 0, 8, 8, 7, 1 } }, new int[][] { pal });
		files[13] = sheet(64, 8, tiles, new int[][] { sand, snow });
		// 126 menu picture, 127 logo
		files[14] = sheet(96, 80, new int[][] { { 0, 0, 96, 80, 5, 2 }, { 36, 24, 24, 32, 3, 0 } }, new int[][] { pal });
		files[15] = sheet(80, 40, new int[][] { { 0, 0, 80, 40, 4, 0 }, { 8, 8, 64, 24, 6, 2 } }, new int[][] { pal });

		// Little-endian table: count of offsets, offsets from the end of the table (one past the
		// last entry), then the files
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		// 16 files give 17 offsets. The extra last offset is the total size, so file i spans
		// offsets i to i + 1. Offsets count from just after the 72-byte table.
		writeLE(b, files.length + 1);
		int offset = 0;
		for (int i = 0; i <= files.length; i++) {
			writeLE(b, offset);
			if (i < files.length) {
				offset += files[i].length;
			}
		}
		for (int i = 0; i < files.length; i++) {
			b.write(files[i]);
		}
		// STRINGS[103] is "/i.bin", and dropping its slash gives the file name.
		write(STRINGS[103].substring(1), b.toByteArray());
	}

	static void writeLE(final ByteArrayOutputStream b, final int v) {
		for (int i = 0; i < 4; i++) {
			// ByteArrayOutputStream.write keeps only the low 8 bits of its argument, so four
			// shifted writes put v out low byte first.
			b.write(v >> (8 * i));
		}
	}

	/*
	 * FRAME SETS: image id, fragments {x, y, w, h}, parts {fragment, dx, dy}..., animations
	 */
	static void frame(final DataOutputStream d, final int image, final int[][] fragments, final int[][] parts,
			final int[][] anims) throws Exception {
		// Image number as counted in the comments above, 111 to 126.
		d.writeShort(image);
		d.writeShort(fragments.length);
		for (int i = 0; i < fragments.length; i++) {
			for (int j = 0; j < 4; j++) {
				d.writeByte(fragments[i][j]);
			}
		}
		// The short holds twice the part count.
		d.writeShort(parts.length * 2);
		for (int i = 0; i < parts.length; i++) {
			// Number of fragment, dx, dy triples in this part. Every part built here has exactly
			// one.
			d.writeByte(parts[i].length / 3);
			for (int j = 0; j < parts[i].length; j += 3) {
				d.writeByte(parts[i][j]);
				// Offsets are stored as (d + 64) * 2, which fits one byte for d from -64 to 63.
				// For example, -6 becomes 116.
				d.writeByte((parts[i][j + 1] + 64) << 1);
				d.writeByte((parts[i][j + 2] + 64) << 1);
			}
		}
		d.writeByte(anims.length);
		for (int i = 0; i < anims.length; i++) {
			d.writeByte(anims[i].length);
			for (int j = 0; j < anims[i].length; j++) {
				// Animation entries are part indices. The jeep set's -1 goes out as the byte 0xFF.
				d.writeByte(anims[i][j]);
			}
		}
	}

	/*
	 * Each fragment drawn alone, centred on the object
	 */
	static void centred(final DataOutputStream d, final int image, final int[][] fragments, final int[][] anims)
			throws Exception {
		final int[][] parts = new int[fragments.length][];
		for (int i = 0; i < fragments.length; i++) {
			// Integer division truncates, so a 12 x 14 fragment is placed at (-6, -7) and a 5 x 5
			// one at (-2, -2).
			parts[i] = new int[] { i, -fragments[i][2] / 2, -fragments[i][3] / 2 };
		}
		frame(d, image, fragments, parts, anims);
	}

	static void frames() throws Exception {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(b);
		// Sets in order: 0 player, 1 enemies, 2 talkers, 3-10 items, 11 effects, 12 jeep, 13-16
		// shadows, 17 font and 18 UI. That makes 19, and the count must match the calls below.
		d.writeShort(19);
		// Animations of people: 0 idle, 1 walking, 2 down
		final int[][] person = { { 0 }, { 0, 1 }, { 2 } };
		centred(d, 115, new int[][] { { 0, 0, 12, 14 }, { 12, 0, 12, 14 }, { 24, 0, 12, 14 } }, person);
		final int[][] enemyCells = new int[9][];
		for (int i = 0; i < 9; i++) {
			enemyCells[i] = new int[] { i * 12, 0, 12, 14 };
		}
		// Enemy kind k gets animations 3k (idle), 3k + 1 (walk) and 3k + 2 (down). GameObject adds
		// the same 3 * variant base.
		centred(d, 121, enemyCells, new int[][] { { 0 }, { 0, 1 }, { 2 }, { 3 }, { 3, 4 }, { 5 }, { 6 }, { 6, 7 }, { 8 } });
		centred(d, 119, new int[][] { { 0, 0, 12, 14 }, { 12, 0, 12, 14 }, { 24, 0, 12, 14 } }, person);
		for (int i = 0; i < 8; i++) {
			// One set per 8 x 8 item cell, so the level records' frame sets 3, 4, 5 and 6 are
			// ammo, grenades, medkit and bonus, as GameObject.pickUp expects.
			centred(d, 118, new int[][] { { i * 8, 0, 8, 8 } }, new int[][] { { 0 } });
		}
		// 11 effects: 0 shot, 1 grenade, 2 blast, 3 barrel, 4 wreck, 5 shell
		centred(d, 116, new int[][] { { 0, 0, 3, 3 }, { 3, 0, 5, 5 }, { 8, 0, 20, 20 }, { 28, 0, 12, 12 },
				{ 40, 0, 10, 12 }, { 50, 0, 5, 5 }, { 40, 12, 10, 6 } }, new int[][] { { 0 }, { 1 }, { 2, 3 }, { 4 }, { 6 }, { 5 } });
		// 12 jeep: 0 jeep, 1 wreck, 2 nothing (markers and triggers)
		centred(d, 122, new int[][] { { 0, 0, 20, 14 }, { 20, 0, 20, 14 } }, new int[][] { { 0 }, { 1 }, { -1 } });
		// 13-16 shadows under the player, one per skin
		for (int i = 0; i < 4; i++) {
			// Each skin's shadow is 2 pixels narrower and shifted 1 pixel right, so it stays
			// centred. With i = 2, width 8 is drawn at dx -4.
			frame(d, 116, new int[][] { { 50, 6, 12 - 2 * i, 4 } }, new int[][] { { 0, -6 + i, 4 } }, new int[][] { { 0 } });
		}
		// 17 font: part g is glyph '!' + g
		final int[][] glyphParts = new int[94][];
		for (int g = 0; g < 94; g++) {
			// Each glyph is drawn from its own top-left corner, so the font set has parts but no
			// animations.
			glyphParts[g] = new int[] { g, 0, 0 };
		}
		frame(d, 112, fontCells, glyphParts, new int[0][]);
		// 18 UI
		frame(d, 111, new int[][] { { 0, 0, 8, 8 }, { 8, 0, 8, 8 }, { 16, 0, 8, 8 }, { 24, 0, 6, 6 }, { 32, 0, 3, 5 },
				{ 40, 0, 3, 3 }, { 48, 0, 3, 5 }, { 0, 8, 4, 4 }, { 8, 10, 64, 2 }, { 56, 0, 3, 3 } },
				new int[][] { { 0, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 }, { 3, 0, 0 }, { 4, 0, 1 }, { 5, 0, 2 }, { 6, 0, 1 },
						{ 7, 0, 0 }, { 8, -32, 5 }, { 9, 0, 2 } }, new int[0][]);
		// STRINGS[101] is "/f.bin".
		write(STRINGS[101].substring(1), b.toByteArray());
	}

	/*
	 * MAPS: '.' ground, ',' grass, '#' wall, 'o' rock (sheet B), '~' water (passable only by the
	 * jeep)
	 */
	static final String[][]	MAPS	= {
			{ "########################", "#......,.....#.........#", "#.,.......,..#...,.....#", "#......o.....#.........#", "#..####.............o..#", "#.....#..,.....,.......#", "#.,...#.......####.....#", "#.....#.........,#.....#", "#........o.......#..,..#", "#..,.........,...#.....#", "#......######.....o....#", "#.o....#...............#", "#......#...,.......##..#", "#.,.........o.......#..#", "#.....,.........,...#..#", "#...........,.......#..#", "#..,.......o...........#", "########################" },
			{ "########################", "#...,......o....,......#", "#.oo.....,....o........#", "#....##########...,..o.#", "#.,.....,.......o......#", "#....o.....,..#.....,..#", "#..#####......#...o....#", "#...,..#..,...#........#", "#.o....#......####..,..#", "#......#..o............#", "#..,.........,.....o...#", "#.....oo......#........#", "#..o.......,..#...o....#", "#......#......#........#", "#.,....#...o.....,.....#", "#......#...........o...#", "#...,.......,..........#", "########################" },
			{ "########################", "#.....,....~~~.....,...#", "#..o.......~~~.........#", "#..........~~~...o.....#", "#...,......~~~.........#", "#..........~~~.....,...#", "#.o........~~~.........#", "#.....,....~~~...o.....#", "#..........~~~.........#", "#...o......~~~.....,...#", "#..........~~~.........#", "#..,.......~~~.....o...#", "#..........~~~.........#", "#.....o....~~~.........#", "#..........~~~...,.....#", "#...,......~~~.........#", "#..........~~~.........#", "########################" },
			{ "########################", "#..........#...........#", "#.####.###.#.###.####..#", "#.#..#.#.#...#.#.#..#..#", "#.##.#.#.##.##.#.#.##..#", "#......................#", "#.####.###.#.###.####..#", "#.#..#.#.#.#.#.#.#..#..#", "#.##.#.##.#.##.#.##.#..#", "#......................#", "#..,.......o.....,.....#", "#.####.###...###.####..#", "#.#..#.#.#...#.#.#..#..#", "#.##.#.###...###.##.#..#", "#......................#", "#...,.........,........#", "#......................#", "########################" },
			{ "########################", "#....o.....,...o.......#", "#.o....oo.......oo..,..#", "#...,....o...o.....o...#", "#.oo......,.....o......#", "#....o...o..o.....,..o.#", "#.,....o.....,..o......#", "#..o.......oo......o...#", "#......,.o.....o.....,.#", "#.o...o.....,.....o....#", "#....,....o......o.....#", "#..o....o.....o.....o..#", "#......,....o.....,....#", "#.o.......o.....o......#", "#....o.........o....o..#", "#..,.....o.............#", "#......................#", "########################" },
			{ "########################", "#......................#", "#..,......~~~~.....,...#", "#.........~~~~.........#", "#...#######..#######...#", "#...#.............,#...#", "#...#..,......o....#...#", "#...#......,.......#...#", "#...########..#####....#", "#.,.......,............#", "#......................#", "#..o.......,.......o...#", "#......................#", "#...,..........,.......#", "#.........o............#", "#......................#", "#..,...............,...#", "########################" } };

	static void maps() throws Exception {
		// Tile sheet A per map: 123 and 125 alternate, with 124 as the wall sheet for every map.
		final int[] sheetA = { 123, 125, 123, 125, 123, 125 };
		final byte[][] entries = new byte[6][];
		for (int m = 0; m < 6; m++) {
			final String[] rows = MAPS[m];
			final int w = rows[0].length(), h = rows.length;
			final ByteArrayOutputStream b = new ByteArrayOutputStream();
			final DataOutputStream d = new DataOutputStream(b);
			d.writeShort(sheetA[m]);
			d.writeShort(124);
			d.writeShort(w);
			d.writeShort(h);
			final String kinds = ".,#o~";
			// tile and collision run parallel to kinds. Collision is 0 for ground and grass, 1 for
			// wall, 2 for rock and 3 for water.
			final int[] tile = { 0, 1, 0x20, 0x21, 3 };
			final int[] collision = { 0, 0, 1, 2, 3 };
			// The whole tile layer comes first, then the whole collision layer, each w * h bytes
			// row by row. A 24 x 18 map takes 8 + 2 * 432 = 872 bytes.
			for (int pass = 0; pass < 2; pass++) {
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						// A character missing from kinds gives index -1 and throws. A row shorter
						// than the first row also throws, and extra characters in a longer row are
						// skipped.
						final int k = kinds.indexOf(rows[y].charAt(x));
						d.writeByte((pass == 0) ? tile[k] : collision[k]);
					}
				}
			}
			entries[m] = b.toByteArray();
		}
		// STRINGS[102] is "/m.bin".
		write(STRINGS[102].substring(1), table(entries));
	}

	/*
	 * LEVELS: {type, variant, flags, typeIndex, x, y, energy/radius/amount, kind, string, extra}
	 */
	static final int[][][]	LEVELS	= {
			{ { 0, 0, 12, 12, 20, 20, 0, 0, 0, 0 }, { 1, 0, 12, 0, 20, 20, 40, 0, 0, 0 },
			{ 1, 0, 8, 1, 100, 100, 8, 1, 4, 0 }, { 2, 1, 12, 1, 150, 40, 12, 1, 5, 1 },
			{ 3, 0, 8, 2, 100, 44, 0, 0, 11, 2 }, { 8, 2, 8, 12, 20, 20, 16, 0, 7, 0 }, { 8, 1, 8, 12, 160, 100, 16, 0, 8, 0 },
			{ 8, 0, 8, 12, 176, 108, 10, 0, 0, 0 }, { 10, 0, 8, 11, 80, 56, 0, 3, 0, 0 }, { 11, 0, 8, 3, 40, 60, 10, 0, 0, 0 },
			{ 11, 0, 8, 4, 70, 76, 2, 0, 0, 0 }, { 11, 0, 8, 5, 124, 24, 1, 0, 0, 0 }, { 11, 0, 8, 6, 20, 108, 5, 0, 0, 0 },
			{ 12, 2, 8, 1, 120, 64, 8, 1, 6, 0 } },
			{ { 0, 0, 12, 12, 20, 20, 0, 0, 0, 0 }, { 1, 0, 12, 0, 20, 76, 40, 0, 0, 0 },
			{ 1, 0, 8, 1, 90, 40, 8, 1, 4, 0 }, { 1, 0, 8, 1, 150, 70, 8, 1, 0, 0 }, { 3, 0, 8, 2, 36, 36, 0, 0, 13, 1 },
			{ 8, 0, 8, 12, 176, 20, 10, 0, 0, 0 }, { 11, 0, 8, 3, 130, 24, 10, 0, 0, 0 }, { 11, 0, 8, 5, 60, 84, 1, 0, 0, 0 } },
			{ { 0, 1, 12, 12, 52, 60, 0, 0, 0, 0 }, { 1, 0, 12, 0, 20, 20, 40, 0, 0, 0 },
			{ 1, 0, 8, 1, 150, 20, 8, 1, 6, 0 }, { 1, 0, 8, 1, 150, 70, 8, 1, 0, 0 }, { 3, 0, 8, 2, 20, 120, 0, 0, 9, 1 },
			{ 4, 0, 12, 12, 52, 60, 0, 0, 0, 0 }, { 8, 1, 8, 12, 76, 60, 12, 0, 10, 0 }, { 8, 0, 8, 12, 176, 76, 10, 0, 0, 0 },
			{ 11, 0, 8, 4, 28, 80, 2, 0, 0, 0 } },
			{ { 0, 0, 12, 12, 20, 20, 0, 0, 0, 0 }, { 1, 0, 12, 0, 20, 12, 40, 0, 0, 0 },
			{ 1, 0, 8, 1, 100, 44, 8, 1, 4, 0 }, { 2, 1, 12, 1, 150, 76, 12, 1, 5, 1 }, { 8, 2, 8, 12, 40, 12, 16, 0, 17, 0 },
			{ 8, 0, 8, 12, 176, 76, 10, 0, 0, 0 }, { 10, 0, 8, 11, 90, 76, 0, 3, 0, 0 }, { 11, 0, 8, 3, 60, 44, 10, 0, 0, 0 },
			{ 12, 2, 8, 1, 120, 12, 8, 1, 6, 1 } },
			{ { 0, 0, 12, 12, 20, 20, 0, 0, 0, 0 }, { 1, 0, 12, 0, 12, 84, 40, 0, 0, 0 },
			{ 1, 0, 8, 1, 80, 36, 8, 1, 4, 0 }, { 1, 0, 8, 1, 140, 60, 8, 1, 0, 0 }, { 3, 0, 8, 2, 60, 84, 0, 0, 14, 1 },
			{ 8, 0, 8, 12, 176, 12, 10, 0, 0, 0 }, { 11, 0, 8, 5, 100, 84, 1, 0, 0, 0 } },
			{ { 0, 0, 12, 12, 20, 20, 0, 0, 0, 0 }, { 1, 0, 12, 0, 12, 12, 40, 0, 0, 0 },
			{ 1, 0, 8, 1, 100, 52, 8, 1, 4, 0 }, { 2, 1, 12, 1, 150, 76, 12, 1, 5, 1 }, { 3, 0, 8, 2, 20, 44, 0, 0, 15, 1 },
			{ 8, 0, 8, 12, 176, 84, 10, 0, 0, 0 }, { 11, 0, 8, 6, 124, 76, 5, 0, 0, 0 } },
			{ { 0, 0, 12, 12, 20, 20, 0, 0, 0, 0 }, { 1, 0, 12, 0, 84, 52, 40, 0, 0, 0 },
			{ 3, 1, 12, 2, 100, 52, 0, 0, 16, 1 } } };

	// Packed entries: patrol waypoints, x and y in tiles
	static final int[][]	PACKED	= { { 10, 9, 16, 9 }, { 13, 1, 21, 1 } };

	static void levels() throws Exception {
		// Seven level entries, then the packed waypoint lists at index 7.
		final byte[][] entries = new byte[8][];
		for (int l = 0; l < 7; l++) {
			final ByteArrayOutputStream b = new ByteArrayOutputStream();
			final DataOutputStream d = new DataOutputStream(b);
			// Records start right after this count at byte 2, where GameObject.isCleared begins
			// walking.
			d.writeShort(LEVELS[l].length);
			for (int i = 0; i < LEVELS[l].length; i++) {
				final int[] o = LEVELS[l][i];
				// The leading 12 is the number of record bytes after itself, so readers move 1 +
				// 12 = 13 bytes per record. Flags of 12 are 0x8 | 0x4, and 8 is 0x8 alone.
				d.write(new byte[] { 12, (byte) o[0], (byte) o[1], (byte) o[2], (byte) o[3] });
				// X and Y are whole pixels. GameObject.load shifts them left by 8 into 8.8 fixed
				// point.
				d.writeShort(o[4]);
				d.writeShort(o[5]);
				// Each cast keeps the low 8 bits, so these fields must fit a byte.
				d.write(new byte[] { (byte) o[6], (byte) o[7], (byte) o[8], (byte) o[9] });
			}
			entries[l] = b.toByteArray();
		}
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(b);
		d.writeShort(PACKED.length);
		for (int i = 0; i < PACKED.length; i++) {
			// Each packed entry is a byte count followed by x, y tile pairs. GameObject turns tile
			// 10 into (10 << 11) + (4 << 8), the 8.8 form of pixel 84, the middle of that tile.
			d.writeShort(PACKED[i].length);
			for (int j = 0; j < PACKED[i].length; j++) {
				d.writeByte(PACKED[i][j]);
			}
		}
		entries[7] = b.toByteArray();
		// STRINGS[100] is "/l.bin".
		write(STRINGS[100].substring(1), table(entries));
	}

	/*
	 * SOUNDS: eight small MIDI files, a note list each
	 */
	static final String[]	SOUNDS	= { "48 55", "36 31", "72 76 79", "40 38", "60 57 53 48", "60 64 67 72", "60 64 67 64 65 69 72 69",
			"55 60 62 64" };

	static void sounds() throws Exception {
		final byte[][] entries = new byte[8][];
		for (int i = 0; i < 8; i++) {
			final String[] notes = SOUNDS[i].split(" ");
			final ByteArrayOutputStream t = new ByteArrayOutputStream();
			for (int j = 0; j < notes.length; j++) {
				final int n = Integer.parseInt(notes[j]);
				// Per note: delta 0, note on for channel 0 at velocity 100, then delta 48 and note
				// off. Note numbers must be 0-127 to be valid MIDI data bytes.
				t.write(new byte[] { 0, (byte) 0x90, (byte) n, 100, 48, (byte) 0x80, (byte) n, 0 });
			}
			// Delta 0 and the end-of-track meta event, FF 2F with length 0.
			t.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
			final ByteArrayOutputStream b = new ByteArrayOutputStream();
			final DataOutputStream d = new DataOutputStream(b);
			d.writeBytes("MThd");
			// Header length 6, then format 0 with a single track.
			d.writeInt(6);
			d.writeShort(0);
			d.writeShort(1);
			// 96 ticks per quarter note, so each 48-tick note lasts half a beat.
			d.writeShort(96);
			d.writeBytes("MTrk");
			// Track length is 8 bytes per note plus 4. For example, "48 55" gives 20.
			d.writeInt(t.size());
			d.write(t.toByteArray());
			entries[i] = b.toByteArray();
		}
		// Unlike the files named from STRINGS, the sound table's name is written directly.
		write("sound.bin", table(entries));
	}
}
