import javax.microedition.lcdui.Graphics;

/**
 * Utility for text rendering with support for both system fonts and the
 * custom bitmap font. Provides aligned and outlined text drawing
 * through the {@link BitmapFont} class.
 */
public final class Text
{
	/** When true, text is rendered using the bitmap font. */
	public static boolean useBitmapFont = true;

	// ===== Align Values =====
	// Anchor values: 0x01 = HCENTER, 0x02 = VCENTER, 0x04 = LEFT, 0x08 = RIGHT, 0x10 = TOP, 0x20 = BOTTOM

	// ===== Drawing =====
	/**
	 * Draw text using the active font system (bitmap or system).
	 * @param g       the graphics context
	 * @param s       the string to draw
	 * @param x       X position (meaning depends on anchor)
	 * @param y       Y position (meaning depends on anchor)
	 * @param anchor  alignment anchor (Graphics constants)
	 * @param color   text color
	 */
    public static final void drawText(Graphics g, String s, int x, int y, int anchor, int color)
	{
		if (useBitmapFont)
		{
			drawTextAligned(g, s, x, y, anchor, color);
			return;
		}
    	g.setColor(color);
    	// MIDP drawString rejects VCENTER for text, so these anchors become TOP with y raised by
    	// 10 pixels. Every other anchor is passed through unchanged.
    	switch (anchor)
		{
		default:
			break;

		// Adjust Y position for vertically centered anchors when using system font
		case Graphics.HCENTER | Graphics.VCENTER:
			y -= 10;
			anchor = Graphics.HCENTER | Graphics.TOP;
			break;

		case Graphics.LEFT | Graphics.VCENTER:
			y -= 10;
			anchor = Graphics.LEFT | Graphics.TOP;
			break;

		case Graphics.RIGHT | Graphics.VCENTER:
			y -= 10;
			anchor = Graphics.RIGHT | Graphics.TOP;
			break;
		}

		g.drawString(s, x, y, anchor);
	}

    public static final void drawTextAligned(Graphics g, String s, int x, int y, int align, int color)
	{
		// Passing -1 with mode 0 draws without an outline.
		BitmapFont.drawAligned(g, s, x, y, align, color, -1, (byte)0);
	}

	/**
	 * Draw text with a 1-pixel outline (drawn in four directions at offset positions).
	 * @param g         the graphics context
	 * @param s         the string to draw
	 * @param x         X position (meaning depends on align)
	 * @param y         Y position (meaning depends on align)
	 * @param align     alignment anchor (Graphics constants)
	 * @param color     text fill color
	 * @param backColor outline color, or -1 for no outline
	 */
	public static final void drawOutlinedText(Graphics g, String s, int x, int y, int align,
		int color, int backColor)
	{
		if (useBitmapFont)
		{
			// Outline mode 1 is used only when backColor is not -1.
			BitmapFont.drawAligned(g, s, x, y, align, color, backColor, backColor == -1 ? (byte)0 : (byte)1);
			return;
		}

		// The four one-pixel offset copies are drawn first, so the fill colour drawn last sits on
		// top.
		if (backColor >= 0)
		{
			g.setColor(backColor);
			g.drawString(s, x + 1, y, align);
			g.drawString(s, x - 1, y, align);
			g.drawString(s, x, y + 1, align);
			g.drawString(s, x, y - 1, align);
		}

		g.setColor(color);
		g.drawString(s, x, y, align);
	}
}
