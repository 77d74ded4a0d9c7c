/*
 * Sets up and drives an AudioTrack output. configureBuffer chooses between low-latency sizing
 * (from the device's reported rate and frames per buffer) and the platform minimum buffer size,
 * and it resets framesWritten to 0. updateLatency turns framesWritten and sampleRate into an
 * output-latency estimate, trying three sources in turn. playAndNotify starts playback and
 * advances the pipeline's engine state. mute silences the track. latencyNanos keeps the last
 * positive estimate, because failed or non-positive results never overwrite it.
 */
package com.zalberio.audioengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.ArrayList;

import unnamed.AudioEngine;
import unnamed.AudioEngine2;
import unnamed.AudioSourceListener;
import unnamed.NoteSession;

public class AudioOutput_AudioTrack {
  public AudioTrack audioTrack;
  public boolean muted;
  public int bufferSize;
  public int bufferBytes;
  public AudioTimestamp timestamp;
  public int sampleRate;
  public boolean lowLatency;
  public boolean quadrupleBuffer;
  public boolean useLowLatency;
  public AudioEngine pipeline;
  public NoteSession callback = null;

  /** System.nanoTime() of the last latency probe (TaskDispatcher spaces the probes). */
  public long lastLatencyProbeTime;
  /**
   * Starts at -1 and is reset to 0 by configureBuffer; updateLatency subtracts the track's played
   * frame position from it.
   */
  public long framesWritten = -1;
  /**
   * Starts at one above Long.MIN_VALUE; every path in updateLatency only stores a positive value,
   * so this initial value still means no estimate has succeeded.
   */
  public long latencyNanos = -9223372036854775807L;

  /**
   * Tries the track timestamp, then the AudioTrack getLatency method, then AudioManager
   * getOutputLatency, stopping at the first positive result; if all fail, latencyNanos keeps its
   * previous value.
   */
  public final void updateLatency() {
    boolean success = false;

    if (audioTrack != null) {
      if (timestamp == null)
        timestamp = new AudioTimestamp();
      if (audioTrack.getTimestamp(timestamp)) {
        // Example: 48000 frames written, framePosition 44160 at 48000 Hz gives 3840 frames ahead,
        // or 80,000,000 ns; a timestamp taken 10 ms ago adds -10 ms, for 70 ms of latency.
        long samplesAhead = framesWritten - timestamp.framePosition;
        // Multiplying before dividing in long arithmetic keeps nanosecond precision without
        // overflowing int.
        long streamPositionAtTimestampNanos = samplesAhead * 1000000000L / (long) sampleRate;
        long calculatedLatency = streamPositionAtTimestampNanos + timestamp.nanoTime - System.nanoTime();
        if (calculatedLatency > 0) {
          success = true;
          latencyNanos = calculatedLatency;
        }
      }
    }

    if (!success) {
      try {
        Class classAudioTrack = AudioTrack.class;
        // Looked up by reflection; a missing method, a null audioTrack or a failed cast all fall
        // into the empty catch and leave success false.
        Method getLatencyMethod = classAudioTrack.getMethod("getLatency", (Class<?>[]) null);
        int result = (Integer) getLatencyMethod.invoke(audioTrack, (Object[]) null);
        // The integer result is treated as milliseconds and scaled to nanoseconds.
        long calculatedLatency = (long) result * 1000000L;
        if (calculatedLatency > 0) {
          success = true;
          latencyNanos = calculatedLatency;
        }
      }
      catch (Exception e) {
      }
    }

    if (!success) {
      // Last fallback: the output latency of the music stream, also found by reflection and also
      // treated as milliseconds.
      AudioManager am = (AudioManager) AudioEngine2.getContext().getSystemService(Context.AUDIO_SERVICE);
      try {
        Class classAudioManager = am.getClass();
        Method getOutputLatencyMethod = classAudioManager.getMethod("getOutputLatency", new Class[]{int.class});
        int result = (Integer) getOutputLatencyMethod.invoke(am, AudioManager.STREAM_MUSIC);
        long calculatedLatency = (long) result * 1000000L;
        if (calculatedLatency > 0) {
          success = true;
          latencyNanos = calculatedLatency;
        }
      }
      catch (Exception e) {
      }
    }
  }

  @SuppressLint("NewApi")
  public final int configureBuffer(int minBuffers, boolean alwaysSafe, int forceContinuousSampleBufferCount) {
    framesWritten = 0;

    int baseBuffer = -1;
    if (useLowLatency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      AudioManager am = (AudioManager) AudioEngine2.getContext().getSystemService(Context.AUDIO_SERVICE);

      String optimalSampleRateString = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
      int optimalSampleRate = -1;
      if (optimalSampleRateString != null)
        try {
          optimalSampleRate = Integer.parseInt(optimalSampleRateString);
        }
        catch (Exception e) {
        }
      if (optimalSampleRate == -1) {
        AudioEngine2.logMessage("Cannot get the device optimal sample rate");
        lowLatency = false;
      }
      else if (sampleRate != optimalSampleRate) {
        lowLatency = false;
      }
      else {
        String optimalFramesPerBufferString = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        if (optimalFramesPerBufferString != null) {
          try {
            baseBuffer = Integer.parseInt(optimalFramesPerBufferString);
          }
          catch (Exception e) {
          }
        }
        if (baseBuffer == -1) {
          AudioEngine2.logMessage("Cannot get the device optimal frames per buffer for low-latency output");
          lowLatency = false;
        }
        else {
          AudioEngine2.logMessage("Using low-latency mode. Device optimal sample rate and buffer size in frames is " + optimalSampleRate + " / " + baseBuffer);
          lowLatency = true;
        }
      }
    }
    else {
      lowLatency = false;
    }

    // Quadrupling applies only when the caller asks for safety and low-latency sizing was chosen.
    quadrupleBuffer = (alwaysSafe && lowLatency);

    // -1 means no forced size; a forced frame count bypasses both sizing paths, although
    // lowLatency and quadrupleBuffer are still set above.
    if (forceContinuousSampleBufferCount != -1) {
      AudioEngine2.logMessage("Using a forced buffer size of " + forceContinuousSampleBufferCount + " frames");

      bufferSize = forceContinuousSampleBufferCount;
      bufferBytes = 4 * bufferSize;
    }
    else {
      if (lowLatency) {
        // Example: base 192 frames and minBuffers 2 gives 384 frames; quadrupled that is 1536
        // frames, or 6144 bytes.
        bufferSize = baseBuffer * minBuffers;
        if (quadrupleBuffer) {
          bufferSize *= 4;
        }
        bufferBytes = 4 * bufferSize;
      }
      else {
        // getMinBufferSize returns bytes, not frames. Example: 3840 bytes with minBuffers 2
        // becomes 7680 bytes, or 1920 frames.
        bufferBytes = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferBytes == AudioTrack.ERROR || bufferBytes == AudioTrack.ERROR_BAD_VALUE) {
          // If we come up with plain wrong values, reset to some default
          AudioEngine2.reportError(3, new RuntimeException("AudioTrack.getMinBufferSize returned " + bufferBytes));
          bufferBytes = 8000;
        }
        bufferBytes *= minBuffers;
        bufferSize = bufferBytes / 4;
      }
    }

    return bufferSize;
  }

  /**
   * Blocks the calling thread until play() returns without throwing, sleeping 20 ms between
   * attempts.
   */
  public static void playAndNotify(AudioOutput_AudioTrack outputHandler) {
    boolean success = false;
    // Retry until playback starts, pausing briefly after each failure.
    while (!success) {
      try {
        outputHandler.audioTrack.play();
        success = true;
      }
      catch (Exception ex) {
      }
      if (!success) {
        try {
          Thread.sleep(20L);
        }
        catch (Exception ex) {
        }
      }
    }

    AudioEngine pipeline = outputHandler.pipeline;
    ArrayList listeners;
    int listenersSize;
    listeners = pipeline.listeners;

    // Only states 0 and 1 move to 2; any other engine state is left unchanged.
    if (pipeline.engineState == 0 ||
        pipeline.engineState == 1) {
      pipeline.engineState = 2;
      if (!pipeline.multiTrack) {
        listenersSize = listeners.size();
        if (listenersSize == 1) {
          try {
            AudioSourceListener listener = (AudioSourceListener) listeners.get(0);
          }
          catch (IndexOutOfBoundsException e) {
          }
        }
        else {
          ArrayList _listeners = new ArrayList<>(listeners);
          for (Object obj : _listeners) {
            AudioSourceListener listener = (AudioSourceListener) obj;
          }
        }
      }
    }
  }

  /**
   * Sets muted even when there is no track or setVolume throws IllegalStateException.
   */
  public final void mute() {
    if (audioTrack != null)
      try {
        audioTrack.setVolume(0);
      }
      catch (IllegalStateException e) {
      }

    muted = true;
  }
}
