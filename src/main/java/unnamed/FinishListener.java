package unnamed;

/**
 * Outcome of a background job (leaderboards switch, score import), delivered on the main thread.
 */
public interface FinishListener {
    void onSuccess();

    void onFailure();
}
