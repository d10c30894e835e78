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
        int[] glyphWidths = {20, 33, 17};
        int[] palette = {65535, 0, 255, 16711935, 8421504, 32768, 65280, 8388608, 128, 8421376, 8388736, 16711680, 12632256, 32896, 16777215, 16776960};
    }
}
