/*
 * Concrete MessageWrapperBase that hands the wrapped message to its superclass.
 */
package unnamed;

public final class ProtoMessageWrapper extends MessageWrapperBase {
    public ProtoMessageWrapper(WrappedMessage message) {
        super(message);
    }
}
