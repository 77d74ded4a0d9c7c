/*
 * Runnable that, for the fragment kind given at construction, stores the audio engine's playback
 * position for the note session on the current question and, in arcade drills, starts the arcade
 * animation with a duration that shrinks as more questions are counted. The kind picks the
 * fragment class to cast to and the duration formula, and any kind other than 0 to 3 is handled as
 * a ScaleRecognitionFragment. Question counts are capped, so each duration stops shrinking at a
 * floor.
 */
package com.zalberio.completetrainerapps.fragments.drills;

import unnamed.AudioEngine;
import unnamed.NoteSession;

public final class ScoreUpdateTask implements Runnable {
    public final int fragmentKind;
    public final DrillFragment fragmentRef;
    public final AudioEngine scoreHelper;
    public final NoteSession scoreInput;

    public ScoreUpdateTask(DrillFragment paramAudioSourceListener, AudioEngine paramAudioEngine, NoteSession paramNoteSession, int paramInt) {
        this.fragmentKind = paramInt;
        this.fragmentRef = paramAudioSourceListener;
        this.scoreHelper = paramAudioEngine;
        this.scoreInput = paramNoteSession;
    }

    @Override
    public final void run() {
        switch(fragmentKind) {
            case 0: // ChordDegreeRecognitionFragment
                DrillFragment fragment0 = ((ChordDegreeRecognitionFragment) fragmentRef);
                fragment0.currentQuestion.playbackPosition = scoreHelper.getPlaybackPosition(scoreInput);
                // Kind 0 starts the animation only while status is 0; for example 10 questions
                // give 8000 - 10 * 100 = 7000, and from 60 questions on it stays at 2000.
                if (fragment0.isArcadeDrill && fragment0.status == 0 && fragment0.isArcadeDrill) {
                    int offset = fragment0.drillStats.numberOfQuestions <= 60 ? fragment0.drillStats.numberOfQuestions : 60;
                    fragment0.startArcadeAnimation(8000 - offset * 100);
                }
                break;

            case 1: // ChordRecognitionFragment
                ChordRecognitionFragment fragment1 = ((ChordRecognitionFragment) fragmentRef);
                fragment1.currentQuestion.playbackPosition = scoreHelper.getPlaybackPosition(scoreInput);
                if (fragment1.isArcadeDrill && fragment1.isArcadeDrill) {
                    // Speed per chord note after the first plus 8000 - min(questions, 60) * 100,
                    // plus 1000 for arcade drills 7 and 8; for example 3 notes, speed 500 and 20
                    // questions give 1000 + 6000 = 7000.
                    int offset = fragment1.speed * (fragment1.currentChordNotes.size() - 1);
                    int scoreAdjust = fragment1.drillStats.numberOfQuestions <= 60 ? fragment1.drillStats.numberOfQuestions : 60;
                    offset += 8000 - scoreAdjust * 100;
                    if(fragment1.arcadeDrill.number == 7 || fragment1.arcadeDrill.number == 8)
                        offset += 1000;
                    fragment1.startArcadeAnimation(offset);
                }
                break;

            case 2: // IntervalRecognitionFragment
                IntervalRecognitionFragment fragment2 = ((IntervalRecognitionFragment) fragmentRef);
                fragment2.currentQuestion.playbackPosition = scoreHelper.getPlaybackPosition(scoreInput);
                if (fragment2.isArcadeDrill) {
                    // For example 30 questions give 5000, then 1000 is added for arcade drill
                    // numbers above 2, and then speed.
                    int offset = 8000 - (fragment2.drillStats.numberOfQuestions <= 60 ? fragment2.drillStats.numberOfQuestions : 60) * 100;
                    if(fragment2.arcadeDrill.number > 2)
                        offset += 1000;
                    offset += fragment2.speed;
                    fragment2.startArcadeAnimation(offset);
                }
                break;

            case 3: // MelodicDictationFragment
                MelodicDictationFragment fragment3 = ((MelodicDictationFragment) fragmentRef);
                fragment3.currentQuestion.playbackPosition = scoreHelper.getPlaybackPosition(scoreInput);
                if (fragment3.isArcadeDrill && fragment3.isArcadeDrill) {
                    // Speed per note after the first plus 36000 - min(questions, 48) * 500; beyond
                    // 5 notes each extra note adds 12000 - min(questions, 50) * 160. For example 7
                    // notes, speed 400 and 10 questions give 2400 + 31000 + 2 * 10400 = 54200.
                    int totalAnimationDuration = fragment3.speed * (fragment3.dictationNotes.size() - 1);
                    int maxCorrectNotes = 48;
                    int calculatedValue = 36000 - (fragment3.drillStats.numberOfQuestions > maxCorrectNotes ? maxCorrectNotes : fragment3.drillStats.numberOfQuestions) * 500;
                    totalAnimationDuration += calculatedValue;
                    if (fragment3.dictationNotes.size() > 5) {
                        int multiplier = fragment3.dictationNotes.size() - 5;
                        int maxThreshold = 50;
                        calculatedValue = 12000 - (fragment3.drillStats.numberOfQuestions > maxThreshold ? maxThreshold : fragment3.drillStats.numberOfQuestions) * 160;
                        totalAnimationDuration += multiplier * calculatedValue;
                    }
                    fragment3.startArcadeAnimation(totalAnimationDuration);
                }
                break;

            case 4: // ScaleRecognitionFragment
            default:
                ScaleRecognitionFragment fragment4 = ((ScaleRecognitionFragment) fragmentRef);
                fragment4.currentQuestion.playbackPosition = scoreHelper.getPlaybackPosition(scoreInput);
                if (fragment4.isArcadeDrill && fragment4.isArcadeDrill) {
                    // Speed counts for 7 steps, plus 8000 - 120 * min(questions, 50); for example
                    // speed 300 with 50 or more questions gives 2100 + 2000 = 4100.
                    int totalAnimationDuration = fragment4.speed * 7;
                    int maxThreshold = 50;
                    totalAnimationDuration += 8000 - 120 * (fragment4.drillStats.numberOfQuestions > maxThreshold ? maxThreshold : fragment4.drillStats.numberOfQuestions);
                    fragment4.startArcadeAnimation(totalAnimationDuration);
                }
                break;
        }
    }
}
