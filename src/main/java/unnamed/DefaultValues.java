package unnamed;

public abstract class DefaultValues {
    public static final int DEFAULT_FLAGS;

    static {
        // Because the value is assigned here and not inline, it is not a compile-time constant, so
        // reading it loads this class.
        DEFAULT_FLAGS = 0;
        // Reading the field makes sure DefaultsHolder is initialized
        Defaults defaults = DefaultsHolder.DEFAULTS;
    }
}
