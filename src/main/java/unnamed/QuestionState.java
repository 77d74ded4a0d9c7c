package unnamed;

import java.io.Serializable;

/**
 * State of the question on screen in a drill (DrillFragment.currentQuestion): timing on the
 * uptime clock, answer flags and the playback progress of its notes. Kept in the saved instance
 * state, so Serializable.
 */
public final class QuestionState implements Serializable {

    public boolean answered;
    public boolean correct;
    public boolean timedOut;
    /** SystemClock.uptimeMillis() when the question was asked. */
    public long startTime = -1L;
    /** ms from startTime to the answer; -1 until answered. */
    public int responseTime = -1;
    /** Position (ms) the audio engine reported when the question's notes finished playing. */
    public long playbackPosition;
    /** Uptime (ms) at which the last note of the question starts playing. */
    public long playbackEndTime;

    public QuestionState() {
    }
}
