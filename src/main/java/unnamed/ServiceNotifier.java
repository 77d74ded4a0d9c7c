/*
 * Groups unrelated static helpers: integer truncation of doubles, directional focus geometry over
 * Rect values, a two-peak scale animator, an array resize, list-size checks, a start-of-day reset,
 * and a lazily found class loader of a named background thread. The settings part reads every
 * preference into the given AppInfo in loadSettings, saving language and note-name defaults the
 * first time they are missing. The three setters keep one AppInfo field and its stored preference
 * in step. isBetterFocusCandidate builds on isInDirectionBeam and getDistanceInDirection.
 * getDynamiteClassLoader is static synchronized, so its calls run one at a time while they fill
 * the two static fields.
 */
package unnamed;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.zalberio.completetrainerapps.App;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The settings store (called AppInfoStore by some callers): loads the plain preferences into
 * AppInfo and writes single settings back. The decompiled library helpers that share this file
 * (number conversion, focus search, size checks, dynamite loader) are called by no app code; the
 * ones that need classes missing from the program (JSON values, path data, components, coroutine
 * errors, commands) are left out.
 */
public final class ServiceNotifier {
    /**
     * Private so the class is used only through its static members.
     */
    private ServiceNotifier() {
    }
    /**
     * Thread found or started by getDynamiteClassLoader, cached so later calls skip the
     * thread-group search; it may be stored as null when none could be had.
     */
    public static Thread dynamiteThread;
    /**
     * Loader read from dynamiteThread; once non-null, getDynamiteClassLoader returns it at once.
     */
    public static ClassLoader classLoader;
    /**
     * Index i holds the upper-case hex digit for value i, e.g. 11 gives 'B'.
     */
    public static final char[] hexUpperDigits = { '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    /**
     * Same layout as hexUpperDigits but with lower-case letters, e.g. 11 gives 'b'.
     */
    public static final char[] hexLowerDigits = { '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * NaN, infinities and zero give 0; other values are truncated toward zero, reduced modulo 2^32
     * and narrowed to int, e.g. 4294967301.7 gives 5 and 3000000000.0 gives -1294967296.
     */
    public static int toInt32(double dval) {
        if(Double.isNaN(dval) || Double.isInfinite(dval) || dval == 0) {
            return 0;
        }

        // Java's % on doubles keeps the dividend's sign, so negative inputs stay negative, e.g.
        // -4294967297.0 gives -1.
        long longval = (long)(
                ((dval > 0.0) ? 1 : -1) * Math.floor(Math.abs(dval)) % 4294967296.0);

        // Narrowing a long keeps its low 32 bits, so results of 2^31 or more wrap to negative
        // values.
        return (int)longval;
    }

    /**
     * Truncates toward zero but stays a double: 2.7 gives 2.0, -2.7 gives -2.0, NaN gives 0, and
     * infinities and both zeros come back unchanged.
     */
    public static double toInteger(double dval) {
        if(Double.isNaN(dval)) {
            return 0;
        }

        if(Double.isInfinite(dval) || dval == 0) {
            return dval;
        }

        // Flooring the magnitude and reapplying the sign keeps -2.7 from being floored to -3.
        int sign = (dval > 0.0) ? 1 : -1;
        return sign*Math.floor(Math.abs(dval));
    }

    /**
     * Returns true only when the candidate overlaps the focused rect's beam and the current rect
     * does not. Left and right moves then always return true. Up and down moves return true at
     * once when the current rect is not wholly past the focused edge, and otherwise only when the
     * candidate's gap is smaller than the distance to the current rect's far edge.
     */
    public static boolean isBetterFocusCandidate(int direction,
                                                 Rect focusedRect,
                                                 Rect candidateRect,
                                                 Rect currentRect) {
        boolean candidateInDirection = isInDirectionBeam(direction, focusedRect, candidateRect);
        boolean currentInDirection = isInDirectionBeam(direction, focusedRect, currentRect);

        // the candidate has to be in the beam while the current one is not
        if (currentInDirection || !candidateInDirection) {
            return false;
        }

        // if the current one is not in the direction at all, the candidate wins
        switch (direction) {
            case View.FOCUS_LEFT:
                // Each case asks whether the current rect reaches back over the focused rect's
                // leading edge, e.g. for left, whether its right edge lies past focusedRect.left.
                if (focusedRect.left < currentRect.right) {
                    return true;
                }

                break;
            case View.FOCUS_UP:
                if (focusedRect.top < currentRect.bottom) {
                    return true;
                }

                break;
            case View.FOCUS_RIGHT:
                if (focusedRect.right > currentRect.left) {
                    return true;
                }

                break;
            case View.FOCUS_DOWN:
                if (focusedRect.bottom > currentRect.top) {
                    return true;
                }

                break;
            default:
                // Other direction values go to Logger2.argumentError; if control comes back, the
                // candidate is rejected.
                Logger2.argumentError("direction must be one of "
                        + "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                return false;
        }

        // for horizontal moves being in the beam is enough
        if (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) {
            // Example for down: focused bottom 100, current top 150 and bottom 300, candidate top
            // 120 gives a distance of 20 against a far edge of 200, so the candidate wins; a
            // candidate top of 400 gives 300 and loses.
            int distance = getDistanceInDirection(direction, focusedRect, candidateRect);

            int distanceToFarEdge;

            switch (direction) {
                case View.FOCUS_LEFT:
                    distanceToFarEdge = focusedRect.left - currentRect.left;

                    break;
                case View.FOCUS_UP:
                    distanceToFarEdge = focusedRect.top - currentRect.top;

                    break;
                case View.FOCUS_RIGHT:
                    distanceToFarEdge = currentRect.right - focusedRect.right;

                    break;
                case View.FOCUS_DOWN:
                    distanceToFarEdge = currentRect.bottom - focusedRect.bottom;

                    break;
                default:
                    Logger2.argumentError("direction must be one of "
                            + "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                    return false;
            }

            // Math.max(1, ...) means a far edge of zero or less still lets a touching candidate,
            // distance 0, win.
            if (distance >= Math.max(1, distanceToFarEdge)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Tests overlap on the axis across the move: vertical spans for left and right, horizontal
     * spans for up and down. Both comparisons are inclusive, so edges that only meet count, e.g.
     * focused top 0 bottom 50 and candidate top 50 bottom 80 is in the beam.
     */
    public static boolean isInDirectionBeam(int direction,
                                            Rect focusedRect,
                                            Rect candidateRect) {

        switch (direction) {
            case View.FOCUS_LEFT:
            case View.FOCUS_RIGHT:
                return candidateRect.bottom >= focusedRect.top &&
                        candidateRect.top <= focusedRect.bottom;
            case View.FOCUS_UP:
            case View.FOCUS_DOWN:
                return candidateRect.right >= focusedRect.left &&
                        candidateRect.left <= focusedRect.right;
            default:
                Logger2.argumentError("direction must be one of "
                        + "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                return false;
        }
    }

    /**
     * Returns a new array of exactly length elements, padding with 0f or cutting short as needed,
     * e.g. {1, 2, 3} with length 5 gives {1, 2, 3, 0, 0} and with length 2 gives {1, 2}.
     */
    public static float[] copyFloatArray(float[] floats, int length) {
        if (length < 0) {
            // A negative length goes to GmsUtils.negativeSize, and the caller gets null instead of
            // an array.
            GmsUtils.negativeSize();
            return null;
        }
        float[] tmp = new float[length];
        int copyLength = Math.min(length, floats.length);
        System.arraycopy(floats, 0, tmp, 0, copyLength);
        return tmp;
    }

    /**
     * Builds, without starting it, an animator that scales v on both axes from 1 to scaleFactor1
     * at 27.5% of the run, to scaleFactor2 at 69%, and back to 1 at the end. Both holders share
     * the same keyframe objects, so X and Y always match.
     */
    public static ObjectAnimator createPulseAnimator(View v,
                                                     float scaleFactor1,
                                                     float scaleFactor2) {

        // Keyframes for the scale properties
        Keyframe keyframeScale0 = Keyframe.ofFloat(0.0f, 1f);
        Keyframe keyframeScale1 = Keyframe.ofFloat(0.275f, scaleFactor1);
        Keyframe keyframeScale2 = Keyframe.ofFloat(0.690f, scaleFactor2);
        Keyframe keyframeScale3 = Keyframe.ofFloat(1f, 1f);

        PropertyValuesHolder pvhScaleX =
                PropertyValuesHolder.ofKeyframe(
                        "scaleX",
                        keyframeScale0,
                        keyframeScale1,
                        keyframeScale2,
                        keyframeScale3);

        PropertyValuesHolder pvhScaleY =
                PropertyValuesHolder.ofKeyframe(
                        "scaleY",
                        keyframeScale0,
                        keyframeScale1,
                        keyframeScale2,
                        keyframeScale3);

        ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(v, pvhScaleX, pvhScaleY);
        // With 544 ms the first peak lands at about 150 ms and the second at about 375 ms.
        scale.setDuration(544);

        return scale;
    }

    /**
     * True when the candidate lies further along the move than the focused rect. For left, its
     * left edge must be strictly left of the focused left edge, e.g. focused 100 to 200 and
     * candidate 50 to 150 qualifies, though the two overlap.
     */
    public static boolean isInDirection(int direction,
                                        Rect focusedRect,
                                        Rect candidateRect) {

        switch (direction) {
            case View.FOCUS_LEFT:
                return (focusedRect.right > candidateRect.right || focusedRect.left >= candidateRect.right) &&
                        focusedRect.left > candidateRect.left;

            case View.FOCUS_UP:
                return (focusedRect.bottom > candidateRect.bottom || focusedRect.top >= candidateRect.bottom) &&
                        focusedRect.top > candidateRect.top;

            case View.FOCUS_RIGHT:
                return (focusedRect.left < candidateRect.left || focusedRect.right <= candidateRect.left) &&
                        focusedRect.right < candidateRect.right;

            case View.FOCUS_DOWN:
                return (focusedRect.top < candidateRect.top || focusedRect.bottom <= candidateRect.top) &&
                        focusedRect.bottom < candidateRect.bottom;
            default:
                Logger2.argumentError("direction must be one of "
                        + "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                return false;
        }
    }

    /**
     * Gap from the focused rect's leading edge to the candidate's near edge, clamped at 0 so
     * overlapping rects count as touching, e.g. moving up with focused top 100 and candidate
     * bottom 80 gives 20, while a bottom of 120 gives 0.
     */
    public static int getDistanceInDirection(int direction,
                                             Rect focusedRect,
                                             Rect candidateRect)
    {

        switch (direction) {
            case View.FOCUS_LEFT:
                return Math.max(0, focusedRect.left - candidateRect.right);
            case View.FOCUS_UP:
                return Math.max(0, focusedRect.top - candidateRect.bottom);
            case View.FOCUS_RIGHT:
                return Math.max(0, candidateRect.left - focusedRect.right);

            case View.FOCUS_DOWN:
                return Math.max(0, candidateRect.top - focusedRect.bottom);
            default:
                Logger2.argumentError("direction must be one of "
                        + "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                return 0;
        }
    }

    /**
     * Distance between the two centres across the move axis, with integer halving, e.g. moving
     * left with focused top 0 height 100 (centre 50) and candidate top 70 height 21 (centre 80)
     * gives 30.
     */
    public static int getOrthogonalDistance(int direction,
                                            Rect focusedRect,
                                            Rect candidateRect) {

        switch (direction) {
            case View.FOCUS_LEFT:
            case View.FOCUS_RIGHT:
                return Math.abs((focusedRect.top + (focusedRect.height() / 2)) -
                        (candidateRect.top + (candidateRect.height() / 2)));
            case View.FOCUS_UP:
            case View.FOCUS_DOWN:
                return Math.abs((focusedRect.left + (focusedRect.width() / 2)) -
                        (candidateRect.left + (candidateRect.width() / 2)));
            default:
                Logger2.argumentError("direction must be one of "
                        + "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                return 0;
        }
    }

    /**
     * Fills each settings field of appInfo from preferences. Language must be resolved before note
     * names and chord note names, since their first-run defaults come from appInfo.language.
     * List-style settings are stored as strings and parsed with Integer.parseInt, so a non-numeric
     * stored value throws NumberFormatException.
     */
    public static void loadSettings(AppInfo appInfo) {
        int previousTheme = appInfo.theme;
        appInfo.theme = Integer.parseInt(App.getStringPref("theme", "0"));

        // A null default tells a missing preference apart from a stored one; a missing value is
        // derived and saved, so later loads read it back.
        String language = App.getStringPref("language", null);
        if(language == null) {
            // Maps the device locale to a language code, e.g. fr gives 1, pt with country BR gives
            // 6 while other Portuguese falls to 0, and both id and in give 12.
            Locale locale = Locale.getDefault();

            String localeg = locale.getLanguage(),
                    country = locale.getCountry();

            int defaultLanguage;

            if(localeg.equals("fr")) {
                defaultLanguage = 1;
            } else if(localeg.equals("de")) {
                defaultLanguage = 3;
            } else if(localeg.equals("id") || localeg.equals("in")) {
                defaultLanguage = 12;
            } else if(localeg.equals("it")) {
                defaultLanguage = 13;
            } else if(localeg.equals("es")) {
                defaultLanguage = 2;
            } else if(localeg.equals("nl")) {
                defaultLanguage = 14;
            } else if(localeg.equals("pl")) {
                defaultLanguage = 7;
            } else if(localeg.equals("pt") && country.equals("BR")) {
                defaultLanguage = 6;
            } else if(localeg.equals("uk")) {
                defaultLanguage = 9;
            } else if(localeg.equals("ru")) {
                defaultLanguage = 10;
            } else {
                defaultLanguage = 0;
            }

            // Saved as a string to match the parseInt read on later loads.
            App.setStringPref("language", "" + defaultLanguage);
            appInfo.language = defaultLanguage;
        } else {
            appInfo.language = Integer.parseInt(language);
        }

        String noteNames = App.getStringPref("note_names", null);
        // The default follows the language code, e.g. 3 gives 3 and 6 gives 5; codes 5 and 11 can
        // only come from a stored language value, as the locale mapping never yields them.
        if(noteNames == null) {
            int defaultNoteNames;
            switch (appInfo.language) {
                case 1:
                    defaultNoteNames = 1;
                    break;
                case 3:
                case 5:
                case 7:
                    defaultNoteNames = 3;
                    break;
                case 6:
                    defaultNoteNames = 5;
                    break;
                case 2:
                case 11:
                case 13:
                    defaultNoteNames = 4;
                    break;
                case 9:
                    defaultNoteNames = 9;
                    break;
                case 10:
                    defaultNoteNames = 10;
                    break;
                default:
                    defaultNoteNames = 0;
                    break;
            }

            App.setStringPref("note_names", "" + defaultNoteNames);
            appInfo.noteNames = defaultNoteNames;
        } else {
            appInfo.noteNames = Integer.parseInt(noteNames);
        }

        String chordNoteNames = App.getStringPref("chord_note_names", null);
        // Only language codes 3 and 7 get 3; all others get 0.
        if(chordNoteNames == null) {
            int defaultChordNoteNames;
            switch (appInfo.language) {
                case 3: // Deutsch
                case 7: // Polska
                    defaultChordNoteNames = 3;
                    break;
                default:
                    defaultChordNoteNames = 0;
                    break;
            }

            App.setStringPref("chord_note_names", "" + defaultChordNoteNames);
            appInfo.chordNoteNames = defaultChordNoteNames;
        } else {
            appInfo.chordNoteNames = Integer.parseInt(chordNoteNames);
        }

        appInfo.freeProgression = App.getBooleanPref("free_progression", false);

        // Read as a string and parsed, matching setSoundBank, which stores it through
        // setStringPref.
        appInfo.soundBank = Integer.parseInt(App.getStringPref("sound_bank", "0"));

        // Read as an int, unlike most settings here, matching the setIntPref write in
        // setRandomSoundBankFrequency.
        appInfo.randomSoundBankFrequency = App.getIntPref("random_sound_bank_frequency", 1);
        appInfo.randomExcludedSoundBanks = App.getStringPref("random_excluded_sound_banks", "");

        appInfo.playNotesInSpellingDrills = App.getBooleanPref("play_notes_in_spelling_drills", true);

        appInfo.intervalSustainMode = Integer.parseInt(App.getStringPref("interval_sustain_mode", "0"));
        appInfo.chordSustainMode = Integer.parseInt(App.getStringPref("chord_sustain_mode", "0"));

        appInfo.stopTheSoundWhenAQuestionEnds = Integer.parseInt(App.getStringPref("stop_the_sound_when_a_question_ends", "0"));

        appInfo.autoGoToNextQuestion = App.getBooleanPref("auto_go_to_next_question", false);

        appInfo.displaySchoolHomeCustomization = App.getBooleanPref("display_school_home_customization", true);
        appInfo.displaySchoolLeaderboards = App.getBooleanPref("display_school_leaderboards", true);

        appInfo.leaderboards = App.getBooleanPref("leaderboards", false);

        appInfo.cloudSync = App.getBooleanPref("cloud_sync", false);

        appInfo.useLowLatencyModeIfPossible = App.getBooleanPref("use_low_latency_mode_if_possible", true);
        appInfo.audioBufferSizeMultiplier = Integer.parseInt(App.getStringPref("audio_buffer_size_multiplier", "1"));

        appInfo.useAutomaticLatencyTuningIfPossible = App.getBooleanPref("use_automatic_latency_tuning_if_possible", true);

        appInfo.useMultipleAudioOutputs = App.getBooleanPref("use_multiple_audio_outputs", false);

        MiscUtils.setCustomKey("Settings", appInfo.toString());
        // Lets a running activity see that the settings were reloaded
        appInfo.configVersion++;
    }

    /**
     * Each setter updates the AppInfo held by App.instance, then the stored preference with the
     * same type loadSettings reads, so a later reload returns the same value.
     */
    public static void setLeaderboards(boolean enabled) {
        App.instance.appInfo.leaderboards = enabled;
        App.setBooleanPref("leaderboards", enabled);
    }

    /**
     * Stored as an int preference, not a string.
     */
    public static void setRandomSoundBankFrequency(int frequency) {
        App.instance.appInfo.randomSoundBankFrequency = frequency;
        App.setIntPref("random_sound_bank_frequency", frequency);
    }

    /**
     * Stored as a string so the parseInt read in loadSettings accepts it.
     */
    public static void setSoundBank(int soundBank) {
        App.instance.appInfo.soundBank = soundBank;
        App.setStringPref("sound_bank", "" + soundBank);
    }

    /**
     * Moves calendar to the start of its current day, leaving date fields alone, e.g. 14:35:12.250
     * becomes 00:00:00.000.
     */
    public static void clearTimeOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Finds or creates a dynamiteLoader thread group under the main thread's group and a
     * GmsDynamite thread inside it, then returns that thread's context class loader. Returns null
     * when no thread could be had; since nothing is cached as found then, a later call searches
     * again.
     */
    public static synchronized ClassLoader getDynamiteClassLoader() {
        if(classLoader == null) {
            Thread backgroundThread = dynamiteThread;
            if(backgroundThread == null) {
                ThreadGroup threadGroup = Looper.getMainLooper().getThread().getThreadGroup();

                if(threadGroup != null) {
                    // Locking Void.class also serialises this search with any other code that
                    // locks the same shared class object.
                    synchronized (Void.class) {
                        try {
                            // enumerate copies at most groups.length entries, so the loop is
                            // bounded by the count read here.
                            int groupCount = threadGroup.activeGroupCount();
                            ThreadGroup[] groups = new ThreadGroup[groupCount];

                            threadGroup.enumerate(groups);
                            ThreadGroup loaderGroup = null;
                            for (int i = 0; i < groupCount; i++) {
                                if ("dynamiteLoader".equals(groups[i].getName())) {
                                    loaderGroup = groups[i];
                                    break;
                                }
                            }

                            if (loaderGroup == null) {
                                // Made a child of the main thread's group so a later search finds
                                // it by name.
                                loaderGroup = new ThreadGroup(threadGroup, "dynamiteLoader");
                            }

                            int threadCount = loaderGroup.activeCount();
                            Thread[] threads = new Thread[threadCount];

                            loaderGroup.enumerate(threads);
                            for (int i = 0; i < threadCount; i++) {
                                if ("GmsDynamite".equals(threads[i].getName())) {
                                    backgroundThread = threads[i];
                                    break;
                                }
                            }

                            if (backgroundThread == null) {
                                backgroundThread = new BackgroundThread(loaderGroup, "GmsDynamite");
                                // The context loader is set to null before start; the loader read
                                // back later is whatever the thread holds at that time.
                                backgroundThread.setContextClassLoader(null);
                                backgroundThread.start();
                            }
                        } catch (SecurityException exc) {
                            Log.w("DynamiteLoaderV2CL",
                                    "Failed to enumerate thread/threadgroup " + exc.getMessage());
                        }
                    }
                }

                // Cached even when null, and a null thread ends this call with null.
                dynamiteThread = backgroundThread;
                if(backgroundThread == null) {
                    return null;
                }
            }

            // dynamiteThread equals backgroundThread here, either read from the cache or stored
            // just above; if the read fails, classLoader stays null and a later call retries only
            // this step.
            synchronized (backgroundThread) {
                try {
                    classLoader = dynamiteThread.getContextClassLoader();
                } catch (SecurityException exc1) {
                    Log.w("DynamiteLoaderV2CL",
                            "Failed to get thread context classloader " + exc1.getMessage());
                }
            }
        }

        return classLoader;
    }

    /**
     * Passes limit, the actual size, str and a phrase to GmsUtils.countError when the size
     * differs, e.g. limit 2 with 3 elements reports.
     */
    public static void requireExactSize(List list,
                                        int limit,
                                        String str)
    {
        if(list.size() != limit) {
            GmsUtils.countError(limit, list.size(), str, " operation requires ");
        }
    }

    /**
     * Reports only when the list is shorter than size; an equal size passes.
     */
    public static void requireMinSize(List list, int size, String str) {
        if(list.size() < size) {
            GmsUtils.countError(size,list.size(), str, " operation requires at least ");
        }
    }

    /**
     * Unlike the other two checks, the size comes first and the list last; an equal size passes.
     */
    public static void requireMaxSize(int size, String str, ArrayList list) {
        if (list.size() > size) {
            GmsUtils.countError(size, list.size(), str, " operation requires at most ");
        }
    }
}
