/*
 * Runs an interval-recognition ear-training drill: two notes are played and the user names the
 * interval, either with number and quality keys or with an interval button. onCreateView fills the
 * interval list and a weighted pool from the custom, arcade, easy or classic drill definition,
 * sets mode, direction and speed, then restores saved question state, which onSaveInstanceState
 * writes under the same keys. nextQuestion draws from the pool, places the interval on a random or
 * fixed root within octave limits, retrying until every check passes, and playNotes hands the
 * notes to the audio engine. The key handlers either score the answer through onQuestionAnswered,
 * which updates per-item counts and stores a stats entry, or, in other status values, play a
 * chosen interval for comparison. nextQuestion must have set currentInterval, the root and top
 * notes and notes before answering or replay read them.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.musictheory.Interval;
import com.zalberio.musictheory.Note;

import java.util.ArrayList;

import unnamed.StatsEntry;
import unnamed.AppUtils;
import unnamed.AudioEngine;
import unnamed.AudioSourceListener;
import unnamed.MiscHelpers;
import unnamed.DrillNumber;
import unnamed.EasyDrill;
import unnamed.GlobalStatsDb;
import unnamed.Logger2;
import unnamed.MessageLogger;
import unnamed.MiscUtils;
import unnamed.NavigationManager;
import unnamed.NoteSession;
import unnamed.QuestionState;
import unnamed.StringFormatter;

/**
 * All question state sits in fields shared by setup, question generation and the key handlers. The
 * root and top Note objects are mutated in place from one question to the next, not replaced,
 * unless a saved bundle supplies new ones.
 */
public class IntervalRecognitionFragment extends DrillFragment {
  // the intervals that can be asked in the current drill
  public final ArrayList<Interval> intervals = new ArrayList<Interval>();

  /* this list is used to make certain intervals have a higher prob of appearing
  for example to make a minor 3rd appear 3 times more than a major 2nd, just
  add 3 minor 3rds and only one major 2nd
  */
  public final ArrayList<Interval> intervalPool = new ArrayList<Interval>();

  /**
   * Number and quality picked on the keys while comparing. They persist between taps so either key
   * may come first; playback starts once the pair passes Interval.isValid.
   */
  public int comparativeNumber, comparativeQuality;
  /**
   * Last interval compared in a harmonic mode, -1 meaning none. Pressing the same pair twice in a
   * row plays it spread out once, then both reset to -1 so a third press is harmonic again.
   */
  public int lastComparativeNumber = -1, lastComparativeQuality = -1;
  /**
   * Toggled by a long tap on replay in a harmonic mode. While set, replay uses a nonzero speed:
   * speed in mode 3, 435 otherwise. Cleared by a new question and by a played answer interval.
   */
  public boolean harmonicReplayed = false;

  /**
   * Each flag means the other key of the pair is still awaited. A tap that cannot yet play sets
   * the opposite flag, so the second tap finds its own flag set and plays.
   */
  public boolean waitingForComparativeQuality = false,
      waitingForComparativeNumber = false;

  // 1 = ascending, 2 = descending, 3 = both
  public int direction = 3;

  /* octave range of the notes in custom drills */
  public int octave1 = 3, octave2 = 4;

  /**
   * With fixedRoot the root randomized at the first question is kept for the whole drill, and
   * nextQuestion first checks that every listed interval fits above and/or below it within
   * octave1..octave2.
   */
  public boolean fixedRoot = false,
      compound = false; // compound intervals are > 1 octave

  /**
   * Octave shift applied to the top note of the current question: positive when lifted, negative
   * when lowered under a fixed root, 0 otherwise. nextQuestion resets it on every try and
   * playAnswerInterval repeats it on the answer note.
   */
  public int currentCompound;

  /* what we will ask the user to identify (ie major 3rd) */
  public Interval currentInterval;

  /* we need to store the index of the current interval because multiple entries
  in the intervalPool ArrayList may hold the same value */
  public int currentIntervalIndex;

  /* first note of the current interval (root note) */
  public Note currentIntervalRootNote;

  // second note of the current interval
  public Note currentIntervalTopNote;

  /* the notes of the interval asked in the previous question:
  we need them to make sure we don't ask the same interval twice in a row */
  public Note previousIntervalNote0;
  /**
   * Both receive copies through cloneInto, not references, because notes holds the very root and
   * top note objects that the next question overwrites in place.
   */
  public Note previousIntervalNote1;

  /**
   * notes holds references to currentIntervalRootNote and currentIntervalTopNote in play order;
   * the top note comes first only for a descending question without a fixed root. answerNotes is
   * created lazily in playAnswerInterval and reused afterwards.
   */
  public ArrayList<Note> notes,
      answerNotes; // the notes of the current question and of the answer sound

  public int answeredNumber, answeredQuality; // the answer given by the user
  /**
   * It is 0 in mode 2, otherwise 435 or the custom "speed" property; arcade drills in mode 1 lower
   * it per question in nextQuestion, and a restored bundle value replaces it.
   */
  public int speed; // speed to play the notes
  /**
   * 1 is ascending and 2 descending, chosen again for every question; mode 2, and harmonic
   * questions in mode 3, always get 1.
   */
  public int currentDirection; // the direction of the current interval

  /* currentMode can be:
  1 = melodic,
  2 = harmonic
  */
  public int currentMode;

  /**
   * Returns null, stopping setup, when the base view is null or a custom drill's number and
   * quality arrays are unequal or empty. The interval lists are filled before saved state is read,
   * because the restored currentIntervalIndex is looked up in intervals.
   */
  @Override
  public final View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View view =
        super.onCreateView(inflater, container,
            savedInstanceState);
    if (view == null) {
      return null;
    }
    // The saved bundle is fetched here but applied only after the drill branches have rebuilt
    // intervals in the same order as before.
    Bundle savedState =
        getSavedBundle(savedInstanceState);

    if (isCustomDrill) {
      Integer[] intervalNumbers =
          customDrill
              .getIntegerArray("numbers");
      Integer[] intervalQualities =
          customDrill
              .getIntegerArray("qualities");
      Integer[] intervalWeights =
          customDrill
              .getIntegerArray("weights");

      // Numbers and qualities pair up by position, so unequal lengths cannot form intervals, and
      // an empty list would leave nothing to ask.
      if (intervalNumbers.length != intervalQualities.length ||
          intervalNumbers.length == 0) {
        Logger2.logError(
            "Not a valid custom drill set of properties: "
                .concat(customDrill
                    .serialize()));
        return null;
      }

      // A weights array, when present and non-empty, gives each interval its weight, falling back
      // to 1 past its end; without one, number 7 gets weight 1 and every other number 2. Example:
      // three intervals with weights [4] get weights 4, 1, 1.
      for (int i = 0; i < intervalNumbers.length; i++) {
        int weight;
        if (intervalWeights != null &&
            intervalWeights.length > 0) {
          weight = intervalWeights.length > i ?
              intervalWeights[i] : 1;
        } else {
          if (intervalNumbers[i] == 7) {
            weight = 1;
          } else {
            weight = 2;
          }
        }

        AppUtils.addRepeated(intervals, intervalPool,
            new Interval(intervalNumbers[i],
                intervalQualities[i]), weight);
      }

      // Mode, direction, octave range and the two flags come from the stored drill properties;
      // compound and fixedRoot turn on for any value above 0.
      comparativeMode =
          StringFormatter
              .getIntProperty(1, customDrill,
                  "mode");
      direction =
          customDrill
              .getInteger("direction", 3);
      octave1 =
          customDrill
              .getInteger("octave1", 3);
      octave2 =
          StringFormatter
              .getIntProperty(4, customDrill,
                  "octave2");

      if (customDrill
          .getInteger("compound", 0) > 0) {
        compound = true;
      }

      if (customDrill
          .getInteger("fixedRoot", 0) > 0) {
        fixedRoot = true;
      }
    } else if (isArcadeDrill) {
      // Chapters 1 and 2 share one interval set and chapters 3 and 4 a larger one. Any other
      // chapter records an IllegalStateException and navigates back, leaving the lists empty.
      int chapter = arcadeDrill.number;
      if (chapter == 1 ||
          chapter == 2) {
        AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 1), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 2), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 2), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(4, 0), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 1), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 2), 3);
        StringFormatter.addIntervalRange(7, 0,
            intervals, intervalPool, 2);
      } else if (chapter == 3 ||
          chapter == 4) {
        AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 1), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 2), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 2), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 4), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(4, 0), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 1), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 2), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(6, 1), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(6, 2), 3);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(7, 0), 2);
        AppUtils.addRepeated(intervals, intervalPool, new Interval(8, 1), 3);
        StringFormatter.addIntervalRange(8, 2,
            intervals, intervalPool, 3);
      } else {
        MiscUtils.recordException(
            new IllegalStateException());
        NavigationManager
            .getInstance()
            .goBackOne(uuid);
      }

      // Chapters 1 and 3 get mode 1 and every other chapter mode 2.
      int c = arcadeDrill.number;
      if (c == 1 || c == 3) {
        comparativeMode = 1; // arcade melodic mode
      } else {
        comparativeMode = 2; // arcade harmonic mode
      }

      // always asc and desc
      direction = 3;
    } else if (isEasyDrill) {
      // Each easy drill number maps to a fixed interval set, with paired case labels sharing a
      // set. An unknown number records an exception and navigates back.
      int drillNum = easyDrill.number;
      switch (drillNum) {
        case 11:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 1);
          StringFormatter.addIntervalRange(7, 0, intervals, intervalPool, 1);
          break;
        case 12:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 2), 1);
          StringFormatter.addIntervalRange(7, 0, intervals, intervalPool, 1);
          break;
        case 13:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 1);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 2), 1);
          StringFormatter.addIntervalRange(7, 0, intervals, intervalPool, 1);
          break;
        case 21:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 1);
          StringFormatter.addIntervalRange(7, 0, intervals, intervalPool, 1);
          break;
        case 22:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(4, 0), 1);
          StringFormatter.addIntervalRange(7, 0, intervals, intervalPool, 1);
          break;
        case 23:
        case 36:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 1);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 2), 1);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 1);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(4, 0), 1);
          StringFormatter.addIntervalRange(7, 0, intervals, intervalPool, 1);
          break;
        case 31:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 1);
          StringFormatter.addIntervalRange(2, 2, intervals, intervalPool, 1);
          break;
        case 32:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 1);
          StringFormatter.addIntervalRange(4, 0, intervals, intervalPool, 1);
          break;
        case 33:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 1);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 2), 1);
          StringFormatter.addIntervalRange(3, 0, intervals, intervalPool, 1);
          break;
        case 34:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 1);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 2), 1);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 1);
          StringFormatter.addIntervalRange(4, 0, intervals, intervalPool, 1);
          break;
        case 35:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 1);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(4, 0), 1);
          StringFormatter.addIntervalRange(7, 0, intervals, intervalPool, 1);
          break;
        case 51:
        case 61:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 1), 1);
          StringFormatter.addIntervalRange(1, 2, intervals, intervalPool, 1);
          break;
        case 52:
        case 62:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 1), 4);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 2), 4);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 3);
          StringFormatter.addIntervalRange(2, 2, intervals, intervalPool, 3);
          break;
        case 53:
        case 63:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 1);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 4), 1);
          StringFormatter.addIntervalRange(4, 0, intervals, intervalPool, 1);
          break;
        case 54:
        case 64:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 4), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(4, 0), 3);
          StringFormatter.addIntervalRange(7, 0, intervals, intervalPool, 2);
          break;
        case 81:
        case 91:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 1), 1);
          StringFormatter.addIntervalRange(5, 2, intervals, intervalPool, 1);
          break;
        case 82:
        case 92:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(6, 1), 1);
          StringFormatter.addIntervalRange(6, 2, intervals, intervalPool, 1);
          break;
        case 83:
        case 93:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 4), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(4, 0), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 1), 4);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 2), 4);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(6, 1), 4);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(6, 2), 4);
          StringFormatter.addIntervalRange(7, 0, intervals, intervalPool, 2);
          break;
        default:
          MiscUtils.recordException(
              new IllegalStateException());
          NavigationManager
              .getInstance()
              .goBackOne(uuid);
      }
      // Special easy drills get mode 2, the rest mode 1. Easy drills stay ascending, which
      // nextQuestion also enforces because they are not custom and never set lowOctave.
      comparativeMode =
          EasyDrill
              .isSpecialDrill(drillNum) ?
              2 : 1;
      // always asc
      direction = 1;
    } else {
      // Classic drills are looked up by number in the same way; paired case labels share one
      // interval set and unknown numbers navigate back.
      int drillNum = classicDrill.number;
      switch (drillNum) {
        case 113:
        case 114:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(4, 0), 3);
          StringFormatter.addIntervalRange(7, 0, intervals, intervalPool, 1);
          break;
        case 123:
        case 124:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 1);
          StringFormatter.addIntervalRange(2, 2, intervals, intervalPool, 1);
          break;
        case 125:
        case 126:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 4);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 2), 4);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(4, 0), 3);
          StringFormatter.addIntervalRange(7, 0, intervals, intervalPool, 1);
          break;
        case 143:
        case 144:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 1), 1);
          StringFormatter.addIntervalRange(1, 2, intervals, intervalPool, 1);
          break;
        case 145:
        case 146:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 1), 4);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 2), 4);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(4, 0), 3);
          StringFormatter.addIntervalRange(7, 0, intervals, intervalPool, 2);
          break;
        case 163:
        case 164:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 1), 3);
          StringFormatter.addIntervalRange(5, 2, intervals, intervalPool, 3);
          break;
        case 165:
        case 166:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(4, 0), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 1), 4);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 2), 4);
          StringFormatter.addIntervalRange(7, 0, intervals, intervalPool, 2);
          break;
        case 214:
        case 215:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 1);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 4), 1);
          StringFormatter.addIntervalRange(4, 0, intervals, intervalPool, 1);
          break;
        case 216:
        case 217:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 4), 4);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(4, 0), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 2), 3);
          StringFormatter.addIntervalRange(7, 0, intervals, intervalPool, 2);
          break;
        case 234:
        case 235:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(6, 1), 1);
          StringFormatter.addIntervalRange(6, 2, intervals, intervalPool, 1);
          break;
        case 236:
        case 237:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 4), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(4, 0), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(6, 1), 4);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(6, 2), 4);
          StringFormatter.addIntervalRange(7, 0, intervals, intervalPool, 2);
          break;
        case 271:
        case 272:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(8, 1), 1);
          StringFormatter.addIntervalRange(8, 2, intervals, intervalPool, 1);
          break;
        case 273:
        case 274:
        case 285:
        case 286:
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(1, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(2, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 0), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(3, 4), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(4, 0), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(5, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(6, 1), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(6, 2), 3);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(7, 0), 2);
          AppUtils.addRepeated(intervals, intervalPool, new Interval(8, 1), 4);
          StringFormatter.addIntervalRange(8, 2, intervals, intervalPool, 4);
          break;
        default:
          MiscUtils.recordException(
              new IllegalStateException());
          NavigationManager
              .getInstance()
              .goBackOne(uuid);
      }

      // The mode is 2 when DrillNumber.isTimedDrill accepts the number, else 1.
      comparativeMode =
          DrillNumber
              .isTimedDrill(drillNum) ?
              2 : 1;
      direction = 3; // asc & desc
    }

    // Mode 2 forces speed 0; otherwise a custom drill reads its "speed" property and any other
    // drill uses 435. Example: a classic drill in mode 1 starts at 435.
    speed =
        (comparativeMode == 2) ?
            0 : (isCustomDrill ?
            StringFormatter
                .getIntProperty(435, customDrill,
                    "speed") : 435);

    // The second argument is true when there are 10 or fewer intervals, e.g. true for the
    // eight-interval easy drill 83 list but false for classic 273.
    setupScaleWheel(intervals,
        intervals.size() <= 10);

    // Restores every key written by onSaveInstanceState, overriding the speed just computed with
    // the saved one.
    if (savedState != null) {

      currentIntervalRootNote =
          (Note) savedState
              .getSerializable(
                  "currentIntervalRootNote");

      currentIntervalTopNote =
          (Note) savedState
              .getSerializable(
                  "currentIntervalTopNote");

      previousIntervalNote0 =
          (Note) savedState
              .getSerializable(
                  "previousIntervalNote0");

      previousIntervalNote1 =
          (Note) savedState
              .getSerializable(
                  "previousIntervalNote1");

      notes =
          (ArrayList<Note>) savedState
              .getSerializable("notes");

      answeredNumber =
          savedState.getInt(
              "answeredNumber");

      answeredQuality =
          savedState.getInt(
              "answeredQuality");

      speed =
          savedState.getInt("speed");

      currentDirection =
          savedState.getInt(
              "currentDirection");

      currentMode =
          savedState.getInt(
              "currentMode");

      currentCompound =
          savedState.getInt(
              "currentCompound");

      comparativeNumber =
          savedState.getInt(
              "comparativeNumber");

      comparativeQuality =
          savedState.getInt(
              "comparativeQuality");

      waitingForComparativeNumber = savedState
          .getBoolean(
              "waitingForComparativeNumber");

      waitingForComparativeQuality = savedState
          .getBoolean(
              "waitingForComparativeQuality");

      lastComparativeNumber =
          savedState.getInt(
              "lastComparativeNumber");

      lastComparativeQuality =
          savedState.getInt(
              "lastComparativeQuality");

      harmonicReplayed = savedState
          .getBoolean("harmonicReplayed");

      // The index is saved only while currentInterval is non-null, so an absent key yields -1 and
      // currentInterval stays null until nextQuestion draws one.
      int index =
          savedState.getInt(
              "currentIntervalIndex", -1);

      if (index != -1) {
        currentIntervalIndex = index;
        currentInterval =
            intervals.get(
                currentIntervalIndex);
      }
    } else {
      // Fresh notes and an empty notes list; nextQuestion copies previous notes only once at least
      // one question was asked, so the empty list is never read there.
      currentIntervalRootNote =
          new Note();
      currentIntervalTopNote =
          new Note();
      previousIntervalNote0 =
          new Note();
      previousIntervalNote1 =
          new Note();
      notes =
          new ArrayList<Note>();
    }

    return view;
  }

  @Override
  public final void onSaveInstanceState(
      Bundle savedState) {
    // The base state is saved first, then each question field under the key onCreateView reads
    // back.
    super.onSaveInstanceState(savedState);
    savedState.putSerializable(
        "currentIntervalRootNote",
        currentIntervalRootNote);
    savedState.putSerializable(
        "currentIntervalTopNote",
        currentIntervalTopNote);
    savedState.putSerializable(
        "previousIntervalNote0",
        previousIntervalNote0);
    savedState.putSerializable(
        "previousIntervalNote1",
        previousIntervalNote1);
    savedState.putInt("answeredNumber",
        answeredNumber);
    savedState.putInt("answeredQuality",
        answeredQuality);
    savedState.putInt("speed", speed);
    savedState.putInt(
        "currentDirection",
        currentDirection);
    savedState.putInt("currentMode",
        currentMode);
    savedState.putInt(
        "currentCompound",
        currentCompound);
    savedState
        .putSerializable("notes", notes);
    savedState.putInt(
        "comparativeNumber",
        comparativeNumber);
    savedState.putInt(
        "comparativeQuality",
        comparativeQuality);
    savedState
        .putBoolean(
            "waitingForComparativeNumber",
            waitingForComparativeNumber);
    savedState
        .putBoolean(
            "waitingForComparativeQuality",
            waitingForComparativeQuality);
    savedState.putInt(
        "lastComparativeNumber",
        lastComparativeNumber);
    savedState.putInt(
        "lastComparativeQuality",
        lastComparativeQuality);
    savedState.putBoolean(
        "harmonicReplayed",
        harmonicReplayed);

    // Skipped before the first question so the restore sees -1 and does not look up a stale index.
    if (currentInterval != null) {
      savedState
          .putInt("currentIntervalIndex",
              currentIntervalIndex);
    }
  }

  // Create a new interval and play it
  public final void playNewInterval(int number,
      int quality) {
    int playSpeed;

    // Reached from the interval and key handlers when status is negative. Pending comparison keys
    // are cleared first so a half-entered pair cannot trigger another playback.
    waitingForComparativeNumber = waitingForComparativeQuality = false;

    lastComparativeNumber = lastComparativeQuality = -1;

    // Each try rerolls the root, the mode in mode 3 and the direction; the loop ends only on a try
    // that passes every check. Non-custom drills use octaves 3..4.
    while (true) {

      // generate new interval
      randomizeNote(currentIntervalRootNote,
          isCustomDrill ? octave1 : 3,
          isCustomDrill ? octave2 : 4);

      // Mode 3 picks melodic or harmonic at random on every try.
      if (comparativeMode == 3) {
        currentMode =
            (random.nextInt(2) > 0) ?
                1 : 2;
      }

      // Custom descending drills go down unless the question is harmonic. Harmonic questions,
      // custom ascending drills and easy drills go up; everything else is 50/50.
      if (isCustomDrill &&
          direction == 2 &&
          ((comparativeMode != 2 &&
              comparativeMode != 3) ||
              (comparativeMode == 3 &&
                  currentMode == 1))) {
        currentDirection = 2;
      } else if ((comparativeMode == 2 ||
          (comparativeMode == 3 &&
              currentMode == 2)) ||
          (isCustomDrill &&
              direction == 1) ||
          isEasyDrill) {
        currentDirection = 1;
      } else {
        // 50% asc 50% desc
        if (random.nextInt(2) > 0) {
          currentDirection = 1;
        } else {
          currentDirection = 2;
        }
      }

      boolean validInterval = false;
      Interval i = new Interval(number,
          quality);
      // addTo throws IllegalStateException when the interval cannot be built on this root;
      // validInterval then stays false and the loop tries another root.
      try {
        // try applying the current interval (ie major 3rd) to this note
        i.addTo(currentIntervalRootNote,
            currentIntervalTopNote);
        validInterval = true;
      } catch (IllegalStateException e) {
      }

      // Example: custom octave2 4, root at 4, top at 5 moves both notes down to 3 and 4 so the
      // pair fits. With fixedRoot nothing moves and the later bound check rejects the try.
      if (validInterval &&
          !fixedRoot &&
          currentIntervalTopNote
              .getSoundingOctave() >
              (isCustomDrill ?
                  octave2 : 4)) {
        currentIntervalRootNote
            .setOctave(
                currentIntervalRootNote
                    .getOctave() - 1);
        currentIntervalTopNote
            .setOctave(
                currentIntervalTopNote
                    .getOctave() - 1);
      }

      // Compound lift for custom drills below number 7. Example: octave2 5 with the top note at 3
      // gives random.nextInt(3), adding 0, 1 or 2 octaves. Unlike nextQuestion, the lift is not
      // stored in currentCompound.
      if (validInterval &&
          isCustomDrill && compound &&
          number < 7) {
        if (currentIntervalTopNote.getSoundingOctave() < octave2) {
          int c = random.nextInt(
              octave2 -
                  currentIntervalTopNote.getSoundingOctave() + 1);
          currentIntervalTopNote.setOctave(
              currentIntervalTopNote.getOctave() + c);
        }
      }

      // The downward shift above may push the root under the lower bound; such a try is discarded.
      if (validInterval &&
          currentIntervalRootNote
              .getSoundingOctave() <
              (isCustomDrill ? octave1 :
                  3)) {
        validInterval = false;
      }

      if (validInterval &&
          currentIntervalTopNote
              .getSoundingOctave() >
              (isCustomDrill ?
                  octave2 : 4)) {
        validInterval = false;
      }

      // Descending questions play the top note first; notes receives references to the two mutable
      // note fields.
      if (validInterval) {
        notes.clear();
        if (currentDirection == 2) {
          notes
              .add(currentIntervalTopNote);
          notes
              .add(currentIntervalRootNote);
        } else {
          notes
              .add(currentIntervalRootNote);
          notes
              .add(currentIntervalTopNote);
        }
      }

      if (validInterval) {
        break;
      }
    }

    // The frequency bank is updated before playback starts.
    updateFrequencyBank();

    // A harmonic question in mode 3 plays at speed 0; every other case uses speed, which is
    // already 0 in mode 2.
    playSpeed =
        (comparativeMode != 3
            || currentMode != 2)
            ? speed : 0;

    playNotes(
        app.startAudioPlayback(), notes,
        playSpeed);
  }

  /**
   * Plays two notes and returns the session so onReplay can recognise its start. The local boolean
   * direction is true when the app's intervalSustainMode is nonzero or speed is 0.
   */
  public final NoteSession playNotes(
      AudioEngine audioEngine,
      ArrayList<Note> notes, int speed) {
    boolean direction =
        (app.appInfo.intervalSustainMode != 0 ||
            speed == 0);
    int latency =
        audioEngine.getLatencyMs();
    NoteSession session;
    // Mode 4 builds one session of four playNote calls. Example with speed 435 and direction
    // false, the two integer values passed per call are (0, 435), (435, 1305), (1740, -1), (1740,
    // -1); with direction true the first becomes (0, 1740). Only the first two pass the engine
    // latency.
    if (speed > 0 &&
        comparativeMode == 4) {
      session =
          audioEngine.createSession();
      audioEngine.playNote(session,
          notes.get(0), 0,
          speed * (direction ? 4 : 1), latency);
      audioEngine.playNote(session,
          notes.get(1), speed, speed * 3, latency);
      audioEngine.playNote(session,
          notes.get(0), speed * 4, -1, 0);
      audioEngine.playNote(session,
          notes.get(1), speed * 4, -1, 0);
      try {
        // A failing start is recorded and swallowed; the unstarted session is still returned.
        audioEngine.startSession(session);
      } catch (IllegalStateException e) {
        MiscUtils.recordException(e);
      }
    } else if (speed > 0 &&
        comparativeMode == 5) {
      session =
          audioEngine.createSession();
      audioEngine.playNote(session,
          notes.get(0), 0, speed * 4, latency);
      audioEngine.playNote(session,
          notes.get(1), 0, speed * 4, latency);
      audioEngine.playNote(session,
          notes.get(0), speed * 4,
          direction ? -1 : speed, latency);
      audioEngine.playNote(session,
          notes.get(1), speed * 5, -1, 0);
      try {
        audioEngine.startSession(session);
      } catch (IllegalStateException e) {
        MiscUtils.recordException(e);
      }
    } else {
      // Every other case, including speed 0, goes to playNoteSequence with the inverted direction
      // flag, the speed, the latency and the notes in list order.
      session =
          audioEngine.playNoteSequence(
              !direction, speed, latency,
              notes);
    }
    return session;
  }

  // Play the interval chosen by the user from the current root or top note
  public final void playAnswerInterval(int number,
      int quality) {
    Interval i;
    Note from, to;
    int playSpeed = 0;

    // Status 8 ignores answer playback entirely.
    if (status == 8) {
      return;
    }

    // Playing an answer ends any pending key pair and any harmonic replay toggle.
    waitingForComparativeNumber = waitingForComparativeQuality = false;
    harmonicReplayed = false;

    if (answerNotes == null) {
      answerNotes = new ArrayList<Note>();
    }
    answerNotes.clear();

    i = new Interval(number, quality);
    // Ascending questions build the answer up from the root. Descending ones build down from the
    // top note, or from the root when fixedRoot holds, so the answer starts from the note actually
    // heard first. An interval that cannot be built returns silently.
    if (currentDirection == 1) {
      from = currentIntervalRootNote;
      try {
        to = i.addTo(from);
      } catch (IllegalStateException e) {
        return;
      }
    } else {
      // do not swap notes if fixedRoot is true
      if (!fixedRoot) {
        from = currentIntervalTopNote;
        try {
          to = Interval
              .addDescendingInterval(from, i.getNumber(), i.getQuality());
        } catch (IllegalStateException e) {
          return;
        }
      } else {
        from = currentIntervalRootNote;
        try {
          to = Interval
              .addDescendingInterval(from, i.getNumber(), i.getQuality());
        } catch (IllegalStateException e) {
          return;
        }
      }
    }

    // Answer notes outside octaves 2..6 show a message and play nothing; this check precedes the
    // compound shift, which has its own range check.
    if (to.getSoundingOctave() > 6) {
      MessageLogger.showMessage(R.string.note_too_high);
      return;
    }
    if (to.getSoundingOctave() < 2) {
      MessageLogger.showMessage(R.string.note_too_low);
      return;
    }

    // Repeats the question's compound octave offset on the answer, with the sign flipped for
    // descending questions without a fixed root. It is skipped when the result would leave octaves
    // 2..6, and never applies to numbers 7 and up.
    if (currentCompound != 0 &&
        number < 7) {
      // Example: currentCompound 2 on a descending non-fixed question gives x = -2; an answer at
      // octave 5 moves to 3, while one at 3 would reach 1 and stay unshifted.
      int x = (currentDirection == 1 || fixedRoot) ?
          currentCompound : -currentCompound;
      int tmpOctave =
          to.getSoundingOctave() + x;
      if (tmpOctave >= 2 &&
          tmpOctave <= 6) {
        to.setOctave(
            to.getOctave() + x);
      }
    }

    answerNotes.add(from);
    answerNotes.add(to);

    // A harmonic question in mode 3 keeps playSpeed at 0.
    if (comparativeMode != 3 ||
        currentMode != 2) {
      playSpeed = speed;
    }

    // In harmonic modes a repeated pair is spread out once: pressing major third twice plays it at
    // 435 in mode 2, or at speed in mode 3, then the reset makes a third press harmonic again.
    if ((comparativeMode == 2 || (comparativeMode == 3 &&
        currentMode == 2))) {
      if (lastComparativeNumber ==
          number &&
          lastComparativeQuality ==
              quality) {
        playSpeed =
            comparativeMode == 2 ?
                435 : speed;
        lastComparativeNumber = -1;
        lastComparativeQuality = -1;
      } else {
        lastComparativeNumber = number;
        lastComparativeQuality = quality;
      }
    }
    playNotes(
        app.startAudioPlayback(), answerNotes,
        playSpeed);
  }

  /**
   * Status 2 means a number was keyed first, shown one-based: answeredNumber 4 shows "5…". Status
   * 3 means a quality was keyed first and shows its short name.
   */
  @Override
  public final String getAnswerFeedback() {
    if (status == 2) {
      return (answeredNumber + 1) + "…";
    } else if (status == 3) {
      return MiscHelpers
          .getShortIntervalNameForNumber(
              getResources(),
              answeredQuality).concat("…");
    } else {
      return super.getAnswerFeedback();
    }
  }

  /**
   * Formats as the full interval name followed by the short name in parentheses.
   */
  @Override
  public final String getCorrectAnswer() {
    return ((MiscHelpers
        .getIntervalName(
            currentInterval,
            getResources()) + " (" +
        MiscHelpers
            .getShortIntervalName(
                currentInterval,
                getResources()) + ")"));
  }

  @Override
  public final String getQuestion() {
    return getResources().getString(
        R.string.IR_question);
  }

  /**
   * A question that is still current and unanswered when this fires is scored as a wrong,
   * timed-out answer; a stale or already answered question is ignored.
   */
  @Override
  public final void onQuestionReady(QuestionState question) {
    if (question == currentQuestion &&
        !question.answered) {
      updateResponseTime();
      onQuestionAnswered(false, true);
    }
  }

  @Override
  public final void onQuestionAnswered(
      final boolean answerIsCorrect,
      final boolean timedOut) {
    // The item is keyed by currentInterval.toString() while the short name is the label shown in
    // stats; initItem registers the right and wrong counters before the first increment.
    updateResponseTime();
    String tmpTitle =
        currentInterval.toString();
    String statsTitle =
        MiscHelpers
            .getShortIntervalName(
                currentInterval,
                getResources());
    initItem(tmpTitle, statsTitle,
        currentInterval.getId(),
        "right", "wrong");
    incrementItemCount(tmpTitle,
        answerIsCorrect ?
            "right" : "wrong");

    // Direction counts apply only to non-easy melodic questions in drills that ask both
    // directions; the matching counter key is passed first and its opposite second.
    if (!isEasyDrill &&
        comparativeMode != 2 &&
        (comparativeMode != 3 ||
            currentMode == 1)) {
      if (direction != 1 &&
          direction != 2) {
        // both directions
        if (currentDirection == 1) {
          incrementItemCount(
              tmpTitle,
              answerIsCorrect ?
                  "asc_right" : "asc_wrong",
              !answerIsCorrect ?
                  "asc_right" : "asc_wrong");
        } else {
          incrementItemCount(
              tmpTitle,
              answerIsCorrect ?
                  "desc_right" : "desc_wrong",
              !answerIsCorrect ?
                  "desc_right" : "desc_wrong");
        }
      }
    }

    // Mode 3 also splits counts into melodic and harmonic by the mode drawn for this question.
    if (comparativeMode == 3) {
      if (currentMode == 1) {
        incrementItemCount(
            tmpTitle,
            answerIsCorrect ?
                "melodic_right" : "melodic_wrong",
            !answerIsCorrect ?
                "melodic_right" : "melodic_wrong");
      } else {
        incrementItemCount(
            tmpTitle,
            answerIsCorrect ?
                "harmonic_right" : "harmonic_wrong",
            !answerIsCorrect ?
                "harmonic_right" : "harmonic_wrong");
      }
    }

    // Harmonic questions record neither ascending nor descending; melodic ones record exactly one
    // of the two from currentDirection.
    StatsEntry event = new StatsEntry();
    event.key = currentInterval.getId();
    event.isInterval = true;
    event.isRecognition = true;
    event.isHarmonic = (comparativeMode == 2 ||
        (comparativeMode == 3 &&
            currentMode == 2));
    event.isAscending = (!event.isHarmonic &&
        currentDirection == 1);
    event.isDescending = (!event.isHarmonic &&
        currentDirection == 2);
    event.isCorrect = answerIsCorrect;
    event.drillType = 2;
    event.drillNumber = getDrillNumber();
    event.responseTime = currentQuestion.responseTime;
    event.dateTime = System.currentTimeMillis();
    GlobalStatsDb.getInstance(activity)
        .insertEntry(event, true);
    // The stats entry is stored before the base class handles the answer.
    super.onQuestionAnswered(
        answerIsCorrect, timedOut);
  }

  @Override
  public final void nextQuestion() {
    // The base class runs first, then pending comparison state from the previous question is
    // cleared.
    super.nextQuestion();
    waitingForComparativeNumber = waitingForComparativeQuality = false;

    lastComparativeNumber = lastComparativeQuality = -1;
    harmonicReplayed = false;
    boolean highOctave = false, lowOctave = false;

    // Arcade drills widen the octaves after 20 questions (lowOctave) and 30 (highOctave). Other
    // non-easy drills use shares of numberOfQuestions with integer division: for 20 questions,
    // lowOctave from 6 answered in mode 1 and highOctave from 16. Easy drills never widen.
    if (isArcadeDrill) {
      highOctave =
          drillStats.numberOfQuestions >= 30;
      lowOctave =
          drillStats.numberOfQuestions >= 20;
    } else if (!isEasyDrill) {
      highOctave =
          (drillStats.numberOfQuestions >=
              (this.numberOfQuestions * 80 /
                  100));
      lowOctave =
          (comparativeMode == 1 &&
              drillStats.numberOfQuestions >=
                  (this.numberOfQuestions * 30 /
                      100));
    }

    // notes holds the same objects as the root and top note fields that the loop below overwrites,
    // so they are copied out by value first.
    if (drillStats.numberOfQuestions > 0) {
      notes.get(0)
          .cloneInto(previousIntervalNote0);
      notes.get(1)
          .cloneInto(previousIntervalNote1);
    }

    while (true) {
      // generate new interval
      currentCompound = 0;

      boolean validInterval = true;
      // With fixedRoot and numberOfQuestions > 0 the root is not touched. When the first-question
      // fit check fails, the loop retries with numberOfQuestions still 0, so a new root is drawn.
      if (isCustomDrill) {
        if (!fixedRoot ||
            drillStats.numberOfQuestions == 0) {
          // if fixed root mode is off we randomize all the times
          // if fixed root mode is on we randomize only at the first question
          randomizeNote(
              currentIntervalRootNote,
              octave1, octave2);
        }
        // every interval must fit around the fixed root
        if (fixedRoot &&
            drillStats.numberOfQuestions == 0) {
          // Every listed interval must fit on the fixed root: upward within octave2 unless
          // direction is 2, downward within octave1 unless direction is 1. Any exception from
          // building counts as not fitting.
          for (Interval v : intervals) {
            try {
              // Intervals of number 7 and up are exempt from this check when both directions are
              // asked over at most one octave of span; the per-question bounds below still reject
              // placements that fall outside the range.
              if (v.getNumber() >= 7 &&
                  direction == 3 &&
                  octave2 - octave1 <= 1) {
                continue;
              }
              if (direction != 2) {
                v.addTo(
                    currentIntervalRootNote,
                    currentIntervalTopNote);
                if (currentIntervalTopNote
                    .getSoundingOctave() >
                    octave2) {
                  validInterval = false;
                  break;
                }
              }

              // if direction is descending or both then check
              // if we can apply the descending interval
              if (direction != 1) {
                Interval.addDescendingInterval(
                    currentIntervalRootNote,
                    v.getNumber(),
                    v.getQuality(),
                    currentIntervalTopNote);

                if (currentIntervalTopNote
                    .getSoundingOctave() <
                    octave1) {
                  validInterval = false;
                  break;
                }
              }
            } catch (IllegalStateException e) {
              validInterval = false;
              break;
            } catch (
                IllegalArgumentException e) {
              validInterval = false;
              break;
            }
          }
        }
      } else {
        // Non-custom roots lie in octaves 3..4, widened to 2..5 once highOctave is on.
        Note r =
            currentIntervalRootNote;
        if (!highOctave) {
          randomizeNote(r, 3, 4);
        } else {
          randomizeNote(r, 2, 5);
        }
      }

      if (validInterval &&
          comparativeMode == 3) {
        currentMode =
            ((random.nextInt(2) > 0) ?
                1 : 2);
      }

      // As in playNewInterval, except that non-custom drills go up until lowOctave turns on; after
      // that they go up or down 50/50 unless harmonic.
      if (isCustomDrill &&
          direction == 2 &&
          ((comparativeMode != 2 &&
              comparativeMode != 3) ||
              (comparativeMode == 3 &&
                  currentMode == 1))) {
        currentDirection = 2;
      } else if ((comparativeMode == 2 ||
          (comparativeMode == 3 &&
              currentMode == 2)) ||
          (isCustomDrill &&
              direction == 1) ||

          (!isCustomDrill &&
              !lowOctave)) {
        currentDirection = 1;
      } else {
        // 50% asc 50% desc
        if (random.nextInt(2) > 0) {
          currentDirection = 1;
        } else {
          currentDirection = 2;
        }
      }

      // A weighted draw: an interval entered three times in intervalPool is three times as likely
      // as one entered once.
      currentInterval =
          intervalPool.get(random
              .nextInt(intervalPool.size()));
      // The answer keys index into intervals, not into the weighted pool, so the drawn interval is
      // mapped back to its first position in intervals. onIntervalSelected compares the pressed index
      // against this value.
      currentIntervalIndex =
          intervals.indexOf(currentInterval);

      if (validInterval) {
        try {
          // A fixed root always stays the lower-written note, so a descending question builds the
          // top note down from the root instead of moving the root.
          if (fixedRoot &&
              currentDirection == 2) {
            Interval.addDescendingInterval(
                currentIntervalRootNote,
                currentInterval.getNumber(),
                currentInterval.getQuality(),
                currentIntervalTopNote);
          } else {
            currentInterval.addTo(
                currentIntervalRootNote,
                currentIntervalTopNote);
          }
        } catch (IllegalStateException e) {
          validInterval = false;
        }
      }

      // The same one-octave downward shift as in playNewInterval, with an upper limit of 5 once
      // highOctave is on.
      if (validInterval &&
          !fixedRoot &&
          currentIntervalTopNote
              .getSoundingOctave() >
              (isCustomDrill ?
                  octave2 : (highOctave ? 5 : 4))) {
        currentIntervalRootNote
            .setOctave(
                currentIntervalRootNote
                    .getOctave() - 1);
        currentIntervalTopNote
            .setOctave(
                currentIntervalTopNote
                    .getOctave() - 1);
      }

      // Under a fixed root a descending note below octave1 cannot be moved, so the try is
      // discarded.
      if (validInterval &&
          fixedRoot &&
          currentDirection == 2 &&
          currentIntervalTopNote
              .getSoundingOctave() <
              octave1) {
        validInterval = false;
      }

      // compound if 1) root is not fixed or 2) currentDirection is ASC
      if (validInterval &&
          (!fixedRoot || currentDirection == 1) &&
          isCustomDrill &&
          compound &&
          currentInterval.getNumber() <
              7) {
        // Example: octave2 5 with the top note at 4 gives random.nextInt(2), so 0 or 1 octave is
        // added and stored in currentCompound.
        if (currentIntervalTopNote.getSoundingOctave() < octave2) {
          int c = random.nextInt(
              octave2 -
                  currentIntervalTopNote.getSoundingOctave() + 1);
          currentCompound = c;
          currentIntervalTopNote.setOctave(
              currentIntervalTopNote.getOctave() + c);
        }
      }

      // compound if fixedRoot is true and currentDirection is DESC
      if (validInterval &&
          fixedRoot &&
          currentDirection == 2 &&
          compound &&
          currentInterval.getNumber() <
              7) {
        // compound down
        if (currentIntervalTopNote.getSoundingOctave() > octave1) {
          // Example: top note at 4 with octave1 3 gives random.nextInt(2), so currentCompound is 0
          // or -1 and the top note moves down by that much.
          int c = random.nextInt(
              currentIntervalTopNote.getSoundingOctave() - octave1 + 1);
          currentCompound = -c;
          currentIntervalTopNote.setOctave(
              currentIntervalTopNote.getOctave() + currentCompound);
        }
      }

      // Lower bound 2 with highOctave, otherwise 3; custom drills use octave1.
      if (validInterval &&
          currentIntervalRootNote
              .getSoundingOctave() <
              (isCustomDrill ?
                  octave1 : (highOctave ?
                  2 : 3))) {
        validInterval = false;
      }

      if (validInterval &&
          currentIntervalTopNote
              .getSoundingOctave() >
              (isCustomDrill ?
                  octave2 :
                  (highOctave ? 5 : 4))) {
        validInterval = false;
      }

      if (validInterval) {
        notes.clear();
        // With fixedRoot the root is always played first, even for descending questions.
        if (currentDirection == 2 &&
            !fixedRoot) {
          notes
              .add(currentIntervalTopNote);
          notes
              .add(currentIntervalRootNote);
        } else {
          notes
              .add(currentIntervalRootNote);
          notes
              .add(currentIntervalTopNote);
        }
      }

      // don't ask the same notes as in the previous question
      if (validInterval &&
          drillStats.numberOfQuestions > 0) {
        // The repeat check is skipped under a fixed root with one or two intervals, where the same
        // notes recur often and rejecting them would leave few or no passing tries.
        if ((!fixedRoot || intervals.size() > 2) &&
            notes.get(0).isEnharmonicallyEquivalentTo(previousIntervalNote0, true) &&
            notes.get(1).isEnharmonicallyEquivalentTo(previousIntervalNote1, true)) {
          validInterval = false;
        }
      }

      if (validInterval) {
        break;
      }
    }

    updateQuestionText();

    if (isArcadeDrill &&
        comparativeMode == 1) {
      // Example: after 10 questions speed is 435 - 60 = 375; from 52 questions on it would drop
      // below 125 and is held at 125.
      speed = 435 - drillStats.numberOfQuestions * 6;
      if (speed < 125) {
        speed = 125;
      }
    }

    // The frequency bank advances after the new question is set.
    advanceFrequencyBank();
  }

  @Override
  public final void onIntervalSelected(int n) {
    // Status 0 scores the press by comparing the button index with currentIntervalIndex; since
    // that is the first position of the drawn interval in intervals, the buttons must follow that
    // list's order.
    if (status == 0) {
      onQuestionAnswered(
          (n == currentIntervalIndex),
          false);
    } else {
      // in questionary mode the "number" for this layout represents the index in intervals
      if (status > -1) {
        // Other non-negative statuses play the pressed interval against the question; negative
        // statuses generate and play a fresh one.
        playAnswerInterval(intervals.get(
            n).getNumber(),
            intervals.get(
                n).getQuality());
      } else {
        playNewInterval(intervals.get(
            n).getNumber(),
            intervals.get(
                n).getQuality());
      }
    }
  }

  // received when user selects an interval number
  @Override
  public final void onNumberSelected(int number) {
    // Outside statuses 0, 2 and 3 the key is only stored for comparison. Trace: a number tap with
    // no flag set sets waitingForComparativeQuality, then a quality tap finds its flag set and
    // plays if the pair is valid.
    if (status != 0 &&
        status != 2 &&
        status != 3) {
      if (status > -1) {
        comparativeNumber = number;
        if (waitingForComparativeNumber &&
            Interval.isValid(
                comparativeNumber,
                comparativeQuality)) {
          waitingForComparativeNumber = false;
          playAnswerInterval(
              comparativeNumber,
              comparativeQuality);
        } else {
          waitingForComparativeQuality = true;
        }
      } else {
        comparativeNumber = number;
        if (waitingForComparativeNumber &&
            Interval.isValid(
                comparativeNumber,
                comparativeQuality)) {
          waitingForComparativeNumber = false;
          playNewInterval(
              comparativeNumber,
              comparativeQuality);
        } else {
          waitingForComparativeQuality = true;
        }
      }
    } else {
      // In statuses 0, 2 and 3 the key is an answer part. With a quality already keyed (status 3)
      // the answer is scored at once; otherwise status becomes 2 and the feedback text updates.
      answeredNumber = number;
      // we need to check now if the keys are over
      if (status == 3) {
        // An invalid number and quality pair is scored wrong without comparing, and a valid one
        // counts as correct when enharmonically equivalent to currentInterval.
        onQuestionAnswered(
            (Interval.isValid(
                answeredNumber,
                answeredQuality) &&
                currentInterval
                    .isEnharmonicallyEquivalentTo(
                        answeredNumber,
                        answeredQuality)),
            false);
      } else {
        status = 2;
        updateAnswerText();
      }
    }
  }

  // received when user selects an interval quality
  @Override
  public final void onQualitySelected(int quality) {
    // Mirror of onNumberSelected for the quality key.
    if (status != 0 &&
        status != 2 &&
        status != 3) {
      if (status > -1) {
        comparativeQuality = quality;
        if (waitingForComparativeQuality &&
            Interval.isValid(
                comparativeNumber,
                comparativeQuality)) {
          waitingForComparativeQuality = false;
          playAnswerInterval(
              comparativeNumber,
              comparativeQuality);
        } else {
          waitingForComparativeNumber = true;
        }
      } else {
        comparativeQuality = quality;
        if (waitingForComparativeQuality &&
            Interval.isValid(
                comparativeNumber,
                comparativeQuality)) {
          waitingForComparativeQuality = false;
          playNewInterval(
              comparativeNumber,
              comparativeQuality);
        } else {
          waitingForComparativeNumber = true;
        }
      }
    } else {
      // Trace: in status 0 a quality tap sets status 3 and waits; a later number tap completes the
      // answer. In status 2 the number is already in, so scoring happens here.
      answeredQuality = quality;
      // we need to check now if the keys are over
      if (status == 2) {
        onQuestionAnswered(
            (Interval.isValid(
                answeredNumber,
                answeredQuality) &&
                currentInterval
                    .isEnharmonicallyEquivalentTo(
                        answeredNumber,
                        answeredQuality)),
            false);
      } else {
        status = 3;
        updateAnswerText();
      }
    }
  }

  /* Upon replay, play the notes of the current question again.
   * A long tap in harmonic mode toggles the harmonic replay.
   */
  @Override
  public final void onReplay(
      boolean longTap) {
    // While harmonicReplayed is set, mode 3 replays at speed and other modes at 435. Otherwise
    // mode 3 uses 0 for harmonic questions and speed for melodic ones, while other modes use
    // speed, which is 0 in mode 2.
    final int playSpeed;

    if (harmonicReplayed) {
      playSpeed = (comparativeMode == 3) ?
          speed : 435;
    } else {
      playSpeed =
          (comparativeMode == 3) ?
              ((currentMode == 2) ?
                  0 : speed)
              : speed;
    }
    final AudioEngine audioEngine =
        app.startAudioPlayback();
    final NoteSession session =
        playNotes(audioEngine,
            notes, playSpeed);

    // A short tap listens for this replay's own session; on its start the listener removes itself
    // and posts a ScoreUpdateTask to the main thread.
    if (!longTap) {
      audioEngine
          .addListener(
              new AudioSourceListener() {
                @Override
                public void onSessionStarted(
                    NoteSession s) {
                  if (session == s) {
                    audioEngine
                        .removeListener(
                            this);
                    App.postToMainThread(
                        new
                            ScoreUpdateTask(
                            IntervalRecognitionFragment.this,
                            audioEngine,
                            session,
                            2));
                  }
                }

                @Override
                public void onSessionFinished() {
                }
              });
      // Example: two notes at 435 set the end time 435 ms after now; at speed 0 it is now.
      currentQuestion.playbackEndTime =
          SystemClock.uptimeMillis() +
              (notes.size() - 1) *
                  playSpeed;
    } else if (comparativeMode == 2 ||
        (comparativeMode == 3 &&
            currentMode == 2)) {

      // Long taps before status 6 do nothing.
      if (status < 6) {
        return;
      }

      // The toggle affects the next replay; this one has already played at the old speed. Clearing
      // the last comparison keeps the next answer press harmonic.
      harmonicReplayed =
          !harmonicReplayed;
      lastComparativeNumber =
          lastComparativeQuality = -1;
    }
  }
}
