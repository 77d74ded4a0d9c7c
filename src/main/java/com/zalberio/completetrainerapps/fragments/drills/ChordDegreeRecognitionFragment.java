/*
 * Runs an ear-training drill: a chord on one degree of the current key is played, and the user
 * names the degree, and with inversions also the inversion. onCreateView reads the settings from a
 * custom, arcade or classic drill, builds the answer wheel, and restores or creates the key state.
 * nextQuestion either picks a new degree, inversion and voicing in the current key, or, after
 * numberOfChords answers, picks a new tonic and starts a timed chain of handler messages (statuses
 * 25 to 31) that plays chords of the new key before questions resume. Answers come through the
 * wheel and onInversionAnswer, are scored in checkAnswer and are stored in the global stats
 * database. In some custom drills, other chords can be played for comparison through
 * playComparative.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.musictheory.Chord;
import com.zalberio.musictheory.Key;
import com.zalberio.musictheory.Note;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.AppInfo;
import unnamed.AppUtils;
import unnamed.AudioEngine;
import unnamed.AudioSourceListener;
import unnamed.QuestionState;
import unnamed.DrillWheelView;
import unnamed.GlobalStatsDb;
import unnamed.MiscUtils;
import unnamed.MiscHelpers;
import unnamed.NoteSession;
import unnamed.Sampling;
import unnamed.StatsEntry;
import unnamed.StringFormatter;
import unnamed.StringUtils;

public class ChordDegreeRecognitionFragment extends DrillFragment {
    /**
     * Count of answered questions after which nextQuestion switches to a new key; it is 6 unless a
     * custom drill sets it.
     */
    public int numberOfChords;
    /**
     * Milliseconds between the notes of an arpeggiated chord, passed to playNotes; a speed of 0
     * there makes all notes start together.
     */
    public int speed;
    /**
     * In custom drills, 2 requests voicings with position -2 in Chord.getPosition, and
     * comparatives derived from the question's voicing.
     */
    public int chordPositions;
    public boolean withInversions;
    /**
     * Custom-drill setting read in nextQuestion: 2 reverses melodic chords, 3 reverses them at
     * random, and other values keep the voicing's order.
     */
    public int direction = 1;
    /**
     * Direction of the current question; 2 means currentChordNotes was reversed, and
     * playComparative then reverses comparatives the same way.
     */
    public int currentDirection;
    /**
     * Only used with comparativeMode 3: 1 marks a melodic question and 2 a harmonic one, drawn
     * anew for each question.
     */
    public int currentMode;
    public int keyMode;
    public boolean denseChords;

    /**
     * Names indexed by chord degree. The simple list never uses dense chords, and it labels the
     * key-introduction steps, whose chords are always built with density off.
     */
    public ArrayList<String> chordDegreeNames, chordDegreeNamesSimple;
    /**
     * Degree indexes allowed by a custom drill; null means any degree of the key may be asked.
     */
    public List<Integer> degrees;
    public Key currentKey;
    public Note currentKeyTonic;
    public int minOctave = 3, maxOctave = 3;
    /**
     * Tonics already used, so that a new key avoids repeating one; nextQuestion holds the reset
     * rule.
     */
    public ArrayList<Note> usedKeyTonics;
    /**
     * Answered questions in the current key; checkAnswer increments it, and the key switch in
     * nextQuestion resets it to 0.
     */
    public int numberOfQuestionsInCurrentKey;
    public int currentChordDegreeIndex;
    public int currentInversion;
    public Note currentChordRootNote;
    public Chord currentChord;
    public int currentChordPositionId;
    /**
     * Notes being played; the key introduction also overwrites it with the tonic and the other
     * introduction chord.
     */
    public ArrayList<Note> currentChordNotes;

    /**
     * Degree index the user picked; checkAnswer compares it with currentChordDegreeIndex.
     */
    public int answeredChordIndex;
    public int answeredChordInversion;
    /**
     * Notes of the last comparative chord; they are replaced only after a new comparative voicing
     * has been built.
     */
    public ArrayList<Note> comparativeNotes;
    public int comparativeIndex;
    public int comparativeInversion;
    /**
     * -1 means no comparative has been played. nextQuestion resets the index and inversion, and
     * harmonic replays in onReplay reset them so the next comparative is rebuilt.
     */
    public int lastComparativeIndex = -1;
    public int lastComparativeInversion = -1;
    public int lastComparativeOctave = -1;
    /**
     * Mark which half of a comparative request is still missing: the index after an inversion was
     * given, or the inversion after an index.
     */
    public boolean waitingForComparativeIndex = false;
    public boolean waitingForComparativeInversion = false;

    /**
     * harmonicReplayed makes the next replay arpeggiated in harmonic setups. harmonicComparative
     * is true after a comparative was built and played, so that an identical next request is
     * arpeggiated instead.
     */
    public boolean harmonicReplayed = false;
    public boolean harmonicComparative = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class can return null; nothing in this fragment is set up in that case.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view == null) {
            return null;
        }

        // Holds the state to restore, or null for a fresh start.
        Bundle savedState = getSavedBundle(savedInstanceState);
        if(!isCustomDrill) {
            // Built-in drills always run 36 questions.
            numberOfQuestions = 36;
        }

        // degrees stays null unless a custom drill lists at least two entries, because
        // nextQuestion keeps drawing until the degree differs from the previous one, which needs
        // two choices.
        degrees = null;
        if(isCustomDrill) {
            keyMode = customDrill.getInteger("keyMode", 0);
            numberOfChords = StringFormatter.getIntProperty(6, customDrill, "numberOfChords");
            // A density setting of 2 selects dense chords; any other value keeps plain ones.
            denseChords = customDrill.getInteger("chordDensity", 1) == 2;
            comparativeMode = customDrill.getInteger("mode", 2);
            direction = customDrill.getInteger("direction", 1);
            speed = StringFormatter.getIntProperty(435, customDrill, "speed");
            chordPositions = customDrill.getInteger("chordPositions", 2);
            withInversions = customDrill.getInteger("withInversions", 0) == 1;
            minOctave = customDrill.getInteger("octave1", 3);
            maxOctave = customDrill.getInteger("octave2", 3);
            Integer[] degrees_ = customDrill.getIntegerArray("degrees");
            if (degrees_ != null && degrees_.length >= 2) {
                degrees = Arrays.asList(degrees_);
            }
        }
        else {
            // Arcade and classic drills share these defaults. They differ only in which drill
            // numbers switch keyMode to 1 and turn on dense chords; for example, arcade drill 21
            // gets keyMode 1 with dense chords, and classic drill 372 keeps keyMode 0 with dense
            // chords.
            if(isArcadeDrill) {
                keyMode = 0;
                numberOfChords = 6;
                denseChords = false;
                comparativeMode = 2;

                if(arcadeDrill.number >= 20) {
                    keyMode = 1;
                }
                if(arcadeDrill.number == 19 || arcadeDrill.number == 21) {
                    denseChords = true;
                }
            }
            else {
                keyMode = 0;
                numberOfChords = 6;
                denseChords = false;
                comparativeMode = 2;

                if(classicDrill.number >= 373) {
                    keyMode = 1;
                }
                if(classicDrill.number == 372 || classicDrill.number == 374) {
                    denseChords = true;
                }
            }
        }

        DrillWheelView wheelView_ = new DrillWheelView(activity);
        wheelView = wheelView_;
        wheelView_.keyMode = keyMode;
        wheelView_.denseChords = denseChords;
        wheelView_.degrees = degrees;
        int wheelButtons = 0;
        // Inversion buttons appear only when inversions are asked: 3 buttons for dense chords, 2
        // otherwise; zero buttons also turns off the first setup flag.
        if(withInversions) {
            wheelButtons = denseChords ? 3 : 2;
        }
        float relativeSize = getResources().getInteger(R.integer.smallWheel_relativeSize) / 100f;
        int buttonBackground = wheelButtonBackground;
        int strokeColor = AppUtils.resolveThemeData(R.attr.App_DrillWheelStrokeColor, activity);
        int strokeWidth = getResources().getDimensionPixelSize(R.dimen.drill_wheel_strokeWidth);
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.drill_wheelButton_size);
        int buttonStartAngle = 0, multipleStrings = 0, jiggleText = 0;
        boolean resetAngles = !wheelAnimationEnded;
        DrillFragment$4 buttonsListener = new DrillFragment$4(this);
        wheelView_.numberOfButtons = wheelButtons;
        wheelView_.setup(wheelButtons > 0, relativeSize, buttonBackground, strokeColor, strokeWidth, buttonSize, buttonStartAngle, multipleStrings, jiggleText, resetAngles, buttonsListener);
        addWheelToLayout();

        chordDegreeNames = Key.getChordDegreesNames(keyMode, denseChords, "{", "}");
        if(denseChords) {
            chordDegreeNamesSimple = Key.getChordDegreesNames(keyMode, false, "{", "}");
        }
        else {
            chordDegreeNamesSimple = chordDegreeNames;
        }

        // Reads back the same keys that onSaveInstanceState writes; comparativeNotes is present
        // only if a comparative was saved.
        if(savedState != null) {
            currentKey = (Key)savedState.getSerializable("currentKey");
            currentKeyTonic = (Note)savedState.getSerializable("currentKeyTonic");
            usedKeyTonics = (ArrayList<Note>)savedState.getSerializable("usedKeyTonics");
            currentChordDegreeIndex = savedState.getInt("currentChordDegreeIndex");
            currentInversion = savedState.getInt("currentInversion");
            currentChordRootNote = (Note)savedState.getSerializable("currentChordRootNote");
            currentChord = (Chord)savedState.getSerializable("currentChord");
            currentChordPositionId = savedState.getInt("currentChordPositionId");
            currentChordNotes = (ArrayList<Note>)savedState.getSerializable("currentChordNotes");
            numberOfQuestionsInCurrentKey = savedState.getInt("numberOfQuestionsInCurrentKey");
            currentDirection = savedState.getInt("currentDirection");
            currentMode = savedState.getInt("currentMode");
            harmonicReplayed = savedState.getBoolean("harmonicReplayed");
            harmonicComparative = savedState.getBoolean("harmonicComparative");
            answeredChordIndex = savedState.getInt("answeredChordIndex");
            answeredChordInversion = savedState.getInt("answeredChordInversion");
            comparativeIndex = savedState.getInt("comparativeIndex");
            comparativeInversion = savedState.getInt("comparativeInversion");
            waitingForComparativeIndex = savedState.getBoolean("waitingForComparativeIndex");
            waitingForComparativeInversion = savedState.getBoolean("waitingForComparativeInversion");
            lastComparativeIndex = savedState.getInt("lastComparativeIndex");
            lastComparativeInversion = savedState.getInt("lastComparativeInversion");
            lastComparativeOctave = savedState.getInt("lastComparativeOctave");
            if(savedState.containsKey("comparativeNotes")) {
                comparativeNotes = (ArrayList<Note>)savedState.getSerializable("comparativeNotes");
            }
        }
        else {
            // Fresh state: with indexes at -1 and no questions in the key yet, the first
            // nextQuestion picks a key before asking anything.
            currentKey = new Key(keyMode);
            currentKeyTonic = new Note();
            usedKeyTonics = new ArrayList<>();
            currentChordDegreeIndex = -1;
            currentInversion = -1;
            currentChordRootNote = new Note();
            currentChord = new Chord(intervalCache);
            currentChordPositionId = 0;
            currentChordNotes = new ArrayList<>();
            numberOfQuestionsInCurrentKey = 0;
        }

        return view;
    }

    @Override
    public final void onQuestionReady(QuestionState question) {
        // Only the current, still unanswered question is scored, as a timeout, using whatever the
        // answer fields hold at that moment.
        if(question == currentQuestion && !question.answered) {
            // The current question has not been answered: check it as timed out
            checkAnswer(true);
        }
    }

    @Override
    public final void handleDrillMessage(Message msg) {
        DrillFragment.DrillHandler handler = this.handler;

        // Statuses 26 to 31 form the key introduction. Each case sets the status, so that
        // getQuestion and getAnswerFeedback show that step, and then schedules the next one.
        // Starting from 26, the steps follow each other after 1500, 1500, 1500, 2000 and 2000 ms.
        switch(msg.what) {
            case 26: {
                status = 26;
                updateQuestionText();
                updateAnswerText();
                handler.scheduleMessage(handler.obtainMessage(27), 1500);
                break;
            }
            case 27: {
                status = 27;
                // Degree 0 chord, built without density on currentKeyTonic. It overwrites the
                // question's chord fields, which nextQuestion rebuilds before the next question.
                currentKey.getChord(0, false, currentChord);
                currentChord.getNotes(currentKeyTonic, currentChordNotes);
                AppInfo appInfo = app.appInfo;
                // With random sound banks, pick a new one when due
                if (appInfo.soundBank == -2) {
                    // A bank is drawn at the first key (index -1), or once randomSoundBankIndex
                    // reaches the set frequency; a frequency of -1 allows only the first draw.
                    if (randomSoundBankIndex == -1) {
                        activity.receiverManager.chooseRandomSoundBank();
                        randomSoundBankIndex = 0;
                    } else if (appInfo.randomSoundBankFrequency != -1 && randomSoundBankIndex >= appInfo.randomSoundBankFrequency) {
                        activity.receiverManager.chooseRandomSoundBank();
                        randomSoundBankIndex = 0;
                    }
                }
                // In statuses 27 to 29, onReplay(false) plays the chord as a block and adds no
                // answer listener, because status is not 0.
                onReplay(false);
                updateAnswerText();
                handler.scheduleMessage(handler.obtainMessage(28), 1500);
                break;
            }
            case 28: {
                status = 28;
                // Degree index 5 when keyMode is 1 and 4 otherwise; getAnswerFeedback names the
                // same index for this step.
                currentKey.getChord(keyMode == 1 ? 5 : 4, false, currentChord);
                currentKey.getRootNote(keyMode == 1 ? 5 : 4, currentKeyTonic, currentChordRootNote);
                currentChord.getNotes(currentChordRootNote, currentChordNotes);
                onReplay(false);
                updateAnswerText();
                handler.scheduleMessage(handler.obtainMessage(29), 1500);
                break;
            }
            case 29: {
                status = 29;
                // Back to the degree 0 chord on the tonic, which ends the introduction before the
                // ready message.
                currentKey.getChord(0, false, currentChord);
                currentChord.getNotes(currentKeyTonic, currentChordNotes);
                onReplay(false);
                updateAnswerText();
                handler.scheduleMessage(handler.obtainMessage(30), 2000);
                break;
            }
            case 30: {
                status = 30;
                updateAnswerText();
                handler.scheduleMessage(handler.obtainMessage(31), 2000);
                break;
            }
            case 31: {
                status = 31;
                // The replay button was disabled when the key switch began. Status 31 makes the
                // next nextQuestion ask a question instead of switching key again.
                replayButton.setEnabled(true);
                nextQuestion();
                break;
            }
            default:
                super.handleDrillMessage(msg);
        }
    }

    /**
     * Scores the current question from answeredChordIndex, and from answeredChordInversion only
     * when withInversions is set. It updates the per-item counters and the global stats, then
     * passes the result to onQuestionAnswered.
     */
    public final void checkAnswer(boolean timeout) {
        boolean isCorrect = answeredChordIndex == currentChordDegreeIndex && (!withInversions || answeredChordInversion == currentInversion);

        updateResponseTime();
        // Counted here, so when numberOfChords is 6 the sixth answer brings this to 6, and the
        // next nextQuestion switches key.
        numberOfQuestionsInCurrentKey++;

        String currentDegreeName = chordDegreeNames.get(currentChordDegreeIndex);
        initItem(currentDegreeName, currentDegreeName, currentChordDegreeIndex, "right", "wrong");
        incrementItemCount(currentDegreeName, isCorrect ? "right" : "wrong");
        // Mixed mode also tallies melodic and harmonic results separately; each call passes the
        // matching counter first and its opposite second.
        if (comparativeMode == 3) {
            if (currentMode == 1) {
                incrementItemCount(currentDegreeName, isCorrect ? "melodic_right" : "melodic_wrong", isCorrect ? "melodic_wrong" : "melodic_right");
            } else {
                incrementItemCount(currentDegreeName, isCorrect ? "harmonic_right" : "harmonic_wrong", isCorrect ? "harmonic_wrong" : "harmonic_right");
            }
        }
        // Per-inversion counters use keys built by Sampling.concat from the inversion and a
        // suffix, in the same matching-then-opposite order.
        if (withInversions) {
            String a = Sampling.concat(currentInversion, isCorrect ? "_right" : "_wrong");
            String b = Sampling.concat(currentInversion, isCorrect ? "_wrong" : "_right");
            incrementItemCount(currentDegreeName, a, b);
        }

        StatsEntry entry = new StatsEntry();
        entry.key = Key.getChordDegreeId(keyMode, denseChords, currentChordDegreeIndex);
        entry.isChordDegree = true;
        entry.inversion = withInversions ? currentInversion : 0;
        entry.isRecognition = true;
        // Harmonic when every question is harmonic (mode 2) or when this mixed-mode question drew
        // currentMode 2; every other entry is stored as ascending.
        entry.isHarmonic = comparativeMode == 2 || (comparativeMode == 3 && currentMode == 2);
        entry.isAscending = !entry.isHarmonic;
        entry.isCorrect = isCorrect;
        entry.drillType = 11;
        entry.drillNumber = getDrillNumber();
        entry.responseTime = currentQuestion.responseTime;
        entry.dateTime = System.currentTimeMillis();
        GlobalStatsDb.getInstance(activity).insertEntry(entry, true);

        onQuestionAnswered(isCorrect, timeout);
    }

    @Override
    public final void nextQuestion() {
        // The comparative and answer fields are cleared on every call, whether it asks a question
        // or switches key.
        waitingForComparativeIndex = false;
        waitingForComparativeInversion = false;
        comparativeInversion = 0;
        lastComparativeIndex = -1;
        lastComparativeInversion = -1;
        harmonicReplayed = false;
        harmonicComparative = false;
        answeredChordInversion = 0;

        // Asks a question while the key still has answers left, or right after the introduction
        // (status 31). Otherwise it picks a new key, including on the very first call, when the
        // counter is 0. With numberOfChords 6, counts 1 to 5 ask a question, and counts 6 and 0
        // switch key.
        if((numberOfQuestionsInCurrentKey < numberOfChords && numberOfQuestionsInCurrentKey != 0) || status == 31) {
            super.nextQuestion();

            // Redraws until the degree, or with inversions the pair of degree and inversion,
            // differs from the last question, so the same chord is not asked twice in a row.
            int previousChordDegreeIndex = currentChordDegreeIndex;
            int previousInversion;
            if (withInversions) {
                previousInversion = currentInversion;
                do {
                    if (degrees != null && degrees.size() >= 2) {
                        currentChordDegreeIndex = degrees.get(random.nextInt(degrees.size()));
                    } else {
                        currentChordDegreeIndex = random.nextInt(currentKey.getNumberOfChordDegrees());
                    }
                    // Inversions 0 to 3 for dense chords, 0 to 2 otherwise.
                    currentInversion = random.nextInt(denseChords ? 4 : 3);
                } while (previousChordDegreeIndex == currentChordDegreeIndex && previousInversion == currentInversion);
            } else {
                currentInversion = 0;
                do {
                    if (degrees != null && degrees.size() >= 2) {
                        currentChordDegreeIndex = degrees.get(random.nextInt(degrees.size()));
                    } else {
                        currentChordDegreeIndex = random.nextInt(currentKey.getNumberOfChordDegrees());
                    }
                } while (previousChordDegreeIndex == currentChordDegreeIndex);
            }

            currentKey.getRootNote(currentChordDegreeIndex, currentKeyTonic, currentChordRootNote);
            // Root octave rules: degrees above index 1 may drop one octave at random; built-in
            // drills lift octave-2 roots whose number is under 10 to octave 3; any root that
            // sounds below octave 2 is raised by one octave.
            if (currentChordDegreeIndex > 1 && currentChordRootNote.getOctave() > 2) {
                currentChordRootNote.setOctave(currentChordRootNote.getOctave() - random.nextInt(2));
            }
            if (!isCustomDrill && currentChordRootNote.getOctave() == 2 && currentChordRootNote.getNumber() < 10) {
                currentChordRootNote.setOctave(3);
            }
            if (currentChordRootNote.getSoundingOctave() < 2) {
                currentChordRootNote.setOctave(currentChordRootNote.getOctave() + 1);
            }
            currentKey.getChord(currentChordDegreeIndex, denseChords, currentChord);
            // Position -2 is used in custom drills with chordPositions 2, and in arcade drills
            // once drillStats.numberOfQuestions reaches 36; otherwise 0. Voicings are redrawn
            // until the note returned by StringUtils.getFromEnd(..., 1) sounds at octave 6 or
            // lower.
            do {
                int chordPosition = 0;
                if ((isCustomDrill && chordPositions == 2) || (isArcadeDrill && drillStats.numberOfQuestions >= 36)) {
                    chordPosition = -2;
                }
                currentChordPositionId = currentChord.getPosition(currentChordRootNote, currentInversion, chordPosition, currentChordNotes, random);
            } while (((Note) StringUtils.getFromEnd(currentChordNotes, 1)).getSoundingOctave() > 6);

            if(comparativeMode == 3) {
                // Mixed mode draws melodic (1) or harmonic (2) with even odds for each question.
                currentMode = random.nextInt(2) > 0 ? 1 : 2;
            }

            currentDirection = 1;
            // Only melodic questions in custom drills can be reversed; harmonic questions keep
            // currentDirection 1.
            boolean melodicQuestion = (comparativeMode != 2 && comparativeMode != 3) || (comparativeMode == 3 && currentMode == 1);
            if(isCustomDrill && direction == 2 && melodicQuestion) {
                currentDirection = 2;
            }
            if(isCustomDrill && direction == 3 && melodicQuestion) {
                currentDirection = random.nextInt(2) <= 0 ? 2 : 1;
            }
            if(currentDirection == 2) {
                Collections.reverse(currentChordNotes);
            }

            updateQuestionText();
            advanceFrequencyBank();
        }
        else {
            updateQuestionsCount();
            // The -1 indexes mark that no question chord is current while the introduction plays.
            currentChordDegreeIndex = -1;
            currentInversion = -1;
            numberOfQuestionsInCurrentKey = 0;

            // Disable the replay and the next buttons while moving to the next key
            replayButton.setEnabled(false);
            nextButton.setEnabled(false);
            ((TextView)nextButton).setText(R.string.drill_button_next);
            if(isArcadeDrill) {
                // Set the completion bar to its full width at once
                ViewGroup.LayoutParams params = completionBar1.getLayoutParams();
                // completionBarProgress is also set to completionBarMax.
                params.width = completionBarProgress = completionBarMax;
                completionBar1.setLayoutParams(params);
            }

            // Find a new keyTonic
            boolean differentKeyTonic;
            // Draws a note number from 1 to 7 and an octave between minOctave and maxOctave
            // inclusive; for example, 3 and 4 give nextInt(2) + 3. It then may flatten or sharpen
            // some note numbers with even odds, and which ones depends on keyMode.
            do {
                currentKeyTonic.setNote(random.nextInt(7) + 1);
                currentKeyTonic.setOctave(random.nextInt(maxOctave - minOctave + 1) + minOctave);
                currentKeyTonic.setAlteration(0);
                if (keyMode == 0) {
                    if ((currentKeyTonic.getNote() == 7 || currentKeyTonic.getNote() == 3 || currentKeyTonic.getNote() == 6 || currentKeyTonic.getNote() == 2) && random.nextInt(2) == 1) {
                        currentKeyTonic.setAlteration(-1);
                    }
                } else {
                    if (currentKeyTonic.getNote() == 4 || currentKeyTonic.getNote() == 1 || currentKeyTonic.getNote() == 5) {
                        if (random.nextInt(2) == 1) {
                            currentKeyTonic.setAlteration(1);
                        }
                    } else if (currentKeyTonic.getNote() == 7 && random.nextInt(2) == 1) {
                        currentKeyTonic.setAlteration(-1);
                    }
                }
                // While fewer than 11 tonics are stored, a repeat of any of them is rejected. Once
                // 11 are stored, only the latest one (index 10) is rejected, and below the list is
                // cleared and restarts with the new tonic.
                differentKeyTonic = true;
                if (usedKeyTonics.size() >= 11) {
                    if (usedKeyTonics.get(10).equals(currentKeyTonic, false)) {
                        differentKeyTonic = false;
                    }
                } else {
                    for (int j = 0; j < usedKeyTonics.size(); j++) {
                        if (usedKeyTonics.get(j).equals(currentKeyTonic, false)) {
                            differentKeyTonic = false;
                            break;
                        }
                    }
                }
            }
            while (!differentKeyTonic);

            if (usedKeyTonics.size() >= 11) {
                usedKeyTonics.clear();
            }
            // A separate Note is stored, because currentKeyTonic is the object changed by setNote
            // and setOctave on every draw.
            Note temp = new Note();
            currentKeyTonic.cloneInto(temp);
            usedKeyTonics.add(temp);

            DrillFragment.DrillHandler handler = this.handler;
            // The first key goes straight to status 26 and schedules 27 at once. Later keys first
            // show status 25 ("switch key") and reach 26 after 1500 ms.
            if (drillStats.numberOfQuestions == 0) {
                status = 26;
                updateQuestionText();
                updateAnswerText();
                handler.scheduleMessage(handler.obtainMessage(27), 0);
            } else {
                status = 25;
                updateQuestionText();
                updateAnswerText();
                handler.scheduleMessage(handler.obtainMessage(26), 1500);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Writes every key that onCreateView reads back; comparativeNotes is skipped when null,
        // and onCreateView checks for it with containsKey.
        super.onSaveInstanceState(outState);

        outState.putSerializable("currentKey", currentKey);
        outState.putSerializable("currentKeyTonic", currentKeyTonic);
        outState.putSerializable("usedKeyTonics", usedKeyTonics);
        outState.putInt("currentChordDegreeIndex", currentChordDegreeIndex);
        outState.putInt("currentInversion", currentInversion);
        outState.putSerializable("currentChordRootNote", currentChordRootNote);
        outState.putSerializable("currentChord", currentChord);
        outState.putInt("currentChordPositionId", currentChordPositionId);
        outState.putSerializable("currentChordNotes", currentChordNotes);
        outState.putInt("numberOfQuestionsInCurrentKey", numberOfQuestionsInCurrentKey);
        outState.putInt("currentDirection", currentDirection);
        outState.putInt("currentMode", currentMode);
        outState.putBoolean("harmonicReplayed", harmonicReplayed);
        outState.putBoolean("harmonicComparative", harmonicComparative);
        outState.putInt("answeredChordIndex", answeredChordIndex);
        outState.putInt("answeredChordInversion", answeredChordInversion);
        outState.putInt("comparativeIndex", comparativeIndex);
        outState.putInt("comparativeInversion", comparativeInversion);
        outState.putBoolean("waitingForComparativeIndex", waitingForComparativeIndex);
        outState.putBoolean("waitingForComparativeInversion", waitingForComparativeInversion);
        outState.putInt("lastComparativeIndex", lastComparativeIndex);
        outState.putInt("lastComparativeInversion", lastComparativeInversion);
        outState.putInt("lastComparativeOctave", lastComparativeOctave);
        if(comparativeNotes != null) {
            outState.putSerializable("comparativeNotes", comparativeNotes);
        }
    }

    @Override
    public final String getAnswerFeedback() {
        // Statuses 25 to 31 describe the key introduction, listing more chord names at each step.
        // Status 5 shows the chosen degree and status 4 the chosen inversion while the other half
        // of the answer is still pending.
        if(status == 25) {
            return "";
        }
        else if(status == 26) {
            return "\u2026";
        }
        else if(status == 27) {
            return String.format(getResources().getString(R.string.CDR_playing), Html.fromHtml(chordDegreeNamesSimple.get(0) + " - \u2026"));
        }
        else if(status == 28) {
            return String.format(getResources().getString(R.string.CDR_playing), Html.fromHtml(chordDegreeNamesSimple.get(0) + " - " + chordDegreeNamesSimple.get(keyMode == 1 ? 5 : 4) + " - \u2026"));
        }
        else if(status == 29) {
            return String.format(getResources().getString(R.string.CDR_playing), chordDegreeNamesSimple.get(0) + " - " + chordDegreeNamesSimple.get(keyMode == 1 ? 5 : 4) + " - " + chordDegreeNamesSimple.get(0));
        }
        else if(status == 30 || status == 31) {
            return getResources().getString(R.string.drill_ready);
        }
        else if(status == 5) {
            return chordDegreeNames.get(answeredChordIndex) + "\u2026";
        }
        else if(status == 4) {
            String s = MiscHelpers.getChordInversionName(answeredChordInversion, getResources(), false);
            // Capitalises the first letter of the inversion name using the app locale.
            return s.substring(0, 1).toUpperCase(app.locale) + s.substring(1) + "\u2026";
        }
        return super.getAnswerFeedback();
    }

    @Override
    public final String getQuestion() {
        if(status == 25) {
            return getResources().getString(R.string.CDR_switchKey);
        }
        else if(status >= 26 && status <= 31) {
            // The first key of the drill and later keys use different format strings; both are
            // filled with the tonic name and the mode name.
            String format = getResources().getString(drillStats.numberOfQuestions == 0 ? R.string.CDR_firstKey : R.string.CDR_newKey);
            String keyTonic = currentKeyTonic.getName(app.appInfo.noteNames, false, "[", "]");
            int mode = currentKey.getMode();
            return String.format(format, keyTonic, MiscHelpers.getKeyModeName(getResources(), mode));
        }
        return getResources().getString(R.string.CDR_question);
    }

    @Override
    public final String getCorrectAnswer() {
        // The degree name, followed by ", " and the inversion name when inversions are asked.
        String correctAnswer = chordDegreeNames.get(currentChordDegreeIndex);
        if(withInversions) {
            correctAnswer = StringFormatter.builderOf(correctAnswer, ", ").append(MiscHelpers.getChordInversionName(currentInversion, getResources(), false)).toString();
        }
        return correctAnswer;
    }

    @Override
    public final void onInversionAnswer(int inversion) {
        // Statuses 0, 4 and 5 accept an answer. At 5 the degree is already chosen, so the
        // inversion completes the answer and is scored; otherwise status 4 records the inversion
        // and waits for the degree.
        if(status == 0 || status == 4 || status == 5) {
            answeredChordInversion = inversion;
            if(status == 5) {
                checkAnswer(false);
            }
            else {
                status = 4;
                updateAnswerText();
            }
        }
        else if(status == 6 && isCustomDrill && (!isCustomProgramDrill || !customProgram.isScoringEnabled())) {
            if(waitingForComparativeInversion) {
                playComparative(comparativeIndex, inversion);
            }
            else {
                comparativeInversion = inversion;
                waitingForComparativeIndex = true;
            }
        }
    }

    /**
     * Plays the chord of degree index with the given inversion in the current key, for comparison
     * with the question. In harmonic setups identical requests alternate: the first builds the
     * chord and plays it as a block, the next replays the same notes arpeggiated, and the third
     * rebuilds it in the same octave.
     */
    public final void playComparative(int index, int inversion) {
        harmonicReplayed = false;
        waitingForComparativeIndex = false;
        waitingForComparativeInversion = false;
        // Clearing the waiting flags ends any half-given comparative request.
        comparativeInversion = 0;

        boolean harmonic = comparativeMode == 2 || (comparativeMode == 3 && currentMode == 2);
        if (!harmonic || lastComparativeIndex != index || lastComparativeInversion != inversion || !harmonicComparative) {
            boolean previousHarmonicComparative = harmonicComparative;
            harmonicComparative = true;

            if (comparativeNotes == null) {
                comparativeNotes = new ArrayList<>();
            }
            // Saved so that a failed build can undo the octave change made below.
            int previousComparativeOctave = lastComparativeOctave;
            ArrayList<Note> builtNotes = new ArrayList<>();
            Note rootNote = new Note();
            Chord chord = new Chord(intervalCache);
            currentKey.getRootNote(index, currentKeyTonic, rootNote);

            // Same chord as the last comparative: keep its octave
            if (lastComparativeIndex != -1 && lastComparativeIndex == index && lastComparativeInversion == inversion) {
                rootNote.setOctave(lastComparativeOctave);
            } else {
                // Otherwise the same octave rules as in nextQuestion apply, and the resulting
                // octave is remembered for a repeat of this chord.
                if (index > 1 && rootNote.getOctave() > 2) {
                    rootNote.setOctave(rootNote.getOctave() - random.nextInt(2));
                }
                if (!isCustomDrill && rootNote.getOctave() == 2 && rootNote.getNumber() < 10) {
                    rootNote.setOctave(3);
                }
                if (rootNote.getSoundingOctave() < 2) {
                    rootNote.setOctave(rootNote.getOctave() + 1);
                }
                lastComparativeOctave = rootNote.getOctave();
            }

            currentKey.getChord(index, denseChords, chord);
            try {
                // Under the same condition that makes nextQuestion use position -2, the voicing is
                // derived from the question chord's voicing. The whole chord is then moved down
                // one octave at a time until its last note sounds at octave 6 or lower.
                if ((isCustomDrill && chordPositions == 2) || (isArcadeDrill && drillStats.numberOfQuestions >= 36)) {
                    chord.getPositionFromModel(rootNote, inversion, currentChord, currentInversion, currentChordPositionId, builtNotes, random);
                    while (builtNotes.get(builtNotes.size() - 1).getSoundingOctave() > 6) {
                        for (int i = 0; i < builtNotes.size(); i++) {
                            Note tempNote = builtNotes.get(i);
                            tempNote.setOctave(tempNote.getOctave() - 1);
                        }
                    }
                } else {
                    chord.getPosition(rootNote, inversion, 0, builtNotes, random);
                }
            } catch (IllegalStateException e) {
                // Chord position not found: the last comparison stays as it was
                lastComparativeOctave = previousComparativeOctave;
                harmonicComparative = previousHarmonicComparative;
                return;
            }
            // Replaced only after a successful build, so a failure leaves the previous comparative
            // playable.
            comparativeNotes.clear();
            comparativeNotes.addAll(builtNotes);

            // Reversed like the question chord when the question was reversed.
            if (currentDirection == 2) {
                Collections.reverse(comparativeNotes);
            }
            // Harmonic comparatives use speed 0, so all notes start together.
            int speed_ = harmonic ? 0 : speed;

            playNotes(app.startAudioPlayback(), comparativeNotes, speed_);
            // Recorded only after playback, so a failed build leaves the last pair unchanged.
            lastComparativeIndex = index;
            lastComparativeInversion = inversion;
        } else {
            // Same comparative chord requested again: play it arpeggiated
            harmonicComparative = false;
            // Mode 2 arpeggiates at a fixed 435 ms per note, and mixed mode at the drill's speed.
            int speed_ = comparativeMode == 3 ? speed : 435;
            playNotes(app.startAudioPlayback(), comparativeNotes, speed_);
        }
    }

    public final NoteSession playNotes(AudioEngine engine, ArrayList<Note> notes, int speed) {
        // Notes ring on when chordSustainMode is 0 or the chord is a block (speed 0). Modes 4 and
        // 5 with a non-zero speed combine an arpeggio and a block chord in one session; every
        // other case uses playNoteSequence.
        boolean sustainNotes = app.appInfo.chordSustainMode == 0 || speed == 0;
        int latencyOffset = engine.getLatencyMs();

        NoteSession session;
        if (speed > 0 && comparativeMode == 4) {
            int size = notes.size();
            session = engine.createSession();
            for (int i = 0; i < size; i++) {
                // Arpeggio first: note i starts at speed * i. When sustained, or for the last
                // note, it lasts speed * (size + 2 - i), so every note ends at (size + 2) * speed.
                // For example, with 3 notes at 435 ms they start at 0, 435 and 870 and all end at
                // 2175.
                engine.playNote(session, notes.get(i), speed * i, speed * (!sustainNotes && i != size - 1 ? 1 : size + 2 - i), latencyOffset);
            }
            for (int i = 0; i < size; i++) {
                // Then all notes again together at (size + 2) * speed, with duration -1 and no
                // latency offset.
                engine.playNote(session, notes.get(i), (size + 2) * speed, -1, 0);
            }
            try {
                engine.startSession(session);
            } catch (IllegalStateException e) {
                MiscUtils.recordException(e);
            }
        } else if (speed > 0 && comparativeMode == 5) {
            int size = notes.size();
            session = engine.createSession();
            for (int i = 0; i < size; i++) {
                // Block chord first, lasting 4 * speed, then the arpeggio starts at 4 * speed. For
                // example, 3 notes at 400 ms give a block from 0 to 1600 and arpeggio notes at
                // 1600, 2000 and 2400.
                engine.playNote(session, notes.get(i), 0, speed * 4, latencyOffset);
            }
            for (int i = 0; i < size; i++) {
                engine.playNote(session, notes.get(i), (i + 4) * speed, !sustainNotes && i != size - 1 ? speed : -1, latencyOffset);
            }
            try {
                engine.startSession(session);
            } catch (IllegalStateException e) {
                MiscUtils.recordException(e);
            }
        } else {
            session = engine.playNoteSequence(!sustainNotes, speed, latencyOffset, notes);
        }

        return session;
    }

    @Override
    public final void onReplay(boolean forceAdditionalDelay) {
        int speed_ = 0;
        // Any replay makes the next identical comparative request rebuild the chord rather than
        // arpeggiate it.
        harmonicComparative = false;

        int chordSpeed;
        // After harmonicReplayed has been flipped on, the chord is arpeggiated: mixed mode at the
        // drill's speed, mode 2 at 435 ms; speed 0 everywhere else means a block chord.
        if(harmonicReplayed) {
            chordSpeed = comparativeMode == 3 ? speed : 435;
        }
        else if(comparativeMode == 3) {
            chordSpeed = currentMode != 2 ? speed : 0;
        }
        else if(comparativeMode != 2) {
            chordSpeed = speed;
        }
        else {
            chordSpeed = 0;
        }
        // The key's chords are played harmonically while learning the key
        if(status != 27 && status != 28 && status != 29) {
            speed_ = chordSpeed;
        }

        final AudioEngine engine = app.startAudioPlayback();
        final NoteSession session = playNotes(engine, currentChordNotes, speed_);

        if(!forceAdditionalDelay) {
            // Not a replay, it's the initial playback
            if (status == 0) {
                // The score update task is posted to the main thread once this session starts, and
                // the listener removes itself. playbackEndTime becomes now plus (notes - 1) *
                // speed_; for example, 3 notes at 435 ms add 870 ms, and a block adds 0.
                engine.addListener(new AudioSourceListener() {
                    @Override
                    public void onSessionStarted(NoteSession finished) {
                        if (session == finished) {
                            engine.removeListener(this);
                            App.postToMainThread(new ScoreUpdateTask(ChordDegreeRecognitionFragment.this, engine, session, 0));
                        }
                    }

                    @Override
                    public void onSessionFinished() {
                    }
                });

                // The answer time starts with the last note
                currentQuestion.playbackEndTime = SystemClock.uptimeMillis() + (currentChordNotes.size() - 1) * speed_;
            }
        }
        else {
            // In harmonic setups, a replay during statuses 6 and 7 flips harmonicReplayed, so
            // replays alternate between block and arpeggio. It also clears the last comparative,
            // so the next comparative is built anew.
            if (comparativeMode == 2 || (comparativeMode == 3 && currentMode == 2)) {
                if (status >= 6 && status < 8) {
                    harmonicReplayed = !harmonicReplayed;

                    // Force the next comparative to be played again
                    lastComparativeInversion = -1;
                    lastComparativeIndex = -1;
                }
            }
        }
    }
}
