/*
 * A drawable constant state that delegates to a wrapped platform state but hands out wrapper
 * drawables. Theme and configuration queries pass straight through. Each newDrawable overload asks
 * the wrapped state for a new drawable, casts it to VectorDrawable and stores it in a fresh
 * VectorDrawableWrapperImpl. Because of the cast, the wrapped state must produce VectorDrawable
 * instances, or a ClassCastException is thrown.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

public final class VectorDrawableConstantState extends Drawable.ConstantState {

    public final Drawable.ConstantState wrapped;

    public VectorDrawableConstantState(Drawable.ConstantState constantState) {
        this.wrapped = constantState;
    }


    @Override // android.graphics.drawable.Drawable.ConstantState
    public final boolean canApplyTheme() {
        return this.wrapped.canApplyTheme();
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public int getChangingConfigurations() {
        return this.wrapped.getChangingConfigurations();
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final Drawable newDrawable() {
        // Every call builds its own wrapper, so drawables from one state never share a wrapper;
        // the overloads below differ only in what they pass to the wrapped state.
        VectorDrawableWrapper drawableWrapper = new VectorDrawableWrapperImpl();
        drawableWrapper.vectorDrawable = (VectorDrawable) this.wrapped.newDrawable();
        return drawableWrapper;
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final Drawable newDrawable(Resources resources) {
        VectorDrawableWrapper drawableWrapper = new VectorDrawableWrapperImpl();
        drawableWrapper.vectorDrawable = (VectorDrawable) this.wrapped.newDrawable(resources);
        return drawableWrapper;
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final Drawable newDrawable(Resources resources, Resources.Theme theme) {
        VectorDrawableWrapper drawableWrapper = new VectorDrawableWrapperImpl();
        drawableWrapper.vectorDrawable = (VectorDrawable) this.wrapped.newDrawable(resources, theme);
        return drawableWrapper;
    }
}
