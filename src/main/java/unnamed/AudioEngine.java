/*
 * Mixes 16-bit note samples into a float stereo buffer for Android audio output, through one
 * shared AudioOutput_AudioTrack or, in multi-track mode, one track per NoteSession. Callers create
 * a NoteSession, add slices through playNote or playNoteSequence, and start it. getNoteSource
 * picks or creates an AudioSource whose loader thread fills samples from a cached WAV, an asset
 * FLAC or a sound-bank archive. mixInto fills each requested block and moves sessions from waiting
 * to playing to finished, posting follow-up work to a HandlerThread queue. Sources, sessions,
 * listeners and tracks live in lists, and each list has its own lock object.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.zalberio.audioengine.AudioOutput_AudioTrack;
import com.zalberio.completetrainerapps.App;
import com.zalberio.musictheory.Note;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.ListIterator;

public final class AudioEngine {
  /**
   * Thirty-six keys of the form octave_index, for octaves 3 to 5 and indices 0 to 11.
   * preloadPianoSamples turns each into a "piano/<key>" sample name, the same octave_number shape
   * that getNoteSource builds from a Note.
   */
  public static final String[] noteKeys = {"3_0", "3_1", "3_2", "3_3", "3_4", "3_5", "3_6", "3_7", "3_8", "3_9", "3_10",
      "3_11", "4_0", "4_1", "4_2", "4_3", "4_4", "4_5", "4_6", "4_7", "4_8", "4_9", "4_10", "4_11", "5_0", "5_1",
      "5_2", "5_3", "5_4", "5_5", "5_6", "5_7", "5_8", "5_9", "5_10", "5_11"};
  /**
   * Scratch buffer that mixInto reuses for one slice at a time. It is reallocated only when a call
   * needs more than its current length of frames * 2 shorts.
   */
  public short[] mixBuffer;
  /**
   * Created lazily by getQueueHandler and dropped by release. mixInto posts all of its session and
   * queue tasks through this thread's handler.
   */
  public HandlerThread queueThread;
  public Handler queueHandler;
  /**
   * Snapshot of up to 16 sessions that mixInto fills, mixes and then clears, so no references
   * outlive a call.
   */
  public final NoteSession[] activeSessions = new NoteSession[16];
  public boolean started = false;
  /**
   * Each of these locks guards the list with the matching name: listeners, sessions, sources and
   * tracks.
   */
  public final Object listenersLock = new Object();
  public final Object sessionsLock = new Object();
  public final Object sourcesLock = new Object();
  public final Object tracksLock = new Object();
  public final Class trackClass;
  public final int sampleRate;
  public final long memoryLimit;
  public final boolean lowLatency;
  public final boolean multiTrack;
  public final int bufferFrames;
  public final int sourceFlags;
  public final boolean fastMode;
  /**
   * startSession sets this to 1 when it is 0 or 5, and requestStop sets it to 4 when it is 2 or 3.
   * startSession refuses new tracks while it is 3 or 4.
   */
  public int engineState;
  /**
   * Non-null only in single-track mode. In multi-track mode the constructor creates it just to
   * measure the buffer size and then drops it.
   */
  public AudioOutput_AudioTrack outputTrack;
  public int outputBufferSize;
  /**
   * Allocated only in multi-track mode, with one track added per started session and bound to it
   * through its callback field.
   */
  public ArrayList tracks;
  public final ArrayList listeners;
  public final ArrayList sources;
  public final ArrayList sessions;
  /**
   * Index into the SoundBankUtil tables. Bank 0 takes notes from the cache or from assets, any
   * other bank takes them from an archive file, and bank 6 gets the longer latency in
   * getLatencyMs.
   */
  public int soundBank;
  /**
   * Subfolder of the app cache dir that holds decoded WAVs, named "audio" plus the rate; for
   * example "audio48000" at 48000 Hz.
   */
  public final String cacheDirName;
  /** Set by App.releaseAudioSession: the engine stops (requestStop) once every session has finished. */
  public volatile boolean pendingStop;

  /**
   * Builds the engine and starts its queue thread. A track is always created first so that
   * configureBuffer can report outputBufferSize for the requested frames. Later tracks and stream
   * rings size themselves from that value.
   */
  public AudioEngine(int sampleRate, boolean lowLatency, int bufferFrames, boolean fastMode, boolean multiTrack, int soundBank) {
    // Precondition: AudioEngine2 must already have a handler (App.onCreate sets it). Otherwise
    // EngineLog.error throws an IllegalStateException.
    if (AudioEngine2.getInstance().engine == null) {
      EngineLog.error("AudioEngine2.getInstance().engine must be set before creating an AudioEngine instance.");
      throw null;
    }
    trackClass = AudioOutput_AudioTrack.class;
    this.sampleRate = sampleRate;
    memoryLimit = 0L;
    this.lowLatency = lowLatency;
    this.multiTrack = multiTrack;
    this.bufferFrames = bufferFrames;
    sourceFlags = -1;
    this.fastMode = fastMode;
    engineState = 0;
    outputTrack = createTrack();
    outputBufferSize = outputTrack.configureBuffer(bufferFrames, fastMode, -1);
    if (multiTrack) {
      tracks = new ArrayList<>();
      // Multi-track mode keeps only the measured size; each session gets its own track later in
      // startSession.
      outputTrack = null;
    }
    listeners = new ArrayList<>();
    sources = new ArrayList<>();
    sessions = new ArrayList<>();
    // Starts the queue thread now rather than on the first post.
    getQueueHandler();
    this.soundBank = 0;
    cacheDirName = "audio{sampleRate}".replace("{sampleRate}", "" + sampleRate);
    this.soundBank = soundBank;
  }

  /**
   * In multi-track mode, mutes every track not bound to the given session so only that session
   * stays audible. In single-track mode there is nothing to separate, so it returns at once.
   */
  public final void stopTracksExcept(NoteSession session) {
    if (!multiTrack) {
      return;
    }
    synchronized (tracksLock) {
      ArrayList tracks = this.tracks;
      int size = tracks.size();
      int i = 0;
      while (i < size) {
        Object obj = tracks.get(i);
        i++;
        AudioOutput_AudioTrack track = (AudioOutput_AudioTrack) obj;
        if (track.callback != session) {
          track.mute();
        }
      }
    }
  }

  /**
   * Ends every session. Sessions that are waiting or playing switch to status 3 with a fade that
   * mixInto applies and completes; at 48000 Hz that fade is 50 * 48000 / 1000 = 2400 frames.
   * Sessions never started (status 0) or already at status 4 are finished right away.
   */
  public final void fadeOutSessions() {
    synchronized (sessionsLock) {
      ArrayList sessions = this.sessions;
      int size = sessions.size();
      int i = 0;
      while (i < size) {
        Object obj = sessions.get(i);
        i++;
        NoteSession session = (NoteSession) obj;
        int status = session.status;
        if (status != 0 && status != 4) {
          // 50 ms fade-out
          session.fadeOutFrames = 50L * sampleRate / 1000L;
          session.status = 3;
          continue;
        }
        // finishSession runs while sessionsLock is held. Its isSourceUsedByOther calls take the
        // same lock again, which Java monitors allow because they are reentrant.
        finishSession(session);
      }
    }
  }

  /**
   * Acts on engineState. In states 2 or 3 it moves to 4 and mutes the outputs. In 0 or 5 it
   * releases lists and the queue thread at once. In any other state, such as 1 or 4, it does
   * nothing.
   */
  public final void requestStop() {
    int state = this.engineState;
    if (state != 2 && state != 3) {
      if (state != 0 && state != 5) {
        return;
      }
      release();
      return;
    }
    this.engineState = 4;
    stopOutputs();
  }

  /**
   * Mutes the single output track, or in multi-track mode every track, under tracksLock.
   */
  public final void stopOutputs() {
    if (!multiTrack) {
      this.outputTrack.mute();
      return;
    }
    synchronized (tracksLock) {
      ArrayList tracks = this.tracks;
      int size = tracks.size();
      int i = 0;
      while (i < size) {
        Object obj = tracks.get(i);
        i++;
        ((AudioOutput_AudioTrack) obj).mute();
      }
    }
  }

  /**
   * Registers a source under id and starts loading it on a new thread, then returns the
   * AudioSource that mixInto will read. A source with the same id is rejected unless its status is
   * -1, in which case it is unloaded and replaced. The slot comes first from an idle status-9
   * source that no unfinished session lists. Next, only when memoryLimit is positive and reached,
   * from any source not in status 1, 2, 5 or 8. Otherwise a new object is made.
   */
  public final AudioSource addAudioSource(String id, int sourceType, int loadType, String path, String entryName, int format, int sourceSampleRate, int loadMode) {
    AudioSource existing = findSource(id);
    if (existing != null) {
      if (existing.status != -1) {
        EngineLog.error("Can't add an audio source that is already added. Audio source ID: ".concat(id));
        return null;
      }
      removeSource(existing);
    }
    boolean reused;
    // First try to reuse an idle source that no session needs
    synchronized (this.sourcesLock) {
      AudioSource candidate = null;
      ArrayList sources = this.sources;
      int size = sources.size();
      int i = 0;
      while (i < size) {
        Object obj = sources.get(i);
        i++;
        AudioSource source = (AudioSource) obj;
        if (source.status == 9 && !isSourceInUse(source)) {
          candidate = source;
          break;
        }
      }
      // The search and the set2 reassignment happen under one hold of sourcesLock, so no other
      // thread can claim the same candidate in between.
      if (candidate != null) {
        candidate.set2(id, sourceType, loadType, path, entryName, format, sourceSampleRate, this.sampleRate);
        existing = candidate;
        reused = true;
      } else {
        reused = false;
      }
    }
    AudioSource chosen;
    // Runs only with a positive memoryLimit. When no source can be taken over, trimStreamPages
    // frees trailing chunks before a new source is made.
    if (!reused && this.memoryLimit > 0L && getBufferedBytes() >= this.memoryLimit) {
      // Over the memory limit: take over any source that is not busy
      synchronized (this.sourcesLock) {
        chosen = null;
        ArrayList sources = this.sources;
        int size = sources.size();
        int i = 0;
        while (i < size) {
          Object obj = sources.get(i);
          i++;
          AudioSource source = (AudioSource) obj;
          int status = source.status;
          if (status == 1 || status == 2 || status == 5 || status == 8 || isSourceInUse(source)) {
            continue;
          }
          chosen = source;
          break;
        }
        if (chosen != null) {
          chosen.set2(id, sourceType, loadType, path, entryName, format, sourceSampleRate, this.sampleRate);
          reused = true;
        } else {
          chosen = existing;
        }
      }
      if (!reused) {
        trimStreamPages();
      }
    } else {
      chosen = existing;
    }
    if (!reused) {
      chosen = new AudioSource();
      chosen.status = 0;
      chosen.samples = null;
      chosen.streamSamples = null;
      chosen.set2(id, sourceType, loadType, path, entryName, format, sourceSampleRate, this.sampleRate);
      synchronized (this.sourcesLock) {
        this.sources.add(chosen);
      }
    }
    // The loader chunk and the stream ring are scaled from the current output buffer size. That is
    // the newest track's size in multi-track mode or the live single track's size;
    // outputBufferSize is used when no track exists.
    ArrayList tracks = this.tracks;
    int bufferSize;
    if (multiTrack) {
      if (tracks != null && tracks.size() != 0) {
        bufferSize = ((AudioOutput_AudioTrack) StringUtils.getFromEnd(tracks, 1)).bufferSize;
      } else {
        bufferSize = outputBufferSize;
      }
    } else {
      AudioOutput_AudioTrack track = this.outputTrack;
      if (track == null) {
        bufferSize = outputBufferSize;
      } else {
        bufferSize = track.bufferSize;
      }
    }
    int status = chosen.status;
    // Only a new source, or one whose status is 0 or -1, is loaded. A reused source in any other
    // status is returned as set2 left it.
    if (status != 0 && status != -1) {
      return chosen;
    }
    chosen.status = 1;
    // Chunked loading (any mode but 4) needs the chunk list and no ring, and streaming (mode 4)
    // needs the ring and no chunk list. getBufferedBytes and mixInto choose the storage by
    // loadMode.
    if (loadMode != 4) {
      if (chosen.streamSamples != null) {
        chosen.streamSamples = null;
      }
      if (chosen.samples == null) {
        chosen.samples = new ArrayList<>();
      }
    } else {
      if (chosen.samples != null) {
        chosen.samples = null;
      }
      // The ring holds nine output buffers per channel plus 4096. With a buffer of 1024 frames and
      // a stereo source that is 9 * 1024 * 2 + 4096 = 22528 shorts.
      int streamSize = 9 * bufferSize * (chosen.channelConfiguration == 2 ? 2 : 1) + 4096;
      short[] streamSamples = chosen.streamSamples;
      if (streamSamples == null) {
        chosen.streamSamples = new short[streamSize];
      } else if (streamSamples.length != streamSize) {
        String message = "AudioEngine: "
            .concat("Reusing an AudioSource set to LOAD_MODE_STREAM should use the same buffer size");
        MiscUtils.logWarning(message);
        chosen.streamSamples = new short[streamSize];
      }
    }
    chosen.loadMode = loadMode;
    // The engine is stored in the source's listeners field before the loader thread starts, and
    // the loader receives eight output buffers as its size argument.
    chosen.listeners = this;
    chosen.stream = new AudioSourceLoader(chosen, loadMode, bufferSize * 8);
    new Thread(chosen.stream).start();
    return chosen;
  }

  /**
   * Adds a listener at most once. finishSession notifies every registered listener when a session
   * ends.
   */
  public final void addListener(AudioSourceListener listener) {
    synchronized (listenersLock) {
      if (!listeners.contains(listener)) {
        listeners.add(listener);
      }
    }
  }

  /**
   * Adds one note to an existing session at startMs, converted to nanoseconds, with the sound
   * bank's volume. A non-negative durationMs sets an end time and a fade of fadeFrames. For
   * example, startMs 500 and durationMs 250 give a start of 500000000 ns and an end of 750000000
   * ns. A negative duration passes -1 and no fade, so the sample plays out.
   */
  public final void playNote(NoteSession session, Note note, int startMs, int durationMs, int fadeFrames) {
    AudioSource source = getNoteSource(note, session);
    int bank = this.soundBank;
    SoundBankUtil.checkSoundBankIndex(bank);
    session.addSlice(source, startMs * 1000000L, SoundBankUtil.SOUND_BANK_VOLUMES[bank],
        durationMs >= 0 ? (startMs + durationMs) * 1000000L : -1L, durationMs >= 0 ? fadeFrames : 0);
  }

  /**
   * True when every session has status 4, and also when the list is empty.
   */
  public final boolean allSessionsFinished() {
    synchronized (sessionsLock) {
      ArrayList sessions = this.sessions;
      int size = sessions.size();
      int i = 0;
      while (i < size) {
        Object obj = sessions.get(i);
        i++;
        if (((NoteSession) obj).status != 4) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Drops status-4 sessions, so the list holds only sessions that may still be started or still
   * play.
   */
  public final void removeFinishedSessions() {
    synchronized (sessionsLock) {
      ListIterator iterator = sessions.listIterator();
      while (sessions.size() > 0 && iterator.hasNext()) {
        if (((NoteSession) iterator.next()).status == 4) {
          iterator.remove();
        }
      }
    }
  }

  /**
   * Clears listeners and sessions, unloads and forgets every source, then ends the queue thread.
   * quitSafely still delivers messages that are already due. A later getQueueHandler call starts a
   * new thread.
   */
  public final void release() {
    synchronized (listenersLock) {
      listeners.clear();
    }
    synchronized (sessionsLock) {
      sessions.clear();
    }
    clearSources();
    HandlerThread thread = this.queueThread;
    if (thread != null) {
      thread.quitSafely();
    }
    this.queueThread = null;
    queueHandler = null;
  }

  // Starts loading the first piano sample that is neither cached nor being written right now
  public final void preloadPianoSamples() {
    for (int i = 0; i < 36; i++) {
      String key = "piano/".concat(noteKeys[i]);
      String path = App.instance.getApplicationContext().getCacheDir() + "/" + cacheDirName + "/" + key + ".wav";
      File wavFile = new File(path);
      File wavDownloadingFile = new File(path.concat("_"));
      if (!wavFile.exists()) {
        // An underscore file counts as in progress for 600000 ms, ten minutes after its last
        // change. An older one is deleted and the sample is loaded again.
        if (wavDownloadingFile.exists()) {
          long lastModified = wavDownloadingFile.lastModified();
          if (System.currentTimeMillis() - lastModified <= 600000L) {
            continue;
          }
          try {
            wavDownloadingFile.delete();
          } catch (Exception e) {
          }
        }
        // Loads the asset FLAC for bank 0 at 48000 Hz in load mode 2 and returns, so each call
        // starts at most one load. Any exception ends the call silently.
        try {
          String asset = "audio/" + key + ".flac";
          SoundBankUtil.checkSoundBankIndex(0);
          addAudioSource(key, 1, 1, asset, null, SoundBankUtil.SOUND_BANK_FORMATS[0], 48000, 2);
          return;
        } catch (Exception e) {
          return;
        }
      }
    }
  }

  /**
   * Frees memory from chunked sources that are not in status 1, 2, 5 or 8 by removing chunks
   * beyond those needed for numberOfSamplesLoaded, from the end. With 10000 samples loaded, (10000
   * + 4095) / 4096 = 3 chunks are kept, so a list of 5 loses 2.
   */
  public final void trimStreamPages() {
    synchronized (sourcesLock) {
      ArrayList sources = this.sources;
      int size = sources.size();
      int i = 0;
      while (i < size) {
        Object obj = sources.get(i);
        i++;
        AudioSource source = (AudioSource) obj;
        int status = source.status;
        if (status != 1 && status != 2 && status != 5 && status != 8 && source.loadMode != 4) {
          int keepPages = (source.numberOfSamplesLoaded + 4095) / 4096;
          int excess = source.samples.size() - keepPages;
          if (excess > 0) {
            for (int n = 0; n < excess; n++) {
              ArrayList samples = source.samples;
              samples.remove(samples.size() - 1);
            }
          }
        }
      }
    }
  }

  /**
   * Finds or creates the AudioSource for one note of a session. fileName is <bank
   * name>/<octave>_<number>. sourceId prefixes it with the session id and the slice count of the
   * last slot, so each slice of a session gets its own id.
   */
  public final AudioSource getNoteSource(Note note, NoteSession session) {
    int[] formats = SoundBankUtil.SOUND_BANK_FORMATS;
    String noteKey = note.getSoundingOctave() + "_" + note.getNumber();
    StringBuilder builder = new StringBuilder();
    int bank = this.soundBank;
    SoundBankUtil.checkSoundBankIndex(bank);
    String fileName = StringFormatter.append(builder, SoundBankUtil.SOUND_BANK_NAMES[bank], "/", noteKey);
    String sourceId = new StringBuilder().append(session.id).append("/")
        .append(session.getLastSlot() != null ? session.getLastSlot().slices.size() : 0)
        .append("/").append(fileName).toString();
    int currentBank = this.soundBank;
    if (currentBank == 0) {
      StringBuilder cacheBuilder = new StringBuilder().append(App.instance.getApplicationContext().getCacheDir()).append("/");
      String cacheDirName = this.cacheDirName;
      String cachedPath = cacheBuilder.append(cacheDirName).append("/").append(fileName).append(".wav").toString();
      // A decoded WAV in the cache is streamed (load mode 4) under the per-slice id. releaseSource
      // can then unload it once that slice is done.
      if (new File(cachedPath).exists()) {
        String file = cacheDirName + "/" + fileName + ".wav";
        int cachedBank = this.soundBank;
        SoundBankUtil.checkSoundBankIndex(cachedBank);
        return addAudioSource(sourceId, 0, 3, file, null, formats[cachedBank], sampleRate, 4);
      }
      // Without a cached file the id is fileName alone, so every session and slice playing this
      // note shares one source. It is reused unless its status is -1.
      AudioSource existing = findSource(fileName);
      if (existing != null && existing.status != -1) {
        return existing;
      }
      try {
        String asset = "audio/" + fileName + ".flac";
        SoundBankUtil.checkSoundBankIndex(0);
        // Load mode 3 marks these shared sources. finishSession passes them to setLoadModeStatic
        // once no other unfinished session lists them.
        return addAudioSource(fileName, 1, 1, asset, null, formats[0], 48000, 3);
      } catch (IllegalStateException e) {
        // If addAudioSource throws IllegalStateException, the whole lookup runs again, rechecking
        // both the cache file and the shared source.
        return getNoteSource(note, session);
      }
    }
    SoundBankUtil.checkSoundBankIndex(currentBank);
    // Other banks stream <fileName>.wav from the archive that soundBankFileName names for this
    // bank, its version and the sample rate.
    String archive = SoundBankUtil.soundBankFileName(currentBank, SoundBankUtil.SOUND_BANK_VERSIONS[currentBank], sampleRate);
    String entry = fileName.concat(".wav");
    int archiveBank = this.soundBank;
    SoundBankUtil.checkSoundBankIndex(archiveBank);
    return addAudioSource(sourceId, 0, 2, archive, entry, formats[archiveBank], sampleRate, 4);
  }

  /**
   * Linear search under sourcesLock for the first source whose sourceId equals key. Returns null
   * when none matches.
   */
  public final AudioSource findSource(String key) {
    AudioSource source;
    synchronized (sourcesLock) {
      ArrayList sources = this.sources;
      int size = sources.size();
      int i = 0;
      do {
        if (i >= size) {
          return null;
        }
        Object obj = sources.get(i);
        i++;
        source = (AudioSource) obj;
      } while (!key.equals(source.sourceId));
    }
    return source;
  }

  /**
   * Returns 250 ms for sound bank 6 and 150 ms for every other bank.
   */
  public final int getLatencyMs() {
    if (soundBank != 6) {
      return 150;
    }
    return 250;
  }

  /**
   * Estimates when the last slice of the session's last slot will be heard, in uptime
   * milliseconds. It adds the output latency to the slice's offsetNanos, converts to ms and adds
   * startMillis. For example, offsetNanos 2000000000, latency 40000000 ns and startMillis 10000
   * give 2040 + 10000 = 12040. An unknown latency counts as zero.
   */
  public final long getPlaybackPosition(NoteSession session) {
    SourceSlice lastSlice = (SourceSlice) StringUtils.getFromEnd(session.getLastSlot().slices, 1);
    boolean multiTrack = this.multiTrack;
    // -9223372036854775807L marks an unknown latency
    long latency = -9223372036854775807L;
    // A track's latency is refreshed only while it is still unknown.
    if (!multiTrack) {
      AudioOutput_AudioTrack track = this.outputTrack;
      if (track.latencyNanos == -9223372036854775807L) {
        track.updateLatency();
      }
      latency = track.latencyNanos;
    } else {
      // In multi-track mode the latency is the mean over tracks whose latency is known. With none
      // known, it stays unknown.
      int count;
      long sum;
      synchronized (tracksLock) {
        ArrayList tracks = this.tracks;
        int size = tracks.size();
        count = 0;
        sum = 0L;
        int i = 0;
        while (i < size) {
          Object obj = tracks.get(i);
          i++;
          AudioOutput_AudioTrack track = (AudioOutput_AudioTrack) obj;
          if (track.latencyNanos == -9223372036854775807L) {
            track.updateLatency();
          }
          long trackLatency = track.latencyNanos;
          if (trackLatency != -9223372036854775807L) {
            sum += trackLatency;
            count++;
          }
        }
      }
      if (count > 0) {
        latency = sum / count;
      }
    }
    long max = Math.max(latency, 0L);
    long startMillis = session.startMillis;
    return (lastSlice.offsetNanos + max) / 1000000L + startMillis;
  }

  /**
   * Sums the sample memory of all sources in bytes. A stream counts its ring at 2 bytes per short,
   * and a chunked source counts 8192 bytes per 4096-short chunk, so 3 chunks give 24576 bytes.
   * addAudioSource compares this total with memoryLimit.
   */
  public final long getBufferedBytes() {
    long total;
    synchronized (sourcesLock) {
      ArrayList sources = this.sources;
      int size = sources.size();
      total = 0L;
      int i = 0;
      while (i < size) {
        Object obj = sources.get(i);
        i++;
        AudioSource source = (AudioSource) obj;
        int bytes;
        if (source.loadMode == 4) {
          short[] streamSamples = source.streamSamples;
          if (streamSamples != null) {
            bytes = streamSamples.length * 2;
          } else {
            bytes = 0;
          }
        } else {
          ArrayList samples = source.samples;
          if (samples != null) {
            bytes = samples.size() * 8192;
          } else {
            bytes = 0;
          }
        }
        total += (long) bytes;
      }
    }
    return total;
  }

  /**
   * Instantiates trackClass by reflection and wires it to this engine with the sample rate and
   * low-latency flag. A failure surfaces as a RuntimeException naming the class and the cause.
   */
  public final AudioOutput_AudioTrack createTrack() {
    Class trackClass = this.trackClass;
    AudioOutput_AudioTrack track;
    try {
      track = (AudioOutput_AudioTrack) trackClass.newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Can't instantiate class " + trackClass + ", exception: " + e);
    }
    track.pipeline = this;
    track.sampleRate = sampleRate;
    track.useLowLatency = lowLatency;
    return track;
  }

  /**
   * Registers a session with status 0, empty slot and source lists, and -1 for its start times and
   * playback position. The -1 values mark them as not yet set. startSession must run before
   * mixInto will play the session.
   */
  public final NoteSession createSession() {
    int outputSampleRate = this.sampleRate;
    NoteSession session = new NoteSession();
    session.id = AudioEngine2.nextId();
    session.sampleRate = outputSampleRate;
    session.slots = new ArrayList<>();
    session.sources = new ArrayList<>();
    session.status = 0;
    session.startNanos = -1L;
    session.startMillis = -1L;
    session.playbackFrames = -1L;
    session.fadeOutFrames = 0L;
    session.fadeOutProgress = 0L;
    synchronized (sessionsLock) {
      sessions.add(session);
      return session;
    }
  }

  /**
   * Counts sessions that have been started and not finished, meaning status other than 0 and 4.
   */
  public final int countActiveSessions() {
    int total;
    synchronized (sessionsLock) {
      ArrayList sessions = this.sessions;
      int size = sessions.size();
      total = 0;
      int i = 0;
      while (i < size) {
        Object obj = sessions.get(i);
        i++;
        int status = ((NoteSession) obj).status;
        if (status != 0 && status != 4) {
          total++;
        }
      }
    }
    return total;
  }

  /**
   * Replaces a queue thread that has died, creates one if none exists, and returns its handler.
   * getLooper blocks until a new thread's looper is ready.
   */
  public final Handler getQueueHandler() {
    HandlerThread thread = this.queueThread;
    if (thread != null && !thread.isAlive()) {
      this.queueThread = null;
      queueHandler = null;
    }
    if (this.queueThread == null) {
      (this.queueThread = new HandlerThread("AudioEngineQueue", 0)).start();
      Looper looper = this.queueThread.getLooper();
      queueHandler = new Handler(looper);
    }
    return queueHandler;
  }

  /**
   * True when some unfinished session other than excludedSession lists the source. Sessions with
   * status 4 do not count.
   */
  public final boolean isSourceUsedByOther(AudioSource source, NoteSession excludedSession) {
    synchronized (sessionsLock) {
      ArrayList sessions = this.sessions;
      int size = sessions.size();
      int i = 0;
      NoteSession other;
      do {
        if (i >= size) {
          return false;
        }
        Object obj = sessions.get(i);
        i++;
        other = (NoteSession) obj;
      } while (other == excludedSession || other.status == 4 || !other.sources.contains(source));
    }
    return true;
  }

  /**
   * True when any session not at status 4 lists the source. addAudioSource relies on it to avoid
   * reassigning sources that are still needed.
   */
  public final boolean isSourceInUse(AudioSource source) {
    synchronized (sessionsLock) {
      ArrayList sessions = this.sessions;
      int size = sessions.size();
      int i = 0;
      NoteSession session;
      do {
        if (i >= size) {
          return false;
        }
        Object obj = sessions.get(i);
        i++;
        session = (NoteSession) obj;
      } while (session.status == 4 || !session.sources.contains(source));
    }
    return true;
  }

  /**
   * Releases what a session held, then notifies listeners. Stream sources not yet in status 8 or 9
   * are flagged and asked to unload. Shared load-mode-3 sources that no other unfinished session
   * lists go to setLoadModeStatic. Finally each listener's onSessionFinished is called.
   */
  public final void finishSession(NoteSession session) {
    ArrayList sessionSources = session.sources;
    int size = sessionSources.size();
    int i = 0;
    int n = 0;
    while (n < size) {
      Object obj = sessionSources.get(n);
      n++;
      AudioSource source = (AudioSource) obj;
      // A NullPointerException while checking a source skips that source, and the loop goes on
      // with the rest.
      try {
        if (source.loadMode == 4) {
          int status = source.status;
          if (status != 9 && status != 8) {
            source.unloadPending = true;
            source.requestUnload();
          }
        }
      } catch (NullPointerException e) {
      }
    }
    // Retried until the sources list is walked without a concurrent change
    while (true) {
      try {
        ArrayList sources = session.sources;
        int sourceCount = sources.size();
        int s = 0;
        while (s < sourceCount) {
          Object obj = sources.get(s);
          s++;
          AudioSource source = (AudioSource) obj;
          if (source.loadMode == 3 && !isSourceUsedByOther(source, session)) {
            source.setLoadModeStatic();
          }
        }
      } catch (ConcurrentModificationException e) {
        continue;
      }
      // The listener list is read without listenersLock. A single listener is fetched with a guard
      // against concurrent removal, and several are copied first so changes during callbacks do
      // not disturb the loop.
      ArrayList listeners = this.listeners;
      if (listeners.size() != 0) {
        if (listeners.size() == 1) {
          AudioSourceListener singleListener = null;
          try {
            singleListener = (AudioSourceListener) listeners.get(0);
          } catch (IndexOutOfBoundsException e) {
          }
          if (singleListener != null) {
            singleListener.onSessionFinished();
          }
        } else {
          ArrayList listenersClone = new ArrayList<>(listeners);
          int listenerCount = listenersClone.size();
          while (i < listenerCount) {
            Object obj = listenersClone.get(i);
            i++;
            AudioSourceListener listener = (AudioSourceListener) obj;
            if (listener != null) {
              listener.onSessionFinished();
            }
          }
        }
      }
      return;
    }
  }

  /**
   * Builds and starts a session with one slice per note, each starting intervalMs after the
   * previous one. With sustain, every note but the last is cut with a fade of fadeFrames when the
   * next begins. Three notes at 400 ms start at 0, 400 and 800 ms, and the first two end at 400
   * and 800 ms. The last note, and every note without sustain, plays to its end.
   */
  public final NoteSession playNoteSequence(boolean sustain, int intervalMs, int fadeFrames, List notes) {
    // Stores the sound bank and the note list as custom keys through MiscUtils before anything
    // plays.
    MiscUtils.setCustomKeyInt(this.soundBank, "currentSoundBank");
    MiscUtils.setCustomKey("lastPlayedNotes", notes.toString());
    String tag = AppLogger.TAG;
    NoteSession session = createSession();
    int size = notes.size();
    for (int n = 0; n < size; n++) {
      AudioSource source = getNoteSource((Note) notes.get(n), session);
      int bank = this.soundBank;
      SoundBankUtil.checkSoundBankIndex(bank);
      session.addSlice(source, n * intervalMs * 1000000L, SoundBankUtil.SOUND_BANK_VOLUMES[bank],
          sustain && n < size - 1 ? (n + 1) * intervalMs * 1000000L : -1L,
          sustain && n < size - 1 ? fadeFrames : 0);
    }
    // An IllegalStateException from startSession is recorded, and the session is still returned.
    try {
      startSession(session);
      return session;
    } catch (IllegalStateException e) {
      MiscUtils.recordException(e);
      return session;
    }
  }

  /**
   * Asks every source to unload, then empties the list, all under sourcesLock.
   */
  public final void clearSources() {
    synchronized (sourcesLock) {
      ArrayList sources = this.sources;
      int size = sources.size();
      int i = 0;
      while (i < size) {
        Object obj = sources.get(i);
        i++;
        ((AudioSource) obj).requestUnload();
      }
      this.sources.clear();
    }
  }

  /**
   * A slice of session has played out (or faded out): its stream source is unloaded unless another
   * unfinished session still lists it. Sources shared per note are left to finishSession.
   */
  public final void releaseSource(AudioSource source, NoteSession session) {
    int status = source.status;
    if (source.loadMode == 4 && status != 8 && status != 9 && !isSourceUsedByOther(source, session)) {
      source.unloadPending = true;
      source.requestUnload();
    }
  }

  /**
   * Unloads the source and drops it from the list under sourcesLock. addAudioSource uses this to
   * replace a source whose status is -1.
   */
  public final void removeSource(AudioSource source) {
    synchronized (sourcesLock) {
      source.requestUnload();
      sources.remove(source);
    }
  }

  /**
   * Removes the listener if it is registered; an absent listener is ignored.
   */
  public final void removeListener(AudioSourceListener listener) {
    synchronized (listenersLock) {
      listeners.remove(listener);
    }
  }

  // Mixes the active sessions (or only soloSession) into an interleaved stereo buffer
  public final void mixInto(float[] output, int frames, NoteSession soloSession) {
    // Output is interleaved stereo, so a block of frames needs frames * 2 floats. That range is
    // zeroed first because sessions are summed into it.
    int sampleCount = frames * 2;
    Arrays.fill(output, 0, sampleCount, 0.0F);
    short[] buffer = this.mixBuffer;
    if (buffer == null || buffer.length < sampleCount) {
      this.mixBuffer = new short[sampleCount];
    }
    short[] scratch = this.mixBuffer;
    int sessionCount;
    if (soloSession == null) {
      // Snapshot up to 16 sessions without locking; retried when the list changes meanwhile
      while (true) {
        // If the list shrinks during the copy, IndexOutOfBoundsException sets size to -1 and
        // forces another pass. A pass is accepted only when the size read afterwards matches. With
        // more than 16 sessions, only the first 16 are mixed.
        int size = sessions.size();
        int n = 0;
        while (true) {
          sessionCount = 16;
          if (n >= size) {
            break;
          }
          if (n < 16) {
            try {
              this.activeSessions[n] = (NoteSession) sessions.get(n);
            } catch (IndexOutOfBoundsException e) {
              size = -1;
              break;
            }
          }
          n++;
        }
        if (size == sessions.size()) {
          if (size > 16) {
            break;
          }
          sessionCount = size;
          break;
        }
      }
    } else {
      this.activeSessions[0] = soloSession;
      sessionCount = 1;
    }
    boolean anyFinished = false;
    boolean anyStarted = false;
    for (int index = 0; index < sessionCount; index++) {
      NoteSession session = this.activeSessions[index];
      if (session == null) {
        continue;
      }
      int status = session.status;
      // Sessions not yet started (0) or finished (4) are skipped. A fade-out (3) that has run its
      // full length becomes 4 and posts SessionTask mode 0.
      if (status == 0 || status == 4) {
        continue;
      }
      if (status == 3 && session.fadeOutProgress >= session.fadeOutFrames) {
        session.status = 4;
        getQueueHandler().post(new SessionTask(this, session, 0));
        anyFinished = true;
        continue;
      }
      if (status == 1) {
        // The session starts once every source has enough samples or is still loading
        int needed = frames * 4;
        boolean ready = false;
        int sourceIndex = 0;
        try {
          ArrayList sessionSources = session.sources;
          while (true) {
            if (sourceIndex >= sessionSources.size()) {
              ready = true;
              break;
            }
            AudioSource source = null;
            try {
              source = (AudioSource) sessionSources.get(sourceIndex);
            } catch (Exception e) {
            }
            // A source that cannot be read from the list leaves the session waiting for a later
            // call.
            if (source == null) {
              break;
            }
            boolean loading;
            if (!source.unloadPending) {
              int sourceStatus = source.status;
              loading = sourceStatus == 2 || sourceStatus == 3 || sourceStatus == 5;
            } else {
              loading = false;
            }
            if (!loading) {
              int loaded = source.numberOfSamplesLoaded;
              if (source.channelConfiguration != 1) {
                loaded /= 2;
              }
              if (loaded < needed) {
                break;
              }
            }
            sourceIndex++;
          }
        } catch (ConcurrentModificationException e) {
        }
        if (!ready) {
          continue;
        }
        // Playback position starts at frame 0 in the block where the session becomes ready.
        session.status = 2;
        session.playbackFrames = 0L;
        anyStarted = true;
      }
      long position = session.playbackFrames;
      ArrayList slots = session.slots;
      int slotCount = slots.size();
      boolean finishedPlaying = true;
      boolean mixedAny = false;
      boolean reachedCurrent = false;
      for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
        SessionSlot slot = (SessionSlot) slots.get(slotIndex);
        ArrayList slices = slot.slices;
        float slotGain = slot.gain;
        if (slices == null || slices.size() == 0) {
          continue;
        }
        int sliceCount = slices.size();
        // Scanning resumes after resumeIndex, so slices already passed are not checked again. A
        // slot's scan stops at the first slice starting at or beyond the end of this block.
        for (int s = slot.resumeIndex + 1; s < sliceCount; s++) {
          SourceSlice slice = (SourceSlice) slices.get(s);
          AudioSource source = slice.source;
          long start = slice.startFrame;
          long fadeStart = slice.fadeStartFrame;
          long fadeLength = slice.fadeFrames;
          long windowEnd = position + frames;
          if (start >= windowEnd) {
            finishedPlaying = false;
            break;
          }
          int available = source.numberOfSamplesLoaded;
          if (source.channelConfiguration != 1) {
            available /= 2;
          }
          // end is the last frame the slice can supply now. It is limited by the loaded samples
          // and, when a fade is set, by the fade's last frame.
          long end = start + available - 1L;
          long fadeEnd = fadeStart + fadeLength - 1L;
          if (fadeStart >= 0L) {
            end = Math.min(end, fadeEnd);
          }
          // The slice lies wholly before the window. It is skipped unless its source is still
          // loading or its fade has fully passed. In those cases releaseSource is posted, and
          // resumeIndex moves onto it while no current slice has been met in this slot.
          if (end < position) {
            boolean loading = false;
            if (!source.unloadPending) {
              int sourceStatus = source.status;
              loading = sourceStatus == 2 || sourceStatus == 3 || sourceStatus == 5;
            }
            if (!loading && (fadeStart < 0L || fadeEnd >= position)) {
              continue;
            }
            if (!reachedCurrent) {
              slot.resumeIndex = s;
            }
            getQueueHandler().post(() -> releaseSource(source, session));
          } else {
            // These offsets align the slice with the block. With position 1000, frames 256 and
            // start 1100, offset is -100, so reading begins at source frame 0 into output frame
            // 100 for up to 156 frames. With start 900, reading begins at source frame 100 into
            // output frame 0.
            int offset = (int) (position - start);
            int sourceOffset = Math.max(offset, 0);
            int outputOffset = Math.max((int) (start - position), 0);
            int count = Math.max(Math.min(frames - outputOffset, available - sourceOffset), 0);
            if (count > 0) {
              int readPos = Math.max(offset, 0);
              int channels = source.channelConfiguration;
              boolean stereo = channels == 2;
              boolean fading = fadeStart >= 0L && fadeStart < windowEnd;
              int lastFrame = readPos + count - 1;
              // Stereo sources are interleaved, so frame positions are doubled into sample
              // positions, and the last sample is the right channel of lastFrame.
              if (channels != 1) {
                readPos *= 2;
              }
              int lastSample;
              if (channels == 1) {
                lastSample = lastFrame;
              } else {
                lastSample = lastFrame * 2 + 1;
              }
              if (source.loadMode == 4) {
                // Stream sources keep their samples in a ring buffer
                int length = source.streamSamples.length;
                int target = 0;
                while (readPos <= lastSample) {
                  scratch[target] = source.streamSamples[readPos % length];
                  readPos++;
                  target++;
                }
              } else {
                // Other sources keep their samples in chunks of 4096
                int target = 0;
                int loadedChunk = -1;
                short[] chunk = null;
                while (readPos <= lastSample) {
                  int chunkIndex = readPos / 4096;
                  if (chunkIndex != loadedChunk) {
                    // The chunk is fetched again only when the read crosses into the next
                    // 4096-sample chunk.
                    chunk = (short[]) source.samples.get(chunkIndex);
                    loadedChunk = chunkIndex;
                  }
                  scratch[target] = chunk[readPos % 4096];
                  readPos++;
                  target++;
                }
              }
              // Records the highest source frame read so far.
              if (lastFrame > source.highestFrameRetrieved) {
                source.highestFrameRetrieved = lastFrame;
              }
              float leftGain = slice.leftGain;
              float gain = slice.gain;
              // Dividing by 32768 maps 16-bit samples to about -1..1, with the slice and slot
              // gains applied. A mono source feeds the same sample to both output channels.
              float left = leftGain * gain * slotGain / 32768.0F;
              float right = slice.rightGain * gain * slotGain / 32768.0F;
              for (int n = 0; n < count; n++) {
                int outIndex = (outputOffset + n) * 2;
                int leftIndex = stereo ? n * 2 : n;
                int rightIndex = stereo ? n * 2 + 1 : n;
                long frame;
                if (fading && (frame = position + outputOffset + n) >= fadeStart) {
                  long intoFade = frame - fadeStart;
                  if (intoFade < fadeLength) {
                    // The fade falls linearly from 1 at fadeStart. With fadeLength 100, a frame 25
                    // past fadeStart is scaled by 0.75, and frames at or past the fade's end add
                    // nothing.
                    float fade = 1.0F - (float) intoFade / fadeLength;
                    float previousLeft = output[outIndex];
                    output[outIndex] = left * fade * scratch[leftIndex] + previousLeft;
                    float previousRight = output[outIndex + 1];
                    output[outIndex + 1] = fade * right * scratch[rightIndex] + previousRight;
                  }
                } else {
                  float previousLeft = output[outIndex];
                  output[outIndex] = scratch[leftIndex] * left + previousLeft;
                  float previousRight = output[outIndex + 1];
                  output[outIndex + 1] = scratch[rightIndex] * right + previousRight;
                }
              }
              finishedPlaying = false;
              mixedAny = true;
            } else {
              finishedPlaying = false;
            }
            reachedCurrent = true;
          }
        }
      }
      // A fading session scales the whole output block by its fade-out factor, advancing progress
      // once per frame after the right sample. With fadeOutFrames 2400 and progress 1200 the
      // factor is 0.5. Every sample is then clamped to -1..1.
      if (session.status == 3) {
        long progress = session.fadeOutProgress;
        long fadeOutFrames = session.fadeOutFrames;
        for (int n = 0; n < sampleCount; n++) {
          float value = output[n];
          float faded;
          if (progress < fadeOutFrames) {
            faded = (1.0F - (float) progress / fadeOutFrames) * value;
            if (n % 2 == 1) {
              progress += 1L;
            }
          } else {
            faded = 0.0F;
          }
          if (faded > 1.0F) {
            faded = 1.0F;
          } else if (faded < -1.0F) {
            faded = -1.0F;
          }
          output[n] = faded;
        }
        session.fadeOutProgress = progress;
      } else if (mixedAny) {
        // When anything was mixed, samples are clamped to -1..1.
        for (int n = 0; n < sampleCount; n++) {
          float value = output[n];
          if (value > 1.0F) {
            output[n] = 1.0F;
          } else if (value < -1.0F) {
            output[n] = -1.0F;
          }
        }
      } else if (finishedPlaying) {
        // Nothing mixed and no slice waiting ahead means the session has played out, so it gets
        // status 4 and SessionTask mode 1 is posted.
        session.status = 4;
        getQueueHandler().post(new SessionTask(this, session, 1));
        anyFinished = true;
      }
      // playbackFrames advances for every session that reaches this point, including one that
      // finished in this block.
      session.playbackFrames += (long) frames;
    }
    // A QueueTask with mode 0 is posted after every call.
    getQueueHandler().post(new QueueTask(this, 0));
    // In multi-track mode, a solo call whose session finished mutes that session's track.
    if (this.multiTrack && soloSession != null && anyFinished) {
      synchronized (this.tracksLock) {
        ArrayList tracks = this.tracks;
        int size = tracks.size();
        int i = 0;
        while (i < size) {
          Object obj = tracks.get(i);
          i++;
          AudioOutput_AudioTrack track = (AudioOutput_AudioTrack) obj;
          if (track.callback == soloSession) {
            track.mute();
          }
        }
      }
    }
    // Sessions that became playable in this block get their start times once, while startNanos is
    // still -1, and SessionTask mode 2 is posted. getPlaybackPosition reads startMillis.
    if (anyStarted) {
      for (int index = 0; index < sessionCount; index++) {
        NoteSession session = this.activeSessions[index];
        if (session != null && session.status >= 2 && session.startNanos == -1L) {
          session.startNanos = System.nanoTime();
          session.startMillis = SystemClock.uptimeMillis();
          getQueueHandler().post(new SessionTask(this, session, 2));
        }
      }
    }
    // Clears the snapshot so the array holds no session between calls.
    Arrays.fill(this.activeSessions, null);
    if (anyFinished) {
      getQueueHandler().post(new QueueTask(this, 1));
    }
  }

  /**
   * Moves a registered session from status 0 to 1 so that mixInto starts checking its sources. An
   * unregistered session is reported through EngineLog.error, and a status other than 0 throws
   * IllegalStateException. In multi-track mode, a new track bound to the session is configured
   * from outputBufferSize and run by a TaskDispatcher on a max-priority thread. If the engine is
   * in state 3 or 4, this is reported as an error instead.
   */
  public final void startSession(NoteSession session) {
    if (sessions.contains(session)) {
      if (session.status != 0) {
        throw new IllegalStateException("Can't start an audio session with a status that is not STATUS_INACTIVE. Status is: "
            + session.status);
      }
      session.status = 1;
      if (multiTrack) {
        int state = this.engineState;
        if (state != 3 && state != 4) {
          AudioOutput_AudioTrack track = createTrack();
          synchronized (tracksLock) {
            tracks.add(track);
          }
          track.callback = session;
          int currentState = this.engineState;
          // Engine state 0 or 5 becomes 1 once a track is added; other states are left unchanged.
          if (currentState == 5 || currentState == 0) {
            this.engineState = 1;
          }
          track.configureBuffer(this.bufferFrames, fastMode, this.outputBufferSize);
          TaskDispatcher dispatcher = new TaskDispatcher(1, track);
          Thread thread = new Thread(dispatcher);
          thread.setPriority(Thread.MAX_PRIORITY);
          thread.start();
          return;
        }
        EngineLog.error("Can't start session while audio is stopping!");
      }
      return;
    }
    EngineLog.error("Can't start an audio session that is not in our pool of audio sessions");
  }
}
