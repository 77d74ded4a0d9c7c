package unnamed;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jflac.ChannelData;
import org.jflac.FLACDecoder;
import org.jflac.frame.Frame;
import org.jflac.metadata.StreamInfo;

/**
 * Loads one AudioSource on its own thread (AudioEngine.addAudioSource starts it). The file is
 * found by source.fileLocation: 0 a path, 1 an APK asset, 2 the entry zipFilePath of the archive
 * filename in the files dir (sound banks), 3 a file under the cache dir (piano WAV cache). The
 * file type is 0 WAV (16-bit PCM) or 1 FLAC. In stream mode (4) the samples go into the source's
 * ring and the loader waits for the mixer to free room; otherwise the whole file is loaded.
 * A piano note decoded from its FLAC asset is written to the WAV cache afterwards.
 */
public final class AudioSourceLoader implements Runnable {
    public final AudioSource source;
    /** The source's load mode; AudioSource.setLoadModeStatic changes it while loading. */
    public volatile int loadMode;
    /** Frames read per step. */
    public final int chunkFrames;
    /** Set by AudioSource.requestUnload: the load stops at the next step. */
    public volatile boolean cancelled;

    public AudioSourceLoader(AudioSource source, int loadMode, int chunkFrames) {
        this.source = source;
        this.loadMode = loadMode;
        this.chunkFrames = Math.max(chunkFrames, 256);
    }

    /** Thrown inside the loader when cancelled is seen. */
    private static final class Cancelled extends IOException {
    }

    @Override
    public void run() {
        ZipFile zip = null;
        InputStream in = null;
        try {
            if (source.stopPending) {
                throw new Cancelled();
            }
            Context context = AudioEngine2.getContext();
            switch (source.fileLocation) {
                case 1:
                    in = context.getAssets().open(source.filename);
                    break;
                case 2:
                    zip = new ZipFile(new File(context.getFilesDir(), source.filename));
                    ZipEntry entry = zip.getEntry(source.zipFilePath);
                    if (entry == null) {
                        throw new IOException("No entry " + source.zipFilePath + " in " + source.filename);
                    }
                    in = zip.getInputStream(entry);
                    break;
                case 3:
                    in = new FileInputStream(new File(context.getCacheDir(), source.filename));
                    break;
                default:
                    in = new FileInputStream(source.filename);
                    break;
            }
            in = new BufferedInputStream(in, 16384);
            if (source.fileType == 1) {
                decodeFlac(in);
            } else {
                readWav(in);
            }
            finishLoad();
        } catch (Exception e) {
            if (e instanceof Cancelled || cancelled) {
                // A requested stop is no load error: an unload in progress (status 8) completes,
                // a plain stop leaves the source reloadable.
                if (source.status == 8) {
                    source.reset();
                } else if (source.status == 1) {
                    source.status = -1;
                }
                source.stream = null;
            } else {
                source.onLoadError(e);
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Decodes a 16-bit FLAC stream frame by frame and hands each block to addFrames. When the
     * source wants another rate than the file's (48000 Hz piano assets in a 44100 Hz engine), each
     * channel goes through a SincResampler first.
     */
    private void decodeFlac(InputStream in) throws IOException {
        FLACDecoder decoder = new FLACDecoder(in);
        decoder.readMetadata();
        StreamInfo info = decoder.getStreamInfo();
        if (info == null || info.getBitsPerSample() != 16 || info.getChannels() < 1 || info.getChannels() > 2) {
            throw new IOException("Only 16-bit mono or stereo FLAC is supported: " + source.filename);
        }
        int channels = info.getChannels();
        double factor = (double) source.memorySampleRate / source.fileSampleRate;
        SincResampler[] resamplers = null;
        if (source.fileSampleRate != source.memorySampleRate) {
            resamplers = new SincResampler[channels];
            for (int c = 0; c < channels; c++) {
                resamplers[c] = new SincResampler(factor, factor);
            }
        }
        int[][] frames = new int[channels][];
        Frame frame;
        while ((frame = decoder.readNextFrame()) != null) {
            ChannelData[] data = decoder.getChannelData();
            for (int c = 0; c < channels; c++) {
                frames[c] = data[c].getOutput();
            }
            if (resamplers == null) {
                addFrames(frames, frame.header.blockSize);
            } else {
                addResampled(resamplers, factor, frames, frame.header.blockSize, false);
            }
        }
        if (resamplers != null) {
            addResampled(resamplers, factor, frames, 0, true);
        }
    }

    /** Resamples count frames per channel (the end of the stream flushes) and adds the result. */
    private void addResampled(SincResampler[] resamplers, double factor, int[][] frames, int count, boolean end)
            throws IOException {
        int[][] out = new int[resamplers.length][];
        int outCount = 0;
        for (int c = 0; c < resamplers.length; c++) {
            float[] input = new float[count];
            for (int i = 0; i < count; i++) {
                input[i] = frames[c][i];
            }
            // Room for all the output the buffered and the new input can give in one call.
            float[] output = new float[(int) ((count + resamplers[c].bufferSize) * factor) + 16];
            outCount = resamplers[c].resample(factor, input, count, end, output, output.length).outputCount;
            out[c] = new int[outCount];
            for (int i = 0; i < outCount; i++) {
                out[c][i] = Math.max(-32768, Math.min(32767, Math.round(output[i])));
            }
        }
        if (outCount > 0) {
            addFrames(out, outCount);
        }
    }

    /** Reads a RIFF/WAVE file with 16-bit PCM data, chunk by chunk. */
    private void readWav(InputStream in) throws IOException {
        byte[] header = new byte[12];
        readFully(in, header, 12);
        if (header[0] != 'R' || header[1] != 'I' || header[2] != 'F' || header[3] != 'F'
                || header[8] != 'W' || header[9] != 'A' || header[10] != 'V' || header[11] != 'E') {
            throw new IOException("Not a WAV file: " + source.filename);
        }
        int channels = 0;
        byte[] chunkHeader = new byte[8];
        while (true) {
            readFully(in, chunkHeader, 8);
            long size = littleEndian(chunkHeader, 4, 4);
            String id = new String(chunkHeader, 0, 4, "US-ASCII");
            if (id.equals("fmt ")) {
                byte[] fmt = new byte[(int) size];
                readFully(in, fmt, fmt.length);
                int format = (int) littleEndian(fmt, 0, 2);
                channels = (int) littleEndian(fmt, 2, 2);
                int bits = (int) littleEndian(fmt, 14, 2);
                // 0xFFFE is WAVE_FORMAT_EXTENSIBLE, also used for plain PCM.
                if ((format != 1 && format != 0xFFFE) || bits != 16 || channels < 1 || channels > 2) {
                    throw new IOException("Only 16-bit PCM mono or stereo WAV is supported: " + source.filename);
                }
                if ((size & 1) != 0) {
                    skipFully(in, 1);
                }
            } else if (id.equals("data")) {
                if (channels == 0) {
                    throw new IOException("WAV data before its format: " + source.filename);
                }
                readPcm(in, size, channels);
                return;
            } else {
                skipFully(in, size + (size & 1));
            }
        }
    }

    private void readPcm(InputStream in, long dataBytes, int channels) throws IOException {
        int frameBytes = channels * 2;
        long framesLeft = dataBytes / frameBytes;
        byte[] bytes = new byte[chunkFrames * frameBytes];
        int[][] frames = new int[channels][chunkFrames];
        while (framesLeft > 0) {
            int count = (int) Math.min(chunkFrames, framesLeft);
            int read = readUpTo(in, bytes, count * frameBytes) / frameBytes;
            if (read <= 0) {
                // A file cut short keeps what was read.
                return;
            }
            for (int i = 0; i < read; i++) {
                for (int c = 0; c < channels; c++) {
                    int at = i * frameBytes + c * 2;
                    frames[c][i] = (short) ((bytes[at] & 0xFF) | (bytes[at + 1] << 8));
                }
            }
            addFrames(frames, read);
            framesLeft -= read;
        }
    }

    /**
     * Hands count frames (one int array per channel) to the source, converting mono to stereo or
     * stereo to mono when the file differs from source.channelConfiguration. In stream mode it
     * first waits until the mixer has freed enough room in the ring.
     */
    private void addFrames(int[][] frames, int count) throws IOException {
        boolean stereo = source.channelConfiguration == 2;
        int[][] data;
        if (stereo) {
            data = frames.length == 2 ? frames : new int[][] {frames[0], frames[0]};
        } else if (frames.length == 1) {
            data = frames;
        } else {
            int[] mono = new int[count];
            for (int i = 0; i < count; i++) {
                mono[i] = (frames[0][i] + frames[1][i]) / 2;
            }
            data = new int[][] {mono};
        }
        int values = stereo ? count * 2 : count;
        if (source.loadMode == 4) {
            if (values > source.streamSamples.length) {
                throw new IOException("Chunk larger than the stream ring of " + source.filename);
            }
            while (source.getWritableSpace() < values) {
                if (cancelled) {
                    throw new Cancelled();
                }
                try {
                    Thread.sleep(2L);
                } catch (InterruptedException e) {
                    throw new Cancelled();
                }
            }
        }
        if (cancelled) {
            throw new Cancelled();
        }
        source.fillFromInts(data, 0, count);
    }

    /**
     * The source is complete (status 3). A piano note decoded from FLAC is written to
     * <cacheDir>/audio<rate>/<bank>/<note>.wav, through a "_" marker file, and the next missing
     * piano note is preloaded.
     */
    private void finishLoad() throws IOException {
        if (cancelled) {
            throw new Cancelled();
        }
        source.stream = null;
        boolean writeCache = source.fileType == 1 && source.fileLocation == 1 && source.loadMode != 4
                && source.listeners != null;
        if (!writeCache) {
            source.status = 3;
        } else {
            source.status = 2;
            AudioEngine engine = source.listeners;
            // "audio/piano/3_0.flac" is cached as "audio48000/piano/3_0.wav".
            String name = source.filename.substring("audio/".length(), source.filename.length() - ".flac".length());
            File wav = new File(AudioEngine2.getContext().getCacheDir(), engine.cacheDirName + "/" + name + ".wav");
            File marker = new File(wav.getPath() + "_");
            File dir = wav.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            try {
                source.writeWav(new FileOutputStream(marker));
                if (!marker.renameTo(wav)) {
                    marker.delete();
                }
            } catch (IOException e) {
                marker.delete();
            }
            engine.preloadPianoSamples();
        }
        if (source.unloadPending) {
            source.requestUnload();
        }
    }

    private static long littleEndian(byte[] bytes, int offset, int length) {
        long value = 0L;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    private static int readUpTo(InputStream in, byte[] buffer, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int read = in.read(buffer, total, length - total);
            if (read < 0) {
                break;
            }
            total += read;
        }
        return total;
    }

    private static void readFully(InputStream in, byte[] buffer, int length) throws IOException {
        if (readUpTo(in, buffer, length) < length) {
            throw new IOException("Unexpected end of audio file");
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new IOException("Unexpected end of audio file");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
