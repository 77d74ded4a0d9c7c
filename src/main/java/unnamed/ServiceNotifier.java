package unnamed;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.zalberio.completetrainerapps.App;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import kotlinx.coroutines.internal.DiagnosticCoroutineContextException;
import kotlinx.coroutines.internal.ExceptionSuccessfullyProcessed;

/**
 * Abstract only for getName and createIntent; everything else is a static helper that needs no
 * instance.
 */
public abstract class ServiceNotifier {
    public static Thread dynamiteThread;
    public static ClassLoader classLoader;
    /**
     * Lookup table indexed by a nibble value 0 to 15, giving the upper-case hex digit.
     */
    public static final char[] hexUpperDigits = { '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    /**
     * Same table with lower-case letters.
     */
    public static final char[] hexLowerDigits = { '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static final Feature holderValue = new Feature();
    /**
     * One-element array wrapping holderValue, for callers that take an array.
     */
    public static final Feature[] holderValues = { holderValue };

    /**
     * Values of different classes are never equal. Null-like values of the same class always are.
     * Objects and arrays compare by identity, not by content.
     */
    public static boolean equalValues(JsonElement jsonElement0, JsonElement jsonElement1) {
        if(!jsonElement0.getClass().equals(jsonElement1.getClass())) {
            return false;
        }

        if(jsonElement0 instanceof JsNull || jsonElement0 instanceof NullValue) {
            return true;
        }

        if(jsonElement0 instanceof JsonNumber) {
            // NaN is unequal to everything, itself included. Double.equals would otherwise report
            // NaN equal to NaN.
            if(Double.isNaN(jsonElement0.getDouble()) || Double.isNaN(jsonElement1.getDouble())) {
                return false;
            }

            // Double.equals tells 0.0 and -0.0 apart, so those two numbers compare unequal here.
            return jsonElement0.getDouble().equals(jsonElement1.getDouble());
        }

        if(jsonElement0 instanceof JsonString) {
            return jsonElement0.getString().equals(jsonElement1.getString());
        }

        if(jsonElement0 instanceof JsonBoolean) {
            return jsonElement0.getBoolean().equals(jsonElement1.getBoolean());
        }

        return jsonElement0 == jsonElement1;
    }

    /**
     * Truncates toward zero, then wraps into 32 bits. NaN, the infinities and zero give 0. For
     * example, 3000000000.7 truncates to 3000000000, and the int cast keeps the low 32 bits,
     * giving -1294967296. -1.5 gives -1.
     */
    public static int toInt32(double dval) {
        if(Double.isNaN(dval) || Double.isInfinite(dval) || dval == 0) {
            return 0;
        }

        // The modulo keeps the magnitude below 2^32 so the long cast cannot saturate. The sign
        // survives because % keeps the dividend's sign.
        long longval = (long)(
                ((dval > 0.0) ? 1 : -1) * Math.floor(Math.abs(dval)) % 4294967296.0);

        return (int)longval;
    }

    /**
     * Truncates toward zero without wrapping: -2.7 gives -2.0. NaN gives 0. The infinities and
     * both zeros come back unchanged, so -0.0 stays -0.0.
     */
    public static double toInteger(double dval) {
        if(Double.isNaN(dval)) {
            return 0;
        }

        if(Double.isInfinite(dval) || dval == 0) {
            return dval;
        }

        int sign = (dval > 0.0) ? 1 : -1;
        return sign*Math.floor(Math.abs(dval));
    }

    /**
     * NULL becomes Java null. Objects become HashMaps, arrays become ArrayLists, and numbers
     * become Double. Anything whose getDouble is NaN falls back to its string form.
     */
    public static Object toJavaObject(JsonElement j0) {
        if(JsonElement.NULL.equals(j0)) {
            return null;
        }
        if(JsonElement.EMPTY_STRING.equals(j0)) {
            return "";
        }
        if(j0 instanceof JsonObject) {
            return toJavaMap((JsonObject)j0);
        }
        if(j0 instanceof JsonArray) {
            ArrayList al = new ArrayList();
            JsonArray arr = (JsonArray)j0;

            for(int i = 0; i < arr.length(); i++) {
                if (i >= arr.length()) {
                    throw new NoSuchElementException("Out of bounds index: " + i);
                }
                Object o = toJavaObject(arr.get(i));
                // Null elements are dropped, so the list can be shorter than the array and later
                // indices shift down.
                if (o != null) {
                    al.add(o);
                }
            }

            return al;
        }

        if(!j0.getDouble().isNaN()) {
            return j0.getDouble();
        }
        return j0.getString();
    }

    /**
     * Entries whose value converts to null are left out of the map.
     */
    public static HashMap toJavaMap(JsonObject j0) {
        HashMap m0 = new HashMap();
        // Iterates a snapshot of the keys, so a change to properties during conversion cannot
        // disturb the loop.
        for(Object entry : new ArrayList<>(j0.properties.keySet())) {
            String key = (String) entry;
            Object o = toJavaObject(j0.get(key));
            if (o != null) {
                m0.put(key, o);
            }
        }

        return m0;
    }

    /**
     * Counts executed instructions in "runtime.counter". The limit is 1,000,000. Past that the
     * counter is not written back, and a state error is reported.
     */
    public static void incrementRuntimeCounter(ActionHolder dh) {
        // Goes through toInt32, so a stored value that is not an integer is truncated before it is
        // compared.
        int current = toInt32(dh.getVariable("runtime.counter").getDouble() + 1);

        if(current <= 1000000) {
            dh.setVariable("runtime.counter", new JsonNumber((double) current));
        } else {
            Logger2.stateError("Instructions allowed exceeded");
        }
    }

    /**
     * Returns true only when the candidate lies in the focus beam and the current best does not.
     * For vertical moves there is a further distance check.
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
                Logger2.argumentError("direction must be one of "
                        + "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                return false;
        }

        // for horizontal moves being in the beam is enough
        if (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) {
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

            // The candidate loses once its gap reaches the current rect's far-edge distance. The
            // floor of 1 makes a gap of 0 win even when the current rect's far edge lies level
            // with or behind the focused edge.
            if (distance >= Math.max(1, distanceToFarEdge)) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when the two rects overlap on the axis perpendicular to the move. Edges are inclusive,
     * so rects that only touch still count. For example, a focused top of 100 and a candidate
     * bottom of 100 are in the beam.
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
     * Compares only each segment's command type and parameter count, never the values. If either
     * array is null the result is false, even when both are.
     */
    public static boolean haveSameCommands(PathSegment[] first, PathSegment[] second) {
        if (first != null && second != null) {
            if (first.length != second.length) {
                return false;
            } else {
                for (int i = 0; i < first.length; ++i) {
                    if (first[i].type != second[i].type || first[i].params.length != second[i].params.length) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }


    /**
     * Truncates or zero-pads to exactly length elements: {1,2} with length 4 gives {1,2,0,0}. A
     * negative length is reported and yields null.
     */
    public static float[] copyFloatArray(float[] floats, int length) {
        if (length < 0) {
            GmsUtils.negativeSize();
            return null;
        }
        float[] tmp = new float[length];
        int copyLength = Math.min(length, floats.length);
        System.arraycopy(floats, 0, tmp, 0, copyLength);
        return tmp;
    }

    public static ServiceComponent createComponent(String myLabel, String myVersion) {
        final ComponentInfo component = new ComponentInfo(myLabel, myVersion);
        final ComponentBuilder builder = ServiceComponent.builder(ComponentInfo.class);
        builder.type = 1;
        builder.factory = new ProviderFactory(0, component);
        return builder.build();
    }

    /*
     * Simple path data parser. It doesn't handle SVG-style arcs.
     */
    public static PathSegment[] parsePathData(String pathData) {
        // Index 0 is taken to be the first command letter, so the search for the next letter
        // starts at 1.
        int start = 0;
        int end = 1;

        ArrayList<PathSegment> segments = new ArrayList<>();
        while (end < pathData.length()) {
            // move to the next command letter; 'e' and 'E' belong to exponents
            while (end < pathData.length()) {
                char c = pathData.charAt(end);
                // (c - 'Z') * (c - 'A') <= 0 holds exactly for c in 'A'..'Z'. For 'C' it is (-23)
                // * 2 = -46. The same test covers lower case.
                if (((c - 'Z') * (c - 'A') <= 0 || (c - 'z') * (c - 'a') <= 0) && c != 'e' && c != 'E') {
                    break;
                }
                end++;
            }
            String s = pathData.substring(start, end).trim();
            if (!s.isEmpty()) {
                float[] r;

                if ((s.charAt(0) == 'z') || (s.charAt(0) == 'Z')) {
                    // No values for (z|Z)
                    r = new float[0];
                } else {
                    try {
                        // Every number needs at least one character, so s.length() slots can never
                        // overflow.
                        float[] results = new float[s.length()];
                        int count = 0;
                        // Starts at 1 to skip the command letter.
                        int startPosition = 1;
                        while (startPosition < s.length()) {
                            int endPosition = startPosition;
                            boolean afterExponent = false;
                            boolean seenDot = false;
                            boolean endOfNumber = false;
                            boolean nextStartsHere = false;

                            // find where the current number ends
                            for (; endPosition < s.length(); endPosition++) {
                                char current = s.charAt(endPosition);
                                boolean wasAfterExponent = afterExponent;
                                afterExponent = false;
                                switch (current) {
                                    case ' ':
                                    case ',':
                                        endOfNumber = true;
                                        break;
                                    case '-':
                                        // a minus starts a new number unless it follows an exponent
                                        if (endPosition != startPosition && !wasAfterExponent) {
                                            endOfNumber = true;
                                            nextStartsHere = true;
                                        }
                                        break;
                                    case '.':
                                        if (!seenDot) {
                                            seenDot = true;
                                        } else {
                                            // a second dot starts a new number
                                            endOfNumber = true;
                                            nextStartsHere = true;
                                        }
                                        break;
                                    case 'e':
                                    case 'E':
                                        afterExponent = true;
                                        break;
                                    default:
                                        break;
                                }
                                if (endOfNumber) {
                                    break;
                                }
                            }

                            if (startPosition < endPosition) {
                                // A malformed number throws here. The whole parse then returns
                                // null rather than a partial path.
                                results[count] = Float.parseFloat(s.substring(startPosition, endPosition));
                                count++;
                            }

                            if (nextStartsHere) {
                                // The separator is itself the first character of the next number.
                                // For example, "3-4" yields 3 and -4, and "1.5.5" yields 1.5 and
                                // .5. Exponents like "1e-5" stay whole.
                                startPosition = endPosition;
                            } else {
                                startPosition = endPosition + 1;
                            }
                        }
                        r = copyFloatArray(results, count);
                    } catch (NumberFormatException e) {
                        ErrorLogger.error(StringUtils.concat("error in parsing \"", s, "\""), e);
                        return null;
                    }
                }
                segments.add(new PathSegment(s.charAt(0), r));
            }
            start = end;
            end++;
        }
        // A lone command letter in the final position, such as a trailing "z", ends the loop
        // before it is added, so it is appended here with no values. An empty string yields an
        // empty array.
        if ((end - start == 1) && (start < pathData.length())) {
            float[] r = new float[0];
            segments.add(new PathSegment(pathData.charAt(start), r));
        }

        PathSegment[] segmentsArray = segments.toArray(new PathSegment[0]);

        return segmentsArray;
    }

    /**
     * Builds a new array holding one new PathSegment per source segment. The source array is not
     * shared.
     */
    public static PathSegment[] copyPath(PathSegment[] src) {
        PathSegment[] copy = new PathSegment[src.length];
        for (int i = 0; i < src.length; i++) {
            copy[i] = new PathSegment(src[i]);
        }
        return copy;
    }

    public static ServiceComponent createContextComponent(String label, ContextProvider provider) {
        final ComponentBuilder builder = ServiceComponent.builder(ComponentInfo.class);
        builder.type = 1;
        // The built component requires a Context dependency.
        builder.add(DependencyRef.required(Context.class));
        builder.factory = new ContextFactory(7, label, provider);
        return builder.build();
    }

    public abstract String getName();

    public abstract Intent createIntent();

    public static ObjectAnimator createPulseAnimator(View v,
                                                     float scaleFactor1,
                                                     float scaleFactor2) {

        // Keyframes for the scale properties
        Keyframe keyframeScale0 = Keyframe.ofFloat(0.0f, 1f);
        // Scale reaches scaleFactor1 at 27.5% and scaleFactor2 at 69%, then returns to 1, so the
        // view always ends at its normal size. With 544 ms these points fall near 150 ms and 375
        // ms.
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

        // The same keyframes as X, so the view scales uniformly.
        PropertyValuesHolder pvhScaleY =
                PropertyValuesHolder.ofKeyframe(
                        "scaleY",
                        keyframeScale0,
                        keyframeScale1,
                        keyframeScale2,
                        keyframeScale3);

        ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(v, pvhScaleX, pvhScaleY);
        scale.setDuration(544);

        return scale;
    }

    /**
     * Offers e to every registered handler in order. A handler throwing
     * ExceptionSuccessfullyProcessed ends processing at once, and the thread handler is never
     * called.
     */
    public static final void handleCoroutineException(
            CoroutineScopeContext context,
            Throwable e) {
        for(CoroutineErrorHandler handler: (List<CoroutineErrorHandler>) CoroutineHandlers.handlers) {
            try {
                // lets the catch of the checked exception below compile
                if (false) {
                    throw (ExceptionSuccessfullyProcessed) null;
                }
                handler.handleException(e);
            } catch (ExceptionSuccessfullyProcessed processed) {
                return;
            } catch (Throwable handlingError) {
                Throwable reported = e;
                // If a handler rethrew e itself, e is reported unwrapped. Any other failure is
                // wrapped, with e attached as suppressed. Either way the loop moves on to the next
                // handler.
                if(e != handlingError) {
                    reported = new RuntimeException("Exception while trying to handle coroutine exception", handlingError);
                    MessageLogger.addSuppressed(reported, e);
                }

                Thread currentThread = Thread.currentThread();
                Thread.UncaughtExceptionHandler handlerExc = currentThread.getUncaughtExceptionHandler();
                handlerExc.uncaughtException(currentThread, reported);
            }
        }

        try {
            // Attaches the coroutine context for diagnostics. A failure here must not block the
            // final report, so it is ignored.
            MessageLogger.addSuppressed(e, new DiagnosticCoroutineContextException(context));
        } catch (Throwable e1) {
        }

        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler handlerExc1 = thread.getUncaughtExceptionHandler();
        // getUncaughtExceptionHandler falls back to the thread group when the thread has no
        // handler of its own.
        handlerExc1.uncaughtException(thread, e);
    }

    /**
     * For LEFT, the candidate's left edge must lie strictly left of the focused left edge. Its
     * right edge must also be left of the focused right edge, or at or before the focused left
     * edge. The other directions mirror this.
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
     * Size of the gap between the near edges along the move. It is 0 when the rects overlap or the
     * candidate lies behind.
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
     * Distance between the two centers on the perpendicular axis. The integer halving rounds each
     * center down.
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

    public static void loadSettings(AppInfo appInfo) {
        String tag = SettingsConstants.TAG;
        int previousTheme = appInfo.theme;
        // Stored values are numeric strings. A non-numeric value makes parseInt throw.
        appInfo.theme = Integer.parseInt(App.getStringPref("theme", "0"));

        String language = App.getStringPref("language", null);
        // First run only: derives a language from the system locale and stores it, so later runs
        // read the stored choice.
        if(language == null) {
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

            App.setStringPref("language", "" + defaultLanguage);
            appInfo.language = defaultLanguage;
        } else {
            appInfo.language = Integer.parseInt(language);
        }

        String noteNames = App.getStringPref("note_names", null);
        if(noteNames == null) {
            int defaultNoteNames;
            // The defaults depend on appInfo.language, so the language has to be resolved first.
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

            // Stored the same way as the other defaults, so later runs skip this branch.
            App.setStringPref("chord_note_names", "" + defaultChordNoteNames);
            appInfo.chordNoteNames = defaultChordNoteNames;
        } else {
            appInfo.chordNoteNames = Integer.parseInt(chordNoteNames);
        }

        appInfo.freeProgression = App.getBooleanPref("free_progression", false);

        appInfo.soundBank = Integer.parseInt(App.getStringPref("sound_bank", "0"));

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

        // Records the whole resolved settings string once all fields are loaded.
        MiscUtils.setCustomKey("Settings", appInfo.toString());
    }

    public static void setLeaderboards(boolean enabled) {
        String tag = SettingsConstants.TAG;
        App.instance.appInfo.leaderboards = enabled;
        // Updates the in-memory value and the stored preference together, so the running app and
        // the next start agree.
        App.setBooleanPref("leaderboards", enabled);
    }

    public static void setRandomSoundBankFrequency(int frequency) {
        String tag = SettingsConstants.TAG;
        App.instance.appInfo.randomSoundBankFrequency = frequency;
        App.setIntPref("random_sound_bank_frequency", frequency);
    }

    public static void setSoundBank(int soundBank) {
        String tag = SettingsConstants.TAG;
        App.instance.appInfo.soundBank = soundBank;
        // Stored as a string because loadSettings reads it with getStringPref and parseInt.
        App.setStringPref("sound_bank", "" + soundBank);
    }

    /**
     * Resets to midnight of the same date. HOUR_OF_DAY is used so the result does not depend on
     * AM_PM.
     */
    public static void clearTimeOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Cached for the process. A null result is not cached, so each later call retries.
     */
    public static synchronized ClassLoader getDynamiteClassLoader() {
        if(classLoader == null) {
            Thread backgroundThread = dynamiteThread;
            if(backgroundThread == null) {
                ThreadGroup threadGroup = Looper.getMainLooper().getThread().getThreadGroup();

                if(threadGroup != null) {
                    // A class-wide lock, so the search or creation of the group and thread runs
                    // one caller at a time. This holds even against code outside this method that
                    // also locks Void.class.
                    synchronized (Void.class) {
                        try {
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
                                // Created under the main thread's group, so later searches from
                                // this method find it there.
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
                                // Started with a null context class loader, which is the value
                                // read back below.
                                backgroundThread.setContextClassLoader(null);
                                backgroundThread.start();
                            }
                        } catch (SecurityException exc) {
                            Log.w("DynamiteLoaderV2CL",
                                    "Failed to enumerate thread/threadgroup " + exc.getMessage());
                        }
                    }
                }

                // The thread is cached before its loader is read, so a retry reuses it instead of
                // searching again.
                dynamiteThread = backgroundThread;
                if(backgroundThread == null) {
                    return null;
                }
            }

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
     * The three size checks report through countError with the expected bound first.
     * requireMaxSize takes its arguments in a different order from the other two.
     */
    public static void requireExactSize(List list,
                                        int limit,
                                        String str)
    {
        if(list.size() != limit) {
            GmsUtils.countError(limit, list.size(), str, " operation requires ");
        }
    }

    public static void requireMinSize(List list, int size, String str) {
        if(list.size() < size) {
            GmsUtils.countError(size,list.size(), str, " operation requires at least ");
        }
    }

    public static void requireMaxSize(int size, String str, ArrayList list) {
        if (list.size() > size) {
            GmsUtils.countError(size, list.size(), str, " operation requires at most ");
        }
    }

    public static boolean isNonNegativeInteger(JsonElement tag) {
        if(tag == null) return false;
        boolean result = true;

        Double aDouble = tag.getDouble();
        // Rejects NaN, negatives and fractions: 3.0 passes, 2.5 and -1.0 do not.
        if(aDouble.isNaN() || aDouble < 0 || !aDouble.equals(Math.floor(aDouble))) {
            result = false;
        }

        return result;
    }

    /**
     * A null or empty id is reported as unsupported. A non-numeric id makes parseInt throw. An
     * unknown id reports an error and returns null.
     */
    public static Command getCommandById(String commandId) {
        Command command = null;

        if(commandId != null && !commandId.isEmpty()) {
            int id = Integer.parseInt(commandId);
            command = (Command) Command.byId.get(id);
        }

        if(command != null) {
            return command;
        } else {
            Logger2.argumentError(StringUtils.join("Unsupported commandId ", commandId));
            return null;
        }
    }
}
