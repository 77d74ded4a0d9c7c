/*
 * Shows a paged wizard built from the wizardIDs and drillNumber intent extras, and finishes at
 * once if the model cannot be built or has no pages. onCreate builds a pager, buttons, one
 * indicator circle per page (only when there are several) and parallax margins for the
 * illustration. currentPage and the per-page onSelectedCalled flags survive recreation through the
 * saved state. showPage keeps the buttons, circles and fragment deselection in step with the
 * current 0-based page, and treats a page index equal to the page count as the end. finishWizard
 * deselects the current fragment, closes with a fade, and calls onBeforeShow on the fragment
 * currently shown by the app's activity.
 */
package com.zalberio.completetrainerapps.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.completetrainerapps.fragments.WizardFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.ActivityPageTransformer;
import unnamed.AppActivity;
import unnamed.AppHolder;
import unnamed.BackPressCallback;
import unnamed.ErrorRunnable;
import unnamed.MiscUtils;
import unnamed.PageSelectionCallback;
import unnamed.WizardClickListener;
import unnamed.WizardModel;
import unnamed.WizardPage;
import unnamed.WizardPagerAdapter;

public class WizardActivity extends AppActivity {
    public static final int DEFAULT_ID;

    public WizardModel wizard;
    public ViewPager2 viewPager;
    /**
     * Holds one slot per page index, null until set; the weak references do not keep page
     * fragments alive. showPage and finishWizard read the slots.
     */
    public ArrayList<WeakReference<Fragment>> fragmentRefs;
    public int currentPage;
    /**
     * Holds one flag per page and is saved and restored with the instance state.
     */
    public ArrayList<Boolean> onSelectedCalled;

    public ViewGroup rootLayout;
    public LinearLayout circles;
    public Button skipButton;
    public Button doneButton;
    public Button nextButton;

    public ViewGroup illustrationLayout;
    public View cloud1, cloud2, cloud3, halo;
    /**
     * Computed once in onCreate by scaledIllustrationValue; the sign gives each element's
     * direction.
     */
    public float cloud1Margin, cloud2Margin, cloud3Margin, haloMargin;
    public int firstIndex, lastPage;

    static {
        DEFAULT_ID = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        if (App.instance.isDarkMode()) {
            setTheme(R.style.Theme_App_Dark_Wizard);
        } else {
            setTheme(R.style.Theme_App_Wizard);
        }

        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(3, this));

        Intent intent = getIntent();
        ArrayList<String> wizardIDs = intent.getStringArrayListExtra("wizardIDs");
        int navigateToDrill = intent.getIntExtra("drillNumber", 0);
        if (wizardIDs != null && !wizardIDs.isEmpty()) {
            try {
                // If construction throws, the exception is recorded and wizard stays null, which
                // the next check handles.
                this.wizard = new WizardModel(this, wizardIDs, navigateToDrill);
            } catch (Exception e) {
                MiscUtils.recordException(new IllegalStateException("Failed to recreate wizard from IDs", e));
            }
        }

        if (wizard == null) {
            MiscUtils.recordException(new IllegalStateException("Wizard is null and could not be recreated"));
            // wizard is null here, so finishWizard skips its fragmentRefs lookup, which has not
            // been created yet.
            finishWizard();
            return;
        }

        if (wizard.getPageCount() <= 0) {
            MiscUtils.recordException(new IllegalStateException("Wizard has corrupted state or no pages"));
            finishWizard();
            return;
        }

        // Pre-filling with nulls lets get(index) work for every 0-based page index before any
        // fragment is stored.
        fragmentRefs = new ArrayList<WeakReference<Fragment>>(wizard.getPageCount());
        for (int i = 0; i < wizard.getPageCount(); i++)
            fragmentRefs.add(null);

        setContentView(R.layout.activity_wizard);

        AppHolder.setupWindow(this, true);

        rootLayout = (ViewGroup) findViewById(R.id.wizard_root_layout);
        AppHolder.applyInsets(rootLayout, "RootLayout", true, true, true, true);

        illustrationLayout = rootLayout.findViewById(R.id.wizard_illustration_layout);
        cloud1 = illustrationLayout.findViewById(R.id.wizard_illustration_cloud1);
        cloud2 = illustrationLayout.findViewById(R.id.wizard_illustration_cloud2);
        cloud3 = illustrationLayout.findViewById(R.id.wizard_illustration_cloud3);
        halo = illustrationLayout.findViewById(R.id.wizard_illustration_halo);

        viewPager = (ViewPager2)findViewById(R.id.pager);
        WizardPagerAdapter adapter = new WizardPagerAdapter(this, this);
        viewPager.setAdapter(adapter);
        viewPager.setPageTransformer(new ActivityPageTransformer((Object) this));
        viewPager.registerOnPageChangeCallback(new PageSelectionCallback(2, this));

        nextButton = (Button)findViewById(R.id.next);
        nextButton.setOnClickListener(new WizardClickListener(this, 0));

        skipButton = (Button)findViewById(R.id.skip);
        skipButton.setOnClickListener(new WizardClickListener(this, 1));

        doneButton = (Button)findViewById(R.id.done);
        doneButton.setOnClickListener(new WizardClickListener(this, 2));

        // With a single page the done button is centred by attaching both sides to the parent with
        // a 0.5 bias.
        if (wizard.getPageCount() == 1) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone((ConstraintLayout) rootLayout);
            int idL = R.id.done;
            constraintSet.connect(idL, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
            constraintSet.connect(idL, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
            constraintSet.setHorizontalBias(idL, 0.5f);
            constraintSet.applyTo((ConstraintLayout) rootLayout);
            ((ConstraintLayout)rootLayout).setConstraintSet(null);
            ((ConstraintLayout)rootLayout).requestLayout();
        }

        circles = (LinearLayout)findViewById(R.id.circles);
        // Circles exist only for more than one page; showPage uses the same test before touching
        // them.
        if (wizard.getPageCount() > 1) {
            int circleSize = getResources().getDimensionPixelSize(R.dimen.wizard_circle_size);
            int circleMargin = getResources().getDimensionPixelSize(R.dimen.wizard_circle_margin);
            for (int i = 0; i < wizard.getPageCount(); ++i) {
                ImageView circle = (ImageView)getLayoutInflater().inflate(R.layout.wizard_circle, circles, false);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(circleSize, circleSize);
                params.setMargins(circleMargin, circleMargin, circleMargin, circleMargin);
                circle.setLayoutParams(params);
                circles.addView(circle);
            }
        }

        // These page lookups are 1-based. firstIndex stays 1 and lastPage ends equal to the page
        // count, so pages equals the page count; for example, 4 pages gives firstIndex 1, lastPage
        // 4 and pages 4.
        int ELEMENT_AROUND_PAGE = 1;
        firstIndex = 1;
        if (firstIndex <= wizard.getPageCount()) {
            wizard.getPage(firstIndex).getClass();
        }
        if (firstIndex > ELEMENT_AROUND_PAGE) {
            firstIndex -= 1;
        }
        lastPage = wizard.getPageCount();
        if (lastPage >= 1) {
            wizard.getPage(lastPage).getClass();
        }
        if (lastPage < wizard.getPageCount()) {
            lastPage += 1;
        }

        int width = getResources().getDimensionPixelSize(R.dimen.wizard_illustration_width);
        int pages = lastPage - firstIndex + 1;
        // Example with a 400 px width and 4 pages: cloud1 gets min(1*4, round(1.0)) = 1, so -1;
        // the halo gets min(4*4, round(5.0)) = 5, so -5.
        cloud1Margin = scaledIllustrationValue(width, pages, 0.01f, 0.002f, -1);
        cloud2Margin = scaledIllustrationValue(width, pages, 0.024f, 0.006f, -1);
        haloMargin = scaledIllustrationValue(width, pages, 0.05f, 0.01f, -1);
        cloud3Margin = scaledIllustrationValue(width, pages, 0.025f, 0.005f, 1);

        if (savedInstanceState != null) {

            currentPage = savedInstanceState.getInt("currentPageIndex", 0);
            onSelectedCalled = (ArrayList)savedInstanceState.getSerializable("onSelectedCalled");
            // Moves the pager back to the restored page; showPage below then updates the buttons
            // and circles for that page.
            viewPager.setCurrentItem(currentPage);
        } else {
            onSelectedCalled = new ArrayList<Boolean>(wizard.getPageCount());
            for (int i = 0; i < wizard.getPageCount(); ++i) {
                onSelectedCalled.add(false);
            }
            currentPage = 0;
        }

        showPage(currentPage);
    }

    @Override
    public final void onStart() {

        super.onStart();
    }

    @Override
    public final void onResume() {

        super.onResume();
    }

    @Override
    public final void onPause() {

        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putInt("currentPageIndex", currentPage);
        // The per-page flags are stored as a Serializable list and restored in onCreate.
        outState.putSerializable("onSelectedCalled", onSelectedCalled);
    }

    @Override
    public final void onStop() {

        // Walks the pages 1-based, from 1 to the page count.
        int pageCount = wizard.getPageCount();
        for (int i = 1; i <= pageCount; ++i) {
            WizardPage page = wizard.getPage(i);
            isChangingConfigurations();
            page.getClass();
        }

        super.onStop();
    }

    @Override
    public final void onDestroy() {

        super.onDestroy();
    }

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        applyOverrideConfiguration(new Configuration());
    }

    @Override
    public final void applyOverrideConfiguration(Configuration overrideConfiguration) {
        super.applyOverrideConfiguration(App.instance.applyLocaleToConfiguration(overrideConfiguration));
    }

    /**
     * Returns the smaller of the per-page cap times the page count and the width share divided by
     * the page count, with dir (-1 or 1) setting the sign. Math.round on a float yields an int, so
     * each term is whole pixels.
     */
    public static int scaledIllustrationValue(int illustrationWidth, int nPages, float coeffWidth, float coeffMax, int dir) {
        float sW = illustrationWidth;
        return Math.min(Math.round(coeffMax * sW) * nPages, Math.round(coeffWidth * sW / nPages)) * dir;
    }

    public final void showPage(int pageNumber) {

        // Deselects the old page only when the page really changes, its index is valid and its
        // fragment is still alive; the first call from onCreate passes the same page, so nothing
        // is deselected.
        if (currentPage < wizard.getPageCount() && currentPage != pageNumber) {
            WeakReference<Fragment> ref = fragmentRefs.get(currentPage);
            if (ref != null && ref.get() != null) {
                WizardFragment currentWizardFragment = (WizardFragment) ref.get();
                currentWizardFragment.onDeselected();
            }
        }

        currentPage = pageNumber;

        if (pageNumber < wizard.getPageCount()) {
            // Per-page work is posted to the root layout, so it runs on a later pass of the main
            // thread after this method returns.
            rootLayout.post(new ErrorRunnable(pageNumber, 9, this));
        }

        if (wizard.getPageCount() > 1) {
            for (int i = 0; i < wizard.getPageCount(); ++i) {
                ImageView img = (ImageView)circles.getChildAt(i);
                if (i == pageNumber) {
                    img.setImageResource(R.drawable.wizard_circle_active);
                } else {
                    img.setImageResource(R.drawable.wizard_circle);
                }
            }
        }

        // Example with 3 pages: pages 0 and 1 show skip and next, page 2 shows only done, and page
        // 3 ends the wizard.
        if (pageNumber == wizard.getPageCount() - 1) {
            skipButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
        } else if (pageNumber < wizard.getPageCount() - 1) {
            skipButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);
        } else if (pageNumber == wizard.getPageCount()) {
            finishWizard();
        }
    }

    /**
     * Checks wizard for null because onCreate calls this before the model or fragmentRefs exist
     * when setup fails.
     */
    public final void finishWizard() {
        if (wizard != null && currentPage < wizard.getPageCount()) {
            WeakReference<Fragment> ref = fragmentRefs.get(currentPage);
            if (ref != null && ref.get() != null) {
                WizardFragment currentWizardFragment = (WizardFragment) ref.get();
                currentWizardFragment.onDeselected();
            }
        }

        finish();
        // The fade transition is applied right after finish() so it replaces the default closing
        // animation.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        App app = App.instance;
        CETActivity activity = app.currentActivity;
        if (activity != null) {
            BaseFragment fragment = activity.currentFragment;
            if (fragment != null) {
                fragment.onBeforeShow();
            }
        }
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case 111: // KEYCODE_ESCAPE
                finishWizard();
                return true;

            case 62: // KEYCODE_SPACE
                // Space advances one page, or finishes from the last page; for example, with 3
                // pages it moves from item 1 to item 2, then finishes.
                if (viewPager.getCurrentItem() < wizard.getPageCount() - 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                } else {
                    finishWizard();
                }
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
