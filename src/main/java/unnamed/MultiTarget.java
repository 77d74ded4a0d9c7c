package unnamed;

import android.os.Bundle;

import com.zalberio.completetrainerapps.App;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's analytics logger (Firebase Analytics "select_content" events; BaseFragment reports
 * screen views through target). The decompiled library roles that shared this class (image
 * target, menu callbacks, bidi direction, billing log, flag options) were called by no app code
 * and were removed.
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
