package unnamed;

/**
 * Error reporting of the audio engine. A misuse of the engine (unknown session, duplicate source
 * id, missing handler) is a programming error and ends the call with an IllegalStateException,
 * which callers such as AudioEngine.getNoteSource and playNoteSequence catch.
 */
public final class EngineLog {
    private EngineLog() {
    }

    public static void error(String message) {
        throw new IllegalStateException(message);
    }
}
