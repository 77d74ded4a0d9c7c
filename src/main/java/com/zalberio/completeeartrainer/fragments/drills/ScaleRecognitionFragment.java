/*
 * Runs a scale-recognition ear-training drill. When the view is created it fills the list of
 * candidate scales from custom, arcade, easy or level drill settings; each question then picks a
 * random root and scale, builds its notes, plays them and records the graded answer.
 * startNextQuestion, the list-selection handler and replay all share currentScaleRootNote,
 * currentScaleNotes, currentDirection and speed, so notes built in one place are the notes the
 * others play. onCreateView must run before the first question, because it fills scales and
 * creates the Note objects that later calls copy into, and onSaveInstanceState stores the current
 * scale as its index in that list.
 */
package com.zalberio.completeeartrainer.fragments.drills;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.R;

import core.common.helpers.util.Utils;
import core.trainer.audio.PlayerListener;
import core.trainer.audio.PlayerTask;
import core.trainer.engine.DrillQuestion;
import core.trainer.engine.QuestionResult;
import core.trainer.engine.QuestionResultStore;
import core.trainer.engine.TaskQueue;
import core.trainer.music.Note;
import core.trainer.music.Scale;

import java.util.ArrayList;
import java.util.Collections;

public class ScaleRecognitionFragment extends DrillFragment {
    /**
     * Candidate scales, filled once in onCreateView; questions are drawn from it and saved state
     * stores an index into it, so its order must come out the same each time the view is rebuilt
     * from the same settings.
     */
    public ArrayList<Scale> scales = new ArrayList<Scale>();

    /**
     * Read from custom drill data only, and stays -1 otherwise: 2 makes every question descending,
     * 3 picks ascending or descending at random per question, any other value gives ascending.
     */
    public int direction = -1;
    /**
     * Octave range for random roots in custom drills; the other drill kinds use fixed ranges in
     * startNextQuestion.
     */
    public int firstOctave = 3;
    public int secondOctave = 4;
    /**
     * In custom drills, true draws a root only for the first question and reuses it afterwards, so
     * only the scale changes.
     */
    public boolean fixedRoot = false;

    public Scale currentScale;
    public Note currentScaleRootNote;
    public ArrayList<Note> currentScaleNotes;
    public ArrayList<Note> answerScaleNotes;
    /**
     * 1 means ascending and 2 means descending; when it is 2 the note list has already been
     * reversed in place.
     */
    public int currentDirection;

    // Used to ensure the same scale/settings do not appear twice in a row
    public Note previousScaleRootNote;
    public int previousScaleType;
    /**
     * List position the user chose, kept only so it survives save and restore.
     */
    public int answeredScaleType;

    /**
     * Passed to every play call and used to estimate when a replay ends; arcade drills lower it as
     * questions go on.
     */
    public int speed;

    @Override
    public String getQuestionPrompt() {
        return A().getString(
                R.string.SR_question);
    }

    @Override
    public void startNextQuestion() {
        super.startNextQuestion();

        // Widen the root range once far enough into the drill
        boolean furtherRestrict;

        // Example: arcade switches from question 20; a level drill with questionTotal 24 switches
        // at 24 * 80 / 100 = 19; easy drills never switch. Custom drills compute it too, but their
        // root branch below ignores it.
        if (isArcadeDrill ? drillStats.questionCount >= 20 : !isEasyDrill && drillStats.questionCount >= (questionTotal * 80) / 100) {
            furtherRestrict = true;
        } else {
            furtherRestrict = false;
        }

        // Remember the previous question
        if (drillStats.questionCount > 0) {
            // The values are copied because currentScaleRootNote is the same object that
            // randomizeNote overwrites next; keeping a reference would make the repeat check
            // compare a note with itself.
            currentScaleRootNote.copyTo(previousScaleRootNote);
            previousScaleType = currentScale.type;
        }

        // Keep generating questions until it passes the following restrictions:
        //   1. It must generate properly within the range and chosen scales
        //   2. The question should not repeat back to back
        do {
            if (isCustomDrill) {
                // With fixedRoot the root from the first question is kept, so later questions
                // differ only in scale.
                if (!fixedRoot || drillStats.questionCount == 0) {
                    randomizeNote(currentScaleRootNote, firstOctave, secondOctave);
                }
            } else if (!furtherRestrict) {
                // Non-custom drills start with roots in octave 3 and widen to octaves 2 to 4 once
                // furtherRestrict is set.
                randomizeNote(currentScaleRootNote, 3, 3);
            } else {
                randomizeNote(currentScaleRootNote, 2, 4);
            }

            // The loop ends once generation succeeds and, after the first question, the type or
            // the root differs from the previous one. The repeat check is skipped when fixedRoot
            // is set with at most two scales: the root never changes then, so a single scale could
            // never pass the check.
            currentScale = scales.get(random.nextInt(scales.size()));
            int exception = 0;

            try {
                // A thrown IllegalStateException means the scale does not fit from this root, so
                // the loop draws again.
                currentScale.generateNotes(currentScaleRootNote, currentScaleNotes, true);
            } catch (IllegalStateException e) {
                // Out of range: try again with another root
                exception = 1;
            }

            // Set the direction of the question
            if (exception == 0) {
                // Direction is chosen only after generation succeeds, and the list is reversed in
                // place so playback and replay both hear it descending.
                currentDirection = 1;

                if (isCustomDrill && direction == 2) {
                    currentDirection = 2;
                } else if (isCustomDrill && direction == 3) {
                    if (random.nextInt(2) > 0) {
                        currentDirection = 2;
                    }
                }

                if (currentDirection == 2) {
                    Collections.reverse(currentScaleNotes);
                }
            }
            // Keep regenerating if new range is invalid or if the generated question is identical to the previous
        } while (exception > 0 || (drillStats.questionCount > 0 && (!fixedRoot || scales.size() > 2) && previousScaleType == currentScale.type && currentScaleRootNote.isSameAs(previousScaleRootNote)));

        updateQuestionText();

        if (isArcadeDrill) {
            // Example: question 10 gives 435 - 80 = 355; at question 38 it is 131, and from
            // question 39 on (123) it is held at 125.
            speed = 435 - drillStats.questionCount * 8;
            if (speed < 125) {
                speed = 125;
            }
        }
        generateNextQuestion();
    }

    @Override
    public void onCompletionBarAnimated(DrillQuestion question) {
        // Ignores a bar that belongs to an earlier question or to one already answered; otherwise
        // the timeout counts as a wrong answer.
        if (question != currentQuestion || question.answered) {
            return;
        }
        submitAnswer(false, true);
    }

    @Override
    public String getAnswerText() {
        return Utils.getScaleName(currentScale.type, A(), "[[b]]", "[[n]]", "[[#]]");
    }

    @Override
    public void submitAnswer(boolean correct, boolean timedOut) {
        recordResponseTime();

        // The stat key and name always describe the scale that was asked, not the one picked, so
        // right and wrong counts gather per asked scale type.
        int currentAnswer = currentScale.type;
        String currentAnswerStat = "" + currentAnswer;
        String currentAnswerName = Utils.getScaleName(currentAnswer, A(), "[[b]]", "[[n]]", "[[#]]");

        // Right / wrong counts, split again by direction when
        // a custom drill plays both ascending and descending scales
        String[] setIds = new String[]{"right", "wrong"};
        initStatItem(currentAnswerStat, currentAnswerName, currentAnswer, setIds);

        incrementStat(currentAnswerStat, correct ? "right" : "wrong");

        // Per-direction counts are kept only when a custom drill mixes both directions; each call
        // also names the opposite key of the same direction.
        if (direction == 3) {
            if (currentDirection == 1) {
                incrementStat(currentAnswerStat,
                        correct ? "asc_right" : "asc_wrong",
                        correct ? "asc_wrong" : "asc_right");
            } else {
                incrementStat(currentAnswerStat,
                        correct ? "desc_right" : "desc_wrong",
                        correct ? "desc_wrong" : "desc_right");
            }
        }

        // Scale types 9 and 14 are recorded as types 0 and 1
        int typeValue = currentAnswer;
        if (typeValue == 9) {
            typeValue = 0;
        } else if (typeValue == 14) {
            typeValue = 1;
        }

        // Category 8 and the mapped type go into the stored result; ascending and descending
        // cannot both be true, since currentDirection is only ever 1 or 2.
        QuestionResult questionData = new QuestionResult();
        questionData.type = typeValue;
        questionData.typeSet = true;
        questionData.directionSet = true;
        questionData.ascending = currentDirection == 1;
        questionData.descending = currentDirection == 2;
        questionData.correct = correct;
        questionData.category = 8;
        questionData.drillNumber = getDrillNumber();
        questionData.responseTime = currentQuestion.responseTime;
        questionData.timestamp = System.currentTimeMillis();

        // The result is stored before super.submitAnswer runs its own answer handling.
        QuestionResultStore.getInstance(activity).add(questionData, true);

        super.submitAnswer(correct, timedOut);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) {
            return null;
        }

        // With no saved state from the system, falls back to a bundle kept under
        // "savedInstanceState" in h.
        Bundle savedState = savedInstanceState;
        if (h != null && savedInstanceState == null) {
            savedState = h.getBundle("savedInstanceState");
        }
        // Non-custom drills default to 24 questions; arcade drill 13 and level drill 344 raise it
        // to 32 below.
        if (!isCustomDrill) {
            questionTotal = 24;
        }

        if (isCustomDrill) {
            Integer[] scaleType = customDrillData.getIntegerArray("scales");
            // An empty list must be refused because startNextQuestion calls
            // random.nextInt(scales.size()), which throws for zero.
            if (scaleType.length == 0) {
                throw new IllegalStateException("Not a valid custom drill set of properties: " + customDrillData.getPropertiesString());
            }
            for (int i = 0; i < scaleType.length; i++) {
                // Answers compare the chosen list position with currentScale.type, so these type
                // numbers must line up with the list buttons.
                scales.add(new Scale(scaleType[i], wheelState));
            }
            // Defaults: ascending, and both octaves 3 when the settings are absent.
            direction = customDrillData.getInt("direction", 1);
            firstOctave = customDrillData.getInt("octave1", 3);
            secondOctave = customDrillData.getInt("octave2", 3);
            fixedRoot = customDrillData.getInt("fixedRoot", 0) > 0;
        } else {
            if (isArcadeDrill) {
                switch (arcadeDrill.id) {
                    case 11:
                        scales.add(new Scale(0, wheelState));
                        scales.add(new Scale(1, wheelState));
                        scales.add(new Scale(2, wheelState));
                        scales.add(new Scale(3, wheelState));
                        scales.add(new Scale(4, wheelState));
                        scales.add(new Scale(5, wheelState));
                        scales.add(new Scale(6, wheelState));
                        break;
                    case 12:
                        scales.add(new Scale(9, wheelState));
                        scales.add(new Scale(10, wheelState));
                        scales.add(new Scale(11, wheelState));
                        scales.add(new Scale(12, wheelState));
                        scales.add(new Scale(13, wheelState));
                        scales.add(new Scale(14, wheelState));
                        scales.add(new Scale(15, wheelState));
                        break;
                    case 13:
                        scales.add(new Scale(0, wheelState));
                        scales.add(new Scale(1, wheelState));
                        scales.add(new Scale(2, wheelState));
                        scales.add(new Scale(3, wheelState));
                        scales.add(new Scale(4, wheelState));
                        scales.add(new Scale(5, wheelState));
                        scales.add(new Scale(6, wheelState));
                        scales.add(new Scale(10, wheelState));
                        scales.add(new Scale(11, wheelState));
                        scales.add(new Scale(12, wheelState));
                        scales.add(new Scale(13, wheelState));
                        scales.add(new Scale(15, wheelState));
                        scales.add(new Scale(8, wheelState));
                        scales.add(new Scale(7, wheelState));
                        questionTotal = 32;
                        break;
                    default:
                        // An unknown drill id is reported and the drill aborted, leaving scales
                        // empty.
                        Utils.reportException(new IllegalStateException());
                        activity.abortDrill();
                }
            } else if (isEasyDrill) {
                switch (easyDrill.id) {
                    case 121:
                        scales.add(new Scale(0, wheelState));
                        scales.add(new Scale(1, wheelState));
                        break;
                    case 122:
                        scales.add(new Scale(1, wheelState));
                        scales.add(new Scale(2, wheelState));
                        scales.add(new Scale(3, wheelState));
                        break;
                    case 123:
                        scales.add(new Scale(0, wheelState));
                        scales.add(new Scale(1, wheelState));
                        scales.add(new Scale(2, wheelState));
                        scales.add(new Scale(3, wheelState));
                        break;
                    case 124:
                        scales.add(new Scale(4, wheelState));
                        scales.add(new Scale(5, wheelState));
                        scales.add(new Scale(6, wheelState));
                        break;
                    case 125:
                        scales.add(new Scale(0, wheelState));
                        scales.add(new Scale(1, wheelState));
                        scales.add(new Scale(2, wheelState));
                        scales.add(new Scale(3, wheelState));
                        scales.add(new Scale(4, wheelState));
                        scales.add(new Scale(5, wheelState));
                        scales.add(new Scale(6, wheelState));
                        break;
                    default:
                        Utils.reportException(new IllegalStateException());
                        activity.abortDrill();
                }
            } else {
                switch (levelDrill.id) {
                    case 315:
                        scales.add(new Scale(0, wheelState));
                        scales.add(new Scale(1, wheelState));
                        scales.add(new Scale(2, wheelState));
                        scales.add(new Scale(3, wheelState));
                        break;
                    case 323:
                        scales.add(new Scale(4, wheelState));
                        scales.add(new Scale(5, wheelState));
                        scales.add(new Scale(6, wheelState));
                        break;
                    case 324:
                        scales.add(new Scale(0, wheelState));
                        scales.add(new Scale(1, wheelState));
                        scales.add(new Scale(2, wheelState));
                        scales.add(new Scale(3, wheelState));
                        scales.add(new Scale(4, wheelState));
                        scales.add(new Scale(5, wheelState));
                        scales.add(new Scale(6, wheelState));
                        break;
                    case 333:
                        scales.add(new Scale(9, wheelState));
                        scales.add(new Scale(10, wheelState));
                        scales.add(new Scale(11, wheelState));
                        scales.add(new Scale(12, wheelState));
                        scales.add(new Scale(13, wheelState));
                        scales.add(new Scale(14, wheelState));
                        scales.add(new Scale(15, wheelState));
                        break;
                    case 334:
                        scales.add(new Scale(0, wheelState));
                        scales.add(new Scale(1, wheelState));
                        scales.add(new Scale(2, wheelState));
                        scales.add(new Scale(3, wheelState));
                        scales.add(new Scale(4, wheelState));
                        scales.add(new Scale(5, wheelState));
                        scales.add(new Scale(6, wheelState));
                        scales.add(new Scale(10, wheelState));
                        scales.add(new Scale(11, wheelState));
                        scales.add(new Scale(12, wheelState));
                        scales.add(new Scale(13, wheelState));
                        scales.add(new Scale(15, wheelState));
                        break;
                    case 344:
                        scales.add(new Scale(0, wheelState));
                        scales.add(new Scale(1, wheelState));
                        scales.add(new Scale(2, wheelState));
                        scales.add(new Scale(3, wheelState));
                        scales.add(new Scale(4, wheelState));
                        scales.add(new Scale(5, wheelState));
                        scales.add(new Scale(6, wheelState));
                        scales.add(new Scale(10, wheelState));
                        scales.add(new Scale(11, wheelState));
                        scales.add(new Scale(12, wheelState));
                        scales.add(new Scale(13, wheelState));
                        scales.add(new Scale(15, wheelState));
                        scales.add(new Scale(8, wheelState));
                        scales.add(new Scale(7, wheelState));
                        questionTotal = 32;
                        break;
                    default:
                        Utils.reportException(new IllegalStateException());
                        activity.abortDrill();
                }
            }
        }

        // Custom drills may set their own speed; every other drill starts at 435.
        speed = isCustomDrill ? customDrillData.getInt("speed", 435) : 435;

        // Buttons are built only after scales is complete.
        showListButtons(scales);

        if (savedState != null) {
            // Restore values previously saved by onSaveInstanceState
            int scaleIndex = savedState.getInt("currentScale", -1);
            if (scaleIndex != -1) {
                // The index points into the list rebuilt just above from the same settings; -1
                // means no scale had been chosen when the state was saved.
                currentScale = scales.get(scaleIndex);
            }
            currentScaleRootNote = (Note) savedState.getSerializable("currentScaleRootNote");
            previousScaleRootNote = (Note) savedState.getSerializable("previousScaleRootNote");
            previousScaleType = savedState.getInt("previousScaleType");
            answeredScaleType = savedState.getInt("answeredScaleType");
            speed = savedState.getInt("speed");
            currentDirection = savedState.getInt("currentDirection");
            currentScaleNotes = (ArrayList<Note>) savedState.getSerializable("currentScaleNotes");
        } else {
            // Fresh objects are needed because startNextQuestion copies into previousScaleRootNote
            // and generates into currentScaleNotes.
            currentScaleRootNote = new Note();
            previousScaleRootNote = new Note();
            currentScaleNotes = new ArrayList<Note>();
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("currentScaleRootNote", currentScaleRootNote);
        outState.putSerializable("previousScaleRootNote", previousScaleRootNote);
        outState.putInt("previousScaleType", previousScaleType);
        outState.putInt("answeredScaleType", answeredScaleType);
        outState.putInt("speed", speed);
        outState.putInt("currentDirection", currentDirection);
        outState.putSerializable("currentScaleNotes", currentScaleNotes);
        if (currentScale != null) {
            // The index is stored instead of the Scale object, and it is written only when there
            // is a current scale; on restore a missing key reads as -1.
            outState.putInt("currentScale", scales.indexOf(currentScale));
        }
    }

    // When an option is selected, depending on the interface state:
    //   1. Submits the answer
    //   2. Plays the selected scale from the question's root note
    //   3. Plays the selected scale from a new random root note
    @Override
    public void onListItemSelected(int position) {
        if (status == 0) {
            answeredScaleType = position;
            // Correct only when the chosen position equals the asked scale's type;
            // answeredScaleType keeps the choice.
            submitAnswer(position == currentScale.type, false);
        } else if (status > -1) {
            if (status == 8) {
                // Status 8 ignores selections entirely.
                return;
            }
            if (answerScaleNotes == null) {
                answerScaleNotes = new ArrayList<Note>();
            }
            // The list is reused across selections, so it is emptied before the new scale is
            // generated into it.
            answerScaleNotes.clear();

            Scale selectedScale = new Scale(position, wheelState);
            int exception = 0;

            try {
                // Built from the question's own root so the user can compare the chosen scale
                // against what was asked.
                selectedScale.generateNotes(currentScaleRootNote, answerScaleNotes, true);
            } catch (IllegalStateException e) {
                exception = 1;
            }

            if (exception > 0) {
                // A scale that does not fit from this root plays nothing.
                return;
            }

            // Follows the question's direction so both sound the same way round.
            if (currentDirection == 2) {
                Collections.reverse(answerScaleNotes);
            }

            TaskQueue queue = app.getTaskQueue();
            queue.play(
                    answerScaleNotes,
                    speed,
                    true,
                    queue.mode == 6 ? 250 : 150
            );
        } else {
            // Negative status overwrites the shared root, notes and direction, so a later replay
            // plays this scale. It retries until generation succeeds, with no repeat check, and
            // non-custom drills always use octave 3 here.
            do {
                if (isCustomDrill) {
                    randomizeNote(currentScaleRootNote, firstOctave, secondOctave);
                } else {
                    randomizeNote(currentScaleRootNote, 3, 3);
                }

                Scale selectedScale = new Scale(position, wheelState);
                int exception = 0;

                try {
                    selectedScale.generateNotes(currentScaleRootNote, currentScaleNotes, true);
                } catch (IllegalStateException e) {
                    exception = 1;
                }

                // Set the direction of the scale
                if (exception == 0) {
                    currentDirection = 1;

                    if (isCustomDrill && direction == 2) {
                        currentDirection = 2;
                    } else if (isCustomDrill && direction == 3) {
                        if (random.nextInt(2) > 0) {
                            currentDirection = 2;
                        }
                    }

                    if (currentDirection == 2) {
                        Collections.reverse(currentScaleNotes);
                    }
                }

                if (exception > 0) {
                    continue;
                } else {
                    // Exit if successfully generated something valid
                    break;
                }

            } while (true);

            // preparePlayback runs before the new notes are queued.
            preparePlayback();

            TaskQueue queue = app.getTaskQueue();
            queue.play(
                    currentScaleNotes,
                    speed,
                    true,
                    queue.mode == 6 ? 250 : 150
            );
        }

    }

    // Plays the question notes again
    @Override
    public void onReplayRequested(boolean negative) {
        final TaskQueue queue = app.getTaskQueue();
        // The returned task is kept so the listener can tell this playback apart from other tasks
        // on the queue.
        final PlayerTask task = queue.play(
                currentScaleNotes,
                speed,
                true,
                queue.mode == 6 ? 250 : 150
        );

        // Only a non-negative replay tracks when playback finishes.
        if (!negative) {
            queue.addListener(new PlayerListener() {
                @Override
                public void onTaskFinished(PlayerTask completedTask) {
                    // The listener sees every finished task on the queue, so it skips the ones
                    // that are not this replay.
                    if (task != completedTask) {
                        return;
                    }
                    // Removed on the first match so onReplayFinished runs once for this replay.
                    queue.removeListener(this);
                    // Moved onto the main thread with App.runOnMainThread before onReplayFinished
                    // is called.
                    App.runOnMainThread(() -> onReplayFinished(queue, task));
                }

            });
            // Time at which the replayed scale ends
            currentQuestion.playbackEndTime = SystemClock.uptimeMillis() + (currentScaleNotes.size() - 1) * speed;
        }
    }
}
