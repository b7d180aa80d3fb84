package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia's UI API DirectGraphics (no registry serves it): drawImage with a flip or
 * rotation, drawn with MIDP 2's drawRegion on the Graphics it wraps.
 */
public final class DirectGraphics {

	public static final int	FLIP_HORIZONTAL	= 8192;
	public static final int	FLIP_VERTICAL	= 16384;
	public static final int	ROTATE_180		= 180;

	private final Graphics	graphics;

	DirectGraphics(final Graphics g) {
		graphics = g;
	}

	/*
	 * The whole image is transformed and placed at (x, y) with the given anchor
	 */
	public void drawImage(final Image img, final int x, final int y, final int anchor, final int manipulation) {
		int transform = Sprite.TRANS_NONE;

		// Combined manipulations draw untransformed here; Nokia's API combines them.
		if (manipulation == FLIP_HORIZONTAL) {
			transform = Sprite.TRANS_MIRROR;
		} else if (manipulation == FLIP_VERTICAL) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		} else if (manipulation == ROTATE_180) {
			transform = Sprite.TRANS_ROT180;
		}
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
