/*
 * Shows the results screen that follows a drill. It reads the outcome from the arguments bundle
 * and works out which kind of drill produced it: a custom program drill, a standalone custom
 * drill, an easy drill, an arcade drill or a classic drill. From that it fills in a summary view
 * and a details view, choosing colors, messages and which rows are visible. On a fresh start the
 * stars animate in and the score, time bonus and total count up, ticked every 20 ms by a
 * main-thread Handler. Otherwise, or whenever showResults is called early, every value jumps
 * straight to its final state, guarded by resultsShown so the final state is applied once. View
 * state that must survive recreation goes through onSaveInstanceState and is read back at the end
 * of onCreateView.
 */
package com.zalberio.completetrainerapps.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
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

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrill;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AppUtils;
import unnamed.BackgroundTasks;
import unnamed.ArcadeDrill;
import unnamed.MiscHelpers;
import unnamed.CustomDrill;
import unnamed.CustomProgramManager;
import unnamed.DetailsHelperClickListener;
import unnamed.DrillNumber;
import unnamed.DrillResultsClickListener;
import unnamed.DrillResultsRunnable;
import unnamed.DrillScreens;
import unnamed.EasyDrill;
import unnamed.ImageLoader;
import unnamed.MiscUtils;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.OverlayState;
import unnamed.Screen;
import unnamed.StringUtils;
import unnamed.SyncManager;
import unnamed.ToastUtils;
import unnamed.TransitionUtils;

public class DrillResultsFragment extends BaseFragment {

  /**
   * When onCreateView succeeds, exactly one of these four drill holders is non-null. Nearly every
   * other method in the class branches on which one is set. A custom program drill also sets
   * customDrill, so checks for program drills must test customProgram before customDrill.
   */
  public DrillNumber classicDrill = null;
  public EasyDrill easyDrill = null;
  public ArcadeDrill arcadeDrill = null;
  public CustomDrill customDrill = null;

  /**
   * True for every custom program drill, and for a standalone custom drill whose UID came from the
   * arguments or the saved state. It decides whether the save or the share menu item is shown, and
   * whether the asterisk marker is added.
   */
  public boolean isSavedCustomDrill;
  public String customDrillUID;
  /**
   * Carried through the saved state bundle so it survives recreation. It is restored at the start
   * of onCreateView and written back in onSaveInstanceState.
   */
  public boolean carbonCopyCustomDrillCreated = false;

  /**
   * Type code of the drill. getSubtitle uses it to look up the string named "drill_type_" followed
   * by this code.
   */
  public int drillType;

  /**
   * Milliseconds by which the average response time is over the limit for the required stars. It
   * stays 0 when the stars were earned or no limit applies. A positive value turns on the emphasis
   * color and the time-to-earn row in the details.
   */
  public int excessResponseTime = 0;
  /**
   * Number of extra correct answers that were needed for the required stars. It stays 0 when
   * nothing was missing. A positive value turns on the emphasis color and the questions-to-earn
   * row.
   */
  public int missingCorrectQuestions = 0;

  /**
   * Base score with the time bonus taken out. With bundle score 1200 and timeBonus 300, score is
   * 900, timeBonus is 300 and finalScore is 1200. With a bonus of -50, score stays 1200, timeBonus
   * is clamped to 0, and finalScore is still 1200.
   */
  public int score;
  public int timeBonus;
  /**
   * Raw "score" value from the bundle. It is shown as the total and used in the share text.
   */
  public int finalScore;
  /**
   * Animated values, each paired with the uptime at which its phase began. A start value of 0
   * means the phase has not begun yet: the first tick only records the time, and later ticks
   * compute the progress from it.
   */
  public int animatedScore = 0;
  public int scoreAnimationStart = 0;
  public int animatedTimeBonus = 0;
  public int timeBonusAnimationStart = 0;
  public int animatedTotalScore = 0;
  public int totalScoreAnimationStart = 0;
  /**
   * Secondary color for the drill kind. It is applied to the total score text and to every earned
   * star.
   */
  public int totalScoreColor;

  /**
   * True when this run set a new high score. It selects the high-score animation, the message
   * wording, and which of the two high-score rows appears in the details.
   */
  public boolean highScore = false;

  public TextView scoreView;
  public TextView timeBonusView;
  public TextView totalScoreView;

  /**
   * Becomes true once in showResultsComplete. After that, both showResults and showResultsComplete
   * do nothing.
   */
  public boolean resultsShown = false;

  /**
   * The "*" view added to the activity's fragment container by updateAsteriskMarker, or null when
   * there is no marker.
   */
  public TextView asteriskView;

  /**
   * Either 0 or 1, chosen at random, to pick between two message wordings. It is saved as
   * "randomDRCMNumber" so the same title is chosen again after recreation. -1 means no choice has
   * been made yet.
   */
  public int randomMessageIndex = -1;

  /**
   * Read from the bundle only when stars are shown on this screen. Otherwise it stays 0.
   */
  public int stars = 0;
  public LinearLayout resultsLayout;
  public LinearLayout detailsContainer;
  public LinearLayout detailsLayout;
  /**
   * True while the details container is shown instead of the results summary. Many of the
   * overrides below check it.
   */
  public boolean displayingDetails;
  /**
   * True when the statistics rows show "right/total" counts instead of percentages.
   */
  public boolean displayingStatisticsAsNumbers;
  /**
   * View id of the details helper that is currently open, or -1 when none is open.
   */
  public int currentDetailsHelper = -1;

  /**
   * Set only for custom program drills. Its busy flag is raised while program data is being read
   * and lowered on every exit from that work.
   */
  public SyncManager dataLoader;

  /**
   * Program, chapter and drill objects, kept with the UIDs that were used to find them. scrollTo2
   * re-reads them so that changes to the program show up here.
   */
  public CustomProgramManager customProgramManager;
  public CustomProgram customProgram;
  public String customProgramUID;
  public CustomProgramChapter customProgramChapter;
  public String customProgramChapterUID;
  public CustomProgramDrill customProgramDrill;
  public String customProgramDrillUID;

  // Drives the score counting animation on the main thread
  public static class DrillResultsHandler extends Handler {
    /**
     * Setting this field to null, as onDestroy() does, makes any message still queued do nothing,
     * which ends the animation loop.
     */
    public WeakReference fragment;

    /**
     * Bound to the main looper, so handleMessage always runs on the UI thread whichever thread
     * built the handler. The fragment is held only through a weak reference.
     */
    public DrillResultsHandler(DrillResultsFragment fragment) {
      super(Looper.getMainLooper());
      this.fragment = new WeakReference<>(fragment);
    }

    @Override
    public final void handleMessage(Message msg) {
      // This tests the reference field, not its referent, so the loop stops only once onDestroy()
      // has cleared it.
      if (fragment != null) {
        ((DrillResultsFragment)fragment.get()).updateScoreAnimation();
      }
    }
  }
  /**
   * Created only on the animated path of onCreateView. updateScoreAnimation posts its next tick
   * through this handler, so the loop can only start after it exists.
   */
  public DrillResultsHandler resultsHandler;

  /**
   * Builds the whole screen from the arguments. It returns null and navigates away when the
   * arguments are missing or the drill number is 0, and returns null without navigating when a
   * program selection is invalid. After those checks it resolves the drill kind, fills in the
   * colors, the summary, the details rows and the per-item statistics, then either starts the
   * animation or shows the final state.
   */
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Get saved state bundle and args
    Bundle savedBundle = getSavedBundle(savedInstanceState);
    Bundle bundle = getArguments();

    // Args must not be null
    if (bundle == null) {
      // Without arguments there is nothing to show. The error is recorded, the app goes to the
      // main screen, and null is returned in place of a view.
      MiscUtils.recordException(new IllegalStateException("DrillResultsFragment called without args"));
      NavigationManager.getInstance().goToMainScreen(uuid);
      return null;
    }

    // Retrieve saved bundle information if present
    if (savedBundle != null) {
      // Only this flag is read from the saved state here. The rest of the saved view state is
      // applied at the end of onCreateView, once the views exist.
      carbonCopyCustomDrillCreated = savedBundle.getBoolean("carbonCopyCustomDrillCreated", false);
    }

    // Get data loader and custom program manager
    customProgramUID = bundle.getString("customProgramUID");
    // Only a non-empty program UID makes this a program drill. Program data is read only in that
    // case, with dataLoader.busy raised until it is lowered on the invalid-selection return or
    // near the end of this method.
    if (customProgramUID != null && !customProgramUID.isEmpty()) {
      dataLoader = app.getSyncState();
      customProgramManager = app.getUserData(true);

      // Get custom program, chapter and drill UIDs
      customProgramUID = bundle.getString("customProgramUID");
      customProgramChapterUID = bundle.getString("customProgramChapterUID");
      customProgramDrillUID = bundle.getString("customProgramDrillUID");

      dataLoader.busy = true;

      // Handle invalid selection
      if (!customProgramManager.canSelect(uuid, customProgramUID, customProgramChapterUID, customProgramDrillUID)) {
        dataLoader.busy = false;
        return null;
      }

      // Get chapter and drill from UIDs
      customProgram = customProgramManager.getPrograms().get(customProgramUID);
      if (customProgramChapterUID != null) {
        customProgramChapter = customProgram.getChapter(customProgramChapterUID);
      }
      if (customProgramDrillUID != null) {
        if (customProgramChapter != null) {
          customProgramDrill = customProgramChapter.getDrill(customProgramDrillUID);
        } else {
          customProgramDrill = customProgram.getDrill(customProgramDrillUID);
        }
      }
    }

    // Is this a custom program drill?
    if (customProgram != null) {

      // A program drill is displayed from its embedded custom drill, so customDrill is non-null
      // here as well.
      customDrill = customProgramDrill.getCustomDrill();

      drillType = customDrill.getType();

      // Always true in this branch, because customProgram is non-null here.
      isSavedCustomDrill = customProgram != null;

    } else {

      // Try to read the temporary custom drill if needed
      // This is NULL if the drill is not a custom drill
      String customDrillString = null;
      // The temporary custom drill is read from preferences only when the "customDrill" flag is
      // set. A missing preference leaves the string null, and control falls through to the
      // numbered-drill path.
      if (bundle.getBoolean("customDrill", false)) {
        customDrillString = App.getStringPref("tempCustomDrill", null);
      }

      // What type of drill?
      if (customDrillString != null) {

        // Standalone custom drill parsed from the stored preference string.
        customDrill = new CustomDrill(customDrillString);

        drillType = customDrill.getType();

        // Is this a saved custom drill?
        isSavedCustomDrill = false;
        // The args UID wins. The saved state is the fallback, because onSaveInstanceState() stores
        // customDrillUID for standalone custom drills so the value survives recreation.
        if (bundle.getString("customDrillUID") != null) {
          // The arguments are checked first, so a UID passed in always takes precedence over a
          // saved one.
          isSavedCustomDrill = true;
          customDrillUID = bundle.getString("customDrillUID");
        } else if (savedBundle != null &&
          savedBundle.getString("customDrillUID") != null) {
          isSavedCustomDrill = true;
          customDrillUID = savedBundle.getString("customDrillUID");
        }

      } else {
        // getInt returns 0 for a missing key, so both an absent and a zero drill number take this
        // exit.
        if (bundle.getInt("drillNumber") == 0) {
          // The fragment must be called with a drill number!
          StringUtils.log("drillNumber must be passed to the fragment.");
          NavigationManager.getInstance().goToMainScreen(uuid);
          return null;
        }

        // The easy-drill flag is checked before the number range. An easy drill with a small
        // number is therefore never taken for an arcade drill.
        if (bundle.getBoolean("isAnEasyDrill", false)) {
          easyDrill = new EasyDrill(bundle.getInt("drillNumber"));
          drillType = easyDrill.getDrillType();
        } else {
          // Numbers below 111 are arcade drills, and 111 or more are classic drills. An arcade
          // drillType of 0 means it was not set, so the type is looked up from the number instead.
          if (bundle.getInt("drillNumber") < 111) {
            arcadeDrill = new ArcadeDrill(bundle.getInt("drillNumber"));
            if (arcadeDrill.drillType == 0) {
              arcadeDrill.drillType = ArcadeDrill.getDrillType(bundle.getInt("drillNumber"));
            }
            drillType = arcadeDrill.drillType;
          } else {
            classicDrill = new DrillNumber(bundle.getInt("drillNumber"));
            drillType = classicDrill.getType();
          }
        }
      }
    }

    // Colors are picked in this order: program, arcade, standalone custom, easy, classic. The
    // program test has to come before the customDrill test, because program drills also set
    // customDrill.
    int backgroundColor;
    if (customProgram != null) {
      backgroundColor = CustomProgramManager.getBackgroundColor(activity, customProgram);
    } else if (arcadeDrill != null) {
      backgroundColor = AppUtils.resolveThemeData(R.attr.App_ActionBarArcadeColor, activity);
    } else if (customDrill != null) {
      backgroundColor = AppUtils.resolveThemeData(R.attr.App_ActionBarCustomDrillsColor, activity);
    } else {
      if (easyDrill != null) {
        backgroundColor = MultiTypeHolder.getEasyChapterColor(easyDrill.chapter, activity);
      } else {
        backgroundColor = MultiTypeHolder.getActionBarLevelColor(classicDrill.chapter, activity);
      }
    }

    if (customProgram != null) {
      totalScoreColor = CustomProgramManager.getSecondaryColor(activity, customProgram);
    } else if (arcadeDrill != null) {
      totalScoreColor = AppUtils.resolveThemeData(R.attr.App_SecondaryArcadeColor, activity);
    } else if (customDrill != null) {
      totalScoreColor = AppUtils.resolveThemeData(R.attr.App_SecondaryCustomDrillsColor, activity);
    } else {
      if (easyDrill != null) {
        totalScoreColor = MultiTypeHolder.getSecondaryEasyChapterColor(easyDrill.chapter, activity);
      } else {
        totalScoreColor = MultiTypeHolder.getSecondaryLevelColor(classicDrill.chapter, activity);
      }
    }

    // Arcade drills inflate their own results layout inside the base layout. Every other kind
    // shares the standard one.
    fragmentView = inflateFragment(R.layout.fragment_base, arcadeDrill != null ?
      R.layout.fragment_arcade_drill_results : R.layout.fragment_drill_results, container, backgroundColor);

    // Stars are shown for classic drills, easy drills, and program drills whose program has stars
    // enabled. The null check lets a layout without a stars_layout view pass through.
    View starsLayout = fragmentView.findViewById(R.id.stars_layout);
    if (starsLayout != null) {
      if (classicDrill != null || easyDrill != null || (customProgram != null && customProgram.areStarsEnabled())) {
        starsLayout.setVisibility(View.VISIBLE);
      } else {
        starsLayout.setVisibility(View.GONE);
      }
    }

    // These three views are used by most of the methods below. The show and hide methods switch
    // between resultsLayout and detailsContainer.
    resultsLayout = fragmentView.findViewById(R.id.drill_results_layout);
    detailsContainer = fragmentView.findViewById(R.id.drill_results_details_container);
    detailsLayout = fragmentView.findViewById(R.id.drill_results_details_layout);

    // onClick only handles "next" for classic, easy and program drills. For arcade and standalone
    // custom drills, both the results and the details layouts hide next and the left retry button,
    // and show the right retry button.
    if (arcadeDrill != null || (customProgram == null && customDrill != null)) {
      resultsLayout.findViewById(R.id.next).setVisibility(View.GONE);
      resultsLayout.findViewById(R.id.retry).setVisibility(View.GONE);
      resultsLayout.findViewById(R.id.retry_right).setVisibility(View.VISIBLE);
      detailsContainer.findViewById(R.id.next).setVisibility(View.GONE);
      detailsContainer.findViewById(R.id.retry).setVisibility(View.GONE);
      detailsContainer.findViewById(R.id.retry_right).setVisibility(View.VISIBLE);
    }

    // The details column takes the smaller of the content width and the maximum width from
    // resources. For example, a content width of 1080 px and a maximum of 720 px give 720 px.
    LinearLayout.LayoutParams detailsParams = (LinearLayout.LayoutParams)detailsLayout.getLayoutParams();
    detailsParams.width = Math.min(
      activity.setupHelper.getContentWidth(),
      getResources().getDimensionPixelSize(R.dimen.drillResultsDetails_layout_maxWidth)
    );
    detailsLayout.setLayoutParams(detailsParams);

    // The first tap on the summary finishes the animation, and later taps open the details. See
    // onClick.
    resultsLayout.setOnClickListener(this);

    resultsLayout.findViewById(R.id.back).setOnClickListener(DrillResultsFragment.this);
    detailsContainer.findViewById(R.id.back).setOnClickListener(DrillResultsFragment.this);

    // The carbon-copy section always starts hidden here.
    View carbonCopLayout = resultsLayout.findViewById(R.id.carbon_copy_custom_drill_layout);
    if (carbonCopLayout != null) {
      carbonCopLayout.setVisibility(View.GONE);
    }

    // Click listeners are attached only to the buttons that the block above left visible.
    if (arcadeDrill != null || (customProgram == null && customDrill != null)) {
      resultsLayout.findViewById(R.id.retry_right).setOnClickListener(DrillResultsFragment.this);
      detailsContainer.findViewById(R.id.retry_right).setOnClickListener(DrillResultsFragment.this);
    } else {
      resultsLayout.findViewById(R.id.retry).setOnClickListener(DrillResultsFragment.this);
      detailsContainer.findViewById(R.id.retry).setOnClickListener(DrillResultsFragment.this);
      resultsLayout.findViewById(R.id.next).setOnClickListener(this);
      detailsContainer.findViewById(R.id.next).setOnClickListener(this);
    }

    if (classicDrill != null || easyDrill != null ||
      (customProgram != null && customProgram.areStarsEnabled())) {
      stars = bundle.getInt("stars");
    }

    if (arcadeDrill != null) {
      // Do nothing
    } else {
      // A positive time bonus is subtracted so that score holds only the base part. The count-up
      // then runs base, bonus and total in turn.
      score = bundle.getInt("score");
      if (bundle.getInt("timeBonus") > 0) {
        score -= bundle.getInt("timeBonus");
      }
      scoreView = resultsLayout.findViewById(R.id.score);
    }

    if (arcadeDrill != null) {
      // Do nothing
    } else {
      // A negative bonus is shown as 0. finalScore still keeps the raw bundle score.
      timeBonus = bundle.getInt("timeBonus");
      if (timeBonus < 0) {
        timeBonus = 0;
      }
      timeBonusView = resultsLayout.findViewById(R.id.time_bonus);
    }

    // Arcade drills use only this value, because they have no base score or bonus rows.
    finalScore = bundle.getInt("score");
    totalScoreView = resultsLayout.findViewById(R.id.total_score);
    totalScoreView.setTextColor(totalScoreColor);

    // The background image is tinted only when the theme supplies a tint. A resolved value of 0
    // skips tinting.
    ImageView backgroundImage = fragmentView.findViewById(R.id.background_image);
    ImageLoader.load(
      "drill_results_background.png",
      backgroundImage
    );
    int backgroundImageTint = AppUtils.resolveThemeData(R.attr.App_DrillResultsBackgroundImageTint, activity);
    if (backgroundImageTint != 0) {
      AppUtils.tintImage(backgroundImage, backgroundImageTint);
    }

    // Only classic drills tint the empty star outlines (star1_0 to star5_0). The earned stars are
    // tinted later with totalScoreColor.
    if (classicDrill != null) {
      int starTint = AppUtils.resolveThemeData(R.attr.App_DrillResultsStarTint, activity);
      if (starTint != 0) {
        AppUtils.tintImage((ImageView) resultsLayout.findViewById(R.id.star1_0), starTint);
        AppUtils.tintImage((ImageView) resultsLayout.findViewById(R.id.star2_0), starTint);
        AppUtils.tintImage((ImageView) resultsLayout.findViewById(R.id.star3_0), starTint);
        AppUtils.tintImage((ImageView) resultsLayout.findViewById(R.id.star4_0), starTint);
        AppUtils.tintImage((ImageView) resultsLayout.findViewById(R.id.star5_0), starTint);
      }
    }

    // These result flags come from the drill screen. They choose the message text and the
    // high-score rows below.
    highScore = bundle.getBoolean("highScore");

    boolean equalScore = bundle.getBoolean("equalScore");

    boolean firstTimeCompleted = bundle.getBoolean("firstTimeCompleted");

    int previousScore = bundle.getInt("previousScore");

    int previousStars = bundle.getInt("previousScoreNumberOfStars");

    // The high-score icon is tinted only when it is going to be shown.
    int iconsTint = AppUtils.resolveThemeData(R.attr.App_DrillResultsInfosIconTint, activity);
    if (iconsTint != 0) {
      AppUtils.tintImage((ImageView) resultsLayout.findViewById(R.id.correct_answers_icon), iconsTint);
      AppUtils.tintImage((ImageView) resultsLayout.findViewById(R.id.average_response_time_icon), iconsTint);
      if (highScore) {
        AppUtils.tintImage((ImageView) resultsLayout.findViewById(R.id.high_score_icon), iconsTint);
      }
    }

    // Classic drills use DrillNumber.getMaxScore for the drill as their response-time limit in
    // milliseconds, and it applies only below 3 stars. For example, a limit of 3000 and an average
    // of 3450 give an excess of 450.
    if (
      classicDrill != null &&
      stars < 3 &&
      bundle.getInt("averageResponseTime") > DrillNumber.getMaxScore(bundle.getInt("drillNumber"))
    ) {
      excessResponseTime = bundle.getInt("averageResponseTime") -
        DrillNumber.getMaxScore(bundle.getInt("drillNumber"));
    }

    // Easy drills have a fixed limit of 8000 ms. An average of 9200 gives an excess of 1200.
    if (
      easyDrill != null &&
      stars < 3 &&
      bundle.getInt("averageResponseTime") > 8000
    ) {
      excessResponseTime = bundle.getInt("averageResponseTime") - 8000;
    }

    // Program drills count excess time only when the forced time limit is on (the default is 1),
    // progression is enabled, and fewer stars than required were earned.
    if (
      customProgram != null &&
      customDrill.getInteger("forcedTimeLimit", 1) == 1 &&
      customProgram.isProgressionEnabled() &&
      stars < customProgram.getRequiredStars() &&
      bundle.getInt("averageResponseTime") > customDrill.getTimeLimit()
    ) {
      excessResponseTime = bundle.getInt("averageResponseTime") -
        customDrill.getTimeLimit();
    }

    // The number of correct answers needed is the question count minus
    // DrillNumber.getWeightedScore. For example, with 20 questions, a weighted score of 2 and 15
    // correct, 18 were needed, so missingCorrectQuestions is 20 - 15 - 2 = 3.
    if (
      classicDrill != null &&
      stars < 3 &&
      (
        bundle.getInt("numberOfQuestions") - DrillNumber.getWeightedScore(
          bundle.getInt("numberOfQuestions"), 3
        ) > bundle.getInt("numberOfCorrectQuestions")
      )
    ) {
      missingCorrectQuestions = bundle.getInt("numberOfQuestions") -
        bundle.getInt("numberOfCorrectQuestions") - DrillNumber.getWeightedScore(
          bundle.getInt("numberOfQuestions"), 3
        );
    }

    // Same rule as for classic drills, with EasyDrill.computeBonus taking the place of the
    // weighted score.
    if (
      easyDrill != null &&
      stars < 3 &&
      (
        bundle.getInt("numberOfQuestions") - EasyDrill.computeBonus(
          bundle.getInt("numberOfQuestions"), 3
        ) > bundle.getInt("numberOfCorrectQuestions")
      )
    ) {
      missingCorrectQuestions = bundle.getInt("numberOfQuestions") -
        bundle.getInt("numberOfCorrectQuestions") - EasyDrill.computeBonus(
          bundle.getInt("numberOfQuestions"), 3
        );
    }

    // For programs the same rule uses customDrill.getMaxWrongAnswers for the program's required
    // stars. It applies only with progression on and too few stars. Only one of these three blocks
    // can match, because the drill kinds exclude each other.
    if (
      customProgram != null &&
      customProgram.isProgressionEnabled() &&
      stars < customProgram.getRequiredStars() &&
      (
        bundle.getInt("numberOfQuestions") - customDrill
          .getMaxWrongAnswers(customProgram.getRequiredStars()) > bundle.getInt("numberOfCorrectQuestions")
      )
    ) {
      missingCorrectQuestions = bundle.getInt("numberOfQuestions") -
        bundle.getInt("numberOfCorrectQuestions") -
        customDrill.getMaxWrongAnswers(customProgram.getRequiredStars());
    }

    // The correct count is wrapped in an HTML font tag with the emphasis color only when answers
    // were missing. The total after the slash is never emphasized.
    TextView correctAnswers = resultsLayout.findViewById(R.id.correct_answers);
    correctAnswers.setText(Html.fromHtml(
      (missingCorrectQuestions > 0 ? "<font color=\"" +
        AppUtils.toHexColor(
          AppUtils.resolveThemeData(
            R.attr.App_DrillResultsInfosEmphasisTextColor,
            activity
          )
        ) +
      "\">" : "") +
      bundle.getInt("numberOfCorrectQuestions") +
      (missingCorrectQuestions > 0 ? "</font>" : "") +
      "/" +
      bundle.getInt("numberOfQuestions")
    ));

    // Shown in seconds with three decimals, in the app's locale. For example, 3450 ms becomes
    // "3.450s", with the locale's decimal separator.
    String averageResponseTimeString = String.format(App.getInstance().locale, "%.3f",
      bundle.getInt("averageResponseTime") / 1000.0) +
      "s";

    // When the average is over the limit, it is emphasized and followed by the limit, as in
    // "3.450s / 3.000s". Unlike excessResponseTime, this check does not depend on the number of
    // stars.
    if (
      classicDrill != null &&
      bundle.getInt("averageResponseTime") > DrillNumber.getMaxScore(bundle.getInt("drillNumber"))
    ) {
      averageResponseTimeString = "<font color=\"" +
        AppUtils.toHexColor(
          AppUtils.resolveThemeData(
            R.attr.App_DrillResultsInfosEmphasisTextColor,
            activity
          )
        ) +
      "\">" + averageResponseTimeString + "</font> / " +
        String.format(App.getInstance().locale, "%.3f",
          DrillNumber.getMaxScore(bundle.getInt("drillNumber")) / 1000.0
        ) + "s";
    }

    // Easy drills compare against the fixed 8000 ms limit, shown as 8.000s.
    if (
      easyDrill != null &&
      bundle.getInt("averageResponseTime") > 8000
    ) {
      averageResponseTimeString = "<font color=\"" +
        AppUtils.toHexColor(
          AppUtils.resolveThemeData(
            R.attr.App_DrillResultsInfosEmphasisTextColor,
            activity
          )
        ) +
      "\">" + averageResponseTimeString + "</font> / " +
        String.format(App.getInstance().locale, "%.3f", 8.0) + "s";
    }

    // For programs the limit is shown whenever it is exceeded, with no check of the forced time
    // limit or progression.
    if (
      customProgram != null &&
      bundle.getInt("averageResponseTime") > customDrill.getTimeLimit()
    ) {
      averageResponseTimeString = "<font color=\"" +
        AppUtils.toHexColor(
          AppUtils.resolveThemeData(
            R.attr.App_DrillResultsInfosEmphasisTextColor,
            activity
          )
        ) +
      "\">" + averageResponseTimeString + "</font> / " +
        String.format(App.getInstance().locale, "%.3f",
          customDrill.getTimeLimit() / 1000.0
        ) + "s";
    }

    ((TextView)resultsLayout.findViewById(R.id.average_response_time)).setText(
      Html.fromHtml(averageResponseTimeString)
    );

    // Three stars are required everywhere except in programs, which set their own count.
    int requiredStars;
    if (customProgram != null) {
      requiredStars = customProgram.getRequiredStars();
    } else {
      requiredStars = 3;
    }

    // A fresh 0 or 1 is drawn each time, then replaced by the saved value when there is one, so
    // the title stays the same after recreation.
    randomMessageIndex = random.nextInt(2);

    if (savedBundle != null) {
      int savedNumber = savedBundle.getInt("randomDRCMNumber", -1);
      if (savedNumber != -1) {
        randomMessageIndex = savedNumber;
      }
    }

    String title;
    String text;
    Resources resources = getResources();
    // This branch covers drills with no stars: standalone custom drills, and programs with stars
    // disabled. The title set here is kept only for an unsaved custom drill. Every saved or
    // program case below replaces it.
    if ((customDrill != null && customProgram == null) || (customProgram != null &&
      !customProgram.areStarsEnabled())) {
      if (bundle.getInt("numberOfQuestions") == bundle.getInt("numberOfCorrectQuestions")) {
        title = resources.getString(R.string.drcm_perfect);
      } else {
        title = resources.getString(R.string.drcm_great);
      }
      // Saved custom drills and program drills get progress wording. An unsaved drill gets a note
      // that it is not saved.
      if (customProgram != null || customDrillUID != null) {
        if (bundle.getInt("numberOfQuestions") == bundle.getInt("numberOfCorrectQuestions")) {
          title = resources.getString(R.string.drcm_congratulations);
          text = resources.getString(R.string.drcm_perfect_score);
        } else {
          // A beaten or equalled high score is mentioned only when this was not the first
          // completion. Otherwise the result is reported as keep practicing.
          if (!firstTimeCompleted && highScore) {
            title = randomMessageIndex > 0 ?
              resources.getString(R.string.drcm_congratulations) : resources.getString(R.string.drcm_making_progress);
            text = resources.getString(R.string.drcm_high_score_beaten);
          } else if (!firstTimeCompleted && equalScore) {
            title = resources.getString(R.string.drcm_congratulations);
            text = resources.getString(R.string.drcm_high_score_equaled);
          } else {
            title = resources.getString(R.string.drcm_great);
            text = resources.getString(R.string.drcm_keep_practicing);
          }
        }
      } else {
        text = resources.getString(R.string.drcm_unsaved_custom_drill);
      }
    } else {
      // Arcade drills have no stars, so the message depends only on whether this was the first run
      // and on the high-score flags.
      if (arcadeDrill != null) {
        if (firstTimeCompleted) {
          title = resources.getString(R.string.drcm_not_bad);
          text = resources.getString(R.string.drcm_for_a_first_time);
        } else {
          if (highScore) {
            title = randomMessageIndex > 0 ?
              resources.getString(R.string.drcm_congratulations) : resources.getString(R.string.drcm_making_progress);
            text = resources.getString(R.string.drcm_high_score_beaten);
          } else if (equalScore) {
            title = resources.getString(R.string.drcm_congratulations);
            text = resources.getString(R.string.drcm_high_score_equaled);
          } else {
            title = resources.getString(R.string.drcm_great);
            text = resources.getString(R.string.drcm_keep_practicing);
          }
        }
      } else {
        // The star-based messages check, in order, five stars, more than required, exactly
        // required, and fewer than required. The high-score wording wins within each case unless
        // this was the first completion.
        if (stars == 5) {
          if (!firstTimeCompleted && highScore) {
            title = randomMessageIndex > 0 ?
              resources.getString(R.string.drcm_congratulations) : resources.getString(R.string.drcm_making_progress);
            text = resources.getString(R.string.drcm_high_score_beaten);
          } else if (!firstTimeCompleted && equalScore) {
            title = resources.getString(R.string.drcm_congratulations);
            text = resources.getString(R.string.drcm_high_score_equaled);
          } else {
            if (randomMessageIndex > 0) {
              title = resources.getString(R.string.drcm_congratulations);
              text = resources.getString(R.string.drcm_perfect_score);
            } else {
              title = resources.getString(R.string.drcm_perfect);
              text = String.format(
                resources.getString(R.string.drcm_stars_earned),
                stars
              );
            }
          }
        } else if (stars > requiredStars) {
          if (!firstTimeCompleted && highScore) {
            title = randomMessageIndex > 0 ?
              resources.getString(R.string.drcm_congratulations) : resources.getString(R.string.drcm_making_progress);
            text = resources.getString(R.string.drcm_high_score_beaten);
          } else if (!firstTimeCompleted && equalScore) {
            title = resources.getString(R.string.drcm_congratulations);
            text = resources.getString(R.string.drcm_high_score_equaled);
          } else {
            // With four or more stars the run counts as almost perfect. Below that, the message
            // names the required count, or the earned count when none is required.
            if (stars >= 4) {
              title = resources.getString(R.string.drcm_almost_perfect);
              text = String.format(
                resources.getString(R.string.drcm_stars_earned),
                stars
              );
            } else if (requiredStars > 0) {
              title = resources.getString(R.string.drcm_congratulations);
              text = String.format(
                resources.getString(R.string.drcm_required_stars_earned),
                requiredStars
              );
            } else {
              title = resources.getString(R.string.drcm_congratulations);
              text = String.format(
                resources.getString(R.string.drcm_stars_earned),
                stars
              );
            }
          }
        } else if (stars == requiredStars) {
          // At exactly the required stars, high-score wording is used only when the previous run
          // earned the same number of stars.
          if (!firstTimeCompleted && previousStars == stars && highScore) {
            title = randomMessageIndex > 0 ?
              resources.getString(R.string.drcm_congratulations) : resources.getString(R.string.drcm_making_progress);
            text = resources.getString(R.string.drcm_high_score_beaten);
          } else if (!firstTimeCompleted && previousStars == stars && equalScore) {
            title = resources.getString(R.string.drcm_congratulations);
            text = resources.getString(R.string.drcm_high_score_equaled);
          } else {
            title = resources.getString(R.string.drcm_congratulations);
            text = String.format(
                resources.getString(R.string.drcm_required_stars_earned),
                stars
                );
          }
        } else {
          // The slow-only message needs excess time and no missing answers. Every other case,
          // including both counts being 0, asks for more right answers.
          if (excessResponseTime > 0 && missingCorrectQuestions <= 0) {
            title = !firstTimeCompleted && highScore ?
                resources.getString(R.string.drcm_making_progress) : resources.getString(R.string.drcm_almost);
            text = resources.getString(R.string.drcm_a_little_too_slow);
          } else {
            title = !firstTimeCompleted && highScore ?
                resources.getString(R.string.drcm_making_progress) : resources.getString(R.string.drcm_almost);
            text = String.format(
                resources.getString(R.string.drcm_a_few_more_right_answers),
                requiredStars
                );
          }
        }
      }
    }

    ((TextView)resultsLayout.findViewById(R.id.drill_results_title)).setText(title);
    ((TextView)resultsLayout.findViewById(R.id.drill_results_text)).setText(text);

    // One emphasis color is shared by the stars, correct answers and average time values in the
    // details.
    int detailsEmphasisColor = AppUtils.resolveThemeData(
      R.attr.App_DrillResultsDetailsEmphasisTextColor,
      activity
    );

    // The stars row follows the same visibility rule as the summary stars. Its value turns to the
    // emphasis color when it is below the required count.
    if (classicDrill != null || easyDrill != null ||
      (customProgram != null && customProgram.areStarsEnabled())) {
      detailsLayout.findViewById(R.id.details_stars_layout).setVisibility(View.VISIBLE);
      TextView starsScore = detailsLayout.findViewById(R.id.details_stars);
      starsScore.setText(stars + "/5");
      if (stars < requiredStars) {
        starsScore.setTextColor(detailsEmphasisColor);
      }
      TextView starsText = detailsLayout.findViewById(R.id.details_stars_helper);
      // Programs that are not progressively unlocked explain the stars differently, depending on
      // whether progression is enabled. Every other case uses the standard helper with the
      // required count.
      if (customProgram != null && !customProgram.isProgressivelyUnlocked()) {
        if (customProgram.isProgressionEnabled()) {
          starsText.setText(String.format(
            getResources().getString(R.string.drill_results_details_helpers_stars_unlocked),
            requiredStars
          ));
        } else {
          starsText.setText(getResources().getString(
            R.string.drill_results_details_helpers_stars_not_required
          ));
        }
      } else {
        starsText.setText(String.format(
          getResources().getString(R.string.drill_results_details_helpers_stars),
          requiredStars
        ));
      }
      detailsLayout.findViewById(R.id.details_stars_layout).setOnClickListener(new DrillResultsClickListener(this, 10));
    } else {
      detailsLayout.findViewById(R.id.details_stars_layout).setVisibility(View.GONE);
      // Besides the stars row, the child two positions after it in detailsLayout is hidden as
      // well.
      detailsLayout.getChildAt(detailsLayout.indexOfChild(detailsLayout.findViewById(R.id.details_stars_layout)) + 2).setVisibility(View.GONE);
    }

    // Arcade drills show the raw total in the score row. Every other kind shows the base score
    // without the bonus.
    detailsLayout.findViewById(R.id.details_score_layout).setVisibility(View.VISIBLE);
    if (arcadeDrill != null) {
      ((TextView)detailsLayout.findViewById(R.id.details_score)).setText(finalScore + "");
      ((TextView)detailsLayout.findViewById(R.id.details_score_helper)).setText(
        R.string.drill_results_details_helpers_score_arcade
      );
    } else {
      ((TextView)detailsLayout.findViewById(R.id.details_score)).setText(score + "");
      // The forced-time-limit helper is used for every non-custom drill, and for program drills
      // with progression and the forced time limit on.
      if (customDrill == null || (customProgram != null && customProgram.isProgressionEnabled() &&
        customDrill.getInteger("forcedTimeLimit", 1) == 1)) {
        ((TextView)detailsLayout.findViewById(R.id.details_score_helper)).setText(String.format(
          getResources().getString(R.string.drill_results_details_helpers_score_forced_time_limit),
          requiredStars
        ));
      } else {
        ((TextView)detailsLayout.findViewById(R.id.details_score_helper)).setText(
          R.string.drill_results_details_helpers_score
        );
      }
    }
    detailsLayout.findViewById(R.id.details_score_layout).setOnClickListener(new DrillResultsClickListener(this, 11));

    if (arcadeDrill != null) {
      detailsLayout.findViewById(R.id.details_time_bonus_layout).setVisibility(View.GONE);
    } else {
      detailsLayout.findViewById(R.id.details_time_bonus_layout).setVisibility(View.VISIBLE);
      ((TextView)detailsLayout.findViewById(R.id.details_time_bonus)).setText(timeBonus + "");
      int bonusPoints;
      // Custom drills may change the points per millisecond, which defaults to 1. A value of 1
      // uses the singular helper string, and any other value is formatted into the plural one.
      if (customDrill != null) {
        bonusPoints = customDrill.getInteger("bonusPointsPerMs", 1);
      } else {
        bonusPoints = 1;
      }
      if (bonusPoints == 1) {
        ((TextView)detailsLayout.findViewById(R.id.details_time_bonus_helper)).setText(
          R.string.drill_results_details_helpers_time_bonus_1point
        );
      } else {
        ((TextView)detailsLayout.findViewById(R.id.details_time_bonus_helper)).setText(String.format(
          getResources().getString(R.string.drill_results_details_helpers_time_bonus),
          bonusPoints
        ));
      }
      detailsLayout.findViewById(R.id.details_time_bonus_layout).setOnClickListener(new DrillResultsClickListener(this, 12));
    }

    if (arcadeDrill != null) {
      detailsLayout.findViewById(R.id.details_total_score_layout).setVisibility(View.GONE);
    } else {
      detailsLayout.findViewById(R.id.details_total_score_layout).setVisibility(View.VISIBLE);
      ((TextView)detailsLayout.findViewById(R.id.details_total_score)).setText(finalScore + "");
      detailsLayout.findViewById(R.id.details_total_score_layout).setOnClickListener(new DrillResultsClickListener(this, 13));
    }

    // The previous-high-score row appears only when this run set a new high score. The high-score
    // row below appears only when it did not. Both need a previous score above 0, so at most one
    // of them is shown.
    if (highScore && previousScore > 0) {
      detailsLayout.findViewById(R.id.details_previous_high_score_layout).setVisibility(View.VISIBLE);
      ((TextView)detailsLayout.findViewById(R.id.details_previous_high_score)).setText(previousScore + "");
      detailsLayout.findViewById(R.id.details_previous_high_score_layout).setOnClickListener(new DrillResultsClickListener(this, 1));
    } else {
      detailsLayout.findViewById(R.id.details_previous_high_score_layout).setVisibility(View.GONE);
    }

    if (!highScore && previousScore > 0) {
      detailsLayout.findViewById(R.id.details_high_score_layout).setVisibility(View.VISIBLE);
      ((TextView)detailsLayout.findViewById(R.id.details_high_score)).setText(previousScore + "");
      detailsLayout.findViewById(R.id.details_high_score_layout).setOnClickListener(new DrillResultsClickListener(this, 2));
    } else {
      detailsLayout.findViewById(R.id.details_high_score_layout).setVisibility(View.GONE);
    }

    // The details always show the counts as "correct/total". Emphasis follows
    // missingCorrectQuestions.
    TextView detailsCorrectAnswers = detailsLayout.findViewById(R.id.details_correct_questions);
    detailsCorrectAnswers.setText(bundle.getInt("numberOfCorrectQuestions") + "/" + bundle.getInt("numberOfQuestions"));
    if (missingCorrectQuestions > 0) {
      detailsCorrectAnswers.setTextColor(detailsEmphasisColor);
    }
    detailsLayout.findViewById(R.id.details_correct_questions_layout).setOnClickListener(new DrillResultsClickListener(this, 3));

    // missingCorrectQuestions is positive only for classic, easy and program drills, so the last
    // branch always has a customProgram.
    if (missingCorrectQuestions > 0) {
      int maxError;
      if (easyDrill != null) {
        maxError = bundle.getInt("numberOfQuestions") - EasyDrill.computeBonus(bundle.getInt("numberOfQuestions"), 3);
      } else if (classicDrill != null) {
        maxError = bundle.getInt("numberOfQuestions") - DrillNumber.getWeightedScore(bundle.getInt("numberOfQuestions"), 3);
      } else {
        maxError = bundle.getInt("numberOfQuestions") - customDrill.getMaxWrongAnswers(customProgram.getRequiredStars());
      }
      // The value shown is the number of correct answers needed out of the total. With the earlier
      // example, that is 18/20.
      detailsLayout.findViewById(R.id.details_questions_to_earn_required_stars_layout).setVisibility(View.VISIBLE);
      ((TextView)detailsLayout.findViewById(R.id.details_questions_to_earn_required_stars_text)).setText(String.format(
        getResources().getString(R.string.drill_results_details_questions_to_earn_required_stars),
        requiredStars
      ));
      ((TextView)detailsLayout.findViewById(R.id.details_questions_to_earn_required_stars_helper)).setText(String.format(
        getResources().getString(R.string.drill_results_details_helpers_questions_to_earn_required_stars),
        requiredStars
      ));
      ((TextView)detailsLayout.findViewById(R.id.details_questions_to_earn_required_stars)).setText(
        maxError + "/" + bundle.getInt("numberOfQuestions")
      );
      detailsLayout.findViewById(R.id.details_questions_to_earn_required_stars_layout).setOnClickListener(new DrillResultsClickListener(this, 4));
    } else {
      detailsLayout.findViewById(R.id.details_questions_to_earn_required_stars_layout).setVisibility(View.GONE);
    }

    ((TextView)detailsLayout.findViewById(R.id.details_min_response_time)).setText(
      String.format(App.getInstance().locale, "%.3f", bundle.getInt("minimumResponseTime") / 1000.0) +
      "s"
    );
    // Each details row gets a DrillResultsClickListener with its own code. The same kind of
    // listener is attached to every row.
    detailsLayout.findViewById(R.id.details_min_response_time_layout).setOnClickListener(new DrillResultsClickListener(this, 5));

    ((TextView)detailsLayout.findViewById(R.id.details_max_response_time)).setText(
      String.format(App.getInstance().locale, "%.3f", bundle.getInt("maximumResponseTime") / 1000.0) +
      "s"
    );
    detailsLayout.findViewById(R.id.details_max_response_time_layout).setOnClickListener(new DrillResultsClickListener(this, 0));

    TextView detailsAverageResponseTime = detailsLayout.findViewById(R.id.details_average_response_time);
    detailsAverageResponseTime.setText(
      String.format(App.getInstance().locale, "%.3f", bundle.getInt("averageResponseTime") / 1000.0) +
      "s"
    );
    if (excessResponseTime > 0) {
      detailsAverageResponseTime.setTextColor(detailsEmphasisColor);
    }
    detailsLayout.findViewById(R.id.details_average_response_time_layout).setOnClickListener(new DrillResultsClickListener(this, 6));

    // The best-response-time row is shown for classic or easy drills with five stars, or for
    // custom drills with every answer correct. It is hidden when this run matched or beat the high
    // score.
    if (
      (
        (classicDrill != null || easyDrill != null) &&
        stars == 5
      ) ||
      (
        customDrill != null &&
        bundle.getInt("numberOfQuestions") == bundle.getInt("numberOfCorrectQuestions")
      )
    ) {
      // The value is the limit minus the previous score plus this base score, in seconds. For
      // example, a limit of 3000, a previous score of 2500 and a score of 2300 give 2800, shown as
      // "2.800s".
      if (!highScore && !equalScore) {
        detailsLayout.findViewById(R.id.details_high_score_response_time_layout).setVisibility(View.VISIBLE);
        ((TextView)detailsLayout.findViewById(R.id.details_high_score_response_time)).setText(
          String.format(App.getInstance().locale, "%.3f",
            (
              classicDrill != null ? DrillNumber.getMaxScore(bundle.getInt("drillNumber")) - previousScore + score :
                (easyDrill != null ? 8000 - previousScore + score :
                  customDrill.getTimeLimit() - previousScore + score)
            ) / 1000.0
          ) + "s"
        );
        detailsLayout.findViewById(R.id.details_high_score_response_time_layout).setOnClickListener(new DrillResultsClickListener(this, 7));
      } else {
        detailsLayout.findViewById(R.id.details_high_score_response_time_layout).setVisibility(View.GONE);
      }
    } else {
      detailsLayout.findViewById(R.id.details_high_score_response_time_layout).setVisibility(View.GONE);
    }

    // Shown only when excessResponseTime is positive. It displays the limit that had to be met,
    // such as "3.000s" for a classic drill limit of 3000 ms.
    if (excessResponseTime > 0) {
      detailsLayout.findViewById(R.id.details_time_to_earn_required_stars_layout).setVisibility(View.VISIBLE);
      ((TextView)detailsLayout.findViewById(R.id.details_time_to_earn_required_stars_text)).setText(String.format(
        getResources().getString(R.string.drill_results_details_time_to_earn_required_stars),
        requiredStars
      ));
      ((TextView)detailsLayout.findViewById(R.id.details_time_to_earn_required_stars_helper)).setText(String.format(
        getResources().getString(R.string.drill_results_details_helpers_time_to_earn_required_stars),
        requiredStars
      ));
      ((TextView)detailsLayout.findViewById(R.id.details_time_to_earn_required_stars)).setText(
        String.format(App.getInstance().locale, "%.3f",
          classicDrill != null ? (DrillNumber.getMaxScore(bundle.getInt("drillNumber")) / 1000.0) : (
            easyDrill != null ? 8.0 :
              (customDrill.getTimeLimit() / 1000.0)
          )
        ) + "s"
      );
      detailsLayout.findViewById(R.id.details_time_to_earn_required_stars_layout).setOnClickListener(new DrillResultsClickListener(this, 8));
    } else {
      detailsLayout.findViewById(R.id.details_time_to_earn_required_stars_layout).setVisibility(View.GONE);
    }

    // The item map is sorted by insertion on "sortOrder". An item without one gets 0, which is
    // also written back into its map. Each item goes before the first entry with a strictly
    // greater order, so ties keep the HashMap's iteration order, which is unspecified.
    LinearLayout drillItemsLayout = detailsLayout.findViewById(R.id.details_items_layout);
    HashMap<String, HashMap<String, Object>> drillItems = (HashMap)bundle.getSerializable("items");
    ArrayList<HashMap<String, Object>> drillItemsSorted = new ArrayList<>();
    if (drillItems != null) {
      for (String tag : drillItems.keySet()) {
        HashMap<String, Object> itemValues = drillItems.get(tag);

        Integer sortOrder;
        if (itemValues.get("sortOrder") != null) {
          sortOrder = (Integer)itemValues.get("sortOrder");
        } else {
          sortOrder = 0;
          itemValues.put("sortOrder", sortOrder);
        }

        boolean added = false;
        for (int i = 0; !added && i < drillItemsSorted.size(); i++) {
          if ((Integer)drillItemsSorted.get(i).get("sortOrder") > sortOrder) {
            drillItemsSorted.add(i, itemValues);
            added = true;
          }
        }
        if (!added) {
          drillItemsSorted.add(itemValues);
        }
      }
    }

    // One row per item. The percentage is right/(right+wrong) rounded, so 7 right and 3 wrong give
    // 70%. With 0 of each, the float division gives NaN, which Math.round turns into 0%.
    for (int i = 0; i < drillItemsSorted.size(); i++) {

      HashMap<String, Object> itemValues = drillItemsSorted.get(i);

      int correct = (int)itemValues.get("right");
      int total = correct + (int)itemValues.get("wrong");
      int percentage = Math.round(((float)correct / (float)total) * 100);

      View itemLayout = inflater.inflate(R.layout.drill_results_item, drillItemsLayout, false);
      ((TextView) itemLayout.findViewById(R.id.name)).setText(
        MultiTypeHolder.getInstance().formatMarkup((String) itemValues.get("name"), false)
      );
      ((TextView) itemLayout.findViewById(R.id.value_percentage)).setText(percentage + "%");
      ((TextView) itemLayout.findViewById(R.id.value_numbers)).setText(correct + "/" + total);
      drillItemsLayout.addView(itemLayout);

      // Records whether any sub-rows were added, which selects the separator style after this
      // item.
      boolean secondaryItemsAdded = false;
      // Melodic and harmonic sub-rows always appear as a pair, melodic first. When only one of
      // them has data, the other gets a "- %" and "-" placeholder row.
      if (itemValues.get("melodic_right") != null) {
        int secondaryCorrect = (int)itemValues.get("melodic_right");
        int secondaryTotal = secondaryCorrect + (int)itemValues.get("melodic_wrong");
        int secondaryPercentage = Math.round(((float)secondaryCorrect / (float)secondaryTotal) * 100);

        View subItemLayout = inflater.inflate(R.layout.drill_results_subitem, drillItemsLayout, false);
        ((TextView)subItemLayout.findViewById(R.id.name)).setText(
          R.string.drill_results_details_items_melodic
        );
        ((TextView)subItemLayout.findViewById(R.id.value_percentage)).setText(secondaryPercentage + "%");
        ((TextView)subItemLayout.findViewById(R.id.value_numbers)).setText(secondaryCorrect + "/" + secondaryTotal);
        drillItemsLayout.addView(subItemLayout);

        if (itemValues.get("harmonic_right") == null) {
          subItemLayout = inflater.inflate(R.layout.drill_results_subitem, drillItemsLayout, false);
          ((TextView)subItemLayout.findViewById(R.id.name)).setText(
            R.string.drill_results_details_items_harmonic
          );
          ((TextView)subItemLayout.findViewById(R.id.value_percentage)).setText("- %");
          ((TextView)subItemLayout.findViewById(R.id.value_numbers)).setText("-");
          drillItemsLayout.addView(subItemLayout);
        }

        secondaryItemsAdded = true;
      }

      if (itemValues.get("harmonic_right") != null) {
        if (itemValues.get("melodic_right") == null) {
          View subItemLayout = inflater.inflate(R.layout.drill_results_subitem, drillItemsLayout, false);
          ((TextView)subItemLayout.findViewById(R.id.name)).setText(
            R.string.drill_results_details_items_melodic
          );
          ((TextView)subItemLayout.findViewById(R.id.value_percentage)).setText("- %");
          ((TextView)subItemLayout.findViewById(R.id.value_numbers)).setText("-");
          drillItemsLayout.addView(subItemLayout);
        }

        int secondaryCorrect = (int)itemValues.get("harmonic_right");
        int secondaryTotal = secondaryCorrect + (int)itemValues.get("harmonic_wrong");
        int secondaryPercentage = Math.round(((float)secondaryCorrect / (float)secondaryTotal) * 100);

        View subItemLayout = inflater.inflate(R.layout.drill_results_subitem, drillItemsLayout, false);
        ((TextView)subItemLayout.findViewById(R.id.name)).setText(
          R.string.drill_results_details_items_harmonic
        );
        ((TextView)subItemLayout.findViewById(R.id.value_percentage)).setText(secondaryPercentage + "%");
        ((TextView)subItemLayout.findViewById(R.id.value_numbers)).setText(secondaryCorrect + "/" + secondaryTotal);
        drillItemsLayout.addView(subItemLayout);

        secondaryItemsAdded = true;
      }

      // Ascending and descending sub-rows follow the same pairing rule, with placeholders for the
      // side that has no data.
      if (itemValues.get("asc_right") != null) {
        int secondaryCorrect = (int)itemValues.get("asc_right");
        int secondaryTotal = secondaryCorrect + (int)itemValues.get("asc_wrong");
        int secondaryPercentage = Math.round(((float)secondaryCorrect / (float)secondaryTotal) * 100);

        View subItemLayout = inflater.inflate(R.layout.drill_results_subitem, drillItemsLayout, false);
        ((TextView)subItemLayout.findViewById(R.id.name)).setText(
          R.string.drill_results_details_items_ascending
        );
        ((TextView)subItemLayout.findViewById(R.id.value_percentage)).setText(secondaryPercentage + "%");
        ((TextView)subItemLayout.findViewById(R.id.value_numbers)).setText(secondaryCorrect + "/" + secondaryTotal);
        drillItemsLayout.addView(subItemLayout);

        if (itemValues.get("desc_right") == null) {
          subItemLayout = inflater.inflate(R.layout.drill_results_subitem, drillItemsLayout, false);
          ((TextView)subItemLayout.findViewById(R.id.name)).setText(
            R.string.drill_results_details_items_descending
          );
          ((TextView)subItemLayout.findViewById(R.id.value_percentage)).setText("- %");
          ((TextView)subItemLayout.findViewById(R.id.value_numbers)).setText("-");
          drillItemsLayout.addView(subItemLayout);
        }

        secondaryItemsAdded = true;
      }

      if (itemValues.get("desc_right") != null) {
        if (itemValues.get("asc_right") == null) {
          View subItemLayout = inflater.inflate(R.layout.drill_results_subitem, drillItemsLayout, false);
          ((TextView)subItemLayout.findViewById(R.id.name)).setText(
            R.string.drill_results_details_items_ascending
          );
          ((TextView)subItemLayout.findViewById(R.id.value_percentage)).setText("- %");
          ((TextView)subItemLayout.findViewById(R.id.value_numbers)).setText("-");
          drillItemsLayout.addView(subItemLayout);
        }

        int secondaryCorrect = (int)itemValues.get("desc_right");
        int secondaryTotal = secondaryCorrect + (int)itemValues.get("desc_wrong");
        int secondaryPercentage = Math.round(((float)secondaryCorrect / (float)secondaryTotal) * 100);

        View subItemLayout = inflater.inflate(R.layout.drill_results_subitem, drillItemsLayout, false);
        ((TextView)subItemLayout.findViewById(R.id.name)).setText(
          R.string.drill_results_details_items_descending
        );
        ((TextView)subItemLayout.findViewById(R.id.value_percentage)).setText(secondaryPercentage + "%");
        ((TextView)subItemLayout.findViewById(R.id.value_numbers)).setText(secondaryCorrect + "/" + secondaryTotal);
        drillItemsLayout.addView(subItemLayout);

        secondaryItemsAdded = true;
      }

      // Keys "0_right" to "3_right" carry per-inversion counts, named by
      // MiscHelpers.getChordInversionName.
      for (int ncdType = 0; ncdType < 4; ncdType++) {
        if (itemValues.get(ncdType + "_right") != null) {
          int secondaryCorrect = (int)itemValues.get(ncdType + "_right");
          int secondaryTotal = secondaryCorrect + (int)itemValues.get(ncdType + "_wrong");
          int secondaryPercentage = Math.round(((float)secondaryCorrect / (float)secondaryTotal) * 100);

          View subItemLayout = inflater.inflate(R.layout.drill_results_subitem, drillItemsLayout, false);
          ((TextView)subItemLayout.findViewById(R.id.name)).setText(
            MiscHelpers.getChordInversionName(ncdType, getResources(), true)
          );
          ((TextView)subItemLayout.findViewById(R.id.value_percentage)).setText(secondaryPercentage + "%");
          ((TextView)subItemLayout.findViewById(R.id.value_numbers)).setText(secondaryCorrect + "/" + secondaryTotal);
          drillItemsLayout.addView(subItemLayout);

          secondaryItemsAdded = true;
        }
      }

      // A separator goes between items but not after the last one. The variant used depends on
      // whether this item had sub-rows.
      if (i < drillItemsSorted.size() - 1) {
        View separator = inflater.inflate(secondaryItemsAdded ?
            R.layout.drill_results_separator_item : R.layout.drill_results_separator,
          drillItemsLayout, false);
        drillItemsLayout.addView(separator);
      }

      // The listener is set inside the loop, so an empty item list leaves the layout without one.
      drillItemsLayout.setOnClickListener(new DrillResultsClickListener(this, 9));
    }

    // On a fresh start, reaching this screen through a back action shows the final state at once.
    // Any other fresh start runs the star animation and the count-up. A recreated fragment always
    // skips straight to the final state.
    if (savedBundle == null) {
      OverlayState state = NavigationManager.getInstance().backStack.peek();
      if (state != null && state.isBackAction) {
        showResults(true);
      } else {
        // Stars are only shown for classic or easy drills, or for custom programs with stars enabled
        if (classicDrill != null || easyDrill != null || (customProgram != null && customProgram.areStarsEnabled())) {

          // Earned stars start 300 ms apart. Star 1 starts now, and the others get their start
          // times relative to it, so star 3 begins at the start time plus 600. Each star becomes
          // visible only when its animation starts.
          long startTime = 0;
          for (int i = 1; i <= 5; i++) {
            if (i <= stars) {
              final View starView = resultsLayout.findViewById(
                MultiTypeHolder.getResourceIdByName("star" + i, "id")
              );
              AppUtils.tintImage((ImageView) starView, totalScoreColor);
              Animation starAnimation = AnimationUtils.loadAnimation(activity, R.anim.drillresults_star);
              starAnimation.setAnimationListener(new Animation.AnimationListener() {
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
              });
              if (i == 1) {
                startTime = AnimationUtils.currentAnimationTimeMillis();
                starView.startAnimation(starAnimation);
              } else {
                starAnimation.setStartTime(startTime + (i - 1) * 300);
                starView.setAnimation(starAnimation);
              }
            }
          }
        }
        // The handler must exist before the first tick, because updateScoreAnimation posts each
        // following tick through it.
        resultsHandler = new DrillResultsHandler(this);
        updateScoreAnimation();
      }
    } else {
      showResults(true);
    }

    // Lowers the busy flag that was raised while the program data was read near the top of this
    // method.
    if (customProgram != null) {
      dataLoader.busy = false;
    }

    fragmentView.post(new DrillResultsRunnable(this, 5));

    // The saved details state is applied last, once every view it refers to has been built.
    if (savedBundle != null) {
      displayingDetails = savedBundle.getBoolean("displayingDetails", false);
      if (displayingDetails) {
        showDetails();
      } else {
        hideDetails();
      }
      displayingStatisticsAsNumbers = savedBundle.getBoolean("displayingStatisticsAsNumbers", false);
      setStatisticsAsNumbers(displayingStatisticsAsNumbers);
      int helperId = savedBundle.getInt("currentlyDisplayedDetailsHelper", -1);
      if (helperId != -1) {
        showDetailsHelper(helperId);
      }
    }

    return fragmentView;
  }

  /**
   * Returns false while details are shown. Otherwise it forces the final results state and returns
   * true.
   */
  @Override
  public final boolean isRefreshAllowed() {
    if (displayingDetails) {
      return false;
    } else {
      showResults(false);
      return true;
    }
  }

  @Override
  public final boolean isRefreshEnabled() {
    return false;
  }

  /**
   * Refresh is always hidden. Save shows only for an unsaved custom drill, and share for every
   * other drill. Any other item is left to the activity.
   */
  @Override
  public final boolean isMenuItemVisible(int itemId) {
    if (itemId == R.id.menu_refresh) {
      return false;
    }
    if (itemId == R.id.menu_save) {
      return customDrill != null && !isSavedCustomDrill;
    }
    if (itemId == R.id.menu_share) {
      return customDrill == null || isSavedCustomDrill;
    }
    return activity.isMenuItemVisible(itemId);
  }

  /**
   * Saving runs on the background task queue, and only for an unsaved standalone custom drill. The
   * save item is reported as handled even when nothing was posted.
   */
  @Override
  public final boolean handleMenuItem(MenuItem item) {
    if (item.getItemId() == R.id.menu_save) {
      if (customDrill != null && customProgram == null && !isSavedCustomDrill) {
        BackgroundTasks.getInstance().post("DrillResultsFragment.saveCustomDrill", new DrillResultsRunnable(this, 0));
      }
      return true;
    }
    return false;
  }

  /**
   * Space first finishes the animation. Once results are shown, it toggles between the summary and
   * the details.
   */
  @Override
  public final boolean onKey(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_SPACE:
        if (!resultsShown) {
          showResults(false);
        } else {
          if (displayingDetails) {
            hideDetails();
          } else {
            showDetails();
          }
        }
        return true;
    }
    return false;
  }

  /**
   * Only program drills react, and only to methods 0 and 7. The program is re-read, the chapter
   * UID is resolved again, the selection is validated, and then the chapter, drill, title and back
   * navigation are refreshed.
   */
  @Override
  public final void scrollTo2(int method) {
    if (customProgram != null && (method == 0 || method == 7)) {
      dataLoader.busy = true;

      customProgram = customProgramManager.getPrograms().get(customProgramUID);
      if (customProgram != null) {
        // Chapter resolution: a program with chapters but no chapter UID looks up the chapter
        // holding the drill, and a program without chapters drops any chapter UID. When a program
        // has chapters and a UID, the drill's chapter is looked up again anyway.
        if (customProgram.isWithChapters() && TextUtils.isEmpty(customProgramChapterUID)) {
          CustomProgramChapter chapter = customProgram.getDrillChapter(customProgramDrillUID);
          customProgramChapterUID = chapter != null ? chapter.getUID() : null;
        } else if (!customProgram.isWithChapters() && !TextUtils.isEmpty(customProgramChapterUID)) {
          customProgramChapterUID = null;
        } else if (customProgram.isWithChapters()) {
          CustomProgramChapter chapter = customProgram.getDrillChapter(customProgramDrillUID);
          customProgramChapterUID = chapter != null ? chapter.getUID() : null;
        }
      }

      // Handle invalid selection
      if (!customProgramManager.validateSelection(uuid, customProgramUID, customProgramChapterUID, customProgramDrillUID, 0L)) {
        dataLoader.busy = false;
        return;
      }

      // Get chapter and drill from UIDs
      if (customProgramChapterUID != null) {
        customProgramChapter = customProgram.getChapter(customProgramChapterUID);
      } else {
        customProgramChapter = null;
      }
      if (customProgramDrillUID != null) {
        if (customProgramChapter != null) {
          customProgramDrill = customProgramChapter.getDrill(customProgramDrillUID);
        } else {
          customProgramDrill = customProgram.getDrill(customProgramDrillUID);
        }
      }

      // The custom drill is taken again from the refreshed program drill, so any edits to it show
      // up here.
      customDrill = customProgramDrill.getCustomDrill();

      updateTitle();

      // Update back navigation
      NavigationManager.getInstance().updateCustomProgramDrillNavigation(
        customProgramChapter, uuid
      );

      dataLoader.busy = false;
    }
  }

  /**
   * Same pattern as isRefreshAllowed: false while details are shown, otherwise the results are
   * finished and true is returned.
   */
  @Override
  public final boolean isActive() {
    if (displayingDetails) {
      return false;
    } else {
      showResults(false);
      return true;
    }
  }

  @Override
  public final boolean usesCustomToolbar() {
    if (displayingDetails) {
      return false;
    } else {
      showResults(false);
      return true;
    }
  }

  /**
   * While details are shown this returns false. Otherwise it finishes the results and returns
   * true.
   */
  @Override
  public final boolean handleBackPressed() {
    if (displayingDetails) {
      return false;
    } else {
      showResults(false);
      return true;
    }
  }

  /**
   * While details are shown, this closes them and returns true.
   */
  @Override
  public final boolean isFullScreen() {
    if (displayingDetails) {
      hideDetails();
      return true;
    }
    return false;
  }

  @Override
  public final boolean isAboutScreen() {
    return true;
  }

  /**
   * Classic drills are numbered chapter.level.exercise, easy drills chapter.lesson, arcade drills
   * by their number, and program drills by chapter and drill position, or drill position alone
   * when there is no chapter. Standalone custom drills get a fixed title.
   */
  @Override
  public final String getTitle() {
    if (classicDrill != null) {
      return String.format(getResources().getString(R.string.drill_number),
        classicDrill.chapter + "." + classicDrill.level + "." + classicDrill.exercise);
    }
    if (easyDrill != null) {
      return String.format(getResources().getString(R.string.drill_number),
        easyDrill.chapter + "." + easyDrill.lesson);
    }
    if (arcadeDrill != null) {
      return String.format(getResources().getString(R.string.arcade_drill_number), arcadeDrill.number);
    }
    if (customProgram != null) {
      String drillNumber;
      if (customProgramChapter != null) {
        drillNumber = customProgram.getChapterNumber(customProgramChapterUID) + "." +
          customProgramChapter.getDrillNumber(customProgramDrillUID);
      } else {
        drillNumber = customProgram.getDrillNumber(customProgramDrillUID) + "";
      }
      return String.format(getResources().getString(R.string.drill_number), drillNumber);
    }
    return getResources().getString(R.string.title_customdrill);
  }

  @Override
  public final String getSubtitle() {
    return MultiTypeHolder.getStringByName("drill_type_" + (drillType));
  }

  /**
   * Builds the share text from the drill's identifiers and finalScore. It returns null for
   * standalone custom drills.
   */
  @Override
  public final String getExtraTitle() {
    if (classicDrill != null) {
      return String.format(getResources().getString(R.string.share_score_drill),
        classicDrill.chapter,
        classicDrill.level,
        classicDrill.exercise,
        finalScore + ""
      );
    } else if (easyDrill != null) {
      return String.format(getResources().getString(R.string.share_easy_score_drill),
        easyDrill.chapter,
        easyDrill.lesson,
        finalScore + ""
      );
    } else if (arcadeDrill != null) {
      return String.format(getResources().getString(R.string.share_arcade_score_drill),
        arcadeDrill.number,
        finalScore + ""
      );
    } else if (customProgram != null) {
      if (customProgram.isWithChapters()) {
        return String.format(getResources().getString(R.string.share_custom_program_score_drill),
          customProgram.getDisplayName(-1),
          customProgram.getShareUID(),
          customProgram.getChapterNumber(customProgramChapterUID),
          customProgramChapter.getDrillNumber(customProgramDrillUID),
          finalScore + ""
        );
      } else {
        return String.format(getResources().getString(R.string.share_custom_program_score_drill_no_chapter),
          customProgram.getDisplayName(-1),
          customProgram.getShareUID(),
          customProgram.getDrillNumber(customProgramDrillUID),
          finalScore + ""
        );
      }
    } else {
      return null;
    }
  }

  /**
   * Handles taps on the summary and the back button first. Any id other than retry is then treated
   * as a possible "next" and returns. Only the retry ids reach the restart code at the end.
   */
  @Override
  public final void onClick(View view) {
    int id = view.getId();
    if (id == R.id.drill_results_layout) {
      if (!resultsShown) {
        showResults(false);
        return;
      }
      showDetails();
      return;
    }
    if (id == R.id.back) {
      NavigationManager.getInstance().goBackOne(uuid);
      return;
    }
    if (id != R.id.retry && id != R.id.retry_right) {
      if (id == R.id.next) {
        if (classicDrill != null) {
          DrillNumber nextDrill = classicDrill.nextDrill();
          if (nextDrill != null) {
            // DrillNumber keeps the level the screens show in chapter, and their chapter in level.
            int level = nextDrill.chapter;
            int chapter = nextDrill.level;
            // When the next drill has the same level and chapter as the current one, it is started
            // directly. Otherwise the app navigates to the drills list for its chapter, first
            // adding a chapters entry when the level changed.
            if (level == classicDrill.chapter && chapter == classicDrill.level) {
              MultiTypeHolder.startDrill(nextDrill.number, 1, uuid);
              return;
            }
            ArrayList<OverlayState> backStackEntries = new ArrayList<>();
            if (level != classicDrill.chapter) {
              Bundle chaptersArgs = new Bundle();
              chaptersArgs.putInt("level", level);
              backStackEntries.add(new OverlayState(Screen.CHAPTERS, chaptersArgs, false));
            }
            Bundle drillsArgs = new Bundle();
            drillsArgs.putInt("level", level);
            drillsArgs.putInt("chapter", chapter);
            NavigationManager.getInstance().goToScreenWithEntries(Screen.DRILLS, uuid, drillsArgs,
              level != classicDrill.chapter ? 3 : 2, backStackEntries);
            return;
          }
          ToastUtils.show(R.string.no_next_drill);
          return;
        }
        if (easyDrill != null) {
          EasyDrill nextDrill = easyDrill.next();
          if (nextDrill != null) {
            int chapter = nextDrill.chapter;
            // When the next easy drill is in another chapter, the app opens that chapter's list.
            // Within the same chapter, the drill is started with MultiTypeHolder.EASY_DRILL_OFFSET
            // added to its number.
            if (chapter != easyDrill.chapter) {
              Bundle drillsArgs = new Bundle();
              drillsArgs.putInt("chapter", chapter);
              NavigationManager.getInstance().goToScreenWithEntries(Screen.EASY_DRILLS, uuid, drillsArgs, 2, null);
              return;
            }
            MultiTypeHolder.startDrill(nextDrill.number + MultiTypeHolder.EASY_DRILL_OFFSET, 1, uuid);
            return;
          }
          ToastUtils.show(R.string.no_next_drill_easy);
          return;
        }
        // When the next program drill is in another chapter, the app opens that chapter's drill
        // list. Otherwise the drill is started directly with the current chapter, or with no
        // chapter for programs without chapters.
        if (customProgram != null) {
          CustomProgramDrill nextDrill = CustomProgramManager.findNextDrill(customProgram, customProgramChapter, customProgramDrillUID);
          if (nextDrill != null) {
            Bundle drillsArgs = new Bundle();
            drillsArgs.putString("customProgramUID", customProgramUID);
            if (customProgram.isWithChapters()) {
              CustomProgramChapter drillChapter = customProgram.getDrillChapter(nextDrill.getUID());
              if (!drillChapter.getUID().equals(customProgramChapter.getUID())) {
                drillsArgs.putString("customProgramChapterUID", drillChapter.getUID());
                NavigationManager.getInstance().goToScreenWithEntries(Screen.CUSTOM_PROGRAM_DRILLS, uuid, drillsArgs, 2, null);
                return;
              }
              MultiTypeHolder.startCustomProgramDrill(0, uuid, 1, customProgram, customProgramChapter, nextDrill, null, null, false);
              return;
            }
            drillsArgs.putString("customProgramDrillUID", nextDrill.getUID());
            MultiTypeHolder.startCustomProgramDrill(0, uuid, 1, customProgram, null, nextDrill, null, null, false);
            return;
          }
          ToastUtils.show(R.string.no_next_drill_custom_program);
        }
      }
      return;
    }

    // Retry: restart the drill with the original args minus the results
    Bundle retryArgs = new Bundle();
    // Every key the drill screen produced is removed, so the restarted drill sees only its setup
    // arguments. The target screen is chosen from the drill type of the current kind.
    retryArgs.putAll(getArguments());
    retryArgs.remove("stars");
    retryArgs.remove("score");
    retryArgs.remove("timeBonus");
    retryArgs.remove("numberOfQuestions");
    retryArgs.remove("numberOfCorrectQuestions");
    retryArgs.remove("averageResponseTime");
    retryArgs.remove("minimumResponseTime");
    retryArgs.remove("maximumResponseTime");
    retryArgs.remove("highScore");
    retryArgs.remove("equalScore");
    retryArgs.remove("firstTimeCompleted");
    retryArgs.remove("previousScore");
    retryArgs.remove("previousScoreNumberOfStars");
    retryArgs.remove("items");
    retryArgs.remove("carbonCopyCustomDrill");
    Screen drillScreen;
    if (classicDrill != null) {
      drillScreen = DrillScreens.getDrillScreen(classicDrill.getType());
    } else if (easyDrill != null) {
      drillScreen = DrillScreens.getDrillScreen(easyDrill.getDrillType());
    } else if (arcadeDrill != null) {
      // Same fallback as in onCreateView: an arcade type of 0 is filled in from the drill number.
      if (arcadeDrill.drillType == 0) {
        arcadeDrill.drillType = ArcadeDrill.getDrillType(arcadeDrill.number);
      }
      drillScreen = DrillScreens.getDrillScreen(arcadeDrill.drillType);
    } else {
      drillScreen = DrillScreens.getDrillScreen(customDrill.getType());
    }
    NavigationManager.getInstance().goToScreenWithEntries(drillScreen, uuid, retryArgs, 1, null);
  }

  public final void updateAsteriskMarker() {
    // Only unsaved standalone custom drills get the marker. Any existing marker is removed first,
    // so a saved drill has none.
    if (isAdded()) {
      removeAsteriskMarker();
      if (customDrill != null && customProgram == null && !isSavedCustomDrill) {
        // The marker goes after the first TextView found in the action bar and copies its color
        // and typeface. Window bounds index 2 becomes the left margin. The top margin is index 1
        // plus the baseline minus 1.1 times the text size, so 100 + 30 - 22 = 108 for a text size
        // of 20.
        ViewGroup actionBarLayout = activity.findViewById(R.id.action_bar);
        for (int i = 0; i < actionBarLayout.getChildCount(); i++) {
          View view = actionBarLayout.getChildAt(i);
          if (view instanceof TextView) {
            asteriskView = new TextView(activity);
            asteriskView.setText("*");
            asteriskView.setTextColor(((TextView)view).getCurrentTextColor());
            asteriskView.setTypeface(((TextView)view).getTypeface());
            int[] windowCoords = AppUtils.getWindowBounds(view);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.WRAP_CONTENT,
              FrameLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(
              windowCoords[2],
              windowCoords[1] + view.getBaseline() - (int) (((TextView) view).getTextSize() * 1.1),
              0,
              0
            );
            layoutParams.gravity = Gravity.TOP;
            asteriskView.setLayoutParams(layoutParams);
            ((FrameLayout)activity.findViewById(R.id.fragment_container)).addView(asteriskView);
            break;
          }
        }
      }
    }
  }

  /** The marker sits in the activity's fragment container, so it goes with this fragment's view. */
  public final void removeAsteriskMarker() {
    // Does nothing when no marker is present, so it can be called before adding a marker and again
    // on view teardown.
    if (asteriskView != null) {
      ((ViewGroup)asteriskView.getParent()).removeView(asteriskView);
      asteriskView = null;
    }
  }

  /**
   * Runs three count-ups in turn, each linear over 1000 ms: base score, time bonus, then total.
   * Arcade drills skip the first two. Each tick re-posts itself 20 ms later until the total
   * reaches finalScore. The loop then ends through the high-score animation or directly in
   * showResultsComplete.
   */
  public final void updateScoreAnimation() {
    if (arcadeDrill == null && animatedScore < score) {
      if (scoreAnimationStart == 0) {
        scoreAnimationStart = (int)SystemClock.uptimeMillis();
      } else {
        // The value is elapsed milliseconds times the target divided by 1000. For a score of 900,
        // 500 ms gives 450, and the clamp holds it at 900 once 1000 ms have passed. A score of 0
        // skips this phase.
        animatedScore = (((int)SystemClock.uptimeMillis() - scoreAnimationStart) * score) / 1000;
        if (animatedScore > score) {
          animatedScore = score;
        }
        scoreView.setText(animatedScore + "");
      }
    } else {
      if (arcadeDrill == null && animatedTimeBonus != timeBonus) {
        if (timeBonusAnimationStart == 0) {
          timeBonusAnimationStart = (int)SystemClock.uptimeMillis();
        } else {
          animatedTimeBonus = (((int)SystemClock.uptimeMillis() - timeBonusAnimationStart) * timeBonus) / 1000;
          // The clamp handles both signs of timeBonus, although onCreateView never lets it go
          // below 0.
          if ((timeBonus > 0 && animatedTimeBonus > timeBonus) ||
                (timeBonus < 0 && animatedTimeBonus < timeBonus)) {
            animatedTimeBonus = timeBonus;
          }
          timeBonusView.setText(animatedTimeBonus + "");
        }
      } else {
        // A finalScore of 0 or less ends the count-up at once. Because showResults sets all three
        // animated values to their targets, the next tick after it comes straight here.
        if (animatedTotalScore >= finalScore) {
          if (!highScore) {
            showResultsComplete(false);
          } else {
            // With a high score, the badge animation runs first, and showResultsComplete is called
            // only when it ends.
            final View highScoreLayout = resultsLayout.findViewById(R.id.high_score_layout);
            highScoreLayout.setVisibility(View.VISIBLE);
            Animation highScoreAnimation = AnimationUtils.loadAnimation(activity, R.anim.drillresults_highscore);
            highScoreAnimation.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {

              }

              @Override
              public void onAnimationEnd(Animation animation) {
                showResultsComplete(false);
              }

              @Override
              public void onAnimationRepeat(Animation animation) {
              }
            });
            highScoreLayout.startAnimation(highScoreAnimation);
          }
          return;
        } else {
          if (totalScoreAnimationStart == 0) {
            totalScoreAnimationStart = (int)SystemClock.uptimeMillis();
          } else {
            animatedTotalScore = (((int)SystemClock.uptimeMillis() - totalScoreAnimationStart) * finalScore) / 1000;
            if (animatedTotalScore > finalScore) {
              animatedTotalScore = finalScore;
            }
            totalScoreView.setText(animatedTotalScore + "");
          }
        }
      }
    }
    // Every path that has not finished schedules the next tick 20 ms later through the main-thread
    // handler.
    resultsHandler.sendMessageDelayed(resultsHandler.obtainMessage(1), 20);
  }

  /**
   * Clearing the handler's reference makes any tick still queued do nothing. This is done before
   * the superclass teardown.
   */
  @Override
  public final void onDestroy() {
    DrillResultsHandler handler = resultsHandler;
    if (handler != null) {
      handler.fragment = null;
    }
    super.onDestroy();
  }

  @Override
  public final void onDestroyView() {
    removeAsteriskMarker();
    super.onDestroyView();
  }

  /**
   * Leaving the screen finishes the results at once and stops the background animation. onResume
   * starts that animation again.
   */
  @Override
  public final void onPause() {
    if (fragmentView != null) {
      showResults(false);
      fragmentView.findViewById(R.id.background_image).clearAnimation();
    }
    super.onPause();
  }

  /**
   * The background animation is restarted, and a DrillResultsRunnable with code 3 is posted to run
   * after the view's current work.
   */
  @Override
  public final void onResume() {
    if (fragmentView != null) {
      Animation backgroundAnim = AnimationUtils.loadAnimation(activity, R.anim.drillresults_background);
      fragmentView.findViewById(R.id.background_image).startAnimation(backgroundAnim);

      fragmentView.post(new DrillResultsRunnable(this, 3));
    }
    super.onResume();
  }

  /**
   * The message choice is saved only once it has been made. A custom drill UID is saved only for
   * standalone custom drills, so onCreateView can restore isSavedCustomDrill from it.
   */
  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("displayingDetails", displayingDetails);
    outState.putBoolean("displayingStatisticsAsNumbers", displayingStatisticsAsNumbers);
    outState.putInt("currentlyDisplayedDetailsHelper", currentDetailsHelper);
    if (randomMessageIndex != -1) {
      outState.putInt("randomDRCMNumber", randomMessageIndex);
    }
    if (customProgram == null && customDrillUID != null) {
      outState.putString("customDrillUID", customDrillUID);
    }
    outState.putBoolean("carbonCopyCustomDrillCreated", carbonCopyCustomDrillCreated);
  }

  public final void showDetails() {
    displayingDetails = true;
    resultsLayout.setVisibility(View.GONE);
    detailsContainer.setVisibility(View.VISIBLE);
  }

  /**
   * Hiding the details also closes any open helper, so reopening them starts with no helper shown.
   */
  public final void hideDetails() {
    displayingDetails = false;
    detailsContainer.setVisibility(View.GONE);
    resultsLayout.setVisibility(View.VISIBLE);
    if (currentDetailsHelper != -1) {
      detailsLayout.findViewById(currentDetailsHelper).setVisibility(View.GONE);
      currentDetailsHelper = -1;
    }
  }

  /**
   * Each child of the item list that is a ViewGroup has its views at index 1 and 2 toggled, one
   * shown and the other hidden. The flag changes only when at least one such child exists.
   */
  public final void setStatisticsAsNumbers(boolean asNumbers) {
    ViewGroup statisticsItemsLayout = (LinearLayout)detailsLayout.findViewById(R.id.details_items_layout);
    for (int i = 0; i < statisticsItemsLayout.getChildCount(); i++) {
      View itemLayout = statisticsItemsLayout.getChildAt(i);
      if (itemLayout instanceof ViewGroup) {
        ViewGroup item = (ViewGroup)itemLayout;
        View textView = item.getChildAt(1);
        View numbersView = item.getChildAt(2);
        if (asNumbers) {
          displayingStatisticsAsNumbers = true;
          textView.setVisibility(View.GONE);
          numbersView.setVisibility(View.VISIBLE);
        } else {
          displayingStatisticsAsNumbers = false;
          textView.setVisibility(View.VISIBLE);
          numbersView.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Toggles within an animated transition. Passing the id of the open helper closes it, and any
   * other id closes the current helper and opens the new one.
   */
  public final void showDetailsHelper(int id) {
    TransitionUtils.beginDelayedTransition(detailsContainer, null);
    if (currentDetailsHelper != -1) {
      detailsLayout.findViewById(currentDetailsHelper).setVisibility(View.GONE);
    }
    if (currentDetailsHelper != id) {
      detailsLayout.findViewById(id).setVisibility(View.VISIBLE);
      detailsLayout.findViewById(id).setOnClickListener(new DetailsHelperClickListener(this, id, 2));
      currentDetailsHelper = id;
    } else {
      currentDetailsHelper = -1;
    }
  }

  /**
   * Jumps every value to its target and shows the earned stars without animation. The high-score
   * badge is shown here only when animationComplete is true.
   */
  public final void showResults(boolean animationComplete) {
    if (!resultsShown) {

      if (arcadeDrill == null) {
        animatedScore = score;
        scoreView.setText(score + "");
      }

      if (arcadeDrill == null) {
        animatedTimeBonus = timeBonus;
        timeBonusView.setText(timeBonus + "");
      }

      animatedTotalScore = finalScore;
      totalScoreView.setText(finalScore + "");

      if (highScore && animationComplete) {
        resultsLayout.findViewById(R.id.high_score_layout).setVisibility(View.VISIBLE);
      }

      // Stars are only shown for classic or easy drills, or for custom programs with stars enabled
      if (classicDrill != null || easyDrill != null || (customProgram != null && customProgram.areStarsEnabled())) {
        for (int i = 1; i <= 5; i++) {
          if (i <= stars) {
            View starView = resultsLayout.findViewById(
              MultiTypeHolder.getResourceIdByName("star" + i, "id")
            );
            AppUtils.tintImage((ImageView)starView, totalScoreColor);
            starView.setVisibility(View.VISIBLE);
            starView.clearAnimation();
          }
        }
      }

      showResultsComplete(animationComplete);
    }
  }

  /**
   * Runs once. With animationComplete the "more details" view is shown directly. Otherwise a
   * DrillResultsRunnable with code 1 is posted after 50 ms, and a runnable with code 2 always
   * follows after 500 ms.
   */
  public final void showResultsComplete(boolean animationComplete) {
    if (!resultsShown) {
      resultsShown = true;
      if (animationComplete) {
        resultsLayout.findViewById(R.id.drill_results_more_details).setVisibility(View.VISIBLE);
      } else {
        resultsLayout.postDelayed(new DrillResultsRunnable(this, 1), 50);
      }

      fragmentView.postDelayed(new DrillResultsRunnable(this, 2), 500);
    }
  }
}
