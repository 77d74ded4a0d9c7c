/*
 * Immutable holder that keeps one IncompleteState provider in a final field.
 */
package unnamed;

public final class WrappedProvider {
    public final IncompleteState provider;

    public WrappedProvider(IncompleteState provider) {
        this.provider = provider;
    }
}
