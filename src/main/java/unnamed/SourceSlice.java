package unnamed;

/**
 * One note of a NoteSession: a source played from startFrame on, optionally faded out linearly
 * from fadeStartFrame over fadeFrames frames (fadeStartFrame -1: plays to the end of the source).
 */
public final class SourceSlice {
    public final AudioSource source;
    /** Start as given by the caller, in nanoseconds from the session start. */
    public final long offsetNanos;
    public final long startFrame;
    public final long fadeStartFrame;
    public final long fadeFrames;
    public final float gain;
    public float leftGain = 1.0F;
    public float rightGain = 1.0F;

    public SourceSlice(AudioSource source, long offsetNanos, long startFrame, float gain, long fadeStartFrame, long fadeFrames) {
        this.source = source;
        this.offsetNanos = offsetNanos;
        this.startFrame = startFrame;
        this.gain = gain;
        this.fadeStartFrame = fadeStartFrame;
        this.fadeFrames = fadeFrames;
    }
}
