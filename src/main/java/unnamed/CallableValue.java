package unnamed;

public final class CallableValue extends ValueSource {

    /** The callable that produces the value. */
    public final ResultCallable callable;

    /**
     * Constructs a new {@code CallableValue}.
     *
     * @param callable The callable that can produce the value.
     */
    public CallableValue(ResultCallable callable) {
        super(false, null, null);
        this.callable = callable;
    }

    @Override
    public final String evaluate() {
        try {
            // Checked exceptions are wrapped in RuntimeException, and a result that is not a
            // String throws ClassCastException.
            return (String) callable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
