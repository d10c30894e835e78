/*
 * Loads screen layouts from a binary resource, then draws animations, sprite frames and text
 * positioned by the rectangles stored in them. Data is indexed by page and element, and each
 * element is a record of 18 shorts. The getters read fixed slots: 2 is the layer, 3 the animation
 * id, 9 to 12 the bounds, 14 the text kind, 15 the sound id and 16 the frame id. Two shared Marker
 * instances serve every element, so each draw first sets position and action. For each paint the
 * UI sheets are swapped into AnimationData's part table and then given back to Game.animSheets.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * All state is static; constructing an instance loads the data and resets the camera and the frame
 * cache.
 */
public final class UiLayout {
	// 页面配置数据
	public static short[][][] elements;

	// 页面数据名称
	private static String[] names;

	// 每页中页面ID所在元素位置
	public static short[][] indexTable;

	// 动画数据
	public static AnimationData[] sprites;

	// 精灵数据
	public static SpriteSheet[] sheets;

	// 动画精灵
	private static Marker effectAnim;

	// 加载动画
	private static AnimationData animLoader;

	// 动画ID
	public static short animState;

	// 动画索引
	public static short frameId;

	// 帧精灵
	private static Marker cursorAnim;

	// 卷动字体帧起点或快慢或关键字
	public static int frameOffset = 0, scrollPos = 0, scrollKey = 0;

	// 卷动字体帧数
	public static int scrollDelay = 1500;

	// 卷动字体start时间
	public static long scrollStart;

	// 卷动字体记录
	public static String scrollText = "";

	// 帧状态缓存
	public static Hashtable frameStateCache;

	// 摄像机位置
	public static int cameraX, cameraY;

	// 构造函数
	public UiLayout() {
		// 读取页面信息
		loadUiData("/bin/uiform.bin");

		// 初始化动画执行器
		initAnimators();

		// 帧状态缓存
		frameStateCache = new Hashtable();

		// The camera offset is subtracted from every element position, so 0 draws elements at
		// their stored coordinates.
		cameraX = 0;
		cameraY = 0;

	}

	/**
	 * Both steps return early while sprites is still set, so new data is read only after release
	 * has cleared it. frameStateCache and the camera are kept.
	 */
	public static final void reload() {

		// 读取页面信息
		loadUiData("/bin/uiform.bin");

		// 初始化动画执行器
		initAnimators();
	}

	// 释放资源
	public static final void release() {
		// Releases each loaded animation and sheet and nulls both arrays, which lets the next
		// loadUiData and initAnimators load again.
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null) {
					sprites[i].releaseData();
				}
			}
			sprites = null;
		}

		if (sheets != null) {
			for (int j = 0; j < sheets.length; j++) {
				if (sheets[j] != null) {
					sheets[j].release();
				}
			}
			sheets = null;
		}
	}

	// 读取页面信息
	public static final void loadUiData(String path) {
		// The sprites array works as a loaded flag: while it is non-null the resource is not read
		// again.
		if (sprites != null) {
			return;
		}

		// Twenty slots for the animations and sheets that initAnimators loads.
		sprites = new AnimationData[20];
		sheets = new SpriteSheet[20];

		DataInputStream is = null;
		// The file holds the name list followed by the page records, and the two readers must run
		// in that order. Any exception is printed and loading stops, leaving whatever tables were
		// already built.
		try {
			is = new DataInputStream("".getClass()
					.getResourceAsStream(path));
			readNames(is); // 页面名称列表
			readFrames(is); // 页面配置信息
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 读取页面名称列表
	private static void readNames(DataInputStream is) throws IOException {
		short namesCount;
		// 页面总数
		namesCount = is.readShort();
		// Big-endian layout: a short page count, then for each page a short count, that many
		// shorts for indexTable and a UTF name. Example: count 1, then 2, 5, 7 and a name gives
		// indexTable[0] = {5, 7}.
		names = new String[namesCount];
		indexTable = new short[namesCount][];

		short indexCount;
		for (int i = 0; i < names.length; i++) {
			indexCount = is.readShort();
			indexTable[i] = new short[indexCount];

			for (int j = 0; j < indexTable[i].length; j++) {
				indexTable[i][j] = is.readShort();
			}

			names[i] = is.readUTF();
		}
	}

	// 读取页面配置信息
	private static void readFrames(DataInputStream is) throws IOException {
		short length;
		// 页面总数
		length = is.readShort();
		// A short page count, then for each page a short element count and 18 shorts per element,
		// which is 36 bytes each. A page with 3 elements therefore takes 2 + 108 bytes.
		elements = new short[length][][];

		short elementCount;
		for (int i = 0; i < elements.length; i++) {
			elementCount = is.readShort();
			elements[i] = new short[elementCount][];

			for (int j = 0; j < elements[i].length; j++) {
				// 每一个个体占18个(short型)
				elements[i][j] = new short[18];

				for (int k = 0; k < elements[i][j].length; k++) {
					elements[i][j][k] = is.readShort();
				}
			}
		}
	}

	// 初始化动画执行器
	public static final void initAnimators() {
		// Runs only while slot 0 is empty, loading entry 0 of /bin/uires.bin into sprites and
		// sheets. Both markers are built on that same animation, so the action they show depends
		// only on the later start calls.
		if (sprites[0] == null) {
			animLoader = new AnimationData();
			AnimationData.load(
				"/bin/uires.bin",
				new int[] { 0 },
				sprites,
				sheets);
			effectAnim = new Marker(sprites[0], 0, 0, 0);
			cursorAnim = new Marker(sprites[0], 0, 0, 0);
		}
	}

	// 获取页面层级
	public static final short getLayer(int nPage, int nElement) {
		return elements[nPage][nElement][2];
	}

	// 获取动画id
	public static final short getAnimId(int nPage, int nElement) {
		return elements[nPage][nElement][3];
	}

	// 获取坐标
	public static final short[] getBounds(int nPage, int nElement) {
		// Copies slots 9 to 12 (x, y, width, height) into a new array, so callers can change it
		// without altering the layout data.
		short[] aryRect = new short[4];
		System.arraycopy(elements[nPage][nElement], 9, aryRect, 0, 4);
		return aryRect;
	}

	// 卷动模式
	public static final int getKind(int nPage, int nElement) {
		return elements[nPage][nElement][14];
	}

	// 声音
	public static final short getSoundId(int nPage, int nElement) {
		return elements[nPage][nElement][15];
	}

	// 帧ID
	public static final short getFrameId(int nPage, int nElement) {
		return elements[nPage][nElement][16];
	}

	// 动画执行
	// 播放动画（依据页面信息库）
	public static final void drawAnim(Graphics g, int nPage, int nElement) {
		// An element index of -1 only prints a message, and a negative layer draws nothing.
		if (nElement == -1) {
			System.out.println("ui\u6570\u636e\u5df2\u7ecf\u88ab\u903b\u8f91\u5220\u9664");
			return;
		}

		if (getLayer(nPage, nElement) >= 0) {
			// playAnim must run first: it positions effectAnim and switches the part table to the
			// UI sheets. drawAnimLayer then paints and switches the table back.
			playAnim(nPage, nElement);
			drawAnimLayer(g);
		}
	}

	// 播放动画（依据页面信息）动画绘制偏移量：随意指定
	public static final void drawAnimAt(
		Graphics g,
		int nPage,
		int nElement,
		int nX,
		int nY) {
		if (nElement == -1) {
			System.out.println("ui\u6570\u636e\u5df2\u7ecf\u88ab\u903b\u8f91\u5220\u9664");
			return;
		}

		if (getLayer(nPage, nElement) >= 0) {
			playAnimAt(nPage, nElement, nX, nY);
			drawAnimLayer(g);
		}
	}

	// 精灵动画
	public static final void drawSprite(
		Graphics g,
		int nPage,
		int nElement,
		boolean bForce) {
		// Sets Game.soundId from the element before any check, so it changes even when no frame is
		// drawn.
		Game.soundId = getSoundId(nPage, nElement);

		frameId = getFrameId(nPage, nElement);
		// With bForce, frameOffset shifts the frame id; a result below 0 draws nothing.
		if (bForce) {
			frameId += frameOffset;
		}

		if (frameId < 0) {
			return;
		}

		short[] aryRect = getBounds(nPage, nElement);
		// The draw position is the rectangle's center minus the camera. Example: x 10, y 20, width
		// 40 and height 30 with the camera at 0 give (30, 35).
		int nX = aryRect[0] + aryRect[2] / 2 - cameraX;
		int nY = aryRect[1] + aryRect[3] / 2 - cameraY;

		cursorAnim.x = nX;
		cursorAnim.y = nY;

		String key = "" + frameId;
		// cursorAnim is shared by every element, so a new frame id restarts it and then restores
		// the sequence index and elapsed time saved for that id. This lets elements that alternate
		// on one marker keep their own progress.
		if (cursorAnim.actionId != frameId) {
			cursorAnim.start(frameId);
			//如果关键帧有纪录的话
			if (frameStateCache.get(key) != null) {
				String posxy = (String) frameStateCache.get(key);
				// The cached value has the form sequenceIndex|elapsed and is written at the end of
				// this method.
				cursorAnim.sequenceIndex = Integer.parseInt(posxy.substring(0, posxy.indexOf("|")));
				cursorAnim.elapsed = Integer.parseInt(posxy.substring(posxy.indexOf("|") + 1, posxy.length()));
			}
		}

		// Paints with the UI sheets installed, then hands the part table back to the game
		// animations.
		AnimationData.setPartTable(sheets);
		cursorAnim.update();
		cursorAnim.paint(g);
		AnimationData.setPartTable(Game.animSheets);
		// Saves progress after every paint, keyed by frame id, so the next switch back resumes
		// from here.
		frameStateCache.put(key, cursorAnim.sequenceIndex + "|" + cursorAnim.elapsed);
	}
	// 绘制精灵在element相对偏移处
	public static final void drawAtElement(
		Graphics g,
		int nPage,
		int nElement,
		int nAnchorPage,
		int nAnchorElement) {
		// Uses the anchor element's top-left corner, not its center, as the offset for the drawn
		// element.
		short[] aryRect = getBounds(nAnchorPage, nAnchorElement);
		drawFrameAt(g, nPage, nElement, aryRect[0], aryRect[1]);
	}

	// 绘制精灵在相对偏移处
	public static final void drawFrameAt(
		Graphics g,
		int nPage,
		int nElement,
		int nX,
		int nY) {
		// Works like drawSprite with an extra offset, but skips the sound id, frameOffset and the
		// progress cache. A change of frame id therefore restarts the frame from the beginning.
		frameId = getFrameId(nPage, nElement);
		if (frameId < 0) {
			return;
		}
		short[] aryRect = getBounds(nPage, nElement);
		nX = nX + aryRect[0] + aryRect[2] / 2 - cameraX;
		nY = nY + aryRect[1] + aryRect[3] / 2 - cameraY;

		cursorAnim.x = nX;
		cursorAnim.y = nY;
		if (cursorAnim.actionId != frameId) {
			cursorAnim.start(frameId);
		}

		AnimationData.setPartTable(sheets);
		cursorAnim.update();
		cursorAnim.paint(g);
		AnimationData.setPartTable(Game.animSheets);
	}

	// 播放动画
	public static final void playAnim(int nPage, int nElement) {
		// Only positions and starts effectAnim and installs the UI part table; nothing is painted
		// until drawAnimLayer, which restores the table. A negative animation id prints a message
		// and leaves the table unchanged.
		frameId = getAnimId(nPage, nElement);
		if (frameId < 0) {
			System.out.println("\u52a8\u753bID\u4e0d\u5b58\u5728");
			return;
		}

		short[] aryRect = getBounds(nPage, nElement);
		int nX = aryRect[0] + aryRect[2] / 2 - cameraX;
		int nY = aryRect[1] + aryRect[3] / 2 - cameraY;
		effectAnim.x = nX;
		effectAnim.y = nY;
		// Restarting only when the id changes keeps a running animation going across calls.
		if (effectAnim.actionId != frameId) {
			effectAnim.start(frameId);
		}
		AnimationData.setPartTable(sheets);
	}

	// 播放动画（拉伸方式）
	public static final void playAnimAt(int nPage, int nElement, int nX, int nY) {
		// Same as playAnim, with nX and nY added to the rectangle center.
		frameId = getAnimId(nPage, nElement);
		if (frameId < 0) {
			System.out.println("\u52a8\u753bID\u4e0d\u5b58\u5728");
			return;
		}

		short[] aryRect = getBounds(nPage, nElement);
		nX = nX + aryRect[0] + aryRect[2] / 2 - cameraX;
		nY = nY + aryRect[1] + aryRect[3] / 2 - cameraY;

		effectAnim.x = nX;
		effectAnim.y = nY;
		if (effectAnim.actionId != frameId) {
			effectAnim.start(frameId);
		}
		AnimationData.setPartTable(sheets);
	}

	// 绘制动画层
	public static final void drawAnimLayer(Graphics g) {
		// Advances effectAnim by one update per call, before painting it.
		effectAnim.update();
		effectAnim.paint(g);
		// the part table is shared: give it back to the game animations (item icons, previews)
		AnimationData.setPartTable(Game.animSheets);
	}

	// 文字绘制
	public static final void drawText(
		Graphics g,
		String text,
		int nPage,
		int nElement,
		int nAnchor,
		int nMainColor,
		int nOutLineColor) {
		int nX = 0, nY = 0;
		short[] aryRect = getBounds(nPage, nElement);
		// Only the HCENTER | TOP anchor uses the rectangle's center x. Every other anchor gets the
		// top-left corner, and the anchor is still passed to Text.drawText.
		if (nAnchor == (Graphics.HCENTER | Graphics.TOP)) {
			nX = aryRect[0] + aryRect[2] / 2 - cameraX;
			nY = aryRect[1] - cameraY;
		} else {
			nX = aryRect[0] - cameraX;
			nY = aryRect[1] - cameraY;
		}
		// A negative outline color skips the four one-pixel outline copies. The main color is
		// drawn last so it sits on top.
		if (nOutLineColor >= 0) {
			Text.drawText(g, text, nX + 1, nY, nAnchor, nOutLineColor);
			Text.drawText(g, text, nX - 1, nY, nAnchor, nOutLineColor);
			Text.drawText(g, text, nX, nY + 1, nAnchor, nOutLineColor);
			Text.drawText(g, text, nX, nY - 1, nAnchor, nOutLineColor);
		}
		Text.drawText(g, text, nX, nY, nAnchor, nMainColor);
	}

	// 文字效果

	public static final void drawTextEffect(
		Graphics g,
		String text,
		int nPage,
		int nElement,
		int nAnchor,
		int nMainColor,
		int nOutLineColor,
		int nKind) {

		short[] aryRect = getBounds(nPage, nElement);
		Rect rc;
		// Slot 14 of the element picks the mode: 0 wraps the text in the rectangle, 1 scrolls it,
		// and any other value draws it once like drawText.
		switch (getKind(nPage, nElement)) {
			// 矩形内绘制

			case 0:
				rc =
					new Rect(
						aryRect[0] - cameraX,
						aryRect[1] - cameraY,
						aryRect[2],
						aryRect[3]);

				RectLayout.drawInRect(g, text, rc, nMainColor, nOutLineColor);
				break;

			// 卷动

			case 1:
				// A new text restarts scrolling at offset 0 and restarts the wait measured against
				// scrollDelay.
				if (!scrollText.equals(text)) {
					scrollPos = 0;
					scrollText = text;
					scrollStart = System.currentTimeMillis();
				}
				int nTextHeight =
					RectLayout.drawScrolling(
						g,
						text,
						scrollPos,
						aryRect[0] - cameraX,
						aryRect[1] - cameraY,
						aryRect[2],
						aryRect[3],
						nAnchor,
						nMainColor,
						nOutLineColor);
				// Scrolls up one unit per call, but only after the wait, only when the text is
				// taller than the rectangle and only when scrollKey equals nKind.
				if (System.currentTimeMillis() - scrollStart >= scrollDelay
					&& nTextHeight > aryRect[3]
					&& scrollKey == nKind) {
					scrollPos--;
				}
				// Once the text has moved past its full height it restarts from the bottom edge.
				// With text 60 high in a box 40 high, scrollPos goes from 0 down to -61 and is
				// then set to 40. scrollStart is not reset, so scrolling resumes at once.
				if (-scrollPos > nTextHeight) {
					scrollPos = aryRect[3];
				}
				break;

			default:
				drawText(g, text, nPage, nElement, nAnchor, nMainColor, nOutLineColor);
				break;

		}
	}

}
