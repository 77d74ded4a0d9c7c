/*
 * Runs the screen shown after a drill ends, for classic, easy, arcade, standalone custom drills
 * and drills inside custom programs. onCreateView reads the score and statistics from the fragment
 * arguments and decides which drill kind applies. It then picks the colors, layout, headline
 * message and details rows, and either counts the scores up over time through DrillResultsHandler
 * and animateScoreStep or jumps to the final values with showResultsImmediately. Both paths end in
 * showMoreDetails, which sets resultsShown and, half a second later, may show helper overlays or a
 * help dialog. Retry, next and back rebuild argument bundles from the drill fields set in
 * onCreateView, and for custom programs onCreateView wraps its work in a beginUpdate/endUpdate
 * pair on the progress store.
 */
package com.zalberio.completeeartrainer.fragments;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.CustomProgram;
import com.zalberio.completeeartrainer.CustomProgramChapter;
import com.zalberio.completeeartrainer.CustomProgramDrill;
import com.zalberio.completeeartrainer.CustomProgramHelper;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completeeartrainer.fragments.customdrills.OptionsFragment;

import f.s.o_2;

import trainer.app.core.Analytics;
import trainer.app.core.ArcadeDrill;
import trainer.app.core.ColorUtils;
import trainer.app.core.CustomDrill;
import trainer.app.core.EasyDrill;
import trainer.app.core.LevelDrill;
import trainer.app.core.ProgressStore;
import trainer.app.core.helpers.HelperDialogs;
import trainer.app.core.helpers.HelperPrefs;
import trainer.common.support.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One drill kind is filled in by onCreateView: classicDrill, easyDrill, arcadeDrill, or
 * customDrill (either standalone or taken from customProgram). Nearly every method branches on
 * which of these fields is non-null, usually testing them in the order classic, easy, arcade,
 * custom program, standalone custom drill. State lives in public fields so that the anonymous
 * listeners, posted runnables and the static handler can all read and update it.
 */
public class DrillResultsFragment extends BaseFragment {

    // The results screen has two modes:
    // - results (the score and basic stats over an animated background)
    // - details (several items about the score and stats): the user can click on the
    //   different elements to pop up related info, or on the statistics to switch
    //   between percentages and numbers

    public final static int DEFAULT_INT = 0;

    /**
     * Set only when a non-empty custom program UID arrives in the arguments. It provides
     * validation and the program map, and reloadCustomProgram uses it again to fetch a fresh copy
     * of the program.
     */
    public CustomProgramHelper customProgramHelper;

    /**
     * Decides where back navigation goes for custom drills: true opens the drill list (program
     * drills list or quick custom drills list), false opens the options screen. It is also
     * forwarded on retry and forced to true after a standalone drill is saved.
     */
    public boolean comingDirectlyFromCustomDrillCard;
    /**
     * Only relevant for standalone custom drills: read from the arguments, forwarded unchanged on
     * retry and on back to the options screen, and reset to false once the drill is saved.
     */
    public boolean comingFromCustomTrainingWizard;

    // Handler used for slowly animating the score
    public static class DrillResultsHandler extends Handler {

        /**
         * Held weakly so queued delayed messages do not keep the fragment alive. onDestroyView
         * also sets this field to null, and handleMessage checks for null, so messages arriving
         * after destruction do nothing.
         */
        public WeakReference<DrillResultsFragment> fragmentRef;

        public DrillResultsHandler(DrillResultsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Every message advances the score animation by one step, whatever its code.
         * animateScoreStep schedules the next message itself, so the two form a loop that ticks
         * about every 20 ms until all counters reach their targets.
         */
        @Override
        public void handleMessage(Message msg) {
            if (fragmentRef != null) {
                fragmentRef.get().animateScoreStep();
            }
        }
    }

    /**
     * Created only on the animated path (first entry without saved state and not a fragment
     * return). It stays null when the results are shown at once, which is why onDestroyView checks
     * it before use.
     */
    public DrillResultsHandler handler;

    /**
     * Number of earned stars, 0 to 5, read from the arguments only for classic and easy drills and
     * for custom programs with stars enabled. It stays 0 for arcade and standalone custom drills.
     */
    public int stars = 0;
    /**
     * Score without the time bonus, used only for the count-up and the details row. For example, a
     * score of 1200 with a time bonus of 300 gives a baseScore of 900.
     */
    public int baseScore;
    /**
     * Time bonus from the arguments, clamped to 0 when negative, so the time bonus counter and row
     * never show a negative value.
     */
    public int timeBonus;
    /**
     * Final score exactly as received, for every drill kind including arcade. It feeds the share
     * text, the total score counter and the score saved with a standalone custom drill.
     */
    public int totalScore;
    /**
     * Best score before this run, as received in the arguments. A value of 0 hides both high score
     * rows in the details view.
     */
    public int previousScore = 0;
    /**
     * Star count of the previous best. It decides whether the perfect-score or required-stars
     * messages count as a new achievement.
     */
    public int previousScoreNumberOfStars = 0;
    /**
     * Milliseconds by which the average response time went over the limit, computed only when the
     * required stars were missed. It stays 0 otherwise and drives both the "too slow" messages and
     * the time-to-earn-stars row.
     */
    public int timeOverLimit;
    /**
     * How many more correct answers were needed for the required stars. It stays 0 when the
     * requirement was met by accuracy or the drill kind has no such requirement.
     */
    public int questionsToEarnStars;
    /**
     * View id of the one details helper text currently expanded, or -1 when none is open. It is
     * saved with the instance state so the same helper reopens after recreation.
     */
    public int displayedDetailsHelper = -1;
    /**
     * Value currently shown by the base score counter. Together with the later pairs, each
     * counter's start field holds the uptime when that phase began, and 0 means the phase has not
     * started yet.
     */
    public int animatedScore = 0;
    public int scoreAnimationStart = 0;
    public int animatedTimeBonus = 0;
    public int timeBonusAnimationStart = 0;
    public int animatedTotalScore = 0;
    public int totalScoreAnimationStart = 0;
    /**
     * Which of two random "failed drill" texts was chosen, or -1 when no random choice was made.
     * It is saved in the instance state so a rotation does not switch the text.
     */
    public int randomDrcmIndex = -1;

    /**
     * True when this run beat the previous best, as reported by the arguments. It selects
     * messages, the high score icon and row, and the extra high score animation at the end of the
     * count-up.
     */
    public boolean highScore = false;
    public boolean equalScore = false;
    public boolean firstTimeCompleted = false;

    /**
     * Drill number remembered when a locked drill triggers the unlock offer.
     * resumeDrillAfterUnlock starts it afterwards as an easy or classic drill.
     */
    public int pendingDrillNumber;

    /**
     * Becomes true exactly once, inside showMoreDetails. Taps and key presses use it to tell
     * "finish the animation" from "open the details", and it stops the final-state code from
     * running twice.
     */
    public boolean resultsShown = false;
    /**
     * True while the details container replaces the results layout. The back, up, close and
     * dismiss handlers check it first.
     */
    public boolean displayingDetails;
    /**
     * Whether the per-item statistics show right/total counts instead of percentages.
     * setStatisticsAsNumbers updates it, and it is saved across recreation.
     */
    public boolean displayingStatisticsAsNumbers;

    /**
     * Secondary color of the drill kind, used to tint the earned stars and the total score text.
     */
    public int accentColor;

    public LevelDrill classicDrill;
    public EasyDrill easyDrill;
    public ArcadeDrill arcadeDrill;

    public CustomDrill customDrill;
    /**
     * Progress store, fetched only for custom programs. onCreateView brackets its work with
     * beginUpdate/endUpdate on it, and reloadCustomProgram raises its reloading flag while
     * refreshing.
     */
    public ProgressStore programSession;
    public CustomProgram customProgram;
    public CustomProgramChapter customProgramChapter;
    public CustomProgramDrill customProgramDrill;
    public String customProgramUID;
    public String customProgramChapterUID;
    public String customProgramDrillUID;
    public String customDrillUID;
    /**
     * False only for a standalone custom drill that has not been saved yet. That state enables the
     * save menu action and the "*" marker next to the title.
     */
    public boolean customDrillSaved;

    public LinearLayout resultsLayout;
    public LinearLayout detailsContainer;
    public LinearLayout detailsLayout;
    public TextView scoreTextView;
    public TextView timeBonusTextView;
    public TextView totalScoreTextView;

    /**
     * Extra "*" view added to the activity's fragment container, outside this fragment's own view
     * tree, so it must be removed explicitly.
     */
    public TextView unsavedMarkerView;

    public long startTime;

    /**
     * Builds the share text from a template chosen by drill kind: classic, easy, arcade, then
     * custom program. For example, a classic drill at level 2, chapter 3, index 4 with a total
     * score of 1500 fills the template with 2, 3, 4 and 1500.
     */
    @Override
    public String getShareText() {
        if (classicDrill != null) {
            return String.format(
                getResources().getString(R.string.share_score_drill),
                classicDrill.level,
                classicDrill.chapter,
                classicDrill.index,
                totalScore
            );
        }
        if (easyDrill != null) {
            return String.format(
                getResources().getString(R.string.share_easy_score_drill),
                easyDrill.chapter,
                easyDrill.index,
                totalScore
            );
        }

        if (arcadeDrill != null) {
            return String.format(
                getResources().getString(R.string.share_arcade_score_drill),
                arcadeDrill.number,
                totalScore
            );
        }

        // Custom program shares include the program name and share UID. Programs with chapters
        // also add the chapter number and the drill number within that chapter.
        if (customProgram != null) {
            if (customProgram.isWithChapters()) {
                return String.format(
                    getResources().getString(R.string.share_custom_program_score_drill),
                    customProgram.getDisplayName(-1),
                    customProgram.getShareUID(),
                    customProgram.getChapterNumber(customProgramChapterUID),
                    customProgramChapter.getDrillNumber(customProgramDrillUID),
                    totalScore
                );
            } else {
                return String.format(
                        getResources().getString(R.string.share_custom_program_score_drill_no_chapter),
                        customProgram.getDisplayName(-1),
                        customProgram.getShareUID(),
                        customProgram.getDrillNumber(customProgramDrillUID),
                        totalScore
                );
            }
        }

        // A standalone custom drill has no share template, so null is returned.
        return null;
    }

    /**
     * Looks up a string resource named "drill_type_" followed by the numeric drill type, for
     * example "drill_type_5" for type 5. The type comes from whichever drill field is set, and
     * custom program drills use the type of their custom drill.
     */
    @Override
    public String getDrillTypeName() {
        int drillType;
        if (classicDrill != null) {
            drillType = classicDrill.getType();
        } else if (easyDrill != null) {
            drillType = easyDrill.getType();
        } else if (arcadeDrill != null) {
            // The arcade drill type is computed once and cached
            if (arcadeDrill.type == 0) {
                arcadeDrill.type = ArcadeDrill.typeOf(arcadeDrill.number);
            }
            drillType = arcadeDrill.type;
        } else {
            drillType = (customProgram != null ? customProgramDrill.getCustomDrill() : customDrill).type;
        }
        return getResources().getString(
            getResources().getIdentifier(
                "drill_type_" + drillType,
                "string",
                activity.getApplicationContext().getPackageName()
            ) // getIdentifier
        );
    }

    @Override
    public String getDrillNumberText() {
        // Builds the dotted drill number by kind: classic "level.chapter.index" such as "2.3.4",
        // easy "chapter.index", arcade through its own template, custom programs "chapter.drill"
        // or just the drill number when there is no chapter. A standalone custom drill gets the
        // generic custom drill title instead.
        return classicDrill != null ?
                String.format(
                    getResources().getString(R.string.drill_number),
                    classicDrill.level+"."+classicDrill.chapter+"."+classicDrill.index
                ) : easyDrill != null ?
                        String.format(
                            getResources().getString(R.string.drill_number),
                            easyDrill.chapter+"."+easyDrill.index
                        ) : arcadeDrill != null ?
                                String.format(
                                    getResources().getString(R.string.arcade_drill_number),
                                    arcadeDrill.number
                                ) : (
                                    customProgram != null ?
                                        String.format(
                                            getResources().getString(R.string.drill_number),
                                            customProgramChapter != null ?
                                                customProgram.getChapterNumber(customProgramChapterUID)+"."+
                                                    customProgramChapter.getDrillNumber(customProgramDrillUID) :
                                                customProgram.getDrillNumber(customProgramDrillUID)
                                        ) : getResources().getString(R.string.title_customdrill)
                                );
    }

    /**
     * Refresh is always disabled on this screen. Save is enabled only while customDrill is set and
     * not saved, and because drills from a program are marked as saved in onCreateView, this means
     * an unsaved standalone drill. Every other action is left to the activity.
     */
    @Override
    public boolean isMenuActionEnabled(int id) {
        if (id == R.id.menu_refresh) {
            return false;
        } else if (id == R.id.menu_save) {
            return customDrill != null && !customDrillSaved;
        } else {
            return activity.isMenuItemEnabled(id);
        }
    }

    /**
     * Called after the unlock flow. If the app is still not the full version while the offer
     * remains available, nothing happens. Otherwise the drill stored in pendingDrillNumber starts
     * as easy when easyDrill is set, and as classic in all other cases.
     */
    @Override
    public void resumeDrillAfterUnlock() {
        if (!app.fullVersion && app.unlockOffer.isAvailable()) {
            return;
        }

        if (easyDrill != null) {
            startEasyDrill(pendingDrillNumber);
        } else {
            startClassicDrill(pendingDrillNumber);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Time at which the results view was created
        startTime = SystemClock.uptimeMillis();

        Bundle args = getArguments();

        // Without a real saved state, a bundle nested in the arguments under "savedInstanceState"
        // is used in its place. The restore logic below then treats both sources the same way.
        if (savedInstanceState == null && args != null) {
            savedInstanceState = args.getBundle("savedInstanceState");
        }

        // Nothing can be shown without arguments, so the problem is logged, the main screen opens
        // and no view is returned.
        if (args == null) {
            ViewUtils.logException(new IllegalStateException(
                "DrillResultsFragment called without args"
            ));
            activity.switchToFragment(MainFragment.class, null);
            return null;
        }

        customProgramUID = args.getString("customProgramUID");
        // An empty UID is treated like a missing one, and the drill is then handled as standalone
        // or built-in.
        if (customProgramUID != null && !customProgramUID.isEmpty()) {
            programSession = app.getProgressStore();
            customProgramHelper = app.getCustomProgramHelper();

            // UIDs from the saved state win over the arguments. This keeps a chapter UID that
            // reloadCustomProgram corrected, because onSaveInstanceState writes the current
            // values.
            if (savedInstanceState != null && savedInstanceState.getString("customProgramUID") != null) {
                customProgramUID = savedInstanceState.getString("customProgramUID");
                customProgramChapterUID = savedInstanceState.getString("customProgramChapterUID");
                customProgramDrillUID = savedInstanceState.getString("customProgramDrillUID");
            } else {
                customProgramUID = args.getString("customProgramUID");
                customProgramChapterUID = args.getString("customProgramChapterUID");
                customProgramDrillUID = args.getString("customProgramDrillUID");
            }

            // Every return between here and the end of onCreateView first calls endUpdate on this
            // session, so beginUpdate and endUpdate stay paired.
            programSession.beginUpdate();
            // When the program, chapter or drill does not validate, the session update is closed
            // and no view is returned.
            if (!customProgramHelper.validate(
                    activity,
                    customProgramUID,
                    customProgramChapterUID,
                    customProgramDrillUID)) {
                programSession.endUpdate();
                return null;
            }
            // The chapter is looked up only when a chapter UID exists. The drill is then taken
            // from that chapter, or from the program's top level when there is no chapter.
            customProgram = (CustomProgram) customProgramHelper.getPrograms().get(customProgramUID);
            if (customProgramChapterUID != null) {
                customProgramChapter = customProgram.getChapter(customProgramChapterUID);
            }
            if (customProgramDrillUID != null) {
                customProgramDrill = customProgramChapter != null ?
                    customProgramChapter.getDrill(customProgramDrillUID) :
                    customProgram.getDrill(customProgramDrillUID);
            }
        }

        String error = null;
        // A program drill supplies its own CustomDrill and counts as saved, so the save action and
        // the unsaved marker never apply to it.
        if (customProgram != null) {
            customDrill = customProgramDrill.getCustomDrill();
            comingDirectlyFromCustomDrillCard = args.getBoolean("comingDirectlyFromCustomDrillCard", false);
            customDrillSaved = true;
        } else {
            // A standalone custom drill is passed as JSON in the "tempCustomDrill" preference. It
            // is read only when the "customDrill" flag in the arguments is true.
            String jsonCustomDrill = args.getBoolean("customDrill", false) ?
                App.getPreference("tempCustomDrill", null)
             : null;
            customDrillSaved = false;
            if (jsonCustomDrill != null) {
                customDrill = new CustomDrill(jsonCustomDrill);
                comingDirectlyFromCustomDrillCard = args.getBoolean("comingDirectlyFromCustomDrillCard", false);
                comingFromCustomTrainingWizard = args.getBoolean("comingFromCustomTrainingWizard", false);
                // A UID in the arguments takes priority. Otherwise a UID in the saved state marks
                // the drill as saved, which covers a drill saved on this screen before recreation.
                // In that case the wizard flag is still read from the arguments.
                if (args.getString("customDrillUID") != null) {
                    customDrillSaved = true;
                    customDrillUID = args.getString("customDrillUID");
                } else if (savedInstanceState != null && savedInstanceState.getString("customDrillUID") != null) {
                    customDrillSaved = true;
                    customDrillUID = savedInstanceState.getString("customDrillUID");
                    comingDirectlyFromCustomDrillCard = savedInstanceState.getBoolean("comingDirectlyFromCustomDrillCard", false);
                    comingFromCustomTrainingWizard = args.getBoolean("comingFromCustomTrainingWizard", false);
                }
            } else {
                // A missing "drillNumber" key reads as 0, which is reported as an error below.
                int drillNumber = args.getInt("drillNumber");

                // No drill number --> error
                if (drillNumber == 0) {
                    error = "drillNumber must be passed to the fragment.";
                } else {
                    // Depending on the arguments, we have a classic, easy or arcade drill
                    if (args.getBoolean("isAnEasyDrill", false)) {
                        // The easy flag decides first. Otherwise drill numbers below 111 become
                        // arcade drills and 111 or higher become classic drills, so 57 would be
                        // arcade and 113 classic.
                        easyDrill = new EasyDrill(drillNumber);
                    } else {
                        if (drillNumber < 111) {
                            arcadeDrill = new ArcadeDrill(drillNumber);
                        } else {
                            classicDrill = new LevelDrill(drillNumber);
                        }
                    }
                }
            }
        }

        // The error is logged, the session update is closed when a program was opened, and the
        // main screen replaces this one.
        if (error != null) {
            ViewUtils.logException(new IllegalStateException(error));
            if (customProgram != null) {
                programSession.endUpdate();
            }
            activity.switchToFragment(MainFragment.class, null);
            return null;
        }

        // Depending on the drill, we use different colors and layouts
        int layout;
        int actionBarColor;
        // Both the action bar color and the accent color follow the same priority: custom program,
        // arcade, standalone custom drill, then easy or classic, using the drill's color index for
        // the last two.
        if (customProgram != null) {
            actionBarColor = CustomProgramHelper.getActionBarColor(activity, customProgram);
        } else if (arcadeDrill != null) {
            actionBarColor = ViewUtils.getThemeColor(activity,
                R.attr.App_ActionBarArcadeColor
            );
        } else if (customDrill != null) {
            actionBarColor = ViewUtils.getThemeColor(activity,
                R.attr.App_ActionBarCustomDrillsColor
            );
        } else {
            if (easyDrill != null) {
                actionBarColor = ColorUtils.getEasyActionBarColor(activity,
                    easyDrill.getColorIndex()
                );
            } else {
                actionBarColor = ColorUtils.getActionBarColor(activity,
                    classicDrill.getColorIndex()
                );
            }
        }

        if (customProgram != null) {
            accentColor = CustomProgramHelper.getSecondaryColor(activity, customProgram);
        } else if (arcadeDrill != null) {
            accentColor = ViewUtils.getThemeColor(activity,
                R.attr.App_SecondaryArcadeColor
            );
        } else if (customDrill != null) {
            accentColor = ViewUtils.getThemeColor(activity,
                R.attr.App_SecondaryCustomDrillsColor
            );
        } else {
            if (easyDrill != null) {
                accentColor = ColorUtils.getEasySecondaryColor(activity,
                    easyDrill.getColorIndex()
                );
            } else {
                accentColor = ColorUtils.getSecondaryColor(activity,
                    classicDrill.getColorIndex()
                );
            }
        }

        // Classic, easy and star-enabled custom programs use the layout with stars. Arcade has its
        // own layout, and standalone custom drills and programs without stars use the no-stars
        // layout.
        if (classicDrill != null || easyDrill != null) {
            layout = R.layout.fragment_drill_results;
        } else if (customProgram != null && customProgram.areStarsEnabled()) {
            layout = R.layout.fragment_drill_results;
        } else {
            if (arcadeDrill != null) {
                layout = R.layout.fragment_arcade_drill_results;
            } else {
                layout = R.layout.fragment_drill_results_no_stars;
            }
        }

        // Initialize the view
        rootView = createContentView(R.layout.fragment_base, layout, container, actionBarColor);

        resultsLayout = (LinearLayout)rootView.findViewById(R.id.drill_results_layout);
        detailsContainer = (LinearLayout)rootView.findViewById(R.id.drill_results_details_container);
        detailsLayout = (LinearLayout)rootView.findViewById(R.id.drill_results_details_layout);

        // For arcade mode and custom drills, we just have a "retry" button
        if (arcadeDrill != null || customProgram == null && customDrill != null) {
            // Because && binds tighter than ||, this applies to arcade drills and to standalone
            // custom drills. Both the results layout and the details layout hide Next and the left
            // Retry and show only the right-hand Retry.
            resultsLayout.findViewById(R.id.next).setVisibility(View.GONE);
            resultsLayout.findViewById(R.id.retry).setVisibility(View.GONE);
            resultsLayout.findViewById(R.id.retry_right).setVisibility(View.VISIBLE);

            detailsContainer.findViewById(R.id.next).setVisibility(View.GONE);
            detailsContainer.findViewById(R.id.retry).setVisibility(View.GONE);
            detailsContainer.findViewById(R.id.retry_right).setVisibility(View.VISIBLE);
        }

        // The details layout has a max width
        LinearLayout.LayoutParams detailsLayoutParameters = (LinearLayout.LayoutParams)detailsLayout.getLayoutParams();
        // The details width is the smaller of the content width and the maximum dimension. For
        // example, a 1080 px content width with a 720 px maximum gives 720 px.
        detailsLayoutParameters.width = Math.min(
            activity.screen.getContentWidth(),
            getResources().getDimensionPixelSize(R.dimen.drillResultsDetails_layout_maxWidth)
        );
        detailsLayout.setLayoutParams(detailsLayoutParameters);

        // Clicks are handled in onClick()
        resultsLayout.setOnClickListener(this);

        // Back button
        resultsLayout.findViewById(R.id.back).setOnClickListener(this);
        // Each of the two layouts has its own back button, and both go through onClick so behavior
        // matches in either mode.
        detailsContainer.findViewById(R.id.back).setOnClickListener(this);

        // Retry (and next, when there is one)
        if (arcadeDrill != null || customProgram == null && customDrill != null) {
            // The click wiring uses the same condition as the visibility above, so only buttons
            // that can be visible get listeners.
            resultsLayout.findViewById(R.id.retry_right).setOnClickListener(this);
            detailsContainer.findViewById(R.id.retry_right).setOnClickListener(this);
        } else {
            resultsLayout.findViewById(R.id.retry).setOnClickListener(this);
            detailsContainer.findViewById(R.id.retry).setOnClickListener(this);

            resultsLayout.findViewById(R.id.next).setOnClickListener(this);
            detailsContainer.findViewById(R.id.next).setOnClickListener(this);
        }

        // Stars are read only where stars are displayed. Otherwise stars stays 0, which still
        // counts as "fewer than 3" in the help checks of showMoreDetails.
        if (classicDrill != null || easyDrill != null) {
            stars = args.getInt("stars");
        } else if (customProgram != null && customProgram.areStarsEnabled()) {
            stars = args.getInt("stars");
        }

        // Initialize the score TextViews
        if (arcadeDrill == null) {
            // baseScore and timeBonus are only useful for the initial score animation,
            // totalScore is the value we need after the animation has completed
            baseScore = args.getInt("score");
            // The time bonus is subtracted only when positive, so a negative bonus leaves
            // baseScore equal to the full score.
            if (args.getInt("timeBonus") > 0) {
                baseScore -= args.getInt("timeBonus");
            }

            scoreTextView = (TextView)resultsLayout.findViewById(R.id.score);
        }

        if (arcadeDrill == null) {
            // Arcade drills skip both score pieces. Their scoreTextView and timeBonusTextView stay
            // null, and the animation and immediate display never touch them when arcadeDrill is
            // set.
            timeBonus = args.getInt("timeBonus");
            if (timeBonus < 0) {
                timeBonus = 0;
            }
            timeBonusTextView = (TextView)resultsLayout.findViewById(R.id.time_bonus);
        }

        totalScore = args.getInt("score");
        totalScoreTextView = (TextView)resultsLayout.findViewById(R.id.total_score);
        // The total score always takes the accent color, and its view is found in both the stars
        // and no-stars layouts.
        totalScoreTextView.setTextColor(accentColor);

        // Full screen background image
        ImageView background = (ImageView)rootView.findViewById(R.id.background_image);
        Analytics.loadImage("drill_results_background.png", background);
        int backgroundImageTint = ViewUtils.getThemeColor(activity, R.attr.App_DrillResultsBackgroundImageTint);
        // A theme color of 0 is treated as "no tint", and the image keeps its own colors.
        if (backgroundImageTint != 0) {
            ViewUtils.tint(background, backgroundImageTint);
        }

        // Tint the empty stars
        if (classicDrill != null) {
            // Only classic drills tint the empty star outlines. Easy and program layouts keep
            // their default outline color.
            int starsTint = ViewUtils.getThemeColor(activity, R.attr.App_DrillResultsStarTint);
            if (starsTint != 0) {
                ViewUtils.tint((ImageView)resultsLayout.findViewById(R.id.star1_0), starsTint);
                ViewUtils.tint((ImageView)resultsLayout.findViewById(R.id.star2_0), starsTint);
                ViewUtils.tint((ImageView)resultsLayout.findViewById(R.id.star3_0), starsTint);
                ViewUtils.tint((ImageView)resultsLayout.findViewById(R.id.star4_0), starsTint);
                ViewUtils.tint((ImageView)resultsLayout.findViewById(R.id.star5_0), starsTint);
            }
        }

        // Flags and previous-best values from the drill screen. The headline messages, the high
        // score rows and the final high score animation all depend on them.
        highScore = args.getBoolean("highScore");
        equalScore = args.getBoolean("equalScore");
        firstTimeCompleted = args.getBoolean("firstTimeCompleted");
        previousScore = args.getInt("previousScore");
        previousScoreNumberOfStars = args.getInt("previousScoreNumberOfStars");

        // Color the info icons and high score icon
        int infosIconsTint = ViewUtils.getThemeColor(activity, R.attr.App_DrillResultsInfosIconTint);
        // With no tint color configured, the icons keep their default colors. The high score icon
        // is tinted only when a high score was reached.
        if (infosIconsTint != 0) {
            ViewUtils.tint((ImageView)resultsLayout.findViewById(R.id.correct_answers_icon), infosIconsTint);
            ViewUtils.tint((ImageView)resultsLayout.findViewById(R.id.average_response_time_icon), infosIconsTint);

            if (highScore) {
                ViewUtils.tint((ImageView)resultsLayout.findViewById(R.id.high_score_icon), infosIconsTint);
            }
        }

        // Time over the limit, when the required stars were not earned

        // Classic drill
        if (classicDrill != null && stars < 3 && args.getInt("averageResponseTime") > LevelDrill.getTimeLimit(args.getInt("drillNumber"))) {
            // Classic drills with fewer than 3 stars and an average above the drill's limit store
            // the excess. For example, an average of 5400 ms against a 4000 ms limit gives 1400.
            timeOverLimit = (args.getInt("averageResponseTime") - LevelDrill.getTimeLimit(args.getInt("drillNumber")));
        }
        // Easy drill
        if (easyDrill != null && stars < 3 && args.getInt("averageResponseTime") > 8000) {
            // Easy drills use a fixed 8000 ms limit, so an average of 9500 ms with fewer than 3
            // stars gives 1500.
            timeOverLimit = (args.getInt("averageResponseTime") - 8000);
        }
        // Custom program
        if (customProgram != null && customDrill.hasForcedTimeLimit() &&
                customProgram.isProgressionEnabled() &&
                stars < customProgram.getRequiredStars() &&
                args.getInt("averageResponseTime") >
                    customDrill.getTimeLimit()
        ) {
            // In custom programs the excess is computed only when the drill forces a time limit,
            // progression is enabled and the stars fell short of the program's required count.
            timeOverLimit = (
                args.getInt("averageResponseTime") -
                    customDrill.getTimeLimit()
            );
        }

        // Missing correct answers, when the required stars were not earned

        // Classic drill
        if (
            classicDrill != null &&
            stars < 3 &&
            args.getInt("numberOfQuestions") -
                LevelDrill.getMaxMistakes(args.getInt("numberOfQuestions"), 3) >
            args.getInt("numberOfCorrectQuestions")
        ) {
            // Needed correct answers = questions − correct − allowed mistakes for 3 stars. For
            // example, 20 questions, 2 allowed mistakes and 15 correct give 20 − 15 − 2 = 3. The
            // condition above keeps the result positive.
            questionsToEarnStars = (
                args.getInt("numberOfQuestions") -
                args.getInt("numberOfCorrectQuestions") -
                LevelDrill.getMaxMistakes(args.getInt("numberOfQuestions"), 3)
            );
        }
        // Easy drill
        if (
            easyDrill != null &&
            stars < 3 &&
            args.getInt("numberOfQuestions") -
                EasyDrill.getMaxMistakes(args.getInt("numberOfQuestions"), 3) >
            args.getInt("numberOfCorrectQuestions")
        ) {
            // Same formula for easy drills, with the mistake allowance from EasyDrill.
            questionsToEarnStars = (
                args.getInt("numberOfQuestions") -
                    args.getInt("numberOfCorrectQuestions") -
                    EasyDrill.getMaxMistakes(args.getInt("numberOfQuestions"), 3)
            );
        }
        // Custom program
        if (
            customProgram != null &&
            customProgram.isProgressionEnabled() &&
            stars < customProgram.getRequiredStars() &&
            args.getInt("numberOfQuestions") -
                customDrill.getMaxMistakes(customProgram.getRequiredStars()) >
            args.getInt("numberOfCorrectQuestions")
        ) {
            // In custom programs the allowance depends on the program's required star count, and
            // the value is computed only when progression is enabled.
            questionsToEarnStars = (
                args.getInt("numberOfQuestions") -
                    args.getInt("numberOfCorrectQuestions") -
                    customDrill.getMaxMistakes(customProgram.getRequiredStars())
            );
        }

        // Now that we have all the relevant statistics, initialize the TextViews with the values.
        // Display additional information if needed
        // "Correct Answers"
        TextView textViewCorrectAnswers = (TextView)resultsLayout.findViewById(R.id.correct_answers);
        // The correct-answers count is wrapped in an emphasis font tag only when more correct
        // answers were needed. For example, 15 of 20 with a shortfall renders a colored "15"
        // followed by "/20".
        textViewCorrectAnswers.setText(Html.fromHtml(
            (
                questionsToEarnStars > 0 ?"<font color=\""+
                    ViewUtils.toHexColor(ViewUtils.getThemeColor(activity, R.attr.App_DrillResultsInfosEmphasisTextColor))+"\">" :
                    ""
            )+
            args.getInt("numberOfCorrectQuestions")+
            (
                questionsToEarnStars > 0 ?"</font>" :
                    ""
            )+
            "/"+
            args.getInt("numberOfQuestions")
        ));

        // "Average Response Time"
        String averageResponseTime = String.format(
            "%.3f", (double)args.getInt("averageResponseTime") / (double)1000
        )+"s";
        // For classic drills the average is highlighted and followed by " / limit" whenever it
        // exceeds the limit, whatever the star count. For example, 5.400s over a 4.000s limit
        // shows "5.400s / 4.000s".
        if (classicDrill != null && args.getInt("averageResponseTime") > LevelDrill.getTimeLimit(args.getInt("drillNumber"))) {
            averageResponseTime = "<font color=\""+
                ViewUtils.toHexColor(ViewUtils.getThemeColor(activity, R.attr.App_DrillResultsInfosEmphasisTextColor))+
                "\">"+averageResponseTime+"</font> / "+
                String.format(
                    "%.3f",
                    (double)LevelDrill.getTimeLimit(
                        args.getInt("drillNumber")
                    ) / (double)1000
            )+
            "s";
        }

        // Easy drills compare against the fixed 8000 ms, shown as 8.000s.
        if (easyDrill != null && args.getInt("averageResponseTime") > 8000) {
            averageResponseTime = "<font color=\""+
                ViewUtils.toHexColor(ViewUtils.getThemeColor(activity, R.attr.App_DrillResultsInfosEmphasisTextColor))+
                "\">"+averageResponseTime+"</font> / "+
                String.format(
                    "%.3f",
                        (double)8000 / (double)1000
                )+
                "s";
        }

        // For program drills this highlight depends only on the drill's time limit. The
        // forced-limit and progression conditions used for timeOverLimit do not apply here.
        if (customProgram != null && args.getInt("averageResponseTime") > customDrill.getTimeLimit()) {
            averageResponseTime = "<font color=\""+
                    ViewUtils.toHexColor(ViewUtils.getThemeColor(activity, R.attr.App_DrillResultsInfosEmphasisTextColor))+
                    "\">"+averageResponseTime+"</font> / "+
                    String.format(
                            "%.3f",
                            (double)customDrill.getTimeLimit() / (double)1000
                    )+
                    "s";
        }

        TextView textViewAverageResponseTime = (TextView)resultsLayout.findViewById(R.id.average_response_time);
        textViewAverageResponseTime.setText(Html.fromHtml(averageResponseTime));

        // Title / Text
        TextView title = (TextView)resultsLayout.findViewById(R.id.drill_results_title);
        final TextView text = (TextView)resultsLayout.findViewById(R.id.drill_results_text);

        // Detect the "required stars" value
        int requiredStars = 3;
        // Three stars are required by default. A custom program replaces this with its own
        // setting, which may be 0.
        if (customProgram != null) {
            requiredStars = customProgram.getRequiredStars();
        }

        // Star-based messages are used for classic, easy and arcade drills and for star-enabled
        // programs. Standalone custom drills and programs without stars fall to the simpler
        // messages in the else branch.
        if ((customDrill == null || customProgram != null) &&
                (customProgram == null || customProgram.areStarsEnabled())) {
            // Arcade drills have no stars, so only first completion, a beaten, equal or missed
            // high score choose the text.
            if (arcadeDrill != null) {
                if (firstTimeCompleted) {
                    title.setText(getResources().getString(R.string.drcm_first_time_title));
                    text.setText(getResources().getString(R.string.drcm_first_time_text));
                } else if (highScore) {
                    title.setText(getResources().getString(R.string.drcm_high_score_beaten_title));
                    text.setText(getResources().getString(R.string.drcm_high_score_beaten_text));
                } else if (equalScore) {
                    title.setText(getResources().getString(R.string.drcm_high_score_equal_title));
                    text.setText(getResources().getString(R.string.drcm_high_score_equal_text));
                } else {
                    title.setText(getResources().getString(R.string.drcm_high_score_not_beaten_title));
                    text.setText(getResources().getString(R.string.drcm_high_score_not_beaten_text));
                }
            } else if (stars == 5) {
                // A 5-star run counts as a new "perfect" when it is the first completion or the
                // previous best had fewer than 5 stars. Otherwise the high-score comparison
                // decides.
                if (firstTimeCompleted || previousScoreNumberOfStars < 5) {
                    title.setText(getResources().getString(R.string.drcm_perfect_five_stars_title));
                    text.setText(getResources().getString(R.string.drcm_perfect_five_stars_text));
                } else if (highScore) {
                    title.setText(getResources().getString(R.string.drcm_high_score_beaten_title));
                    text.setText(getResources().getString(R.string.drcm_high_score_beaten_text));
                } else if (equalScore) {
                    title.setText(getResources().getString(R.string.drcm_high_score_equal_title));
                    text.setText(getResources().getString(R.string.drcm_high_score_equal_text));
                } else {
                    title.setText(getResources().getString(R.string.drcm_perfect_high_score_not_beaten_title));
                    text.setText(getResources().getString(R.string.drcm_perfect_high_score_not_beaten_text));
                }
            } else if (stars > requiredStars) {
                // More stars than required. A first completion celebrates the result, and later
                // runs are judged by the high score.
                if (firstTimeCompleted) {
                    // Stars equal to 5 were handled above, so this branch means exactly 4 stars.
                    if (stars >= 4) {
                        title.setText(getResources().getString(R.string.drcm_almost_perfect_title));
                        text.setText(getResources().getString(R.string.drcm_almost_perfect_text));
                    } else {
                        // With required stars above 0, reaching them is the message, for example 3
                        // stars when 2 are required. With no requirement, the generic first-time
                        // text is used.
                        if (requiredStars > 0) {
                            title.setText(
                                    getResources().getString(R.string.drcm_required_stars_earned_title)
                            );
                            text.setText(
                                    String.format(
                                                    getResources().getString(R.string.drcm_required_stars_earned_text),
                                            requiredStars
                                    )
                            );
                        } else {
                            // No stars are required
                            title.setText(getResources().getString(R.string.drcm_first_time_title));
                            text.setText(getResources().getString(R.string.drcm_first_time_text));
                        }
                    }
                } else if (highScore) {
                    title.setText(getResources().getString(R.string.drcm_high_score_beaten_title));
                    text.setText(getResources().getString(R.string.drcm_high_score_beaten_text));
                } else if (equalScore) {
                    title.setText(getResources().getString(R.string.drcm_high_score_equal_title));
                    text.setText(getResources().getString(R.string.drcm_high_score_equal_text));
                } else {
                    title.setText(getResources().getString(R.string.drcm_high_score_not_beaten_title));
                    text.setText(getResources().getString(R.string.drcm_high_score_not_beaten_text));
                }
            } else if (stars == requiredStars) {
                // Exactly the required stars. The "earned" text appears when this is the first
                // completion or the previous best had fewer stars. Otherwise the high score
                // comparison picks the text.
                if (firstTimeCompleted || previousScoreNumberOfStars < stars) {
                    title.setText(
                        getResources().getString(R.string.drcm_required_stars_earned_title)
                    );
                    text.setText(
                        String.format(
                            getResources().getString(R.string.drcm_required_stars_earned_text),
                            stars
                        )
                    );
                } else if (highScore) {
                    title.setText(getResources().getString(R.string.drcm_high_score_beaten_title));
                    text.setText(getResources().getString(R.string.drcm_high_score_beaten_text));
                } else if (equalScore) {
                    title.setText(getResources().getString(R.string.drcm_high_score_equal_title));
                    text.setText(getResources().getString(R.string.drcm_high_score_equal_text));
                } else {
                    title.setText(getResources().getString(R.string.drcm_high_score_not_beaten_title));
                    text.setText(getResources().getString(R.string.drcm_high_score_not_beaten_text));
                }
            } else {
            // Below the required stars but with enough correct answers, so the average time was
            // the obstacle. An excess of up to 2000 ms gives the "a little too slow" text, for
            // example 1400, while 2500 gives the "too slow" text.
            if (timeOverLimit > 0 && questionsToEarnStars <= 0) {
                if (firstTimeCompleted || highScore || equalScore) {
                    if (timeOverLimit <= 2000) {
                        title.setText(getResources().getString(R.string.drcm_almost_title));
                        text.setText(getResources().getString(R.string.drcm_almost_a_little_too_slow_text));
                    } else {
                        title.setText(getResources().getString(R.string.drcm_almost_title));
                        text.setText(getResources().getString(R.string.drcm_almost_too_slow_text));
                    }
                } else {
                    title.setText(getResources().getString(R.string.drcm_high_score_not_beaten_title));
                    text.setText(getResources().getString(R.string.drcm_high_score_not_beaten_text));
                }
            } else if (questionsToEarnStars <= 4) {
                // A shortfall of 1 to 4 answers, or 0 when no shortfall was computed (for example
                // a program without progression), lands here. It shows "almost" on first
                // completion or an equal score, and "making progress" on a high score.
                if (firstTimeCompleted || equalScore) {
                    title.setText(
                        getResources().getString(R.string.drcm_almost_title)
                    );
                    text.setText(
                        String.format(
                            getResources().getString(R.string.drcm_almost_a_few_more_right_answers_text),
                            requiredStars
                        )
                    );
                } else if (highScore) {
                    title.setText(getResources().getString(R.string.drcm_making_progress_title));
                    text.setText(getResources().getString(R.string.drcm_making_progress_text));
                } else {
                    title.setText(getResources().getString(R.string.drcm_high_score_not_beaten_title));
                    text.setText(getResources().getString(R.string.drcm_high_score_not_beaten_text));
                }
            } else {
                // Five or more answers short. A first completion or a high score still gets an
                // encouraging text. A player who already met the requirement before sees the plain
                // "not beaten" text.
                if (firstTimeCompleted) {
                    title.setText(getResources().getString(R.string.drcm_first_time_title));
                    text.setText(getResources().getString(R.string.drcm_first_time_text));
                } else if (highScore) {
                    title.setText(getResources().getString(R.string.drcm_making_progress_title));
                    text.setText(getResources().getString(R.string.drcm_making_progress_text));
                } else {
                    if (previousScoreNumberOfStars >= requiredStars) {
                        title.setText(getResources().getString(R.string.drcm_high_score_not_beaten_title));
                        text.setText(getResources().getString(R.string.drcm_high_score_not_beaten_text));
                    } else {
                        // 50% chance of "keep practicing" or "take a break"
                        randomDrcmIndex = random.nextInt(2);
                        // A fresh random index is drawn every time, but an index saved before
                        // recreation replaces it, so the same text shows again.
                        if (savedInstanceState != null) {
                            int savedIndex = savedInstanceState.getInt("randomDRCMStore", -1);
                            if (savedIndex != -1) {
                                randomDrcmIndex = savedIndex;
                            }
                        }
                        title.setText(
                            getResources().getString(R.string.drcm_failed_drill_title)
                        );
                        // Index 0 shows the "keep practicing" text and index 1 the "take a break"
                        // text.
                        if (randomDrcmIndex == 0) {
                            text.setText(
                                getResources().getString(R.string.drcm_keep_practicing_text)
                            );
                        } else {
                            text.setText(
                                getResources().getString(R.string.drcm_take_a_break_text)
                            );
                        }
                    }
                }
            }
        } // else branch for fewer stars than required

        } else {
            // Custom drill, or custom program without stars
            if (customProgram == null && customDrillUID == null) {
                // An unsaved standalone custom drill always gets its own message, whatever the
                // results.
                title.setText(getResources().getString(R.string.drcm_unsaved_custom_drill_title));
                text.setText(getResources().getString(R.string.drcm_unsaved_custom_drill_text));
            } else if (!highScore && args.getInt("numberOfQuestions") == args.getInt("numberOfCorrectQuestions")) {
                title.setText(getResources().getString(R.string.drcm_perfect_high_score_not_beaten_title));
                text.setText(getResources().getString(R.string.drcm_perfect_high_score_not_beaten_text));
            } else if (args.getInt("numberOfQuestions") == args.getInt("numberOfCorrectQuestions")) {
                title.setText(getResources().getString(R.string.drcm_perfect_title));
                text.setText(getResources().getString(R.string.drcm_perfect_text));
            } else if (firstTimeCompleted) {
                title.setText(getResources().getString(R.string.drcm_first_time_title));
                text.setText(getResources().getString(R.string.drcm_first_time_text));
            } else if (highScore) {
                title.setText(getResources().getString(R.string.drcm_high_score_beaten_title));
                text.setText(getResources().getString(R.string.drcm_high_score_beaten_text));
            } else if (equalScore) {
                title.setText(getResources().getString(R.string.drcm_high_score_equal_title));
                text.setText(getResources().getString(R.string.drcm_high_score_equal_text));
            } else {
                title.setText(getResources().getString(R.string.drcm_high_score_not_beaten_title));
                text.setText(getResources().getString(R.string.drcm_high_score_not_beaten_text));
            }
        }

        // One emphasis color marks the details values that missed the requirement: stars, correct
        // answers and average time.
        int detailsHelperIconHighlightColor = ViewUtils.getThemeColor(activity, R.attr.App_DrillResultsDetailsEmphasisTextColor);

        // Stars
        if (classicDrill == null && easyDrill == null && (customProgram == null || !customProgram.areStarsEnabled())) {
            // Drills without stars hide the stars row. The view two positions after it in the
            // details layout is hidden too, which relies on a spacer sitting at that position in
            // the layout.
            detailsLayout.findViewById(R.id.details_stars_layout).setVisibility(View.GONE);
            // The elements are created with a little space between them, hide the space too
            detailsLayout.getChildAt(
                detailsLayout.indexOfChild(detailsLayout.findViewById(R.id.details_stars_layout)) + 2
            ).setVisibility(View.GONE);
        } else {
            detailsLayout.findViewById(R.id.details_stars_layout).setVisibility(View.VISIBLE);

            ((TextView)detailsLayout.findViewById(R.id.details_stars)).setText(
                (stars)+"/"+5
            );
            // The stars count is highlighted when it is below the required number, for example
            // "2/5" when 3 are required.
            if (stars < requiredStars) {
                ((TextView)detailsLayout.findViewById(R.id.details_stars)).setTextColor(
                    detailsHelperIconHighlightColor
                );
            }
            TextView details_stars_helper = ((TextView)detailsLayout.findViewById(R.id.details_stars_helper));
            // The helper text is the "required stars" text for built-in drills and progressively
            // unlocked programs, the "unlocked" variant for other programs with progression, and
            // the "not required" text when progression is off.
            details_stars_helper.setText(
                customProgram == null || customProgram.isProgressivelyUnlocked() ? String.format(
                    getResources().getString(R.string.drill_results_details_helpers_stars),
                    requiredStars
                ) :
                    (customProgram.isProgressionEnabled() ? String.format(
                        getResources().getString(R.string.drill_results_details_helpers_stars_unlocked),
                        requiredStars
                    ) : getResources().getString(R.string.drill_results_details_helpers_stars_not_required))
            );
            // Each tappable details row toggles its own helper text through toggleDetailsHelper,
            // and only one helper is open at a time.
            detailsLayout.findViewById(R.id.details_stars_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailsHelper(R.id.details_stars_helper);
                }
            });
        }

        // Score
        detailsLayout.findViewById(R.id.details_score_layout).setVisibility(View.VISIBLE);
        // The score row shows baseScore without the bonus, except for arcade drills, which show
        // the total score with an arcade-specific helper.
        if (arcadeDrill == null) {
            ((TextView)detailsLayout.findViewById(R.id.details_score)).setText(
                ""+(baseScore)
            );
            // Program drills with progression and a forced time limit, and all classic and easy
            // drills, get the helper that mentions the forced limit and required stars. Other
            // custom drills get the plain score helper.
            if (customDrill != null) {
                if (customProgram != null && customProgram.isProgressionEnabled() && customDrill.hasForcedTimeLimit()) {
                    ((TextView) detailsLayout.findViewById(R.id.details_score_helper)).setText(
                            String.format(
                                    getResources().getString(R.string.drill_results_details_helpers_score_forced_time_limit),
                                    requiredStars
                            )
                    );
                } else {
                    ((TextView) detailsLayout.findViewById(R.id.details_score_helper)).setText(
                            R.string.drill_results_details_helpers_score
                    );
                }
            } else {
                ((TextView)detailsLayout.findViewById(R.id.details_score_helper)).setText(
                    String.format(
                        getResources().getString(R.string.drill_results_details_helpers_score_forced_time_limit),
                            requiredStars
                    )
                );
            }
        } else {
            ((TextView)detailsLayout.findViewById(R.id.details_score)).setText(
                ""+(totalScore)
            );
            ((TextView)detailsLayout.findViewById(R.id.details_score_helper)).setText(
                R.string.drill_results_details_helpers_score_arcade
            );
        }
        detailsLayout.findViewById(R.id.details_score_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDetailsHelper(R.id.details_score_helper);
            }
        });

        // Time bonus
        if (arcadeDrill == null) {
            // The time bonus row exists only for non-arcade drills and shows the already clamped
            // value.
            detailsLayout.findViewById(R.id.details_time_bonus_layout).setVisibility(View.VISIBLE);
            ((TextView) detailsLayout.findViewById(R.id.details_time_bonus)).setText(
                    "" + (timeBonus)
            );
            // Custom drills can set "bonusPointsPerMs", and all other drills use 1. A value of 1
            // selects the singular helper text, and any other value is formatted into the general
            // text.
            int bonusPointsPerMs = 1;
            if (customDrill != null) {
                bonusPointsPerMs = customDrill.getIntProperty("bonusPointsPerMs", 1);
            }
            if (bonusPointsPerMs == 1) {
                ((TextView) detailsLayout.findViewById(R.id.details_time_bonus_helper)).setText(
                        R.string.drill_results_details_helpers_time_bonus_1point
                );
            } else {
                ((TextView) detailsLayout.findViewById(R.id.details_time_bonus_helper)).setText(
                        String.format(
                                getResources().getString(R.string.drill_results_details_helpers_time_bonus),
                                bonusPointsPerMs
                        )
                );
            }
            detailsLayout.findViewById(R.id.details_time_bonus_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailsHelper(R.id.details_time_bonus_helper);
                }
            });
        } else {
            detailsLayout.findViewById(R.id.details_time_bonus_layout).setVisibility(View.GONE);
        }

        // Total score
        if (arcadeDrill == null) {
            // The total score row repeats totalScore for non-arcade drills. Arcade drills already
            // show it in the score row, so their total row is hidden.
            detailsLayout.findViewById(R.id.details_total_score_layout).setVisibility(View.VISIBLE);
            ((TextView)detailsLayout.findViewById(R.id.details_total_score)).setText(
                    "" + (totalScore)
            );
            detailsLayout.findViewById(R.id.details_total_score_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailsHelper(R.id.details_total_score_helper);
                }
            });
        } else {
            detailsLayout.findViewById(R.id.details_total_score_layout).setVisibility(View.GONE);
        }

        // Previous high score (when it was beaten)
        if (highScore && previousScore > 0) {
            // The previous high score row appears only when this run beat a real earlier score
            // above 0. If the high score was not beaten, the other row below shows the standing
            // best instead.
            detailsLayout.findViewById(R.id.details_previous_high_score_layout).setVisibility(View.VISIBLE);
            ((TextView)detailsLayout.findViewById(R.id.details_previous_high_score)).setText(
                    "" + (previousScore)
            );

            detailsLayout.findViewById(R.id.details_previous_high_score_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailsHelper(R.id.details_previous_high_score_helper);
                }
            });
        } else {
            detailsLayout.findViewById(R.id.details_previous_high_score_layout).setVisibility(View.GONE);
        }

        // High score (when it was not beaten)
        if (!highScore && previousScore > 0) {
            // When the high score was not beaten, previousScore is still the best score, so it is
            // shown under the high score label.
            detailsLayout.findViewById(R.id.details_high_score_layout).setVisibility(View.VISIBLE);
            ((TextView)detailsLayout.findViewById(R.id.details_high_score)).setText(
                    "" + (previousScore)
            );

            detailsLayout.findViewById(R.id.details_high_score_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailsHelper(R.id.details_high_score_helper);
                }
            });
        } else {
            detailsLayout.findViewById(R.id.details_high_score_layout).setVisibility(View.GONE);
        }

        // Correct questions
        TextView details_correct_questions = ((TextView)detailsLayout.findViewById(R.id.details_correct_questions));
        details_correct_questions.setText(
            args.getInt("numberOfCorrectQuestions")+
                "/"+
                args.getInt("numberOfQuestions")
        );
        // The correct-answers value is highlighted only when more correct answers were needed.
        if (questionsToEarnStars > 0) {
            details_correct_questions.setTextColor(
                detailsHelperIconHighlightColor
            );
        }
        detailsLayout.findViewById(R.id.details_correct_questions_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDetailsHelper(R.id.details_correct_questions_helper);
            }
        });

        // Questions to earn required stars
        if (questionsToEarnStars > 0) {
            // The target is the minimum number of correct answers: questions minus allowed
            // mistakes, for example "18/20" for 20 questions and 2 allowed mistakes. The allowance
            // uses the same source per drill kind as questionsToEarnStars.
            detailsLayout.findViewById(R.id.details_questions_to_earn_required_stars_layout).setVisibility(View.VISIBLE);
            ((TextView) detailsLayout.findViewById(R.id.details_questions_to_earn_required_stars_text)).setText(
                    String.format(
                            getResources().getString(R.string.drill_results_details_questions_to_earn_required_stars),
                            requiredStars
                    )
            );
            ((TextView) detailsLayout.findViewById(R.id.details_questions_to_earn_required_stars_helper)).setText(
                    String.format(
                            getResources().getString(R.string.drill_results_details_helpers_questions_to_earn_required_stars),
                            requiredStars
                    )
            );
            ((TextView) detailsLayout.findViewById(R.id.details_questions_to_earn_required_stars)).setText(
                    (
                            args.getInt("numberOfQuestions") -
                                    (
                                            easyDrill != null ?
                                                    EasyDrill.getMaxMistakes(args.getInt("numberOfQuestions"), 3) :
                                                    (
                                                            classicDrill != null ?
                                                                    LevelDrill.getMaxMistakes(args.getInt("numberOfQuestions"), 3) :
                                                                    customDrill.getMaxMistakes(
                                                                            customProgram.getRequiredStars()
                                                                    )
                                                    )
                                    )
                    ) + "/" + args.getInt("numberOfQuestions")
            );
            detailsLayout.findViewById(R.id.details_questions_to_earn_required_stars_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailsHelper(R.id.details_questions_to_earn_required_stars_helper);
                }
            });
        } else {
            detailsLayout.findViewById(R.id.details_questions_to_earn_required_stars_layout).setVisibility(View.GONE);
        }

        // Minimum response time
        ((TextView)detailsLayout.findViewById(R.id.details_min_response_time)).setText(
            String.format(
                "%.3f", (double)args.getInt("minimumResponseTime") / (double)1000
            )+"s"
        );
        detailsLayout.findViewById(R.id.details_min_response_time_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDetailsHelper(R.id.details_min_response_time_helper);
            }
        });

        // Maximum response time
        ((TextView)detailsLayout.findViewById(R.id.details_max_response_time)).setText(
            String.format(
                "%.3f", (double)args.getInt("maximumResponseTime") / (double)1000
            )+"s"
        );
        detailsLayout.findViewById(R.id.details_max_response_time_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDetailsHelper(R.id.details_max_response_time_helper);
            }
        });

        // Average response time
        TextView details_average_response_time = ((TextView)detailsLayout.findViewById(R.id.details_average_response_time));
        // The details view highlights the average only when timeOverLimit is positive. The results
        // screen highlights it whenever the limit is exceeded.
        details_average_response_time.setText(
            String.format(
                "%.3f", (double)args.getInt("averageResponseTime") / (double)1000
            )+"s"
        );
        if (timeOverLimit > 0) {
            details_average_response_time.setTextColor(
                detailsHelperIconHighlightColor
            );
        }
        detailsLayout.findViewById(R.id.details_average_response_time_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDetailsHelper(R.id.details_average_response_time_helper);
            }
        });

        // High score response time (only for perfect drills that didn't beat or equal the high score)
        if (((classicDrill != null || easyDrill != null) && stars == 5 || customDrill != null && args.getInt("numberOfQuestions") == args.getInt("numberOfCorrectQuestions")) && !highScore && !equalScore) {
            // Shown for perfect runs (5 stars for classic and easy drills, all answers correct for
            // any custom drill) that neither beat nor equaled the high score.
            detailsLayout.findViewById(R.id.details_high_score_response_time_layout).setVisibility(View.VISIBLE);
            // Computed as limit − previousScore + baseScore, in seconds. For example, a 4000 ms
            // limit, a previous best of 2600 and a baseScore of 2300 give (4000 − 2600 + 2300) /
            // 1000 = 3.700s.
            if (classicDrill != null) {
                ((TextView) detailsLayout.findViewById(R.id.details_high_score_response_time)).setText(
                        String.format(
                                "%.3f",
                                (double) (LevelDrill.getTimeLimit(args.getInt("drillNumber")) - previousScore + baseScore) / (double) 1000
                        ) + "s"
                );
            } else if (easyDrill != null) {
                ((TextView) detailsLayout.findViewById(R.id.details_high_score_response_time)).setText(
                        String.format(
                                "%.3f",
                                (double) (8000 - previousScore + baseScore) / (double) 1000
                        ) + "s"
                );
            } else {
                ((TextView) detailsLayout.findViewById(R.id.details_high_score_response_time)).setText(
                        String.format(
                                "%.3f",
                                (double) (customDrill.getTimeLimit() - previousScore + baseScore) / (double) 1000
                        ) + "s"
                );
            }
            detailsLayout.findViewById(R.id.details_high_score_response_time_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailsHelper(R.id.details_high_score_response_time_helper);
                }
            });
        } else {
            detailsLayout.findViewById(R.id.details_high_score_response_time_layout).setVisibility(View.GONE);
        }

        // Time to earn required stars
        if (timeOverLimit > 0) {
            // Shown only when timeOverLimit is positive. The value is the limit for this drill
            // kind in seconds: the classic drill's own limit, 8.000s for easy drills, or the
            // custom drill's limit.
            detailsLayout.findViewById(R.id.details_time_to_earn_required_stars_layout).setVisibility(View.VISIBLE);
            ((TextView)detailsLayout.findViewById(R.id.details_time_to_earn_required_stars_text)).setText(
                    String.format(
                            getResources().getString(R.string.drill_results_details_time_to_earn_required_stars),
                            requiredStars
                    )
            );
            ((TextView)detailsLayout.findViewById(R.id.details_time_to_earn_required_stars_helper)).setText(
                    String.format(
                            getResources().getString(R.string.drill_results_details_helpers_time_to_earn_required_stars),
                            requiredStars
                    )
            );
            ((TextView)detailsLayout.findViewById(R.id.details_time_to_earn_required_stars)).setText(
                    String.format(
                            "%.3f",
                            (double)(classicDrill != null ?
                                LevelDrill.getTimeLimit(args.getInt("drillNumber")) :
                                (
                                    easyDrill != null ?
                                        8000 :
                                        customDrill.getTimeLimit()
                                )
                            ) / (double)1000
                    )+"s"
            );
            detailsLayout.findViewById(R.id.details_time_to_earn_required_stars_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailsHelper(R.id.details_time_to_earn_required_stars_helper);
                }
            });
        } else {
            detailsLayout.findViewById(R.id.details_time_to_earn_required_stars_layout).setVisibility(View.GONE);
        }

        LinearLayout details_items_layout = (LinearLayout) detailsLayout.findViewById(R.id.details_items_layout);
        // Per-item statistics keyed by string. Each item map holds "sortOrder", "name", "right"
        // and "wrong", and may hold melodic_, harmonic_, asc_, desc_ and 0_ to 3_ right/wrong
        // pairs for subrows.
        HashMap<String, HashMap> items =
            (HashMap<String, HashMap>) args.getSerializable("items");
        // Sort items by sortOrder
        ArrayList<HashMap> sortedItems = new ArrayList<>();
        // A simple insertion sort: each item goes before the first stored item with a larger
        // sortOrder, or at the end. Orders 3, 1, 2 end up as 1, 2, 3. Items with equal sortOrder
        // keep the HashMap's iteration order, which is unspecified.
        if (items != null) {
            for (String key : items.keySet()) {
                HashMap item = items.get(key);
                int addAtIndex = (int) item.get("sortOrder");
                boolean itemAdded = false;
                for (int i = 0; !itemAdded && i < sortedItems.size(); i++) {
                    if ((int) sortedItems.get(i).get("sortOrder") > addAtIndex) {
                        sortedItems.add(i, item);
                        itemAdded = true;
                    }
                }
                if (!itemAdded) {
                    sortedItems.add(item);
                }
            }
        }
        for (int i = 0; i < sortedItems.size(); i++) {
            HashMap item = sortedItems.get(i);
            int itemRight = (int) item.get("right");
            int itemTotal = (int) item.get("wrong") + itemRight;
            // The percentage is rounded. For example, 7 right and 2 wrong give 77.8, shown as 78%.
            // An item with no answers divides 0 by 0, giving NaN, and Math.round turns that into
            // 0%.
            int itemRightPercentage = Math.round(((float)itemRight / (float)itemTotal) * 100);

            boolean hasSubitems = false;

            // Inflated against the items layout for correct layout parameters but not attached
            // (false), then added explicitly so rows keep their order.
            View itemView = inflater.inflate(R.layout.drill_results_item, details_items_layout, false);
            ((TextView)itemView.findViewById(R.id.name)).setText(
                ColorUtils.getNameFormatter().format(
                    (String)item.get("name"),
                    false
                )
            );
            ((TextView)itemView.findViewById(R.id.value_percentage)).setText(
                (itemRightPercentage)+"%"
            );
            ((TextView)itemView.findViewById(R.id.value_numbers)).setText(
                itemRight+"/"+itemTotal
            );
            details_items_layout.addView(itemView);

            // Add subitems for melodic/harmonic
            if (item.get("melodic_right") != null) {
                // Melodic and harmonic rows always appear as a pair, melodic first. When only one
                // kind has data, a "- %" / "-" placeholder row stands in for the other.
                hasSubitems = true;

                int subItemRight = (int)item.get("melodic_right");
                int subItemTotal = (int) item.get("melodic_wrong") + subItemRight;
                int subItemRightPercentage = Math.round(((float)subItemRight / (float)subItemTotal) * 100);

                View subItemView = inflater.inflate(R.layout.drill_results_subitem, details_items_layout, false);
                ((TextView)subItemView.findViewById(R.id.name)).setText(
                        R.string.drill_results_details_items_melodic
                );
                ((TextView)subItemView.findViewById(R.id.value_percentage)).setText(
                        subItemRightPercentage+"%"
                );
                ((TextView)subItemView.findViewById(R.id.value_numbers)).setText(
                        subItemRight+"/"+subItemTotal
                );
                details_items_layout.addView(subItemView);

                // Melodic data exists but harmonic does not, so the harmonic placeholder follows
                // the real melodic row.
                if (item.get("harmonic_right") == null) {
                    subItemView = inflater.inflate(R.layout.drill_results_subitem,
                        details_items_layout, false
                    );
                    ((TextView)subItemView.findViewById(R.id.name)).setText(
                        R.string.drill_results_details_items_harmonic
                    );
                    ((TextView)subItemView.findViewById(R.id.value_percentage)).setText(
                        "- %"
                    );
                    ((TextView)subItemView.findViewById(R.id.value_numbers)).setText(
                        "-"
                    );
                    details_items_layout.addView(subItemView);
                }
            }
            if (item.get("harmonic_right") != null) {
                hasSubitems = true;

                // Harmonic data exists without melodic, so the melodic placeholder goes first to
                // keep the pair order.
                if (item.get("melodic_right") == null) {
                    View subItemView = inflater.inflate(R.layout.drill_results_subitem, details_items_layout, false);
                    ((TextView) subItemView.findViewById(R.id.name)).setText(
                            R.string.drill_results_details_items_melodic
                    );
                    ((TextView) subItemView.findViewById(R.id.value_percentage)).setText(
                            "- %"
                    );
                    ((TextView) subItemView.findViewById(R.id.value_numbers)).setText(
                            "-"
                    );
                    details_items_layout.addView(subItemView);
                }

                int subItemRight = (int)item.get("harmonic_right");
                int subItemTotal = (int) item.get("harmonic_wrong") + subItemRight;
                int subItemRightPercentage = Math.round(((float)subItemRight / (float)subItemTotal) * 100);

                View subItemView = inflater.inflate(R.layout.drill_results_subitem, details_items_layout, false);
                ((TextView)subItemView.findViewById(R.id.name)).setText(
                        R.string.drill_results_details_items_harmonic
                );
                ((TextView)subItemView.findViewById(R.id.value_percentage)).setText(
                        subItemRightPercentage+"%"
                );
                ((TextView)subItemView.findViewById(R.id.value_numbers)).setText(
                        subItemRight+"/"+subItemTotal
                );
                details_items_layout.addView(subItemView);

            }
            // Add subitems for ascending/descending
            if (item.get("asc_right") != null) {
                // Ascending and descending rows follow the same pairing rule as melodic and
                // harmonic, with ascending always first.
                hasSubitems = true;

                int subItemRight = (int)item.get("asc_right");
                int subItemTotal = (int) item.get("asc_wrong") + subItemRight;
                int subItemRightPercentage = Math.round(((float)subItemRight / (float)subItemTotal) * 100);

                View subItemView = inflater.inflate(R.layout.drill_results_subitem, details_items_layout, false);
                ((TextView)subItemView.findViewById(R.id.name)).setText(
                        R.string.drill_results_details_items_ascending
                );
                ((TextView)subItemView.findViewById(R.id.value_percentage)).setText(
                        subItemRightPercentage+"%"
                );
                ((TextView)subItemView.findViewById(R.id.value_numbers)).setText(
                        subItemRight+"/"+subItemTotal
                );
                details_items_layout.addView(subItemView);

                if (item.get("desc_right") == null) {
                    View subItemView2 = inflater.inflate(R.layout.drill_results_subitem, details_items_layout, false);
                    ((TextView) subItemView2.findViewById(R.id.name)).setText(
                            R.string.drill_results_details_items_descending
                    );
                    ((TextView) subItemView2.findViewById(R.id.value_percentage)).setText(
                            "- %"
                    );
                    ((TextView) subItemView2.findViewById(R.id.value_numbers)).setText(
                            "-"
                    );
                    details_items_layout.addView(subItemView2);
                }
            }
            if (item.get("desc_right") != null) {
                hasSubitems = true;

                // Descending data without ascending data gets an ascending placeholder before its
                // real row.
                if (item.get("asc_right") == null) {
                    View subItemView = inflater.inflate(R.layout.drill_results_subitem, details_items_layout, false);
                    ((TextView) subItemView.findViewById(R.id.name)).setText(
                            R.string.drill_results_details_items_ascending
                    );
                    ((TextView) subItemView.findViewById(R.id.value_percentage)).setText(
                            "- %"
                    );
                    ((TextView) subItemView.findViewById(R.id.value_numbers)).setText(
                            "-"
                    );
                    details_items_layout.addView(subItemView);
                }

                int subItemRight = (int)item.get("desc_right");
                int subItemTotal = (int) item.get("desc_wrong") + subItemRight;
                int subItemRightPercentage = Math.round(((float)subItemRight / (float)subItemTotal) * 100);

                View subItemView = inflater.inflate(R.layout.drill_results_subitem, details_items_layout, false);
                ((TextView)subItemView.findViewById(R.id.name)).setText(
                        R.string.drill_results_details_items_descending
                );
                ((TextView)subItemView.findViewById(R.id.value_percentage)).setText(
                        subItemRightPercentage+"%"
                );
                ((TextView)subItemView.findViewById(R.id.value_numbers)).setText(
                        subItemRight+"/"+subItemTotal
                );
                details_items_layout.addView(subItemView);

            }

            // Add subitems for the different answer types
            Resources resources = getResources();
            // Answer types 0 to 3 use keys such as "2_right" and "2_wrong". Each type with data
            // gets its own subrow, named by ViewUtils.getAnswerTypeName, with no placeholders for
            // missing types.
            for (int j = 0; j < 4; j++) {
                if (item.get(j+"_right") != null) {
                    hasSubitems = true;

                    int subItemRight = (int)item.get(j+"_right");
                    int subItemTotal = (int) item.get(j+"_wrong") + subItemRight;
                    int subItemRightPercentage = Math.round(((float)subItemRight / (float)subItemTotal) * 100);

                    View subItemView = inflater.inflate(R.layout.drill_results_subitem, details_items_layout, false);
                    ((TextView)subItemView.findViewById(R.id.name)).setText(
                        ViewUtils.getAnswerTypeName(j, resources, true)
                    );
                    ((TextView)subItemView.findViewById(R.id.value_percentage)).setText(
                        subItemRightPercentage+"%"
                    );
                    ((TextView)subItemView.findViewById(R.id.value_numbers)).setText(
                        subItemRight+"/"+subItemTotal
                    );
                    details_items_layout.addView(subItemView);
                }
            }

            // Add separator, depending if this item has subitems or not
            if (i < sortedItems.size()-1) {
                // Separators go only between items, not after the last one. Items with subrows get
                // the separator variant chosen for them.
                details_items_layout.addView(
                    inflater.inflate(
                        hasSubitems ? R.layout.drill_results_separator_item : R.layout.drill_results_separator,
                        details_items_layout,
                        false
                    )
                );
            }

            // Pressing on the items section toggles between percentages and numbers
            details_items_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is set again on each loop pass with the same effect. A tap
                    // flips the current mode, and setStatisticsAsNumbers also flips every row's
                    // visibility.
                    setStatisticsAsNumbers(!displayingStatisticsAsNumbers);
                }
            });

        } // foreach item

        // The animated entry runs only on a first showing. A recreated fragment or a
        // "fragmentReturn" goes straight to the final state with justEntered set to true.
        if (savedInstanceState == null && !args.getBoolean("fragmentReturn")) {
            // Show stars (if any) with an animation
            if (classicDrill != null || easyDrill != null || (customProgram != null && customProgram.areStarsEnabled())) {
                // Star animations are staggered by 300 ms: star 1 starts now and star i starts at
                // (i − 1) × 300 ms later, so star 3 begins after 600 ms. A star becomes visible in
                // onAnimationStart, so it stays hidden until its turn.
                long starAnimStartTime = 0;
                for (int i = 1; i <= 5; i++) {
                    if (i <= stars) {
                        final View starView = resultsLayout.findViewById(
                                getResources().getIdentifier(
                                        "star" + i, "id",
                                        activity.getApplicationContext().getPackageName()
                                )
                        );
                        ViewUtils.tint((ImageView)starView, accentColor);
                        Animation starAnimation = AnimationUtils.loadAnimation(
                                activity, R.anim.drillresults_star
                        );
                        starAnimation.setAnimationListener(
                                new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        starView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                }
                        );
                        // Only the first star starts immediately, and its start time becomes the
                        // reference. The others use setAnimation with a future start time, so they
                        // wait for their slot.
                        if (i == 1) {
                            starAnimStartTime = AnimationUtils.currentAnimationTimeMillis();
                            starView.startAnimation(starAnimation);
                        } else {
                            starAnimation.setStartTime(starAnimStartTime + (i - 1) * 300);
                            starView.setAnimation(starAnimation);
                        }
                    }
                }
            }

            // The first animateScoreStep call only records the start time of the base score phase.
            // The handler loop then drives each following step.
            handler = new DrillResultsHandler(this);
            animateScoreStep();
        } else {
            // Just show results without any animation
            showResultsImmediately(true);
        }

        // Closes the session update opened after the program was validated.
        if (customProgram != null) {
            programSession.endUpdate();
        }

        // Posted so it runs after the view is attached, and skipped if the fragment is no longer
        // active. Unlock toasts read app.unlockedLevel and app.unlockedChapter: 0 means everything
        // is finished, a positive number names what was just unlocked, and resetting to -1 makes
        // each toast appear once.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (!isFragmentActive()) {
                    return;
                }

                if (classicDrill != null) {
                    // Classic: a level of 0 shows the "classic finished" toast. A positive level
                    // shows "level unlocked" when the chapter is 1, and "level and chapter
                    // unlocked" for any other chapter. Nothing is shown when everything is
                    // unlocked in settings.
                    if (!app.settings.allUnlocked && app.unlockedLevel == 0) {
                        ColorUtils.showToast(activity, activity.getResources().getString(R.string.toast_classic_finished));
                        app.unlockedLevel = -1;
                        app.unlockedChapter = -1;
                    } else {
                        if (!app.settings.allUnlocked && app.unlockedLevel > 0) {
                            if (app.unlockedChapter == 1) {
                                ColorUtils.showToast(activity, String.format(
                                        activity.getResources().getString(R.string.toast_level_unlocked),
                                        app.unlockedLevel
                                ));
                            } else {
                                ColorUtils.showToast(activity, String.format(
                                        activity.getResources().getString(R.string.toast_level_chapter_unlocked),
                                        app.unlockedLevel, app.unlockedChapter
                                ));
                            }
                            app.unlockedLevel = -1;
                            app.unlockedChapter = -1;
                        }
                    }
                } else if (easyDrill != null) {
                    // Easy drills only track chapters: 0 shows the "easy finished" toast and a
                    // positive number shows "chapter unlocked".
                    if (!app.settings.allUnlocked && app.unlockedChapter == 0) {
                        ColorUtils.showToast(activity, activity.getResources().getString(R.string.toast_easy_finished));
                        app.unlockedChapter = -1;
                    } else if (!app.settings.allUnlocked && app.unlockedChapter > 0) {
                        ColorUtils.showToast(activity, String.format(activity.getResources().getString(R.string.toast_chapter_unlocked), app.unlockedChapter));
                        app.unlockedChapter = -1;
                    }
                } else if (customProgram != null && customProgram.isProgressivelyUnlocked()) {
                    // Progressively unlocked programs use the same chapter rule. The all-unlocked
                    // setting is not checked for them.
                    if (app.unlockedChapter == 0) {
                        ColorUtils.showToast(activity, activity.getResources().getString(R.string.toast_custom_program_finished));
                        app.unlockedChapter = -1;
                    } else if (app.unlockedChapter > 0) {
                        ColorUtils.showToast(activity, String.format(activity.getResources().getString(R.string.toast_chapter_unlocked), app.unlockedChapter));
                        app.unlockedChapter = -1;
                    }
                }
            }
        });

        // After recreation the details mode, the number/percentage mode and the open helper are
        // restored in that order. The details container must be in place before a helper is
        // toggled in it.
        if (savedInstanceState != null) {
            // Restore the details state
            displayingDetails = savedInstanceState.getBoolean("displayingDetails", false);
            if (displayingDetails) {
                showDetails();
            } else {
                hideDetails();
            }

            displayingStatisticsAsNumbers = savedInstanceState.getBoolean("displayingStatisticsAsNumbers", false);
            if (displayingStatisticsAsNumbers) {
                setStatisticsAsNumbers(true);
            } else {
                setStatisticsAsNumbers(false);
            }

            int currentlyDisplayedDetailsHelper = savedInstanceState.getInt("currentlyDisplayedDetailsHelper", -1);
            if (currentlyDisplayedDetailsHelper != -1) {
                // displayedDetailsHelper is still -1 at this point, so the toggle opens the saved
                // helper instead of closing it.
                toggleDetailsHelper(currentlyDisplayedDetailsHelper);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaching the handler's reference stops any queued score animation message from reaching
        // this fragment.
        if (handler != null) {
            handler.fragmentRef = null;
        }

        // The marker lives in the activity's container, not in rootView, so it would survive this
        // view without explicit removal.
        removeUnsavedMarker();

        super.onDestroyView();
    }

    @Override
    public void goToDrillList() {
        // While the details are shown, back returns to the results layout. Only from the results
        // layout does it leave for the parent list of the drill kind.
        if (displayingDetails) {
            hideDetails();
        } else {
            super.goToDrillList();

            // When pressing back, go back to the parent drill list
            Bundle args = new Bundle();

            if (classicDrill != null) {
                args.putInt("level", classicDrill.level);
                args.putInt("chapter", classicDrill.chapter);
                activity.openFragment(DrillsFragment.class, args, null);
            } else if (easyDrill != null) {
                args.putInt("chapter", easyDrill.chapter);
                activity.openFragment(EasyDrillsFragment.class, args, null);
            } else if (arcadeDrill != null) {
                activity.openFragment(ArcadeFragment.class, null, null);
            } else if (customProgram != null) {
                // A program drill goes back to the program's drill list when it was opened from a
                // drill card. Otherwise it returns to that drill's options screen, with the
                // chapter UID included only when a chapter exists.
                args.putString("customProgramUID", customProgramUID);
                if (customProgramChapter != null) {
                    args.putString("customProgramChapterUID", customProgramChapterUID);
                }

                if (comingDirectlyFromCustomDrillCard) {
                    activity.openFragment(CustomProgramDrillsFragment.class, args, null);
                } else {
                    args.putString("customProgramDrillUID", customProgramDrillUID);
                    activity.openFragment(OptionsFragment.class, args, null);
                }
            } else {
                // A standalone drill opened from a card returns to the quick custom drills list.
                if (comingDirectlyFromCustomDrillCard) {
                    activity.openFragment(
                        QuickCustomDrillsFragment.class, null, null
                    );
                } else {
                    args.putString("customDrillUID", customDrillUID);
                    args.putBoolean("customDrill", true);
                    // Going to the options screen writes the drill JSON back under
                    // "tempCustomDrill", the same key onCreateView reads, and passes the saved UID
                    // and the wizard flag along.
                    App.setPreference("tempCustomDrill", customDrill.toJson());
                    args.putBoolean("comingFromCustomTrainingWizard", comingFromCustomTrainingWizard);
                    activity.openFragment(OptionsFragment.class, args, null);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Space moves through the states: first it finishes the count-up, then it switches between
        // results and details. It returns true so the key counts as handled, and all other keys
        // return false.
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            if (!resultsShown) {
                showResultsImmediately(false);
            } else if (displayingDetails) {
                hideDetails();
            } else {
                showDetails();
            }
            return true;
        }
        return false;
    }

    @Override
    public void reloadCustomProgram() {
        // Not in a custom program
        if (customProgram == null) {
            return;
        }

        // The reloading flag stays raised while the program is fetched again, validated and the
        // results refreshed, and it is cleared on both the failure and success paths.
        programSession.reloading = true;
        customProgram = (CustomProgram) customProgramHelper.getPrograms().get(customProgramUID);

        // The program may have been deleted
        if (customProgram != null) {
            // For a program with chapters, the chapter UID is looked up again from the drill UID,
            // both when it was missing and when it was present, because the drill may now belong
            // to another chapter. A program without chapters drops any chapter UID.
            if (customProgram.isWithChapters() && (customProgramChapterUID == null || customProgramChapterUID.isEmpty())) {
                CustomProgramChapter chapter = customProgram.getDrillChapter(customProgramDrillUID);
                customProgramChapterUID = chapter != null ? chapter.getUID() : null;
            } else if (!customProgram.isWithChapters() && (customProgramChapterUID != null && !customProgramChapterUID.isEmpty())) {
                customProgramChapterUID = null;
            } else if (customProgram.isWithChapters()) {
                CustomProgramChapter chapter = customProgram.getDrillChapter(customProgramDrillUID);
                customProgramChapterUID = chapter != null ? chapter.getUID() : null;
            }
        }
        // Validation runs even if the program was deleted and the lookup returned null. On failure
        // the method stops without touching the current fields.
        if (!customProgramHelper.validate(activity, customProgramUID, customProgramChapterUID, customProgramDrillUID)) {
            programSession.reloading = false;
            return;
        }
        if (customProgramChapterUID != null) {
            customProgramChapter = customProgram.getChapter(customProgramChapterUID);
        } else {
            customProgramChapter = null;
        }
        if (customProgramDrillUID != null) {
            customProgramDrill = customProgramChapter != null ?
                customProgramChapter.getDrill(customProgramDrillUID) :
                customProgram.getDrill(customProgramDrillUID);
        }
        // After chapter and drill are resolved again, the custom drill is replaced with the
        // reloaded one before refreshResults runs.
        customDrill = customProgramDrill.getCustomDrill();

        refreshResults();

        programSession.reloading = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            // Only an unsaved standalone drill is stored. It saves totalScore as its "score"
            // property and gets a UID, and the custom drills are committed. The menu item is then
            // consumed whether or not anything was saved.
            if (customDrill != null && customProgram == null && !customDrillSaved) {
                customDrill.properties.put("score", (Integer)totalScore);
                customDrillUID = ViewUtils.saveCustomDrill(customDrill);
                ViewUtils.commitCustomDrills();
                customDrillSaved = true;
                // Redrawing the menu disables save through isMenuActionEnabled, and
                // updateUnsavedMarker removes the "*" now that customDrillSaved is true.
                activity.invalidateOptionsMenu();
                updateUnsavedMarker();
                // Once saved, back leads to the quick custom drills list instead of the wizard's
                // options screen.
                comingDirectlyFromCustomDrillCard = true;
                comingFromCustomTrainingWizard = false;
            }
            return true;
        }

        return false;
    }

    /**
     * Pausing jumps to the final values so the screen is complete on return. The background
     * animation stops here and restarts in onResume.
     */
    @Override
    public void onPause() {
        // Make sure the final results are displayed
        showResultsImmediately(false);

        // Stop the background animation
        rootView.findViewById(R.id.background_image).clearAnimation();

        super.onPause();
    }

    /**
     * Back first finishes the results and returns true while the results layout is showing. It
     * returns false while the details are shown.
     */
    @Override
    public boolean onBackPressed() {
        if (displayingDetails) {
            return false;
        } else {
            showResultsImmediately(false);
            return true;
        }
    }

    /**
     * Same rule as onBackPressed for the up action.
     */
    @Override
    public boolean onUpPressed() {
        if (displayingDetails) {
            return false;
        } else {
            showResultsImmediately(false);
            return true;
        }
    }

    @Override
    public void onResume() {
        // Start the animation of the background image
        Animation backgroundAnimation = AnimationUtils.loadAnimation(activity,
            R.anim.drillresults_background
        );
        // The background animation restarts on every resume, pairing with clearAnimation in
        // onPause.
        rootView.findViewById(R.id.background_image).startAnimation(backgroundAnimation);

        // Posted so the action bar title has been laid out before updateUnsavedMarker reads its
        // screen position.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (!isFragmentActive()) {
                    return;
                }

                updateUnsavedMarker();
            }
        });

        super.onResume();
    }

    /**
     * Same rule as onBackPressed for a close request.
     */
    @Override
    public boolean onCloseRequested() {
        if (displayingDetails) {
            return false;
        } else {
            showResultsImmediately(false);
            return true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreateView. "randomDRCMStore" is written only when a
        // random text was chosen, so a missing key keeps the default of -1.
        super.onSaveInstanceState(outState);
        outState.putBoolean("displayingDetails", displayingDetails);
        outState.putBoolean("displayingStatisticsAsNumbers", displayingStatisticsAsNumbers);
        outState.putInt("currentlyDisplayedDetailsHelper", displayedDetailsHelper);
        if (randomDrcmIndex != -1) {
            outState.putInt("randomDRCMStore", randomDrcmIndex);
        }

        // The standalone drill UID and its navigation flags are stored only after the drill was
        // saved. Program UIDs are stored whenever a program is open.
        if (customProgram == null && customDrillUID != null) {
            outState.putString("customDrillUID", customDrillUID);
            outState.putBoolean("comingDirectlyFromCustomDrillCard", comingDirectlyFromCustomDrillCard);
            outState.putBoolean("comingFromCustomTrainingWizard", comingFromCustomTrainingWizard);
        }
        if (customProgram != null) {
            outState.putString("customProgramUID", customProgramUID);
            outState.putString("customProgramChapterUID", customProgramChapterUID);
            outState.putString("customProgramDrillUID", customProgramDrillUID);
        }
    }

    /**
     * Same rule as onBackPressed for a dismiss request.
     */
    @Override
    public boolean onDismissRequested() {
        if (displayingDetails) {
            return false;
        } else {
            showResultsImmediately(false);
            return true;
        }
    }

    /**
     * Three phases run in order: base score, time bonus, total score. Each counts up linearly over
     * about 1000 ms as elapsed × target / 1000, capped at the target. After all three, the
     * optional high score animation plays, then showMoreDetails runs and no further message is
     * scheduled.
     */
    public final void animateScoreStep() {
        if (
            (
                arcadeDrill == null &&
                animatedScore < baseScore
            )
        ) {
            // The first call of a phase only records its start. Because this start is 0, a phase
            // in progress shows its first number one tick later.
            if (scoreAnimationStart == 0) {
                scoreAnimationStart = (int)SystemClock.uptimeMillis();
            } else {
                int currentStep = (int)SystemClock.uptimeMillis() - scoreAnimationStart;
                // Example: a baseScore of 900 after 500 ms gives 500 × 900 / 1000 = 450, and after
                // 1100 ms the 990 is capped to 900.
                animatedScore = (currentStep * baseScore) / 1000;
                if (animatedScore > baseScore) {
                    animatedScore = baseScore;
                }
                scoreTextView.setText(""+animatedScore);
            }
        } else if (
            (
                arcadeDrill == null &&
                animatedTimeBonus != timeBonus
            )
        ) {
            // The time bonus phase runs while the shown value differs from the target. With a
            // bonus of 0 it is skipped. The two-sided cap would also stop a negative target,
            // although the bonus is clamped to 0 or more.
            if (timeBonusAnimationStart == 0) {
                timeBonusAnimationStart = (int)SystemClock.uptimeMillis();
            } else {
                int currentStep = (int)SystemClock.uptimeMillis() - timeBonusAnimationStart;
                animatedTimeBonus = (currentStep * timeBonus) / 1000;
                if ((timeBonus > 0 && animatedTimeBonus > timeBonus) || (timeBonus < 0 && animatedTimeBonus < timeBonus)) {
                    animatedTimeBonus = timeBonus;
                }
                timeBonusTextView.setText(""+animatedTimeBonus);
            }
        } else if (
            (
                animatedTotalScore < totalScore
            )
        ) {
            // Arcade drills skip the first two phases, so this is their only counter.
            if (totalScoreAnimationStart == 0) {
                totalScoreAnimationStart = (int)SystemClock.uptimeMillis();
            } else {
                int currentStep = (int)SystemClock.uptimeMillis() - totalScoreAnimationStart;
                animatedTotalScore = (currentStep * totalScore) / 1000;
                if (animatedTotalScore > totalScore) {
                    animatedTotalScore = totalScore;
                }
                totalScoreTextView.setText(""+animatedTotalScore);
            }
        } else {
            // All counters are done. With a high score, its row appears with an animation whose
            // end triggers showMoreDetails. Otherwise showMoreDetails runs right away.
            if (highScore) {
                // Show high score
                View highScoreLayout = resultsLayout.findViewById(R.id.high_score_layout);
                highScoreLayout.setVisibility(View.VISIBLE);
                Animation highScoreAnimation = AnimationUtils.loadAnimation(
                    activity, R.anim.drillresults_highscore
                );
                highScoreAnimation.setAnimationListener(
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            showMoreDetails(false);
                        }
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    }
                );
                highScoreLayout.startAnimation(highScoreAnimation);
            } else {
                showMoreDetails(false);
            }
            return;
        }
        // Schedules the next step in 20 ms. The message code is ignored by the handler.
        handler.sendMessageDelayed(
            handler.obtainMessage(1), 20
        );
    }

    /**
     * Keeps at most one helper open. Tapping another row closes the current helper and opens the
     * new one, and tapping the same row, or the open helper itself, closes it and resets
     * displayedDetailsHelper to -1.
     */
    public void toggleDetailsHelper(final int helperId) {
        // Animate the change
        o_2.a(
            detailsContainer, null
        );
        // The previously open helper is hidden first in every case. Then the id comparison decides
        // whether a new one opens.
        if (displayedDetailsHelper != -1) {
            detailsLayout.findViewById(
                displayedDetailsHelper
            ).setVisibility(View.GONE);
        }
        if (displayedDetailsHelper != helperId) {
            detailsLayout.findViewById(helperId).setVisibility(View.VISIBLE);
            // The open helper gets its own click listener, so tapping the helper text closes it
            // the same way as tapping its row.
            detailsLayout.findViewById(helperId).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleDetailsHelper(helperId);
                    }
                }
            );
            displayedDetailsHelper = helperId;
        } else {
            displayedDetailsHelper = -1;
        }
    }

    /**
     * A tap on the results background first finishes the count-up, and a later tap opens the
     * details. Both retry buttons restart the same drill.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.drill_results_layout:
                // Clicked the normal results screen: finish the animation, or show the details
                if (!resultsShown) {
                    showResultsImmediately(false);
                } else {
                    showDetails();
                }
            break;
            case R.id.back:
                goToDrillList();
            break;
            case R.id.retry:
                retryDrill();
                break;
            case R.id.retry_right:
                retryDrill();
                break;
            case R.id.next:
                // Classic next: a drill in the same level and chapter starts at once. A drill in
                // another chapter opens that chapter's drill list, with the scroll positions of
                // the drill, chapter and level lists reset to the top. At the end of the drills a
                // toast appears instead.
                if (classicDrill != null) {
                    LevelDrill nextDrill = classicDrill.getNextDrill();
                    if (nextDrill != null) {
                        if (nextDrill.level == classicDrill.level && nextDrill.chapter == classicDrill.chapter) {
                            startClassicDrill(nextDrill.number);
                        } else {
                            // Show the drill list of the next chapter
                            Bundle editPageArgs = new Bundle();
                            editPageArgs.putInt("level", nextDrill.level);
                            editPageArgs.putInt("chapter", nextDrill.chapter);
                            app.setScrollPosition(DrillsFragment.class, 0);
                            app.setScrollPosition(ChaptersFragment.class, 0);
                            app.setScrollPosition(LevelsFragment.class, 0);
                            activity.openFragment(DrillsFragment.class, editPageArgs, null);
                        }
                    } else {
                        ColorUtils.showToastMessage(R.string.no_next_drill);
                    }
                } else if (easyDrill != null) {
                    // Easy next follows the same rule: a chapter change opens the new chapter's
                    // list with reset scroll positions, otherwise the next drill starts directly.
                    EasyDrill nextDrill = easyDrill.getNextDrill();
                    if (nextDrill != null) {
                        if (nextDrill.chapter != easyDrill.chapter) {
                            app.setScrollPosition(EasyDrillsFragment.class, 0);
                            app.setScrollPosition(EasyChaptersFragment.class, 0);
                            Bundle editPageArgs =  new Bundle();
                            editPageArgs.putInt("chapter", nextDrill.chapter);
                            activity.openFragment(EasyDrillsFragment.class, editPageArgs, null);
                        } else {
                            startEasyDrill(nextDrill.number);
                        }
                    } else {
                        ColorUtils.showToastMessage(R.string.no_next_drill_easy);
                    }
                } else if (customProgram != null) {
                    // Drill and chapter numbers start at 1, so they are also the index of the next one
                    CustomProgramDrill nextDrill;
                    if (customProgram.isWithChapters()) {
                        // Drill numbers start at 1, so the current number is also the index of the
                        // next drill. For example, drill 3 of 5 takes get(3), the fourth drill.
                        // After the last drill, the first drill of the next chapter is used, and
                        // an empty next chapter or no next chapter means there is none.
                        int drillNumber = customProgramChapter.getDrillNumber(customProgramDrillUID);
                        if (drillNumber < customProgramChapter.getDrills().size()) {
                            nextDrill = (CustomProgramDrill) customProgramChapter.getDrills().get(drillNumber);
                        } else {
                            int chapterNumber = customProgram.getChapterNumber(customProgramChapter.getUID());
                            if (chapterNumber < customProgram.getChapters().size()) {
                                CustomProgramChapter nextChapter = (CustomProgramChapter) customProgram.getChapters().get(chapterNumber);
                                if (nextChapter.getDrills().size() > 0) {
                                    nextDrill = (CustomProgramDrill) nextChapter.getDrills().get(0);
                                } else {
                                    nextDrill = null;
                                }
                            } else {
                                nextDrill = null;
                            }
                        }
                    } else {
                        // Programs without chapters apply the same 1-based rule to the top-level
                        // drill list.
                        int drillNumber = customProgram.getDrillNumber(customProgramDrillUID);
                        if (drillNumber < customProgram.getDrills().size()) {
                            nextDrill = (CustomProgramDrill) customProgram.getDrills().get(drillNumber);
                        } else {
                            nextDrill = null;
                        }
                    }
                    // The next program drill is always opened as if from a drill card, and the
                    // program drills list scroll is reset to the top.
                    if (nextDrill != null) {
                        Bundle editPageArgs = new Bundle();
                        editPageArgs.putString("customProgramUID", customProgramUID);
                        editPageArgs.putBoolean("comingDirectlyFromCustomDrillCard", true);
                        app.setScrollPosition(CustomProgramDrillsFragment.class, 0);
                        if (customProgram.isWithChapters()) {
                            // User moved to another chapter
                            CustomProgramChapter nextDrillChapter = customProgram.getDrillChapter(nextDrill.getUID());
                            // Compares chapter objects by identity. A drill in another chapter
                            // opens the chapters screen for that chapter, while one in the same
                            // chapter starts directly in the fragment for its type.
                            if (nextDrillChapter != customProgramChapter) {
                                app.setScrollPosition(CustomProgramChaptersFragment.class, 0);
                                editPageArgs.putString("customProgramChapterUID", nextDrillChapter.getUID());
                                activity.openFragment(CustomProgramChaptersFragment.class, editPageArgs, null);
                            } else {
                                editPageArgs.putString("customProgramChapterUID", customProgramChapterUID);
                                editPageArgs.putString("customProgramDrillUID", nextDrill.getUID());
                                activity.openFragment(ViewUtils.getDrillFragmentClass(nextDrill.getCustomDrill().type), editPageArgs, null);
                            }
                        } else {
                            editPageArgs.putString("customProgramDrillUID", nextDrill.getUID());
                            activity.openFragment(ViewUtils.getDrillFragmentClass(nextDrill.getCustomDrill().type), editPageArgs, null);
                        }
                    } else {
                        ColorUtils.showToastMessage(R.string.no_next_drill_custom_program);
                    }
                }
            break;
        }
    }

    @Override
    public boolean isDrawerAllowed() {
        // No drawer in this page
        return false;
    }

    /**
     * Rows are read by position: in each direct child that is a ViewGroup, child 1 is the
     * percentage text and child 2 the numbers text, matching the item and subitem layouts. When no
     * such child exists, the flag is left unchanged.
     */
    public void setStatisticsAsNumbers(boolean displayAsNumbers) {
        LinearLayout itemsLayout = (LinearLayout) detailsLayout.findViewById(R.id.details_items_layout);
        for(int i = 0; i < itemsLayout.getChildCount(); i++) {
            View subItem = itemsLayout.getChildAt(i);
            if (subItem instanceof ViewGroup) {
                View subItemTextView = ((ViewGroup)subItem).getChildAt(1);
                View subItemNumbersTextView = ((ViewGroup) subItem).getChildAt(2);
                if (displayAsNumbers) {
                    displayingStatisticsAsNumbers = true;
                    subItemTextView.setVisibility(View.GONE);
                    subItemNumbersTextView.setVisibility(View.VISIBLE);
                } else {
                    displayingStatisticsAsNumbers = false;
                    subItemTextView.setVisibility(View.VISIBLE);
                    subItemNumbersTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A locked drill without the full version does not start. A ready unlock offer is shown at
     * once, an available one is loaded and shown when ready, and otherwise a "locked" dialog
     * appears. In both offer cases the drill number is kept for resumeDrillAfterUnlock.
     */
    public final void startClassicDrill(int drillNumber) {
        Bundle args = new Bundle();
        args.putInt("drillNumber", drillNumber);

        if (!LevelDrill.isFree(drillNumber) && !app.fullVersion) {
            if (app.unlockOffer.ready) {
                pendingDrillNumber = drillNumber;
                showUnlockOffer();
                return;
            }
            if (app.unlockOffer.isAvailable()) {
                app.unlockOffer.showWhenReady = true;
                app.unlockOffer.load();
                pendingDrillNumber = drillNumber;
                showUnlockOffer();
                return;
            }
            ColorUtils.showDialog(activity, R.string.dialog_locked_drill_title, R.string.dialog_locked_drill);
            return;
        }

        // The drill is a scoreboard drill only when its type is a scoreboard type and the drill
        // number itself is also marked as one.
        int drillType = LevelDrill.typeOf(drillNumber);
        boolean scoreBoardDrill = ViewUtils.isScoreboardType(drillType);
        if (scoreBoardDrill) {
            scoreBoardDrill = LevelDrill.isScoreboardDrill(drillNumber);
        }
        ColorUtils.startDrill(drillType, scoreBoardDrill, args, activity);
    }

    /**
     * Same locking flow as startClassicDrill. The arguments flag the drill as easy, and the
     * scoreboard choice comes straight from EasyDrill.
     */
    public final void startEasyDrill(int drillNumber) {
        Bundle args = new Bundle();
        args.putBoolean("isAnEasyDrill", true);
        args.putInt("drillNumber", drillNumber);

        if (!EasyDrill.isFree(drillNumber) && !app.fullVersion) {
            if (app.unlockOffer.ready) {
                pendingDrillNumber = drillNumber;
                showUnlockOffer();
                return;
            }
            if (app.unlockOffer.isAvailable()) {
                app.unlockOffer.showWhenReady = true;
                app.unlockOffer.load();
                pendingDrillNumber = drillNumber;
                showUnlockOffer();
                return;
            }
            ColorUtils.showDialog(activity, R.string.dialog_locked_drill_title, R.string.dialog_locked_drill);
            return;
        }

        ColorUtils.startDrill(
                EasyDrill.typeOf(drillNumber),
            EasyDrill.isScoreboardDrill(drillNumber),
            args,
            activity
        );
    }

    /**
     * Does nothing once resultsShown is true. It sets every counter to its target, so a pending
     * animateScoreStep finds all phases complete.
     */
    public final void showResultsImmediately(boolean justEntered) {
        // Skip straight to the final results
        if (!resultsShown) {
            // Just display all of the score, no animation
            if (arcadeDrill == null) {
                animatedScore = baseScore;
                scoreTextView.setText("" + baseScore);
            }
            if (arcadeDrill == null) {
                animatedTimeBonus = timeBonus;
                timeBonusTextView.setText("" + timeBonus);
            }
            animatedTotalScore = totalScore;
            totalScoreTextView.setText("" + totalScore);

            // New high score?
            if (highScore && justEntered) {
                // The high score row appears without animation only when justEntered is true. When
                // the user skips mid-animation it is left to animateScoreStep's final branch.
                resultsLayout.findViewById(R.id.high_score_layout)
                        .setVisibility(View.VISIBLE);
            }

            // Show stars (if any)
            if (classicDrill != null || easyDrill != null || (customProgram != null && customProgram.areStarsEnabled())) {
                // Earned stars are colored with the accent color using SRC_IN, made visible, and
                // their pending staggered animations are cleared so none replays later.
                for (int i = 1; i <= 5; i++) {
                    if (i <= stars) {
                        View starView = resultsLayout.findViewById(
                                getResources().getIdentifier(
                                        "star" + i, "id",
                                        activity.getApplicationContext().getPackageName()
                                )
                        );
                        ((ImageView) starView).setColorFilter(
                                accentColor, PorterDuff.Mode.SRC_IN
                        );
                        starView.setVisibility(View.VISIBLE);

                        starView.clearAnimation();
                    }
                }
            }

            showMoreDetails(justEntered);
        }
    }

    public final void showMoreDetails(boolean justEntered) {
        // Runs once per view. The extra details appear immediately when justEntered is true, and
        // otherwise after 50 ms with a layout transition on resultsLayout.
        if (!resultsShown) {
            resultsShown = true;

            if (justEntered) {
                // Show right away without animation
                rootView.findViewById(R.id.drill_results_more_details).setVisibility(View.VISIBLE);
            } else {
                // Fade in
                resultsLayout.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            o_2.a(
                                resultsLayout, null
                            );
                            rootView.findViewById(R.id.drill_results_more_details).setVisibility(
                                View.VISIBLE
                            );
                        }
                    }, 50
                );
            }

            // A little later, show the helper overlays that were not dismissed yet,
            // or offer help in case of difficulty
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Half a second later, nothing is shown if the fragment is gone or the user
                    // already opened the details.
                    if (!isFragmentActive() || displayingDetails) {
                        return;
                    }

                    ArrayList<String> overlaysToShow = new ArrayList<>();

                    // Time bonus helper
                    if ((classicDrill != null || easyDrill != null || customProgram != null) && timeBonus >= 0 &&
                            !HelperPrefs.isDismissed("overlay_helper_drill_results_time_bonus")) {
                        // The time bonus helper is offered for classic, easy and program drills
                        // until the user dismisses it.
                        overlaysToShow.add("overlay_helper_drill_results_time_bonus");
                    }

                    // Share helper
                    if (((customDrill == null || customProgram != null) &&
                            !HelperPrefs.isDismissed("overlay_helper_drill_results_share")) &&
                            ViewUtils.getScreenCoordinates(activity.findViewById(R.id.menu_share))[0] > 0) {
                        // The share helper is offered for drills that have a share text, and only
                        // when the share menu item has a positive x screen coordinate, meaning it
                        // is on screen.
                        overlaysToShow.add("overlay_helper_drill_results_share");
                    }

                    // Overlay helpers take priority. The difficulty dialog is considered only when
                    // no overlay is due and the "in_case_of_difficulty" preference, read with its
                    // default from HelperDialogs.defaults, is false.
                    if (overlaysToShow.size() > 0) {
                        activity.showOverlayHelpers(
                            overlaysToShow.toArray(new String[0])
                        );
                    } else if (!HelperPrefs.getBoolean("in_case_of_difficulty", HelperDialogs.defaults[n.a.a.b.a.a(HelperDialogs.keys, "in_case_of_difficulty")])) {
                        // Help is offered after fewer than 3 stars on classic drills 113 or 114
                        // while chapter 2 of level 1 is incomplete, or on an easy chapter 1 drill
                        // while easy chapter 2 is incomplete. Each case returns right after
                        // showing the dialog.
                        if (stars < 3) {
                            // Offer help when failing the first drills
                            if (classicDrill != null) {
                                int drillNumber = classicDrill.number;
                                if (drillNumber == 113 || drillNumber == 114) {
                                    if (!LevelDrill.isChapterCompleted(1, 2)) {
                                        HelperDialogs.show(
                                            activity, "in_case_of_difficulty", null
                                        );
                                        return;
                                    }
                                }
                            }
                            if (easyDrill != null && easyDrill.chapter == 1) {
                                if (!EasyDrill.isChapterCompleted(2)) {
                                    HelperDialogs.show(
                                        activity, "in_case_of_difficulty", null
                                    );
                                    return;
                                }
                            }
                        }

                        // With 3 or more stars on a classic or easy drill of scoreboard type,
                        // false is written to the "in_case_of_difficulty" preference.
                        if (stars >= 3 &&
                            (
                                (classicDrill != null &&
                                    ViewUtils.isScoreboardType(classicDrill.getType())) ||
                                    (easyDrill != null &&
                                            ViewUtils.isScoreboardType(easyDrill.getType()))
                            )
                        ) {
                            HelperPrefs.setBoolean(
                                "in_case_of_difficulty", false, 1
                            );
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * Switches between the two modes by showing one layout and hiding the other. The flag is what
     * the back handlers check.
     */
    public void showDetails() {
        displayingDetails = true;
        resultsLayout.setVisibility(View.GONE);
        detailsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Leaving the details also collapses any open helper, so the details reopen with all helpers
     * closed.
     */
    public void hideDetails() {
        displayingDetails = false;
        detailsContainer.setVisibility(View.GONE);
        resultsLayout.setVisibility(View.VISIBLE);
        if (displayedDetailsHelper != -1) {
            detailsLayout
                .findViewById(displayedDetailsHelper)
                .setVisibility(View.GONE);
            displayedDetailsHelper = -1;
        }
    }

    /**
     * Rebuilds the arguments for the same drill and opens the fragment class for its type. Program
     * drills keep their UIDs and the card flag, and standalone drills write their JSON back to
     * "tempCustomDrill" with the UID added only when saved.
     */
    public void retryDrill() {
        Bundle args = new Bundle();

        if (classicDrill != null) {
            args.putInt("drillNumber", classicDrill.number);
            activity.openFragment(
                ViewUtils.getDrillFragmentClass(
                    LevelDrill.typeOf(
                        classicDrill.number
                    )
                ),
                args, null
            );
        } else if (easyDrill != null) {
            args.putInt("drillNumber", easyDrill.number);
            args.putBoolean("isAnEasyDrill", true);
            activity.openFragment(
                ViewUtils.getDrillFragmentClass(
                    EasyDrill.typeOf(
                        easyDrill.number
                    )
                ),
                args, null
            );
        } else if (arcadeDrill != null) {
            args.putInt("drillNumber", arcadeDrill.number);
            activity.openFragment(ViewUtils.getDrillFragmentClass(
                ArcadeDrill.typeOf(arcadeDrill.number)
            ), args, null);
        } else if (customProgram != null) {
            args.putString("customProgramUID", customProgramUID);
            if (customProgramChapter != null) {
                args.putString("customProgramChapterUID", customProgramChapterUID);
            }
            args.putString("customProgramDrillUID", customProgramDrillUID);
            args.putBoolean("comingDirectlyFromCustomDrillCard", comingDirectlyFromCustomDrillCard);
            activity.openFragment(ViewUtils.getDrillFragmentClass(
                customDrill.type
            ), args, null);
        } else {
            args.putBoolean("customDrill", true);
            App.setPreference("tempCustomDrill", customDrill.toJson());
            if (customDrillUID != null) {
                args.putString("customDrillUID", customDrillUID);
            }
            args.putBoolean("comingDirectlyFromCustomDrillCard", comingDirectlyFromCustomDrillCard);
            args.putBoolean("comingFromCustomTrainingWizard", comingFromCustomTrainingWizard);
            activity.openFragment(ViewUtils.getDrillFragmentClass(
                    customDrill.type
            ), args, null);
        }
    }

    /**
     * Does nothing when the fragment is inactive. For an unsaved standalone drill it puts a "*"
     * over the first TextView in the action bar, matching that text's color and typeface. In every
     * other case it removes the marker.
     */
    public void updateUnsavedMarker() {
        if (!isFragmentActive()) {
            return;
        }

        if (customDrill != null && customProgram == null && !customDrillSaved) {
            // Add a "*" to the title
            removeUnsavedMarker();

            ViewGroup actionBar = (ViewGroup)activity.findViewById(R.id.action_bar);
            // Any existing marker is removed first, so repeated calls from onResume or save leave
            // one marker. Only the first TextView child is used, and the loop stops there.
            for (int i = 0; i < actionBar.getChildCount(); i++) {
                View title = actionBar.getChildAt(i);
                if (title instanceof TextView) {
                    unsavedMarkerView = new TextView(activity);
                    unsavedMarkerView.setText("*");
                    unsavedMarkerView.setTextColor(((TextView)title).getCurrentTextColor());
                    unsavedMarkerView.setTypeface(((TextView)title).getTypeface());

                    int[] titleScreenCoords = ViewUtils.getScreenCoordinates(title);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    // The left margin is element 2 of the title's screen coordinates. The top
                    // margin is y + baseline − factor × text size − status bar height, with factor
                    // 1.1 from API 21 and 1.2 below. For example, with y 80, baseline 40, size 20
                    // and a 24 px status bar: 80 + 18 − 24 = 74.
                    layoutParams.setMargins(
                            titleScreenCoords[2],
                            titleScreenCoords[1]+
                                    (title.getBaseline()-(int)((Build.VERSION.SDK_INT >= 21 ? 1.1 : 1.2)*((TextView)title).getTextSize())) -
                                    activity.screen.getStatusBarHeight(),
                            0, 0
                    );
                    layoutParams.gravity = Gravity.TOP;
                    unsavedMarkerView.setLayoutParams(layoutParams);
                    // The marker goes into the activity's fragment container, so it is positioned
                    // in that container's coordinates. This is why the status bar height is
                    // subtracted.
                    FrameLayout content = (FrameLayout)activity.findViewById(R.id.fragment_container);
                    content.addView(unsavedMarkerView);

                    break;
                }
            }
        } else {
            if (unsavedMarkerView != null) {
                ViewGroup parent = (ViewGroup)unsavedMarkerView.getParent();
                parent.removeView(unsavedMarkerView);
                unsavedMarkerView = null;
            }
        }
    }

    /**
     * Detaches the marker only if it still has a parent, then always clears the field.
     * onDestroyView calls it and updateUnsavedMarker calls it before adding a new marker.
     */
    private void removeUnsavedMarker() {
        if (unsavedMarkerView != null) {
            ViewGroup parent = (ViewGroup)unsavedMarkerView.getParent();
            if (parent != null) {
                parent.removeView(unsavedMarkerView);
            }
            unsavedMarkerView = null;
        }
    }
}
