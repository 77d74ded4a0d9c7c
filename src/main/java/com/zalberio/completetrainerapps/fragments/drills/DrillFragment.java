/*
 * Runs one ear-training drill on screen, for five kinds of drill: classic, easy, arcade, a one-off
 * or saved custom drill, and a drill inside a custom program. onCreateView decides the kind from
 * the arguments, blocks locked drills, styles the screen and restores any saved state. Subclasses
 * draw the answer wheel or list through the setup helpers and receive answers through the on*
 * hooks. Each question starts in nextQuestion and ends in onQuestionAnswered, which updates
 * drillStats and either lets the user go on or ends the drill and stores the score. The integer
 * status ties these steps together, and timed steps go through DrillHandler, whose pending
 * messages are recorded so they survive a pause or a saved state.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.activities.WizardActivity;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrill;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrillScore;
import com.zalberio.completetrainerapps.api.data.CustomProgramScores;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.musictheory.IntervalCache;
import com.zalberio.musictheory.Note;
import com.zalberio.musictheory.Scale;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import unnamed.AppHolder;
import unnamed.AppInfo;
import unnamed.AudioEngine;
import unnamed.BackgroundTasks;
import unnamed.BackgroundThread;
import unnamed.BaseWheelView;
import unnamed.ArcadeDrill;
import unnamed.ChainSolver;
import unnamed.ChordButtonsView;
import unnamed.CloudSyncManager;
import unnamed.CustomDrill;
import unnamed.CustomProgramManager;
import unnamed.DrillNumber;
import unnamed.DrillRunnable;
import unnamed.DrillScoreResult;
import unnamed.DrillStatusReporter;
import unnamed.EasyDrill;
import unnamed.LicenseManager;
import unnamed.LifecycleTask;
import unnamed.ListButtonListener;
import unnamed.LogConfig;
import unnamed.AppLogger;
import unnamed.MiscUtils;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.NoteWheelView;
import unnamed.NumberWheelView;
import unnamed.OverlayState;
import unnamed.QuestionAnsweredTask;
import unnamed.QuestionState;
import unnamed.MiscHelpers;
import unnamed.ScaleWheelView;
import unnamed.ScoreReporter;
import unnamed.ScoreSaveTask;
import unnamed.Screen;
import unnamed.StringFormatter;
import unnamed.StringUtils;
import unnamed.SyncManager;
import unnamed.TipManager;
import unnamed.AppUtils;
import unnamed.WheelButtonListener;
import unnamed.WizardSession;

/**
 * Base screen for every drill; subclasses supply getQuestion, getCorrectAnswer and the answer
 * hooks, while this class owns the question cycle, scoring, helper tips and the buttons, keys and
 * gestures that drive them.
 */
public class DrillFragment extends BaseFragment {
	/**
	 * Drill type number from the drill definition. It picks the subtitle, decides sound, spelling
	 * and two-player behaviour, and indexes the drill_types_used preference at position drillType
	 * - 1, so it must be between 1 and 11.
	 */
	public int drillType;

	public DrillNumber classicDrill;
	public ArcadeDrill arcadeDrill;
	public EasyDrill easyDrill;
	public CustomDrill customDrill;
	public CustomProgram customProgram;
	public CustomProgramChapter customProgramChapter;
	public CustomProgramDrill customProgramDrill;

	/**
	 * Set once in onCreateView from which drill object was built. A custom program drill also has
	 * customDrill set, so both isCustomProgramDrill and isCustomDrill are true for it.
	 */
	public boolean isClassicDrill, isCustomDrill, isEasyDrill, isCustomProgramDrill, isArcadeDrill;

	/**
	 * True when the custom drill's "questions" value is 0; such a drill has no end and no scoring.
	 */
	public boolean isInfiniteCustomDrill;

	/**
	 * True for a custom program drill or a custom drill with a known UID. It hides the save menu
	 * item and turns off the save-reminder tip and the title star.
	 */
	public boolean isSavedCustomDrill;

	/**
	 * True when this drill type had not yet been flagged as used. onQuestionAnswered passes it on
	 * once with the first answer and then clears it.
	 */
	public boolean newDrillTypeUsed = false;

	public DrillScoreResult drillStats;

	/**
	 * wheelAnimationEnded keeps the wheel's rotation from playing again after a rebuild. The
	 * arcade pair (duration, start time) lets the completion bar pick up from where it was after a
	 * restore.
	 */
	public boolean wheelAnimationEnded = false;
	public int arcadeAnimationDuration = 0;
	public int randomSoundBankIndex = -1;
	public long arcadeAnimationStartTime = 0L;

	/**
	 * helperDisplayed limits tips to one per drill: once any helper or wizard has been shown, no
	 * other tip is queued or shown.
	 */
	public boolean helperDisplayed = false, wizardDisplayed;
	/**
	 * Name of one helper tip waiting to be shown. Only one waits at a time, because each place
	 * that queues a tip first checks that this is empty.
	 */
	public String pendingHelperOverlay;
	/**
	 * Count how often the user takes a shortcut (gesture or key) past an action whose tip is
	 * unseen; at the second time the tip is marked as shown, so it will not appear later.
	 */
	public int bypassHelperNextCount = 0, bypassHelperReplayCount = 0, bypassHelperCorrectCount = 0,
			bypassHelperSpellingFsharpCount = 0;

	public View nextButton, replayButton, correctButton, pauseButton, finishHelperView;

	public ConstraintLayout mainContentLayout;
	public TextView questionView, answerView, questionsCountView;
	/**
	 * Button and separator views for the scale list's two columns; layoutScaleList fills them and
	 * the view they are posted to adds them to the layout.
	 */
	public final ArrayList leftColumnViews = new ArrayList<>();
	public final ArrayList rightColumnViews = new ArrayList<>();

	/**
	 * Pending handler messages, one list per message: UUID high bits, UUID low bits, what, arg1,
	 * arg2 and due time, all stored as Long so the list can be saved in the bundle and resent
	 * after a pause.
	 */
	public ArrayList messages = new ArrayList<>();

	public QuestionState currentQuestion;

	/**
	 * Drill progress: -1 before the first question, 0 once nextQuestion starts one (0 to 5 count
	 * as a question in progress), 6 once answered, 7 when the drill is over and the results
	 * countdown runs, 8 once the results screen was opened.
	 */
	public int status = -1;

	/**
	 * Handler on the main looper; it holds this fragment only through a weak reference, so a
	 * pending message does not keep a destroyed fragment alive.
	 */
	public final DrillHandler handler;

	/**
	 * The handler is built here, not in onCreateView, so messages can be scheduled as soon as the
	 * fragment exists.
	 */
	public DrillFragment() {
		handler = new DrillHandler(Looper.getMainLooper());
		handler.fragment = new WeakReference<>(this);
	}

	/**
	 * Delivers drill timing messages to handleDrillMessage and keeps the fragment's messages list
	 * matched to the messages still queued.
	 */
	public static class DrillHandler extends Handler {
		public WeakReference fragment;

		public DrillHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Tags the message with a fresh UUID and records it, so it can be matched when delivered
		 * and recreated after a pause or restore. Callers must not put anything else in obj,
		 * because it is overwritten.
		 */
		public final void scheduleMessage(Message m, long delayMillis) {
			m.obj = UUID.randomUUID();
			sendMessageDelayed(m, delayMillis);
			// Getting when after sendMessageDelayed records the due time in uptime milliseconds;
			// onResume sends the message again at that time plus the paused duration.
			ArrayList l = new ArrayList<>();
			l.add(Long.valueOf(((UUID) m.obj).getMostSignificantBits()));
			l.add(Long.valueOf(((UUID) m.obj).getLeastSignificantBits()));
			l.add(Long.valueOf(m.what));
			l.add(Long.valueOf(m.arg1));
			l.add(Long.valueOf(m.arg2));
			l.add(Long.valueOf(m.getWhen()));
			// With no fragment reference (after onDestroy) the message is still sent but not
			// recorded, and handleMessage then drops it.
			Reference fragment = this.fragment;
			if(fragment != null) {
				((DrillFragment) fragment.get()).messages.add(l);
			}
		}

		@Override
		public final void handleMessage(Message msg) {
			// While the fragment is paused, a delivered message is ignored but stays in messages;
			// onResume sends it again later.
			Reference fragment = this.fragment;
			if(fragment == null || fragment.get() == null || ((DrillFragment) this.fragment.get()).paused) {
				return;
			}

			((DrillFragment) this.fragment.get()).handleDrillMessage(msg);

			// After handling, the entry whose two UUID halves match is removed, so only messages
			// still pending remain listed. The search stops at the first match.
			if(msg.obj instanceof UUID) {
				ArrayList messages = ((DrillFragment) this.fragment.get()).messages;
				boolean stop = false;
				for(int i=0; !stop && i < messages.size(); i++) {
					try {
						if(((Long) ((ArrayList) messages.get(i)).get(0)).longValue()
								== ((UUID) msg.obj).getMostSignificantBits()
								&&
								((Long) ((ArrayList) messages.get(i)).get(1)).longValue()
										== ((UUID) msg.obj).getLeastSignificantBits()) {
							messages.remove(i);
							stop = true;
						}
					} catch(NullPointerException e) {
						MiscUtils.recordException(e);
					}
				}
			}
		}
	}

	/**
	 * Scales shown as a list instead of a wheel; when non-empty and no wheel exists,
	 * onViewportChanged lays them out again.
	 */
	public List scales;
	/**
	 * The one answer wheel of this drill; each setup helper replaces it and inserts it next to the
	 * wheel placeholder.
	 */
	public BaseWheelView wheelView;

	/**
	 * noteNotation and alterationStyle are copies of the note-naming settings, so onResume can
	 * spot a change and redraw texts; the two backgrounds are theme drawable ids for wheel and
	 * list buttons.
	 */
	public int alterationStyle, noteNotation, wheelButtonBackground, listButtonBackground;

	/**
	 * Hex colours put into the HTML of the counters and answer feedback.
	 */
	public String warningTextColor, correctedAnswerTextColor;

	public final IntervalCache intervalCache = new IntervalCache();

	public TextView customDrillStarView;

	/**
	 * Sizes the wheel from getWheelSize, minus margins, plus the stroke and 2 px, capped at 600 dp
	 * along the short side. In portrait the height adds the vertical margins; in landscape the
	 * width adds the horizontal margins.
	 */
	public final void layoutWheel() {
		Resources resources = getResources();

		boolean portrait = activity.setupHelper.isPortrait();
		int size = getWheelSize();
		int marginH = resources.getDimensionPixelSize(R.dimen.drill_wheel_marginH);
		int marginV = resources.getDimensionPixelSize(R.dimen.drill_wheel_marginV);
		int strokeWidth = resources
				.getDimensionPixelSize(R.dimen.drill_wheel_strokeWidth);

		int width, height;
		// Example in portrait: size 1080, marginH 24, stroke 4 give min(1080 - 48 + 4 + 2, cap) =
		// 1038 wide, then 1038 plus twice marginV high.
		if (portrait) {
			width = Math.min(size - 2 * marginH + strokeWidth + 2, activity.setupHelper.dpToPx(600.0F));
			height = width + 2 * marginV;
		} else {
			height = Math.min(size - 2 * marginV + strokeWidth + 2, activity.setupHelper.dpToPx(600.0F));
			width = height + 2 * marginH;
		}


		int wheelHolderId = R.id.wheel_placeholder;
		View wheelHolder = mainContentLayout
				.findViewById(wheelHolderId);
		// One LayoutParams object is given to both the placeholder and the wheel, so the two share
		// one size and position; the ratio and margins are cleared so only the width and height
		// set here count.
		ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) wheelHolder.getLayoutParams();
		lp.width = width;
		lp.height = height;
		lp.dimensionRatio = null;
		lp.leftMargin = 0;
		lp.rightMargin = 0;
		lp.topMargin = 0;
		lp.bottomMargin = 0;

		wheelView.setLayoutParams(lp);
		wheelHolder.setLayoutParams(lp);
	}

	/**
	 * Inserts the wheel just after the placeholder in the layout order, then sizes it;
	 * mainContentLayout must already be set, so this works only after onCreateView.
	 */
	public final void addWheelToLayout() {
		int wheelHolderId = R.id.wheel_placeholder;
		View wheelHolder = mainContentLayout
				.findViewById(wheelHolderId);
		mainContentLayout.addView(wheelView,
				mainContentLayout.indexOfChild(wheelHolder) + 1);
		layoutWheel();
	}

	/**
	 * Side length for the wheel in pixels, from the viewport shape and, in landscape, the room
	 * left under the bars.
	 */
	public final int getWheelSize() {
		int viewportWidth = activity.setupHelper.getViewportWidth();
		int viewportHeight = activity.setupHelper.getViewportHeight();
		Insets insets = AppHolder.getInstance().getSystemInsets();

		if (activity.setupHelper.isPortrait()) {
			// Portrait: a squat screen with height/width below 1.4 gets two thirds of its height,
			// any other gets the full width. Example: 1200x1600 gives a ratio of 1.33, so 1600*2/3
			// = 1066; 1080x1920 gives 1.78, so 1080.
			if ((float) viewportHeight / viewportWidth < 1.4) {
				return viewportHeight * 2 / 3;
			}
			return viewportWidth;
		}

		// Landscape: width/height below 1.5 starts from two thirds of the width, otherwise from
		// the height; then the top inset, action bar, completion zone, bottom margin and bottom
		// inset are subtracted.
		int wheelSize = (float) viewportWidth / viewportHeight < 1.5 ? viewportWidth * 2 / 3 : viewportHeight;
		wheelSize -= insets.top;
		wheelSize -= activity.setupHelper.getActionBarHeight();
		wheelSize -= getResources().getDimensionPixelSize(
				R.dimen.drill_completionZone_height);
		wheelSize -= getResources().getDimensionPixelSize(
				R.dimen.drill_wheel_and_list_marginBottom);
		wheelSize -= insets.bottom;

		return wheelSize;
	}

	/**
	 * Pixel width of a full completion bar; completionBarProgress and completionBarTarget are
	 * widths in the same pixels.
	 */
	public int completionBarMax = 0;

	public ImageView completionHatchingBar, completionBar0, completionBar1;

	public int completionBarProgress = 0, completionBarTarget = 0;

	/**
	 * Grows or shrinks completionBar1 from the progress at construction time to
	 * completionBarTarget, updating completionBarProgress as it runs, so a new animation can start
	 * from a bar that is part of the way through.
	 */
	public class CompletionBarAnimation extends Animation {
		public final int startValue;
		public final int deltaValue;

		/**
		 * The start value and the change are fixed here, so completionBarTarget must be set before
		 * the animation is built.
		 */
		public CompletionBarAnimation(int duration) {
			setDuration(duration);
			this.startValue = completionBarProgress;
			this.deltaValue = completionBarTarget - startValue;
		}

		@Override
		public final void applyTransformation(float interpolatedTime,
                                           Transformation t) {
			// Linear mix of start and target. Example: start 100, target 300, at interpolated time
			// 0.5 the width is 100 + 200*0.5 = 200 px.
			completionBarProgress = (int) (deltaValue*interpolatedTime + startValue);
			completionBar1.getLayoutParams().width = completionBarProgress;
			completionBar1.requestLayout();
		}

		/**
		 * Returns true because every frame changes the bar's layout width.
		 */
		@Override
		public final boolean willChangeBounds() {
			return true;
		}

	}

	public boolean isSoundDrill, isSpellingDrill, isTwoPlayerDrill;

	/**
	 * Results flags filled when the drill ends and passed to the results screen;
	 * dontAutoGoToDrillResults stops the three-second countdown once the user touches anything.
	 */
	public boolean highScore, equalScore, firstTimeCompleted, dontAutoGoToDrillResults;

	public int previousScore, previousScoreNumberOfStars;

	public int numberOfQuestions;

	/**
	 * Set by the pause button in duo mode; it blocks the automatic move to the next question and
	 * is cleared in nextQuestion.
	 */
	public boolean pauseRequested;

	/**
	 * Set on restore for an arcade drill that was mid-question, so the completion bar animation
	 * can be resumed with the saved percentage.
	 */
	public boolean resumeCompletionBarAnimation;
	public float completionBarAnimationPercentage;

	/**
	 * Clears the list, then fills 1-7, 11, 12, 14, 15, 16, 22, 23, 25, 26 and 27, which is 17
	 * entries. 13, 17, 21 and 24 are left out.
	 */
	public static void fillDrillNumbers(ArrayList scales) {

		scales.clear();

		for(int i=1; i<=7; i++) {
			scales.add(i);
		}
		for(int i=1; i<=6; i++) {
			if(i == 3) {
				continue;
			}
			scales.add(10+i);
		}
		for(int i=2; i<=7; i++) {
			if(i == 4) {
				continue;
			}
			scales.add(20+i);
		}

	}

	/**
	 * Read by onQuestionAnswered: value 2 with drill type 2 or 5 allows the comparative melodic
	 * tip.
	 */
	public int comparativeMode;

	public String customProgramUID, customProgramChapterUID, customProgramDrillUID, customDrillUID;
	public CustomProgramManager customProgramManager;
	public SyncManager customProgramLoader;
	/**
	 * Scoring version of the custom program drill, captured when opened; scrollTo2 passes it to
	 * validateSelection.
	 */
	public long scoringVersion;

	/**
	 * Returns null, with no view, when the arguments are missing, the custom program selection is
	 * not valid, or the custom drill does not fit the program's scoring. Otherwise it returns the
	 * built view, even after a locked drill has asked to go back.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

		super.onCreateView(inflater, parent, savedInstanceState);

		// Saved state from a rebuild; when present it replaces the fresh-start bookkeeping further
		// down.
		Bundle savedBundle = getSavedBundle(savedInstanceState);

		Bundle args = getArguments();
		if (args == null) {
			MiscUtils.recordException(new IllegalStateException(
					"DrillFragment called without args"));
			NavigationManager.getInstance().goBackOne(uuid);
			return null;
		}

		String customProgramUID = args.getString("customProgramUID");
		this.customProgramUID = customProgramUID;
		// A non-empty program UID makes this a custom program drill; anything else falls back to
		// the drill arguments below.
		if(customProgramUID != null && !customProgramUID.isEmpty()) {
			isCustomProgramDrill = true;

			customProgramLoader = app.getSyncState();
			customProgramManager = app.getUserData(true);

			this.customProgramUID = args.getString("customProgramUID");
			customProgramChapterUID = args.getString("customProgramChapterUID");
			customProgramDrillUID = args.getString("customProgramDrillUID");

			// busy is raised while the program is read and cleared on each exit path below, and
			// again once the view is built.
			customProgramLoader.busy = true;

			// The 0L scoring version is passed for the first check; scrollTo2 passes the stored
			// scoringVersion instead.
			if(!customProgramManager.validateSelection(
					uuid, this.customProgramUID, customProgramChapterUID,
					customProgramDrillUID, 0L)) {
				customProgramLoader.busy = false;
				return null;
			}

			customProgram = customProgramManager.getPrograms().get(this.customProgramUID);

			if(customProgramChapterUID != null) {
				customProgramChapter = customProgram.getChapter(customProgramChapterUID);
			}

			// A drill is looked up in its chapter when there is one, otherwise in the program
			// itself.
			if(customProgramDrillUID != null) {
				customProgramDrill = customProgramChapter != null
						? customProgramChapter.getDrill(customProgramDrillUID) :
						customProgram.getDrill(customProgramDrillUID);
			}

			// Assumes a drill UID was given and found, since the result is used without a null
			// check.
			scoringVersion = customProgramDrill.getScoringVersion();
		} else {
			isCustomProgramDrill = false;
		}

		// A program with scoring needs a drill with a finite question count, and a program without
		// scoring needs an infinite one; any mismatch is logged and the screen closes below.
		String drillError = null;
		if(isCustomProgramDrill) {
			customDrill = customProgramDrill.getCustomDrill();
			drillType = customDrill.type;
			isInfiniteCustomDrill = customDrill.getInteger("questions", 0) == 0;
			isSavedCustomDrill = true;
			if(isInfiniteCustomDrill && customProgram.isScoringEnabled()) {
				drillError = "Infinite custom drill in a custom program with scoring";
			}
			if(!isInfiniteCustomDrill && !customProgram.isScoringEnabled()) {
				drillError = "Finite custom drill in a custom program without scoring";
			}
		} else {
			String text = null;
			// A one-off custom drill comes from the tempCustomDrill preference text; its UID, from
			// the arguments or from saved state, marks it as saved.
			if(args.getBoolean("customDrill", false)) {
				text = App.getStringPref("tempCustomDrill", null);
			}
			isSavedCustomDrill = false;
			if(text != null) {
				customDrill = new CustomDrill(text);
				drillType = customDrill.type;
				isInfiniteCustomDrill = customDrill.getInteger("questions", 0) == 0;
				if(args.getString("customDrillUID") != null) {
					isSavedCustomDrill = true;
					customDrillUID = args.getString("customDrillUID");
				} else if(savedBundle != null && savedBundle.getString("customDrillUID") != null) {
					isSavedCustomDrill = true;
					customDrillUID = savedBundle.getString("customDrillUID");
				}
			} else {
				// Example of the split: number 42 that is not an easy drill makes an arcade drill,
				// while 111 and above make a classic drill.
				isEasyDrill = args.getBoolean("isAnEasyDrill", false);
				int drillNumber = args.getInt("drillNumber");
				if(isEasyDrill) {
					easyDrill = new EasyDrill(drillNumber);
					drillType = easyDrill.getDrillType();
				} else if (drillNumber<111) {
					arcadeDrill = new ArcadeDrill(drillNumber);
					if (arcadeDrill.drillType == 0) {
						arcadeDrill.drillType = ArcadeDrill.getDrillType(drillNumber);
					}
					drillType = arcadeDrill.drillType;
				} else {
					classicDrill = new DrillNumber(drillNumber);
					drillType = classicDrill.getType();
				}
			}
		}

		// The kind flags are derived from which object exists, so exactly one of classic, arcade,
		// easy or custom is true.
		isClassicDrill = classicDrill != null;

		isCustomDrill = customDrill != null;

		isArcadeDrill = arcadeDrill != null;

		isSoundDrill = ChainSolver.isSoundDrillType(drillType);

		isSpellingDrill = ChainSolver.isSpellingDrillType(drillType);

		// Drill types 3, 6 and 9 use the two-player button layouts.
		isTwoPlayerDrill = drillType == 3 || drillType == 6 || drillType == 9;

		// The error is checked only after the flags are set; the busy flag is cleared before
		// leaving.
		if(drillError != null) {
			StringUtils.logError(drillError);
			if(isCustomProgramDrill) {
				customProgramLoader.busy = false;
			}
			NavigationManager.getInstance().goBackOne(uuid);
			return null;
		}

		// Crash-report keys that describe the drill now open.
		MiscUtils.setCustomKeyInt(getDrillNumber(), "currentDrillNumber");
		MiscUtils.setCustomKeyInt(drillType, "currentDrillType");
		if(isCustomDrill) {
			MiscUtils.setCustomKey("currentCustomDrillString", customDrill.serialize());
		} else {
			MiscUtils.setCustomKey("currentCustomDrillString","");
		}
		if(isCustomProgramDrill) {
			MiscUtils.setCustomKey("customProgramUID", this.customProgramUID);
			MiscUtils.setCustomKey("customProgramChapterUID", this.customProgramChapterUID);
			MiscUtils.setCustomKey("customProgramDrillUID", this.customProgramDrillUID);
		}

		// Note settings are copied for onResume's change test; the saved night mode and UI flag
		// are reset to -1 for this drill.
		noteNotation = app.appInfo.noteNames;
		alterationStyle = app.appInfo.chordNoteNames;
		app.savedNightMode = -1;
		app.savedUiFlag = -1;

		// Action bar and secondary colours follow the drill kind: program colours, arcade, custom,
		// easy chapter or classic chapter, in that order of checks.
		int actionBarColor;
		if(isCustomProgramDrill) {
			actionBarColor = CustomProgramManager.getBackgroundColor(activity, customProgram);
		} else if(isArcadeDrill) {
			actionBarColor = AppUtils.resolveThemeData(R.attr.App_ActionBarArcadeColor, activity);
		} else if(isCustomDrill) {
			actionBarColor = AppUtils.resolveThemeData(R.attr.App_ActionBarCustomDrillsColor, activity);
		} else if(isEasyDrill) {
			actionBarColor = MultiTypeHolder.getEasyChapterColor(easyDrill.chapter, activity);
		} else {
			actionBarColor = MultiTypeHolder.getActionBarLevelColor(classicDrill.chapter, activity);
		}

		int secondaryColor;
		if(isCustomProgramDrill) {
			secondaryColor = CustomProgramManager.getSecondaryColor(activity, customProgram);
		} else if(isArcadeDrill) {
			secondaryColor = AppUtils.resolveThemeData(R.attr.App_SecondaryArcadeColor, activity);
		} else if(isCustomDrill) {
			secondaryColor = AppUtils.resolveThemeData(R.attr.App_SecondaryCustomDrillsColor, activity);
		} else if(isEasyDrill) {
			secondaryColor = MultiTypeHolder.getSecondaryEasyChapterColor(easyDrill.chapter, activity);
		} else {
			secondaryColor = MultiTypeHolder.getSecondaryLevelColor(classicDrill.chapter, activity);
		}

		// Program colour values 1 to 5 each map to a wheel and a list drawable; any other value is
		// reported and falls back to the value-1 drawables.
		wheelButtonBackground = 0;
		if(isCustomProgramDrill) {
			CETActivity context = activity;
			int backgroundRes;
			int colorInt = customProgram.getColor();
			switch (colorInt) {
				case 1:
					backgroundRes = R.attr.App_WheelButtonBackgroundDrawable_Red;
					break;
				case 2:
					backgroundRes = R.attr.App_WheelButtonBackgroundDrawable_Orange;
					break;
				case 3:
					backgroundRes = R.attr.App_WheelButtonBackgroundDrawable_Blue;
					break;
				case 4:
					backgroundRes = R.attr.App_WheelButtonBackgroundDrawable_Green;
					break;
				case 5:
					backgroundRes = R.attr.App_WheelButtonBackgroundDrawable_ArcadeBlue;
					break;
				default:
					MiscUtils.recordException(new RuntimeException("Invalid custom program color: "+customProgram.getColor()));
					backgroundRes = R.attr.App_WheelButtonBackgroundDrawable_Red;
					break;
			}
			wheelButtonBackground = AppUtils.resolveThemeResourceId(backgroundRes, context);

			// Same mapping as above, for the list-button drawable.
			context = activity;
			colorInt = customProgram.getColor();
			switch (colorInt) {
				case 1:
					backgroundRes = R.attr.App_ListButtonBackgroundDrawable_Red;
					break;
				case 2:
					backgroundRes = R.attr.App_ListButtonBackgroundDrawable_Orange;
					break;
				case 3:
					backgroundRes = R.attr.App_ListButtonBackgroundDrawable_Blue;
					break;
				case 4:
					backgroundRes = R.attr.App_ListButtonBackgroundDrawable_Green;
					break;
				case 5:
					backgroundRes = R.attr.App_ListButtonBackgroundDrawable_ArcadeBlue;
					break;
				default:
					MiscUtils.recordException(new RuntimeException("Invalid custom program color: "+customProgram.getColor()));
					backgroundRes = R.attr.App_ListButtonBackgroundDrawable_Red;
					break;
			}
			listButtonBackground = AppUtils.resolveThemeResourceId(backgroundRes, context);
		} else if (isArcadeDrill) {
			wheelButtonBackground = AppUtils.resolveThemeResourceId(R.attr.App_WheelButtonArcadeBackgroundDrawable, activity);
			listButtonBackground = AppUtils.resolveThemeResourceId(R.attr.App_ListButtonArcadeBackgroundDrawable, activity);
		} else if (isClassicDrill) {
			if(classicDrill.chapter == 1) {
				wheelButtonBackground = AppUtils.resolveThemeResourceId(R.attr.App_WheelButtonLevel1BackgroundDrawable, activity);
			} else if(classicDrill.chapter == 2) {
				wheelButtonBackground = AppUtils.resolveThemeResourceId(R.attr.App_WheelButtonLevel2BackgroundDrawable, activity);
			} else if(classicDrill.chapter == 3) {
				wheelButtonBackground = AppUtils.resolveThemeResourceId(R.attr.App_WheelButtonLevel3BackgroundDrawable, activity);
			} else if(classicDrill.chapter == 4) {
				wheelButtonBackground = AppUtils.resolveThemeResourceId(R.attr.App_WheelButtonLevel4BackgroundDrawable, activity);
			}
			listButtonBackground = AppUtils.resolveThemeResourceId(R.attr.App_ListButtonLevel3BackgroundDrawable, activity);
		} else if (isEasyDrill) {
			if(easyDrill.getDrillType() == 2) {
				wheelButtonBackground = AppUtils.resolveThemeResourceId(R.attr.App_WheelButtonLevel1BackgroundDrawable, activity);
			} else {
				wheelButtonBackground = easyDrill.getDrillType() == 5 ?
						AppUtils.resolveThemeResourceId(R.attr.App_WheelButtonLevel4BackgroundDrawable, activity) :
						AppUtils.resolveThemeResourceId(R.attr.App_WheelButtonLevel3BackgroundDrawable, activity);
			}
			listButtonBackground = AppUtils.resolveThemeResourceId(R.attr.App_ListButtonLevel3BackgroundDrawable, activity);
		} else {
			wheelButtonBackground = AppUtils.resolveThemeResourceId(R.attr.App_WheelButtonCustomDrillsBackgroundDrawable, activity);
			listButtonBackground = AppUtils.resolveThemeResourceId(R.attr.App_ListButtonCustomDrillsBackgroundDrawable, activity);
		}

		// The drill layout is inflated inside the base layout with the chosen action bar colour;
		// every findViewById below needs this view.
		fragmentView = inflateFragment(R.layout.fragment_base,
				R.layout.fragment_drill, parent, actionBarColor);

		// Locked-drill test. While licenseStateKnown is false, only these are allowed: free
		// programs, arcade drill 1, easy drills 10 to 19, 41 and 121, and classic special drills.
		// Locked chapters also block easy and classic drills without free progression, and other
		// users' programs with chapters.
		if (isCustomProgramDrill &&
				!customProgram.isFreeToPlay() &&
				!app.activityTracker.licenseStateKnown ||
				isCustomProgramDrill &&
						customProgram.getCreator() != customProgramLoader.user.getUID()
						&&
						customProgram.isWithChapters() &&
						!customProgramManager
								.isChapterUnlocked(customProgram,
										customProgramChapter)
						||
					isCustomDrill && !isCustomProgramDrill && !app.activityTracker.licenseStateKnown ||
					isArcadeDrill && !app.activityTracker.licenseStateKnown &&
						arcadeDrill.number != 1 ||
					isEasyDrill && !app.appInfo.freeProgression &&
						!EasyDrill.isChapterUnlocked(easyDrill.chapter) ||
					isEasyDrill && !app.activityTracker.licenseStateKnown
						&& !(easyDrill.number/10 == 1
						|| (easyDrill.number/10 == 4
							&& easyDrill.number%10 == 1)
						|| (easyDrill.number/10 == 12
							&& easyDrill.number%10 == 1)) ||
					isClassicDrill &&
						!app.appInfo.freeProgression &&
						!DrillNumber.isUnlocked(classicDrill.chapter, classicDrill.level) ||
					isClassicDrill &&
						!app.activityTracker.licenseStateKnown &&
						!DrillNumber.isSpecialDrill(classicDrill.number)) {
			// Diagnostic keys on the user, license counters and license lists, recorded with the
			// exception below.
			APIUser apiUser = App.instance.getSyncState().user;
			MiscUtils.setCustomKeyInt(apiUser != null ? apiUser.getUID() : 0, "user");
			MiscUtils.setCustomKeyBool("LicenseManager.isAppUnlocked()",
					app.activityTracker.licenseStateKnown);
			MiscUtils.setCustomKeyInt(App.getEncryptedIntPref("apiLicenseCheck_ErrorCount", 0),
					"apiLicenseCheck_ErrorCount");
			MiscUtils.setCustomKey("apiLicenseCheck_LastErrorCount",
					App.getEncryptedLongPref("apiLicenseCheck_LastErrorCount",
							0L).toString());
			LicenseManager licenseManager = app.activityTracker;
			MiscUtils.setCustomKeyBool("isSKUOwnedAndActive_API(Config.SKU_APP_UNLOCK)",
					licenseManager.hasActiveLicense(
							"full_app_unlock", licenseManager.verifiedLicenses)
			);
			LicenseManager licenseManager1 = app.activityTracker;
			MiscUtils.setCustomKeyBool("isSKUOwnedAndActive_StoreProvider(Config.SKU_APP_UNLOCK)",
					licenseManager1.hasActiveLicense(
							"full_app_unlock", licenseManager1.pendingLicenses)
			);
			MiscUtils.recordException(new IllegalStateException("Playing a locked drill."));
			// The screen below is still the current fragment here: it must not take the back action
			// (a custom drill form would keep it and leave the locked drill on screen).
			NavigationManager.getInstance().goBack2(1, uuid, null, true);
		}

		// Example: drillType 4 reads flag index 3; any value other than "1" means this type is new
		// to the user.
		int index = drillType - 1;
		String[] drillTypesSplit = App.getEncryptedStringPref(
				"drill_types_used", "0|0|0|0|0|0|0|0|0|0|0", false).split("\\|");
		// A stored value without exactly 11 fields is reported and reset to eleven zeros, so the
		// index above stays within the array.
		if(drillTypesSplit.length != 11) {
			MiscUtils.recordException(new IllegalStateException(
					"Not a valid string for drill_types_used: " +
							App.getEncryptedStringPref(
									"drill_types_used",
									"0|0|0|0|0|0|0|0|0|0|0",
									false)));
			App.setEncryptedStringPref("drill_types_used", "0|0|0|0|0|0|0|0|0|0|0", false);
			drillTypesSplit = "0|0|0|0|0|0|0|0|0|0|0".split("\\|");
		}
		if(!drillTypesSplit[index].equals("1")) {
			newDrillTypeUsed = true;
		}

		// Fresh zeroed statistics; a saved state replaces them below.
		DrillScoreResult stats = new DrillScoreResult();
		stats.stars = 0;
		stats.score = 0;
		stats.timeBonus = 0;
		stats.numberOfQuestions = 0;
		stats.numberOfCorrectQuestions = 0;
		stats.averageResponseTime = 0;
		stats.minimumResponseTime = 0;
		stats.maximumResponseTime = 0;
		stats.items = new HashMap<>();
		drillStats = stats;

		// Finite custom drills take their length from "questions", with 32 as fallback; every
		// other drill uses 32.
		if (isCustomDrill && !isInfiniteCustomDrill) {
			numberOfQuestions = StringFormatter.getIntProperty(
					32, customDrill, "questions");
		} else if (isEasyDrill) {
			numberOfQuestions = 32;
		} else {
			numberOfQuestions = 32;
		}

		questionView = (TextView) fragmentView.findViewById(R.id.question);
		answerView = (TextView) fragmentView.findViewById(R.id.answer);
		questionsCountView = (TextView) fragmentView.findViewById(R.id.questions_count);

		completionHatchingBar = (ImageView) fragmentView.findViewById(R.id.completion_hatching_bar);
		completionBar0 = (ImageView) fragmentView.findViewById(R.id.completion_bar_0);
		completionBar1 = (ImageView) fragmentView.findViewById(R.id.completion_bar_1);
		completionBar1.setBackgroundColor(secondaryColor);

		correctButton = fragmentView.findViewById(R.id.correct);
		replayButton = fragmentView.findViewById(R.id.replay);
		pauseButton = fragmentView.findViewById(R.id.pause);
		nextButton = fragmentView.findViewById(R.id.next);

		// Select the correct buttons layout for drill
		if(isSoundDrill && isSpellingDrill) {
			// A sound and spelling drill swaps the standard button set for the _alt set plus the
			// finish helper view, which then shows the results countdown.
			correctButton.setVisibility(View.GONE);
			replayButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);

			correctButton = fragmentView.findViewById(R.id.correct_alt);
			replayButton = fragmentView.findViewById(R.id.replay_alt);
			pauseButton = fragmentView.findViewById(R.id.pause_alt);
			nextButton = fragmentView.findViewById(R.id.next_alt);
			finishHelperView = fragmentView.findViewById(R.id.finish_helper);

			correctButton.setVisibility(View.VISIBLE);
			replayButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			finishHelperView.setVisibility(View.VISIBLE);
		} else if (isTwoPlayerDrill) {
			// Two-player drills in portrait show a duo next and pause pair in duo mode, or a solo
			// next button otherwise; in landscape they keep the standard buttons without correct
			// and replay.
			if(activity.setupHelper.isPortrait()) {
				correctButton.setVisibility(View.GONE);
				replayButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.GONE);
				nextButton.setVisibility(View.GONE);

				if(app.appInfo.duoMode) {
					nextButton = fragmentView.findViewById(R.id.next_duo);

					pauseButton = fragmentView.findViewById(R.id.pause_duo);
				} else {
					nextButton = fragmentView.findViewById(R.id.next_solo);
				}
			} else {
				correctButton.setVisibility(View.GONE);
				replayButton.setVisibility(View.GONE);
			}
			nextButton.setVisibility(View.VISIBLE);
		}

		// All four buttons route to onClick, which dispatches by view id.
		correctButton.setOnClickListener(this);
		replayButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		// Only next starts enabled, because it starts the drill; the others wait for the first
		// question or a restore.
		correctButton.setEnabled(false);
		replayButton.setEnabled(false);
		pauseButton.setEnabled(false);
		nextButton.setEnabled(true);

		// Click sounds are off so they don't mix with the drill's audio.
		correctButton.setSoundEffectsEnabled(false);
		replayButton.setSoundEffectsEnabled(false);
		pauseButton.setSoundEffectsEnabled(false);
		nextButton.setSoundEffectsEnabled(false);

		// A pure spelling drill needs correct but not replay; a sound and spelling drill shows
		// both; a two-player drill shows neither.
		if(isSpellingDrill && !isSoundDrill) {
			correctButton.setVisibility(View.VISIBLE);
			replayButton.setVisibility(View.GONE);
		} else {
			if (isSoundDrill && isSpellingDrill) {
				replayButton.setVisibility(View.VISIBLE);
				correctButton.setVisibility(View.VISIBLE);
			} else if(isTwoPlayerDrill) {
				replayButton.setVisibility(View.GONE);
				correctButton.setVisibility(View.GONE);
			}
		}
		// The pause button exists only in duo mode.
		pauseButton.setVisibility(app.appInfo.duoMode?View.VISIBLE:View.GONE);

		warningTextColor = AppUtils.toHexColor(AppUtils.resolveThemeData(R.attr.App_DrillCompletionLayoutWarningTextColor,
				activity));
		correctedAnswerTextColor = AppUtils.toHexColor(AppUtils.resolveThemeData(R.attr.App_DrillCorrectedAnswerTextColor,
				activity));

		// Restoring from a rebuild: progress, question, stats, button states, results flags, tip
		// counters and pending messages all come back.
		if(savedBundle != null) {
			status = savedBundle.getInt("status");
			currentQuestion = (QuestionState) savedBundle.getSerializable("question");
			drillStats = (DrillScoreResult) savedBundle.getSerializable("stats");
			correctButton.setEnabled(savedBundle.getBoolean("correctButton_enabled"));
			replayButton.setEnabled(savedBundle.getBoolean("replayButton_enabled"));
			pauseButton.setEnabled(savedBundle.getBoolean("pauseButton_enabled"));
			nextButton.setEnabled(savedBundle.getBoolean("nextButton_enabled"));
			highScore = savedBundle.getBoolean("highscore");
			equalScore = savedBundle.getBoolean("equalScore");
			firstTimeCompleted = savedBundle.getBoolean("firstTimeCompleted");
			previousScore = savedBundle.getInt("previousScore");
			previousScoreNumberOfStars = savedBundle.getInt("previousScoreNumberOfStars");
			dontAutoGoToDrillResults = savedBundle.getBoolean("dontAutoGoToDrillResults");
			helperDisplayed = savedBundle.getBoolean("helperDisplayed");
			wizardDisplayed = savedBundle.getBoolean("currentlyDisplayingWizard");
			bypassHelperNextCount = savedBundle.getInt("bypassHelper_next");
			bypassHelperReplayCount = savedBundle.getInt("bypassHelper_replay");
			bypassHelperCorrectCount = savedBundle.getInt("bypassHelper_correct");
			bypassHelperSpellingFsharpCount = savedBundle.getInt("bypassHelper_spelling_fsharp");
			// The random-bank counter is kept only while soundBank is -2, the mode in which
			// updateFrequencyBank picks random banks, and only if the bank in use is still the one
			// saved; otherwise it returns to -1 to start a new cycle.
			if(app.appInfo.soundBank != -2) {
				this.randomSoundBankIndex = -1;
			} else {
				this.randomSoundBankIndex = savedBundle.getInt("randomSoundBankFrequencyCount");
				int currentRandomSoundBank = savedBundle.getInt("currentRandomSoundBank",-1);
				if(currentRandomSoundBank != -1) {
					// The sound bank changed meanwhile: start a new random cycle
					if(activity.receiverManager.currentSoundBank != currentRandomSoundBank) {
						this.randomSoundBankIndex = -1;
					}
				} else {
					this.randomSoundBankIndex = -1;
				}
			}

			// When the wheel animation had ended before the rebuild, the new wheel is built
			// without it.
			wheelAnimationEnded = savedBundle.getBoolean("wheelOrListAnimationHasEnded");

			// The arcade completion bar resumes only for a question in progress (status 0 to 5)
			// with a known duration and start time.
			if(isArcadeDrill) {
				arcadeAnimationDuration = savedBundle.getInt("arcadeDrillAnimationDuration");
				arcadeAnimationStartTime = savedBundle.getLong("arcadeDrillAnimationStartTime");
				completionBarAnimationPercentage = savedBundle.getFloat("completionBarAnimationPercentage");
				if(status > -1 && status < 6 && arcadeAnimationDuration > 0 &&
						arcadeAnimationStartTime > 0L) {
					resumeCompletionBarAnimation = true;
				}
			}

			// Pending messages are restored here and sent again in onResume.
			Serializable messages = savedBundle.getSerializable("messages");
			if(messages != null) {
				this.messages = (ArrayList) messages;
			}
		} else {

			// A fresh start records this drill as the last one played, in one batch, and clears
			// the last custom program drill, unless both are already current.
			if(isEasyDrill) {

				// Easy drills are stored with EASY_DRILL_OFFSET added, so subtracting it gives
				// back the easy number.
				int oldId = App.getEncryptedIntPref("lastDrill", MultiTypeHolder.EASY_DRILL_OFFSET) - MultiTypeHolder.EASY_DRILL_OFFSET;
				if(oldId != easyDrill.number ||
						!TextUtils.isEmpty(CustomProgramManager.getLastDrillId())) {
					App.beginEncryptedPrefsBatch();
					App.setEncryptedIntPref(
							"lastDrill", easyDrill.number + MultiTypeHolder.EASY_DRILL_OFFSET);
					App.setEncryptedStringPref(
							"lastCustomProgramDrill", "", false);
					CloudSyncManager.getInstance().resetSlot(0);
					App.commitEncryptedPrefs();
				}

			} else if(isClassicDrill) {

				int oldId = DrillNumber.getLastDrill();
				if(oldId != classicDrill.number ||
						!TextUtils.isEmpty(CustomProgramManager.getLastDrillId())) {
					App.beginEncryptedPrefsBatch();
					App.setEncryptedIntPref("lastDrill", classicDrill.number);
					App.setEncryptedStringPref(
							"lastCustomProgramDrill", "", false);
					CloudSyncManager.getInstance().resetSlot(0);
					App.commitEncryptedPrefs();
				}

			} else if(isCustomProgramDrill) {

				// A custom program drill is stored as "programUID/drillUID".
				String oldId =
						customProgram.getUID()
								+ "/"
								+ customProgramDrill.getUID();
				if(!oldId.equals(CustomProgramManager.getLastDrillId())) {
					App.beginEncryptedPrefsBatch();
					App.setEncryptedStringPref(
							"lastCustomProgramDrill", oldId, false);
					CloudSyncManager.getInstance().resetSlot(0);
					App.commitEncryptedPrefs();
				}

			}

			// The drill's status is reported on a background thread, once per fresh start and not
			// on restore.
			App.postToBackgroundThread(
					new DrillStatusReporter(
							customProgram,
							customDrill,
							arcadeDrill,
							easyDrill,
							drillType,
							classicDrill,
							isInfiniteCustomDrill,
							isSavedCustomDrill));
		}

		// End of the program reading begun above.
		if(isCustomProgramDrill) {
			customProgramLoader.busy = false;
		}

		// Next button label: start before the first question, the finish text while the countdown
		// runs (restored text or plain finish), next otherwise.
		if(status == -1) {
			if(nextButton instanceof TextView) {
				((TextView)nextButton).setText(R.string.drill_button_start);
			}
		} else if(status == 7) {
			// Without a text next button, the finish text goes to finishHelperView.
			if(nextButton instanceof TextView) {
				if(savedBundle != null) {
					((TextView)nextButton).setText(savedBundle.
							getCharSequence("finishButtonText"));
				} else {
					updateFinishButtonText(-1);
				}
			} else {
				if(savedBundle != null) {
					((TextView)finishHelperView).setText(savedBundle.
							getCharSequence("finishButtonText"));
				} else {
					updateFinishButtonText(-1);
				}
			}
		} else {
			if(nextButton instanceof TextView) {
				((TextView)nextButton).setText(R.string.drill_button_next);
			}
		}

		// Taps on the content area reach onClick, which stops the results countdown and fades the
		// sound.
		mainContentLayout = (ConstraintLayout)
				fragmentView.findViewById(R.id.main_content_layout);
		mainContentLayout.setOnClickListener(this);
		mainContentLayout.setSoundEffectsEnabled(false);

		return fragmentView;
	}

	/**
	 * Drill screens do not scroll.
	 */
	public final boolean isScrollable() {
		return false;
	}

	/**
	 * Number shown in the title: program chapter and drill, as in "3.4", or program drill number
	 * alone; classic "chapter.level.exercise", as in "2.3.1"; easy "chapter.lesson"; arcade its
	 * number; one-off custom drills a fixed title.
	 */
	@Override
	public final String getTitle() {
		String title;
		if(isCustomProgramDrill) {
			title = String.format(getResources().getString(R.string.drill_number),
					customProgramChapter != null ?
							customProgram.getChapterNumber(customProgramChapterUID) +
									"." +
									customProgramChapter.getDrillNumber(customProgramDrillUID) :
							Integer.valueOf(customProgram.getDrillNumber(customProgramDrillUID)));
		} else if(isCustomDrill) {
			title = getResources().getString(R.string.title_customdrill);
		} else if(isArcadeDrill) {
			title = String.format(getResources().getString(R.string.arcade_drill_number),
					Integer.valueOf(arcadeDrill.number));
		} else if(isEasyDrill) {
			title = String.format(getResources().getString(R.string.drill_number),
					easyDrill.chapter+"."+easyDrill.lesson);
		} else {
			title = String.format(getResources().getString(R.string.drill_number),
					classicDrill.chapter+"."+classicDrill.level+"."+classicDrill.exercise);
		}
		return title;
	}

	@Override
	public final String getSubtitle() {
		return MultiTypeHolder.getStringByName("drill_type_"+drillType);
	}

	/**
	 * secondsBeforeRedirect 0 and above shows the finish text with the seconds in brackets, for
	 * example 3 gives " (3)"; -1 shows the plain text, which marks the countdown as stopped.
	 */
	public final void updateFinishButtonText(int secondsBeforeRedirect) {
		if(!isAdded()) {
			return;
		}
		// On a large layout with all four buttons visible the label is left as it is.
		if(activity.setupHelper.isLargeLayout() && correctButton.getVisibility() == View.VISIBLE &&
				replayButton.getVisibility() == View.VISIBLE &&
				pauseButton.getVisibility() == View.VISIBLE &&
				nextButton.getVisibility() == View.VISIBLE) {
			return;
		}
		// A text next button carries the whole label; otherwise finishHelperView shows only the
		// bracketed seconds.
		if(nextButton instanceof TextView) {
			if(secondsBeforeRedirect >= 0) {
				((TextView)nextButton).setText(
						getResources().getString(R.string.drill_button_finish)+
								" ("+secondsBeforeRedirect+")");
			} else {
				((TextView)nextButton).setText(
						getResources().getString(R.string.drill_button_finish));
			}
		} else {
			if(secondsBeforeRedirect >= 0) {
				((TextView)finishHelperView).setText("("+secondsBeforeRedirect+")");
			} else {
				((TextView)finishHelperView).setText("");
			}
		}
	}

	/**
	 * Shortcut for next: at status -1 or 6 it shows a wizard if one is due, otherwise goes to the
	 * next question; at status 7 it opens the results. The return value says whether the shortcut
	 * was used.
	 */
	@Override
	public boolean isRefreshable() {
		if(status == 6 || status == -1) {
			if(!wizardDisplayed && !showWizardIfNeeded()) {
				// Skipping the next button twice while its tip is unseen marks that tip as shown.
				if(!TipManager.isTipShown(1, "overlay_helper_drill_next")) {
					bypassHelperNextCount++;
					if(bypassHelperNextCount >= 2) {
						TipManager.showTip("overlay_helper_drill_next", true,
								1, true);
					}
				}
				nextQuestion();
			}
			return true;
		} else {
			if(status == 7) {
				showResults();
				return true;
			}
		}
		return false;
	}

	/**
	 * Shortcut for correct: starts the drill at -1, otherwise uses the correct action only while
	 * that button is visible and enabled.
	 */
	@Override
	public final boolean isRefreshAllowed() {
		if(status == -1) {
			if(!wizardDisplayed && !showWizardIfNeeded()) {
				nextQuestion();
			}
		} else if(correctButton.getVisibility() == View.VISIBLE &&
				correctButton.isEnabled()) {
			if(!TipManager.isTipShown(
					1, "overlay_helper_drill_correct")) {
				bypassHelperCorrectCount++;
				if(bypassHelperCorrectCount >= 2) {
					TipManager.showTip(
							"overlay_helper_drill_correct", true,
							1, true);
				}
			}
			onCorrectAnswerHelper();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Shortcut for replay: starts the drill at -1, otherwise replays while replay is visible and
	 * enabled. usesCustomToolbar runs the same steps.
	 */
	@Override
	public final boolean isActive() {
		if(status == -1) {
			if(!wizardDisplayed && !showWizardIfNeeded()) {
				nextQuestion();
			}
		} else {
			if (replayButton.getVisibility() == View.VISIBLE &&
					replayButton.isEnabled()) {
				if(!TipManager.isTipShown(1,
						"overlay_helper_drill_replay")) {
					bypassHelperReplayCount++;
					if(bypassHelperReplayCount >= 2) {
						TipManager.showTip(
								"overlay_helper_drill_replay", true,
								1, true);
					}
				}
				onReplay(true);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same steps as isActive: start at -1, otherwise replay when available.
	 */
	@Override
	public final boolean usesCustomToolbar() {
		if(status == -1) {
			if(!wizardDisplayed && !showWizardIfNeeded()) {
				nextQuestion();
			}
		} else if (replayButton.getVisibility() == View.VISIBLE &&
				replayButton.isEnabled()) {
			if(!TipManager.isTipShown(1,
					"overlay_helper_drill_replay")) {
				bypassHelperReplayCount++;
				if(bypassHelperReplayCount >= 2) {
					TipManager.showTip(
							"overlay_helper_drill_replay", true,
							1, true);
				}
			}
			onReplay(true);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Answer hooks for subclasses; keys and buttons reach them from this class. The on*ButtonClick
	 * hooks get the id of the pressed wheel or list button and hand the decoded answer on.
	 */
	public void onArrowKey(int dir) {}

	// A chord type chosen (chord buttons)
	public void onHintRequested(int step) {}

	// NoteWheelView: 667-673 notes 1-7, 555 natural, 675-679 double flat to double sharp
	public void onNoteButtonClick(int buttonId) {
		// Example: id 669 calls onNumberKey(3); 674, outside the listed notes, passes 8.
		if (buttonId >= 666 && buttonId < 675) {
			onNumberKey(buttonId - 666);
		} else if (buttonId == 555 || buttonId >= 675) {
			// An accidental: the second one pressed in status 1 while its tip is unseen marks the
			// tip seen.
			if (status == 1 && !TipManager.isTipShown(1, "overlay_helper_drill_spelling_fsharp")
					&& ++bypassHelperSpellingFsharpCount >= 2) {
				TipManager.showTip("overlay_helper_drill_spelling_fsharp", true, 1, true);
			}
			// Example: 675 gives -2, 677 gives 0, 679 gives 2; 555 also gives 0.
			onArrowKey(buttonId == 555 ? 0 : buttonId - 677);
		}
	}

	// ScaleWheelView (intervals): a whole interval by index, or its number or quality
	public void onScaleButtonClick(int buttonId) {
		// The id ranges are nested, so the highest base is tested first: quality ids before number
		// ids before index ids.
		if (buttonId >= ScaleWheelView.QUALITY_ID) {
			onQualitySelected(buttonId - ScaleWheelView.QUALITY_ID);
		} else if (buttonId >= ScaleWheelView.NUMBER_ID) {
			onNumberSelected(buttonId - ScaleWheelView.NUMBER_ID);
		} else if (buttonId >= ScaleWheelView.INDEX_ID) {
			onIntervalSelected(buttonId - ScaleWheelView.INDEX_ID);
		}
	}

	// ChordButtonsView: chord type plus 844, inversion plus 888
	public void onNumberButtonClick(int buttonId) {
		// 888 and above is an inversion, 844 to 887 goes to onHintRequested; ids below 844 do
		// nothing here.
		if (buttonId >= 888) {
			onInversionAnswer(buttonId - 888);
		} else if (buttonId >= 844) {
			onHintRequested(buttonId - 844);
		}
	}

	// NumberWheelView: inversion plus 888
	public void onIntervalButtonClick(int buttonId) {
		if (buttonId >= NumberWheelView.FIRST_ID) {
			onInversionAnswer(buttonId - NumberWheelView.FIRST_ID);
		}
	}

	// Scale list buttons: scale type plus 944
	public void onListButtonClick(int buttonId) {
		// Example: id 947 passes scale type 3; layoutScaleList builds each list button id as type
		// plus 944.
		onAnswerSelected(buttonId - 944);
	}

	/**
	 * Empty answer hooks; the subclass that uses a given wheel overrides the matching ones.
	 */
	public void onAnswerSelected(int scaleType) {}

	public void onInversionAnswer(int inversion) {}

	public void onIntervalSelected(int index) {}

	public void onNumberSelected(int number) {}

	public void onQualitySelected(int quality) {}

	public void onNumberKey(int number) {}

	/**
	 * Empty hook for subclasses once a question has been built.
	 */
	public void onQuestionReady(QuestionState question) {}

	/**
	 * Restart is always offered and refresh never; save only for an unsaved one-off custom drill,
	 * share for any other drill; anything else goes to the activity.
	 */
	@Override
	public final boolean isMenuItemVisible(int itemId) {
		if (itemId == R.id.menu_restart) {
			return true;
		} else if (itemId == R.id.menu_refresh) {
			return false;
		} else if (itemId == R.id.menu_save) {
			return isCustomDrill && !isSavedCustomDrill;
		} else if(itemId == R.id.menu_share) {
			return !isCustomDrill || isSavedCustomDrill;
		}
		return activity.isMenuItemVisible(itemId);
	}

	/**
	 * Restart replaces this screen with a new one built from its own navigation entry and
	 * arguments; with no entry it does nothing but still reports the item as handled.
	 */
	@Override
	public final boolean handleMenuItem(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.menu_restart) {
			OverlayState o = NavigationManager.getInstance()
				.findEntry(uuid);
			if(o == null) {
				return true;
			}
			NavigationManager.getInstance().goToScreenWithEntries(o.screen,
				this.uuid, o.args, 1, null);
			return true;
		}
		// Sharing here applies only to a custom program created by the signed-in user; other share
		// cases return false and fall to other handlers.
		if (menuItem.getItemId() == R.id.menu_share &&
			isCustomProgramDrill &&
			customProgram.getCreator() == customProgramLoader.user.getUID()) {
			Bundle b = new Bundle();
			b.putString("customProgramUID", this.customProgramUID);
			NavigationManager.getInstance()
				.goToScreen2(Screen.SHARE_CUSTOM_PROGRAM, uuid, b);
			return true;
		}
		if(menuItem.getItemId() == R.id.menu_save) {
			saveCustomDrill();
			return true;
		}
		return false;
	}

	/**
	 * Shows a "*" after the action bar title while a one-off custom drill is not saved, and
	 * removes it otherwise.
	 */
	public final void updateCustomDrillStar() {
		if (!isAdded()) {
			return;
		}
		// The star's own parent is used for removal, so this works wherever it was added.
		if(!isCustomDrill || isCustomProgramDrill || isSavedCustomDrill) {
			if(customDrillStarView != null) {
				((ViewGroup) customDrillStarView.getParent()).
						removeView(customDrillStarView);
				customDrillStarView = null;
			}
			return;
		}
		// The star copies the colour and typeface of the first TextView in the action bar and is
		// added to the fragment container.
		ViewGroup actionBar = (ViewGroup) activity.findViewById(R.id.action_bar);
		for(int i=0; i<actionBar.getChildCount(); i++) {
			View v = actionBar.getChildAt(i);
			if(v instanceof TextView) {
				customDrillStarView = new TextView(activity);
				customDrillStarView.setText("*");
				customDrillStarView.setTextColor(((TextView)v).getCurrentTextColor());
				customDrillStarView.setTypeface(((TextView)v).getTypeface());
				int[] windowBounds = AppUtils.getWindowBounds(v);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				// Left margin is the third entry of getWindowBounds for that title; the top is its
				// second entry plus the baseline, lifted by 1.1 times the text size.
				lp.setMargins(
						windowBounds[2],
						windowBounds[1] + v.getBaseline() - (int)(((TextView)v).getTextSize() * 1.1),
						0, 0);
				lp.gravity = Gravity.TOP;
				customDrillStarView.setLayoutParams(lp);
				((FrameLayout)activity.findViewById(R.id.fragment_container)).addView(customDrillStarView);
				break;
			}
		}
	}

	/**
	 * Feedback line, as markup: the start hint at -1, an ellipsis while the question is open, then
	 * correct, or the wrong or time-out message with the right answer in the corrected colour.
	 */
	public String getAnswerFeedback() {
		if(status == -1) {
			return getResources().getString(R.string.drill_swipe_to_start);
		}

		if(status < 6) {
			return "\u2026";
		}

		if(currentQuestion != null && currentQuestion.correct) {
			return getResources().getString(R.string.correct_answer);
		} else {
			// Reached at status 6 and above when the answer was not correct; currentQuestion must
			// be set by then.
			return String.format(
					getResources().getString(currentQuestion.timedOut ? R.string.timeout : R.string.wrong_answer),
					"<font color=\""+correctedAnswerTextColor+"\">"+getCorrectAnswer()+"</font>");
		}

	}

	/**
	 * getCorrectAnswer and getQuestion must be overridden; the base versions throw.
	 */
	public String getCorrectAnswer() {
		throw new RuntimeException("Method must be implemented in children class");
	}

	public String getQuestion() {
		throw new RuntimeException("Method must be implemented in children class");
	}

	// Helpers to pick random items on the selected lists

	public final void randomizeNote(final Note note, final int minOctave, final int maxOctave) {
		// Note 1 to 7 and alteration -1, 0 or 1, so 21 pairs; 4 are rejected below, so each roll
		// is kept with a chance of 17/21.
		note.setNote(random.nextInt(7) + 1);
		note.setAlteration(random.nextInt(3) - 1);
		// A rejected pair rolls note and alteration again by recursion; the octave is chosen only
		// once an allowed pair is found.
		if((note.getNote() == 7 && note.getAlteration() == 1) ||
				(note.getNote() == 3 && note.getAlteration() == 1) ||
				(note.getNote() == 1 && note.getAlteration() == -1) ||
				(note.getNote() == 4 && note.getAlteration() == -1)) {
			// Invalid note, roll again
			randomizeNote(note, minOctave, maxOctave);
		} else {
			// Octave is even across minOctave to maxOctave inclusive; maxOctave must not be below
			// minOctave. Example: 3 and 5 give nextInt(3) + 3.
			note.setOctave(random.nextInt(maxOctave-minOctave+1) + minOctave);
		}
	}

	/**
	 * Builds the note wheel with the current note names; every setup helper reads theme and size
	 * values the same way, then calls addWheelToLayout last.
	 */
	public final void setupNoteWheel() {
		NoteWheelView wheel;
		wheel = new NoteWheelView(activity);
		wheel.noteNameStyle = 0;
		wheelView = wheel;

		int choosenNoteNotation = app.appInfo.noteNames;
		float relativeSize = getResources().getInteger(R.integer.smallWheel_relativeSize) / 100.0F;
		int backgroundResourceId = wheelButtonBackground;
		int strokeColor = AppUtils.resolveThemeData(R.attr.App_DrillWheelStrokeColor, activity);
		int strokeSize = getResources().getDimensionPixelSize(R.dimen.drill_wheel_strokeWidth);
		int buttonSize = getResources().getDimensionPixelSize(R.dimen.drill_wheelButton_size);
		int textSize = getResources().getDimensionPixelSize(R.dimen.drill_wheelButton_textSize);
		int imageButtonTint = AppUtils.resolveThemeData(R.attr.App_DrillWheelImageButtonTint, activity);
		// The rotation animation plays only while wheelAnimationEnded is false, so it is skipped
		// after a rebuild.
		boolean rotationAnimation = !wheelAnimationEnded;
		WheelButtonListener listener = new WheelButtonListener() {
			@Override
			public void onButtonClick(int buttonId) {
				// A press stops the automatic move to the results, and the natural-note tip is
				// queued before the subclass handles the click; the same holds for every wheel below.
				onSkipRequested();
				queueNaturalHelper();
				onNoteButtonClick(buttonId);
			}

			@Override
			public void onAnimationEnd() {
				onWheelAnimationEnd();
			}
		};

		// The style set to 0 above is replaced here by the user's note notation before setup.
		wheel.noteNameStyle = choosenNoteNotation;
		wheel.wheelTextSize = textSize;
		wheel.setup(true, relativeSize, backgroundResourceId,
				strokeColor, strokeSize, buttonSize,
				R.layout.wheel_imagebutton, R.layout.wheel_imagebutton,
				imageButtonTint, rotationAnimation, listener);

		addWheelToLayout();
	}

	/**
	 * maxInterval is stored on the wheel before setup, so setup can use it.
	 */
	public final void setupIntervalWheel(int maxInterval) {
		NumberWheelView wheel;
		wheel = new NumberWheelView(activity);
		wheelView = wheel;

		float relativeSize = getResources().getInteger(R.integer.smallWheel_relativeSize) / 100.0F;
		int backgroundResourceId = wheelButtonBackground;
		int strokeColor = AppUtils.resolveThemeData(R.attr.App_DrillWheelStrokeColor, activity);
		int strokeSize = getResources().getDimensionPixelSize(R.dimen.drill_wheel_strokeWidth);
		int buttonSize = getResources().getDimensionPixelSize(R.dimen.drill_wheelButton_size);
		boolean rotationAnimation = !wheelAnimationEnded;
		WheelButtonListener listener = new WheelButtonListener() {
			@Override
			public void onButtonClick(int buttonId) {
				onSkipRequested();
				queueNaturalHelper();
				onIntervalButtonClick(buttonId);
			}

			@Override
			public void onAnimationEnd() {
				onWheelAnimationEnd();
			}
		};

		// NumberWheelView calls back through onIntervalButtonClick.
		wheel.max = maxInterval;
		wheel.setup(false, relativeSize, backgroundResourceId,
				strokeColor, strokeSize, buttonSize, 0,0,0, rotationAnimation, listener);

		addWheelToLayout();
	}

	/**
	 * listLayout true builds the scale buttons as a list; setup receives the opposite value.
	 */
	public final void setupScaleWheel(ArrayList scales, boolean listLayout) {
		ScaleWheelView wheel = new ScaleWheelView(activity);
		wheelView = wheel;

		Resources resources = getResources();
		float relativeSize = getResources().getInteger(R.integer.smallWheel_relativeSize) / 100.0F;
		int backgroundResourceId = wheelButtonBackground;
		int strokeColor = AppUtils.resolveThemeData(R.attr.App_DrillWheelStrokeColor, activity);
		int strokeSize = getResources().getDimensionPixelSize(R.dimen.drill_wheel_strokeWidth);
		int buttonSize = getResources().getDimensionPixelSize(R.dimen.drill_wheelButton_size);
		boolean rotationAnimation = !wheelAnimationEnded;
		WheelButtonListener listener = new WheelButtonListener() {
			@Override
			public void onButtonClick(int buttonId) {
				onSkipRequested();
				queueNaturalHelper();
				onScaleButtonClick(buttonId);
			}

			@Override
			public void onAnimationEnd() {
				onWheelAnimationEnd();
			}
		};

		// A copy is kept, so later changes to the caller's list do not reach the wheel.
		wheel.scales = (ArrayList) scales.clone();
		wheel.listLayout = listLayout;
		wheel.resources = resources;
		wheel.setup(!listLayout, relativeSize, backgroundResourceId,
				strokeColor, strokeSize, buttonSize, 0,0,0, rotationAnimation, listener);

		addWheelToLayout();
	}

	/**
	 * extraItemCount extra buttons are added after the chords.
	 */
	public final void setupNumberWheel(ArrayList numberList, int extraItemCount) {
		ChordButtonsView wheel = new ChordButtonsView(activity);
		wheelView = wheel;

		float relativeSize = getResources().getInteger(R.integer.smallWheel_relativeSize) / 100.0F;
		int backgroundResourceId = wheelButtonBackground;
		int strokeColor = AppUtils.resolveThemeData(R.attr.App_DrillWheelStrokeColor, activity);
		int strokeSize = getResources().getDimensionPixelSize(R.dimen.drill_wheel_strokeWidth);
		int buttonSize = getResources().getDimensionPixelSize(R.dimen.drill_wheelButton_size);
		boolean rotationAnimation = !wheelAnimationEnded;
		WheelButtonListener listener = new WheelButtonListener() {
			@Override
			public void onButtonClick(int buttonId) {
				onSkipRequested();
				queueNaturalHelper();
				onNumberButtonClick(buttonId);
			}

			@Override
			public void onAnimationEnd() {
				onWheelAnimationEnd();
			}
		};

		wheel.chords = (ArrayList) numberList.clone();
		wheel.extraButtonCount = extraItemCount;
		// setup's first argument is true when there are extra buttons or more than 12 chords.
		wheel.setup(extraItemCount > 0 || numberList.size() > 12,
				relativeSize, backgroundResourceId,
				strokeColor, strokeSize, buttonSize, 0,0,0, rotationAnimation, listener);

		addWheelToLayout();
	}

	/**
	 * After a size change the wheel is sized again, or else the scale list is rebuilt; with
	 * neither there is nothing to do.
	 */
	public final void onViewportChanged() {
		if(wheelView != null) {
			layoutWheel();
			return;
		}
		List scales = this.scales;
		if(scales != null && !scales.isEmpty()) {
			layoutScaleList();
		}
	}

	/**
	 * Splits the scale list into one or two columns depending on how many buttons fit, builds the
	 * buttons and separators, and posts the new views to be added.
	 */
	public final void layoutScaleList() {

		Insets insets = AppHolder.getInstance().getSystemInsets();

		// Calculates the height available to the list
		int viewportHeight;
		int reservedHeight;
		// Portrait removes the bars, completion zone, question margin, the question and answer box
		// and the button bar, then reserves 64 dp; landscape removes the bars, completion zone and
		// bottom margin, then reserves 32 dp.
		if (activity.setupHelper.isPortrait()) {
			viewportHeight = activity.setupHelper.getViewportHeight()-
					insets.top-activity.setupHelper.getActionBarHeight()-
					getResources().getDimensionPixelSize(
							R.dimen.drill_completionZone_height)-
					getResources().getDimensionPixelSize(
							R.dimen.drill_question_marginTop)-
					fragmentView.findViewById(
							R.id.fake_question_and_answer_container).getHeight()-
					getResources().getDimensionPixelSize(
							R.dimen.drill_buttonBar_heightPlusMarginBottom)-
					insets.bottom;
			reservedHeight = activity.setupHelper.dpToPx(64.0F);
		} else {
			viewportHeight = activity.setupHelper.getViewportHeight() -
					insets.top - activity.setupHelper.getActionBarHeight() -
					getResources().getDimensionPixelSize(
							R.dimen.drill_completionZone_height) -
					getResources().getDimensionPixelSize(
							R.dimen.drill_wheel_and_list_marginBottom) -
					insets.bottom;
			reservedHeight = activity.setupHelper.dpToPx(32.0F);
		}

		// Example: 1000 px left, 64 dp as 168 px and a 90 px minimum button height give (1000 -
		// 168) / 90 = 9 buttons in one column.
		int scalesVisible = (viewportHeight - reservedHeight) / getResources()
				.getDimensionPixelSize(R.dimen.drill_listButton_minHeight);

		// More scales than fit switches to two columns; otherwise the single list is shown.
		boolean addSecondColumn = scales.size() > scalesVisible;

		if(addSecondColumn) {
			fragmentView.findViewById(R.id.scale_list_left_column).setVisibility(View.VISIBLE);
			fragmentView.findViewById(R.id.scale_list_right_column).setVisibility(View.VISIBLE);
			fragmentView.findViewById(R.id.scale_list_vertical_separator).setVisibility(View.VISIBLE);
		} else {
			fragmentView.findViewById(R.id.scale_list).setVisibility(View.VISIBLE);
		}

		// On large layouts the placeholder takes the wheel width, leaving the list the rest of the
		// row.
		if(activity.setupHelper.isLargeLayout()) {
			int viewportWidth = getWheelSize();
			View wheelHolder = fragmentView.findViewById(R.id.wheel_placeholder);
			ViewGroup.LayoutParams lp = wheelHolder.getLayoutParams();
			lp.width = viewportWidth;
			wheelHolder.setLayoutParams(lp);
		}

		Resources resources = getResources();
		ArrayList tempLeft = new ArrayList<>();
		ArrayList tempRight = new ArrayList<>();
		for(int i=0; i<scales.size(); i++) {
			ArrayList temp;
			// With two columns the left one takes (size + 1) / 2 items. Example: 7 scales put
			// indices 0 to 3 on the left and 4 to 6 on the right.
			if(addSecondColumn && i>=((scales.size()+1)/2)) {
				temp = tempRight;
			} else {
				temp = tempLeft;
			}
			// A separator goes before every button except the first of each column.
			if(i != 0 && (!addSecondColumn || i != ((scales.size()+1)/2))) {
				temp.add(layoutInflater.inflate(R.layout.list_separator, null));
			}
			Scale scale = (Scale) scales.get(i);

			// The id is the scale type plus 944, which onListButtonClick reverses.
			int id = scale.getType()+944;
			String text = MiscHelpers.getScaleName(resources, scale.getType());

			int type = 0;
			if(addSecondColumn) {
				type = i < ((scales.size()+1)/2) ? 1 : 2;
			}

			Button b = (Button) layoutInflater.inflate(
					type == 0 ? R.layout.list_button :
						(type == 1 ? R.layout.list_button_left : R.layout.list_button_right)
					, null);
			b.setText(MultiTypeHolder.getInstance().formatMarkup(text, false));
			b.setBackgroundResource(listButtonBackground);
			b.setId(id);
			b.setSoundEffectsEnabled(false);
			// Each click goes through ListButtonListener with the button id.
			b.setOnClickListener(new ListButtonListener(this, id, 1));
			temp.add(b);
		}
		// An odd count leaves the right column one button short, so an extra separator evens out
		// the two columns.
		if(addSecondColumn && scales.size() % 2 != 0) {
			tempRight.add(layoutInflater.inflate(R.layout.list_separator, null));
		}

		// Only the counts are compared; when both match the old views stay and nothing is posted
		// again.
		if(leftColumnViews.size() == tempLeft.size() &&
				rightColumnViews.size() == tempRight.size()) {
			return;
		}

		leftColumnViews.clear();
		leftColumnViews.addAll(tempLeft);
		rightColumnViews.clear();
		rightColumnViews.addAll(tempRight);

		// The new columns are posted to the layout's queue so they are added after the current
		// layout pass.
		mainContentLayout.post(new DrillRunnable(this, 4));
	}

	/**
	 * Marks the drill as done (status 8) and opens the results screen with this drill's arguments
	 * plus its statistics and results flags, in place of this screen.
	 */
	public final void showResults() {
		status = 8;
		Bundle b = new Bundle();
		b.putAll(getArguments());
		// Stars are sent only for classic and easy drills and for programs with stars; time bonus
		// for any drill but arcade.
		if(isClassicDrill || isEasyDrill || (isCustomProgramDrill && customProgram.areStarsEnabled())) {
			b.putInt("stars", drillStats.stars);
		}
		if(!isArcadeDrill) {
			b.putInt("timeBonus", drillStats.timeBonus);
		}
		b.putInt("score", drillStats.score);
		b.putInt("numberOfQuestions", drillStats.numberOfQuestions);
		b.putInt("numberOfCorrectQuestions", drillStats.numberOfCorrectQuestions);
		b.putInt("averageResponseTime", drillStats.averageResponseTime);
		b.putInt("minimumResponseTime", drillStats.minimumResponseTime);
		b.putInt("maximumResponseTime", drillStats.maximumResponseTime);
		b.putBoolean("highScore", highScore);
		b.putBoolean("equalScore", equalScore);
		b.putBoolean("firstTimeCompleted", firstTimeCompleted);
		b.putInt("previousScore", previousScore);
		b.putInt("previousScoreNumberOfStars", previousScoreNumberOfStars);
		b.putSerializable("items", drillStats.items);
		NavigationManager.getInstance().goToScreenWithEntries(
				Screen.DRILL_RESULTS, uuid, b, 1, null);
	}

	/**
	 * Response time is measured from the question's start on the uptime clock and clamped at 0.
	 */
	public final void updateResponseTime() {
		if(currentQuestion != null) {
			currentQuestion.responseTime = (int)(SystemClock.uptimeMillis()-currentQuestion.startTime);
			if(currentQuestion.responseTime < 0) {
				currentQuestion.responseTime = 0;
			}
		}
	}

	/**
	 * The arcade duration is stored first so it can be saved; the bar starts on the UI thread
	 * unless the activity is gone or finishing.
	 */
	public final void startArcadeAnimation(int duration) {
		QuestionState question = currentQuestion;
		arcadeAnimationDuration = duration;
		Activity hostActivity = this.activity;
		if(hostActivity != null && !hostActivity.isFinishing()) {
			this.activity.runOnUiThread(new CompletionBarStarter(this, duration, question));
		}
	}

	/**
	 * Starts a question: status 0, next disabled, texts cleared, duo pause enabled and counters
	 * updated, then a fresh QuestionState timed from now. Subclasses extend it to build the
	 * question itself.
	 */
	public void nextQuestion() {
		if(status == -1) {
			if(nextButton instanceof TextView) {
				((TextView)nextButton).setText(R.string.drill_button_next);
			}
			if(replayButton.getVisibility() == View.VISIBLE &&
					!replayButton.isEnabled()) {
				replayButton.setEnabled(true);
			}
		}
		// Set before the texts are updated so the answer line shows the ellipsis for an open
		// question.
		status = 0;

		nextButton.setEnabled(false);

		questionView.setText("");
		updateAnswerText();

		if(app.appInfo.duoMode) {
			if (pauseRequested) {
				pauseRequested = false;
			}
			pauseButton.setEnabled(true);
		}

		updateQuestionsCount();

		// Marked as unanswered with -1 time markers; startTime is set just below.
		QuestionState question = new QuestionState();
		question.answered = false;
		question.correct = false;
		question.startTime = -1L;
		question.responseTime = -1;
		question.timedOut = false;

		currentQuestion = question;
		currentQuestion.startTime = SystemClock.uptimeMillis();
	}

	/**
	 * Records an answer, queues at most one tip, then either keeps the drill going or ends it,
	 * computes the score and starts the results countdown. Expects responseTime to be set by the
	 * caller first.
	 */
	public void onQuestionAnswered(boolean correct, boolean timedOut) {
		if(isSoundDrill) {
			AppInfo appInfo = app.appInfo;
			if(appInfo.stopTheSoundWhenAQuestionEnds > 0) {
				AudioEngine session = app.audioSession;
				if (session != null) {
					session.fadeOutSessions();
				}
			}
		}

		correctButton.setEnabled(false);
		// A missing response time is measured now and reported, so the averages below get a real
		// value.
		if(currentQuestion.responseTime < 0) {
			updateResponseTime();
			MiscUtils.recordException(new IllegalStateException("responseTime has not been set!"));
		}
		currentQuestion.answered = true;
		currentQuestion.timedOut = timedOut;

		status = 6;

		// Running mean in whole milliseconds. Example: average 2000 over 2 questions and a new
		// 3500 give (2000*2 + 3500) / 3 = 2500.
		drillStats.numberOfQuestions++;
		drillStats.averageResponseTime = (drillStats.averageResponseTime*(drillStats.numberOfQuestions-1)+
				currentQuestion.responseTime)/
				drillStats.numberOfQuestions;
		if(drillStats.maximumResponseTime < currentQuestion.responseTime) {
			drillStats.maximumResponseTime = currentQuestion.responseTime;
		}
		// A minimum of 0 or less counts as not yet set, so the first answer always fills it.
		if(drillStats.minimumResponseTime > currentQuestion.responseTime ||
				drillStats.minimumResponseTime <= 0) {
			drillStats.minimumResponseTime = currentQuestion.responseTime;
		}

		if(correct) {
			currentQuestion.correct = true;
			drillStats.numberOfCorrectQuestions++;
		}

		// Type and new-type flag are copied before the flag is cleared, then reported once in the
		// background.
		int drillType = this.drillType;
		boolean wasNewDrillType = newDrillTypeUsed;
		newDrillTypeUsed = false;

		BackgroundTasks.getInstance().post(
				"DrillFragment.postQuestionAnswered",
				new QuestionAnsweredTask(drillType, wasNewDrillType, correct));

		// A wrong spelling answer whose correct form contains "[" queues the spelling tip.
		if (isSpellingDrill &&
				!correct &&
				TextUtils.isEmpty(pendingHelperOverlay) &&
				getCorrectAnswer().contains("[") &&
				!TipManager.isTipShown(1,
						"overlay_helper_drill_spelling_fsharp")) {
			pendingHelperOverlay = "overlay_helper_drill_spelling_fsharp";
		}

		// Drill types 2, 5 and 8 queue the comparative tip from the second question on; the
		// melodic one also needs comparativeMode 2 and type 2 or 5.
		if (drillStats.numberOfQuestions>1 && !helperDisplayed &&
				TextUtils.isEmpty(pendingHelperOverlay) &&
				(drillType == 2 || drillType == 5 || drillType == 8) &&
				!TipManager.isTipShown(1,
						"overlay_helper_drill_comparative")) {
			pendingHelperOverlay = "overlay_helper_drill_comparative";
		}

		if (drillStats.numberOfQuestions>1 && !helperDisplayed &&
				TextUtils.isEmpty(pendingHelperOverlay) && comparativeMode == 2 &&
				(drillType == 2 || drillType == 5) &&
				!TipManager.isTipShown(1,
						"overlay_helper_drill_comparative_melodic")) {
			pendingHelperOverlay = "overlay_helper_drill_comparative_melodic";
		}

		if (isAdded()) {
			updateAnswerText();
		}

		// Continues while classic and easy drills have fewer than numberOfQuestions, arcade drills
		// have fewer than 3 wrong answers, and finite custom drills have fewer than their count.
		// Example: arcade with 10 asked and 8 right goes on; one more wrong ends it.
		if ((!isClassicDrill && !isEasyDrill ||
				drillStats.numberOfQuestions<numberOfQuestions) &&
				(!isArcadeDrill || drillStats.numberOfQuestions-drillStats.numberOfCorrectQuestions<3) &&
				(!isCustomDrill || isInfiniteCustomDrill ||
						drillStats.numberOfQuestions<numberOfQuestions)) {
			// In duo mode, or with the setting to go to the next question automatically, a
			// correct answer advances by itself after 380 ms. arg1 carries the answer count, so
			// handleDrillMessage ignores the message if another answer came first.
			if((app.appInfo.duoMode || app.appInfo.autoGoToNextQuestion) && !pauseRequested && correct) {
				handler.scheduleMessage(handler.obtainMessage(
						3, drillStats.numberOfQuestions, 0), 380L);
			} else {
				// Without an automatic move, the waiting tip is shown now and next is enabled.
				if(!TextUtils.isEmpty(pendingHelperOverlay)) {
					helperDisplayed = true;
					activity.initHelper(pendingHelperOverlay);
					pendingHelperOverlay = null;
				}
				nextButton.setEnabled(true);
			}
		} else {
			// End of drill: status 7, the finish label with (3) and next enabled, so pressing next
			// opens the results at once.
			status = 7;
			updateFinishButtonText(3);
			nextButton.setEnabled(true);

			APIUser user = App.instance.getSyncState().user;

			if(isClassicDrill) {
				// First completion is true while no score for this number has been stored yet.
				firstTimeCompleted = !(App.getEncryptedIntPref(classicDrill.number + "_score", -1) != -1);
				previousScore = DrillNumber.getScore(classicDrill.number);
				previousScoreNumberOfStars = DrillNumber.getStars(classicDrill.number);

				DrillScoreResult stats = drillStats;
				if(stats != null) {
					int timeLimit = DrillNumber.getMaxScore(classicDrill.number);
					int fiveStars = DrillNumber.getWeightedScore(stats.numberOfQuestions, 5);
					int fourStars = DrillNumber.getWeightedScore(stats.numberOfQuestions, 4);
					int threeStars = DrillNumber.getWeightedScore(stats.numberOfQuestions, 3);
					int twoStars = DrillNumber.getWeightedScore(stats.numberOfQuestions, 2);
					// The third argument is round(4800 / (n * 10)) * 10. Example: 32 questions
					// give 4800 / 320 = 15, so 150.
					DrillNumber.updateRating(stats, timeLimit,
							Math.round(4800.0F / (stats.numberOfQuestions * 10)) * 10,
							fiveStars, fourStars, threeStars, twoStars);
				}

				int number = classicDrill.number;
				// Stats are stored only for a better score, or the same score with a faster
				// average response time.
				if(drillStats.score > DrillNumber.getScore(number) ||
						(drillStats.score == DrillNumber.getScore(number) &&
								drillStats.averageResponseTime <
										App.getEncryptedIntPref(number + "_averageResponseTime", 0))) {
					ScoreSaveTask task = new ScoreSaveTask(1);
					task.drillNumber = number;
					task.result = drillStats;
					BackgroundTasks.getInstance().post("Drill.storeStats", task);
				}

				if(user != null && user.isAStudent()) {
					ScoreReporter.getInstance().report(
							"classic_mode",
							"",
							classicDrill.chapter+"."+classicDrill.level+"."+classicDrill.exercise,
							drillStats.score,
							drillStats.stars,
							System.currentTimeMillis());
				}
			} else if(isEasyDrill) {
				firstTimeCompleted = !(App.getEncryptedIntPref("easy_" + easyDrill.number + "_score", -1) != -1);
				previousScore = EasyDrill.getDrillScore(easyDrill.number);
				previousScoreNumberOfStars = EasyDrill.getDrillStars(easyDrill.number);

				DrillScoreResult stats = drillStats;
				if(stats != null) {
					int fiveStars = EasyDrill.computeBonus(stats.numberOfQuestions, 5);
					int fourStars = EasyDrill.computeBonus(stats.numberOfQuestions, 4);
					int threeStars = EasyDrill.computeBonus(stats.numberOfQuestions, 3);
					int twoStars = EasyDrill.computeBonus(stats.numberOfQuestions, 2);
					// Easy drills use 8000 where classic drills use the drill's maximum.
					DrillNumber.updateRating(stats, 8000,
							Math.round(4800.0F / (stats.numberOfQuestions * 10)) * 10,
							fiveStars, fourStars, threeStars, twoStars);
				}

				int number = easyDrill.number;
				if(drillStats.score > EasyDrill.getDrillScore(number) ||
						(drillStats.score == EasyDrill.getDrillScore(number) &&
								drillStats.averageResponseTime <
										App.getEncryptedIntPref("easy_" + number +
												"_averageResponseTime", 0))) {
					ScoreSaveTask task = new ScoreSaveTask(2);
					task.drillNumber = number;
					task.result = drillStats;
					BackgroundTasks.getInstance().post("EasyDrill.storeStats", task);
				}

				if(user != null && user.isAStudent()) {
					ScoreReporter.getInstance().report(
							"easy_mode",
							"",
							easyDrill.chapter+"."+easyDrill.lesson,
							drillStats.score,
							drillStats.stars,
							System.currentTimeMillis());
				}
			} else if(isArcadeDrill) {
				// Arcade drills do not set previousScoreNumberOfStars.
				firstTimeCompleted = !(App.getEncryptedIntPref("arcade_" + arcadeDrill.number + "_score", -1) != -1);
				previousScore = ArcadeDrill.getScore(arcadeDrill.number);

				DrillScoreResult stats = drillStats;
				if(stats != null) {
					// Arcade score is 150 per question answered. Example: 20 questions give 3000.
					stats.score = stats.numberOfQuestions*150;
				}

				int number = arcadeDrill.number;
				// Uses stats directly, so a null drillStats would fail here.
				if(stats.score > ArcadeDrill.getScore(number) ||
						(stats.score == ArcadeDrill.getScore(number) &&
								stats.averageResponseTime <
										App.getEncryptedIntPref("arcade_" + number +
												"_averageResponseTime", 0))) {
					ScoreSaveTask task = new ScoreSaveTask(0);
					task.drillNumber = number;
					task.result = stats;
					BackgroundTasks.getInstance().post("ArcadeDrill.storeStats", task);
				}

				if(user != null && user.isAStudent()) {
					ScoreReporter.getInstance().report(
							"arcade_mode",
							"",
							""+arcadeDrill.number,
							drillStats.score,
							drillStats.stars,
							System.currentTimeMillis());
				}
			} else if(isCustomProgramDrill) {

				// First completion and previous score come from the program's stored scores; stars
				// are read only when the program uses them.
				CustomProgramScores scores = (CustomProgramScores) customProgramManager.getScoresMap()
						.get(customProgramUID);
				firstTimeCompleted = !(scores != null && scores.getScore(customProgramDrillUID) != null);
				previousScore = customProgramManager.getDrillScore(
						customProgramUID, customProgramDrillUID);

				if(customProgram.areStarsEnabled()) {
					CustomProgramScores starScores = (CustomProgramScores) customProgramManager.getScoresMap()
							.get(customProgramUID);
					CustomProgramDrillScore drillScore;
					int stars;
					if(starScores != null && (drillScore = starScores.getScore(customProgramDrillUID)) != null) {
						stars = drillScore.getStars();
					} else {
						stars = 0;
					}
					previousScoreNumberOfStars = stars;
				}

				// The program's own rules turn drillStats into score and stars.
				customDrill.calculateScore(drillStats, customProgram);

				CustomProgramScores programScores = (CustomProgramScores) customProgramManager.getScoresMap()
						.get(customProgram.getUID());
				CustomProgramDrillScore currentCustomProgramDrillScore;
				if(programScores == null) {
					currentCustomProgramDrillScore = null;
				} else {
					currentCustomProgramDrillScore = programScores.getScore(customProgramDrill.getUID());
				}
				// A new score is stored when there is none yet, or it is higher, or equal with a
				// faster average response time.
				if(currentCustomProgramDrillScore == null ||
						drillStats.score > currentCustomProgramDrillScore.getScore() ||
						drillStats.score == currentCustomProgramDrillScore.getScore() &&
						drillStats.averageResponseTime < currentCustomProgramDrillScore.getAverageResponseTime()) {
					CustomProgramChapter nextChapter;
					boolean nextChapterUnlocked;
					// The next chapter's lock state is read before the score is stored, so it can
					// be compared afterwards.
					if(customProgram.isWithChapters()) {
						int chapterNumber = customProgram.
								getChapterNumber(customProgramChapter.getUID());
						// getChapters().get(chapterNumber) is read as the chapter after this one;
						// for the last chapter, 100 percent completion stands in for the next
						// chapter.
						if(chapterNumber < customProgram.getChapters().size()) {
							nextChapter = customProgram.getChapters()
									.get(chapterNumber);
							nextChapterUnlocked = customProgramManager.isChapterUnlocked(
									customProgram, nextChapter);
						} else {
							// Without a next chapter this tells whether the last chapter was
							// already complete before this score.
							nextChapterUnlocked = customProgramManager.getChapterCompletionPercent(
									customProgram, customProgramChapter) == 100;
							nextChapter = null;
						}
					} else {
						nextChapter = null;
						nextChapterUnlocked = true;
					}
					// The score is stored with the drill's scoring version, the program's score
					// sync id is reset, saving runs in the background and a sync is requested.
					customProgramManager.getOrCreateScores(customProgram.getUID()).setScore(
							customProgramDrill.getUID(), drillStats,
							customProgramDrill.getScoringVersion());
					customProgram.setScoresSyncId(-1L);
					customProgramManager.runInBackground(
							customProgram.getUID(), false, true);
					App.instance.getSyncState().markSyncNeeded();

					// Remember a chapter that this score has just unlocked
					if(nextChapter == null && !nextChapterUnlocked && customProgramManager.
							getChapterCompletionPercent(customProgram, customProgramChapter) == 100) {
						// savedUiFlag 0 marks the last chapter as newly complete; a chapter number
						// marks the chapter just unlocked.
						App.instance.savedUiFlag = 0;
					} else if(nextChapter != null && !nextChapterUnlocked &&
							customProgramManager.isChapterUnlocked(
									customProgram, nextChapter)) {
						App.instance.savedUiFlag = customProgram.getChapterNumber(nextChapter.getUID());
					}
					// Syncs when the stored data is stale, if the loader exists.
					SyncManager loader = this.customProgramLoader;
					if(loader != null) {
						loader.syncIfStale(9, activity, 0);
					}
				}

				if(user != null && user.isAStudent()) {
					String chapter = customProgramChapter != null ?
							customProgram.getChapterNumber(customProgramChapterUID) +
									"." +
									customProgramChapter.getDrillNumber(customProgramDrillUID) :
							""+customProgram.getDrillNumber(customProgramDrillUID);
					ScoreReporter.getInstance().report(
							"custom_training",
							customProgramUID,
							chapter,
							drillStats.score,
							drillStats.stars,
							System.currentTimeMillis());
				}
			} else if(isCustomDrill) {
				// A one-off custom drill is scored without a program; a saved one compares with
				// its "score" value, where -1 means no score yet.
				customDrill.calculateScore(drillStats, null);
				if(isSavedCustomDrill) {
					int savedScore = customDrill.getInteger("score", -1);
					previousScore = savedScore;
					firstTimeCompleted = savedScore == -1;
					// A better score than the saved one is stored in the background.
					if(drillStats.score > savedScore) {
						BackgroundTasks.getInstance().post(
								"DrillFragment.hasAnswered",
								new DrillRunnable(this, 2));
					}
				} else {
					firstTimeCompleted = true;
				}
			}

			// A missing or negative previous score counts as 0, for example -1 from a saved custom
			// drill never completed.
			if(previousScore <= 0) {
				previousScore = 0;
			}

			// An unsaved one-off custom drill always counts as a high score.
			if(isCustomDrill && !isCustomProgramDrill && !isSavedCustomDrill) {
				highScore = true;
				equalScore = false;
			} else {
				highScore = drillStats.score > previousScore;
				equalScore = drillStats.score == previousScore;
			}

			// Three countdown messages at 1, 2 and 3 s carry the elapsed second in arg1;
			// handleDrillMessage updates the label and opens the results at the third.
			for(int i=1; i<=3; i++) {
				handler.scheduleMessage(handler.obtainMessage(2, i, 0), i * 1000);
			}
		}

		updateQuestionsCount();
	}

	/**
	 * The base version only queues the correct tip when no tip is shown or waiting; subclasses
	 * override it to reveal the answer.
	 */
	public void onCorrectAnswerHelper() {
		if(!helperDisplayed && TextUtils.isEmpty(pendingHelperOverlay) &&
				!TipManager.isTipShown(1,
						"overlay_helper_drill_correct")) {
			pendingHelperOverlay = "overlay_helper_drill_correct";
		}
	}

	/**
	 * The first user action after the drill ends stops the automatic move to the results and
	 * clears the seconds from the label.
	 */
	public final void onSkipRequested() {
		if(status == 7 && !dontAutoGoToDrillResults) {
			dontAutoGoToDrillResults = true;
			updateFinishButtonText(-1);
		}
	}

	/**
	 * override is true for the automatic move, which must not queue the next tip. At 7 it opens
	 * the results, at 8 nothing happens, at -1 a wizard may be shown first.
	 */
	public final void onNextPressed(boolean override) {
		if (!override && !helperDisplayed &&
				TextUtils.isEmpty(pendingHelperOverlay) &&
				status != -1 &&
				!TipManager.isTipShown(1,
						"overlay_helper_drill_next")) {
			pendingHelperOverlay = "overlay_helper_drill_next";
		}
		if (status != 8) {
			if (status == 7) {
				showResults();
				return;
			}
			// At -1 the drill starts only if no wizard is shown or started now.
			if (status != -1 || !wizardDisplayed && !showWizardIfNeeded()) {
				nextQuestion();
			}
		}
	}

	/**
	 * Queues the replay tip and shows it at once when the answer is already shown (status 6); also
	 * stops the results countdown, then replays as a user action.
	 */
	public final void onReplayPressed() {
		if(!helperDisplayed &&
				TextUtils.isEmpty(pendingHelperOverlay) &&
				!TipManager.isTipShown(1,
						"overlay_helper_drill_replay")) {
			pendingHelperOverlay = "overlay_helper_drill_replay";
			if (status == 6 && !TextUtils.isEmpty("overlay_helper_drill_replay")) {
				helperDisplayed = true;
				activity.initHelper(pendingHelperOverlay);
				pendingHelperOverlay = null;
			}
		}
		if (status == 7 && !dontAutoGoToDrillResults) {
			dontAutoGoToDrillResults = true;
			updateFinishButtonText(-1);
		}
		onReplay(true);
	}

	/**
	 * Empty replay hook; sound drills override it to play the question again.
	 */
	public void onReplay(boolean userAction) { }

	/**
	 * At the first wheel animation end before the drill starts, a delayed task is posted after 200
	 * ms; then a wizard may be shown.
	 */
	public final void onWheelAnimationEnd() {
		if(!wheelAnimationEnded && isAdded() && status == -1) {
			App.instance.getMainHandler().postDelayed(new DrillRunnable(this, 5), 200L);
		}
		wheelAnimationEnded = true;
		if(isAdded() && status == -1) {
			showWizardIfNeeded();
		}
	}

	/**
	 * Buttons dispatch by id; any other view, such as the content area, only stops the countdown
	 * and fades sound that is playing.
	 */
	@Override
	public final void onClick(View v) {
		int id = v.getId();

		if(id == R.id.next || id == R.id.next_alt || id == R.id.next_solo || id == R.id.next_duo) {
			onNextPressed(false);
			return;
		} else if(id == R.id.replay || id == R.id.replay_alt) {
			onReplayPressed();
			return;
		} else if(id == R.id.correct || id == R.id.correct_alt) {
			onCorrectAnswerHelper();
			return;
		} else if(id == R.id.pause || id == R.id.pause_alt || id == R.id.pause_duo) {
			// Pause just asks to stop after the current answer, and only in duo mode.
			if(app.appInfo.duoMode) {
				pauseRequested = true;
				pauseButton.setEnabled(false);
			}
			return;
		}

		if(status == 7 && !dontAutoGoToDrillResults) {
			dontAutoGoToDrillResults = true;
			updateFinishButtonText(-1);
		}

		// Sound fades only before the results screen.
		if (isSoundDrill && status < 8) {
			AudioEngine session = app.audioSession;
			if (session != null) {
				session.fadeOutSessions();
			}
		}
	}

	/**
	 * what 2 is a countdown tick with the elapsed seconds in arg1; what 3 is an automatic move to
	 * the next question.
	 */
	public void handleDrillMessage(Message msg) {
		int what = msg.what;
		// A countdown tick counts only while the drill is over and not stopped. Example: arg1 1
		// shows (2), arg1 2 shows (1), arg1 3 opens the results.
		if(what == 2 &&
				status == 7 &&
				!dontAutoGoToDrillResults) {
			int elapsedSeconds = msg.arg1;
			if(elapsedSeconds == 3) {
				showResults();
				return;
			}
			if(isAdded()) {
				updateFinishButtonText(3-elapsedSeconds);
			}
		} else if(what == 3 &&
				status == 6 && msg.arg1 == drillStats.numberOfQuestions) {
			onNextPressed(true);
		}
	}

	/**
	 * Writes the counters line: question number, right answers or arcade mistakes, and average
	 * time, with warning colours; then updates the completion bar for that number.
	 */
	public final void updateQuestionsCount() {

		if(!isAdded()) {
			return;
		}

		// Skipped until the question view has been laid out with a width.
		if(questionView == null || questionView.getWidth() <= 0) {
			return;
		}

		// The open question is counted. Example: 5 answered and status 0 give 6, shown as "6/32"
		// for a classic drill.
		int n = drillStats.numberOfQuestions + (status > -1 && status < 6 ? 1 : 0);

		// Drills with no fixed length show "*" as the total.
		String questionsCount1 = n + "/" +
				((isClassicDrill || isEasyDrill || (isCustomDrill && !isInfiniteCustomDrill)) ? ""+numberOfQuestions : "*");
		String questionsCount2;
		// Arcade shows the wrong answers out of the 3 allowed, always in the warning colour.
		if(isArcadeDrill) {
			questionsCount2 = "<font color=\""+warningTextColor+"\">"+
				(drillStats.numberOfQuestions-drillStats.numberOfCorrectQuestions)+
				"/3</font>";
		} else {
			int wrongAnswers = drillStats.numberOfQuestions-drillStats.numberOfCorrectQuestions;
			// The right-answer count turns to the warning colour once wrong answers pass the limit
			// for the required stars (program) or for three stars (classic and easy).
			boolean failed = isCustomProgramDrill && customProgram.isProgressionEnabled() &&
								wrongAnswers > customDrill.getMaxWrongAnswers(customProgram.getRequiredStars()) ||
							isClassicDrill &&
								wrongAnswers > DrillNumber.getWeightedScore(numberOfQuestions, 3) ||
							isEasyDrill &&
								wrongAnswers > EasyDrill.computeBonus(numberOfQuestions, 3);
			questionsCount2 =
				(failed ? StringUtils.appendAll(new StringBuilder("<font color=\""),
					warningTextColor, "\">") : "")+
				drillStats.numberOfCorrectQuestions+"/"+drillStats.numberOfQuestions+
				(failed ? "</font>" : "");
		}

		// The average turns to the warning colour when it exceeds the drill's time limit: the
		// classic maximum, 8000 ms for easy, or the custom limit.
		boolean timeWarning = (isClassicDrill && drillStats.averageResponseTime >
					DrillNumber.getMaxScore(classicDrill.number)) ||
				isEasyDrill && drillStats.averageResponseTime > 8000 ||
				(isCustomDrill && !isInfiniteCustomDrill &&
						drillStats.averageResponseTime > customDrill.getTimeLimit());
		// Milliseconds to seconds with one decimal in the app locale. Example: 2500 gives "2.5".
		String averageResponseTime =
				(timeWarning ? StringUtils.appendAll(new StringBuilder("<font color=\""),
						warningTextColor, "\">") : "") +
				String.format(App.instance.locale, "%.1f",
						Double.valueOf(drillStats.averageResponseTime / 1000.0)) +
				(timeWarning ? "</font>" : "");

		if(isArcadeDrill) {
			questionsCountView.setText(Html.fromHtml(String.format(
					getResources().getString(R.string.questions_count_arcade),
					questionsCount1, questionsCount2)));
		} else {
			questionsCountView.setText(Html.fromHtml(String.format(
					getResources().getString(R.string.questions_count),
					questionsCount1, questionsCount2,
					averageResponseTime)));
		}

		// The bar update is posted so it runs after the layout pass.
		completionBar0.post(new CompletionBarUpdater(this, n));
	}

	/**
	 * Sets the feedback line, splitting long text into balanced lines that fit the answer view
	 * width.
	 */
	public final void updateAnswerText() {
		if(!isAdded()) {
			return;
		}

		if(answerView == null || answerView.getWidth() <= 0) {
			return;
		}

		String text = getAnswerFeedback();
		// With language 0 and drill type 10, "with a" before A, E, F or H becomes "with an".
		if(app.appInfo.language == 0 && drillType == 10) {
			text = text.replaceAll("with a ([AEFH])", "with an $1");
		}
		SpannableStringBuilder spannedText = MultiTypeHolder.getInstance().formatMarkup(text, true);
		String textWithoutTags = spannedText.toString();
		// Only text of more than 32 characters with no line break of its own is measured.
		if(textWithoutTags.length() > 32 && !textWithoutTags.contains("\n")) {
			int mWidth = answerView.getWidth()-4;

			Paint tp = new Paint();
			Rect rect = new Rect();
			tp.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			tp.setTextSize(getResources().getDimensionPixelSize(R.dimen.drill_answer_textSize));
			tp.getTextBounds(textWithoutTags, 0, textWithoutTags.length(), rect);
			// The measure uses sans-serif at the answer text size, with 4 px of slack from the
			// view width.
			if(rect.width() > mWidth) {
				// Try to split the text over more and more lines until every line fits
				int k = 1;
				boolean widthFound = false;
				// Tries 2, 3, 4 and then 5 balanced lines; the first count where every line fits
				// is kept.
				while(!widthFound && k<5) {
					k++;
					AppUtils.balanceLines(spannedText, k);
					String[] lines = spannedText.toString().split("\n");
					widthFound = true;
					for (String l: lines) {
						tp.getTextBounds(l, 0, l.length(), rect);
						if (rect.width() > mWidth) {
							widthFound = false;
						}
					}
					// A failed try rebuilds the markup so the next count starts from unsplit text;
					// if 5 lines fail, the unsplit text is shown.
					if(!widthFound) {
						spannedText = MultiTypeHolder.getInstance().formatMarkup(text, true);
					}
				}
			}
		}
		answerView.setText(spannedText);
	}

	/**
	 * Same fitting as updateAnswerText for the question line, with a 20-character threshold and
	 * the question text size.
	 */
	public final void updateQuestionText() {
		if(!isAdded()) {
			return;
		}

		if(questionView == null || questionView.getWidth() <= 0) {
			return;
		}

		String text;
		if(status == -1) {
			text = getResources().getString(R.string.drill_ready);
		} else {
			text = getQuestion();
		}
		// With language 0, drill type 1 turns a leading "A augmented" into "An augmented", and
		// type 4 turns "Spell a" before A, E, F or H into "Spell an".
		if(app.appInfo.language == 0 && drillType == 1) {
			text = text.replaceAll("^A augmented", "An augmented");
		}
		if(app.appInfo.language == 0 && drillType == 4) {
			text = text.replaceAll("^Spell a ([AEFH])", "Spell an $1");
		}
		SpannableStringBuilder spannedText = MultiTypeHolder.getInstance().formatMarkup(text, false);
		String textWithoutTags = spannedText.toString();
		if(textWithoutTags.length() > 20 && !textWithoutTags.contains("\n")) {
			int mWidth = questionView.getWidth()-4;

			Paint tp = new Paint();
			Rect rect = new Rect();
			tp.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			tp.setTextSize(getResources().getDimensionPixelSize(R.dimen.drill_question_textSize));
			tp.getTextBounds(textWithoutTags, 0, textWithoutTags.length(), rect);
			if(rect.width() > mWidth) {
				// Try to split the text over more and more lines until every line fits
				int k = 1;
				boolean widthFound = false;
				while(!widthFound && k<5) {
					k++;
					AppUtils.balanceLines(spannedText, k);
					String[] lines = spannedText.toString().split("\n");
					widthFound = true;
					for (String l: lines) {
						tp.getTextBounds(l, 0, l.length(), rect);
						if (rect.width() > mWidth) {
							widthFound = false;
						}
					}
					if(!widthFound) {
						spannedText = MultiTypeHolder.getInstance().
								formatMarkup(text, false);
					}
				}
			}
		}
		questionView.setText(spannedText);
	}

	// Stats

	public final void initItem(String itemKey, String itemName, int itemSortOrder,
			String ... otherItemKeys) {

		// A key that already exists keeps its counts, so calling this again for the same item
		// changes nothing.
		if((HashMap) drillStats.items.get(itemKey) != null) {
			return;
		}

		// Each item map holds name, sortOrder and a zero counter for every extra key.
		HashMap e = new HashMap<>();
		e.put("name", itemName);
		e.put("sortOrder", itemSortOrder);
		for(int i=0; i < otherItemKeys.length; i++) {
			e.put(otherItemKeys[i], 0);
		}

		drillStats.items.put(itemKey, e);

	}

	/**
	 * Adds one to itemOtherKey and adds any listed keys that are missing at 0. Example: 2 becomes
	 * 3. An item that was never set up is logged and left out.
	 */
	public final void incrementItemCount(String itemKey, String itemOtherKey,
			String ... itemOtherKeys) {
		HashMap e = (HashMap) drillStats.items.get(itemKey);

		if(e != null) {
			Integer value = (Integer) e.get(itemOtherKey);
			if(value == null) {
				value = 0;
			}
			value++;
			e.put(itemOtherKey, value);
			for(int i=0; i<itemOtherKeys.length; i++) {
				if (e.get(itemOtherKeys[i]) == null) {
					e.put(itemOtherKeys[i], 0);
				}
			}
		} else {
			AppLogger.error(StringFormatter.concat("Item has not been initialized. Key: ", itemKey,
					", Key2: ", itemOtherKey));
		}
	}

	/**
	 * For a custom program drill, list positions 0 and 7 reload the program and resolve the
	 * chapter and drill again, as the program may have changed.
	 */
	@Override
	public final void scrollTo2(int item) {
		if(!isCustomProgramDrill ||
				(item != 0 && item != 7)) {
			return;
		}

		// busy is raised for the reload and cleared on both exits.
		customProgramLoader.busy = true;

		customProgram = customProgramManager.getPrograms().
				get(customProgramUID);

		if(this.customProgram != null) {
			// With chapters and no chapter yet, the drill's chapter is looked up; without chapters
			// any chapter UID is dropped; with chapters and a UID it is looked up again in case
			// the drill moved.
			if(customProgram.isWithChapters() &&
					TextUtils.isEmpty(customProgramChapterUID)) {
				CustomProgramChapter chapter = customProgram.getDrillChapter(
						customProgramDrillUID);
				this.customProgramChapterUID =
						chapter != null ? chapter.getUID() : null;
			} else if(!customProgram.isWithChapters() &&
						!TextUtils.isEmpty(customProgramChapterUID)) {
				this.customProgramChapterUID = null;
			} else if(customProgram.isWithChapters()) {
				CustomProgramChapter chapter = customProgram.getDrillChapter(
						customProgramDrillUID);
				this.customProgramChapterUID =
						chapter != null ? chapter.getUID() : null;
			}
		}

		// The stored scoringVersion is checked this time; if the selection is no longer valid the
		// method stops.
		if(!customProgramManager.validateSelection(
				uuid, customProgramUID, customProgramChapterUID,
				customProgramDrillUID, scoringVersion)) {
			customProgramLoader.busy = false;
			return;
		}

		// The chapter is cleared when there is none, so the drill is then read from the program.
		if(customProgramChapterUID != null) {
			customProgramChapter = customProgram.getChapter(customProgramChapterUID);
		} else {
			customProgramChapter = null;
		}

		if(customProgramDrillUID != null) {
			customProgramDrill = customProgramChapter != null ?
					customProgramChapter.getDrill(customProgramDrillUID) :
					customProgram.getDrill(customProgramDrillUID);
		}

		// The custom drill is read again and the title and navigation updated for the new chapter.
		customDrill = customProgramDrill.getCustomDrill();

		updateTitle();

		NavigationManager.getInstance().updateCustomProgramDrillNavigation(
				customProgramChapter, this.uuid);

		customProgramLoader.busy = false;
	}

	/**
	 * Only in random-bank mode (soundBank -2): the first call picks a bank and sets the counter to
	 * 0; later calls with a frequency pick a bank and set the counter to that frequency.
	 */
	public final void updateFrequencyBank() {
		AppInfo appInfo = app.appInfo;
		if(appInfo.soundBank == -2) {
			if (randomSoundBankIndex == -1) {
				activity.receiverManager.chooseRandomSoundBank();
				randomSoundBankIndex = 0;
				return;
			}
			if(appInfo.randomSoundBankFrequency != -1) {
				activity.receiverManager.chooseRandomSoundBank();
				randomSoundBankIndex = app.appInfo.randomSoundBankFrequency;
			}
		}
	}

	/**
	 * Counts questions per random bank. Example with frequency 3: -1 picks a bank and sets 1, then
	 * 2, then 3, and the next call at 3 picks a new bank and sets 1. A frequency of -1 keeps the
	 * bank. Replays the question afterwards in every case.
	 */
	public final void advanceFrequencyBank() {
		AppInfo appInfo = app.appInfo;
		if(appInfo.soundBank == -2) {
			if (randomSoundBankIndex == -1) {
				activity.receiverManager.chooseRandomSoundBank();
				randomSoundBankIndex = 1;
			} else if(appInfo.randomSoundBankFrequency != -1) {
				if(randomSoundBankIndex >= appInfo.randomSoundBankFrequency) {
					activity.receiverManager.chooseRandomSoundBank();
					randomSoundBankIndex = 1;
				} else {
					randomSoundBankIndex++;
				}
			}
		}
		onReplay(false);
	}

	/**
	 * Custom drills give 0; easy drills give their number plus EASY_DRILL_OFFSET, matching how
	 * lastDrill stores them.
	 */
	public final int getDrillNumber() {
		if (isCustomDrill) {
			return 0;
		} else if (isArcadeDrill) {
			return arcadeDrill.number;
		} else if (isEasyDrill) {
			return easyDrill.number+MultiTypeHolder.EASY_DRILL_OFFSET;
		} else {
			return classicDrill.number;
		}
	}

	/**
	 * Saving runs in the background and applies only to an unsaved one-off custom drill.
	 */
	public final void saveCustomDrill() {
		if(!isCustomDrill || isCustomProgramDrill || isSavedCustomDrill) {
			return;
		}
		BackgroundTasks.getInstance().
				post("DrillFragment.saveCustomDrill",
						new DrillRunnable(this, 3));
	}

	/**
	 * Shows at most one first-time guide and returns true if it did; after any helper nothing more
	 * is shown.
	 */
	public final boolean showWizardIfNeeded() {
		if(helperDisplayed) {
			return false;
		}

		// An unsaved one-off custom drill first shows the save tip.
		if(isCustomDrill && !isCustomProgramDrill && !isSavedCustomDrill &&
				!TipManager.isTipShown(1,
						"overlay_helper_custom_drill_save")) {
			activity.initHelper("overlay_helper_custom_drill_save");
			helperDisplayed = true;
			return true;
		}

		// Classic and easy drills get the spelling wizard or, if not a spelling type, the sound
		// wizard, each only while unseen; arcade drills get their own wizard.
		WizardSession wizardSession = null;
		if(isClassicDrill) {
			ArrayList<String> wizardIDs = null;
			if(ChainSolver.isSpellingDrillType(classicDrill.getType()) &&
					!TipManager.isTipShown(1,
										"wizard_spelling_drill")) {
				wizardIDs = new ArrayList<String>();
				wizardIDs.add("wizard_spelling_drill");
			} else if(ChainSolver.isSoundDrillType(classicDrill.getType()) &&
					!TipManager.isTipShown(1,
										"wizard_sound_drill")) {
				wizardIDs = new ArrayList<String>();
				wizardIDs.add("wizard_sound_drill");
			}
			if(wizardIDs != null) {
				wizardSession = new WizardSession(
						activity, wizardIDs, classicDrill.number);
			}
		} else if(isEasyDrill) {
			ArrayList<String> wizardIDs = null;
			if(ChainSolver.isSpellingDrillType(easyDrill.getDrillType()) &&
					!TipManager.isTipShown(1,
										"wizard_spelling_drill")) {
				wizardIDs = new ArrayList<String>();
				wizardIDs.add("wizard_spelling_drill");
			} else if(ChainSolver.isSoundDrillType(easyDrill.getDrillType()) &&
					!TipManager.isTipShown(1,
										"wizard_sound_drill")) {
				wizardIDs = new ArrayList<String>();
				wizardIDs.add("wizard_sound_drill");
			}
			if(wizardIDs != null) {
				wizardSession = new WizardSession(
						activity, wizardIDs, easyDrill.number);
			}
		} else if(isArcadeDrill) {
			if(!TipManager.isTipShown(1, "wizard_arcade_drill")) {
				ArrayList<String> wizardIDs = new ArrayList<>(1);
				wizardIDs.add("wizard_arcade_drill");
				wizardSession = new WizardSession(
						activity, wizardIDs, arcadeDrill.number);
			}
		}

		// Each wizard is marked as shown before the wizard activity is started with the list and
		// the drill number.
		if(wizardSession != null) {
			for (Object wizardId : wizardSession.wizardIds) {
				TipManager.showTip(
						(String) wizardId,
						true,
						1,
						true);
			}
			Intent intent = new Intent(
					activity,
					WizardActivity.class);
			intent.putStringArrayListExtra(
					"wizardIDs",
					new ArrayList<>(new ArrayList(wizardSession.wizardIds)));
			intent.putExtra(
					"drillNumber",
					wizardSession.drillNumber);
			activity.startActivity(intent);
			activity.overridePendingTransition(
					R.anim.abc_fade_in,
					R.anim.abc_fade_out);
			// Both flags block further tips; onBeforeShow clears wizardDisplayed when the screen
			// is shown again.
			wizardDisplayed = true;
			helperDisplayed = true;
			return true;
		}

		return false;
	}

	/**
	 * Maps Android key codes: letters A to H send note numbers (C 1 through G 5, A 6, B 7), P
	 * pauses, R replays or with Ctrl restarts, S and X move the accidental, Space works as next,
	 * Delete as correct.
	 */
	@Override
	public final boolean onKey(int keyCode, KeyEvent event) {
		// KeyEvent code 67 (backspace) triggers the correct action only while that button is
		// visible and enabled.
		if(keyCode == 67) {
			View view = correctButton;
			if(view != null && view.isEnabled() && correctButton.getVisibility() == View.VISIBLE) {
				onCorrectAnswerHelper();
				return true;
			}
			return false;
		}
		// P pauses in duo mode when the pause button is visible and enabled; otherwise it acts as
		// A and sends 6.
		if(keyCode == 44) {
			View view = pauseButton;
			if(view != null && view.isEnabled() && pauseButton.getVisibility() == View.VISIBLE) {
				if(app.appInfo.duoMode) {
					pauseRequested = true;
					pauseButton.setEnabled(false);
				}
				return true;
			}
			onNumberKey(6);
			return true;
		}
		// X sends -2 with Shift and 2 without; the unshifted case returns false.
		if(keyCode == 52) {
			if(event.isShiftPressed()) {
				onArrowKey(-2);
				return true;
			}
			onArrowKey(2);
			return false;
		}
		// Space goes through the next shortcut.
		if(keyCode == 62) {
			return isRefreshable();
		}
		// R without Ctrl replays when allowed; Ctrl+R restarts the screen from its navigation
		// entry.
		if(keyCode == 46) {
			if(!event.isCtrlPressed()) {
				View view = replayButton;
				if(view != null && view.isEnabled() && replayButton.getVisibility() == View.VISIBLE) {
					onReplayPressed();
					return true;
				}
				return false;
			}
			OverlayState entry = NavigationManager.getInstance().findEntry(uuid);
			if(entry != null) {
				NavigationManager.getInstance().goToScreenWithEntries(entry.screen, uuid, entry.args, 1, null);
				return true;
			}
			return true;
		}
		// Ctrl+S saves an unsaved one-off custom drill; otherwise S sends -1 with Shift and 1
		// without.
		if(keyCode == 47) {
			if(event.isCtrlPressed() && isCustomDrill && !isCustomProgramDrill && !isSavedCustomDrill) {
				saveCustomDrill();
				return true;
			}
			if(event.isShiftPressed()) {
				onArrowKey(-1);
				return true;
			}
			onArrowKey(1);
			return false;
		}
		switch(keyCode) {
			case 29:
				onNumberKey(6);
				return true;
			// B sends 7 unless noteNotation is 3; then H sends 7 and B is left unhandled.
			case 30:
				if(noteNotation != 3) {
					onNumberKey(7);
					return true;
				}
				return false;
			case 31:
				onNumberKey(1);
				return true;
			case 32:
				onNumberKey(2);
				return true;
			case 33:
				onNumberKey(3);
				return true;
			case 34:
				onNumberKey(4);
				return true;
			case 35:
				onNumberKey(5);
				return true;
			case 36:
				if(noteNotation == 3) {
					onNumberKey(7);
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	/**
	 * Clearing the handler's reference makes any message still queued be dropped when it arrives.
	 */
	@Override
	public final void onDestroy() {
		handler.fragment = null;
		super.onDestroy();
	}

	/**
	 * Sound fades when the screen leaves, but not during a configuration change.
	 */
	@Override
	public final void onPause() {

		super.onPause();

		if (!activity.isChangingConfigurations()) {
			AudioEngine session = app.audioSession;
			if (session != null) {
				session.fadeOutSessions();
			}
		}
	}

	/**
	 * The stop task is posted before the base class stops.
	 */
	@Override
	public final void onStop() {
		BackgroundTasks.getInstance().post("DrillFragment.onStop", new LifecycleTask(10));
		super.onStop();
	}

	/**
	 * On return: texts are redrawn if note naming changed, pending messages are sent again,
	 * two-player buttons are picked again, then the delayed drill task is posted and audio starts.
	 */
	@Override
	public final void onResume() {

		super.onResume();

		if(fragmentView == null) {
			return;
		}

		// The note wheel also gets the new note names.
		if(noteNotation != app.appInfo.noteNames ||
				alterationStyle != app.appInfo.chordNoteNames) {
			noteNotation = app.appInfo.noteNames;
			alterationStyle = app.appInfo.chordNoteNames;
			updateQuestionText();
			updateAnswerText();
			if(wheelView != null && wheelView instanceof NoteWheelView) {
				((NoteWheelView) wheelView).setNoteNames(app.appInfo.noteNames);
			}
		}

		// Reschedule the messages that were pending when the fragment was paused
		for(int i=0; i<messages.size(); i++) {
			ArrayList message = (ArrayList) messages.get(i);
			Message m = handler.obtainMessage(
					((Long) message.get(2)).intValue(),
					((Long) message.get(3)).intValue(),
					((Long) message.get(4)).intValue());
			// The original UUID is reused so handleMessage finds and removes the same list entry.
			m.obj = new UUID(
					(Long) message.get(0),
					(Long) message.get(1));
			// Each message is delayed by pausedDuration, keeping the time it had left before the
			// pause.
			handler.sendMessageAtTime(m,
					(Long) message.get(5) + pausedDuration);
		}
		// Portrait two-player layouts pick the duo or solo next button again, as duo mode may have
		// changed.
		if(isTwoPlayerDrill) {
			if(activity.setupHelper.isPortrait()) {
				if(app.appInfo.duoMode) {
					nextButton = fragmentView.findViewById(R.id.next_duo);
					pauseButton = fragmentView.findViewById(R.id.pause_duo);
				} else {
					nextButton = fragmentView.findViewById(R.id.next_solo);
				}
			}
			nextButton.setVisibility(View.VISIBLE);
		}
		pauseButton.setVisibility(app.appInfo.duoMode?View.VISIBLE:View.GONE);
		// The counters are blanked until the posted task fills them in.
		questionsCountView.setText(Html.fromHtml(String.format(
				getResources().getString(R.string.questions_count), "", "", "")));
		// In random-bank mode a background thread is started.
		if(app.appInfo.soundBank == -2) {
			new BackgroundThread(2).start();
		}

		mainContentLayout.post(new DrillRunnable(this, 0));

		app.startAudioPlayback();
	}

	/**
	 * A screen shown again has no wizard open.
	 */
	@Override
	public final void onBeforeShow() {

		wizardDisplayed = false;

	}

	/**
	 * Saves everything onCreateView reads back, so a rebuild continues the same question and
	 * countdown.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		if(customDrillUID != null) {
			savedState.putString("customDrillUID", customDrillUID);
		}

		savedState.putInt("status", status);
		if(currentQuestion != null) {
			savedState.putSerializable("question", currentQuestion);
		}
		if (drillStats != null) {
			savedState.putSerializable("stats", drillStats);
		}
		// Pending messages are saved only when there are any; onCreateView keeps its new list
		// otherwise.
		if(!messages.isEmpty()) {
			savedState.putSerializable("messages", messages);
		}

		savedState.putBoolean("correctButton_enabled", correctButton.isEnabled());
		savedState.putBoolean("replayButton_enabled", replayButton.isEnabled());
		savedState.putBoolean("pauseButton_enabled", pauseButton.isEnabled());
		savedState.putBoolean("nextButton_enabled", nextButton.isEnabled());
		savedState.putBoolean("wheelOrListAnimationHasEnded", wheelAnimationEnded);

		savedState.putBoolean("highscore", highScore);
		savedState.putBoolean("equalScore", equalScore);
		savedState.putBoolean("firstTimeCompleted", firstTimeCompleted);
		savedState.putInt("previousScore", previousScore);
		savedState.putInt("previousScoreNumberOfStars", previousScoreNumberOfStars);
		savedState.putBoolean("dontAutoGoToDrillResults", dontAutoGoToDrillResults);
		savedState.putBoolean("helperDisplayed", helperDisplayed);
		savedState.putBoolean("currentlyDisplayingWizard", wizardDisplayed);
		savedState.putInt("bypassHelper_next", bypassHelperNextCount);
		savedState.putInt("bypassHelper_replay", bypassHelperReplayCount);
		savedState.putInt("bypassHelper_correct", bypassHelperCorrectCount);
		savedState.putInt("bypassHelper_spelling_fsharp", bypassHelperSpellingFsharpCount);
		// The finish label is saved only while the countdown runs, from the next button or the
		// finish helper.
		if(status == 7) {
			if(nextButton instanceof TextView) {
				savedState.putCharSequence("finishButtonText",
						((TextView)nextButton).getText());
			} else {
				savedState.putCharSequence("finishButtonText",
						((TextView)finishHelperView).getText());
			}
		}

		// The current bank is saved in random-bank mode so a change can be detected on restore.
		savedState.putInt("randomSoundBankFrequencyCount", randomSoundBankIndex);
		if(app.appInfo.soundBank == -2) {
			savedState.putInt("currentRandomSoundBank", activity.receiverManager.currentSoundBank);
		}

		savedState.putLong("arcadeDrillAnimationStartTime", arcadeAnimationStartTime);
		savedState.putInt("arcadeDrillAnimationDuration", arcadeAnimationDuration);

		// Saved for arcade drills whose bar has progress and whose status is 6 or more.
		if(isArcadeDrill && status >= 6 &&
				completionBarProgress > 0) {
			// Integer percentage of the full width. Example: 150 of 600 px gives 25.
			savedState.putFloat("completionBarAnimationPercentage",
					completionBarProgress*100/completionBarMax);
		}
	}

	/**
	 * Queues the natural-note tip once at least one question has been answered and no tip is shown
	 * or waiting; it is shown at the next point that shows waiting tips.
	 */
	public final void queueNaturalHelper() {
		if (!helperDisplayed && TextUtils.isEmpty(pendingHelperOverlay) &&
				drillStats.numberOfQuestions >= 1 && !TipManager.isTipShown(
				1, "overlay_helper_drill_natural")) {
			pendingHelperOverlay = "overlay_helper_drill_natural";
		}
	}

}
