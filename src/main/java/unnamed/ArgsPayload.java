package unnamed;

/** Arguments handed to a reflective hook; value is the raw argument object. */
public final class ArgsPayload {
    public final Object value;

    public ArgsPayload(Object value) {
        this.value = value;
    }
}
