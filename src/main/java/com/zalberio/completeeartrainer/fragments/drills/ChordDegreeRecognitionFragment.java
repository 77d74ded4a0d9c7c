/*
 * Runs an ear-training drill: the user hears a chord built on a degree of a randomly chosen key
 * and picks that degree, and optionally its inversion, on a wheel. Each new key is introduced by a
 * timed message chain in handleDrillMessage (statuses 25 to 31) that plays the tonic chord,
 * another degree and the tonic again. After that, startNextQuestion asks numberOfChords questions
 * before choosing the next key. Wheel taps reach onNoteSelected and onChordSelected, which either
 * call checkAnswer to record stats and progress or, in listen mode, play comparison chords through
 * playComparativeChord. All playback goes through playChordNotes, and the shared fields are saved
 * in onSaveInstanceState and restored in onCreateView.
 */
package com.zalberio.completeeartrainer.fragments.drills;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.R;

import core.shared.ui.util.ViewUtils;
import core.engine.player.PlayerListener;
import core.engine.player.PlayerTask;
import core.engine.app.AnswerRecord;
import core.engine.app.DrillQuestion;
import core.engine.app.ProgressStore;
import core.engine.app.TaskQueue;
import core.engine.app.widget.WheelView;
import core.engine.theory.Chord;
import core.engine.theory.Key;
import core.engine.theory.Note;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Chord degree drill whose question flow is driven by the status codes and drillVariant values
 * inherited from DrillFragment. Variant 2 is harmonic, variant 3 mixes melodic and harmonic per
 * question, variants 4 and 5 play timed broken chords, and any other variant plays melodically at
 * speed.
 */
public class ChordDegreeRecognitionFragment extends DrillFragment {

	// States used by this drill
	//
	// Status	Meaning
	// 25		switching to a new key
	// 26 - 30	demonstrating the new key
	// 31		ready to ask the questions in the new key

	public int minOctave = 3;

	/**
	 * Together with minOctave, gives the inclusive range of octaves for the key tonic. Custom
	 * drills read them from octave1 and octave2; otherwise both stay 3.
	 */
	public int maxOctave = 3;

	public Key currentKey;

	public Note currentKeyTonic;

	/**
	 * Tonics already used, compared in startNextQuestion so a new key differs from recent ones. It
	 * is cleared once it reaches 11 entries.
	 */
	public ArrayList<Note> usedKeyTonics;

	public int keyMode;

	/**
	 * The last three fields remember the last comparison chord, so tapping the same degree and
	 * inversion again reuses its octave or switches between block and broken playback. A value of
	 * -1 means there is no previous chord.
	 */
	public int lastComparativeIndex = -1;

	public int lastComparativeInversion = -1;

	public int lastComparativeOctave = -1;

	/**
	 * When true, chords have one more inversion (0 to 3 instead of 0 to 2) and use the dense chord
	 * names and ids.
	 */
	public boolean denseChords;

	/**
	 * Degree indices a custom drill restricts questions to. It is null unless at least two were
	 * configured, in which case any degree of the key may be asked.
	 */
	public List<Integer> chordDegrees;

	public int currentChordDegreeIndex;

	public int currentInversion;

	public Note currentChordRootNote;

	public Chord currentChord;

	/**
	 * Voicing id returned by buildVoicing, passed to buildVoicingNear so comparison chords are
	 * voiced near the question chord.
	 */
	public int currentChordPositionId;

	public ArrayList<Note> currentChordNotes;

	public ArrayList<Note> comparativeNotes;

	public int answeredChordIndex;

	public int answeredChordInversion;

	public int comparativeIndex;

	public int comparativeInversion;

	/**
	 * Listen-mode flag set when an inversion was tapped first, so the next degree tap plays the
	 * chord.
	 */
	public boolean waitingForComparativeIndex = false;

	/**
	 * Listen-mode flag set when a degree was tapped first, so the next inversion tap plays the
	 * chord.
	 */
	public boolean waitingForComparativeInversion = false;

	public ArrayList<String> chordNames;

	/**
	 * Non-dense chord names, used in the key demonstration text because the demonstration always
	 * builds non-dense chords.
	 */
	public ArrayList<String> alternateChordNames;

	public int numberOfChords;

	/**
	 * Questions answered in the current key, incremented in checkAnswer. When it reaches
	 * numberOfChords, startNextQuestion switches key.
	 */
	public int numberOfQuestionsInCurrentKey;

	/**
	 * Milliseconds between successive chord notes, as used for playbackEndTime and the broken
	 * chord times. Custom drills default to 435.
	 */
	public int speed;

	public int chordPositions;

	public boolean withInversions;

	/**
	 * Custom melodic direction setting: 2 is descending and 3 is random per question; other values
	 * give ascending.
	 */
	public int direction = -1;

	/**
	 * Direction of the current question, 1 ascending or 2 descending. A value of 2 reverses both
	 * question and comparison notes.
	 */
	public int currentDirection;

	/**
	 * Mode of the current question in mixed variant 3: 1 melodic, 2 harmonic. Other variants leave
	 * it unchanged.
	 */
	public int currentMode;

	/**
	 * Toggled by each replay in harmonic playback, so replays alternate between a block chord and
	 * an arpeggio.
	 */
	public boolean harmonicReplayed = false;

	/**
	 * True while the last comparison chord was played as a block chord, so a repeat tap on it
	 * plays the same notes broken instead.
	 */
	public boolean harmonicComparative = false;

	/**
	 * Either asks a question in the current key or starts the key change. The question branch runs
	 * while 1 to numberOfChords-1 questions have been answered, or when status is 31 at the end of
	 * the demonstration. Example with 6 chords: after the sixth answer the count is 6, so a new
	 * key is chosen and the count resets to 0. The demonstration then reaches status 31 and calls
	 * back in to ask the first question.
	 */
	@Override
	public void startNextQuestion() {
		// Clear all listen-mode and replay state from the previous question before choosing a new
		// chord.
		waitingForComparativeIndex = false;
		waitingForComparativeInversion = false;
		comparativeInversion = 0;
		lastComparativeIndex = -1;
		lastComparativeInversion = -1;
		harmonicReplayed = false;
		harmonicComparative = false;
		answeredChordInversion = 0;

		if ((numberOfQuestionsInCurrentKey < numberOfChords && numberOfQuestionsInCurrentKey != 0) ||
			status == 31) {

			super.startNextQuestion();

			int previousChordDegreeIndex;
			int previousInversion;
			// Redraw until degree and inversion together differ from the previous question, so the
			// same chord is never asked twice in a row. Without inversions, only the degree must
			// differ.
			if (withInversions) {
				previousChordDegreeIndex = currentChordDegreeIndex;
				previousInversion = currentInversion;
				do {
					if (chordDegrees != null && chordDegrees.size() >= 2) {
						currentChordDegreeIndex = chordDegrees.get(random.nextInt(chordDegrees.size()));
					} else {
						currentChordDegreeIndex = random.nextInt(currentKey.getNumberOfDegrees());
					}
					currentInversion = random.nextInt(denseChords ? 4 : 3);
				} while (previousChordDegreeIndex == currentChordDegreeIndex &&
					previousInversion == currentInversion);
			} else {
				previousChordDegreeIndex = currentChordDegreeIndex;
				do {
					if (chordDegrees != null && chordDegrees.size() >= 2) {
						currentChordDegreeIndex = chordDegrees.get(random.nextInt(chordDegrees.size()));
					} else {
						currentChordDegreeIndex = random.nextInt(currentKey.getNumberOfDegrees());
					}
 				} while (previousChordDegreeIndex == currentChordDegreeIndex);
			}

			// Fills currentChordRootNote in place with the root of the chosen degree in the
			// current key.
			currentKey.getDegreeRootNote(currentChordDegreeIndex, currentKeyTonic,
				currentChordRootNote);

			// Adjust the octave of the root note
			if (currentChordDegreeIndex > 1 && currentChordRootNote.octave > 2) {
				currentChordRootNote.setOctave(currentChordRootNote.octave - random.nextInt(2));
			}
			if (!isCustomDrill && currentChordRootNote.octave == 2 &&
					currentChordRootNote.getSemitone() < 10) {
				currentChordRootNote.setOctave(3);
			}

			currentKey.getDegreeChord(currentChordDegreeIndex, denseChords,
				currentChord);
			// Rebuild the voicing until its last note is at or below actual octave 6. Comparative
			// mode passes -2 instead of 0 as the third argument.
			do {
				currentChordPositionId = currentChord.buildVoicing(currentChordRootNote,
					currentInversion,
					isComparativeMode() ? -2 : 0,
					currentChordNotes, random);
			} while (currentChordNotes.get(currentChordNotes.size() - 1).getActualOctave() > 6);

			if (drillVariant == 3) {
				// Mixed: melodic (1) or harmonic (2) at random
				currentMode = random.nextInt(2) > 0 ? 1 : 2;
			}

			// The direction only applies to melodic playback
			currentDirection = 1;
			// The custom direction setting is applied unless the chord is played harmonically:
			// variant 2, or variant 3 with currentMode 2. Example: a custom drill with direction 3
			// and variant 2 fails all four clauses, so currentDirection stays 1.
			if (!isCustomDrill ||
				(direction != 2 && direction != 3) ||
				(drillVariant != 3 && drillVariant != 2) ||
				(drillVariant == 3 && currentMode == 1)) {
				if (isCustomDrill && direction == 2) {
					currentDirection = 2; // Descending
				} else if (isCustomDrill && direction == 3) {
					// Random direction
					currentDirection = random.nextInt(2) > 0 ? 1 : 2;
				}
			}
			if (currentDirection == 2) {
				// Descending
				Collections.reverse(currentChordNotes);
			}

			updateQuestionText();

			generateNextQuestion();

		} else {
			// A new key
			updateProgressText();

			// New key
			numberOfQuestionsInCurrentKey = 0;

			// Buttons stay disabled during the key demonstration. Status 31 re-enables replay.
			replayButton.setEnabled(false);
			nextButton.setEnabled(false);
			((TextView) nextButton).setText(R.string.next_button);

			if (isArcadeDrill) {
				// Make sure completion bar 1 is full
				ViewGroup.LayoutParams params = completionBar1.getLayoutParams();
				animatedBarWidth = completionBarWidth;
				params.width = completionBarWidth;
				completionBar1.setLayoutParams(params);
			}

			// Draw a tonic with a random step from 1 to 7, an octave in the configured range and
			// no accidental. Steps 2, 3, 6 and 7 get accidental -1 half of the time.
			boolean keepChoosing;
			do {
				// Make sure the note is different from the previous ones
				currentKeyTonic.setStep(random.nextInt(7) + 1);
				currentKeyTonic.setOctave(random.nextInt(maxOctave - minOctave + 1) + minOctave);
				currentKeyTonic.setAccidental(0);
				// If there is a white key that has an equivalent note on the 
				// black key row, go with a black key 50% of the times
				if ((currentKeyTonic.step == 7 || currentKeyTonic.step == 3
						|| currentKeyTonic.step == 6 || currentKeyTonic.step == 2)
						&& random.nextInt(2) == 1) {
					currentKeyTonic.setAccidental(-1);
				}
				// Make sure the key hasn't been used recently (last 10 keys)
				keepChoosing = false;
				// With 11 or more stored tonics, only the entry at index 10, the most recently
				// added, must differ. Otherwise the new tonic must differ from every stored one.
				// The list is then cleared, so after a full cycle only the previous key is
				// excluded.
				if (usedKeyTonics.size() >= 11) {
					if (usedKeyTonics.get(10).isSameNote(currentKeyTonic, false)) {
						keepChoosing = true;
					}
				} else {
					for (int i = 0; i < usedKeyTonics.size(); i++)
						if (usedKeyTonics.get(i).isSameNote(currentKeyTonic, false)) {
							keepChoosing = true;
						}
				}
			} while (keepChoosing);
			if (usedKeyTonics.size() >= 11) {
				usedKeyTonics.clear();
			}
			// Store a separate Note, because currentKeyTonic is reused and overwritten for the
			// next key.
			Note key = new Note();
			key.setStep(currentKeyTonic.step);
			key.setAccidental(currentKeyTonic.accidental);
			key.setOctave(currentKeyTonic.octave);
			usedKeyTonics.add(key);

			// First key, no pause before demonstrating it
			if (drillStats.questionCount == 0) {
				status = 26;
				updateQuestionText();
				updateAnswerText();
				handler.sendDrillMessage(handler.obtainMessage(27), 0, true);
			} else {
				status = 25;
				updateQuestionText();
				updateAnswerText();
				handler.sendDrillMessage(handler.obtainMessage(26),
					drillStats.questionCount == 0 ? 0 : 1500, true);
			}
		}
	}

	/**
	 * Fires when the arcade completion bar runs out. The answer is checked as expired only if this
	 * is still the current, unanswered question.
	 */
	@Override
	public void onCompletionBarAnimated(DrillQuestion question) {
		if (question == currentQuestion && !question.answered) {
			// Arcade mode, the time is up
			checkAnswer(true);
		}
	}

	/**
	 * A degree tap during questioning (status 0, 4 or 5) records the answer. It is checked at once
	 * when inversions are off or an inversion was already chosen (status 4); otherwise status 5
	 * waits for the inversion.
	 */
	@Override
	public void onNoteSelected(int degree) {
		if (status == 0 || status == 4 || status == 5) {
			answeredChordIndex = degree;
			if (!withInversions || status == 4) {
				checkAnswer(false);
			} else {
				status = 5;
				updateAnswerText();
			}

		} else if (status == 6) {
			// Listen mode
			if (isCustomDrill && (!isCustomProgramDrill ||
					!customProgram.isScoringEnabled())) {
				if (withInversions && !waitingForComparativeIndex) {
					comparativeIndex = degree;
					waitingForComparativeInversion = true;
				} else {
					playComparativeChord(degree, comparativeInversion);
				}
			}
		}
	}

	/**
	 * Builds the view, reads the drill settings (custom data, arcade or level drill ids), sets up
	 * the wheel and chord names, then restores the saved state or creates fresh objects. It
	 * returns null when the superclass builds no view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (v == null) {
			return null;
		}

		// When no bundle was passed and h is non-null, the state is taken from h under the key
		// savedInstanceState.
		if (h != null && savedInstanceState == null) {
			savedInstanceState = h.getBundle("savedInstanceState");
		}

		if (!isCustomDrill) {
			questionTotal = 36;
		}

		// Locals shadow the fields while the settings are read and are copied into the fields
		// afterwards. Non-custom drills use major key mode 0, six chords per key, non-dense chords
		// and harmonic variant 2.
		int keyMode = 0;
		int numberOfChords = 6;
		boolean denseChords = false;
		drillVariant = 2;
		chordDegrees = null;

		if (isCustomDrill) {

			keyMode = customDrillData.getInt("keyMode", 0);
			numberOfChords = customDrillData.getInt("numberOfChords", 6);
			denseChords = customDrillData.getInteger("chordDensity", 1) == 2 ?
				true
				: false;
			drillVariant = customDrillData.getInt("mode", 2);
			direction = customDrillData.getInt("direction", 1);
			speed = customDrillData.getInt("speed", 435);
			chordPositions = customDrillData.getInt("chordPositions", 2);
			withInversions = customDrillData.getInteger("withInversions", 0) == 1 ?
				true
				: false;

			minOctave = customDrillData.getInt("octave1", 3);
			maxOctave = customDrillData.getInt("octave2", 3);

			Integer degrees[] = customDrillData.getIntegerArray("degrees");
			if (degrees != null && degrees.length >= 2) {
				chordDegrees = Arrays.asList(degrees);
			}

		} else if (isArcadeDrill) {
			// Arcade drill ids 20 and above use key mode 1, and ids 19 and 21 use dense chords.
			// Level drills follow the same pattern with ids 373 and up, and 372 and 374.
			if (arcadeDrill.drillId >= 20) {
				keyMode = 1;
			}
			if (arcadeDrill.drillId == 19 || arcadeDrill.drillId == 21) {
				denseChords = true;
			}

		} else {
			if (levelDrill.drillId >= 373) {
				keyMode = 1;
			}
			if (levelDrill.drillId == 372 || levelDrill.drillId == 374) {
				denseChords = true;
			}
		}
		this.keyMode = keyMode;
		this.numberOfChords = numberOfChords;
		this.denseChords = denseChords;

		// The wheel shows inversion buttons only with inversions: mode 3 for dense chords, 2
		// otherwise, 0 when off.
		int wheelMode = 0;
		if (withInversions) {
			wheelMode = denseChords ? 3 : 2;
		}

		WheelView wheel = new WheelView(activity);
		float wheelSize = A().getInteger(R.integer.smallWheel_relativeSize) / 100f;
		wheel.keyMode = keyMode;
		wheel.denseChords = denseChords;
		wheel.degrees = chordDegrees;
		wheel.inversionMode = wheelMode;
		wheel.setup(wheelMode > 0 ?
				true
				: false, wheelSize, wheelButtonBackground, ViewUtils.getThemeColor(activity,
					R.attr.App_DrillWheelStrokeColor), A()
				.getDimensionPixelSize(R.dimen.drill_wheel_strokeWidth), A()
				.getDimensionPixelSize(R.dimen.drill_wheelButton_size),
				R.layout.wheel_button, R.layout.wheel_button, 0, 0, 0, false,
				!wheelAnimationEnded, new DrillWheelListener(this));
		addWheelView(wheel);

		chordNames = Key.getChordNames(keyMode, denseChords,
			"{", "}");
		alternateChordNames = denseChords ? Key.getChordNames(keyMode, false,
				"{", "}")
			: chordNames;

		// The restore order mirrors onSaveInstanceState. comparativeNotes is read only if present,
		// because it is saved only when non-null.
		if (savedInstanceState != null) {
			// Restore state

			currentKey = (Key) savedInstanceState
				.getSerializable("currentKey");
			currentKeyTonic = (Note) savedInstanceState
				.getSerializable("currentKeyTonic");
			usedKeyTonics = (ArrayList<Note>) savedInstanceState
				.getSerializable("usedKeyTonics");
			currentChordDegreeIndex = savedInstanceState
				.getInt("currentChordDegreeIndex");
			currentInversion = savedInstanceState
				.getInt("currentInversion");
			currentChordRootNote = (Note) savedInstanceState
				.getSerializable("currentChordRootNote");
			currentChord = (Chord) savedInstanceState
				.getSerializable("currentChord");
			currentChordPositionId = savedInstanceState
				.getInt("currentChordPositionId");
			currentChordNotes = (ArrayList<Note>) savedInstanceState
				.getSerializable("currentChordNotes");
			numberOfQuestionsInCurrentKey = savedInstanceState
				.getInt("numberOfQuestionsInCurrentKey");
			currentDirection = savedInstanceState
				.getInt("currentDirection");
			currentMode = savedInstanceState
				.getInt("currentMode");
			harmonicReplayed = savedInstanceState
				.getBoolean("harmonicReplayed");
			harmonicComparative = savedInstanceState
				.getBoolean("harmonicComparative");
			answeredChordIndex = savedInstanceState
				.getInt("answeredChordIndex");
			answeredChordInversion = savedInstanceState
				.getInt("answeredChordInversion");
			comparativeIndex = savedInstanceState
				.getInt("comparativeIndex");
			comparativeInversion = savedInstanceState
				.getInt("comparativeInversion");
			waitingForComparativeIndex = savedInstanceState
				.getBoolean("waitingForComparativeIndex");
			waitingForComparativeInversion = savedInstanceState
				.getBoolean("waitingForComparativeInversion");

			lastComparativeIndex = savedInstanceState
				.getInt("lastComparativeIndex");
			lastComparativeInversion = savedInstanceState
				.getInt("lastComparativeInversion");
			lastComparativeOctave = savedInstanceState
				.getInt("lastComparativeOctave");

			if (savedInstanceState.containsKey("comparativeNotes")) {
				comparativeNotes = (ArrayList<Note>) savedInstanceState
					.getSerializable("comparativeNotes");
			}

		} else {
			// Initial state
			currentKey = new Key(keyMode);
			currentKeyTonic = new Note();
			usedKeyTonics = new ArrayList<Note>();
			currentChordDegreeIndex = 0;
			currentInversion = 0;
			currentChordRootNote = new Note();
			currentChord = new Chord(0, wheelState);
			currentChordPositionId = 0;
			currentChordNotes = new ArrayList<Note>();
			numberOfQuestionsInCurrentKey = 0;
		}

		return v;
	}

	/**
	 * An inversion tap during questioning records it. If a degree is already pending (status 5)
	 * the answer is checked; otherwise status 4 waits for the degree.
	 */
	@Override
	public void onChordSelected(int inversion) {
		if (status == 0 || status == 4 || status == 5) {
			answeredChordInversion = inversion;
			if (status == 5) {
				checkAnswer(false);
			} else {
				status = 4;
				updateAnswerText();
			}

		} else if (status == 6) {
			// Listen mode
			if (isCustomDrill && (!isCustomProgramDrill ||
					!customProgram.isScoringEnabled())) {
				// In listen mode, an inversion tap completes a pending degree and plays it.
				// Otherwise the inversion is stored until the next degree tap.
				if (waitingForComparativeInversion) {
					playComparativeChord(comparativeIndex, inversion);
				} else {
					comparativeInversion = inversion;
					waitingForComparativeIndex = true;
				}
			}
		}
	}

	/**
	 * Plays the question chord. Without a prior harmonic replay, harmonic questions get speed 0
	 * (block) and melodic ones get speed. After a harmonic replay, variant 3 uses speed and other
	 * variants use 435, so replays alternate. Example in variant 2: the first replay plays a block
	 * chord and sets harmonicReplayed, and the next replay arpeggiates at 435 ms.
	 */
	@Override
	public void onReplayRequested(boolean replay) {
		harmonicComparative = false;

		int speed = !harmonicReplayed ?
			(drillVariant == 3 ?
					(currentMode == 2 ?
							0
							: this.speed)
					: (drillVariant == 2 ?
							0
							: this.speed))
				: (drillVariant == 3 ?
						this.speed
						: 435);
		// Demonstration statuses 27 to 29 always play block chords.
		if (status == 27 || status == 28 || status == 29) {
			speed = 0;
		}

		final TaskQueue taskQueue = app.getTaskQueue();
		final PlayerTask playerTask = playChordNotes(taskQueue,
				currentChordNotes, speed);

		if (replay) {
			// This is a replay request, not the initial playback
			if (drillVariant == 2 || (drillVariant == 3 && currentMode == 2)) {
				// The toggle happens after the speed is chosen, so it affects the next replay.
				// Clearing the last comparison makes the next comparison tap build a fresh
				// voicing.
				if (status >= 6 && status < 8) {
					harmonicReplayed = !harmonicReplayed;
					lastComparativeIndex = -1;
					lastComparativeInversion = -1;
				}
			}

		} else if (status == 0) {
			// This is the initial playback, set the status to 1 after
			// playback has stopped
			PlayerListener finishPlaybackListener = new PlayerListener() {
				@Override
				public void onTaskFinished(PlayerTask playerTask2) {
					if (playerTask == playerTask2) {
						taskQueue.removeListener(this);
						App.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (status == 0) {
									status = 1;
								}
							}
						});
					}
				}
			};
			taskQueue.addListener(finishPlaybackListener);

			// Time at which the playback ends
			currentQuestion.playbackEndTime = SystemClock.uptimeMillis() +
				(currentChordNotes.size() - 1) * speed;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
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
		outState.putInt("numberOfQuestionsInCurrentKey",
			numberOfQuestionsInCurrentKey);
		outState.putInt("currentDirection", currentDirection);
		outState.putInt("currentMode", currentMode);
		outState.putBoolean("harmonicReplayed", harmonicReplayed);
		outState.putBoolean("harmonicComparative", harmonicComparative);
		outState.putInt("answeredChordIndex", answeredChordIndex);
		outState.putInt("answeredChordInversion", answeredChordInversion);
		outState.putInt("comparativeIndex", comparativeIndex);
		outState.putInt("comparativeInversion", comparativeInversion);
		outState.putBoolean("waitingForComparativeIndex",
			waitingForComparativeIndex);
		outState.putBoolean("waitingForComparativeInversion",
			waitingForComparativeInversion);

		outState.putInt("lastComparativeIndex", lastComparativeIndex);
		outState.putInt("lastComparativeInversion", lastComparativeInversion);
		outState.putInt("lastComparativeOctave", lastComparativeOctave);

		if (comparativeNotes != null) {
			outState.putSerializable("comparativeNotes", comparativeNotes);
		}
	}

	/**
	 * Scores the answer, which is correct when the degree matches and, with inversions on, the
	 * inversion matches too. It then updates per-chord stats, stores a progress record and submits
	 * the result. It also counts the question toward the key change.
	 */
	public void checkAnswer(boolean answerExpired) {
		boolean result = answeredChordIndex == currentChordDegreeIndex
				&& (!withInversions || answeredChordInversion == currentInversion);

		recordResponseTime();

		numberOfQuestionsInCurrentKey++;
		String statItem = chordNames.get(currentChordDegreeIndex);
		initStatItem(statItem, chordNames.get(currentChordDegreeIndex), currentChordDegreeIndex,
			"right", "wrong");
		incrementStat(statItem, result ? "right" : "wrong");
		// Mixed variant 3 also keeps separate melodic and harmonic stats. With inversions, stats
		// are keyed by inversion number, for example 2_right.
		if (drillVariant == 3) {
			if (currentMode == 1) {
				// Melodic
				incrementStatPair(statItem,
						result ? "melodic_right" : "melodic_wrong",
						result ? "melodic_wrong" : "melodic_right");
			} else {
				// Harmonic
				incrementStatPair(statItem,
						result ? "harmonic_right" : "harmonic_wrong",
						result ? "harmonic_wrong" : "harmonic_right");
			}
		}
		if (withInversions) {
			incrementStatPair(statItem, currentInversion + (result ? "_right" : "_wrong"),
					(result ? currentInversion + "_wrong" : currentInversion + "_right"));
		}

		AnswerRecord answerRecord = new AnswerRecord();
		answerRecord.itemId = Key.getChordId(keyMode,
				denseChords, currentChordDegreeIndex);
		answerRecord.isChord = true;
		answerRecord.inversion = withInversions ? currentInversion : 0;
		answerRecord.hasMode = true;
		// A record counts as harmonic for variant 2 or for harmonic questions in variant 3. Every
		// other variant is recorded as melodic.
		answerRecord.harmonic = drillVariant == 2 ||
			(drillVariant == 3 && currentMode == 2);
		answerRecord.melodic = !answerRecord.harmonic;
		answerRecord.correct = result;
		answerRecord.drillType = 11;
		answerRecord.drillNumber = getDrillNumber();
		answerRecord.responseTime = currentQuestion.responseTime;
		answerRecord.timestamp = System.currentTimeMillis();
		ProgressStore.getInstance(activity).addAnswerRecord(answerRecord, true);

		submitAnswer(result, answerExpired);
	}

	/**
	 * True for custom drills with chordPositions 2, and for arcade drills from the 37th question
	 * on (questionCount 36 and above).
	 */
	public final boolean isComparativeMode() {
		return (isCustomDrill && chordPositions == 2) ||
			(isArcadeDrill && drillStats.questionCount >= 36);
	}

	/**
	 * Plays the chord for a tapped degree and inversion in listen mode, voiced near the question
	 * chord in comparative mode. In harmonic playback, tapping the same chord again while it was
	 * last played as a block replays the stored notes broken. A third tap builds a fresh voicing
	 * at the remembered octave.
	 */
	public final void playComparativeChord(final int degree, final int inversion) {
		// Play chord
		harmonicReplayed = false;
		waitingForComparativeIndex = false;
		waitingForComparativeInversion = false;
		comparativeInversion = 0;
		if (drillVariant == 2 || (drillVariant == 3 && currentMode == 2)) {
			if (lastComparativeIndex == degree && lastComparativeInversion == inversion && harmonicComparative) {
				harmonicComparative = false;
				int speed = drillVariant == 3 ? this.speed : 435;
				final TaskQueue taskQueue = app.getTaskQueue();
				playChordNotes(taskQueue, comparativeNotes, speed);
				return;
			}
		}
		boolean previousHarmonicComparative = harmonicComparative;
		harmonicComparative = true;

		if (comparativeNotes == null) {
			comparativeNotes = new ArrayList<Note>();
		}
		// Keep the previous octave and flag so they can be restored if building the voicing
		// throws.
		int previousComparativeOctave = lastComparativeOctave;
		ArrayList<Note> builtNotes = new ArrayList<Note>();
		Note comparativeRootNote = new Note();
		Chord comparativeChord = new Chord(0, wheelState);
		currentKey.getDegreeRootNote(degree, currentKeyTonic,
			comparativeRootNote);
		// Repeating the last degree and inversion reuses its octave. Otherwise the same random
		// octave adjustment as the question chord is applied and remembered.
		if (lastComparativeIndex != -1 && lastComparativeIndex == degree && lastComparativeInversion == inversion) {
			// If the chord is the same as the last one, keep its octave
			comparativeRootNote.setOctave(lastComparativeOctave);
		} else {
			// Adjust the octave of the root note
			if (degree > 1 &&
					comparativeRootNote.octave > 2) {
				comparativeRootNote
					.setOctave(comparativeRootNote.octave - random.nextInt(2));
			}
			if (!isCustomDrill && comparativeRootNote.octave == 2 &&
					comparativeRootNote.getSemitone() < 10) {
				comparativeRootNote.setOctave(3);
			}

			lastComparativeOctave = comparativeRootNote.octave;
		}
		currentKey.getDegreeChord(degree, denseChords,
			comparativeChord);
		boolean validNotes = false;
		try {
			if (isComparativeMode()) {
				do {
					comparativeChord.buildVoicingNear(comparativeRootNote, inversion,
						currentChord, currentInversion, currentChordPositionId, builtNotes,
						random);
					validNotes = builtNotes.get(builtNotes.size() - 1)
						.getActualOctave() <= 6;
				} while (!validNotes);
			} else {
				comparativeChord.buildVoicing(comparativeRootNote, inversion,
					0, builtNotes, random);
			}
		} catch (IllegalStateException e) {
			lastComparativeOctave = previousComparativeOctave;
			harmonicComparative = previousHarmonicComparative;
			return;
		}
		// Copy only after a successful build, then reverse to match a descending question.
		comparativeNotes.clear();
		comparativeNotes.addAll(builtNotes);
		if (currentDirection == 2) {
			Collections.reverse(comparativeNotes);
		}

		int speed = drillVariant == 2 || (drillVariant == 3 && currentMode == 2) ? 0 : this.speed;
		final TaskQueue taskQueue = app.getTaskQueue();
		playChordNotes(taskQueue, comparativeNotes, speed);

		lastComparativeIndex = degree;
		lastComparativeInversion = inversion;
	}

	/**
	 * Plays a list of notes and returns the task. The parameter shadows the field, and
	 * comparisonNotes are also passed here. Speed 0, or the sustainNotes setting being 0, plays
	 * the notes as simultaneous. Instrument 6 gets 250 ms notes, other instruments 150 ms.
	 */
	public final PlayerTask playChordNotes(final TaskQueue taskQueue,
									  ArrayList<Note> currentChordNotes, int speed) {

		// Play chord
		boolean simultaneous = app.settings.sustainNotes == 0 || speed == 0;
		int duration = taskQueue.instrument != 6 ? 150 : 250;
		PlayerTask playerTask;
		// Broken chords append the notes to the list temporarily so each is played twice. Variant
		// 4 with 3 notes at 435 ms: times 0, 435 and 870, then all three at 2175. Variant 5: all
		// three at 0, then 1740, 2175 and 2610.
		if (speed > 0 && (drillVariant == 4 || drillVariant == 5)) {
			// Broken chords: the notes are played twice, each with its own time
			int numberOfNotes = currentChordNotes.size();
			for (int i = 0;i < numberOfNotes; i++) {
				currentChordNotes.add(currentChordNotes.get(i));
			}
			int[] times = new int[numberOfNotes * 2];
			if (drillVariant == 4) {
				for (int i = 0; i < numberOfNotes; i++) {
					times[i] = i * speed;
				}
				for (int i = 0; i < numberOfNotes; i++) {
					times[numberOfNotes + i] = (numberOfNotes + 2) * speed;
				}
				
			} else {
				for (int i = 0; i < numberOfNotes; i++) {
					times[i] = 0;
				}
				for (int i = 0; i < numberOfNotes; i++) {
					times[numberOfNotes + i] = (i + 4) * speed;
				}				
			}

			playerTask = taskQueue.playNotesWithTimes(currentChordNotes,
				!simultaneous, duration, times);

			// Remove the appended copies so the caller's list returns to its original length.
			for (int i = 0; i < numberOfNotes; i++) {
				currentChordNotes.remove(currentChordNotes.size() - 1);
			}
			
		} else {
			playerTask = taskQueue.playNotes(currentChordNotes,
				speed, !simultaneous, duration);
		}

		return playerTask;
	}

	@Override
	public String getQuestionText() {
		if (status == 25) {
			return "";
		} else if (status == 26) {
			return "…";
		} else if (
				status == 27) {
			return String.format(A()
					.getString(R.string.CDR_playing),
					Html.fromHtml(alternateChordNames.get(0) + " - …"));
		} else if (status == 28) {
			return String.format(A()
				.getString(R.string.CDR_playing), Html.fromHtml(alternateChordNames
					.get(0) + " - " + alternateChordNames.get(keyMode == 1 ? 5 : 4) + " - …"));
		} else if (status == 29) {
			return String.format(A()
					.getString(R.string.CDR_playing),
					alternateChordNames.get(0) + " - " +
						alternateChordNames.get(keyMode == 1 ? 5 : 4) + " - " +
						alternateChordNames.get(0));
		} else if (status == 31 || status == 30) {
			return A().getString(R.string.drill_ready);
		} else if (status == 5) {
			return chordNames.get(answeredChordIndex) + "…";
		} else if (status == 4) {
			String chordName = ViewUtils.getInversionName(answeredChordInversion, A());
			chordName = chordName.substring(0, 1).toUpperCase(app.locale) +
				chordName.substring(1);
			return chordName + "…";
		}

		return super.getQuestionText();
	}

	@Override
	public String getAnswerText() {
		if (withInversions) {
			String answerChordInversionName = ViewUtils.getInversionName(currentInversion, A());
			return chordNames.get(currentChordDegreeIndex) + ", " + answerChordInversionName;
		} else {
			return chordNames.get(currentChordDegreeIndex);
		}
	}

	@Override
	public String getQuestionPrompt() {
		if (status == 25) {
			return A().getString(R.string.CDR_switchKey);

		} else if (status >= 26 && status <= 31) {
			String noteString = currentKeyTonic.getName(app.settings.noteNameMode, false,
					"[", "]");
			String chordString = ViewUtils.getKeyModeName(currentKey.mode, A());
			return String.format(A().getString(drillStats.questionCount == 0 ?
					R.string.CDR_firstKey : R.string.CDR_newKey), noteString,
					chordString);

		} else {
			return A().getString(R.string.CDR_question);
		}
	}

	/**
	 * Runs the key demonstration: 26 waits 1500 ms, 27 plays the tonic chord, 28 plays degree 5 or
	 * 4, 29 plays the tonic again, and 30 waits. Then 31 asks the first question. The gaps are
	 * 1500, 1500, 1500, 2000 and 2000 ms. The demonstration overwrites the current chord fields,
	 * which startNextQuestion regenerates.
	 */
	@Override
	public void handleDrillMessage(Message msg) {
		switch (msg.what) {
		case 26:
			// Special key explanation states
			status = 26;
			updateQuestionText();
			updateAnswerText();
			handler.sendDrillMessage(handler.obtainMessage(27), 1500, true);
			break;

		case 27:
			status = 27;
			currentKey.getDegreeChord(0, false, currentChord);
			currentChord.buildNotes(currentKeyTonic,
				currentChordNotes);
			// Switch to another random sound bank when needed
			if (app.settings.soundBank == -2) {
				if (randomSoundBankCount == -1) {
					activity.soundBankManager.changeSoundBank();
					randomSoundBankCount = 0;
				} else {
					int sbl = app.settings.soundBankLimit;
					if (sbl != -1 && randomSoundBankCount >= sbl) {
						activity.soundBankManager.changeSoundBank();
						randomSoundBankCount = 0;
					}
				}
			}
			onReplayRequested(false);
			updateAnswerText();
			handler.sendDrillMessage(handler.obtainMessage(28), 1500, true);
			break;

		case 28:
			status = 28;
			currentKey.getDegreeChord(keyMode == 1 ? 5 : 4, false,
				currentChord);
			currentKey.getDegreeRootNote(keyMode == 1 ? 5 : 4, currentKeyTonic,
				currentChordRootNote);
			currentChord.buildNotes(currentChordRootNote,
				currentChordNotes);
			onReplayRequested(false);
			updateAnswerText();
			handler.sendDrillMessage(handler.obtainMessage(29), 1500, true);
			break;

		case 29:
			status = 29;
			currentKey.getDegreeChord(0, false, currentChord);
			currentChord.buildNotes(currentKeyTonic,
				currentChordNotes);
			onReplayRequested(false);
			updateAnswerText();
			handler.sendDrillMessage(handler.obtainMessage(30), 2000, true);
			break;

		case 30:
			status = 30;
			updateAnswerText();
			handler.sendDrillMessage(handler.obtainMessage(31), 2000, true);
			break;

		case 31:
			status = 31;
			replayButton.setEnabled(true);
			startNextQuestion();
			break;

		default:
			super.handleDrillMessage(msg);
			break;
		}
	}
}
