package unnamed;

import android.net.Uri;
import android.os.Bundle;

import com.zalberio.completetrainerapps.App;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's analytics logger (Firebase Analytics "select_content" events; BaseFragment reports
 * screen views through target). The decompiled library roles that shared this class (image
 * target, menu callbacks, bidi direction, billing log, flag options) are called by no app code;
 * the parts of them that need classes the program does not have are left out (see the README).
 */
public final class MultiTarget {
    // selects which of the roles below this instance plays
    public int kind;
    public Object target;
    public boolean flag;

    // shared analytics logger
    public static MultiTarget getInstance() {
        // Double-checked locking; relies on instance being volatile.
        if (instance == null) {
            synchronized (MultiTarget.class) {
                if (instance == null) {
                    instance = new MultiTarget(0);
                }
            }
        }
        return instance;
    }

    public static volatile MultiTarget instance;

    /**
     * Kind 7 leaves target and flag unset; any other kind binds FirebaseAnalytics with logging
     * enabled.
     */
    public MultiTarget(int kind) {
        this.kind = kind;
        switch (kind) {
            case 7:
                break;
            default:
                target = FirebaseAnalytics.getInstance(App.instance);
                flag = true;
                break;
        }
    }


    // 1: BottomSheetBehavior
    public MultiTarget(BottomSheetBehavior behavior, boolean b) {
        kind = 1;
        target = behavior;
        flag = b;
    }

    public boolean isEnabled() {
        return flag;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 3:
                return ((TipManager)target).toString();
        }
        return super.toString();
    }

    // 4: comma-separated list, flag is true until the first item is appended
    public MultiTarget(StringBuilder sb) {
        kind = 4;
        target = sb;
        flag = true;
    }

    /**
     * flag stays false.
     */
    public MultiTarget(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // 5: text direction detection, flag is the result when no direction is found
    public boolean isRtl(CharSequence text, int length) {
        // length must lie within text; bad input is reported and returns false.
        if (text == null || length < 0 || text.length() - length < 0) {
            GmsUtils.reportError();
            return false;
        }
        if (target == null) {
            return this.isEnabled();
        }
        int n = 2;
        // Stops at the first strong character; weak or neutral ones keep the scan going.
        for (int i = 0; i < length && n == 2; ++i) {
            byte by = Character.getDirectionality(text.charAt(i));
            // 1: strong left-to-right, 0: strong right-to-left, 2: undetermined
            switch (by) {
                case 0:
                case 14:
                case 15:
                    n = 1;
                    break;
                case 1:
                case 2:
                case 16:
                case 17:
                    n = 0;
                    break;
                default:
                    n = 2;
                    break;
            }
        }
        // Strong right-to-left gives true, strong left-to-right false, none found gives flag.
        // Example: "abc" gives false.
        boolean bl = n == 0;
        if (!bl) {
            if (n != 1) {
                return this.isEnabled();
            }
            return false;
        }
        return true;
    }

    // 8: Uri
    public MultiTarget(Uri uri, boolean bl, boolean bl2) {
        kind = 8;
        target = uri;
        flag = bl;
    }

    public void setAnalyticsEnabled(boolean bl) {
        // flag mirrors the collection setting, so logSelectContent does nothing while disabled.
        flag = bl;
        FirebaseAnalytics firebaseAnalytics = (FirebaseAnalytics)target;
        Boolean bl2 = bl;
        firebaseAnalytics.setAnalyticsCollectionEnabled(bl2);
    }

    public void logEventWithId(int first, String second, String name) {
        // Example: 42 is sent as item id "42".
        this.logSelectContent(second, name, "" + first);
    }

    public void logSelectContent(String type, String n, String itemId) {
        if (!flag) return;
        Bundle bundle = new Bundle();
        // For type "events" the content type is the name instead.
        String a = type.equals("events") ? n : type;
        bundle.putString("content_type", a);
        bundle.putString("item_id", itemId);
        FirebaseAnalytics firebaseAnalytics = (FirebaseAnalytics)target;
        firebaseAnalytics.logEvent("select_content", bundle);
    }
}
