/*
 * Runs one job on whichever thread executes it, chosen by the jobType fixed at construction. Job 1
 * builds an AudioTrack for the output passed as data. It then repeatedly has the engine mix one
 * buffer of stereo float frames, converts it to 16-bit PCM and writes it blocking, while pacing
 * latency probes and optionally letting an AudioLooper resize the buffer according to underruns.
 * When the output's muted flag is set, the loop ends: the track is stopped and released, sessions
 * are finished, and the engine may be marked stopped and released. The output's fields (muted,
 * bufferSize, framesWritten, audioTrack) are both read and updated here.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import androidx.appcompat.widget.Toolbar;

import com.zalberio.audioengine.AudioOutput_AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Runs the job chosen by jobType. Job 1 (the only one the app posts) runs the playback loop of an
 * AudioOutput_AudioTrack given as data; the cast is unchecked, so a mismatched pair throws
 * ClassCastException. Job 19 shows the overflow menu of the Toolbar given as data; the other jobs
 * of the first commit need classes the program does not have (see the README).
 */
public final class TaskDispatcher implements Runnable {
    /**
     * Selects the branch in run; a value with no case makes run do nothing.
     */
    public final int jobType;
    public Object data;

    public TaskDispatcher() {
        this.jobType = 28;
    }

    public TaskDispatcher(final int jobType, Object data) {
        this.jobType = jobType;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (this.jobType) {
            case 1:
                runAudioPlayback();
                break;
            case 19:
                ((Toolbar) this.data).showOverflowMenu();
                break;
        }
    }

    /**
     * Raises the calling thread to urgent-audio priority before any setup, so the whole write loop
     * below runs at that priority.
     */
    private final void runAudioPlayback() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        final AudioOutput_AudioTrack track = (AudioOutput_AudioTrack) data;
        // The multiplication is done in long before dividing, so at 48000 Hz this gives 48000 * 5
        // = 240000 frames without int overflow.
        final long softEmptyThreshold = track.sampleRate * 5000000000L / 1000000000L; // 5 seconds worth of frames
        AudioLooper looper = null;
        AudioTrack createdTrack;

        // build and initialise audio track
        try {
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int channelMask = AudioFormat.CHANNEL_OUT_STEREO;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AudioFormat audioFormatObject = new AudioFormat.Builder()
                    .setEncoding(audioFormat)
                    .setSampleRate(track.sampleRate)
                    .setChannelMask(channelMask)
                    .build();

                AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                // The low-latency attribute flag is used only on API 24 and 25; from API 26 the
                // builder's performance mode below is used instead.
                if (track.lowLatency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    attributesBuilder.setFlags(AudioAttributes.FLAG_LOW_LATENCY);
                }

                AudioAttributes attributes = attributesBuilder.build();

                AudioDeviceUtils.prepare();
                AudioTrack.Builder builder = AudioDeviceUtils.applyBuilder(AudioDeviceUtils.newBuilder()
                    .setAudioAttributes(attributes)
                    .setAudioFormat(audioFormatObject)
                    .setBufferSizeInBytes(track.bufferBytes));
                if (track.lowLatency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioTrackCompat.setPerformanceMode(builder);
                }
                createdTrack = builder.build();
            } else {
                createdTrack = new AudioTrack(AudioManager.STREAM_MUSIC, track.sampleRate, channelMask, audioFormat, track.bufferBytes, AudioTrack.MODE_STREAM);
            }
        }
        catch (UnsupportedOperationException e) {
            AudioEngine2.reportError(2, e);
            createdTrack = null;
        }
        catch (IllegalArgumentException e) {
            if (e.getMessage().contains("sample rate")) {
                AudioEngine2.reportError(1, e);
            } else {
                AudioEngine2.reportError(11, e);
            }
            createdTrack = null;
        }
        // A failed creation stores null here, and the null check below then skips playback and
        // teardown, so the job ends after the error report.
        track.audioTrack = createdTrack;
        // Check if the actual buffer size is different than the one wished by the AudioEngine
        if (track.audioTrack != null) {
            final int intendedBufferSize = track.bufferSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // getBufferSizeInFrames() needs API 23
                // From here on bufferSize holds the size the system granted; below API 23 it keeps
                // the requested value.
                track.bufferSize = track.audioTrack.getBufferSizeInFrames();

                if (track.bufferSize != intendedBufferSize) {
                    final String message = "The wanted buffer size in frames was " + intendedBufferSize + " but the actual buffer size is " + track.bufferSize;
                    AudioHandlerHolder logger = (AudioHandlerHolder) AudioEngine2.getInstance().engine;
                    logger.getClass();
                    DebugLog.log("AudioEngine: " + message);
                }
            }

            // two interleaved channels per frame
            int sampleCount = track.bufferSize * 2;
            // Both arrays hold interleaved left/right values, e.g. 256 frames give 512 samples and
            // a 1024-byte direct buffer.
            float[] samples = new float[sampleCount];
            short[] shortSamples = new short[sampleCount];
            // Written as bytes in native order: write(ByteBuffer...) is what an AudioTrack under
            // Robolectric records (its short[] write is a native stub that drops the samples).
            ByteBuffer byteSamples = ByteBuffer.allocateDirect(sampleCount * 2).order(ByteOrder.nativeOrder());

            // Tune the buffer size only if the actual buffer size is what we wished
            if (track.quadrupleBuffer && intendedBufferSize == track.bufferSize) {
                // The native frames-per-buffer property is passed to the looper; it stays -1 when
                // the property is absent or not a number.
                final AudioManager manager = (AudioManager) AudioEngine2.getContext().getSystemService(Context.AUDIO_SERVICE);
                final String value = manager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                int nativeBufferSizeInFrames = -1;
                if (value != null) {
                    try {
                        nativeBufferSizeInFrames = Integer.parseInt(value);
                    } catch (final Exception e1) {
                        nativeBufferSizeInFrames = -1;
                    }
                }
                looper = new AudioLooper(track.audioTrack, nativeBufferSizeInFrames);
            }

            // Tracks whether playAndNotify has run, so it runs exactly once: before the first mix
            // when a callback session exists, otherwise after the first buffer is written.
            boolean maxThreadPriority = false;
            if (track.callback != null) {
                AudioOutput_AudioTrack.playAndNotify(track);
                maxThreadPriority = true;
            }
            while (!track.muted) {
                try {
                    // On a null pointer the error is reported and the output is muted, which ends
                    // the loop after this pass.
                    track.pipeline.mixInto(samples, track.bufferSize, track.callback);
                } catch (NullPointerException e) {
                    AudioEngine2.reportError(11, e);
                    track.muted = true;
                }
                if (!track.muted) {
                    long now = System.nanoTime();
                    // While latencyNanos still holds this value, a probe runs on every buffer.
                    if (track.latencyNanos != -9223372036854775807L) {
                        // Prevent from asking too many frequent latency probe requests
                        long framesWritten = track.framesWritten;
                        // Probes are limited to one per 500 ms until more than softEmptyThreshold
                        // frames are written, then one per 5 s; at 48000 Hz the faster rate covers
                        // the first 240000 frames.
                        if (framesWritten > softEmptyThreshold && now > track.lastLatencyProbeTime + 5000000000L
                                || framesWritten <= softEmptyThreshold && now > track.lastLatencyProbeTime + 500000000L) {
                            track.lastLatencyProbeTime = now;
                            track.updateLatency();
                        }
                    } else {
                        track.lastLatencyProbeTime = now;
                        track.updateLatency();
                    }
                    for (int index = 0; index < sampleCount; index++) {
                        // The cast truncates toward zero, e.g. 0.5 becomes 16383; values are not
                        // clamped, so 1.5 gives 49150, which the short cast wraps to -16386.
                        shortSamples[index] = (short) (int) (samples[index] * 32767.0F);
                    }
                    // clear resets the byte buffer's position to 0, so the short view writes from
                    // byte 0, and write then reads sampleCount * 2 bytes from that same position.
                    byteSamples.clear();
                    byteSamples.asShortBuffer().put(shortSamples, 0, sampleCount);
                    track.audioTrack.write(byteSamples, sampleCount * 2, AudioTrack.WRITE_BLOCKING);
                    // Counted in frames, not samples; this total drives the probe pacing above.
                    track.framesWritten += (long) track.bufferSize;
                    if (looper != null) {
                        // 0: wait for playback to start, 1: shrink the buffer until underruns occur, 2: grow it on underruns
                        AudioTrack looperTrack = looper.audioTrack;
                        int state = looper.state;
                        boolean bufferChanged;
                        if (state == 0) {
                            // Leaves the waiting state once playback has passed eight native
                            // buffers, e.g. 8 * 192 = 1536 frames, recording the underrun count as
                            // a baseline.
                            if (looperTrack.getPlaybackHeadPosition() > looper.framesPerBuffer * 8) {
                                looper.lastUnderrunCount = UnderrunCompat.getUnderrunCount(looperTrack);
                                state = 1;
                            }
                            bufferChanged = false;
                        } else if (state == 1) {
                            int underruns = UnderrunCompat.getUnderrunCount(looperTrack);
                            // New underruns since the last check end shrinking without another
                            // resize.
                            if (underruns > looper.lastUnderrunCount) {
                                bufferChanged = false;
                                state = 2;
                            } else {
                                // Shrinking also stops when resizeBuffer reports no change.
                                bufferChanged = looper.resizeBuffer(-1);
                                if (!bufferChanged) {
                                    state = 2;
                                }
                            }
                            looper.lastUnderrunCount = underruns;
                        } else if (state == 2) {
                            int underruns = UnderrunCompat.getUnderrunCount(looperTrack);
                            if (underruns > looper.lastUnderrunCount) {
                                // In state 2 the buffer only grows, one step per buffer that sees
                                // new underruns, and the state never changes again.
                                bufferChanged = looper.resizeBuffer(1);
                            } else {
                                bufferChanged = false;
                            }
                            looper.lastUnderrunCount = underruns;
                        } else {
                            bufferChanged = false;
                        }
                        looper.state = state;
                        if (bufferChanged) {
                            // After a resize the frame count is re-read from the track. The arrays
                            // are only reallocated when they are too small, so after a shrink the
                            // larger arrays are kept and only their first sampleCount entries are
                            // used.
                            track.bufferSize = track.audioTrack.getBufferSizeInFrames();
                            sampleCount = track.bufferSize * 2;
                            if (samples.length < sampleCount) {
                                samples = new float[sampleCount];
                                shortSamples = new short[sampleCount];
                                byteSamples = ByteBuffer.allocateDirect(sampleCount * 2).order(ByteOrder.nativeOrder());
                            }
                        }
                    }
                }
                if (!maxThreadPriority) {
                    AudioOutput_AudioTrack.playAndNotify(track);
                    maxThreadPriority = true;
                }
            }
            // The track is stopped and released once muting has ended the loop.
            track.audioTrack.stop();
            track.audioTrack.release();

            // Cleared after teardown so a later run on this output starts unmuted.
            track.muted = false;
            AudioEngine engine = track.pipeline;
            // Read before engineState is overwritten with 5 below; it decides whether the engine
            // is released at the end.
            final boolean wasReleasing = engine.engineState == 4;
            boolean releaseAudioEngine = false;
            // A single-track engine is stopped outright and every session is finished.
            if (!engine.multiTrack) {
                engine.engineState = 5;
                engine.started = false;

                // Iterates over a copy, so changes to engine.sessions made while sessions are
                // finished cannot disturb the loop.
                for (NoteSession session : new ArrayList<NoteSession>(engine.sessions) ) {
                    session.status = 4;
                    engine.finishSession(session);
                }
                engine.removeFinishedSessions();

                if (engine.listeners.size() == 1) {
                    try {
                        AudioSourceListener listener = (AudioSourceListener) engine.listeners.get(0);
                    } catch (final IndexOutOfBoundsException e2) {
                    }
                }
                else {
                    for (Object listener : new ArrayList<Object>(engine.listeners) ) {
                        AudioSourceListener sourceListener = (AudioSourceListener) listener;
                    }
                }
                releaseAudioEngine = wasReleasing;
            } else {
                // With several tracks, only this track's own session is finished.
                if (track.callback != null ){
                    track.callback.status = 4;
                    engine.finishSession(track.callback);
                    engine.removeFinishedSessions();
                }

                int remainingTracks = 0;
                // Removal and the count of remaining tracks happen under tracksLock, so no other
                // holder of the lock can change the list between the two steps.
                synchronized (engine.tracksLock) {
                    engine.tracks.remove(track);
                    remainingTracks = engine.tracks.size();
                }
                // The engine is marked stopped only when the last track leaves.
                if (remainingTracks <= 0) {
                    engine.engineState = 5;
                    engine.started = false;
                    releaseAudioEngine = wasReleasing;
                }
            }
            if (releaseAudioEngine) {
                // Runs last, after sessions are finished and the track is removed, and only if the
                // engine was in state 4 when the loop ended.
                engine.release();
            }
        }
    }
}
