/*
 * Holds one audio source's 16-bit PCM data and its load state, and can write that data out as a
 * 16-bit PCM WAV file. A loader feeds data through the fillFrom* methods while status is 1. In
 * stream mode (loadMode 4) values go into the fixed streamSamples ring, and otherwise into
 * 4096-value blocks in samples. status is shared by the load, unload, error and WAV paths: set2
 * sets it to 0, reset to 9, onLoadError to -1, and writeWav holds 5 while writing and then ends at
 * 3 or resets. requestUnload cancels a running load or resets an idle source.
 */
package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class AudioSource {
    public String sourceId;

    public int fileType;
    public int fileLocation;

    public String filename;
    public String zipFilePath;
    public int channelConfiguration; // 1 = mono, 2 = stereo
    public int fileSampleRate;
    /**
     * writeWav puts this rate, not fileSampleRate, into the WAV header.
     */
    public int memorySampleRate;

    /**
     * State code as used in this class: 0 after set2, 1 while loading (the fillFrom* methods store
     * data only then), 2 or 3 when prepareWavWrite accepts a write, 5 while writing, 8 when an
     * unload was requested during a load, 9 after reset and -1 after a load error.
     */
    public int status;
    /**
     * Counts stored 16-bit values, not frames, so each stereo frame adds 2. It is also the next
     * write position in both storage modes.
     */
    public int numberOfSamplesLoaded;
    /**
     * Index of the last frame a consumer has read, or -1 for none; getWritableSpace turns it into
     * ring slots that can be reused.
     */
    public int highestFrameRetrieved;
    /**
     * Read by requestUnload and writeWav but never set in this class; reset and set2 clear it.
     */
    public boolean unloadPending;
    /**
     * Set by requestUnload when a load is running but no loader is attached; set2 clears it.
     */
    public boolean stopPending;

    /**
     * Raw list of short[4096] blocks used outside stream mode; block k holds values 4096*k to
     * 4096*k + 4095. It must exist before filling.
     */
    public ArrayList samples;
    public int loadMode;
    /**
     * Ring buffer for stream mode; its length is the ring capacity, and it must be allocated
     * before filling.
     */
    public short[] streamSamples;

    /**
     * Loader of the current load: requestUnload sets its cancelled flag, setLoadModeStatic copies
     * the mode to it, and onLoadError drops it.
     */
    public AudioSourceLoader stream;
    /**
     * Engine whose listeners list is read when a load fails; onLoadError clears this reference.
     */
    public AudioEngine listeners;

    @Override
    public final String toString() {
        return "AudioSource{" +
                "ID='" + sourceId + '\'' +
                ", fileType=" + fileType +
                ", fileLocation=" + fileLocation +
                ", filename='" + filename + '\'' +
                ", zipFilePath='" + zipFilePath + '\'' +
                ", channelConfiguration=" + channelConfiguration +
                ", fileSampleRate=" + fileSampleRate +
                ", memorySampleRate=" + memorySampleRate +
                ", status=" + status +
                ", numberOfSamplesLoaded=" + numberOfSamplesLoaded +
                ", highestFrameRetrieved=" + highestFrameRetrieved +
                ", loadMode=" + loadMode +
                (samples != null ? ", samples.size()=" + samples.size() : "") +
                (streamSamples != null ? ", streamSamples.length=" + streamSamples.length : "") +
                '}';
    }

    /**
     * Fills the first 44 bytes of tempBuffer with a RIFF/WAVE header for 16-bit PCM, so the buffer
     * must hold at least 44 bytes. numberOfSamples is the total count of 16-bit values across all
     * channels, so it maps directly to the data size.
     */
    public static void writeWavHeader(
            int numberOfChannels,
            int samplesPerSecond,
            int numberOfSamples,
            byte[] tempBuffer) {

        // Example: stereo at 44100 Hz gives 44100 * 2 * 16 / 8 = 176400 bytes per second.
        int BYTE_RATE = samplesPerSecond * numberOfChannels * 16 / 8;
        int PCM_SIZE = numberOfSamples * 16 / 8;
        // The RIFF size leaves out the 8-byte tag and size field: 4 bytes of WAVE, the 24-byte fmt
        // chunk and the 8-byte data header make 36. For example, 1000 values give PCM_SIZE 2000
        // and CHUNK_SIZE 2036.
        long CHUNK_SIZE = 36 + PCM_SIZE;

        //Construct the 44 Byte Header
        tempBuffer[0] = 'R';
        tempBuffer[1] = 'I';
        tempBuffer[2] = 'F';
        tempBuffer[3] = 'F';
        // Every multi-byte field is little-endian, with the low byte first.
        tempBuffer[4] = (byte) (CHUNK_SIZE & 0xff);
        tempBuffer[5] = (byte) ((CHUNK_SIZE >> 8) & 0xff);
        tempBuffer[6] = (byte) ((CHUNK_SIZE >> 16) & 0xff);
        tempBuffer[7] = (byte) ((CHUNK_SIZE >> 24) & 0xff);
        tempBuffer[8] = 'W';
        tempBuffer[9] = 'A';
        tempBuffer[10] = 'V';
        tempBuffer[11] = 'E';
        tempBuffer[12] = 'f';
        tempBuffer[13] = 'm';
        tempBuffer[14] = 't';
        tempBuffer[15] = ' ';
        tempBuffer[16] = 16; // fmt chunk size
        tempBuffer[17] = 0;
        tempBuffer[18] = 0;
        tempBuffer[19] = 0;
        tempBuffer[20] = 1; // format = 1 for PCM
        tempBuffer[21] = 0;
        // Only the low byte of the channel count is stored; byte 23 stays 0.
        tempBuffer[22] = (byte) numberOfChannels; // number of channels
        tempBuffer[23] = 0;
        tempBuffer[24] = (byte) (samplesPerSecond & 0xff); // sample rate
        tempBuffer[25] = (byte) ((samplesPerSecond >> 8) & 0xff);
        tempBuffer[26] = (byte) ((samplesPerSecond >> 16) & 0xff);
        tempBuffer[27] = (byte) ((samplesPerSecond >> 24) & 0xff);
        tempBuffer[28] = (byte) (BYTE_RATE & 0xff); // byte rate =  sample rate * channels * bitsPerSample / 8
        tempBuffer[29] = (byte) ((BYTE_RATE >> 8) & 0xff);
        tempBuffer[30] = (byte) ((BYTE_RATE >> 16) & 0xff);
        tempBuffer[31] = (byte) ((BYTE_RATE >> 24) & 0xff);
        tempBuffer[32] = (byte) ((16 / 8) * numberOfChannels); //block align = bitsPerSample * channels / 8
        tempBuffer[33] = 0;
        tempBuffer[34] = 16; // bits per sample
        tempBuffer[35] = 0;
        tempBuffer[36] = 'd';
        tempBuffer[37] = 'a';
        tempBuffer[38] = 't';
        tempBuffer[39] = 'a';
        tempBuffer[40] = (byte) (PCM_SIZE & 0xff);
        tempBuffer[41] = (byte) ((PCM_SIZE >> 8) & 0xff);
        tempBuffer[42] = (byte) ((PCM_SIZE >> 16) & 0xff);
        tempBuffer[43] = (byte) ((PCM_SIZE >> 24) & 0xff);
    }

    // Converts little-endian 16-bit sample bytes to the internal 16-bit format. In stream mode (4)
    // the fixed-size streamSamples array is used as a ring buffer; otherwise the samples are stored
    // in blocks of 4096 values that are allocated as needed.
    public final void fillFromBytes(byte[] fileData, int index, int numberOfSamples) {
        // Calls made once status has left 1 store nothing, for example at 8 after an unload
        // request or at -1 after an error.
        if (status == 1) { // loading
            if (loadMode == 4) { // stream mode
                // Here numberOfSamples counts 16-bit values, read as two bytes each starting at
                // fileData[index].
                ensureCapacity(numberOfSamples);

                int capacity = streamSamples.length;
                for (int i = 0; i < numberOfSamples; i++) {
                    // The bytes form a little-endian pair, so 0x34, 0x12 become 0x1234. The slot
                    // wraps by modulo: with capacity 8192 the 8193rd value lands in slot 0.
                    streamSamples[numberOfSamplesLoaded % capacity] = (short) (
                            ((fileData[index + (i * 2)] & 0xFF)) |
                                    ((fileData[index + (i * 2) + 1] & 0xFF) << 8));
                    numberOfSamplesLoaded++;
                }
            } else {
                // The current block is cached, so the list is consulted only when the count
                // crosses a 4096 boundary. Value number 5000, for example, goes to block 1, slot
                // 904.
                int currentBufferIndex = -1;
                short[] sampleBuffer = null;

                for (int i = 0; i < numberOfSamples; i++) {
                    int requiredBufferIndex = numberOfSamplesLoaded / 4096;
                    if (requiredBufferIndex != currentBufferIndex) {
                        // Existing blocks are reused, so after reset a new load writes over the
                        // old data instead of growing the list.
                        if (samples.size() > requiredBufferIndex) {
                            // buffer already exists
                            sampleBuffer = (short[]) samples.get(requiredBufferIndex);
                        } else {
                            // need to create a new buffer
                            sampleBuffer = new short[4096];
                            samples.add(sampleBuffer);
                        }
                        currentBufferIndex = requiredBufferIndex;
                    }
                    sampleBuffer[numberOfSamplesLoaded % 4096] = (short) (
                            ((fileData[index + (i * 2)] & 0xFF)) |
                                    ((fileData[index + (i * 2) + 1] & 0xFF) << 8));
                    numberOfSamplesLoaded++;
                }
            }
        }
    }

    // Takes arrays of 32-bit floats (one per channel) and converts them to the internal
    // 16-bit based format we use
    public final void fillFromFloats(float[][] sourceData, int index, int numberOfSamples) {
        if (status == 1) { // loading
            boolean isStereo = (channelConfiguration == 2);
            // numberOfSamples counts frames per channel; in stereo the frames are interleaved into
            // twice as many values, left first.
            int numberOfValues = (isStereo ? numberOfSamples * 2 : numberOfSamples);

            if (loadMode == 4) { // stream mode
                ensureCapacity(numberOfValues);

                int capacity = streamSamples.length;
                for (int i = 0; i < numberOfValues; i++) {
                    // Even i reads channel 0 and odd i reads channel 1 of the same frame, so i = 3
                    // reads sourceData[1][index + 1]. A float of 0.5 becomes 16383, because the
                    // cast truncates 16383.5 toward zero.
                    streamSamples[numberOfSamplesLoaded % capacity] = (short) (
                            isStereo
                                    ?
                                    (i % 2 == 0 ? sourceData[0][(i / 2) + index] : sourceData[1][((i - 1) / 2) + index]) *
                                            32767.0F
                                    :
                                    sourceData[0][index + i] * 32767.0F
                    );
                    numberOfSamplesLoaded++;
                }
            } else {
                int currentBufferIndex = -1;
                short[] sampleBuffer = null;

                for (int i = 0; i < numberOfValues; i++) {
                    int requiredBufferIndex = numberOfSamplesLoaded / 4096;
                    if (requiredBufferIndex != currentBufferIndex) {
                        if (samples.size() > requiredBufferIndex) {
                            // buffer already exists
                            sampleBuffer = (short[]) samples.get(requiredBufferIndex);
                        } else {
                            // need to create a new buffer
                            sampleBuffer = new short[4096];
                            samples.add(sampleBuffer);
                        }
                        currentBufferIndex = requiredBufferIndex;
                    }

                    sampleBuffer[numberOfSamplesLoaded % 4096] = (short) (
                            isStereo
                                    ?
                                    (i % 2 == 0 ? sourceData[0][(i / 2) + index] : sourceData[1][((i - 1) / 2) + index]) *
                                            32767.0F
                                    :
                                    sourceData[0][index + i] * 32767.0F
                    );
                    numberOfSamplesLoaded++;
                }
            }
        }
    }

    // Takes arrays of 32-bit integers (one per channel) and converts them to the internal
    // 16-bit based format we use
    public final void fillFromInts(int[][] sourceData, int index, int numberOfSamples) {
        if (status == 1) { // loading
            boolean isStereo = (channelConfiguration == 2);
            int numberOfValues = (isStereo ? numberOfSamples * 2 : numberOfSamples);

            if (loadMode == 4) { // stream mode
                ensureCapacity(numberOfValues);

                int capacity = streamSamples.length;
                for (int i = 0; i < numberOfValues; i++) {
                    // The short cast keeps only the low 16 bits of each int, so values are
                    // expected to be in 16-bit range already. Channels are interleaved as in
                    // fillFromFloats.
                    streamSamples[numberOfSamplesLoaded % capacity] = isStereo
                            ? (short) (i % 2 == 0 ? sourceData[0][(i / 2) + index] : sourceData[1][((i - 1) / 2) + index])
                            : (short) sourceData[0][index + i];
                    numberOfSamplesLoaded++;
                }
            } else {
                int currentBufferIndex = -1;
                short[] sampleBuffer = null;

                for (int i = 0; i < numberOfValues; i++) {
                    int requiredBufferIndex = numberOfSamplesLoaded / 4096;
                    if (requiredBufferIndex != currentBufferIndex) {
                        if (samples.size() > requiredBufferIndex) {
                            // buffer already exists
                            sampleBuffer = (short[]) samples.get(requiredBufferIndex);
                        } else {
                            // need to create a new buffer
                            sampleBuffer = new short[4096];
                            samples.add(sampleBuffer);
                        }
                        currentBufferIndex = requiredBufferIndex;
                    }

                    sampleBuffer[numberOfSamplesLoaded % 4096] = isStereo
                            ? (short) (i % 2 == 0 ? sourceData[0][(i / 2) + index] : sourceData[1][((i - 1) / 2) + index])
                            : (short) sourceData[0][index + i];
                    numberOfSamplesLoaded++;
                }
            }
        }
    }

    /**
     * Reports through the Android log only; it throws nothing, so the fill goes on.
     */
    public final void ensureCapacity(int numberOfValues) {
        if (numberOfValues > getWritableSpace()) {
            android.util.Log.e("AudioSource", "Attempt to add " + numberOfValues + " samples to the audio source. That would overwrite samples that has not been retrieved yet.");
        }
    }

    public final int getWritableSpace() {
        if (loadMode == 4) { // stream mode
            // Ring slots free to write, where every value up to the last retrieved frame counts as
            // reusable. For example, capacity 8192, stereo, highestFrameRetrieved 99 and 8000
            // values loaded give 200 + 8192 - 8000 = 392.
            return (highestFrameRetrieved + 1) * (channelConfiguration == 2 ? 2 : 1) +
                    streamSamples.length - numberOfSamplesLoaded;
        } else {
            // Outside stream mode blocks are added on demand, and -1 is returned.
            return -1;
        }
    }

    public final void reset() {
        // completely unloads and resets the audio source
        this.unloadPending = false;
        // Only the counters and flags change; the blocks and the ring stay allocated, and the next
        // load writes over them.
        status = 9;
        numberOfSamplesLoaded = 0;
        highestFrameRetrieved = -1;
    }

    public final void onLoadError(Exception e) {
        // called when loading completed unsuccessfully
        if (status == 8) {
            // Status 8 means an unload was asked for during the load, so the failure finishes that
            // unload; status 9 means it has already happened.
            reset();
            return;
        } else if (status == 9) {
            return;
        }

        // The -1 state is one that set2 accepts, so the source can be set up again after a
        // failure.
        status = -1;
        stream = null;

        // The error is reported only while listeners is set, and listeners is cleared afterwards,
        // so a repeated call does not report again.
        if (listeners != null) {
            // the listeners are only type-checked here
            for (Object listener : new ArrayList<Object>(listeners.listeners)) {
                AudioSourceListener audioSourceListener = (AudioSourceListener) listener;
            }
            MiscUtils.setCustomKey("audioSourceLoadedWithError", this.toString());
            // Error 16 records the exception and shows the audio data error to the user.
            AudioEngine2.reportError(16, new RuntimeException(e));
        }
        listeners = null;
    }

    public final void prepareWavWrite() {
        if (loadMode != 4) { // not stream mode
            // Only statuses 2 and 3 may be written; any other status, including a running load,
            // throws.
            if (status == 2 || status == 3) {
                // mark the audio source as being written
                this.status = 5;
            } else {
                throw new RuntimeException("Can't write as WAV an audio source that is not loaded. Status: " + status);
            }
        } else {
            android.util.Log.e("AudioSource", "Can't write as WAV an audio source set to LOAD_MODE_STREAM");
        }
    }

    public final void set2(String ID, int fileType, int fileLocation, String filename, String zipFilePath,
                   int channelConfiguration, int fileSampleRate, int memorySampleRate) {

        // init the audio source with the given informations to prepare it for loading

        if (this.status != 0 &&
                this.status != 3 &&
                this.status != 9 &&
                this.status != -1) {

            // Only statuses 0, 3, 9 and -1 may be set up again; in any other state, such as
            // loading, writing or unload pending (8), every field is left unchanged.
            android.util.Log.w("AudioSource", "Can't call set() on an audio source that has status " +
                    this.status + ". Current ID: " + this.sourceId + ", new ID: " + ID
            );
            return;
        }

        this.sourceId = ID;
        this.fileType = fileType;
        this.fileLocation = fileLocation;
        this.filename = filename;
        this.zipFilePath = zipFilePath;
        this.channelConfiguration = channelConfiguration;
        this.fileSampleRate = fileSampleRate;
        this.memorySampleRate = memorySampleRate;
        // The counters return to the empty state so the next load starts at position 0; loadMode,
        // samples and streamSamples keep their values.
        this.status = 0;
        this.unloadPending = false;
        this.stopPending = false;
        this.numberOfSamplesLoaded = 0;
        this.highestFrameRetrieved = -1;
    }

    public final void setLoadModeStatic() {
        // switches the load mode to static (2); not allowed for audio sources in stream mode

        if (loadMode != 4) {
            // The loader receives the same mode, so a load already in progress sees the change as
            // well.
            loadMode = 2;
            if (stream != null) {
                stream.loadMode = 2;
            }
        } else {
            android.util.Log.i("AudioSource", "Can't change load mode of an audio source that has its load mode set to LOAD_MODE_STREAM");
        }
    }

    public final void requestUnload() {
        // unloadPending is only read here: the status becomes 8, or the source is reset, only if
        // it was already true.
        boolean wasUnloadRequested = this.unloadPending;

        if (status == 1) { // loading
            if (wasUnloadRequested) {
                status = 8;
            }
            // A running load is always asked to stop, through the loader's cancelled flag or, when
            // there is no loader, through stopPending.
            if (stream != null) {
                stream.cancelled = true;
            } else {
                this.stopPending = true;
            }
        } else if (wasUnloadRequested &&
                (status == 0 ||
                        status == 3 ||
                        status == -1)
        ) {
            // Only statuses 0, 3 and -1 are reset here; a source at 5 is reset by writeWav when
            // its write ends.
            reset();
        }
    }

    public final void writeWav(FileOutputStream out) throws IOException {
        // writes the audio source as a WAV file to the given stream, then closes the stream

        if (status != 5) {
            // Unless a caller already set status 5, the check happens here and throws for a source
            // outside stream mode that is not loaded.
            prepareWavWrite();
        }

        // Data is read from the samples blocks only, and the value count is taken once before
        // writing starts.
        int numberOfSamples = numberOfSamplesLoaded;
        int currentBufferIndex = -1;
        short[] sampleBuffer = null;
        // The 1024-byte staging buffer is flushed after every 512 values, since each value adds
        // two bytes.
        byte[] outputBuffer = new byte[1024];
        int index = 0;

        try {
            // channelConfiguration 1 gives a mono header, and any other value gives stereo.
            writeWavHeader(channelConfiguration == 1 ? 1 : 2, memorySampleRate, numberOfSamples, outputBuffer);
            out.write(outputBuffer, 0, 44);

            for (int i = 0; i < numberOfSamples; i++) {
                int requiredBufferIndex = i / 4096;
                if (requiredBufferIndex != currentBufferIndex) {
                    sampleBuffer = (short[]) samples.get(requiredBufferIndex);
                    currentBufferIndex = requiredBufferIndex;
                }

                short sign_extended = sampleBuffer[i % 4096];
                // The low byte goes first. index is always even, so a value's two bytes never
                // straddle the buffer end.
                outputBuffer[index % 1024] = (byte) (sign_extended & 0x00FF);
                outputBuffer[(index + 1) % 1024] = (byte) ((sign_extended & 0xFF00) >>> 8);
                index += 2; // 2 bytes per 16-bit value

                if (index % 1024 == 0) {
                    out.write(outputBuffer);
                }
            }
            // Writes the remainder: 1000 values, for example, make 2000 bytes, written as one full
            // flush of 1024 and a final 976.
            out.write(outputBuffer, 0, index % 1024);

            // Either way the source leaves status 5, and an unload requested during the write is
            // carried out now.
            if (unloadPending) {
                reset();
            } else {
                status = 3;
            }
        } catch (IOException e) {
            // A write failure restores the status in the same way and closes the stream before the
            // exception is rethrown.
            if (unloadPending) {
                reset();
            } else {
                status = 3;
            }
            try {
                out.close();
            } catch (Exception ignore) {
            }
            throw e;
        }

        try {
            out.close();
        } catch (Exception ignore) {
        }
    }
}
