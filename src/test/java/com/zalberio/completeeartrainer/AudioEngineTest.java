/*
 * Tests the audio path at three points. The full app plays a drill question, and the PCM written
 * to the shadow AudioTrack is captured and analysed. The engine loads a piano note at 44100 Hz,
 * resamples it and caches it to disk. A note is also loaded from a sound-bank zip built by the
 * test itself. Pitch checks run a Goertzel filter over 72 piano keys and compare the set of
 * strongest keys with the notes expected. Loading and mixing run on other threads, so every test
 * polls with sleeps and bounded loops.
 */
package com.zalberio.completeeartrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.drills.IntervalRecognitionFragment;
import com.zalberio.musictheory.Note;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import unnamed.AudioEngine;
import unnamed.AudioSource;
import unnamed.MultiTypeHolder;
import unnamed.SoundBankUtil;
import unnamed.TipManager;

/** B7: the notes of a question are decoded, mixed and written to the AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    @Test
    public void firstQuestionOfAFreeIntervalDrillIsWrittenWithItsTwoPitches() throws Exception {
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AudioTrack track = App.instance.audioSession.outputTrack.audioTrack;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // A one-element array, so the listener lambda can update it: the time at which everything
        // written so far would have finished playing.
        long[] due = {0};
        // The shadow's writes return at once; waiting out each buffer's play time here keeps the
        // mixer at the pace of a device, where the blocking write does that.
        ShadowAudioTrack.addAudioDataListener((written, data, format) -> {
            // Other tracks' writes are ignored.
            if (written != track) return;
            synchronized (pcm) {
                // The listener runs on the mixer's thread while the test thread reads, so both
                // sides lock the stream.
                pcm.write(data, 0, data.length);
            }
            long now = System.nanoTime();
            // Every 4 bytes is one frame, as the decoding below reads them. For example, 19200
            // bytes at 48000 Hz is 4800 frames, or 100 ms. Taking the max with now keeps a late
            // write from using up time that has already passed.
            due[0] = Math.max(due[0], now) + data.length / 4 * 1_000_000_000L / format.getSampleRate();
            LockSupport.parkNanos(due[0] - now);
        });
        TipManager.showTip("wizard_sound_drill", true, 1, true); // a user who has seen the wizard
        MultiTypeHolder.showDrill(113, 0, null); // classic level 1, chapter 1: interval recognition
        ShadowLooper.idleMainLooper();
        // Drops anything written before Start, so only the question's notes are analysed.
        synchronized (pcm) {
            pcm.reset();
        }
        // The click helper returns false when no visible view has the text, so a missing button
        // fails here.
        assertTrue(click(activity.getWindow().getDecorView(), activity.getString(R.string.drill_button_start)));
        ShadowLooper.idleMainLooper();
        IntervalRecognitionFragment drill = (IntervalRecognitionFragment) activity.currentFragment;
        // Keys have the form octave_number. Because they sit in a set, a unison collapses to one
        // key, and only one strongest pitch is then asked for.
        Set<String> asked = new HashSet<>(Arrays.asList(key(drill.currentIntervalRootNote), key(drill.currentIntervalTopNote)));
        float[] left = new float[0];
        int lastSound = -1;
        // Until the notes have played out: 0.5 s of silence after sound (10 s at most).
        for (int wait = 0; wait < 100 && (lastSound < 0 || left.length - lastSound < 24000); wait++) {
            Thread.sleep(100);
            byte[] bytes;
            synchronized (pcm) {
                bytes = pcm.toByteArray();
            }
            left = new float[bytes.length / 4];
            for (int i = 0; i < left.length; i++) {
                // Reads the left sample as little-endian signed 16-bit: the low byte is masked and
                // the high byte keeps its sign. For example, bytes 0x00 and 0x80 give -32768.
                left[i] = (short) ((bytes[4 * i] & 0xFF) | (bytes[4 * i + 1] << 8));
                if (left[i] != 0) lastSound = i;
            }
        }
        // Assumes the app's track runs at 48000 Hz.
        assertEquals("the strongest piano pitches in the written PCM", asked, strongestPitches(left, 48000, asked.size()));
    }

    @Test
    public void pianoFlacIsResampledFor44100AndCachedThere() throws Exception {
        AudioEngine engine = new AudioEngine(44100, false, 1, false, false, 0);
        AudioSource a4 = engine.getNoteSource(new Note(6, 0, 4), engine.createSession());
        waitLoaded(a4);
        // 0.8 s at 48000 Hz becomes 0.8 s at 44100 Hz, stereo.
        assertEquals(0.8 * 44100 * 2, a4.numberOfSamplesLoaded, 200);
        float[] left = new float[a4.numberOfSamplesLoaded / 2];
        // Samples are held in chunks of 4096 shorts, interleaved stereo, and left is the even
        // index 2i. For example, i = 3000 is index 6000, which is chunk 1 at offset 1904.
        for (int i = 0; i < left.length; i++) left[i] = ((short[]) a4.samples.get(2 * i / 4096))[2 * i % 4096];
        assertEquals(new HashSet<>(Arrays.asList("4_9")), strongestPitches(left, 44100, 1));
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "audio44100/piano/4_9.wav");
        // The cache file is written after loading, so this waits up to 2 s for it.
        for (int i = 0; i < 100 && !cached.exists(); i++) Thread.sleep(20);
        assertTrue(cached.exists());
    }

    @Test
    public void soundBankNotesLoadFromTheBankArchive() throws Exception {
        AudioEngine engine = new AudioEngine(48000, false, 1, false, false, 1); // guitar
        // The archive is named and placed where the engine looks for bank 1 at 48000 Hz.
        File archive = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                SoundBankUtil.soundBankFileName(1, SoundBankUtil.SOUND_BANK_VERSIONS[1], 48000));
        // 480 samples is 10 ms of a 440 Hz sine at 48000 Hz, with peak 10000.
        short[] tone = new short[480];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 48000));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("guitar/4_9.wav"));
            // A 44-byte WAV header followed by 2 bytes per sample.
            byte[] wav = new byte[44 + tone.length * 2];
            AudioSource.writeWavHeader(1, 48000, tone.length, wav);
            for (int i = 0; i < tone.length; i++) {
                wav[44 + 2 * i] = (byte) tone[i];
                wav[45 + 2 * i] = (byte) (tone[i] >> 8);
            }
            zip.write(wav);
        }
        AudioSource a4 = engine.getNoteSource(new Note(6, 0, 4), engine.createSession());
        waitLoaded(a4);
        assertEquals(tone.length, a4.numberOfSamplesLoaded);
        // An exact sample match shows the note was taken unchanged, since the archive rate equals
        // the engine rate.
        assertEquals(tone[100], a4.streamSamples[100]);
        AudioSource missing = engine.getNoteSource(new Note(1, 0, 4), engine.createSession());
        // Polls up to 2 s for status -1 on a note the zip lacks.
        for (int i = 0; i < 100 && missing.status != -1; i++) Thread.sleep(20);
        assertEquals("a note missing from the archive is a load error", -1, missing.status);
    }

    private static void waitLoaded(AudioSource source) throws InterruptedException {
        // Polls up to 5 s until status is 2, 3 or 5, the statuses counted here as loaded.
        for (int i = 0; i < 250 && source.status != 2 && source.status != 3 && source.status != 5; i++) Thread.sleep(20);
        assertTrue("not loaded: " + source, source.status == 2 || source.status == 3 || source.status == 5);
    }

    private static String key(Note note) {
        return note.getSoundingOctave() + "_" + note.getNumber();
    }

    /** The count piano keys (octaves 1-6) whose pitch is strongest in the samples (Goertzel). */
    private static Set<String> strongestPitches(float[] x, int rate, int count) {
        List<double[]> powers = new ArrayList<>();
        for (int octave = 1; octave <= 6; octave++) {
            for (int n = 0; n < 12; n++) {
                // Angular step per sample for the key. With n = 9 in octave 4 the exponent is 0,
                // giving 440 Hz, so n counts semitones from C.
                double w = 2 * Math.PI * 440 * Math.pow(2, ((octave - 4) * 12 + n - 9) / 12.0) / rate;
                double s1 = 0, s2 = 0;
                for (float v : x) {
                    // The Goertzel recurrence runs over all samples, and the line after the loops
                    // turns the last two states into that frequency's power.
                    double s = v + 2 * Math.cos(w) * s1 - s2;
                    s2 = s1;
                    s1 = s;
                }
                powers.add(new double[] {s1 * s1 + s2 * s2 - 2 * Math.cos(w) * s1 * s2, octave, n});
            }
        }
        powers.sort((a, b) -> Double.compare(b[0], a[0]));
        Set<String> keys = new HashSet<>();
        // Sorted by power from high to low; zero-power keys are skipped, so silence yields fewer
        // than count keys.
        for (int i = 0; i < count && powers.get(i)[0] > 0; i++) keys.add((int) powers.get(i)[1] + "_" + (int) powers.get(i)[2]);
        return keys;
    }

    /**
     * Depth-first search that clicks the first visible TextView whose text matches exactly, then
     * stops.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
