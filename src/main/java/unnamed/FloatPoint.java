/*
 * Mutable float x/y pair; clone builds a new point with equal coordinates, and the empty
 * constructor leaves both 0.
 */
package unnamed;

public final class FloatPoint implements Cloneable {
    public float pointX;
    public float pointY;

    public FloatPoint(float x, float y) {
        this.pointX = x;
        this.pointY = y;
    }

    @Override
    public final Object clone() {
        return new FloatPoint(this.pointX, this.pointY);
    }

    public FloatPoint() {
    }
}
