/*
 * Single shared supplier; get returns the holder's value as a LayoutState, and construction stores
 * a new LayoutState in that holder.
 */
package unnamed;

public final class SingletonSupplier implements ValueSupplier {
    public static final SingletonSupplier INSTANCE = new SingletonSupplier();
    public final ValueHolder provider;

    public SingletonSupplier() {
        LayoutState state = new LayoutState();
        provider = new ValueHolder(state);
    }

    @Override
    public final Object get() {
        return (LayoutState) provider.value;
    }
}
