import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Plain stand-in for the outside "more games" promotion library: it shows the entries it was
 * given, a page each, with no store and no network behind them.
 */
public final class Menu {

	private final int		width;
	private final int		height;
	private final String[]	texts;
	private final String[]	prompts;
	private int				page;

	public Menu(final int width, final int height, final BIA midlet, final GameScreen screen, final int gameCount,
			final boolean fullList, final String gameName, final String[] gameCodes, final String[] gameTexts,
			final String getPrompt, final String visitPrompt) {
		this.width = width;
		this.height = height;
		texts = gameTexts;
		// The entries that name a game offer it; the last one names the portal
		prompts = new String[gameTexts.length];
		for (int i = 0; i < prompts.length; i++) {
			prompts[i] = (i < gameCodes.length) ? getPrompt : visitPrompt;
		}
	}

	public static void setup(final String gameName, final boolean a, final boolean b, final boolean c, final boolean d) {
	}

	/*
	 * The small badge beside the "more games" item
	 */
	public static void drawMenuBackground(final Graphics g, final int x, final int y) {
		g.setClip(x, y, 18, 11);
		g.setColor(0xCC2222);
		g.fillRect(x, y, 18, 11);
		g.setColor(0xFFFFFF);
		g.drawRect(x + 2, y + 2, 13, 6);
	}

	/*
	 * key: 0 none, 1 select, 2 left soft key, 3 left, 4 right, 5 up, 6 down. True when the user
	 * leaves.
	 */
	public boolean handleInput(final Graphics g, final int key) {
		if ((key == 1) || (key == 2)) {
			return true;
		}
		if (key == 3) {
			page = (page + texts.length - 1) % texts.length;
		} else if (key == 4) {
			page = (page + 1) % texts.length;
		}

		final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setClip(0, 0, width, height);
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		int y = drawWrapped(g, font, texts[page], 10);
		g.setColor(0xFFFF32);
		drawWrapped(g, font, prompts[page], y + font.getHeight());
		g.setColor(0xFFFFFF);
		g.drawString("<  " + (page + 1) + "/" + texts.length + "  >", width / 2, height - 2, Graphics.BOTTOM | Graphics.HCENTER);
		return false;
	}

	/*
	 * Draws s word-wrapped to the width from y; returns the y under the last line
	 */
	private int drawWrapped(final Graphics g, final Font font, final String s, int y) {
		int start = 0;
		while (start < s.length()) {
			int end = start;
			int next = s.indexOf(' ', end + 1);
			while ((next != -1) && (font.stringWidth(s.substring(start, next)) <= width - 8)) {
				end = next;
				next = s.indexOf(' ', end + 1);
			}
			if ((next == -1) && (font.stringWidth(s.substring(start)) <= width - 8)) {
				end = s.length();
			} else if (end == start) {
				end = (next == -1) ? s.length() : next;
			}
			g.drawString(s.substring(start, end).trim(), width / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += font.getHeight();
			start = end + 1;
		}
		return y;
	}
}
