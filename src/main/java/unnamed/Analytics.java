package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plain stand-in for the app's analytics: events are kept in memory (and logged) while analytics
 * is enabled ("analytics" preference). An instance built with a target is only a handle that
 * carries the task a posted callback completes (TaskRunnable kind 19, DeliveryRunnable).
 */
public final class Analytics {
    private static Analytics instance;

    public final Object target;
    public boolean enabled = true;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public Analytics(Object target) {
        this.target = target;
    }

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics(null);
        }
        return instance;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Records category/action/label; nothing is kept while disabled. */
    public final void logEvent(String category, String action, String label) {
        if (!enabled) {
            return;
        }
        String event = category + "/" + action + "/" + label;
        events.add(event);
        Log.d("Analytics", event);
    }

    public final List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
