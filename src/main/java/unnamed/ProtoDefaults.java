package unnamed;

public abstract class ProtoDefaults
{
    /**
     * Created with 20 during class initialization, before the static block below runs.
     */
    public static final ViewFilter DEFAULT_LIMITER = new ViewFilter(20);

    static {
        // Reading the field makes sure DefaultRegistry is initialized
        DefaultRegistry registry = DefaultRegistry.INSTANCE;
    }
}
