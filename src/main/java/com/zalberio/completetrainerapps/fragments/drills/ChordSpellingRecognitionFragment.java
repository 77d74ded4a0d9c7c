/*
 * Runs a drill in which a chord is shown as spelled note names and the user names its type, its
 * inversion, or both. onCreateView fills availableChords and the inversion settings from a custom
 * drill or a fixed classic set, picks the answer wheel, and restores the question from the saved
 * bundle. nextQuestion draws a root, chord and inversion and spells currentChordNotes.
 * onHintRequested and onInversionAnswer gather the one or two parts of the answer through status,
 * then call checkAnswer, which scores the answer, records statistics and hands off to
 * onQuestionAnswered. onSaveInstanceState writes the same keys that onCreateView reads back.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.os.Bundle;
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
import unnamed.StatsEntry;

public class ChordSpellingRecognitionFragment extends DrillFragment {
  /**
   * Weighted draw pool: nextQuestion picks from this list whenever it is non-empty and from
   * availableChords otherwise.
   */
  public final ArrayList<Chord> preferredChords;
  public final ArrayList<Chord> availableChords;
  /**
   * Keys are the ids that may carry an inversion. The values are always true, so only key presence
   * is ever tested.
   */
  public final Hashtable<Integer, Boolean> inversionTypes;
  /**
   * Inversion numbers a custom drill forbids. They are only honoured while at least one inversion
   * of the drawn chord stays allowed.
   */
  public final Hashtable<Integer, Boolean> excludedInversions;
  public Note currentChordRootNote, previousChordRootNote;
  /**
   * inversionLevel 0 means only the chord type is asked. Any positive value adds an inversion
   * question and is passed on to the wheel setup.
   */
  public int currentInversion, inversionLevel, previousChordType,
      previousChordInversion, answeredChordType, answeredChordInversion;
  public Chord currentChord, checkChord;
  public ArrayList<Note> currentChordNotes, checkNotes;

  public ChordSpellingRecognitionFragment() {
    preferredChords = new ArrayList<Chord>();
    availableChords = new ArrayList<Chord>();
    inversionTypes = new Hashtable<Integer, Boolean>();
    excludedInversions = new Hashtable<Integer, Boolean>();
    inversionLevel = 0;
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view =
        super.onCreateView(inflater, container, savedInstanceState);

    if (view == null) {
      return null;
    }

    Bundle savedBundle = getSavedBundle(savedInstanceState);

    // Custom drills need at least one chord id. Inversions, exclusions and weights are optional.
    if (isCustomDrill) {
      Integer[] chords = customDrill.getIntegerArray("chords");
      Integer[] inversions = customDrill.getIntegerArray("inversions");
      Integer[] excludedInversionsPresets = customDrill.getIntegerArray("excludedInversions");
      Integer[] weights = customDrill.getIntegerArray("weights");

      if (chords == null || chords.length == 0) {
        Logger2.d(
            "Not a valid custom drill set of properties: ".concat(customDrill.serialize()));
        return null;
      }

      for (int i = 0; i < chords.length; i++) {
        if (weights != null && weights.length > 0) {
          // A weights array shorter than chords gives the remaining chords weight 1. For example,
          // weights [3] with three chords weighs them 3, 1, 1.
          int weight = weights.length > i ? weights[i] : 1;
          Chord chord = new Chord(chords[i], intervalCache);
          // With weights present, both lists and the weight go to AppUtils.addRepeated. Without
          // weights, each chord is added once to availableChords only.
          AppUtils.addRepeated(availableChords, preferredChords, chord, weight);
        } else {
          availableChords.add(new Chord(chords[i], intervalCache));
        }
      }

      if (inversions != null && inversions.length > 0) {
        int highestInversionId = 0;
        for (int i : inversions) {
          inversionTypes.put(i, true);
          if (i > highestInversionId) {
            highestInversionId = i;
          }
        }
        // The highest inversion id decides the level. For example, {0, 1} gives 2 and {0, 5} gives
        // 3.
        if (highestInversionId < 4) {
          inversionLevel = 2;
        } else {
          inversionLevel = 3;
        }

        // Exclusions are read only when inversions are configured, because without inversions
        // nextQuestion never draws one.
        if (excludedInversionsPresets != null) {
          for (int i : excludedInversionsPresets) {
            excludedInversions.put(i, true);
          }
        }
      }
    } else if (classicDrill.number == 284) {
      availableChords
          .add(new Chord(0, intervalCache));
      availableChords
          .add(
              new Chord(1, intervalCache));
      availableChords
          .add(new Chord(2, intervalCache));
      availableChords
          .add(new Chord(3, intervalCache));
      availableChords
          .add(new Chord(5, intervalCache));
      availableChords
          .add(new Chord(4, intervalCache));
      availableChords
          .add(new Chord(6, intervalCache));
      availableChords
          .add(new Chord(7, intervalCache));
      availableChords
          .add(new Chord(8, intervalCache));
      availableChords.add(
          new Chord(
              9,
              intervalCache));
      inversionTypes.put(0, true);
      inversionTypes.put(1, true);
      inversionTypes.put(5, true);
      inversionLevel = 3;
    } else {
      MiscUtils.recordException(new IllegalStateException());
      NavigationManager.getInstance().goBackOne(uuid);
    }

    // Set up the answer buttons
    if (inversionLevel > 0 && availableChords.size() == 1) {
      setupIntervalWheel(inversionLevel);
    } else {
      setupNumberWheel(availableChords, inversionLevel);
    }

    if (savedBundle != null) {
      currentInversion = savedBundle.getInt("currentInversion");
      currentChordRootNote =
          (Note)savedBundle.getSerializable("currentChordRootNote");
      previousChordRootNote =
          (Note)savedBundle.getSerializable("previousChordRootNote");
      currentChordNotes =
          (ArrayList<Note>)savedBundle.getSerializable("currentChordNotes");
      previousChordType = savedBundle.getInt("previousChordType");
      previousChordInversion = savedBundle.getInt("previousChordInversion");
      answeredChordType = savedBundle.getInt("answeredChordType");
      answeredChordInversion = savedBundle.getInt("answeredChordInversion");
      // The chord is saved as an index into availableChords, with -1 when absent. This works
      // because the list is rebuilt above in the same order before the lookup.
      int chord = savedBundle.getInt("currentChord", -1);
      if (chord != -1) {
        currentChord = availableChords.get(chord);
      }
    } else {
      currentInversion = 0;
      currentChordRootNote = new Note();
      previousChordRootNote = new Note();
      currentChordNotes = new ArrayList<Note>();
    }

    return view;
  }

  /**
   * Builds a verdict from answeredChordType and answeredChordInversion against the current
   * question, then updates the per-chord counters, stores a StatsEntry and reports the result.
   */
  public final void checkAnswer() {
    updateResponseTime();

    boolean guessedRight = false;
    if (inversionLevel > 0) {
      // With a single chord only the inversion is asked, so only the inversion is compared.
      if (availableChords.size() == 1) {
        guessedRight = answeredChordInversion == currentInversion;
      } else {
        guessedRight = answeredChordType == currentChord.getType() &&
            answeredChordInversion == currentInversion;
        if (!guessedRight) {
          // Another chord and inversion spelled with the same notes also counts as right
          if (checkChord == null) {
            // The answer-checking chord and its note list are created on first use and reused
            // afterwards, with only the type changed.
            checkChord = new Chord(answeredChordType, intervalCache);
            checkNotes = new ArrayList<Note>();
          } else {
            checkChord.setType(answeredChordType);
          }
          try {
            // Rebuilds the answered chord from one of the shown notes. Inversion 0 uses the first
            // note; otherwise the note at size minus inversion is used, so with three notes and
            // inversion 1 it is index 2. The answer counts as right when every note matches in
            // order.
            checkChord
                .getPosition(
                    currentChordNotes
                        .get(answeredChordInversion == 0 ? 0 : currentChordNotes
                            .size() - answeredChordInversion),
                    answeredChordInversion,
                    0,
                    checkNotes,
                    null);
            if (currentChordNotes.size() == checkNotes.size()) {
              guessedRight = true;
              for (int i = 0; i < currentChordNotes.size(); i++) {
                if (!currentChordNotes.get(i).equals(checkNotes.get(i), false)) {
                  guessedRight = false;
                  break;
                }
              }
            }
          } catch (IllegalStateException | IllegalArgumentException
              | ArrayIndexOutOfBoundsException e) {
          }
        }
      }
    } else {
      guessedRight = answeredChordType == currentChord.getType();
    }

    if (guessedRight) {
      if (app.appInfo.playNotesInSpellingDrills) {
        advanceFrequencyBank();
      }
    }

    String item = String.valueOf(currentChord.getType());
    String name =
        currentChord.getName("{", "}", true);
    initItem(
        item,
        name,
        currentChord.getType(),
        "right",
        "wrong");

    // Each chord type keeps right and wrong counters, created by initItem just before.
    incrementItemCount(item, guessedRight ? "right"
        : "wrong");

    // Per-inversion counters are kept only when the chord type is a key of inversionTypes. The
    // same test sets the inversion stored in the entry, which is 0 otherwise.
    if (inversionTypes.get(currentChord.getType()) != null) {
      String subItem =
          guessedRight ? currentInversion + "_right"
              : currentInversion + "_wrong";
      String oppositeSubItem =
          guessedRight ? currentInversion + "_wrong"
              : currentInversion + "_right";
      incrementItemCount(item, subItem, oppositeSubItem);
    }

    StatsEntry entry = new StatsEntry();
    entry.key = currentChord.getType();
    entry.isChord = true;
    entry.inversion =
        inversionTypes.get(currentChord.getType()) != null ? currentInversion
            : 0;
    entry.isSpellingRecognition = true;
    entry.isHarmonic = true;
    entry.isCorrect = guessedRight;
    entry.drillType = 6;
    entry.drillNumber = getDrillNumber();
    entry.responseTime = currentQuestion.responseTime;
    entry.dateTime = System.currentTimeMillis();
    GlobalStatsDb.getInstance(activity).insertEntry(entry, true);

    onQuestionAnswered(guessedRight, false);
  }

  @Override
  public final void onSaveInstanceState(Bundle savedInstanceState) {
    // Save the current question
    super.onSaveInstanceState(savedInstanceState);

    savedInstanceState.putInt("currentInversion", currentInversion);
    savedInstanceState.putSerializable("currentChordRootNote",
        currentChordRootNote);
    savedInstanceState.putSerializable("previousChordRootNote",
        previousChordRootNote);
    savedInstanceState.putInt("previousChordType", previousChordType);
    savedInstanceState.putInt("previousChordInversion", previousChordInversion);
    savedInstanceState.putInt("answeredChordType", answeredChordType);
    savedInstanceState.putInt("answeredChordInversion", answeredChordInversion);
    savedInstanceState.putSerializable("currentChordNotes", currentChordNotes);
    // Only the chord's position in availableChords is saved. onCreateView treats the missing key
    // as -1 and leaves currentChord unset.
    if (currentChord != null) {
      savedInstanceState.putInt("currentChord",
          availableChords.indexOf(currentChord));
    }
  }

  @Override
  public final String getAnswerFeedback() {
    // Chord answered, inversion still pending
    if (status == 5) {
      return Chord.getName(answeredChordType) + "…";
    }

    // Inversion answered, chord still pending
    if (status == 4) {
      String intervalName =
          MiscHelpers.getChordInversionName(
              answeredChordInversion,
              getResources(),
              false);
      // Upper-cases only the first character, using the app locale, before the ellipsis marks that
      // the chord part is still awaited.
      intervalName =
          intervalName.substring(0, 1).toUpperCase(app.locale)
              + intervalName.substring(1);
      return (intervalName + "…");
    }

    return super.getAnswerFeedback();
  }

  @Override
  public final String getCorrectAnswer() {
    // Mirrors the three question kinds: inversion only, chord plus inversion when the chord type
    // accepts inversions, or the chord name alone.
    if (inversionLevel > 0) {
      if (availableChords.size() == 1) {
        return MiscHelpers.getChordInversionName(currentInversion, getResources(), false);
      } else {
        String name =
            currentChord.getName("{", "}", true);
        Integer chordType = currentChord.getType();
        if (inversionTypes.containsKey(chordType)) {
          return new StringBuilder(name).append(", ").append(
              MiscHelpers.getChordInversionName(currentInversion, getResources(), false)).toString();
        } else {
          return name;
        }
      }
    } else {
      return
          currentChord.getName("{", "}", true);
    }
  }

  @Override
  public final String getQuestion() {
    // Joins the spelled note names with single spaces, for example "C E G", and puts them into the
    // question string that matches the current question kind.
    String notes = "";
    for (int i = 0; i < currentChordNotes.size(); i++) {
      if (i != 0) {
        notes += " ";
      }
      notes +=
          currentChordNotes.get(i).getName(app.appInfo.noteNames, false, "[", "]");
    }

    int questionStringId = R.string.CSR_question;
    if (inversionLevel > 0) {
      if (availableChords.size() == 1) {
        questionStringId = R.string.CSR_inversion_question;
      } else {
        questionStringId = R.string.CSR_chord_inversion_question;
      }
    }

    return String.format(getResources()
            .getString(questionStringId), notes);
  }

  @Override
  public final void nextQuestion() {
    super.nextQuestion();
    // Reset so that a chord answered without an inversion step is compared against inversion 0,
    // the value nextQuestion sets for such chords.
    answeredChordInversion = 0;
    int negativeExponent = 3;
    // Integer arithmetic: with 20 questions, double alterations are allowed from question 5
    // onward. Before that, the root's alteration is forced to 0.
    boolean allowDoubleAlterations =
        drillStats.numberOfQuestions >= numberOfQuestions * 25 / 100;
    // The previous question is saved only after the first one, since currentChord is not set
    // before then.
    if (drillStats.numberOfQuestions > 0) {
      currentChordRootNote.cloneInto(previousChordRootNote);
      previousChordType = currentChord.getType();
      previousChordInversion = currentInversion;
    }
    do {
      randomizeNote(currentChordRootNote, negativeExponent, negativeExponent);
      if (!allowDoubleAlterations) {
        currentChordRootNote.setAlteration(0);
      }
      if (!preferredChords.isEmpty()) {
        currentChord = preferredChords.get(random.nextInt(preferredChords.size()));
      } else {
        currentChord = availableChords.get(random.nextInt(availableChords.size()));
      }
      if (inversionLevel > 0 && inversionTypes.containsKey(
          currentChord.getType())) {
        // Redraws until the drawn inversion is not excluded, unless all are. Inversions range from
        // 0 to the number of intervals, inclusive.
        if (isCustomDrill && !excludedInversions.isEmpty()) {
          boolean anyAllowed = false;
          // Inversions run from 0 to the number of intervals. If every one of them is excluded,
          // anyAllowed stays false and the redraw loop below runs once, so it cannot spin forever.
          for (int k = 0; k <= currentChord.getIntervals().size() && !anyAllowed; k++) {
            anyAllowed = excludedInversions.get(k) == null;
          }
          do {
            currentInversion =
                random.nextInt(currentChord.getIntervals().size() + 1);
          } while (anyAllowed && excludedInversions.get(currentInversion) != null);
        } else {
          currentInversion =
              random.nextInt(currentChord.getIntervals().size() + 1);
        }
      } else {
        currentInversion = 0;
      }
    } while (drillStats.numberOfQuestions > 0 &&
        previousChordType == currentChord.getType() &&
        previousChordInversion == currentInversion &&
        currentChordRootNote.equals(previousChordRootNote));

    // getPosition writes the spelled notes into currentChordNotes, which getQuestion, checkAnswer
    // and onReplay all read.
    currentChord.getPosition(
        currentChordRootNote,
        currentInversion,
        0,
        currentChordNotes,
        null);

    updateQuestionText();
  }

  @Override
  public final void onHintRequested(int chordType) {
    // Answers are accepted only while waiting for a first answer (status 0) or for the second half
    // (4 or 5). All other states ignore the input.
    if (status != 0 &&
        status != 4 &&
        status != 5) {
      return;
    }
    answeredChordType = chordType;
    // The answer is checked at once if the inversion is already in, if no inversion is asked, or
    // if this chord type has no inversions.
    if (status == 4 ||
        inversionLevel == 0 ||
        !inversionTypes.containsKey(chordType)) {
      checkAnswer();
    } else {
      // Wait for the inversion
      status = 5;
      updateAnswerText();
    }
  }

  @Override
  public final void onInversionAnswer(int inversion) {
    if (status != 0 &&
        status != 4 &&
        status != 5) {
      return;
    }
    answeredChordInversion = inversion;
    // The answer is checked at once if the chord is already chosen or if there is only one chord,
    // where the inversion is the whole answer.
    if (status == 5 ||
        availableChords.size() == 1) {
      checkAnswer();
    } else {
      // Wait for the chord
      status = 4;
      updateAnswerText();
    }
  }

  @Override
  public final void onReplay(boolean slushy) {
    AudioEngine audioEngine = app.getAudioSession();
    // Plays the current spelled notes. Sustain is enabled whenever chordSustainMode is non-zero.
    audioEngine.playNoteSequence(app.appInfo.chordSustainMode != 0, 435, audioEngine.getLatencyMs(), currentChordNotes);
  }
}
