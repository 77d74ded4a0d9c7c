/*
 * Runs a chord recognition drill. onCreateView fills the chord pool and the inversion rules from
 * custom, arcade, easy or level settings and restores saved question state; startNextQuestion then
 * draws a root, a chord and an inversion, builds and orients the notes, and hands off to
 * generateNextQuestion. A chord type arrives through onNumberAnswer and an inversion through
 * onSoundSelected. When inversions are asked, the two halves are collected across both calls using
 * status 5 and 4, then processAnswer scores the answer, records stats and an AnswerRecord, and
 * calls updateNextState. In other statuses the same callbacks play a comparison chord built from
 * the pick, or replace the question with it, and every playback goes through playChord. The
 * current and comparative fields are shared by all these methods and are written by
 * onSaveInstanceState and read back in onCreateView.
 */
package com.zalberio.completeeartrainer.fragments.drills;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.R;

import lib.base.builders.text.ResourceNames;
import lib.common.android.util.ViewUtils;
import lib.music.audio.PlayerListener;
import lib.music.audio.PlayerTask;
import lib.music.drills.AnswerRecord;
import lib.music.drills.AnswerTracker;
import lib.music.drills.DrillQuestion;
import lib.music.drills.EasyDrill;
import lib.music.drills.LevelDrill;
import lib.music.drills.TaskQueue;
import lib.music.drills.ui.playback.ReplayFinishedTask;
import lib.music.theory.Chord;
import lib.music.theory.Interval;
import lib.music.theory.Note;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Keeps its question state in public fields, so the answer callbacks, playback and save and
 * restore all read and write the same values.
 */
public class ChordRecognitionFragment extends DrillFragment {
    /**
     * Chord being asked, drawn in startNextQuestion or replaced by a new Chord in
     * handleAnswerChord. It is saved as its index in availableChords, so a chord not in that list
     * saves -1 and is not restored.
     */
    public Chord currentChord;
    public int currentInversion;
    /**
     * Value returned by buildInversion for the current notes; handleComparativeAnswer passes it to
     * buildComparative, so the comparison chord is built from the question's own position choice.
     */
    public int currentChordPositionId;
    /**
     * Root of the current question. previousChordRootNote holds a copy of the last one so
     * startNextQuestion can avoid asking the same question twice; both are created in onCreateView
     * when nothing is restored.
     */
    public Note currentChordRootNote;
    public Note previousChordRootNote;
    public int previousChordType;
    public int previousChordInversion;
    /**
     * Notes actually played for the question, refilled in place by buildInversion and reversed
     * when currentDirection is 2.
     */
    public ArrayList<Note> currentChordNotes;
    /**
     * Notes of the last comparison chord, kept so that a repeated pick of the same type and
     * inversion can replay them without rebuilding.
     */
    public ArrayList<Note> comparativeNotes;
    /**
     * Scratch chord and note lists for the equivalence check in processAnswer, created on first
     * use and afterwards reused by changing the chord type.
     */
    public Chord comparativeChord;
    /**
     * The player's answer: the type comes from onNumberAnswer and the inversion from
     * onSoundSelected.
     */
    public int answeredChordType;
    public int answeredChordInversion;
    /**
     * Half of a comparison pick that is stored while the other half is still awaited, as flagged
     * by waitingForComparativeType and waitingForComparativeInversion.
     */
    public int comparativeType;
    public int comparativeInversion;
    /**
     * Delay between notes passed to playChord. It is 0 in variant 2, otherwise the custom speed
     * property or 435, and in arcade variant 1 it shrinks with each correct answer.
     */
    public int speed;
    /**
     * 1 keeps the notes in built order and 2 reverses them; only custom drills with direction 2 or
     * 3 during a melodic play ever get 2.
     */
    public int currentDirection;
    /**
     * Read only when drillVariant is 3: 1 marks a melodic question and 2 a harmonic one, drawn
     * again for each question.
     */
    public int currentMode;
    /**
     * Custom property; the value 2 makes buildInversion receive -1 together with the Random, for
     * both the question chord and the comparison chord.
     */
    public int chordPositions;
    public ArrayList<Note> comparativeChordNotes;
    public ArrayList<Note> answerChordNotes;
    /**
     * Chord pool of the drill. weightedChords is filled only from custom weights and, when it is
     * not empty, questions are drawn from it instead of from availableChords.
     */
    public ArrayList<Chord> availableChords = new ArrayList<>();
    public ArrayList<Chord> weightedChords = new ArrayList<>();
    /**
     * Filled with the values each drill setup lists; the code here looks keys up by chord id to
     * decide whether a chord is asked with an inversion.
     */
    public Hashtable<Integer, Boolean> allowedInversions = new Hashtable<>();
    /**
     * Inversion values a custom drill avoids when drawing; it is read only for custom drills.
     */
    public Hashtable<Integer, Boolean> excludedInversions = new Hashtable<>();
    /**
     * 0 asks for the chord type alone, and any value above 0 also asks for an inversion. The
     * setups set it to 2 or 3, and apart from passing it to the wheel the code only compares it
     * with 0.
     */
    public int inversionMode = 0;
    /**
     * Last comparison pick in harmonic play; -1 means there is none, so the next pick is always
     * built fresh.
     */
    public int lastComparativeType = -1;
    public int lastComparativeInversion = -1;
    /**
     * Flips on initial replays of a harmonic question once status is 6 or more; while it is true,
     * replays spread the notes with a delay instead of sounding them together.
     */
    public boolean harmonicReplayed = false;
    /**
     * Custom direction setting: 1 keeps the built order, 2 reverses it and 3 picks either order
     * per question. Only 3 lets processAnswer record the per-direction stats.
     */
    public int direction = -1;
    /**
     * Octave range for random roots in custom drills; the other drill kinds use fixed ranges in
     * startNextQuestion and handleAnswerChord.
     */
    public int octave1 = 3;
    public int octave2 = 4;
    /**
     * Custom setting: the root is drawn only while correctAnswers is 0 and is kept after that.
     */
    public boolean fixedRoot = false;
    /**
     * Set when one half of a comparison pick has arrived, so that the next call of the other
     * callback completes the pick.
     */
    public boolean waitingForComparativeType = false;
    public boolean waitingForComparativeInversion = false;
    /**
     * True when the custom chords come from both id groups, ids below 4 or from 13 to 18 and all
     * others, which enables the buildInversion branch that passes 1 for the first group.
     */
    public boolean mixedRegisters = false;

    @Override
    public void startNextQuestion() {
        // Becomes 1 to widen the root octaves: for arcade drills at 24 correct answers, and for
        // non-easy, non-arcade drills at 80% of questionTotal with integer division, so
        // questionTotal 15 gives a threshold of 12. Custom roots ignore it and use octave1 and
        // octave2.
        int nextFlags = 0;
        super.startNextQuestion();
        // Clears any half-finished comparison pick and any remembered comparison, so replay and
        // comparison state never carries over into a new question.
        this.waitingForComparativeType = false;
        this.waitingForComparativeInversion = false;
        this.comparativeInversion = 0;
        this.lastComparativeType = -1;
        this.lastComparativeInversion = -1;
        this.harmonicReplayed = false;
        this.answeredChordInversion = 0;
        boolean increasedOctaves = false;

        if (this.isArcadeDrill) {
            if (this.drillStats.correctAnswers >= 24) {
                nextFlags = 1;
            }
            // Past 32 correct answers arcade roots stay narrower (octave 2 to 4) and the notes use
            // the randomized position branch below.
            if (this.drillStats.correctAnswers >= 32) {
                increasedOctaves = true;
            }
        } else if (!this.isEasyDrill && this.drillStats.correctAnswers >= (this.questionTotal * 80) / 100) {
            nextFlags = 1;
        }

        // Remembers the question being left so the loop below can avoid repeating it. This is
        // skipped while correctAnswers is 0, which covers the first call, when currentChord is
        // still null.
        if (this.drillStats.correctAnswers > 0) {
            this.previousChordRootNote.copyFrom(this.currentChordRootNote);
            this.previousChordType = this.currentChord.chordId;
            this.previousChordInversion = this.currentInversion;
        }

        // Draws root, chord and inversion again until the result differs from the previous
        // question, as tested at the end of the loop.
        boolean skipRepeat = true;
        while (skipRepeat) {
            if (this.isCustomDrill) {
                // With fixedRoot the root is drawn only until the first correct answer, and after
                // that only the chord and the inversion vary.
                if (!this.fixedRoot || this.drillStats.correctAnswers == 0) {
                    randomizeNote(this.currentChordRootNote, this.octave1, this.octave2);
                }
            } else if (nextFlags == 0) {
                // False for the easy and level subtypes that use random positions and for arcade
                // past 32 correct; the upper octave then drops from 4 to 3.
                boolean adjustOctave;
                if (this.isArcadeDrill) {
                    adjustOctave = !increasedOctaves;
                } else if (this.isEasyDrill) {
                    adjustOctave = !((this.easyDrill.type == 7 && this.easyDrill.subtype == 4)
                            || (this.easyDrill.type != 7 && (this.easyDrill.subtype == 2 || this.easyDrill.subtype == 5)));
                } else {
                    adjustOctave = !((this.levelDrill.type == 1 && this.levelDrill.subtype == 7)
                            || (this.levelDrill.type == 2 && this.levelDrill.subtype == 8)
                            || (this.levelDrill.type == 4 && this.levelDrill.subtype == 6));
                }
                // Draws a root in octave 3 or 4 and rejects any root in octave 4 whose getStep()
                // is above 5. When adjustOctave is false only octave 3 is possible and the first
                // draw passes.
                while (true) {
                    randomizeNote(this.currentChordRootNote, 3, adjustOctave ? 4 : 3);
                    if (this.currentChordRootNote.octave <= 3 || this.currentChordRootNote.getStep() <= 5) {
                        break;
                    }
                }
            } else {
                // Wider range once nextFlags is 1: octaves 2 to 5, or 2 to 4 for the excluded
                // cases, and an octave-5 root whose getStep() is above 5 is rejected.
                boolean adjustOctave = this.isArcadeDrill ? !increasedOctaves : !((this.levelDrill.type == 1 && this.levelDrill.subtype == 7) || (this.levelDrill.type == 2 && this.levelDrill.subtype == 8));
                while (true) {
                    randomizeNote(this.currentChordRootNote, 2, adjustOctave ? 5 : 4);
                    if (this.currentChordRootNote.octave <= 4 || this.currentChordRootNote.getStep() <= 5) {
                        break;
                    }
                }
            }

            // Uniform draw from the weighted list when custom weights filled it, otherwise from
            // the plain pool.
            if (this.weightedChords.size() > 0) {
                this.currentChord = this.weightedChords.get(this.random.nextInt(this.weightedChords.size()));
            } else {
                this.currentChord = this.availableChords.get(this.random.nextInt(this.availableChords.size()));
            }

            // Inversion 0 when the drill asks no inversions or this chord id is not a key of
            // allowedInversions.
            if (this.inversionMode <= 0 || !this.allowedInversions.containsKey(this.currentChord.chordId)) {
                this.currentInversion = 0;
            } else if (!this.isCustomDrill || this.excludedInversions.size() <= 0) {
                // Any value from 0 up to the chord's note count inclusive, so 0 to 3 for a
                // three-note chord.
                this.currentInversion = this.random.nextInt(this.currentChord.getNotes().size() + 1);
            } else {
                // Redraws until the inversion is not a key of excludedInversions. When no value
                // between 0 and the chord's note count is free, the first draw is kept.
                int size = this.currentChord.getNotes().size() + 1;
                boolean anyAllowed = false;
                for (int k = 0; k < size && !anyAllowed; k++) {
                    anyAllowed = this.excludedInversions.get(k) == null;
                }
                do {
                    this.currentInversion = this.random.nextInt(size);
                } while (anyAllowed && this.excludedInversions.get(this.currentInversion) != null);
            }

            // Ends the loop for the first scored question, when the root is fixed and the pool has
            // at most two chords, or when any of type, inversion and root differs. With a fixed
            // root and a single chord without inversions every draw would match, so this exception
            // keeps the loop finite.
            if (this.drillStats.correctAnswers <= 0 || ((this.fixedRoot && this.availableChords.size() <= 2) || this.previousChordType != this.currentChord.chordId || this.previousChordInversion != this.currentInversion || !this.currentChordRootNote.isSameNote(this.previousChordRootNote))) {
                skipRepeat = false;
            }
        }

        // Chooses how buildInversion places the notes; handleComparativeAnswer and
        // handleAnswerChord repeat a similar choice so the chords compare alike. This branch
        // passes -1 with the Random for chordPositions 2, arcade past 32 correct, and the listed
        // easy and level subtypes.
        if ((this.isCustomDrill && this.chordPositions == 2)
                || (this.isArcadeDrill && increasedOctaves)
                || (this.isEasyDrill && ((this.easyDrill.type == 7 && this.easyDrill.subtype == 4)
                        || (this.easyDrill.type != 7 && (this.easyDrill.subtype == 2 || this.easyDrill.subtype == 5))))
                || (this.isLevelDrill && ((this.levelDrill.type == 1 && this.levelDrill.subtype == 7)
                        || (this.levelDrill.type == 2 && this.levelDrill.subtype == 8)
                        || (this.levelDrill.type == 4 && this.levelDrill.subtype == 6)))) {
            this.currentChordPositionId = this.currentChord.buildInversion(this.currentChordRootNote, this.currentInversion, -1, this.currentChordNotes, this.random);
        } else if (((this.isLevelDrill && this.levelDrill.number > 240 && this.levelDrill.number < 400)
                || (this.isEasyDrill && this.easyDrill.type >= 10)
                || (this.isArcadeDrill && this.arcadeDrill.difficultyLevel >= 9)
                || (this.isCustomDrill && this.mixedRegisters))
                && (this.currentChord.chordId < 4 || (this.currentChord.chordId >= 13 && this.currentChord.chordId < 19))) {
            // Reached for level numbers 241 to 399, easy types from 10, arcade difficulty from 9
            // or custom drills with mixedRegisters, and only for chord ids below 4 or from 13 to
            // 18, which pass 1 instead of 0.
            this.currentChordPositionId = this.currentChord.buildInversion(this.currentChordRootNote, this.currentInversion, 1, this.currentChordNotes, null);
        } else if (this.isLevelDrill && this.levelDrill.type == 4 && this.levelDrill.subtype == 3) {
            // Level type 4 subtype 3 passes 1 only for chord ids 19 and 20.
            this.currentChordPositionId = this.currentChord.buildInversion(this.currentChordRootNote, this.currentInversion, this.currentChord.chordId == 19 || this.currentChord.chordId == 20 ? 1 : 0, this.currentChordNotes, null);
        } else {
            this.currentChordPositionId = this.currentChord.buildInversion(this.currentChordRootNote, this.currentInversion, 0, this.currentChordNotes, null);
        }

        // Levels 265 and 266 raise chord id 5 by one octave; handleComparativeAnswer shifts its
        // roots to match this.
        if (this.isLevelDrill && this.levelDrill.number >= 265 && this.levelDrill.number <= 266 && this.currentChord.chordId == 5) {
            Chord.raiseOctave(this.currentChordNotes, 1);
        }

        // Lowers every note by an octave until the last note's getHeight() is 6 or less; moving
        // all the notes keeps their intervals. It runs before any reversal, so it checks the last
        // note in built order.
        while (this.currentChordNotes.get(this.currentChordNotes.size() - 1).getHeight() > 6) {
            for (Note note : this.currentChordNotes) {
                note.setOctave(note.octave - 1);
            }
        }

        // Variant 3 chooses melodic (1) or harmonic (2) with equal odds for each question.
        if (this.drillVariant == 3) {
            this.currentMode = this.random.nextInt(2) > 0 ? 1 : 2;
        }

        this.currentDirection = 1;
        // Only custom drills can reverse, and only in a melodic play: any variant except 2 and 3,
        // or variant 3 in mode 1. Direction 3 picks either order with equal odds.
        if (this.isCustomDrill && this.direction == 2 && (this.drillVariant != 2 && this.drillVariant != 3 || (this.drillVariant == 3 && this.currentMode == 1))) {
            this.currentDirection = 2;
        } else if (this.isCustomDrill && this.direction == 3 && (this.drillVariant != 2 && this.drillVariant != 3 || (this.drillVariant == 3 && this.currentMode == 1))) {
            this.currentDirection = this.random.nextInt(2) > 0 ? 1 : 2;
        }

        if (this.currentDirection == 2) {
            Collections.reverse(this.currentChordNotes);
        }

        // The text is updated once the notes and direction are final, and generateNextQuestion
        // runs last, after the speed is set.
        updateQuestionText();

        if (this.isArcadeDrill && this.drillVariant == 1) {
            // Speeds up by 6 per correct answer down to 125: 20 correct gives 315, and from 52
            // correct on (435 - 312 = 123) the floor applies.
            this.speed = 435 - (6 * this.drillStats.correctAnswers);
            if (this.speed < 125) {
                this.speed = 125;
            }
        }

        generateNextQuestion();
    }

    @Override
    public void onCompletionBarAnimated(DrillQuestion drillQuestion) {
        // Only the bar of the question still on screen and not yet completed counts, and it is
        // scored as a timeout.
        if (drillQuestion == this.currentQuestion && !drillQuestion.completed) {
            processAnswer(true);
        }
    }

    @Override
    public void onNumberAnswer(final int ordinal) {
        // ordinal is a chord type. Statuses 0, 4 and 5 take it as an answer, and any other status
        // uses it for a comparison pick.
        int currentStatus = this.status;
        if (currentStatus != 0 && currentStatus != 4 && currentStatus != 5) {
            if (currentStatus > -1) {
                // The type completes the pick when no inversion is needed or one was already
                // chosen; otherwise it is stored and an inversion is awaited. comparativeInversion
                // is 0 when no inversion was chosen.
                if (this.waitingForComparativeType || this.inversionMode == 0 || !this.allowedInversions.containsKey(ordinal)) {
                    handleComparativeAnswer(ordinal, comparativeInversion);
                    return;
                }
                this.comparativeType = ordinal;
                this.waitingForComparativeInversion = true;
                return;
            }
            // At status -1 or below the same collection applies, but the finished pick replaces
            // the question through handleAnswerChord.
            if (this.waitingForComparativeType || this.inversionMode == 0 || !this.allowedInversions.containsKey(ordinal)) {
                handleAnswerChord(ordinal, comparativeInversion);
                return;
            }
            this.comparativeType = ordinal;
            this.waitingForComparativeInversion = true;
        } else {
            this.answeredChordType = ordinal;
            // When the chord allows inversions and none has arrived yet (status is not 4), waits
            // in status 5 for onSoundSelected. A second type tap in status 5 just replaces
            // answeredChordType.
            if (currentStatus != 4 && this.inversionMode != 0 && this.allowedInversions.containsKey(ordinal)) {
                this.status = 5;
                updateAnswerText();
                return;
            }
            // Status 4 means the inversion came first, so the type completes the answer.
            processAnswer(false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Without a base view there is nothing to set up, and null is passed on.
        View view = super.onCreateView(layoutInflater, viewGroup, bundle);
        if (view == null) {
            return null;
        }

        // Get savedInstanceState from bundle
        Bundle arguments = getArguments();
        Bundle savedInstanceState;
        // A Bundle from the system wins; otherwise state handed over in the arguments under
        // savedInstanceState is used.
        if (arguments != null && bundle == null) {
            savedInstanceState = arguments.getBundle("savedInstanceState");
        } else {
            savedInstanceState = bundle;
        }

        if (isCustomDrill) {
            Integer[] intArray = customDrillData.getIntArray("chords");
            Integer[] intArray2 = customDrillData.getIntArray("inversions");
            Integer[] intArray3 = customDrillData.getIntArray("excludedInversions");
            Integer[] intArray4 = customDrillData.getIntArray("weights");

            // A custom drill without chords cannot draw questions, so setup stops with the
            // properties in the message.
            if (intArray == null || intArray.length == 0) {
                throw new IllegalStateException(ResourceNames.createBuilder("Not a valid custom drill set of properties: ").append(customDrillData.describe()).toString());
            }

            // Sorts each chord id into the two groups that the position branch tells apart: ids
            // below 4 or from 13 to 18 set hasCR1, all others set hasCR2.
            boolean hasCR1 = false;
            boolean hasCR2 = false;

            for (int i = 0; i < intArray.length; ++i) {
                if (intArray[i] >= 4 && (intArray[i] < 13 || intArray[i] >= 19)) {
                    hasCR2 = true;
                } else {
                    hasCR1 = true;
                }

                // With weights, each chord goes to ViewUtils.addWeighted along with both lists and
                // its weight, or 1 when the weights array is shorter. Without weights it goes only
                // into availableChords and weightedChords stays empty.
                if (intArray4 != null && intArray4.length > 0) {
                    int weight = intArray4.length > i ? intArray4[i] : 1;
                    ViewUtils.addWeighted(availableChords, weightedChords, new Chord(intArray[i], wheelState), weight);
                } else {
                    availableChords.add(new Chord(intArray[i], wheelState));
                }
            }

            mixedRegisters = (hasCR1 && hasCR2);

            // Example: inversions {0, 1} give a maximum of 1 and inversion mode 2, while a listed
            // value of 4 or more gives mode 3.
            if (intArray2 != null && intArray2.length > 0) {
                int maxInv = 0;
                for (int i = 0; i < intArray2.length; ++i) {
                    allowedInversions.put(intArray2[i], Boolean.TRUE);
                    if (intArray2[i] > maxInv) maxInv = intArray2[i];
                }

                inversionMode = (maxInv < 4) ? 2 : 3;

                if (intArray3 != null && intArray3.length > 0) {
                    for (int i = 0; i < intArray3.length; ++i) {
                        excludedInversions.put(intArray3[i], Boolean.TRUE);
                    }
                }
            }

            // The first argument is the default for a missing property: chordPositions 1, mode 1,
            // direction 1, octaves 3 to 4, fixedRoot off.
            chordPositions = ResourceNames.getIntProperty(1, customDrillData, "chordPositions");
            drillVariant = ResourceNames.getIntProperty(1, customDrillData, "mode");
            direction = ResourceNames.getIntProperty(1, customDrillData, "direction");
            octave1 = ResourceNames.getIntProperty(3, customDrillData, "octave1");
            octave2 = ResourceNames.getIntProperty(4, customDrillData, "octave2");

            if (ResourceNames.getIntProperty(0, customDrillData, "fixedRoot") > 0) {
                fixedRoot = true;
            }

        } else if (isArcadeDrill) {
            // Arcade types 5 and 6 use four chords, 7 and 8 use two chords with inversions, and 9
            // and 10 use ten chords.
            switch (arcadeDrill.getDrillType()) {
                case 5:
                case 6:
                    availableChords.add(new Chord(0, wheelState));
                    availableChords.add(new Chord(1, wheelState));
                    availableChords.add(new Chord(2, wheelState));
                    availableChords.add(new Chord(3, wheelState));
                    break;
                case 7:
                case 8:
                    availableChords.add(new Chord(0, wheelState));
                    allowedInversions.put(0, Boolean.TRUE);
                    availableChords.add(new Chord(1, wheelState));
                    allowedInversions.put(1, Boolean.TRUE);
                    inversionMode = 2;
                    break;
                case 9:
                case 10:
                    availableChords.add(new Chord(0, wheelState));
                    availableChords.add(new Chord(1, wheelState));
                    availableChords.add(new Chord(2, wheelState));
                    availableChords.add(new Chord(3, wheelState));
                    availableChords.add(new Chord(4, wheelState));
                    availableChords.add(new Chord(5, wheelState));
                    availableChords.add(new Chord(6, wheelState));
                    availableChords.add(new Chord(7, wheelState));
                    availableChords.add(new Chord(8, wheelState));
                    availableChords.add(new Chord(9, wheelState));
                    break;
                default:
                    // Unknown type: the exception is logged and the screen goes back, but setup
                    // continues with an empty pool.
                    ViewUtils.logException(new IllegalStateException());
                    activity.goBack();
                    break;
            }

            int drillType = arcadeDrill.getDrillType();
            // Types 5, 7 and 9 play as variant 1, and every other type, unknown ones included,
            // plays as variant 2.
            if (drillType != 5 && drillType != 7 && drillType != 9) {
                drillVariant = 2;
            } else {
                drillVariant = 1;
            }
        } else if (isEasyDrill) {
            // Each easy type id picks a fixed set of chord ids; no easy drill sets inversions, so
            // inversionMode stays 0.
            switch (easyDrill.getTypeId()) {
                case 41:
                case 42:
                case 43:
                    availableChords.add(new Chord(0, wheelState));
                    availableChords.add(new Chord(1, wheelState));
                    break;
                case 71:
                    availableChords.add(new Chord(0, wheelState));
                    availableChords.add(new Chord(2, wheelState));
                    break;
                case 72:
                    availableChords.add(new Chord(1, wheelState));
                    availableChords.add(new Chord(3, wheelState));
                    break;
                case 73:
                case 74:
                case 75:
                    availableChords.add(new Chord(0, wheelState));
                    availableChords.add(new Chord(1, wheelState));
                    availableChords.add(new Chord(2, wheelState));
                    availableChords.add(new Chord(3, wheelState));
                    break;
                case 101:
                case 102:
                case 103:
                    availableChords.add(new Chord(4, wheelState));
                    availableChords.add(new Chord(5, wheelState));
                    availableChords.add(new Chord(6, wheelState));
                    break;
                case 104:
                case 105:
                case 106:
                    availableChords.add(new Chord(0, wheelState));
                    availableChords.add(new Chord(1, wheelState));
                    availableChords.add(new Chord(2, wheelState));
                    availableChords.add(new Chord(3, wheelState));
                    availableChords.add(new Chord(4, wheelState));
                    availableChords.add(new Chord(5, wheelState));
                    availableChords.add(new Chord(6, wheelState));
                    break;
                case 111:
                case 112:
                case 113:
                    availableChords.add(new Chord(6, wheelState));
                    availableChords.add(new Chord(8, wheelState));
                    availableChords.add(new Chord(9, wheelState));
                    break;
                case 114:
                case 115:
                case 116:
                    availableChords.add(new Chord(0, wheelState));
                    availableChords.add(new Chord(1, wheelState));
                    availableChords.add(new Chord(2, wheelState));
                    availableChords.add(new Chord(3, wheelState));
                    availableChords.add(new Chord(4, wheelState));
                    availableChords.add(new Chord(5, wheelState));
                    availableChords.add(new Chord(6, wheelState));
                    availableChords.add(new Chord(8, wheelState));
                    availableChords.add(new Chord(9, wheelState));
                    break;
                default:
                    ViewUtils.logException(new IllegalStateException());
                    activity.goBack();
                    break;
            }

            drillVariant = EasyDrill.isSpecialType(easyDrill.getTypeId()) ? 2 : 1;
        } else {
            // Each level id, mostly in pairs, picks its chord ids and, for some, the ids asked
            // with inversions together with the inversion mode.
            switch (levelDrill.getLevelId()) {
                case 133:
                case 134:
                case 171:
                case 172:
                    availableChords.add(new Chord(0, wheelState));
                    availableChords.add(new Chord(1, wheelState));
                    break;
                case 153:
                case 154:
                    availableChords.add(new Chord(0, wheelState));
                    allowedInversions.put(0, Boolean.TRUE);
                    inversionMode = 2;
                    break;
                case 155:
                case 156:
                    availableChords.add(new Chord(1, wheelState));
                    allowedInversions.put(1, Boolean.TRUE);
                    inversionMode = 2;
                    break;
                case 157:
                case 158:
                case 173:
                case 174:
                    availableChords.add(new Chord(0, wheelState));
                    allowedInversions.put(0, Boolean.TRUE);
                    availableChords.add(new Chord(1, wheelState));
                    allowedInversions.put(1, Boolean.TRUE);
                    inversionMode = 2;
                    break;
                case 223:
                case 224:
                    availableChords.add(new Chord(0, wheelState));
                    availableChords.add(new Chord(1, wheelState));
                    availableChords.add(new Chord(2, wheelState));
                    availableChords.add(new Chord(3, wheelState));
                    break;
                case 245:
                case 246:
                    availableChords.add(new Chord(4, wheelState));
                    availableChords.add(new Chord(5, wheelState));
                    availableChords.add(new Chord(6, wheelState));
                    availableChords.add(new Chord(7, wheelState));
                    break;
                case 247:
                case 248:
                    availableChords.add(new Chord(0, wheelState));
                    availableChords.add(new Chord(1, wheelState));
                    availableChords.add(new Chord(2, wheelState));
                    availableChords.add(new Chord(3, wheelState));
                    availableChords.add(new Chord(4, wheelState));
                    availableChords.add(new Chord(5, wheelState));
                    availableChords.add(new Chord(6, wheelState));
                    availableChords.add(new Chord(7, wheelState));
                    break;
                case 252:
                case 253:
                    availableChords.add(new Chord(5, wheelState));
                    allowedInversions.put(5, Boolean.TRUE);
                    inversionMode = 3;
                    break;
                case 254:
                case 255:
                    availableChords.add(new Chord(0, wheelState));
                    availableChords.add(new Chord(1, wheelState));
                    availableChords.add(new Chord(2, wheelState));
                    availableChords.add(new Chord(3, wheelState));
                    availableChords.add(new Chord(4, wheelState));
                    availableChords.add(new Chord(5, wheelState));
                    availableChords.add(new Chord(6, wheelState));
                    availableChords.add(new Chord(7, wheelState));
                    allowedInversions.put(0, Boolean.TRUE);
                    allowedInversions.put(1, Boolean.TRUE);
                    allowedInversions.put(5, Boolean.TRUE);
                    inversionMode = 3;
                    break;
                case 263:
                case 264:
                    availableChords.add(new Chord(8, wheelState));
                    availableChords.add(new Chord(9, wheelState));
                    break;
                case 265:
                case 266:
                    availableChords.add(new Chord(5, wheelState));
                    availableChords.add(new Chord(8, wheelState));
                    availableChords.add(new Chord(9, wheelState));
                    break;
                case 267:
                case 268:
                case 287:
                case 288:
                    availableChords.add(new Chord(0, wheelState));
                    availableChords.add(new Chord(1, wheelState));
                    availableChords.add(new Chord(2, wheelState));
                    availableChords.add(new Chord(3, wheelState));
                    availableChords.add(new Chord(4, wheelState));
                    availableChords.add(new Chord(5, wheelState));
                    availableChords.add(new Chord(6, wheelState));
                    availableChords.add(new Chord(7, wheelState));
                    availableChords.add(new Chord(8, wheelState));
                    availableChords.add(new Chord(9, wheelState));
                    allowedInversions.put(0, Boolean.TRUE);
                    allowedInversions.put(1, Boolean.TRUE);
                    allowedInversions.put(5, Boolean.TRUE);
                    inversionMode = 3;
                    break;
                case 411:
                case 412:
                    availableChords.add(new Chord(5, wheelState));
                    availableChords.add(new Chord(11, wheelState));
                    availableChords.add(new Chord(12, wheelState));
                    break;
                case 413:
                case 414:
                case 461:
                case 462:
                    availableChords.add(new Chord(4, wheelState));
                    availableChords.add(new Chord(5, wheelState));
                    availableChords.add(new Chord(11, wheelState));
                    availableChords.add(new Chord(12, wheelState));
                    availableChords.add(new Chord(6, wheelState));
                    availableChords.add(new Chord(7, wheelState));
                    availableChords.add(new Chord(8, wheelState));
                    availableChords.add(new Chord(9, wheelState));
                    break;
                case 421:
                case 422:
                    availableChords.add(new Chord(0, wheelState));
                    availableChords.add(new Chord(1, wheelState));
                    availableChords.add(new Chord(13, wheelState));
                    availableChords.add(new Chord(14, wheelState));
                    availableChords.add(new Chord(15, wheelState));
                    break;
                case 423:
                case 424:
                    availableChords.add(new Chord(0, wheelState));
                    availableChords.add(new Chord(1, wheelState));
                    availableChords.add(new Chord(16, wheelState));
                    availableChords.add(new Chord(17, wheelState));
                    availableChords.add(new Chord(18, wheelState));
                    break;
                case 425:
                case 426:
                case 463:
                case 464:
                    availableChords.add(new Chord(0, wheelState));
                    availableChords.add(new Chord(1, wheelState));
                    availableChords.add(new Chord(13, wheelState));
                    availableChords.add(new Chord(16, wheelState));
                    availableChords.add(new Chord(14, wheelState));
                    availableChords.add(new Chord(15, wheelState));
                    availableChords.add(new Chord(17, wheelState));
                    availableChords.add(new Chord(18, wheelState));
                    break;
                case 431:
                case 432:
                    availableChords.add(new Chord(19, wheelState));
                    availableChords.add(new Chord(21, wheelState));
                    break;
                case 433:
                case 434:
                    availableChords.add(new Chord(20, wheelState));
                    availableChords.add(new Chord(22, wheelState));
                    break;
                case 435:
                case 436:
                    availableChords.add(new Chord(19, wheelState));
                    availableChords.add(new Chord(21, wheelState));
                    availableChords.add(new Chord(20, wheelState));
                    availableChords.add(new Chord(22, wheelState));
                    break;
                case 441:
                case 442:
                    availableChords.add(new Chord(23, wheelState));
                    availableChords.add(new Chord(25, wheelState));
                    availableChords.add(new Chord(24, wheelState));
                    break;
                case 443:
                case 444:
                    availableChords.add(new Chord(25, wheelState));
                    availableChords.add(new Chord(27, wheelState));
                    availableChords.add(new Chord(26, wheelState));
                    break;
                case 445:
                case 446:
                    availableChords.add(new Chord(23, wheelState));
                    availableChords.add(new Chord(25, wheelState));
                    availableChords.add(new Chord(24, wheelState));
                    availableChords.add(new Chord(27, wheelState));
                    availableChords.add(new Chord(26, wheelState));
                    break;
                case 451:
                case 452:
                    availableChords.add(new Chord(28, wheelState));
                    availableChords.add(new Chord(29, wheelState));
                    availableChords.add(new Chord(30, wheelState));
                    availableChords.add(new Chord(31, wheelState));
                    availableChords.add(new Chord(32, wheelState));
                    break;
                case 453:
                case 454:
                    availableChords.add(new Chord(33, wheelState));
                    availableChords.add(new Chord(35, wheelState));
                    availableChords.add(new Chord(34, wheelState));
                    break;
                case 455:
                case 456:
                case 467:
                case 468:
                    availableChords.add(new Chord(28, wheelState));
                    availableChords.add(new Chord(29, wheelState));
                    availableChords.add(new Chord(30, wheelState));
                    availableChords.add(new Chord(31, wheelState));
                    availableChords.add(new Chord(32, wheelState));
                    availableChords.add(new Chord(33, wheelState));
                    availableChords.add(new Chord(35, wheelState));
                    availableChords.add(new Chord(34, wheelState));
                    break;
                case 465:
                case 466:
                    availableChords.add(new Chord(19, wheelState));
                    availableChords.add(new Chord(21, wheelState));
                    availableChords.add(new Chord(20, wheelState));
                    availableChords.add(new Chord(22, wheelState));
                    availableChords.add(new Chord(23, wheelState));
                    availableChords.add(new Chord(25, wheelState));
                    availableChords.add(new Chord(27, wheelState));
                    availableChords.add(new Chord(26, wheelState));
                    availableChords.add(new Chord(24, wheelState));
                    break;
                default:
                    ViewUtils.logException(new IllegalStateException());
                    activity.goBack();
                    break;
            }

            // Special levels play as variant 2 and all others as variant 1.
            drillVariant = LevelDrill.isSpecialLevel(levelDrill.getLevelId()) ? 2 : 1;
        }

        // Variant 2 plays with no delay between notes; custom drills read speed, defaulting to
        // 435.
        speed = (drillVariant == 2) ? 0 : (isCustomDrill ? ResourceNames.getIntProperty(435, customDrillData, "speed") : 435);

        // A wheel of chord items appears unless inversions are asked of a single chord. Then only
        // the inversion wheel shows, and comparativeType is preset to that chord's type because
        // onSoundSelected completes picks with it.
        if (inversionMode <= 0 || availableChords.size() != 1) {
            showItemWheel(availableChords, inversionMode);
        } else {
            showSimpleWheel(inversionMode);
            comparativeType = availableChords.get(0).getType();
        }

        // Restore runs after the pool is rebuilt because currentChord is stored as an index into
        // availableChords, so the same settings must produce the same list order.
        if (savedInstanceState != null) {
            currentInversion = savedInstanceState.getInt("currentInversion");
            currentChordPositionId = savedInstanceState.getInt("currentChordPositionId");
            currentChordRootNote = (Note) savedInstanceState.getSerializable("currentChordRootNote");
            previousChordRootNote = (Note) savedInstanceState.getSerializable("previousChordRootNote");
            currentChordNotes = (ArrayList<Note>) savedInstanceState.getSerializable("currentChordNotes");

            // comparativeNotes is saved only once it exists, so its key may be absent.
            if (savedInstanceState.containsKey("comparativeNotes")) {
                comparativeNotes = (ArrayList<Note>) savedInstanceState.getSerializable("comparativeNotes");
            }

            previousChordType = savedInstanceState.getInt("previousChordType");
            previousChordInversion = savedInstanceState.getInt("previousChordInversion");
            answeredChordType = savedInstanceState.getInt("answeredChordType");
            answeredChordInversion = savedInstanceState.getInt("answeredChordInversion");
            comparativeType = savedInstanceState.getInt("comparativeType");
            comparativeInversion = savedInstanceState.getInt("comparativeInversion");
            waitingForComparativeType = savedInstanceState.getBoolean("waitingForComparativeType");
            waitingForComparativeInversion = savedInstanceState.getBoolean("waitingForComparativeInversion");
            lastComparativeType = savedInstanceState.getInt("lastComparativeType");
            lastComparativeInversion = savedInstanceState.getInt("lastComparativeInversion");
            harmonicReplayed = savedInstanceState.getBoolean("harmonicReplayed");
            currentDirection = savedInstanceState.getInt("currentDirection");
            speed = savedInstanceState.getInt("speed");
            currentMode = savedInstanceState.getInt("currentMode");

            // -1, from a missing key or a chord outside the pool, leaves currentChord unset.
            int chordIndex = savedInstanceState.getInt("currentChord", -1);
            if (chordIndex != -1) {
                currentChord = availableChords.get(chordIndex);
            }
        } else {
            // Fresh objects that startNextQuestion fills in place; previousChordRootNote must
            // exist before its copyFrom call.
            currentInversion = 0;
            currentChordPositionId = 0;
            currentChordRootNote = new Note();
            previousChordRootNote = new Note();
            currentChordNotes = new ArrayList<>();
        }

        return view;
    }

    @Override
    public void onSoundSelected(int wheelPosition) {
        // wheelPosition is an inversion. This mirrors onNumberAnswer with the two halves swapped,
        // and with one chord in the pool an inversion alone completes a pick.
        int currentStatus = status;
        if (currentStatus != 0 && currentStatus != 4 && currentStatus != 5) {
            if (currentStatus > -1) {
                if (waitingForComparativeInversion || availableChords.size() == 1) {
                    handleComparativeAnswer(comparativeType, wheelPosition);
                } else {
                    comparativeInversion = wheelPosition;
                    waitingForComparativeType = true;
                }
            } else if (waitingForComparativeInversion || availableChords.size() == 1) {
                handleAnswerChord(comparativeType, wheelPosition);
            } else {
                comparativeInversion = wheelPosition;
                waitingForComparativeType = true;
            }
        } else {
            answeredChordInversion = wheelPosition;
            // Completes the answer when the type is already known (status 5) or the pool holds one
            // chord; otherwise it waits in status 4 for the type.
            if (currentStatus == 5 || availableChords.size() == 1) {
                processAnswer(false);
            } else {
                status = 4;
                updateAnswerText();
            }
        }
    }

    @Override
    public void onReplayRequested(boolean isInitial) {
        int drillSpeed;
        // Harmonic play (speed 0) is spread to 435 in variant 2 while harmonicReplayed is true. In
        // variant 3 it alternates between speed and 0 in mode 2.
        if (harmonicReplayed) {
            drillSpeed = (drillVariant == 3) ? speed : 435;
        } else {
            drillSpeed = (drillVariant == 3 && currentMode == 2) ? 0 : speed;
        }

        TaskQueue taskQueue = app.getTaskQueue();
        // The task is kept so that the listener below reacts only to this playback and not to
        // other tasks on the queue.
        PlayerTask task = playChord(taskQueue, currentChordNotes, drillSpeed);

        if (!isInitial) {
            taskQueue.addListener(new PlayerListener() {
                @Override
                public void onTaskFinished(PlayerTask finishedTask) {
                    if (task == finishedTask) {
                        // The listener removes itself on its own task, so every replay adds and
                        // drops exactly one listener.
                        taskQueue.removeListener(this);
                        TaskQueue queueInstance = taskQueue;
                        PlayerTask taskInstance = task;
                        App.post(new ReplayFinishedTask(this, queueInstance, taskInstance));
                    }
                }
            });
            // Times the question from the start of the last note: three notes at 435 set startTime
            // 870 ms after now.
            currentQuestion.startTime = SystemClock.uptimeMillis() + (currentChordNotes.size() - 1) * drillSpeed;
        } else if ((drillVariant == 2 || (drillVariant == 3 && currentMode == 2)) && status >= 6) {
            harmonicReplayed = !harmonicReplayed;
            lastComparativeInversion = -1;
            lastComparativeType = -1;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreateView; comparativeNotes is written only when it
        // exists, and restore checks its key.
        super.onSaveInstanceState(outState);
        outState.putInt("currentInversion", currentInversion);
        outState.putInt("currentChordPositionId", currentChordPositionId);
        outState.putSerializable("currentChordRootNote", currentChordRootNote);
        outState.putSerializable("previousChordRootNote", previousChordRootNote);
        outState.putInt("previousChordType", previousChordType);
        outState.putInt("previousChordInversion", previousChordInversion);
        outState.putInt("answeredChordType", answeredChordType);
        outState.putInt("answeredChordInversion", answeredChordInversion);
        outState.putInt("comparativeType", comparativeType);
        outState.putInt("comparativeInversion", comparativeInversion);
        outState.putBoolean("waitingForComparativeType", waitingForComparativeType);
        outState.putBoolean("waitingForComparativeInversion", waitingForComparativeInversion);
        outState.putInt("lastComparativeType", lastComparativeType);
        outState.putInt("lastComparativeInversion", lastComparativeInversion);
        outState.putBoolean("harmonicReplayed", harmonicReplayed);
        outState.putSerializable("currentChordNotes", currentChordNotes);

        if (comparativeNotes != null) {
            outState.putSerializable("comparativeNotes", comparativeNotes);
        }

        outState.putInt("speed", speed);
        outState.putInt("currentDirection", currentDirection);
        outState.putInt("currentMode", currentMode);

        if (currentChord != null) {
            // Stored as an index, so restore needs availableChords rebuilt in the same order.
            outState.putInt("currentChord", availableChords.indexOf(currentChord));
        }
    }

    public void processAnswer(boolean isTimeout) {
        // A timeout from onCompletionBarAnimated is always counted as wrong.
        updateProgressText();
        boolean isCorrect;

        if (isTimeout) {
            isCorrect = false;
        } else if (inversionMode > 0) {
            if (availableChords.size() == 1) {
                // With a single chord only the inversion is judged.
                isCorrect = (answeredChordInversion == currentInversion);
            } else if (answeredChordType == currentChord.chordId && answeredChordInversion == currentInversion) {
                isCorrect = true;
            } else {
                // Another chord and inversion may still give exactly the same notes
                int answerType = answeredChordType;
                // Created on the first mismatch and reused afterwards, so later checks only change
                // the chord type.
                if (comparativeChord == null) {
                    comparativeChord = new Chord(answerType, wheelState);
                    comparativeChordNotes = new ArrayList<>();
                    answerChordNotes = new ArrayList<>();
                } else {
                    comparativeChord.setChordType(answerType);
                }

                // Builds the asked chord with position 0, not the played voicing, so both sides of
                // the check share one layout.
                currentChord.buildInversion(currentChordRootNote, currentInversion, 0, answerChordNotes, null);

                int noteIndex = -1;
                try {
                    int targetInversion = answeredChordInversion;
                    Note comparativeRoot = new Note();
                    // The answered inversion picks its root from the asked notes: index 0 for
                    // inversion 0, otherwise that many places from the end, so four notes with
                    // inversion 1 give index 3.
                    Note referenceNote = answerChordNotes.get(targetInversion == 0 ? 0 : answerChordNotes.size() - targetInversion);
                    comparativeRoot.setLetter(referenceNote.letter);
                    comparativeRoot.setAccidental(referenceNote.accidental);
                    comparativeRoot.setOctave(referenceNote.octave);
                    comparativeRoot.normalize();

                    comparativeChord.buildInversion(comparativeRoot, targetInversion, 0, comparativeChordNotes, null);

                    // Different note counts cannot match, so noteIndex stays -1 and the answer is
                    // wrong.
                    if (answerChordNotes.size() == comparativeChordNotes.size()) {
                        noteIndex = 0;
                    }
                } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                    noteIndex = -1;
                }

                if (noteIndex < 0) {
                    isCorrect = false;
                } else {
                    isCorrect = true;
                    try {
                        // The answer counts as correct only when every note pair passes isSameNote
                        // in order.
                        while (noteIndex < answerChordNotes.size()) {
                            if (!answerChordNotes.get(noteIndex).isSameNote(comparativeChordNotes.get(noteIndex))) {
                                isCorrect = false;
                                break;
                            }
                            noteIndex++;
                        }
                    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                        // A failed comparison leaves the answer counted as correct
                    }
                }
            }
        } else {
            // Without inversions only the chord type is compared.
            isCorrect = answeredChordType == currentChord.chordId;
        }

        // Stats are keyed by the chord id written as text, such as "5".
        String chordAnnotation = ResourceNames.createBuilder("").append(currentChord.chordId).toString();

        registerStat(chordAnnotation, Chord.formatNotes(currentChord.chordId, "{", "}", true), currentChord.chordId, "right", "wrong");
        addStat(chordAnnotation, !isCorrect ? "wrong" : "right");

        // Direction stats apply only when the direction setting is neither 1 nor 2, in a melodic
        // play of a non-easy drill.
        if (!isEasyDrill && drillVariant != 2 && (drillVariant != 3 || currentMode == 1)) {
            if (direction != 1 && direction != 2) {
                if (currentDirection == 1) {
                    // incrementStat gets the key that was hit and its opposite, such as asc_right
                    // and asc_wrong.
                    incrementStat(chordAnnotation, isCorrect ? "asc_right" : "asc_wrong", isCorrect ? "asc_wrong" : "asc_right");
                } else {
                    incrementStat(chordAnnotation, isCorrect ? "desc_right" : "desc_wrong", isCorrect ? "desc_wrong" : "desc_right");
                }
            }
        }

        // Variant 3 splits stats by the mode the question was played in.
        if (drillVariant == 3) {
            if (currentMode == 1) {
                incrementStat(chordAnnotation, isCorrect ? "melodic_right" : "melodic_wrong", isCorrect ? "melodic_wrong" : "melodic_right");
            } else {
                incrementStat(chordAnnotation, isCorrect ? "harmonic_right" : "harmonic_wrong", isCorrect ? "harmonic_wrong" : "harmonic_right");
            }
        }

        // Inversion stats apply to chords asked with inversions; a wrong answer at inversion 2
        // increments 2_wrong with 2_right as the opposite key.
        if (allowedInversions.get(currentChord.chordId) != null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(currentInversion);
            if (isCorrect) {
                stringBuilder.append("_right");
            } else {
                stringBuilder.append("_wrong");
            }
            incrementStat(chordAnnotation, stringBuilder.toString(), isCorrect ? ResourceNames.appendIntAndString(new StringBuilder(), currentInversion, "_wrong") : ResourceNames.appendIntAndString(new StringBuilder(), currentInversion, "_right"));
        }

        AnswerRecord answerRecord = new AnswerRecord();
        int chordId = answerRecord.chordId = currentChord.chordId;
        answerRecord.valid = true;
        // Chords without inversions record 0, whatever was drawn.
        answerRecord.inversion = (allowedInversions.get(chordId) != null) ? currentInversion : 0;
        answerRecord.answered = true;
        boolean harmonic = (drillVariant == 2 || (drillVariant == 3 && currentMode == 2));
        answerRecord.melodic = harmonic;
        // In harmonic play both ascending and descending stay false.
        answerRecord.ascending = (!harmonic && currentDirection == 1);
        answerRecord.descending = (!harmonic && currentDirection == 2);
        answerRecord.correct = isCorrect;
        answerRecord.drillType = 5;
        answerRecord.drillNumber = getDrillNumber();
        answerRecord.questionIndex = currentQuestion.index;
        answerRecord.timestamp = System.currentTimeMillis();

        // The answer is recorded before updateNextState moves the drill on.
        AnswerTracker.getInstance(activity).record(answerRecord, true);
        updateNextState(isCorrect, isTimeout);
    }

    public final void handleComparativeAnswer(int answeredType, int answeredInversion) {
        // Status 8 ignores comparison picks entirely.
        if (status == 8) {
            return;
        }
        try {
            // The pick state is cleared first, so a build failure below still leaves the next pick
            // clean.
            harmonicReplayed = false;
            waitingForComparativeType = false;
            waitingForComparativeInversion = false;
            comparativeInversion = 0;

            // In harmonic play, picking the same type and inversion twice in a row replays the
            // stored notes spread out (435, or speed in variant 3), then forgets the pick so a
            // third pick builds it again.
            if (drillVariant == 2 || (drillVariant == 3 && currentMode == 2)) {
                if (lastComparativeType == answeredType && lastComparativeInversion == answeredInversion) {
                    lastComparativeType = -1;
                    lastComparativeInversion = -1;

                    int replaySpeed = drillVariant == 3 ? speed : 435;
                    playChord(app.getTaskQueue(), comparativeNotes, replaySpeed);
                    return;
                }

                lastComparativeType = answeredType;
                lastComparativeInversion = answeredInversion;
            }

            // Matches the 32-answer arcade threshold in startNextQuestion, so comparisons use the
            // same branch as the question.
            boolean useExtraOctave = isArcadeDrill && drillStats.correctAnswers >= 32;
            if (comparativeNotes == null) {
                comparativeNotes = new ArrayList<>();
            }
            // Cleared and refilled in place, so the list survives across picks and saves.
            comparativeNotes.clear();

            Chord comparativeChordObj = new Chord(answeredType, wheelState);

            if ((isCustomDrill && chordPositions == 2)
                    || (isArcadeDrill && useExtraOctave)
                    || (isEasyDrill && ((easyDrill.type == 7 && easyDrill.subtype == 4)
                            || (easyDrill.type != 7 && (easyDrill.subtype == 2 || easyDrill.subtype == 5))))
                    || (isLevelDrill && ((levelDrill.type == 1 && levelDrill.subtype == 7)
                            || (levelDrill.type == 2 && levelDrill.subtype == 8)
                            || (levelDrill.type == 4 && levelDrill.subtype == 6)))) {
                // buildComparative also gets the question's chord, inversion and position id to
                // place the notes.
                comparativeChordObj.buildComparative(currentChordRootNote, answeredInversion, currentChord, currentInversion, currentChordPositionId, comparativeNotes, random);
            } else if (isLevelDrill && levelDrill.number >= 265 && levelDrill.number <= 266) {
                // For levels 265 and 266 the comparison is built in root position. A chord id 5
                // pick against another chord moves the root with Interval.up(root, 2, 2) and
                // raises an octave, and the reverse case uses Interval.down; two id 5 chords keep
                // the root and raise it.
                if (comparativeChordObj.chordId == 5 && currentChord.chordId != 5) {
                    Note raisedRoot = Interval.up(currentChordRootNote, 2, 2);
                    raisedRoot.normalize();
                    comparativeChordObj.buildInversion(raisedRoot, 0, 0, comparativeNotes, null);
                    Chord.raiseOctave(comparativeNotes, 1);
                } else if (comparativeChordObj.chordId != 5 && currentChord.chordId == 5) {
                    Note loweredRoot = Interval.down(currentChordRootNote, 2, 2);
                    loweredRoot.normalize();
                    comparativeChordObj.buildInversion(loweredRoot, 0, 0, comparativeNotes, null);
                } else if (comparativeChordObj.chordId == 5 && currentChord.chordId == 5) {
                    comparativeChordObj.buildInversion(currentChordRootNote, 0, 0, comparativeNotes, null);
                    Chord.raiseOctave(comparativeNotes, 1);
                } else {
                    comparativeChordObj.buildInversion(currentChordRootNote, 0, 0, comparativeNotes, null);
                }
            } else if (((isLevelDrill && levelDrill.number > 240 && levelDrill.number < 400)
                    || (isEasyDrill && easyDrill.type >= 10)
                    || (isArcadeDrill && arcadeDrill.difficultyLevel >= 9)
                    || (isCustomDrill && mixedRegisters))
                    && (comparativeChordObj.chordId < 4 || (comparativeChordObj.chordId >= 13 && comparativeChordObj.chordId < 19))) {
                comparativeChordObj.buildInversion(currentChordRootNote, answeredInversion, 1, comparativeNotes, null);
            } else if (isLevelDrill && levelDrill.type == 4 && levelDrill.subtype == 3) {
                comparativeChordObj.buildInversion(currentChordRootNote, answeredInversion, comparativeChordObj.chordId == 19 || comparativeChordObj.chordId == 20 ? 1 : 0, comparativeNotes, null);
            } else {
                comparativeChordObj.buildInversion(currentChordRootNote, answeredInversion, 0, comparativeNotes, null);
            }

            // Same lowering as the question, so the top note's getHeight() ends at 6 or less.
            while (comparativeNotes.get(comparativeNotes.size() - 1).getHeight() > 6) {
                for (Note note : comparativeNotes) {
                    note.setOctave(note.octave - 1);
                }
            }

            // Follows the question's direction so both chords play in the same order.
            if (currentDirection == 2) {
                Collections.reverse(comparativeNotes);
            }

            int comparativeSpeed;
            // Harmonic play sounds the comparison chord all at once.
            if (drillVariant == 2 || (drillVariant == 3 && currentMode == 2)) {
                comparativeSpeed = 0;
            } else {
                comparativeSpeed = speed;
            }

            playChord(app.getTaskQueue(), comparativeNotes, comparativeSpeed);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            // The comparative chord could not be built, nothing is played
        }
    }

    public final PlayerTask playChord(TaskQueue taskQueue, ArrayList<Note> notes, int delay) {
        // Rolling applies only when the chordRoll setting is on and the notes have a delay; the
        // roll lasts 250 for sound type 6 and 150 otherwise.
        boolean skipRollDelay = app.settings.chordRoll == 0 || delay == 0;
        int rollDuration = taskQueue.soundType == 6 ? 250 : 150;
        PlayerTask task;

        // Variants 4 and 5 play the notes twice. With three notes and delay 100, variant 4 gives
        // offsets 0, 100, 200 then 500, 500, 500, and variant 5 gives 0, 0, 0 then 400, 500, 600.
        if (delay > 0 && (drillVariant == 4 || drillVariant == 5)) {
            int noteCount = notes.size();
            // Appends a copy of each note so that one call plays both passes.
            for (int i = 0; i < noteCount; ++i) notes.add(notes.get(i));
            int[] delays = new int[noteCount * 2];

            if (drillVariant == 4) {
                // Notes one after the other, then all together
                for (int i = 0; i < noteCount; ++i) delays[i] = i * delay;
                for (int i = 0; i < noteCount; ++i) delays[noteCount + i] = (noteCount + 2) * delay;
            } else {
                // All notes together, then one after the other
                for (int i = 0; i < noteCount; ++i) delays[i] = 0;
                for (int i = 0; i < noteCount; ++i) delays[noteCount + i] = (i + 4) * delay;
            }

            task = taskQueue.playChordWithOffsets(notes, !skipRollDelay, rollDuration, delays);
            // Removes the appended notes so the list has its original length afterwards.
            for (int i = 0; i < noteCount; ++i) notes.remove(notes.size() - 1);
        } else {
            task = taskQueue.playChord(notes, delay, !skipRollDelay, rollDuration);
        }

        return task;
    }

    /**
     * Replaces the question with a fresh root and the picked chord at targetInversion, then plays
     * it; it is reached from the negative-status branches of both answer callbacks.
     */
    public final void handleAnswerChord(int answerRootIndex, int targetInversion) {
        try {
            waitingForComparativeType = false;
            waitingForComparativeInversion = false;
            comparativeInversion = 0;

            // Arcade roots always come from octaves 3 to 4, and custom roots are drawn from
            // octave1 to octave2 even with fixedRoot.
            if (!isCustomDrill) {
                boolean increasedOctaves;
                if (!isArcadeDrill) {
                    if (isEasyDrill) {
                        increasedOctaves = !((easyDrill.type == 7 && easyDrill.subtype == 4)
                                || (easyDrill.type != 7 && (easyDrill.subtype == 2 || easyDrill.subtype == 5)));
                    } else {
                        increasedOctaves = !((levelDrill.type == 1 && levelDrill.subtype == 7) ||
                                (levelDrill.type == 2 && levelDrill.subtype == 8) ||
                                (levelDrill.type == 4 && levelDrill.subtype == 6));
                    }
                } else {
                    increasedOctaves = true;
                }

                // Same rejection as startNextQuestion: roots in octave 4 with getStep() above 5
                // are drawn again.
                while (true) {
                    randomizeNote(currentChordRootNote, 3, increasedOctaves ? 4 : 3);
                    if (currentChordRootNote.octave <= 3 || currentChordRootNote.getStep() <= 5) break;
                }
            } else {
                randomizeNote(currentChordRootNote, octave1, octave2);
            }

            Chord answerChord = new Chord(answerRootIndex, wheelState);
            // currentChord becomes a new object outside availableChords.
            currentChord = answerChord;

            // Mirrors the position choice of startNextQuestion, except that arcade drills have no
            // randomized branch here.
            if ((isCustomDrill && chordPositions == 2)
                    || (isEasyDrill && ((easyDrill.type == 7 && easyDrill.subtype == 4)
                            || (easyDrill.type != 7 && (easyDrill.subtype == 2 || easyDrill.subtype == 5))))
                    || (isLevelDrill && ((levelDrill.type == 1 && levelDrill.subtype == 7)
                            || (levelDrill.type == 2 && levelDrill.subtype == 8)
                            || (levelDrill.type == 4 && levelDrill.subtype == 6)))) {
                answerChord.buildInversion(currentChordRootNote, targetInversion, -1, currentChordNotes, random);
            } else if (((isLevelDrill && levelDrill.number > 240 && levelDrill.number < 400)
                    || (isEasyDrill && easyDrill.type >= 10)
                    || (isArcadeDrill && arcadeDrill.difficultyLevel >= 9)
                    || (isCustomDrill && mixedRegisters))
                    && (answerChord.chordId < 4 || (answerChord.chordId >= 13 && answerChord.chordId < 19))) {
                answerChord.buildInversion(currentChordRootNote, targetInversion, 1, currentChordNotes, null);
            } else if (isLevelDrill && levelDrill.type == 4 && levelDrill.subtype == 3) {
                answerChord.buildInversion(currentChordRootNote, targetInversion, answerChord.chordId == 19 || answerChord.chordId == 20 ? 1 : 0, currentChordNotes, null);
            } else {
                answerChord.buildInversion(currentChordRootNote, targetInversion, 0, currentChordNotes, null);
            }

            if (isLevelDrill && levelDrill.number >= 265 && levelDrill.number <= 266 && currentChord.chordId == 5) {
                Chord.raiseOctave(currentChordNotes, 1);
            }

            // Lowers all the notes until the top one's getHeight() is 6 or less, as for the
            // question.
            while (currentChordNotes.get(currentChordNotes.size() - 1).getHeight() > 6) {
                for (Note note : currentChordNotes) {
                    note.setOctave(note.octave - 1);
                }
            }

            if (drillVariant == 3) {
                currentMode = random.nextInt(2) > 0 ? 1 : 2;
            }

            currentDirection = 1;
            if (isCustomDrill && direction == 2 && (drillVariant != 2 && drillVariant != 3 || (drillVariant == 3 && currentMode == 1))) {
                currentDirection = 2;
            } else if (isCustomDrill && direction == 3 && (drillVariant != 2 && drillVariant != 3 || (drillVariant == 3 && currentMode == 1))) {
                currentDirection = random.nextInt(2) > 0 ? 1 : 2;
            }

            if (currentDirection == 2) {
                Collections.reverse(currentChordNotes);
            }

            // Views refresh before playing, so the text matches the replaced question.
            refreshQuestionViews();

            // Harmonic play sounds the notes together, and melodic play uses speed.
            int answerSpeed = drillVariant != 2 && (drillVariant != 3 || currentMode != 2) ? speed : 0;
            playChord(app.getTaskQueue(), currentChordNotes, answerSpeed);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            // The chosen chord could not be built, nothing is played
        }
    }

    @Override
    public String getQuestionText() {
        String formattedName;
        String baseText;

        // Status 5 shows the chosen chord name with an ellipsis while an inversion is awaited.
        if (status == 5) {
            baseText = Chord.getChordName(answeredChordType);
            return baseText + "\u2026";
        }

        // Status 4 shows the inversion name with its first letter uppercased under app.locale,
        // plus an ellipsis, while the type is awaited.
        if (status == 4) {
            baseText = ViewUtils.getInversionName(answeredChordInversion, getResources());
            formattedName = baseText.substring(0, 1).toUpperCase(app.locale) + baseText.substring(1);
            return ResourceNames.concat(formattedName, "\u2026");
        }

        return super.getQuestionText();
    }

    @Override
    public String getAnswerText() {
        String answerText;

        if (inversionMode > 0) {
            // A single chord with inversions answers with the inversion name only.
            if (availableChords.size() == 1) {
                return ViewUtils.getInversionName(currentInversion, getResources());
            }

            answerText = Chord.formatNotes(currentChord.chordId, "{", "}", true);

            // Appends ", " and the inversion name only for chord ids asked with inversions.
            if (allowedInversions.containsKey(currentChord.chordId)) {
                answerText = ResourceNames.appendWithSeparator(answerText, ", ").append(ViewUtils.getInversionName(currentInversion, getResources())).toString();
            }
        } else {
            answerText = Chord.formatNotes(currentChord.chordId, "{", "}", true);
        }

        return answerText;
    }

    @Override
    public String getQuestionPrompt() {
        // The prompt asks for an inversion alone, for a chord and an inversion, or for a chord
        // alone, matching how answers are collected.
        if (inversionMode > 0 && availableChords.size() == 1) {
            return getResources().getString(R.string.CR_inversion_question);
        }

        if (inversionMode > 0) {
            return getResources().getString(R.string.CR_chord_inversion_question);
        }

        return getResources().getString(R.string.CR_question);
    }
}
