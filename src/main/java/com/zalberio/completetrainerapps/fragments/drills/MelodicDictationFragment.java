/*
 * Runs a melodic dictation drill: nextQuestion builds a random melody that starts on a root note
 * and walks by moves drawn from moveTable, keeping its running offset within minOffset..maxOffset,
 * counted in scale degrees or in semitones when scale is null. onReplay plays the melody. The user
 * enters letters with onNumberKey and accidentals with onArrowKey, and onCorrectAnswerHelper
 * removes the last entry. When the note count is reached, a delayed message tagged with
 * messageSerial, or an arrow key, leads to evaluateAnswers, which records interval statistics and
 * reports the result. Note objects are recycled through discardedNotes, and the melody and answer
 * state are saved and restored through the instance Bundle.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.musictheory.Interval;
import com.zalberio.musictheory.Note;
import com.zalberio.musictheory.Scale;

import java.util.ArrayList;

import unnamed.AudioEngine;
import unnamed.AudioSourceListener;
import unnamed.MiscHelpers;
import unnamed.GlobalStatsDb;
import unnamed.MiscUtils;
import unnamed.NavigationManager;
import unnamed.NoteSession;
import unnamed.QuestionState;
import unnamed.StatsEntry;
import unnamed.StringFormatter;
import unnamed.StringUtils;

public class MelodicDictationFragment extends DrillFragment {

	/**
	 * Length of the melody, counting the root note as the first note.
	 */
	public int numberOfNotes;
	/**
	 * Moves are drawn by uniform index, so repeated entries set the odds; in scaleStepMoves the
	 * value 1 fills 6 of 23 slots.
	 */
	public int[] moveTable;
	/**
	 * Lower bound on the running offset from the root, in scale degrees when a scale is set and in
	 * semitones otherwise; maxOffset is the upper bound.
	 */
	public int minOffset;
	public int maxOffset;
	public Note currentRootNote;
	/**
	 * Root of the previous question, used in nextQuestion to reject an enharmonically equal root.
	 */
	public Note previousRootNote;
	public Scale scale;
	/**
	 * Intervals from the root to each non-root degree; entry k gives degree k+1, so size()+1 is
	 * the number of degrees per octave.
	 */
	public ArrayList scaleIntervals;
	public int lowestOctave;
	public int highestOctave;
	/**
	 * Note id of a fixed root; it is only applied when it is above 0.
	 */
	public int tonic;
	/**
	 * For scale type 6, the root plus scaleIntervals[2]; the only note of that scale whose
	 * enharmonic spelling is accepted.
	 */
	public Note blueNote;

	/**
	 * Melody to transcribe; element 0 is the currentRootNote object itself, not a copy.
	 */
	public ArrayList dictationNotes;
	public Note currentAnsweredNote;
	public ArrayList answeredNotes;
	/**
	 * Pool of Note objects taken back from answers and reused when building melodies or taking new
	 * answers.
	 */
	public final ArrayList discardedNotes = new ArrayList();
	/**
	 * Note the user picks after the answer (status 6 or more) to hear it on its own.
	 */
	public Note comparativeNote;
	/**
	 * Per-note timing passed to playNoteSequence, also used as milliseconds per note for
	 * playbackEndTime.
	 */
	public int speed;

	// This is used to distinguish the last-note timeout from others
	public int messageSerial = 0;

	/**
	 * Keeps one root for the whole drill in custom drills.
	 */
	public boolean fixedRoot = false;

	/**
	 * Positive entries move up and negative entries move down; the scale tables count degrees and
	 * the chromatic tables count semitones.
	 */
	public final static int[] scaleStepMoves = { 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 4, 4, -1, -1, -1, -1, -2, -2, -2, -3, -4 };
	public final static int[] scaleAllMoves = { 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 6, 6, -1, -1, -1, -1, -2, -2, -2, -3, -3, -4, -4, -5, -6 };
	public final static int[] chromaticStepMoves = { 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 7, -1, -1, -1, -2, -2, -2, -3, -3, -4, -4, -5, -7 };
	public final static int[] chromaticAllMoves = { 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, -1, -1, -1, -2, -2, -2, -3, -3, -4, -5,
			-6, -7, -8, -9, -10, -11, -12, -12 };

	@Override
	public final boolean isRefreshable() {
		// With every note entered and the evaluation still pending, onArrowKey(0) makes the last
		// note natural and evaluates at once.
		if (status == 1 && answeredNotes.size() >= dictationNotes.size()) {
			onArrowKey(0);
			return true;
		}
		return super.isRefreshable();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (view == null)
			return null;

		Bundle outState = getSavedBundle(savedInstanceState);

		// Classic and arcade drills are fixed at 12 questions.
		if (!isCustomDrill)
			numberOfQuestions = 12;

		if (isCustomDrill) {

			numberOfNotes = StringFormatter.getIntProperty(5, customDrill, "numberOfNotes");

			int scaleChoice = customDrill.getInteger("scale", 0);
			// Choice 66 selects the chromatic mode, where no Scale exists and offsets are
			// semitones.
			if (scaleChoice == 66)
				scale = null;
			else
				scale = new Scale(scaleChoice, intervalCache);

			// Moves setting 1 keeps small step tables; any other value allows the wider leap
			// tables.
			int moveChoice = StringFormatter.getIntProperty(1, customDrill, "moves");
			if (moveChoice == 1) {
				if (scale != null)
					moveTable = scaleStepMoves;
				else
					moveTable = chromaticStepMoves;
			} else {
				if (scale != null)
					moveTable = scaleAllMoves;
				else
					moveTable = chromaticAllMoves;
			}

			// Octave range for random roots; the defaults are 3 and 4.
			lowestOctave = customDrill.getInteger("octave1", 3);
			highestOctave = StringFormatter.getIntProperty(4, customDrill, "octave2");

			if (customDrill.getInteger("fixedRoot", 0) > 0)
				fixedRoot = true;

			if (fixedRoot)
				tonic = customDrill.getInteger("tonic", 0);

			if (scale != null)
				scaleIntervals = scale.getIntervals();

			// Maps the lowest-note setting to a negative offset. For case 5 with a seven-degree
			// scale (6 intervals), minOffset is -(6+1) = -7, a full octave below the root.
			int lowestNote = customDrill.getInteger("lowestNote", 3);
			switch (lowestNote) {
			case 1:
				minOffset = 0;
				break;
			case 2:
				if (scale != null)
					minOffset = scale.getType() == 4 ? 0 : -1;
				else
					minOffset = -2;
				break;
			case 3:
				if (scale != null) {
					if (scale.getType() == 8)
						minOffset = -4;
					else
						minOffset = scaleIntervals.size() < 6 ? -2 : -3;
				} else
					minOffset = -5;
				break;
			case 4:
				if (scale != null) {
					switch (scale.getType()) {
					case 4:
						minOffset = -2;
						break;
					case 5:
					case 7:
						minOffset = -3;
						break;
					case 8:
						minOffset = -5;
						break;
					default:
						minOffset = -4;
					}
				} else
					minOffset = -7;
				break;
			case 5:
				if (scale != null)
					minOffset = -(scaleIntervals.size() + 1);
				else
					minOffset = -12;
				break;
			}

			// Highest-note setting 7 reaches the top degree below the octave, 8 and 10 reach the
			// octave, and 6 and 9 reach about a fifth. Settings 9 and 10 then add one more octave
			// below.
			int highestNote = StringFormatter.getIntProperty(8, customDrill, "highestNote");
			switch (highestNote) {
			case 7:
				if (scale != null)
					maxOffset = scaleIntervals.size();
				else
					maxOffset = 11;
				break;
			case 6:
			case 9:
				if (scale != null) {
					switch (scale.getType()) {
					case 4:
					case 5:
					case 7:
						maxOffset = 3;
						break;
					case 28:
						maxOffset = 5;
						break;
					default:
						maxOffset = 4;
					}
				} else
					maxOffset = 7;
				break;
			case 8:
			case 10:
				if (scale != null)
					maxOffset = scaleIntervals.size() + 1;
				else
					maxOffset = 12;
				break;
			}
			// Example: setting 10 with six intervals gives 7 + 7 = 14, and setting 9 in chromatic
			// mode gives 7 + 12 = 19.
			if (highestNote == 9 || highestNote == 10) {
				if (scale != null)
					maxOffset += scaleIntervals.size() + 1;
				else
					maxOffset += 12;
			}

		} else if (isArcadeDrill) {
			// Arcade drills 14 to 16 use a scale and 17 is chromatic; their moves, offsets and
			// length are set per question in nextQuestion.
			switch (arcadeDrill.number) {
			case 14: {
				scale = new Scale(0, intervalCache);
				break;
			}
			case 15: {
				scale = new Scale(1, intervalCache);
				break;
			}
			case 16: {
				scale = new Scale(2, intervalCache);
				break;
			}
			case 17: {
				break;
			}
			default: {
				MiscUtils.recordException(new IllegalStateException());
				NavigationManager.getInstance().goBackOne(uuid);
			}
			}
			if (scale != null)
				scaleIntervals = scale.getIntervals();
		} else {
			// Classic drills below 361 use five-note stepwise melodies; 361 and up use seven notes
			// with leaps.
			int type = classicDrill.number;
			if (type < 361) {
				numberOfNotes = 5;
				moveTable = scaleStepMoves;
				minOffset = -3;
				maxOffset = 5;
			} else {
				numberOfNotes = 7;
				moveTable = scaleAllMoves;
				minOffset = -7;
				maxOffset = 11;
			}
			scale = null;
			switch (type) {
			case 351:
			case 361:
				scale = new Scale(0, intervalCache);
				break;
			case 352:
			case 362:
				scale = new Scale(1, intervalCache);
				break;
			case 353:
			case 363:
				scale = new Scale(2, intervalCache);
				break;
			// Chromatic drills swap in semitone tables and ranges; a fifth (7) for short drills,
			// up to 19 semitones for long ones.
			case 354:
				moveTable = chromaticStepMoves;
				minOffset = -5;
				maxOffset = 7;
				break;
			case 364:
				moveTable = chromaticAllMoves;
				minOffset = -12;
				maxOffset = 19;
				break;
			default:
				MiscUtils.recordException(new IllegalStateException());
				NavigationManager.getInstance().goBackOne(uuid);
			}
			if (scale != null)
				scaleIntervals = scale.getIntervals();
		}

		// Classic and arcade drills start at 800, and arcade drills speed up with score in
		// nextQuestion.
		speed = isCustomDrill ? StringFormatter.getIntProperty(800, customDrill, "speed") : 800;

		setupNoteWheel();

		// A restored Bundle brings back the melody, answers and speed, so a rotated drill can
		// continue the same question.
		if (outState != null) {
			currentRootNote = (Note) outState.getSerializable("currentDictationRootNote");
			previousRootNote = (Note) outState.getSerializable("previousDictationRootNote");
			dictationNotes = (ArrayList) outState.getSerializable("dictationNotes");
			answeredNotes = (ArrayList) outState.getSerializable("answeredNotes");
			currentAnsweredNote = (Note) outState.getSerializable("currentAnsweredNote");
			comparativeNote = (Note) outState.getSerializable("comparativeNote");
			blueNote = (Note) outState.getSerializable("blueNote");
			speed = outState.getInt("speed");
		} else {
			currentRootNote = new Note();
			previousRootNote = new Note();
			dictationNotes = new ArrayList();
			answeredNotes = new ArrayList();
		}

		return view;
	}

	public final void evaluateAnswers(boolean timedOut) {
		Interval currentInterval = new Interval();

		// Create stats entries
		boolean ascending, firstCorrect, thisCorrect;
		// Walks consecutive note pairs and skips any pair not fully answered, which happens after
		// a timeout with a partial answer.
		for (int i = 0; i < dictationNotes.size() - 1; ++i) {
			if (answeredNotes.size() <= i + 1)
				continue;

			// getInterval fills currentInterval and returns true for a descending pair.
			ascending = !Interval.getInterval(((Note) dictationNotes.get(i)), ((Note) dictationNotes.get(i + 1)), currentInterval);

			firstCorrect = ((Note) dictationNotes.get(i)).equals((Note) answeredNotes.get(i), false);
			if (((Note) dictationNotes.get(i + 1)).equals((Note) answeredNotes.get(i + 1), false))
				thisCorrect = true;
			else
				thisCorrect = false;

			// Enharmonic answers are accepted for chromatic drills and scale types 7, 8, 21 and 28,
			// otherwise only for the blue note of scale type 6
			if (!firstCorrect
					&& (scale != null && scale.getType() != 7 && scale.getType() != 8 && scale.getType() != 28 && scale.getType() != 21
							? scale.getType() == 6 && ((Note) dictationNotes.get(i)).equals(blueNote)
									&& ((Note) dictationNotes.get(i)).isEnharmonicallyEquivalentTo(((Note) answeredNotes.get(i)))
							: ((Note) dictationNotes.get(i)).isEnharmonicallyEquivalentTo(((Note) answeredNotes.get(i)))))
				firstCorrect = true;
			// Enharmonic leniency for the second note is only checked when the first note already
			// counted as correct.
			if (firstCorrect
					&& !thisCorrect
					&& (scale != null && scale.getType() != 7 && scale.getType() != 8 && scale.getType() != 28 && scale.getType() != 21
							? scale.getType() == 6 && ((Note) dictationNotes.get(i + 1)).equals(blueNote)
									&& ((Note) dictationNotes.get(i + 1)).isEnharmonicallyEquivalentTo(((Note) answeredNotes.get(i + 1)))
							: ((Note) dictationNotes.get(i + 1)).isEnharmonicallyEquivalentTo(((Note) answeredNotes.get(i + 1)))))
				thisCorrect = true;

			// Only intervals starting on a correct note are counted
			if (firstCorrect) {
				String itemId = currentInterval.toString();
				// Each interval kind gets right/wrong counters, plus direction counters where the
				// opposite key is also passed.
				initItem(itemId, MiscHelpers.getShortIntervalName(currentInterval, getResources()), currentInterval.getId(), "right", "wrong");
				incrementItemCount(itemId, thisCorrect ? "right" : "wrong");
				if (ascending == false)
					incrementItemCount(itemId, thisCorrect ? "desc_right" : "desc_wrong", thisCorrect ? "desc_wrong" : "desc_right");
				else
					incrementItemCount(itemId, thisCorrect ? "asc_right" : "asc_wrong", thisCorrect ? "asc_wrong" : "asc_right");

				// Each counted interval is also stored globally; responseTime is -1 because no
				// per-interval time exists.
				StatsEntry entry = new StatsEntry();
				entry.key = currentInterval.getId();
				entry.isInterval = true;
				entry.isRecognition = true;
				entry.isAscending = ascending;
				entry.isDescending = !ascending;
				entry.isCorrect = thisCorrect;
				entry.drillType = 10;
				entry.drillNumber = getDrillNumber();
				entry.responseTime = -1;
				entry.dateTime = System.currentTimeMillis();
				GlobalStatsDb.getInstance(activity).insertEntry(entry, true);
			}
		}

		// Statistics from the partial answer are kept, and the question is then reported as wrong
		// and timed out.
		if (timedOut) {
			updateResponseTime();

			onQuestionAnswered(false, true);
			return;
		}

		// Update feedback
		boolean isCorrect = dictationNotes.size() == answeredNotes.size();
		if (isCorrect) {
			for (int i = 0; i < dictationNotes.size(); ++i) {
				Note dictationNote = ((Note) dictationNotes.get(i));
				Note answeredNote = ((Note) answeredNotes.get(i));
				if (dictationNote.equals(answeredNote, false) == false) {

					if (scale != null && scale.getType() != 7 && scale.getType() != 8 && scale.getType() != 28 && scale.getType() != 21) {
						if (scale.getType() == 6 && dictationNote.equals(blueNote) && dictationNote.isEnharmonicallyEquivalentTo(answeredNote))
							continue;
						else {
							isCorrect = false;
							break;
						}
					} else if (dictationNote.isEnharmonicallyEquivalentTo(answeredNote))
						continue; // Enharmonic errors are not marked as wrong here
					else {
						isCorrect = false;
						break;
					}
				}
			}
		}
		onQuestionAnswered(isCorrect, false);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("currentDictationRootNote", currentRootNote);
		outState.putSerializable("previousDictationRootNote", previousRootNote);
		outState.putSerializable("dictationNotes", dictationNotes);
		outState.putSerializable("answeredNotes", answeredNotes);
		outState.putSerializable("currentAnsweredNote", currentAnsweredNote);
		outState.putSerializable("comparativeNote", comparativeNote);
		outState.putSerializable("blueNote", blueNote);
		outState.putInt("speed", speed);
	}

	@Override
	public final String getAnswerFeedback() {
		// Outside statuses 0 to 5 the base class feedback is used.
		if (status >= 6 || status <= -1)
			return super.getAnswerFeedback();

		String valueString = "";

		// With nothing entered, the prompt names the root and, in scale mode, the scale.
		if (answeredNotes.isEmpty()) {
			valueString = currentRootNote.getName(app.appInfo.noteNames, false, "[", "]");

			if (scale != null) {
				String scaleName = MiscHelpers.getScaleName(getResources(), scale.getType());
				valueString = String.format(getResources().getString(R.string.MD_helper), valueString, scaleName, valueString);
			} else {
				valueString = String.format(getResources().getString(R.string.MD_helper_chromatic), valueString);
			}
		} else {
			int k = 0;
			// Lists the entered notes comma-separated, with an ellipsis to show more may follow.
			for (Object answeredNote : answeredNotes) {
				Note note = (Note) answeredNote;
				if (k++ != 0)
					valueString += ", ";
				valueString += note.getName(app.appInfo.noteNames, false, "[", "]");
			}
			correctButton.setEnabled(!valueString.isEmpty());
			valueString += "\u2026";
		}

		return valueString;
	}

	@Override
	public final String getCorrectAnswer() {
		boolean wrong = false;
		String boldOpenTag, boldCloseTag;

		String question = "";

		// After a timeout the whole melody is shown without marks, since the answer may be
		// incomplete.
		if (currentQuestion.timedOut == true) {
			question = "";
			for (int i = 0; i < dictationNotes.size(); ++i)
				question = StringUtils.appendAll(StringUtils.newBuilder(question),
						((Note) dictationNotes.get(i)).getName(app.appInfo.noteNames, false, "[", "]"), " ");

			question = question.trim();
		} else {
			question = "";
			// This branch reads answeredNotes at each index, so it relies on a full answer, which
			// the untimed evaluation paths require.
			for (int i = 0; i < dictationNotes.size(); ++i) {
				// Same enharmonic rules as when evaluating the answers
				boldOpenTag = "";
				boldCloseTag = "";
				if (((Note) dictationNotes.get(i)).equals((Note) answeredNotes.get(i), false) == false) {
					if (scale != null && scale.getType() != 7 && scale.getType() != 8 && scale.getType() != 28 && scale.getType() != 21
							? scale.getType() != 6 || !((Note) dictationNotes.get(i)).equals(blueNote)
									|| !((Note) dictationNotes.get(i)).isEnharmonicallyEquivalentTo(((Note) answeredNotes.get(i)))
							: !((Note) dictationNotes.get(i)).isEnharmonicallyEquivalentTo(((Note) answeredNotes.get(i)))) {
						wrong = true;
						boldOpenTag = "<b>";
						boldCloseTag = "</b>";
					}
				}

				// Wrong notes show the expected note in bold; accepted notes show the user's own
				// spelling.
				question = StringUtils
						.appendAll(
								StringUtils.newBuilder(question)
										.append(boldOpenTag)
										.append(((Note) (wrong ? dictationNotes.get(i) : answeredNotes.get(i))).getName(app.appInfo.noteNames, false, "[", "]")),
								boldCloseTag, " ");
				wrong = false;
			}
			question = question.trim();
		}
		return question;
	}

	@Override
	public final String getQuestion() {
		return getResources().getString(R.string.MD_question);
	}

	@Override
	public final void handleDrillMessage(Message msg) {
		if (msg.what == 1) {
			// Only the message tagged with the current serial counts; one scheduled before the
			// last note was removed or re-entered is ignored.
			if (status == 1 && msg.arg1 == messageSerial) {
				queueNaturalHelper();
				evaluateAnswers(false);
			}
		} else
			super.handleDrillMessage(msg);
	}

	@Override
	public final void nextQuestion() {
		currentAnsweredNote = null;

		// Last question's answer notes go back to the pool before the new melody takes notes from
		// it.
		while (!answeredNotes.isEmpty())
			discardedNotes.add(answeredNotes.remove(0));

		super.nextQuestion();

		if (isArcadeDrill) {
			// Arcade length grows by one note per 20 points, e.g. score 45 gives 45 / 20 + 5 = 7
			// notes.
			numberOfNotes = drillStats.score / 20 + 5;

			// After 30 questions arcade moves include leaps; after 40 the range widens to the
			// long-drill bounds.
			if (drillStats.numberOfQuestions < 30) {
				moveTable = arcadeDrill.number == 17 ? chromaticStepMoves : scaleStepMoves;
			} else {
				moveTable = arcadeDrill.number == 17 ? chromaticAllMoves : scaleAllMoves;
			}
			if (drillStats.numberOfQuestions < 40) {
				minOffset = arcadeDrill.number == 17 ? -5 : -3;
				maxOffset = arcadeDrill.number == 17 ? 7 : 5;
			} else {
				minOffset = arcadeDrill.number == 17 ? -12 : -7;
				maxOffset = arcadeDrill.number == 17 ? 19 : 11;
			}
		}

		// With 12 questions the classic pass mark is 12 * 70 / 100 = 8 in integer arithmetic;
		// passing widens the root range to octaves 3 to 5.
		boolean questionPassed = isArcadeDrill ? drillStats.score >= 30 : drillStats.score >= numberOfQuestions * 70 / 100;

		boolean goOn = false;

		// Stores the old root before it is re-randomized, so the repeat check below can compare
		// against it.
		if (drillStats.score > 0)
			currentRootNote.cloneInto(previousRootNote);

		do {
			goOn = false;

			if (isCustomDrill) {
				// Without a fixed root, a new random root is drawn every question. A fixed root
				// without a tonic is drawn once at score 0 and then kept. With a tonic, a random
				// draw at score 0 sets the octave and the tonic replaces the letter and
				// accidental.
				if (!fixedRoot || tonic <= 0) {
					if (!fixedRoot || drillStats.score == 0)
						randomizeNote(currentRootNote, lowestOctave, highestOctave);
				} else {
					if (drillStats.score == 0) {
						randomizeNote(currentRootNote, lowestOctave, highestOctave);
						currentRootNote.setNote(Note.getNoteFromId(tonic));
						currentRootNote.setAlteration(Note.getAlterationFromId(tonic));
					}
				}
			} else {
				if (!questionPassed) {
					randomizeNote(currentRootNote, 3, 4);
				} else {
					randomizeNote(currentRootNote, 3, 5);
				}
			}

			// For most scale types a reference degree is built on the root; types not listed in
			// the switch check a copy of the root itself.
			if ((!fixedRoot || tonic == 0) && scale != null && scale.getType() != 7 && scale.getType() != 8
					&& scale.getType() != 28) {
				// Reject roots for which a reference degree of the scale gets an awkward accidental
				Note newNote = new Note();
				currentRootNote.cloneInto(newNote);
				switch (scale.getType()) {
				case 1:
				case 2:
				case 3:
				case 30:
					((Interval) scaleIntervals.get(1)).addTo(currentRootNote, newNote);
					break;

				case 5:
				case 6:
				case 15:
				case 16:
				case 22:
					((Interval) scaleIntervals.get(0)).addTo(currentRootNote, newNote);
					break;

				case 10:
				case 18:
				case 24:
					((Interval) scaleIntervals.get(5)).addTo(currentRootNote, newNote);
					break;

				case 11:
				case 19:
				case 25:
					((Interval) scaleIntervals.get(4)).addTo(currentRootNote, newNote);
					break;

				case 12:
				case 20:
				case 26:
					((Interval) scaleIntervals.get(3)).addTo(currentRootNote, newNote);
					break;

				case 13:
				case 21:
				case 27:
					((Interval) scaleIntervals.get(2)).addTo(currentRootNote, newNote);
					break;
				}

				// A double accidental, a sharp, or a flat on any note value other than 3, 6 or 7
				// makes the loop draw another root.
				goOn = newNote.getAlteration() == -2 || newNote.getAlteration() == 2 || newNote.getAlteration() == 1
						|| (newNote.getAlteration() == -1 && (newNote.getNote() != 7 && newNote.getNote() != 3 && newNote.getNote() != 6));
			}

			// Also redraws when the new root sounds the same as the previous one, except with a
			// fixed root.
			if (!fixedRoot && drillStats.score > 0 && currentRootNote.isEnharmonicallyEquivalentTo(previousRootNote))
				goOn = true;

		} while (goOn);

		dictationNotes.clear();

		if (scale != null && scale.getType() == 6)
			blueNote = ((Interval) scaleIntervals.get(2)).addTo(currentRootNote);

		// The root itself is the first note, so later notes are built relative to
		// dictationNotes[0].
		dictationNotes.add(currentRootNote);

		// loop until we have computed all required notes
		int b = 0;
		// b holds the offset of the last accepted note from the root.
		int move, candidate, moveIndex, totalIndex;
		for (int i = 1; i < numberOfNotes;) {

			Note note;
			if (!discardedNotes.isEmpty())
				note = (Note) discardedNotes.remove(discardedNotes.size() - 1);
			else
				note = new Note();

			while (true) {
				// generate new random move
				move = moveTable[random.nextInt(moveTable.length)];
				candidate = b + move;
				if (candidate < minOffset || candidate > maxOffset)
					continue;

				// Degrees per octave: intervals plus the root, or 12 semitones.
				totalIndex = (scale != null ? scaleIntervals.size() + 1 : 12);
				// Wraps negative offsets into 0..totalIndex-1; e.g. -3 with totalIndex 7 gives -3
				// + 7 = 4, so scaleIntervals[3] is used.
				moveIndex = candidate % totalIndex + ((candidate < 0) ? totalIndex : 0);

				// Offsets that are whole octaves copy the root, which also covers negative
				// multiples where moveIndex would equal totalIndex.
				if (candidate % totalIndex == 0)
					currentRootNote.cloneInto(note);
				else {
					if (scale != null) {
						((Interval) scaleIntervals.get(moveIndex - 1)).addTo(currentRootNote, note);
					} else {
						// In chromatic mode each semitone count maps to a fixed interval number
						// and quality.
						switch (moveIndex) {
						case 1:
							Interval.addInterval(currentRootNote, 1, 1, note);
							break; // Minor 2nd
						case 2:
							Interval.addInterval(currentRootNote, 1, 2, note);
							break; // Major 2nd
						case 3:
							Interval.addInterval(currentRootNote, 2, 1, note);
							break; // Minor 3rd
						case 4:
							Interval.addInterval(currentRootNote, 2, 2, note);
							break; // Major 3rd
						case 5:
							Interval.addInterval(currentRootNote, 3, 0, note);
							break; // 4th
						case 6:
							Interval.addInterval(currentRootNote, 3, 4, note);
							break; // Tritone
						case 7:
							Interval.addInterval(currentRootNote, 4, 0, note);
							break; // 5th
						case 8:
							Interval.addInterval(currentRootNote, 5, 1, note);
							break; // Minor 6th
						case 9:
							Interval.addInterval(currentRootNote, 5, 2, note);
							break; // Major 6th
						case 10:
							Interval.addInterval(currentRootNote, 6, 1, note);
							break; // Minor 7th
						case 11:
							Interval.addInterval(currentRootNote, 6, 2, note);
							break; // Major 7th
						}
					}
				}

				// Floor division for negative offsets: -3 with totalIndex 7 gives (-3 - 7 + 1) / 7
				// = -1, one octave down; -7 also gives -13 / 7 = -1.
				if (candidate < 0)
					note.setOctave(note.getOctave() + (candidate - totalIndex + 1) / totalIndex);
				else
					note.setOctave(note.getOctave() + candidate / totalIndex);

				boolean repeat = false;
				// Pitches outside sounding octaves 2 to 6 are rejected. b moves only to an accepted
				// note, and the reused note object is overwritten on the next try.
				if (note.getSoundingOctave() > 6 || note.getSoundingOctave() < 2) {
					repeat = true;
				}

				// Avoid something like this: E F E F E
				if (dictationNotes.size() >= 4 && ((Note) StringUtils.getFromEnd(dictationNotes, 1)).equals((Note) StringUtils.getFromEnd(dictationNotes, 3))
						&& ((Note) StringUtils.getFromEnd(dictationNotes, 2)).equals((Note) StringUtils.getFromEnd(dictationNotes, 4))
						&& ((Note) StringUtils.getFromEnd(dictationNotes, 2)).equals(note))
					repeat = true;

				// Accepting a note sets b, so later moves build from it.
				if (!repeat) {
					b = candidate;
					dictationNotes.add(note);
					++i;
					break;
				}
			}
		}

		updateQuestionText();
		updateAnswerText();

		if (isArcadeDrill) {
			// Arcade tempo drops 10 per point, e.g. score 30 gives 500; from score 68 on it stays
			// at the floor of 125.
			speed = 800 - 10 * drillStats.score;
			if (speed < 125)
				speed = 125;
		}

		// Must follow melody generation; what it does is defined in the base class.
		advanceFrequencyBank();
	}

	@Override
	public final void onArrowKey(int alteration) {
		// The accidental applies to the last entered note; once all notes are in, the answer is
		// evaluated at once instead of waiting for the delayed message.
		if ((status < 6 && status > -1) && currentAnsweredNote != null) {
			currentAnsweredNote.setAlteration(alteration);
			updateAnswerText();
			if (answeredNotes.size() >= dictationNotes.size()) {
				// onNumberKey already recorded the response time when the last letter came in; it
				// is updated again only when a nonzero accidental follows.
				if (alteration != 0)
					updateResponseTime();
				evaluateAnswers(false);
			}
		} else if (status >= 6 && comparativeNote != null) {
			comparativeNote.setAlteration(alteration);

			// After the answer, the picked note is placed at or above the root's octave, moved
			// into sounding octaves 2 to 6, and played alone.
			if (comparativeNote.getNote() < currentRootNote.getNote())
				comparativeNote.setOctave(currentRootNote.getOctave() + 1);
			else
				comparativeNote.setOctave(currentRootNote.getOctave());

			while (comparativeNote.getSoundingOctave() < 2)
				comparativeNote.setOctave(comparativeNote.getOctave() + 1);
			while (comparativeNote.getSoundingOctave() > 6)
				comparativeNote.setOctave(comparativeNote.getOctave() - 1);

			ArrayList newNotes = new ArrayList();
			newNotes.add(comparativeNote);

			AudioEngine audio = app.startAudioPlayback();
			audio.playNoteSequence(false, 0, 0, newNotes);
		}
	}

	@Override
	public final void onQuestionReady(QuestionState question) {
		// Ignores callbacks for an older question or one already answered.
		if (question != currentQuestion || question.answered)
			return;

		// All notes were entered but not yet validated, so do that now.
		if (dictationNotes.size() == answeredNotes.size() && status == 1) {
			evaluateAnswers(false);
			return;
		}

		// Otherwise the question timed out.
		evaluateAnswers(true);
	}

	@Override
	public final void onCorrectAnswerHelper() {
		super.onCorrectAnswerHelper();
		// Undoing an entry bumps messageSerial so a pending evaluation is ignored, returns to
		// status 0, and recycles the removed note.
		if (!answeredNotes.isEmpty() && (status == 0 || status == 1)) {
			++messageSerial;
			status = 0;
			answeredNotes.remove(currentAnsweredNote);
			discardedNotes.add(currentAnsweredNote);
			if (!answeredNotes.isEmpty())
				currentAnsweredNote = (Note) StringUtils.getFromEnd(answeredNotes, 1);
			else
				currentAnsweredNote = null;
			updateAnswerText();
		}
	}

	@Override
	public final void onNumberKey(int number) {
		// adds a note to the answer
		if ((status == 0 || status == 1) && answeredNotes.size() < dictationNotes.size()) {
			if (!discardedNotes.isEmpty()) {
				currentAnsweredNote = (Note) discardedNotes.remove(discardedNotes.size() - 1);
				currentAnsweredNote.setNote(number);
			} else {
				currentAnsweredNote = new Note(number);
			}
			currentAnsweredNote.setAlteration(0);

			answeredNotes.add(currentAnsweredNote);

			updateAnswerText();

			// If the correct number of notes is reached.
			if (answeredNotes.size() == dictationNotes.size()) {
				updateResponseTime();
				++messageSerial;
				handler.scheduleMessage(handler.obtainMessage(1, messageSerial, 0), 1600L);
				status = 1;
			}
		} else if (status >= 6) {
			if (comparativeNote == null)
				comparativeNote = new Note();
			comparativeNote.setNote(number);
			comparativeNote.setAlteration(0);
		}
	}

	@Override
	public final void onReplay(boolean replay) {
		final AudioEngine audio2 = app.startAudioPlayback();
		final int latency = audio2.getLatencyMs();

		// Plays the whole melody at the current speed, adjusted for output latency.
		final NoteSession session = audio2.playNoteSequence(true, speed, latency, dictationNotes);

		// On first play only, a one-shot listener starts score updates once this session begins,
		// and the end time of the question is set.
		if (!replay) {
			audio2.addListener(new AudioSourceListener() {

				@Override
				public void onSessionStarted(NoteSession s) {
					if (session == s) {
						audio2.removeListener(this);
						App.postToMainThread(new ScoreUpdateTask(MelodicDictationFragment.this, audio2, session, 3));
					}
				}

				@Override
				public void onSessionFinished() {
				}
			});

			// Expected time of the last note
			currentQuestion.playbackEndTime = SystemClock.uptimeMillis() + (dictationNotes.size() - 1) * speed;
		}
	}
}
