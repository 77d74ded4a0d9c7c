/*
 * Groups many small, mostly unrelated behaviours in one class whose instances differ only by
 * featureId. Only readFeature reads featureId, to pick which configuration value to return; the
 * other methods ignore it. The static logEvent path builds a parameter Bundle from an event and
 * two views, normalizes it through the shared FEATURE_0 instance and hands it to the app executor
 * inside a TaskRunnable. Static parsePermissions turns a JSON permissions response into a
 * PermissionSet of granted, declined and expired names. The rest covers byte copying, screen size,
 * executor creation, install-result logging and float interpolation.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureFlags implements
        ValueSupplier,
        ServiceFactory,
        Reporter,
        ResultListener,
        Converter,
        KeyValueStore,
        RangeEvaluator,
        Resolver,
        BitmapSink {
    /**
     * Shared instances, one per featureId. logEvent uses FEATURE_0 for normalizeValueBundle, and
     * ids without their own readFeature branch (0 to 3 and 20) fall to its default.
     */
    public static final FeatureFlags FEATURE_0;
    public static final FeatureFlags FEATURE_1;
    public static final FeatureFlags FEATURE_2;
    public static final FeatureFlags FEATURE_3;

    public static final FeatureFlags FEATURE_12;
    public static final FeatureFlags FEATURE_13;
    public static final FeatureFlags FEATURE_14;
    public static final FeatureFlags FEATURE_15;
    public static final FeatureFlags FEATURE_16;
    public static final FeatureFlags FEATURE_17;
    public static final FeatureFlags FEATURE_18;
    public static final FeatureFlags FEATURE_19;
    public static final FeatureFlags FEATURE_20;

    static {
        FEATURE_0 = new FeatureFlags(0);
        FEATURE_1 = new FeatureFlags(1);
        FEATURE_2 = new FeatureFlags(2);
        FEATURE_3 = new FeatureFlags(3);
        FEATURE_12 = new FeatureFlags(12);
        FEATURE_13 = new FeatureFlags(13);
        FEATURE_14 = new FeatureFlags(14);
        FEATURE_15 = new FeatureFlags(15);
        FEATURE_16 = new FeatureFlags(16);
        FEATURE_17 = new FeatureFlags(17);
        FEATURE_18 = new FeatureFlags(18);
        FEATURE_19 = new FeatureFlags(19);
        FEATURE_20 = new FeatureFlags(20);
    }

    public final int featureId;

    public FeatureFlags(int featureId) {
        this.featureId = featureId;
    }

    /**
     * Each branch first touches the matching config holder, then returns the value of one static
     * setting cast to the type that branch expects, so a stored value of another type throws
     * ClassCastException.
     */
    @Override
    public Object readFeature() {
        switch (this.featureId) {
            case 12: {
                List registeredFlags = FlagRegistry.flags;
                ConfigFlagsB.openClass.get();
                Boolean value = (Boolean) ConfigValuesB.secondarySwitch.getValue();
                return value;
            }

            case 13: {
                List registeredFlags = FlagRegistry.flags;
                ConfigFlagsA.instance.get();
                return (String) ConfigValuesA.textSetting.getValue();
            }

            case 14: {
                List registeredFlags = FlagRegistry.flags;
                ConfigFlagsA.instance.get();
                Long value = (Long) ConfigValuesA.longSetting.getValue();
                return value;
            }

            case 15: {
                List registeredFlags = FlagRegistry.flags;
                ConfigFlagsA.instance.get();
                // The stored Long is narrowed to int, keeping only its low 32 bits: 5000000000
                // becomes 705032704.
                return (int) ((Long) ConfigValuesA.countSetting.getValue()).longValue();
            }

            case 16: {
                List registeredFlags = FlagRegistry.flags;
                ConfigFlagsA.instance.get();
                // Same narrowing to int as the count branch above.
                return (int) ((Long) ConfigValuesA.limitSetting.getValue()).longValue();
            }

            case 17: {
                List registeredFlags = FlagRegistry.flags;
                ConfigFlagsA.instance.get();
                return (String) ConfigValuesA.altTextSetting.getValue();
            }

            case 18: {
                List registeredFlags = FlagRegistry.flags;
                RootFlagsA rootFlags = (RootFlagsA) ConfigRootA.instance.holder.flags;
                Boolean value = (Boolean) RootFlagsA.toggle.getValue();
                return value;
            }

            case 19: {
                List registeredFlags = FlagRegistry.flags;
                ConfigFlagsB.openClass.get();
                Boolean value = (Boolean) ConfigValuesB.primarySwitch.getValue();
                return value;
            }

            // Every id without its own case reads RootFlagsB.toggle. Unboxing into a boolean
            // throws NullPointerException if the setting holds null, and the result is boxed again
            // for the return.
            default: {
                RootFlagsB rootFlags = (RootFlagsB) ConfigRootB.instance.holder.flags;
                boolean booleanValue = (Boolean) RootFlagsB.toggle.getValue();
                return new Boolean(booleanValue);
            }
        }
    }

    /**
     * Returns a new array holding length bytes of src from offset on: for a 10-byte src, offset 4
     * and length 3 copy src[4] to src[6]. A negative length fails at the allocation, and a range
     * running past src fails in System.arraycopy with IndexOutOfBoundsException.
     */
    @Override
    public byte[] copyBytes(byte[] src, int offset, int length) {
        byte[] dest = new byte[length];

        System.arraycopy(src, offset, dest, 0, length);
        return dest;
    }

    @Override
    public void putLong(String key, long value) {
    }

    @Override
    public void reset() {
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * getRealSize reports the whole display, not only the area left to apps, and the size is
     * placed at the origin: a 1080 by 2400 display gives Rect(0, 0, 1080, 2400).
     */
    @Override
    public Rect getScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();

        display.getRealSize(point);
        return new Rect(0, 0, point.x, point.y);
    }

    /**
     * Resolves the Executor registered under the BackgroundExecutorTag and Executor key and wraps
     * it in a SerialExecutor. The cast fails if the container returns something other than an
     * Executor for that key.
     */
    @Override
    public Object createExecutor(ServiceContainer serviceContainer) {
        return new SerialExecutor((Executor) serviceContainer.resolve(new TypeKey(
                BackgroundExecutorTag.class,
                Executor.class
        )));
    }

    /**
     * Does nothing while CrashGuard lists this class as disabled. Otherwise the bundle is built
     * and normalized on the calling thread, and only the TaskRunnable carrying the event name and
     * bundle goes to the app executor. A Throwable from any of these steps goes to
     * CrashGuard.report instead of reaching the caller.
     */
    public static final void logEvent(AppEvent appEvent, View view, View view2) {
        if (!CrashGuard.disabledClasses.contains(FeatureFlags.class)) {
            try {
                String str = appEvent.name;
                ParamBuilder paramBuilder = ServiceContainer.paramBuilder;
                Bundle fromEvent = ParamBuilder.fromEvent(
                        appEvent,
                        view,
                        view2
                );

                // Normalizing before execute means the bundle passed to the task already carries
                // the parsed _valueToSum.
                FEATURE_0.normalizeValueBundle(fromEvent);
                AppContext.getExecutor().execute(new TaskRunnable(
                        10,
                        str,
                        fromEvent
                ));
            } catch (java.lang.Throwable unused) {
                CrashGuard.report(unused, FeatureFlags.class);
            }
        }
    }

    /**
     * getJSONObject and getJSONArray throw JSONException when permissions or its data array is
     * missing. Each entry is sorted by status into granted, declined or expired. Entries with an
     * empty permission name or the name installed are skipped, as are statuses other than those
     * three. Example: {permission: email, status: declined} adds email to the declined list.
     */
    public static final PermissionSet parsePermissions(JSONObject jSONObject) throws JSONException {
        JSONArray jSONArray = jSONObject.getJSONObject("permissions").getJSONArray("data");
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        ArrayList arrayList3 = new ArrayList();
        int length = jSONArray.length();

        for (int i = 0; i < length; i++) {
            JSONObject optJSONObject = jSONArray.optJSONObject(i);
            String optString = optJSONObject.optString("permission");

            if (optString.length() != 0 && !optString.equals("installed")) {
                String optString2 = optJSONObject.optString("status");

                if (optString2 != null) {
                    // The switch on the status hash only narrows the choice; equals then confirms
                    // it, so a different string with the same hash is still ignored.
                    switch (optString2.hashCode()) {
                        case -1309235419: {
                            if (optString2.equals("expired")) {
                                arrayList3.add(optString);
                            }
                            break;
                        }

                        case 280295099: {
                            if (optString2.equals("granted")) {
                                arrayList.add(optString);
                            }
                            break;
                        }

                        case 568196142: {
                            if (optString2.equals("declined")) {
                                arrayList2.add(optString);
                            }
                            break;
                        }
                    }
                }
            }
        }

        PermissionSet permissionSet = new PermissionSet(8);
        permissionSet.granted = arrayList;
        permissionSet.declined = arrayList2;
        permissionSet.expired = arrayList3;
        return permissionSet;
    }

    @Override
    public void logCompressedDiagnostic() {
        Log.d(
                "ProfileInstaller",
                "DIAGNOSTIC_PROFILE_IS_COMPRESSED"
        );
    }

    /**
     * Maps the result code to its name for the log message. Codes 6, 7 and 8 are logged at error
     * level with resultData attached as the Throwable, so for them resultData must be a Throwable
     * or null or the cast throws ClassCastException. Every other code is logged at debug level.
     */
    @Override
    public void logInstallResult(int resultCode, Object resultData) {
        String logText = "";

        switch (resultCode) {
            case 1: {
                logText = "RESULT_INSTALL_SUCCESS";
                break;
            }

            case 2: {
                logText = "RESULT_ALREADY_INSTALLED";
                break;
            }

            case 3: {
                logText = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            }

            case 4: {
                logText = "RESULT_NOT_WRITABLE";
                break;
            }

            case 5: {
                logText = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            }

            case 6: {
                logText = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            }

            case 7: {
                logText = "RESULT_IO_EXCEPTION";
                break;
            }

            case 8: {
                logText = "RESULT_PARSE_EXCEPTION";
                break;
            }

            case 10: {
                logText = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            }

            case 11: {
                logText = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            }
        }

        boolean isError = resultCode == 6 || resultCode == 7 || resultCode == 8;

        if (isError) {
            Log.e(
                    "ProfileInstaller",
                    logText,
                    (java.lang.Throwable) resultData
            );
        } else {
            Log.d(
                    "ProfileInstaller",
                    logText
            );
        }
    }

    public void onStart() {
    }

    public void onBitmapReady(Bitmap bitmap) {
    }

    public void onStop() {
    }

    /**
     * Linear interpolation from value1 to value2: t = 0.25 between 2 and 10 gives 2 + 0.25 * 8 =
     * 4. t is not clamped, so t = 2 gives 18. A null bound throws on unboxing, and the float
     * result is returned boxed.
     */
    @Override
    public Object lerp(float t, Float value1, Float value2) {
        float result;
        float from = value1.floatValue();
        float to = value2.floatValue();

        result = from + (t * (to - from));
        return result;
    }

    /**
     * Replaces a textual _valueToSum with the first number found in it, parsed with the device
     * locale's number format. It then sets _is_fb_codeless to 1, even when _valueToSum is absent.
     * Any Throwable goes to CrashGuard instead of propagating; if one is reported before the
     * marker is written, the bundle is left without it.
     */
    public void normalizeValueBundle(Bundle parameters) {
        if (CrashGuard.disabledClasses.contains(this)) {
            return;
        }
        try {
            String valueToSum = parameters.getString("_valueToSum");
            if (valueToSum != null) {
                // Stays 0.0 when no number is found or it cannot be parsed
                double sum = 0.0;
                // The pattern takes optional sign characters and a run of digits, then any number
                // of groups made of a dot or comma followed by digits. In Total: 1,234.50 USD the
                // match is 1,234.50, and find keeps only this first match.
                Matcher matcher = Pattern.compile(
                        "[-+]*\\d+([.,]\\d+)*([.,]\\d+)?",
                        Pattern.MULTILINE
                ).matcher(valueToSum);

                if (matcher.find()) {
                    String numberStr = matcher.group(0);
                    Locale deviceLocale = null;

                    try {
                        deviceLocale = AppContext.getContext().getResources().getConfiguration().locale;
                    } catch (Exception e) {
                        // falls back to the default locale below
                    }

                    try {
                        if (deviceLocale == null)
                            deviceLocale = Locale.getDefault();

                        // NumberFormat parses from the start of the match and stops at the first
                        // character it cannot use. The locale decides which of dot and comma is
                        // the decimal separator: with a US locale 1,234.50 becomes 1234.5, the
                        // comma being read as grouping.
                        sum = NumberFormat.getNumberInstance(deviceLocale).parse(numberStr).doubleValue();
                    } catch (ParseException e) {
                        // keeps the sum at 0.0
                    }
                }

                // putDouble replaces the text stored under the same key, so afterwards getString
                // on _valueToSum no longer returns it.
                parameters.putDouble("_valueToSum", sum);
            }

            parameters.putString("_is_fb_codeless", "1");

        } catch (java.lang.Throwable unused) {
            CrashGuard.report(unused, this);
        }
    }
}
