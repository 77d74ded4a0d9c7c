/*
 * Runs a drill where the user spells a scale note by note: a root note and scale type are drawn,
 * the user enters note names on a wheel and may add an alteration, and the entered list is
 * compared with the notes the scale builds from that root. onCreateView fills scales and restores
 * or creates the question state. startNextQuestion draws a question, and onNoteNameSelected and
 * onSpellingAnswer build answeredNotes. checkAnswer grades, records stats and an event, then
 * submits. Status values 0 and 1 gate input, with 1 meaning a delayed check is pending, and msgUID
 * ties each delayed message to the answer it was scheduled for.
 */
package com.zalberio.completeeartrainer.fragments.drills;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.R;

import shared.common.support.util.AppUtils;
import shared.music.core.EventLogManager;
import shared.music.core.EventLogRecord;
import shared.music.core.NotePlayer;
import shared.music.theory.Note;
import shared.music.theory.Scale;

import java.util.ArrayList;

public class ScaleSpellingFragment extends DrillFragment {

  /**
   * Reused Note object whose name, alteration and octave are overwritten for each question rather
   * than replaced.
   */
  public Note currentScaleRootNote;
  /**
   * Filled by Scale.getNotes for the current root; its size is the number of notes the answer must
   * reach before it is checked.
   */
  public ArrayList<Note> currentScaleNotes;
  /**
   * Notes entered for the current question, in order; the most recent one is normally
   * currentAnsweredNote.
   */
  public ArrayList<Note> answeredNotes;
  public Scale currentScale;
  /**
   * The note that a following alteration button changes; null when nothing has been entered or
   * every note was removed.
   */
  public Note currentAnsweredNote;
  /**
   * Pool of encoded root notes drawn without replacement: the units digit holds the note name and
   * the tens digit an alteration code. fillDrillNumbers refills it once it is empty.
   */
  public ArrayList<Integer> notesToBeDrilledOn;
  /**
   * Scale types this drill can ask, built in onCreateView; saved state refers to them by index.
   */
  public ArrayList<Scale> scales = new ArrayList<>();

  /**
   * Scratch list for playback, kept apart from currentScaleNotes so replaying does not disturb the
   * notes being graded.
   */
  public ArrayList<Note> scaleNotesToPlay = new ArrayList<>();

  // Answered notes kept for reuse
  public ArrayList<Note> recycledNotes = new ArrayList<>();

  /**
   * Incremented for each delayed check scheduled and each correction, so a delayed message whose
   * arg1 no longer matches is ignored.
   */
  public int msgUID = 0;

  @Override
  public void startNextQuestion() {
    // Moves the previous answer's Note objects into the pool before the base class starts the
    // question, leaving answeredNotes empty.
    while (answeredNotes.size() > 0) {
      recycledNotes.add(answeredNotes.remove(0));
    }
    super.startNextQuestion();

    // Integer arithmetic: with questionTotal 12 the threshold is 12 * 40 / 100 = 4 points.
    boolean alreadyHit40PercentOnScore = (drillStats.score >= questionTotal
        * 40 / 100);

    boolean rejectQuestion;

    do {
      rejectQuestion = false;

      // Drawn numbers are removed, so an empty pool is refilled here; a rejected draw also uses up
      // its number.
      if (notesToBeDrilledOn.size() == 0) {
        fillDrillNumbers(notesToBeDrilledOn);
      }
      int idx;
      // Example: with 21 numbers left and a score under the threshold, idx comes from nextInt(11),
      // so only positions 0 to 10 can be drawn.
      if (!alreadyHit40PercentOnScore && notesToBeDrilledOn.size() > 10) {
        // Picking a note from the first (number of notes) - 10 ones, when below 40%
        idx = random.nextInt(notesToBeDrilledOn.size() - 10);
      } else {
        // Picking a note at random otherwise
        idx = random.nextInt(notesToBeDrilledOn.size());
      }
      int drillNumber = notesToBeDrilledOn.remove(idx);
      // Decodes the drill number: 23 gives name 3 with alteration -1 (tens digit 2 maps to -1), 14
      // gives name 4 with alteration 1, and a tens digit of 0 leaves the note unaltered.
      currentScaleRootNote.setName((drillNumber % 10));
      currentScaleRootNote.setAlteration((drillNumber / 10 == 2) ? -1 : drillNumber / 10);
      currentScaleRootNote.setOctave(3);

      currentScale = scales.get(random.nextInt(scales
          .size()));

      // Reject root notes that don't suit the chosen scale
      switch (currentScale.type) {
        case 0:
        case 4:
          if (currentScaleRootNote.alteration == 1  &&  currentScaleRootNote.name != 4)
            rejectQuestion = true;
          break;
      }

      // These switches only ever set rejectQuestion to true, so their order does not matter, and a
      // type matched by none of them relies on the getNotes check alone.
      switch (currentScale.type) {
        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
          if ((currentScaleRootNote.name == 6  &&  currentScaleRootNote.alteration != 0)
              ||  (currentScaleRootNote.alteration == -1  && 
                  (currentScaleRootNote.name == 2  ||  currentScaleRootNote.name == 5)))
            rejectQuestion = true;
          break;
      }

      switch (currentScale.type) {
        case 12:
          if (currentScaleRootNote.alteration == 1) rejectQuestion = true;
          break;
      }

      switch (currentScale.type) {
        case 13:
          if (currentScaleRootNote.alteration == -1  &&  currentScaleRootNote.name == 5)
            rejectQuestion = true;
          if (currentScaleRootNote.alteration == 1  && 
              (currentScaleRootNote.name != 4  &&  currentScaleRootNote.name != 1))
            rejectQuestion = true;
          break;
      }

      switch (currentScale.type) {
        case 11:
          if (currentScaleRootNote.alteration == -1  &&  currentScaleRootNote.name != 7)
            rejectQuestion = true;
          break;
      }
      switch (currentScale.type) {
        case 15:
          if (currentScaleRootNote.alteration == -1)
            rejectQuestion = true;
          break;
      }

      if (!rejectQuestion) { // Check the scale can be built from this root note
        try {
          // getNotes fills currentScaleNotes for the root; an IllegalStateException makes the loop
          // draw again, so the loop ends only once a root and scale produce notes.
          currentScale.getNotes(currentScaleRootNote, currentScaleNotes, false);
        } catch (IllegalStateException e) {
          rejectQuestion = true;
        }
      }
    } while (rejectQuestion);

    // Called after the loop so the prompt uses the accepted root and scale.
    updateQuestionText();
  }

  @Override
  public void onSpellingAnswer(int spellingButton) {
    if (status > 5  ||  status < 0) return; // sanity check
    if (currentAnsweredNote == null) {
      // no note selected yet: ignoring
      return;
    }

    // The button value is stored directly as the alteration of the current note, replacing the -1
    // or 0 set when the note was entered.
    currentAnsweredNote.setAlteration(spellingButton);
    updateAnswerText();

    // Grades only once the answer has as many notes as the scale. A 0 button skips
    // recordResponseTime, which onNoteNameSelected already calls when the last note is entered.
    if (currentScaleNotes.size() <= answeredNotes.size()) {
      if (spellingButton != 0)
        recordResponseTime(); // this will be the last note towards an answer
      checkAnswer();
    }
  }

  @Override
  public void markCorrect() {
    super.markCorrect();
    // Works as an undo of the most recent note while input is open (status 0 or 1): the note goes
    // back to the recycled pool and the previous one becomes current.
    if (answeredNotes.size() > 0) {
      if (status == 1  ||  status == 0) {
        // Bumping msgUID voids any delayed check scheduled for the longer answer, and status 0
        // stops handleDrillMessage from grading.
        msgUID++;
        status = 0;
        answeredNotes.remove(currentAnsweredNote);
        recycledNotes.add(currentAnsweredNote);
        if (answeredNotes.size() > 0) {
          currentAnsweredNote = answeredNotes.get(answeredNotes.size() - 1);
        } else {
          currentAnsweredNote = null;
        }
        updateAnswerText();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    if (view == null) {
      return null;
    }

    Bundle savedInstanceStateBundle = savedInstanceState;
    // The arguments may carry a bundle under the key savedInstanceState; it is used only when
    // there is no real saved state.
    if (getArguments() != null && savedInstanceStateBundle == null) {
      savedInstanceStateBundle = getArguments().getBundle("savedInstanceState");
    }

    // Set the number of questions
    if (!isCustomDrill) {
      // Preset levels default to 12 questions, and some cases below raise it to 16 or 24; custom
      // drills keep the value already set.
      questionTotal = 12;
    }

    // Fill the scales array
    if (isCustomDrill) {
      // An empty scale list is rejected with the drill's properties in the message, since
      // startNextQuestion needs at least one scale to draw from.
      Integer[] scalesArray = customDrillData.getIntegerArray("scales");
      if (scalesArray.length == 0) {
        throw new IllegalStateException("Not a valid custom drill set of properties: "
            + customDrillData.getPropertiesString());
      }
      for (int i = 0; i < scalesArray.length; ++i) {
        scales.add(new Scale(scalesArray[i], wheelState));
      }
    } else {
      // Each level id maps to a fixed list of scale types; an unknown id is reported and the
      // activity is closed.
      switch (levelDrill.id) {
        case 311:
          scales.add(new Scale(0, wheelState));
          break;
        case 312:
          scales.add(new Scale(1, wheelState));
          break;
        case 313:
          scales.add(new Scale(2, wheelState));
          break;
        case 314:
          scales.add(new Scale(3, wheelState));
          break;
        case 321:
          scales.add(new Scale(4, wheelState));
          break;
        case 322:
          scales.add(new Scale(5, wheelState));
          break;
        case 331:
          scales.add(new Scale(12, wheelState));
          scales.add(new Scale(13, wheelState));
          questionTotal = 16;
          break;
        case 332:
          scales.add(new Scale(10, wheelState));
          scales.add(new Scale(11, wheelState));
          scales.add(new Scale(15, wheelState));
          questionTotal = 16;
          break;
        case 341:
          scales.add(new Scale(7, wheelState));
          scales.add(new Scale(8, wheelState));
          break;
        case 342:
          scales.add(new Scale(0, wheelState));
          scales.add(new Scale(1, wheelState));
          scales.add(new Scale(2, wheelState));
          scales.add(new Scale(3, wheelState));
          scales.add(new Scale(4, wheelState));
          scales.add(new Scale(5, wheelState));
          scales.add(new Scale(6, wheelState));
          scales.add(new Scale(12, wheelState));
          scales.add(new Scale(13, wheelState));
          scales.add(new Scale(10, wheelState));
          scales.add(new Scale(11, wheelState));
          scales.add(new Scale(15, wheelState));
          scales.add(new Scale(7, wheelState));
          scales.add(new Scale(8, wheelState));
          questionTotal = 24;
          break;
        default:
          AppUtils.reportException(new IllegalStateException());
          activity.forceClose();
          break;
      }
    }

    showNoteWheel();

    // Restore the state, or create it
    if (savedInstanceStateBundle != null) {
      // Restore values here
      currentScaleRootNote = (Note) savedInstanceStateBundle.getSerializable("currentScaleRootNote");
      currentScaleNotes = (ArrayList<Note>) savedInstanceStateBundle.getSerializable("currentScaleNotes");
      answeredNotes = (ArrayList<Note>) savedInstanceStateBundle.getSerializable("answeredNotes");
      // Scales were rebuilt above in the same order as when saved, so the saved indexes can be
      // looked up again; -1 marks a value that was null when saved.
      int currentScaleIndex = savedInstanceStateBundle.getInt("currentScale", -1);
      if (currentScaleIndex != -1)  currentScale = scales.get(currentScaleIndex);
      int currentAnsweredNoteIndex = savedInstanceStateBundle.getInt("currentAnsweredNote", -1);
      // Taken from the restored answeredNotes list so that currentAnsweredNote and the list entry
      // are the same object.
      if (currentAnsweredNoteIndex != -1)
        currentAnsweredNote = answeredNotes.get(currentAnsweredNoteIndex);
      msgUID = savedInstanceStateBundle.getInt("msgUID");
      notesToBeDrilledOn = (ArrayList<Integer>) savedInstanceStateBundle
          .getSerializable("notesToBeDrilledOn");
    } else {
      // Fresh state: notesToBeDrilledOn starts empty, so the first startNextQuestion fills it.
      currentScaleRootNote = new Note();
      currentScaleNotes = new ArrayList<>();
      answeredNotes = new ArrayList<>();
      notesToBeDrilledOn = new ArrayList<>();
    }
    return view;
  }

  @Override
  public void onNoteNameSelected(int noteName) {
    // Input is taken only while status is 0 or 1, and an answer may run at most one note past the
    // scale length, which lets checkAnswer accept a closing repeat of the first note.
    if (!((status == 0)  ||  (status == 1))  ||
        answeredNotes.size() > currentScaleNotes.size()) {
      return; // Sanity check
    }
    // Reuses a Note from the pool when one is available; values above 7 are entered as name 7 with
    // alteration -1, and all others as natural notes.
    if (recycledNotes.size() > 0) {
      currentAnsweredNote = recycledNotes.remove(recycledNotes.size() - 1);
      currentAnsweredNote.setName(noteName > 7 ? 7 : noteName);
    } else {
      currentAnsweredNote = new Note(noteName > 7 ? 7 : noteName); // only 7 natural notes
    }
    currentAnsweredNote.setAlteration(noteName > 7 ? -1 : 0);
    answeredNotes.add(currentAnsweredNote);

    updateAnswerText();

    // With noteName over 7 the note already carries its flat, so the answer is checked at once. A
    // natural note waits 1600 ms under status 1 for an alteration button, and msgUID ties the
    // message to this answer.
    if (currentScaleNotes.size() <= answeredNotes.size()) {
      recordResponseTime(); // this will be the last note towards an answer

      if (noteName > 7)
        checkAnswer();
      else {
        // wait for a possible alteration before checking
        handler.sendDrillMessage(
            handler.obtainMessage(1, ++msgUID, 0),
            1600L, true);
        status = 1;
      }
    }
  }

  @Override
  public void onReplayRequested(boolean fromList) {
    // Builds the notes into the scratch list with the last argument true, unlike the false used
    // for grading. The last play argument is 250 when the player's instrument is 6 and 150
    // otherwise.
    currentScale.getNotes(currentScaleRootNote, scaleNotesToPlay, true);
    NotePlayer player = app.getPlayer();
    player.playNotes(
        scaleNotesToPlay,
        435,
        true,
        (player.instrument != 6) ? 150 : 250);
  }

  @Override
  public boolean skipToNext() {
    // While a delayed check is pending, skipping grades at once with the last note left natural
    // instead of waiting for the timer.
    if (status == 1  &&  currentScaleNotes.size() <= answeredNotes.size()) {
      // waiting after a natural note: accept it and go on
      onSpellingAnswer(0);
      return true;
    }
    return super.skipToNext();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Save values here
    savedInstanceState.putSerializable("currentScaleRootNote", currentScaleRootNote);
    savedInstanceState.putSerializable("currentScaleNotes", currentScaleNotes);
    savedInstanceState.putSerializable("answeredNotes", answeredNotes);
    savedInstanceState.putInt("msgUID", msgUID);
    savedInstanceState.putSerializable("notesToBeDrilledOn", notesToBeDrilledOn);

    // Objects are saved by index, currentScale in scales and currentAnsweredNote in answeredNotes.
    // A key is left out when its value is null, and restore reads the missing key as -1.
    if (currentScale != null)
      savedInstanceState.putInt("currentScale", scales.indexOf(currentScale));
    if (currentAnsweredNote != null)
      savedInstanceState.putInt("currentAnsweredNote", answeredNotes.indexOf(currentAnsweredNote));
  }

  public void checkAnswer() {
    boolean answerIsRight;

    // an extra last note equal to the first one is dropped
    if (answeredNotes.size() == currentScaleNotes.size() + 1
      && answeredNotes.get(0).isSameAs(answeredNotes.get(answeredNotes.size() - 1))) {
      // Example: for a scale of 8 notes, a 9-note answer whose last note matches the first is cut
      // back to 8 before comparing.
      answeredNotes.remove(answeredNotes.size() - 1);
    }
    answerIsRight = true;

    currentScale.prepare();

    //compare with answer
    if (currentScaleNotes.size() == answeredNotes.size()) { // size ok
      // Stops at the first note that is neither identical nor an allowed enharmonic. Type 6 allows
      // an enharmonic only at position 3, type 21 at positions 2 to 5, and types 7 and 8 at every
      // position.
      for (int i = 0; i < currentScaleNotes.size(); i++) {
        // a note is right when it is the same, or, for some scale types and positions,
        // when it is an accepted alternative
        if ((currentScaleNotes.get(i)
            .isSameAs(answeredNotes.get(i)))  ||
          ((currentScale.type == 6) &&
          (i == 3)  &&
          ((currentScaleNotes.get(i).isEnharmonicWith(answeredNotes.get(i))))) ||
          ((currentScale.type == 21) &&
          (i >= 2) &&
          (i <= 5) &&
          ((currentScaleNotes.get(i).isEnharmonicWith(answeredNotes.get(i))))) ||
          ((currentScale.type == 7) &&
          ((currentScaleNotes.get(i).isEnharmonicWith(answeredNotes.get(i))))) ||
          ((currentScale.type == 8) &&
          ((currentScaleNotes.get(i).isEnharmonicWith(answeredNotes.get(i)))))) {
          continue;
        } else {
          answerIsRight = false;
          break;
        }
      } // finished checking the notes
    } else { // size wrong
      answerIsRight = false;
    }

    // if right, jump immediately to next (if option activated) 
    if (answerIsRight) {
      // A right answer moves on immediately only when the autoNextQuestion preference is set;
      // stats and the event are still recorded below either way.
      if (app.preferences.autoNextQuestion) {
        generateNextQuestion();
      }
    }

    // Stats are keyed by the scale type as text, with one right and one wrong counter per type.
    String statString = "" + currentScale.type;
    initStatItem(
        statString,
        AppUtils.getScaleName(currentScale.type, A(), "[[b]]", "[[n]]", "[[#]]"),
        currentScale.type,
        "right", "wrong");
    incrementStat(statString, (answerIsRight ? "right" : "wrong"));

    // types 9 and 14 are logged as 0 and 1
    int mainType = currentScale.type;
    if (mainType == 9) {
      mainType = 0;
    } else if (mainType == 14) {
      mainType = 1;
    }

    EventLogRecord event = new EventLogRecord();

    event.itemType = mainType;
    event.advanced = true;
    event.spelling = true;
    event.scaleDrill = true;
    event.correct = answerIsRight;
    // Drill type 7 marks this spelling drill in the event log, while the recognition drill uses 9.
    event.drillType = 7;
    event.drillNumber = getDrillNumber();
    event.responseTime = currentQuestion.responseTime;
    event.timestamp = System.currentTimeMillis();

    EventLogManager.getInstance(activity).addRecord(event, true);

    submitAnswer(answerIsRight, false);
  }

  @Override
  public String getQuestionText() {
    if (status == 0  ||  status == 1) { // the area shows the notes answered so far
      String text = "";
      boolean first = true;
      for (Note aN : answeredNotes) {
        if (first) {
          first = false;
        } else {
          text = text + ", ";
        }
        text = text + aN.getName((app.preferences.notesNaming),
                false, "[", "]");
      }
      // The correction button is enabled only once at least one note has been entered.
      if (text.length() > 0) {
        correctButton.setEnabled(true);
      } else {
        correctButton.setEnabled(false);
      }
      return text + "…";
    } else {
      return super.getQuestionText();
    }
  }

  @Override
  public String getAnswerText() {
    // wrong notes show the expected note in bold, right ones show the answered note
    String text = "";

    boolean noteIsAcceptable;

    // Indexes answeredNotes by the scale's positions, so it relies on the answer holding at least
    // as many notes as the scale; extra notes are not shown. It applies the same acceptance rules
    // as checkAnswer.
    for (int i = 0; i < currentScaleNotes.size(); i++) {

      currentScale.prepare();
      noteIsAcceptable =
          currentScaleNotes.get(i).isSameAs(answeredNotes.get(i))  ||
          ((currentScale.type == 6  &&  i == 3)  &&
            (currentScaleNotes.get(i).isEnharmonicWith(answeredNotes.get(i))) ) ||
          ((currentScale.type == 21)  &&
          (i >= 2) &&
          (i <= 5) &&
            (currentScaleNotes.get(i).isEnharmonicWith(answeredNotes.get(i)))) ||
          (((currentScale.type == 7)  ||  (currentScale.type == 8))  &&
           (currentScaleNotes.get(i).isEnharmonicWith(answeredNotes.get(i)))) ;

      if (!noteIsAcceptable) {
        // The expected note is wrapped in b tags, notes are separated by spaces, and the trailing
        // space is trimmed on return.
        text = text + "<b>" + currentScaleNotes.get(i)
                .getName((app.preferences.notesNaming), false, "[", "]");
        text = text + "</b> ";
      } else { // correct or acceptable note
        String toshow = answeredNotes.get(i).getName((app.preferences.notesNaming), false, "[", "]");
        text = text + toshow + " ";
      }
    }
    return text.trim();
  }

  @Override
  public String getQuestionPrompt() {
    // Fills the SS_question string with the root name and the scale name, using the user's
    // note-naming preference.
    String question = String.format(A().getString(R.string.SS_question),
            currentScaleRootNote.getName(
                (app.preferences.notesNaming), false, "[", "]"),
            AppUtils.getScaleName(currentScale.type, A(), "[[b]]", "[[n]]", "[[#]]"));
    return question;
  }

  @Override
  public void handleDrillMessage(Message msg) {
    if (msg.what == 1) {
      // delayed check after a natural note was entered
      if (status == 1  &&  msg.arg1 == msgUID) {
        showNaturalHelper();
        checkAnswer();
      }
    } else {
      super.handleDrillMessage(msg);
    }
  }

}
