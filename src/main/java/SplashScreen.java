/*
 * Runs the start-up splash: a logo with a star rating, then a page that asks whether to enable
 * music, then a scripted animation of logo pieces across three columns. After the animation it
 * frees its images and hands control to game state 2. The static field state selects the page:
 * drawState sends 1 to drawLogoIntro, 2 to drawAskPage and 3 to drawSequence, and each page moves
 * state forward itself using frameCounter and key presses. loadImages must run before any drawing,
 * because all three pages read the images it loads. The class also draws the exit and more-games
 * prompt through drawPrompt, handles its keys through handleKeys, and shares the outlined-text
 * helpers.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

	/**
	 * Vertical offsets added to y 160 for pieces whose kind is not 5. sequence copies these values
	 * when the class initializes, so changing the array later does not alter the script.
	 */
	public static int[] offsets =
		{ 16, 14, 5, 1, -3, -2, 2 };

	/**
	 * Center x of each of the three animation columns. loadImages replaces the starting values
	 * with 50, 120 and 190, but only once all its images load. Kind 3 pieces reuse the x of column
	 * 0 and kind 4 pieces the x of column 2.
	 */
	public static int[] columnX = { 35, 88, 140 };

	/**
	 * loadImages fills these splash images and unloadImages clears them. moreGameImage is handled
	 * separately: drawPrompt loads it lazily and clearImage clears it.
	 */
	public static Image logoImages[], logoImage, logo51Image, askImage, logo52Image, starImage,
			moreGameImage;

	/**
	 * Target that platformRequest opens from the more-games screen. The constructor and loadImages
	 * replace it with the midlet-url application property when that property is set.
	 */
	public static String url = "http://portal.example";

	public static Image bgImage;

	/**
	 * Values compared against the second entry of each kind-5 pair in drawSequence. laneIds[0]
	 * draws logo51Image, laneIds[1] draws logoImages[5] and laneIds[2] draws logo52Image.
	 * laneIds[3] matches none of these branches, so that column stays empty for the step.
	 */
	public static int[] laneIds =
		{ 18, 15, -2, 0 };

	public static int frameDuration = 30;

	/**
	 * hidden makes drawPrompt return after its lazy image load without drawing anything.
	 * moreGameMode switches both drawPrompt and handleKeys from the exit confirmation to the
	 * more-games screen.
	 */
	public static boolean hidden = false, moreGameMode = false;

	/**
	 * Splash page: 1 is the logo intro, 2 the sound question, 3 the animation. loadImages resets
	 * it to 1, and any other value makes drawState only clear the screen.
	 */
	public static byte state = 0;

	/**
	 * Row of sequence being drawn. drawState advances it and unloadImages rewinds it to 0.
	 */
	public static int stepIndex = 0;

	/**
	 * Animation script with one row per step; drawSequence reads entries 0 to 5 as three (kind,
	 * value) pairs for columns 0, 1 and 2. This initializer reads offsets, laneIds and
	 * frameDuration, which are static fields that initialize in textual order, so they must stay
	 * declared above it or they would still be null or zero here. Example: in the first row
	 * offsets[6] is 2, so the row draws logoImages[2] at y 162 in all three columns.
	 */
	public static int[][] sequence =
		{
			{2, offsets[6], 0, offsets[6], 1, offsets[6], 300},
			{2, offsets[2], 0, offsets[2], 1, offsets[2], frameDuration},
			{2, offsets[1], 0, offsets[1], 1, offsets[1], frameDuration},
			{2, offsets[0], 0, offsets[0], 1, offsets[0], frameDuration, 2},
			{-1, laneIds[0], -1, laneIds[0], -1, laneIds[0], frameDuration},
			{-1, laneIds[0], 5, laneIds[0], -1, laneIds[0], frameDuration},
			{-1, laneIds[0], 5, laneIds[1], -1, laneIds[0], frameDuration},
			{-1, laneIds[0], 5, laneIds[2], -1, laneIds[0], frameDuration},
			{-1, laneIds[0], 5, laneIds[3], -1, laneIds[0], frameDuration},
			{-1, laneIds[0], 5, laneIds[0], -1, laneIds[0], frameDuration},
			{-1, laneIds[0], 5, laneIds[1], 5, laneIds[0], frameDuration, 1},
			{-1, laneIds[0], 5, laneIds[2], 5, laneIds[1], frameDuration},
			{
				5,
				laneIds[0],
				5,
				laneIds[3],
				5,
				laneIds[2],
				frameDuration },
			{
				5,
				laneIds[1],
				5,
				laneIds[0],
				5,
				laneIds[3],
				frameDuration },
			{
				5,
				laneIds[2],
				5,
				laneIds[1],
				5,
				laneIds[0],
				frameDuration },
			{
				5,
				laneIds[3],
				5,
				laneIds[2],
				5,
				laneIds[1],
				frameDuration },
			{
				5,
				laneIds[0],
				5,
				laneIds[3],
				5,
				laneIds[2],
				frameDuration },
			{
				5,
				laneIds[1],
				5,
				laneIds[0],
				5,
				laneIds[3],
				frameDuration },
			{
				5,
				laneIds[2],
				2,
				offsets[0],
				5,
				laneIds[0],
				frameDuration },
			{
				5,
				laneIds[3],
				2,
				offsets[1],
				5,
				laneIds[1],
				frameDuration },
			{
				5,
				laneIds[0],
				2,
				offsets[2],
				5,
				laneIds[2],
				frameDuration },
			{
				5,
				laneIds[1],
				2,
				offsets[3],
				5,
				laneIds[3],
				frameDuration },
			{
				5,
				laneIds[2],
				2,
				offsets[4],
				5,
				laneIds[0],
				frameDuration },
			{
				5,
				laneIds[3],
				2,
				offsets[5],
				5,
				laneIds[1],
				frameDuration },
			{
				3,
				offsets[0],
				2,
				offsets[6],
				5,
				laneIds[2],
				frameDuration },
			{
				3,
				offsets[1],
				2,
				offsets[6],
				5,
				laneIds[3],
				frameDuration },
			{
				3,
				offsets[2],
				2,
				offsets[6],
				5,
				laneIds[0],
				frameDuration },
			{
				3,
				offsets[3],
				2,
				offsets[6],
				5,
				laneIds[1],
				frameDuration },
			{
				3,
				offsets[4],
				2,
				offsets[6],
				5,
				laneIds[2],
				frameDuration },
			{
				3,
				offsets[5],
				2,
				offsets[6],
				5,
				laneIds[3],
				frameDuration },
			{
				4,
				offsets[0],
				2,
				offsets[6],
				3,
				offsets[6],
				frameDuration },
			{
				4,
				offsets[1],
				2,
				offsets[6],
				3,
				offsets[6],
				frameDuration },
			{
				4,
				offsets[2],
				2,
				offsets[6],
				3,
				offsets[6],
				frameDuration },
			{
				4,
				offsets[6],
				2,
				offsets[6],
				3,
				offsets[6],
				800 } };

	public static int totalStars = 3;

	/**
	 * Number of stars drawStars shows with the left image frame, out of five; 0 shows the rating
	 * logo alone. The constructor parses it from the midlet-star property and leaves it at 0 when
	 * the property is missing or not a number.
	 */
	public static int starCount = 0;

	/**
	 * Horizontal gap in pixels before each star; loadImages sets it to 2.
	 */
	private static int starSpacing = 0;

	/**
	 * Frame tick shared by the pages. advanceFrame and state 3 of drawState raise it,
	 * drawLogoIntro waits for it to reach 20, and each page change resets it to 0.
	 */
	public static int frameCounter = 0;

	/**
	 * Gap in pixels between the soft-key labels and the screen edges in drawPrompt.
	 */
	public static short margin = 5;

	/**
	 * Reference height for the more-games text lines. panelY / 2 is 145, so the three lines sit at
	 * y 116, 145 and 174.
	 */
	public static int panelY = 320 - 30;

	/**
	 * Takes url from the application property, falling back when the property is missing or blank,
	 * and takes the star count with parse failures ignored. It then calls loadImages, which also
	 * sets state to 1.
	 */
	public SplashScreen() {
		//地址
		url = CMIDlet.instance.getAppProperty("midlet-url");
		if (url == null || url.trim().length() == 0)
			url = "http://portal.example";

		//星数
		try {
			// Any exception here, from a missing property or a bad number, leaves starCount
			// unchanged.
			starCount = Integer.parseInt(CMIDlet.instance.getAppProperty("midlet-star"));
		} catch (Exception ex1) {
		}
		System.out.println("m_iStar:" + starCount);

		loadImages();
	}

	/**
	 * Draws over the full 240 by 320 screen either the more-games page or the exit confirmation,
	 * as chosen by moreGameMode. The image load runs before the hidden check, so it happens even
	 * when nothing is drawn. An IOException leaves moreGameImage null, and the next call tries
	 * again.
	 */
	public static final void drawPrompt(Graphics g) {
		try {
			if (moreGameImage == null)
				moreGameImage = Image.createImage("/bin/sp/moreGame.png");
		} catch (IOException ex) {
		}
		if (hidden)
			return;
		// Resets the clip to the whole screen so that a clip left by earlier drawing cannot cut
		// the prompt.
		g.setClip(0, 0, 240, 320);
		Game.fillScreen(g, 0);
		//更多游戏	
		if (moreGameMode) {
			g.drawImage(moreGameImage, 240 >> 1, 320 >> 1, Graphics.VCENTER | Graphics.HCENTER);

			g.setColor(0xffffff);
			drawShadowText(g, " \u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 240 >> 1, panelY / 2 - 20 - 9, Graphics.HCENTER | Graphics.TOP, 0xff0000, 0xffffff);
			drawShadowText(g, "\u5c3d\u5728\u6e38\u620f\u9891\u9053", 240 >> 1, panelY / 2, Graphics.HCENTER | Graphics.TOP, 0xff0000, 0xffffff);
			drawShadowText(g, " wap.portal.example", 240 >> 1, panelY / 2 + 20 + 9, Graphics.HCENTER | Graphics.TOP, 0xff0000, 0xffffff);

			// drawOutlinedText takes the outline color before the text color, so these labels are
			// red and green text outlined in black.
			drawOutlinedText(g, "\u786e\u8ba4", margin, 320 - margin, 0, 0xFF0000, Graphics.BOTTOM | Graphics.LEFT);
			drawOutlinedText(g, "\u9000\u51fa", 240 - margin, 320 - margin, 0, 0x00FF00, Graphics.BOTTOM | Graphics.RIGHT);
			return;
		}
		Game.fillScreen(g, 0);
		//退出 
		drawOutlinedText(g, "\u786e\u8ba4\u9000\u51fa", 240 >> 1, 320 >> 1, 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
		drawOutlinedText(g, "\u662f", 240 - margin, 320 - margin, 0, 0xFF0000, Graphics.BOTTOM | Graphics.RIGHT);
		drawOutlinedText(g, "\u5426", margin, 320 - margin, 0, 0x00FF00, Graphics.BOTTOM | Graphics.LEFT);

	}

	public static final void clearImage() {
		moreGameImage = null;
	}

	/**
	 * Reads keys for the prompt that drawPrompt shows, acting on at most one key per call and
	 * returning after it. Outside more-games mode, key 0x20000 or 0x40000 opens that mode and
	 * 0x10000 cancels the exit through Menu. Inside the mode, 0x20000 stops the game loop, and
	 * 0x10000 stops it and asks the platform to open url.
	 */
	public static final void handleKeys() {
		//更多界面 
		if (!moreGameMode) {
			if (Input.isKeyPressed(0x20000) || Input.isKeyPressed(0x40000)) {
				moreGameMode = true;
				try {
					// Pauses only when the game is in state 7. Any exception from pausing is
					// ignored, and moreGameMode is already set by then.
					if (Game.currentState == 7)
						Game.pause();
				}
				catch (Exception e) {

				}
				return;
			}
			else if (Input.isKeyPressed(0x10000)) {
				Input.clearKeys();
				Menu.cancelExit();
				return;
			}
		}
		else if (moreGameMode) {
			if (Input.isKeyPressed(0x20000)) {
				Game.running = false;
				return;
			}
			else if (Input.isKeyPressed(0x10000)) {
				try {
					// running is cleared before platformRequest, so the loop stops even when the
					// request throws; that ConnectionNotFoundException is ignored.
					Game.running = false;
					CMIDlet.instance.platformRequest(url);
				}
				catch (ConnectionNotFoundException ex) {
				}
				return;
			}
		}
	}

	/**
	 * 绘制边框字体
	 * @param myString	String 指定字符串
	 * @param x			int 指定像左上角X像素
	 * @param y			int 指定像左上角Y像素
	 * @param fclr		int 字体颜色
	 * @param oclr      int 边框颜色
	 */
	public static final void drawShadowText(Graphics g, String myString, int x, int y, int anchor, int fclr, int oclr) {
		Font sf = Fonts.smallFont;
		// An x of -1 means center, measured with the small font: a 100-pixel-wide string gets x =
		// (240 - 100) / 2 = 70. The result is a left edge, so the text is centered only when the
		// anchor has LEFT.
		if (x == -1)
			x = (240 - sf.stringWidth(myString)) / 2;
		// 画边框色
		if (oclr >= 0) {
			// A negative outline color skips the outline. The four one-pixel shifts are drawn
			// first so the main text drawn last sits on top. Unlike drawOutlinedText, this method
			// leaves the Graphics color set to fclr.
			g.setColor(oclr);
			g.drawString(myString, x + 1, y, anchor);
			g.drawString(myString, x - 1, y, anchor);
			g.drawString(myString, x, y + 1, anchor);
			g.drawString(myString, x, y - 1, anchor);
		}
		// 画文字
		g.setColor(fclr);
		g.drawString(myString, x, y, anchor);
	}

	/**
	 * 游戏画面渲染
	 * g         指定Graphics 对象
	 */
	public static final void drawState(Graphics g) {
		Game.fillScreen(g, 0);
		switch (state) {
			case 1:
				drawLogoIntro(g);
				break;

			case 2:
				drawAskPage(g);
				break;

			case 3:
				drawSequence(g);
				// The counter is compared before it is incremented and is not reset here. Counting
				// only this increment and starting from 0, the first step holds for 18 calls, and
				// each later call moves on one step.
				if (frameCounter++ > 16) {
					stepIndex++;
					// After the last row is drawn, the images are freed, stepIndex returns to 0
					// and the game moves to state 2. drawSequence runs before the increment, so it
					// never indexes past the table.
					if (stepIndex >= sequence.length) {
						unloadImages();
						Game.setState((byte) 2);
					}
				}
				break;
		}
	}

	/* 显示标志 */
	public static final void drawLogoIntro(Graphics g) {
		// Centers the logo horizontally and within the top 160 pixels: a 100 by 60 logo lands at
		// (70, 50).
		g.drawImage(logoImage, (240 - logoImage.getWidth()) >> 1, (160 - logoImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
		drawStars(g, totalStars);

		// drawState does not raise frameCounter in this state, so leaving it depends on
		// advanceFrame. At 20 the counter resets and the sound question opens.
		if (frameCounter >= 20) {
			frameCounter = 0;
			state = 2;
		}

	}

	/* 显示声音问题 */
	public static final void drawAskPage(Graphics g) {
		// 显示Logo
		g.drawImage(logoImage, (240 - logoImage.getWidth()) >> 1, (160 - logoImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
		drawStars(g, totalStars);
		// 显示对话框
		g.drawImage(askImage, 240 >> 1, 320, Graphics.BOTTOM | Graphics.HCENTER);

		// Either answer moves to the animation with frameCounter at 0, which drawState uses to
		// time the first step. Only the first key enables music and starts playback.
		if (Input.isKeyPressed(5 << 16)) {
			Game.musicEnabled = true;
			Game.music.play(17, 1);
			state = 3;
			frameCounter = 0;
		}
		else if (Input.isKeyPressed(2 << 16)) {
			Game.musicEnabled = false;
			state = 3;
			frameCounter = 0;
		}
	}

	/**
	 * Draws the background, then the three pairs of row stepIndex. Kind -1 skips the column; 3 and
	 * 4 draw logoImages[3] or logoImages[4] at column 0 or column 2 instead of their own column.
	 * Kind 5 chooses an image by comparing the value with laneIds, and any other kind draws
	 * logoImages[kind] at y 160 plus the value. Example: pair (2, 16) in column 1 draws
	 * logoImages[2] centered at (columnX[1], 176).
	 */
	public static final void drawSequence(Graphics g) {
		g.drawImage(bgImage, 240 >> 1, 320 >> 1, Graphics.VCENTER | Graphics.HCENTER);
		for (int i = 0; i < 3; i++) {
			//跳过
			if (sequence[stepIndex][i * 2] == -1)
				continue;
			//位置
			int ti = columnX[i];
			if (sequence[stepIndex][i * 2] == 3)
				ti = columnX[0];
			else if (sequence[stepIndex][i * 2] == 4)
				ti = columnX[2];
			//画
			if (sequence[stepIndex][i * 2] == 5) {
				// Shifts logo51Image and logo52Image one pixel left in columns 1 and 2;
				// logoImages[5] gets no shift.
				int[] val =
					{ 0, -1, -1 };
				if (sequence[stepIndex][i * 2 + 1] == laneIds[0]) {
					g.drawImage(logo51Image, ti + val[i], 160, Graphics.VCENTER | Graphics.HCENTER);
				}
				else if (sequence[stepIndex][i * 2 + 1] == laneIds[1]) {
					g.drawImage(logoImages[sequence[stepIndex][i * 2]], ti, 160, Graphics.VCENTER | Graphics.HCENTER);
				}
				else if (sequence[stepIndex][i * 2 + 1] == laneIds[2]) {
					g.drawImage(logo52Image, ti + val[i], 160, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
			else {
				g.drawImage(logoImages[sequence[stepIndex][i * 2]], ti, 160 + sequence[stepIndex][i * 2 + 1], Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}

	/* 显示星星 */
	public static final void drawStars(Graphics g, int total) {
		// The star image holds two frames side by side, so wid is the width of one frame. stx
		// centers the rating logo plus five frames, without the spacing: with a 60-pixel logo and
		// 16-pixel frames, stx = (240 - 60 - 80) / 2 = 50. sty is 160 plus half the logo height.
		int wid = starImage.getWidth() / 2;
		int stx = (240 - logoImages[2].getWidth() - wid * 5) / 2,
		sty = 160 + logoImages[2].getHeight() / 2;

		// With a zero rating only the logo is drawn, centered at x 120.
		if (starCount == 0) {
			g.drawImage(logoImages[2], 120, sty, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}

		//图字
		g.drawImage(logoImages[2], stx, sty, Graphics.LEFT | Graphics.VCENTER);
		//星星
		for (int i = 0; i < 5; i++) {
			// Star i sits after the logo and starSpacing, and each further star is one frame plus
			// starSpacing to the right. With the numbers above and spacing 2, star 0 is at x 112
			// and star 1 at x 130.
			int tx = stx + starSpacing + logoImages[2].getWidth() + i * (starSpacing + (starImage.getWidth() >> 1));
			int y = sty - 7;
			// Stars before starCount show the left frame and the rest show the right frame. A
			// starCount of 3 gives three left frames and two right frames; any count above 5 shows
			// all five as left frames.
			int x = (i < starCount) ? 0 : starImage.getWidth() >> 1;
			drawStar(tx, y, x, 0, g);
		}
	}

	/**
	 * Clips to one frame's width at (x, y) and draws the whole image shifted left by softx, so
	 * softx 0 shows the left frame and half the width shows the right frame. Afterwards the clip
	 * is set to the full screen, not back to the caller's clip.
	 */
	private static void drawStar(int x, int y, int softx, int softy, Graphics g) {
		g.setClip(x, y, starImage.getWidth() >> 1, starImage.getHeight());
		g.drawImage(starImage, x - softx, y - softy, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 240, 320);
	}

	/* 加载图片 */
	public static final void loadImages() {
		//更多游戏
		if (Menu.labels[2] == null || Menu.labels[2].equals(""))
			Menu.labels[2] = "\u66f4\u591a\u6e38\u620f";

		String value;
		if ((value = CMIDlet.instance.getAppProperty("midlet-url")) != null)
			url = value;

		if ((value = CMIDlet.instance.getAppProperty("midlet-star")) != null)
			totalStars = Integer.parseInt(value);

		// Every load restarts the splash at the logo intro, including loads made through reload.
		state = 1;

		// Loads run in order, and any exception stops the rest and is ignored. Images after the
		// failing one keep their previous values, and columnX and starSpacing are not updated.
		try {
			starImage = GameUtil.loadImage("sp/star", false);
			logoImage = GameUtil.loadImage("sp/gameLogo", false);
			askImage = GameUtil.loadImage("sp/soundAsk", false);
			bgImage = GameUtil.loadImage("sp/bg", false);
			logo51Image = GameUtil.loadImage("sp/logo51", false);
			logo52Image = GameUtil.loadImage("sp/logo52", false);
			// Six pieces, loaded from sp/logo0 to sp/logo5. drawSequence indexes them by kind, and
			// kind 5 reaches index 5 only through laneIds[1].
			logoImages = new Image[6];

			for (int i = 0; i < logoImages.length; i++)
				logoImages[i] = GameUtil.loadImage("sp/logo" + i, false);

			columnX[1] = 120;
			columnX[0] = 50;
			columnX[2] = 190;

			int w = logoImages[2].getWidth();
			starSpacing = 2;

		}
		catch (Exception e) {
		}
	}

	/* 释放图片 */
	public static final void unloadImages() {
		//卸载Logo
		logoImage = null;
		// Drops the splash images; moreGameImage is left for clearImage to free.
		askImage = null;

		//卸载星星
		starImage = null;

		bgImage = null;
		logo51Image = null;
		logo52Image = null;
		for (int i = 0; i < logoImages.length; i++) {
			logoImages[i] = null;
		}
		logoImages = null;

		// Rewinds the animation so the next run starts at the first row.
		stepIndex = 0;
		try {
			// Blocks the calling thread for 600 ms after freeing the images. An interrupt ends the
			// wait early and is ignored.
			Thread.sleep(600);
		}
		catch (InterruptedException ex) {
		}

	}

	/**
	 * Ticks frameCounter; drawLogoIntro depends on these calls to leave state 1.
	 */
	public static final void advanceFrame() {
		frameCounter++;
	}

	public static final void render(Graphics g) {
		// Fills with 0xffffff here, then drawState fills again with 0 before drawing the page.
		Game.fillScreen(g, 0xffffff);
		drawState(g);
	}

	/**
	 * Loads the images again and restarts the splash at state 1.
	 */
	public static final void reload() {
		//重载
		loadImages();
	}

	/**
	 * 绘出有边框的字符串
	 * g           指定Graphics 对象
	 * text        指定输出的文字
	 * x           左上角X座标
	 * y           左上角Y座标
	 * bdColor     边框颜色
	 * strColor    文字颜色
	 * anchor      锚点
	 */
	public static final void drawOutlinedText(Graphics g, String text, int x, int y, int bdColor, int strColor, int anchor) {
		// Saves the current color and restores it at the end so callers keep their color. The four
		// one-pixel shifts in bdColor are drawn before the text in strColor so the text sits on
		// top.
		int curColor = g.getColor();
		g.setColor(bdColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(strColor);
		g.drawString(text, x, y, anchor);
		g.setColor(curColor);
	}

}
