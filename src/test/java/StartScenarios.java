/*
 * Drives the start sequence with key taps and frame steps. toSoundPrompt waits for the splash to
 * reach the sound prompt, and toMenu answers it and waits for the main menu. The public scenarios
 * build on these and throw AssertionError on any wrong state. menuLabelsOutlined paints the menu
 * into a 240 by 320 image and scans its pixels.
 */
import javax.microedition.lcdui.Image;

/**
 * The start (issue 3), run inside the host: splash, sound prompt, logo sequence, main menu, exit, more games.
 */
public class StartScenarios extends Keys {

	/** Waits for the sound prompt after the logo and stars. */
	static void toSoundPrompt() {
		Game.frameDelay = 10;
		// Splash state 0 may last up to 400 frames and must then be 1 or 2. State 2 together with
		// game state 1 is the prompt, allowed up to 100 more frames.
		for (int i = 0; i < 400 && SplashScreen.state == 0; i++)
			frames(1);
		if (SplashScreen.state != 1 && SplashScreen.state != 2)
			throw new AssertionError("splash state " + SplashScreen.state);
		for (int i = 0; i < 100 && SplashScreen.state != 2; i++)
			frames(1);
		if (SplashScreen.state != 2 || Game.currentState != 1)
			throw new AssertionError("no sound prompt");
	}

	static void toMenu() {
		toSoundPrompt();
		tap(LSK);
		waitState(2, 300);
	}

	public static void soundOnThenLogosThenMenu() {
		toSoundPrompt();
		tap(FIRE);
		if (!Game.musicEnabled || SplashScreen.state != 3)
			throw new AssertionError("OK must turn the sound on and start the logo sequence");
		waitState(2, 300);
		if (!"\u66f4\u591a\u6e38\u620f".equals(Menu.labels[2]))
			throw new AssertionError("menu entry 2 is more games");
	}

	public static void soundOff() {
		toSoundPrompt();
		tap(RSK);
		if (Game.musicEnabled || SplashScreen.state != 3)
			throw new AssertionError("Back must turn the sound off");
	}

	/** The menu's labels are outlined on both sides: no lit pixel of a label has the black screen beside it. */
	public static void menuLabelsOutlined() {
		toMenu();
		Game.frameDelay = 1000;
		frames(1);
		Image screen = Image.createImage(240, 320);
		Menu.paint(screen.getGraphics());
		int[] row = new int[240];
		for (int i = 0; i < Menu.labels.length; i++) {
			// Each label is centred on x 120, so a 100 px label spans 70 to 170 and x runs 71 to
			// 168. Label i is scanned on rows 134 + 30i through 145 + 30i. A pixel with full red
			// and green that has a black neighbour on either side fails.
			int left = 120 - BitmapFont.measureWidth(Menu.labels[i]) / 2, right = 240 - left;
			for (int y = 134 + i * 30; y < 146 + i * 30; y++) {
				screen.getRGB(row, 0, 240, 0, y, 240, 1);
				for (int x = left + 1; x < right - 1; x++)
					if ((row[x] & 0xFFFF00) == 0xFFFF00 && ((row[x - 1] & 0xFFFFFF) == 0 || (row[x + 1] & 0xFFFFFF) == 0))
						throw new AssertionError("label pixel without outline at " + x + "," + y);
			}
		}
	}

	static void selectMenu(int entry) {
		// This loop has no limit, so entry must be an index the cursor reaches.
		while (Menu.cursor != entry)
			tap(DOWN);
		tap(FIRE);
	}

	public static void exitNoReturnsToMenu() {
		toMenu();
		selectMenu(3);
		// Entry 3 must raise the prompt without moreGameMode. LSK is No and keeps the game running
		// in state 2.
		if (!Menu.prompt || SplashScreen.moreGameMode)
			throw new AssertionError("exit must show the prompt");
		tap(LSK);
		frames(2);
		if (Menu.prompt || Game.currentState != 2 || !Game.running)
			throw new AssertionError("No must return to the menu");
	}

	public static void exitYesThenBackQuits() {
		toMenu();
		selectMenu(3);
		// RSK is Yes and turns on moreGameMode. A second RSK must stop the game.
		tap(RSK);
		if (!SplashScreen.moreGameMode || !Game.running)
			throw new AssertionError("Yes must show more games");
		tap(RSK);
		if (Game.running)
			throw new AssertionError("Back on more games must quit");
	}

	public static void moreGamesOkQuits() {
		toMenu();
		selectMenu(2);
		if (!Menu.prompt || !SplashScreen.moreGameMode)
			throw new AssertionError("more games must show its page");
		tap(LSK);
		if (Game.running)
			throw new AssertionError("OK on more games must open the link and quit");
	}
}
