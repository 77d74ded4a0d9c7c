/*
 * Mutable holder of four int edges plus an AnchorNode reference.
 */
package unnamed;

public final class ViewBounds {

    public AnchorNode anchor;

    public int left;
    public int right;

    public int top;
    public int bottom;

    public ViewBounds() {}
}
