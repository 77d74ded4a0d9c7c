/*
 * Runs a scale-recognition drill. onCreateView fills scales2 from the custom drill's properties or
 * from a fixed table keyed on the arcade, easy or classic drill number, then sets the question
 * count, octave range, direction and speed, and restores question state from the saved bundle.
 * nextQuestion draws a root and a scale, builds currentScaleNotes and reverses them for descending
 * play, retrying until the scale builds and differs from the last question. onAnswerSelected
 * scores the answer, plays a preview of another scale over the same root, or plays a chosen scale
 * outright, while onQuestionAnswered records per-item counts and a global stats entry.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.musictheory.Note;
import com.zalberio.musictheory.Scale;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.AudioEngine;
import unnamed.AudioSourceListener;
import unnamed.GlobalStatsDb;
import unnamed.Logger2;
import unnamed.MiscUtils;
import unnamed.MiscHelpers;
import unnamed.NavigationManager;
import unnamed.NoteSession;
import unnamed.QuestionState;
import unnamed.Sampling;
import unnamed.StatsEntry;
import unnamed.StringFormatter;
import unnamed.SwitchRunnable;

public class ScaleRecognitionFragment extends DrillFragment {

	/**
	 * Pool that every question is drawn from. Saved state stores currentScale as an index into
	 * this list, so the restore is only valid because onCreateView rebuilds the list in the same
	 * order before reading the bundle.
	 */
	public final ArrayList<Scale> scales2 = new ArrayList<Scale>();
	
	public Note currentScaleRootNote;
	public Scale currentScale;
	public ArrayList<Note> currentScaleNotes;
	/**
	 * Separate buffer for preview playback, so previews never overwrite currentScaleNotes, which
	 * replay and scoring depend on; created on first preview and reused.
	 */
	public ArrayList<Note> previewNotes;

	/**
	 * Previous root and type are kept so nextQuestion can reject a question identical to the one
	 * just asked.
	 */
	public Note previousScaleRootNote;
	public int previousScaleType;
	
	/**
	 * Last scale type the user picked while a question was open; saved and restored with the
	 * bundle.
	 */
	public int answeredScaleType;

	/**
	 * Custom-drill playback direction: 1 ascending, 2 descending, 3 chosen at random per question.
	 * The checks that use 2 and 3 also require isCustomDrill, so other drills always play
	 * ascending.
	 */
	public int direction = 1;
	/**
	 * Octave range used for root notes in custom drills only; other drills pick their own range in
	 * nextQuestion.
	 */
	public int lowOctave = 3, highOctave = 4;
	/**
	 * When set, the root drawn for the first question is kept for the whole drill.
	 */
	public boolean fixedRoot = false;

	/**
	 * Per-note timing passed to playNoteSequence, also used to estimate when playback ends.
	 */
	public int speed;

	/**
	 * Direction of the current question: 1 ascending, 2 descending.
	 */
	public int currentDirection;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		if (rootView == null) {
			return null;
		}

		final Bundle savedState = getSavedBundle(savedInstanceState);

		// Default length is 24 questions; some drill numbers below raise it to 32.
		if (!isCustomDrill) {
			numberOfQuestions = 24;
		}

		if (isCustomDrill) {
			Integer[] scaleTypes = customDrill.getIntegerArray("scales");
			// A custom drill with no scales is rejected here, because nextQuestion always draws
			// from scales2.
			if (scaleTypes.length == 0) {
				Logger2.debug("Not a valid custom drill set of properties: "
						+ customDrill.getDescription());
				return null;
			}
			for (Integer scaleType : scaleTypes) {
				scales2.add(new Scale(scaleType, intervalCache));
			}
			direction = StringFormatter.getIntProperty(1, customDrill,
					"direction");
			lowOctave = customDrill.getInteger("octave1", 3);
			highOctave = customDrill.getInteger("octave2", 3);

			// Any positive value turns the fixed root on.
			if (StringFormatter.getIntProperty(0, customDrill, "fixedRoot") > 0) {
				fixedRoot = true;
			}
		} else if (isArcadeDrill) {
			switch (arcadeDrill.number) {
			case 11:
				scales2.add(new Scale(0, intervalCache));
				scales2.add(new Scale(1, intervalCache));
				scales2.add(new Scale(2, intervalCache));
				scales2.add(new Scale(3, intervalCache));
				scales2.add(new Scale(4, intervalCache));
				scales2.add(new Scale(5, intervalCache));
				scales2.add(new Scale(6, intervalCache));
				break;
			case 12:
				scales2.add(new Scale(9, intervalCache));
				scales2.add(new Scale(10, intervalCache));
				scales2.add(new Scale(11, intervalCache));
				scales2.add(new Scale(12, intervalCache));
				scales2.add(new Scale(13, intervalCache));
				scales2.add(new Scale(14, intervalCache));
				scales2.add(new Scale(15, intervalCache));
				break;
			case 13:
				scales2.add(new Scale(0, intervalCache));
				scales2.add(new Scale(1, intervalCache));
				scales2.add(new Scale(2, intervalCache));
				scales2.add(new Scale(3, intervalCache));
				scales2.add(new Scale(4, intervalCache));
				scales2.add(new Scale(5, intervalCache));
				scales2.add(new Scale(6, intervalCache));
				scales2.add(new Scale(10, intervalCache));
				scales2.add(new Scale(11, intervalCache));
				scales2.add(new Scale(12, intervalCache));
				scales2.add(new Scale(13, intervalCache));
				scales2.add(new Scale(15, intervalCache));
				scales2.add(new Scale(8, intervalCache));
				scales2.add(new Scale(7, intervalCache));
				numberOfQuestions = 32;
				break;
			// An unknown arcade number is recorded and the screen goes back; scales2 stays empty.
			default:
				MiscUtils.recordException(new IllegalStateException());
				NavigationManager.getInstance().goBackOne(uuid);
			}
		} else if (isEasyDrill) {
			switch (easyDrill.number) {
			case 121:
				scales2.add(new Scale(0, intervalCache));
				scales2.add(new Scale(1, intervalCache));
				break;
			case 122:
				scales2.add(new Scale(1, intervalCache));
				scales2.add(new Scale(2, intervalCache));
				scales2.add(new Scale(3, intervalCache));
				break;
			case 123:
				scales2.add(new Scale(0, intervalCache));
				scales2.add(new Scale(1, intervalCache));
				scales2.add(new Scale(2, intervalCache));
				scales2.add(new Scale(3, intervalCache));
				break;
			case 124:
				scales2.add(new Scale(4, intervalCache));
				scales2.add(new Scale(5, intervalCache));
				scales2.add(new Scale(6, intervalCache));
				break;
			case 125:
				scales2.add(new Scale(0, intervalCache));
				scales2.add(new Scale(1, intervalCache));
				scales2.add(new Scale(2, intervalCache));
				scales2.add(new Scale(3, intervalCache));
				scales2.add(new Scale(4, intervalCache));
				scales2.add(new Scale(5, intervalCache));
				scales2.add(new Scale(6, intervalCache));
				break;
			default:
				MiscUtils.recordException(new IllegalStateException());
				NavigationManager.getInstance().goBackOne(uuid);
			}
		} else {
			switch (classicDrill.number) {
			case 315:
				scales2.add(new Scale(0, intervalCache));
				scales2.add(new Scale(1, intervalCache));
				scales2.add(new Scale(2, intervalCache));
				scales2.add(new Scale(3, intervalCache));
				break;
			case 323:
				scales2.add(new Scale(4, intervalCache));
				scales2.add(new Scale(5, intervalCache));
				scales2.add(new Scale(6, intervalCache));
				break;
			case 324:
				scales2.add(new Scale(0, intervalCache));
				scales2.add(new Scale(1, intervalCache));
				scales2.add(new Scale(2, intervalCache));
				scales2.add(new Scale(3, intervalCache));
				scales2.add(new Scale(4, intervalCache));
				scales2.add(new Scale(5, intervalCache));
				scales2.add(new Scale(6, intervalCache));
				break;
			case 333:
				scales2.add(new Scale(9, intervalCache));
				scales2.add(new Scale(10, intervalCache));
				scales2.add(new Scale(11, intervalCache));
				scales2.add(new Scale(12, intervalCache));
				scales2.add(new Scale(13, intervalCache));
				scales2.add(new Scale(14, intervalCache));
				scales2.add(new Scale(15, intervalCache));
				break;
			case 334:
				scales2.add(new Scale(0, intervalCache));
				scales2.add(new Scale(1, intervalCache));
				scales2.add(new Scale(2, intervalCache));
				scales2.add(new Scale(3, intervalCache));
				scales2.add(new Scale(4, intervalCache));
				scales2.add(new Scale(5, intervalCache));
				scales2.add(new Scale(6, intervalCache));
				scales2.add(new Scale(10, intervalCache));
				scales2.add(new Scale(11, intervalCache));
				scales2.add(new Scale(12, intervalCache));
				scales2.add(new Scale(13, intervalCache));
				scales2.add(new Scale(15, intervalCache));
				break;
			case 344:
				scales2.add(new Scale(0, intervalCache));
				scales2.add(new Scale(1, intervalCache));
				scales2.add(new Scale(2, intervalCache));
				scales2.add(new Scale(3, intervalCache));
				scales2.add(new Scale(4, intervalCache));
				scales2.add(new Scale(5, intervalCache));
				scales2.add(new Scale(6, intervalCache));
				scales2.add(new Scale(10, intervalCache));
				scales2.add(new Scale(11, intervalCache));
				scales2.add(new Scale(12, intervalCache));
				scales2.add(new Scale(13, intervalCache));
				scales2.add(new Scale(15, intervalCache));
				scales2.add(new Scale(8, intervalCache));
				scales2.add(new Scale(7, intervalCache));
				numberOfQuestions = 32;
				break;
			default:
				MiscUtils.recordException(new IllegalStateException());
				NavigationManager.getInstance().goBackOne(uuid);
			}
		}

		// Every drill starts at 435; only custom drills may override it here, and arcade drills
		// speed up per question in nextQuestion.
		if (isArcadeDrill) {
			speed = 435;
		} else {
			speed = 435;
			if (isCustomDrill) {
				speed = StringFormatter.getIntProperty(speed, customDrill, "speed");
			}
		}

		handler.post(new SwitchRunnable(7, this));

		if (savedState != null) {
			
			// Restore the bundle
			int currentScaleIndex = savedState.getInt("currentScale", -1);
			// The key is written only when a scale was chosen, so -1 means no question had been
			// asked yet.
			if (currentScaleIndex != -1) {
				currentScale = scales2.get(currentScaleIndex);
			}
			currentScaleRootNote = (Note) savedState.getSerializable("currentScaleRootNote");
			previousScaleRootNote = (Note) savedState.getSerializable("previousScaleRootNote");
			previousScaleType = savedState.getInt("previousScaleType");
			answeredScaleType = savedState.getInt("answeredScaleType");
			// The restored speed replaces the value computed above, so an arcade drill keeps the
			// speed it had reached.
			speed = savedState.getInt("speed");
			currentDirection = savedState.getInt("currentDirection");
			currentScaleNotes = (ArrayList<Note>) savedState.getSerializable("currentScaleNotes");
			
		} else {

			// Initialize stuff
			currentScaleRootNote = new Note();
			// Fresh objects are needed because nextQuestion fills these in place through
			// randomizeNote, cloneInto and getNotes.
			previousScaleRootNote = new Note();
			currentScaleNotes = new ArrayList<Note>();
		
		}

		return rootView;
	}

	@Override
	public final void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putSerializable("currentScaleRootNote", currentScaleRootNote);
		bundle.putSerializable("previousScaleRootNote", previousScaleRootNote);
		bundle.putInt("previousScaleType", previousScaleType);
		bundle.putInt("answeredScaleType", answeredScaleType);
		bundle.putInt("speed", speed);
		bundle.putInt("currentDirection", currentDirection);
		bundle.putSerializable("currentScaleNotes", currentScaleNotes);
		// No index is written before the first question; the restore treats the absent key as -1.
		if (currentScale != null) {
			int currentScaleIndex = scales2.indexOf(currentScale);
			bundle.putInt("currentScale", currentScaleIndex);
		}
	}
	
	@Override
	public final String getCorrectAnswer() {
		int scaleType = currentScale.getType();
		return MiscHelpers.getScaleName(getResources(), scaleType);
	}

	@Override
	public final String getQuestion() {
		return getResources().getString(R.string.SR_question);
	}

	@Override
	public final void onQuestionAnswered(boolean answeredRight, boolean timeout) {
		
		updateResponseTime();

		int scaleType = currentScale.getType();
		// Per-item counts are keyed on the raw scale type, before the normalization applied for
		// the global stats below.
		String itemId = Sampling.formatScaleKey("", scaleType);
		String itemLabel = MiscHelpers.getScaleName(getResources(), scaleType);
		
		initItem(itemId, itemLabel, scaleType, "right", "wrong");
		incrementItemCount(itemId, answeredRight ? "right" : "wrong");
		// Ascending and descending are tallied separately only in mixed-direction custom drills,
		// where the two can differ within one drill.
		if (direction == 3) {
			if (currentDirection == 1) {
				incrementItemCount(itemId, answeredRight ? "asc_right" : "asc_wrong", !answeredRight ? "asc_right" : "asc_wrong");
			} else {
				incrementItemCount(itemId, answeredRight ? "desc_right" : "desc_wrong", !answeredRight ? "desc_right" : "desc_wrong");
			}
		}

		// Record the answer in the global stats database
		StatsEntry dbE = new StatsEntry();
        // Normalize the scale type for the stats
        switch(scaleType) {
            case 9:
                scaleType = 0;
                break;
            case 14:
                scaleType = 1;
                break;
        }
        // After normalization type 9 is stored under key 0 and type 14 under key 1, so global
        // stats merge them with those types while the per-item counts above keep them apart.
        dbE.key = scaleType;
        dbE.isScale = true;
        dbE.isRecognition = true;
        // Outside custom drills currentDirection is always 1, so every such entry is marked
        // ascending.
        dbE.isAscending = currentDirection == 1 ? true : false;
        dbE.isDescending = currentDirection == 2 ? true : false;
        dbE.isCorrect = answeredRight;
        dbE.drillType = 8;
        dbE.drillNumber = getDrillNumber();
        dbE.responseTime = currentQuestion.responseTime;
        dbE.dateTime = System.currentTimeMillis();
        GlobalStatsDb.getInstance(activity).insertEntry(dbE, true);
        
		super.onQuestionAnswered(answeredRight, timeout);
	}

	@Override
	public final void nextQuestion() {
		super.nextQuestion();

		// Arcade turns hard once 20 questions are counted; classic turns hard at 80% by integer
		// division, e.g. 24*80/100 = 19 and 32*80/100 = 25. Easy drills never do, and custom
		// drills ignore the flag.
		boolean hard = false;
		if (isArcadeDrill) {
			hard = drillStats.numberOfQuestions >= 20;
		} else if (!isEasyDrill) {
			hard = drillStats.numberOfQuestions >= numberOfQuestions * 80 / 100;
		}

		// Before the first question currentScale is still null, so previous values are only
		// captured after one has been asked.
		if (drillStats.numberOfQuestions > 0) {
			currentScaleRootNote.cloneInto(previousScaleRootNote);
			previousScaleType = currentScale.getType();
		}
		
		// Loops until getNotes can build the scale on the drawn root and the result is not a
		// repeat of the previous question.
		do {
			
			if (isCustomDrill) {
				// With a fixed root, the root note is only picked for the
				// first question
				if (!fixedRoot || drillStats.numberOfQuestions == 0) {
					randomizeNote(currentScaleRootNote, lowOctave,
							highOctave);
				}
			} else {
				// Non-custom roots come from octave 3 only, widened to octaves 2 to 4 once the
				// drill is hard.
				randomizeNote(currentScaleRootNote, hard ? 2 : 3, hard ? 4 : 3);
			}
		
			currentScale = scales2.get(random.nextInt(scales2.size()));
			boolean success = true;
			try {
				// getNotes fills currentScaleNotes in place and throws IllegalStateException when
				// this scale cannot be built on this root; the loop then draws again.
				currentScale.getNotes(currentScaleRootNote, currentScaleNotes, true);
			} catch (IllegalStateException e) {
				success = false;
			}
			if (success) {
				currentDirection = 1;

				if ((isCustomDrill && direction == 2)
						|| (isCustomDrill && direction == 3 && random
								.nextInt(2) > 0)) {
					currentDirection = 2;
				}

				if (currentDirection == 2) {
					Collections.reverse(currentScaleNotes);
				}
			} else {
				continue;
			}
			// Same type on an enharmonically equal root is redrawn. With a fixed root and two or
			// fewer scales repeats are allowed, since the root never changes and with a single
			// scale every draw would match and the loop would never end.
			if (drillStats.numberOfQuestions > 0
					&& ((fixedRoot && scales2.size() > 2) || !fixedRoot)
					&& previousScaleType == currentScale.getType()
					&& currentScaleRootNote
							.isEnharmonicallyEquivalentTo(previousScaleRootNote)) {
				continue;
			}
			break;
		} while (true);

		updateQuestionText();

		if (isArcadeDrill) {
			// Speed up by 8 ms per answered question, down to 125 ms
			speed = 435 - drillStats.numberOfQuestions * 8;
			if (speed < 125) {
				speed = 125;
			}
		}

		advanceFrequencyBank();
	}

	@Override
	public final void onQuestionReady(QuestionState question) {
		// Reaching this with the current question still unanswered counts as a wrong answer with
		// timeout set; stale questions are ignored.
		if (question == currentQuestion && !question.answered) {
			onQuestionAnswered(false, true);
		}
	}

	@Override
	public final void onAnswerSelected(int scaleType) {
		// Status 0 scores the pick by comparing scale types; other non-negative values either do
		// nothing (8) or play a preview.
		if (status == 0) {
			answeredScaleType = scaleType;
			onQuestionAnswered(scaleType == currentScale.getType(), false);
		} else if (status > -1) {
			switch (status) {
			case 8:
				break;
			default:
				// Preview
				if (previewNotes == null) {
					previewNotes = new ArrayList<Note>();
				}
				previewNotes.clear();
				Scale previewScale = new Scale(scaleType, intervalCache);
				boolean success = true;
				try {
					// The preview uses the question's root and direction so the user hears it the
					// same way as the question.
					previewScale.getNotes(currentScaleRootNote, previewNotes, true);
				} catch (IllegalStateException e) {
					success = false;
				}
				if (success) {
					if (currentDirection == 2) {
						Collections.reverse(previewNotes);
					}
					AudioEngine audioEngine = app.startAudioPlayback();
					audioEngine.playNoteSequence(true, speed, audioEngine.getLatencyMs(), previewNotes);
				}
			}
		} else {
			// A negative status plays the chosen scale as the current notes on a new root,
			// redrawing the root until getNotes succeeds.
			boolean success;
			do {
				success = true;
				if (isCustomDrill) {
					randomizeNote(currentScaleRootNote, lowOctave,
							highOctave);
				} else {
					randomizeNote(currentScaleRootNote, 3, 3);
				}
				Scale questionScale = new Scale(scaleType, intervalCache);
				try {
					questionScale.getNotes(currentScaleRootNote, currentScaleNotes, true);
				} catch (IllegalStateException e) {
					success = false;
				}
				if (success) {
					currentDirection = 1;

					if ((isCustomDrill && direction == 2)
							|| (isCustomDrill && direction == 3 && random
									.nextInt(2) > 0)) {
						currentDirection = 2;
					}

					if (currentDirection == 2) {
						Collections.reverse(currentScaleNotes);
					}
				}
			} while (!success);

			// The frequency bank is updated after the notes are built and before playback starts.
			updateFrequencyBank();

			AudioEngine audioEngine = app.startAudioPlayback();
			audioEngine.playNoteSequence(true, speed, audioEngine.getLatencyMs(),
					currentScaleNotes);
		}
	}

	@Override
	public final void onReplay(boolean manual) {
		final AudioEngine audioEngine = app.startAudioPlayback();
		final NoteSession session = audioEngine.playNoteSequence(true, speed, audioEngine.getLatencyMs(),
				currentScaleNotes);
		// Automatic replays register a one-shot listener that ignores other sessions and removes
		// itself once its own session starts, then posts the score update to the main thread.
		if (!manual) {
			// Get notified once this session actually starts playing
			final AudioSourceListener listener = new AudioSourceListener() {
				@Override
				public final void onSessionStarted(NoteSession playingSession) {
					if (session == playingSession) {
						audioEngine.removeListener(this);
						final Runnable r = new ScoreUpdateTask(ScaleRecognitionFragment.this, audioEngine, session, 4);
						App.postToMainThread(r);
					}
				}

				@Override
				public final void onSessionFinished() {
				}
			};
			audioEngine.addListener(listener);

			// Estimates the onset of the last note, e.g. 8 notes at 435 ms end 7 * 435 = 3045 ms
			// after now.
			currentQuestion.playbackEndTime = SystemClock.uptimeMillis()
					+ (currentScaleNotes.size() - 1) * speed;
		}
	}

}
