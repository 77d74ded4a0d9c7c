package unnamed;

/**
 * The handler the audio engine needs before any AudioEngine is built: App.onCreate stores one in
 * AudioEngine2.getInstance().engine, and AudioEngine2 (context, logging, error reports) checks that
 * it is there.
 */
public final class AudioHandlerHolder {
    /** Which handler the app installed. */
    public final int type;

    public AudioHandlerHolder(int type) {
        this.type = type;
    }
}
