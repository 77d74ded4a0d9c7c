package unnamed;

import java.util.ArrayList;

/**
 * The queue of unlocked achievements waiting for their toast. AchievementManager appends the
 * achievement id and posts TaskRunnable2 kind 5, which shows the first queued one at least
 * 4000 ms after the previous toast (lastShown) and removes it from the queue.
 */
public final class ToastManager {
    private static ToastManager instance;

    // Achievement ids (the string of the achievement's resource) in the order they were unlocked
    public final ArrayList<String> pendingToasts = new ArrayList<>();
    // currentTimeMillis of the last toast shown, 0 before the first one
    public long lastShown;

    public static synchronized ToastManager getInstance() {
        if (instance == null) {
            instance = new ToastManager();
        }
        return instance;
    }
}
