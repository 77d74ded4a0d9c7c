/*
 * Runs a drill where the notes of a scale are shown as text and the user names the scale type from
 * a list of buttons. onCreateView fills scales from custom drill data or the level id, shows one
 * button per scale, then restores or creates the note state. startNextQuestion draws a root and
 * scale until Scale.getNotes can build them. onListItemSelected grades a choice only while status
 * is 0, recording stats and an event before submitAnswer. The previous root and type are kept so
 * the same question is not drawn twice in a row once the score is above zero.
 */
package com.zalberio.completeeartrainer.fragments.drills;

import android.os.Bundle;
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

public class ScaleSpellingRecognitionFragment extends DrillFragment {

  public Scale currentScale;
  public Note currentScaleRootNote;
  /**
   * Filled by getNotes in startNextQuestion and read by getQuestionPrompt to list the notes.
   */
  public ArrayList<Note> currentScaleNotes;
  /**
   * Holds a copy of the last question's root, written through copyTo so it stays a separate object
   * from currentScaleRootNote.
   */
  public Note previousScaleRootNote;
  public int previousScaleType;
  public int answeredScaleType;

  public ArrayList<Scale> scales = new ArrayList<>();

  /**
   * Scratch list for playback, so replaying does not overwrite currentScaleNotes.
   */
  public ArrayList<Note> scaleNotesToPlay = new ArrayList<>();

  @Override
  public void startNextQuestion() {
    super.startNextQuestion();

    int score = drillStats.score;
    // Integer arithmetic: with questionTotal 20 the threshold is 20 * 25 / 100 = 5 points; below
    // it every drawn root is natural.
    boolean alreadyHit25PercentOnScore = (score >= questionTotal
        * 25 / 100);

    // remember the previous question
    if (score > 0) {
      // Done only when the score is above zero, which is also the only case in which the loop's
      // repeat check below runs.
      currentScaleRootNote.copyTo(previousScaleRootNote);
      previousScaleType = currentScale.type;
    }

    boolean rejectQuestion;
    // Repeats until getNotes succeeds and, when the score is positive, the type or root differs
    // from the previous question; with a single scale, only the root can change.
    do {
      // Draws into the reused Note object; the alteration is then cleared while the score is under
      // the threshold.
      randomizeNote(currentScaleRootNote, 3, 3);
      if (!alreadyHit25PercentOnScore) {
        currentScaleRootNote.setAlteration(0); // no altered notes below score threshold
      }

      currentScale = scales.get(random.nextInt(scales.size()));

      rejectQuestion = false;
      // A root and scale for which getNotes throws IllegalStateException are drawn again.
      try {
        currentScale.getNotes(currentScaleRootNote, currentScaleNotes, false);
      } catch (IllegalStateException e) {
        rejectQuestion = true;
      }
    } while (rejectQuestion  ||
        // if score > 0, reject if previous scale and its root note is the same
        (drillStats.score > 0 && previousScaleType == currentScale.type &&
            currentScaleRootNote.isSameAs(previousScaleRootNote)));
    updateQuestionText();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    if (view == null) {
      return null;
    }

    Bundle savedInstanceStateBundle = savedInstanceState;
    if (getArguments() != null && savedInstanceStateBundle == null) {
      savedInstanceStateBundle = getArguments().getBundle("savedInstanceState");
    }

    // Fill the scales array
    if (isCustomDrill) {
      Integer[] scalesArray = customDrillData.getIntegerArray("scales");
      // Rejects an empty custom scale list, since a question needs at least one scale to draw
      // from.
      if (scalesArray.length == 0) {
        throw new IllegalStateException("Not a valid custom drill set of properties: "
            + customDrillData.getPropertiesString());
      }
      for (int i = 0; i < scalesArray.length; ++i) {
        scales.add(new Scale(scalesArray[i], wheelState));
      }
    } else {
      // Level 343 is the only preset; any other id is reported and the activity is closed.
      switch (levelDrill.id) {
        case 343:
          scales.add(new Scale(0, wheelState));
          scales.add(new Scale(1, wheelState));
          scales.add(new Scale(2, wheelState));
          scales.add(new Scale(3, wheelState));
          scales.add(new Scale(4, wheelState));
          scales.add(new Scale(5, wheelState));
          scales.add(new Scale(6, wheelState));
          scales.add(new Scale(10, wheelState));
          scales.add(new Scale(11, wheelState));
          scales.add(new Scale(12, wheelState));
          scales.add(new Scale(13, wheelState));
          scales.add(new Scale(15, wheelState));
          scales.add(new Scale(8, wheelState));
          scales.add(new Scale(7, wheelState));
          break;
        default:
          AppUtils.reportException(new IllegalStateException());
          activity.forceClose();
          break;
      }
    }

    // Buttons are built from scales, and saved state restores currentScale by its index in this
    // same list, so the list must be filled first; -1 marks a scale that was null when saved.
    showListButtons(scales);

    // Restore the state, or create it
    if (savedInstanceStateBundle != null) {
      // Restore values here
      currentScaleRootNote = (Note) savedInstanceStateBundle.getSerializable("currentScaleRootNote");
      previousScaleRootNote = (Note) savedInstanceStateBundle.getSerializable("previousScaleRootNote");
      currentScaleNotes = (ArrayList<Note>) savedInstanceStateBundle.getSerializable("currentScaleNotes");
      previousScaleType = savedInstanceStateBundle.getInt("previousScaleType");
      answeredScaleType = savedInstanceStateBundle.getInt("answeredScaleType");
      int currentScaleIndex = savedInstanceStateBundle.getInt("currentScale", -1);
      if (currentScaleIndex != -1) currentScale = scales.get(currentScaleIndex);
    } else {
      // Fresh state creates the reused Note objects that startNextQuestion writes into.
      currentScaleRootNote = new Note();
      previousScaleRootNote = new Note();

      currentScaleNotes = new ArrayList<>();
    }
    return view;
  }

  @Override
  public void onListItemSelected(int scaleType) {
    // Only a choice made in status 0 is graded; in any other status the tap is ignored.
    if (status == 0) {
      answeredScaleType = scaleType;
      recordResponseTime();

      // The selected scaleType is compared directly with currentScale.type, so the list buttons
      // must report scale types.
      boolean answerIsRight = (answeredScaleType == currentScale.type);

      // if right, jump immediately to next
      if (answerIsRight) {
        if (app.preferences.autoNextQuestion) {
          generateNextQuestion();
        }
      }

      String statString = "" + currentScale.type;
      initStatItem(statString, AppUtils.getScaleName(currentScale.type, A(),"[[b]]","[[n]]","[[#]]"),
          currentScale.type, "right", "wrong");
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
      event.recognition = true;
      event.scaleDrill = true;
      event.correct = answerIsRight;
      // Drill type 9 marks recognition in the event log, while the spelling drill uses 7.
      event.drillType = 9;
      event.drillNumber = getDrillNumber();
      event.responseTime = currentQuestion.responseTime;
      event.timestamp = System.currentTimeMillis();

      EventLogManager.getInstance(activity).addRecord(event, true);

      submitAnswer(answerIsRight, false);
    }
  }

  @Override
  public void onReplayRequested(boolean fromList) {
    // Fills the scratch list with the last argument true and plays it; the last play argument is
    // 250 for instrument 6 and 150 otherwise.
    currentScale.getNotes(currentScaleRootNote, scaleNotesToPlay, true);
    NotePlayer player = app.getPlayer();
    player.playNotes(
        scaleNotesToPlay,
        435,
        true,
        (player.instrument != 6) ?
            150 :
            250);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Save values here
    savedInstanceState.putSerializable("currentScaleRootNote", currentScaleRootNote);
    savedInstanceState.putSerializable("previousScaleRootNote", previousScaleRootNote);
    savedInstanceState.putSerializable("currentScaleNotes", currentScaleNotes);
    savedInstanceState.putInt("previousScaleType", previousScaleType);
    savedInstanceState.putInt("answeredScaleType", answeredScaleType);
    // currentScale is saved as its index in scales and left out when null.
    if (currentScale != null) savedInstanceState.putInt("currentScale",
        scales.indexOf(currentScale));
  }

  @Override
  public String getAnswerText() {
    return AppUtils.getScaleName(currentScale.type, A(),"[[b]]","[[n]]","[[#]]");
  }

  @Override
  public String getQuestionPrompt() {
    String nText = "";
    // Joins the note names with single spaces in the user's naming preference, then places the
    // result in the SSR_question string.
    for (int i = 0; i < currentScaleNotes.size(); i++) {
      if (i != 0) nText = nText + " ";
      nText = nText + currentScaleNotes.get(i)
          .getName(app.preferences.notesNaming, false, "[", "]");
    }
    String question = String.format(A().getString(R.string.SSR_question),
        nText);
    return question;
  }

}
