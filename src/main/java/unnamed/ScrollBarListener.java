/*
 * Scroll listener whose behavior depends on mode. In mode 0 it recomputes a scrollbar controller's
 * visibility flags and thumb geometry on every scroll. In mode 1 it reports the snapped item
 * position to a listener once scrolling stops. owner is cast to the type each mode expects, and
 * any other mode does nothing in either callback.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class ScrollBarListener extends ScrollListener {
    public final int mode;
    public final Object owner;

    public ScrollBarListener(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override // unnamed.ScrollListener
    public void onScrollStateChanged(RecyclerView recyclerView, int i) {
        int position;
        switch (this.mode) {
            case 1:
                SnapGravityHelper snapHelper = (SnapGravityHelper) this.owner;
                HeaderClickListener headerClickListener = snapHelper.listener;
                // State 0 is RecyclerView's idle state, so positions are reported only after
                // scrolling settles, and only when a header listener is present.
                if (i == 0 && headerClickListener != null) {
                    RecyclerLayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        int gravity = snapHelper.gravity;
                        // 8388611 and 48 are Gravity.START and Gravity.TOP, which take the
                        // position of the view S0 returns; 8388613 and 80 are END and BOTTOM,
                        // which take P0's result.
                        if (gravity == 8388611 || gravity == 48) {
                            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                            View firstView = linearLayoutManager.S0(0, linearLayoutManager.v(), true, false);
                            position = firstView != null ? RecyclerLayoutManager.getPositionOf(firstView) : -1;
                        } else {
                            position = (gravity == 8388613 || gravity == 80) ? ((LinearLayoutManager) layoutManager).P0() : -1;
                        }
                    } else {
                        // Layout managers other than LinearLayoutManager, and any other gravity,
                        // give -1.
                        position = -1;
                    }
                    // -1 means there is no position, so nothing is reported.
                    if (position != -1) {
                        SnapPositionListener positionListener = ((SnapHost) headerClickListener.owner).snapPositionListener;
                        if (positionListener != null) {
                            ((SnapPositionHandler) positionListener).onSnapPosition(position);
                            break;
                        }
                    }
                }
                break;
        }
    }

    @Override // unnamed.ScrollListener
    public void onScrolled(RecyclerView recyclerView, int i, int i2) {
        switch (this.mode) {
            case 0:
                ScrollBarController controller = (ScrollBarController) this.owner;
                int horizontalOffset = recyclerView.computeHorizontalScrollOffset();
                int verticalOffset = recyclerView.computeVerticalScrollOffset();
                int minimumRange = controller.minimumRange;
                int verticalRange = controller.recyclerView.computeVerticalScrollRange();
                int height = controller.recyclerViewHeight;
                // A vertical bar is needed only when the content is taller than the view and the
                // view is at least minimumRange tall; for example, a range of 2000, a height of
                // 500 and a minimum of 100 give true.
                boolean z = verticalRange - height > 0 && height >= minimumRange;
                controller.needVerticalScrollbar = z;
                int horizontalRange = controller.recyclerView.computeHorizontalScrollRange();
                int width = controller.recyclerViewWidth;
                boolean z2 = horizontalRange - width > 0 && width >= minimumRange;
                controller.needHorizontalScrollbar = z2;
                // When neither bar is needed, the controller drops to state 0 unless it is already
                // there.
                if (!z && !z2) {
                    if (controller.state != 0) {
                        controller.setState(0);
                        break;
                    }
                } else {
                    if (z) {
                        float f = (float) height;
                        // The viewport's midpoint in content coordinates is scaled to view
                        // coordinates: with a height of 500, an offset of 750 and a range of 2000,
                        // (250 + 750) * 500 / 2000 = 250.
                        int thumbCenterY = (int) ((((f / 2.0f) + verticalOffset) * f) / verticalRange);
                        controller.verticalThumbCenterY = thumbCenterY;
                        // The thumb length is proportional to the visible fraction and capped at
                        // the height: 500 * 500 / 2000 = 125.
                        controller.verticalThumbHeight = Math.min(height, (height * height) / verticalRange);
                    }
                    // This reads the field assigned just above, so it matches z2.
                    if (controller.needHorizontalScrollbar) {
                        float f2 = (float) width;
                        int thumbCenterX = (int) ((((f2 / 2.0f) + horizontalOffset) * f2) / horizontalRange);
                        controller.horizontalThumbCenterX = thumbCenterX;
                        controller.horizontalThumbWidth = Math.min(width, (width * width) / horizontalRange);
                    }
                    int state = controller.state;
                    // Only states 0 and 1 move to state 1; any other state is left as it is.
                    if (state == 0 || state == 1) {
                        controller.setState(1);
                    }
                }
                break;
        }
    }
}
