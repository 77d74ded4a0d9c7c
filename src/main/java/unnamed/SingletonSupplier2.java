/*
 * Shared singleton supplier whose get returns the SuppliedValue held by the InstanceSupplier that
 * is built when the instance is constructed.
 */
package unnamed;

public final class SingletonSupplier2 implements ValueSupplier {
    public static final SingletonSupplier2 INSTANCE = new SingletonSupplier2();
    public final InstanceSupplier lazyValue = new InstanceSupplier(new SuppliedValue());

    @Override
    public final Object get() {
        return (SuppliedValue) this.lazyValue.instance;
    }

    public SingletonSupplier2() {
    }
}
