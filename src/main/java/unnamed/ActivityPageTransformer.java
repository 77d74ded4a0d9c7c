package unnamed;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/** Wizard page transition: a page fades as it slides away from the centre. */
public final class ActivityPageTransformer implements ViewPager2.PageTransformer {
    public final Object owner;

    public ActivityPageTransformer(Object owner) {
        this.owner = owner;
    }

    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(Math.max(0.0F, 1.0F - Math.abs(position)));
    }
}
