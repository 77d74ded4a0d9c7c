/*
 * Runs a chord-spelling drill. Each question joins a root note, drawn from a pool of encoded
 * numbers, with a chord drawn from the configured set, and can rotate the chord's notes into an
 * inversion. The user enters notes one by one, picking a letter and then an optional accidental.
 * onCreateView builds the chord set from custom data or the level id and then restores saved
 * state. startNextQuestion draws the question. The note and accidental callbacks fill
 * answeredChordNotes. evaluateAnswer compares the notes by position, updates stats, stores a
 * ChordAnswer and submits the result. Note objects are reused through recycledNotes.
 */
package com.zalberio.completeeartrainer.fragments.drills;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.R;
import lib.common.app.util.ViewUtils;
import lib.music.data.AnswerStore;
import lib.music.data.ChordAnswer;
import lib.music.data.TaskQueue;
import lib.music.theory.Chord;
import lib.music.theory.Note;

import java.util.ArrayList;
import java.util.Hashtable;

public class ChordSpellingFragment extends DrillFragment {

  /**
   * Always points at an entry of availableChords or weightedChords; it is saved and restored as
   * its index in availableChords.
   */
  public Chord currentChord;
  public Note currentChordRootNote;
  /**
   * Chord tones in the order the answer must follow, after fillNotes and any inversion rotation;
   * the same list is refilled each question.
   */
  public ArrayList<Note> currentChordNotes;
  public int currentInversion;
  /**
   * Notes entered so far, compared with currentChordNotes position by position.
   */
  public ArrayList<Note> answeredChordNotes;
  /**
   * The most recently entered note; accidental selections change this note.
   */
  public Note answeredNote;
  public ArrayList<Chord> availableChords = new ArrayList<Chord>();
  /**
   * Filled only when a custom drill supplies weights; when non-empty, the chord draw uses this
   * list instead of availableChords.
   */
  public ArrayList<Chord> weightedChords = new ArrayList<Chord>();
  /**
   * Note objects taken back from earlier answers and reused by onNoteNameSelected before any new
   * Note is created.
   */
  public ArrayList<Note> recycledNotes = new ArrayList<Note>();
  /**
   * Pool of encoded root notes, where the units digit is the letter and the tens digit the
   * accidental; entries are removed as they are drawn and the pool is refilled when empty.
   */
  public ArrayList<Integer> notesToBeDrilledOn;
  /**
   * Only the presence of a chord id key matters: get(id) != null switches on inversions for that
   * chord.
   */
  public Hashtable<Integer, Boolean> chordsWithInversions = new Hashtable<Integer, Boolean>();
  /**
   * Inversion indices that custom drills avoid drawing; it is read only in custom drills.
   */
  public Hashtable<Integer, Boolean> excludedInversions = new Hashtable<Integer, Boolean>();

  // Used for distinguishing pending messages
  public int msgUID = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = super.onCreateView(inflater, container, savedInstanceState);
    // When the superclass gives no view, nothing below is set up.
    if(view == null) {
      return null;
    }

    // If the system passes no saved state, a bundle stored in the fragment arguments is used
    // instead.
    if(arguments != null && savedInstanceState == null) {
      savedInstanceState = arguments.getBundle("savedInstanceState");
    }

    // Top-level drills use 16 questions (level 283 doubles this below); custom drills keep the
    // questionTotal they already have.
    if(!isCustomDrill) {
      questionTotal = 16;
    }

    if(isCustomDrill) {
      // It's a custom drill.
      Integer[] chordIdsSet = customDrillData.getIntegers("chords");
      Integer[] chordsWithInversionsSet = customDrillData.getIntegers("inversions");
      Integer[] excludedInversionsSet = customDrillData.getIntegers("excludedInversions");
      Integer[] chordWeightsSet = customDrillData.getIntegers("weights");

      if(chordIdsSet != null && chordIdsSet.length > 0) {
        // Add available chords (weighted, if necessary)
        for(int i = 0; i < chordIdsSet.length; i++) {
          if(chordWeightsSet != null && chordWeightsSet.length > 0) {
            // Missing weights default to 1. For example, chords {0, 1, 5} with weights {3} get
            // weights 3, 1 and 1.
            int weight = chordWeightsSet.length > i ? chordWeightsSet[i] : 1;
            ViewUtils.addWeighted(availableChords, weightedChords, new Chord(chordIdsSet[i], wheelState), weight);
          }
          else {
            availableChords.add(new Chord(chordIdsSet[i], wheelState));
          }
        }
        // Add the list of chords that need inversions, if any (plus the list of
        // inversions to exclude, if any)
        if(chordsWithInversionsSet != null && chordsWithInversionsSet.length > 0) {
          for(int i = 0; i < chordsWithInversionsSet.length; i++) {
            chordsWithInversions.put(chordsWithInversionsSet[i], true);
          }
          // Excluded inversions are read only when at least one chord has inversions enabled.
          if(excludedInversionsSet != null && excludedInversionsSet.length > 0) {
            for(int i = 0; i < excludedInversionsSet.length; i++) {
              excludedInversions.put(excludedInversionsSet[i], true);
            }
          }
        }
      }
      else {
        // A custom drill with no chord ids cannot produce questions, so it fails at once.
        throw new IllegalStateException("Not a valid custom drill set of properties: " +
            customDrillData.describe());
      }
    }
    else {
      // It's a top-level drill.

      switch(levelDrill.levelId) {
        // An unknown level id is reported and the drill aborted, with no chords added.
        default:
          ViewUtils.reportError(new IllegalStateException());
          context.abort();
          break;

        // Each level id maps to a fixed list of chord ids; 151, 152 and 251 also enable inversions
        // for their single chord.
        case 131:
          availableChords.add(new Chord(0, wheelState));
          break;

        case 132:
          availableChords.add(new Chord(1, wheelState));
          break;

        case 151:
          availableChords.add(new Chord(0, wheelState));
          chordsWithInversions.put(0, true);
          break;
        case 152:
          availableChords.add(new Chord(1, wheelState));
          chordsWithInversions.put(1, true);
          break;

        case 221:
          availableChords.add(new Chord(2, wheelState));
          break;
        case 222:
          availableChords.add(new Chord(3, wheelState));
          break;

        case 241:
          availableChords.add(new Chord(5, wheelState));
          break;
        case 242:
          availableChords.add(new Chord(4, wheelState));
          break;
        case 243:
          availableChords.add(new Chord(6, wheelState));
          break;
        case 244:
          availableChords.add(new Chord(7, wheelState));
          break;

        case 251:
          availableChords.add(new Chord(5, wheelState));
          chordsWithInversions.put(5, true);
          break;

        case 261:
          availableChords.add(new Chord(8, wheelState));
          break;
        case 262:
          availableChords.add(new Chord(9, wheelState));
          break;

        case 283:
          availableChords.add(new Chord(0, wheelState));
          availableChords.add(new Chord(1, wheelState));
          availableChords.add(new Chord(2, wheelState));
          availableChords.add(new Chord(3, wheelState));
          availableChords.add(new Chord(5, wheelState));
          availableChords.add(new Chord(4, wheelState));
          availableChords.add(new Chord(6, wheelState));
          availableChords.add(new Chord(7, wheelState));
          availableChords.add(new Chord(8, wheelState));
          availableChords.add(new Chord(9, wheelState));
          chordsWithInversions.put(0, true);
          chordsWithInversions.put(1, true);
          chordsWithInversions.put(5, true);
          // This level mixes every chord, so it runs 16 * 2 = 32 questions.
          questionTotal *= 2;
          break;
      }
    }

    showNoteWheel();

    if(savedInstanceState != null) {
      currentChordRootNote = (Note)savedInstanceState.getSerializable("currentChordRootNote");
      currentChordNotes = (ArrayList<Note>)savedInstanceState.getSerializable("currentChordNotes");
      answeredChordNotes = (ArrayList<Note>)savedInstanceState.getSerializable("answeredChordNotes");

      // The chord is restored by index, so availableChords must already be rebuilt in the same
      // order, which is why restoring comes after the setup above; -1 means no chord was saved.
      int currentChordIndex = savedInstanceState.getInt("currentChord", -1);
      if(currentChordIndex != -1) {
        currentChord = availableChords.get(currentChordIndex);
      }

      // The answered note is saved as its position in answeredChordNotes, so it must be looked up
      // after that list is restored.
      int answeredNoteIndex = savedInstanceState.getInt("answeredNote", -1);
      if(answeredNoteIndex != -1) {
        answeredNote = answeredChordNotes.get(answeredNoteIndex);
      }

      currentInversion = savedInstanceState.getInt("inversion");
      msgUID = savedInstanceState.getInt("msgUID");

      notesToBeDrilledOn = (ArrayList<Integer>)savedInstanceState.getSerializable("notesToBeDrilledOn");
    }
    else {
      // Fresh start: empty containers, which startNextQuestion fills.
      currentChordRootNote = new Note();
      currentChordNotes = new ArrayList<Note>();
      answeredChordNotes = new ArrayList<Note>();

      currentInversion = 0;

      notesToBeDrilledOn = new ArrayList<Integer>();
    }

    return view;
  }

  @Override
  public void onReplayRequested(boolean fromQuestionPrompt) {
    // Replays the current chord's notes in answer order, so an inversion is heard as rotated.
    TaskQueue taskQueue = app.getTaskQueue();
    taskQueue.queue(currentChordNotes, 435,
      app.settings.enabled != 0, taskQueue.mode != 6 ? 150 : 250);
  }

  @Override
  public void startNextQuestion() {
    // Recycle previous answered notes
    while(answeredChordNotes.size() > 0) {
      // Moving the old answers into recycledNotes empties answeredChordNotes before the new
      // question starts.
      recycledNotes.add(answeredChordNotes.remove(0));
    }

    super.startNextQuestion();

    // With integer arithmetic and 16 questions, 16 * 25 / 100 = 4, so questions numbered below 4
    // get factor 0.
    int highNotesProbabilityFactor = progress.questionNumber >= questionTotal * 25 / 100 ? 1 : 0;

    // After an empty pool is refilled, the early questions (factor 0) draw only from all but the
    // last 10 entries when there are more than 10; later questions draw from the whole pool.
    if(notesToBeDrilledOn.size() == 0) {
      // Refill the pool of numbers encoding a letter and an accidental
      fillDrillNumbers(notesToBeDrilledOn);
    }

    // Choose a random index from the drillNumbers array
    int random_index = highNotesProbabilityFactor == 0 && notesToBeDrilledOn.size() > 10 ?
        random.nextInt(notesToBeDrilledOn.size() - 10) :
        random.nextInt(notesToBeDrilledOn.size());
    // Get the element at index random_index in the drillNumbers array
    int random_number = notesToBeDrilledOn.remove(random_index);

    // Translate the random number into a letter and an accidental for the root note
    int letter = random_number % 10;
    // Decodes the number: 13 gives letter 3 and accidental 1, and 25 gives letter 5 with the
    // stored accidental 2 mapped to -1.
    int accidental = (int) Math.floor(random_number / 10);
    currentChordRootNote.setLetter(letter);
    currentChordRootNote.setAccidental(accidental == 2 ? -1 : accidental);
    // Every root is placed in octave 3.
    currentChordRootNote.setOctave(3);

    // Duplicated entries in weightedChords make heavier chords more likely.
    if(weightedChords.size() > 0) {
      currentChord = weightedChords.get(random.nextInt(weightedChords.size()));
    }
    else {
      currentChord = availableChords.get(random.nextInt(availableChords.size()));
    }
    // Overwrites currentChordNotes with the chord's notes built on the new root.
    currentChord.fillNotes(currentChordRootNote, currentChordNotes);

    // The inversion index runs from 0 to the note count minus one, so a triad can get inversion 0,
    // 1 or 2.
    if(chordsWithInversions.get(currentChord.id) != null) {
      // Inversions
      if(isCustomDrill && excludedInversions.size() > 0) {
        // Redraws until an inversion index below the chord's note count is not excluded. When
        // every one is excluded, the first draw is kept.
        boolean anyAllowed = false;
        for(int k = 0; k < currentChordNotes.size() && !anyAllowed; k++) {
          anyAllowed = excludedInversions.get(k) == null;
        }
        do {
          currentInversion = random.nextInt(currentChordNotes.size());
        } while(anyAllowed && excludedInversions.get(currentInversion) != null);
      }
      else {
        // Without exclusions, every inversion is equally likely.
        currentInversion = random.nextInt(currentChordNotes.size());
      }
      // In the top-level inversion drills, a root position is drawn again
      // half of the time, which makes it less frequent.
      if(!isCustomDrill && currentInversion == 0) {
        // Only these single-chord inversion levels re-roll; the second draw may give 0 again, so
        // root position drops from 1/3 to 1/6 for a triad.
        if(levelDrill.levelId == 151 || levelDrill.levelId == 152 || levelDrill.levelId == 251) {
          boolean shouldIgnoreRootPosition = random.nextInt(2) == 0;
          if(shouldIgnoreRootPosition) {
            currentInversion = random.nextInt(currentChordNotes.size());
          }
        }
      }

      // Inversion 0 leaves the notes in root-position order.
      if(currentInversion > 0) {
        Chord.rotateNotes(currentChordNotes, currentInversion);
      }
    }

    // Refreshes the display so it shows the new prompt and the still-empty answer.
    updateQuestionText();
  }

  @Override
  public void onAccidentalSelected(int selectedAccidental) {
    // Accidentals are ignored while status is 6 or higher, or negative.
    if(status >= 6 || status <= -1) return;

    // The accidental changes the last note entered. Once all notes are in, the answer is evaluated
    // at once. A non-zero accidental records the response time again, after the time recorded when
    // the last letter was entered.
    if(answeredNote != null) {
      answeredNote.setAccidental(selectedAccidental);
      updateAnswerText();
      if(currentChordNotes.size() <= answeredChordNotes.size()) {
        if(selectedAccidental != 0) {
          recordResponseTime();
        }

        evaluateAnswer();
      }
    }
  }

  @Override
  public void onNoteNameSelected(int selectedLetter) {
    // Letters are accepted only in status 0 or 1, and only until the answer holds as many notes as
    // the chord.
    if(status == 0 || status == 1) {
      if(answeredChordNotes.size() >= currentChordNotes.size()) {
        return;
      }

      if(recycledNotes.size() > 0) {
        answeredNote = recycledNotes.remove(recycledNotes.size() - 1);
        // A selectedLetter above 7 is stored as letter 7 with accidental -1, so it needs no
        // accidental step.
        answeredNote.setLetter(selectedLetter > 7 ? 7 : selectedLetter);
      }
      else {
        answeredNote = new Note(selectedLetter > 7 ? 7 : selectedLetter);
      }
      answeredNote.setAccidental(selectedLetter > 7 ? -1 : 0);
      answeredChordNotes.add(answeredNote);

      updateAnswerText();

      if(currentChordNotes.size() <= answeredChordNotes.size()) {
        recordResponseTime();

        // A letter above 7 already carries its accidental, so it is evaluated at once. Otherwise
        // message 1 is scheduled with a new msgUID after waitTime, and status 1 marks that an
        // accidental may still arrive.
        if(selectedLetter > 7) {
          evaluateAnswer();
        }
        else {
          int waitTime = 1600;
          handler.sendDrillMessage(handler.obtainMessage(1, ++msgUID, 0), waitTime, true);
          status = 1;
        }
      }
    }
  }

  @Override
  public void markCorrect() {
    // Removes the last entered note and returns it to recycledNotes. The msgUID increment makes
    // any pending delayed evaluation stale, and status 0 reopens note entry.
    super.markCorrect();

    if(answeredChordNotes.size() > 0 && (status == 1 || status == 0)) {
      msgUID++;

      status = 0;

      answeredChordNotes.remove(answeredNote);
      recycledNotes.add(answeredNote);
      if(answeredChordNotes.size() > 0) {
        answeredNote = answeredChordNotes.get(answeredChordNotes.size() - 1);
      }
      else {
        answeredNote = null;
      }

      updateAnswerText();
    }
  }

  @Override
  public boolean skipToNext() {
    // While a delayed evaluation is pending, skipping evaluates the last note as natural right
    // away.
    if(status == 1 && currentChordNotes.size() <= answeredChordNotes.size()) {
      // If the last answer is still pending, evaluate it as natural
      onAccidentalSelected(0);
      return true;
    }
    else {
      return super.skipToNext();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The fields saved here are the same ones onCreateView reads back.
    super.onSaveInstanceState(outState);

    // Save current chord
    outState.putSerializable("currentChordRootNote", currentChordRootNote);
    outState.putSerializable("currentChordNotes", currentChordNotes);
    outState.putSerializable("answeredChordNotes", answeredChordNotes);

    // Save currently pending message, if any
    outState.putInt("msgUID", msgUID);

    // Save current inversion
    outState.putInt("inversion", currentInversion);

    // Save drill numbers
    outState.putSerializable("notesToBeDrilledOn", notesToBeDrilledOn);

    // Remember current chord
    if(currentChord != null) {
      // Remember the index of the current chord in our list of available chord.
      outState.putInt("currentChord", availableChords.indexOf(currentChord));
    }

    if(answeredNote != null) {
      outState.putInt("answeredNote", answeredChordNotes.indexOf(answeredNote));
    }
  }

  @Override
  public void handleDrillMessage(android.os.Message msg) {
    // Message 1 evaluates only if the user is still in status 1 and no later note entry or removal
    // has changed msgUID.
    switch(msg.what) {
      case 1:
        // Ignore obsolete messages
        if(status == 1 && msg.arg1 == msgUID) {
          // Assume natural and evaluate answer
          showNaturalHelper();
          evaluateAnswer();
        }
        break;
      default:
        super.handleDrillMessage(msg);
    }
  }

  public void evaluateAnswer() {
    boolean correct = true;
    // Order matters: for a chord whose notes are C, E, G, the answer E, C, G is marked wrong.
    if(currentChordNotes.size() != answeredChordNotes.size()) {
      correct = false;
    }
    for(int i = 0; i < currentChordNotes.size(); i++) {
      if(!currentChordNotes.get(i).matches(answeredChordNotes.get(i))) {
        correct = false;
      }
    }

    if(correct) {
      // With autoAdvance on, a correct answer moves straight to the next question.
      if(app.settings.autoAdvance) {
        generateNextQuestion();
      }
    }

    String chordKey = "" + currentChord.id;
    String chordKeyDescription = Chord.nameOf(currentChord.id, "{", "}", true);

    // Per-chord right/wrong totals are keyed by the chord id as a string.
    initStatItem(chordKey, chordKeyDescription, currentChord.id, "right", "wrong");
    incrementStat(chordKey, correct ? "right" : "wrong");

    // For chords with inversions, the stat key is the inversion followed by the result; inversion
    // 2 answered wrongly gives "2_wrong".
    if(chordsWithInversions.get(currentChord.id) != null) {
      // This chord drill also drills different inversions
      StringBuilder keySB = new StringBuilder();
      keySB.append(currentInversion);
      if(correct) {
        keySB.append("_right");
      }
      else {
        keySB.append("_wrong");
      }

      StringBuilder keyDescriptionSB = new StringBuilder();
      if(correct) {
        keyDescriptionSB.append(currentInversion).append("_wrong");
      }
      else {
        keyDescriptionSB.append(currentInversion).append("_right");
      }

      incrementStat(chordKey, keySB.toString(), keyDescriptionSB.toString());
    }

    // Record the answer
    ChordAnswer answer = new ChordAnswer();
    answer.chordId = currentChord.id;
    answer.isSpellingAnswer = true;
    // Chords without inversions always record inversion 0, whatever currentInversion holds.
    answer.inversion = chordsWithInversions.get(currentChord.id) == null ? 0 : currentInversion;
    answer.isSpelled = true;
    answer.isEvaluated = true;
    answer.isCorrect = correct;
    answer.type = 4;
    answer.drillNumber = getDrillNumber();
    answer.questionId = currentQuestion.id;
    answer.timestamp = System.currentTimeMillis();
    // The answer is stored first, then the result is submitted.
    AnswerStore.get(context).save(answer, true);

    submitAnswer(correct, false);
  }

  @Override
  public String getQuestionText() {
    // While the answer is being entered (status 0 or 1), show the notes entered so far
    if(status == 0 || status == 1) {
      // Builds a comma-separated list of the entered notes and adds an ellipsis; the correct
      // button is enabled only once at least one note has been entered.
      String question = "";
      boolean first = true;
      for(Note note : answeredChordNotes) {
        if(first) {
          first = false;
        }
        else {
          question = question + ", ";
        }
        String noteString = note.format(app.settings.noteNameStyle, false, "[", "]");
        question = question + noteString;
      }
      if(question.length() > 0) {
        correctButton.setEnabled(true);
      }
      else {
        correctButton.setEnabled(false);
      }
      return question + "\u2026";
    }
    else {
      return super.getQuestionText();
    }
  }

  @Override
  public String getAnswerText() {
    String answer = "";
    // Shows the correct notes separated by spaces and bolds each position where the entered note
    // differs.
    for(int i = 0; i < currentChordNotes.size(); i++) {
      if(i != 0) {
        answer = answer + " ";
      }

      boolean isWrong = !currentChordNotes.get(i).matches(answeredChordNotes.get(i));
      String prefix = isWrong ? "<b>" : "";
      String noteString = currentChordNotes.get(i).format(app.settings.noteNameStyle, false, "[", "]");
      String suffix = isWrong ? "</b>" : "";
      answer = answer + prefix + noteString + suffix;
    }
    return answer;
  }

  @Override
  public String getQuestionPrompt() {
    // Chord id 0 gets an empty name, so its prompt names only the root.
    String chordName = currentChord.id == 0 ? "" : Chord.nameOf(currentChord.id, "{", "}", false);
    // For level 151 one chord has inversions, so the sizes match (1 == 1) and even root position
    // names the inversion. Level 283 has 10 chords with 3 using inversions, so root position uses
    // the plain prompt.
    if(chordsWithInversions.get(currentChord.id) != null) {
      // This chord drill also drills different inversions
      if(currentInversion == 0 && availableChords.size() != chordsWithInversions.size()) {
        // If the chord is in root position, we only need to pass 2 arguments to
        // the format string (i.e. note, type), unless every available chord is
        // drilled with inversions
        return String.format(getContext().getString(R.string.CS_question),
          currentChordRootNote.format(app.settings.noteNameStyleAlt, false, "[", "]"),
          chordName);
      }
      else {
        // Include the inversion position in the question
        return String.format(getContext().getString(R.string.CS_inversion_question),
          currentChordRootNote.format(app.settings.noteNameStyleAlt, false, "[", "]"),
          chordName,
          ViewUtils.getInversionName(currentInversion, getContext()));
      }
    }
    else {
      // This drill doesn't drill different inversions
      return String.format(getContext().getString(R.string.CS_question),
        currentChordRootNote.format(app.settings.noteNameStyleAlt, false, "[", "]"),
        chordName);
    }
  }
}
