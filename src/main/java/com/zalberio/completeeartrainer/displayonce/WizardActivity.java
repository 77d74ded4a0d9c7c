/*
 * Shows a swipeable wizard in a ViewPager whose pages come from a WizardConfig passed in the
 * launching intent under "wizard", with one empty page after the last real one. Page-change
 * callbacks drive the UI: scrolling fades the whole layout and shifts cloud and halo views for a
 * parallax effect, and selecting a page updates the indicator circles, the Skip/Next/Done buttons
 * and the pages' select/unselect notifications. Reaching the extra page, pressing back or Escape,
 * or the Done flow all end in closeWizard, which finishes the activity with a fade and notifies
 * the current fragment of App's current activity. The current page index and the per-page selected
 * flags survive activity recreation through the saved instance state.
 */
package com.zalberio.completeeartrainer.displayonce;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completeeartrainer.fragments.BaseFragment;

import f.k.b.i0;

import shared.app.core.BaseActivity;
import shared.app.core.DebugTags;
import shared.app.core.StatusBarHelper;
import shared.app.core.wizard.DoneClickListener;
import shared.app.core.wizard.NextClickListener;
import shared.app.core.wizard.PageSelectRunnable;
import shared.app.core.wizard.SkipClickListener;
import shared.app.core.wizard.WizardConfig;
import shared.app.core.wizard.WizardPage;
import shared.app.core.wizard.WizardPageItem;
import shared.common.android.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WizardActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

  public App app;
  
  public WizardConfig wizardConfig;
  /**
   * Holds one slot per real page, indexed by page position; a null slot means no page is
   * registered there, and callers check for that before using it.
   */
  public List<WeakReference<WizardPage>> pageRefs;
  public int currentPageIndex;
  /**
   * Holds one flag per real page, created all false on a fresh start and restored from the saved
   * state under "onSelectedCalled" after recreation.
   */
  public ArrayList<Boolean> selectedCalled;
  public StatusBarHelper statusBarHelper;
  
  public ViewGroup rootLayout, wizardIllustrationLayout;
  public LinearLayout circlesLayout;
  public Button nextButton, skipButton, doneButton;
  
  public View cloud1, cloud2, cloud3, halo;
  public ViewPager pager;
  /**
   * Pixel translation per page of scroll for each layer, computed once in onCreate and then
   * multiplied by the scroll progress in onPageScrolled.
   */
  public float cloud1Factor, cloud2Factor, cloud3Factor, haloFactor;
  /**
   * Bounds for clamping scroll progress in onPageScrolled, so the layers stop moving outside this
   * page range.
   */
  public int firstVisiblePage, lastVisiblePage;

  public class WizardPagerAdapter extends i0 {
    public WizardPagerAdapter(final FragmentManager fm) {
      super(fm);
    }

    /**
     * Reads wizardConfig each time it is called, so it reports zero pages until onCreate has
     * loaded the config.
     */
    @Override
    public int getCount() {
      // One extra, empty page follows the last real page
      return wizardConfig == null ? 0 : wizardConfig.getPageCount()+1;
    }

  }

  /**
   * Leaves every page's view untouched; all visible motion during a swipe comes from
   * onPageScrolled instead.
   */
  public class NoOpPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(final View page, final float position) {
    }
  }

  /**
   * Returns the smaller of a per-page share of the width and a minimum length scaled by the page
   * count, signed by direction. For example, width 400, pages 3, factor 0.01, minFactor 0.002:
   * round(4/3) = 1 against round(0.8)*3 = 3, so the result is 1 * direction.
   */
  public final int computeParallaxOffset(final int width, final int pages, final float factor, final float minFactor, final int direction) {
    final int transitionLength = Math.round(factor*width/pages); 
    final int minTransitionLength = Math.round(minFactor*width)*pages;
    // The smaller of the two lengths is used
    if(transitionLength < minTransitionLength) {
      return transitionLength * direction;
    } else {
      return minTransitionLength * direction;
    }
  }

  @Override
  public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    // Compute the transparency of the layout background.
    float transparency;
    
    if(position < wizardConfig.getPageCount()) {
      if(position >= wizardConfig.getPageCount() - 1 && positionOffset > 0) {
        // On the last page of the wizard, gradually make the whole wizard transparent.
        // positionOffset spans from 0.0 (selected page) to 1.0 (next page), so we simply invert it.
        transparency = 1 - positionOffset;
      } else {
        // Otherwise, we simply reset the transparency.
        transparency = 1;
      }
    } else {
      // Fully transparent on the extra page.
      transparency = 0;
    }
    // With 3 real pages, position 2 at offset 0.25 gives alpha 0.75, and position 3 (the extra
    // page) gives 0.
    rootLayout.setAlpha(transparency);

    if(position == wizardConfig.getPageCount()) {
      // If this is not a real page (it's the last extra page), we're done here.
      return;
    }

    final WizardPageItem offsetPage = wizardConfig.getPage(position + 1);
    if(position <= wizardConfig.getPageCount() - 2) {
      wizardConfig.getPage(position + 2);
    }
    // leftTransform, computed below, clamps the scroll progress to the visible page range and
    // shifts it to start at zero. For example, position 0 at offset 0.5 gives 1.5, clamped to [1,
    // lastVisiblePage] and minus 1, so each layer moves by half its factor.
    float illustrationLayoutTransparency;

    // Handle illustration layout translation/parallax.
    final float leftTransform = Math.max(firstVisiblePage, Math.min(lastVisiblePage, position + 1 + positionOffset)) - firstVisiblePage;

    illustrationLayoutTransparency = 1;

    // Update views' transparencies.
    wizardIllustrationLayout.setAlpha(illustrationLayoutTransparency);

    // Update clouds' and halo's translations.
    cloud1.setTranslationX(leftTransform*cloud1Factor);
    cloud2.setTranslationX(leftTransform*cloud2Factor);
    cloud3.setTranslationX(leftTransform*cloud3Factor);
    halo.setTranslationX(leftTransform*haloFactor);
  }

  @Override
  public void onPageSelected(final int position) {
    String tag = DebugTags.TAG;

    // Call onUnselected() on the old page.
    if(currentPageIndex < wizardConfig.getPageCount() && currentPageIndex != position) {
      // Only a page that differs from the new position is unselected, so a repeated call for the
      // same page (as from onCreate) does not unselect it.
      WeakReference<WizardPage> oldPageRef = pageRefs.get(currentPageIndex);
      if(oldPageRef != null) {
        oldPageRef.get().onUnselected();
      }
    }
    currentPageIndex = position;

    // Notify the new page once the layout has been processed.
    if(position < wizardConfig.getPageCount()) {
      // Posting defers the select notification until the queued layout pass has run; the extra
      // page gets no notification.
      rootLayout.post(new PageSelectRunnable(this, position));
    }

    // Circles are only inflated in onCreate when there is more than one page, so with a single
    // page getChildAt would return null here.
    if(wizardConfig.getPageCount() > 1) {
      // Reset all the circles' bitmaps.
      for(int i = 0; i < wizardConfig.getPageCount(); i++) {
        final ImageView circle = (ImageView)circlesLayout.getChildAt(i);
        if(i == position) {
          circle.setImageResource(R.drawable.wizard_circle_active);
        } else {
          circle.setImageResource(R.drawable.wizard_circle);
        }
      }
    }

    // The extra page (position equal to the page count) triggers closeWizard, which matches
    // onPageScrolled having already faded the layout to zero there.
    if(position == wizardConfig.getPageCount() - 1) {
      // If this is the last real page, show the "Done" button and hide "Skip" and "Next"
      skipButton.setVisibility(View.GONE);
      nextButton.setVisibility(View.GONE);
      doneButton.setVisibility(View.VISIBLE);
    } else if(position < wizardConfig.getPageCount() - 1) {
      // If this is not the last real page, hide the "Done" button and show "Skip" and "Next"
      skipButton.setVisibility(View.VISIBLE);
      nextButton.setVisibility(View.VISIBLE);
      doneButton.setVisibility(View.GONE);
    } else if(position == wizardConfig.getPageCount()) {
      // If swiping towards the extra page, close the Wizard
      closeWizard();
    }
  }

  @Override
  public void onPageScrollStateChanged(final int state) {
  }

  @Override
  public void onBackPressed() {
    // Routing back through closeWizard makes sure the current page is unselected and the calling
    // fragment is told the wizard closed.
    closeWizard();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    String tag = DebugTags.TAG;

    app = App.instance;
    app.ensureInitialized();

    // The theme must be set before super.onCreate and setContentView so the inflated views pick it
    // up.
    if(app.isDarkTheme()) {
      setTheme(R.style.Theme_App_Dark_Wizard);
    } else {
      setTheme(R.style.Theme_App_Wizard);
    }
    
    super.onCreate(savedInstanceState);

    statusBarHelper = new StatusBarHelper(this);

    // Get a reference to the wizard configuration
    wizardConfig = (WizardConfig)getIntent().getSerializableExtra("wizard");
    // Without a config nothing can be shown, so the error is reported and the activity closes
    // before any view is set up; closeWizard copes with the null config.
    if(wizardConfig == null) {
      // We need a wizard config
      ViewUtils.reportException(new IllegalStateException());
      closeWizard();
      return;
    }

    // Get all page refs
    pageRefs = new ArrayList<WeakReference<WizardPage>>(wizardConfig.getPageCount());
    // Fills the list with nulls so it has one addressable slot per page, since get(index) on an
    // empty list would throw.
    for(int i = 0; i < wizardConfig.getPageCount(); i++) {
      pageRefs.add(null);
    }

    setContentView(R.layout.activity_wizard);

    rootLayout = (ViewGroup)findViewById(R.id.wizard_root_layout);

    // Moves the content below the status bar by adding its height to the existing top padding.
    if(Build.VERSION.SDK_INT >= 21) {
      // On Lollipop+, add some padding for the status bar
      rootLayout.setPadding(
          rootLayout.getPaddingLeft(),
          rootLayout.getPaddingTop() + statusBarHelper.getStatusBarHeight(),
          rootLayout.getPaddingRight(),
          rootLayout.getPaddingBottom()
      );
    }

    wizardIllustrationLayout = (ViewGroup)rootLayout.findViewById(R.id.wizard_illustration_layout);
    wizardIllustrationLayout.findViewById(R.id.wizard_illustration);
    cloud1 = wizardIllustrationLayout.findViewById(R.id.wizard_illustration_cloud1);
    cloud2 = wizardIllustrationLayout.findViewById(R.id.wizard_illustration_cloud2);
    cloud3 = wizardIllustrationLayout.findViewById(R.id.wizard_illustration_cloud3);
    halo = wizardIllustrationLayout.findViewById(R.id.wizard_illustration_halo);

    pager = (ViewPager)findViewById(R.id.pager);
    final WizardPagerAdapter pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
    pager.setAdapter(pagerAdapter);
    // Registering the transformer with reverse drawing order true means later pages are drawn
    // below earlier ones while a swipe is in progress.
    pager.setPageTransformer(true, new NoOpPageTransformer());
    pager.addOnPageChangeListener(this);

    nextButton = (Button)findViewById(R.id.next);
    nextButton.setOnClickListener(new NextClickListener(this));
    skipButton = (Button)findViewById(R.id.skip);
    skipButton.setOnClickListener(new SkipClickListener(this));
    doneButton = (Button)findViewById(R.id.done);
    doneButton.setOnClickListener(new DoneClickListener(this));

    // With one page there are no Skip/Next buttons, so Done is centered between both edges of the
    // root layout.
    if(wizardConfig.getPageCount() == 1) {
      // If only one page, center the "Done" button horizontally.
      final ConstraintSet resetCS = new ConstraintSet();
      resetCS.clone((ConstraintLayout)rootLayout);
      resetCS.center(R.id.done, R.id.wizard_root_layout, ConstraintSet.RIGHT, 0, R.id.wizard_root_layout, ConstraintSet.LEFT, 0, 0.5f);
      resetCS.applyTo((ConstraintLayout)rootLayout);
    }

    circlesLayout = (LinearLayout)findViewById(R.id.circles);
    if(wizardConfig.getPageCount() > 1) {
      final int circlesDiameter = getResources().getDimensionPixelSize(R.dimen.wizard_circle_size);
      final int circlesMargin = getResources().getDimensionPixelSize(R.dimen.wizard_circle_margin);
      for(int i = 0; i < wizardConfig.getPageCount(); i++) {
        final ImageView circle = (ImageView)getLayoutInflater().inflate(R.layout.wizard_circle, circlesLayout, false);
        // The circle is inflated without attaching it, then given an explicit square size and
        // equal margins before being added.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(circlesDiameter, circlesDiameter);
        lp.setMargins(circlesMargin, circlesMargin, circlesMargin, circlesMargin);
        circle.setLayoutParams(lp);
        circlesLayout.addView(circle);
      }
    }

    
    // Compute first and last visible page
    firstVisiblePage = 1;
    if(firstVisiblePage <= wizardConfig.getPageCount()) {
      final WizardPageItem page = wizardConfig.getPage(firstVisiblePage);
    }
    if(firstVisiblePage > 1) {
      firstVisiblePage = firstVisiblePage - 1;
    }

    lastVisiblePage = wizardConfig.getPageCount();
    if(lastVisiblePage >= 1) {
      final WizardPageItem page = wizardConfig.getPage(lastVisiblePage);
    }
    if(lastVisiblePage < wizardConfig.getPageCount()) {
      lastVisiblePage = lastVisiblePage + 1;
    }

    // Compute each layer transition parallax here, so we don't have to do it at each
    // onPageScrolled event since they don't change

    final int illustrationWidth = getResources().getDimensionPixelSize(R.dimen.wizard_illustration_width);
    // As computed above, firstVisiblePage is 1 and lastVisiblePage equals the page count, so this
    // equals the number of real pages.
    final int visiblePages = lastVisiblePage - firstVisiblePage + 1;
    final float cloud1PageFactor = 0.01f;
    final float cloud2PageFactor = 0.024f;
    final float cloud3PageFactor = 0.05f;
    final float cloud1MinFactor = 0.002f;
    final float cloud2MinFactor = 0.006f;
    final float cloud3MinFactor = 0.01f;
    final float haloPageFactor = 0.025f;
    final float haloMinFactor = 0.005f;
    // Clouds use direction -1 and move opposite to the halo, which uses +1; larger factors make a
    // layer move farther per page.
    cloud1Factor = computeParallaxOffset(illustrationWidth, visiblePages, cloud1PageFactor, cloud1MinFactor, -1);
    cloud2Factor = computeParallaxOffset(illustrationWidth, visiblePages, cloud2PageFactor, cloud2MinFactor, -1);
    cloud3Factor = computeParallaxOffset(illustrationWidth, visiblePages, cloud3PageFactor, cloud3MinFactor, -1);
    haloFactor = computeParallaxOffset(illustrationWidth, visiblePages, haloPageFactor, haloMinFactor, 1);

    if(savedInstanceState != null) {
      tag = DebugTags.TAG;
      // Restores the page the user was on and its flags, and moves the pager there so the UI
      // matches after recreation.
      currentPageIndex = savedInstanceState.getInt("currentPageIndex", 0);
      selectedCalled = (ArrayList<Boolean>)savedInstanceState.getSerializable("onSelectedCalled");
      pager.setCurrentItem(currentPageIndex);
    } else {
      selectedCalled = new ArrayList<Boolean>(wizardConfig.getPageCount());
      for(int i = 0; i < wizardConfig.getPageCount(); i++) {
        selectedCalled.add(false);
      }
      currentPageIndex = 0;
    }
    // Called directly so the buttons, circles and first page notification match the starting page
    // even though the pager was not swiped.
    onPageSelected(currentPageIndex);
  }

  @Override
  public void onDestroy() {
    String tag = DebugTags.TAG;

    statusBarHelper = null;
    super.onDestroy();
  }

  @Override
  public boolean onKeyUp(final int keyCode, final KeyEvent event) {
    // Escape closes the wizard the same way as back, and returning true marks the key as handled.
    if(keyCode == KeyEvent.KEYCODE_ESCAPE) {
      closeWizard();
      return true;
    }
    // Space advances one page with animation, and on the last real page it closes the wizard
    // instead of moving to the extra page.
    if(keyCode == KeyEvent.KEYCODE_SPACE) {
      if(pager.getCurrentItem() < wizardConfig.getPageCount()-1) {
        pager.setCurrentItem(pager.getCurrentItem()+1, true);
      } else {
        closeWizard();
      }
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onPause() {
    String tag = DebugTags.TAG;
    
    super.onPause();
  }

  @Override
  public void onResume() {
    String tag = DebugTags.TAG;

    super.onResume();

    // Make sure the app is initialized.
    app.ensureInitialized();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    String tag = DebugTags.TAG;

    super.onSaveInstanceState(outState);

    // These keys must match the ones onCreate reads when restoring.
    outState.putInt("currentPageIndex", currentPageIndex);
    outState.putSerializable("onSelectedCalled", selectedCalled);
  }
  
  @Override
  public void onStart() {
    String tag = DebugTags.TAG;
    
    super.onStart();

    // Make sure the app is initialized.
    app.ensureInitialized();
  }

  @Override
  public void onStop() {
    String tag = DebugTags.TAG;

    for(int i = 1; i <= wizardConfig.getPageCount(); i++) {
      final WizardPageItem page = wizardConfig.getPage(i);
      final boolean paused = isChangingConfigurations();
    }

    super.onStop();
  }

  public void closeWizard() {

    // Needed because onCreate calls this method when the config is missing, before pageRefs
    // exists.
    if(wizardConfig != null) {
      if(currentPageIndex < wizardConfig.getPageCount()) {
        WeakReference<WizardPage> currentPageRef = pageRefs.get(currentPageIndex);
        if(currentPageRef != null) {
          currentPageRef.get().onUnselected();
        }
      }
    }

    // overridePendingTransition must come right after finish so the fade replaces the default exit
    // animation.
    finish();
    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

    // Tells the fragment shown by the app's current activity that the wizard closed; nothing is
    // notified if there is no current activity or fragment.
    final BaseActivity mainActivity = App.instance.currentActivity;
    if(mainActivity != null) {
      String tag = DebugTags.TAG;
      final BaseFragment currentFragment = mainActivity.currentFragment;
      if(currentFragment != null) {
        currentFragment.onWizardClosed();
      }
    }
  }
}
