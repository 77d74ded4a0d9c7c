package unnamed;

/**
 * Engine housekeeping posted by the mixer on the queue thread: kind 0 after every buffer (a stop
 * asked for with pendingStop happens once every session has finished), kind 1 after a session
 * finished (finished sessions leave the pool).
 */
public final class QueueTask implements Runnable {
    public final AudioEngine engine;
    public final int kind;

    public QueueTask(AudioEngine engine, int kind) {
        this.engine = engine;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            engine.removeFinishedSessions();
            return;
        }
        if (engine.pendingStop && engine.allSessionsFinished()) {
            engine.pendingStop = false;
            engine.requestStop();
        }
    }
}
