/*
 * Renders text from a bitmap glyph table that loadFont reads once into static fields. Each glyph
 * is fontSize rows of one-bit pixels packed into whole bytes, found by a binary search on its
 * character code. Every draw method rasterises the whole string into one shared ARGB4444 buffer,
 * measureWidth(str) wide by fontSize high, where zero means transparent, and then blits it through
 * Nokia DirectGraphics. Characters below 0x7f advance half of fontSize and all others advance a
 * full fontSize. drawAligned shifts the position for the anchor, then picks the plain, outlined or
 * gradient renderer.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 字库系列工具函数类
 * 
 * 
 */
public final class BitmapFont {

	/**
	 * 字体尺寸大小(像素)
	 */
	public static byte fontSize;

	/**
	 * 字库都已包含的字符(unicode)
	 */
	private static short[] glyphCodes;

	/**
	 * 字库数据(memory image)
	 */
	private static byte[] glyphBits;

	/* 图片绘制缓冲区 */
	private static short[] pixelBuffer;

	/**
	 * The resource holds a size byte, a glyph count short, one code short per glyph, and then each
	 * glyph's bitmap rows.
	 */
	private static String fontPath = "/bin/font.bin";

	/**
	 * 加载字库
	 */
	public static final void loadFont() {

		// When the platform font is in use nothing is loaded, and measureWidth uses
		// Fonts.smallFont instead.
		if (!Text.useBitmapFont)
			return;

		// 加载字库数据
		DataInputStream dis;
		try {
			// "".getClass() is String's class, so the absolute path resolves from the root of the
			// resources.
			dis = new DataInputStream("".getClass().getResourceAsStream(
					BitmapFont.fontPath));

			// 字体尺寸
			fontSize = dis.readByte();

			// 字符种类
			short glyphNum = dis.readShort();

			// 读取每个字符的unicode
			glyphCodes = new short[glyphNum];
			for (int i = 0; i < glyphNum; i++)
				glyphCodes[i] = dis.readShort();

			// 读取字库表示数据
			int glyphLength = fontSize * (((fontSize - 1) >> 3) + 1);
			// Example: fontSize 12 gives ((11 >> 3) + 1) = 2 bytes per row and 24 bytes per glyph,
			// so glyph i starts at i * 24.
			glyphBits = new byte[glyphNum * glyphLength];
			for (int i = 0; i < glyphNum; i++)
				dis.readFully(glyphBits, i * glyphLength, glyphLength);

			dis.close();
		} catch (Exception e) {
			// A failed read is only printed, and fields assigned before the failure keep their
			// values. A missing resource yields a null stream, so the first read throws.
			System.out.println("字库初始化失败！");
		}
	}

	/**
	 * 测量字符串绘制宽度
	 * 
	 * @param strs
	 * @return
	 */
	public static final int measureWidth(String strs) {
		if (strs == null)
			return 0;

		int w = 0;
		if (!Text.useBitmapFont) {
			return Fonts.smallFont.stringWidth(strs);
		}
		for (int i = strs.length() - 1; i >= 0; i--) {
			// Example with fontSize 12: "A中" measures 6 + 12 = 18. The test is strictly below
			// 0x7f, so 0x7f itself counts as full width.
			if (strs.charAt(i) < 0x7f)
				w += fontSize >> 1;
			else
				w += fontSize;
		}

		return w;
	}

	/**
	 * 带效果的绘制
	 * 
	 * @param g
	 * @param str
	 * @param x
	 * @param y
	 * @param alignment
	 *            对齐方式
	 * @param fillColor
	 *            字体主色
	 * @param outlineColor
	 *            轮廓色(仅轮廓模式使用)
	 * @param effect
	 *            效果模式(plain,outlined,gradient)
	 */
	public static final void drawAligned(Graphics g, String str, int x, int y,
			int alignment, int fillColor, int outlineColor, byte effect) {

		// 调整文字显示位置(获取起始x坐标)
		x -= alignX(alignment, measureWidth(str));
		// Example: HCENTER|BOTTOM with width 18 and fontSize 12 moves x left by 9 and y up by 12.
		y -= alignY(alignment, fontSize);

		// An effect value outside 0 to 2 draws nothing.
		switch (effect) {
		case 0:
			drawPlain(g, str, x, y, fillColor);
			break;
			
		case 1:
			drawOutlined(g, str, x, y, fillColor, outlineColor);
			break;
			
		case 2:
			drawGradient(g, str, x, y);
			break;
		}
	}

	/**
	 * 普通绘制
	 * 
	 * @param g
	 * @param str
	 * @param color
	 */
	public static final void drawPlain(Graphics g, String str, int x, int y,
			int color) {

		// 逐字绘制
		int xAdjust = 0, bitAdjust = 0, strWidth = 0, cp = -1;
		int n = str.length();
		strWidth = measureWidth(str);
		pixelBuffer = null;
		// A fresh buffer starts as all zeros, which is fully transparent in ARGB4444, so only
		// glyph pixels show.
		pixelBuffer = new short[strWidth * fontSize];
		// toRgb4444 forces a non-zero alpha, so a drawn pixel never equals the transparent zero.
		short dstColor = toRgb4444(color);
		// 存储下标乘积=a*b
		int offsetCache, offsetB;
		for (int s = 0; s < n; s++) {
			// cp is the previous character, and xAdjust grows by its advance. In "A中" at fontSize
			// 12, 中 starts at column 6.
			if (s != 0)
				cp = str.charAt(s - 1);
			char c = str.charAt(s);

			// A code that is not in the table yields the last index probed, so a nearby glyph is
			// drawn.
			int locIndex = findGlyph((short) c);

			// X轴偏移量
			if (cp == -1)
				xAdjust = 0;
			else {
				if (cp < 0x7f)
					xAdjust += fontSize >> 1;
				else
					xAdjust += fontSize;
			}

			// 对单个文字追行绘制
			int bytesWidth = ((fontSize - 1) >> 3) + 1;
			// Rows go bottom-up here. The order has no effect, because every set bit writes the
			// same colour.
			for (int a = fontSize - 1; a >= 0; a--) {
				offsetCache = (a * strWidth);

				for (int b = 0; b < bytesWidth; b++) {
					offsetB = a * bytesWidth + b;
					// In the last byte of a row only the bits that lie inside the glyph width are
					// read. At fontSize 12, t stops at 4 in the second byte, giving columns 8 to
					// 11.
					for (int t = 0; t < 8; t++) {
						// 总偏移量(某字幕集的);
						if (bytesWidth - 1 == b && t >= fontSize - 8)
							break;
						// The glyph stride fontSize << 1 equals the glyph byte length when rows
						// take two bytes, for example 24 at fontSize 12.
						int bit = (locIndex * (fontSize << 1) + offsetB);
						if ((glyphBits[bit] & (0x80 >> t)) != 0) {
							bitAdjust = (b << 3) + t;
							// The pixel index is the row times strWidth, plus the glyph's start
							// column, plus the bit's column (b * 8 + t).
							pixelBuffer[bitAdjust + offsetCache + xAdjust] = dstColor;
						}
					}
				}
			}
		}
		// 显示文字
		drawPixels(g, pixelBuffer, 0, strWidth, x, y, strWidth, fontSize);
	}

	/**
	 * 轮廓绘制
	 * 
	 * @param g
	 * @param str
	 * @param fillColor
	 * @param outlineColor
	 */
	public static final void drawOutlined(Graphics g, String str, int x, int y,
			int fillColor, int outlineColor) {

		// 逐字绘制
		int strWidth = 0, cp = -1, xAdjust = 0, bitAdjust = 0;
		int n = str.length();
		strWidth = measureWidth(str);
		pixelBuffer = null;
		pixelBuffer = new short[strWidth * fontSize];
		short dst = toRgb4444(fillColor);
		short dstOutShallow = toRgb4444(outlineColor);

		// 存储下标乘积=a*b
		int offsetCache, offsetB;

		for (int s = 0; s < n; s++) {
			if (s != 0)
				cp = str.charAt(s - 1);
			char c = str.charAt(s);

			if (cp == -1)
				xAdjust = 0;
			else {
				if (cp < 0x7f)
					xAdjust += fontSize >> 1;
				else
					xAdjust += fontSize;
			}
			// 定位字库位置
			int locIndex = findGlyph((short) c);

			// 对单个文字追行绘制
			int bytesWidth = ((fontSize - 1) >> 3) + 1;

			for (int a = 0; a < fontSize; a++) {
				offsetCache = (a * strWidth);

				for (int b = 0; b < bytesWidth; b++) {
					offsetB = a * bytesWidth + b; // bytesWidth:每行占有字节数
					for (int t = 0; t < 8; t++) {
						if (bytesWidth - 1 == b && t >= fontSize - 8)
							break;
						int bit = (locIndex * (fontSize << 1) + offsetB);
						if ((glyphBits[bit] & (0x80 >> t)) != 0) {
							bitAdjust = offsetCache + xAdjust + (b << 3) + t;
							// The fill is written unconditionally, so it covers any outline left
							// by an earlier neighbour. The outline only fills zero pixels and
							// never covers a fill.
							pixelBuffer[bitAdjust] = dst;

							// The modulo checks keep left and right neighbours on the same row
							// instead of wrapping. The vertical checks keep indices inside the
							// buffer.
							if (bitAdjust % strWidth > 0
									&& pixelBuffer[bitAdjust - 1] == 0x0)
								pixelBuffer[bitAdjust - 1] = dstOutShallow;
							if (bitAdjust % strWidth < strWidth - 1
									&& pixelBuffer[bitAdjust + 1] == 0x0)
								pixelBuffer[bitAdjust + 1] = dstOutShallow;
							if (bitAdjust - strWidth >= 0
									&& pixelBuffer[bitAdjust - strWidth] == 0x0)
								pixelBuffer[bitAdjust - strWidth] = dstOutShallow;
							if (bitAdjust + strWidth < pixelBuffer.length
									&& pixelBuffer[bitAdjust + strWidth] == 0x0)
								pixelBuffer[bitAdjust + strWidth] = dstOutShallow;
						}
					}
				}
			}
		}
		// 显示文字
		drawPixels(g, pixelBuffer, 0, strWidth, x, y, strWidth, fontSize);
	}

	/**
	 * 渐变效果每行使用的颜色
	 */
	public final static int[] gradientColors = { 0xBBFF00, 0xAAFF11, 0x99FF22,
			0x88FF33, 0x77FF44, 0x66FF55, 0x55FF66, 0x44FF77, 0x33FF88,
			0x22FF99, 0x11FFAA, 0x00FFBB };

	/**
	 * 渐变绘制：每行像素取 gradientColors 中对应行的颜色
	 */
	public static final void drawGradient(Graphics g, String str, int x, int y) {

		// 逐字绘制
		int strWidth = 0, cp = -1, xAdjust = 0, bitAdjust = 0;
		int n = str.length();

		strWidth = measureWidth(str);
		pixelBuffer = null;
		pixelBuffer = new short[strWidth * fontSize];

		// 存储下标乘积=a*b
		int offsetCache, offsetB;

		for (int s = 0; s < n; s++) {
			if (s != 0)
				cp = str.charAt(s - 1);
			char c = str.charAt(s);

			if (cp == -1)
				xAdjust = 0;
			else {
				if (cp < 0x7f)
					xAdjust += fontSize >> 1;
				else
					xAdjust += fontSize;
			}
			// 定位字库位置
			int locIndex = findGlyph((short) c);

			// 对单个文字追行绘制
			int bytesWidth = ((fontSize - 1) >> 3) + 1;

			for (int a = 0; a < fontSize; a++) {
				offsetCache = (a * strWidth);

				for (int b = 0; b < bytesWidth; b++) {
					offsetB = a * bytesWidth + b; // bytesWidth:每行占有字节数
					for (int t = 0; t < 8; t++) {
						if (bytesWidth - 1 == b && t >= fontSize - 8)
							break;
						int bit = (locIndex * (fontSize << 1) + offsetB);
						if ((glyphBits[bit] & (0x80 >> t)) != 0) {
							bitAdjust = offsetCache + xAdjust + (b << 3) + t;
							// Row a takes gradientColors[a], whose 12 entries cover rows 0 to 11.
							// Each colour is converted per pixel; for example 0xBBFF00 becomes
							// 0xFBF0.
							pixelBuffer[bitAdjust] = toRgb4444(gradientColors[a]);
						}
					}
				}
			}
		}
		// 显示文字
		drawPixels(g, pixelBuffer, 0, strWidth, x, y, strWidth, fontSize);
	}

	/* 使用二分法查找字库位置 */
	private static int findGlyph(short code) {

		int low = 0;
		int high = glyphCodes.length - 1;
		int middle = -1;

		while (low <= high) {
			// Comparisons use signed shorts, so codes must be stored ascending in signed order.
			// Characters from 0x8000 upward cast to negative values.
			middle = (low + high) >> 1;
			if (glyphCodes[middle] == code)
				return middle;

			if (glyphCodes[middle] > code)
				high = middle - 1;
			else if (glyphCodes[middle] < code)
				low = middle + 1;
		}
		// If nothing matches, the last midpoint probed is returned; an empty table returns -1.
		return middle;
	}

	/*
	 * 下列2个函数为辅助方法表示对齐方式对应的偏移量
	 */
	private static final int alignX(int alignment, int width) {
		// HCENTER is tested before RIGHT, so if both bits are set the result is half the width.
		if ((alignment & Graphics.HCENTER) != 0)
			return width >> 1;
		if ((alignment & Graphics.RIGHT) != 0)
			return width;
		return 0;
	}

	private static final int alignY(int alignment, int height) {
		if ((alignment & Graphics.VCENTER) != 0)
			return height >> 1;
		if ((alignment & Graphics.BOTTOM) != 0)
			return height;
		// BASELINE gets the same half-height offset as VCENTER.
		if ((alignment & Graphics.BASELINE) != 0)
			return height >> 1;
		return 0;
	}

	/**
	 * 绘制颜色转换 输入ARGB输出16bit数值(ARGB4444)
	 * 
	 * @param full
	 *            (全彩颜色)
	 * @return 16bit颜色
	 */
	public static final short toRgb4444(int full) {

		// A zero alpha byte is treated as opaque, so 0x00RRGGBB input draws solid. Each channel
		// then keeps its top nibble: 0xFF336699 gives 0xF369.
		if ((full & 0xFF000000) == 0)
			full = 0xFF000000 | full;

		// AAAARRRRGGGGBBBB
		return (short) (((((full & 0xff000000) >>> 24) >> 4) << 12)
				| ((((full & 0x00ff0000) >> 16) >> 4) << 8)
				| ((((full & 0x0000ff00) >> 8) >> 4) << 4)
				| (((full & 0x000000ff) >> 0) >> 4));
	}

	/**
	 * Draws ARGB4444 pixel data through Nokia DirectGraphics.
	 */
	public static final void drawPixels(Graphics g, short[] pixels, int off,
			int scanlen, int x, int y, int width, int height) {

		// The transparency flag is on and the manipulation is 0. scanlen equals the width, so rows
		// lie back to back in the buffer.
		DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, off, scanlen, x, y, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

	}
}
