/**
 * 矩形区域
 */
public final class Rect {

    public short left, top, right, bottom;

    public Rect(int l, int t, int r, int b) {
        left = (short) l;
        top = (short) t;
        right = (short) r;
        bottom = (short) b;
    }
}
