package unnamed;

import java.util.ArrayList;

/**
 * A group of notes played together by the AudioEngine (one question, one replay, one theory
 * example). Built with AudioEngine.createSession / playNote, then started with startSession.
 * Status: 0 inactive, 1 waiting for its sources, 2 playing, 3 fading out, 4 finished.
 */
public final class NoteSession {
    public String id;
    public int sampleRate;
    public ArrayList<SessionSlot> slots;
    /** Every source used by a slice of this session, each once. */
    public ArrayList<AudioSource> sources;
    public volatile int status;
    /** System.nanoTime() / SystemClock.uptimeMillis() when the first buffer was mixed, -1 before. */
    public long startNanos;
    public long startMillis;
    /** Output frames mixed since the start, -1 before. */
    public long playbackFrames;
    public long fadeOutFrames;
    public long fadeOutProgress;

    /**
     * Adds source to the last slot (creating it when there is none). Times are in nanoseconds
     * from the session start; endNanos -1 lets the source play to its end. fadeMs is the length
     * of the fade-out that starts at endNanos.
     */
    public void addSlice(AudioSource source, long offsetNanos, float gain, long endNanos, int fadeMs) {
        if (source == null) {
            return;
        }
        SessionSlot slot = getLastSlot();
        if (slot == null) {
            slot = new SessionSlot();
            slots.add(slot);
        }
        long startFrame = offsetNanos * sampleRate / 1000000000L;
        long fadeStartFrame = endNanos >= 0L ? endNanos * sampleRate / 1000000000L : -1L;
        long fadeFrames = endNanos >= 0L ? Math.max(1L, (long) fadeMs * sampleRate / 1000L) : 0L;
        slot.add(new SourceSlice(source, offsetNanos, startFrame, gain, fadeStartFrame, fadeFrames));
        if (!sources.contains(source)) {
            sources.add(source);
        }
    }

    public SessionSlot getLastSlot() {
        return slots.isEmpty() ? null : slots.get(slots.size() - 1);
    }

    @Override
    public String toString() {
        return "NoteSession{id=" + id + ", status=" + status + ", sources=" + sources.size() + "}";
    }
}
