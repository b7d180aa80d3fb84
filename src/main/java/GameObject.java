import javax.microedition.lcdui.Display;

/**
 * An object of the game world: the player, enemies, items, triggers, explosives and the jeep. Its
 * level record (see the data generator) gives its type, variant, flags, frame set, position and
 * parameters; x, y and the camera are 8.8 fixed-point map pixels.
 */
public final class GameObject {

	// Level statics
	public static GameObject	player;								// The player
	public static GameObject	targetRef;							// The level's type 0 object (the jeep where its variant is 1)
	public static GameObject	secondaryObject;					// The jeep while it is driven
	public static GameObject	scratchObject;						// Swap temporary of GameScreen.sortSprites
	public static int			pickupCount;						// Items picked up on this level
	public static int			unlockCount;
	public static int			grenades;							// Grenades carried
	public static int			medkits;							// Medkits carried
	public static int			kills;								// Enemies beaten on this level
	public static int			shells;								// Jeep shells left
	public static int			slot;								// Selected item: 0 gun, 1 grenade, 2 medkit
	public static int			cameraX;
	public static int			cameraY;
	public static int			shakeTimer;							// Frames of view shaking
	public static int			actionLock;							// Frames before a dialogue may be dismissed
	public static int			score;
	public static boolean		inJeep;								// The player drives the jeep

	// Object state
	public boolean				dismissed;							// Dialogue dismissed with 5
	public boolean				removed;							// True while the object is in play
	public boolean				anchored;							// Never unloaded out of view
	public boolean				persistent;							// Comes back while it has lives
	public boolean				visible			= true;
	public boolean				collide;							// Takes part in fights
	public int					energy;
	public int					barWidth;
	public int					health;
	public int					frameNumber;						// The player's ammunition
	public int					category;							// The record's type
	public int					lives;
	public int					x;
	public int					y;
	public int					timer;								// Counted down by GameScreen for categories 0-3
	public int					state;
	public int					typeIndex		= -1;				// Frame set
	public int					skin;
	public int					radius;
	public int					spriteIndex		= -1;				// Slot in GameScreen.objects

	private int					variant;
	private int					animation;
	private int					animationFrame;
	private int					moveX;								// Last step, or a projectile's velocity
	private int					moveY			= 1;

	public GameObject() {
	}

	public GameObject(final int category) {
		this.category = category;
	}

	/*
	 * load ("Create the object from its level record")
	 */
	public final void load(final int slot) {
		final byte[] data = GameScreen.levelData;
		final int offset = GameScreen.objectOffsets[slot];

		category = data[offset + 1];
		variant = data[offset + 2];
		anchored = (data[offset + 3] & 0x4) != 0;
		// Pixels become 8.8 fixed point, so pixel 20 is 5120.
		x = GameScreen.readUShort(data, offset + 5) << 8;
		y = GameScreen.readUShort(data, offset + 7) << 8;
		// Record bytes are signed, so values above 127 read as negative.
		energy = data[offset + 9];
		persistent = (category == 2);
		lives = persistent ? data[offset + 12] : 0;
		collide = (category == 1) || (category == 2) || (category == 12);
		radius = (category == 11) ? 0 : 6;
		removed = true;
		visible = (category != 8);
		// Enemies take their kind's animations; markers and triggers draw nothing
		setType(data[offset + 4], (byte) (isEnemy() ? 3 * variant
				: (((category == 0) && (variant == 1)) ? 0 : (((category == 0) || (category == 8)) ? 2 : data[offset + 10]))));
	}

	/*
	 * release ("Drop the object from play")
	 */
	public final void release() {
		removed = false;
		if ((GameScreen.objects != null) && (spriteIndex >= 0) && (spriteIndex < GameScreen.objects.length)
				&& (GameScreen.objects[spriteIndex] == this)) {
			GameScreen.objects[spriteIndex] = null;
		}
	}

	/*
	 * reset ("Player at level start")
	 */
	public final void reset() {
		energy = 40;
		barWidth = 40;
		health = 0;
		frameNumber = 20;
		// A negative count means none has been set, so stock otherwise carries over between
		// levels.
		if (grenades < 0) {
			grenades = 3;
		}
		if (medkits < 0) {
			medkits = 1;
		}
	}

	private final boolean isEnemy() {
		// Reads the record, so spriteIndex must point at a level record before this is called for
		// type 1.
		return ((category == 1) && (this != player) && (record(10) != 0))
				|| (category == 2) || (category == 12);
	}

	/*
	 * prepare: true at level start, false each running frame to move the camera
	 */
	public static final void prepare(final boolean levelStart) {
		if (levelStart) {
			slot = kills = pickupCount = shells = shakeTimer = actionLock = 0;
			inJeep = false;
			secondaryObject = null;
			GameScreen.cameraDirty = true;
		}
		final GameObject target = inJeep ? targetRef : player;
		// Keeps the target near the centre of the 128-wide view, clamped inside the map. A 24-tile
		// map allows up to 192 - 128 = 64 pixels.
		cameraX = clamp(target.x - (64 << 8), (GameScreen.mapWidth * 8 - 128) << 8);
		cameraY = clamp(target.y - (63 << 8), (GameScreen.mapHeight * 8 - 127) << 8);
	}

	private static final int clamp(final int value, final int maximum) {
		return (value > maximum) ? maximum : ((value < 0) ? 0 : value);
	}

	/*
	 * tick ("Run one frame of the object")
	 */
	public final void tick() {
		// Counts even while the world is stopped, so animations keep running.
		animationFrame++;
		if (this == GameScreen.dialogueObject) {
			talk();
			return;
		}
		if (!GameScreen.running) {
			return;
		}
		if (this == player) {
			if (!inJeep && (energy > 0)) {
				control(0);
			}
		} else if (this == secondaryObject) {
			control(1);
		} else if (isEnemy()) {
			fight();
		} else if (category == 3) {
			// Variant 1 talkers start at once, wherever the player is.
			if ((state == 0) && ((variant == 1) || (distance(player) < 24))) {
				// Start the dialogue: the world stops until it is dismissed
				state = 1;
				GameScreen.dialogueObject = this;
				GameScreen.running = false;
				dismissed = false;
				actionLock = 10;
				say(16);
			}
		} else if (category == 8) {
			trigger();
		} else if ((category == 10) || (category == 9)) {
			fly();
		} else if ((category == 11) && (distance(player) < 10)) {
			pickUp();
		} else if ((category == 0) && (variant == 1) && !inJeep && (distance(player) < 14)) {
			// Board the jeep
			inJeep = true;
			secondaryObject = this;
			energy = 90;
			shells = 8;
			GameScreen.hudDirty = 3;
		} else if ((category == 4) && inJeep) {
			// The parked jeep's picture leaves play once targetRef, in its place, is boarded
			die();
		}
	}

	/*
	 * update ("Frame of an object while the world is stopped or the object is parked")
	 */
	public final void update() {
		if (!visible && persistent) {
			// Parked by GameScreen: come back at the record's place after a while
			removed = true;
			// After 61 parked frames the object reloads from its record. load resets lives from
			// the record, so the count is saved and restored around it.
			if (++state > 60) {
				final int left = lives;
				state = 0;
				load(spriteIndex);
				lives = left;
			}
		}
	}

	/*
	 * The player (mode 0) or the jeep (mode 1) under the keys
	 */
	private final void control(final int mode) {
		final int held = GameScreen.heldKeys;
		final int dx = ((held & 0x2008) != 0) ? 1 : (((held & 0x0804) != 0) ? -1 : 0);
		final int dy = ((held & 0x8002) != 0) ? 1 : (((held & 0x0201) != 0) ? -1 : 0);

		move(dx, dy, mode == 1);
		if (mode == 0) {
			setAnimation(((dx | dy) != 0) ? 1 : 0);
		} else {
			player.x = x;
			player.y = y;
		}
		if ((GameScreen.pressedKeys & 0x80000) != 0) {
			// Cycles the item 0, 1, 2, 0.
			slot = (slot + 1) % 3;
		}
		if ((GameScreen.pressedKeys & 0x1010) != 0) {
			if (mode == 1) {
				if (shells > 0) {
					shells--;
					spawn(9, 5, 20);
				}
			} else if (slot == 0) {
				if (frameNumber > 0) {
					frameNumber--;
					spawn(9, 0, 4);
				}
			} else if (slot == 1) {
				if (grenades > 0) {
					grenades--;
					spawn(10, 1, 0);
				}
			} else if ((medkits > 0) && (energy < barWidth)) {
				medkits--;
				energy = barWidth;
			}
		}
	}

	/*
	 * Steps by (dx, dy) pixels where the map lets this object pass
	 */
	private final void move(final int dx, final int dy, final boolean driving) {
		// The facing updates only on movement, so shots keep the last direction. moveY starts at
		// 1, so a shot before any move flies down.
		if ((dx | dy) != 0) {
			moveX = dx;
			moveY = dy;
		}
		// x and y are tested apart, so an object slides along a wall instead of stopping.
		if ((dx != 0) && isFree(x + (dx << 8), y, driving)) {
			x += dx << 8;
		}
		if ((dy != 0) && isFree(x, y + (dy << 8), driving)) {
			y += dy << 8;
		}
	}

	private static final boolean isFree(final int nx, final int ny, final boolean driving) {
		final int px = nx >> 8, py = ny >> 8;
		// Tests the corners of the 8 x 8 box from -4 to +3 around the centre.
		return GameScreen.isWalkable(px - 4, py - 4, driving) && GameScreen.isWalkable(px + 3, py - 4, driving)
				&& GameScreen.isWalkable(px - 4, py + 3, driving) && GameScreen.isWalkable(px + 3, py + 3, driving);
	}

	/*
	 * A shot (category 9, anim 0 or 5) or a thrown grenade (category 10, anim 1) in a spare slot
	 */
	private final void spawn(final int kind, final int anim, final int damage) {
		// Slots below objectTotal belong to level records. If no spare slot is free, nothing is
		// fired.
		for (int i = GameScreen.objectTotal; i < GameScreen.objects.length; i++) {
			if (GameScreen.objects[i] == null) {
				final GameObject o = new GameObject(kind);
				o.spriteIndex = i;
				o.removed = true;
				o.x = x;
				o.y = y;
				o.moveX = moveX * ((kind == 9) ? 3 : 2);
				o.moveY = moveY * ((kind == 9) ? 3 : 2);
				o.energy = damage;
				// A shot flies 3 pixels a frame for 30 frames (90 pixels); a grenade flies 2 a
				// frame for 16 (32 pixels).
				o.timer = (kind == 9) ? 30 : 16;
				o.setType(11, (byte) anim);
				GameScreen.objects[i] = o;
				return;
			}
		}
	}

	/*
	 * Shots, grenades and barrels
	 */
	private final void fly() {
		if (state == 1) {
			// Blast: hurts what is near, once, and shakes the view
			if (health++ == 0) {
				setAnimation(2);
				for (int i = 0; i < GameScreen.objects.length; i++) {
					final GameObject o = GameScreen.objects[i];
					if ((o != null) && (o != this) && (o.removed) && (distance(o) < 28)) {
						if ((o.category == 10) && (o.state == 0)) {
							o.state = 1;
						} else if ((o.collide && ((o != player) || !inJeep)) || (o == secondaryObject)) {
							o.hurt(20);
						}
					}
				}
			}
			shakeTimer = 4;
			if (health > 12) {
				die();
			}
			return;
		}
		// Category 10 objects from level records (barrels) never move; they only wait to be set
		// off.
		if ((category == 10) && (spriteIndex < GameScreen.objectTotal)) {
			return;
		}
		x += moveX << 8;
		y += moveY << 8;
		if (--timer <= 0) {
			if (category == 10) {
				state = 1;
			} else {
				removed = false;
			}
		} else if (!GameScreen.isWalkable(x >> 8, y >> 8, true)) {
			x -= moveX << 8;
			y -= moveY << 8;
			moveX = moveY = 0;
			if (category == 9) {
				removed = false;
			}
		} else if (category == 9) {
			for (int i = 0; i < GameScreen.objects.length; i++) {
				final GameObject o = GameScreen.objects[i];
				if ((o != null) && o.removed && (distance(o) < 8) && (o.isEnemy() || ((o.category == 10) && (o.state == 0)))) {
					if (o.category == 10) {
						o.state = 1;
					} else {
						o.hurt(energy);
					}
					removed = false;
					return;
				}
			}
		}
	}

	/*
	 * Enemies: walk their waypoints, close in on the player, hurt on touch, and speak once
	 */
	private final void fight() {
		final GameObject target = inJeep ? secondaryObject : player;
		final int d = distance(target);

		if (d < 56) {
			if ((state == 0) && (GameScreen.messageTimer == 0)
					&& (record(11) != 0)) {
				say(20);
			}
			state = 1;
			// Moving every second frame gives half the player's speed.
			if ((animationFrame % 2) == 0) {
				step(target.x, target.y);
			}
		} else if ((category == 12) && (GameScreen.packedEntries != null)) {
			final byte[] path = GameScreen.packedEntries[record(12)];
			// Waypoint number health wraps around the list. Tile << 11 is tile * 8 pixels in 8.8,
			// plus 4 pixels to reach the tile's centre.
			final int wx = (path[(health * 2) % path.length] << 11) + (4 << 8);
			final int wy = (path[(health * 2 + 1) % path.length] << 11) + (4 << 8);
			if ((animationFrame % 2) == 0) {
				step(wx, wy);
			}
			// Within 1 pixel the next waypoint is taken.
			if ((Math.abs(x - wx) < 256) && (Math.abs(y - wy) < 256)) {
				health++;
			}
		} else {
			setAnimation(0);
		}
		// frameNumber counts down the 17 frames between hits while the target is within 12 pixels.
		if ((d < 12) && (target.energy > 0) && (frameNumber-- <= 0)) {
			frameNumber = 16;
			target.hurt((target == player) ? 2 : 6);
		}
	}

	private final void step(final int tx, final int ty) {
		setAnimation(1);
		// Axes within 255/256 of a pixel stay still, so the object doesn't jitter around the
		// target.
		move((tx > x + 255) ? 1 : ((tx < x - 255) ? -1 : 0), (ty > y + 255) ? 1 : ((ty < y - 255) ? -1 : 0), false);
	}

	/*
	 * hurt ("Take damage")
	 */
	private final void hurt(final int damage) {
		if (energy <= 0) {
			return;
		}
		energy -= damage;
		if (energy <= 0) {
			energy = 0;
		}
		if ((this == player) || (this == secondaryObject)) {
			GameScreen.damageTimer = 6;
			GameScreen.hudDirty = 3;
			if (GameScreen.vibrationOn) {
				Display.getDisplay(GameScreen.midlet).vibrate(200);
			}
			if (energy == 0) {
				// Level lost
				GameScreen.levelLost = true;
				setAnimation(2);
				if (this == secondaryObject) {
					// The jeep switches to animation 1 of frame set 12, its wreck.
					setType(12, (byte) 1);
				}
			}
		} else if (energy == 0) {
			kills++;
			score += 100;
			die();
		}
	}

	/*
	 * die ("Leave play; the record does not spawn again unless lives are left")
	 */
	private final void die() {
		if ((spriteIndex < GameScreen.objectTotal) && (!persistent || (lives <= 0))) {
			// Clearing the spawn flag in the loaded level data keeps the record from coming back.
			// Spawned shots and grenades have no record.
			GameScreen.levelData[GameScreen.objectOffsets[spriteIndex] + 3] &= ~0x8;
		}
		removed = false;
	}

	private final void pickUp() {
		final int amount = record(9);
		if (typeIndex == 3) {
			player.frameNumber += amount;
		} else if (typeIndex == 4) {
			grenades += amount;
		} else if (typeIndex == 5) {
			medkits += amount;
		} else {
			score += amount * 100;
		}
		score += 10;
		pickupCount++;
		// typeIndex - 3 gives the item's string: 0 Ammo, 1 Grenades, 2 Medkit, 3 Bonus.
		notice(1, typeIndex - 3);
		die();
	}

	/*
	 * Invisible triggers: variant 0 is the exit, 1-3 a notice of that type
	 */
	private final void trigger() {
		if (!GameScreen.running || (player.energy <= 0)
				|| (distance(inJeep ? secondaryObject : player) > record(9))) {
			return;
		}
		die();
		if (variant == 0) {
			GameScreen.loadProgress(true);
			// Bonus 1 when no pickups are left, plus 2 when no enemies of types 1, 2 and 12 are
			// left, so 0 to 3.
			GameScreen.bonus = (isCleared(11) ? 1 : 0) + (isCleared(1) && isCleared(2) && isCleared(12) ? 2 : 0);
			GameScreen.gameState = 13;
		} else {
			notice(variant, record(11));
		}
	}

	/*
	 * True when no record of the type (enemies only, for type 1) is left to spawn
	 */
	private static final boolean isCleared(final int type) {
		final byte[] data = GameScreen.levelData;
		// Records start after the 2-byte count, and each is 1 + its length byte long.
		int offset = 2;
		for (int i = 0; i < GameScreen.objectTotal; i++) {
			if ((data[offset + 1] == type) && ((data[offset + 3] & 0x8) != 0) && ((type != 1) || (data[offset + 10] != 0))) {
				return false;
			}
			offset += 1 + data[offset];
		}
		return true;
	}

	private static final void notice(final int type, final int stringId) {
		GameScreen.messageType = type;
		GameScreen.messageValue = stringId;
		// Types 2 and 3 carry text and wait for the same keys that fire.
		if ((type == 2) || (type == 3)) {
			GameScreen.messageText = GameScreen.getString(stringId);
			GameScreen.noticeKeys = 0x1010;
		}
		GameScreen.messageTimer = 1;
	}

	/*
	 * A speech label over this object: its record's string; a talker's later lines follow it
	 */
	private final void say(final int height) {
		GameScreen.targetObject = spriteIndex;
		// A talker adds its line number, so a dialogue's lines are consecutive string ids. Level
		// 0's talker with string 11 and 2 lines shows 11, then 12.
		notice(height, record(11) + (isEnemy() ? 0 : health));
		GameScreen.prepareLabelImage();
	}

	/*
	 * The dialogue, while the world is stopped: 5 shows the next line, and after the last the
	 * world goes on
	 */
	private final void talk() {
		if (actionLock > 0) {
			actionLock--;
		}
		if (dismissed) {
			dismissed = false;
			actionLock = 10;
			// record(12) is the line count. state 2 keeps the dialogue from starting again.
			if (++health < record(12)) {
				say(16);
			} else {
				state = 2;
				GameScreen.dialogueObject = null;
				GameScreen.messageTimer = 0;
				GameScreen.running = true;
				return;
			}
		}
		GameScreen.messageTimer = 1;
	}

	/*
	 * Byte n of this object's level record
	 */
	private final byte record(final int n) {
		return GameScreen.levelData[GameScreen.objectOffsets[spriteIndex] + n];
	}

	private final int distance(final GameObject o) {
		// The larger axis distance in whole pixels, so the range forms a square.
		return Math.max(Math.abs(o.x - x), Math.abs(o.y - y)) >> 8;
	}

	private final void setAnimation(final int a) {
		final int base = isEnemy() ? 3 * variant : 0;
		// With no energy only the down pose (2) may be set, so fallen objects stay down.
		if ((energy > 0) || (a == 2)) {
			animation = base + a;
		}
	}

	/*
	 * draw ("Draw at the object's place on the screen")
	 */
	public final void draw(final int camX, final int camY) {
		if ((typeIndex < 0) || (GameScreen.frameSubParts[typeIndex] == null)) {
			return;
		}
		final int length = GameScreen.subPartData[GameScreen.frameSubParts[typeIndex][animation]];
		// Each animation frame shows for 4 ticks. Objects facing left are drawn mirrored.
		GameScreen.drawFrame(typeIndex, GameScreen.getFrameByte(typeIndex, animation, (animationFrame / 4) % length),
				(x >> 8) - camX, (y >> 8) - camY + 13, moveX < 0, GameScreen.screenGraphics, false);
	}

	public final void resetFrame() {
		animationFrame = 0;
	}

	public final void setType(final int type, final byte anim) {
		typeIndex = type;
		animation = anim;
		animationFrame = 0;
	}
}
