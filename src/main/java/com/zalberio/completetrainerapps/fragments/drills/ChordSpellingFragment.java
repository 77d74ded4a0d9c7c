/*
 * Runs a chord-spelling drill: the user is shown a root note and chord type, possibly with an
 * inversion, and must enter the chord's notes in order by number key, optionally adding an
 * accidental with the arrow keys. onCreateView builds the chord pool and the set of invertible
 * chord types before it restores saved state, because the saved current chord is stored as an
 * index into that pool. nextQuestion picks an encoded root and a chord and fills
 * currentChordNotes. Key handlers fill answeredChordNotes and submit either at once or through a
 * delayed handler message. submitAnswer compares the two lists position by position and records
 * statistics.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.R;
import com.zalberio.musictheory.Chord;
import com.zalberio.musictheory.Note;

import java.util.ArrayList;
import java.util.Hashtable;

import unnamed.AppUtils;
import unnamed.AudioEngine;
import unnamed.GlobalStatsDb;
import unnamed.MiscHelpers;
import unnamed.Logger2;
import unnamed.MiscUtils;
import unnamed.NavigationManager;
import unnamed.Sampling;
import unnamed.StatsEntry;
import unnamed.StringUtils;

public class ChordSpellingFragment extends DrillFragment {

  /**
   * Chords that can be asked; weightedChords, when non-empty, replaces it as the pool for random
   * picks, so that weights apply.
   */
  public final ArrayList chords = new ArrayList<>();
  public final ArrayList weightedChords = new ArrayList<>();
  /**
   * Both tables are used as sets: invertibleChordTypes is keyed by chord type, and
   * excludedInversions by inversion index (0 for root position).
   */
  public final Hashtable invertibleChordTypes = new Hashtable<>(),
      excludedInversions = new Hashtable<>();

  public Note currentChordRootNote, answeredNote;
  public ArrayList currentChordNotes, answeredChordNotes;
  /**
   * Note objects taken out of answers, kept so onNumberKey can reuse them instead of allocating
   * new ones.
   */
  public final ArrayList removedNotes = new ArrayList<>();
  /**
   * Encoded roots still to be asked: the ones digit is the note, and the tens digit is the
   * alteration code (see nextQuestion).
   */
  public ArrayList notesToBeDrilledOn;
  public int currentInversion;
  public Chord currentChord;

  /**
   * Token for the delayed submit message; incrementing it makes any message already scheduled be
   * ignored in handleDrillMessage.
   */
  public int messageUid = 0;

  @Override
  public final View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {

    View view = super.onCreateView(inflater, container, savedInstanceState);
    if (view == null) {
      return null;
    }

    Bundle savedState = getSavedBundle(savedInstanceState);

    if (!isCustomDrill) {
      // Drill 283 later doubles this to 32.
      numberOfQuestions = 16;
    }

    // This is an alias rather than a copy, so each put below fills the invertibleChordTypes field.
    Hashtable chordTypes = invertibleChordTypes;

    if (isCustomDrill) {

      Integer[] customDrillChords = customDrill.getIntegerArray("chords");
      Integer[] customDrillInversions = customDrill.getIntegerArray("inversions");
      Integer[] customDrillExcludedInversions = customDrill.getIntegerArray("excludedInversions");
      Integer[] customDrillweights = customDrill.getIntegerArray("weights");

      if (customDrillChords == null || customDrillChords.length == 0) {
        Logger2.d(
            "Not a valid custom drill set of properties: " + customDrill.serialize()
        );
        return null;
      }

      for (int i = 0; i < customDrillChords.length; i++) {
        if (customDrillweights != null && customDrillweights.length > 0) {
          // Weights are matched to chords by position, and a chord past the end of a shorter
          // weights array gets weight 1.
          int weight = customDrillweights.length > i ? customDrillweights[i] : 1;
          Chord chord = new Chord(customDrillChords[i], intervalCache);
          AppUtils.addRepeated(chords, weightedChords, chord, weight);
        } else {
          chords.add(new Chord(customDrillChords[i], intervalCache));
        }
      }

      if (customDrillInversions != null && customDrillInversions.length > 0) {
        for (Integer inversion: customDrillInversions) {
          chordTypes.put(inversion, true);
        }
        // Exclusions are read only when inversions are given, since they only matter for
        // invertible types.
        if (customDrillExcludedInversions != null) {
          for (Integer excludedInversion: customDrillExcludedInversions) {
            excludedInversions.put(excludedInversion, true);
          }
        }
      }

    } else {

      switch (classicDrill.number) {
        case 131:
          StringUtils.addChord(0, intervalCache, chords);
          break;
        case 132:
          StringUtils.addChord(1, intervalCache, chords);
          break;
        case 151:
          StringUtils.addChord(0, intervalCache, chords);
          chordTypes.put(0, true);
          break;
        case 152:
          StringUtils.addChord(1, intervalCache, chords);
          chordTypes.put(1, true);
          break;
        case 221:
          StringUtils.addChord(2, intervalCache, chords);
          break;
        case 222:
          StringUtils.addChord(3, intervalCache, chords);
          break;
        case 251:
          StringUtils.addChord(5, intervalCache, chords);
          chordTypes.put(5, true);
          break;
        case 261:
          StringUtils.addChord(8, intervalCache, chords);
          break;
        case 262:
          StringUtils.addChord(9, intervalCache, chords);
          break;
        case 241:
          StringUtils.addChord(5, intervalCache, chords);
          break;
        case 242:
          StringUtils.addChord(4, intervalCache, chords);
          break;
        case 243:
          StringUtils.addChord(6, intervalCache, chords);
          break;
        case 244:
          StringUtils.addChord(7, intervalCache, chords);
          break;
        case 283:
          chords.add(new Chord(0, intervalCache));
          chords.add(new Chord(1, intervalCache));
          chords.add(new Chord(2, intervalCache));
          chords.add(new Chord(3, intervalCache));
          chords.add(new Chord(5, intervalCache));
          chords.add(new Chord(4, intervalCache));
          chords.add(new Chord(6, intervalCache));
          chords.add(new Chord(7, intervalCache));
          StringUtils.addChords(
              8, intervalCache,
              chords,
              9, intervalCache
          );
          chordTypes.put(0, true);
          chordTypes.put(1, true);
          chordTypes.put(5, true);
          // This drill mixes many chord types, so it asks twice as many questions as the default.
          numberOfQuestions *= 2;
          break;
        default:
          // An unknown drill number is reported and navigation goes back, but setup still runs to
          // the end below.
          MiscUtils.recordException(new IllegalStateException());
          NavigationManager.getInstance().goBackOne(uuid);
          break;
      }

    }

    setupNoteWheel();

    if (savedState != null) {

      currentChordRootNote = (Note) savedState.getSerializable(
          "currentChordRootNote"
      );
      currentChordNotes = (ArrayList) savedState.getSerializable(
          "currentChordNotes"
      );
      answeredChordNotes = (ArrayList) savedState.getSerializable(
          "answeredChordNotes"
      );

      // -1 is the sentinel for "not saved", matching onSaveInstanceState, which writes the key
      // only for a non-null chord; the index is valid because chords was rebuilt above in the same
      // order.
      int chordSelector = savedState.getInt("currentChord", -1);
      if (chordSelector != -1) {
        currentChord = (Chord) chords.get(chordSelector);
      }
      chordSelector = savedState.getInt("answeredNote", -1);
      if (chordSelector != -1) {
        // answeredChordNotes must be restored before this lookup, since the index refers to that
        // list.
        answeredNote = (Note) answeredChordNotes.get(chordSelector);
      }

      currentInversion = savedState.getInt("currentInversion");

      messageUid = savedState.getInt("msgUID");
      notesToBeDrilledOn = (ArrayList) savedState.getSerializable(
          "notesToBeDrilledOn"
      );

    } else {

      currentChordRootNote = new Note();
      currentChordNotes = new ArrayList<>();
      answeredChordNotes = new ArrayList<>();
      currentInversion = 0;

      notesToBeDrilledOn = new ArrayList<>();

    }

    return view;

  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);

    outState.putSerializable("currentChordRootNote", currentChordRootNote);
    outState.putSerializable("currentChordNotes", currentChordNotes);
    outState.putSerializable("answeredChordNotes", answeredChordNotes);

    outState.putInt("msgUID", messageUid);
    outState.putInt("currentInversion", currentInversion);
    outState.putSerializable("notesToBeDrilledOn", notesToBeDrilledOn);

    if (currentChord != null) {
      outState.putInt("currentChord", chords.indexOf(currentChord));
    }
    if (answeredNote != null) {
      outState.putInt("answeredNote", answeredChordNotes.indexOf(answeredNote));
    }

  }

  @Override
  public final void nextQuestion() {

    // Moves the previous answer's notes into the reuse pool so each new question starts with an
    // empty answer.
    while (!answeredChordNotes.isEmpty()) {
      Note note = (Note) answeredChordNotes.remove(0);
      removedNotes.add(note);
    }

    super.nextQuestion();

    // Example: with 16 questions the threshold is 16*25/100 = 4, so from the fifth question on,
    // the whole list can be drawn from.
    boolean fillDrillSquare = (
        drillStats.numberOfQuestions >= numberOfQuestions * 25 / 100
    );
    if (notesToBeDrilledOn.isEmpty()) {
      fillDrillNumbers(notesToBeDrilledOn);
    }
    // Before that threshold, when more than 10 entries remain, the last 10 are held back; for
    // example, with 25 entries only indexes 0 to 14 can be drawn.
    int drillNumber = random.nextInt(
        (fillDrillSquare || notesToBeDrilledOn.size() <= 10) ?
            notesToBeDrilledOn.size() : notesToBeDrilledOn.size() - 10
    );
    drillNumber = (Integer) notesToBeDrilledOn.remove(drillNumber);

    // Decoding example: 23 gives note 3 and code 2, which maps to alteration -1; 14 gives note 4
    // with alteration 1; 5 gives note 5 with alteration 0.
    currentChordRootNote.setNote(drillNumber % 10);
    drillNumber /= 10;
    currentChordRootNote.setAlteration(drillNumber == 2 ? -1 : drillNumber);
    currentChordRootNote.setOctave(3);

    if (!weightedChords.isEmpty()) {
      currentChord = (Chord) weightedChords.get(
          random.nextInt(weightedChords.size())
      );
    } else {
      currentChord = (Chord) chords.get(random.nextInt(chords.size()));
    }

    // Fills currentChordNotes in root position; any inversion is applied to that list below.
    currentChord.getNotes(currentChordRootNote, currentChordNotes);

    if (invertibleChordTypes.get(currentChord.getType()) != null) {
      if (isCustomDrill && !excludedInversions.isEmpty()) {
        // This redraws until it lands on an inversion not in excludedInversions, unless every
        // index from 0 to size - 1 is listed, in which case the first draw is kept.
        boolean anyAllowed = false;
        for (int k = 0; k < currentChordNotes.size() && !anyAllowed; k++) {
          anyAllowed = excludedInversions.get(k) == null;
        }
        do {
          currentInversion = random.nextInt(currentChordNotes.size());
        } while (anyAllowed && excludedInversions.get(currentInversion) != null);
      } else {
        currentInversion = random.nextInt(currentChordNotes.size());
      }
      // In these classic drills, root position is drawn again half of the time
      if (!isCustomDrill && currentInversion == 0) {
        switch (classicDrill.number) {
          case 151:
          case 152:
          case 251:
            if (random.nextInt(2) == 0) {
              currentInversion = random.nextInt(currentChordNotes.size());
            }
            break;
        }
      }
      if (currentInversion > 0) {
        Chord.invert(currentChordNotes, currentInversion);
      }
    }

    updateQuestionText();

  }

  @Override
  public final void onNumberKey(int number) {
    // Input is accepted only while answering (0) or while waiting for the delayed submit (1), and
    // only until the answer has as many notes as the chord.
    if (status == 0 || status == 1) {
      if (answeredChordNotes.size() < currentChordNotes.size()) {
        if (!removedNotes.isEmpty()) {
          // Reuses the most recently pooled Note; its alteration is reset below so an accidental
          // from an earlier answer does not carry over.
          answeredNote = (Note) removedNotes.remove(removedNotes.size() - 1);
          if (answeredNote != null) {
            answeredNote.setNote(number);
          } else {
            answeredNote = new Note(number);
          }
        } else {
          answeredNote = new Note(number);
        }
        answeredNote.setAlteration(0);
        answeredChordNotes.add(answeredNote);
        updateAnswerText();
        // When the last note is entered, submission is delayed 1600 ms so an accidental can still
        // be added; the message carries the new messageUid so that a later undo, which increments
        // it, cancels this submission.
        if (currentChordNotes.size() <= answeredChordNotes.size()) {
          updateResponseTime();
          messageUid++;
          int i = messageUid;
          DrillFragment.DrillHandler handler = this.handler;
          handler.scheduleMessage(handler.obtainMessage(1, i, 0), 1600L);
          status = 1;
        }
      }
    }
  }

  @Override
  public final void onArrowKey(int key) {
    // An arrow key sets the alteration of the last entered note; once the answer is complete it
    // submits immediately, without waiting for the timer.
    if (status < 6 && status > -1) {
      if (answeredNote != null) {
        answeredNote.setAlteration(key);
        updateAnswerText();
        if (currentChordNotes.size() <= answeredChordNotes.size()) {
          // The response time was already recorded when the last note was entered, so it is
          // updated again only when an actual accidental was added.
          if (key != 0) {
            updateResponseTime();
          }
          submitAnswer();
        }
      }
    }
  }

  @Override
  public final boolean isRefreshable() {
    // While a complete answer is waiting for its timer, a refresh submits it at once as natural
    // and reports handled.
    if (status == 1 &&
        currentChordNotes.size() <= answeredChordNotes.size()) {
      onArrowKey(0);
      return true;
    }
    return super.isRefreshable();
  }

  @Override
  public final void handleDrillMessage(Message msg) {
    if (msg.what == 1) {
      if (status == 1) {
        // Stale messages whose token no longer matches messageUid, or that arrive after the status
        // has left 1, are dropped.
        if (msg.arg1 == messageUid) {
          queueNaturalHelper();
          submitAnswer();
        }
      }
    } else {
      super.handleDrillMessage(msg);
    }
  }

  public final void submitAnswer() {

    // An answer counts as correct only if it has the same length and every note matches in order,
    // so the notes of an inverted chord must be spelled from the inverted bass upward.
    boolean correct = currentChordNotes.size() == answeredChordNotes.size();
    if (correct) {
      for (int i = 0; i < currentChordNotes.size(); i++) {
        if (!((Note) currentChordNotes.get(i)).equals((Note) answeredChordNotes.get(i), false)) {
          correct = false;
          break;
        }
      }
    }

    if (correct && app.appInfo.playNotesInSpellingDrills) {
      advanceFrequencyBank();
    }

    // Statistics are grouped per chord type, with right and wrong counters and, for invertible
    // types, extra counters per inversion below.
    String directoryKey = currentChord.getType() + "";
    initItem(
        directoryKey,
        currentChord.getName("{", "}", true),
        currentChord.getType(),
        "right", "wrong"
    );

    incrementItemCount(directoryKey, correct ? "right" : "wrong");

    Integer chordType = currentChord.getType();
    if (invertibleChordTypes.get(chordType) != null) {
      incrementItemCount(directoryKey,
          correct ?
              Sampling.withSuffix(currentInversion, "_right") :
              Sampling.withSuffix(currentInversion, "_wrong"),
          correct ?
              Sampling.withSuffix(currentInversion, "_wrong") :
              Sampling.withSuffix(currentInversion, "_right")
      );
    }

    StatsEntry statsEntry = new StatsEntry();
    statsEntry.key = currentChord.getType();
    statsEntry.isChord = true;
    // Non-invertible types are always stored as inversion 0, whatever currentInversion holds from
    // an earlier question.
    statsEntry.inversion =
        (invertibleChordTypes.get(chordType) != null) ?
            currentInversion : 0;
    statsEntry.isSpelling = true;
    statsEntry.isHarmonic = true;
    statsEntry.isCorrect = correct;
    statsEntry.drillType = 4;
    statsEntry.drillNumber = getDrillNumber();
    statsEntry.responseTime = currentQuestion.responseTime;
    statsEntry.dateTime = System.currentTimeMillis();

    GlobalStatsDb.getInstance(activity).insertEntry(statsEntry, true);

    onQuestionAnswered(correct, false);

  }

  @Override
  public final void onReplay(boolean replay) {
    AudioEngine engine = app.getAudioSession();
    // Plays the expected notes as a sequence rather than the user's answer; the first argument is
    // true when any non-zero chord sustain mode is set.
    engine.playNoteSequence(
        app.appInfo.chordSustainMode != 0,
        435,
        engine.getLatencyMs(),
        currentChordNotes
    );
  }

  @Override
  public final String getQuestion() {
    String s = String.format(
        getResources().getString(R.string.CS_question),
        currentChordRootNote.getName(app.appInfo.noteNames, false, "[", "]"),
        currentChord.getType() == 0 ? "" : currentChord.getName("{", "}", false)
    );
    if (invertibleChordTypes.get(currentChord.getType()) != null) {
      // When every chord in the pool is invertible (for example drill 151, with one chord and one
      // invertible type), root position is named explicitly as well; otherwise only real
      // inversions are named.
      boolean allInversions = (chords.size() == invertibleChordTypes.size());
      if (currentInversion != 0 || allInversions) {
        s = String.format(
            getResources().getString(R.string.CS_inversion_question),
            currentChordRootNote.getName(app.appInfo.noteNames, false, "[", "]"),
            currentChord.getType() == 0 ? "" : currentChord.getName("{", "}", false),
            MiscHelpers.getChordInversionName(currentInversion, getResources(), false)
        );
      }
    }
    return s;
  }

  @Override
  public final String getCorrectAnswer() {
    String s = "";
    for (int i = 0; i < currentChordNotes.size(); i++) {
      if (i != 0) {
        s += ' ';
      }
      // Each expected note that differs from the note entered at the same position is shown in
      // bold.
      boolean correct = ((Note) currentChordNotes.get(i)).equals((Note) answeredChordNotes.get(i), false);
      s += (!correct ? "<b>" : "") +
          ((Note) currentChordNotes.get(i)).getName(app.appInfo.noteNames, false, "[", "]") +
          (!correct ? "</b>" : "");
    }
    return s;
  }

  @Override
  public final String getAnswerFeedback() {
    if (status == 0 || status == 1) {
      String s = "";
      boolean first = true;
      for (Object item: answeredChordNotes) {
        Note note = (Note) item;
        if (first) {
          first = false;
        } else {
          s += ", ";
        }
        s +=
            note.getName(app.appInfo.noteNames, false, "[", "]");
      }
      // The correct button works as an undo here, so it is enabled only while at least one note
      // has been entered.
      correctButton.setEnabled(!s.isEmpty());
      // The trailing ellipsis marks the answer as still in progress.
      return s + '\u2026';
    } else {
      return super.getAnswerFeedback();
    }
  }

  @Override
  public final void onCorrectAnswerHelper() {
    super.onCorrectAnswerHelper();
    if (!answeredChordNotes.isEmpty()) {
      if (status == 0 || status == 1) {
        // Undo: incrementing the token cancels any pending timed submission, the status goes back
        // to 0 so input is accepted again, and the removed note goes back to the reuse pool.
        messageUid++;
        status = 0;
        answeredChordNotes.remove(answeredNote);
        removedNotes.add(answeredNote);
        if (!answeredChordNotes.isEmpty()) {
          // The remaining note returned here becomes the target for later arrow keys.
          answeredNote = (Note) StringUtils.getFromEnd(answeredChordNotes, 1);
        } else {
          answeredNote = null;
        }
        updateAnswerText();
      }
    }
  }

}
