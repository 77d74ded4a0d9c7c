package unnamed;

import java.util.HashSet;

/**
 * Text classifier settings for one event: metadata names the fields whose text is classified;
 * knownTags are the tags seen so far and pending the events waiting for a prediction.
 */
public final class AudioClassifier {
    public static final HashSet<String> knownTags = new HashSet<>();
    public static final HashSet<String> pending = new HashSet<>();

    public final String metadata;

    public AudioClassifier(String metadata) {
        this.metadata = metadata;
    }
}
