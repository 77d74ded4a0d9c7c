package unnamed;

import android.view.ViewTreeObserver;

import com.zalberio.completetrainerapps.fragments.FlexibleSpaceFragment;

/**
 * Watches the content of a flexible space screen (kind 0: the scroll view's content, kind 1: the
 * recycler view). When a layout changes the scroll range, the flexible space elements are placed
 * again for the current scroll position.
 */
public final class FragmentLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final FlexibleSpaceFragment fragment;
    public final int kind;

    public FragmentLayoutListener(FlexibleSpaceFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onGlobalLayout() {
        if (fragment.isAdded() && fragment.updateScrollRange()) {
            fragment.onScrollChanged(fragment.getScrollPosition(), false, false);
        }
    }
}
