/*
 * A page callback for a ViewPager2 whose behaviour is fixed by kind. Kind 0 stores a newly
 * selected position in the pager's o field and calls y() on its E field, skipping both when the
 * position is unchanged. It also calls the pager's d() when the scroll state reaches 0, the idle
 * state. Any other kind ignores scrolling and, on selection, clears the pager's focus, then
 * requests focus on its u field if focus is still held.
 */
package unnamed;

import androidx.viewpager2.widget.ViewPager2;

public final class ViewPager2PageCallback extends PageCallbackBase {
    public final int kind;
    public final ViewPager2 pager;

    public ViewPager2PageCallback(ViewPager2 viewPager2, int kindSelect) {
        this.kind = kindSelect;
        this.pager = viewPager2;
    }

    @Override
    public final void onPageSelected(int position) {
        ViewPager2 pager = this.pager;
        // 修改这个选择面
        switch (this.kind) {
            case 0:
                if (pager.o != position) {
                    pager.o = position;
                    pager.E.y();
                    return;
                }
                break;
            default:
                pager.clearFocus();
                if (pager.hasFocus()) {
                    pager.u.requestFocus(2);
                    return;
                }
                break;
        }
    }

    // 是在滑动滑动面的时候
    @Override
    public void onPageScrollStateChanged(int i) {
        switch (this.kind) {
            case 0:
                if (i == 0) {
                    this.pager.d();
                    return;
                }
                return;
            default:
                return;
        }
    }
}
