package unnamed;

import androidx.viewpager2.widget.ViewPager2;

import com.zalberio.completetrainerapps.activities.WizardActivity;

/**
 * Page changes of the wizard pager: a selected page becomes the current one (buttons, circles,
 * page callbacks), and while scrolling the illustration (clouds, halo) moves by its margins for
 * a parallax effect.
 */
public final class PageSelectionCallback extends ViewPager2.OnPageChangeCallback {
    public final int kind;
    public final WizardActivity activity;

    public PageSelectionCallback(int kind, WizardActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.showPage(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        float progress = position + positionOffset;
        if (activity.cloud1 != null) {
            activity.cloud1.setTranslationX(activity.cloud1Margin * progress);
            activity.cloud2.setTranslationX(activity.cloud2Margin * progress);
            activity.cloud3.setTranslationX(activity.cloud3Margin * progress);
            activity.halo.setTranslationX(activity.haloMargin * progress);
        }
    }
}
