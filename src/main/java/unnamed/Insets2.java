package unnamed;

/**
 * System bar insets in pixels (status bar on top, navigation bar at the bottom or side).
 */
public final class Insets2 {
    public static final Insets2 NONE = new Insets2(0, 0, 0, 0);

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public Insets2(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final String toString() {
        return "Insets2{left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "}";
    }
}
