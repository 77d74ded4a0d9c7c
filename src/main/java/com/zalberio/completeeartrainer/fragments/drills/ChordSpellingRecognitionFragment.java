/*
 * Shows the spelled notes of a chord built on a random root and asks the learner to name its type
 * and, in inversion modes, its inversion. onCreateView fills the chord pool and inversion tables
 * from custom drill data or a fixed level, picks a wheel and restores question state.
 * startNextQuestion draws a root, chord and inversion into the shared current fields and computes
 * currentChordNotes, which the prompt, replay and grading all read. Wheel callbacks gather the
 * answer, in two steps through status 5 or 4 when both parts are asked, and checkAnswer grades it,
 * records stats and a DrillResult, then submits. onSaveInstanceState writes the keys that
 * onCreateView reads back.
 */
package com.zalberio.completeeartrainer.fragments.drills;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.R;
import lib.base.app.util.Utils;
import lib.music.drill.DrillResult;
import lib.music.drill.Player;
import lib.music.drill.ResultStore;
import lib.music.theory.Chord;
import lib.music.theory.Note;

import java.util.ArrayList;
import java.util.Hashtable;

// Chord spelling recognition
public class ChordSpellingRecognitionFragment extends DrillFragment {

  @Override
  public String getQuestionText() {
    // Status 5 is set once a chord type was picked and its inversion is still awaited, so the type
    // is shown as a partial answer; status 4 is the reverse, set when the inversion was picked
    // first.
    if(status == 5) {
      return Chord.getName(answeredChordType)+"\u2026";
    } else if(status == 4) {
      String rootText = Utils.getInversionName(answeredChordInversion, A());
      // Only the first character is upper-cased, using the app locale, so the rest of the
      // inversion name keeps its case.
      String rootTextCaptialized = rootText.substring(0, 1).toUpperCase(app.locale) + rootText.substring(1);
      return rootTextCaptialized+"\u2026";
    } else {
      return super.getQuestionText();
    }
  }

  @Override
  public String getAnswerText() {
    String chord = "";
    // With one chord in the pool only the inversion is asked, so the answer is just its name;
    // otherwise the inversion follows the chord name only for types listed in inversions.
    if(inversionMode > 0) {
      if(chords.size() == 1) {
        chord = Utils.getInversionName(currentInversion, A());
      } else {
        chord += Chord.getFormattedName(currentChord.type, "{", "}", true);
        if(inversions.containsKey(currentChord.type))
          chord += ", "+Utils.getInversionName(currentInversion, A());
      }
    } else {
      chord += Chord.getFormattedName(currentChord.type, "{", "}", true);
    }
    return chord;
	}

	@Override
  public String getQuestionPrompt() {
    String noteNames = "";
    // Joins the names with single spaces and no trailing space, so three notes give name name
    // name, each formatted by the user's note-naming preference.
    for(int i = 0; i < currentChordNotes.size(); i++) {
      if(i != 0)
        noteNames += " ";
      noteNames += currentChordNotes.get(i).getName(app.preferences.noteNaming, false, "[", "]");
    }

    int resId;
    // Picks the same three cases as getAnswerText: inversion only, chord plus inversion, or chord
    // only.
    if(inversionMode > 0 && chords.size() == 1) {
      resId = R.string.CSR_inversion_question;
    } else if(inversionMode > 0) {
      resId = R.string.CSR_chord_inversion_question;
    } else {
      resId = R.string.CSR_question;
    }
    return String.format(A().getString(resId), noteNames);
  }

  /**
   * Chord types offered on the wheel; the saved currentChord index points into this list, so its
   * order must be the same on every rebuild.
   */
  public ArrayList<Chord> chords = new ArrayList<Chord>();
  /**
   * Filled through Utils.addWeighted only when a custom drill carries weights; startNextQuestion
   * draws from it instead of chords whenever it is non-empty.
   */
  public ArrayList<Chord> weightedChords = new ArrayList<Chord>();
  /**
   * Keys are chord types whose inversion is also asked; values are always true, and only key
   * presence is ever tested.
   */
  public Hashtable<Integer, Boolean> inversions = new Hashtable<Integer, Boolean>();
  /**
   * Keys are inversion indices skipped by the custom-drill draw; as with inversions, only presence
   * matters.
   */
  public Hashtable<Integer, Boolean> excludedInversions = new Hashtable<Integer, Boolean>();
  /**
   * 0 turns inversions off; custom drills set 2 when the highest listed type is below 4 and 3
   * otherwise, and level 284 sets 3.
   */
  public int inversionMode = 0;

  public Chord currentChord;
  public int currentInversion;
  public Note currentChordRootNote;
  /**
   * The previous root, type and inversion let the draw loop reject an exact repeat of the last
   * question.
   */
  public Note previousChordRootNote;
  public int previousChordType;
  public int previousChordInversion;
  public ArrayList<Note> currentChordNotes;

  /**
   * Partial answer held between the two selection steps; answeredChordInversion is reset to 0 at
   * each new question.
   */
  public int answeredChordType;
  public int answeredChordInversion;
  /**
   * Built on the first wrong chord-plus-inversion answer and reused afterwards, with only its type
   * changed.
   */
  public Chord answeredChord;
  public ArrayList<Note> answeredChordNotes;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    if(view == null)
      return null;

    // Without a saved state, fall back to the one stored in the arguments
    Bundle userData = savedInstanceState;
    Bundle arguments = h;
    if(arguments != null && userData == null)
      userData = arguments.getBundle("savedInstanceState");

    if(isCustomDrill) {
      Integer[] typesCustom = customDrillData.getIntegerArray("chords");
      Integer[] inversionsCustom = customDrillData.getIntegerArray("inversions");
      Integer[] excludedInversionsCustom = customDrillData.getIntegerArray("excludedInversions");
      Integer[] weightsCustom = customDrillData.getIntegerArray("weights");
      // At least one chord type is required, since every question draws from this pool; the
      // serialized data goes into the exception message.
      if(typesCustom == null || typesCustom.length == 0)
        throw new IllegalStateException("Not a valid custom drill set of properties: "+customDrillData.serialize());

      for(int i = 0; i < typesCustom.length; i++) {
        if(weightsCustom != null && weightsCustom.length > 0) {
          // Missing trailing weights default to 1, e.g. three types with weights [2] give 2, 1, 1;
          // with no weights at all the plain list is used and weightedChords stays empty.
          int weight = (weightsCustom.length > i) ? weightsCustom[i] : 1;
          Utils.addWeighted(chords, weightedChords, new Chord(typesCustom[i], wheelState), weight);
        } else {
          chords.add(new Chord(typesCustom[i], wheelState));
        }
      }

      // Inversion settings, including the excluded ones, apply only when at least one chord type
      // is listed for them.
      if(inversionsCustom != null && inversionsCustom.length > 0) {
        int max = 0;
        for(int i = 0; i < inversionsCustom.length; i++) {
          inversions.put(inversionsCustom[i], true);
          if(inversionsCustom[i] > max)
            max = inversionsCustom[i];
        }
        // e.g. types [0, 5] give max 5 and mode 3, while [0, 1] give mode 2.
        if(max < 4) {
          inversionMode = 2;
        } else {
          inversionMode = 3;
        }

        if(excludedInversionsCustom != null && excludedInversionsCustom.length > 0)
          for(int i = 0; i < excludedInversionsCustom.length; i++)
            excludedInversions.put(excludedInversionsCustom[i], true);
      }
    } else {
      // Built-in levels are keyed by drill id; an unknown id is reported and goBack is called, and
      // the method carries on with an empty chord list.
      switch(levelDrill.id) {
        case 284:
          // List order, not the type number, fixes each chord's saved index, so type 5 sits before
          // type 4 here.
          chords.add(new Chord(0, wheelState));
          chords.add(new Chord(1, wheelState));
          chords.add(new Chord(2, wheelState));
          chords.add(new Chord(3, wheelState));
          chords.add(new Chord(5, wheelState));
          chords.add(new Chord(4, wheelState));
          chords.add(new Chord(6, wheelState));
          chords.add(new Chord(7, wheelState));
          chords.add(new Chord(8, wheelState));
          chords.add(new Chord(9, wheelState));
          inversions.put(0, true);
          inversions.put(1, true);
          inversions.put(5, true);
          inversionMode = 3;
          break;
        
        default:
          Utils.reportException(new IllegalStateException());
          activity.goBack();
      }
    }

    // A single-chord pool needs only inversion choices, so the simple wheel replaces the item
    // wheel.
    if(inversionMode > 0 && chords.size() == 1) {
      showSimpleWheel(inversionMode);
    } else {
      showItemWheel(chords, inversionMode);
    }

    // Reads back the keys written by onSaveInstanceState; currentChord is found by index in the
    // chords list just rebuilt, and -1 leaves it null.
    if(userData != null) {
      currentInversion = userData.getInt("currentInversion");
      currentChordRootNote = (Note) userData.getSerializable("currentChordRootNote");
      previousChordRootNote = (Note) userData.getSerializable("previousChordRootNote");
      currentChordNotes = (ArrayList<Note>) userData.getSerializable("currentChordNotes");
      previousChordType = userData.getInt("previousChordType");
      previousChordInversion = userData.getInt("previousChordInversion");
      answeredChordType = userData.getInt("answeredChordType");
      answeredChordInversion = userData.getInt("answeredChordInversion");
      int currentChordIndex = userData.getInt("currentChord", -1);
      if(currentChordIndex != -1)
        currentChord = chords.get(currentChordIndex);
    } else {
      // New Note objects are needed because startNextQuestion changes them in place through
      // randomizeNote and copyTo.
      currentInversion = 0;
      currentChordRootNote = new Note();
      previousChordRootNote = new Note();
      currentChordNotes = new ArrayList<Note>();
    }

    return view;
  }

  @Override
  public void startNextQuestion() {
    super.startNextQuestion();
    answeredChordInversion = 0;

    // Higher octaves unlock after a quarter of the questions, e.g. questionTotal 20 allows them
    // from number 5; integer division truncates, so 10 questions give 2.
    boolean allowHigherOctaves = progress.number >= (questionTotal * 25 / 100);

    // From the second question on, the outgoing question is copied into the previous fields before
    // the root note is overwritten.
    if(progress.number > 0) {
      currentChordRootNote.copyTo(previousChordRootNote);
      previousChordType = currentChord.type;
      previousChordInversion = currentInversion;
    }

    // Redraws until root, type and inversion are not all equal to the previous question; the first
    // question accepts any draw.
    do {
      randomizeNote(currentChordRootNote, 3, 3);
    	if(!allowHigherOctaves) {
        currentChordRootNote.setOctave(0);
      }

      if(weightedChords.size() > 0) {
        currentChord = weightedChords.get(random.nextInt(weightedChords.size()));
      } else {
        currentChord = chords.get(random.nextInt(chords.size()));
      }

      if(inversionMode > 0 && inversions.containsKey(currentChord.type)) {
        if(isCustomDrill && excludedInversions.size() > 0) {
          // A chord with n intervals has n+1 notes and so inversions 0 to n, e.g. two intervals
          // allow 0, 1 or 2.
          int size = currentChord.getIntervals().size()+1;
          // When every inversion from 0 to n is excluded, the first draw is kept.
          boolean anyAllowed = false;
          for(int k = 0; k < size && !anyAllowed; k++) {
            anyAllowed = excludedInversions.get(k) == null;
          }
          // Redraws while the result is excluded, but only if some allowed inversion exists, so
          // the loop always ends.
          do {
            currentInversion = random.nextInt(size);
          } while(anyAllowed && excludedInversions.get(currentInversion) != null);
        } else {
          currentInversion = random.nextInt(currentChord.getIntervals().size()+1);
        }
      } else {
        // Types with no inversions asked are always played in root position.
        currentInversion = 0;
      }

    } while(progress.number > 0 && previousChordType == currentChord.type && previousChordInversion == currentInversion && currentChordRootNote.isSameAs(previousChordRootNote));
    // Writes the notes for the chosen root and inversion into currentChordNotes.
    currentChord.computeNotes(currentChordRootNote, currentInversion, 0, currentChordNotes, null);

    updateQuestionText();
  }

  @Override
  public void onReplayRequested(boolean reset) {
    Player player = app.getPlayer();
    // A chordPlayMode other than 0 is passed as true, and instrument 6 gets 250 instead of 150.
    player.playNotes(currentChordNotes, 435, app.preferences.chordPlayMode != 0, ((player.instrument != 6) ? 150 : 250));
  }

  @Override
  public void onNoteSelected(int type) {
    // Taps count only in statuses 0, 5 and 4; any other status ignores them.
    if(status == 0 || status == 5 || status == 4) {
      answeredChordInversion = type;
      // An inversion completes the answer when the type is already picked or only one chord
      // exists; otherwise status 4 waits for the type.
      if(status == 5 || chords.size() == 1) {
        checkAnswer();
      } else {
        status = 4;
        updateAnswerText();
      }
    }
  }

  @Override
  public void onItemSelected(int type) {
    if(status == 0 || status == 5 || status == 4) {
      answeredChordType = type;
      // The type completes the answer unless its inversion is still needed: status 4 means the
      // inversion came first, and types not in inversions have none to ask.
      if(status != 4 && inversionMode != 0 && inversions.containsKey(type)) {
        status = 5;
        updateAnswerText();
      } else {
        checkAnswer();
      }
    }
  }

  public void checkAnswer() {
    recordResponseTime();
    boolean isCorrect;
    if(inversionMode > 0) {
      if(chords.size() == 1) {
        isCorrect = (answeredChordInversion == currentInversion) ? true : false;
      } else {
        isCorrect = (answeredChordType == currentChord.type && answeredChordInversion == currentInversion) ? true : false;
        // Another chord and inversion still counts if it spells exactly the same notes
        if(!isCorrect) {
          if(answeredChord == null) {
            answeredChord = new Chord(answeredChordType, wheelState);
            answeredChordNotes = new ArrayList<Note>();
          } else {
            answeredChord.setType(answeredChordType);
          }
          // If the lookup or computeNotes throws one of the caught exceptions, isCorrect simply
          // stays false.
          try {
            // Rebuilds the answered chord on its would-be root: the lowest note for root position,
            // else counted from the top, e.g. three notes with inversion 1 use index 2 and
            // inversion 2 index 1.
            answeredChord.computeNotes(
              currentChordNotes.get(answeredChordInversion == 0 ? 0 : currentChordNotes.size()-answeredChordInversion),
              answeredChordInversion,
              0,
              answeredChordNotes,
              null);
            // Counts only when both lists have the same length and isSameAs holds at every index.
            if(currentChordNotes.size() == answeredChordNotes.size()) {
            	isCorrect = true;
              for(int i = 0; i < currentChordNotes.size(); i++)
                if(!currentChordNotes.get(i).isSameAs(answeredChordNotes.get(i)))
                  isCorrect = false;
            }
          } catch(IllegalStateException e) {  
          } catch(IllegalArgumentException e) {   
          } catch(ArrayIndexOutOfBoundsException e) {   
          }
        }
      }
    } else {
      isCorrect = (answeredChordType == currentChord.type) ? true : false;
    }

    // Only correct answers advance on their own, and only with the auto-advance preference on.
    if(isCorrect && app.preferences.autoAdvance)
      generateNextQuestion();

    // Stats are keyed by the chord type as a string, with right and wrong counters.
    String string = currentChord.type +"";
    String optionDescription = Chord.getFormattedName(currentChord.type, "{", "}", true);

    initStatItem(string, optionDescription, currentChord.type, "right", "wrong");
    incrementStat(string, isCorrect ? "right" : "wrong");

    if(inversions.get(currentChord.type) != null) {
      // e.g. a correct answer on inversion 2 gives 2_right, with 2_wrong as its opposite key.
      String lastInversionStatCache = currentInversion+"_"+(isCorrect ? "right" : "wrong");
      String oppositeInversionStatCache = currentInversion+"_"+(isCorrect ? "wrong" : "right");

      incrementStat(string, lastInversionStatCache, oppositeInversionStatCache);
    }

    DrillResult tcr = new DrillResult();
    tcr.item = currentChord.type;
    tcr.isChord = true;
    // An inversion is recorded only for types asked with inversions; other types store 0.
    tcr.inversion = inversions.get(tcr.item) != null ? currentInversion : 0;
    tcr.countInStats = true;
    tcr.countInHistory = true;
    tcr.correct = isCorrect;
    tcr.drillType = 6;
    tcr.drillNumber = getDrillNumber();
    tcr.questionNumber = currentQuestion.number;
    tcr.timestamp = System.currentTimeMillis();
    ResultStore.getInstance(activity).add(tcr, true);

    submitAnswer(isCorrect, false);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Each key here must match a read in onCreateView.
    savedInstanceState.putInt("currentInversion", currentInversion);
    savedInstanceState.putSerializable("currentChordRootNote", currentChordRootNote);
    savedInstanceState.putSerializable("previousChordRootNote", previousChordRootNote);
    savedInstanceState.putInt("previousChordType", previousChordType);
    savedInstanceState.putInt("previousChordInversion", previousChordInversion);
    savedInstanceState.putInt("answeredChordType", answeredChordType);
    savedInstanceState.putInt("answeredChordInversion", answeredChordInversion);
    savedInstanceState.putSerializable("currentChordNotes", currentChordNotes);
    // The chord is saved as its index in chords, which onCreateView rebuilds in the same order
    // before looking it up; no key means no chord yet.
    if(currentChord != null)
      savedInstanceState.putInt("currentChord", chords.indexOf(currentChord));
  }

}
