/*
 * Holds one FragmentTransactionHost, fixed at construction.
 */
package unnamed;

public final class ConfigHolder {
    public final FragmentTransactionHost config;

    public ConfigHolder(FragmentTransactionHost config) {
        this.config = config;
    }
}
