/*
 * Forwards native session work to a ResultHolder and answers queries through an optional delegate.
 * The constructor registers an Action built with this manager. deferOpenSession logs at verbose
 * level and registers an OpenSessionRequest carrying the id, timestamp and callback. The three
 * query methods read delegateRef at call time; while it is empty, getSettings returns the shared
 * EMPTY_SETTINGS and both boolean checks return false.
 */
package unnamed;

import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

public final class NativeSessionManager {
    public static final SessionSettings EMPTY_SETTINGS = new SessionSettings(5);
    public final ResultHolder handler;
    /**
     * Each query reads this reference once into a local, so one call never mixes two delegates.
     */
    public final AtomicReference delegateRef = new AtomicReference(null);

    public NativeSessionManager(ResultHolder handler) {
        this.handler = handler;

        handler.register(new Action(5, this));
    }

    public final void deferOpenSession(String sessionId, long timestamp, SessionCallback sessionCallback) {
        String message = StringUtils.concat("Deferring native open session: ", sessionId);
        // The message appears only when verbose logging is enabled for this tag.
        if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
            Log.v("FirebaseCrashlytics", message, null);
        }
        OpenSessionRequest action = new OpenSessionRequest(sessionId, timestamp, sessionCallback);
        this.handler.register(action);
    }


    public final SessionSettings getSettings() {
        NativeSessionManager delegate = (NativeSessionManager) this.delegateRef.get();
        return delegate == null ? EMPTY_SETTINGS : delegate.getSettings();
    }

    public final boolean hasDeferredSession() {
        NativeSessionManager delegate = (NativeSessionManager) this.delegateRef.get();
        return delegate != null && delegate.hasDeferredSession();
    }

    public final boolean isSessionReady() {
        NativeSessionManager delegate = (NativeSessionManager) this.delegateRef.get();
        return delegate != null && delegate.isSessionReady();
    }
}
