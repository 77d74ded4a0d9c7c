/*
 * Builds the home screen as a list of cards, in one column or split across a left and a right
 * column. Each card opens a mode, shows achievements or leaderboards, or shows the other-apps
 * dialog. After inflating every card, setupCards asks updateRateCard, or updateOtherAppsCard when
 * no rate card is shown, whether to insert an info card at index 1 of the left column, right after
 * the continue card. The container field is shared state: setupCards moves it between columns as
 * it adds cards, and both update methods point it back at the left column before adding or
 * removing. refreshContent and f0 recheck the continue card and the info cards later, and
 * continueTraining acts on the progress value stored by setup or refresh.
 */
package com.zalberio.completeeartrainer.fragments;

import android.animation.LayoutTransition;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.CustomProgramHelper;
import com.zalberio.completeeartrainer.R;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import app.core.common.Analytics;
import app.core.common.BaseActivity;
import app.core.common.ColorUtils;
import app.core.common.DebugTags;
import app.core.common.EasyDrill;
import app.core.common.InAppReviewListener;
import app.core.common.LevelDrill;
import app.core.common.OtherAppClickListener1;
import app.core.common.OtherAppClickListener2;
import app.core.common.prefs.HelperPrefs;
import g.a.a.g_2;
import g.a.a.k.a;
import g.e.a.d.a.h.m_2;
import g.e.a.d.a.h.p_2;

import java.util.concurrent.Executor;

public class MainFragment extends BaseFragment {
    /**
     * leftColumn and rightColumn are assigned only by the two-column branch of setupCards.
     * container always points at the list that the next card will be added to.
     */
    public LinearLayout container, leftColumn, rightColumn;
    /**
     * Views kept so they can be shown, hidden or removed later. otherAppsCard and rateCard stay
     * null until the matching update method first builds them.
     */
    public View continueCard, otherAppsCard, rateCard;
    /**
     * Last played drill id from LevelDrill.getLastPlayedDrill. 0 hides the continue card, and
     * continueTraining sends values above 6000 to easy mode.
     */
    public int progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflateBaseLayout(R.layout.fragment_base, R.layout.fragment_cards, container);

        setupCards();

        return rootView;
    }

    /**
     * In the two-column layout the continue and easy cards go left, then the cards alternate
     * right, left, right, left. Leaderboards and other apps both stay on the right. When no
     * columns are found the column checks are skipped and every card goes to the single list.
     */
    @Override
    public void setupCards() {
        // The columns are filled afresh below, so the info cards are no longer attached
        otherAppsCard = null;
        rateCard = null;

        View container = rootView.findViewById(R.id.list_of_cards);
        if(container != null) { // Single column layout
            this.container = (LinearLayout) container;
        } else { // Two columns layout
            leftColumn = rootView.findViewById(R.id.list_of_cards_left);
            rightColumn = rootView.findViewById(R.id.list_of_cards_right);
            this.container = leftColumn;
        }

        // CONTINUE CARD

        continueCard = layoutInflater.inflate(R.layout.card_continue, this.container, false);

        // Below API 21 the click is attached to the card_selector child instead of the card
        // itself. createCard and both info cards use the same split.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            continueCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    continueTraining();
                }
            });
        } else {
            View rippleClickHandler = continueCard.findViewById(R.id.card_selector);
            rippleClickHandler.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    continueTraining();
                }
            });
        }

        // A tint of 0 leaves the background image unchanged. Any other value recolors it with
        // SRC_IN, which keeps the image's alpha and replaces its color.
        int tintColor = a.w0(activity, R.attr.App_CardBackgroundIconTint);
        if(tintColor != 0) {
            ImageView continueCardBackground = continueCard.findViewById(R.id.continue_card_background);
            continueCardBackground.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        progress = LevelDrill.getLastPlayedDrill();
        // With no drill played the card is hidden but still added. It therefore stays child 0, and
        // info cards inserted at index 1 still land right after it.
        if(progress == 0) {
            continueCard.setVisibility(View.GONE);
        } else {
            final View cardContent = continueCard.findViewById(R.id.card_content);
            // The background can only match the content's height after layout, so MainFragment$11
            // sets it on a later layout pass and then removes itself.
            cardContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new MainFragment$11(this, cardContent)
            );
        }

        String tag = DebugTags.TAG;

        this.container.addView(continueCard);

        // EASY

        this.container.addView(createCard(
                R.string.easy_mode_title, 
                R.string.easy_mode_text, 
                R.drawable.easy_mode,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.openFragment(EasyChaptersFragment.class, null, null);
                    }
                }
        ));

        // CLASSIC

        if(rightColumn != null) {
            this.container = rightColumn;
        }
        this.container.addView(createCard(
                R.string.classic_mode_title,
                R.string.classic_mode_text,
                R.drawable.level1,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.openFragment(LevelsFragment.class, null, null);
                    }
                }
        ));

        // ARCADE

        if(leftColumn != null) {
            this.container = leftColumn;
        }
        this.container.addView(createCard(
                R.string.arcade_mode_title, 
                R.string.arcade_mode_text, 
                R.drawable.arcade_mode,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports use of the arcade shortcut on API 25 and above. An
                        // IllegalStateException from the manager is swallowed, so the fragment
                        // still opens.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            ShortcutManager shortcutManager = (ShortcutManager) activity.getSystemService(ShortcutManager.class);
                            try {
                                shortcutManager.reportShortcutUsed("arcade");
                            } catch(IllegalStateException e) {}
                        }
                        activity.openFragment(ArcadeFragment.class, null, null);
                    }
                }
        ));

        // CUSTOM TRAINING

        if(rightColumn != null) {
            this.container = rightColumn;
        }
        this.container.addView(createCard(
                R.string.custom_training_title, 
                R.string.custom_training_text, 
                R.drawable.custom_drills,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            ShortcutManager shortcutManager = (ShortcutManager) activity.getSystemService(ShortcutManager.class);
                            try {
                                shortcutManager.reportShortcutUsed("custom_training");
                            } catch(IllegalStateException e) {}
                        }
                        activity.openCustomTraining(true);
                    }
                }
        ));

        // ACHIEVEMENTS

        if(leftColumn != null) {
            this.container = leftColumn;
        }
        this.container.addView(createCard(
                R.string.achievements_title,
                R.string.achievements_text, 
                R.drawable.achievements,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showAchievements();
                    }
                }
        ));

        // LEADERBOARDS

        if(rightColumn != null) {
            // From here on the right column stays selected, so the leaderboards card and the
            // other-apps card both go there.
            this.container = rightColumn;
        }
        this.container.addView(createCard(
                R.string.leaderboards_title, 
                R.string.leaderboards_text, 
                R.drawable.leaderboards,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showLeaderboards();
                    }
                }
        ));

        // OTHER OUR APPS

        this.container.addView(createCard(
                R.string.our_other_apps_title,
                R.string.our_other_apps_text,
                R.drawable.our_other_apps,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOtherAppsDialog();
                    }
                }
        ));

        // The rate card takes priority. The other-apps card is checked only when updateRateCard
        // returns false, so setup adds at most one of the two.
        if(!updateRateCard()) {
            updateOtherAppsCard();
        }

        Analytics.track(activity, "completeeartrainer");
        Analytics.track(activity, "easy");
        Analytics.track(activity, "arcade");
    }

    /**
     * Runs only when F() is true. It re-reads the last played drill and shows or hides the
     * continue card to match, without rebuilding the other cards.
     */
    @Override
    public void refreshContent() {
        if(F()) {
            progress = LevelDrill.getLastPlayedDrill();
            if(progress > 0) {
                ((LinearLayout) continueCard.getParent()).setLayoutTransition(new LayoutTransition());
                // The background-sizing listener is added only when the card turns visible. A card
                // that is already visible keeps its size.
                if(continueCard.getVisibility() != View.VISIBLE) {
                    final View cardContent = continueCard.findViewById(R.id.card_content);
                    cardContent.getViewTreeObserver().addOnGlobalLayoutListener(
                        new MainFragment$11(this, cardContent)
                    );
                    continueCard.setVisibility(View.VISIBLE);
                }
            } else {
                if(continueCard.getVisibility() != View.GONE) {
                    continueCard.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * After super.f0, rechecks the info cards in the same rate-first order as setupCards, so a
     * card whose condition has changed is added or removed.
     */
    @Override
    public void f0() {
        super.f0();
        if(!updateRateCard()) {
            updateOtherAppsCard();
        }
    }

    /**
     * Inflates card_main with container only as the source of layout params (attachToRoot false),
     * then fills the title, text and image from resource ids. The caller must add the returned
     * card to a column.
     */
    public final View createCard(int title, int text, int imageRes, View.OnClickListener onClickListener) {
        View card = layoutInflater.inflate(R.layout.card_main, container, false);

        ((TextView) card.findViewById(R.id.card_title)).setText(title);
        ((TextView) card.findViewById(R.id.card_text)).setText(text);
        ((ImageView) card.findViewById(R.id.card_image)).setImageResource(imageRes);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            card.setOnClickListener(onClickListener);
        } else {
            View rippleClickHandler = card.findViewById(R.id.card_selector);
            rippleClickHandler.setOnClickListener(onClickListener);
        }

        return card;
    }

    /**
     * Opens the chapter list for the last played drill. If that drill is the last of a fully
     * complete chapter, it opens the next chapter instead. Progress 0 opens nothing.
     */
    public void continueTraining() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = (ShortcutManager) activity.getSystemService(ShortcutManager.class);
            try {
                shortcutManager.reportShortcutUsed("continue");
            } catch(IllegalStateException e) {}
        }
        // Values above 6000 identify easy mode drills
        if(progress > 6000) {
            // EasyDrill receives progress minus 6000, so a stored 6012 becomes 12.
            EasyDrill easyDrill = new EasyDrill(progress - 6000);
            // Moving on needs both conditions: the drill is the chapter's last, and the chapter's
            // completion is exactly 100. Otherwise the drill's own chapter opens.
            if(
                easyDrill.drill == EasyDrill.getNumberOfDrills(easyDrill.chapter) &&
                    EasyDrill.getChapterCompletion(easyDrill.chapter) == 100
            ) {
                EasyDrill nextEasyDrill = easyDrill.getNextChapterDrill();
                // A null next drill, or a next chapter already at 100, keeps the current chapter.
                if(
                    nextEasyDrill != null &&
                        EasyDrill.getChapterCompletion(nextEasyDrill.chapter) < 100
                ) {
                    easyDrill = nextEasyDrill;
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("chapter", easyDrill.chapter);
            activity.openFragment(EasyDrillsFragment.class, bundle, null);
        } else if(progress != 0) {
            // Any other nonzero progress, up to 6000 included, is decoded by LevelDrill and opens
            // DrillsFragment with both level and chapter.
            LevelDrill levelDrill = new LevelDrill(progress);
            if(
                levelDrill.drill == LevelDrill.getNumberOfDrills(levelDrill.level, levelDrill.chapter) &&
                    LevelDrill.getChapterCompletion(levelDrill.level, levelDrill.chapter) == 100
            ) {
                LevelDrill nextLevelDrill = levelDrill.getNextChapterDrill();
                if(
                    nextLevelDrill != null &&
                    LevelDrill.getChapterCompletion(nextLevelDrill.level, nextLevelDrill.chapter) < 100
                ) {
                    levelDrill = nextLevelDrill;
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("level", levelDrill.level);
            bundle.putInt("chapter", levelDrill.chapter);
            activity.openFragment(DrillsFragment.class, bundle, null);
        }
    }

    /**
     * Decides whether the other-apps card belongs on screen. It adds the card when it is missing
     * or removes it when it no longer belongs, and returns true only when it should be shown.
     */
    public boolean updateOtherAppsCard() {
        boolean showCard = false;
        // Four conditions must all hold: the card was not dismissed before, App.instance enables
        // it, both easy chapters 1 and 2 or level 1 chapters 1 and 2 are at progress 100, and
        // ColorUtils.isInstalledForDays(7) is true.
        if(
            !HelperPrefs.getBoolean("info_card_our_other_apps") &&
            App.instance.otherAppsEnabled && 
            (
                (EasyDrill.getChapterProgress(1) == 100 && EasyDrill.getChapterProgress(2) == 100) ||
                (LevelDrill.getChapterProgress(1, 1) == 100 && LevelDrill.getChapterProgress(1, 2) == 100)
            ) &&
            ColorUtils.isInstalledForDays(7)
        ) {
            String tag = DebugTags.TAG;
            PackageManager packageManager = App.instance.getPackageManager();
            boolean rhythmTrainerInstalled = false;
            // getPackageInfo throws NameNotFoundException for a missing package, so reaching the
            // next line means the package is installed.
            try {
                packageManager.getPackageInfo("com.example.completerhythmtrainer", 0);
                rhythmTrainerInstalled = true;
            } catch(PackageManager.NameNotFoundException e) {}
            if(rhythmTrainerInstalled) {
                tag = DebugTags.TAG;
                packageManager = App.instance.getPackageManager();
                boolean musicReadingTrainerInstalled = false;
                try {
                    packageManager.getPackageInfo("com.example.completemusicreadingtrainer", 0);
                    musicReadingTrainerInstalled = true;
                } catch(PackageManager.NameNotFoundException e) {}
                // If both packages are present, the card is dismissed for good with the same pref
                // the close button sets. If either is missing, the card is shown.
                if(musicReadingTrainerInstalled) {
                    HelperPrefs.putBoolean("info_card_our_other_apps", true, 1);
                } else {
                    showCard = true;
                }
            } else {
                showCard = true;
            }
        }

        if(showCard) {
            // The card is built once per setupCards and kept in otherAppsCard. Later calls with
            // showCard true add nothing.
            if(otherAppsCard == null) {
                // Tapping opens the dialog, which sets the dismiss pref, so the
                // updateOtherAppsCard call that follows takes the remove path.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOtherAppsDialog();
                        updateOtherAppsCard();
                    }
                };
                View.OnClickListener onCloseClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HelperPrefs.putBoolean("info_card_our_other_apps", true, 1);
                        updateOtherAppsCard();
                    }
                };

                otherAppsCard = layoutInflater.inflate(R.layout.card_our_other_apps, container, false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    otherAppsCard.setOnClickListener(onClickListener);
                } else {
                    View rippleClickHandler = otherAppsCard.findViewById(R.id.card_selector);
                    rippleClickHandler.setOnClickListener(onClickListener);
                }

                otherAppsCard.findViewById(R.id.card_dismiss).setOnClickListener(onCloseClickListener);
                otherAppsCard.findViewById(R.id.card_action).setOnClickListener(onClickListener);

                if(leftColumn != null) {
                    this.container = leftColumn;
                }
                this.container.setLayoutTransition(new LayoutTransition());

                // Index 1 puts the card right after the continue card, which setupCards always
                // adds first to the left column or single list.
                this.container.addView(otherAppsCard, 1);
            }
            return true;
        } else {
            // There is nothing to remove when the card was never built since the last setupCards.
            if(otherAppsCard != null) {
                if(leftColumn != null) {
                    this.container = leftColumn;
                }
                this.container.setLayoutTransition(new LayoutTransition());
                this.container.removeView(otherAppsCard);
            }
        }

        return false;
    }

    /**
     * Applies the same add-or-remove pattern as updateOtherAppsCard to the rate card. It returns
     * true when the card should be shown, which makes callers skip the other-apps card.
     */
    public boolean updateRateCard() {
        boolean showCard = false;
        if(!HelperPrefs.getBoolean("info_card_rate_the_app")) {
            // The card shows when easy chapter 2 is completed with at least 3 stars on drill 21,
            // or level 1 chapter 2 is completed with at least 3 stars on drill 121 or 123.
            // Otherwise only users with custom programs qualify, after the time check.
            if(
                ((EasyDrill.isChapterCompleted(2) && EasyDrill.getDrillStars(21).intValue() >= 3)) ||
                ((LevelDrill.isChapterCompleted(1, 2) && (LevelDrill.getDrillStars(121).intValue() >= 3 || LevelDrill.getDrillStars(123).intValue() >= 3)))
            ) {
                showCard = true;
            } else if(CustomProgramHelper.hasCustomPrograms()) {
                // A failed lookup or a nonpositive lastUpdateTime falls back to
                // ColorUtils.getInstallTime, and if that is also 0 or less the card stays hidden.
                // The week is 7*24*60*60*1000 = 604,800,000 ms, which fits in an int.
                long lastUpdate = 0;
                try {
                    lastUpdate = App.instance.getPackageManager().getPackageInfo(DebugTags.PACKAGE_NAME, 0).lastUpdateTime;
                } catch (Exception e) {}
                if (lastUpdate <= 0) {
                    lastUpdate = ColorUtils.getInstallTime();
                }
                // Only ask once the current version has been in use for a week
                showCard = (lastUpdate > 0 && System.currentTimeMillis() - lastUpdate > 7 * 24 * 60 * 60 * 1000);
            }
        }

        if(showCard) {
            if(rateCard == null) {
                // Tapping sets the dismiss pref and asks for a review but does not call
                // updateRateCard. The card stays until updateRateCard runs again, for example from
                // f0.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HelperPrefs.putBoolean("info_card_rate_the_app", true, 1);
                        BaseActivity baseActivity = activity;
                        String tag = DebugTags.TAG;
                        // From API 21, an installer name containing com.android.vending leads to
                        // the review request. Every other case, and any exception thrown while
                        // requesting, opens ColorUtils.openRatingPage.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            String packageName = baseActivity.getPackageName();
                            String installerPackageName = baseActivity.getPackageManager().getInstallerPackageName(packageName);
                            if(installerPackageName != null && installerPackageName.contains("com.android.vending")) {
                                // In-app review through Play Core, falling back to the store page
                                try {
                                    int wrapperValue = PlayCoreDialogWrapperActivity.c;
                                    g.e.a.c.a.F(baseActivity.getPackageManager(),
                                            new ComponentName(baseActivity.getPackageName(),
                                            "com.google.android.play.core.common.PlayCoreDialogWrapperActivity"), 1);
                                    Context applicationContext = baseActivity.getApplicationContext();
                                    Context context = applicationContext == null ? baseActivity : applicationContext;
                                    g.e.a.d.a.f.c reviewManager = new g.e.a.d.a.f.c(new g.e.a.d.a.f.g_2(context));
                                    g.e.a.d.a.f.g_2 reviewService = reviewManager.a;
                                    g.e.a.d.a.f.g_2.c.b(4, "requestInAppReview (%s)", new Object[]{reviewService.b});
                                    m_2 taskSource = new m_2<>();
                                    reviewService.a.a(new g.e.a.d.a.f.e(reviewService, taskSource, taskSource));
                                    p_2 task = taskSource.a;
                                    InAppReviewListener reviewListener = new InAppReviewListener(reviewManager, baseActivity);
                                    task.getClass();
                                    Executor executor = g.e.a.d.a.h.d.a;
                                    task.b.a(new g.e.a.d.a.h.f_2<>(executor, reviewListener));
                                    task.c();
                                } catch(Exception e) {
                                    ColorUtils.openRatingPage(baseActivity);
                                }
                            } else {
                                ColorUtils.openRatingPage(baseActivity);
                            }
                        } else {
                            ColorUtils.openRatingPage(baseActivity);
                        }
                    }
                };
                // Dismissing sets the pref first, so the updateRateCard call that follows takes
                // the remove path.
                View.OnClickListener onCloseClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HelperPrefs.putBoolean("info_card_rate_the_app", true, 1);
                        updateRateCard();
                    }
                };

                rateCard = layoutInflater.inflate(R.layout.card_rate_the_ap, container, false);

                // The card text is the info_card_rate_the_app template with the app_store string
                // substituted by String.format.
                Resources res = activity.getResources();
                ((TextView) rateCard.findViewById(R.id.card_text)).setText(
                    String.format(
                        res.getString(R.string.info_card_rate_the_app),
                        res.getString(R.string.app_store)
                    )
                );

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    rateCard.setOnClickListener(onClickListener);
                } else {
                    View rippleClickHandler = rateCard.findViewById(R.id.card_selector);
                    rippleClickHandler.setOnClickListener(onClickListener);
                }

                rateCard.findViewById(R.id.card_dismiss).setOnClickListener(onCloseClickListener);
                rateCard.findViewById(R.id.card_action).setOnClickListener(onClickListener);

                if(leftColumn != null) {
                    this.container = leftColumn;
                }
                this.container.setLayoutTransition(new LayoutTransition());

                this.container.addView(rateCard, 1);
            }
            return true;
        } else {
            if(rateCard != null) {
                if(leftColumn != null) {
                    this.container = leftColumn;
                }
                this.container.setLayoutTransition(new LayoutTransition());
                this.container.removeView(rateCard);
            }
        }

        return false;
    }

    /**
     * Sets the dismiss pref before anything else, so the other-apps card stays gone even when the
     * activity is finishing and no dialog appears.
     */
    public void showOtherAppsDialog() {
        HelperPrefs.putBoolean("info_card_our_other_apps", true, 1);
        
        g_2.a builder = new g_2.a(activity);
        View rootView = LayoutInflater.from(builder.a_4).inflate(R.layout.dialog_our_other_apps, null);
        builder.c(rootView, false);
        builder.B = true;
        builder.C = true;

        
        if (!activity.isFinishing()) {
            g_2 dialog = new g_2(builder);
            View contentView = dialog.d_4.o;
            View.OnClickListener easyRhythmTrainerClickListener = new OtherAppClickListener1(activity);
            View.OnClickListener completeMusicReadingTutorClickListener = new OtherAppClickListener2(activity);

            // The image and the text of each app entry share one listener, so tapping either one
            // has the same effect.
            contentView.findViewById(R.id.dialog_app1_image).setOnClickListener(easyRhythmTrainerClickListener);
            contentView.findViewById(R.id.dialog_app1_text).setOnClickListener(easyRhythmTrainerClickListener);

            contentView.findViewById(R.id.dialog_app2_image).setOnClickListener(completeMusicReadingTutorClickListener);
            contentView.findViewById(R.id.dialog_app2_text).setOnClickListener(completeMusicReadingTutorClickListener);

            dialog.show();
        }
    }    
}
