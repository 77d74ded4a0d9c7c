/*
 * Holds a Delegate and uses the delegate's string form as its own; toString throws if the delegate
 * is null.
 */
package unnamed;

// 一个包装值的类
public final class WrappedValue {
    public final Delegate delegate;

    public WrappedValue(Delegate delegate) {
        this.delegate = delegate;
    }


    @Override
    public final String toString() {
        return delegate.toString();
    }
}
