/*
 * Runs a drill that shows an interval name and a root note and asks the user to spell the note at
 * the other end: first a letter on the note wheel, then, optionally, an accidental. onCreateView
 * builds the interval pool from custom drill arrays (with optional weights) or from a fixed set
 * per level id, then restores or creates the notes and the up/down root pools. startNextQuestion
 * draws an encoded root from one pool and picks an interval. It computes the top note and, for
 * descending questions, swaps root and top, retrying until the question passes its checks. A
 * letter tap stores a natural and sets status 1; an accidental tap, skipToNext or the delayed
 * message 1 then submits through checkAnswer, which records stats, logs a DrillAnswer and calls
 * submitAnswer.
 */
package com.zalberio.completeeartrainer.fragments.drills;

import android.os.Bundle;
import android.os.Message;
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

public class IntervalSpellingFragment extends DrillFragment {

  /**
   * Questions are drawn from weightedIntervals when it is non-empty, otherwise from intervals;
   * only the custom drill path with weights fills weightedIntervals, through
   * ViewUtils.addWeighted.
   */
  public ArrayList<Interval> intervals = new ArrayList<>(),
      weightedIntervals = new ArrayList<>();
  /**
   * Filled once, on the first replay, with the current root and top Note objects;
   * startNextQuestion changes those objects in place rather than replacing them, so later replays
   * play the new question.
   */
  public ArrayList<Note> displayNotes = new ArrayList<>();

  public Interval currentInterval;
  public Note currentIntervalRootNote,
      currentIntervalTopNote,
      answeredNote;
  /**
   * Pools of encoded root notes for ascending and descending questions; each draw removes one
   * code, and both are refilled only once both are empty.
   */
  public ArrayList<Integer> upArray, downArray;

  /**
   * Bumped on every letter tap and in markCorrect; the delayed message carries the value in arg1,
   * so only the most recent tap's timeout can submit an answer.
   */
  public int messageUid = 0;
  /**
   * True while no letter has been chosen for the current question; getQuestionText formats
   * answeredNote only when it is false.
   */
  public boolean noteCleared = true, currentQuestionIsAscending;

  // Mode (currently only used for custom drills).
  // Values: -1=up and down, 1=up only, 2=down only.
  public int direction = -1;

  @Override
  public void startNextQuestion() {
    noteCleared = true;

    super.startNextQuestion();

    // Integer thresholds, e.g. with questionTotal 20: 20*25/100 = 5 and 20*15/100 = 3, so the
    // third correct answer ends the ascending-only phase and the fifth lifts the restriction on
    // the last ten pool entries.
    boolean twentyFivePercent = (drillStats.correct >= ((questionTotal*25/100)));
    boolean fifteenPercent = (drillStats.correct >= ((questionTotal*15/100)));

    boolean lastQuestionSubmitted = false;
    do {

      // Check if we used all the notes
      if (upArray.size() == 0 && downArray.size() == 0) {
        // Each pool is refilled only for a direction the drill allows, so with a forced direction
        // the other pool stays empty and the both-empty test still fires once the used pool runs
        // out.
        if (direction != 2) fillDrillNumbers(upArray);
        if (direction != 1) fillDrillNumbers(downArray);
      }

      ArrayList<Integer> sourceArray;

      // Now make sure we get an ascending note if necessary, otherwise respect the probability depending on the percentage correct
      if (direction == 1) {
        // Ascending only
        sourceArray = upArray;
      } else if (direction == 2) {
        // Descending only
        sourceArray = downArray;
      } else if (!fifteenPercent && upArray.size() > 0) {
        // Only ascending questions while less than 15% correct
        sourceArray = upArray;
      } else if ((random.nextInt(2)>0 && downArray.size()>0) || upArray.size()==0) {
        // Otherwise, 50% probability
        sourceArray = downArray;

      } else {
        // Reached when upArray is non-empty and either the coin flip gave 0 or downArray is empty.
        sourceArray = upArray;
      }

      // Below 25% correct, the last 10 entries of a longer array are left out
      int element = sourceArray.remove(!twentyFivePercent && sourceArray.size() > 10
          ? random.nextInt(sourceArray.size() - 10) : random.nextInt(sourceArray.size()));

      // The units digit is the note letter, the tens digit the accidental:
      // 0,1: natural, sharp. 2(20) is interpreted as -1, i.e. a flat
      currentIntervalRootNote.setLetter(element%10);
      // Worked example: element 23 gives letter 3 with accidental -1, element 14 gives letter 4
      // with accidental 1, and element 5 gives letter 5 natural.
      currentIntervalRootNote.setAccidental((element/10)==2?-1:(element/10));
      // The root is fixed at octave 3 and the top note is computed from it.
      currentIntervalRootNote.setOctave(3);

      if (weightedIntervals.size() > 0) {
        currentInterval = weightedIntervals.get(random.nextInt(weightedIntervals.size()));
      } else {
        currentInterval = intervals.get(random.nextInt(intervals.size()));
      }

      // The root code is already removed from its pool at this point, so a rejected question also
      // uses up that code.
      boolean foundBadQuestion = false;

      try {
        // This could trigger an exception
        currentInterval.computeTopNote(currentIntervalRootNote, currentIntervalTopNote);
      } catch (IllegalStateException e) {
        // presumably invalid flat or sharp - dump this and try again
        foundBadQuestion = true;
      }

      if (foundBadQuestion==false) {

        // Reference comparison tells which pool the root was drawn from.
        if (sourceArray == upArray) {
          currentQuestionIsAscending = true;
          updateQuestionText();
        } else {
          // For a descending question, the computed top note becomes the displayed root and the
          // drawn root becomes the expected answer, so the user spells downward; the root checks
          // below apply to this swapped note.
          currentQuestionIsAscending = false;

          // swap the notes
          int temp1 = currentIntervalRootNote.letter, temp2 = currentIntervalRootNote.accidental, temp3 = currentIntervalRootNote.octave;
          // Temporaries are needed because the setters change both Note objects in place.
          currentIntervalRootNote.setLetter(currentIntervalTopNote.letter);
          currentIntervalRootNote.setAccidental(currentIntervalTopNote.accidental);
          currentIntervalRootNote.setOctave(currentIntervalTopNote.octave);
          currentIntervalTopNote.setLetter(temp1);
          currentIntervalTopNote.setAccidental(temp2);
          currentIntervalTopNote.setOctave(temp3);

          // Reject the intervals that make no sense
          // Reject double flats/sharps on the root note
          if (currentIntervalRootNote.accidental == -2 || currentIntervalRootNote.accidental == 2) {
            foundBadQuestion = true;
          };

          // Reject flats on letters 1 and 4
          if (currentIntervalRootNote.accidental == -1 && (currentIntervalRootNote.letter == 1 || currentIntervalRootNote.letter == 4)) {
            foundBadQuestion = true;
          }

          // Reject sharps on letters 3 and 7
          if (currentIntervalRootNote.accidental == 1 && (currentIntervalRootNote.letter == 3 || currentIntervalRootNote.letter == 7)) {
            foundBadQuestion = true;
          }

          if (foundBadQuestion==false) {
            // Calculate and update the question text
            updateQuestionText();
          }

        }

      }

      // Do another pass if foundBadQuestion is true
      if (foundBadQuestion) {
        lastQuestionSubmitted = false;
      } else {
        lastQuestionSubmitted = true;
      }
    } while (lastQuestionSubmitted == false);

  }

  @Override
  public void onSpellingAnswer(int accidental) {
    // Only accepted while a letter is pending (status 1); otherwise the tap is ignored.
    if (status != 1) {
      return;
    }

    // Store the answer
    answeredNote.setAccidental(accidental);

    // A natural choice does not record a response time here; the letter tap already recorded one
    // in onNoteNameSelected.
    if (accidental != 0) {
      recordResponseTime();
    }
    // Submit the answer
    checkAnswer();
  }

  @Override
  public void markCorrect() {
    super.markCorrect();

    // Because && binds tighter than ||, this returns unless answeredNote is set and status is 0 or
    // 1.
    if (answeredNote == null || status!=1 && status!=0) {
      return;
    }

    // Bumping the UID voids any pending timeout message; status and noteCleared go back to the
    // state before a letter was chosen, and the answer text is redrawn.
    messageUid++;
    status = 0;

    noteCleared = true;

    updateAnswerText();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    if (view == null) {
      return null;
    }

    Bundle bundle = null;

    // With no saved state, state is taken from the "savedInstanceState" bundle held by h when h
    // exists.
    if (h != null && savedInstanceState == null) {
      bundle = h.getBundle("savedInstanceState");
    } else {
      bundle = savedInstanceState;
    }

    if (isCustomDrill) {
      Integer[] numbers = customDrillData.getArray("numbers");
      Integer[] qualities = customDrillData.getArray("qualities");
      Integer[] weights = customDrillData.getArray("weights");

      // numbers and qualities must pair up one to one and be non-empty; weights may be shorter,
      // and any missing entry counts as weight 1, while null or empty weights give an unweighted
      // pool.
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

      // Only custom drills change direction; level drills keep -1, so both ascending and
      // descending questions occur.
      direction = ResourceNames.getCustomInt(3, customDrillData, "direction");

    } else { // Not a custom drill.
      // Each level id adds one interval as a number and quality pair; level 281 adds all fourteen
      // pairs used by the single levels.
      switch (levelDrill.levelId) {
        case 111:
          ResourceNames.addInterval(4, 0, intervals);
          break;
        case 112:
          ResourceNames.addInterval(3, 0, intervals);
          break;
        case 121:
          ResourceNames.addInterval(2, 2, intervals);
          break;
        case 122:
          ResourceNames.addInterval(2, 1, intervals);
          break;
        case 141:
          ResourceNames.addInterval(1, 2, intervals);
          break;
        case 142:
          ResourceNames.addInterval(1, 1, intervals);
          break;
        case 161:
          ResourceNames.addInterval(5, 2, intervals);
          break;
        case 162:
          ResourceNames.addInterval(5, 1, intervals);
          break;
        case 211:
          ResourceNames.addInterval(3, 4, intervals);
          break;
        case 212:
          ResourceNames.addInterval(4, 3, intervals);
          break;
        case 213:
          ResourceNames.addInterval(4, 4, intervals);
          break;
        case 231:
          ResourceNames.addInterval(6, 2, intervals);
          break;
        case 232:
          ResourceNames.addInterval(6, 1, intervals);
          break;
        case 233:
          ResourceNames.addInterval(6, 3, intervals);
          break;
        case 281: // Mixed intervals, with more questions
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
          // Raises the question count by half, e.g. 20 becomes 30.
          questionTotal *= 1.5;
          break;
        default: // Shouldn't happen
          // For an unknown level, intervals stays empty.
          ViewUtils.logError(new IllegalStateException());
          activity.onInvalidLevel();
          break;
      }
    }

    showNoteWheel();

    // Restoration comes after the pool is built because the saved interval is an index into
    // intervals, which must be rebuilt in the same order.
    if (bundle != null) {
      currentIntervalRootNote = (Note) bundle.getSerializable("currentIntervalRootNote");
      currentIntervalTopNote = (Note) bundle.getSerializable("currentIntervalTopNote");
      answeredNote = (Note) bundle.getSerializable("answeredNote");

      upArray = (ArrayList<Integer>) bundle.getSerializable("upArray");
      downArray = (ArrayList<Integer>) bundle.getSerializable("downArray");

      noteCleared = bundle.getBoolean("noteCleared");
      messageUid = bundle.getInt("msgUID");

      // -1 is the default when no interval was saved, leaving currentInterval unset.
      int bundleInt = bundle.getInt("currentInterval", -1);
      if (bundleInt != -1) {
        currentInterval = intervals.get(bundleInt);
      }

      currentQuestionIsAscending = bundle.getBoolean("currentQuestionIsAscending");

    } else {
      // Fresh state: both pools start empty, so the first startNextQuestion fills them.
      currentIntervalRootNote = new Note();
      currentIntervalTopNote = new Note();
      answeredNote = new Note();

      upArray = new ArrayList<>();
      downArray = new ArrayList<>();

      currentQuestionIsAscending = false;
    }

    return view;
  }

  @Override
  public void onNoteNameSelected(int noteName) {
    // A tap in status 1 is also accepted, so a second letter replaces the pending one and restarts
    // the timeout with a new UID.
    if (status != 0 && status != 1) {
      return;
    }

    noteCleared = false;
    recordResponseTime();

    // Values above 7 are answered right away, without an accidental
    if (noteName>7) {
      // Store the answer
      answeredNote.setLetter(7);
      answeredNote.setAccidental(-1);

      // Submit the answer
      checkAnswer();
    } else {
      // Store the natural answer
      answeredNote.setLetter(noteName);
      // The letter is stored as a natural first; if no accidental follows within 1600 ms, message
      // 1 carrying the new messageUid submits it as it stands (see handleDrillMessage).
      answeredNote.setAccidental(0);

      // Start the timeout of the natural helper
      handler.sendDrillMessage(handler.obtainMessage(1, ++messageUid, 0), 1600, true);

      // Go to a "waiting for accidental click" state
      status = 1;

      // Update the text and wait for the accidental
      updateAnswerText();
    }

  }

  @Override
  public void onReplayRequested(boolean replayByUser) {
    // Filled only on the first call.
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
  public boolean skipToNext() {
    // While a letter waits for its accidental, skipping submits it as a natural and reports the
    // skip as handled; in any other status the base class decides.
    if (status == 1) {
      // Submit the pending note as a natural
      if (status == 1) {
        answeredNote.setAccidental(0);

        checkAnswer();
      }

      return true;
    } else {
      return super.skipToNext();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putSerializable("currentIntervalRootNote", currentIntervalRootNote);
    outState.putSerializable("currentIntervalTopNote", currentIntervalTopNote);
    outState.putSerializable("answeredNote", answeredNote);

    outState.putSerializable("upArray", upArray);
    outState.putSerializable("downArray", downArray);

    outState.putBoolean("noteCleared", noteCleared);
    outState.putInt("msgUID", messageUid);

    // The interval is saved as its index in intervals; when there is none, no key is written and
    // restore falls back to -1.
    if (currentInterval != null) {
      outState.putInt("currentInterval", intervals.indexOf(currentInterval));
    }
    outState.putBoolean("currentQuestionIsAscending", currentQuestionIsAscending);
  }

  public void checkAnswer() {
    // The answer is judged against the note the user had to spell, which for descending questions
    // is the drawn root after the swap.
    boolean answerIsCorrect = currentIntervalTopNote.matches(answeredNote);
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
    // Forced-direction drills record only the overall right/wrong counts.
    if (direction == 1 || direction == 2) {
      // So we don't log any question types for drills with a forced direction.
    } else if (currentQuestionIsAscending) {
      incrementStat(
          intervalStr,
          answerIsCorrect ? "asc_right" : "asc_wrong",
          answerIsCorrect ? "asc_wrong" : "asc_right"
      );
    } else {
      incrementStat(
          intervalStr,
          answerIsCorrect ? "desc_right" : "desc_wrong",
          answerIsCorrect ? "desc_wrong" : "desc_right"
      );
    }
    // The ascending and descending flags are always complementary, taken from the current
    // question's direction.
    DrillAnswer drillAnswer = new DrillAnswer();
    drillAnswer.interval = currentInterval.getSize();
    drillAnswer.usesNotes = true;
    drillAnswer.hasNote = true;
    drillAnswer.ascending = currentQuestionIsAscending;
    drillAnswer.descending = !currentQuestionIsAscending;
    drillAnswer.correct = answerIsCorrect;
    drillAnswer.drillType = 1;
    drillAnswer.drillNumber = getDrillNumber();
    drillAnswer.questionId = currentQuestion.questionId;
    drillAnswer.timestamp = System.currentTimeMillis();
    AnswerLogger.getInstance(activity).log(drillAnswer, true);
    super.submitAnswer(answerIsCorrect, false);
  }

  @Override
  public String getQuestionText() {
    // During answer entry, the text shows the pending answer instead of the base text, and the
    // correct button is enabled only when that text is non-empty.
    if (status == 0 || status == 1) {
      String noteAuthor = "";

      // Do we need to display the answer?
      if (!noteCleared) {
        noteAuthor = answeredNote.format(application.settings.noteNames, false, "", "");
      }

      noteAuthor = ResourceNames.withSuffix(noteAuthor, "\u2026");

      if (noteAuthor.length() > 0) {
        correctButton.setEnabled(true);
      } else {
        correctButton.setEnabled(false);
      }

      return noteAuthor;
    } else {
      return super.getQuestionText();
    }
  }

  @Override
  public String getAnswerText() {
    // Answer display
    return currentIntervalTopNote.format(application.settings.noteNames, false, "[", "]");
  }

  @Override
  public String getQuestionPrompt() {
    return String.format(
        A().getString(currentQuestionIsAscending ? R.string.IS_up_question : R.string.IS_down_question),
        ViewUtils.getIntervalName(currentInterval, A()),
        currentIntervalRootNote.format(application.settings.noteNames, false, "[", "]")
    );
  }

  @Override
  public void handleDrillMessage(Message msg) {
    switch (msg.what) {
      // Submits the pending letter as a natural only if a letter is still pending and this message
      // came from the latest tap; e.g. tapping one letter sets uid 5, tapping another before 1600
      // ms sets uid 6, and the first message, with arg1 5, is dropped.
      case 1:
        // We don't need to check the message's UID twice since if it's not the right one, we don't do anything anyway
        if (status == 1 && msg.arg1 == messageUid) {
          // Convert tap on the name to an answer with a natural note
          showNaturalHelper();

          checkAnswer();
        }
        break;

      default:
        super.handleDrillMessage(msg);
        break;
    }
  }
}
