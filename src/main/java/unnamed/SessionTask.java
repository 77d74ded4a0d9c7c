package unnamed;

import java.util.ArrayList;

/**
 * Runs on the engine queue thread what the mixer found about one session: kind 0 its fade-out
 * ended, kind 1 it played out (both finish it), kind 2 it started (listeners hear of it).
 */
public final class SessionTask implements Runnable {
    public final AudioEngine engine;
    public final NoteSession session;
    public final int kind;

    public SessionTask(AudioEngine engine, NoteSession session, int kind) {
        this.engine = engine;
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            ArrayList<Object> listeners;
            synchronized (engine.listenersLock) {
                listeners = new ArrayList<Object>(engine.listeners);
            }
            for (Object listener : listeners) {
                ((AudioSourceListener) listener).onSessionStarted(session);
            }
            return;
        }
        engine.finishSession(session);
    }
}
