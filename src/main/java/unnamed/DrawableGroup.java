/*
 * A shadow operation made of child operations, drawn one after another in list order; each child
 * gets the same renderer, int value and canvas that were passed in.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;

public final class DrawableGroup extends ShadowOperation {
    public final Matrix matrix;
    public final ArrayList children;

    public DrawableGroup(ArrayList children, Matrix matrix) {
        super();
        this.children = children;
        this.matrix = matrix;
    }

    // Children are drawn with this group's own matrix, not the one passed in.
    @Override // unnamed.ShadowOperation
    public final void draw(Matrix matrix, ShadowRenderer shadowRenderer, int i, Canvas canvas) {
        ArrayList children = this.children;
        // The size is read once before the loop, so the list must not change while drawing: an
        // added child would be skipped, and a removed one makes get throw.
        int size = children.size();
        int index = 0;
        while (index < size) {
            Object child = children.get(index);
            index++;
            ((ShadowOperation) child).draw(this.matrix, shadowRenderer, i, canvas);
        }
    }
}
