import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utility class containing static helper methods.
 */
public final class GameUtil {

	// Lookup rows, one per element type (0-4); each row holds four slot values.
	private static final byte[][] slotMap = {
		{1, 3, 2, 4},
		{4, 0, 3, 2},
		{3, 4, 1, 0},
		{0, 2, 4, 1},
		{2, 1, 0, 3}
	};

	public final static void writeShortArray(short[] values, DataOutputStream out) throws Exception {
		int length = values.length;
		// The length prefix is 16 bits and readers read it back signed, so only arrays up to 32767
		// elements round-trip.
		out.writeShort(length);
		for (int i = 0; i < length; i++) {
			out.writeShort(values[i]);
		}
	}

	public final static void writeIntArray(int[] values, DataOutputStream out) throws Exception {
		int length = values.length;
		out.writeShort(length);
		for (int i = 0; i < length; i++) {
			out.writeInt(values[i]);
		}
	}

	public final static short[] readShortArray(DataInputStream in) throws Exception {
		// Length is read signed, as written by writeShortArray and writeIntArray; a negative
		// prefix makes the array allocation throw.
		int length = in.readShort();
		short[] result = new short[length];
		for (int i = 0; i < length; i++) {
			result[i] = in.readShort();
		}
		return result;
	}

	public final static int[] readIntArray(DataInputStream in) throws Exception {
		int length = in.readShort();
		int[] result = new int[length];
		for (int i = 0; i < length; i++) {
			result[i] = in.readInt();
		}
		return result;
	}

	/**
	 * Finds the position of a slot value in an element's lookup row.
	 * @param elementalType element type 0-4
	 * @param slot value to look up in the row
	 * @return position of the value in the row, 0 if absent, 3 for an out-of-range type
	 */
	public final static int slotIndex(int elementalType, int slot) {
		// Each slotMap row omits the value equal to its own type, so row 0 has no 0 and row 4 has
		// no 4. A missing value returns 0, the same as a match at position 0: slotIndex(0, 1) and
		// slotIndex(0, 0) both give 0.
		if (elementalType < 0 || elementalType > 4) {
			return 3; // 超出范围返回 3
		}
		// 在表格中查找 slot 在哪个索引
		for (int idx = 0; idx < 4; idx++) {
			if (slotMap[elementalType][idx] == slot) {
				return idx;
			}
		}
		return 0;
	}

	/**
	 * Reads a multi-byte value from a byte array at the specified offset.
	 * Interprets bytes as big-endian and sign-extends to int.
	 * @param data the byte array to read from
	 * @param offset starting offset in the array
	 * @param numBytes number of bytes to read (1, 2, or 4)
	 * @return the value as a sign-extended int
	 */
	public final static int readBytesBE(byte[] data, int offset, int numBytes) {
		int result = 0;
		for (int i = numBytes - 1; i >= 0; i--) {
			int shift = (numBytes - i - 1) << 3;
			// The last byte gets shift 0, so data is big-endian; the mask drops the sign bits that
			// widening the byte adds. Bytes {0x12, 0x34} give 0x1234.
			result |= (data[offset + i] << shift) & (0xFF << shift);
		}
		switch (numBytes) {
		case 1:
			// Sign-extends 1- and 2-byte reads, so {0xFF, 0xFE} becomes -2. Counts other than 1, 2
			// and 4 are not sign-extended.
			result = (byte) result;
			break;
		case 2:
			result = (short) result;
			break;
		case 4:
			break;
		}
		return result;
	}


	/**
	 * Probability check with 0-100 range.
	 */
	public final static boolean rollPercent(int chancePercent) {
		return rollChance(chancePercent, 100);
	}

	/**
	 * Probability check: returns true with probability about chance/total.
	 */
	public final static boolean rollChance(int chance, int total) {
		if (chance <= 0) {
			return false;
		}
		if (chance >= total) {
			return true;
		}
		// The remainder is 0..total-1 and <= accepts chance+1 of those values, so rollPercent(30)
		// succeeds on 31 of 100 draws. Chance 0 never succeeds; chance >= total always does.
		if (Math.abs(random.nextInt()) % total <= chance) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a random number in range [0, max).
	 */
	public static final int randomBelow(int max) {
		if (max == 0) {
			// Guards the modulo against division by zero.
			return 0;
		}
		return Math.abs(random.nextInt()) % max;
	}

	/** Global random number generator. */
	public static final Random random = new Random();

	/**
	 * Loads a PNG image from assets.
	 * Always reloads from asset (no caching).
	 * @param filename resource filename (without .png extension)
	 * @param cache unused
	 * @return loaded Image, or null on failure
	 */
	public final static Image loadImage(String filename, boolean cache) {
		Image img = null;
		try {
			// Any exception, such as a missing resource, yields null; the cache flag is ignored.
			img = Image.createImage(new StringBuffer().append("/bin/").append(filename).append(".png").toString());
		} catch (Exception e) {
		}
		return img;
	}

	/**
	 * Returns the image if already loaded, otherwise loads it.
	 * @param filename resource filename
	 * @param image previously loaded image, or null
	 * @return the image (loaded if null was passed)
	 */
	public static final Image loadImageIfMissing(String filename, Image image) {
		if (image == null) {
			try {
				// Only IOException is caught here, unlike loadImage.
				image = Image.createImage(new StringBuffer().append("/bin/").append(filename).append(".png").toString());
			} catch (IOException e) {
			}
		}
		return image;
	}

	/**
	 * Fills an axis-aligned rectangle using a quad.
	 */
	public static final void fillQuad(Graphics g, int x, int y, int width, int height, int color) {
		int[] xPoints = new int[4];
		int[] yPoints = new int[4];
		xPoints[0] = x;
		xPoints[1] = x + width;
		xPoints[2] = x + width;
		xPoints[3] = x;
		yPoints[0] = y;
		yPoints[1] = y;
		yPoints[2] = y + height;
		yPoints[3] = y + height;
		// Colour is ARGB, so alpha applies: -1409286144 is 0xAC000000, black with alpha 172.
		DirectUtils.getDirectGraphics(g).fillPolygon(xPoints, 0, yPoints, 0, 4, color);
	}

	/**
	 * Offsets all 4 elements of a rect array by (dx, dy).
	 */
	public final static void offsetRect(short[] rect, int dx, int dy) {
		if (rect == null) {
			return;
		}
		// Compound assignment narrows to short, so values past 32767 wrap.
		rect[0] += dx;
		rect[1] += dy;
		rect[2] += dx;
		rect[3] += dy;
	}

	/**
	 * Point within a rectangle (handles reversed min/max).
	 */
	public final static boolean pointInRange(int pointX, int pointY, int minX, int minY, int maxX, int maxY) {
		// Bounds given in either order work, and edges are inclusive on both axes.
		if (minX > maxX) {
			if (pointX > minX || pointX < maxX) {
				return false;
			}
		} else if (pointX < minX || pointX > maxX) {
			return false;
		}
		if (minY > maxY) {
			if (pointY > minY || pointY < maxY) {
				return false;
			}
		} else if (pointY < minY || pointY > maxY) {
			return false;
		}
		return true;
	}

	/**
	 * Point in rect (rect stored as [left, top, right, bottom]).
	 */
	public final static boolean isPointInRect(int px, int py, short[] rect) {
		int w = rect[2] - rect[0]; // right - left
		int h = rect[3] - rect[1]; // bottom - top
		// The OR is negative when either size is. Right and bottom edges are exclusive: with
		// [0,0,10,10], (9,9) is inside and (10,5) is not.
		if ((w | h) < 0) {
			return false; // invalid rect
		}
		short left = rect[0];
		short top = rect[1];
		if (px < left || py < top) {
			return false;
		}
		w += left;
		h += top;
		if ((w < left || w > px) && (h < top || h > py)) {
			return true;
		}
		return false;
	}

	/**
	 * Axis-aligned rect-rect overlap test (edges touching count as overlap).
	 */
	public final static boolean rectsIntersect(short[] rectA, short[] rectB) {
		if (rectA == null || rectB == null) {
			return false;
		}
		// Overlap if separated on neither axis
		if (rectA[0] <= rectB[2] && rectB[0] <= rectA[2]
				&& rectA[1] <= rectB[3] && rectB[1] <= rectA[3]) {
			return true;
		}
		return false;
	}

	/**
	 * [l,t,r,b] containment test (b lies wholly inside a), converted to x/y/width/height form.
	 */
	public final static boolean rectContains(short[] a, short[] b) {
		// Converts [left, top, right, bottom] to x/y/width/height.
		return rectContainsRaw(a[0], a[1], a[2] - a[0], a[3] - a[1],
				b[0], b[1], b[2] - b[0], b[3] - b[1]);
	}

	/**
	 * Containment check using x/y/width/height format: whether the second rectangle lies wholly inside the first.
	 */
	public final static boolean rectContainsRaw(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		int width = w1;
		int height = h1;
		if ((width | height | w2 | h2) < 0) {
			return false; // invalid rectangle
		}
		int left = x1;
		int top = y1;
		if (x2 < left || y2 < top) {
			return false;
		}
		width += left;
		height += top;
		w2 += x2;
		h2 += y2;
		// After adding, w2 and h2 are b's right and bottom. A b of zero width or height takes the
		// first branch and is never contained. Otherwise shared edges count, so [2,2,10,10] lies
		// inside [0,0,10,10].
		if (w2 <= x2) {
			if (width >= left || w2 > width) {
				return false;
			}
		} else if (width >= left && w2 > width) {
			return false;
		}
		if (h2 <= y2) {
			if (height >= top || h2 > height) {
				return false;
			}
		} else if (height >= top && h2 > height) {
			return false;
		}
		return true;
	}

	/**
	 * Grows rect A to include rect B (component-wise union).
	 */
	public final static void unionRect(short[] rect, short[] other) {
		// Calculate new bounds
		int newLeft = Math.min(rect[0], other[0]);
		// Min and max of shorts stay in short range, so the casts below lose nothing.
		int newRight = Math.max(rect[2], other[2]);
		int newTop = Math.min(rect[1], other[1]);
		int newBottom = Math.max(rect[3], other[3]);
		// Store back as shorts
		rect[0] = (short) newLeft;
		rect[1] = (short) newTop;
		rect[2] = (short) newRight;
		rect[3] = (short) newBottom;
	}

	/**
	 * Intersects rect A with clip B using long arithmetic.
	 */
	public final static void clipRect(short[] rect, short[] bounds) {
		long left = rect[0];
		long top = rect[1];
		long right = left + (rect[2] - rect[0]);
		long bottom = top + (rect[3] - rect[1]);

		long clipLeft = bounds[0];
		long clipTop = bounds[1];
		long clipRight = clipLeft + (bounds[2] - bounds[0]);
		long clipBottom = clipTop + (bounds[3] - bounds[1]);

		// Intersection
		if (left < clipLeft) {
			left = clipLeft;
		}
		if (top < clipTop) {
			top = clipTop;
		}
		if (right > clipRight) {
			right = clipRight;
		}
		if (bottom > clipBottom) {
			bottom = clipBottom;
		}

		// Calculate width/height
		long width = right - left;
		long height = bottom - top;

		// Clamp to the 32-bit minimum
		if (width < -2147483648L) {
			width = -2147483648L;
		}
		if (height < -2147483648L) {
			height = -2147483648L;
		}

		// Store back as shorts
		rect[0] = (short) left;
		rect[1] = (short) top;
		// rect[0] already holds the new left, so this stores the clipped right.
		rect[2] = (short) (rect[0] + width);
		rect[3] = (short) (rect[1] + height);
	}

	/**
	 * Checks if rectangle has zero width and zero height.
	 */
	public final static boolean isEmptyRect(short[] rect) {
		// Both sizes must be zero, so [0,0,0,5] is not empty.
		if (rect[0] == rect[2] && rect[1] == rect[3]) {
			return true;
		}
		return false;
	}

	/** Scroll position for animated text. */
	private static int scrollOffset = 0;
	/** Last displayed scrolling text. */
	private static String scrollText = "";

	/**
	 * Draws scrolling text that animates horizontally.
	 * @param g     Graphics context
	 * @param text Text to display
	 * @param x     X position
	 * @param y     Y position
	 * @param clipX Clip width
	 * @param clipY Clip height
	 */
	public final static void drawScrollingText(Graphics g, String text, int x, int y, int clipX, int clipY) {
		// Null/empty check
		if (text == null || text == "") {
			return;
		}
		// Reset scroll if text changed
		if (!scrollText.equals(text)) {
			// Scroll state is static and shared, so alternating two texts restarts the scroll each
			// time.
			scrollOffset = 0;
			scrollText = text;
		}
		// Set clip to reveal scrolled region
		g.setClip(x, y, clipX - 3, clipY);
		// Draw text with scroll offset (TOP | LEFT)
		Text.drawText(g, text, x - scrollOffset, y, Graphics.TOP | Graphics.LEFT, g.getColor());
		// Moves 3 px per call. Once the whole text width has passed, the offset becomes -clipX so
		// the text re-enters from the box's right edge.
		scrollOffset += 3; // Scroll speed (step 3)
		// Check if scrolled past end
		if (scrollOffset > Fonts.smallFont.stringWidth(text)) {
			// Wrap back to start
			scrollOffset = -clipX;
		}
		// Restore full-screen clip
		g.setClip(0, 0, 240, 320);
	}

	// ══════════════════════════════════════════════════════════════
	// Trigonometry lookup tables (values scaled by 4096)
	// ══════════════════════════════════════════════════════════════

	/** 33-entry inverse tangent table. */
	private static final short[] arcTable = new short[] {
		0, 100, 201, 302, 403, 505, 607, 710,
		814, 919, 1025, 1133, 1242, 1353, 1465, 1580,
		1696, 1815, 1937, 2061, 2189, 2320, 2455, 2593,
		2736, 2884, 3037, 3196, 3361, 3533, 3712, 3899, 4095
	};

	/** 65-entry sine table covering 0-90 degrees. */
	private static final short[] sinTable = new short[] {
		0, 100, 200, 301, 401, 501, 601, 700,
		799, 897, 995, 1092, 1189, 1284, 1379, 1474,
		1567, 1659, 1751, 1841, 1930, 2018, 2105, 2191,
		2275, 2358, 2439, 2519, 2598, 2675, 2750, 2824,
		2896, 2966, 3034, 3101, 3166, 3229, 3289, 3348,
		3405, 3460, 3513, 3563, 3612, 3658, 3702, 3744,
		3784, 3821, 3856, 3889, 3919, 3947, 3973, 3996,
		4017, 4035, 4051, 4065, 4076, 4084, 4091, 4094, 4096
	};

	/** 65-entry cosine table covering 0-90 degrees. */
	private static final short[] cosTable = new short[] {
		4096, 4094, 4091, 4084, 4076, 4065, 4051, 4035,
		4017, 3996, 3973, 3947, 3919, 3889, 3856, 3821,
		3784, 3744, 3702, 3658, 3612, 3563, 3513, 3460,
		3405, 3348, 3289, 3229, 3166, 3101, 3034, 2966,
		2896, 2824, 2750, 2675, 2598, 2519, 2439, 2358,
		2275, 2191, 2105, 2018, 1930, 1841, 1751, 1659,
		1567, 1474, 1379, 1284, 1189, 1092, 995, 897,
		799, 700, 601, 501, 401, 301, 200, 100, 0
	};

	/**
	 * a function to convert (dx, dy) into an angle 0- 255
	 * @param dx delta X
	 * @param dy delta Y
	 * @return angle in range [0, 255]
	 */
	public final static int atan2Angle(int dx, int dy) {
		// Angles use 256 units per turn, with 0 along +x and 64 along +y; (0,0) has no direction
		// and gives 0.
		if (dx == 0 && dy == 0) {
			return 0;
		}

		int absDx = dx >= 0 ? dx : -dx;
		int absDy = dy >= 0 ? dy : -dy;

		int angle;
		// arcTable[i] is tan(i/256 of a turn)*4096, so arcTable[16]=1696 is tan 22.5 degrees and
		// index 32 is 45 degrees. Dividing the smaller delta by the larger keeps the ratio in
		// 0..4096.
		if (absDx >= absDy) {
			// Shallow slope: use arcTable
			int ratio = (absDy << 12) / absDx; // 0.12 format
			angle = findArcIndex(ratio);
		} else {
			// Steep slope: 64 - arcTable
			int ratio = (absDx << 12) / absDy; // 0.12 format
			angle = 64 - findArcIndex(ratio);
		}

		// Quadrant adjustments
		if (dx >= 0) {
			// For example, (10,10) gives 32, (-10,0) gives 128 and (0,-5) gives 192.
			if (dy >= 0) {
				return angle;
			} else {
				return 256 - angle;
			}
		} else {
			if (dy >= 0) {
				return 128 - angle;
			} else {
				return 128 + angle;
			}
		}
	}

	/**
	 * Binary search in 33-entry arcTable for closest value.
	 * @param value ratio value (absDy<<12/absDx or absDx<<12/absDy)
	 * @return index 0-32 with closest angle
	 */
	private static final int findArcIndex(int value) {
		// Five halving passes leave lo and hi bracketing value, and a tie goes to lo.
		int lo = 0;
		int hi = 32;
		int mid = 16;
		int step = 16;

		// Binary search
		while (step > 0) {
			step >>= 1;
			if (arcTable[mid] > value) {
				hi = mid;
				mid = mid - step;
			} else {
				lo = mid;
				mid = mid + step;
			}
		}

		// Pick closer of lo, hi
		if (arcTable[hi] - value < value - arcTable[lo]) {
			return hi;
		} else {
			return lo;
		}
	}

	/**
	 * a function to do a cos( angle)*const
	 * @param arg argument
	 * @param angle angle in range [0, 255]
	 * @return arg*cos(angle)
	 */
	public final static int cosScaled(int arg, int angle) {
		// Normalize angle to [0, 64] range
		int index = angle;
		if (angle >= 128) {
			// Folds the angle onto 0..64, so 160 becomes 96, then 32. Angles outside 0..256
			// produce an index outside the table.
			index = 256 - index;
		}
		if (index > 64) {
			index = 128 - index;
		}

		// Lookup cos value
		int scaled = arg * cosTable[index] >> 12; // 0.12 format

		// Apply sign for angles > 64 and < 192
		if (angle > 64 && angle < 192) {
			// Cosine is negative between 64 and 192: cosScaled(100, 160) is -(100*2896>>12) = -70.
			return -scaled;
		} else {
			return scaled;
		}
	}

	/**
	 * a function to do a sin( angle)*const
	 * @param arg argument
	 * @param angle angle in range [0, 255]
	 * @return arg*sin(angle)
	 */
	public final static int sinScaled(int arg, int angle) {
		// Normalize angle to [0, 64] range
		int index = angle;
		if (angle >= 128) {
			index = 256 - index;
		}
		if (index > 64) {
			index = 128 - index;
		}

		// Lookup sin value
		int scaled = arg * sinTable[index] >> 12; // 0.12 format

		// Apply sign for angles <= 128
		if (angle <= 128) {
			// Sine is non-negative up to 128; at 128 the table value is 0, so the sign does not
			// matter.
			return scaled;
		} else {
			return -scaled;
		}
	}

	/**
	 * Integer square root via Newton's method.
	 */
	public final static int isqrt(int value) {
		if (value <= 0) {
			return 0;
		}
		// Newton steps down from value and stops once a guess no longer shrinks, giving the floor
		// root: 10 goes 10, 5, 3, then 3 again, so the result is 3.
		int guess = value;
		int prev;
		do {
			prev = guess;
		} while ((guess = guess + value / prev >> 1) < prev && guess > 0);
		return prev;
	}

	// ═══════════════════════════════════════════════════════════
	// Text rendering utilities
	// ═══════════════════════════════════════════════════════════

	/**
	 * Draws text with outline effect (4 offsets with outlineColor, then main color).
	 * @param g Graphics context
	 * @param text Text to draw
	 * @param posX X position (-1 for centered)
	 * @param posY Y position
	 * @param anchor Text anchor
	 * @param color Main text color
	 * @param outlineColor Outline color (negative disables the outline)
	 */
	public final static void drawOutlinedText(Graphics g, String text, int posX, int posY, int anchor, int color, int outlineColor) {
		// -1 centres on a 240 px width using smallFont, whatever the anchor.
		if (posX == -1) {
			posX = (240 - Fonts.smallFont.stringWidth(text)) / 2;
		}
		if (outlineColor >= 0) {
			// The four outline copies go first so the main colour is drawn on top.
			Text.drawText(g, text, posX + 1, posY, anchor, outlineColor);
			Text.drawText(g, text, posX - 1, posY, anchor, outlineColor);
			Text.drawText(g, text, posX, posY + 1, anchor, outlineColor);
			Text.drawText(g, text, posX, posY - 1, anchor, outlineColor);
		}
		Text.drawText(g, text, posX, posY, anchor, color);
	}

	/**
	 * Wraps text into lines by pixel width.
	 * Splits on '|'.
	 * @param text Full text
	 * @param font Font for measurement
	 * @param maxWidth Max line width
	 * @return String array of lines, or null if empty
	 */
	public final static String[] wrapText(String text, Font font, int maxWidth) {
		Vector lines = new Vector(10, 5); // Initial 10, increment 5
		StringBuffer line = new StringBuffer();
		int length = text.length();
		int i;
		for (i = 0; i < length; i++) {
			char c = text.charAt(i);
			// Each '|' ends a line, so "a||b" gives "a", "" and "b"; a trailing '|' adds no empty
			// line.
			if (c == '|') {
				lines.addElement(line.toString());
				line.delete(0, line.length());
			} else {
				int measuredWidth;
				if (!Text.useBitmapFont) {
					measuredWidth = font.stringWidth(line.toString()) + font.charWidth(c);
				} else {
					measuredWidth = BitmapFont.measureWidth(line.toString());
					measuredWidth = measuredWidth + 12; // +12 for the next character
				}
				// The line is flushed before the character that overflows, which then starts the
				// next line. A first character wider than maxWidth leaves an empty line.
				if (measuredWidth > maxWidth) {
					lines.addElement(line.toString());
					line.delete(0, line.length());
				}
				line.append(c);
			}
		}
		if (length == i && line.length() > 0) {
			lines.addElement(line.toString());
		}
		int numLines = lines.size();
		if (numLines > 0) {
			String[] result = new String[numLines];
			for (int j = 0; j < numLines; j++) {
				result[j] = (String) lines.elementAt(j);
			}
			return result;
		}
		// Empty text returns null rather than an empty array.
		return null;
	}

	/**
	 * Extracts time field (second, minute, or hour) from a time in milliseconds.
	 * @param timeType 0=second, 1=minute, 2=hour
	 * @param time total time in milliseconds (converted to seconds)
	 * @return the requested time field
	 */
	public final static int timeField(byte timeType, long time) {
		// Time is truncated to whole seconds, so 3725000 ms gives second 5, minute 2 and hour 1.
		// Hours are not wrapped at 24, and an unknown type returns 0.
		time = time / 1000;
		switch (timeType) {
		case 0:
			return (int) (time % 60);           // second
		case 1:
			return (int) (time % 3600 / 60);     // minute
		case 2:
			return (int) (time / 3600);           // hour
		}
		return 0;
	}

	/**
	 * Returns a random integer in range [minVal, maxVal] inclusive.
	 * @param minVal minimum value (inclusive)
	 * @param maxVal maximum value (inclusive)
	 * @return random value in range
	 */
	public final static int randomRange(int minVal, int maxVal) {
		// The span is maxVal-minVal+1, so randomRange(3, 5) returns 3, 4 or 5.
		return Math.abs(random.nextInt()) % (maxVal - minVal + 1) + minVal;
	}

	// =========================================================================
	// Text rendering
	// =========================================================================

	/**
	 * Renders word-wrapped text with '&' line-break markers into a clipped box.
	 *
	 * Each character adds 14 px to the current line width; when the width exceeds
	 * box[3] the line is flushed and the character starts the next line. Each
	 * flushed line is placed with RectLayout.layout at the current Y, and Y
	 * advances 22 px per line. '&' inserts an explicit line break.
	 *
	 * @param g      Graphics context
	 * @param text   text string to render
	 * @param dy     vertical offset added to each drawn line
	 * @param box    box[1..4] = x, y, width, height of the clip area
	 * @param anchor layout anchor forwarded to RectLayout and the text drawing
	 * @param color  text color
	 * @return       Y after the last line drawn
	 */
	public final static int drawWrappedText(Graphics g, String text, int dy, short[] box, int anchor, int color) {
		// box is read from index 1; box[0] is not used here.
		g.setClip(box[1], box[2], box[3], box[4]);
		String line = null;
		// Width of the current line (14 px per char)
		int lineWidth = 0;
		short left = box[1];
		// Current Y cursor
		short lineY = box[2];
		// Wrap limit
		int wrapLimit = box[3];
		// Last Y returned
		short lastY = 0;
		// Start index for next line
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			// Every character, '&' included, adds 14 before the checks: with box[3] = 56, four
			// characters fit and the fifth flushes them. box[3] must be at least 14 so a character
			// can fit.
			lineWidth += 14;
			char c = text.charAt(i);
			if (c == '&') {
				line = text.substring(start, i);
				start = i + 1;
				lineWidth = 0;
			} else if (lineWidth > wrapLimit) {
				// Step back so this character is processed again for the next line
				i--;
				// After the step back, i+1 ends the line before the overflowing character, which
				// the next pass re-adds at 14 px.
				line = text.substring(start, i + 1);
				lineWidth = 0;
				start = i + 1;
			} else if (i == text.length() - 1) {
				// The last character flushes whatever remains.
				line = text.substring(start, i + 1);
				lineWidth = 0;
			}
			if (line != null) {
				short[] layoutArg = new short[4];
				layoutArg[0] = left;
				layoutArg[1] = lineY;
				layoutArg[2] = box[3];
				layoutArg[3] = 22;
				// Each line gets a box of full width and 22 px height at the current Y, and x and
				// y come from the layout result.
				short[] layoutResult = RectLayout.layout(layoutArg, anchor, false);
				int drawX = layoutResult[0];
				int drawY = layoutResult[1];
				drawY += dy;
				Text.drawText(g, line, drawX, drawY, anchor, color);
				lineY += 22;
				lastY = lineY;
				line = null;
			}
		}
		g.setClip(0, 0, 240, 320);
		// Returns the Y below the last line, or 0 if nothing was drawn.
		return lastY;
	}
}
