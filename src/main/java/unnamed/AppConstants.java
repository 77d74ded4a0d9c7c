package unnamed;

/** Log tags of the app's own classes. */
public final class AppConstants {
    public static final String TAG = "CompleteTrainer";
    public static final String LOG_TAG = TAG;

    private AppConstants() {
    }
}
