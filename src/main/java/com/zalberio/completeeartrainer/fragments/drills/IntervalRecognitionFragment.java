/*
 * Runs an interval-recognition drill: two notes are generated, played, and the user names the
 * interval between them. onCreateView builds the interval pool from custom drill data or from
 * fixed tables keyed by drill id, then restores or creates the shared note objects.
 * startNextQuestion picks an interval and a root, then retries until both notes fit the octave
 * bounds and differ from the previous question, and playNotes sounds them. An answer comes either
 * as one wheel choice or as a number plus a quality in either order, tracked through status, and
 * submitAnswer records statistics and history before the superclass continues. In other statuses
 * the same callbacks audition intervals (showComparativeChoice) or start a question on a chosen
 * interval (startFixedRootQuestion).
 */
package com.zalberio.completeeartrainer.fragments.drills;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.R;

import common.android.app.util.ViewUtils;
import common.base.helper.tools.ResourceNames;
import common.core.audio.PlayerListener;
import common.core.audio.PlayerTask;
import common.core.drill.AnswerHistory;
import common.core.drill.AnswerRecord;
import common.core.drill.ColorUtils;
import common.core.drill.DrillQuestion;
import common.core.drill.EasyDrill;
import common.core.drill.LevelDrill;
import common.core.drill.TaskQueue;
import common.core.music.Interval;
import common.core.music.Note;

import java.util.ArrayList;

/**
 * Question generation, playback and answer entry all share the public fields below, so changing
 * how one method sets them can affect the others.
 */
public class IntervalRecognitionFragment extends DrillFragment {

  /**
   * Holds each interval once, in the order shown on the choice wheel; onSoundSelected's soundIndex
   * and currentIntervalIndex both index into this list.
   */
  public ArrayList<Interval> intervals = new ArrayList<Interval>();
  /**
   * The list a question's interval is drawn from, uniformly by index. It is filled alongside
   * intervals by the same weighted add calls.
   */
  public ArrayList<Interval> candidateIntervals = new ArrayList<Interval>();
  public Interval currentInterval;
  public int currentIntervalIndex;
  /**
   * These two Note objects are reused for every question and mutated in place; notes holds these
   * same objects, not copies.
   */
  public Note rootNote, topNote;
  public Note previousNote0, previousNote1;
  /**
   * Notes in play order: root first when ascending, top first when descending (unless fixedRoot).
   */
  public ArrayList<Note> notes;
  public ArrayList<Note> choiceNotes;
  public int answeredNumber, answeredInterval;
  public int comparativeNumber, comparativeQuality;
  /**
   * The last interval auditioned in a harmonic drill, or -1 when none. It lets a second identical
   * choice be played broken.
   */
  public int lastComparativeNumber = -1, lastComparativeQuality = -1;
  /**
   * Gap passed to playback between notes; 0 for drillVariant 2, which submitAnswer records as
   * harmonic.
   */
  public int speed;
  public int currentDirection; // 1 = ascending, 2 = descending
  public int currentMode; // 1 = melodic, 2 = harmonic
  /**
   * Octaves added to the top note for compound intervals: zero or positive when going up, zero or
   * negative for fixed-root descending questions.
   */
  public int currentCompound;

  /**
   * Toggled by immediate replays in harmonic questions so that replays alternate between
   * simultaneous and broken playback.
   */
  public boolean harmonicReplayed = false;
  // 1 = ascending only, 2 = descending only, 3 = both
  public int settingDirection = -1;
  /**
   * Default bounds used only when the custom drill data does not override them; non-custom drills
   * use 3–4, or 2–5 in hard mode.
   */
  public int lowOctave = 3;
  public int highOctave = 4;
  public boolean fixedRoot = false;
  public boolean compound = false;

  /**
   * Set when one half of an audition pair has been entered and the other half is still needed.
   */
  public boolean waitingForComparativeQuality = false;
  public boolean waitingForComparativeNumber = false;

  /**
   * Records the outcome under the interval's string key, adds per-direction and per-mode counters
   * where they apply, stores an AnswerRecord, and only then lets the superclass go on.
   */
  @Override
  public void submitAnswer(boolean question, boolean automatic) {
    // Response time is taken before the record is built, because e.responseTime reads it from
    // currentQuestion.
    recordResponseTime();

    String key = currentInterval.toString();
    // The stat item is initialised on each answer, with the interval's short name and id, before
    // any counter for it is incremented.
    initStatItem(key, ViewUtils.getIntervalShortName(currentInterval, A()), currentInterval.getId(),
        new String[] {"right", "wrong"});
    incrementStat(key, question ? "right" : "wrong");

    // Direction counters are kept only for non-easy drills whose question was played melodically:
    // never for drillVariant 2, and for variant 3 only when currentMode is 1.
    if (!isEasyDrill && drillVariant != 2 &&
        !(drillVariant == 3 && currentMode != 1)) {

      // With settingDirection 1 or 2 every question goes the same way, so the split would say
      // nothing; the default -1 and 3 both count.
      if (settingDirection != 1 && settingDirection != 2) {
        if (currentDirection == 1)
          incrementStatPair(key, question ? "asc_right" : "asc_wrong",
              question ? "asc_wrong" : "asc_right");
        else
          incrementStatPair(key, question ? "desc_right" : "desc_wrong",
              question ? "desc_wrong" : "desc_right");
      }
    }

    // Mixed drills (variant 3) also count right and wrong per mode; each call gets the matching
    // key and the opposite key.
    if (drillVariant == 3) {
      if (currentMode == 1)
        incrementStatPair(key, question ? "melodic_right" : "melodic_wrong",
            question ? "melodic_wrong" : "melodic_right");
      else
        incrementStatPair(key, question ? "harmonic_right" : "harmonic_wrong",
            question ? "harmonic_wrong" : "harmonic_right");
    }

    AnswerRecord e = new AnswerRecord();
    e.itemId = currentInterval.getId();
    e.itemSet = true;
    e.modeSet = true;
    // Harmonic questions have no direction, so ascending and descending are both false for them.
    e.harmonic = drillVariant == 2 || (drillVariant == 3 && currentMode == 2);
    e.ascending = !e.harmonic && currentDirection == 1;
    e.descending = !e.harmonic && currentDirection == 2;
    e.correct = question;
    e.drillType = 2;
    e.drillNumber = getDrillNumber();
    e.responseTime = currentQuestion.responseTime;
    e.timestamp = System.currentTimeMillis();
    AnswerHistory.getInstance(activity).add(e, true);

    super.submitAnswer(question, automatic);
  }

  /**
   * Builds the next question. Difficulty flags are chosen from progress first, then notes are
   * regenerated in a loop until every bound holds and the pair differs from the last one.
   */
  @Override
  public void startNextQuestion() {
    super.startNextQuestion();

    // Audition and replay state belongs to one question and is reset here.
    waitingForComparativeNumber = waitingForComparativeQuality = false;
    lastComparativeNumber = lastComparativeQuality = -1;
    harmonicReplayed = false;

    boolean hardMode, expertMode;
    if (isArcadeDrill) {
      // Arcade drills turn on expert (random direction) at 20 questions and hard (wider root
      // range) at 30.
      hardMode = drillStats.questionCount >= 30;
      expertMode = drillStats.questionCount >= 20;
    } else if (!isEasyDrill) {
      // Integer arithmetic: with questionTotal 20, hard starts at question 16 (80/5) and expert,
      // for variant 1 only, at 6 (60/10).
      hardMode = drillStats.questionCount >= questionTotal * 4/5;
      expertMode = drillVariant == 1 &&
          drillStats.questionCount >= questionTotal * 3/10;
    } else
      hardMode = expertMode = false;

    // The previous notes are copied by value, because notes holds the same rootNote and topNote
    // objects that the loop is about to overwrite.
    if (drillStats.questionCount > 0) {
      notes.get(0).copyTo(previousNote0);
      notes.get(1).copyTo(previousNote1);
    }
    boolean correct;
    do {
      correct = true;

      // Reset on every retry so a rejected attempt's compound shift does not carry over.
      currentCompound = 0;

      if (isCustomDrill) {
        // With a fixed root the root is randomized only for the first question and kept
        // afterwards.
        if (!fixedRoot || drillStats.questionCount == 0)
          randomizeNote(rootNote, lowOctave, highOctave);

        // On the first fixed-root question, every interval in the pool is checked to make sure it
        // can be built both up and down from this root within lowOctave..highOctave; any failure
        // sets correct false and draws a new root.
        if (fixedRoot && drillStats.questionCount == 0) {
          // In this case we need to be sure all the selected intervals can
          // be generated with the root note selected, even from the lowOctave

          for (int i = 0; i < intervals.size(); ++i) {
            Interval interval = intervals.get(i);
            try {
              // Intervals with number 7 or more are not checked when both directions are allowed
              // and the range spans at most two octaves (high minus low ≤ 1), since they cannot
              // fit either way.
              if (interval.number >= 7 &&
                  settingDirection == 3 &&
                  highOctave - lowOctave <= 1)
                continue;

              if (settingDirection != 2) {
                // topNote is used as scratch space here; the real top note is filled again below.
                interval.fillTopNote(rootNote, topNote);
                if (topNote.getOctave() > highOctave) {
                  correct = false;
                  break;
                }
              }

              if (settingDirection != 1) {
                Interval.fillNoteBelow(rootNote, interval.number, interval.quality, topNote);
                if (topNote.getOctave() < lowOctave) {
                  correct = false;
                  break;
                }
              }
            } catch (IllegalStateException e) {
              correct = false;
              break;
            } catch (IllegalArgumentException e) {
              correct = false;
              break;
            }
          }
        }
      } else {
        if (!hardMode)
          randomizeNote(rootNote, 3, 4);
        else
          randomizeNote(rootNote, 2, 5);
      }

      // Mode is melodic or harmonic with equal odds.
      if (correct && drillVariant == 3) {
        // Mode
        currentMode = random.nextInt(2) > 0 ? 1 : 2;
      }

      // Direction
      if (isCustomDrill &&
          settingDirection == 2 &&
          ((drillVariant != 2 && drillVariant != 3) ||
          (drillVariant == 3 && currentMode == 1)))
        currentDirection = 2;
      else if (drillVariant == 2 ||
          (drillVariant == 3 && currentMode == 2) || (isCustomDrill &&
          settingDirection == 1) ||
          (!isCustomDrill && !expertMode))
        currentDirection = 1;
      else if (random.nextInt(2) > 0)
        currentDirection = 1;
      else
        currentDirection = 2;

      // Interval
      int candidateIndex = random.nextInt(candidateIntervals.size());
      currentInterval = candidateIntervals.get(candidateIndex);
      // Converted to the wheel index so onSoundSelected can compare soundIndex directly.
      currentIntervalIndex = intervals.indexOf(currentInterval);

      // Top note
      if (correct) {
        try {
          // With a fixed root a descending question is built downward from the root; otherwise the
          // top note is always above the root, and descent only reverses the play order.
          if (fixedRoot && currentDirection == 2)
            Interval.fillNoteBelow(rootNote, currentInterval.number, currentInterval.quality, topNote);
          else
            currentInterval.fillTopNote(rootNote, topNote);
        } catch (IllegalStateException e) {
          correct = false;
        }
      }
      // If the top note overshoots the ceiling, both notes drop one octave. For example, a
      // non-custom, non-hard question with the top note in octave 5 moves down to 4; if that
      // pushes the root below 3, the floor check below rejects the attempt.
      if (correct && !fixedRoot && topNote.getOctave() > (isCustomDrill ? highOctave :
        hardMode ? 5 : 4)) {
        rootNote.setOctave(rootNote.octave - 1);
        topNote.setOctave(topNote.octave - 1);
      }

      // A fixed-root note built downward must not fall below lowOctave.
      if (correct && fixedRoot && currentDirection == 2 && topNote.getOctave() < lowOctave)
        correct = false;

      // Compound intervals
      if (correct && (!fixedRoot || currentDirection == 1) &&
          isCustomDrill && compound && currentInterval.number < 7 &&
          topNote.getOctave() < highOctave) {
        // Adds 0 up to the room left. With highOctave 5 and the top note in octave 3, nextInt(3)
        // adds 0, 1 or 2 octaves. Only intervals with number below 7 are extended.
        currentCompound = random.nextInt(highOctave - topNote.getOctave() + 1);
        topNote.setOctave(topNote.octave + currentCompound);
      }

      if (correct && fixedRoot && currentDirection == 2 && compound && currentInterval.number < 7 &&
          topNote.getOctave() > lowOctave) {
        // Mirror case for fixed-root descending questions: with lowOctave 2 and the lower note in
        // octave 4, 0 to 2 octaves are subtracted, so currentCompound is negative.
        currentCompound = -random.nextInt(topNote.getOctave() - lowOctave + 1);
        topNote.setOctave(topNote.octave + currentCompound);
      }

      // These final bounds apply to every path, including after the octave drop and compound shift
      // above.
      if (correct && rootNote.getOctave() < (isCustomDrill ? lowOctave : hardMode ? 2 : 3))
        correct = false;

      if (correct && topNote.getOctave() > (isCustomDrill ? highOctave : hardMode ? 5 : 4))
        correct = false;

      if (correct) {
        notes.clear();
        // Descending questions with a free root play the higher note first; fixed-root questions
        // always list the root first.
        if (currentDirection == 2
            && !fixedRoot) {
          notes.add(topNote);
          notes.add(rootNote);
        } else {
          notes.add(rootNote);
          notes.add(topNote);
        }
      }
    } while (!correct || (drillStats.questionCount > 0 && (!fixedRoot || intervals.size() > 2)
        && notes.get(0).isSameAs(previousNote0, true) && notes.get(1).isSameAs(previousNote1, true)));
    // With a fixed root and at most two intervals, the same notes may be
    // asked twice in a row

    updateQuestionText();

    // In arcade drill, make speed faster as the drill progresses
    if (isArcadeDrill && drillVariant == 1) {
      // Gap shrinks by 6 ms per question from 435 and stops at 125: question 51 gives 129,
      // question 52 would give 123, so it is held at 125.
      speed = 435 - 6*drillStats.questionCount;
      if (speed < 125)
        speed = 125;
    }

    generateNextQuestion();
  }

  /**
   * Called when the answer time bar finishes. A question left unanswered is submitted as wrong and
   * automatic; bars from older questions are ignored.
   */
  @Override
  public void onCompletionBarAnimated(DrillQuestion question) {
    if (question == currentQuestion && !question.answered) {
      recordResponseTime();
      submitAnswer(false, true);
    }
  }

  /**
   * Status 0 takes a wheel choice as the answer. Other non-negative statuses audition the chosen
   * interval, and negative statuses start a question on it.
   */
  @Override
  public void onSoundSelected(int soundIndex) {
    if (status == 0)
      submitAnswer(soundIndex == currentIntervalIndex, false);
    else if (status > -1) {
      Interval interval = intervals.get(soundIndex);
      showComparativeChoice(interval.number, interval.quality);
    } else {
      Interval interval = intervals.get(soundIndex);
      startFixedRootQuestion(interval.number, interval.quality);
    }
  }

  /**
   * Receives the interval number half of a two-part choice. Status 3 means the quality is already
   * in, so the pair is checked; otherwise status becomes 2 and the answer view waits for a
   * quality.
   */
  @Override
  public void onDurationSelected(int number) {
    if (status == 0 || status == 2 || status == 3) {
      answeredNumber = number;
      if (status == 3)
        // User has selected quality and number, check the answer
        submitAnswer(Interval.isValid(number, answeredInterval) &&
            currentInterval.matches(number, answeredInterval), false);
      else {
        status = 2;
        updateAnswerView();
      }
    } else if (status > -1) {
      comparativeNumber = number;
      // Auditioning needs both halves. If the quality came first and the pair is valid, it plays
      // now; otherwise this number is kept and a quality is awaited.
      if (waitingForComparativeNumber && Interval.isValid(number, comparativeQuality)) {
        waitingForComparativeNumber = false;
        showComparativeChoice(comparativeNumber, comparativeQuality);
      } else
        waitingForComparativeQuality = true;
    } else {
      comparativeNumber = number;
      if (waitingForComparativeNumber && Interval.isValid(number, comparativeQuality)) {
        waitingForComparativeNumber = false;
        startFixedRootQuestion(comparativeNumber, comparativeQuality);
      } else
        waitingForComparativeQuality = true;
    }
  }

  /**
   * Counterpart to onDurationSelected for the quality half: status 2 (number already entered)
   * checks the answer, and otherwise status becomes 3.
   */
  @Override
  public void onIntervalSelected(int quality) {
    if (status == 0 || status == 2 || status == 3) {
      answeredInterval = quality;
      if (status == 2) {
        // User has selected number and quality, check the answer
        submitAnswer(Interval.isValid(answeredNumber, quality) &&
            currentInterval.matches(answeredNumber, quality), false);
      } else {
        status = 3;
        updateAnswerView();
      }
    } else if (status > -1) {
      comparativeQuality = quality;
      // Plays only when a number was entered earlier and forms a valid pair; otherwise the quality
      // is kept and a number is awaited.
      if (waitingForComparativeQuality && Interval.isValid(comparativeNumber, quality)) {
        waitingForComparativeQuality = false;
        showComparativeChoice(comparativeNumber, comparativeQuality);
      } else
        waitingForComparativeNumber = true;
    } else {
      comparativeQuality = quality;
      if (waitingForComparativeQuality && Interval.isValid(comparativeNumber, quality)) {
        waitingForComparativeQuality = false;
        startFixedRootQuestion(comparativeNumber, comparativeQuality);
      } else
        waitingForComparativeNumber = true;
    }
  }

  /**
   * Builds the interval pool and drill settings before any saved state is restored, because the
   * restored currentIntervalIndex is looked up in intervals.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    if (view == null)
      return null;

    Bundle args = o();
    // When no state is passed in, a Bundle stored under "savedInstanceState" in the arguments is
    // used instead.
    if (args != null && savedInstanceState == null)
      savedInstanceState = args.getBundle("savedInstanceState");

    if (isCustomDrill) {
      Integer numbers[] = customDrillData.getIntegerArray("numbers");
      Integer qualities[] = customDrillData.getIntegerArray("qualities");
      Integer weights[] = customDrillData.getIntegerArray("weights");
      // numbers and qualities are parallel arrays and must be the same, non-zero, length.
      if ((numbers.length != qualities.length) || (numbers.length == 0))
        throw new IllegalStateException("Not a valid custom drill set of properties: " +
            customDrillData.getPropertiesString());
      for (int i = 0; i < numbers.length; ++i) {
        // Weight defaults to 2, and to 1 for number 7 when no weights are given. With weights,
        // entries past their end get 1: numbers of length 3 with weights {5} give weights 5, 1, 1.
        int weight = 2;
        if (weights != null && weights.length > 0) {
          if (weights.length > i)
            weight = weights[i];
          else
            weight = 1;
        } else {
          if (numbers[i] == 7)
            weight = 1;
        }
        ViewUtils.addWeighted(intervals, candidateIntervals,
            new Interval(numbers[i].intValue(), qualities[i].intValue()), weight);
      }

      // Read the drill variant from the customDrillData
      drillVariant = ResourceNames.getInt(1, customDrillData, "mode");

      // Read the custom drill variables from the customDrillData
      settingDirection = ResourceNames.getInt(3, customDrillData, "direction");
      lowOctave = ResourceNames.getInt(3, customDrillData, "octave1");
      highOctave = ResourceNames.getInt(4, customDrillData, "octave2");
      if (ResourceNames.getInt(0, customDrillData, "compound") > 0)
        compound = true;
      if (ResourceNames.getInt(0, customDrillData, "fixedRoot") > 0)
        fixedRoot = true;
    } else if (isArcadeDrill) {
      // Arcade variants 1 and 2 share one pool, and 3 and 4 a larger one. Odd variants become
      // melodic drillVariant 1 and even ones drillVariant 2.
      switch (arcadeDrill.getVariant()) {
        case 1:
        case 2:
          ResourceNames.addInterval(1, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(1, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(5, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(5, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 2);
          break;
        case 3:
        case 4:
          ResourceNames.addInterval(1, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(1, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(3, 4, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(5, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(5, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(6, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(6, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 2);
          ResourceNames.addInterval(8, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(8, 2, intervals, candidateIntervals, 3);
          break;
        // An unknown id logs an exception and leaves; the pools stay empty.
        default:
          ViewUtils.logException(new IllegalStateException());
          activity.navigateBack();
          break;
      }
      if (arcadeDrill.getVariant() == 1 || arcadeDrill.getVariant() == 3)
        drillVariant = 1;
      else
        drillVariant = 2;
    } else if (isEasyDrill) {
      // Each easy drill id maps to a small fixed pool with equal weights, except ids 52/62, 54/64
      // and 83/93.
      switch (easyDrill.getId()) {
        case 11:
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 1);
          break;
        case 12:
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 1);
          break;
        case 13:
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 1);
          break;
        case 21:
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 1);
          break;
        case 22:
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 1);
          break;
        case 23:
        case 36:
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 1);
          break;
        case 31:
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 1);
          break;
        case 32:
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 1);
          break;
        case 33:
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 1);
          break;
        case 34:
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 1);
          break;
        case 35:
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 1);
          break;
        case 51:
        case 61:
          ResourceNames.addInterval(1, 1, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(1, 2, intervals, candidateIntervals, 1);
          break;
        case 52:
        case 62:
          ResourceNames.addInterval(1, 1, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(1, 2, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 3);
          break;
        case 53:
        case 63:
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(3, 4, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 1);
          break;
        case 54:
        case 64:
          ResourceNames.addInterval(1, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(1, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(3, 4, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 2);
          break;
        case 81:
        case 91:
          ResourceNames.addInterval(5, 1, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(5, 2, intervals, candidateIntervals, 1);
          break;
        case 82:
        case 92:
          ResourceNames.addInterval(6, 1, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(6, 2, intervals, candidateIntervals, 1);
          break;
        case 83:
        case 93:
          ResourceNames.addInterval(1, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(1, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(3, 4, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(5, 1, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(5, 2, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(6, 1, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(6, 2, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 2);
          break;
        default:
          ViewUtils.logException(new IllegalStateException());
          activity.navigateBack();
          break;
      }
      drillVariant = EasyDrill.isHarmonic(easyDrill.getId()) ? 2 : 1;
    } else {
      // Level drill ids come in pairs sharing a pool; EasyDrill and LevelDrill decide from the id
      // whether it is harmonic.
      switch (levelDrill.getId()) {
        case 113:
        case 114:
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 1);
          break;
        case 123:
        case 124:
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 1);
          break;
        case 125:
        case 126:
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 1);
          break;
        case 143:
        case 144:
          ResourceNames.addInterval(1, 1, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(1, 2, intervals, candidateIntervals, 1);
          break;
        case 145:
        case 146:
          ResourceNames.addInterval(1, 1, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(1, 2, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 2);
          break;
        case 163:
        case 164:
          ResourceNames.addInterval(5, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(5, 2, intervals, candidateIntervals, 3);
          break;
        case 165:
        case 166:
          ResourceNames.addInterval(1, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(1, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(5, 1, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(5, 2, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 2);
          break;
        case 214:
        case 215:
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(3, 4, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 1);
          break;
        case 216:
        case 217:
          ResourceNames.addInterval(1, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(1, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(3, 4, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(5, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(5, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 2);
          break;
        case 234:
        case 235:
          ResourceNames.addInterval(6, 1, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(6, 2, intervals, candidateIntervals, 1);
          break;
        case 236:
        case 237:
          ResourceNames.addInterval(1, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(1, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(3, 4, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(5, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(5, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(6, 1, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(6, 2, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 2);
          break;
        case 271:
        case 272:
          ResourceNames.addInterval(8, 1, intervals, candidateIntervals, 1);
          ResourceNames.addInterval(8, 2, intervals, candidateIntervals, 1);
          break;
        case 273:
        case 274:
        case 285:
        case 286:
          ResourceNames.addInterval(1, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(1, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(2, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(3, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(3, 4, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(4, 0, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(5, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(5, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(6, 1, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(6, 2, intervals, candidateIntervals, 3);
          ResourceNames.addInterval(7, 0, intervals, candidateIntervals, 2);
          ResourceNames.addInterval(8, 1, intervals, candidateIntervals, 4);
          ResourceNames.addInterval(8, 2, intervals, candidateIntervals, 4);
          break;
        default:
          ViewUtils.logException(new IllegalStateException());
          activity.navigateBack();
          break;
      }

      drillVariant = LevelDrill.isHarmonic(levelDrill.getId()) ? 2 : 1;
    }

    // Harmonic drills (variant 2) play both notes with no gap; custom drills may set their own
    // gap, and the rest use 435 ms.
    if (drillVariant == 2)
      speed = 0;
    else if (isCustomDrill) {
      speed = ResourceNames.getInt(435, customDrillData, "speed");
    } else
      speed = 435;

    showChoiceWheel(intervals, intervals.size() <= 10);

    // Every field written in onSaveInstanceState is read back here. The intervals and settings
    // were just rebuilt from the drill definition instead of being restored.
    if (savedInstanceState != null) {
      rootNote = (Note)savedInstanceState.getSerializable("currentIntervalRootNote");
      topNote = (Note)savedInstanceState.getSerializable("currentIntervalTopNote");
      previousNote0 = (Note)savedInstanceState.getSerializable("previousIntervalNote0");
      previousNote1 = (Note)savedInstanceState.getSerializable("previousIntervalNote1");
      notes = (ArrayList<Note>)savedInstanceState.getSerializable("notes");
      answeredNumber = savedInstanceState.getInt("answeredNumber");
      answeredInterval = savedInstanceState.getInt("answeredInterval");
      speed = savedInstanceState.getInt("speed");
      currentDirection = savedInstanceState.getInt("currentDirection");
      currentMode = savedInstanceState.getInt("currentMode");
      currentCompound = savedInstanceState.getInt("currentCompound");
      comparativeNumber = savedInstanceState.getInt("comparativeNumber");
      comparativeQuality = savedInstanceState.getInt("comparativeQuality");
      waitingForComparativeNumber = savedInstanceState.getBoolean("waitingForComparativeNumber");
      waitingForComparativeQuality = savedInstanceState.getBoolean("waitingForComparativeQuality");
      lastComparativeNumber = savedInstanceState.getInt("lastComparativeNumber");
      lastComparativeQuality = savedInstanceState.getInt("lastComparativeQuality");
      harmonicReplayed = savedInstanceState.getBoolean("harmonicReplayed");
      // -1 means no index was saved, which onSaveInstanceState does when currentInterval is null.
      int tempIntervalIndex = savedInstanceState.getInt("currentIntervalIndex", -1);
      if (tempIntervalIndex != -1) {
        currentIntervalIndex = tempIntervalIndex;
        currentInterval = (Interval)intervals.get(currentIntervalIndex);
      }
    } else {
      // Fresh objects for a new session; startNextQuestion mutates these in place.
      rootNote = new Note();
      topNote = new Note();
      previousNote0 = new Note();
      previousNote1 = new Note();
      notes = new ArrayList<Note>();
    }

    return view;
  }

  /**
   * Replays the current notes. A normal replay waits for playback to end before refreshing the
   * answer view and moves the answer timer's start. An immediate replay in a harmonic question at
   * status 6 or above flips harmonicReplayed for the next replay.
   */
  @Override
  public void onReplayRequested(boolean immediate) {
    final TaskQueue helper = application.getTaskQueue();
    // After a toggle, replays are broken: 435 ms for drill variant 2, the drill speed for variant
    // 3. Otherwise harmonic mode-2 questions in variant 3 play together (0) and the rest use
    // speed; drillVariant 2 already has speed 0.
    int interNoteSpeed = harmonicReplayed ? (drillVariant != 3 ?
        435 : speed) : (drillVariant == 3 &&
        currentMode == 2 ? 0 : speed);
    final PlayerTask task = playNotes(helper, notes, interNoteSpeed);
    if (!immediate) {
      // The listener removes itself once its own task ends, and the view update is posted to the
      // main thread.
      helper.addListener(new PlayerListener() {
        @Override
        public void onTaskEnded(PlayerTask sound) {
          if (task == sound) {
            helper.removeListener(this);
            App.runOnMainThread(new Runnable() {
              @Override
              public void run() {
                updateAnswerView();
              }
            });
          }
        }
      });
      // The answer timer starts once the last note has been played
      currentQuestion.playbackEndTime = SystemClock.uptimeMillis() + (notes.size() - 1) * interNoteSpeed;
    } else {
      if ((drillVariant == 2 ||
          (drillVariant == 3 && currentMode == 2)) && status >= 6) {
        // This toggle comes after interNoteSpeed is computed, so it changes the next replay, not
        // this one.
        harmonicReplayed = !harmonicReplayed;
        lastComparativeNumber = lastComparativeQuality = -1;
      }
    }
  }

  /**
   * Stores everything onCreateView reads back; the interval index is written only when a question
   * exists, so its absence reads as -1.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("currentIntervalRootNote", rootNote);
    outState.putSerializable("currentIntervalTopNote", topNote);
    outState.putSerializable("previousIntervalNote0", previousNote0);
    outState.putSerializable("previousIntervalNote1", previousNote1);
    outState.putInt("answeredNumber", answeredNumber);
    outState.putInt("answeredInterval", answeredInterval);
    outState.putInt("speed", speed);
    outState.putInt("currentDirection", currentDirection);
    outState.putInt("currentMode", currentMode);
    outState.putInt("currentCompound", currentCompound);
    outState.putSerializable("notes", notes);
    outState.putInt("comparativeNumber", comparativeNumber);
    outState.putInt("comparativeQuality", comparativeQuality);
    outState.putBoolean("waitingForComparativeNumber", waitingForComparativeNumber);
    outState.putBoolean("waitingForComparativeQuality", waitingForComparativeQuality);
    outState.putInt("lastComparativeNumber", lastComparativeNumber);
    outState.putInt("lastComparativeQuality", lastComparativeQuality);
    outState.putBoolean("harmonicReplayed", harmonicReplayed);
    if (currentInterval != null)
      outState.putInt("currentIntervalIndex", currentIntervalIndex);
  }

  /**
   * Plays the interval the user picked, from the current question's lower note, so it can be
   * compared by ear with the question. Status 8 ignores the request.
   */
  public final void showComparativeChoice(int number, int quality) {
    if (status == 8)
      return;

    harmonicReplayed = false;
    waitingForComparativeQuality = false;
    waitingForComparativeNumber = false;

    if (choiceNotes == null)
      choiceNotes = new ArrayList<Note>();
    choiceNotes.clear();

    // Numbers 0–17 and qualities 0–4 are accepted, and the pair must also be valid.
    if (number < 0 || number > 17 || quality < 0 || quality > 4 ||
        !Interval.isValid(number, quality))
      throw new IllegalArgumentException();

    Note bottomNote = new Note();
    Note topNote = new Note();
    // Ascending builds up from the root. Descending builds down, from the question's top note when
    // the root is free or from the root when it is fixed; despite its name, the local topNote then
    // holds the lower note.
    if (currentDirection == 1) {
      bottomNote = rootNote;
      try {
        topNote = Interval.noteAbove(bottomNote, number, quality);
      } catch (IllegalStateException e) {
        // A note that cannot be built is dropped silently, with no sound and no message.
        return;
      }
    } else {
      if (!fixedRoot) {
        bottomNote = this.topNote;
        try {
          topNote = Interval.noteBelow(bottomNote, number, quality);
        } catch (IllegalStateException e) {
          return;
        }
      } else if (fixedRoot) {
        bottomNote = rootNote;
        try {
          topNote = Interval.noteBelow(bottomNote, number, quality);
        } catch (IllegalStateException e) {
          return;
        }
      }
    }

    // Auditioned notes are limited to octaves 2–6, with a toast outside that range.
    if (topNote.getOctave() > 6) {
      ColorUtils.showToast(R.string.note_too_high);
      return;
    }

    if (topNote.getOctave() < 2) {
      ColorUtils.showToast(R.string.note_too_low);
      return;
    }

    // Apply the same compound octave shift as the question, if it stays in range
    if (currentCompound != 0 && number < 7) {
      int jump = (currentDirection == 1 || fixedRoot) ?
          currentCompound : -currentCompound;
      int newOctave = topNote.getOctave() + jump;
      // A shift that would leave octaves 2–6 is skipped and the plain interval is played.
      if (newOctave >= 2 && newOctave <= 6)
        topNote.setOctave(topNote.octave + jump);
    }

    choiceNotes.add(bottomNote);
    choiceNotes.add(topNote);

    int interNoteSpeed = drillVariant == 3
        && currentMode == 2 ? 0 : speed;

    // Choosing the same harmonic interval twice in a row plays it broken
    if (drillVariant == 2 ||
        (drillVariant == 3 && currentMode == 2)) {
      if (lastComparativeNumber == number && lastComparativeQuality == quality) {
        interNoteSpeed = drillVariant == 2 ?
            435 : speed;
        lastComparativeNumber = lastComparativeQuality = -1;
      } else {
        lastComparativeNumber = number;
        lastComparativeQuality = quality;
      }
    }

    playNotes(application.getTaskQueue(), choiceNotes, interNoteSpeed);
  }

  /**
   * Plays a two-note list and returns its PlayerTask. In variants 4 and 5 with a nonzero gap, the
   * list is grown to four notes for playWithDelays and trimmed back to two before returning, so
   * the caller's list must hold exactly two notes and be mutable.
   */
  public final PlayerTask playNotes(TaskQueue helper, ArrayList<Note> notes, int interNoteSpeed) {
    // legato is true only when the noteSeparation setting is nonzero and the notes are not
    // simultaneous.
    boolean legato = application.settings.noteSeparation != 0 && interNoteSpeed != 0;
    int duration = helper.instrument == 6 ? 250 : 150;
    if (interNoteSpeed > 0 && (drillVariant == 4 || drillVariant == 5)) {
      // Repeat both notes
      notes.add(notes.get(0));
      notes.add(notes.get(1));

      PlayerTask s;
      if (drillVariant == 4) {
        // With a gap of 435 the notes start at 0, 435, 1740 and 1740 ms: a broken pair, then the
        // pair together.
        int[] delays = {0, interNoteSpeed, interNoteSpeed * 4, interNoteSpeed * 4};
        s = helper.playWithDelays(notes, legato, duration, delays);
      } else {
        // With a gap of 435 the starts are 0, 0, 1740 and 2175 ms: the pair together, then broken.
        int[] delays = {0, 0, interNoteSpeed * 4, interNoteSpeed * 5};
        s = helper.playWithDelays(notes, legato, duration, delays);
      }

      // Remove the repeated notes again
      notes.remove(3);
      notes.remove(2);

      return s;
    }
    return helper.play(notes, interNoteSpeed, legato, duration);
  }

  /**
   * Starts a question on an interval the user chose: only the root is random, and the loop retries
   * until both notes fit the octave bounds.
   */
  public final void startFixedRootQuestion(int number, int quality) {
    waitingForComparativeNumber = waitingForComparativeQuality = false;
    lastComparativeNumber = lastComparativeQuality = -1;
    boolean correct;
    do {
      correct = true;

      // The root is redrawn each time, even when fixedRoot is set.
      if (isCustomDrill)
        randomizeNote(rootNote, lowOctave, highOctave);
      else
        randomizeNote(rootNote, 3, 4);

      // Mode
      if (drillVariant == 3) {
        currentMode = random.nextInt(2) > 0 ? 1 : 2;
      }

      // Direction
      if (isCustomDrill &&
          settingDirection == 2 &&
          ((drillVariant != 2 && drillVariant != 3) ||
          (drillVariant == 3 && currentMode == 1)))
        currentDirection = 2;
      else if (drillVariant == 2 ||
          (drillVariant == 3 && currentMode == 2) || (isCustomDrill &&
          settingDirection == 1) || isEasyDrill)
        currentDirection = 1;
      else if (random.nextInt(2) > 0)
        currentDirection = 1;
      else
        currentDirection = 2;

      // This is checked inside the loop, so an invalid pair throws on the first pass before any
      // note is built.
      if (number < 0 || number > 17 || quality < 0 || quality > 4 ||
          !Interval.isValid(number, quality))
        throw new IllegalArgumentException();
      try {
        // The second note is always built above the root; descending only reverses the play order
        // below.
        Interval.fillNoteAbove(rootNote, number, quality, topNote);
      } catch (IllegalStateException e) {
        correct = false;
      }

      if (correct && !fixedRoot && topNote.getOctave() > (isCustomDrill ? highOctave : 4)) {
        rootNote.setOctave(rootNote.octave - 1);
        topNote.setOctave(topNote.octave - 1);
      }

      // Compound shifts here add 0 up to the room below highOctave, as in startNextQuestion, but
      // are not stored in currentCompound.
      if (correct && isCustomDrill && compound && number < 7 && topNote.getOctave() < highOctave) {
        int jump = random.nextInt(highOctave - topNote.getOctave() + 1);
        topNote.setOctave(topNote.octave + jump);
      }

      if (correct && rootNote.getOctave() < (isCustomDrill ? lowOctave : 3)) {
        correct = false;
      }

      if (correct && topNote.getOctave() > (isCustomDrill ? highOctave : 4)) {
        correct = false;
      }

      if (correct) {
        notes.clear();
        if (currentDirection == 2) {
          notes.add(topNote);
          notes.add(rootNote);
        } else {
          notes.add(rootNote);
          notes.add(topNote);
        }
      }
    } while (!correct);

    updateAnswerText();

    // Only a harmonic mode-2 question in variant 3 plays together; all others use speed.
    int interNoteSpeed = drillVariant != 3
        || currentMode != 2 ? speed : 0;

    playNotes(application.getTaskQueue(), notes, interNoteSpeed);
  }

  @Override
  public String getPendingAnswerText() {
    // Shows the half entered so far. Number is shown plus one, so number 4 gives "5…"; a quality
    // shows its name.
    if (status == 2)
      return (answeredNumber + 1) + "…";
    else if (status == 3)
      return ViewUtils.getQualityName(answeredInterval, A()) + "…";
    else
      return super.getPendingAnswerText();
  }

  @Override
  public String getCorrectAnswerText() {
    // Gives the full interval name with its short name in parentheses.
    return ViewUtils.getIntervalName(currentInterval, A()) + " (" +
        ViewUtils.getIntervalShortName(currentInterval, A()) + ")";
  }

  @Override
  public String getQuestionText() {
    return A().getString(R.string.IR_question);
  }

}
