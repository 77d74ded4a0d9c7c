/*
 * Shared singleton whose getValue returns PlatformValues.getInt afresh on each call.
 */
package unnamed;

public final class CoreHolder {

    public static final CoreHolder INSTANCE = new CoreHolder();

    public CoreHolder() {
        super();
    }

    public final int getValue() {
        return PlatformValues.getInt();
    }
}
