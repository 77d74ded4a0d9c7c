/*
 * Runs a melodic dictation drill. Each question picks a root note, builds a short melody by a
 * random walk of scale degrees or semitones counted from that root, plays it, and grades the note
 * names and accidentals the user enters. onCreateView fixes the walk's length, move table and
 * degree range from custom, arcade or level settings. startNextQuestion then writes the melody
 * into dictationNotes, whose first element is currentRootNote itself. onNoteNameSelected and
 * onNoteSelected append to and edit answeredNotes, and processAnswers records per-interval
 * statistics before submitting the result; answered Note objects move into spareNotes and are
 * reused for later melodies and answers.
 */
package com.zalberio.completeeartrainer.fragments.drills;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.R;

import lib.common.android.util.ViewUtils;
import lib.core.player.PlayerListener;
import lib.core.player.PlayerTask;
import lib.core.drill.DrillQuestion;
import lib.core.drill.DrillResponse;
import lib.core.drill.ResponseRecorder;
import lib.core.drill.TaskQueue;
import lib.core.drill.ui.tasks.DictationTaskRunnable;
import lib.core.theory.Interval;
import lib.core.theory.Note;
import lib.core.theory.Scale;

import java.util.ArrayList;

public class MelodicDictationFragment extends DrillFragment {

  /**
   * lowestDegree and highestDegree bound the walk in steps from the root: scale degrees when scale
   * is set, semitone steps otherwise. octave1 and octave2 bound the random root octave in custom
   * drills. tonic holds a fixed root, decoded in startNextQuestion from its tens and units digits.
   */
  public int numberOfNotes, lowestDegree, highestDegree, speed, octave1, octave2, tonic;
  /**
   * Move table drawn uniformly by index, so an entry that is repeated makes that move more likely;
   * it always points at one of the four constant tables below.
   */
  public int[] moveSteps;

  /**
   * In SCALE_STEPS, 14 of the 23 entries ascend and +1 appears 6 times, so an upward move of one
   * degree is drawn with probability 6/23; the leap tables add wider moves, up to 12 in
   * CHROMATIC_LEAPS.
   */
  public static final int[] SCALE_STEPS = { 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 4, 4, -1, -1, -1, -1, -2, -2, -2, -3, -4 };
  public static final int[] SCALE_LEAPS = { 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 6, 6, -1, -1, -1, -1, -2, -2, -2, -3, -3, -4, -4, -5, -6 };
  public static final int[] CHROMATIC_STEPS = { 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 7, -1, -1, -1, -2, -2, -2, -3, -3, -4, -4, -5, -7 };
  public static final int[] CHROMATIC_LEAPS = { 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, -1, -1, -1, -2, -2, -2, -3, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12, -12 };

  /**
   * spareNotes is a pool of reusable Note objects refilled from answeredNotes at each new
   * question; answeredNotes holds the user's entries in order and is compared index by index with
   * dictationNotes.
   */
  public ArrayList<Note> spareNotes = new ArrayList<Note>(), dictationNotes, answeredNotes;

  public Scale scale;
  public ArrayList<Interval> scaleIntervals;

  /**
   * Incremented when a delayed grading message is sent and when markCorrect removes a note, so
   * onCallDrillMessage ignores any message whose arg1 no longer matches.
   */
  public int answerCounter = 0;

  public boolean fixedRootEnabled = false;
  /**
   * currentRootNote is both the melody's first note and the anchor every other note is computed
   * from; previousRootNote lets the next question avoid the same pitch; currentAnsweredNote is the
   * entry that accidental buttons modify; blueNote is set only for scale type 6.
   */
  public Note currentRootNote, previousRootNote, currentAnsweredNote, comparativeNote, blueNote;

  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View v = super.onCreateView(inflater, container, savedInstanceState);

    // The superclass may produce no view, in which case no drill setup runs.
    if(v == null)
      return null;

    final Bundle arguments = getArguments();
    final Bundle state;
    // On a fresh creation with arguments, question state comes from the "savedInstanceState"
    // bundle inside the arguments; otherwise the framework's saved state is used, and null means a
    // new question set.
    if(arguments != null && savedInstanceState == null)
      state = arguments.getBundle("savedInstanceState");
    else
      state = savedInstanceState;

    if(!isCustomDrill)
      questionTotal = 12;

    if(isCustomDrill) {
      numberOfNotes = (Integer) customDrillData.getSetting("numberOfNotes", 5);
      int temp_scale = (Integer) customDrillData.getSetting("scale", 0);
      // A scale setting of 66 leaves scale null, which makes every later step use the chromatic
      // tables, a 12-step octave and pitch-only answer matching.
      if(temp_scale == 66)
        scale = null;
      else
        scale = new Scale(temp_scale, wheelState);
      int temp_notes = (Integer) customDrillData.getSetting("moves", 1);
      // A moves setting of 1 selects the step tables; any other value selects the leap tables.
      if(temp_notes == 1)
        moveSteps = scale != null ? SCALE_STEPS : CHROMATIC_STEPS;
      else
        moveSteps = scale != null ? SCALE_LEAPS : CHROMATIC_LEAPS;
      octave1 = (Integer) customDrillData.getSetting("octave1", 3);
      octave2 = (Integer) customDrillData.getSetting("octave2", 4);
      if((Integer) customDrillData.getSetting("fixedRoot", 0) > 0) {
        fixedRootEnabled = true;
      }
      if(fixedRootEnabled) {
        tonic = (Integer) customDrillData.getSetting("tonic", 0);
      }
      if(scale != null) {
        scaleIntervals = scale.getIntervals();
      }
      // Options 1 to 5 push the lowest reachable degree further below the root. With scale null
      // the values count semitone steps, so option 5 gives -12. With a six-interval scale, option
      // 5 gives -(6 + 1) = -7, one octave of degrees down. Values outside 1 to 5 leave
      // lowestDegree at 0.
      switch((Integer) customDrillData.getSetting("lowestNote", 3)) {
        case 1:
          lowestDegree = 0;
          break;
        case 2:
          lowestDegree = scale != null ? (scale.type != 4 ? -1 : 0) : -2;
          break;
        case 3:
          lowestDegree = scale != null ? (scaleIntervals.size() < 6 && scale.type != 8 ? -2 : -3) : -5;
          break;
        case 4:
          if(scale != null) {
            if(scale.type == 4) lowestDegree = -2;
            else if(scale.type == 5 || scale.type == 7)
              lowestDegree = -3;
            else if(scale.type == 8)
              lowestDegree = -5;
            else
              lowestDegree = -4;
          } else
            lowestDegree = -7;
          break;
        case 5:
          lowestDegree = scale != null ? -(scaleIntervals.size() + 1) : -12;
          break;
      }
      // With six scale intervals, option 7 reaches degree 6, and option 8 reaches degree 7, the
      // root an octave up. Option 9 reaches 4 + 7 = 11 for most types, and option 10 reaches 7 + 7
      // = 14, after the extension below.
      int highestNote = (Integer) customDrillData.getSetting("highestNote", 8);
      switch(highestNote) {
        case 6:
        case 9:
          if(scale != null) {
            if(scale.type == 4 || scale.type == 5 || scale.type == 7)
              highestDegree = 3;
            else
              highestDegree = 4;
          } else
            highestDegree = 7;
          break;
        case 7:
          highestDegree = scale != null ? scaleIntervals.size() : 11;
          break;
        case 8:
        case 10:
          highestDegree = scale != null ? scaleIntervals.size() + 1 : 12;
          break;
      }
      // Options 9 and 10 extend the range by one more octave
      if(highestNote == 9 || highestNote == 10) {
        highestDegree += scale != null ? scaleIntervals.size() + 1 : 12;
      }
    } else {
      if(isArcadeDrill) {
        // Arcade drills 14 to 16 use scales 0 to 2, and drill 17 leaves scale null for chromatic
        // play; melody length and range are set per question in startNextQuestion.
        switch(arcadeDrill.id) {
          case 14:
            scale = new Scale(0, wheelState);
            break;
          case 15:
            scale = new Scale(1, wheelState);
            break;
          case 16:
            scale = new Scale(2, wheelState);
            break;
          case 17:
            break;
          default:
            // An unknown id is reported and the screen is left, since no move table would be set.
            ViewUtils.reportException(new IllegalStateException());
            activity.navigateBack();
            break;
        }
        if(scale != null) {
          scaleIntervals = scale.getIntervals();
        }
      } else {
        // Level drills below 361 use five notes with small moves; from 361 on they use seven
        // notes, leaps and a wider range.
        if(levelDrill.id < 361) {
          numberOfNotes = 5;
          moveSteps = SCALE_STEPS;
          lowestDegree = -3;
          highestDegree = 5;
        } else {
          numberOfNotes = 7;
          moveSteps = SCALE_LEAPS;
          lowestDegree = -7;
          highestDegree = 11;
        }
        scale = null;
        // Ids 354 and 364 leave scale null and replace the move table and range with chromatic
        // ones.
        switch(levelDrill.id) {
          case 351:
          case 361:
            scale = new Scale(0, wheelState);
            break;
          case 352:
          case 362:
            scale = new Scale(1, wheelState);
            break;
          case 353:
          case 363:
            scale = new Scale(2, wheelState);
            break;
          case 354:
            moveSteps = CHROMATIC_STEPS;
            lowestDegree = -5;
            highestDegree = 7;
            break;
          case 364:
            moveSteps = CHROMATIC_LEAPS;
            lowestDegree = -12;
            highestDegree = 19;
            break;
          default:
            ViewUtils.reportException(new IllegalStateException());
            activity.navigateBack();
            break;
        }
        if(scale != null) {
          scaleIntervals = scale.getIntervals();
        }
      }
    }

    // Delay between melody notes, 800 ms unless a custom drill sets it; a restored state overrides
    // this value below.
    speed = isCustomDrill ? (Integer) customDrillData.getSetting("speed", 800) : 800;

    showNoteWheel();

    if(state != null) {
      currentRootNote = (Note) state.getSerializable("currentDictationRootNote");
      previousRootNote = (Note) state.getSerializable("previousDictationRootNote");
      dictationNotes = (ArrayList<Note>) state.getSerializable("dictationNotes");
      answeredNotes = (ArrayList<Note>) state.getSerializable("answeredNotes");
      currentAnsweredNote = (Note) state.getSerializable("currentAnsweredNote");
      comparativeNote = (Note) state.getSerializable("comparativeNote");
      blueNote = (Note) state.getSerializable("blueNote");
      speed = state.getInt("speed");
    } else {
      // On a new question set, comparativeNote and blueNote stay null until an answer or a type 6
      // scale needs them.
      currentRootNote = new Note();
      previousRootNote = new Note();
      dictationNotes = new ArrayList<Note>();
      answeredNotes = new ArrayList<Note>();
    }

    return v;
  }

  @Override
  public void onSaveInstanceState(final Bundle args) {
    super.onSaveInstanceState(args);

    // These keys must match the ones read back in onCreateView.
    args.putSerializable("currentDictationRootNote", currentRootNote);
    args.putSerializable("previousDictationRootNote", previousRootNote);
    args.putSerializable("dictationNotes", dictationNotes);
    args.putSerializable("answeredNotes", answeredNotes);
    args.putSerializable("currentAnsweredNote", currentAnsweredNote);
    args.putSerializable("comparativeNote", comparativeNote);
    args.putSerializable("blueNote", blueNote);
    args.putInt("speed", speed);
  }

  @Override
  public void startNextQuestion() {
    // Moving every answered Note into spareNotes before the superclass runs lets the melody loop
    // below reuse those objects; the previous melody's notes are dropped by the clear further
    // down.
    currentAnsweredNote = null;
    while(answeredNotes.size() > 0)
      spareNotes.add(answeredNotes.remove(0));

    super.startNextQuestion();

    if(isArcadeDrill) {
      // Arcade difficulty grows with progress: score 45 gives 5 + 45 / 20 = 7 notes, level 30
      // switches to leaps and level 40 widens the degree range.
      numberOfNotes = 5 + drillStats.score / 20;
      if(drillStats.level < 30) {
        moveSteps = arcadeDrill.id == 17 ? CHROMATIC_STEPS
            : SCALE_STEPS;
      } else {
        moveSteps = arcadeDrill.id == 17 ? CHROMATIC_LEAPS
            : SCALE_LEAPS;
      }
      if(drillStats.level < 40) {
        lowestDegree = arcadeDrill.id == 17 ? -5 : -3;
        highestDegree = arcadeDrill.id == 17 ? 7 : 5;
      } else {
        lowestDegree = arcadeDrill.id == 17 ? -12 : -7;
        highestDegree = arcadeDrill.id == 17 ? 19 : 11;
      }
    }

    final boolean advancedQuestion;
    if(isArcadeDrill) {
      advancedQuestion = drillStats.score >= 30;
    } else {
      // With questionTotal 12 the threshold is 12 * 70 / 100 = 8 correct answers; arcade uses a
      // fixed 30. Advanced questions draw the root from octaves 3 to 5 instead of 3 to 4.
      advancedQuestion = drillStats.score >= (questionTotal * 70 / 100);
    }

    if(drillStats.score > 0)
      currentRootNote.copyTo(previousRootNote);

    boolean badNote;
    // Rejection loop: roots are drawn until none of the checks below flags the candidate.
    do {
      if(isCustomDrill) {
        if(fixedRootEnabled && tonic > 0) {
          // Example: tonic 152 gives degree (152 % 100) / 10 = 5 and accidental 152 % 10 - 2 = 0.
          // Only the first question draws the root; its octave stays random and later questions
          // keep it.
          if(drillStats.score == 0) {
            randomizeNote(currentRootNote, octave1, octave2);
            currentRootNote.setDegree((tonic % 100) / 10);
            currentRootNote.setAccidental(tonic % 10 - 2);
          }
        } else if(!fixedRootEnabled || drillStats.score == 0) {
          // A fixed root with tonic 0 is drawn at random once, at score 0, and then kept.
          randomizeNote(currentRootNote, octave1, octave2);
        }
      } else if(!advancedQuestion) {
        randomizeNote(currentRootNote, 3, 4);
      } else {
        randomizeNote(currentRootNote, 3, 5);
      }

      // Reject roots for which the checked note of the scale gets a sharp,
      // a double accidental or an unusual flat.
      badNote = false;
      if(fixedRootEnabled && tonic != 0) {
        badNote = false;
      } else if(scale != null) {
        if(scale.type == 7 || scale.type == 8)
          badNote = false;
        else {
          Note checkNote = new Note();
          checkNote.setDegree(currentRootNote.degree);
          checkNote.setAccidental(currentRootNote.accidental);
          checkNote.setOctave(currentRootNote.octave);
          if(scale != null) {
            // Scale types absent from this switch leave checkNote a copy of the root, so the
            // root's own accidental is tested; listed types test one chosen scale note above the
            // root.
            switch(scale.type) {
              case 1:
              case 2:
              case 3: {
                Interval interval = scaleIntervals.get(1);
                Interval.compute(currentRootNote, interval.number, interval.quality, checkNote);
                break;
              }
              case 5:
              case 6:
              case 15:
              case 16:
              case 22: {
                Interval interval = scaleIntervals.get(0);
                Interval.compute(currentRootNote, interval.number, interval.quality, checkNote);
                break;
              }
              case 10:
              case 18:
              case 24: {
                Interval interval = scaleIntervals.get(5);
                Interval.compute(currentRootNote, interval.number, interval.quality, checkNote);
                break;
              }
              case 11:
              case 19:
              case 25: {
                Interval interval = scaleIntervals.get(4);
                Interval.compute(currentRootNote, interval.number, interval.quality, checkNote);
                break;
              }
              case 12:
              case 20:
              case 26: {
                Interval interval = scaleIntervals.get(3);
                Interval.compute(currentRootNote, interval.number, interval.quality, checkNote);
                break;
              }
              case 13:
              case 21:
              case 27: {
                Interval interval = scaleIntervals.get(2);
                Interval.compute(currentRootNote, interval.number, interval.quality, checkNote);
                break;
              }
            }
          }
          if(checkNote.accidental == -2 || checkNote.accidental == 2 || checkNote.accidental == 1) {
            badNote = true;
          } else if(checkNote.accidental == -1) {
            // A flat is allowed only on degrees 3, 6 and 7; a flat second degree, for instance,
            // sends the loop round again.
            if(checkNote.degree != 7 && checkNote.degree != 3 && checkNote.degree != 6)
              badNote = true;
          }
        }
      }

      // Outside fixed-root mode, a root with the same pitch as the last question's root is
      // redrawn.
      if(!fixedRootEnabled && drillStats.score > 0 && currentRootNote.equalsPitch(previousRootNote)) {
        badNote = true;
      }
    } while(badNote);

    dictationNotes.clear();

    if(scale != null && scale.type == 6)
      blueNote = scaleIntervals.get(2).applyTo(currentRootNote);

    dictationNotes.add(currentRootNote);
    // previousDegree is the walk's current position relative to the root, in degrees or semitone
    // steps, starting at the root itself.
    int previousDegree = 0;

    for(int j = 1; j < numberOfNotes; j++) {
      Note note;
      if(spareNotes.size() > 0)
        note = spareNotes.remove(spareNotes.size() - 1);
      else
        note = new Note();

      boolean foundNote = false;
      do {
        // A move is drawn from the table; a continue in this do-while jumps to the condition, and
        // since foundNote is still false, another move is drawn.
        int i = moveSteps[random.nextInt(moveSteps.length)];
        int newDegree = previousDegree + i;

        // Try again
        if(newDegree < lowestDegree || newDegree > highestDegree) {
          continue;
        } else {
          // Calculate the new note from the CURRENT ROOT note, not from the
          // previous one!
          int size = (scale != null ? scaleIntervals.size() + 1 : 12);
          // Worked example with size 7: newDegree -3 gives remainder -3 (Java keeps the sign), so
          // d = 4 and interval index 3 is applied; newDegree 9 gives d = 2; newDegree -7 gives
          // remainder 0, so the root is copied.
          int remainder = newDegree % size;
          int d = remainder + (newDegree < 0 ? size : 0);
          if(remainder == 0)
            currentRootNote.copyTo(note);
          else {
            if(scale != null) {
              scaleIntervals.get(d - 1).apply(currentRootNote, note);
            } else {
              // Without a scale, d runs from 1 to 11 and each value maps to one fixed number and
              // quality pair passed to Interval.compute.
              switch(d) {
                case 1:
                  Interval.compute(currentRootNote, 1, 1, note);
                  break;
                case 2:
                  Interval.compute(currentRootNote, 1, 2, note);
                  break;
                case 3:
                  Interval.compute(currentRootNote, 2, 1, note);
                  break;
                case 4:
                  Interval.compute(currentRootNote, 2, 2, note);
                  break;
                case 5:
                  Interval.compute(currentRootNote, 3, 0, note);
                  break;
                case 6:
                  Interval.compute(currentRootNote, 3, 4, note);
                  break;
                case 7:
                  Interval.compute(currentRootNote, 4, 0, note);
                  break;
                case 8:
                  Interval.compute(currentRootNote, 5, 1, note);
                  break;
                case 9:
                  Interval.compute(currentRootNote, 5, 2, note);
                  break;
                case 10:
                  Interval.compute(currentRootNote, 6, 1, note);
                  break;
                case 11:
                  Interval.compute(currentRootNote, 6, 2, note);
                  break;
              }
            }
          }
          // This is floor division of newDegree by size, since Java truncates toward zero: -3
          // gives (-3 - 7 + 1) / 7 = -1, -7 gives -13 / 7 = -1, and 9 gives 9 / 7 = 1.
          note.setOctave(note.octave + (newDegree < 0 ? (newDegree - size + 1) / size : newDegree / size));

          // Avoid playing too low or too high a note
          if(note.getPitchOctave() > 6 || note.getPitchOctave() < 2) {
            continue;
          }
          // Avoid alternating between the same two notes too many times
          boolean repeatedPattern = false;
          // With four notes already placed, an A-B-A-B tail is not continued by a candidate that
          // isSameInterval matches against the second-to-last note.
          if(dictationNotes.size() >= 4) {
            if(dictationNotes.get(dictationNotes.size() - 1).equalsNote(dictationNotes.get(dictationNotes.size() - 3))
                && dictationNotes.get(dictationNotes.size() - 2)
                    .equalsNote(dictationNotes.get(dictationNotes.size() - 4))
                && dictationNotes.get(dictationNotes.size() - 2).isSameInterval(note, false))
              repeatedPattern = true;
          }

          if(!repeatedPattern) {
            foundNote = true;
            // previousDegree advances only when the note is accepted.
            previousDegree = newDegree;
          }
        }
      } while(!foundNote);

      dictationNotes.add(note);
    }

    // Both texts are refreshed before generateNextQuestion hands the new question on.
    updateQuestionText();
    updateAnswerText();

    if(isArcadeDrill) {
      // Arcade tempo speeds up with score: score 30 gives 800 - 300 = 500 ms, and from score 68 on
      // the value is held at 125 ms.
      speed = 800 - drillStats.score * 10;
      if(speed < 125)
        speed = 125;
    }

    generateNextQuestion();
  }

  @Override
  public void onNoteNameSelected(final int noteName) {
    // A value above 7 stands for the seventh degree with a flat
    if((status != 0 && status != 1) || answeredNotes.size() >= dictationNotes.size()) {
      if(status >= 6) {
        if(comparativeNote == null) {
          comparativeNote = new Note();
        }
        comparativeNote.setDegree(noteName > 7 ? 7 : noteName);
        comparativeNote.setAccidental(noteName <= 7 ? 0 : -1);
        // A flat seventh is complete as chosen and plays at once; a natural name waits for an
        // accidental through onNoteSelected.
        if(noteName > 7)
          playComparativeNote();
      }
    } else {
      if(spareNotes.size() > 0) {
        // A pooled Note is reused when available; its accidental is overwritten just below either
        // way.
        currentAnsweredNote = spareNotes.remove(spareNotes.size() - 1);
        currentAnsweredNote.setDegree(noteName > 7 ? 7 : noteName);
      } else
        currentAnsweredNote = new Note(noteName > 7 ? 7 : noteName);
      currentAnsweredNote.setAccidental(noteName <= 7 ? 0 : -1);
      answeredNotes.add(currentAnsweredNote);

      updateAnswerText();

      if(dictationNotes.size() <= answeredNotes.size()) {
        recordResponseTime();
        if(noteName > 7)
          processAnswers(false);
        else {
          // The last name starts a 1600 ms wait tagged with the new answerCounter, leaving time to
          // pick an accidental; if none comes, onCallDrillMessage grades with a natural. A flat
          // seventh needs no wait.
          handler.sendDrillMessage(handler.obtainMessage(1, ++answerCounter, 0), 1600L, true);
          status = 1;
        }
      }
    }
  }

  @Override
  public void onNoteSelected(final int accidental) {
    // While status is between 0 and 5, the accidental edits the most recent answer.
    if(status < 6 && status > -1 && currentAnsweredNote != null) {
      currentAnsweredNote.setAccidental(accidental);

      updateAnswerText();

      if(dictationNotes.size() <= answeredNotes.size()) {
        // A nonzero accidental records the response time again, after the one taken when the last
        // name was entered.
        if(accidental != 0)
          recordResponseTime();
        processAnswers(false);
      }
    } else if(status >= 6 && comparativeNote != null) {
      comparativeNote.setAccidental(accidental);
      playComparativeNote();
    }
  }

  // Submits the pending answer with a natural accidental
  @Override
  public boolean onConfirmRequested() {
    // This applies only while status is 1 with every note answered; otherwise the superclass
    // handles the request.
    if(status == 1 && dictationNotes.size() <= answeredNotes.size()) {
      onNoteSelected(0);
      return true;
    }
    return super.onConfirmRequested();
  }

  @Override
  public void onCallDrillMessage(final Message msg) {
    switch(msg.what) {
      case 1:
        // A message is acted on only if no removal or newer answer has bumped answerCounter since
        // it was sent.
        if(status == 1 && msg.arg1 == answerCounter) {
          showNaturalHelper();
          processAnswers(false);
        }
        break;
      default:
        super.onCallDrillMessage(msg);
    }
  }

  @Override
  public void onReplayRequested(final boolean replay) {
    final TaskQueue queue = app.getTaskQueue();
    // The last argument is 150 or 250 depending on whether queue.mode is 6.
    final PlayerTask task = queue.enqueueNotes(dictationNotes, speed, true,
        queue.mode != 6 ? 150 : 250);

    if(!replay) {
      // The first playback installs a one-shot listener that detaches itself when exactly this
      // task finishes and then posts a DictationTaskRunnable; replays skip it.
      queue.addListener(new PlayerListener() {
        @Override
        public void onTaskFinished(final PlayerTask nTask) {
          if(task == nTask) {
            queue.removeListener(this);
            final PlayerListener nListener = this;
            final TaskQueue nQueue = queue;
            final PlayerTask nTask1 = task;
            App.post(new DictationTaskRunnable(nListener, nQueue, nTask1));
          }
        }
      });

      // The question is scheduled from the start of the last note, for example 4 * 800 = 3200 ms
      // after now for five notes at speed 800.
      currentQuestion.scheduledTime = SystemClock.uptimeMillis() + (dictationNotes.size() - 1) * speed;
    }
  }

  // Removes the last answered note
  @Override
  public void markCorrect() {
    super.markCorrect();

    // Bumping answerCounter cancels any pending grading message, status 0 reopens input, the
    // removed Note returns to the pool and the previous entry becomes current.
    if(answeredNotes.size() > 0 && (status == 1 || status == 0)) {
      answerCounter++;
      status = 0;

      answeredNotes.remove(currentAnsweredNote);
      spareNotes.add(currentAnsweredNote);

      if(answeredNotes.size() > 0)
        currentAnsweredNote = answeredNotes.get(answeredNotes.size() - 1);
      else
        currentAnsweredNote = null;

      updateAnswerText();
    }
  }

  @Override
  public void onCompletionBarAnimated(final DrillQuestion question) {
    // Only the bar of the live, unanswered question counts; a complete answer awaiting its
    // accidental is graded normally, anything else as a timeout.
    if(question == currentQuestion && !question.answered) {
      if(dictationNotes.size() == answeredNotes.size() && status == 1)
        processAnswers(false);
      else
        processAnswers(true);
    }
  }

  public void playComparativeNote() {
    // The comparison note is placed at or above the root: with the root at degree 5 in octave 4,
    // degree 2 goes to octave 5, then it is shifted into pitch octaves 2 to 6.
    if(comparativeNote.degree < currentRootNote.degree)
      comparativeNote.setOctave(currentRootNote.octave + 1);
    else
      comparativeNote.setOctave(currentRootNote.octave);
    // Avoid comparison notes that are too low or too high
    while(comparativeNote.getPitchOctave() < 2)
      comparativeNote.setOctave(comparativeNote.octave + 1);
    while(comparativeNote.getPitchOctave() > 6)
      comparativeNote.setOctave(comparativeNote.octave - 1);
    final ArrayList<Note> notesToPlay = new ArrayList<Note>();
    notesToPlay.add(comparativeNote);
    app.getTaskQueue().enqueueNotes(notesToPlay, 0, false, 0);
  }

  public void processAnswers(final boolean timeout) {
    // For every pair of consecutive dictated notes whose first note was
    // answered correctly, the interval between them is recorded in the
    // statistics.
    final Interval toSubmit = new Interval(0, 0);
    // A pair is scored only when both of its notes have been answered, that is when
    // answeredNotes.size() > j + 1.
    for(int j = 0; j < dictationNotes.size() - 1; j++) {
      if(answeredNotes.size() > j + 1) {
        Note n1 = dictationNotes.get(j);
        Note n2 = dictationNotes.get(j + 1);
        // The interval number comes from the difference in degree positions (octave * 7 + degree)
        // and the size from the difference in absolute semitones; a descending pair flips both
        // signs so the interval is stored upward.
        int number = (n2.octave * 7 + n2.degree) - (n1.octave * 7 + n1.degree);
        int semitones = n2.getPitchOctave() * 12 + n2.getPitchClass()
            - (n1.getPitchOctave() * 12 + n1.getPitchClass());
        boolean descending = false;
        if(semitones < 0) {
          number = -number;
          semitones = -semitones;
          descending = true;
        }
        if(number > 17)
          throw new IllegalStateException("We don't handle intervals bigger than eighteenth. n1: " + n1.toString()
              + ", n2: " + n2.toString());
        else if(number < 0 || number > 17 || !Interval.isValid(number, 4))
          throw new IllegalArgumentException();
        else
          toSubmit.number = number;
        toSubmit.quality = 4;
        boolean found = false;
        // Qualities 0 to 4 are tried in order, and the first valid one whose semitone count
        // matches the pair is kept; no match throws.
        for(int q = 0; !found && q <= 4; q++) {
          if(Interval.isValid(number, q)) {
            if(q < 0 || q > 4 || !Interval.isValid(toSubmit.number, q))
              throw new IllegalArgumentException();
            else
              toSubmit.quality = q;
            if(Interval.getSemitones(toSubmit.number, toSubmit.quality) == semitones)
              found = true;
          }
        }
        if(!found)
          throw new IllegalStateException("Unable to find the interval. n1: " + n1.toString() + ", n2: "
              + n2.toString());
        // Enharmonic answers are accepted when there is no scale or for the
        // scale types 7, 8 and 21; for type 6 only on the blue note.
        boolean firstCorrect = dictationNotes.get(j).equalsNote(answeredNotes.get(j));
        boolean secondCorrect = dictationNotes.get(j + 1).equalsNote(answeredNotes.get(j + 1));
        if(!firstCorrect) {
          if(scale != null && scale.type != 7 && scale.type != 8 && scale.type != 21) {
            if(scale.type == 6 && dictationNotes.get(j).equalsNote(blueNote)
                && dictationNotes.get(j).equalsPitch(answeredNotes.get(j)))
              firstCorrect = true;
          } else if(dictationNotes.get(j).equalsPitch(answeredNotes.get(j))) {
            firstCorrect = true;
          }
        }
        // The second note gets the enharmonic allowance only when the first is right, since
        // otherwise the pair is not scored.
        if(firstCorrect && !secondCorrect) {
          if(scale != null && scale.type != 7 && scale.type != 8 && scale.type != 21) {
            if(scale.type == 6 && dictationNotes.get(j + 1).equalsNote(blueNote)
                && dictationNotes.get(j + 1).equalsPitch(answeredNotes.get(j + 1)))
              secondCorrect = true;
          } else if(dictationNotes.get(j + 1).equalsPitch(answeredNotes.get(j + 1))) {
            secondCorrect = true;
          }
        }
        // Update the stats.
        if(firstCorrect) {
          final String section = toSubmit.toString();
          final String name = ViewUtils.getIntervalName(toSubmit, A());
          initStatItem(section, name, toSubmit.number * 10 + toSubmit.quality, "right", "wrong");
          incrementStat(section, (secondCorrect ? "right" : "wrong"));
          if(descending) {
            incrementStat(section, (secondCorrect ? "desc_right" : "desc_wrong"),
                (secondCorrect ? "desc_wrong" : "desc_right"));
          } else {
            incrementStat(section, (secondCorrect ? "asc_right" : "asc_wrong"),
                (secondCorrect ? "asc_wrong" : "asc_right"));
          }
          final DrillResponse response = new DrillResponse();
          response.itemId = toSubmit.getId();
          response.answered = true;
          response.hasAnswer = true;
          response.ascending = !descending;
          response.descending = descending;
          response.isCorrect = secondCorrect;
          response.difficulty = 10;
          response.drillNumber = getDrillNumber();
          response.responseIndex = -1;
          response.responseTime = System.currentTimeMillis();
          ResponseRecorder.get(activity).record(response, true);
        }
      }
    }
    // A timeout submits the question as wrong, whatever was entered.
    if(timeout) {
      recordResponseTime();
      submitAnswer(false, true);
    } else {
      // The whole melody is right only if every note is equal, or equal in pitch where the
      // enharmonic rule allows it.
      boolean correct = (dictationNotes.size() == answeredNotes.size()) ? true : false;
      if(correct) {
        for(int j = 0; j < dictationNotes.size(); j++) {
          if(!dictationNotes.get(j).equalsNote(answeredNotes.get(j))) {
            if(scale != null && scale.type != 7 && scale.type != 8 && scale.type != 21) {
              if(scale.type == 6 && dictationNotes.get(j).equalsNote(blueNote)
                  && dictationNotes.get(j).equalsPitch(answeredNotes.get(j)))
                continue;
            } else if(dictationNotes.get(j).equalsPitch(answeredNotes.get(j))) {
              continue;
            }
            correct = false;
            break;
          }
        }
      }

      submitAnswer(correct, false);
    }
  }

  @Override
  public String getQuestionPrompt() {
    return A().getString(R.string.MD_question);
  }

  @Override
  public String getQuestionText() {
    if(status < 6 && status > -1) {
      // Before any answer, the prompt shows the root (twice for scales) and the scale name, or the
      // root alone for chromatic drills.
      if(answeredNotes.size() == 0) {
        if(scale != null) {
          return String.format(
              A().getString(R.string.MD_helper),
              currentRootNote.format(app.preferences.noteNameType, false, "[", "]"),
              ViewUtils.getScaleName(scale.type, A(), "[[b]]", "[[n]]", "[[#]]"),
              currentRootNote.format(app.preferences.noteNameType, false, "[", "]")
          );
        } else {
          return String.format(
              A().getString(R.string.MD_helper_chromatic),
              currentRootNote.format(app.preferences.noteNameType, false, "[", "]")
          );
        }
      }
      String text = "";
      boolean firstItem = true;
      for(final Note note : answeredNotes) {
        if(!firstItem) {
          text = text + ", ";
        } else {
          firstItem = false;
        }
        text += note.format(app.preferences.noteNameType, false, "[", "]");
      }
      // The remove button is enabled only while at least one answer is listed.
      if(text.length() > 0)
        correctButton.setEnabled(true);
      else
        correctButton.setEnabled(false);

      return text + "\u2026";
    }

    return super.getQuestionText();
  }

  @Override
  public String getAnswerText() {
    String text = "";
    boolean correct;
    // A revealed answer lists the whole melody; otherwise each answered note is shown, and a wrong
    // one is replaced by the correct note in bold.
    if(currentQuestion.revealAnswer) {
      for(int i = 0; i < dictationNotes.size(); i++) {
        text = text + dictationNotes.get(i).format(app.preferences.noteNameType, false, "[", "]") + " ";
      }
    } else {
      for(int i = 0; i < dictationNotes.size(); i++) {
        correct = true;
        if(!dictationNotes.get(i).equalsNote(answeredNotes.get(i))) {
          if(scale != null && scale.type != 7 && scale.type != 8 && scale.type != 21) {
            // Only the blue note may be answered with an enharmonic equivalent
            if(!(scale.type == 6 && dictationNotes.get(i).equalsNote(blueNote)
                && dictationNotes.get(i).equalsPitch(answeredNotes.get(i))))
              correct = false;
          } else {
            if(!dictationNotes.get(i).equalsPitch(answeredNotes.get(i)))
              correct = false;
          }
        }
        text = text
            + ((!correct) ? "<b>" : "") + (correct ? answeredNotes.get(i) : dictationNotes.get(i)).format(app.preferences.noteNameType, false, "[", "]")
            + ((!correct) ? "</b>" : "") + " ";
      }
    }
    // trim drops the trailing space appended after the last note.
    return text.trim();
  }
}
