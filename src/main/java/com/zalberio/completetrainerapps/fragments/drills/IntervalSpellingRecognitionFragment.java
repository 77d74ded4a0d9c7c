/*
 * Runs a drill that shows two spelled notes and asks which interval separates them. onCreateView
 * builds the interval pool from a custom drill or a numbered classic drill, restores saved notes
 * and answer parts, and sets up the answer wheel. nextQuestion picks a random root and interval,
 * builds the upper note, and retries when the note cannot be built, when the question repeats
 * exactly, or when an early question would have a double alteration. The user answers either by
 * picking an interval on the wheel or by giving number and quality in either order, with status 2
 * or 3 marking which half is held. Each path ends in submitAnswer, which records statistics.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.os.Bundle;
import android.text.Html;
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

public class IntervalSpellingRecognitionFragment extends DrillFragment {

	/**
	 * Order matters: the wheel and currentIntervalIndex both refer to positions in this list.
	 */
	public final ArrayList<Interval> intervals = new ArrayList<Interval>();
	public final ArrayList<Interval> weightedIntervals = new ArrayList<Interval>();

	public Interval currentInterval;
	/**
	 * Position of currentInterval in intervals. onIntervalSelected compares the wheel choice
	 * against it, and saved state stores it.
	 */
	public int currentIntervalIndex;
	public Note currentRootNote;
	public Note currentTopNote;
	/**
	 * Notes of the last question; nextQuestion uses them to avoid asking the same pair twice in a
	 * row.
	 */
	public Note previousRootNote;
	public Note previousTopNote;
	/**
	 * The two halves of a split answer, each kept until the other half arrives.
	 */
	public int answeredNumber;
	public int answeredQuality;

	public final ArrayList<Note> recentNotes = new ArrayList<Note>();

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if(view == null) {
			return null;
		}
		savedInstanceState = getSavedBundle(savedInstanceState);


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
				// Weights past the end of the array default to 1.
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
		} else { //classic drill
			switch (classicDrill.number) {
			case 282:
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
				break;
			default:
				MiscUtils.recordException(new IllegalStateException());
				NavigationManager.getInstance().goBackOne(uuid);
				break;
			}
		}

		// (Re)create internal variables
		if (savedInstanceState != null) {
			currentRootNote = (Note)savedInstanceState.getSerializable("currentIntervalRootNote");
			currentTopNote = (Note)savedInstanceState.getSerializable("currentIntervalTopNote");
			previousRootNote = (Note)savedInstanceState.getSerializable("previousIntervalRootNote");
			previousTopNote = (Note)savedInstanceState.getSerializable("previousIntervalTopNote");
			answeredNumber = savedInstanceState.getInt("answeredNumber");
			answeredQuality = savedInstanceState.getInt("answeredQuality");
			// -1 when no interval was current at save time; the index and interval then stay
			// unset.
			int currentIntervalIndex = savedInstanceState.getInt("currentIntervalIndex", -1);
			if(currentIntervalIndex != -1) {
				this.currentIntervalIndex = currentIntervalIndex;
				currentInterval = intervals.get(currentIntervalIndex);
			}
		} else {
			currentRootNote = new Note();
			currentTopNote = new Note();
			previousRootNote = new Note();
			previousTopNote = new Note();
		}

		// Setup the question wheel
		boolean showAlterations = true;
		// With more than ten choices the wheel omits alterations; classic drill 282, with fourteen
		// intervals, is such a case.
		if (intervals.size() > 10) {
			showAlterations = false;
		}
		setupScaleWheel(intervals, showAlterations);

		return view;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves -1 when no interval is current, so restore skips the lookup.
		outState.putInt("currentIntervalIndex", currentInterval != null ? currentIntervalIndex : -1);
		outState.putSerializable("currentIntervalRootNote", currentRootNote);
		outState.putSerializable("currentIntervalTopNote", currentTopNote);
		outState.putSerializable("previousIntervalRootNote", previousRootNote);
		outState.putSerializable("previousIntervalTopNote", previousTopNote);
		outState.putInt("answeredNumber", answeredNumber);
		outState.putInt("answeredQuality", answeredQuality);
		if(currentInterval != null) {
			outState.putInt("currentIntervalIndex", currentIntervalIndex);
		}
	}

	@Override
	public final void nextQuestion() {
		super.nextQuestion();

		// Integer division: with 20 questions this turns true after 6 answers.
		boolean reached30 = drillStats.numberOfQuestions >= (numberOfQuestions * 30 / 100);

		// Prepare question data
		if (drillStats.numberOfQuestions > 0) {
			// Clone current notes into previous notes
			currentRootNote.cloneInto(previousRootNote);
			currentTopNote.cloneInto(previousTopNote);
		}
		while (true) {
			randomizeNote(currentRootNote, 3, 3);
			if(!weightedIntervals.isEmpty()) {
				currentInterval = weightedIntervals.get(random.nextInt(weightedIntervals.size()));
			} else {
				currentInterval = intervals.get(random.nextInt(intervals.size()));
			}
			currentIntervalIndex = intervals.indexOf(currentInterval);
			try {
				currentInterval.addTo(currentRootNote, currentTopNote);
			} catch (IllegalStateException e) {
				// The interval can't be built on this root note: pick again
				continue;
			}

			// Don't repeat the previous question, and avoid double alterations early in the drill
			if ((drillStats.numberOfQuestions <= 0 ||
					!currentRootNote.equals(previousRootNote) ||
					!currentTopNote.equals(previousTopNote)) &&
					(reached30 ||
					currentTopNote.getAlteration() != -2 &&
					currentTopNote.getAlteration() != 2)) {
				updateQuestionText();
				return;
			}
		}
	}


	public final void submitAnswer(boolean isRightAnswer) {
		// The response time is taken at submission, covering either the wheel pick or the second
		// half of a split answer.
		updateResponseTime();

		if (isRightAnswer && app.appInfo.playNotesInSpellingDrills) {
			advanceFrequencyBank();
		}

		String code = currentInterval.toString();
		initItem(code, MiscHelpers.getShortIntervalName(currentInterval, getResources()), currentInterval.getId(), "right", "wrong");
		incrementItemCount(code, isRightAnswer ? "right" : "wrong");

		StatsEntry globalStatsEntry = new StatsEntry();
		globalStatsEntry.key = currentInterval.getId();
		globalStatsEntry.isInterval = true;
		globalStatsEntry.isSpellingRecognition = true;
		// Entries are always marked ascending, and no descending flag is set.
		globalStatsEntry.isAscending = true;
		globalStatsEntry.isCorrect = isRightAnswer;
		globalStatsEntry.drillType = 3;
		globalStatsEntry.drillNumber = getDrillNumber();
		globalStatsEntry.responseTime = currentQuestion.responseTime;
		globalStatsEntry.dateTime = System.currentTimeMillis();

		GlobalStatsDb.getInstance(activity).insertEntry(globalStatsEntry, true);

		onQuestionAnswered(isRightAnswer, false);
	}

	@Override
	public final String getQuestion() {
		// Shows both note names joined by a hyphen with hair spaces, after parsing the names as
		// HTML.
		return String.format(getResources().getString(R.string.ISR_question), Html.fromHtml(
				currentRootNote.getName(app.appInfo.noteNames, false, "[", "]") + "\u200A-\u200A" +
				currentTopNote.getName(app.appInfo.noteNames, false, "[", "]")));
	}

	@Override
	public final String getCorrectAnswer() {
		return MiscHelpers.getIntervalName(currentInterval, getResources()) + " (" + MiscHelpers.getShortIntervalName(currentInterval, getResources()) + ")";
	}

	@Override
	public final String getAnswerFeedback() {
		if(status == 2) {
			// The addition runs before concatenation, so answeredNumber 4 shows as 5 followed by
			// an ellipsis.
			return answeredNumber+1+"\u2026";
		} else if(status == 3) {
			return MiscHelpers.getShortIntervalNameForNumber(getResources(), answeredQuality)+"\u2026";
		}
		return super.getAnswerFeedback();
	}

	@Override
	public final void onIntervalSelected(int number) {
		if (status != 0) {
			return;
		}

		// Right only when the wheel position matches the current interval's position in intervals.
		submitAnswer(number == currentIntervalIndex);
	}

	@Override
	public final void onNumberSelected(int number) {
		// Accepts input when there is no answer yet or when one half is held: status 2 means a
		// number is held, status 3 a quality.
		if (status != 0 && status != 2 && status != 3) {
			return;
		}

		answeredNumber = number;
		// If a quality is already held, this completes the answer; otherwise the number is held,
		// replacing any earlier number.
		if(status == 3) {
			boolean isRightAnswer;
			isRightAnswer = currentInterval.getNumber() == answeredNumber &&
					currentInterval.getQuality() == answeredQuality;
			submitAnswer(isRightAnswer);
		} else {
			status = 2;
			updateAnswerText();
		}
	}

	@Override
	public final void onQualitySelected(int quality) {
		if (status != 0 && status != 2 && status != 3) {
			return;
		}

		answeredQuality = quality;
		// If a number is already held, this completes the answer; otherwise the quality is held,
		// replacing any earlier quality.
		if(status == 2) {
			boolean isRightAnswer;
			isRightAnswer = currentInterval.getNumber() == answeredNumber &&
					currentInterval.getQuality() == answeredQuality;
			submitAnswer(isRightAnswer);
		} else {
			status = 3;
			updateAnswerText();
		}
	}

	@Override
	public final void onReplay(boolean replayedAfterSubmit) {
		// Filled once with the two note objects. nextQuestion never replaces these objects, so
		// later replays use the current pair, root first.
		if(recentNotes.isEmpty()) {
			recentNotes.add(currentRootNote);
			recentNotes.add(currentTopNote);
		}
		AudioEngine s = app.getAudioSession();
		s.playNoteSequence(app.appInfo.intervalSustainMode != 0, 435, s.getLatencyMs(), recentNotes);
	}
}
