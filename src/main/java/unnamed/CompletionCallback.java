package unnamed;

/** Told once when a scheduling attempt ends: null on success, else the failure. */
public interface CompletionCallback {
    void onComplete(Exception error);
}
