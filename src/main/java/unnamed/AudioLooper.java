package unnamed;

import android.media.AudioTrack;
import android.os.Build;

/**
 * Automatic latency tuning of one AudioTrack (TaskDispatcher.runAudioPlayback drives the states:
 * 0 wait for playback, 1 shrink while no underrun appears, 2 grow on underruns). The buffer moves
 * by one native buffer (framesPerBuffer frames) at a time.
 */
public final class AudioLooper {
    public final AudioTrack audioTrack;
    /** The device's native buffer in frames, -1 when unknown (then nothing is tuned). */
    public final int framesPerBuffer;
    public int state;
    public int lastUnderrunCount;

    public AudioLooper(AudioTrack audioTrack, int framesPerBuffer) {
        this.audioTrack = audioTrack;
        this.framesPerBuffer = framesPerBuffer;
    }

    /**
     * Shrinks (direction -1) or grows (direction 1) the track buffer by one native buffer, within
     * one native buffer and the track's capacity. Returns whether the size changed.
     */
    public boolean resizeBuffer(int direction) {
        if (framesPerBuffer <= 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        int current = audioTrack.getBufferSizeInFrames();
        int wanted = current + direction * framesPerBuffer;
        if (wanted < framesPerBuffer || wanted > audioTrack.getBufferCapacityInFrames()) {
            return false;
        }
        int result = audioTrack.setBufferSizeInFrames(wanted);
        return result > 0 && result != current;
    }
}
