/*
 * Builds the home screen as one column or two of cards: a continue card on top, one card per home
 * section, then a closing card for the other apps. buildCards works out the card list from the
 * user's school home customization or DEFAULT_HOME_CARDS, and skips the rebuild when that list and
 * the custom program versions are unchanged. After a build, the rate-the-app, other-apps and
 * cloud-sync info cards are tried in that order, stopping at the first that shows, and are
 * inserted at index 1 of the first column. onResume tries startup popups before the info cards,
 * and scrollTo2 lets callers rebuild the cards or toggle the continue card.
 */
package com.zalberio.completetrainerapps.fragments;

import android.animation.LayoutTransition;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.completetrainerapps.api.data.AppSection;
import com.zalberio.completetrainerapps.api.data.CustomProgram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import unnamed.AppConfig;
import unnamed.AppLogger;
import unnamed.AppUtils;
import unnamed.CloudSyncManager;
import unnamed.ClickActionHandler;
import unnamed.DrillParser;
import unnamed.CustomProgramManager;
import unnamed.DrillNumber;
import unnamed.EasyDrill;
import unnamed.EmptyArrays;
import unnamed.ErrorLogger;
import unnamed.ImageLoader;
import unnamed.MainFragmentAction;
import unnamed.MainFragmentClickListener;
import unnamed.MultiTypeHolder;
import unnamed.SoundBankUtil;
import unnamed.TipManager;

public class MainFragment extends BaseFragment {

    // The main menu cards of a user without a school home customization
    public static final String[] DEFAULT_HOME_CARDS = {AppSection.EASY_MODE, AppSection.CLASSIC_MODE,
            AppSection.ARCADE_MODE, AppSection.CUSTOM_TRAINING, AppSection.ACHIEVEMENTS, AppSection.LEADERBOARDS};

    /**
     * Column that receives the next card; in the two-column layout it moves between leftColumn and
     * rightColumn while cards are added, so info card updates point it back at leftColumn first.
     */
    public LinearLayout cardsColumn;
    /**
     * Assigned only by buildCards when the layout has two columns; stays null in the single-column
     * layout, which is how the info card methods tell the layouts apart.
     */
    public LinearLayout leftColumn;
    public LinearLayout rightColumn;
    /**
     * Kept so scrollTo2 can show or hide the continue card without rebuilding; buildCards always
     * adds it, possibly as GONE.
     */
    public View continueCardView;
    /**
     * The three info card views are non-null only while attached; buildCards resets them to null
     * because it empties the columns, so the update methods inflate them again.
     */
    public View rateTheAppCardView;
    public View otherAppsCardView;
    public View cloudSyncCardView;
    /**
     * Snapshot of the last built card list, custom program versions and customization flag;
     * buildCards(true) compares against it to skip rebuilding. Null before the first build, so the
     * first comparison always fails.
     */
    public ArrayList<String> displayedCards;
    public HashMap<String, Long> displayedProgramVersions;
    public boolean displayedEasyMode;

    @Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the card layout into the base layout and builds the content at once, so the
        // cards exist before onResume runs buildCards(true), which then usually finds nothing
        // changed.
        super.onCreateView(inflater, container, savedInstanceState);

        fragmentView = inflateFragment(
                R.layout.fragment_base,
                R.layout.fragment_cards,
                container
        );

        onContentReady();

        return fragmentView;
    }

    @Override
    public final void onResume() {
        // At most one startup popup or info card is offered per resume: each step runs only when
        // the step before it returned false.
        super.onResume();

        buildCards(true);
        // Popups and info cards wait while an overlay fragment is open, so they do not appear
        // behind it.
        if (activity.overlayFragments.isEmpty()) {
            if (!showStartupPopup()) {
                if (!updateRateTheAppCard()) {
                    if (!updateOtherAppsCard()) {
                        updateCloudSyncCard();
                    }
                }
            }
        }
    }

    /**
     * Returns true when a popup was shown, so the caller skips the info cards. Three checks run in
     * priority order, and each flag is removed before its dialog is shown, so a dialog appears
     * once per flag.
     */
    public final boolean showStartupPopup() {
        if (App.getBooleanPref("shouldDisplayNextVersionWhatsNew", false)) {
            App.removePref("shouldDisplayNextVersionWhatsNew");
            // Arms the cloud sync notice for a later call, which shows it only to users who have
            // synced before.
            App.setBooleanPref("shouldDisplayUpdatedCloudSync", true);
            String versionName = "";
            try {
                // A missing package leaves versionName empty. Any suffix from the first "-" is cut
                // off, so "2.0-free" would be shown as "2.0".
                versionName = App.instance.getPackageManager().getPackageInfo(App.instance.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // Ignore it
            }
            SoundBankUtil.showCancellableDialog(
                    activity,
                    "What's new",
                    Html.fromHtml(
                            "Welcome to version <b>" +
                            (versionName != null ? (versionName.indexOf("-") >= 0 ? versionName.substring(0, versionName.indexOf("-")) : versionName) : "") +
                            "</b> of <b>" +
                            getResources().getString(R.string.app_name) +
                            "</b><br><br>" +
                            "Many improvements have been made to the app, " +
                            "including <i>In-app achievements</i>, " +
                            "<i>cross-platform leaderboards</i>, " +
                            "<i>cross-platform cloud sync</i>, " +
                            "<i>cross-platform license</i> " +
                            "and <i>web/desktop version</i>." +
                            "<br><br>" +
                            "Do you want to read more details about what\u2019s new?"
                    ),
                    0,
                    new MainFragmentAction(this, 0),
                    new MainFragmentAction(this, 1)
            );
            return true;
        }

        // The flag is consumed even when no dialog follows, so users who never synced will not be
        // asked on later launches.
        if (App.getBooleanPref("shouldDisplayUpdatedCloudSync", false)) {
            App.removePref("shouldDisplayUpdatedCloudSync");

            if (App.getLongPref("lastSuccessfulCloudSync", 0L) > 0) {
                SoundBankUtil.showCancellableDialog(
                        activity,
                        "Cloud sync",
                        Html.fromHtml(
                                "Cloud sync is now cross-platform and shall be enabled in " +
                                "<i>Menu, My Account</i>" +
                                "<br><br>" +
                                "Do you want to go to <i>My account</i> now?"
                        ),
                        0,
                        new ErrorLogger(20),
                        null
                );
                return true;
            }
        }

        // The cloud sync helper goes only to users with no cloud sync available and no past sync,
        // and only after two or more active hours.
        if (!TipManager.isTipShown(1, "popup_helper_cloud_sync") &&
                !CloudSyncManager.isCloudSyncAvailable() &&
                App.getLongPref("lastSuccessfulCloudSync", 0L) <= 0 &&
                app.activityTracker.getHoursActive() >= 2) {
            DrillParser.showPopupHelper(activity, "popup_helper_cloud_sync", new ErrorLogger(21));
            return true;
        }
        return false;
    }

    /**
     * Inflates against cardsColumn only to get matching layout params; the card is not attached,
     * so the caller must add it to a column.
     */
    public final View createCard(int titleResId, int textResId, int backgroundResId, View.OnClickListener onClickListener) {
        String text = getResources().getString(textResId);
        View card = layoutInflater.inflate(R.layout.card_main, cardsColumn, false);
        ((TextView) card.findViewById(R.id.card_title)).setText(titleResId);
        ((TextView) card.findViewById(R.id.card_text)).setText(text);
        ((ImageView) card.findViewById(R.id.card_image)).setImageResource(backgroundResId);
        card.setOnClickListener(onClickListener);
        return card;
    }

    /**
     * Unlike its siblings this returns nothing, because it is last in the chain. The card stays
     * hidden until the user has 20 or more active hours, the cloud sync helper value has reached
     * 14, and no sync exists or has happened; for example 25 hours, value 14 and no sync would
     * show it.
     */
    public final void updateCloudSyncCard() {
        // Is the cloud sync card seen or the user has cloud sync enabled already or we have cloud data available?
        if (TipManager.isTipShown(1, "info_card_cloud_sync") ||
                AppLogger.isDebugBuild() ||
                CloudSyncManager.isCloudSyncAvailable() ||
                App.getLongPref("lastSuccessfulCloudSync", 0L) > 0 ||
                TipManager.getTipValue("popup_helper_cloud_sync") < 14 ||
                App.instance.activityTracker.getHoursActive() < 20) {
            // Removal only happens when the card is attached; a null view means nothing is shown,
            // so there is nothing to undo.
            if (cloudSyncCardView != null) {
                if (leftColumn != null) {
                    cardsColumn = leftColumn;
                }
                // The animator will take care of animating the removal of the card
                cardsColumn.setLayoutTransition(new LayoutTransition());
                cardsColumn.removeView(cloudSyncCardView);
            }
        } else {
            // Re-running while the card is already attached leaves it untouched, so a resume never
            // adds it twice.
            if (cloudSyncCardView == null) {
                // The whole card and its action button share one listener; the dismiss button gets
                // its own.
                View.OnClickListener onClickCard = new MainFragmentClickListener(this, 10);
                View.OnClickListener onClickDismiss = new MainFragmentClickListener(this, 11);
                cloudSyncCardView = layoutInflater.inflate(R.layout.card_cloud_sync, cardsColumn, false);
                cloudSyncCardView.setOnClickListener(onClickCard);
                cloudSyncCardView.findViewById(R.id.card_dismiss).setOnClickListener(onClickDismiss);
                cloudSyncCardView.findViewById(R.id.card_action).setOnClickListener(onClickCard);

                if (leftColumn != null) {
                    cardsColumn = leftColumn;
                }
                // The animator will take care of animating the appearance of the card
                cardsColumn.setLayoutTransition(new LayoutTransition());
                // Index 1 places the card just below the continue card, which buildCards always
                // adds first, even when it is GONE.
                cardsColumn.addView(cloudSyncCardView, 1);
            }
        }
    }

    /**
     * Returns true only while the card is wanted, so the cloud sync card is skipped. The card
     * needs either the first two easy-mode chapters or the first two classic levels fully
     * complete, plus the other-apps option enabled.
     */
    public final boolean updateOtherAppsCard() {
        if (!TipManager.isTipShown(1, "info_card_our_other_apps") &&
                !AppLogger.isDebugBuild() &&
                App.instance.activityTracker.otherAppsEnabled &&
                (EasyDrill.getChapterCompletionPercent(1) == 100 &&
                EasyDrill.getChapterCompletionPercent(2) == 100 ||
                DrillNumber.getCompletionPercent(1, 1) == 100 &&
                DrillNumber.getCompletionPercent(1, 2) == 100)) {
            long firstInstallTime = MultiTypeHolder.getFirstInstallTime();
            // 604800000 ms is seven days. A missing first install time, 0 or less, keeps the card
            // hidden.
            if (firstInstallTime > 0 && System.currentTimeMillis() - firstInstallTime > 604800000L) {
                // The card is only shown while at least one of the other apps is missing
                boolean hasOtherApps;
                // getPackageInfo throws for a missing package, so hasOtherApps is true only when
                // both packages are installed.
                try {
                    App.instance.getPackageManager().getPackageInfo("com.zalberio.completerhythmtrainer", 0);
                    App.instance.getPackageManager().getPackageInfo("com.zalberio.completemusicreadingtrainer", 0);
                    hasOtherApps = true;
                } catch (PackageManager.NameNotFoundException e) {
                    hasOtherApps = false;
                }
                if (!hasOtherApps) {
                    if (otherAppsCardView == null) {
                        View.OnClickListener onClickCard = new MainFragmentClickListener(this, 8);
                        View.OnClickListener onClickDismiss = new MainFragmentClickListener(this, 9);
                        otherAppsCardView = layoutInflater.inflate(R.layout.card_our_other_apps, cardsColumn, false);
                        otherAppsCardView.setOnClickListener(onClickCard);
                        otherAppsCardView.findViewById(R.id.card_dismiss).setOnClickListener(onClickDismiss);
                        otherAppsCardView.findViewById(R.id.card_action).setOnClickListener(onClickCard);

                        if (leftColumn != null) {
                            cardsColumn = leftColumn;
                        }
                        // The animator will take care of animating the appearance of the card
                        cardsColumn.setLayoutTransition(new LayoutTransition());
                        cardsColumn.addView(otherAppsCardView, 1);
                    }
                    return true;
                } else {
                    // With both apps installed, the tip key checked at the top is passed to
                    // TipManager.showTip, and the code falls through to remove any card shown
                    // earlier.
                    TipManager.showTip("info_card_our_other_apps", true, 1, true);
                }
            }
        }
        if (otherAppsCardView != null) {
            if (leftColumn != null) {
                cardsColumn = leftColumn;
            }
            // The animator will take care of animating the removal of the card
            cardsColumn.setLayoutTransition(new LayoutTransition());
            cardsColumn.removeView(otherAppsCardView);
        }
        return false;
    }

    /**
     * Returns true while the card is wanted, so the other cards in the chain are skipped.
     */
    public final boolean updateRateTheAppCard() {
        boolean showCard = !TipManager.isTipShown(1, "info_card_rate_the_app") &&
                !AppLogger.isDebugBuild();
        // Without enough progress, the card is only shown to custom program users a week after an update
        if (showCard &&
                (!EasyDrill.isChapterUnlocked(2) || EasyDrill.getDrillStars(21) < 3) &&
                (!DrillNumber.isUnlocked(1, 2) ||
                        DrillNumber.getStars(121) < 3 && DrillNumber.getStars(123) < 3)) {
            showCard = false;
            if (CustomProgramManager.hasAnyCustomPrograms()) {
                long updateTime = 0;
                try {
                    updateTime = App.instance.getPackageManager().getPackageInfo(
                            AppConfig.applicationId, 0
                    ).lastUpdateTime;
                } catch (Exception e) {
                    // Ignore it
                }
                if (updateTime <= 0) {
                    updateTime = MultiTypeHolder.getFirstInstallTime();
                }
                // If neither time is known, both stay 0 or less and the card is not shown.
                showCard = updateTime > 0 && System.currentTimeMillis() - updateTime > 604800000L;
            }
        }

        if (showCard) {
            if (rateTheAppCardView == null) {
                View.OnClickListener onClickCard = new MainFragmentClickListener(
                        this,
                        12
                );
                View.OnClickListener onClickDismiss = new MainFragmentClickListener(
                        this,
                        13
                );
                rateTheAppCardView = layoutInflater.inflate(R.layout.card_rate_the_app, cardsColumn, false);
                Resources res = activity.getResources();
                ((TextView) rateTheAppCardView.findViewById(R.id.card_text)).setText(
                        String.format(
                                res.getString(R.string.info_card_rate_the_app),
                                res.getString(R.string.app_store)
                        )
                );
                rateTheAppCardView.setOnClickListener(onClickCard);
                rateTheAppCardView.findViewById(R.id.card_dismiss).setOnClickListener(onClickDismiss);
                rateTheAppCardView.findViewById(R.id.card_action).setOnClickListener(onClickCard);

                if (leftColumn != null) {
                    cardsColumn = leftColumn;
                }
                // The animator will take care of animating the appearance of the card
                cardsColumn.setLayoutTransition(new LayoutTransition());
                cardsColumn.addView(rateTheAppCardView, 1);
            }
            return true;
        }

        // Reached when the card is not wanted; an attached card is removed with an animation and
        // false lets the next info card be tried.
        if (rateTheAppCardView != null) {
            if (leftColumn != null) {
                cardsColumn = leftColumn;
            }
            // The animator will take care of animating the removal of the card
            cardsColumn.setLayoutTransition(new LayoutTransition());
            cardsColumn.removeView(rateTheAppCardView);
        }
        return false;
    }

    /**
     * With checkChange false the cards are always rebuilt, as onContentReady does; with true the
     * rebuild is skipped when nothing relevant changed.
     */
    public final void buildCards(boolean checkChange) {
        // Calculate the cards that should be displayed
        APIUser user = app.getSyncState().user;
        // Home customization applies only to students who display their school's customization.
        // Otherwise every mode card is shown, in the default order.
        String[] homeCards = (user != null && user.isAStudent() && app.appInfo.displaySchoolHomeCustomization) ?
                user.getHomeCustomizationArray() :
                DEFAULT_HOME_CARDS;

        ArrayList<String> currentCards = new ArrayList<>(Arrays.asList(homeCards));

        HashMap<String, Long> cpCards = new HashMap<>();
        // Custom program cards are written as "cp:" plus the program id; "cp:abc" looks up program
        // "abc". Programs missing from the user data are left out of cpCards, so a program that
        // later appears forces a rebuild.
        for (String card : currentCards) {
            if (card.startsWith("cp:")) {
                CustomProgramManager userData = app.getUserData(true);
                String cpId = card.replace("cp:", "");
                CustomProgram cp = userData.getPrograms().get(cpId);
                if (cp != null) {
                    cpCards.put(cpId, cp.getVersion());
                }
            }
        }

        // If the cards are the same as the ones already being displayed
        // and the easy mode / CP are the same then do nothing
        if (checkChange &&
                currentCards.equals(displayedCards) &&
                cpCards.equals(displayedProgramVersions) &&
                displayedEasyMode == app.appInfo.displaySchoolHomeCustomization) {
            return;
        }

        // Store the cards and info to display
        displayedCards = currentCards;
        displayedProgramVersions = cpCards;
        displayedEasyMode = app.appInfo.displaySchoolHomeCustomization;

        boolean columns = false;

        // The columns are cleared below, so the info cards are no longer attached
        rateTheAppCardView = null;
        otherAppsCardView = null;
        cloudSyncCardView = null;

        // The layout has either a single list of cards or 2 columns of cards
        View singleColumnsView = fragmentView.findViewById(R.id.list_of_cards);
        // Only the single-column layout has list_of_cards; otherwise both columns are cleared and
        // filling starts on the left.
        if (singleColumnsView != null) {
            // In this case, there's a single column
            cardsColumn = (LinearLayout) singleColumnsView;
            cardsColumn.removeAllViews();
        } else {
            // In this case, there are 2 columns
            columns = true;
            leftColumn = (LinearLayout) fragmentView.findViewById(R.id.list_of_cards_left);
            rightColumn = (LinearLayout) fragmentView.findViewById(R.id.list_of_cards_right);
            leftColumn.removeAllViews();
            rightColumn.removeAllViews();

            cardsColumn = leftColumn;
        }

        // Continue card, on top of the list
        final View continueCard = layoutInflater.inflate(R.layout.card_continue, cardsColumn, false);
        continueCard.setOnClickListener(new MainFragmentClickListener(this, 0));
        // A theme with no tint resolves to 0, which leaves the background icon untinted.
        int background_icon_color = AppUtils.resolveThemeData(
                R.attr.App_CardBackgroundIconTint,
                activity
        );
        if (background_icon_color != 0) {
            AppUtils.tintImage(
                    (ImageView) continueCard.findViewById(R.id.continue_card_background),
                    background_icon_color
            );
        }

        // Hide the continue card when there is nothing to continue
        if (MultiTypeHolder.buildScreenArguments(
                DrillNumber.getLastDrill(),
                CustomProgramManager.getLastDrillId(),
                displayedCards
        ) == null) {
            continueCard.setVisibility(View.GONE);
        } else {
            // Match the background height to the card content
            final View cardContent = continueCard.findViewById(R.id.card_content);
            // The content height is only known after layout. The listener waits for a non-zero
            // height, copies it to the background image, then unregisters so it runs only once.
            cardContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (cardContent.getHeight() != 0) {
                        View cardBackground = continueCard.findViewById(R.id.continue_card_background);
                        ViewGroup.LayoutParams args = cardBackground.getLayoutParams();
                        args.height = cardContent.getHeight();
                        cardBackground.setLayoutParams(args);

                        continueCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
        continueCardView = continueCard;
        cardsColumn.addView(continueCard);

        // Build the cards depending on the modes
        for (int cardPos = 0; cardPos < displayedCards.size(); cardPos++) {
            String theCard = displayedCards.get(cardPos);
            View newView = null;
            if ("easy_mode".equals(theCard)) {
                newView = createCard(
                        R.string.easy_mode_title,
                        R.string.easy_mode_text,
                        R.drawable.easy_mode,
                        new MainFragmentClickListener(this, 1)
                );
            } else if ("classic_mode".equals(theCard)) {
                newView = createCard(
                        R.string.classic_mode_title,
                        R.string.classic_mode_text,
                        R.drawable.level1,
                        new MainFragmentClickListener(this, 2)
                );
            } else if ("arcade_mode".equals(theCard)) {
                newView = createCard(
                        R.string.arcade_mode_title,
                        R.string.arcade_mode_text,
                        R.drawable.arcade_mode,
                        new MainFragmentClickListener(this, 3)
                );
            } else if ("custom_training".equals(theCard)) {
                newView = createCard(
                        R.string.custom_training_title,
                        R.string.custom_training_text,
                        R.drawable.custom_drills,
                        new MainFragmentClickListener(this, 4)
                );
            } else if ("achievements".equals(theCard)) {
                newView = createCard(
                        R.string.achievements_title,
                        R.string.achievements_text,
                        R.drawable.achievements,
                        new MainFragmentClickListener(this, 5)
                );
            } else if ("leaderboards".equals(theCard)) {
                newView = createCard(
                        R.string.leaderboards_title,
                        R.string.leaderboards_text,
                        R.drawable.leaderboards,
                        new MainFragmentClickListener(this, 6)
                );
            } else if (theCard.startsWith("cp:")) {
                CustomProgramManager userData = app.getUserData(true);
                String cpId = theCard.replace("cp:", "");
                CustomProgram cp = userData.getPrograms().get(cpId);
                if (cp != null) {
                    // Title and description depend on the current user's UID, so the same program
                    // can read differently per user.
                    APIUser user2 = app.getSyncState().user;
                    View card = layoutInflater.inflate(R.layout.card_main, cardsColumn, false);
                    ((TextView) card.findViewById(R.id.card_title)).setText(cp.getDisplayName(user2.getUID()));
                    ((TextView) card.findViewById(R.id.card_text)).setText(cp.getDisplayDescription(user2.getUID()));
                    CustomProgramManager.loadProgramImage(
                            cp,
                            (ImageView) card.findViewById(R.id.card_image),
                            activity
                    );
                    // Unlike the built-in cards, this listener also gets the program, so the click
                    // acts on that program.
                    card.setOnClickListener(new ClickActionHandler(3, MainFragment.this, cp));
                    newView = card;
                }
            }

            // The column only switches after a card is really added, so skipped keys do not
            // unbalance the columns.
            if (newView != null) {
                cardsColumn.addView(newView);

                // With 2 columns, cards alternate between the columns.
                // After the last card, the next card goes to the column with fewer cards
                if (columns && (cardPos < displayedCards.size() - 1 ||
                        (cardsColumn == leftColumn && leftColumn.getChildCount() >= rightColumn.getChildCount()) ||
                        (cardsColumn == rightColumn && rightColumn.getChildCount() >= leftColumn.getChildCount()))) {
                    cardsColumn = (cardsColumn == leftColumn) ? rightColumn : leftColumn;
                }
            }
        }

        // Add the "Our other apps" card, to add at the end of the list
        cardsColumn.addView(
                createCard(
                        R.string.our_other_apps_title,
                        R.string.our_other_apps_text,
                        R.drawable.our_other_apps,
                        new MainFragmentClickListener(this, 7)
                )
        );
    }

    @Override
    public final void onContentReady() {
        // Lazy-load the CP for some cards
        if (!TextUtils.isEmpty(CustomProgramManager.getLastDrillId())) {
            app.getUserData(true);
        }

        buildCards(false);

        // Info popup cards just appear in the first column, after the "Continue card" card
        if (!updateRateTheAppCard()) {
            if (!updateOtherAppsCard()) {
                updateCloudSyncCard();
            }
        }

        // Preloads three images so later screens can use them without waiting.
        ImageLoader.preload(activity, "completeeartrainer");
        ImageLoader.preload(activity, "easy");
        ImageLoader.preload(activity, "arcade");
    }

    /**
     * Called only while the fragment is added, since the views it touches may not exist otherwise.
     * Types 6 and 7 may change the card list; types 0 and 3 only refresh the continue card; all
     * other values do nothing.
     */
    @Override
    public final void scrollTo2(int drillType) {
        if (isAdded()) {
            if (drillType == 6 || drillType == 7) {
                // checkChange true rebuilds only when the cards, program versions or customization
                // flag changed.
                buildCards(true);
                return;
            }

            if (drillType == 0 || drillType == 3) {
                // Same lazy load as in onContentReady, so a custom program drill can be resolved
                // before the continue check.
                if (!TextUtils.isEmpty(CustomProgramManager.getLastDrillId())) {
                    app.getUserData(true);
                }

                // If there is something to continue, show the "Continue" card
                HashMap prevInstructions =
                        MultiTypeHolder.buildScreenArguments(
                                DrillNumber.getLastDrill(),
                                CustomProgramManager.getLastDrillId(),
                                displayedCards
                        );
                if (prevInstructions != null) {
                    // The animator will take care of animating the appearance of the card
                    ((LinearLayout) continueCardView.getParent()).setLayoutTransition(new LayoutTransition());

                    // The card is already laid out when visible, so the height fix-up is only
                    // needed when it is revealed.
                    if (continueCardView.getVisibility() != View.VISIBLE) {
                        // Match the background height to the card content
                        final View cardParent = continueCardView;
                        final View cardContent = continueCardView.findViewById(R.id.card_content);
                        // Same one-time height matching as in buildCards, needed because a GONE
                        // card gets no height until it is made visible.
                        cardContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (cardContent.getHeight() != 0) {
                                    View cardBackground = cardParent.findViewById(R.id.continue_card_background);
                                    ViewGroup.LayoutParams args = cardBackground.getLayoutParams();
                                    args.height = cardContent.getHeight();
                                    cardBackground.setLayoutParams(args);

                                    cardParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                        });

                        continueCardView.setVisibility(View.VISIBLE);
                    }

                    return;
                } else {
                    // Hidden only when it is not already GONE, so a repeat call makes no layout
                    // change.
                    if (continueCardView.getVisibility() != View.GONE) {
                        continueCardView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
