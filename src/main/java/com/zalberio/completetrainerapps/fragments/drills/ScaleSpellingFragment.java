/*
 * Runs a scale-spelling drill. Each question draws a root note and a scale from the drill's scale
 * list, and the user enters the scale's notes one at a time, changing the last note's alteration
 * with arrow keys. Once as many notes as the scale has are entered, a delayed message submits the
 * answer unless another key changes it first. submitAnswer checks the spelling, records item
 * counts and a stats entry, and passes the result to onQuestionAnswered. msgUID ties each delayed
 * submit to the answer that scheduled it, and undoneNotes recycles Note objects across undos and
 * questions.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.R;
import com.zalberio.musictheory.IntervalCache;
import com.zalberio.musictheory.Note;
import com.zalberio.musictheory.Scale;

import java.util.ArrayList;

import unnamed.AudioEngine;
import unnamed.GlobalStatsDb;
import unnamed.Logger2;
import unnamed.MiscUtils;
import unnamed.MiscHelpers;
import unnamed.NavigationManager;
import unnamed.Sampling;
import unnamed.StatsEntry;
import unnamed.StringUtils;

public class ScaleSpellingFragment extends DrillFragment {

  public Scale currentScale;
  public Note currentScaleRootNote;
  public ArrayList<Note> currentScaleNotes;
  /**
   * Notes entered so far, in entry order; may hold one note more than currentScaleNotes so that a
   * repeated first note can be typed.
   */
  public ArrayList<Note> answeredNotes;
  /**
   * The most recently entered note, which arrow keys alter in place; it is the same object as an
   * element of answeredNotes, so it is saved and restored as an index into that list.
   */
  public Note currentAnsweredNote;

  /**
   * Scales this drill draws from, built in onCreateView; currentScale is saved as an index into
   * this list, so the list must be rebuilt in the same order before a restore.
   */
  public final ArrayList<Scale> scales3 = new ArrayList<>();
  // Reusable object to minimize calls to the Garbage Collector
  public final ArrayList<Note> scaleNotesToShow = new ArrayList<>();
  // Root notes still to be drawn, encoded as alteration code * 10 + note
  public ArrayList<Integer> notesToBeDrilledOn;
  // Notes taken out of the answer, reused by onNumberKey to avoid new allocations
  public final ArrayList<Note> undoneNotes = new ArrayList<>();

  /**
   * Bumped whenever a delayed submit is scheduled or an entered note is undone; handleDrillMessage
   * only submits for a message carrying the current value, so older messages are ignored.
   */
  public int msgUID = 0;

  @Override
  public final boolean isRefreshable() {
    // Status 1 means a full answer is waiting for its delayed submit; refreshing submits it at
    // once, with onArrowKey(0) first setting the last note to natural.
    if (status == 1 && currentScaleNotes.size() <= answeredNotes.size()) {
      onArrowKey(0);
      return true;
    }
    return super.isRefreshable();
  }

  @Override
  public final View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
    if (fragmentView == null) {
      return null;
    }

    Bundle savedDrillState = getSavedBundle(savedInstanceState);

    if (!isCustomDrill) {
      // Default number of questions
      numberOfQuestions = 12;
    }

    IntervalCache currentIntervalCache = intervalCache;
    if (isCustomDrill) {
      // Custom drills supply scale types directly; an empty array makes onCreateView return null.
      Integer[] scales = customDrill.getIntegerArray("scales");
      if (scales.length == 0) {
        Logger2.d("Not a valid custom drill set of properties: " + customDrill.serialize());
        return null;
      }

      for (Integer scale : scales) {
        scales3.add(new Scale(scale, currentIntervalCache));
      }
    } else {
      // Each classic drill number maps to a fixed list of scale types, and some raise the question
      // count above the default 12.
      switch (classicDrill.number) {
        case 311:
          scales3.add(new Scale(0, currentIntervalCache));
          break;
        case 312:
          scales3.add(new Scale(1, currentIntervalCache));
          break;
        case 313:
          scales3.add(new Scale(2, currentIntervalCache));
          break;
        case 314:
          scales3.add(new Scale(3, currentIntervalCache));
          break;
        case 321:
          scales3.add(new Scale(4, currentIntervalCache));
          break;
        case 322:
          scales3.add(new Scale(5, currentIntervalCache));
          break;
        case 331:
          scales3.add(new Scale(12, currentIntervalCache));
          scales3.add(new Scale(13, currentIntervalCache));
          numberOfQuestions = 16;
          break;
        case 332:
          scales3.add(new Scale(10, currentIntervalCache));
          scales3.add(new Scale(11, currentIntervalCache));
          scales3.add(new Scale(15, currentIntervalCache));
          numberOfQuestions = 16;
          break;
        case 341:
          scales3.add(new Scale(7, currentIntervalCache));
          scales3.add(new Scale(8, currentIntervalCache));
          break;
        case 342:
          scales3.add(new Scale(0, currentIntervalCache));
          scales3.add(new Scale(1, currentIntervalCache));
          scales3.add(new Scale(2, currentIntervalCache));
          scales3.add(new Scale(3, currentIntervalCache));
          scales3.add(new Scale(4, currentIntervalCache));
          scales3.add(new Scale(5, currentIntervalCache));
          scales3.add(new Scale(6, currentIntervalCache));
          scales3.add(new Scale(12, currentIntervalCache));
          scales3.add(new Scale(13, currentIntervalCache));
          scales3.add(new Scale(10, currentIntervalCache));
          scales3.add(new Scale(11, currentIntervalCache));
          scales3.add(new Scale(15, currentIntervalCache));
          scales3.add(new Scale(7, currentIntervalCache));
          scales3.add(new Scale(8, currentIntervalCache));
          numberOfQuestions = 24;
          break;
        // Unknown drill numbers are recorded as an IllegalStateException and the navigation
        // manager steps back one screen.
        default:
          MiscUtils.recordException(new IllegalStateException());
          NavigationManager.getInstance().goBackOne(uuid);
      }
    }

    setupNoteWheel();

    // Restoring runs after scales3 is rebuilt because currentScale is saved as a position in it;
    // an absent key reads as -1 and leaves the field null.
    if (savedDrillState != null) {
      currentScaleRootNote = (Note) savedDrillState.getSerializable("currentScaleRootNote");
      currentScaleNotes = (ArrayList<Note>) savedDrillState.getSerializable("currentScaleNotes");
      answeredNotes = (ArrayList<Note>) savedDrillState.getSerializable("answeredNotes");
      // Restore currentScale
      int currentScaleTemp = savedDrillState.getInt("currentScale", -1);
      if (currentScaleTemp != -1) {
        currentScale = scales3.get(currentScaleTemp);
      }
      // Restore currentAnsweredNote
      int currentAnsweredNoteTemp = savedDrillState.getInt("currentAnsweredNote", -1);
      if (currentAnsweredNoteTemp != -1) {
        // Taking the element from the restored list makes currentAnsweredNote the very object in
        // answeredNotes, which onArrowKey mutates and onCorrectAnswerHelper removes.
        currentAnsweredNote = answeredNotes.get(currentAnsweredNoteTemp);
      }
      msgUID = savedDrillState.getInt("msgUID");
      notesToBeDrilledOn = (ArrayList<Integer>) savedDrillState.getSerializable("notesToBeDrilledOn");
    } else {
      // A fresh drill starts with empty lists; nextQuestion fills the root note and refills the
      // pool.
      currentScaleRootNote = new Note();
      currentScaleNotes = new ArrayList<>();
      answeredNotes = new ArrayList<>();
      notesToBeDrilledOn = new ArrayList<>();
    }

    return fragmentView;
  }

  public final void submitAnswer() {
    // Drop a trailing repetition of the first note
    if (answeredNotes.size() == currentScaleNotes.size() + 1) {
      // Example: with 7 scale notes and 8 entered notes whose first and last match under equals(…,
      // false), the eighth is removed so the two lists compare one to one.
      Note firstNote = answeredNotes.get(0);
      Note lastNote = (Note) StringUtils.getFromEnd(answeredNotes, 1);
      if (firstNote.equals(lastNote, false)) {
        answeredNotes.remove(answeredNotes.size() - 1);
      }
    }

    boolean isCorrectAnswer = currentScale.isACorrectEnharmonicSet(currentScaleNotes, answeredNotes);
    if (isCorrectAnswer && app.appInfo.playNotesInSpellingDrills) {
      advanceFrequencyBank();
    }

    int scaleType = currentScale.getType();
    // Item stats are keyed by the scale type as a string, each with right and wrong counters.
    String itemKey = Sampling.concat("", scaleType);
    initItem(itemKey, MiscHelpers.getScaleName(getResources(), scaleType), scaleType, "right", "wrong");
    incrementItemCount(itemKey, (!isCorrectAnswer) ? "wrong" : "right");

    StatsEntry userResultEntry = new StatsEntry();
    // Scale types 9 and 14 are stored under keys 0 and 1; every other type keeps its own number as
    // the key.
    userResultEntry.key = scaleType == 9 ? 0 : (scaleType == 14 ? 1 : scaleType);
    userResultEntry.isScale = true;
    userResultEntry.isSpelling = true;
    userResultEntry.isAscending = true;
    userResultEntry.isCorrect = isCorrectAnswer;
    userResultEntry.drillType = 7;
    userResultEntry.drillNumber = getDrillNumber();
    userResultEntry.responseTime = currentQuestion.responseTime;
    userResultEntry.dateTime = System.currentTimeMillis();
    GlobalStatsDb.getInstance(activity).insertEntry(userResultEntry, true);

    onQuestionAnswered(isCorrectAnswer, false);
  }

  @Override
  public final void onSaveInstanceState(Bundle savedDrillState) {
    super.onSaveInstanceState(savedDrillState);
    savedDrillState.putSerializable("currentScaleRootNote", currentScaleRootNote);
    savedDrillState.putSerializable("currentScaleNotes", currentScaleNotes);
    savedDrillState.putSerializable("answeredNotes", answeredNotes);
    savedDrillState.putInt("msgUID", msgUID);
    savedDrillState.putSerializable("notesToBeDrilledOn", notesToBeDrilledOn);
    // Save currentScale
    if (currentScale != null) {
      // Saved as positions so restore can look them up in scales3 and answeredNotes; a null field
      // writes no key, and restore then leaves it null.
      savedDrillState.putInt("currentScale", scales3.indexOf(currentScale));
    }
    // Save currentAnsweredNote
    if (currentAnsweredNote != null) {
      savedDrillState.putInt("currentAnsweredNote", answeredNotes.indexOf(currentAnsweredNote));
    }
  }

  @Override
  public final String getAnswerFeedback() {
    // While answering (status 0 or 1) the feedback is the entered notes joined by commas plus an
    // ellipsis; with no notes entered it is just the ellipsis and correctButton is disabled.
    if (status == 0 || status == 1) {
      String answer = "";
      boolean first = true;
      for (Note note : answeredNotes) {
        if (first) {
          first = false;
        } else {
          answer += ", ";
        }
        answer += note.getName(app.appInfo.noteNames, false, "[", "]");
      }
      correctButton.setEnabled(!answer.isEmpty());
      return answer + "…";
    } else {
      return super.getAnswerFeedback();
    }
  }

  @Override
  public final String getCorrectAnswer() {
    String correctAnswer = "";
    // For each expected position a correctly spelled entry is shown as the user wrote it, and a
    // wrong one is replaced by the expected note in bold tags; names are space-separated and the
    // trailing space is trimmed.
    for (int i = 0; i < currentScaleNotes.size(); i++) {
      boolean correct = currentScale.isACorrectEnharmonicNoteAtIndex(currentScaleNotes, answeredNotes, i);
      correctAnswer += (!correct) ? "<b>" : "";
      correctAnswer += (!correct ? currentScaleNotes.get(i) : answeredNotes.get(i))
          .getName(app.appInfo.noteNames, false, "[", "]");
      correctAnswer += (!correct) ? "</b>" : "";
      correctAnswer += " ";
    }
    return correctAnswer.trim();
  }

  @Override
  public final String getQuestion() {
    String question = getResources().getString(R.string.SS_question);
    String rootNoteName = currentScaleRootNote.getName(app.appInfo.noteNames, false, "[", "]");
    int scaleType = currentScale.getType();
    String scaleName = MiscHelpers.getScaleName(getResources(), scaleType);
    // The question string takes the root note name and the scale name as its two format arguments.
    return String.format(question, rootNoteName, scaleName);
  }

  @Override
  public final void handleDrillMessage(Message msg) {
    switch (msg.what) {
      case 1:
        // Message 1 is the delayed submit scheduled by onNumberKey; it only acts while the answer
        // is still complete (status 1) and no later schedule or undo has changed msgUID.
        if (status == 1 && msg.arg1 == msgUID) {
          queueNaturalHelper();
          submitAnswer();
        }
        break;
      default:
        super.handleDrillMessage(msg);
        break;
    }
  }

  @Override
  public final void nextQuestion() {
    // Entered notes move to undoneNotes so onNumberKey can reuse the Note objects in the next
    // question.
    while (!answeredNotes.isEmpty()) {
      Note note = answeredNotes.remove(0);
      // Keep the note for reuse in onNumberKey
      undoneNotes.add(note);
    }
    super.nextQuestion();
    // Integer arithmetic: with 12 questions the threshold is 12 * 40 / 100 = 4, so from
    // drillStats.numberOfQuestions 4 on, roots are drawn from the whole pool.
    boolean easyMode = drillStats.numberOfQuestions >= numberOfQuestions * 40 / 100;
    boolean skipScale;
    do {
      int drillNote;
      // The pool is refilled only once empty, so drawn entries, skipped ones included, are not
      // drawn again until the pool has been used up.
      if (notesToBeDrilledOn.isEmpty()) {
        fillDrillNumbers(notesToBeDrilledOn);
      }
      // Outside easy mode a pool of more than 10 entries only offers its first size - 10; for
      // example 15 entries allow indexes 0 to 4.
      if (easyMode || notesToBeDrilledOn.size() <= 10) {
        drillNote = random.nextInt(notesToBeDrilledOn.size());
      } else {
        drillNote = random.nextInt(notesToBeDrilledOn.size() - 10);
      }
      // Example: entry 21 gives note 21 % 10 = 1 and alteration code 21 / 10 = 2, which becomes
      // -1; entry 13 gives note 3 with alteration 1.
      int drillNoteInt = notesToBeDrilledOn.remove(drillNote);
      // Decode the root note, placed in octave 3
      currentScaleRootNote.setNote(drillNoteInt % 10);
      // An alteration code of 2 stands for a flat
      currentScaleRootNote.setAlteration(drillNoteInt / 10 == 2 ? -1 : drillNoteInt / 10);
      currentScaleRootNote.setOctave(3);
      // The scale is drawn independently of the root; the rules below reject some pairs, and the
      // loop then draws a new root and scale.
      currentScale = scales3.get(random.nextInt(scales3.size()));
      // Skip some combinations of scale and root note
      skipScale = false;
      // Types 0 and 4 reject any sharp root except note 4.
      if (((currentScale.getType() == 0) || (currentScale.getType() == 4))
          && ((currentScaleRootNote.getAlteration() == 1) && (currentScaleRootNote.getNote() != 4))) {
        skipScale = true;
      }
      // Types 1, 2, 3, 5 and 6 reject an altered note 6 and a flat note 2 or 5.
      if (((currentScale.getType() == 1) || (currentScale.getType() == 2)
          || (currentScale.getType() == 3) || (currentScale.getType() == 5)
          || (currentScale.getType() == 6))
          && (((currentScaleRootNote.getNote() == 6) && (currentScaleRootNote.getAlteration() != 0))
          || ((currentScaleRootNote.getAlteration() == -1)
          && ((currentScaleRootNote.getNote() == 2) || (currentScaleRootNote.getNote() == 5))))) {
        skipScale = true;
      }
      // Type 12 rejects any sharp root.
      if ((currentScale.getType() == 12)
          && (currentScaleRootNote.getAlteration() == 1)) {
        skipScale = true;
      }
      // Type 13 rejects a flat note 5 and any sharp root other than notes 1 and 4.
      if ((currentScale.getType() == 13)
          && (((currentScaleRootNote.getAlteration() == -1) && (currentScaleRootNote.getNote() == 5))
          || ((currentScaleRootNote.getAlteration() == 1) && (currentScaleRootNote.getNote() != 4)
          && (currentScaleRootNote.getNote() != 1)))) {
        skipScale = true;
      }
      // Type 11 rejects any flat root except note 7.
      if ((currentScale.getType() == 11)
          && ((currentScaleRootNote.getAlteration() == -1) && (currentScaleRootNote.getNote() != 7))) {
        skipScale = true;
      }
      // Type 15 rejects every flat root.
      if ((currentScale.getType() == 15)
          && ((currentScaleRootNote.getAlteration() == -1))) {
        skipScale = true;
      }
      if (!skipScale) {
        // getNotes fills currentScaleNotes for this root; if it throws IllegalStateException the
        // pair counts as skipped and another is drawn.
        try {
          currentScale.getNotes(currentScaleRootNote, currentScaleNotes);
        } catch (IllegalStateException e) {
          skipScale = true;
        }
      }
    } while (skipScale);
    updateQuestionText();
  }

  @Override
  public final void onArrowKey(int alteration) {
    // Arrow keys act only in status 0 to 5 and only once a note has been entered.
    if ((status < 6) && (status > -1)) {
      if (currentAnsweredNote != null) {
        currentAnsweredNote.setAlteration(alteration);
        updateAnswerText();
        if (currentScaleNotes.size() <= answeredNotes.size()) {
          // A complete answer is submitted at once; the response time is retaken only for a
          // non-zero alteration, since a natural leaves the time set when the last note was
          // entered.
          if (alteration != 0) {
            updateResponseTime();
          }
          submitAnswer();
        }
      }
    }
  }

  @Override
  public final void onCorrectAnswerHelper() {
    super.onCorrectAnswerHelper();
    // Undo removes the most recently entered note and recycles it; bumping msgUID cancels any
    // pending delayed submit, and status 0 reopens entry.
    if (!answeredNotes.isEmpty()) {
      if ((status == 1) || (status == 0)) {
        msgUID++;
        status = 0;
        answeredNotes.remove(currentAnsweredNote);
        // Keep the note for reuse in onNumberKey
        undoneNotes.add(currentAnsweredNote);
        if (!answeredNotes.isEmpty()) {
          currentAnsweredNote = (Note) StringUtils.getFromEnd(answeredNotes, 1);
        } else {
          currentAnsweredNote = null;
        }
        updateAnswerText();
      }
    }
  }

  @Override
  public final void onNumberKey(int note) {
    if ((status == 0) || (status == 1)) {
      // One note beyond the scale length is accepted, which submitAnswer drops if it repeats the
      // first note.
      if (answeredNotes.size() <= currentScaleNotes.size()) {

        // Recycled notes from undoneNotes are used before allocating a new one; either way the
        // entered note starts natural.
        if (!undoneNotes.isEmpty()) {
          Note note2 = undoneNotes.remove(undoneNotes.size() - 1);
          currentAnsweredNote = note2;
          currentAnsweredNote.setNote(note);
        } else {
          currentAnsweredNote = new Note(note);
        }
        currentAnsweredNote.setAlteration(0);

        answeredNotes.add(currentAnsweredNote);
        updateAnswerText();

        // Reaching the scale length, and again on the extra note, schedules a submit 1600 ms later
        // under a new msgUID, so only the latest schedule can fire.
        if (currentScaleNotes.size() <= answeredNotes.size()) {
          updateResponseTime();
          msgUID++;
          handler.scheduleMessage(handler.obtainMessage(1, msgUID, 0), 1600);
          status = 1;
        }
      }
    }
  }

  @Override
  public final void onReplay(boolean normal) {
    // getNotes with the extra true argument fills the reusable scaleNotesToShow, which is then
    // played as a note sequence with the engine's latency.
    currentScale.getNotes(currentScaleRootNote, scaleNotesToShow, true);
    AudioEngine audioEngine = app.getAudioSession();
    audioEngine.playNoteSequence(true, 435, audioEngine.getLatencyMs(), scaleNotesToShow);
  }

}
