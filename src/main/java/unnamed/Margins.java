package unnamed;

/** The four margins of a view, as the layout gave them (before any window insets). */
public final class Margins {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    private Margins(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static Margins of(int left, int top, int right, int bottom) {
        return new Margins(left, top, right, bottom);
    }
}
