import javax.microedition.lcdui.Graphics;

/**
 * The main menu (state 2): new game, continue, more games, exit.
 */
public final class Menu {

	/** Entry 2, "更多游戏" (more games), is filled in by SplashScreen.loadImages. */
	public static String[] labels = { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", null, "\u9000\u51fa\u6e38\u620f" };

	public static int cursor;

	/** The exit prompt or the "more games" page is shown. */
	public static boolean prompt;

	public static void cancelExit() {
		prompt = false;
		SplashScreen.clearImage();
	}

	public static void update() {
		if (prompt) {
			SplashScreen.handleKeys();
		} else if (Input.isPressed(1)) {
			// Adding length - 1 instead of subtracting 1 keeps the value non-negative. From 0 it
			// wraps to the last entry: (0 + 4 - 1) % 4 = 3.
			cursor = (cursor + labels.length - 1) % labels.length;
		} else if (Input.isPressed(2)) {
			cursor = (cursor + 1) % labels.length;
		} else if (Input.isPressed(0x50000)) {
			// 0x50000 is left soft or fire. Entries 0 and 1 start play, and the cursor doubles as
			// GameFrame.mode.
			if (cursor < 2) {
				GameFrame.mode = (byte) cursor;
				SaveManager.refreshLabels();
				GameFrame.changeFrame(27);
				Game.setState((byte) 17);
			} else {
				// Entries 2 and 3 share the prompt; moreGameMode tells it which page to show.
				SplashScreen.moreGameMode = cursor == 2;
				prompt = true;
			}
		}
	}

	public static void paint(Graphics g) {
		if (prompt) {
			SplashScreen.drawPrompt(g);
			return;
		}
		Game.fillScreen(g, 0);
		for (int i = 0; i < labels.length; i++)
			Text.drawOutlinedText(g, labels[i], 120, 140 + i * 30, Graphics.HCENTER | Graphics.VCENTER, i == cursor ? 0xFFFF00 : 0xFFFFFF, 0x000080);
	}
}
