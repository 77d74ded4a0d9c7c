/*
 * Abstract RemoteStub base that always passes zero to its superclass constructor.
 */
package unnamed;

public abstract class AbstractZeroBase extends RemoteStub implements StubInterface {
    public static final int DEFAULT_CODE;

    static {
        DEFAULT_CODE = 0;
    }

    protected AbstractZeroBase() {
        super(0);
    }
}
