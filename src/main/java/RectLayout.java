import javax.microedition.lcdui.Graphics;

/**
 * Text inside a box. A box is (x, y, w, h), as Rect is filled by UiLayout and HudRenderer.
 * '&' in a text is a line break; lines wrap at the box width.
 */
public final class RectLayout {

	// height of one text line
	public static final int lineHeight() {
		// Four pixels of spacing are added to the font height.
		return (Text.useBitmapFont ? BitmapFont.fontSize : Fonts.smallFont.getHeight()) + 4;
	}

	// draw point of anchor inside rect {x, y, w, h}; edges is not used (every caller passes false)
	public static final short[] layout(short[] rect, int anchor, boolean edges) {
		short[] point = new short[2];
		// HCENTER is tested before RIGHT; with neither, the point is the left edge. Vertically
		// likewise, top is the default.
		if ((anchor & Graphics.HCENTER) != 0) {
			point[0] = (short) (rect[0] + rect[2] / 2);
		} else if ((anchor & Graphics.RIGHT) != 0) {
			point[0] = (short) (rect[0] + rect[2]);
		} else {
			point[0] = rect[0];
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			point[1] = (short) (rect[1] + rect[3] / 2);
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			point[1] = (short) (rect[1] + rect[3]);
		} else {
			point[1] = rect[1];
		}
		return point;
	}

	// wrapped text from the top-left of the box
	public static final void drawInRect(Graphics g, String text, Rect rc, int color, int outline) {
		drawScrolling(g, text, 0, rc.x, rc.y, rc.width, rc.height, Graphics.LEFT | Graphics.TOP, color, outline);
	}

	// wrapped text moved down by scrollY (negative scrolls up), clipped to the box; returns the text height
	public static final int drawScrolling(Graphics g, String text, int scrollY, int x, int y, int w, int h,
			int anchor, int color, int outline) {
		if (text == null) {
			return 0;
		}
		// '&' becomes '|', the break character wrapText splits on (as in Warehouse.loadHelp).
		String[] lines = GameUtil.wrapText(text.replace('&', '|'), Fonts.smallFont, w);
		if (lines == null) {
			return 0;
		}
		int lineH = lineHeight();
		short[] line = new short[] { (short) x, 0, (short) w, (short) lineH };
		g.setClip(x, y, w, h);
		for (int i = 0; i < lines.length; i++) {
			// Lines above or below the box are still drawn; the clip hides them.
			line[1] = (short) (y + scrollY + i * lineH);
			short[] point = layout(line, anchor, false);
			Text.drawOutlinedText(g, lines[i], point[0], point[1], anchor, color, outline);
		}
		// The clip is reset to the whole 240x320 screen, not to whatever clip the caller had set.
		g.setClip(0, 0, 240, 320);
		// The height of all lines, clipped or not, so callers can bound scrollY.
		return lines.length * lineH;
	}

	// wrapped text in a box, off = fixed vertical offset
	public static final int drawBoxText(Graphics g, String text, int off, int x, int y, int w, int h, int anchor,
			int color, int outline) {
		return drawScrolling(g, text, off, x, y, w, h, anchor, color, outline);
	}
}
