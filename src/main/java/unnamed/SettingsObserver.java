/*
 * Watches content changes and, depending on kind, reacts in one of three ways. Kind 0 re-reads the
 * system haptic feedback setting into the helper's flag. Kind 1 sets the event writer's changed
 * flag. Any other kind clears the loader's cache and runs its invalidation callback.
 */
package unnamed;

import android.database.ContentObserver;
import android.provider.Settings;

import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SettingsObserver extends ContentObserver {
    public final Object target;

    /**
     * This constructor always uses kind 1 and rejects a null writer before storing it.
     */
    public SettingsObserver(EventWriter eventWriter) {
        super(null);
        this.kind = 1;
        Objects.requireNonNull(eventWriter);
        this.target = eventWriter;
    }

    /**
     * The kind chosen here must match the target's type, because onChange casts the target based
     * on kind.
     */
    public SettingsObserver(int i, Object obj) {
        super(null);
        this.kind = i;
        this.target = obj;
    }

    @Override // android.database.ContentObserver
    public final void onChange(boolean z) {
        int i=this.kind;
        Object obj = this.target;
        boolean enabled = true;
        switch (i) {
            case 0:
                HapticFeedbackHelper helper = (HapticFeedbackHelper) obj;
                // Only a stored value of 1 counts as enabled; a missing setting reads as 0 and so
                // turns haptic feedback off.
                if (Settings.System.getInt(((HostContext) helper.host).getContentResolver(), "haptic_feedback_enabled", 0) != 1) {
                    enabled = false;
                }
                helper.hapticFeedbackEnabled = enabled;
                return;
            case 1:
                ((AtomicBoolean) ((EventWriter) obj).changed).set(true);
                return;
            default:
                CachedContentLoader loader = (CachedContentLoader) obj;
                Object lock = loader.lock;
                // The cache is cleared and the callback run while holding the loader's lock, so
                // code holding the same lock never sees a stale cache between the two steps.
                synchronized (lock) {
                    loader.cache = null;
                    loader.onInvalidate.run();
                }
                synchronized (loader) {
                    Iterator it = loader.listeners.iterator();
                    if (it.hasNext()) {
                        Object next = it.next();
                        if (next == null) {
                            throw null;
                        }
                        throw new ClassCastException();
                    }
                }
                return;
        }
    }

    public final int kind;
}
