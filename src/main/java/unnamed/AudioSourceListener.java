package unnamed;

/**
 * Listener registered with AudioEngine.addListener. Both calls come on the engine's
 * "AudioEngineQueue" thread, not on the main thread.
 */
public interface AudioSourceListener {
    /** session had its first buffer mixed: its start time (startMillis) is now known. */
    void onSessionStarted(NoteSession session);

    /** A session finished (played out, faded out, or stopped together with the output). */
    void onSessionFinished();
}
