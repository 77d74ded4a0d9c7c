/*
 * Holds static helpers of four kinds: cache files kept in an "instrument" folder, lenient message
 * formatting, lookups of resource strings for chord, interval, key and scale names, and a
 * cloud-save path for three data slots. getDataJsonString builds an upload payload with keys
 * "Slot0" to "Slot2" from local preferences. mergeSlotData folds one downloaded slot back into
 * those preferences. onSlotsSynced runs after a successful sync: it stores each slot's dataUID and
 * turns pending mustReset flags into reset markers. All of these share the dataUID_SlotN,
 * lastResetUID_SlotN and mustReset_SlotN preference keys. Two cached lookups, the instant-app
 * answer and the reflective Theme.rebase method, live in static fields.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.util.Log;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.musictheory.Interval;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract only because of the five hooks at the end; every helper is static and is called without
 * an instance.
 */
public abstract class MiscHelpers {
    /**
     * Application context that instantAppCache was computed for; isInstantApp2 reuses the cached
     * answer only while the same context is passed in.
     */
    public static Context appContext;
    /**
     * Last instant-app answer, or null while nothing has been computed or during a recomputation.
     */
    public static Boolean instantAppCache;
    /**
     * Theme.rebase found by reflection on API 23 to 28. It stays null when the lookup fails, and
     * is set back to null after a failed invoke so later calls skip it.
     */
    public static Method rebaseMethod;
    /**
     * Set after the first lookup attempt whether or not it succeeded, so getDeclaredMethod runs at
     * most once per process.
     */
    public static boolean rebaseLookedUp;
    /**
     * Lock for rebaseLookedUp and rebaseMethod inside rebaseTheme.
     */
    public static final Object monitor = new Object();

    /**
     * Overwrites fileName inside the cache folder with data encoded as UTF-8. It does nothing when
     * the folder cannot be created or either argument is null, and write errors are swallowed, so
     * callers get no signal of failure.
     */
    public static final void writeCacheFile(String fileName, String data) {
        File directory = getCacheDirectory();
        if (directory != null && fileName != null && data != null) {
            File file = new File(directory, fileName);
            // Opening the stream truncates any existing file. A failure during write can leave a
            // short file behind; readCacheJson deletes such a file when it fails to parse it.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                byte[] bytes = data.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                fos.write(bytes);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fills each "%s" in template, in order, with the next argument and appends any leftover
     * arguments in brackets. Placeholders left without an argument stay as literal "%s". Example:
     * "a %s b %s" with [1] gives "a 1 b %s", and "a %s b" with [1, 2] gives "a 1 b [2]". template
     * and args must be non-null.
     */
    public static String formatMessage(String template, Object... args) {
        int i = 0;
        // First pass turns every argument into a String and writes it back into args, so the
        // caller's array holds strings afterwards.
        for (int index = 0; index < args.length; index++) {
            Object arg = args[index];
            String argString;
            if (arg == null) {
                argString = "null";
            } else {
                // A toString that throws does not abort the formatting; the argument is replaced
                // by a description of the failure instead.
                try {
                    argString = arg.toString();
                } catch (Exception e) {
                    // Fallback identity text of the form class name, "@", identity hash in hex,
                    // the same shape as Object.toString.
                    String objectToString = StringUtils.concat(arg.getClass().getName(), "@",
                            Integer.toHexString(System.identityHashCode(arg)));
                    // The warning goes to a fixed java.util.logging logger name, not this class's
                    // name.
                    Logger.getLogger("com.google.common.base.Strings")
                            .logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                            "Exception during lenientFormat for ".concat(objectToString), e);
                    // Example: a Foo whose toString throws IllegalStateException becomes
                    // "<Foo@1a2b threw java.lang.IllegalStateException>", with the
                    // package-qualified class names.
                    argString = "<" + objectToString + " threw " + e.getClass().getName() + ">";
                }
            }
            args[index] = argString;
        }
        // Capacity is only a sizing hint: template length plus 16 characters per argument.
        StringBuilder builder = new StringBuilder(template.length() + args.length * 16);
        int templateStart = 0;
        while (i < args.length) {
            // The search starts just past the previous placeholder, so text already copied is
            // never searched again.
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i]);
            i++;
            // Skips the two characters of "%s".
            templateStart = placeholderStart + 2;
        }
        // Copies the rest of the template, including any "%s" that had no argument.
        builder.append(template, templateStart, template.length());
        // i stops below args.length only when the template ran out of placeholders. Those
        // arguments are then listed after the text, separated by ", ".
        if (i < args.length) {
            builder.append(" [");
            builder.append(args[i]);
            for (int rest = i + 1; rest < args.length; rest++) {
                builder.append(", ");
                builder.append(args[rest]);
            }
            builder.append(']');
        }
        return builder.toString();
    }

    /**
     * The boolean from File.delete is ignored, so a missing file or a failed delete passes
     * silently.
     */
    public static final void deleteCacheFile(String fileName) {
        File directory = getCacheDirectory();
        if (directory != null && fileName != null) {
            new File(directory, fileName).delete();
        }
    }

    /**
     * Inversion codes 0 to 3 map to the root position and the first to third inversion strings;
     * any other code gives an empty string. When stripCurlyBraces is true, every "{" and "}" is
     * removed, so a resource like "{1st} inversion" becomes "1st inversion".
     */
    public static String getChordInversionName(int chordInversion, Resources r, boolean stripCurlyBraces) {
        String name;
        if (chordInversion == 0) {
            name = r.getString(R.string.chord_root_position);
        } else if (chordInversion == 1) {
            name = r.getString(R.string.chord_1st_inversion);
        } else if (chordInversion == 2) {
            name = r.getString(R.string.chord_2nd_inversion);
        } else if (chordInversion != 3) {
            name = "";
        } else {
            name = r.getString(R.string.chord_3rd_inversion);
        }
        if (stripCurlyBraces) {
            return name.replace("{", "").replace("}", "");
        }
        return name;
    }

    /**
     * Goes through AppCompatResources instead of the context, which also inflates vector drawables
     * on older platform versions.
     */
    public static Drawable getDrawableForContext(Context context, int drawableId) {
        return androidx.appcompat.content.res.AppCompatResources.getDrawable(context, drawableId);
    }

    /**
     * Returns the "instrument" subfolder of FacebookSdk's application cache directory and creates
     * it on first use. It returns null only when the folder is missing and mkdirs fails; every
     * cache helper here treats null as "skip silently".
     */
    public static final File getCacheDirectory() {
        File cacheDir = com.facebook.FacebookSdk.getApplicationContext().getCacheDir();
        File directory = new File(cacheDir, "instrument");
        if (!directory.exists() && !directory.mkdirs()) {
            return null;
        }
        return directory;
    }

    /**
     * Builds a full interval name from getNumber, which counts from zero (0 unison, 7 octave, 8
     * ninth), and getQuality, whose codes are 0 perfect, 1 minor, 2 major, 3 diminished, 4
     * augmented. Numbers above 8 or below 0 fall back to the short form. Example: number 4 with
     * quality 0 gives the perfect-fifth string; number 10 with quality 2 gives the short major
     * string formatted with "11".
     */
    public static String getIntervalName(Interval interval, Resources r) {
        String name;
        switch (interval.getNumber()) {
            // Numbers 0, 3, 4 and 7 accept only perfect, diminished and augmented; a minor or
            // major code on them yields an empty string.
            case 0:
                int quality = interval.getQuality();
                if (quality != 0) {
                    if (quality != 3) {
                        if (quality != 4) {
                            name = "";
                            break;
                        } else {
                            name = r.getString(R.string.interval_unison_augmented);
                            break;
                        }
                    } else {
                        name = r.getString(R.string.interval_unison_diminished);
                        break;
                    }
                } else {
                    name = r.getString(R.string.interval_unison_perfect);
                    break;
                }
            // Numbers 1, 2, 5, 6 and 8 accept minor, major, diminished and augmented; perfect (0)
            // on them yields an empty string.
            case 1:
                int quality2 = interval.getQuality();
                if (quality2 != 1) {
                    if (quality2 != 2) {
                        if (quality2 != 3) {
                            if (quality2 != 4) {
                                name = "";
                                break;
                            } else {
                                name = r.getString(R.string.interval_second_augmented);
                                break;
                            }
                        } else {
                            name = r.getString(R.string.interval_second_diminished);
                            break;
                        }
                    } else {
                        name = r.getString(R.string.interval_second_major);
                        break;
                    }
                } else {
                    name = r.getString(R.string.interval_second_minor);
                    break;
                }
            case 2:
                int quality3 = interval.getQuality();
                if (quality3 != 1) {
                    if (quality3 != 2) {
                        if (quality3 != 3) {
                            if (quality3 != 4) {
                                name = "";
                                break;
                            } else {
                                name = r.getString(R.string.interval_third_augmented);
                                break;
                            }
                        } else {
                            name = r.getString(R.string.interval_third_diminished);
                            break;
                        }
                    } else {
                        name = r.getString(R.string.interval_third_major);
                        break;
                    }
                } else {
                    name = r.getString(R.string.interval_third_minor);
                    break;
                }
            case 3:
                int quality4 = interval.getQuality();
                if (quality4 != 0) {
                    if (quality4 != 3) {
                        if (quality4 != 4) {
                            name = "";
                            break;
                        } else {
                            name = r.getString(R.string.interval_fourth_augmented);
                            break;
                        }
                    } else {
                        name = r.getString(R.string.interval_fourth_diminished);
                        break;
                    }
                } else {
                    name = r.getString(R.string.interval_fourth_perfect);
                    break;
                }
            case 4:
                int quality5 = interval.getQuality();
                if (quality5 != 0) {
                    if (quality5 != 3) {
                        if (quality5 != 4) {
                            name = "";
                            break;
                        } else {
                            name = r.getString(R.string.interval_fifth_augmented);
                            break;
                        }
                    } else {
                        name = r.getString(R.string.interval_fifth_diminished);
                        break;
                    }
                } else {
                    name = r.getString(R.string.interval_fifth_perfect);
                    break;
                }
            case 5:
                int quality6 = interval.getQuality();
                if (quality6 != 1) {
                    if (quality6 != 2) {
                        if (quality6 != 3) {
                            if (quality6 != 4) {
                                name = "";
                                break;
                            } else {
                                name = r.getString(R.string.interval_sixth_augmented);
                                break;
                            }
                        } else {
                            name = r.getString(R.string.interval_sixth_diminished);
                            break;
                        }
                    } else {
                        name = r.getString(R.string.interval_sixth_major);
                        break;
                    }
                } else {
                    name = r.getString(R.string.interval_sixth_minor);
                    break;
                }
            case 6:
                int quality7 = interval.getQuality();
                if (quality7 != 1) {
                    if (quality7 != 2) {
                        if (quality7 != 3) {
                            if (quality7 != 4) {
                                name = "";
                                break;
                            } else {
                                name = r.getString(R.string.interval_seventh_augmented);
                                break;
                            }
                        } else {
                            name = r.getString(R.string.interval_seventh_diminished);
                            break;
                        }
                    } else {
                        name = r.getString(R.string.interval_seventh_major);
                        break;
                    }
                } else {
                    name = r.getString(R.string.interval_seventh_minor);
                    break;
                }
            case 7:
                int quality8 = interval.getQuality();
                if (quality8 != 0) {
                    if (quality8 != 3) {
                        if (quality8 != 4) {
                            name = "";
                            break;
                        } else {
                            name = r.getString(R.string.interval_octave_augmented);
                            break;
                        }
                    } else {
                        name = r.getString(R.string.interval_octave_diminished);
                        break;
                    }
                } else {
                    name = r.getString(R.string.interval_octave_perfect);
                    break;
                }
            case 8:
                int quality9 = interval.getQuality();
                if (quality9 != 1) {
                    if (quality9 != 2) {
                        if (quality9 != 3) {
                            if (quality9 != 4) {
                                name = "";
                                break;
                            } else {
                                name = r.getString(R.string.interval_ninth_augmented);
                                break;
                            }
                        } else {
                            name = r.getString(R.string.interval_ninth_diminished);
                            break;
                        }
                    } else {
                        name = r.getString(R.string.interval_ninth_major);
                        break;
                    }
                } else {
                    name = r.getString(R.string.interval_ninth_minor);
                    break;
                }
            // Returns directly, so the short name is not put through the shared return below.
            default:
                return getShortIntervalName(interval, r);
        }
        return name;
    }

    /**
     * Picks a format string by quality and fills it with the one-based interval number. Example:
     * number 2 with quality 2 formats the short major string with "3". An unknown quality gives an
     * empty format string, so the result is empty whatever the number.
     */
    public static String getShortIntervalName(Interval interval, Resources r) {
        String shortIntervalName;
        int quality = interval.getQuality();
        if (quality == 0) {
            shortIntervalName = r.getString(R.string.interval_short_perfect);
        } else if (quality == 1) {
            shortIntervalName = r.getString(R.string.interval_short_minor);
        } else if (quality == 2) {
            shortIntervalName = r.getString(R.string.interval_short_major);
        } else if (quality == 3) {
            shortIntervalName = r.getString(R.string.interval_short_diminished);
        } else if (quality != 4) {
            shortIntervalName = "";
        } else {
            shortIntervalName = r.getString(R.string.interval_short_augmented);
        }
        // The number is passed as a String, so the resource's placeholder has to accept a string
        // argument.
        return String.format(shortIntervalName, "" + (interval.getNumber() + 1));
    }

    /**
     * Uses the same quality table as getShortIntervalName but formats with an empty string. The
     * result keeps only the quality text, whatever the name suggests about numbers.
     */
    public static String getShortIntervalNameForNumber(Resources r, int quality) {
        String shortIntervalName;
        if (quality == 0) {
            shortIntervalName = r.getString(R.string.interval_short_perfect);
        } else if (quality == 1) {
            shortIntervalName = r.getString(R.string.interval_short_minor);
        } else if (quality == 2) {
            shortIntervalName = r.getString(R.string.interval_short_major);
        } else if (quality == 3) {
            shortIntervalName = r.getString(R.string.interval_short_diminished);
        } else if (quality != 4) {
            shortIntervalName = "";
        } else {
            shortIntervalName = r.getString(R.string.interval_short_augmented);
        }
        return String.format(shortIntervalName, "");
    }

    /**
     * Only keyMode 1 gives the minor name; every other value, including unknown ones, gives major.
     */
    public static String getKeyModeName(Resources r, int keyMode) {
        if (keyMode == 1) {
            return r.getString(R.string.key_mode_minor);
        }
        return r.getString(R.string.key_mode_major);
    }

    /**
     * Builds the upload payload as {"Slot0": {...}, "Slot1": {...}, "Slot2": {...}}. Each slot
     * carries the app versionCode, platform "android" and a dataUID. The dataUID is the stored
     * last-synced one, or a fresh timestamp id that is not saved here; onSlotsSynced stores it
     * once the upload succeeds. Throws JSONException when a put fails or when a Slot1 score value
     * is not numeric.
     */
    public static JSONObject getDataJsonString() throws JSONException {
        JSONObject result = new JSONObject();
        for (int i = 0; i < 3; i++) {
            String slotKey = Sampling.concat("Slot", i);
            JSONObject slotData;
            if (i == 0) {
                App app = App.instance;
                slotData = new JSONObject();
                slotData.put("version", app.appInfo.versionCode);
                slotData.put("platform", "android");
                // An absent or empty stored UID means the slot has changed since the last sync
                // (mergeSlotData removes it after merging), so the slot gets a new id.
                String dataUID = App.getEncryptedStringPref("dataUID_Slot0", (String) null, false);
                if (TextUtils.isEmpty(dataUID)) {
                    dataUID = MultiTypeHolder.getInstance().createTimestampId();
                }
                slotData.put("dataUID", dataUID);
                // lastDrill is written only when positive, so 0 or a negative value leaves the key
                // out.
                int lastDrill = DrillNumber.getLastDrill();
                if (lastDrill > 0) {
                    slotData.put("lastDrill", lastDrill);
                }
                String lastCustomProgramDrillId = CustomProgramManager.getLastDrillId();
                if (!TextUtils.isEmpty(lastCustomProgramDrillId)) {
                    slotData.put("lastCustomProgramDrill", lastCustomProgramDrillId);
                }
                // A pending local reset publishes this upload's own dataUID as lastResetUID. Other
                // devices compare it numerically with their stored marker in mergeSlotData, find
                // it newer and apply the reset.
                if (App.getEncryptedIntPref("mustReset_Slot0", (Integer) 0).intValue() > 0) {
                    slotData.put("lastResetUID", dataUID);
                } else {
                    String lastResetUID = App.getEncryptedStringPref("lastResetUID_Slot0", "", false);
                    if (!lastResetUID.isEmpty()) {
                        slotData.put("lastResetUID", lastResetUID);
                    }
                }
                // Copies only tips with a positive counter; a tip never shown stays out of the
                // payload.
                for (String tip : TipManager.getDisplayOnceItems()) {
                    int tipValue = App.getIntPref(tip, (Integer) 0);
                    if (tipValue > 0) {
                        slotData.put(tip, tipValue);
                    }
                }
                // Same scheme as the slot reset above, but for the display-once tips, with its own
                // flag and marker key.
                if (App.getEncryptedIntPref("mustReset_DisplayOnceItems", (Integer) 0).intValue() > 0) {
                    slotData.put("lastReset_DisplayOnceItems", dataUID);
                } else {
                    String lastReset = App.getEncryptedStringPref("lastReset_DisplayOnceItems", "", false);
                    if (!lastReset.isEmpty()) {
                        slotData.put("lastReset_DisplayOnceItems", lastReset);
                    }
                }
            } else if (i == 1) {
                App app = App.instance;
                EncryptedPrefs encryptedPrefs = app.encryptedPrefs;
                // Keys copied into Slot1: three-digit drill prefixes, two-digit "_unlocked" flags,
                // "easy_" and "arcade_" entries, and achievement entries. A key is copied once, at
                // its first matching pattern.
                String[] patternStrings = {"^[0-9]{3}_.*", "^[0-9]{2}_unlocked", "^easy_[0-9]+_.*", "^easy_chapter_[0-9]+_unlocked", "^arcade_[0-9]+_.*", "^achievement_.*"};
                // The raw encrypted-preference store is scanned directly, so its xor key is needed
                // to read keys and values.
                char[] key = encryptedPrefs.key;
                Map<String, ?> all = encryptedPrefs.preferences.getAll();
                JSONObject scores = new JSONObject();
                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    // When the store is encrypted, stored keys are themselves xor-encoded and are
                    // decoded before being matched against the patterns.
                    String prefKey = encryptedPrefs.encrypted ? StringUtils.xorWithKey(entry.getKey(), key) : entry.getKey();
                    for (int p = 0; p < 6; p++) {
                        if (prefKey.matches(patternStrings[p])) {
                            scores.put(prefKey, StringUtils.xorWithKey(entry.getValue().toString(), key));
                            break;
                        }
                    }
                }
                slotData = new JSONObject();
                slotData.put("version", app.appInfo.versionCode);
                slotData.put("platform", "android");
                String dataUID = App.getEncryptedStringPref("dataUID_Slot1", (String) null, false);
                if (TextUtils.isEmpty(dataUID)) {
                    dataUID = MultiTypeHolder.getInstance().createTimestampId();
                }
                slotData.put("dataUID", dataUID);
                Iterator<String> it = scores.keys();
                while (it.hasNext()) {
                    String scoreKey = it.next();
                    slotData.put(scoreKey, scores.getLong(scoreKey));
                }
                // The current local count is uploaded. onSlotsSynced stores it as the synced
                // baseline that mergeSlotData subtracts later.
                slotData.put("questions_answered_correctly", App.getEncryptedIntPref("questions_answered_correctly", (Integer) 0).intValue());
                // Eleven pipe-separated 0/1 flags; the all-zero default matches what mergeSlotData
                // expects and merges.
                slotData.put("drill_types_used", App.getEncryptedStringPref("drill_types_used", "0|0|0|0|0|0|0|0|0|0|0", false));
                // mustReset_Slot1 equal to 2 publishes both the progression-reset marker and the
                // general reset marker below; a value of 1 publishes only the general one.
                if (App.getEncryptedIntPref("mustReset_Slot1", (Integer) 0).intValue() == 2) {
                    slotData.put("lastProgressionResetUID", dataUID);
                } else {
                    String lastProgressionResetUID = App.getEncryptedStringPref("lastProgressionResetUID_Slot1", "", false);
                    if (!lastProgressionResetUID.isEmpty()) {
                        slotData.put("lastProgressionResetUID", lastProgressionResetUID);
                    }
                }
                if (App.getEncryptedIntPref("mustReset_Slot1", (Integer) 0).intValue() > 0) {
                    slotData.put("lastResetUID", dataUID);
                } else {
                    String lastResetUID = App.getEncryptedStringPref("lastResetUID_Slot1", "", false);
                    if (!lastResetUID.isEmpty()) {
                        slotData.put("lastResetUID", lastResetUID);
                    }
                }
            } else if (i == 2) {
                App app = App.instance;
                slotData = new JSONObject();
                slotData.put("version", app.appInfo.versionCode);
                slotData.put("platform", "android");
                String customData = App.getEncryptedStringPref("dataUID_Slot2", (String) null, false);
                if (TextUtils.isEmpty(customData)) {
                    customData = MultiTypeHolder.getInstance().createTimestampId();
                }
                slotData.put("dataUID", customData);
                // The custom drill list is copied only when non-empty; mergeSlotData treats its
                // absence as "remove the local list".
                String customDrills = App.getStringPref("customDrills", "");
                if (!customDrills.isEmpty()) {
                    slotData.put("customDrills", customDrills);
                }
                // The last-save stamp must parse as a long; a stored non-numeric value throws
                // NumberFormatException out of this method.
                slotData.put("customDrills_lastSave", Long.parseLong(App.getStringPref("customDrills_lastSave", "0")));
                // Each custom drill's own data goes under "customDrill_" plus its id, next to the
                // list in "customDrills".
                String[] customDrillIds = DrillParser.getCustomDrillIds();
                if (customDrillIds != null) {
                    for (String customDrillId : customDrillIds) {
                        slotData.put(StringUtils.concat("customDrill_", customDrillId), DrillParser.getCustomDrillData(customDrillId));
                    }
                }
                // Same reset scheme as the other slots, using the Slot2 flag and marker keys.
                if (App.getEncryptedIntPref("mustReset_Slot2", (Integer) 0).intValue() > 0) {
                    slotData.put("lastResetUID", customData);
                } else {
                    String lastResetUID = App.getEncryptedStringPref("lastResetUID_Slot2", "", false);
                    if (!lastResetUID.isEmpty()) {
                        slotData.put("lastResetUID", lastResetUID);
                    }
                }
            } else if (i == 3) {
                App app = App.instance;
                slotData = new JSONObject();
                slotData.put("version", app.appInfo.versionCode);
                slotData.put("platform", "android");
                String productsData = App.getEncryptedStringPref("dataUID_Slot3", (String) null, false);
                if (TextUtils.isEmpty(productsData)) {
                    productsData = MultiTypeHolder.getInstance().createTimestampId();
                }
                slotData.put("dataUID", productsData);
            } else {
                slotData = null;
            }
            // Each slot object is stored under "Slot" plus its index.
            result.put(slotKey, slotData);
        }
        return result;
    }

    /**
     * Maps scale codes 0 to 30 and 66 to resource names; other codes give an empty string. The
     * flat, natural and sharp signs are then replaced with the text markers [[b]], [[n]] and
     * [[#]], so a name such as "Dorian ♭2" comes back as "Dorian [[b]]2".
     */
    public static String getScaleName(Resources r, int scale) {
        String name;
        switch (scale) {
            case 0:
                name = r.getString(R.string.scale_major);
                break;
            case 1:
                name = r.getString(R.string.scale_natural_minor);
                break;
            case 2:
                name = r.getString(R.string.scale_harmonic_minor);
                break;
            case 3:
                name = r.getString(R.string.scale_melodic_minor);
                break;
            case 4:
                name = r.getString(R.string.scale_major_pentatonic);
                break;
            case 5:
                name = r.getString(R.string.scale_minor_pentatonic);
                break;
            case 6:
                name = r.getString(R.string.scale_blues);
                break;
            case 7:
                name = r.getString(R.string.scale_whole_tone);
                break;
            case 8:
                name = r.getString(R.string.scale_diminished);
                break;
            case 9:
                name = r.getString(R.string.scale_ionian);
                break;
            case 10:
                name = r.getString(R.string.scale_dorian);
                break;
            case 11:
                name = r.getString(R.string.scale_phrygian);
                break;
            case 12:
                name = r.getString(R.string.scale_lydian);
                break;
            case 13:
                name = r.getString(R.string.scale_mixolydian);
                break;
            case 14:
                name = r.getString(R.string.scale_aeolian);
                break;
            case 15:
                name = r.getString(R.string.scale_locrian);
                break;
            case 16:
                name = r.getString(R.string.scale_dorian_flat_2);
                break;
            case 17:
                name = r.getString(R.string.scale_lydian_augmented);
                break;
            case 18:
                name = r.getString(R.string.scale_lydian_dominant);
                break;
            case 19:
                name = r.getString(R.string.scale_mixolydian_flat_6);
                break;
            case 20:
                name = r.getString(R.string.scale_half_diminished);
                break;
            case 21:
                name = r.getString(R.string.scale_altered_dominant);
                break;
            case 22:
                name = r.getString(R.string.scale_locrian_natural_6);
                break;
            case 23:
                name = r.getString(R.string.scale_ionian_sharp_5);
                break;
            case 24:
                name = r.getString(R.string.scale_ukrainian_dorian);
                break;
            case 25:
                name = r.getString(R.string.scale_phrygian_dominant);
                break;
            case 26:
                name = r.getString(R.string.scale_lydian_sharp_2);
                break;
            case 27:
                name = r.getString(R.string.scale_altered_diminished);
                break;
            case 28:
                name = r.getString(R.string.scale_dominant_diminished);
                break;
            case 29:
                name = r.getString(R.string.scale_double_harmonic);
                break;
            case 30:
                name = r.getString(R.string.scale_hungarian_minor);
                break;
            case 66:
                name = r.getString(R.string.scale_chromatic);
                break;
            default:
                name = "";
                break;
        }
        return name.replace("\u266d", "[[b]]").replace("\u266e", "[[n]]").replace("\u266f", "[[#]]");
    }

    /**
     * True when the frame's class name starts with "com.facebook" or "com.meta"; all other frames
     * give false.
     */
    public static final boolean isFacebookFrame(StackTraceElement frame) {
        String className = frame.getClassName();
        if (!className.startsWith("com.facebook")) {
            String className2 = frame.getClassName();
            if (!className2.startsWith("com.meta")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Synchronized so the two cache fields are read and written together. A cached answer is
     * returned only when it was computed for this same application context (compared by
     * reference); otherwise it is recomputed and cached for the new context.
     */
    public static synchronized boolean isInstantApp2(Context originContext) {
        Context context = originContext.getApplicationContext();
        Context cachedContext = MiscHelpers.appContext;
        if (cachedContext != null) {
            Boolean cached = MiscHelpers.instantAppCache;
            if (cached != null && cachedContext == context) {
                return cached;
            }
        }
        MiscHelpers.instantAppCache = null;
        // From API 26 the PackageManager answers directly; below that, the class-loader check in
        // the catch block decides.
        if (Build.VERSION.SDK_INT >= 26) {
            MiscHelpers.instantAppCache = context.getPackageManager().isInstantApp();
        } else {
            try {
                // Below API 26, the presence of this
                // runtime class decides the answer.
                originContext.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                MiscHelpers.instantAppCache = Boolean.TRUE;
            } catch (ClassNotFoundException e) {
                MiscHelpers.instantAppCache = Boolean.FALSE;
            }
        }
        // The context is stored only after the answer is computed, so a failure above leaves
        // instantAppCache null and forces a retry next call.
        MiscHelpers.appContext = context;
        return MiscHelpers.instantAppCache;
    }

    /**
     * Walks the given thread's stack from the top. The first frame that passes isFacebookFrame and
     * lies outside the two appevents packages below returns true. A frame inside those packages
     * returns true unless its method name starts with onClick, onItemClick or onTouch, in which
     * case the scan continues. With no deciding frame the result is false. Example: a stack whose
     * only matching frame is a codeless class's onClick gives false.
     */
    public static final boolean isUserInteractionTriggered(Thread thread) {
        StackTraceElement[] stackTrace = thread.getStackTrace();
        // Thread.getStackTrace can give an empty array, for instance for a thread that has not
        // started; the loop then does nothing and the result is false.
        if (stackTrace != null) {
            for (StackTraceElement frame : stackTrace) {
                if (isFacebookFrame(frame)) {
                    String className = frame.getClassName();
                    if (!className.startsWith("com.facebook.appevents.codeless")) {
                        String className2 = frame.getClassName();
                        if (!className2.startsWith("com.facebook.appevents.suggestedevents")) {
                            return true;
                        }
                    }
                    String methodName = frame.getMethodName();
                    if (!methodName.startsWith("onClick")) {
                        String methodName2 = frame.getMethodName();
                        if (!methodName2.startsWith("onItemClick")) {
                            String methodName3 = frame.getMethodName();
                            if (!methodName3.startsWith("onTouch")) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Merges one downloaded slot payload into local preferences. It returns false only when slot 0
     * has no newer reset and an unchanged dataUID, when slot 1 or slot 2 has an unchanged dataUID
     * (for slot 2 also with no reset and no newer save), or when slot is not 0 to 2; otherwise
     * true. Reset and progression markers are numeric UIDs compared as doubles, so a non-numeric
     * marker throws NumberFormatException. Missing required keys such as dataUID throw
     * JSONException.
     */
    public static boolean mergeSlotData(int slot, JSONObject data) throws JSONException {
        Integer zero = 0;
        String empty = "";
        if (slot == 0) {
            boolean displayOnceReset;
            // The remote display-once reset counts as new only when its marker is numerically
            // greater than the stored one; a missing local marker counts as 0.
            if (data.has("lastReset_DisplayOnceItems")
                    && Double.parseDouble(data.getString("lastReset_DisplayOnceItems"))
                    > Double.parseDouble(App.getEncryptedStringPref("lastReset_DisplayOnceItems", "0", false))) {
                displayOnceReset = true;
            } else {
                displayOnceReset = false;
            }
            // If currentTimestamp() times 100 already exceeds the remote marker, the marker is
            // recorded but the reset is not applied. Example: with a timestamp of 1000, now is
            // 100000; a marker of 99999 is only recorded, while 100001 stays pending and is
            // applied below.
            if (displayOnceReset && MultiTypeHolder.currentTimestamp() * 100L > Double.parseDouble(data.getString("lastReset_DisplayOnceItems"))) {
                App.setEncryptedStringPref("lastReset_DisplayOnceItems", data.getString("lastReset_DisplayOnceItems"), false);
                displayOnceReset = false;
            }
            // Tips are merged only when no local tip reset is waiting to upload and the remote UID
            // differs from the last one synced for slot 0.
            if (App.getEncryptedIntPref("mustReset_DisplayOnceItems", zero).intValue() <= 0
                    && !data.getString("dataUID").equals(App.getEncryptedStringPref("dataUID_Slot0", "", false))) {
                if (displayOnceReset) {
                    App.setEncryptedStringPref("lastReset_DisplayOnceItems", data.getString("lastReset_DisplayOnceItems"), false);
                }
                // A positive remote counter always overwrites the local one. When a reset applies,
                // tips absent or non-positive in the payload are removed locally; without a reset,
                // local values survive.
                for (String item : TipManager.getDisplayOnceItems()) {
                    if (data.has(item)) {
                        int value = data.getInt(item);
                        if (value > 0) {
                            App.setIntPref(item, value);
                        } else if (displayOnceReset) {
                            App.removePref(item);
                        }
                    } else if (displayOnceReset) {
                        App.removePref(item);
                    }
                }
            }
            boolean reset;
            // Same newer-marker test as for the tips, this time for the slot 0 reset marker.
            if (data.has("lastResetUID") && Double.parseDouble(data.getString("lastResetUID"))
                    > Double.parseDouble(App.getEncryptedStringPref("lastResetUID_Slot0", "0", false))) {
                reset = true;
            } else {
                reset = false;
            }
            if (reset) {
                long now = MultiTypeHolder.currentTimestamp() * 100L;
                if (now > Double.parseDouble(data.getString("lastResetUID"))) {
                    App.setEncryptedStringPref("lastResetUID_Slot0", data.getString("lastResetUID"), false);
                    reset = false;
                }
            }
            // A local reset that has not been uploaded yet takes precedence. Nothing from the
            // payload is applied, and true is returned so the reset can be sent.
            if (App.getEncryptedIntPref("mustReset_Slot0", zero).intValue() > 0) {
                return true;
            }
            // A remote reset replaces the last-drill fields wholesale, clearing both when the
            // payload has neither, then adopts the remote dataUID and marker so the same reset is
            // not applied twice.
            if (reset) {
                if (!data.has("lastDrill") && !data.has("lastCustomProgramDrill")) {
                    App.removeEncryptedPref("lastCustomProgramDrill");
                    App.removeEncryptedPref("lastDrill");
                } else {
                    App.setEncryptedIntPref("lastDrill", data.has("lastDrill") ? data.getInt("lastDrill") : 0);
                    App.setEncryptedStringPref("lastCustomProgramDrill",
                            data.has("lastCustomProgramDrill") ? data.getString("lastCustomProgramDrill") : empty,
                            false);
                }
                App.setEncryptedStringPref("dataUID_Slot0", data.getString("dataUID"), false);
                App.setEncryptedStringPref("lastResetUID_Slot0", data.getString("lastResetUID"), false);
                return true;
            }
            // Same UID as the last sync means this payload has already been merged.
            if (data.getString("dataUID").equals(App.getEncryptedStringPref("dataUID_Slot0", "", false))) {
                return false;
            }
            // A missing stored UID parses as 0, which turns off the "newer UID" part of the test
            // below.
            double localUid = Double.parseDouble(App.getEncryptedStringPref("dataUID_Slot0", "0", false));
            // Remote last-drill fields win only if the payload has one of them and either its UID
            // is numerically larger than a nonzero local UID, or the device has no last drill of
            // either kind. Example: local UID 500, remote 700 with lastDrill 12 gives local
            // lastDrill 12.
            if ((localUid != 0.0 && Double.parseDouble(data.getString("dataUID")) > localUid
                    || App.getEncryptedIntPref("lastDrill", zero).intValue() == 0
                    && App.getEncryptedStringPref("lastCustomProgramDrill", "", false).isEmpty())
                    && (data.has("lastDrill") || data.has("lastCustomProgramDrill"))) {
                App.setEncryptedIntPref("lastDrill", data.has("lastDrill") ? data.getInt("lastDrill") : 0);
                App.setEncryptedStringPref("lastCustomProgramDrill",
                        data.has("lastCustomProgramDrill") ? data.getString("lastCustomProgramDrill") : empty, false);
            }
            // Clearing the stored UID makes the next getDataJsonString call give slot 0 a fresh
            // id, so the merged state is uploaded as a new version.
            App.removeEncryptedPref("dataUID_Slot0");
            return true;
        }
        if (slot == 1) {
            // An unchanged UID skips the whole block and falls through to the final return false.
            if (!data.getString("dataUID").equals(App.getEncryptedStringPref("dataUID_Slot1", "", false))) {
                // mustReset gates the merge: below 1, scores are merged; below 2, unlock flags are
                // merged. A value of 1 therefore keeps merging unlocks but skips scores, and 2
                // skips both.
                int mustReset = App.getEncryptedIntPref("mustReset_Slot1", zero);
                boolean reset;
                if (data.has("lastResetUID") && Double.parseDouble(data.getString("lastResetUID"))
                        > Double.parseDouble(App.getEncryptedStringPref("lastResetUID_Slot1", "0", false))) {
                    reset = true;
                } else {
                    reset = false;
                }
                if (reset && MultiTypeHolder.currentTimestamp() * 100L > Double.parseDouble(data.getString("lastResetUID"))) {
                    App.setEncryptedStringPref("lastResetUID_Slot1", data.getString("lastResetUID"), false);
                    reset = false;
                }
                boolean progressionReset;
                if (data.has("lastProgressionResetUID")
                        && Double.parseDouble(data.getString("lastProgressionResetUID"))
                        > Double.parseDouble(App.getEncryptedStringPref("lastProgressionResetUID_Slot1", "0", false))) {
                    progressionReset = true;
                } else {
                    progressionReset = false;
                }
                if (progressionReset && MultiTypeHolder.currentTimestamp() * 100L > Double.parseDouble(data.getString("lastProgressionResetUID"))) {
                    App.setEncryptedStringPref("lastProgressionResetUID_Slot1", data.getString("lastProgressionResetUID"), false);
                    progressionReset = false;
                }
                // Slot-1 removals from here to commitEncryptedPrefs below are grouped into one batch.
                App.beginEncryptedPrefsBatch();
                boolean anyLevelChanged = false;
                // Four levels; the chapter and exercise counts come from DrillNumber, and drill
                // ids from makeDrillId.
                for (int level = 1; level <= 4; level++) {
                    boolean levelChanged = false;
                    for (int chapter = 1; chapter <= DrillNumber.getLevelCount(level); chapter++) {
                        if (mustReset < 2) {
                            String unlockedKey = DrillNumber.getLevelId(level, chapter) + "_unlocked";
                            // During a progression reset, an unlock flag missing remotely is
                            // removed locally. A present flag only ever raises the local value,
                            // with or without that reset.
                            if (progressionReset) {
                                if (!data.has(unlockedKey)) {
                                    App.removeEncryptedPref(unlockedKey);
                                } else if (data.getInt(unlockedKey) > App.getEncryptedIntPref(unlockedKey, zero).intValue()) {
                                    App.setEncryptedIntPref(unlockedKey, data.getInt(unlockedKey));
                                }
                            } else if (data.has(unlockedKey) && data.getInt(unlockedKey) > App.getEncryptedIntPref(unlockedKey, zero).intValue()) {
                                App.setEncryptedIntPref(unlockedKey, data.getInt(unlockedKey));
                            }
                        }
                        boolean chapterChanged = false;
                        for (int index = 1; index <= DrillNumber.getExerciseCount(level, chapter); index++) {
                            int drill = DrillNumber.makeDrillId(level, chapter, index);
                            if (mustReset < 1) {
                                // A score reset makes the payload authoritative for all eight
                                // fields: each is copied or, when absent, removed. lastUpdated
                                // comes from the payload, falls back to the current time if only
                                // the score is present, and is removed otherwise.
                                if (reset) {
                                    String[] fields = {"score", "stars", "timeBonus", "numberOfQuestions",
                                            "numberOfCorrectQuestions", "averageResponseTime", "minimumResponseTime",
                                            "maximumResponseTime"};
                                    for (int f = 0; f < 8; f++) {
                                        String key = drill + "_" + fields[f];
                                        if (data.has(key)) {
                                            App.setEncryptedIntPref(key, data.getInt(key));
                                        } else {
                                            App.removeEncryptedPref(key);
                                        }
                                    }
                                    String updatedKey = Sampling.concat(drill, "_lastUpdated");
                                    if (data.has(updatedKey)) {
                                        App.setEncryptedLongPref(updatedKey, data.getLong(updatedKey));
                                    } else if (data.has(drill + "_score")) {
                                        App.setEncryptedLongPref(updatedKey, System.currentTimeMillis());
                                    } else {
                                        App.removeEncryptedPref(updatedKey);
                                    }
                                } else {
                                    String scoreKey = Sampling.concat(drill, "_score");
                                    String timeKey = Sampling.concat(drill, "_averageResponseTime");
                                    // Remote results are taken only when the remote score is
                                    // higher, or equal with a strictly lower average response
                                    // time. Example: local 80 at 500 ms; remote 80 at 450 is
                                    // taken, while remote 80 at 500 or remote 79 is skipped. On a
                                    // tie the payload must contain the time key, or getInt throws.
                                    if (!data.has(scoreKey) || data.getInt(scoreKey) <= App.getEncryptedIntPref(scoreKey, zero).intValue()
                                            && (data.getInt(scoreKey) != App.getEncryptedIntPref(scoreKey, zero).intValue()
                                            || data.getInt(timeKey) >= App.getEncryptedIntPref(timeKey, zero).intValue())) {
                                        continue;
                                    }
                                    // Fields missing from the payload keep their local values, so
                                    // a record can mix remote and local data.
                                    App.setEncryptedIntPref(scoreKey, data.getInt(scoreKey));
                                    String[] fields = {"stars", "timeBonus", "numberOfQuestions",
                                            "numberOfCorrectQuestions", "averageResponseTime", "minimumResponseTime",
                                            "maximumResponseTime"};
                                    for (int f = 0; f < 7; f++) {
                                        String key = drill + "_" + fields[f];
                                        if (data.has(key)) {
                                            App.setEncryptedIntPref(key, data.getInt(key));
                                        }
                                    }
                                    String updatedKey = Sampling.concat(drill, "_lastUpdated");
                                    if (data.has(updatedKey)) {
                                        App.setEncryptedLongPref(updatedKey, data.getLong(updatedKey));
                                    } else {
                                        App.setEncryptedLongPref(updatedKey, System.currentTimeMillis());
                                    }
                                }
                                // Reached only when this exercise was reset or took remote
                                // results; skipped exercises leave the flag unchanged.
                                chapterChanged = true;
                            }
                        }
                        // Aggregates are rebuilt bottom-up and only where something changed:
                        // chapter here, level after the chapter loop, global after all levels.
                        if (chapterChanged) {
                            DrillNumber.updateScore(level, false, chapter);
                            DrillNumber.updateFiveStarCompletion(level, chapter, false, true);
                            DrillNumber.updateCompletion(level, chapter, false, true);
                            levelChanged = true;
                        }
                    }
                    if (levelChanged) {
                        DrillNumber.updateChapterScore(level, false);
                        DrillNumber.updateChapterFiveStars(level, false, true);
                        DrillNumber.updateChapterCompletion(level, false, true);
                        anyLevelChanged = true;
                    }
                }
                if (anyLevelChanged) {
                    DrillNumber.updateGlobalScore();
                    DrillNumber.updateGlobalFiveStars(true);
                    DrillNumber.updateGlobalCompletion(true);
                }
                boolean anyEasyChapterChanged = false;
                // Twelve easy chapters follow the same unlock and score rules as the levels, with
                // every key prefixed "easy_".
                for (int chapter = 1; chapter <= 12; chapter++) {
                    if (mustReset < 2) {
                        String unlockedKey = "easy_chapter_" + chapter + "_unlocked";
                        if (progressionReset) {
                            if (!data.has(unlockedKey)) {
                                App.removeEncryptedPref(unlockedKey);
                            } else if (data.getInt(unlockedKey) > App.getEncryptedIntPref(unlockedKey, zero).intValue()) {
                                App.setEncryptedIntPref(unlockedKey, data.getInt(unlockedKey));
                            }
                        } else if (data.has(unlockedKey) && data.getInt(unlockedKey) > App.getEncryptedIntPref(unlockedKey, zero).intValue()) {
                            App.setEncryptedIntPref(unlockedKey, data.getInt(unlockedKey));
                        }
                    }
                    boolean chapterChanged = false;
                    for (int index = 1; index <= EasyDrill.getChapterSize(chapter); index++) {
                        int drill = EasyDrill.toDrillId(chapter, index);
                        if (mustReset < 1) {
                            if (reset) {
                                String[] fields = {"score", "stars", "timeBonus", "numberOfQuestions",
                                        "numberOfCorrectQuestions", "averageResponseTime", "minimumResponseTime",
                                        "maximumResponseTime"};
                                for (int f = 0; f < 8; f++) {
                                    String key = "easy_" + drill + "_" + fields[f];
                                    if (data.has(key)) {
                                        App.setEncryptedIntPref(key, data.getInt(key));
                                    } else {
                                        App.removeEncryptedPref(key);
                                    }
                                }
                                String updatedKey = "easy_" + drill + "_lastUpdated";
                                if (data.has(updatedKey)) {
                                    App.setEncryptedLongPref(updatedKey, data.getLong(updatedKey));
                                } else if (data.has("easy_" + drill + "_score")) {
                                    App.setEncryptedLongPref(updatedKey, System.currentTimeMillis());
                                } else {
                                    App.removeEncryptedPref(updatedKey);
                                }
                            } else {
                                String scoreKey = "easy_" + drill + "_score";
                                String timeKey = "easy_" + drill + "_averageResponseTime";
                                // Without a remote score nothing is compared; the time key is read
                                // only on a score tie.
                                if (!data.has(scoreKey)) {
                                    continue;
                                }
                                if (data.getInt(scoreKey) <= App.getEncryptedIntPref(scoreKey, zero).intValue() && (data.getInt(scoreKey)
                                        != App.getEncryptedIntPref(scoreKey, zero).intValue()
                                        || data.getInt(timeKey) >= App.getEncryptedIntPref(timeKey, zero).intValue())) {
                                    continue;
                                }
                                App.setEncryptedIntPref(scoreKey, data.getInt(scoreKey));
                                String[] fields = {"stars", "timeBonus", "numberOfQuestions", "numberOfCorrectQuestions",
                                        "averageResponseTime", "minimumResponseTime", "maximumResponseTime"};
                                for (int f = 0; f < 7; f++) {
                                    String key = "easy_" + drill + "_" + fields[f];
                                    if (data.has(key)) {
                                        App.setEncryptedIntPref(key, data.getInt(key));
                                    }
                                }
                                String updatedKey = "easy_" + drill + "_lastUpdated";
                                if (data.has(updatedKey)) {
                                    App.setEncryptedLongPref(updatedKey, data.getLong(updatedKey));
                                } else {
                                    App.setEncryptedLongPref(updatedKey, System.currentTimeMillis());
                                }
                            }
                            chapterChanged = true;
                        }
                    }
                    if (chapterChanged) {
                        EasyDrill.updateChapterScore(chapter, false);
                        EasyDrill.updateChapter5StarCompletion(chapter, false, true);
                        EasyDrill.updateChapterCompletion(chapter, false, true);
                        anyEasyChapterChanged = true;
                    }
                }
                if (anyEasyChapterChanged) {
                    EasyDrill.updateTotalScore();
                    EasyDrill.updateTotal5StarCompletion(true);
                    EasyDrill.updateTotalCompletion(true);
                }
                boolean anyArcadeChanged = false;
                // Twenty-one arcade entries have no unlock flags, stars or time bonus. Outside a
                // reset, only a strictly higher score is taken, with no response-time tie-break.
                for (int arcade = 1; arcade <= 21; arcade++) {
                    if (mustReset < 1) {
                        if (reset) {
                            String[] fields = {"score", "numberOfQuestions", "numberOfCorrectQuestions",
                                    "averageResponseTime", "minimumResponseTime", "maximumResponseTime"};
                            for (int f = 0; f < 6; f++) {
                                String key = "arcade_" + arcade + "_" + fields[f];
                                if (data.has(key)) {
                                    App.setEncryptedIntPref(key, data.getInt(key));
                                } else {
                                    App.removeEncryptedPref(key);
                                }
                            }
                            String updatedKey = "arcade_" + arcade + "_lastUpdated";
                            if (data.has(updatedKey)) {
                                App.setEncryptedLongPref(updatedKey, data.getLong(updatedKey));
                            } else if (data.has("arcade_" + arcade + "_score")) {
                                App.setEncryptedLongPref(updatedKey, System.currentTimeMillis());
                            } else {
                                App.removeEncryptedPref(updatedKey);
                            }
                        } else {
                            String scoreKey = "arcade_" + arcade + "_score";
                            if (!data.has(scoreKey) || data.getInt(scoreKey) <= App.getEncryptedIntPref(scoreKey, zero).intValue()) {
                                continue;
                            }
                            App.setEncryptedIntPref(scoreKey, data.getInt(scoreKey));
                            String[] fields = {"numberOfQuestions", "numberOfCorrectQuestions", "averageResponseTime",
                                    "minimumResponseTime", "maximumResponseTime"};
                            for (int f = 0; f < 5; f++) {
                                String key = "arcade_" + arcade + "_" + fields[f];
                                if (data.has(key)) {
                                    App.setEncryptedIntPref(key, data.getInt(key));
                                }
                            }
                            String updatedKey = "arcade_" + arcade + "_lastUpdated";
                            if (data.has(updatedKey)) {
                                App.setEncryptedLongPref(updatedKey, data.getLong(updatedKey));
                            } else {
                                App.setEncryptedLongPref(updatedKey, System.currentTimeMillis());
                            }
                        }
                        // Set for every arcade entry whenever mustReset is below 1 and the entry
                        // was not skipped.
                        anyArcadeChanged = true;
                    }
                }
                if (anyArcadeChanged) {
                    ArcadeDrill.notifyChanged();
                }
                AchievementManager achievements = AchievementManager.getInstance();
                // The ids are read from payload and the required step counts from holder; they are
                // matched by array index.
                String[] achievementIds = (String[]) achievements.payload;
                int[] requiredSteps = (int[]) achievements.holder;
                String[] achievementIds2 = (String[]) achievements.payload;
                for (String achievementId : achievementIds) {
                    String progressKey = AchievementManager.statusKey(achievementId);
                    String timeKey = AchievementManager.lastUpdatedKey(achievementId);
                    int localProgress = App.getEncryptedIntPref(AchievementManager.statusKey(achievementId), zero);
                    int remoteProgress;
                    if (data.has(progressKey)) {
                        remoteProgress = data.getInt(progressKey);
                    } else {
                        remoteProgress = 0;
                    }
                    int localProgress2 = App.getEncryptedIntPref(AchievementManager.statusKey(achievementId), zero);
                    boolean localUnlocked;
                    // When isUnlocked reports true, the local state counts as unlocked only once
                    // progress reaches the step count stored at the id's index, or 0 if the id is
                    // missing. Otherwise any positive progress counts as unlocked.
                    if (achievements.isUnlocked(achievementId)) {
                        int index = ArrayUtils.indexOf(achievementIds2, achievementId);
                        localUnlocked = localProgress2 >= (index == -1 ? 0 : requiredSteps[index]);
                    } else {
                        localUnlocked = localProgress2 > 0;
                    }
                    boolean remoteUnlocked;
                    // Remote progress of 0 or less, including an absent key, never counts as
                    // unlocked.
                    if (remoteProgress > 0) {
                        if (achievements.isUnlocked(achievementId)) {
                            int index = ArrayUtils.indexOf(achievementIds2, achievementId);
                            remoteUnlocked = remoteProgress >= (index == -1 ? 0 : requiredSteps[index]);
                        } else {
                            remoteUnlocked = remoteProgress > 0;
                        }
                    } else {
                        remoteUnlocked = false;
                    }
                    long localTime = AchievementManager.getLastUpdated(achievementId);
                    long remoteTime;
                    if (data.has(timeKey)) {
                        remoteTime = data.getLong(timeKey);
                    } else {
                        remoteTime = 0L;
                    }
                    // The remote timestamp is adopted only when it is positive and one of these
                    // holds: the remote side is unlocked and the local side is not; both are
                    // unlocked and the remote time is earlier; or neither is unlocked and either
                    // the remote progress is greater, or the progress is equal with an earlier
                    // remote time. A locally unlocked achievement never takes the time of a remote
                    // one that is still locked.
                    boolean takeRemoteTime = remoteTime > 0L && (remoteUnlocked && !localUnlocked
                            || (remoteUnlocked && localUnlocked ? remoteTime < localTime
                            : !remoteUnlocked && !localUnlocked
                            && (remoteProgress == localProgress ? remoteTime < localTime : remoteProgress > localProgress)));
                    // Progress only ever rises; it is written separately from the timestamp
                    // decision above.
                    if (remoteProgress > localProgress) {
                        App.setEncryptedIntPref(progressKey, data.getInt(progressKey));
                    }
                    if (takeRemoteTime) {
                        App.setEncryptedLongPref(timeKey, remoteTime);
                    }
                }
                if (data.has("questions_answered_correctly")) {
                    int localCount = App.getEncryptedIntPref("questions_answered_correctly", zero);
                    int syncedCount = App.getEncryptedIntPref("questions_answered_correctly_synced", zero);
                    // The synced baseline is the count last uploaded, so local minus synced is
                    // what this device earned since then. Example: remote 120, local 105, synced
                    // 100 gives 125.
                    int total = data.getInt("questions_answered_correctly") + localCount - syncedCount;
                    App.setEncryptedIntPref("questions_answered_correctly", total);
                    // Each practice achievement gets the total capped at its own threshold: 10,
                    // 50, 100, 500 and 1000.
                    AchievementManager.awardProgress(R.string.achievement_practice, false, Math.min(total, 10));
                    AchievementManager.awardProgress(R.string.achievement_additional_practice, false, Math.min(total, 50));
                    AchievementManager.awardProgress(R.string.achievement_further_practice, false, Math.min(total, 100));
                    AchievementManager.awardProgress(R.string.achievement_and_even_further_practice, false, Math.min(total, 500));
                    AchievementManager.awardProgress(R.string.achievement_makes_perfect, false, Math.min(total, 1000));
                }
                if (data.has("drill_types_used")) {
                    StringBuilder builder = new StringBuilder();
                    String localTypes = App.getEncryptedStringPref("drill_types_used", "0|0|0|0|0|0|0|0|0|0|0", false);
                    String remoteTypes = data.getString("drill_types_used");
                    String[] localParts = localTypes.split("\\|");
                    String[] remoteParts = remoteTypes.split("\\|");
                    // A string that does not have exactly eleven parts is reported, and both sides
                    // are treated as all zeros. Both counts then stay 0, so nothing is written.
                    if (localParts.length != 11 || remoteParts.length != 11) {
                        MiscUtils.recordException(new IllegalStateException(StringFormatter.concat("Not a valid string for merge drill_types_used: ", localTypes, "/",
                                remoteTypes)));
                        localParts = "0|0|0|0|0|0|0|0|0|0|0".split("\\|");
                        remoteParts = "0|0|0|0|0|0|0|0|0|0|0".split("\\|");
                    }
                    int localUsed = 0;
                    int mergedUsed = 0;
                    // A flag is merged as 1 when either side has it. localUsed counts only local
                    // ones, and mergedUsed counts ones in the result.
                    for (int index = 0; index < 11; index++) {
                        if (index != 0) {
                            builder.append("|");
                        }
                        if (localParts[index].equals("1")) {
                            localUsed++;
                        }
                        if (!localParts[index].equals("1") && !remoteParts[index].equals("1")) {
                            builder.append("0");
                        } else {
                            mergedUsed++;
                            builder.append("1");
                        }
                    }
                    // Writes and awards only when the merge added types. Example: local "1|0|0..."
                    // and remote "0|1|0..." give "1|1|0...", with counts 1 and 2, so the new
                    // string is saved and 2 is awarded.
                    if ((localUsed == mergedUsed ? -1 : mergedUsed) != -1) {
                        App.setEncryptedStringPref("drill_types_used", builder.toString(), false);
                        AchievementManager.awardProgress(R.string.achievement_polygamous, false, mergedUsed);
                    }
                }
                // The markers are stored only after the data is applied, so the same remote reset
                // is not applied again on the next merge.
                if (reset) {
                    App.setEncryptedStringPref("lastResetUID_Slot1", data.getString("lastResetUID"), false);
                }
                if (progressionReset) {
                    App.setEncryptedStringPref("lastProgressionResetUID_Slot1", data.getString("lastProgressionResetUID"), false);
                }
                // Removing the UID gives slot 1 a fresh id on the next upload. Committing then
                // ends the batch opened above.
                App.removeEncryptedPref("dataUID_Slot1");
                App.commitEncryptedPrefs();
                // Runs only for payloads without "platform", and getDataJsonString always writes
                // that key. The version code needs at least four digits, because with exactly
                // three the empty remainder makes parseInt throw. Example: 1030149 leaves "0149",
                // which is 149, below 150, so unlockAchievements runs.
                if (!data.has("platform") && Integer.parseInt(("" + data.getInt("version")).substring(3)) < 150) {
                    AchievementManager.unlockAchievements();
                }
                return true;
            }
        } else if (slot == 2) {
            // The reset test is the same as for the other slots, on the Slot2 keys.
            boolean reset;
            if (data.has("lastResetUID") && Double.parseDouble(data.getString("lastResetUID"))
                    > Double.parseDouble(App.getEncryptedStringPref("lastResetUID_Slot2", "0", false))) {
                reset = true;
            } else {
                reset = false;
            }
            if (reset && MultiTypeHolder.currentTimestamp() * 100L > Double.parseDouble(data.getString("lastResetUID"))) {
                App.setEncryptedStringPref("lastResetUID_Slot2", data.getString("lastResetUID"), false);
                reset = false;
            }
            // A payload without customDrills_lastSave defaults to 1, which is newer than a device
            // that never saved (stored "0"). A value that is present but not numeric throws
            // NumberFormatException.
            long lastSave = 1L;
            try {
                lastSave = Long.parseLong(data.getString("customDrills_lastSave"));
            } catch (JSONException e) {
            }
            boolean newerSave;
            if (lastSave > Long.parseLong(App.getStringPref("customDrills_lastSave", "0"))) {
                newerSave = true;
            } else {
                newerSave = false;
            }
            // A pending local reset blocks the merge, but the method still returns true so the
            // reset is uploaded.
            if (App.getEncryptedIntPref("mustReset_Slot2", zero).intValue() > 0) {
            } else if (!reset && !newerSave) {
                // Without a reset or a newer save, only the UID is checked. A different UID just
                // marks the local save as synced and clears the UID for a fresh upload id.
                if (data.getString("dataUID").equals(App.getEncryptedStringPref("dataUID_Slot2", "", false))) {
                    return false;
                }
                App.setStringPref("customDrills_lastCloudSync", "" + Long.parseLong(App.getStringPref("customDrills_lastSave", "0")));
                App.removeEncryptedPref("dataUID_Slot2");
            } else {
                // A reset or a newer remote save replaces the custom drills wholesale: every local
                // drill is removed before the remote list is applied.
                String[] localDrillIds = DrillParser.getCustomDrillIds();
                if (localDrillIds != null) {
                    for (String drillId : localDrillIds) {
                        DrillParser.removeCustomDrill(drillId);
                    }
                }
                if (data.has("customDrills")) {
                    App.setStringPref("customDrills", data.getString("customDrills"));
                    // Read after the remote list is stored, and used for both loops below.
                    String[] remoteDrillIds = DrillParser.getCustomDrillIds();
                    if (remoteDrillIds != null) {
                        for (String drillId : remoteDrillIds) {
                            if (data.has("customDrill_" + drillId)) {
                                App.setStringPref(StringUtils.concat("customDrill_", drillId), data.getString("customDrill_" + drillId));
                            }
                        }
                    }
                    // The second pass reloads each drill only after every drill's data string has
                    // been stored.
                    if (remoteDrillIds != null) {
                        for (String drillId : remoteDrillIds) {
                            if (data.has("customDrill_" + drillId)) {
                                DrillParser.updateCustomDrillStrings(drillId, DrillParser.loadCustomDrill(drillId));
                            }
                        }
                    }
                } else {
                    // A payload without a drill list leaves the device with no custom drills.
                    App.removePref("customDrills");
                }
                // The save stamp and the cloud-sync stamp both take the remote value, so the next
                // comparison treats the two copies as equal.
                App.setStringPref("customDrills_lastSave", "" + lastSave);
                App.setStringPref("customDrills_lastCloudSync", "" + lastSave);
                App.setEncryptedStringPref("dataUID_Slot2", data.getString("dataUID"), false);
                if (reset) {
                    App.setEncryptedStringPref("lastResetUID_Slot2", data.getString("lastResetUID"), false);
                }
            }
            return true;
        }
        // Reached for any slot other than 0 to 2, and for slot 1 when its UID is unchanged.
        return false;
    }

    /**
     * Records a successful upload. Each slot's dataUID becomes the last-synced UID, and every
     * pending mustReset flag becomes a stored reset marker equal to that UID and is then cleared.
     * All three slot objects are fetched first, so a payload missing a slot throws before anything
     * is written.
     */
    public static void onSlotsSynced(JSONObject data) throws JSONException {
        ArrayList<JSONObject> slots = new ArrayList<>();
        Integer zero = 0;
        for (int i = 0; i < 3; i++) {
            slots.add(data.getJSONObject("Slot" + i));
        }
        String slot0Uid = slots.get(0).getString("dataUID");
        App.setEncryptedStringPref("dataUID_Slot0", slot0Uid, false);
        if (App.getEncryptedIntPref("mustReset_Slot0", zero).intValue() > 0) {
            App.setEncryptedStringPref("lastResetUID_Slot0", slot0Uid, false);
            App.removeEncryptedPref("mustReset_Slot0");
        }
        if (App.getEncryptedIntPref("mustReset_DisplayOnceItems", zero).intValue() > 0) {
            App.setEncryptedStringPref("lastReset_DisplayOnceItems", slot0Uid, false);
            App.removeEncryptedPref("mustReset_DisplayOnceItems");
        }
        String slot1Uid = slots.get(1).getString("dataUID");
        App.setEncryptedStringPref("dataUID_Slot1", slot1Uid, false);
        // Baseline for the next merge of questions_answered_correctly; the payload must contain
        // the key, or getInt throws.
        App.setEncryptedIntPref("questions_answered_correctly_synced", slots.get(1).getInt("questions_answered_correctly"));
        // Checked before the flag is removed below; in the other order a value of 2 would never
        // set the progression marker.
        if (App.getEncryptedIntPref("mustReset_Slot1", zero).intValue() == 2) {
            App.setEncryptedStringPref("lastProgressionResetUID_Slot1", slot1Uid, false);
        }
        if (App.getEncryptedIntPref("mustReset_Slot1", zero).intValue() > 0) {
            App.setEncryptedStringPref("lastResetUID_Slot1", slot1Uid, false);
            App.removeEncryptedPref("mustReset_Slot1");
        }
        String slot2Uid = slots.get(2).getString("dataUID");
        App.setEncryptedStringPref("dataUID_Slot2", slot2Uid, false);
        if (App.getEncryptedIntPref("mustReset_Slot2", zero).intValue() > 0) {
            App.setEncryptedStringPref("lastResetUID_Slot2", slot2Uid, false);
            App.removeEncryptedPref("mustReset_Slot2");
        }
    }

    /**
     * Reads the whole file and parses it as a JSON object. Any failure, whether a missing file, a
     * read error or invalid JSON, deletes the file and returns null, so a damaged cache is not
     * read twice. It also returns null when the cache folder is unavailable.
     */
    public static final JSONObject readCacheJson(String fileName) {
        File directory = getCacheDirectory();
        if (directory != null) {
            File file = new File(directory, fileName);
            try {
                String content = com.facebook.internal.Utility.readStreamToString(new FileInputStream(file));
                return new JSONObject(content);
            } catch (Exception e) {
                deleteCacheFile(fileName);
                return null;
            }
        }
        return null;
    }

    /**
     * API 29 and later call the public Theme.rebase. API 23 to 28 call the hidden method through
     * reflection, looked up once under the monitor. Below 23 nothing happens.
     */
    public static void rebaseTheme(Resources.Theme theme) {
        if (Build.VERSION.SDK_INT >= 29) {
            theme.rebase();
        } else if (Build.VERSION.SDK_INT >= 23) {
            synchronized (monitor) {
                if (!rebaseLookedUp) {
                    try {
                        Method method = Resources.Theme.class.getDeclaredMethod("rebase");
                        rebaseMethod = method;
                        method.setAccessible(true);
                    } catch (NoSuchMethodException e) {
                        Log.i("ResourcesCompat", "Failed to retrieve rebase() method", e);
                    }
                    // Set even when the lookup failed, so a missing method is not searched for
                    // again.
                    rebaseLookedUp = true;
                }
                Method method2 = rebaseMethod;
                if (method2 != null) {
                    try {
                        method2.invoke(theme, new Object[0]);
                        return;
                    } catch (IllegalAccessException | InvocationTargetException e2) {
                        Log.i("ResourcesCompat", "Failed to invoke rebase() method via reflection", e2);
                        // After one failed invoke the method is dropped, and later calls return
                        // without trying again.
                        rebaseMethod = null;
                    }
                }
            }
        }
    }

    /**
     * None of the static helpers in this class calls these five hooks; each subclass supplies
     * them.
     */
    public abstract TransformationMethod wrapTransformation(TransformationMethod transformationMethod);

    public abstract InputFilter[] wrapInputFilters(InputFilter[] filters);

    public abstract boolean isAvailable();

    public abstract void setFlag(boolean flag);

    public abstract void setEnabled(boolean enabled);
}
