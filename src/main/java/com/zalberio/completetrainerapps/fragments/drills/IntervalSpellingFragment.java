/*
 * Runs a drill that names an interval and a starting note and asks the user to spell the note that
 * interval away, either above or below. onCreateView builds the interval pool from a custom drill
 * or a numbered classic drill, then restores saved state. nextQuestion draws an encoded starting
 * note from the up or down pool and an interval, then computes the answer note. A number key sets
 * the answer's note with no alteration; an arrow key, or a timed message 1.6 s later, confirms it,
 * and submitAnswer scores it and writes statistics. messageUid and status are shared by the key
 * handlers and handleDrillMessage, and together they decide whether a pending timed submit still
 * applies.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.R;
import com.zalberio.musictheory.Interval;
import com.zalberio.musictheory.Note;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.AudioEngine;
import unnamed.MiscHelpers;
import unnamed.GlobalStatsDb;
import unnamed.StatsEntry;
import unnamed.Logger2;
import unnamed.MiscUtils;
import unnamed.NavigationManager;
import unnamed.StringFormatter;

public class IntervalSpellingFragment extends DrillFragment {

	/**
	 * Intervals the drill can ask. Saved state stores currentInterval as a position in this list,
	 * so the list must be rebuilt in the same order before restoring.
	 */
	public final ArrayList<Interval> intervals = new ArrayList<Interval>();
	/**
	 * When non-empty, nextQuestion draws intervals uniformly from this list instead of intervals.
	 * It is filled only when the custom drill gives weights.
	 */
	public final ArrayList<Interval> weightedIntervals = new ArrayList<Interval>();

	/**
	 * 1 asks only ascending questions and 2 only descending ones; any other value mixes both, and
	 * 3 is the starting value.
	 */
	public int direction = 3;
	public Interval currentInterval;
	/**
	 * True when the answer lies above the given note. In descending questions currentRootNote
	 * holds the upper note and currentTopNote the lower one.
	 */
	public boolean currentQuestionIsAscending;
	public Note currentRootNote;
	public Note currentTopNote;
	/**
	 * Built from key presses: onNumberKey sets its note and onArrowKey sets its alteration.
	 */
	public Note answeredNote;

	public final ArrayList<Note> recentNotes = new ArrayList<Note>();
	/**
	 * Pools of encoded starting notes: value % 10 is the note and value / 10 the alteration, with
	 * 2 standing for -1. Each drawn value is removed, and the pools are refilled only when both
	 * are empty.
	 */
	public ArrayList<Integer> upArray;
	public ArrayList<Integer> downArray;
	
	/* Incremented to invalidate feedback timeout messages that are still pending.
	 */
	public int messageUid = 0;
	/**
	 * False once a number key has given an answer that has not been cleared; getAnswerFeedback
	 * shows answeredNote only then.
	 */
	public boolean noteCleared = true;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if(view == null) {
			return null;
		}
		savedInstanceState = getSavedBundle(savedInstanceState);

		// Define the valid answers
		if(isCustomDrill) { // custom drill
			Integer[] numbers = customDrill.getIntegerArray("numbers");
			Integer[] qualities = customDrill.getIntegerArray("qualities");
			Integer[] weights = customDrill.getIntegerArray("weights");
			// A custom drill needs one quality per number and at least one interval; otherwise no
			// view is returned.
			if(numbers.length != qualities.length || numbers.length == 0) {
				Logger2.d("Not a valid custom drill set of properties: "+customDrill.serialize());
				return null;
			}

			for(int i = 0; i < numbers.length; i++) {
				// Weights apply only if the array is non-empty. An interval past its end gets
				// weight 1, so three numbers with weights {2} get weights 2, 1, 1.
				if(weights != null && weights.length > 0) {
					int n;
					if(weights.length > i) {
						n = weights[i];
					} else {
						n = 1;
					}
					AppUtils.addRepeated(intervals, weightedIntervals, new Interval(numbers[i], qualities[i]), n);
				} else {
					intervals.add(new Interval(numbers[i], qualities[i]));
				}
			}

			direction = StringFormatter.getIntProperty(3, customDrill, "direction");
		} else { //classic drill
			direction = 3;
			switch (classicDrill.number) {
			case 111:
				intervals.add(new Interval(4, 0));
				break;
			case 112:
				intervals.add(new Interval(3, 0));
				break;
			case 121:
				intervals.add(new Interval(2, 2));
				break;
			case 122:
				intervals.add(new Interval(2, 1));
				break;
			case 141:
				intervals.add(new Interval(1, 2));
				break;
			case 142:
				intervals.add(new Interval(1, 1));
				break;
			case 161:
				intervals.add(new Interval(5, 2));
				break;
			case 162:
				intervals.add(new Interval(5, 1));
				break;
			case 211:
				intervals.add(new Interval(3, 4));
				break;
			case 212:
				intervals.add(new Interval(4, 3));
				break;
			case 213:
				intervals.add(new Interval(4, 4));
				break;
			case 231:
				intervals.add(new Interval(6, 2));
				break;
			case 232:
				intervals.add(new Interval(6, 1));
				break;
			case 233:
				intervals.add(new Interval(6, 3));
				break;
			case 281:
				intervals.add(new Interval(4, 0));
				intervals.add(new Interval(3, 0));
				intervals.add(new Interval(2, 2));
				intervals.add(new Interval(2, 1));
				intervals.add(new Interval(1, 2));
				intervals.add(new Interval(1, 1));
				intervals.add(new Interval(5, 2));
				intervals.add(new Interval(5, 1));
				intervals.add(new Interval(3, 4));
				intervals.add(new Interval(4, 3));
				intervals.add(new Interval(4, 4));
				intervals.add(new Interval(6, 1));
				intervals.add(new Interval(6, 2));
				intervals.add(new Interval(6, 3));

				// More questions for the mixed drill
				numberOfQuestions = numberOfQuestions * 3 / 2;

				break;
			default:
				MiscUtils.recordException(new IllegalStateException());
				NavigationManager.getInstance().goBackOne(uuid);
				break;
			}
		}

		setupNoteWheel();

		// (Re)create internal variables
		if (savedInstanceState != null) {
			currentRootNote = (Note)savedInstanceState.getSerializable("currentIntervalRootNote");
			currentTopNote = (Note)savedInstanceState.getSerializable("currentIntervalTopNote");
			answeredNote = (Note)savedInstanceState.getSerializable("answeredNote");
			upArray = (ArrayList<Integer>)savedInstanceState.getSerializable("upArray");
			downArray = (ArrayList<Integer>)savedInstanceState.getSerializable("downArray");
			noteCleared = savedInstanceState.getBoolean("noteCleared");
			messageUid = savedInstanceState.getInt("msgUID");
			// -1 means no interval was saved, because onSaveInstanceState leaves the key out when
			// currentInterval is null.
			int currentIntervalIndex = savedInstanceState.getInt("currentInterval", -1);
			if(currentIntervalIndex != -1) {
				currentInterval = intervals.get(currentIntervalIndex);
			}
			currentQuestionIsAscending = savedInstanceState.getBoolean("currentQuestionIsAscending");
		} else {
			// Fresh notes that nextQuestion overwrites in place, so the same objects last for the
			// whole drill.
			currentRootNote = new Note();
			currentTopNote = new Note();
			answeredNote = new Note();
			upArray = new ArrayList<Integer>();
			downArray = new ArrayList<Integer>();
			currentQuestionIsAscending = false;
		}

		return view;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("currentIntervalRootNote", currentRootNote);
		outState.putSerializable("currentIntervalTopNote", currentTopNote);
		outState.putSerializable("answeredNote", answeredNote);
		outState.putSerializable("upArray", upArray);
		outState.putSerializable("downArray", downArray);
		outState.putBoolean("noteCleared", noteCleared);
		outState.putInt("msgUID", messageUid);
		if(currentInterval != null) {
			outState.putInt("currentInterval", intervals.indexOf(currentInterval));
		}
		outState.putBoolean("currentQuestionIsAscending", currentQuestionIsAscending);
	}

	@Override
	public final void nextQuestion() {
		noteCleared = true;

		super.nextQuestion();

		// Progress thresholds use integer division: with 20 questions, reached15 turns true after
		// 3 answers and reached25 after 5.
		boolean reached25 = drillStats.numberOfQuestions >= (numberOfQuestions * 25 / 100);
		boolean reached15 = drillStats.numberOfQuestions >= (numberOfQuestions * 15 / 100);

		// Prepare question data
		while(true) {
			boolean intervalAlreadyUsed = false;

			// Refill the arrays, if necessary
			if(upArray.isEmpty() && downArray.isEmpty()) {
				if(direction != 2) {
					fillDrillNumbers(upArray);
				}
				if(direction != 1) {
					fillDrillNumbers(downArray);
				}
			}

			// Pick a question
			ArrayList<Integer> currentQuestionArray;

			if(direction == 1) {
				currentQuestionArray = upArray;
			} else if(direction == 2) {
				currentQuestionArray = downArray;
			} else if(reached15 || upArray.isEmpty()) {
				if((random.nextInt(2) > 0 && !downArray.isEmpty()) || upArray.isEmpty()) {
					currentQuestionArray = downArray;
				} else {
					currentQuestionArray = upArray;
				}
			} else {
				currentQuestionArray = upArray;
			}
			int questionIndex;
			// Example: 14 entries before the 25% mark give nextInt(4), so only indices 0 to 3 can
			// be drawn.
			if(!reached25 && currentQuestionArray.size() > 10) {
				// Exclude the last 10
				questionIndex = random.nextInt(currentQuestionArray.size() - 10);
			} else {
				questionIndex = random.nextInt(currentQuestionArray.size());
			}
			int currentQuestion = currentQuestionArray.remove(questionIndex);

			// Generate the data for this question
			currentRootNote.setNote(currentQuestion%10);
			currentRootNote.setAlteration(currentQuestion/10 == 2 ? -1 : currentQuestion/10);
			currentRootNote.setOctave(3);

			if(!weightedIntervals.isEmpty()) {
				currentInterval = weightedIntervals.get(random.nextInt(weightedIntervals.size()));
			} else {
				currentInterval = intervals.get(random.nextInt(intervals.size()));
			}
			// addTo fills currentTopNote; when it throws, the draw is discarded and the loop picks
			// again.
			try {
				currentInterval.addTo(currentRootNote, currentTopNote);
			} catch (IllegalStateException e) {
				intervalAlreadyUsed = true;
			}

			if(!intervalAlreadyUsed) {
				if(currentQuestionArray == upArray) {
					currentQuestionIsAscending = true;
					updateQuestionText();
					break;
				} else {
					currentQuestionIsAscending = false;
					
					// Switch bottom and top notes: now the root note will be the top one
					int bNote = currentRootNote.getNote();
					int bAlteration = currentRootNote.getAlteration();
					int bOctave = currentRootNote.getOctave();

					currentRootNote.setNote(currentTopNote.getNote());
					currentRootNote.setAlteration(currentTopNote.getAlteration());
					currentRootNote.setOctave(currentTopNote.getOctave());

					currentTopNote.setNote(bNote);
					currentTopNote.setAlteration(bAlteration);
					currentTopNote.setOctave(bOctave);
					
					// Descending questions also reject an upper note with alteration -2 or 2,
					// alteration -1 on note 1 or 4, or alteration 1 on note 3 or 7; the loop then
					// draws again.
					if(currentRootNote.getAlteration() != -2 && currentRootNote.getAlteration() != 2 
							&& !(currentRootNote.getAlteration() == -1 && (currentRootNote.getNote() == 1 || currentRootNote.getNote() == 4)) 
							&& !(currentRootNote.getAlteration() == 1 && (currentRootNote.getNote() == 3 || currentRootNote.getNote() == 7))) {
						updateQuestionText();
						break;
					}
				}
			}
		}
	}

	/**
	 * Scores answeredNote against currentTopNote, records the result in per-interval item counts
	 * and in the global statistics database, then passes it to onQuestionAnswered.
	 */
	public final void submitAnswer() {
		// The answer counts only if it spells the expected top note (octave not compared).
		boolean isRightAnswer = currentTopNote.equals(answeredNote, false);
		if (isRightAnswer && app.appInfo.playNotesInSpellingDrills) {
			advanceFrequencyBank();
		}

		String code = currentInterval.toString();
		initItem(code, MiscHelpers.getShortIntervalName(currentInterval, getResources()), currentInterval.getId(), "right", "wrong");
		incrementItemCount(code, isRightAnswer ? "right" : "wrong");
		// Per-direction counts are kept only in mixed-direction drills.
		if (direction != 1 && direction != 2) {
			if (currentQuestionIsAscending) {
				incrementItemCount(code, isRightAnswer ? "asc_right" : "asc_wrong", !isRightAnswer ? "asc_right" : "asc_wrong");
			} else {
				incrementItemCount(code, isRightAnswer ? "desc_right" : "desc_wrong", !isRightAnswer ? "desc_right" : "desc_wrong");
			}
		}

		StatsEntry globalStatsEntry = new StatsEntry();
		globalStatsEntry.key = currentInterval.getId();
		globalStatsEntry.isInterval = true;
		globalStatsEntry.isSpelling = true;
		globalStatsEntry.isAscending = currentQuestionIsAscending;
		globalStatsEntry.isDescending = !currentQuestionIsAscending;
		globalStatsEntry.isCorrect = isRightAnswer;
		globalStatsEntry.drillType = 1;
		globalStatsEntry.drillNumber = getDrillNumber();
		globalStatsEntry.responseTime = currentQuestion.responseTime;
		globalStatsEntry.dateTime = System.currentTimeMillis();

		GlobalStatsDb.getInstance(activity).insertEntry(globalStatsEntry, true);

		onQuestionAnswered(isRightAnswer, false);
	}

	@Override
	public final String getQuestion() {
		return String.format(
				getResources().getString(currentQuestionIsAscending ? 
						R.string.IS_up_question : R.string.IS_down_question), 
				MiscHelpers.getIntervalName(currentInterval, getResources()),
				currentRootNote.getName(app.appInfo.noteNames, false, "[", "]"));
	}

	@Override
	public final String getCorrectAnswer() {
		return currentTopNote.getName(app.appInfo.noteNames, false, "[", "]");
	}

	@Override
	public final String getAnswerFeedback() {
		// Only status 0 (no answer yet) and status 1 (answer pending) get the note-plus-ellipsis
		// feedback; other statuses use the base text.
		if (status != 0 && status != 1) {
			return super.getAnswerFeedback();
		}

		String feedback = "";
	
		if (!noteCleared) {
			feedback += answeredNote.getName(app.appInfo.noteNames);
		}
		feedback += "\u2026";
	
		// The correct button is usable only while an answer is pending.
		correctButton.setEnabled(status == 1);
	
		return feedback;
	}

	@Override
	public final boolean isRefreshable() {
		// A refresh while an answer is pending submits it as a natural and reports that it acted.
		if(status == 1) {
			onArrowKey(0);
			return true;
		}
		return super.isRefreshable();
	}

	@Override
	public final void onNumberKey(int note) {
		if (status != 0 && status != 1) {
			return;
		}

		noteCleared = false;
		updateResponseTime();
		answeredNote.setNote(note);
		// Set alteration to default value
		answeredNote.setAlteration(0);

		// Bumping the id before scheduling makes any earlier timed message stale, so only the
		// latest number key can submit.
		messageUid++;
		// After 1.6 seconds handleDrillMessage() submits the answer,
		// unless messageUid has changed in the meantime
		handler.scheduleMessage(handler.obtainMessage(1, messageUid, 0), 1600L);
		// An answer has been received and is waiting to be submitted
		status = 1;

		// Update the text in the question/answer text view
		updateAnswerText();
	}

	@Override
	public final void onArrowKey(int alteration) {
		if (status != 1) {
			return;
		}
		
		answeredNote.setAlteration(alteration);

		// Only a non-zero alteration updates the response time, so confirming a natural keeps the
		// time taken at the number key.
		if(alteration != 0) {
			updateResponseTime();
		}
 
		// Submit the answer
		submitAnswer();
	}

	@Override
	public final void handleDrillMessage(Message msg) {
		if (msg.what == 1) {
			// If this timeout is still current, submit the answer
			if (status == 1 && msg.arg1 == messageUid) {
				queueNaturalHelper();
				submitAnswer();
			}
		} else {
			super.handleDrillMessage(msg);
		}
	}

	@Override
	public final void onCorrectAnswerHelper() {
		super.onCorrectAnswerHelper();
		
		// Drops a pending answer and returns to status 0 so the user can pick again.
		if (answeredNote != null && status == 1) {
			messageUid++; // Stop the current feedback timeout from executing
			status = 0;
			noteCleared = true;
			updateAnswerText();
		}
	}

	@Override
	public final void onReplay(boolean replayedAfterSubmit) {
		// The list holds the two note objects themselves and is filled once. Because nextQuestion
		// changes those objects in place, later replays still play the current question's notes,
		// root first.
		if(recentNotes.isEmpty()) {
			recentNotes.add(currentRootNote);
			recentNotes.add(currentTopNote);
		}
		AudioEngine s = app.getAudioSession();
		s.playNoteSequence(app.appInfo.intervalSustainMode != 0, 435, s.getLatencyMs(), recentNotes);
	}
}
