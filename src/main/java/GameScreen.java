/*
 * Runs the whole game on one full-screen canvas. A self-reposting run loop repaints each frame,
 * and paint passes control to updateState, which switches on gameState to draw menus, message
 * screens, the loading sequence or the live level, and to pick the next state from the key bits.
 * Every piece of state is a static field shared by all methods. Resources come from bundled binary
 * files through openResource or readResourceEntry into static buffers: strings, images, the frame
 * set, sounds, and level and map data. A level can start only after the load steps of state 12
 * have run in order, and scores and progress are kept in record stores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Being Runnable lets run post itself back to the display with callSerially each frame. The
 * drawing code assumes a 128x160 screen throughout.
 */
public final class GameScreen extends FullCanvas implements Runnable {

	/*
	 * HEADER START 
	 */
	public static boolean			running			= true;				// If the level is running or not
	/**
	 * Set by the constructor. Used for the display, resource lookups, app properties and
	 * destroyApp, and set to null once the loop stops.
	 */
	public static BIA				midlet;								// The midlet

	// Booleans
	private static boolean			active			= true;				// Game loop is active
	/**
	 * Incremented at the end of each paint. State 0 uses it as a script clock, and
	 * animateTransition resets it to 0 when a closing transition ends.
	 */
	public static int				frameCounter;						// Frame counter
	/**
	 * run waits until 100 ms past this time before reposting in states 0 and 4.
	 */
	public static long				lastFrameTime;						// Time that the last frame has been drawn

	// Some modes/caps
	public static Graphics			screenGraphics;						// Graphics to draw with
	/**
	 * Refreshed from screenGraphics on every paint. drawScrollingText swaps it briefly to render
	 * into an off-screen image.
	 */
	public static DirectGraphics	directGraphics;						// Transparency graphics
	static Menu						menuScreen		= null;

	// States and modes
	public static int				gameState;							// Game state, displays menus and other screens
	/**
	 * paint compares this with gameState to raise stateChanged for one frame.
	 */
	public static int				lastGameState;						// Last game state
	/**
	 * Holds the state that confirmation screens 7 and 8 return to on the right soft key; 10, 11
	 * and 18 are used.
	 */
	public static int				returnState;
	public static byte				saveSlot;
	public static boolean			soundOn			= true;				// Sound flag
	public static boolean			vibrationOn		= true;
	/**
	 * Set by updateObjects after a lost level has finished its slide; while it is set, keyPressed
	 * ignores every key.
	 */
	public static boolean			menuRequested;						// Request for menu
	public static boolean			levelLost;							// Flag for level ending
	/**
	 * True for the single updateState call after a state change or any key press. States 10 and 18
	 * use it to skip redrawing unchanged screens.
	 */
	public static boolean			stateChanged;						// Game state has changed after last frame
	public static int				titleId;
	public static int				bonus;
	public static boolean			showIntro		= true;
	/**
	 * Built once by drawScrollingText and reused while non-null, so it must be nulled before
	 * different text can be scrolled.
	 */
	public static Image				textImage;							// Image buffer for drawScrollingText
	public static Graphics			textGraphics;						// Graphics associated to this image
	private static DirectGraphics	textDirectGraphics;
	/**
	 * Width in pixels of the black side bars drawn by animateTransition; a value above 0 also
	 * blocks the pause key in state 4.
	 */
	public static short				transitionOffset;					// Transition effect offset
	public static int				loadStep;							// Current loading step
	public static int				textAlignMode;						// 1 = only draw text lines between y 29 and 145
	/**
	 * Aliases frameData[17] after loadFrameSet. Each glyph fragment takes four bytes (x, y, width,
	 * height), and drawText reads the width byte.
	 */
	public static byte[]			fontFragments;

	/**
	 * Indexed by a character minus U+00BF, covering U+00BF to U+00FF in 65 entries. Each value
	 * plus 30 is a word index into frame 17, the font frame.
	 */
	private final static byte		accentGlyphs[]	= { 88, 95, 94,
			101, 114, 105, 0, 0, 113, 90, 89, 102, 106, 92, 91, 103, 107, 0,
			74, 98, 93, 99, 112, 100, 0, 0, 97, 96, 104, 108, 0, 80, 80, 86,
			82, 75, 114, 105, 0, 0, 113, 83, 66, 73, 69, 78, 84, 72, 68, 0,
			74, 77, 79, 76, 0, 109, 0, 0, 81, 85, 71, 108, 0, 80, 0
																		};

	// HUD stuff
	private static int				lastEnergyDrawn		= 0;
	/**
	 * Starts at -1 so the first drawHud copies GameObject.slot.
	 */
	private static int				hudSlot				= -1;
	/**
	 * Pairs of values: the even index holds the current value and the odd index the value last
	 * drawn. drawHud redraws a number when the two differ.
	 */
	public static int[]				hudValues			= new int[8];	// HUD display values
	public static int				damageTimer;
	/**
	 * Any of bits 0x3 set forces drawHud to repaint the static HUD strip; the jeep branch compares
	 * against exactly 3.
	 */
	public static int				hudDirty;							// HUD requires update
	/**
	 * Moves one step per frame toward the requested offset during play. It becomes a pixel slide
	 * of hudLevel*5, and from 4 up the HUD is not drawn.
	 */
	public static int				hudLevel;							// HUD slide offset
	public static int				hudFlashTimer;						// HUD flashing counter

	// Sound stuff
	private static int				currentSoundId		= -1;
	/**
	 * One player per slot, created by loadSound from entries 0 to 7 of /sound.bin.
	 */
	private static Player[]			soundPlayers		= new Player[8];
	/**
	 * Holds the raw bytes for each player while loading, then is set to null by loadSounds.
	 */
	private static byte[][]			soundData			= new byte[8][];

	// Objects
	public static GameObject[]		objects;
	/**
	 * Number of entries filled in visibleObjects this frame by updateObjects.
	 */
	public static short				objectCount;						// Total number of sprites in list
	public static boolean			worldPaused;						// Stop sprite updates
	public static boolean			playerAlive;
	/**
	 * sortedIndex[j] is the list position at which object categories reach layerThresholds[j].
	 * updateObjects counts down timers only below sortedIndex[4].
	 */
	public static short[]			sortedIndex			= new short[7];	// Offsets for rendering sorted sprite list

	/*
	 * HEADER END
	 */

	/*
	 * LEVEL ENGINE START
	 */
	public final static byte		layerThresholds[]	= { 0, 1, 2, 3, 4,
			13, 19															};

	/**
	 * Drawn each frame at the player's position with type 13 plus the player's skin, beneath the
	 * other sprites.
	 */
	public static GameObject		effectObject;
	public static int				creditsScroll;						// Scrolling text position
	public static boolean			creditsScrolled;					// Scrolling text has finished

	/*
	 * LEVEL ENGINE END
	 */

	// Resource reading
	static byte[]					resourceBuffer;
	/**
	 * Holds the entry count while openResource reads the offset table, then the byte length of the
	 * selected entry.
	 */
	static int						resourceSize;
	/**
	 * Left positioned at the start of the selected entry by openResource and closed by
	 * closeResource.
	 */
	static DataInputStream			resourceStream;

	// Strings
	public static byte[]			tempBuffer;
	/**
	 * Start of each string inside tempBuffer; stringLengths holds the byte count, so getString can
	 * rebuild any string on demand.
	 */
	public static short[]			stringOffsets;
	public static short[]			stringLengths;
	static String					currentString;
	public static String			playerName;

	// Level
	public static byte[]			levelData;
	/**
	 * Index of the current level. 6 runs the credits path, and enterName sets it to -1 briefly so
	 * loadProgress saves a fresh game.
	 */
	public static byte				levelIndex;
	/**
	 * A 136x136 back buffer of 17x17 tiles, filled by updateTileCache with wraparound and blitted
	 * in four pieces by drawMap.
	 */
	private static Image			backBuffer;
	private static Graphics			backGraphics;
	private static DirectGraphics	backDirectGraphics;
	/**
	 * After loadMapData, one byte per cell (tile index and flip flags) followed by the collision
	 * types packed four cells to a byte.
	 */
	public static byte[]			tileMap;
	/**
	 * Image resource ids for the two tilesets. Their images live at images[id - 111].
	 */
	public static int				tilesetIdA;
	public static int				tilesetIdB;
	public static int				mapWidth;
	public static int				mapHeight;
	public static Image				tilesetImageA;
	public static Image				tilesetImageB;
	public static int				tileWidthA;
	public static int				tileHeightA;
	public static int				tileWidthB;
	public static int				tileHeightB;
	/**
	 * Number of 8-pixel tile columns in tileset A. updateTileCache uses it for tileset B too.
	 */
	public static int				tilesPerRow;
	/**
	 * Slot is the resource id minus 111 (see loadImage). releaseResources keeps slot 1, the font;
	 * slot 15 holds the menu background and slot 16 the startup image.
	 */
	public static Image[]			images				= new Image[17];
	public static boolean[]			packedNeeded;
	/**
	 * Loaded at load step 12. loadImage returns without loading some of these ids for particular
	 * levels.
	 */
	public static final int[]		levelImageIds		= { 122, 121, 113, 118, 120, 115, 119, 111, 114, 116 };
	/**
	 * When non-zero, selects the palette of font image 112 used by drawText; 0 uses the plain font
	 * in images[1].
	 */
	public static int				textStyle;
	public static int				lastTextStyle;
	public static Image				highlightImage;
	/**
	 * Raw font entry kept after the first read, so a palette switch only rebuilds the image and
	 * never reopens the file.
	 */
	public static byte[]			cachedFontData;
	/**
	 * Byte length of the last entry read by readResourceEntry; loadImage passes it to
	 * Image.createImage.
	 */
	public static int				lastResourceLength;

	// Map camera
	private static int				cameraTileX;
	private static int				cameraTileY;
	/**
	 * Right and bottom tile coordinates currently held in the back buffer; drawMap uses them to
	 * find which strip is new.
	 */
	private static int				cameraRight;
	private static int				cameraBottom;
	/**
	 * Forces drawMap to rebuild the whole back buffer on its next call.
	 */
	public static boolean			cameraDirty;
	public static int				flipWidth;
	public static int				flipHeight;

	/**
	 * Per-frame draw list built by updateObjects. Slots counting down from objectTotal + 14
	 * temporarily hold colliding category-1 objects until they are appended.
	 */
	static GameObject[]				visibleObjects;
	/**
	 * Object record count, read from the first two bytes of levelData.
	 */
	public static int				objectTotal;
	/**
	 * Byte offset of each object record in levelData. Record byte 0 holds the length of the rest
	 * and byte 1 the type.
	 */
	public static int[]				objectOffsets;
	/**
	 * Indexed by an object record's type byte; isNearPlayer adds the value as a margin around the
	 * view.
	 */
	public static final byte[]		spriteInfo			= { 8, 26, 27, 33, 61, 16, 8, -1, -1, -1, 70, 19, 20, 67, 13, 49 };

	// Notices
	public static int				messageValue;
	/**
	 * For auto-expiring notices it counts up to 28. Types 2 and 3 do not count, and paint jumps it
	 * to 28 when a key in noticeKeys is pressed.
	 */
	public static int				messageTimer;
	public static int				messageWidth;
	public static int				messageType;
	/**
	 * Key bit mask that dismisses the current notice in paint during play.
	 */
	public static int				noticeKeys;
	public static String			messageText;
	/**
	 * Object slot that a speech label follows; drawNotice resets it to -1 when no message is
	 * showing.
	 */
	public static int				targetObject		= -1;
	public static Image				messageImage;
	public static Graphics			messageGraphics;

	// Keys
	public static int				heldKeys;
	/**
	 * keyPressed overwrites this with the bit of the latest key only. paint clears it after each
	 * frame, so it means "pressed this frame", while heldKeys tracks held keys.
	 */
	public static int				pressedKeys;
	public static long				lastKeyTime;
	public static boolean			paused;

	// Records
	static RecordStore				recordStore			= null;
	/**
	 * Ten records of 10 bytes each, holding a little-endian score in bytes 0-3 and six name
	 * characters in bytes 4-9. Byte 100 holds the vibration flag.
	 */
	public static byte[]			scoreRecords		= new byte[101];
	public static int				newScoreRank;
	/**
	 * Byte 0 holds the next level, bytes 1-4 a little-endian score and bytes 5-10 the player name.
	 */
	static byte[]					progressRecord		= new byte[11];
	/**
	 * A zero in the first character means no name has been entered; saveScores and the menus test
	 * it.
	 */
	private static char[]			playerNameChars		= new char[6];
	private static int				nameCursor;
	public static int				nameTimer;
	/**
	 * Drives the letterbox bars and the lost-level sequence in updateObjects, and slides the HUD
	 * through drawHud.
	 */
	public static int				hudSlideTimer;
	public static GameObject		dialogueObject;
	public static byte[][]			packedEntries;
	public static int				packedCount;

	// Menus
	static byte[]					menuTable			= { 4, 5, 16, 21, 30, 8, 31, 30, 17, 66, 65, -128, -127, -126, 22, 7,
			2, 39, 33, 0, 0, 7, 41, 41, 0, 1, 2, 3, 4, 5, 6, 54, 54, 4, 65, -127, 21, 8, 7 };
	/**
	 * -1 means no menu is set up; handleMenuInput then calls setMenu with its default before
	 * reading keys.
	 */
	static byte						menuId				= -1;
	static byte						menuItemCount;
	/**
	 * String id of the first label in the current menu; label i is string menuFirstLabel + i.
	 */
	static int						menuFirstLabel;
	static byte						menuSelection		= -1;
	static byte						savedSelection;
	/**
	 * Parent menu while a submenu is open, or -1. The back key restores it together with
	 * savedSelection.
	 */
	static byte						savedMenuId			= -1;
	/**
	 * Kind of text page being shown, passed to openTextPages: 0 shows scores, 2 scrolls text,
	 * others page through labels.
	 */
	static byte						pageKind			= -1;
	static int						previousState;
	/**
	 * Values of 128 or more are drawn as single dots at y 134 with x = value - 128; the rest at y
	 * 125.
	 */
	public static final int[]		menuBarDots			= { 5, 23, 50, 94, 105, 114, 137, 139, 187, 212, 240 };
	public static boolean			redrawMenu			= true;
	public static int				scrollStartFrame;
	public static byte				pageIndex;
	public static byte				lastPage;
	static int						pageTextId;
	static int						pageTitleId;

	// Sprite frames
	public static int[]				frameIds;
	/**
	 * Per frame set, four bytes per fragment (x, y, width, height) locating it in the frame's
	 * source image.
	 */
	public static byte[][]			frameData;
	/**
	 * Write cursors into the shared partData and subPartData buffers while loadFrameSet reads
	 * frames.
	 */
	static short					partDataPos;
	static short					subPartDataPos;
	public static Image[]			frameImages;
	public static int[]				frameWidths;
	public static int[]				frameHeights;
	/**
	 * frameParts[frame][word] is the partData offset of a count byte followed by that many 3-byte
	 * fragment entries.
	 */
	public static short[][]			frameParts;
	public static byte[]			partData;
	/**
	 * frameSubParts[frame][piece] is the subPartData offset of a length byte followed by that many
	 * bytes, read through getFrameByte.
	 */
	public static short[][]			frameSubParts;
	public static byte[]			subPartData;

	/*
	 * Midlet on startup
	 */
	public GameScreen(BIA midlet) {

		/*
		 * Init game instance
		 */

		// Activate me
		GameScreen.midlet = midlet;
		// The canvas is made current before the loop thread starts, so the first repaint has a
		// display to target.
		Display.getDisplay(GameScreen.midlet).setCurrent(this);

		// Create a new thread
		new Thread(this).start();
	}

	/*
	 * Fundamental game methods
	 */
	public final void run() {
		// Each call renders one frame and then reposts itself with callSerially, so the loop
		// continues on the display's event thread until active is cleared.
		if (active) {

			// Get current time
			lastFrameTime = System.currentTimeMillis();

			// Call paint()
			repaint();
			// serviceRepaints blocks until paint has run, so the timing below measures the
			// finished frame.
			serviceRepaints();
			// Only states 0 and 4 are paced: the loop yields until 100 ms have passed since the
			// frame started, capping them at ten frames a second. Other states repost at once.
			do {
				Thread.yield();
			} while (((gameState == 4) || (gameState == 0))
					&& (System.currentTimeMillis() < (lastFrameTime + 100)));

			// Call run() later
			Display.getDisplay(midlet).callSerially(this);
		} else {
			// With active cleared by state 9, the loop ends here and is not reposted.
			midlet.destroyApp(true);
			midlet = null;
		}
	}

	/**
	 * Draws string 54 and the "MAIN MENU" text in a black box. isLoading picks the y of the marker
	 * from frame 18: 66 when true, 94 otherwise.
	 */
	public final void drawMainMenu(Graphics g, boolean isLoading) {

		g.setClip(0, 0, 128, 160);
		g.setColor(0x000000);

		g.fillRect(16, 20, 96, 120);

		drawString(54, 42, 66, 0x100);
		drawText("MAIN MENU", 42, 94, 0x100);
		if (isLoading) {
			drawFrame(18, 4, 37, 66, false, g, true);
		} else {
			drawFrame(18, 4, 37, 94, false, g, true);
		}
	}

	/*
	 * Paint canvas!
	 */
	protected final void paint(final Graphics g) {
		// paused is set by hideNotify. While it is set, nothing is updated or drawn and
		// frameCounter does not advance.
		if (paused) {
			return;
		}

		// Reference screenGraphics/directGraphics
		screenGraphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);

		// Check for game state change
		if ((lastGameState != gameState) || (pressedKeys != 0)) {
			// A key press also counts as a change, so screens that redraw only on stateChanged
			// refresh after any key.
			lastGameState = gameState;
			stateChanged = true;
		}

		// Update Game State
		updateState();
		stateChanged = false;

		// During play a key in noticeKeys ends a notice: setting messageTimer to 28 lets
		// drawNotice expire it and resume the world next frame. In this branch pressedKeys is not
		// cleared.
		if (((pressedKeys & noticeKeys) != 0) && (gameState == 4)) {
			noticeKeys = 0;
			messageText = null;
			messageTimer = 28;
		} else {
			clearKeyState();
		}

		// Yields the CPU and runs the garbage collector after every frame.
		gcAndYield();

		// Increment "always used" frame counter
		frameCounter++;
	}

	/*
	 * gcAndYield("Garbage collect and yield")
	 */
	public static final void gcAndYield() {
		Thread.yield();
		System.gc();
	}

	/**
	 * Renders the text once into a 128 x 7*lines image and afterwards only blits it at scrollY.
	 * Returns true once the whole image lies above clipY; for example, three lines (21 px) with
	 * clipY 20 return true when scrollY is below -1.
	 */
	public static final boolean drawScrollingText(final String s, final int scrollY,
			final int clipY, final int clipBottom) {
		// Line count from countLines; each text line is 7 pixels high.
		final int count = countLines(s);

		if (textImage == null) {

			// Backup current graphics
			final Graphics originalGraphics = screenGraphics;
			// drawText and fillColorRect always draw through screenGraphics and directGraphics, so
			// both are pointed at the image and restored afterwards.
			final DirectGraphics originalDirectGraphics = directGraphics;

			// Create image and get some graphics reference
			textImage = Image.createImage(128, 7 * count);
			textGraphics = textImage.getGraphics();
			textDirectGraphics = DirectUtils.getDirectGraphics(textGraphics);

			// Replace screenGraphics to get directed into the image
			directGraphics = textDirectGraphics;
			screenGraphics = textGraphics;

			// The image starts black so the text background matches the screen.
			fillColorRect(0, 0, 128, 7 * count, 0x000000);
			// Centred at x 64 across the 128-pixel image.
			drawText(s, 64, 0, 0x200);

			// Put back graphics
			screenGraphics = originalGraphics;
			directGraphics = originalDirectGraphics;
		}

		/*
		 * if the whole text has scrolled past the top return true
		 */
		if ((scrollY + (7 * count)) < clipY) {
			return true;
		}

		// Only the band from clipY to clipBottom is shown.
		screenGraphics.setClip(0, clipY, 128, clipBottom - clipY);
		screenGraphics.drawImage(textImage, 0, scrollY, Graphics.TOP | Graphics.LEFT);
		return false;
	}

	/*
	 * updateState ("Update game state")
	 */
	private final void updateState() {
		// Each case draws the screen for its state and reads pressedKeys to pick the next one.
		// Cases that return skip nothing else, since paint does the rest after this call.
		switch (gameState) {
			// Startup runs as a script on frameCounter. Frame 0 loads strings, shows the startup
			// image and reads records; frame 1 loads the frame set and font; frame 11 loads
			// sounds; frame 40 shows a text; from frame 90 a text scrolls.
			case 0: {// Startup loading
				if (frameCounter == 0) {
					loadStrings();
					loadImage(127);
					clearScreen();
					screenGraphics.drawImage(images[16], 64, 80, Graphics.HCENTER | Graphics.VCENTER);

					loadProgress(false); // load level progress
					saveScores(false, false); // load high scores

					// Progress byte 0 restores the next level, so the menu knows whether level
					// select applies.
					levelIndex = progressRecord[0];
				}
				if (frameCounter == 1) {
					new GameObject();
					// The frame set must exist before loadImage(112) builds the font, because
					// drawText reads frameParts[17] and fontFragments.
					loadFrameSet();
					loadImage(112);
					loadImage(111);
				}
				if (frameCounter == 40) {
					clearScreen();
					drawString(106, 64, 50, 0x200);
				}
				if (frameCounter == 11) {
					loadSounds();
				} else if ((frameCounter >= 90)) {
					clearScreen();
					// y = 140 - 3*(frameCounter - 90), so frame 90 draws at 140 and frame 100 at
					// 110. When the text has passed y 20, the counter jumps to 1821 to end startup
					// next check.
					if (drawScrollingText(getString(107),
							140 - 3 * (frameCounter - 90), 20, 140)) {
						frameCounter = 1821;
					}
				}
				// Reached after the scroll ends or by counting past 1820. The startup image and
				// scroll buffer are freed for the menus.
				if (frameCounter > 1820) {
					gameState = 1;
					nameTimer = 0;

					// deallocate logo image
					images[16] = null;
					textGraphics = null;
					textImage = null;
					textDirectGraphics = null;
				}
			}
				return;
			// Confirms starting a new game: 0x200000 clears the name and opens name entry,
			// 0x100000 returns to the main menu.
			case 17: {
				clearScreen();
				drawString(91, 64, 50, 0x200);

				// Soft key labels
				drawSoftKeys(44, 45);

				if ((pressedKeys & 0x200000) != 0) {
					playerNameChars = new char[6];
					gameState = 16;
				} else if ((pressedKeys & 0x100000) != 0) {
					gameState = 3;
					redrawMenu = true;
				}
			}
				break;

			// The first visit seeds "AAA" with the cursor on the third letter.
			case 16: {// Enter name
				if (playerNameChars[0] == 0) {
					playerNameChars[0] = 'A';
					playerNameChars[1] = 'A';
					playerNameChars[2] = 'A';
					nameCursor = 2;
				}
				enterName();
			}
				return;

			// Asks whether to enable sound; either soft key sets soundOn and opens the main menu.
			case 1: {
				textGraphics = null;
				textImage = null;

				handleMenuInput(0);

				drawMenu();

				System.gc();

				// The Menu object is built once with fixed lists and kept for state 22.
				if (menuScreen == null) {
					final String[] gameCodes = { "MDPL", "ASP2", "MNBO" };
					final String[] gameTexts = { "'The best game of billiards': Gamespot",
							"Extreme urban racing and ultimate cars!", "Bowl a strike with Midnight Bowling!",
							"VISIT YOUR GAME PORTAL TO DOWNLOAD MORE EXAMPLESOFT GAMES!" };
					menuScreen = new Menu(128, 160, midlet, this, 3, false, "BIA", gameCodes, gameTexts,
							"Press 5 to get it", "Press 5 to visit");
					Menu.setup("BIA", true, false, false, false);
				}

				// Sound on/off choice
				clearScreen();
				drawString(52, 64, 50, 0x200);

				// Soft key labels
				drawSoftKeys(44, 45);

				if ((pressedKeys & 0x100000) != 0) {
					soundOn = false;
					gameState = 3;
					redrawMenu = true;
				} else if ((pressedKeys & 0x200000) != 0) {
					soundOn = true;
					gameState = 3;
					redrawMenu = true;
				}
			}
				break;
			// Main menu. A carousel label is drawn by drawMenu, and playSound(6) is requested each
			// frame, which playSound ignores while that music is already playing.
			case 3: {// Main menu
				textGraphics = null;
				textImage = null;

				handleMenuInput(0);

				drawMenu();

				screenGraphics.setClip(0, 0, 128, 160);
				screenGraphics.setColor(0xF6F4ED);
				screenGraphics.fillRect(54, 137, 18, 11);

				// Selection 6 is the entry that handleMenuInput turns into state 22; it gets extra
				// artwork from Menu.
				if (menuSelection == 6) {
					Menu.drawMenuBackground(screenGraphics, 54, 137);
				}
				// handleMenuInput may have changed gameState, so music is requested only when
				// staying here and stopped when leaving.
				if (gameState == 3) {
					playSound(6);
				}
				if (gameState != 3) {
					// remove text highlight when leaving menu
					textStyle = 0;
					playSound(-1);
				}
			}
				break;

			// Shows an outlined title (drawTitleBox) and frees the back buffer. On select, titleId
			// picks the next screen: 50 the level result, 49 the failure screen, 51 the score
			// table.
			case 20: {
				drawTitleBox();
				backBuffer = null;
				backGraphics = null;

				gcAndYield();

				// Soft key labels
				drawSoftKeys(-1, 47);
				if ((pressedKeys & 0x201010) != 0) {
					if (titleId == 50) {
						gameState = 14;
						showIntro = true;
					} else if (titleId == 49) {
						gameState = 10;
					} else if (titleId == 51) {
						saveScores(false, false);
						openTextPages((byte) 0);
						previousState = 3;
						setMenu(0);
						menuSelection = 3;
					}
				}
			}
				return;
			// Converts key bits into codes 1-6 for Menu.handleInput; a true result returns to the
			// main menu.
			case 22: {
				// Translate pressed keys for the menu screen
				int key = 0;
				if ((pressedKeys & 0x101010) != 0) {
					key = 1;
				} else if ((pressedKeys & 0x200000) != 0) {
					key = 2;
				} else if ((pressedKeys & 0x0804) != 0) {
					key = 3;
				} else if ((pressedKeys & 0x2008) != 0) {
					key = 4;
				} else if ((pressedKeys & 0x0201) != 0) {
					key = 5;
				} else if ((pressedKeys & 0x8002) != 0) {
					key = 6;
				}
				if (menuScreen.handleInput(screenGraphics, key)) {
					gameState = 3;
					redrawMenu = true;
				}
			}
				break;

			// Confirmation from string 109. 0x200000 goes to the level intro and resets the menu,
			// 0x100000 returns to the pause menu.
			case 21: {
				clearScreen();

				drawString(109, 64, 50, 0x200);

				// Soft key labels
				drawSoftKeys(44, 45);

				if ((pressedKeys & 0x200000) != 0) {
					gameState = 18;

					menuId = savedMenuId = -1;
					images[15] = null;
				} else if ((pressedKeys & 0x100000) != 0) {
					gameState = 11;
					menuId = 3;
				}
			}
				break;
			// Text pages: draw, then handle paging and back keys.
			case 6: {
				drawTextPages();
				updateTextPages();
			}
				return;
			// Quit confirmation. Yes goes to state 9; no goes back to the pause menu when entered
			// from it (returnState 11), otherwise to the main menu.
			case 7: {
				clearScreen();
				drawString(90, 64, 50, 0x200);

				// Soft key labels
				drawSoftKeys(44, 45);

				if ((pressedKeys & 0x200000) != 0) {
					gameState = 9;
				} else if ((pressedKeys & 0x100000) != 0) {
					if (returnState == 11) {
						gameState = 11;
						returnState = 0;
					} else {
						gameState = 3;
						menuId = 0;
					}
				}
			}
				return;

			// Leave-game confirmation. Yes frees level resources and returns to the main menu; no
			// returns to the screen recorded in returnState.
			case 8: {
				clearScreen();
				// Quit to main menu?
				drawString(89, 64, 50, 0x200);

				// Soft key labels
				drawSoftKeys(44, 45);

				if ((pressedKeys & 0x200000) != 0) {
					// Leave the game
					releaseResources();
					gameState = 3;
					redrawMenu = true;
				} else if ((pressedKeys & 0x100000) != 0) {
					if (returnState == 18) {
						gameState = 18;
						returnState = 0;
					}
					else if (returnState == 10) {
						gameState = 10;
					}
					// else return to the pause menu
					else {
						gameState = 11;
						menuId = 3;
					}
				}
			}
				return;

			// Clearing active makes run call destroyApp instead of reposting.
			case 9: {
				// Quit game
				active = false;
			}
				break;
			// Failure screen after a lost level, showing the player name and string 84 plus 86 for
			// levels 0-2 or 85 after.
			case 10: {
				// nameTimer is set to 0 on entry and only enterName advances it, so this screen
				// normally redraws every frame.
				if ((!stateChanged) && (nameTimer == 80)) {
					return;
				}

				backDirectGraphics = null;

				drawMessage(49,
						new StringBuffer().append(playerName).append(" ")
						.append(getString(84)).append(
								(levelIndex <= 2 ? getString(86)
										: getString(85))).toString());

				drawSoftKeys(57, 58);

				// Select asks for confirmation before leaving, returning here on no; 0x100000
				// frees resources and retries through the level intro.
				if ((pressedKeys & 0x201010) != 0) {
					returnState = 10;
					gameState = 8;
				}
				if ((pressedKeys & 0x100000) != 0) {
					releaseResources();
					gameState = 18;
				}
			}
				break;

			// Pause menu. hudDirty forces the HUD to repaint fully when play resumes.
			case 11: {
				/*
				 * pause menu
				 */
				handleMenuInput(3);

				drawOptions();

				hudDirty |= 0x3;
			}
				return;

			// Loading runs one step per frame, with loadStep rising by 4. Work happens at 0, 4, 8,
			// 12, 84, 88 and 100; steps 16 to 80 (17 frames) only redraw the percentage.
			case 12: {
				// Loading level
				if (levelIndex != 6) {
					// Level 6 has no title card; it clears the screen and resets the credits
					// scroll.
					drawMessage(60 + levelIndex, getString(72 + levelIndex));
				} else {
					clearScreen();
					creditsScroll = 0;
				}

				drawText(
						new StringBuffer().append(getString(92)).append(
								loadStep).append("%").toString(), 127, 152,
								0x300);

				// Step 0 frees the previous level before anything new is loaded.
				if (loadStep == 0) {
					// Deallocate all current assets
					releaseResources();
				} else if (loadStep == 4) {
					// Load level data
					loadLevelData();

					// packedNeeded is sized from the packed count read by loadLevelData.
					packedNeeded = new boolean[packedCount];
					// Records start at offset 2. Each record's byte 0 holds the length of the
					// rest, so offset advances by 1 + that byte.
					objectTotal = readUShort(levelData, 0);

					// Flag the packed entries needed by this level's objects
					int i, offset = 2;
					byte id;

					for (i = 0; i < objectTotal; i++) {
						id = levelData[offset + 1];

						// Type-12 records with byte 2 equal to 2 name a packed entry by their byte
						// at offset + 12; only flagged entries are kept by loadPackedData.
						if ((id == 12) && (levelData[offset + 2] == 2)) {
							packedNeeded[levelData[offset + 9 + 3]] = true;
						}
						offset += 1 + levelData[offset];
					}

					// The level data is dropped here to free memory and reloaded at step 84, after
					// the large images.
					levelData = null;

					gcAndYield();
				} else if (loadStep == 8) {
					// Load tile map
					loadMapData();
					gcAndYield();
				} else if (loadStep == 12) {
					// Load level images
					for (int i = 0; i < levelImageIds.length; i++) {
						loadImage(levelImageIds[i]);
					}
					gcAndYield();
				} else if (loadStep == 80 + 4) {
					// Load tileset images
					loadImage(tilesetIdA);
					loadImage(tilesetIdB);

					tilesetImageA = images[tilesetIdA - 111];
					tilesetImageB = images[tilesetIdB - 111];

					// Tileset widths/heights
					tileWidthA = tilesetImageA.getWidth();
					tileHeightA = tilesetImageA.getHeight();
					tileWidthB = tilesetImageB.getWidth();
					tileHeightB = tilesetImageB.getHeight();
					// Tiles are 8 pixels wide, so this is the number of tile columns in tileset A.
					tilesPerRow = tilesetImageA.getWidth() / 8;
					// Reloaded because step 4 freed it; loadLevelSprites and isNearPlayer read it
					// during play.
					loadLevelData();
					gcAndYield();
				} else if (loadStep == 80 + 8) {
					// Creates the object arrays and the player from levelData, then reads the
					// flagged packed entries; packedNeeded is no longer needed afterwards.
					loadLevelSprites();
					gcAndYield();
					loadPackedData();
					gcAndYield();
					packedNeeded = null;
				}
				// Create backbuffer
				else if (loadStep == 80 + 20) {
					// Restores score and name from the record and resets grenades and medkits to
					// -1.
					loadProgress(false);

					// 136 pixels hold 17 tiles, enough for the 17 columns and rows drawMap keeps
					// cached.
					backBuffer = Image.createImage(136, 136);
					backGraphics = backBuffer.getGraphics();
					backDirectGraphics = DirectUtils
					.getDirectGraphics(backGraphics);

					// prepare(true) runs before the player is reset and play begins.
					GameObject.prepare(true);

					// Done, level is about to start
					loadStep = -2;
					// -2 plus the 4 added below leaves loadStep at 2. The side bars start 64 px
					// wide and open during play.
					transitionOffset = 64;

					if (playerName == null) {
						playerName = getString(97);
					}

					GameObject.player.reset();

					gameState = 4;
					returnState = 4;

					creditsScrolled = false;
				}

				// Advances one step per frame; the exact step values above must stay multiples of
				// 4 to be reached.
				loadStep += 4;
				gcAndYield();
			}
				return;
			// Plays the closing transition with the highlighted font loaded, then shows title 50
			// once the bars pass 70 px.
			case 13: {

				if (textStyle != 1) {
					textStyle = 1;
					loadImage(112);
				}

				animateTransition(true);

				if (transitionOffset >= 70) {
					titleId = 50;
					gameState = 20;
					transitionOffset = 0;
				}
			}
				break;
			// Level result: a bonus line flashes every 4 frames and the pickup count is shown.
			// showIntro false only blanks the area.
			case 14: {// Level complete
				String resultText = getString(79);

				if (showIntro) {
					if (bonus > 0) {
						resultText = new StringBuffer().append(getString(78))
						.append("^^").toString();
					}
					drawMessage(50, new StringBuffer().append(resultText)
							.append("^^").append(getString(29)).append("^")
							.append(GameObject.pickupCount).toString());
				} else {
					fillColorRect(0, 48, 128, 160, 0x000000);
				}

				if ((bonus > 0) && ((frameCounter % 8) < 4)) {
					textStyle = bonus;
					drawText(new StringBuffer().append("^^").append(
							getString(79 + bonus)).toString(), 64, 55,
							0x200);
					textStyle = 0;
				}
				// Select
				drawSoftKeys(-1, 47);

				if ((pressedKeys & 0x201010) != 0) {

					// After level 5 the high scores are loaded and then the new score is inserted.
					if (levelIndex == 5) {
						saveScores(false, false);

						// do insert
						saveScores(true, false);
					}

					// Resources are freed before choosing the next screen, so every path below
					// starts from a clean level.
					releaseResources();

					// After level 6, the final credits level, progress wraps to 0 and title 51
					// leads to the score table. Entering level 6 skips the intro and loads at
					// once.
					if (levelIndex >= 6) {
						levelIndex = 0;
						titleId = 51;
						gameState = 20;
					} else {
						++levelIndex;

						if (levelIndex == 6) {
							gameState = 12;
							loadStep = 0;
						} else {
							gameState = 18;
						}
					}
				}
			}
				break;

			// Live play: updateObjects runs the world and draws the whole frame.
			case 4: {
				// The right soft key opens the pause menu only when no dialogueObject is active and
				// the transition has finished.
				if ((pressedKeys & 0x100000) != 0) {
					if ((dialogueObject == null) || (dialogueObject.dismissed)) {
						if (transitionOffset <= 0) {
							gameState = 11;
						}
					}
				}

				// updateObjects may set menuRequested when a lost level has finished its slide.
				updateObjects();

				// Activate the menu request
				if (menuRequested) {
					// A lost level plays sound 4 and shows title 49, whose select leads to the
					// failure screen in state 10.
					menuRequested = false;
					hudSlideTimer = 0;

					titleId = 49;
					gameState = 20;

					if (titleId == 49) {
						playSound(4);
					}

					nameTimer = 0;
				}
			}
				return;

			// Level intro. Music 7 starts once, and the card is redrawn only when something
			// changed.
			case 18: {// Level intro
				if (currentSoundId != 7) {
					playSound(7);
				}

				// Keys set stateChanged through paint, so key presses are still seen here.
				if (!stateChanged) {
					return;
				}

				drawMessage(60 + levelIndex, getString(72 + levelIndex));
				drawSoftKeys(46, 47);

				// Select
				if ((pressedKeys & 0x201010) != 0) {
					gameState = 12;
					loadStep = 0;
				} else if ((pressedKeys & 0x100000) != 0) {
					gameState = 8;
					returnState = 18;
					redrawMenu = true;
				}
			}
				break;
			default:
				break;
		}
	}

	/*
	 * releaseResources ("Release in-game resources to free memory")
	 */
	public static final void releaseResources() {
		// Reset notification flags
		messageTimer = 0;

		// Reset packed entries
		if (packedEntries != null) {
			// Each packed entry is released before the array itself is dropped.
			for (int i = 0; i < packedCount; i++) {
				packedEntries[i] = null;
			}
		}
		packedEntries = null;
		packedCount = 0;

		// Clean various sprite allocs
		running = true;

		// Every global object is released and nulled, so none outlives the level.
		if (dialogueObject != null) {
			dialogueObject.release();
			dialogueObject = null;
		}

		if (GameObject.player != null) {
			GameObject.player.release();
			GameObject.player = null;
		}

		if (GameObject.targetRef != null) {
			GameObject.targetRef.release();
			GameObject.targetRef = null;
		}
		if (GameObject.scratchObject != null) {
			GameObject.scratchObject.release();
			GameObject.scratchObject = null;
		}
		if (GameObject.secondaryObject != null) {
			GameObject.secondaryObject.release();
			GameObject.secondaryObject = null;
		}
		if (effectObject != null) {
			effectObject.release();
			effectObject = null;
		}

		// objects and visibleObjects have the same length (objectTotal + 15), so one index clears
		// both.
		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] != null) {
					objects[i].release();
					objects[i] = null;
				}
				visibleObjects[i] = null;
			}
			objects = null;
		}

		visibleObjects = null;
		objectOffsets = null;

		levelLost = false;

		levelData = null;

		// Image slot 1, the base font, is kept so menus can still draw text.
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				if (i != 1) {
					images[i] = null;
				}
			}
		}

		// Frames 17 and 18 are kept; the text and icon drawing on menus goes through them.
		if (frameImages != null) {
			for (int i = 0; i < frameImages.length; i++) {
				if ((i != 17) && (i != 18)) {
					frameImages[i] = null;
				}
			}
		}

		tilesetImageA = tilesetImageB = null;
		tileMap = null;
		backBuffer = null;
		backGraphics = null;
		backDirectGraphics = null;

		// Per-level counters go back to zero for the next level.
		GameObject.pickupCount = GameObject.unlockCount = GameObject.grenades = GameObject.medkits = 0;

		worldPaused = GameObject.inJeep = false;
		GameObject.kills = 0;

		// The scroll image is dropped, so the next drawScrollingText renders its own text.
		textGraphics = null;
		textImage = null;
		textDirectGraphics = null;

		gcAndYield();
	}

	/*
	 * clearScreen ("Clear everything with black")
	 */
	public static final void clearScreen() {
		fillColorRect(0, 0, 128, 160, 0x000000);
	}

	/*
	 * animateTransition ("Animate transition quad")
	 */
	private static final void animateTransition(final boolean rising) {
		// Side bars are transitionOffset wide, and the top and bottom bars scale by 160/128. At
		// offset 64 the sides are 64 px and the top and bottom 80 px, covering the screen.
		fillColorRect(0, 0, transitionOffset, 160, 0x000000);
		fillColorRect(128 - transitionOffset, 0, 128, 160, 0x000000);

		fillColorRect(transitionOffset, 0, 128 - transitionOffset,
				((transitionOffset * 160) / 128), 0x000000);
		fillColorRect(transitionOffset, 160 - ((transitionOffset * 160) / 128),
				128 - transitionOffset, 160, 0x000000);

		// Closing grows the bars by 3 per frame while the offset is at most 70; state 13 stops at
		// 70 or more.
		if (rising) {
			// Update offset and check
			if (transitionOffset <= 70) {
				transitionOffset += 3;
			}
		} else {
			// Decrease and zero check
			transitionOffset -= 3;

			// Opening shrinks the bars by 3. From 64 this reaches 1 and then -2, which is clamped
			// to 0, and restarting frameCounter and repainting the HUD marks the start of play.
			if (transitionOffset <= 0) {
				transitionOffset = 0;
				frameCounter = 0;
				hudDirty = 3;
			}
		}
	}

	/*
	 * drawSoftKeys
	 */
	private static final void drawSoftKeys(final int right, final int left) {
		// -1 skips a label. The right label is right-aligned at x 123 and the left left-aligned at
		// x 5, both at y 151.
		if (right != -1) {
			drawString(right, 123, 151, 0x300); // RIGHT
		}
		if (left != -1) {
			drawString(left, 5, 151, 0x100); // LEFT
		}
	}

	/*
	 * countLines("Count lines in string")
	 */
	private static final int countLines(final String s) {
		// '^' separates lines: "A^B" gives 2, an empty string 1 and null 0.
		if (s != null) {
			int lines = 1;
			int i = 0;

			while (i < s.length()) {
				if (s.charAt(i++) == '^') {
					lines++;
				}
			}

			return lines;
		}
		return 0;
	}

	/*
	 * drawString("Draw text")
	 */
	public static final int drawString(final int stringId, final int x,
			final int y, final int alignment) {
		// Convenience method to draw text from string id
		return drawText(getString(stringId), x, y, alignment);
	}

	/*
	 * drawText("Draw text with aligment")
	 * 
	 * Width = Return & 0xFFFF, next y = Return >> 16
	 */
	public static final int drawText(String s, final int x, int y,
			final int alignment) {
		// The highlight image is rebuilt only when the style differs from the last one built.
		if (textStyle != 0) {
			if (textStyle != lastTextStyle) {
				// Reload the font image with the palette of this style
				loadImage(112);
				lastTextStyle = textStyle;
			}
			// frame 17 is the font; swapping its image here makes drawFrame use the chosen palette
			// for this call.
			frameImages[17] = highlightImage;
		} else {
			frameImages[17] = images[1];
		}
		// A null string draws nothing and returns the y passed in, not the packed value.
		if (s == null) {
			return y;
		}

		int i;
		// Replace '`' with the player name
		while ((i = s.indexOf('`')) != -1) {
			// Each backquote is replaced by playerName, repeating until none is left.
			if (i == 0) {
				s = new StringBuffer().append(playerName).append(s.substring(1))
				.toString();
			} else if (i == (s.length() - 1)) {
				s = new StringBuffer().append(s.substring(0, i)).append(
						playerName).toString();
			} else {
				s = new StringBuffer().append(s.substring(0, i)).append(
						playerName).append(s.substring(i + 1)).toString();
			}
		}

		// Length, line start, position, line width, max width
		final int len = s.length();
		// j scans ahead to measure a line; lineStart marks where its drawing starts.
		int lineStart = 0;
		int j = 0;
		int w = 0;
		int maxw = 0;

		// Get target graphics and text alignment
		final Graphics g = ((alignment & 0x20000) == 0x20000)
		? messageGraphics
				: screenGraphics;
		// Bit 0x20000 sends drawing to messageGraphics. The low 16 bits choose alignment: 0x300
		// right, 0x200 centre, anything else left.
		final int align = (alignment & 0xFFFF);

		// Outer loop for lines, inner for characters
		while (lineStart < len) {
			// Measures the line up to '^'. Each glyph adds its width plus 1, and an unknown
			// character adds 3 + 1.
			while (j < len) {
				final char c = s.charAt(j++);
				if (c == '^') {
					break;
				}
				byte charWidth;
				if ((c >= '!') && (c <= '~')) {
					// Glyph width comes from the font's fragment table. partData[frameParts[17][g]
					// + 1] is the first fragment index of glyph g; << 2 selects its 4-byte record
					// (x, y, w, h), and + 2 picks w. Example: fragment 5 reads fontFragments[22].
					charWidth = fontFragments[(partData[frameParts[17][c - '!'] + 1] << 2) + 2];
				} else if ((c >= '\u00bf') && (c <= '\u00ff')) {
					// Accented characters reuse the font through accentGlyphs offset by 30.
					charWidth = fontFragments[(partData[frameParts[17][30 + accentGlyphs[c
					                                                                  - '\u00bf']] + 1] << 2) + 2];
				} else {
					charWidth = 3;
				}
				w += charWidth + 1;
			}

			// Horizontal alignment
			int hAlign = x;
			// For right alignment x is the right edge. For centre, a 21 px line at x 64 starts at
			// 64 - (11 - 1) = 54.
			if (align == 0x300) {
				hAlign -= w;
			} // AlignRight
			else if (align == 0x200) {
				hAlign -= ((w + 1) / 2) - 1;
			} // AlignCenter
			int minY = 0, maxY = 999;
			// Mode 1 draws only lines between y 29 and 145, while y still advances for every line.
			if (textAlignMode == 1) {

				minY = 29;
				maxY = 145;

			}
			// Loop trough text characters
			for (i = lineStart; i < j; i++) {
				// The range ends at j, which includes the '^', so the loop stops on it.
				int c = s.charAt(i);
				// If char outside font range
				if (c < 128) {
					if (c == '^') { // New line
						break;
					}
					if ((c < '!') || (c > '~')) {
						hAlign += 4;
						continue;
					}
					c -= '!';
				} else if (c == '\u00a1') {
					// U+00A1 maps straight to glyph 117.
					c = 117;
				} else {
					if ((c < '\u00bf') || (c > '\u00ff')) {
						hAlign += 4;
						continue;
					}
					c = accentGlyphs[c - '\u00bf'] + 30;
				}
				// Glyphs at negative x are skipped but still advance the pen.
				if ((hAlign >= 0) && (y >= minY)
						&& (y <= maxY)) {
					drawFrame(17, c, hAlign, y, false, g, true);
				}
				// The pen advances by the glyph's fragment width plus one pixel, matching the
				// measure pass.
				hAlign += fontFragments[(partData[frameParts[17][c] + 1] << 2) + 2]
				                                                            + 1;
			}

			// Advance to next line and calculate maximum width
			lineStart = j;
			// Each line adds 7 pixels; the result keeps the widest line.
			maxw = (maxw > w) ? maxw : w;
			w = 0;
			y += 7;

		}
		// Packed as width in the low 16 bits and the next y in the high bits; a 40 px line drawn
		// at y 10 returns 40 + (17 << 16).
		return maxw + (y << 16);
	}

	/*
	 * drawTitleBox ("Draw outlined title text")
	 */
	public static final int drawTitleBox() {
		textStyle = 0;
		// Title 51 sits 13 px above centre and others 4 px; the extra -4 below shifts both.
		final int titleY = 80 - ((titleId == 51) ? 13 : 4);

		// Nine copies offset by 0-2 px make a thick outline for the highlighted copy drawn on top
		// at the middle offset.
		for (int x = 0; x < 3; x++) {
			for (int y = 0; y < 3; y++) {
				drawString(titleId, 64 + x, titleY + y - 4, 0x200);
			}
		}

		// Highlighted text on top
		textStyle = 1;
		drawString(titleId, 65, (titleY + 1) - 4, 0x200);
		textStyle = 0;
		return 0;
	}

	/*
	 * drawHud ("Draw the heads up display")
	 */
	public static final void drawHud(int offset) {
		// Count down the damage timer
		if (damageTimer > 0) {
			// lastEnergyDrawn is the energy the health bar was last drawn for. Setting it to -1
			// forces the bar to redraw.
			lastEnergyDrawn = -1;
			// The bar is forced to redraw on every frame of damage, so its flashing shows.
			damageTimer--;
		}

		// Slide offset available?
		if (hudLevel != offset) {
			// In play the HUD slides one step per frame toward offset; elsewhere it jumps straight
			// there.
			if (gameState == 4) {
				hudLevel += (hudLevel > offset) ? -1 : 1;
			} else {
				hudLevel = offset;
			}
			hudDirty = 3;
		}

		// Each step is 5 pixels down; from hudLevel 4 upward the HUD is fully hidden.
		if ((offset = ((hudLevel * 20) / 4)) < 0) {
			offset = 0;
		}
		if (hudLevel >= 4) {
			return;
		}
		// Static render
		if ((hudDirty & 0x3) != 0) {
			// Static part: black strip from y 140, a green line at y 157, string 30 and two icons
			// from frame 18.
			fillColorRect(0, 140, 128, 20, 0x000000);
			screenGraphics.setColor(0x00ff00);

			screenGraphics.drawLine(0, 157, 128, 157);

			drawString(30, 92, 160, 0x0);

			drawFrame(18, 3, 2, 142, false, screenGraphics, true);

			drawText(getString(98), 2, 134, 0x100);
			drawFrame(18, 5, 118, 154, false, screenGraphics, true);

			lastEnergyDrawn = -1;
		}
		// Redraw the health bar on change
		if (lastEnergyDrawn != (GameObject.inJeep ? GameObject.secondaryObject.energy
				: GameObject.player.energy)) {
			// Runs only when energy differs from the value last drawn or a redraw was forced with
			// -1.
			drawHealthBar();

			lastEnergyDrawn = (GameObject.inJeep ? GameObject.secondaryObject.energy
					: GameObject.player.energy);
		}

		// Manage real-time slots
		if (GameObject.inJeep) {
			// In the jeep the shell row is redrawn only when hudDirty is exactly 3, with icons 5
			// px apart from x 71.
			if (hudDirty == 0x3) {
				hudDirty = 0;
				hudValues[0] = GameObject.shells;

				fillColorRect(76, 140, 41, 9, 0x000000);

				for (int i = 0; i < hudValues[0]; i++) {
					drawFrame(18, 7, 71 + (i * 5), 144 + offset - 1, false,
							screenGraphics, true);
				}
			}

			// A changed shell count sets hudDirty, so the next frame redraws the row.
			if (hudValues[0] != GameObject.shells) {
				hudDirty = 3;
			}
		} else {
			// On foot, the current item icon and its number are redrawn every frame.
			if (hudSlot != GameObject.slot) {
				hudSlot = GameObject.slot;
			}

			fillColorRect(63, 140 + offset, 66, 9, 0x000000);

			// Item icon

			drawFrame(18, hudSlot, 61, 144 + offset, false,
					screenGraphics, true);

			int i;

			// Clearing the "last drawn" entries for slots 1-3 makes their numbers redraw each
			// frame unless the value is -1.
			hudValues[3] = hudValues[5] = hudValues[7] = -1;

			hudValues[2] = GameObject.grenades;
			hudValues[4] = GameObject.medkits;
			hudValues[6] = GameObject.player.frameNumber;

			// Draws the selected slot's value and slot 3 (the player's frame number). Slot 0
			// always draws and shows "$" in place of a number.
			for (i = 0; i < 4; i++) {
				if (((hudValues[i * 2] != hudValues[(i * 2) + 1]) || (i == 0))
						&& ((i == hudSlot) || (i == 3))) {
					// slot or number
					final int ix = i < 3 ? 96 : 122;

					// positioning of money symbol
					drawText((i == 0) ? "$" : new StringBuffer().append("")
							.append(hudValues[i * 2]).toString(), ix,
							(i == 0 ? ((154 + offset) - 7) : ((154 + offset) - 8)),
									0x200);
					// Records the drawn value so the comparison above can skip it.
					hudValues[(i * 2) + 1] = hudValues[i * 2];
				}
			}

			// While sliding, the bottom line and icon are redrawn so the moving HUD leaves no gap.
			if (offset > 0) {
				fillColorRect(0, 157, 128, 10, 0x000000);
				screenGraphics.setColor(0x00ff00);

				screenGraphics.drawLine(0, 157, 128, 157);

				drawFrame(18, 5, 118, 154, false, screenGraphics, true);

				drawString(30, 92, 160, 0x0);
			}
			hudDirty = 0;
		}

		// A red frame shows on odd counts, so it blinks once every two frames while the timer runs
		// down.
		if (hudFlashTimer > 0) {
			if ((hudFlashTimer % 2) == 1) {
				screenGraphics.setColor(0xFF3211);
				screenGraphics.setClip(0, 0, 128, 160);
				screenGraphics.drawRect(0, 13, 127, 126);
			}
			hudFlashTimer--;
		}
	}

	/*
	 * drawHealthBar ("Draw (and calculate) display of the health")
	 */
	private static final void drawHealthBar() {
		// x of the first segment; each segment is 3 px wide with a 1 px gap.
		int hitPointsBar = 9;
		int barWidth;
		int healthBar;
		int lowHealth;
		int maxHealth;

		// Jeep energy is scaled to a 40-unit bar: 90 energy gives 40, which becomes 10 segments
		// below.
		if (GameObject.inJeep) {
			barWidth = 40;
			healthBar = (GameObject.secondaryObject.energy * 40) / 90;
			lowHealth = 2;
			maxHealth = 5;
		} else {
			barWidth = GameObject.player.barWidth;
			healthBar = GameObject.player.energy;
			lowHealth = 1;
			maxHealth = 3;
		}

		// Starting the flash copies the damage duration into the flash counter once.
		if ((damageTimer > 0) && (hudFlashTimer == 0)) {
			// Activate flashing
			hudFlashTimer = damageTimer;
		}

		// Background
		fillColorRect(9, 143, barWidth, 4, 0x1B2E20);

		// Foreground for current health
		if (healthBar > 0) {
			int i, color;

			// Rounds up to whole segments of four units: 10 becomes 3 and 1 becomes 1.
			healthBar = (healthBar + 3) >> 2;

			if (healthBar <= lowHealth) {
				// low
				color = 0xFF3211;
			} else if (healthBar <= maxHealth) {
				// medium
				color = 0xFFFF32;
			} else {
				// high
				color = 0x57D400;
			}
			// With lowHealth 1 and maxHealth 3 on foot, 3 segments are yellow and 4 green.
			for (i = 0; i < healthBar; i++) {
				fillColorRect(hitPointsBar, 143, 3, 4, color);
				hitPointsBar += 4;
			}
		}
	}

	/*
	 * playSound ("Play one of the 8 sound slots")
	 */

	public static final void playSound(int id) {
		// With sound off every request is ignored, including stop (-1), so callers stop the music
		// before turning sound off.
		if (!soundOn) {
			return;
		}

		try {
			// Reference current player
			Player player = (currentSoundId >= 0) ? soundPlayers[currentSoundId]
			                                                     : null;

			// -1 stops the current player without changing currentSoundId.
			if (id == -1) {
				if (player != null) {
					soundPlayers[currentSoundId].stop();
				}

				return;
			}

			// Only sound 6 is protected from restarting; any other id restarts even if it is
			// current.
			if (player != null) {
				/*
				 * Skip playing when the looping menu music is already started
				 */
				if ((player.getState() == Player.STARTED) && (id == 6)) {
					// Requesting sound 6 while it is already playing leaves it running instead of
					// restarting it.
					if (id == currentSoundId) {
						return;
					}
				}
			}

			// One sound at a time: the previous player is stopped and deallocated before the new
			// one starts.
			if (player != null) {
				soundPlayers[currentSoundId].stop();
				soundPlayers[currentSoundId].deallocate();
			}

			gcAndYield();

			soundPlayers[id].start();
		} catch (final Exception e) {
			;
		}

		// currentSoundId changes even if starting failed and the exception was ignored.
		currentSoundId = id;
	}

	/*
	 * loadSounds ("Load sounds to memory")
	 */
	private final static void loadSounds() {
		// resourceSize is reset before the entries are read; openResource sets it again for each.
		try {
			resourceSize = 0;

			// Runs at startup frame 11 and fills all eight slots; a failed slot keeps a null
			// player.
			for (int i = 0; i < 8; i++) {
				loadSound(i);
			}

			// Deallocate parsing data
			soundData = null;
		} catch (final Exception e) {
			;
		}
		gcAndYield();
	}

	/*
	 * loadSound ("Load sound")
	 */
	private final static void loadSound(final int id) {
		try {
			openResource("/sound.bin", id);
			soundData[id] = new byte[resourceSize];
			// The entry bytes are read into soundData and a MIDI player is created from them.
			resourceStream.readFully(soundData[id]);

			// Create the player from the loaded data
			soundPlayers[id] = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), "audio/midi");
			System.out.println("Loaded sound : " + id);

			closeResource();
		} catch (final Exception e) {
			System.out.println("Prob loading sound : " + id);
		}
	}

	/*
	 * isNearPlayer
	 */
	public final static boolean isNearPlayer(final int slot) {

		// Positions are in pixels; live objects keep fixed point with 8 fractional bits, hence >>
		// 8.
		int objectX;
		int objectY;
		// Objects not yet spawned take their position from record bytes 5-8 as big-endian shorts.
		if (objects[slot] == null) {
			objectX = readUShort(levelData, objectOffsets[slot] + 5);
			objectY = readUShort(levelData, objectOffsets[slot] + 7);
		} else {
			objectX = objects[slot].x >> 8;
			objectY = objects[slot].y >> 8;
		}

		// The record's type byte indexes spriteInfo to get a margin.
		final byte collision = spriteInfo[levelData[objectOffsets[slot] + 1]];

		// Measured from the view centre (camera + 64, +63). A margin of 8 with the object 70 px
		// right gives 62, within 64, so it counts as near.
		final int deltaX = objectX - ((GameObject.cameraX >> 8) + 64);
		final int deltaY = objectY - ((GameObject.cameraY >> 8) + 63);

		// Inside the view, extended by the object's size
		if (((deltaX - collision) <= 64) && ((deltaY - collision) <= 63)
				&& ((deltaX + collision) >= -64)
				&& ((deltaY + collision) >= -63)) {
			return true;
		}

		return false;
	}

	/*
	 * fillColorRect
	 */
	public static final void fillColorRect(final int x, final int y,
			final int width, final int height, final int rgb) {
		// The clip is left set to the rectangle; only the colour is restored, so callers set their
		// own clip before drawing elsewhere.
		final int original = screenGraphics.getColor();
		screenGraphics.setClip(x, y, width, height);
		screenGraphics.setColor(rgb);
		screenGraphics.fillRect(x, y, width, height);
		screenGraphics.setColor(original);
	}

	/*
	 * updateObjects ("Update all sprites")
	 */
	public static final void updateObjects() {
		// Builds this frame's draw list, ticks or updates each listed object, then draws map,
		// sprites, HUD, notice and overlays, and runs the lost-level, dialogue and credits
		// sequences.
		int i;

		int sortCount = 1;
		int sortAlias = 0;
		objectCount = 0;

		// Declarations
		GameObject e;

		// Slots below objectTotal are placed by the level; the 15 after them are not tied to level
		// records.
		for (i = 0; i < objects.length; i++) {
			e = objects[i];

			// A record is spawned when flag 0x8 is set and either flag 0x4 is set or the object is
			// near the view.
			if (i < objectTotal) {
				if (e == null) {
					// Instantiate sprite into objects array
					if (((levelData[objectOffsets[i] + 3] & 0x8) != 0)
							&& (((levelData[objectOffsets[i] + 3] & 0x4) != 0) || (isNearPlayer(i)))) {
						e = loadSprite(i);
					}
				} else {

					// A live object stays listed only while its removed flag is set and, if the
					// player is dead, it is anchored or near. Otherwise it is parked or released.
					if ((!e.removed)
							|| ((!playerAlive) && (!e.anchored) && (!isNearPlayer(i)))) {
						// Persistent objects with lives left are parked off-screen
						if ((e.category == 2) && (!e.removed) && (e.persistent) && (e.lives > 0)) {
							// Persistent category-2 objects with lives left lose a life and are
							// moved to -10000 and hidden instead of being released.
							e.lives--;

							// Null out position
							e.x = e.y = -10000;
							e.visible = false;
						} else {
							e.visible = true;
							e.resetFrame();

							// Release and clear
							e.release();
							e = null;
						}
					}

				}

			} else {
				// Slots past objectTotal follow the same removed-flag test without the spawn
				// checks.
				if ((e != null) && (!e.removed)) {
					e.release();
					e = null;
				}

			}
			// At the boundary the stashed colliding objects are appended, newest first, and the
			// remaining layer marks point at the end of the level objects.
			if (i == objectTotal) {
				for (int j = 1; j <= sortAlias; j++) {
					visibleObjects[objectCount++] = visibleObjects[objectTotal
					                                               + 15 - j];
				}
				for (; sortCount < layerThresholds.length; sortCount++) {
					sortedIndex[sortCount] = objectCount;
				}

			}
			if (e != null) {
				if (i < objectTotal) {
					// Each threshold up to the second to last that this category reaches records
					// the current count as that layer's start.
					for (int j = sortCount; j < (layerThresholds.length - 1); j++) {
						if (e.category < layerThresholds[j]) {
							break;
						}
						sortedIndex[j] = objectCount;
						sortCount = j + 1;
					}
					// Colliding category-1 objects go to the tail from objectTotal + 14 downward,
					// so they follow all other level objects.
					if ((e.category == 1) && (e.collide)) {
						visibleObjects[(objectTotal + 15 - (++sortAlias))] = e;
						continue;
					}
				}
				visibleObjects[objectCount++] = e;
			}
			e = null;
		}

		// Update player
		if ((!running) && (dialogueObject != null)) {
			// While the world is stopped, only the dialogue object keeps ticking.
			dialogueObject.tick();
		}

		// Timers count down only for objects before layer mark 4.
		for (i = 0; i < objectCount; i++) {
			if (i < sortedIndex[4]) {
				if (visibleObjects[i].timer > 0) {
					visibleObjects[i].timer--;
				}
			}

			// Running visible objects tick; hidden category-8 objects tick anyway. A category-10
			// object in state 1 starts a shake, and the rest update unless the world is paused.
			if ((running && visibleObjects[i].visible)
					|| ((!visibleObjects[i].visible) && (visibleObjects[i].category == 8))) {
				// Update all objects
				visibleObjects[i].tick();
			} else if ((visibleObjects[i].category == 10)
					&& (visibleObjects[i].state == 1)) {
				GameObject.shakeTimer = 4;
			} else if (!worldPaused) {
				visibleObjects[i].update();
			}
		}

		// prepare(false) runs only while the world is running.
		if (running) {
			GameObject.prepare(false);
		}

		// The unshaken camera y is saved and restored at the end of the frame.
		int shakeY = GameObject.cameraY;

		// Shaking effect
		if (GameObject.shakeTimer > 0) {
			// Timer 4 gives (7 * -1) / 3 = -2 px, 3 gives +1, 2 gives -1 and 1 gives 0, so the
			// view jitters and settles.
			GameObject.cameraY = GameObject.cameraY
			+ ((((GameObject.shakeTimer * 2) - 1) * (((GameObject.shakeTimer % 2) * 2) - 1)) / 3) * 256;

			// Clamped so the shaken view stays within the map: not above 0 or past the bottom
			// bound in fixed point.
			if (GameObject.cameraY < 0) {
				GameObject.cameraY = 0;
			} else if ((GameObject.cameraY + 128 * 254) > (mapHeight << 11)) {
				GameObject.cameraY = (mapHeight << 11) - (128 * 254);
			}
		}

		// The camera is converted from fixed point to pixels for the map.
		drawMap(screenGraphics, GameObject.cameraX >> 8, GameObject.cameraY >> 8);

		// Sorted by y + radius, so objects lower on screen draw later and overlap those above.
		sortSprites(0, objectCount - 1);

		// cleanup after sortSprites
		GameObject.scratchObject = null;

		// Draw these sprites first
		for (i = 0; i < objectCount; i++) {
			// Category 11 with types 3-10 draw first, beneath the player effect, and are removed
			// from the list.
			if ((visibleObjects[i].category == 11)
					&& ((visibleObjects[i].typeIndex >= 3) && (visibleObjects[i].typeIndex <= 10))) {
				visibleObjects[i].draw(GameObject.cameraX >> 8, GameObject.cameraY >> 8);
				visibleObjects[i] = null;
			}
		}

		// The effect under the player is drawn only on foot with energy left.
		if ((!GameObject.inJeep) && (GameObject.player.energy > 0)) {
			if (effectObject == null) {
				effectObject = new GameObject(8);
			}
			if ((effectObject.typeIndex - 13) != GameObject.player.skin) {
				effectObject.setType(13 + GameObject.player.skin, (byte) 0);
			}
			effectObject.x = GameObject.player.x;
			effectObject.y = GameObject.player.y;
			effectObject.draw(GameObject.cameraX >> 8, GameObject.cameraY >> 8);
		}

		// Draw other sprites
		for (i = 0; i < objectCount; i++) {
			// The player is hidden in the jeep and targetRef shown only in it. When stopped,
			// categories 0 and 11 are skipped, and every entry is cleared so the list keeps no
			// references.
			if ((visibleObjects[i] != null)
					&& ((visibleObjects[i] != GameObject.player) || (!GameObject.inJeep))
					&& ((visibleObjects[i] != GameObject.targetRef) || (GameObject.inJeep))
					&& ((running) || ((visibleObjects[i].category != 0) && (visibleObjects[i].category != 11)))) {
				visibleObjects[i].draw(GameObject.cameraX >> 8, GameObject.cameraY >> 8);
			}
			visibleObjects[i] = null;
		}

		// HUD and notice are drawn over the sprites, then the opening bars.
		drawHud(hudSlideTimer);

		drawNotice();

		if (transitionOffset > 0) {
			animateTransition(false);
		}
		// Lost level: the font switches to the highlight palette once, the world stops unless the
		// player is already dead, and hudSlideTimer runs a timed sequence.
		if (levelLost) {

			if (lastTextStyle != 1) {
				textStyle = 1;
				loadImage(112);
				lastTextStyle = textStyle;
			}

			// A dead player and targetRef are hidden; otherwise the world is stopped.
			if (GameObject.player.energy <= 0) {
				GameObject.player.visible = false;
				GameObject.targetRef.visible = false;
			} else {
				running = false;
			}
			if (hudSlideTimer < 5) {
				hudSlideTimer++;

			} else if (hudSlideTimer == 5) {
				// At 5 it waits while player health climbs by one per frame to 40, then goes on;
				// from 6 it takes 16 more frames to pass 21 and request the menu.
				if (GameObject.player.health >= 40) {
					hudSlideTimer++;
				} else {
					GameObject.player.health++;
				}

			} else {
				hudSlideTimer++;
				if (hudSlideTimer > 21) {
					menuRequested = true;
				}
			}
		} else if ((!running) && ((messageTimer < 1) || (messageType != 3))) {
			// A type-2 dialogue holds the bars at 5 until fire or 5 dismisses it, and in level 6
			// that ends the credits and shows title 51.
			if ((dialogueObject != null) && (dialogueObject.typeIndex == 2)) {
				if (++hudSlideTimer > 5) {
					hudSlideTimer = 5;
				}
				// pressed fire or number 5
				if (((pressedKeys & 0x1010) != 0)
						&& ((dialogueObject != null)) && (GameObject.actionLock == 0)) {
					dialogueObject.dismissed = true;
					if (levelIndex == 6) {
						titleId = 51;
						gameState = 20;
						clearScreen();
						playSound(-1);
					}
				}
			}
		} else if (hudSlideTimer > 0) {
			hudSlideTimer--;
		}

		// Bars appear only above 3. At 5 the top bar is 10 px and the bottom bar 28 px.
		if (hudSlideTimer > 0) {
			if (hudSlideTimer > 3) {
				fillColorRect(0, 0, 128, ((hudSlideTimer * 10) / 5), 0x000000);
				fillColorRect(0, 160 - ((hudSlideTimer * 28) / 5), 128,
						((hudSlideTimer * 28) / 5), 0x000000);
			}

			if ((hudSlideTimer == 5) && ((dialogueObject != null))
					&& (transitionOffset <= 0)) {
				textStyle = 4;
				drawString(48, 64, 147, 0x200);
				textStyle = 0;
			}

			// A dead player on foot is drawn again on top of the bars once they are fully in.
			if (((!running) || (!GameObject.player.visible))
					&& (dialogueObject == null) && (hudSlideTimer >= 5)
					&& (!GameObject.inJeep)
					&& (GameObject.player.energy <= 0)) {
				GameObject.player.draw(GameObject.cameraX >> 8, GameObject.cameraY >> 8);
			}
		}

		// Credits level: the music is requested every 10 frames and the lower 65 px are cleared
		// for scrolling text.
		if (levelIndex == 6) {
			if ((frameCounter % 10) == 0) {
				playSound(6);
			}

			fillColorRect(0, (160 - 65), 128, 65, 0x000000);

			if (!creditsScrolled) {
				// String 26 scrolls up 1 px per frame from y 160, clipped to y 101-150, until
				// drawScrollingText reports it has passed.
				creditsScrolled = drawScrollingText(getString(26), 160 - creditsScroll,
						160 - 59, 150);
				creditsScroll++;
			}

			if ((dialogueObject == null) || (dialogueObject.dismissed)) {
				clearScreen();
			}
		}
		// The camera saved before the shake is restored, so shaking never moves the real camera.
		if (GameObject.shakeTimer > 0) {
			GameObject.shakeTimer--;
			GameObject.cameraY = shakeY;
		}
	}

	/*
	 * HELPERS
	 */
	static final int readUShort(final byte[] array, final int addIndex) {
		// Big-endian unsigned 16 bits: bytes 0x01, 0x2C give 300.
		return ((array[addIndex] & 0xFF) << 8) | (array[addIndex + 1] & 0xFF);
	}

	static final void writeInt(final byte[] array, final int index, final int value) {
		// Little-endian: 300 is written as 2C 01 00 00 starting at index.
		for (int i = 3; i >= 0; i--) {
			array[i + index] = (byte) ((value >> (8 * i)) & 0xFF);
		}
	}

	/*
	 * openResource
	 */
	static final void openResource(final String fileName, final int id) throws Exception {
		// File layout: an unsigned short count N, then N big-endian end offsets, then the entry
		// data.
		resourceStream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
		resourceSize = resourceStream.readUnsignedShort();
		// The offset table is read whole into resourceBuffer and kept until closeResource.
		resourceBuffer = new byte[resourceSize * 2];
		resourceStream.readFully(resourceBuffer);
		int start = 0;

		// Entry 0 starts at 0; any other entry starts where the previous one ends.
		if (id > 0) {
			start = readUShort(resourceBuffer, (id - 1) * 2);
		}

		// With end offsets 100, 250 and 400, entry 2 starts at 250 and is 150 bytes long.
		resourceSize = readUShort(resourceBuffer, id * 2) - start;
		// The skip is measured from the end of the table, where the data begins.
		resourceStream.skip(start);
	}

	/*
	 * closeResource
	 */
	static final void closeResource() throws Exception {
		// Closing drops the stream and offset table, so openResource must be called again before
		// any further read.
		resourceStream.close();
		resourceStream = null;
		resourceBuffer = null;
	}

	/*
	 * loadStrings
	 */
	static final void loadStrings() {
		try {
			// string.bin holds a count followed by the strings in readUTF format.
			final DataInputStream inputStream = new DataInputStream(midlet.getClass().getResourceAsStream("/string.bin"));
			final int count = inputStream.readUnsignedShort();
			short position = 0;
			int index;
			byte[] stringBytes;
			stringOffsets = new short[count];
			stringLengths = new short[count];
			// All strings are kept as bytes in one fixed-size buffer and decoded again on each
			// getString.
			tempBuffer = new byte[4798 - (count * 2) + 10];

			for (int i = 0; i < count; i++) {
				stringOffsets[i] = position;
				currentString = inputStream.readUTF();

				// String 26 gets the MIDlet version in place of '|'
				if ((i == 26) && ((index = currentString.indexOf("|")) > 0)) {
					currentString = new StringBuffer().append(currentString.substring(0, index)).append(
							midlet.getAppProperty("MIDlet-Version")).append(
									currentString.substring(index + 1)).toString();
				}
				// Lengths are stored in bytes in the platform encoding, the same encoding
				// getString decodes with.
				stringBytes = currentString.getBytes();
				stringLengths[i] = (short) stringBytes.length;
				System.arraycopy(stringBytes, 0, tempBuffer, position, stringLengths[i]);
				position += stringLengths[i];
			}
			inputStream.close();
		} catch (final Exception e) {
		}
		gcAndYield();
	}

	/*
	 * getString
	 */
	static final String getString(final int stringId) {
		// An unknown id or unloaded tables yield null through the catch; drawText treats null as
		// nothing to draw.
		try {
			return new String(tempBuffer, stringOffsets[stringId],
					stringLengths[stringId]);
		} catch (final Exception e) {
		}

		return null;
	}

	/*
	 * loadLevelData
	 */
	public static final void loadLevelData() {
		try {
			// The file name is string 100, and entry levelIndex holds the level's object records.
			openResource(getString(100), levelIndex);
			levelData = new byte[resourceSize];
			resourceStream.readFully(levelData);
			// After the read the stream sits at the end of entry levelIndex. Skipping to the end
			// offset of entry 6 (table bytes 12-13) lands on entry 7, whose first short is the
			// packed-entry count.
			resourceStream.skip(readUShort(resourceBuffer, 12) - readUShort(resourceBuffer, levelIndex * 2));
			// This is the same count that loadPackedData reads later from entry 7.
			packedCount = resourceStream.readShort();
			closeResource();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * loadMapData
	 */
	public static final void loadMapData() {
		try {
			// Level 6 reuses map entry 5. The entry starts with four unsigned shorts: two tileset
			// ids, then width and height in tiles.
			openResource(getString(102), (levelIndex == 6) ? 5 : levelIndex);
			tilesetIdA = resourceStream.readUnsignedShort();	// Read image indices
			tilesetIdB = resourceStream.readUnsignedShort();
			mapWidth = resourceStream.readUnsignedShort();	// Read map size
			mapHeight = resourceStream.readUnsignedShort();
			// The rest of the entry holds one tile byte per cell, then one collision byte per
			// cell.
			tileMap = new byte[resourceSize - 8];
			resourceStream.readFully(tileMap);

			final int count = mapWidth * mapHeight;
			// Four spare bytes let the packing loop read a full group of four past the last cell.
			final byte[] map = new byte[(2 * count) + 4];

			System.arraycopy(tileMap, 0, map, 0, 2 * count);

			// Tile bytes, then a quarter byte per cell for collision types, plus one.
			tileMap = new byte[count + (count / 4) + 1];

			// Tiles followed by the collision map packed four cells to a byte
			System.arraycopy(map, 0, tileMap, 0, count);
			// Cell 4k+n goes into bits 2n of byte count + k; collision types 1, 0, 3, 2 pack to 1
			// | 0 | 48 | 128 = 177.
			for (int i = 0; i < ((count / 4) + 1); i++) {
				tileMap[count + i] = (byte) (map[count + (i * 4)]
				                                 | (map[count + (i * 4) + 1] << 2)
				                                 | (map[count + (i * 4) + 2] << 4) | (map[count + (i * 4) + 3] << 6));
			}

			closeResource();
		} catch (final Exception e) {
			// do nothing
		}

	}

	/*
	 * loadImage ("Load image from file")
	 */
	private static final Image loadImage(int index) {

		try {
			// Id 117 is never loaded; ids from 118 up shift their file entry down by one to match.
			if (index == 117) {
				return null;
			}

			// Load image data to buffer
			int fileIndex = index - 111;

			// The file index skips id 117, so id 118 reads entry 6.
			if (index >= 118) {
				--fileIndex;
			}
			// These ids are skipped for the levels listed and keep whatever their slot already
			// held.
			if ((index == 122) && ((levelIndex == 3) || (levelIndex == 5))) {
				return(null);
			}
			if ((index == 113) && ((levelIndex == 0) || (levelIndex == 1))) {
				return(null);
			}
			if ((index == 114) && (levelIndex != 0)) {
				return(null);
			}
			if ((index == 120) && (levelIndex >= 2)) {
				return(null);
			}
			// Ids 112, 123 and 125 carry several palettes; 112 picks by textStyle, the others use
			// palette 1 on level 0 and palette 0 otherwise.
			int selection = 0;

			if ((index == 125) || (index == 123) || (index == 112)) {
				// These images carry several palettes
				selection = (index == 112) ? textStyle : (levelIndex == 0) ? 1 : 0;
				index -= 111;
				byte[] buffer = null;

				if ((index == 1) && (cachedFontData != null)) {
					buffer = cachedFontData;
				} else {
					buffer = readResourceEntry(getString(103), fileIndex, null,
					0);

					if (index == 1) {
						cachedFontData = buffer;
					}
				}

				// The entry starts with three little-endian 2-byte lengths A, B and P. The image
				// is rebuilt as the A bytes, one P-byte palette, then the B bytes.
				final int imageSize = readInt(buffer, 0, 2) + readInt(buffer, 2, 2)
				+ readInt(buffer, 4, 2);

				final byte[] imageBuffer = new byte[imageSize];

				// With A 40, B 200, P 12: entry bytes 6-45 fill 0-39, and bytes 46-245 fill
				// 52-251.
				System.arraycopy(buffer, 6, imageBuffer, 0, readInt(buffer, 0, 2));
				// The selected palette starts after A and B plus 2 bytes; palette 1 of that
				// example is at 6 + 40 + 200 + 2 + 12 = 260 and fills 40-51.
				System.arraycopy(buffer, 6 + readInt(buffer, 0, 2), imageBuffer,
						readInt(buffer, 4, 2) + readInt(buffer, 0, 2),
						readInt(buffer, 2, 2));
				/*
				 * selects the correct palette
				 */
				System.arraycopy(buffer,
						6 + readInt(buffer, 0, 2) + readInt(buffer, 2, 2) + 2 + (selection
								* readInt(buffer, 4, 2)), imageBuffer,
								readInt(buffer, 0, 2), readInt(buffer, 4, 2));

				// The font goes to images[1] in style 0 and to highlightImage for any other style.
				if (index == 1) {
					if (textStyle == 0) {
						images[index] = Image.createImage(imageBuffer, 0, readInt(
								buffer, 0, 2) + readInt(buffer, 4, 2) + readInt(buffer, 2, 2));
					} else {
						highlightImage = Image.createImage(imageBuffer, 0, readInt(
								buffer, 0, 2) + readInt(buffer, 4, 2) + readInt(buffer, 2, 2));
					}
					gcAndYield();
				} else {
					images[index] = Image.createImage(imageBuffer, 0, readInt(
							buffer, 0, 2) + readInt(buffer, 4, 2) + readInt(buffer, 2, 2));
				}
			} else {
				index = index - 111;

				final byte[] buffer = readResourceEntry(getString(103), fileIndex,
						null, 0);
				images[index] = null;
				// Plain images are decoded from the whole entry, whose length readResourceEntry
				// left in lastResourceLength.
				images[index] = Image.createImage(buffer, 0, lastResourceLength);
			}
		} catch (final Exception e) {
		}

		gcAndYield();
		return images[index];
	}

	/*
	 * readInt (little endian)
	 */
	static final int readInt(final byte[] data, final int pointIndex,
			final int byteWidth) {
		// Little-endian over byteWidth bytes: {0x2C, 0x01} with width 2 gives 300.
		int value = 0;
		int i;

		for (i = byteWidth - 1; i >= 0; i--) {
			value = value << 8;
			value += data[i + pointIndex];

			// Correct signed bytes
			if (data[i + pointIndex] < 0) {
				// Adding 256 turns a negative Java byte back into 0-255.
				value += 256;
			}
		}
		return value;
	}

	/*
	 * readResourceEntry ("Read and return a resource entry from given file")
	 */
	static final byte[] readResourceEntry(final String fileName, final int id, final byte[] buffer,
			final int index) {
		// File layout: a 4-byte little-endian count, that many 4-byte little-endian offsets, then
		// data. Entry id spans table[id] to table[id + 1], so the last usable id is count - 2.
		try {
			// Read entry table header
			final byte[] tableHeader = new byte[4];
			final DataInputStream stream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
			stream.readFully(tableHeader);

			// Read table
			final int tableByteWidth = 4;
			// The table is read whole so an entry's start and next start can both be looked up.
			final byte[] table = new byte[readInt(tableHeader, 0, 4) * tableByteWidth];
			stream.readFully(table, 0, table.length);

			// Read entry
			final int entryStart = readInt(table, tableByteWidth * id,
					tableByteWidth);
			// Offsets count from the end of the table, where the stream now stands.
			stream.skip(entryStart);
			final int entrySize = (readInt(table, tableByteWidth * (id + 1),
					tableByteWidth) - entryStart);
			// lastResourceLength is set before the read, even if the read then fails.
			lastResourceLength = entrySize;
			// A caller-supplied buffer is filled from index; with null a buffer of exactly the
			// entry size is made.
			byte[] entryBuffer = buffer;

			if (entryBuffer == null) {
				entryBuffer = new byte[entrySize];
			}

			stream.readFully(entryBuffer, index, entrySize);
			stream.close();

			// A file that ends inside the entry makes readFully throw, so null is returned instead
			// of a partly filled buffer.
			return entryBuffer;
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/*
	 * drawMap
	 */
	static final void drawMap(final Graphics g, final int pivotX, final int pivotY) {
		// Calculate target tileMap position
		final int ex = pivotX / 8;
		// The cache covers tiles ex to ex + 16 in each direction, 17 tiles or 136 px.
		final int ey = pivotY / 8;
		final int ey2 = 16 + ey;
		final int ex2 = 16 + ex;

		// A dirty flag or a jump beyond 17 columns or 15 rows rebuilds everything; smaller moves
		// refresh only the new strip.
		if ((cameraDirty)
				|| (((cameraTileX > ex) ? (cameraTileX - ex) : (ex - cameraTileX)) > 136 / 8)
				|| (((cameraTileY > ey) ? (cameraTileY - ey) : (ey - cameraTileY)) > 120 / 8)) {
			// Rebuild tileMap buffer
			cameraDirty = false;

			cameraTileX = ex;
			cameraTileY = ey;
			cameraRight = ex2;
			cameraBottom = ey2;
			updateTileCache(ex, ey, ex2, ey2);
		}

		// Moving one tile right refreshes column cameraRight + 1 through ex + 16, one column;
		// moving left refreshes ex through cameraTileX - 1.
		if (cameraTileX != ex) {
			final int top = (cameraTileX < ex) ? cameraRight + 1 : ex;
			final int by = (cameraTileX < ex) ? ex2 : cameraTileX - 1;

			updateTileCache(top, ey, by, ey2);
			cameraTileX = ex;
			cameraRight = ex2;
		}
		// Rows follow the same rule as columns, using cameraBottom.
		if (cameraTileY != ey) {
			final int top = (cameraTileY < ey) ? cameraBottom + 1 : ey;
			final int by = (cameraTileY < ey) ? ey2 : cameraTileY - 1;

			updateTileCache(ex, top, ex2, by);
			cameraTileY = ey;
			cameraBottom = ey2;
		}

		// Cache offsets
		final int x0c = pivotX % 136;
		// Positions in the wrapped buffer: pivotX 200 gives x0c 64 and x1c 56, so buffer x 64-135
		// fills screen 0-71 and buffer 0-55 fills 72-127.
		final int y0c = pivotY % 136;
		final int x1c = (pivotX + 128) % 136;

		// The four calls draw the wrapped buffer as left/right and top/bottom pieces. The lower
		// pieces start at 13 + (136 - y0c) = 149 - y0c.
		// Draw the wrapped buffer in four pieces
		drawTileRegion(g, x0c, y0c, 128 - x1c, 136, 0, 13);
		drawTileRegion(g, 0, y0c, x1c, 136, 128 - x1c, 13);
		drawTileRegion(g, x0c, 0, 128 - x1c, y0c, 0, 149 - y0c);
		drawTileRegion(g, 0, 0, x1c, y0c, 128 - x1c, 149 - y0c);
	}

	/*
	 * updateTileCache
	 */
	private static final void updateTileCache(final int sx, final int sy, final int dx,
			final int dy) {
		// Buffer position is the tile's pixel position modulo 136, matching the offsets drawMap
		// reads.
		int x0 = ((sx << 3) % 136);
		int y = ((sy << 3) % 136);
		int i, j;

		// Both ranges are inclusive, and the column position restarts for each row.
		for (j = sy; j <= dy; j++) {
			x0 = ((sx << 3) % 136);

			for (i = sx; i <= dx; i++) {
				// Ignore tiles outside the map
				final int cell = tileIndex(i, j);

				if (cell >= 0) {
					// Low five bits give the tile index (0-31), bit 0x20 selects tileset B, 0x40
					// flips horizontally and 0x80 vertically.
					int index = tileMap[cell] & 0x1F;
					int y1c = ((index) / tilesPerRow) << 3;
					int x1c = ((index) % tilesPerRow) << 3;
					int transform = 0;
					final int flipX = tileMap[cell] & 0x40;
					final int flipY = tileMap[cell] & 0x80;
					// Tileset size matters only for flipped tiles, whose source position is
					// mirrored.
					final boolean isA = (tileMap[cell] & 0x20) == 0;

					flipWidth = isA ? tileWidthA : tileWidthB;
					flipHeight = isA ? tileHeightA : tileHeightB;

					// Transformation flags
					if (flipX != 0) {
						// The DirectGraphics transform flips the whole tileset, so the source x
						// becomes width - (x + 8); in a 64 px tileset, x 16 becomes 40.
						if (flipY != 0) {
							transform = DirectGraphics.ROTATE_180;
							x1c = flipWidth - (x1c + 8);
							y1c = flipHeight - (y1c + 8);
						} else {
							transform = DirectGraphics.FLIP_HORIZONTAL;
							x1c = flipWidth - (x1c + 8);
						}
					} else if (flipY != 0) {
						transform = DirectGraphics.FLIP_VERTICAL;
						y1c = flipHeight - (y1c + 8);
					}

					// The 8x8 clip keeps only the wanted tile of the tileset blit.
					backGraphics.setClip(x0, y, 8, 8);

					// Blit one tile
					backDirectGraphics.drawImage(isA ? tilesetImageA
							: tilesetImageB, x0 - x1c, y - y1c, Graphics.TOP | Graphics.LEFT, transform);
				}
				// Positions wrap at 136; cells outside the map are skipped and keep their old
				// buffer contents.
				x0 += 8;
				if (x0 >= 136) {
					x0 -= 136;
				}
			}
			y += 8;
			if (y >= 136) {
				y -= 136;
			}
		}
	}

	/*
	 * drawTileRegion
	 */
	private static final void drawTileRegion(final Graphics g, final int x0c, final int y0c,
			final int width, final int height, final int x0p, final int y0p) {
		// Clip and blit
		g.setClip(x0p, y0p, width, y0p + height <= 140 ? height : 140 - y0p);
		// The clip stops at y 140, so the map never covers the HUD; a piece at y 13 with height
		// 136 is cut to 127.
		g.drawImage(backBuffer, x0p - x0c, y0p - y0c, Graphics.TOP | Graphics.LEFT);
	}

	/*
	 * tileIndex
	 */
	private static final int tileIndex(final int x, final int y) {
		// Cells outside the map give -1, which updateTileCache skips.
		if ((x >= 0) && (x < mapWidth) && (y >= 0) && (y < mapHeight)) {
			return (y * mapWidth) + x;
		}
		return -1;
	}

	/*
	 * getTileType
	 */
	public static final int getTileType(final int x, final int y) {
		if ((x >= 0) && (x < mapWidth) && (y >= 0) && (y < mapHeight)) {
			final int i = ((y * mapWidth) + x);
			// Cell 9 reads byte count + 2 and shifts by 2 to get its 2-bit type.
			return (tileMap[mapWidth * mapHeight + (i / 4)] >> ((i % 4) * 2)) & 0x3;
		}
		return -1;
	}

	/**
	 * Takes pixel coordinates (8 px tiles); cells outside the map are not walkable. With driving
	 * set, collision types 0 and 3 pass; otherwise only type 0.
	 */
	public static final boolean isWalkable(final int x, final int y, final boolean driving) {
		// Pixel coordinates map to 8-pixel cells.
		final int ck = getTileType(x >> 3, y >> 3);

		if (ck == -1) {
			return false;
		}

		if (driving) {
			if ((ck >= 1) && (ck != 3)) {
				return false;
			}
		} else {
			if (ck < 1) {
				return true;
			}
			return false;
		}

		return true;
	}

	/*
	 * sortSprites ("Quicksort world sprites ascending ordered by Y coordinate")
	 */
	public static final void sortSprites(final int low, final int high) {
		// Quicksort over visibleObjects[low..high] with the last element as pivot, using y +
		// radius as key.
		if (low >= high) {
			return;
		}

		int i = low - 1;
		int j = high;
		// Key of the pivot at high.
		final int p = visibleObjects[high].y + visibleObjects[high].radius;

		while (true) {
			// This scan needs no bound check: it stops at high at the latest, because the pivot's
			// key is not less than itself.
			while ((visibleObjects[++i].y + visibleObjects[i].radius) < p) {
				;
			}
			// This scan stops as soon as it meets i, so it never passes low.
			while ((visibleObjects[--j].y + visibleObjects[j].radius) > p) {
				if (i >= j) {
					break;
				}
			}
			if (i >= j) {
				break;
			}
			// GameObject.scratchObject is the swap temporary; updateObjects clears it after
			// sorting.
			GameObject.scratchObject = visibleObjects[i];
			visibleObjects[i] = visibleObjects[j];
			visibleObjects[j] = GameObject.scratchObject;
		}
		// The pivot moves to i, its final place; everything left of it has a key not above the
		// pivot.
		GameObject.scratchObject = visibleObjects[i];
		visibleObjects[i] = visibleObjects[high];
		visibleObjects[high] = GameObject.scratchObject;
		// Two elements are already ordered by the swap above.
		if ((low + 1) >= high) {
			return;
		}

		// Recurses only into sides holding at least two elements.
		if (low < (i - 1)) {
			sortSprites(low, i - 1);
		}
		if ((i + 1) < high) {
			sortSprites(i + 1, high);
		}
	}

	/*
	 * loadLevelSprites
	 */
	public static final void loadLevelSprites() {
		// Object slots get 15 extra entries beyond the level records, in both objects and
		// visibleObjects.
		objectTotal = readUShort(levelData, 0);
		objects = new GameObject[objectTotal + 15];
		visibleObjects = new GameObject[objectTotal + 15];
		objectOffsets = new int[objectTotal];
		int i, offset = 2;

		for (i = 0; i < objectTotal; i++) {
			// Record byte 1 is the type; byte 0 holds the length of the rest.
			final byte id = levelData[offset + 1];
			objectOffsets[i] = offset;

			// A type-1 record whose byte 10 is 0 becomes the player and type 0 becomes targetRef,
			// so both exist before play begins.
			if ((id == 1) && (levelData[offset + 9 + 1] == 0)) {
				GameObject.player = loadSprite(i);
			}

			else if (id == 0) {
				GameObject.targetRef = loadSprite(i);
			}

			offset += 1 + levelData[offset];
		}
	}

	/*
	 * loadSprite
	 */
	public static final GameObject loadSprite(final int slot) {
		// Reuse an already loaded sprite
		if (objects[slot] != null) {
			// Spawning an already loaded slot returns the existing object rather than making a
			// second one.
			return objects[slot];
		}

		// Create sprite element and attach to world sprite container
		objects[slot] = new GameObject();
		// The object keeps its slot so it can find its own record.
		objects[slot].spriteIndex = slot;

		objects[slot].load(slot);
		return objects[slot];
	}

	/*
	 * drawNotice
	 */
	private static final void drawNotice() {
		// The top 13-pixel strip is cleared every frame, whether or not a message shows.
		fillColorRect(0, 0, 128, 13, 0x000000);

		if (messageTimer > 0) {
			// Type 1 blinks string messageValue at the top, 4 frames on and 4 off.
			if (messageType == 1) {
				// Blinking text at the top
				textStyle = 4;
				if ((frameCounter % 8) < 4) {
					drawString(messageValue, 64, 3, 0x200);
				}
				textStyle = 0;
			} else if (messageType >= 4) {
				// Speech label above an object
				int objectX = 0;
				int objectY = 0;

				// Type 4 and up draws a label above targetObject, and messageType doubles as the
				// label's height above the object.
				if (targetObject >= 0) {
					if (objects[targetObject] != null) {
						objectX = (objects[targetObject].x >> 8);
						objectY = (objects[targetObject].y >> 8) - messageType;	// Y-offset
					}
				}

				final int objectScreenX = objectX - (GameObject.cameraX >> 8);
				// The box is centred on the object, then kept inside the 128-pixel width.
				int sx = (objectX - (GameObject.cameraX >> 8)) - (messageWidth / 2)
				- 1;
				int sy = (objectY - (GameObject.cameraY >> 8) - 9) - 1;

				if (sx < 0) {
					sx = 0;
				}
				if ((128 - sx) < messageWidth) {
					sx = 128 - messageWidth;
				}

				// The box is 4 px wider than the text and 11 px high, cut short to stay 4 px above
				// y 140.
				final int dw = messageWidth + 4;
				int dh = 9 + 2;

				if ((sy + dh + 4) > 140) {
					dh = 140 - sy - 4;
				}

				// Fill backgrounds
				screenGraphics.setClip(sx + 1, sy < 13 ? 13 : sy, dw - 2,
						sy < 13 ? dh - (13 - sy) : dh);
				// The 95-pixel label image is shifted so its centred text lines up with the box;
				// the clip keeps it below y 13.
				screenGraphics.drawImage(messageImage,
						sx + 1 - ((95 - messageWidth) / 2 + 2), sy + 1, Graphics.TOP | Graphics.LEFT);

				// Draw border (with shade)
				screenGraphics.setClip(sx, sy < 13 ? 13 : sy, dw, dh + 4);
				screenGraphics.setColor(0x000000);
				// Black border with a tail under the object, then green shading inside.
				screenGraphics.drawLine(sx, sy + 1, sx, sy + dh - 1);
				screenGraphics.drawLine(sx + dw - 1, sy + 1, sx + dw - 1, sy
						+ dh - 1);
				screenGraphics.drawLine(sx + 1, sy, sx + dw - 2, sy);
				screenGraphics.drawLine(sx + 1, sy + dh, sx + dw - 2, sy + dh);
				screenGraphics.fillRect(objectScreenX - 1, sy + dh + 1, 3, 4);
				screenGraphics.setColor(0x6ECC07);
				screenGraphics.drawLine(sx + 1, sy + dh - 1, sx + dw - 2, sy
						+ dh - 1);
				screenGraphics.drawLine(objectScreenX, sy + dh, objectScreenX,
						sy + dh + 2);
				screenGraphics.drawLine(sx + dw - 2, sy + 1, sx + dw - 2, sy
						+ dh - 1);
			} else if ((messageType == 2) || (messageType == 3)) {
				textStyle = 4;
				/*
				 * Notices that pause the game
				 */

				running = false;
				worldPaused = true;

				fillColorRect(0, 60, 128, 26, 0x000000);

				// Types 2 and 3 stop the world and show text centred in a band at y 60-86.
				if (messageText != null) {
					int i, yc = 65, wrap = 0;
					final int len = messageText.length();

					for (i = 0; i < len; i++) {
						if (messageText.charAt(i) == '^') {
							wrap++;
						}
					}

					// Vertical position depends on the line count
					if (wrap == 0) {
						// One line is drawn at y 67, two at 66 and more at 63, keeping the text in
						// the band.
						drawText(messageText, 64, yc + 2, 0x200);
					} else if (wrap == 1) {
						drawText(messageText, 64, yc + 1, 0x200);
					} else {
						drawText(messageText, 64, yc - 2, 0x200);
					}
				}
				textStyle = 0;
			}

			// Increment frame count
			if ((messageType != 2) && (messageType != 3)) {
				messageTimer++;
			}

			// Check for limit
			if (messageTimer >= 28) {
				// On expiry the world resumes and the HUD repaints.
				messageTimer = 0;
				hudDirty = 3;

				running = true;
				worldPaused = false;
			}
		} else {
			// With no message, the label target is dropped.
			targetObject = -1;
		}
	}

	/*
	 * prepareLabelImage
	 */
	public static final void prepareLabelImage() {
		// Create/clear message image
		if ((messageImage == null) || (messageGraphics == null)) {
			// A 95x9 image made once and reused for every label.
			messageImage = Image.createImage(90 + 5, 7 + 2);
			messageGraphics = messageImage.getGraphics();
		}

		messageGraphics.setColor(0x4E7B1D);
		messageGraphics.setClip(0, 0, 95, 9);
		// The fill and clip are reset before text is drawn. Flag 0x20000 sends the text to this
		// image centred at x 49, and the width gets 2 px added.
		messageGraphics.fillRect(0, 0, 95, 9);

		// Draw text
		messageWidth = (2 + (drawString(messageValue, 49, 2, 0x20200) & 0xFFFF));
	}

	/*
	 * keyToFlag ("Map a key code to the game's key bit mask")
	 */
	private final static int keyToFlag(final int key) {
		// Converts a key code to one bit. Several codes share a bit: UP and code -1 give 0x1, 5
		// and FIRE give 0x10, so screens test pairs such as 0x0201 (up or 2).
		switch (key) {
			case -7:
				return 0x100000;
			case -6:
				return 0x200000;
			case -5:
				return 0x0010;
			case -4:
				return 0x0008;
			case -3:
				return 0x0004;
			case -2:
				return 0x0002;
			// Negative codes and 10, 20-22 are matched directly; the named cases use the Canvas
			// game-action and key constants.
			case -1:
				return 0x0001;
			case UP:
				return 0x0001;
			case LEFT:
				return 0x0004;
			case RIGHT:
				return 0x0008;
			case DOWN:
				return 0x0002;
			case FIRE:
				return 0x0010;
			case 10:
				return 0x0020;
			case 20:
				return 0x0010;
			case 21:
				return 0x100000;
			case 22:
				return 0x200000;
			// Unlisted codes return 0 and so change nothing.
			case KEY_POUND:
				return 0x80000;
			case KEY_STAR:
				return 0x40000;
			case KEY_NUM0:
				return 0x20000;
			case KEY_NUM1:
				return 0x0100;
			case KEY_NUM2:
				return 0x0200;
			case KEY_NUM3:
				return 0x0400;
			case KEY_NUM4:
				return 0x0800;
			case KEY_NUM5:
				return 0x1000;
			case KEY_NUM6:
				return 0x2000;
			case KEY_NUM7:
				return 0x4000;
			case KEY_NUM8:
				return 0x8000;
			case KEY_NUM9:
				return 0x10000;
			default:
				return 0;
		}
	}

	/*
	 * keyPressed
	 */
	protected final void keyPressed(final int keyCode) {
		// Keys are ignored while the lost-level menu request is pending.
		if (menuRequested) {
			return;
		}

		// Only the latest key is kept as pressed for this frame; the held set accumulates.
		pressedKeys = keyToFlag(keyCode);
		heldKeys |= pressedKeys;
		// enterName repeats a held letter key once more than 500 ms have passed since this time.
		lastKeyTime = System.currentTimeMillis();
	}

	/*
	 * keyReleased
	 */
	protected final void keyReleased(final int keyCode) {
		// Codes share bits, so releasing one key clears the bit even if another key with the same
		// bit is still down.
		heldKeys &= (~keyToFlag(keyCode));
	}

	/*
	 * clearKeyState
	 */
	private final static void clearKeyState() {
		// Called by paint after each frame unless a notice was just dismissed.
		if (pressedKeys != 0) {
			pressedKeys = 0;
		}
	}

	/*
	 * loadPackedData ("Load the packed entries flagged for this level")
	 */
	public static final void loadPackedData() {
		try {
			// Entry 7 holds a short count, then for each entry a short size and its bytes. Only
			// entries flagged in packedNeeded are kept; the others are skipped.
			openResource(getString(100), 7);
			// The stream is already at entry 7, whose first short is the count.
			packedCount = resourceStream.readShort();
			packedEntries = new byte[packedCount][];

			for (int i = 0; i < packedCount; i++) {
				// Each entry starts with a short byte size.
				final short entrySize = resourceStream.readShort();

				// packedNeeded was sized from the count read at load step 4, so it must match the
				// count read here.
				if (packedNeeded[i]) {
					packedEntries[i] = new byte[entrySize];
					resourceStream.readFully(packedEntries[i], 0, entrySize);
				} else {
					// Unneeded entries are skipped without being read into memory.
					resourceStream.skip(entrySize);
				}
			}

			closeResource();
		} catch (final Exception e) {}
	}

	/*
	 * hideNotify
	 */
	protected final void hideNotify() {
		// Hiding the canvas pauses drawing, stops the world, drops key state and stops music.
		worldPaused = paused = true;
		pressedKeys = heldKeys = 0;
		stateChanged = true;

		// The music is stopped only when sound is enabled; playSound ignores requests otherwise.
		if (soundOn) {
			playSound(-1);
		}
	}

	/*
	 * showNotify
	 */
	protected final void showNotify() {
		// Key state is cleared so a key pressed while hidden is not acted on.
		paused = worldPaused = false;
		pressedKeys = heldKeys = 0;
		stateChanged = true;
		hudDirty |= 0x3;

		// Resuming during play (not the credits) blacks out the screen and opens the pause menu.
		if ((gameState == 4) && (levelIndex != 6)) {
			fillColorRect(0, 0, 128, 160, 0x000000);
			gameState = 11;
		}
	}

	/*
	 * MENU ENGINE START
	 */

	/*
	 * saveScores
	 */
	static final void saveScores(final boolean doInsert, final boolean vibrate) {
		// Record 1 of store "score" holds scoreRecords. With vibrate set it only stores the
		// vibration flag; with doInsert it inserts GameObject.score; otherwise it loads.
		try {
			int i, j, score;

			recordStore = RecordStore.openRecordStore("score", true);

			// A new store gets one record holding ten zero scores named "AAA", with vibration on.
			if (recordStore.getNumRecords() < 1) {
				// Add one entry
				while (recordStore.addRecord(null, 0, 0) < 1) {
					;
				}

				// Set blank data
				for (i = 0; i < 10; i++) {
					writeInt(scoreRecords, i * 10, 0);

					for (j = 4; j < 7; j++) {
						scoreRecords[(i * 10) + j] = 'A';
					}
				}

				scoreRecords[100] = 1;
				recordStore.setRecord(1, scoreRecords, 0, scoreRecords.length);
			}

			// The vibration flag is written into the current buffer, so callers load it first.
			if (vibrate) {
				scoreRecords[100] = vibrationOn ? (byte) 1 : 0;
				recordStore.setRecord(1, scoreRecords, 0, scoreRecords.length);
				recordStore.closeRecordStore();
				return;
			}

			// Find the position of the new score
			if (doInsert) {
				final byte[] temporaryBuffer = new byte[10];

				// Finds the first rank whose score is not above the new one, so a tie goes above
				// the older entry: 500, 300, 100 with a new 300 gives rank 2.
				for (i = 0; i < 10; i++) {
					score = 0;
					// Bytes are masked after shifting to undo sign extension.
					score |= (scoreRecords[(i * 10) + 3] << 24) & 0xFF000000;
					score |= (scoreRecords[(i * 10) + 2] << 16) & 0x00FF0000;
					score |= (scoreRecords[(i * 10) + 1] << 8) & 0x0000FF00;
					score |= (scoreRecords[(i * 10)] & 0x000000FF);

					if (GameObject.score >= score) {
						newScoreRank = (i + 1);

						// Shift down records
						for (j = 9; j > i; j--) {
							// Entries from i on move down one place and the tenth is dropped.
							System.arraycopy(scoreRecords, (j - 1) * 10, temporaryBuffer, 0, 10);
							System.arraycopy(temporaryBuffer, 0, scoreRecords, j * 10, 10);
						}

						// Set score record
						writeInt(scoreRecords, i * 10, GameObject.score);

						// Name bytes come from the low byte of each name character.
						for (j = 4; j < 10; j++) {
							scoreRecords[(i * 10) + j] = (byte) playerNameChars[j
							                                                    - 4];
						}
						break;
					}
				}

				recordStore.setRecord(1, scoreRecords, 0, scoreRecords.length);
				// Clearing the first character marks the name as not entered, so the next game
				// asks again.
				playerNameChars[0] = 0;
			} else {
				// Load score records
				try {
					if (recordStore.getNumRecords() > 0) {
						recordStore.getRecord(1, scoreRecords, 0);
					}

					// Loading also refreshes vibrationOn from byte 100.
					vibrationOn = scoreRecords[100] != 0;
				} catch (final Exception e) {
					;
				}
			}

			recordStore.closeRecordStore();
		} catch (final Exception e) {
			;
		}
	}

	/*
	 * loadProgress ("Load(and save) progress data")
	 */
	static final void loadProgress(final boolean doSave) {
		try {
			// Level 6 never reads or writes progress.
			if (levelIndex == 6) {
				return;
			}

			// Store "level" keeps one 11-byte record, progressRecord.
			recordStore = RecordStore.openRecordStore("level", true);

			// If less than 1 record, add a blank one
			if (recordStore.getNumRecords() < 1) {
				while (recordStore.addRecord(null, 0, 0) < 1) {
					;
				}
			}

			if (doSave) {
				// levelIndex -1 comes from enterName: the score is reset and the saved level
				// becomes 0.
				if (levelIndex == -1) {
					GameObject.score = 0;
				}

				// The next level is saved, but levelIndex and score are restored afterwards, so
				// saving does not change the game in progress.
				final int score = GameObject.score;
				final byte id = levelIndex;

				// Save the next level
				if (++levelIndex == 6) {
					// Start over after the last level
					levelIndex = 0;
					GameObject.score = 0;
				}

				progressRecord[0] = levelIndex;
				writeInt(progressRecord, 1, GameObject.score);
				for (int j = 0; j < 6; j++) {
					progressRecord[5 + j] = (byte) playerNameChars[j];
				}
				recordStore.setRecord(1, progressRecord, 0,
						progressRecord.length);
				levelIndex = id;
				GameObject.score = score;

			} else {
				try {
					if (recordStore.getNumRecords() > 0) {
						recordStore.getRecord(1, progressRecord, 0);
					}
				} catch (final Exception e) {
					;
				}

				// A new game (save slot 0, level 0) starts at zero score; otherwise slot 0
				// restores the saved little-endian score.
				if ((saveSlot == 0) && (levelIndex == 0)) {
					GameObject.score = 0;
				} else {
					if (saveSlot == 0) {
						GameObject.score = (progressRecord[1] & 0x000000FF)
						| ((progressRecord[2] << 8) & 0x0000FF00)
						| ((progressRecord[3] << 16) & 0x00FF0000)
						| ((progressRecord[4] << 24) & 0xFF000000);
					}

					// The name is read only if none is set yet; an empty one falls back to string
					// 97.
					if (playerName == null) {
						for (int j = 0; j < 6; j++) {
							// 6 characters long name
							playerNameChars[j] = (char) progressRecord[5 + j];
						}

						if (playerNameChars[0] == 0) {
							playerName = getString(97);
						} else {
							playerName = String.valueOf(playerNameChars);
						}
					}
				}

				// -1 marks both counts for GameObject to set at level start.
				GameObject.grenades = -1;
				GameObject.medkits = -1;
			}

			recordStore.closeRecordStore();
		} catch (final Exception e) {
			;
		}
	}

	/*
	 * enterName ("Name entry screen")
	 */
	private final static void enterName() {
		// Name entry: the name is drawn in a box with arrows above and below the current letter.
		clearScreen();

		fillColorRect(36, 54, 55, 12, 0x51413D);	// Main box

		screenGraphics.drawLine(0, 15, 128, 20);

		// Soft key labels
		drawSoftKeys(46, 47);

		// Main title
		drawString(95, 64, 34, 0x200);

		// Bottom title
		drawString(96, 64, 108, 0x200);
		nameTimer++;

		// nameTimer % 12 / 6 is 0 or 1, so the current letter shows for 6 frames and hides for 6;
		// setting nameTimer to 6 shows it right after a key.
		final String s = String.valueOf(playerNameChars, 0,	// Blinking last letter
				nameCursor + ((nameTimer % 12) / 6));
		final int dim = drawText(s, 49, 57, 0x100);
		final int sx = 49 + (0xFFFF & dim);

		// Draw cursor arrows
		if (((nameTimer % 12) / 6) > 0) {
			drawFrame(18, 9, sx - 6, 48, false, screenGraphics, true);
			drawFrame(18, 5, sx - 6, 68, false, screenGraphics, true);
		}

		// Confirming saves the name and a fresh game at level 0, then opens the level intro.
		if ((pressedKeys & 0x200000) != 0) {
			// Continue and save name
			gameState = 18;
			playerName = String.valueOf(playerNameChars, 0, nameCursor + 1);
			levelIndex = -1;
			loadProgress(true);
			levelIndex = 0;
		}

		// Back to menu
		else if ((pressedKeys & 0x100000) != 0) {
			gameState = 3;
			redrawMenu = true;
			playerNameChars = new char[6];
		} else if ((pressedKeys & 0x0804) != 0) {
			// "Go left"
			if (nameCursor > 0) {
				// Moving left erases the letter under the cursor.
				playerNameChars[nameCursor] = 0;
				nameCursor--;
				nameTimer = 6; // "Stop" the blinking
			}
		} else if ((pressedKeys & 0x2008) != 0) {
			// "Go right"
			if (nameCursor < 5) {
				// Moving right adds a new 'A', up to six letters.
				nameCursor++;
				playerNameChars[nameCursor] = 'A';
				nameTimer = 6;
			}
		} else if (((pressedKeys & 0x0201) != 0)
				|| (((heldKeys & 0x0201) != 0)
						&& ((System.currentTimeMillis() - lastKeyTime) > 500))) {
			// Held up or 2 repeats every frame once 500 ms pass. After any branch the letter is
			// wrapped into A-Z, so 'A' minus one ('@') becomes 'Z' and 'Z' plus one becomes 'A'.
			playerNameChars[nameCursor]--; // Select prev letter.
			nameTimer = 6;
		} else if (((pressedKeys & 0x8002) != 0)
				|| (((heldKeys & 0x8002) != 0)
						&& ((System.currentTimeMillis() - lastKeyTime) > 500))) {
			playerNameChars[nameCursor]++;	// Select next letter.
			nameTimer = 6;
		}

		// Wrap around the alphabet
		playerNameChars[nameCursor] = (char) ((((playerNameChars[nameCursor] - 'A') + 26) % 26) + 'A');

	}

	/*
	 * setMenu
	 */
	static final void setMenu(final int id) {
		// menuTable[1 + id] points at the menu's block: item count, first label id, then from
		// offset 3 one action byte per item.
		menuId = (byte) id;

		// Set amount of menu items
		menuItemCount = menuTable[menuTable[1 + menuId]];
		// Masked so label ids above 127 read as positive.
		menuFirstLabel = 0xFF & menuTable[menuTable[1 + menuId] + 1];
		menuSelection = 0;
	}

	/*
	 * handleMenuInput
	 */
	static final void handleMenuInput(final int s) {
		// s is the menu opened when none is set: 0 for the main menu, 3 for the pause menu.
		if (menuId == -1) {
			setMenu(s);
		}

		// The main menu and its submenus step with left/right keys; other menus use up/down.
		if (((menuId == 0) || (savedMenuId == 0))) { // Keys for the main menu
			if ((pressedKeys & 0x0804) != 0) {
				menuSelection--;

				// skip level select if there is no progress
				if ((menuId == 0) && (menuSelection == 1) && (levelIndex <= 0)) {
					// Item 1 is skipped in both directions while there is no saved progress.
					menuSelection--;
				}
				if ((menuSelection < 0) && (menuId == 2)) {
					menuSelection += menuItemCount - 1;
				} else if ((menuSelection < 0) && (menuId == 0)) {
					menuSelection += menuItemCount;
				}
			} else if ((pressedKeys & 0x2008) != 0) {
				menuSelection++;

				// skip level select if there is no progress
				if ((levelIndex <= 0) && (menuId == 0) && (menuSelection == 1)) {
					menuSelection++;
				}
			}
		} else { // Keys for the other menus
			// Up adds count - 1, which is one step back after the wrap below.
			if ((pressedKeys & 0x0201) != 0) {
				menuSelection += menuItemCount - 1;
			} else if ((pressedKeys & 0x8002) != 0) {
				menuSelection++;
			}
		}

		// Wrap selection
		menuSelection += ((menuId == 2) ? (menuItemCount - 1) : menuItemCount);

		// Adding the count before the modulo keeps the result in range: count 8 and selection 8
		// gives 16 % 8 = 0. Menu 2 cycles over count - 1 items.
		if (menuId == 2) {
			menuSelection %= (menuItemCount - 1);
		} else {
			if (menuId == 0) {
				menuSelection %= menuItemCount;
			} else {
				menuSelection %= menuItemCount;
			}
		}
		// The back key returns to the parent menu and its selection if there is one.
		if ((pressedKeys & 0x100000) != 0) {
			// Back to the parent menu
			if (savedMenuId >= 0) {
				setMenu(savedMenuId);
				savedMenuId = -1;
				menuSelection = savedSelection;
			}
		} else if ((pressedKeys & 0x201010) != 0) {
			// In the main menu, items 6 and 7 bypass the action table: 6 opens the Menu screen, 7
			// the quit confirmation.
			if ((s == 0) && (menuSelection == 6)) {
				gameState = 22;
				return;
			} else if ((s == 0) && (menuSelection == 7)) {
				gameState = 7;
				return;
			}
			// The selected item's action byte from the menu's block.
			final byte action = menuTable[menuTable[1 + menuId] + 3
			                               + menuSelection];

			// Open a sub menu
			if ((action & 0x40) > 0) {
				// Bit 0x40 opens submenu (action & 0x0F) and remembers the parent; submenu 2
				// instead starts the level intro at once.
				savedMenuId = menuId;
				savedSelection = menuSelection;
				setMenu(action & 0x0F);

				if ((action & 0x0F) == 2) {
					gameState = 18;
					menuId = savedMenuId = -1;
					images[15] = null;
				}
			} else if ((action & 0x80) != 0) {
				// Open the text pages
				saveScores(false, false);

				// Bit 0x80 opens text pages of kind (action & 0x0F) after loading scores and
				// stopping music.
				playSound(-1);
				openTextPages((byte) (action & 0x0F));
			} else if ((menuFirstLabel + menuSelection) == 39) {
				// Music is stopped before sound is turned off, since playSound ignores stop
				// requests once sound is off.
				if (soundOn) {
					playSound(-1);
				}

				soundOn = !soundOn;
			} else if ((menuFirstLabel + menuSelection) == 40) { // VIBRATION
				// Scores are loaded first because the vibration flag is saved inside the score
				// record.
				saveScores(false, false); // ensure our high scores have been
				// loaded
				vibrationOn = !vibrationOn;
				saveScores(false, true); // save again with vibration setting
				// updated
			} else if (menuId == 2) {
				// Level selected
				levelIndex = action;
				// In menu 2 the action byte is the level index.
				gameState = 18;
				menuId = savedMenuId = -1;
				images[15] = null;
			} else {
				// Go to game state
				if (action == 7) {
					// Otherwise the action is the next game state; state 7 records where to
					// return, and state 4 clears keys and repaints the HUD.
					returnState = gameState;

				}
				gameState = action;

				if (gameState == 4) {
					heldKeys = 0;
					clearKeyState();
					hudDirty = 3;	// Main game
				} else if ((gameState == 17) && (playerNameChars[0] == 0)) {
					// no name entered yet
					gameState = 16;
				}

				menuId = savedMenuId = -1;

				images[15] = null;
			}
		}
	}

	/*
	 * menuLabel
	 */
	static final String menuLabel(final int offset) {
		// returns the string label for a given index in the current menu
		int theId = menuFirstLabel + offset;
		// Label text for item offset; the level-select menu shows its first label plus the
		// selection number.
		String s = getString(theId);

		// the level select label carries the level number
		if (menuId == 2) {
			s = new StringBuffer().append(getString(menuFirstLabel)).append(menuSelection + 1).toString();
		}

		// Labels 39 and 40 get string 42 or 43 appended for the sound and vibration settings.
		if (theId == 39) {
			s = new StringBuffer().append(s).append(soundOn ? getString(42) : getString(43)).toString();
		} else if (theId == 40) {
			s = new StringBuffer().append(s).append((vibrationOn ? getString(42) : getString(43))).toString();
		}

		return s;
	}

	/*
	 * drawMenu
	 */
	static final void drawMenu() {
		int i;

		// Level 6 is not offered as progress; the menu treats it as level 0.
		if (levelIndex == 6) {
			levelIndex = 0;
		}

		if (menuId == -1) {
			return;
		}
		// Image id 126 fills images[15], the menu background.
		if (images[15] == null) {
			loadImage(126);
		}

		// The background is redrawn only when requested, so later frames update just the label
		// bar.
		if (redrawMenu) {
			fillColorRect(0, 0, 128, 160, 0xF6F4ED);
			screenGraphics.setClip(0, 0, 128, 160);
			screenGraphics.drawImage(images[15], 64, 70, Graphics.HCENTER | Graphics.VCENTER);

			redrawMenu = false;
		}

		// Soft key labels
		textStyle = 5;
		// Menu 1 uses different soft-key labels; other menus show a back label only inside a
		// submenu.
		if (menuId == 1) {
			drawSoftKeys(46, 110);
		}
		else {
			drawSoftKeys((savedMenuId >= 0) ? 46 : -1, 47);
		}

		textStyle = 0;
		// The bar at y 125-135 shows one label at a time between two arrows.
		fillColorRect(0, 125, 128, 10, 0x000000);

		screenGraphics.setClip(0, 0, 128, 160);
		screenGraphics.setColor(0xF6F4ED);

		for (i = 0; i < menuBarDots.length; i++) {
			final int sx = menuBarDots[i] >= 128 ? (menuBarDots[i] - 128)
					: menuBarDots[i];
			final int sy = menuBarDots[i] >= 128 ? 134 : 125;

			screenGraphics.drawLine(sx, sy, sx, sy);
		}

		if (menuSelection == 6) {
			textStyle = 1;
		} else {
			textStyle = 0;
		}
		// The label width sets the arrows: 40 px gives a left arrow at x 35 and a right one at x
		// 90.
		final int dim = drawText(menuLabel(menuSelection), 64, 127,
		0x200);
		final int size = (dim & 0xFFFF);

		// Arrows around the label
		drawFrame(18, 6, ((128 - size) / 2) - 5 - 4, 126, false, screenGraphics,
		true);
		drawFrame(18, 4, ((128 + size) / 2) + 6, 126, false, screenGraphics,
		true);
	}

	/*
	 * drawOptions
	 */
	static final void drawOptions() {
		// Pause and option menus list every item with a pointer beside the selected one.
		if (menuId == -1) {
			return;
		}

		clearScreen();
		screenGraphics.setColor(0xFF0000);
		drawFrame(18, 8, 64, 35, false, screenGraphics, true);

		// Items sit 12 px apart from y 55, so selection 2 puts the pointer at y 79.
		drawFrame(18, 4, 32, 55 + (menuSelection * 12), false, screenGraphics,
				true);

		// Title
		textStyle = 5;
		drawString((savedMenuId >= 0) ? 33 : 53, 64, 32, 0x200);
		textStyle = 0;

		// Draw menu items
		for (int i = 0; i < menuItemCount; i++) {
			drawText(menuLabel(i), 44, 55 + (i * 12), 0x100);
		}

		// Add soft keys
		if (menuId == 1) {
			drawSoftKeys(46, 110);
		} else {
			drawSoftKeys((savedMenuId >= 0) ? 46 : -1, 47);
		}
	}

	/*
	 * drawMessage
	 */
	static final void drawMessage(final int id, final String s) {
		// Full-screen card: a frame-18 badge, title id in style 5, then centred body text from y
		// 58.
		clearScreen();
		drawFrame(18, 8, 64, 38, false, screenGraphics, true);

		textStyle = 5;
		drawString(id, 64, 38 - 3, 0x200);
		textStyle = 0;

		drawText(s, 64, 55 + 3, 0x200);
	}

	/*
	 * openTextPages ("Switch to the full screen text pages")
	 */
	static final void openTextPages(final byte mode) {
		// Kind 0 shows the score table, kind 2 scrolls string 26, and other kinds page from label
		// 27 with lastPage extra pages.
		previousState = gameState;
		// The state and frame at opening are kept for returning and for the scroll position.
		scrollStartFrame = frameCounter;
		gameState = 6;

		pageIndex = 0;
		pageKind = mode;

		pageTextId = 27;
		lastPage = 1;
		pageTitleId = 35;

		if (pageKind == 2) {
			pageTextId = 26;
			lastPage = 0;
			pageTitleId = 36;
		} else if (pageKind == 0) {
			pageTitleId = 34;
			lastPage = 0;
		}
	}

	/*
	 * updateTextPages
	 */
	static final void updateTextPages() {
		// The right soft key returns to the state that opened the text pages.
		if ((pressedKeys & 0x100000) != 0) {
			// The back key returns to the state that opened the pages and steps pageIndex back if
			// it is above 0.
			newScoreRank = 0;
			gameState = previousState;
			if (previousState == 3) {
				redrawMenu = true;
			}

			// Go back one page
			if (pageIndex != 0) {
				pageIndex--;
			} else {
				newScoreRank = 0;
				gameState = previousState;
				if (previousState == 3) {
					redrawMenu = true;
				}
			}
		} else if ((pressedKeys == 0x200000) && (pageIndex < lastPage)) {
			// The key mapped to 0x200000 pages forward while pages remain.
			pageIndex++;
		}
	}

	/*
	 * drawTextPages
	 */
	static final void drawTextPages() {
		// Kind 1 places the title higher to leave room for its page text.
		clearScreen();

		drawFrame(18, 8, 64, (pageKind == 1) ? 8 : 15, false,
				screenGraphics, true);
		textStyle = 5;
		// Title 34 is drawn with string 87 instead.
		drawString((pageTitleId == 34) ? 87 : pageTitleId, 64,
				(pageKind == 1) ? 5 : 12, 0x200);
		textStyle = 0;

		// A "next" label shows only on paged text with pages left.
		drawSoftKeys(46, ((pageKind == 1) && (pageIndex < lastPage)) ? 94
				: -1);

		// Ranks are right-aligned at x 27, names at 70 and scores at 113, 9 px per row.
		if (pageKind == 0) { // Draw scores
			int score, i, j;

			for (i = 0; i < 10; i++) {
				String playerString = new String();
				// Scores are read as little-endian ints from each 10-byte record.
				score = readInt(scoreRecords, i * 10, 4);

				for (j = 4; j < 10; j++) {
					playerString = new StringBuffer().append(playerString).append((char) scoreRecords[i * 10 + j]).toString();
				}

				// highlight the new score
				if (newScoreRank == (i + 1)) {
					textStyle = 2;
				}

				// draw ranking
				drawText(String.valueOf(i + 1), 27, 34 + i * 9, 0x300);

				// draw name and score
				drawText(playerString, 70, 34 + i * 9, 0x300);
				// Adding 1000000 and taking characters 2-6 gives five zero-padded digits: 4321
				// becomes "04321".
				drawText(String.valueOf(score + 1000000).substring(2, 7), 113, 34 + i * 9,
						0x300);

				if (newScoreRank == (i + 1)) {
					textStyle = 0;
				}
			}
		} else if (pageKind == 2) {
			textStyle = 0;
			// Scrolls 1 px per frame from y 157; textAlignMode limits drawn lines to y 29-145.
			textAlignMode = 1;

			// Scroll the text and restart when it has passed
			final int status = drawString(26, 64, 160 - 3 - (frameCounter - scrollStartFrame), 0x200) & 0xffff0000;
			// The high 16 bits give the y after the last line; once it is above 29 the scroll
			// restarts from the bottom.
			if ((status >> 16) < 29) {
				scrollStartFrame = frameCounter;
			}

			textAlignMode = 0;
			return;
		} else {
			// Other kinds draw page pageIndex, string 27 + pageIndex.
			drawString(pageTextId + pageIndex, 4,
					3 + 13, 0x100);
		}
	}

	/*
	 * MENU ENGINE END
	 */

	/*
	 * SPRITE ENGINE START
	 */

	/*
	 * loadSpriteFrame
	 */
	public static final void loadSpriteFrame(final int index, final DataInputStream inputStream)
	throws Exception {
		// Per frame set: a short image id, a short fragment count with four bytes per fragment,
		// then word and piece tables.
		frameIds[index] = inputStream.readShort();

		// Four bytes per fragment: x, y, width and height in the source image.
		final int size = inputStream.readShort() * 4;

		if (size > 0) {
			frameData[index] = new byte[size];
			inputStream.readFully(frameData[index]);
		}

		// The word count is the table length halved.
		final short partTableLength = inputStream.readShort();
		// Words and pieces go into the shared buffers, so their offsets stay valid only while
		// those buffers are kept.
		final int partCount = partTableLength >> 1;

		if (partCount > 0) {
			frameParts[index] = new short[partCount];
		}

		// Read words (let's call them pieces)
		int i;

		for (i = 0; i < partCount; i++) {
			// Initialize word
			frameParts[index][i] = partDataPos;

			// Read sub-pieces
			final byte fragmentCount = inputStream.readByte();

			// Each word is a count byte followed by three bytes per fragment: fragment index, x
			// byte and y byte.
			partData[partDataPos++] = fragmentCount;

			if (fragmentCount > 0) {
				// Fragments are read straight into partData after the count.
				inputStream.readFully(partData, partDataPos, fragmentCount * 3);
				partDataPos += fragmentCount * 3;
			}
		}

		// Read pieces
		final int pieceCount = inputStream.readUnsignedByte();

		// Pieces are length-prefixed byte strings in subPartData, read back through getFrameByte.
		if (pieceCount > 0) {
			frameSubParts[index] = new short[pieceCount];

			for (i = 0; i < pieceCount; i++) {
				final byte subPartLength = inputStream.readByte();

				frameSubParts[index][i] = subPartDataPos;
				// The length byte is stored before the data, as getFrameByte expects.
				subPartData[subPartDataPos++] = subPartLength;
				inputStream.readFully(subPartData, subPartDataPos, subPartLength);
				subPartDataPos += subPartLength;
			}
		}
	}

	/*
	 * getFrameByte
	 */
	public static final byte getFrameByte(final int frame, final int word, final int index) {
		// Skips the length byte to return byte index of piece word in frame.
		return subPartData[frameSubParts[frame][word] + 1 + index];
	}

	/*
	 * loadFrameImage
	 */
	public static final void loadFrameImage(final int index) {
		// A frame's image is taken from images[frameIds[index] - 111] when first needed, and its
		// size is cached.
		if (frameImages[index] == null) {
			frameImages[index] = images[frameIds[index] - 111];
		}

		if (frameImages == null) {
			return;
		}

		frameWidths[index] = frameImages[index].getWidth();
		frameHeights[index] = frameImages[index].getHeight();
	}

	/*
	 * drawFrame
	 */
	public static final void drawFrame(final int frame, final int word, final int x, final int y,
			final boolean mirrored, final Graphics g, final boolean unclipped) {
		// A negative word draws nothing, which callers use for empty HUD slots.
		if (word < 0) {
			return;
		}

		// The image is bound lazily; if its image id is below 111 or not loaded, nothing is drawn.
		if ((frameImages[frame] == null)
				|| (frameWidths[frame] == 0)
				|| (frameWidths[frame] == 0)) {
			// Image not loaded
			if ((frameIds[frame] - 111 < 0)
					|| (images[frameIds[frame] - 111] == null)) {
				return;
			}
			loadFrameImage(frame);
		}

		// Pointer and position
		short ref = frameParts[frame][word];

		// Render all pieces
		int x0c, y0c, ww, hh;

		// Loops over the word's fragments, three bytes each, after its count byte.
		for (int i = ref + 1, e = ref + 1 + (partData[ref] * 3); i < e; i += 3) {
			// Cover piece
			final int offset = partData[i] << 2;
			// Bit 0 of the x byte flips vertically (0x01) and bit 0 of the y byte horizontally
			// (0x02).
			int transform = 0;

			// Load flip transformations
			if ((partData[i + 1] & 0x01) != 0) {
				transform = 0x01;
			}
			if ((partData[i + 2] & 0x01) != 0) {
				transform |= 0x02;
			}

			// Parse fragment data
			x0c = frameData[frame][offset] & 0x00FF;
			// Fragment rectangles are read as unsigned bytes from the frame's fragment table.
			y0c = frameData[frame][offset + 1] & 0x00FF;
			ww = frameData[frame][offset + 2] & 0x00FF;
			hh = frameData[frame][offset + 3] & 0x00FF;

			// Image boundary guard
			if ((x0c + ww) > frameWidths[frame]) {
				ww = frameWidths[frame] - x0c;
			}
			if ((y0c + hh) > frameHeights[frame]) {
				hh = frameHeights[frame] - y0c;
			}

			// Fragments clamped to nothing are skipped.
			if ((ww <= 0) || (hh <= 0)) {
				continue;
			}

			// Transform target
			int x0p;

			// Normal or mirrored
			if (mirrored) {
				// The x and y bytes store an offset plus 64 in bits 1-7: 0x86 gives 67 - 64 = 3.
				// Mirroring negates the x offset and toggles the horizontal flip.
				x0p = (x - ((((partData[i + 1] >> 1) & 0x7F)) - 64));
				transform ^= 0x02;
			} else {
				x0p = (x + ((((partData[i + 1] >> 1) & 0x7F)) - 64));
			}
			int y0p = y + ((((partData[i + 2] >> 1) & 0x7F)) - 64);

			// A flipped fragment is anchored at its far edge so it stays in the same box.
			if ((transform & 0x02) != 0) {
				x0p -= ww;
			}
			if ((transform & 0x01) != 0) {
				y0p -= hh;
			}

			// Transform source and prepare shape
			int shape = 0;
			// The DirectGraphics transforms flip the whole image, so the source rectangle is
			// measured from the opposite edge.
			switch (transform) {
				case 1:
					// Flip vertically
					shape = DirectGraphics.FLIP_VERTICAL;
					y0c = frameHeights[frame] - (y0c + hh);
					break;

				case 2:
					// Mirror
					shape = DirectGraphics.FLIP_HORIZONTAL;
					x0c = frameWidths[frame] - (x0c + ww);
					break;

				case 3:
					// Rotate 180
					shape = DirectGraphics.ROTATE_180;
					x0c = frameWidths[frame] - (x0c + ww);
					y0c = frameHeights[frame] - (y0c + hh);
					break;
			}
			// Within the play area, or drawn unclipped
			if ((((y0p + hh) >= 13) && ((y0p) < 140) && ((x0p + ww) >= 0) && ((x0p) < 128))
					|| (unclipped)) {

				// With unclipped false, pieces are drawn only inside the play area and clipped
				// to y 13-140; true draws anywhere.
				int cy0p = y0p, chh = hh;

				if (!unclipped) {
					if (y0p < 13) {
						cy0p = 13;
						chh -= (13 - y0p);
					} else if (y0p + hh > 140) {
						chh -= ((y0p + hh) - 140);
					}
				}

				// The clip keeps only this fragment of the source image.
				g.setClip(x0p, cy0p, ww, chh);

				// Only screenGraphics draws through DirectGraphics with the flip; any other target
				// is drawn through messageGraphics without a transform.
				if (g == screenGraphics) {
					directGraphics.drawImage(frameImages[frame], x0p - x0c, y0p
							- y0c, Graphics.TOP | Graphics.LEFT, shape);
				} else {
					messageGraphics.drawImage(frameImages[frame], x0p - x0c,
							y0p - y0c, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/*
	 * loadFrameSet ("Load frame set binary to memory")
	 */
	public static final void loadFrameSet() {
		try {
			// The file name is string 101; it holds a short count followed by each frame set.
			final DataInputStream inputStream = new DataInputStream(
					midlet.getClass().getResourceAsStream(getString(101)));
			// Arrays are sized from the count, so any frame index must be below it.
			final int count = inputStream.readUnsignedShort();

			// Reset all fields for garbage collector to cleanup
			frameIds = new int[count];
			frameImages = new Image[count];

			frameData = new byte[count][];
			frameWidths = new int[count];
			frameHeights = new int[count];
			frameParts = new short[count][];
			frameSubParts = new short[count][];

			// Fixed-size shared buffers hold the word and piece data of every frame set.
			partData = new byte[6400];
			subPartData = new byte[1600];

			partDataPos = subPartDataPos = 0;

			// Frame sets are read in order, as the shared write cursors depend on it.
			for (int i = 0; i < count; i++) {
				loadSpriteFrame(i, inputStream);
			}

			// Frame set 17 is the font; drawText reads glyph widths from its fragment table.
			fontFragments = frameData[17];
			inputStream.close();
		} catch (final Exception e) {
		}
	}
}
