/*
 * Runs a scale-recognition drill from spelled notes: each question shows the notes of a randomly
 * drawn scale on a random root, and the user answers by choosing the scale type. onAnswerSelected
 * compares the chosen type with currentScale, records item counts and a stats entry, and passes
 * the result to onQuestionAnswered. nextQuestion keeps the previous root and type so the same
 * question is not drawn twice in a row.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberio.completeeartrainer.R;
import com.zalberio.musictheory.IntervalCache;
import com.zalberio.musictheory.Note;
import com.zalberio.musictheory.Scale;

import java.util.ArrayList;

import unnamed.AudioEngine;
import unnamed.GlobalStatsDb;
import unnamed.Logger2;
import unnamed.MiscUtils;
import unnamed.MiscHelpers;
import unnamed.NavigationManager;
import unnamed.Sampling;
import unnamed.StatsEntry;
import unnamed.SwitchRunnable;

public class ScaleSpellingRecognitionFragment extends DrillFragment {

    public Scale currentScale;
    public Note currentScaleRootNote;
    public ArrayList<Note> currentScaleNotes;
    /**
     * Scale type the user picked in onAnswerSelected, kept with the saved drill state.
     */
    public int answeredScaleType;
    /**
     * Root and type of the prior question, used by nextQuestion to reject an immediate repeat.
     */
    public Note previousScaleRootNote;
    public int previousScaleType;

    /**
     * Scale list built in onCreateView; currentScale is saved as an index into it, so the list
     * must be rebuilt in the same order before a restore.
     */
    public final ArrayList<Scale> scales4 = new ArrayList<>();
    // Reusable object to minimize calls to the Garbage Collector
    public final ArrayList<Note> scaleNotesToShow = new ArrayList<>();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        if (fragmentView == null) {
            return null;
        }

        Bundle savedDrillState = getSavedBundle(savedInstanceState);

        IntervalCache currentIntervalCache = intervalCache;
        if (isCustomDrill) {
            // Custom drills list scale types directly; an empty list ends onCreateView with null.
            Integer[] scales = customDrill.getIntegerArray("scales");
            if (scales.length == 0) {
                Logger2.d("Not a valid custom drill set of properties: " + customDrill.serialize());
                return null;
            }

            for (Integer scale : scales) {
                scales4.add(new Scale(scale, currentIntervalCache));
            }
        } else {
            // Drill 343 is the only classic drill handled; any other number is recorded as an
            // IllegalStateException and navigates back one step.
            switch (classicDrill.number) {
                case 343:
                    scales4.add(new Scale(0, currentIntervalCache));
                    scales4.add(new Scale(1, currentIntervalCache));
                    scales4.add(new Scale(2, currentIntervalCache));
                    scales4.add(new Scale(3, currentIntervalCache));
                    scales4.add(new Scale(4, currentIntervalCache));
                    scales4.add(new Scale(5, currentIntervalCache));
                    scales4.add(new Scale(6, currentIntervalCache));
                    scales4.add(new Scale(10, currentIntervalCache));
                    scales4.add(new Scale(11, currentIntervalCache));
                    scales4.add(new Scale(12, currentIntervalCache));
                    scales4.add(new Scale(13, currentIntervalCache));
                    scales4.add(new Scale(15, currentIntervalCache));
                    scales4.add(new Scale(8, currentIntervalCache));
                    scales4.add(new Scale(7, currentIntervalCache));
                    break;
                default:
                    MiscUtils.recordException(new IllegalStateException());
                    NavigationManager.getInstance().goBackOne(uuid);
            }
        }

        // Queues a SwitchRunnable with 8 and this fragment to run later on the view's UI thread.
        fragmentView.post(new SwitchRunnable(8, this));

        // Restore runs after scales4 is built; a missing currentScale key reads as -1 and leaves
        // the field null.
        if (savedDrillState != null) {
            currentScaleRootNote = (Note) savedDrillState.getSerializable("currentScaleRootNote");
            previousScaleRootNote = (Note) savedDrillState.getSerializable("previousScaleRootNote");
            currentScaleNotes = (ArrayList<Note>) savedDrillState.getSerializable("currentScaleNotes");
            previousScaleType = savedDrillState.getInt("previousScaleType");
            answeredScaleType = savedDrillState.getInt("answeredScaleType");
            // Restore currentScale
            int currentScaleTemp = savedDrillState.getInt("currentScale", -1);
            if (currentScaleTemp != -1) {
                currentScale = scales4.get(currentScaleTemp);
            }
        } else {
            currentScaleRootNote = new Note();
            previousScaleRootNote = new Note();
            currentScaleNotes = new ArrayList<>();
        }

        return fragmentView;
    }

    @Override
    public final void onSaveInstanceState(Bundle savedDrillState) {
        super.onSaveInstanceState(savedDrillState);
        savedDrillState.putSerializable("currentScaleRootNote", currentScaleRootNote);
        savedDrillState.putSerializable("previousScaleRootNote", previousScaleRootNote);
        savedDrillState.putSerializable("currentScaleNotes", currentScaleNotes);
        savedDrillState.putInt("previousScaleType", previousScaleType);
        savedDrillState.putInt("answeredScaleType", answeredScaleType);
        // Save currentScale
        if (currentScale != null) {
            savedDrillState.putInt("currentScale", scales4.indexOf(currentScale));
        }
    }

    @Override
    public final String getCorrectAnswer() {
        int scaleType = currentScale.getType();
        return MiscHelpers.getScaleName(getResources(), scaleType);
    }

    @Override
    public final String getQuestion() {
        String question = getResources().getString(R.string.SSR_question);
        String scaleNotes = "";
        // Names are joined with single spaces and no trailing space, then inserted as the
        // question's one format argument.
        for (int i = 0; i < currentScaleNotes.size(); i++) {
            if (i != 0) {
                scaleNotes += " ";
            }
            scaleNotes += currentScaleNotes.get(i).getName(app.appInfo.noteNames, false, "[", "]");
        }
        return String.format(question, scaleNotes);
    }

    @Override
    public final void nextQuestion() {
        super.nextQuestion();
        // Integer threshold: with 20 questions it is 20 * 25 / 100 = 5; below it roots are forced
        // natural, and from it on they keep their random alteration.
        boolean easyMode = drillStats.numberOfQuestions >= numberOfQuestions * 25 / 100;
        // The first question has no predecessor, so the previous root and type are copied only
        // once a question has been counted.
        if (drillStats.numberOfQuestions > 0) {
            currentScaleRootNote.cloneInto(previousScaleRootNote);
            previousScaleType = currentScale.getType();
        }
        while (true) {
            randomizeNote(currentScaleRootNote, 3, 3);
            if (!easyMode) {
                // Remove alterations
                currentScaleRootNote.setAlteration(0);
            }
            // A drawn pair for which getNotes throws IllegalStateException is redrawn.
            currentScale = scales4.get(random.nextInt(scales4.size()));
            try {
                currentScale.getNotes(currentScaleRootNote, currentScaleNotes);
            } catch (IllegalStateException e) {
                continue;
            }
            // Don't draw the same scale again
            if (drillStats.numberOfQuestions <= 0
                    || previousScaleType != currentScale.getType()
                    || !currentScaleRootNote.equals(previousScaleRootNote)) {
                // Accepted on the first question, or when the type or the root differs from the
                // previous question; only an exact repeat loops again.
                break;
            }
        }
        updateQuestionText();
    }

    @Override
    public final void onAnswerSelected(int keyType) {
        // Answers are accepted only in status 0.
        if (status == 0) {
            answeredScaleType = keyType;
            updateResponseTime();
            boolean isCorrectAnswer = answeredScaleType == currentScale.getType();
            if (isCorrectAnswer && app.appInfo.playNotesInSpellingDrills) {
                advanceFrequencyBank();
            }

            int scaleType = currentScale.getType();
            String itemKey = Sampling.concat("", scaleType);
            initItem(itemKey, MiscHelpers.getScaleName(getResources(), scaleType), scaleType, "right", "wrong");
            incrementItemCount(itemKey, (!isCorrectAnswer) ? "wrong" : "right");

            StatsEntry userResultEntry = new StatsEntry();
            // As in the spelling drill, types 9 and 14 are stored under keys 0 and 1; drillType 9
            // with isSpellingRecognition marks this drill's entries.
            userResultEntry.key = scaleType == 9 ? 0 : (scaleType == 14 ? 1 : scaleType);
            userResultEntry.isScale = true;
            userResultEntry.isSpellingRecognition = true;
            userResultEntry.isAscending = true;
            userResultEntry.isCorrect = isCorrectAnswer;
            userResultEntry.drillType = 9;
            userResultEntry.drillNumber = getDrillNumber();
            userResultEntry.responseTime = currentQuestion.responseTime;
            userResultEntry.dateTime = System.currentTimeMillis();
            GlobalStatsDb.getInstance(activity).insertEntry(userResultEntry, true);

            onQuestionAnswered(isCorrectAnswer, false);
        }
    }

    @Override
    public final void onReplay(boolean normal) {
        // Fills the reusable scaleNotesToShow and plays it as a note sequence with the engine's
        // latency.
        currentScale.getNotes(currentScaleRootNote, scaleNotesToShow, true);
        AudioEngine audioEngine = app.getAudioSession();
        audioEngine.playNoteSequence(true, 435, audioEngine.getLatencyMs(), scaleNotesToShow);
    }

}
