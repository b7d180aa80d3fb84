import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameScreen, which runs the game from then on.
 */
public final class BIA extends MIDlet {

	private static GameScreen	gameScreen;							// The game canvas, created once

	/*
	 * startApp runs at the start and again after each pause
	 */
	protected final void startApp() {
		// Kept in a static field, so a repeated startApp keeps the running game instead of
		// building a second screen.
		if (gameScreen == null) {
			gameScreen = new GameScreen(this);
		}
	}

	protected final void pauseApp() {
	}

	/*
	 * Called by GameScreen when the game quits
	 */
	public final void destroyApp(final boolean unconditional) {
		notifyDestroyed();
	}
}
