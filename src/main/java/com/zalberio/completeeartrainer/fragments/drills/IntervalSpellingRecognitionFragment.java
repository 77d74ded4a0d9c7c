/*
 * Runs a drill that shows two notes and asks the user to name the interval between them, either by
 * tapping an entry on a choice wheel built from the pool or by choosing a number and a quality in
 * either order. onCreateView builds the interval pool from custom drill arrays (with optional
 * weights) or from the fixed mixed set for level 282, restores or creates the four notes, and
 * shows the wheel. startNextQuestion draws a root through randomizeNote and an interval, computes
 * the top note, and retries on a failed computation or on an exact repeat of the previous pair.
 * Below 30% correct, it also retries when the top note has a double accidental. Status 2 means a
 * number is pending and status 3 a quality; the second choice submits through checkAnswer, which
 * records stats, logs a DrillAnswer and calls submitAnswer.
 */
package com.zalberio.completeeartrainer.fragments.drills;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.R;

import lib.ui.common.util.ViewUtils;
import lib.strings.builder.helpers.ResourceNames;
import lib.music.drills.DrillAnswer;
import lib.music.drills.AnswerLogger;
import lib.music.drills.TaskQueue;
import lib.music.theory.Interval;
import lib.music.theory.Note;

import java.util.ArrayList;

public class IntervalSpellingRecognitionFragment extends DrillFragment {

  /**
   * Questions are drawn from weightedIntervals when it is non-empty, otherwise from intervals;
   * only the custom drill path with weights fills weightedIntervals.
   */
  public ArrayList<Interval> intervals = new ArrayList<>(), weightedIntervals = new ArrayList<>();
  public ArrayList<Note> displayNotes = new ArrayList<>();

  public Interval currentInterval;
  /**
   * Position of currentInterval in intervals; a wheel tap is correct when its index equals this
   * value.
   */
  public int currentIntervalIndex;
  /**
   * The previous pair is kept only to stop the same two notes from being asked twice in a row.
   */
  public Note currentIntervalRootNote, currentIntervalTopNote, previousIntervalRootNote, previousIntervalTopNote;
  /**
   * Pending halves of a two-step answer; each stays set until the other choice arrives or is
   * chosen again.
   */
  public int answeredNumber, answeredQuality;

  @Override
  public void startNextQuestion() {
    super.startNextQuestion();

    // Integer threshold, e.g. with questionTotal 20: 20*30/100 = 6 correct answers.
    boolean thirtyPercent = (drillStats.correct >= ((questionTotal*30/100)));

    // Sync the notes of the current and the previous question
    if (drillStats.correct > 0) {
      // Saves the pair that is about to be overwritten; this is skipped until there is a correct
      // answer, and the repeat check below uses the same condition.
      previousIntervalRootNote.copyFrom(currentIntervalRootNote);
      previousIntervalTopNote.copyFrom(currentIntervalTopNote);
    }

    boolean lastQuestionSubmitted = false;
    do {
      // Each attempt draws a new root, so a rejected question never retries the same root and
      // interval.
      randomizeNote(currentIntervalRootNote, 3, 3);

      if (weightedIntervals.size() > 0) {
        currentInterval = weightedIntervals.get(random.nextInt(weightedIntervals.size()));
      } else {
        currentInterval = intervals.get(random.nextInt(intervals.size()));
      }
      currentIntervalIndex = intervals.indexOf(currentInterval);

      boolean foundBadQuestion = false;

      try {
        // This could trigger an exception
        currentInterval.computeTopNote(currentIntervalRootNote, currentIntervalTopNote);
      } catch (IllegalStateException e) {
        // presumably invalid flat or sharp - dump this and try again
        foundBadQuestion = true;
      }

      // Rejects a question whose root and top both match the previous question's.
      if (foundBadQuestion == false && drillStats.correct > 0 && currentIntervalRootNote.matches(previousIntervalRootNote) && currentIntervalTopNote.matches(previousIntervalTopNote)) {
          // Bad choice, don't repeat
          foundBadQuestion = true;
      }

      if (foundBadQuestion == false && !thirtyPercent) {
        // No double flats or sharps on the top note below 30% correct
        if (currentIntervalTopNote.accidental == -2 || currentIntervalTopNote.accidental == 2) {
          foundBadQuestion = true;
        }
      }

      // Only a question that passed every check updates the text and ends the loop.
      if (foundBadQuestion == false) {
        // Calculate and update the question text
        updateQuestionText();
        lastQuestionSubmitted = true;
      } else {
        lastQuestionSubmitted = false;
      }
    } while (lastQuestionSubmitted == false);
  }

  @Override
  public void onSoundSelected(int soundIndex) {
    // Wheel taps count only before any number or quality has been chosen.
    if (status == 0) {
      checkAnswer(soundIndex == currentIntervalIndex);
    }
  }

  @Override
  public void onDurationSelected(int intervalDuration) {
    // In status 0 or 2, the number is stored, replacing an earlier one, and the drill waits for a
    // quality; in status 3, a quality is already pending, so both parts are compared at once.
    if (status == 0 || status == 2 || status == 3) {
      answeredNumber = intervalDuration;
      if (status == 3) {
        // If this selection follows the quality selection, submit the answer
        checkAnswer(currentInterval.number == answeredNumber && currentInterval.quality == answeredQuality);
      } else {
        status = 2;
        updateAnswerText();
      }
    }
  }

  @Override
  public void onIntervalSelected(int intervalQuality) {
    // Mirrors onDurationSelected: a quality alone moves to status 3, and a quality after a number
    // (status 2) submits the pair.
    if (status == 0 || status == 2 || status == 3) {
      answeredQuality = intervalQuality;
      if (status == 2) {
        // If this selection followed the number selection, submit the answer
        checkAnswer(currentInterval.number == answeredNumber && currentInterval.quality == answeredQuality);
      } else {
        status = 3;
        updateAnswerText();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    if (view == null) {
      return null;
    }

    Bundle bundle = null;

    if (h != null && savedInstanceState == null) {
      bundle = h.getBundle("savedInstanceState");
    } else {
      bundle = savedInstanceState;
    }

    if (isCustomDrill) {
      Integer[] numbers = customDrillData.getArray("numbers");
      Integer[] qualities = customDrillData.getArray("qualities");
      Integer[] weights = customDrillData.getArray("weights");

      // numbers and qualities must pair up one to one and be non-empty; missing weights count as
      // 1, and null or empty weights give an unweighted pool.
      if (numbers.length != qualities.length || numbers.length == 0) {
        throw new IllegalStateException("Not a valid custom drill set of properties: " +
            customDrillData.describe());
      }

      for (int i = 0; i < numbers.length; i++) {
        if (weights != null && weights.length > 0) {
          int weight = 1;
          if (weights.length > i) {
            weight = weights[i];
          }
          ViewUtils.addWeighted(intervals, weightedIntervals, new Interval(numbers[i], qualities[i]), weight);
        } else {
          intervals.add(new Interval(numbers[i], qualities[i]));
        }
      }

    } else { // Not a custom drill.
      switch (levelDrill.levelId) {
        // The only level this fragment serves adds all fourteen number and quality pairs.
        case 282: // Mixed intervals
          ResourceNames.addInterval(4, 0, intervals);
          ResourceNames.addInterval(3, 0, intervals);
          ResourceNames.addInterval(2, 2, intervals);
          ResourceNames.addInterval(2, 1, intervals);
          ResourceNames.addInterval(1, 2, intervals);
          ResourceNames.addInterval(1, 1, intervals);
          ResourceNames.addInterval(5, 2, intervals);
          ResourceNames.addInterval(5, 1, intervals);
          ResourceNames.addInterval(3, 4, intervals);
          ResourceNames.addInterval(4, 3, intervals);
          ResourceNames.addInterval(4, 4, intervals);
          ResourceNames.addInterval(6, 1, intervals);
          ResourceNames.addInterval(6, 2, intervals);
          ResourceNames.addInterval(6, 3, intervals);
          break;
        default: // Shouldn't happen
          // For an unknown level, intervals stays empty.
          ViewUtils.logError(new IllegalStateException());
          activity.onInvalidLevel();
          break;
      }
    }

    if (bundle != null) {
      currentIntervalRootNote = (Note) bundle.getSerializable("currentIntervalRootNote");
      currentIntervalTopNote = (Note) bundle.getSerializable("currentIntervalTopNote");
      previousIntervalRootNote = (Note) bundle.getSerializable("previousIntervalRootNote");
      previousIntervalTopNote = (Note) bundle.getSerializable("previousIntervalTopNote");
      answeredNumber = bundle.getInt("answeredNumber");
      answeredQuality = bundle.getInt("answeredQuality");

      // The saved index is used directly against intervals, which was rebuilt above in the same
      // order.
      int bundleInt = bundle.getInt("currentIntervalIndex", -1);
      if (bundleInt != -1) {
        currentIntervalIndex = bundleInt;
        currentInterval = intervals.get(currentIntervalIndex);
      }
    } else {
      currentIntervalRootNote = new Note();
      currentIntervalTopNote = new Note();
      previousIntervalRootNote = new Note();
      previousIntervalTopNote = new Note();
    }

    // The wheel is built from intervals after it is filled, so wheel positions line up with
    // currentIntervalIndex.
    showChoiceWheel(intervals, intervals.size() <= 10);

    return view;
  }

  @Override
  public void onReplayRequested(boolean replayByUser) {
    if (displayNotes.size() == 0) {
      displayNotes.add(currentIntervalRootNote);
      displayNotes.add(currentIntervalTopNote);
    }

    TaskQueue taskQueue = application.getTaskQueue();
    taskQueue.schedule(
        displayNotes,
        435,
        application.settings.fadeMode != 0,
        taskQueue.mode != 6 ? 150 : 250
    );
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // -1 means no current interval; onCreateView then leaves currentInterval unset.
    outState.putInt("currentIntervalIndex", currentInterval != null ? currentIntervalIndex : -1);
    outState.putSerializable("currentIntervalRootNote", currentIntervalRootNote);
    outState.putSerializable("currentIntervalTopNote", currentIntervalTopNote);
    outState.putSerializable("previousIntervalRootNote", previousIntervalRootNote);
    outState.putSerializable("previousIntervalTopNote", previousIntervalTopNote);
    outState.putInt("answeredNumber", answeredNumber);
    outState.putInt("answeredQuality", answeredQuality);

    if (currentInterval != null) {
      outState.putInt("currentIntervalIndex", currentIntervalIndex);
    }
  }

  public void checkAnswer(boolean answerIsCorrect) {
    // The response time is recorded on every submission, from both the wheel and the two-step
    // path.
    recordResponseTime();
    if (answerIsCorrect && application.settings.autoNext) {
      generateNextQuestion();
    }
    String intervalStr = currentInterval.toString();
    initStatItem(
        intervalStr,
        ViewUtils.getIntervalShortName(currentInterval, A()),
        currentInterval.getSize(),
        "right",
        "wrong"
    );
    incrementStat(intervalStr, answerIsCorrect ? "right" : "wrong");
    DrillAnswer drillAnswer = new DrillAnswer();
    drillAnswer.interval = currentInterval.getSize();
    drillAnswer.usesNotes = true;
    drillAnswer.usesWheel = true;
    // Questions are always built upward from the root, so every answer is logged as ascending.
    drillAnswer.ascending = true;
    drillAnswer.correct = answerIsCorrect;
    drillAnswer.drillType = 3;
    drillAnswer.drillNumber = getDrillNumber();
    drillAnswer.questionId = currentQuestion.questionId;
    drillAnswer.timestamp = System.currentTimeMillis();
    AnswerLogger.getInstance(activity).log(drillAnswer, true);
    super.submitAnswer(answerIsCorrect, false);
  }

  @Override
  public String getQuestionText() {
    if (status == 2) {
      // Shows the pending number plus one, e.g. answeredNumber 4 shows "5…".
      return (answeredNumber + 1) + "\u2026";
    } else if (status == 3) {
      return ViewUtils.getQualityName(answeredQuality, A()) + "\u2026";
    } else {
      return super.getQuestionText();
    }
  }

  @Override
  public String getAnswerText() {
    // Answer display
    return ViewUtils.getIntervalName(currentInterval, A())
        + " (" + ViewUtils.getIntervalShortName(currentInterval, A()) + ")";
  }

  @Override
  public String getQuestionPrompt() {
    return String
        .format(A().getString(R.string.ISR_question), Html.fromHtml(
            currentIntervalRootNote.format(application.settings.noteNames, false, "[", "]")
                + "\u200A-\u200A" // Hair spaces around the hyphen
                + currentIntervalTopNote.format(application.settings.noteNames, false, "[", "]")));
  }
}
