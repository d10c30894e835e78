import javax.microedition.lcdui.Font;

public final class Fonts {
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static final Font mediumFont;
    public static final Font largeFont;
    private static final int baseline;

    static {
        Font.getFont(0, 0, 8);
        mediumFont = Font.getFont(0, 1, 0);
        largeFont = Font.getFont(64, 1, 16);
        baseline = smallFont.getBaselinePosition();
    }
}
