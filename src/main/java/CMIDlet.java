import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas full screen and runs its loop.
 */
public final class CMIDlet extends MIDlet {

	public static CMIDlet instance;

	private Game game;

	public CMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (game == null) {
			game = new Game();
			Display.getDisplay(this).setCurrent(game);
			new Thread(game).start();
		}
	}

	protected void pauseApp() {
		Game.pause();
	}

	protected void destroyApp(boolean unconditional) {
		Game.running = false;
	}
}
