/*
 * Runs a chord-recognition drill in which a chord is played and the user names its type, and for
 * some chord types also its inversion. onCreateView builds the chord pool and settings from the
 * custom, arcade, easy or classic drill number. nextQuestion draws a root, chord and inversion and
 * turns them into currentChordNotes, which onReplay plays through buildNoteSequence. Wheel presses
 * arrive in onHintRequested and onInversionAnswer: in statuses 0, 4 and 5 they build an answer for
 * submitAnswer, which judges it and records statistics; in other statuses they play a comparison
 * chord. Question state round-trips through onSaveInstanceState and onCreateView.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completetrainerapps.App;
import com.zalberio.musictheory.Chord;
import com.zalberio.musictheory.Interval;
import com.zalberio.musictheory.Note;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import unnamed.AppUtils;
import unnamed.AudioEngine;
import unnamed.AudioSourceListener;
import unnamed.MiscHelpers;
import unnamed.DrillNumber;
import unnamed.EasyDrill;
import unnamed.StatsEntry;
import unnamed.GlobalStatsDb;
import unnamed.Logger2;
import unnamed.MiscUtils;
import unnamed.NavigationManager;
import unnamed.NoteSession;
import unnamed.QuestionState;
import unnamed.Sampling;
import unnamed.StringFormatter;
import unnamed.StringUtils;

/**
 * Works on state inherited from DrillFragment (status, comparativeMode, random, intervalCache,
 * drillStats, currentQuestion and the drill descriptors). It only fills in chord-specific question
 * building, judging and playback.
 */
public class ChordRecognitionFragment extends DrillFragment {
  /**
   * Full pool of chords for this drill. Its size decides the question form: with one chord and
   * inversions enabled, only the inversion is asked. Saved state stores currentChord as an index
   * into this list.
   */
  public final ArrayList<Chord> chords = new ArrayList<Chord>();
  /**
   * Non-empty only for custom drills that give weights. nextQuestion then draws from this list
   * instead of chords, so a chord added several times is drawn more often.
   */
  public final ArrayList<Chord> weightedChords = new ArrayList<Chord>();
  /**
   * Chord types whose inversion is also asked. Only key presence is ever read; the values are
   * always true.
   */
  public final Hashtable<Integer, Boolean> inversionChordTypes = new Hashtable<Integer, Boolean>();
  /**
   * Inversion indices that nextQuestion avoids drawing in custom drills. It is keyed by inversion
   * index, not by chord type.
   */
  public final Hashtable<Integer, Boolean> excludedInversions = new Hashtable<Integer, Boolean>();
  /**
   * 0 means no inversion part at all. Otherwise it is 2 or 3 and is passed to the wheel setup in
   * onCreateView.
   */
  public int maxInversion = 0;
  /**
   * Strumming value handed to buildNoteSequence; onReplay also uses it to compute playback end in
   * milliseconds. It is 0 for comparativeMode 2, and arcade drills in mode 1 shrink it as
   * questions go by.
   */
  public int speed;
  /**
   * Custom-drill setting; the value 2 makes the question chord use a random layout (getPosition
   * with -1 and random) and comparison chords follow it through getPositionFromModel.
   */
  public int chordPositions;

  public int currentInversion;
  public Chord currentChord;
  public Note currentChordRootNote;
  /**
   * Notes actually played for the question, after layout choice, octave lowering and possible
   * reversal. onReplay plays exactly this list.
   */
  public ArrayList<Note> currentChordNotes;
  /**
   * Notes of the last comparison chord. They are kept so that a second press of the same
   * comparison can replay them without rebuilding.
   */
  public ArrayList<Note> comparativeNotes;

  /**
   * Value returned by getPosition for the question chord. It is passed back to
   * getPositionFromModel so comparison chords are built against the same layout.
   */
  public int currentChordPositionId;
  /**
   * Snapshot of the previous question (root, type, inversion). nextQuestion uses it to reject an
   * exact repeat of the last question.
   */
  public Note previousChordRootNote;
  public int previousChordType;
  public int previousChordInversion;

  /**
   * Created lazily on the first answer that does not match type and inversion directly, then
   * reused by setType on later answers along with the two note lists below.
   */
  public Chord answeredChord;
  public int answeredChordType;
  public int answeredChordInversion;
  public ArrayList<Note> answerNotes;
  public ArrayList<Note> questionNotes;

  /**
   * Type and inversion picked for a comparison chord while exploring. A type press and an
   * inversion press can come in either order; the waiting flags record which half is still
   * missing.
   */
  public int comparativeType;
  public int comparativeInversion;
  public boolean waitingForComparativeType = false;
  public boolean waitingForComparativeInversion = false;
  /**
   * -1 means no block-played comparison is held. A matching type and inversion here make the next
   * identical press replay comparativeNotes strummed instead.
   */
  public int lastComparativeType = -1;
  public int lastComparativeInversion = -1;

  /**
   * 1 plays notes in built order; 2 reverses currentChordNotes (and comparison notes) before
   * playback.
   */
  public int currentDirection;

  /**
   * Drawn per question only when comparativeMode is 3, as 1 or 2. The value 2 is treated like
   * comparativeMode 2: strumming 0 and no direction choice.
   */
  public int currentMode;
  /**
   * Flipped by onReplay from a hint after the question is answered. While true, onReplay strums
   * with speed (mode 3) or 435 instead of using the question's own strumming.
   */
  public boolean harmonicReplayed = false;
  /**
   * Custom-drill direction setting: 1 keeps ascending, 2 always reverses, 3 picks randomly per
   * question. It only applies when the notes are not played together.
   */
  public int direction = 1;

  /**
   * Octave bounds passed to randomizeNote in custom drills. Other drills use fixed bounds in
   * nextQuestion and playChord.
   */
  public int octave1 = 3;
  public int octave2 = 4;
  /**
   * When true, the custom drill keeps the root drawn for the first question for all later
   * questions.
   */
  public boolean fixedRoot = false;

  /**
   * True when a custom drill mixes chord types below 4 or in 13..18 with the other types. Those
   * lower-range types are then built with layout argument 1 in every note-building method.
   */
  public boolean mixedRanges = false;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A null view from the parent is passed on unchanged, and no drill setup is done.
    View rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (rootView == null) {
      return null;
    }

    // Fetched early but read only after the chord list is rebuilt, because the saved currentChord
    // is an index into that list.
    Bundle sharedInstance = getSavedBundle(savedInstanceState);

    // A custom drill must list at least one chord type. Otherwise the raw properties are logged
    // and no view is returned.
    if (isCustomDrill) {
      Integer[] chords = customDrill.getIntegerArray("chords");
      Integer[] inversions = customDrill.getIntegerArray("inversions");
      Integer[] excludedInversions = customDrill.getIntegerArray("excludedInversions");
      Integer[] weights = customDrill.getIntegerArray("weights");
      if (chords == null || chords.length == 0) {
        Logger2.log("Not a valid custom drill set of properties: ".concat(customDrill.serialize()));
        return null;
      }

      boolean hasTonalChords = false;
      boolean hasModalChords = false;
      for (int i = 0; i < chords.length; i++) {
        // Types 4..12 and 19 and above count as tonal; 0..3 and 13..18 count as modal. For
        // example, type 5 or 20 sets hasTonalChords, while type 2 or 14 sets hasModalChords.
        if (chords[i] >= 4 && (chords[i] < 13 || chords[i] >= 19)) {
          hasTonalChords = true;
        } else {
          hasModalChords = true;
        }
        // When weights exist, each chord goes through addRepeated with its weight, and chords past
        // the end of the weights array get weight 1. For example, chords {0,1} with weights {3}
        // give chord 0 weight 3 and chord 1 weight 1. Without weights, weightedChords stays empty.
        if (weights != null && weights.length > 0) {
          int weight = weights.length > i ? weights[i] : 1;
          Chord chord = new Chord(chords[i], intervalCache);
          AppUtils.addRepeated(this.chords, this.weightedChords, chord, weight);
        } else {
          this.chords.add(new Chord(chords[i], intervalCache));
        }
      }
      mixedRanges = hasTonalChords && hasModalChords;

      // The inversions array lists chord types, not inversion numbers. The largest listed type
      // sets the range: {0,1} has max 1, so maxInversion is 2; {0,5} has max 5, so maxInversion is
      // 3.
      if (inversions != null && inversions.length > 0) {
        int max = 0;
        for (int i : inversions) {
          this.inversionChordTypes.put(i, true);
          max = (i > max) ? i : max;
        }
        this.maxInversion = max < 4 ? 2 : 3;

        // Excluded inversions are read only when some chord type has inversions enabled.
        if (excludedInversions != null) {
          for (int i : excludedInversions) {
            this.excludedInversions.put(i, true);
          }
        }
      }

      // Missing custom properties fall back to: one chord position, comparativeMode 1, direction
      // 1, octaves 3 to 4, and no fixed root.
      chordPositions = customDrill.getInteger("chordPositions", 1);
      comparativeMode = customDrill.getInteger("mode", 1);
      this.direction = customDrill.getInteger("direction", 1);
      octave1 = StringFormatter.getIntProperty(3, customDrill, "octave1");
      octave2 = StringFormatter.getIntProperty(4, customDrill, "octave2");
      if (customDrill.getInteger("fixedRoot", 0) > 0) {
        fixedRoot = true;
      }
    } else if (isArcadeDrill) {
      switch (arcadeDrill.number) {
        case 5:
        case 6:
          this.chords.add(new Chord(0, intervalCache));
          this.chords.add(new Chord(1, intervalCache));
          StringUtils.addChords(2, intervalCache, this.chords, 3, intervalCache);
          break;
        case 7:
        case 8:
          StringUtils.addChord(0, intervalCache, this.chords);
          this.inversionChordTypes.put(0, true);
          this.chords.add(new Chord(1, intervalCache));
          this.inversionChordTypes.put(1, true);
          this.maxInversion = 2;
          break;
        case 9:
        case 10:
          this.chords.add(new Chord(0, intervalCache));
          this.chords.add(new Chord(1, intervalCache));
          this.chords.add(new Chord(2, intervalCache));
          this.chords.add(new Chord(3, intervalCache));
          this.chords.add(new Chord(4, intervalCache));
          this.chords.add(new Chord(5, intervalCache));
          this.chords.add(new Chord(6, intervalCache));
          this.chords.add(new Chord(7, intervalCache));
          StringUtils.addChords(8, intervalCache, this.chords, 9, intervalCache);
          break;
        default:
          MiscUtils.recordException(new IllegalStateException());
          NavigationManager.getInstance().goBackOne(uuid);
      }
      // Arcade numbers 5, 7 and 9 use comparativeMode 1; every other arcade number uses 2.
      switch (arcadeDrill.number) {
        case 5:
        case 7:
        case 9:
          this.comparativeMode = 1;
          break;
        default:
          this.comparativeMode = 2;
      }
    } else if (isEasyDrill) {
      switch (easyDrill.number) {
        case 41:
        case 42:
        case 43:
          StringUtils.addChords(0, intervalCache, this.chords, 1, intervalCache);
          break;
        case 71:
          StringUtils.addChords(0, intervalCache, this.chords, 2, intervalCache);
          break;
        case 72:
          StringUtils.addChords(1, intervalCache, this.chords, 3, intervalCache);
          break;
        case 73:
        case 74:
        case 75:
          this.chords.add(new Chord(0, intervalCache));
          this.chords.add(new Chord(1, intervalCache));
          StringUtils.addChords(2, intervalCache, this.chords, 3, intervalCache);
          break;
        case 101:
        case 102:
        case 103:
          this.chords.add(new Chord(4, intervalCache));
          this.chords.add(new Chord(5, intervalCache));
          StringUtils.addChord(6, intervalCache, this.chords);
          break;
        case 104:
        case 105:
        case 106:
          this.chords.add(new Chord(0, intervalCache));
          this.chords.add(new Chord(1, intervalCache));
          this.chords.add(new Chord(2, intervalCache));
          this.chords.add(new Chord(3, intervalCache));
          this.chords.add(new Chord(4, intervalCache));
          this.chords.add(new Chord(5, intervalCache));
          StringUtils.addChord(6, intervalCache, this.chords);
          break;
        case 111:
        case 112:
        case 113:
          this.chords.add(new Chord(6, intervalCache));
          this.chords.add(new Chord(8, intervalCache));
          StringUtils.addChord(9, intervalCache, this.chords);
          break;
        case 114:
        case 115:
        case 116:
          this.chords.add(new Chord(0, intervalCache));
          this.chords.add(new Chord(1, intervalCache));
          this.chords.add(new Chord(2, intervalCache));
          this.chords.add(new Chord(3, intervalCache));
          this.chords.add(new Chord(4, intervalCache));
          this.chords.add(new Chord(5, intervalCache));
          this.chords.add(new Chord(6, intervalCache));
          this.chords.add(new Chord(8, intervalCache));
          StringUtils.addChord(9, intervalCache, this.chords);
          break;
        default:
          MiscUtils.recordException(new IllegalStateException());
          NavigationManager.getInstance().goBackOne(uuid);
      }
      // Drills flagged by EasyDrill.isSpecialDrill use comparativeMode 2; all others use 1.
      this.comparativeMode = EasyDrill.isSpecialDrill(easyDrill.number) ? 2 : 1;
    } else {
      // Classic drills come in numbered pairs sharing one pool. Pairs that put types in
      // inversionChordTypes also set maxInversion to match the pool, 2 or 3.
      switch (classicDrill.number) {
        case 133:
        case 134:
        case 171:
        case 172:
          StringUtils.addChords(0, intervalCache, this.chords, 1, intervalCache);
          break;
        case 153:
        case 154:
          StringUtils.addChord(0, intervalCache, this.chords);
          this.inversionChordTypes.put(0, true);
          this.maxInversion = 2;
          break;
        case 155:
        case 156:
          StringUtils.addChord(1, intervalCache, this.chords);
          this.inversionChordTypes.put(1, true);
          this.maxInversion = 2;
          break;
        case 157:
        case 158:
        case 173:
        case 174:
          StringUtils.addChord(0, intervalCache, this.chords);
          this.inversionChordTypes.put(0, true);
          this.chords.add(new Chord(1, intervalCache));
          this.inversionChordTypes.put(1, true);
          this.maxInversion = 2;
          break;
        case 223:
        case 224:
          this.chords.add(new Chord(0, intervalCache));
          this.chords.add(new Chord(1, intervalCache));
          StringUtils.addChords(2, intervalCache, this.chords, 3, intervalCache);
          break;
        case 245:
        case 246:
          this.chords.add(new Chord(4, intervalCache));
          this.chords.add(new Chord(5, intervalCache));
          StringUtils.addChords(6, intervalCache, this.chords, 7, intervalCache);
          break;
        case 247:
        case 248:
          this.chords.add(new Chord(0, intervalCache));
          this.chords.add(new Chord(1, intervalCache));
          this.chords.add(new Chord(2, intervalCache));
          this.chords.add(new Chord(3, intervalCache));
          this.chords.add(new Chord(4, intervalCache));
          this.chords.add(new Chord(5, intervalCache));
          StringUtils.addChords(6, intervalCache, this.chords, 7, intervalCache);
          break;
        case 252:
        case 253:
          StringUtils.addChord(5, intervalCache, this.chords);
          this.inversionChordTypes.put(5, true);
          this.maxInversion = 3;
          break;
        case 254:
        case 255:
          this.chords.add(new Chord(0, intervalCache));
          this.chords.add(new Chord(1, intervalCache));
          this.chords.add(new Chord(2, intervalCache));
          this.chords.add(new Chord(3, intervalCache));
          this.chords.add(new Chord(4, intervalCache));
          this.chords.add(new Chord(5, intervalCache));
          StringUtils.addChords(6, intervalCache, this.chords, 7, intervalCache);
          this.inversionChordTypes.put(0, true);
          this.inversionChordTypes.put(1, true);
          this.inversionChordTypes.put(5, true);
          this.maxInversion = 3;
          break;
        case 263:
        case 264:
          StringUtils.addChords(8, intervalCache, this.chords, 9, intervalCache);
          break;
        case 265:
        case 266:
          this.chords.add(new Chord(5, intervalCache));
          this.chords.add(new Chord(8, intervalCache));
          StringUtils.addChord(9, intervalCache, this.chords);
          break;
        case 267:
        case 268:
        case 287:
        case 288:
          this.chords.add(new Chord(0, intervalCache));
          this.chords.add(new Chord(1, intervalCache));
          this.chords.add(new Chord(2, intervalCache));
          this.chords.add(new Chord(3, intervalCache));
          this.chords.add(new Chord(4, intervalCache));
          this.chords.add(new Chord(5, intervalCache));
          this.chords.add(new Chord(6, intervalCache));
          this.chords.add(new Chord(7, intervalCache));
          StringUtils.addChords(8, intervalCache, this.chords, 9, intervalCache);
          this.inversionChordTypes.put(0, true);
          this.inversionChordTypes.put(1, true);
          this.inversionChordTypes.put(5, true);
          this.maxInversion = 3;
          break;
        case 411:
        case 412:
          this.chords.add(new Chord(5, intervalCache));
          this.chords.add(new Chord(11, intervalCache));
          StringUtils.addChord(12, intervalCache, this.chords);
          break;
        case 413:
        case 414:
        case 461:
        case 462:
          this.chords.add(new Chord(4, intervalCache));
          this.chords.add(new Chord(5, intervalCache));
          this.chords.add(new Chord(11, intervalCache));
          this.chords.add(new Chord(12, intervalCache));
          this.chords.add(new Chord(6, intervalCache));
          this.chords.add(new Chord(7, intervalCache));
          StringUtils.addChords(8, intervalCache, this.chords, 9, intervalCache);
          break;
        case 421:
        case 422:
          this.chords.add(new Chord(0, intervalCache));
          this.chords.add(new Chord(1, intervalCache));
          this.chords.add(new Chord(13, intervalCache));
          this.chords.add(new Chord(14, intervalCache));
          StringUtils.addChord(15, intervalCache, this.chords);
          break;
        case 423:
        case 424:
          this.chords.add(new Chord(0, intervalCache));
          this.chords.add(new Chord(1, intervalCache));
          this.chords.add(new Chord(16, intervalCache));
          this.chords.add(new Chord(17, intervalCache));
          StringUtils.addChord(18, intervalCache, this.chords);
          break;
        case 425:
        case 426:
        case 463:
        case 464:
          this.chords.add(new Chord(0, intervalCache));
          this.chords.add(new Chord(1, intervalCache));
          this.chords.add(new Chord(13, intervalCache));
          this.chords.add(new Chord(16, intervalCache));
          this.chords.add(new Chord(14, intervalCache));
          this.chords.add(new Chord(15, intervalCache));
          StringUtils.addChords(17, intervalCache, this.chords, 18, intervalCache);
          break;
        case 431:
        case 432:
          StringUtils.addChords(19, intervalCache, this.chords, 21, intervalCache);
          break;
        case 433:
        case 434:
          StringUtils.addChords(20, intervalCache, this.chords, 22, intervalCache);
          break;
        case 435:
        case 436:
          this.chords.add(new Chord(19, intervalCache));
          this.chords.add(new Chord(21, intervalCache));
          StringUtils.addChords(20, intervalCache, this.chords, 22, intervalCache);
          break;
        case 441:
        case 442:
          this.chords.add(new Chord(23, intervalCache));
          this.chords.add(new Chord(25, intervalCache));
          StringUtils.addChord(24, intervalCache, this.chords);
          break;
        case 443:
        case 444:
          this.chords.add(new Chord(25, intervalCache));
          this.chords.add(new Chord(27, intervalCache));
          StringUtils.addChord(26, intervalCache, this.chords);
          break;
        case 445:
        case 446:
          this.chords.add(new Chord(23, intervalCache));
          this.chords.add(new Chord(25, intervalCache));
          this.chords.add(new Chord(24, intervalCache));
          this.chords.add(new Chord(27, intervalCache));
          StringUtils.addChord(26, intervalCache, this.chords);
          break;
        case 451:
        case 452:
          this.chords.add(new Chord(28, intervalCache));
          this.chords.add(new Chord(29, intervalCache));
          this.chords.add(new Chord(30, intervalCache));
          this.chords.add(new Chord(31, intervalCache));
          StringUtils.addChord(32, intervalCache, this.chords);
          break;
        case 453:
        case 454:
          this.chords.add(new Chord(33, intervalCache));
          this.chords.add(new Chord(35, intervalCache));
          StringUtils.addChord(34, intervalCache, this.chords);
          break;
        case 455:
        case 456:
        case 467:
        case 468:
          this.chords.add(new Chord(28, intervalCache));
          this.chords.add(new Chord(29, intervalCache));
          this.chords.add(new Chord(30, intervalCache));
          this.chords.add(new Chord(31, intervalCache));
          this.chords.add(new Chord(32, intervalCache));
          this.chords.add(new Chord(33, intervalCache));
          StringUtils.addChords(35, intervalCache, this.chords, 34, intervalCache);
          break;
        case 465:
        case 466:
          this.chords.add(new Chord(19, intervalCache));
          this.chords.add(new Chord(21, intervalCache));
          this.chords.add(new Chord(20, intervalCache));
          this.chords.add(new Chord(22, intervalCache));
          this.chords.add(new Chord(23, intervalCache));
          this.chords.add(new Chord(25, intervalCache));
          this.chords.add(new Chord(27, intervalCache));
          this.chords.add(new Chord(26, intervalCache));
          StringUtils.addChord(24, intervalCache, this.chords);
          break;
        default:
          MiscUtils.recordException(new IllegalStateException());
          NavigationManager.getInstance().goBackOne(uuid);
      }
      // Drills flagged by DrillNumber.isTimedDrill use comparativeMode 2; all others use 1.
      this.comparativeMode = DrillNumber.isTimedDrill(classicDrill.number) ? 2 : 1;
    }

    // comparativeMode 2 forces speed 0. Otherwise a custom drill reads its speed property with 435
    // as default, and other drills use 435. A saved instance overrides this below.
    this.speed = this.comparativeMode == 2 ? 0 : (isCustomDrill ? StringFormatter.getIntProperty(435, customDrill, "speed") : 435);

    // A pool with one chord and inversions enabled gets the inversion wheel, and comparativeType
    // is fixed to that chord. This is because onInversionAnswer uses comparativeType directly when
    // no type press comes first. Any other pool gets the chord wheel.
    if (maxInversion == 0 || chords.size() != 1) {
      setupNumberWheel(chords, maxInversion);
    } else {
      setupIntervalWheel(maxInversion);
      comparativeType = this.chords.get(0).getType();
    }

    // Restores the question in progress. The chord lookup relies on the pool above being rebuilt
    // in the same order as when it was saved.
    if (sharedInstance != null) {
      currentInversion = sharedInstance.getInt("currentInversion");
      currentChordPositionId = sharedInstance.getInt("currentChordPositionId");
      currentChordRootNote = (Note)sharedInstance.getSerializable("currentChordRootNote");
      previousChordRootNote = (Note)sharedInstance.getSerializable("previousChordRootNote");
      currentChordNotes = (ArrayList<Note>)sharedInstance.getSerializable("currentChordNotes");
      if (sharedInstance.containsKey("comparativeNotes")) {
        comparativeNotes = (ArrayList<Note>)sharedInstance.getSerializable("comparativeNotes");
      }
      previousChordType = sharedInstance.getInt("previousChordType");
      previousChordInversion = sharedInstance.getInt("previousChordInversion");
      answeredChordType = sharedInstance.getInt("answeredChordType");
      answeredChordInversion = sharedInstance.getInt("answeredChordInversion");
      comparativeType = sharedInstance.getInt("comparativeType");
      comparativeInversion = sharedInstance.getInt("comparativeInversion");
      waitingForComparativeType = sharedInstance.getBoolean("waitingForComparativeType");
      waitingForComparativeInversion = sharedInstance.getBoolean("waitingForComparativeInversion");
      lastComparativeType = sharedInstance.getInt("lastComparativeType");
      lastComparativeInversion = sharedInstance.getInt("lastComparativeInversion");
      harmonicReplayed = sharedInstance.getBoolean("harmonicReplayed");
      currentDirection = sharedInstance.getInt("currentDirection");
      speed = sharedInstance.getInt("speed");
      currentMode = sharedInstance.getInt("currentMode");
      // -1 marks that no chord had been drawn yet, so currentChord stays null.
      int currentChordIndex = sharedInstance.getInt("currentChord", -1);
      if (currentChordIndex != -1) {
        currentChord = chords.get(currentChordIndex);
      }
    } else {
      // Fresh start: empty notes and default notes for the roots, which nextQuestion fills in.
      currentInversion = 0;
      currentChordPositionId = 0;
      currentChordRootNote = new Note();
      previousChordRootNote = new Note();
      currentChordNotes = new ArrayList<Note>();
    }

    return rootView;
  }

  public final void submitAnswer(boolean expired) {
    // The response time is refreshed before judging and before the stats entry below reads
    // currentQuestion.responseTime.
    updateResponseTime();

    boolean correct;
    // A timed-out question always counts as wrong, whatever answer fields were set.
    if (expired) {
      correct = false;
    } else if (maxInversion > 0) {
      // With a single chord only the inversion is asked, so only the inversion is compared.
      if (chords.size() == 1) {
        correct = answeredChordInversion == currentInversion;
      } else if (answeredChordType == currentChord.getType() && answeredChordInversion == currentInversion) {
        correct = true;
      } else {
        // Another chord type in another inversion may still give the very same notes
        if (answeredChord == null) {
          answeredChord = new Chord(answeredChordType, intervalCache);
          answerNotes = new ArrayList<Note>();
          questionNotes = new ArrayList<Note>();
        } else {
          answeredChord.setType(answeredChordType);
        }
        // Question notes are rebuilt with layout 0 from the root and inversion, not taken from
        // currentChordNotes. This way reversal, random layouts and octave shifts do not affect the
        // comparison.
        currentChord.getPosition(currentChordRootNote, currentInversion, 0, questionNotes, null);
        try {
          Note answeredRootNote = new Note();
          // The answered root is taken from the question notes: index 0 for inversion 0, otherwise
          // size minus inversion. For example, with four notes and answered inversion 1 it is the
          // note at index 3; with inversion 2 it is index 2.
          questionNotes.get(answeredChordInversion == 0 ? 0 : questionNotes.size() - answeredChordInversion).cloneInto(answeredRootNote);
          answeredRootNote.simplify();
          answeredChord.getPosition(answeredRootNote, answeredChordInversion, 0, answerNotes, null);
          // A differing note count already rules the answer out; otherwise each note is checked
          // below for enharmonic equivalence.
          correct = questionNotes.size() == answerNotes.size();
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
          correct = false;
        }
        if (correct) {
          try {
            for (int i = 0; i < questionNotes.size(); i++) {
              if (!questionNotes.get(i).isEnharmonicallyEquivalentTo(answerNotes.get(i))) {
                correct = false;
                break;
              }
            }
          } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            // notes compared so far were equivalent, the answer stays correct
          }
        }
      }
    } else {
      correct = answeredChordType == currentChord.getType();
    }

    // Statistics are keyed by the chord type of the question, not by the answer. The "right" and
    // "wrong" counters are created on first use.
    String itemKey = "" + currentChord.getType();
    initItem(itemKey, currentChord.getName("{", "}", true), currentChord.getType(), "right", "wrong");
    incrementItemCount(itemKey, correct ? "right" : "wrong");
    // Direction counters are kept only for custom drills whose direction is neither 1 nor 2 (3
    // picks per question). They are also skipped for comparativeMode 2 and for mode 3 questions
    // with currentMode 2, where no direction applies.
    if (isCustomDrill && comparativeMode != 2 &&
        !(comparativeMode == 3 && currentMode != 1) &&
        direction != 1 && direction != 2) {
      if (currentDirection == 1) {
        incrementItemCount(itemKey, correct ? "asc_right" : "asc_wrong", !correct ? "asc_right" : "asc_wrong");
      } else {
        incrementItemCount(itemKey, correct ? "desc_right" : "desc_wrong", !correct ? "desc_right" : "desc_wrong");
      }
    }
    // In mode 3, results are split by the drawn currentMode: 1 counts as melodic and 2 as
    // harmonic.
    if (comparativeMode == 3) {
      if (currentMode == 1) {
        incrementItemCount(itemKey, correct ? "melodic_right" : "melodic_wrong", !correct ? "melodic_right" : "melodic_wrong");
      } else {
        incrementItemCount(itemKey, correct ? "harmonic_right" : "harmonic_wrong", !correct ? "harmonic_right" : "harmonic_wrong");
      }
    }
    // Per-inversion keys are built by Sampling.numberWithSuffix from the inversion number, and
    // they are kept only for types whose inversion is asked.
    if (inversionChordTypes.get(currentChord.getType()) != null) {
      incrementItemCount(itemKey, correct ? Sampling.numberWithSuffix(currentInversion, "_right") : Sampling.numberWithSuffix(currentInversion, "_wrong"),
                              correct ? Sampling.numberWithSuffix(currentInversion, "_wrong") : Sampling.numberWithSuffix(currentInversion, "_right"));
    }

    // One global entry is written per answer. The inversion is 0 for types without inversion
    // questions, and ascending/descending are both false whenever the entry counts as harmonic.
    StatsEntry globalStat = new StatsEntry();
    globalStat.key = currentChord.getType();
    globalStat.isChord = true;
    globalStat.inversion = inversionChordTypes.get(currentChord.getType()) != null ? currentInversion : 0;
    globalStat.isRecognition = true;
    globalStat.isHarmonic = comparativeMode == 2 || (comparativeMode == 3 && currentMode == 2);
    globalStat.isAscending = !globalStat.isHarmonic && currentDirection == 1;
    globalStat.isDescending = !globalStat.isHarmonic && currentDirection == 2;
    globalStat.isCorrect = correct;
    globalStat.drillType = 5;
    globalStat.drillNumber = getDrillNumber();
    globalStat.responseTime = currentQuestion.responseTime;
    globalStat.dateTime = System.currentTimeMillis();
    GlobalStatsDb.getInstance(activity).insertEntry(globalStat, true);

    // Hands the result to DrillFragment after all counters and the database entry are written.
    onQuestionAnswered(correct, expired);
  }

  public final void playComparativeChord(int type, int inversion) {
    // Status 8 ignores comparison requests entirely.
    if (status == 8) {
      return;
    }

    // A new comparison consumes any half-made type/inversion selection, so the next press starts a
    // fresh pair.
    harmonicReplayed = false;
    waitingForComparativeType = false;
    waitingForComparativeInversion = false;
    comparativeInversion = 0;

    try {
      // barret covers the cases where the chord is played with strumming 0. A second press of the
      // same type and inversion replays the stored notes strummed (speed in mode 3, 435 otherwise)
      // and clears the memory. A third press therefore plays them together again.
      boolean barret = (comparativeMode == 2 || (comparativeMode == 3 && currentMode == 2));
      if (barret && lastComparativeType == type && lastComparativeInversion == inversion) {
        lastComparativeType = -1;
        lastComparativeInversion = -1;
        int strumming = comparativeMode == 3 ? speed : 435;
        AudioEngine ae = app.startAudioPlayback();
        buildNoteSequence(ae, comparativeNotes, strumming);
        return;
      } else if (barret) {
        lastComparativeType = type;
        lastComparativeInversion = inversion;
      }

      // Arcade drills switch to model-based comparison layouts from the 32nd answered question,
      // matching the random question layouts nextQuestion starts at that point.
      final boolean fretboardFrequentAccess = isArcadeDrill && drillStats.numberOfQuestions >= 32;

      if (comparativeNotes == null) {
        comparativeNotes = new ArrayList<Note>();
      }
      comparativeNotes.clear();
      Chord chord = new Chord(type, intervalCache);
      // This branch order mirrors nextQuestion, so each drill builds its comparison chord the same
      // way as its question chord. Random-layout drills use getPositionFromModel with the
      // question's layout id.
      if (isCustomDrill && chordPositions == 2) {
        chord.getPositionFromModel(currentChordRootNote, inversion, currentChord, currentInversion, currentChordPositionId, comparativeNotes, random);
      } else if (isArcadeDrill && fretboardFrequentAccess) {
        chord.getPositionFromModel(currentChordRootNote, inversion, currentChord, currentInversion, currentChordPositionId, comparativeNotes, random);
      } else if ((isEasyDrill && easyDrill.chapter == 7 && easyDrill.lesson == 4) ||
                 (isEasyDrill && easyDrill.chapter != 7 && (easyDrill.lesson == 2 || easyDrill.lesson == 5)) ||
                 (isClassicDrill && ((classicDrill.chapter == 1 && classicDrill.level == 7) ||
                                     (classicDrill.chapter == 2 && classicDrill.level == 8) ||
                                     (classicDrill.chapter == 4 && classicDrill.level == 6)))) {
        chord.getPositionFromModel(currentChordRootNote, inversion, currentChord, currentInversion, currentChordPositionId, comparativeNotes, random);
      } else if (isClassicDrill && classicDrill.number >= 265 && classicDrill.number <= 266) {
        if (chord.getType() == 5 && currentChord.getType() != 5) {
          Note r = Interval.addDescendingInterval(currentChordRootNote, 2, 2);
          r.simplify();
          chord.getPosition(r, 0, 0, comparativeNotes, null);
          Chord.invert(comparativeNotes, 1);
        } else if (chord.getType() != 5 && currentChord.getType() == 5) {
          Note r = Interval.addInterval(currentChordRootNote, 2, 2);
          r.simplify();
          chord.getPosition(r, 0, 0, comparativeNotes, null);
        } else if (chord.getType() == 5 && currentChord.getType() == 5) {
          chord.getPosition(currentChordRootNote, 0, 0, comparativeNotes, null);
          Chord.invert(comparativeNotes, 1);
        } else {
          chord.getPosition(currentChordRootNote, 0, 0, comparativeNotes, null);
        }
      } else if (((isClassicDrill && classicDrill.number > 240 && classicDrill.number < 400) ||
                  (isEasyDrill && easyDrill.chapter >= 10) || (isArcadeDrill && arcadeDrill.number >= 9)
                  || (isCustomDrill && mixedRanges)) && (chord.getType() < 4 || (chord.getType() >= 13 && chord.getType() < 19))) {
        chord.getPosition(currentChordRootNote, inversion, 1, comparativeNotes, null);
      } else if (isClassicDrill && classicDrill.chapter == 4 && classicDrill.level == 3) {
        chord.getPosition(currentChordRootNote, inversion, (chord.getType() == 19 || chord.getType() == 20) ? 1 : 0, comparativeNotes, null);
      } else {
        chord.getPosition(currentChordRootNote, inversion, 0, comparativeNotes, null);
      }

      // Lowers every note by an octave at a time until the last note sounds at octave 6 or below.
      // For example, a top note at octave 8 takes two passes.
      while (comparativeNotes.get(comparativeNotes.size()-1).getSoundingOctave() > 6) {
        for (Note n : comparativeNotes) {
          n.setOctave(n.getOctave()-1);
        }
      }

      // The comparison follows the question's direction, so a reversed question gets a reversed
      // comparison.
      if (currentDirection == 2) {
        Collections.reverse(comparativeNotes);
      }

      int strumming = (barret) ? 0 : speed;
      AudioEngine ae = app.startAudioPlayback();
      buildNoteSequence(ae, comparativeNotes, strumming);
    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
      return;
    }
  }

  /**
   * Schedules the notes on the engine and returns the session. onReplay compares this session to
   * the one reported by its listener.
   */
  public final NoteSession buildNoteSequence(final AudioEngine ae, final ArrayList<Note> notes, int strumming) {
    // cutOff is true when the app's chordSustainMode is 0 or when strumming is 0.
    final boolean cutOff = (app.appInfo.chordSustainMode == 0 || strumming == 0);
    final int latencyOffset = ae.getLatencyMs();
    NoteSession toReturn = null;
    // Mode 4: staggered notes, then all notes again together. With strumming 100, three notes and
    // cutOff, the first loop passes fadeIn/fadeOut of 0/500, 100/400 and 200/300, so each pair
    // sums to 500. The second loop then sends every note with fadeIn 500, fadeOut -1 and latency
    // 0.
    if (strumming > 0 && comparativeMode == 4) {
      final int size = notes.size();
      toReturn = ae.createSession();
      for (int i = 0; i < size; i++) {
        int fadeIn = strumming * i;
        int fadeOut = strumming * (!cutOff && i != size - 1 ? 1 : size + 2 - i);
        ae.playNote(toReturn, notes.get(i), fadeIn, fadeOut, latencyOffset);
      }
      for (int i = 0; i < size; i++) {
        int fadeIn = strumming * (size+2);
        ae.playNote(toReturn, notes.get(i), fadeIn, -1, 0);
      }
      try {
        ae.startSession(toReturn);
      } catch (IllegalStateException e) {
        MiscUtils.recordException(e);
      }
    } else if (strumming > 0 && comparativeMode == 5) {
      final int size = notes.size();
      toReturn = ae.createSession();
      for (int i = 0; i < size; i++) {
        int fadeIn = 0;
        int fadeOut = strumming * 4;
        ae.playNote(toReturn, notes.get(i), fadeIn, fadeOut, latencyOffset);
      }
      for (int i = 0; i < size; i++) {
        int fadeIn = strumming * (4 + i);
        int fadeOut = !cutOff && i != size - 1 ? strumming : -1;
        ae.playNote(toReturn, notes.get(i), fadeIn, fadeOut, latencyOffset);
      }
      try {
        ae.startSession(toReturn);
      } catch (IllegalStateException e) {
        MiscUtils.recordException(e);
      }
    } else {
      // Every other case, including strumming 0, goes through playNoteSequence, which sustains
      // notes only when cutOff is false.
      toReturn = ae.playNoteSequence(!cutOff, strumming, latencyOffset, notes);
    }
    return toReturn;
  }


  /**
   * Reached from the wheel handlers when status is -1 or lower. It draws a new root and builds a
   * new currentChord and notes for the given type and inversion. It does not touch the
   * previous-question snapshot or the statistics.
   */
  public final void playChord(int type, int inversion) {
    try {
      waitingForComparativeType = false;
      waitingForComparativeInversion = false;
      comparativeInversion = 0;

      // Non-custom drills use the same root limits as nextQuestion's first range, except that
      // arcade drills always allow octave 4 here.
      if (!isCustomDrill) {
        boolean allowHigher = true;
        if (isArcadeDrill) {
          allowHigher = true;
        } else if (isEasyDrill && easyDrill.chapter == 7 && easyDrill.lesson == 4) {
          allowHigher = false;
        } else if (isEasyDrill && easyDrill.chapter != 7 && (easyDrill.lesson == 2 || easyDrill.lesson == 5)) {
          allowHigher = false;
        } else if (isClassicDrill && ((classicDrill.chapter == 1 && classicDrill.level == 7) ||
            (classicDrill.chapter == 2 && classicDrill.level == 8) ||
            (classicDrill.chapter == 4 && classicDrill.level == 6))) {
          allowHigher = false;
        }
        // The loop redraws while the root lands in octave 4 with a note number above 5. So roots
        // come from octave 3, or octave 4 with numbers 0..5 only.
        do {
          randomizeNote(currentChordRootNote, 3, allowHigher ? 4 : 3);
        } while (currentChordRootNote.getOctave() > 3 && currentChordRootNote.getNumber() > 5);
      } else {
        randomizeNote(currentChordRootNote, octave1, octave2);
      }

      // This branch order is the same as nextQuestion's, but without the arcade random-layout
      // case, and the returned layout id is not stored.
      currentChord = new Chord(type, intervalCache);
      if (isCustomDrill && chordPositions == 2) {
        currentChord.getPosition(currentChordRootNote, inversion, -1, currentChordNotes, random);
      } else if ((isEasyDrill && easyDrill.chapter == 7 && easyDrill.lesson == 4) ||
                 (isEasyDrill && easyDrill.chapter != 7 && (easyDrill.lesson == 2 || easyDrill.lesson == 5)) ||
                 (isClassicDrill && ((classicDrill.chapter == 1 && classicDrill.level == 7) ||
                                     (classicDrill.chapter == 2 && classicDrill.level == 8) ||
                                     (classicDrill.chapter == 4 && classicDrill.level == 6)))) {
        currentChord.getPosition(currentChordRootNote, inversion, -1, currentChordNotes, random);
      } else if (((isClassicDrill && classicDrill.number > 240 && classicDrill.number < 400) ||
                  (isEasyDrill && easyDrill.chapter >= 10) || (isArcadeDrill && arcadeDrill.number >= 9)
                  || (isCustomDrill && mixedRanges)) && (currentChord.getType() < 4 || (currentChord.getType() >= 13 && currentChord.getType() < 19))) {
        currentChord.getPosition(currentChordRootNote, inversion, 1, currentChordNotes, null);
      } else if (isClassicDrill && classicDrill.chapter == 4 && classicDrill.level == 3) {
        currentChord.getPosition(currentChordRootNote, inversion, (currentChord.getType() == 19 || currentChord.getType() == 20) ? 1 : 0, currentChordNotes, null);
      } else {
        currentChord.getPosition(currentChordRootNote, inversion, 0, currentChordNotes, null);
      }
      // In classic drills 265 and 266, type 5 chords are always inverted once after building, on
      // top of the requested inversion.
      if (isClassicDrill && classicDrill.number >= 265 &&
          classicDrill.number <= 266 && currentChord.getType() == 5) {
        Chord.invert(currentChordNotes, 1);
      }

      while (currentChordNotes.get(currentChordNotes.size()-1).getSoundingOctave() > 6) {
        for (Note n : currentChordNotes) {
          n.setOctave(n.getOctave()-1);
        }
      }

      // currentMode and then direction are chosen exactly as in nextQuestion. The direction is
      // forced to 1 unless a custom drill asks otherwise and the notes are not played together.
      if (comparativeMode == 3) {
        currentMode = random.nextInt(2) > 0 ? 1 : 2;
      }

      currentDirection = 1;
      if (isCustomDrill) {
        if (direction == 2 && ((comparativeMode != 2 && comparativeMode != 3) ||
            (comparativeMode == 3 && currentMode == 1))) {
          currentDirection = 2;
        } else if (direction == 3 && ((comparativeMode != 2 && comparativeMode != 3) ||
            (comparativeMode == 3 && currentMode == 1))) {
          boolean asc = random.nextInt(2) > 0;
          currentDirection = asc ? 1 : 2;
        }
      }

      if (currentDirection == 2) {
        Collections.reverse(currentChordNotes);
      }

      // Playback uses the strumming chosen from the current mode: 0 for comparativeMode 2 or a
      // mode 3 question with currentMode 2, speed otherwise.
      updateFrequencyBank();

      int strumming = (comparativeMode == 2 || (comparativeMode == 3 && currentMode == 2)) ? 0 : speed;
      AudioEngine ae = app.startAudioPlayback();
      buildNoteSequence(ae, currentChordNotes, strumming);
    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
      return;
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle savedInstanceState) {
    // Every field restored in onCreateView is written here under the same key.
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("currentInversion", currentInversion);
    savedInstanceState.putInt("currentChordPositionId", currentChordPositionId);
    savedInstanceState.putSerializable("currentChordRootNote", currentChordRootNote);
    savedInstanceState.putSerializable("previousChordRootNote", previousChordRootNote);
    savedInstanceState.putInt("previousChordType", previousChordType);
    savedInstanceState.putInt("previousChordInversion", previousChordInversion);
    savedInstanceState.putInt("answeredChordType", answeredChordType);
    savedInstanceState.putInt("answeredChordInversion", answeredChordInversion);
    savedInstanceState.putInt("comparativeType", comparativeType);
    savedInstanceState.putInt("comparativeInversion", comparativeInversion);
    savedInstanceState.putBoolean("waitingForComparativeType", waitingForComparativeType);
    savedInstanceState.putBoolean("waitingForComparativeInversion", waitingForComparativeInversion);
    savedInstanceState.putInt("lastComparativeType", lastComparativeType);
    savedInstanceState.putInt("lastComparativeInversion", lastComparativeInversion);
    savedInstanceState.putBoolean("harmonicReplayed", harmonicReplayed);
    savedInstanceState.putSerializable("currentChordNotes", currentChordNotes);
    // comparativeNotes is written only when it exists, which is why the restore code checks
    // containsKey first.
    if (comparativeNotes != null) {
      savedInstanceState.putSerializable("comparativeNotes", comparativeNotes);
    }
    savedInstanceState.putInt("speed", speed);
    savedInstanceState.putInt("currentDirection", currentDirection);
    savedInstanceState.putInt("currentMode", currentMode);
    // The chord is saved as its index in chords; restore maps it back with chords.get on the
    // rebuilt pool.
    if (currentChord != null) {
      savedInstanceState.putInt("currentChord", chords.indexOf(currentChord));
    }
  }

  @Override
  public final String getAnswerFeedback() {
    // Status 5 means a type was given and its inversion is still awaited, so the feedback shows
    // the chord name with an ellipsis.
    if (status == 5) {
      return Chord.getName(answeredChordType)+"…";
    } else if (status == 4) {
      // Status 4 means an inversion was given and the type is still awaited; the inversion name is
      // shown with its first letter upper-cased in the app locale.
      String inversionSign = MiscHelpers.getChordInversionName(answeredChordInversion, getResources(), false);
      inversionSign = inversionSign.substring(0, 1).toUpperCase(app.locale) + inversionSign.substring(1);
      return inversionSign.concat("…");
    } else {
      return super.getAnswerFeedback();
    }
  }

  @Override
  public final String getCorrectAnswer() {
    // Single-chord inversion drills report only the inversion. Mixed pools add ", inversion" only
    // for types in inversionChordTypes.
    if (maxInversion > 0) {
      if (chords.size() == 1) {
        return MiscHelpers.getChordInversionName(currentInversion, getResources(), false);
      } else {
        String chordName = currentChord.getName("{", "}", true);
        if (inversionChordTypes.containsKey(currentChord.getType())) {
          StringBuilder s = StringFormatter.builderOf(chordName, ", ");
          s.append(MiscHelpers.getChordInversionName(currentInversion, getResources(), false));
          return s.toString();
        } else {
          return chordName;
        }
      }
    }
    return currentChord.getName("{", "}", true);
  }

  @Override
  public final String getQuestion() {
    // The question text follows the same three cases as the correct answer: inversion only, chord
    // with inversion, or chord only.
    if (maxInversion > 0 && chords.size() == 1) {
      return getResources().getString(com.zalberio.completeeartrainer.R.string.CR_inversion_question);
    }
    if (maxInversion > 0) {
      return getResources().getString(com.zalberio.completeeartrainer.R.string.CR_chord_inversion_question);
    }
    return getResources().getString(com.zalberio.completeeartrainer.R.string.CR_question);
  }

  @Override
  public final void nextQuestion() {
    // The base class advances first; then per-question comparison state and the pending inversion
    // answer are reset.
    super.nextQuestion();
    waitingForComparativeType = false;
    waitingForComparativeInversion = false;
    comparativeInversion = 0;
    lastComparativeType = -1;
    lastComparativeInversion = -1;
    harmonicReplayed = false;
    answeredChordInversion = 0;

    // w picks the wider root range late in a drill. Arcade switches at 24 answered questions.
    // Classic switches at 80% of numberOfQuestions (for example, question 20 of 25, since
    // 25*80/100 is 20). Easy drills never switch.
    int w = 0;
    boolean fretboardFrequentAccess = false;
    if (isArcadeDrill) {
      w = (drillStats.numberOfQuestions >= 24) ? 1 : 0;
      fretboardFrequentAccess = drillStats.numberOfQuestions >= 32;
    } else if (isEasyDrill) {
      w = 0;
    } else {
      w = (drillStats.numberOfQuestions >= numberOfQuestions * 80 / 100) ? 1 : 0;
    }

    // The snapshot is skipped on the first question, when currentChord may still be null.
    if (drillStats.numberOfQuestions > 0) {
      currentChordRootNote.cloneInto(previousChordRootNote);
      previousChordType = currentChord.getType();
      previousChordInversion = currentInversion;
    }

    // The outer loop repeats the draw while it reproduces the previous question's type, inversion
    // and enharmonic root. Exception: custom fixed-root drills with two chords or fewer may
    // repeat, since the root cannot change.
    do {
      if (!isCustomDrill) {
        // w 0 draws roots from octaves 3..4 (or 3 only) with numbers above 5 rejected in the top
        // octave. w 1 widens this to octaves 2..5 (or 2..4), rejecting numbers above 5 above
        // octave 4.
        if (w == 0) {
          boolean allowHigher = true;
          if (isArcadeDrill) {
            allowHigher = fretboardFrequentAccess ? false : true;
          } else if (isEasyDrill && easyDrill.chapter == 7 && easyDrill.lesson == 4) {
            allowHigher = false;
          } else if (isEasyDrill && easyDrill.chapter != 7 && (easyDrill.lesson == 2 || easyDrill.lesson == 5)) {
            allowHigher = false;
          } else if (isClassicDrill && ((classicDrill.chapter == 1 && classicDrill.level == 7) ||
              (classicDrill.chapter == 2 && classicDrill.level == 8) ||
              (classicDrill.chapter == 4 && classicDrill.level == 6))) {
            allowHigher = false;
          }
          do {
            randomizeNote(currentChordRootNote, 3, allowHigher ? 4 : 3);
          } while (currentChordRootNote.getOctave() > 3 && currentChordRootNote.getNumber() > 5);
        } else {
          boolean allowHigher = true;
          if (isArcadeDrill) {
            allowHigher = fretboardFrequentAccess ? false : true;
          } else if ((isClassicDrill && ((classicDrill.chapter == 1 && classicDrill.level == 7) ||
              (classicDrill.chapter == 2 && classicDrill.level == 8)))) {
            allowHigher = false;
          }
          do {
            randomizeNote(currentChordRootNote, 2, allowHigher ? 5 : 4);
          } while (currentChordRootNote.getOctave() > 4 && currentChordRootNote.getNumber() > 5);
        }
      } else {
        // With fixedRoot, only the first question draws a root; later questions reuse it.
        if (!fixedRoot || drillStats.numberOfQuestions == 0) {
          randomizeNote(currentChordRootNote, octave1, octave2);
        }
      }

      // When weighted, the draw is made from weightedChords, so repeated entries raise a chord's
      // odds.
      currentChord = !weightedChords.isEmpty() ? weightedChords.get(random.nextInt(weightedChords.size())) : chords.get(random.nextInt(chords.size()));
      // Chords without an inversion question always sound in root position (inversion 0).
      if (maxInversion == 0 || !inversionChordTypes.containsKey(currentChord.getType())) {
        currentInversion = 0;
      } else if (isCustomDrill && !excludedInversions.isEmpty()) {
        // An inversion index runs from 0 to the number of intervals, e.g. 0..3 for a chord with
        // three intervals. Draws repeat until one not listed in excludedInversions comes up, unless
        // every inversion of this chord is listed, in which case the first draw is kept.
        int size = currentChord.getIntervals().size() + 1;
        // Checks whether any inversion index in 0..size-1 is not excluded.
        boolean anyAllowed = false;
        for (int k = 0; k < size && !anyAllowed; k++) {
          anyAllowed = excludedInversions.get(k) == null;
        }
        do {
          currentInversion = random.nextInt(size);
        } while (anyAllowed && excludedInversions.get(currentInversion) != null);
      } else {
        // Without exclusions, all inversions 0 through the number of intervals are equally likely.
        currentInversion = random.nextInt(currentChord.getIntervals().size() + 1);
      }
    } while (drillStats.numberOfQuestions > 0 && (fixedRoot && chords.size() <= 2 ? false : true) && previousChordType == currentChord.getType() &&
        previousChordInversion == currentInversion && currentChordRootNote.isEnharmonicallyEquivalentTo(previousChordRootNote));

    // The layout id returned here is stored so playComparativeChord can build comparison chords
    // from the same model.
    if (isCustomDrill && chordPositions == 2) {
      currentChordPositionId = currentChord.getPosition(currentChordRootNote, currentInversion, -1, currentChordNotes, random);
    } else if (isArcadeDrill && fretboardFrequentAccess) {
      currentChordPositionId = currentChord.getPosition(currentChordRootNote, currentInversion, -1, currentChordNotes, random);
    } else if ((isEasyDrill && easyDrill.chapter == 7 && easyDrill.lesson == 4) ||
               (isEasyDrill && easyDrill.chapter != 7 && (easyDrill.lesson == 2 || easyDrill.lesson == 5)) ||
               (isClassicDrill && ((classicDrill.chapter == 1 && classicDrill.level == 7) ||
                                   (classicDrill.chapter == 2 && classicDrill.level == 8) ||
                                   (classicDrill.chapter == 4 && classicDrill.level == 6)))) {
      currentChordPositionId = currentChord.getPosition(currentChordRootNote, currentInversion, -1, currentChordNotes, random);
    } else if (((isClassicDrill && classicDrill.number > 240 && classicDrill.number < 400) ||
                (isEasyDrill && easyDrill.chapter >= 10) || (isArcadeDrill && arcadeDrill.number >= 9)
                || (isCustomDrill && mixedRanges)) && (currentChord.getType() < 4 || (currentChord.getType() >= 13 && currentChord.getType() < 19))) {
      currentChordPositionId = currentChord.getPosition(currentChordRootNote, currentInversion, 1, currentChordNotes, null);
    } else if (isClassicDrill && classicDrill.chapter == 4 && classicDrill.level == 3) {
      currentChordPositionId = currentChord.getPosition(currentChordRootNote, currentInversion, (currentChord.getType() == 19 || currentChord.getType() == 20) ? 1 : 0, currentChordNotes, null);
    } else {
      currentChordPositionId = currentChord.getPosition(currentChordRootNote, currentInversion, 0, currentChordNotes, null);
    }
    if (isClassicDrill && classicDrill.number >= 265 &&
        classicDrill.number <= 266 && currentChord.getType() == 5) {
      // Same single inversion of type 5 as in playChord for classic drills 265 and 266.
      Chord.invert(currentChordNotes, 1);
    }

    // Lowers every note by an octave at a time while the note picked by
    // StringUtils.getFromEnd(..., 1) sounds above octave 6.
    while (((Note) StringUtils.getFromEnd(currentChordNotes, 1)).getSoundingOctave() > 6) {
      for (Note n : currentChordNotes) {
        n.setOctave(n.getOctave()-1);
      }
    }

    if (comparativeMode == 3) {
      currentMode = random.nextInt(2) > 0 ? 1 : 2;
    }

    currentDirection = 1;
    if (isCustomDrill) {
      if (direction == 2 && ((comparativeMode != 2 && comparativeMode != 3) ||
          (comparativeMode == 3 && currentMode == 1))) {
        currentDirection = 2;
      } else if (direction == 3 && ((comparativeMode != 2 && comparativeMode != 3) ||
          (comparativeMode == 3 && currentMode == 1))) {
        boolean asc = random.nextInt(2) > 0;
        currentDirection = asc ? 1 : 2;
      }
    }

    if (currentDirection == 2) {
      Collections.reverse(currentChordNotes);
    }

    // The question text is refreshed only after the chord, inversion and notes are final.
    updateQuestionText();

    // Arcade drills in mode 1 strum faster as questions go by: speed = 435 - 6 per answered
    // question, with a floor of 125. For example, 10 questions give 375, and 52 questions would
    // give 123, which is raised to 125.
    if (isArcadeDrill && comparativeMode == 1) {
      speed = 435-drillStats.numberOfQuestions * 6;
      if (speed < 125) {
        speed = 125;
      }
    }
    advanceFrequencyBank();
  }

  @Override
  public final void onQuestionReady(QuestionState question) {
    // A question that becomes ready again while still current and unanswered is submitted as
    // expired.
    if (question == currentQuestion && !question.answered) {
      submitAnswer(true);
    }
  }

  @Override
  public final void onHintRequested(int chordType) {
    // In statuses 0, 4 and 5 a type press is an answer. For a type with inversions and no
    // inversion yet (status not 4) it moves to status 5 and waits; otherwise it submits.
    if (status == 0 || status == 4 || status == 5) {
      answeredChordType = chordType;
      if (status != 4 && maxInversion != 0 && inversionChordTypes.containsKey(chordType)) {
        status = 5;
        updateAnswerText();
      } else {
        submitAnswer(false);
      }
    } else {
      // Outside answering, a type with inversions waits for an inversion press unless an inversion
      // was pressed first. In that case the chord is played with the stored comparativeInversion.
      if (!waitingForComparativeType && maxInversion != 0 && inversionChordTypes.containsKey(chordType)) {
        comparativeType = chordType;
        waitingForComparativeInversion = true;
      } else if (status > -1) {
        // Statuses above -1 play a comparison against the current question; lower statuses build a
        // new question chord through playChord.
        playComparativeChord(chordType, comparativeInversion);
      } else {
        playChord(chordType, comparativeInversion);
      }
    }
  }

  @Override
  public final void onInversionAnswer(int inversion) {
    // In statuses 0, 4 and 5 an inversion press is an answer. With several chords and no type yet
    // (status not 5) it moves to status 4 and waits; otherwise it submits.
    if (status == 0 || status == 4 || status == 5) {
      answeredChordInversion = inversion;
      if (status != 5 && chords.size() != 1) {
        status = 4;
        updateAnswerText();
      } else {
        submitAnswer(false);
      }
    } else {
      // Outside answering, with several chords an inversion press first waits for a type. A
      // single-chord pool, or a type pressed first, plays at once with comparativeType.
      if (!waitingForComparativeInversion && chords.size() != 1) {
        comparativeInversion = inversion;
        waitingForComparativeType = true;
      } else if (status > -1) {
        playComparativeChord(comparativeType, inversion);
      } else {
        playChord(comparativeType, inversion);
      }
    }
  }

  @Override
  public final void onReplay(boolean fromHint) {
    // After a hint-driven toggle, onReplay strums with speed in mode 3 or 435 otherwise. Normally
    // a mode 3 question with currentMode 2 uses strumming 0 and everything else uses speed.
    int strumming = (harmonicReplayed) ? (comparativeMode == 3 ? speed : 435) :
                    ((comparativeMode == 3 && currentMode == 2) ? 0 : speed);
    final AudioEngine ae = app.startAudioPlayback();
    final NoteSession s = buildNoteSequence(ae, currentChordNotes, strumming);
    if (!fromHint) {
      // The listener waits for this particular session to start, removes itself so it fires once,
      // and posts a ScoreUpdateTask to the main thread.
      ae.addListener(new AudioSourceListener() {
        @Override
        public void onSessionStarted(NoteSession session) {
          if (s == session) {
            ae.removeListener(this);
            App.postToMainThread(new ScoreUpdateTask(ChordRecognitionFragment.this, ae, s, 1));
          }
        }

        @Override
        public void onSessionFinished() {}
      });
      // Expected end of playback in milliseconds: one strumming step per note after the first. For
      // example, four notes at strumming 435 end 1305 ms after now.
      currentQuestion.playbackEndTime = SystemClock.uptimeMillis() + (currentChordNotes.size()-1) * strumming;
    } else if ((comparativeMode == 2 || (comparativeMode == 3 && currentMode == 2)) && status >= 6) {
      harmonicReplayed = !harmonicReplayed;
      lastComparativeInversion = -1;
      lastComparativeType = -1;
    }
  }
}
