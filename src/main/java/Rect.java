/**
 * 矩形区域
 */
public final class Rect {

    public short x, y, width, height;

    /**
     * Each argument is narrowed to short, so values beyond -32768..32767 wrap around.
     */
    public Rect(int l, int t, int w, int h) {
        x = (short) l;
        y = (short) t;
        width = (short) w;
        height = (short) h;
    }
}
