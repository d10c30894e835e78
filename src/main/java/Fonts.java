/*
 * Builds the shared fonts once, when the class loads: a bold system font in small and medium sizes
 * and a bold proportional font in large size. It also records the small font's baseline offset.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font mediumFont;
    public static final Font largeFont;
    private static final int baseline;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        baseline = smallFont.getBaselinePosition();
    }
}
