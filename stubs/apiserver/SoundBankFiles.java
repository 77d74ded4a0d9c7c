package apiserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import unnamed.SoundBankUtil;

/**
 * Stand-in for the sound bank downloads and previews that the app fetches from its file hosts
 * (SoundBankDownloadThread, DeferredAction), which cannot be had: placeholder files made here, never
 * fetched. A bank archive ("com.zalberio.completeeartrainer.soundbank.<name>[.48].<version>") is a
 * ZIP of stored entries "<name>/<octave>_<n>.wav" (octaves 1-6, n 0 = C ... 11 = B), each one plain
 * sine tone at the note's pitch (A4 = 440 Hz), 0.8 s, 16-bit, at the archive's rate (48000 Hz for
 * ".48", else 44100) with the bank's channel count (SOUND_BANK_FORMATS); a stored entry
 * "<name>/padding" of zeros brings the archive to exactly the size the app checks
 * (SOUND_BANK_SIZES_44100/48000). A preview "<name>/<level>" is a WAV of three tones (C, E, G of
 * octave level + 2).
 */
final class SoundBankFiles {
    private static final int PREVIEW_RATE = 44100;

    private SoundBankFiles() {
    }

    /**
     * Answers GET /soundbanks/<archive file> and GET /preview/<name>/<level> (404 for unknown files);
     * true when the path is one of these hosts'.
     */
    static boolean serve(HttpExchange exchange, String path, String method) throws IOException {
        byte[] wav = null;
        int bank = -1;
        if (path.startsWith("/soundbanks/") && method.equals("GET")) {
            bank = bankOfArchive(path.substring("/soundbanks/".length()));
        } else if (path.startsWith("/preview/") && method.equals("GET")) {
            String[] parts = path.substring("/preview/".length()).split("/");
            wav = parts.length == 2 && parts[1].matches("[0-9]{1,3}") ? preview(parts[0], Integer.parseInt(parts[1])) : null;
        } else {
            return false;
        }
        if (bank == -1 && wav == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            int rate = path.contains(".48.") ? 48000 : 44100;
            exchange.getResponseHeaders().set("Content-Type", wav != null ? "audio/wav" : "application/zip");
            exchange.sendResponseHeaders(200, wav != null ? wav.length : SoundBankUtil.getSoundBankFileSize(bank, rate));
            try (OutputStream out = exchange.getResponseBody()) {
                if (wav != null) {
                    out.write(wav);
                } else {
                    writeArchive(bank, rate, out);
                }
            }
        }
        exchange.close();
        return true;
    }

    /** The bank id of this archive file name, or -1 when it names no current bank archive. */
    static int bankOfArchive(String fileName) {
        for (int id = 1; id < SoundBankUtil.SOUND_BANK_NAMES.length; id++) {
            for (int rate : new int[] {44100, 48000}) {
                if (fileName.equals(SoundBankUtil.soundBankFileName(id, SoundBankUtil.SOUND_BANK_VERSIONS[id], rate))) {
                    return id;
                }
            }
        }
        return -1;
    }

    /** Writes the archive of this bank at this rate: SoundBankUtil.getSoundBankFileSize bytes. */
    static void writeArchive(int bank, int rate, OutputStream out) throws IOException {
        long size = SoundBankUtil.getSoundBankFileSize(bank, rate);
        CountingStream counter = new CountingStream(null);
        writeArchive(bank, rate, 0, counter);
        writeArchive(bank, rate, size - counter.count, out);
    }

    private static void writeArchive(int bank, int rate, long padding, OutputStream out) throws IOException {
        String name = SoundBankUtil.SOUND_BANK_NAMES[bank];
        int channels = SoundBankUtil.SOUND_BANK_FORMATS[bank];
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.setMethod(ZipOutputStream.STORED);
        for (int octave = 1; octave <= 6; octave++) {
            for (int n = 0; n < 12; n++) {
                double[] pitch = {440 * Math.pow(2, ((octave - 4) * 12 + n - 9) / 12.0)};
                byte[] wav = wav(pitch, 0.8, rate, channels);
                CRC32 crc = new CRC32();
                crc.update(wav);
                putStored(zip, name + "/" + octave + "_" + n + ".wav", wav.length, crc.getValue());
                zip.write(wav);
                zip.closeEntry();
            }
        }
        byte[] zeros = new byte[65536];
        CRC32 crc = new CRC32();
        for (long left = padding; left > 0; left -= zeros.length) {
            crc.update(zeros, 0, (int) Math.min(left, zeros.length));
        }
        putStored(zip, name + "/padding", padding, crc.getValue());
        for (long left = padding; left > 0; left -= zeros.length) {
            zip.write(zeros, 0, (int) Math.min(left, zeros.length));
        }
        zip.closeEntry();
        zip.finish();
        zip.flush();
    }

    private static void putStored(ZipOutputStream zip, String entryName, long size, long crc) throws IOException {
        ZipEntry entry = new ZipEntry(entryName);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(size);
        entry.setCompressedSize(size);
        entry.setCrc(crc);
        entry.setTime(315964800000L + 86400000L); // a fixed date, so that every build is the same
        zip.putNextEntry(entry);
    }

    /** The preview of this bank and level (1 to SOUND_BANK_LEVELS), or null when there is none. */
    static byte[] preview(String name, int level) {
        for (int id = 0; id < SoundBankUtil.SOUND_BANK_NAMES.length; id++) {
            if (SoundBankUtil.SOUND_BANK_NAMES[id].equals(name) && level >= 1 && level <= SoundBankUtil.SOUND_BANK_LEVELS[id]) {
                double c = 440 * Math.pow(2, ((level + 2 - 4) * 12 - 9) / 12.0);
                return wav(new double[] {c, c * Math.pow(2, 4 / 12.0), c * Math.pow(2, 7 / 12.0)}, 0.4, PREVIEW_RATE, 1);
            }
        }
        return null;
    }

    /** 16-bit PCM WAV: one tone per pitch, one after the other, each seconds long with short fades. */
    private static byte[] wav(double[] pitches, double seconds, int rate, int channels) {
        int frames = (int) Math.round(seconds * rate);
        int fade = rate / 200;
        int dataBytes = pitches.length * frames * channels * 2;
        byte[] wav = new byte[44 + dataBytes];
        writeHeader(wav, rate, channels, dataBytes);
        int at = 44;
        for (double pitch : pitches) {
            for (int i = 0; i < frames; i++) {
                double gain = Math.min(1.0, Math.min(i, frames - 1 - i) / (double) fade);
                short v = (short) Math.round(16000 * gain * Math.sin(2 * Math.PI * pitch * i / rate));
                for (int c = 0; c < channels; c++) {
                    wav[at++] = (byte) v;
                    wav[at++] = (byte) (v >> 8);
                }
            }
        }
        return wav;
    }

    private static void writeHeader(byte[] wav, int rate, int channels, int dataBytes) {
        put(wav, 0, "RIFF");
        putInt(wav, 4, 36 + dataBytes, 4);
        put(wav, 8, "WAVEfmt ");
        putInt(wav, 16, 16, 4);
        putInt(wav, 20, 1, 2); // PCM
        putInt(wav, 22, channels, 2);
        putInt(wav, 24, rate, 4);
        putInt(wav, 28, rate * channels * 2, 4);
        putInt(wav, 32, channels * 2, 2);
        putInt(wav, 34, 16, 2);
        put(wav, 36, "data");
        putInt(wav, 40, dataBytes, 4);
    }

    private static void put(byte[] bytes, int at, String ascii) {
        for (int i = 0; i < ascii.length(); i++) {
            bytes[at + i] = (byte) ascii.charAt(i);
        }
    }

    private static void putInt(byte[] bytes, int at, int value, int length) {
        for (int i = 0; i < length; i++) {
            bytes[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** Counts the bytes written, passing them on when it has a stream. */
    private static final class CountingStream extends OutputStream {
        final OutputStream out;
        long count;

        CountingStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            count++;
            if (out != null) {
                out.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            count += len;
            if (out != null) {
                out.write(b, off, len);
            }
        }

        @Override
        public void flush() throws IOException {
            if (out != null) {
                out.flush();
            }
        }
    }
}
