package unnamed;

// Outcome of an ImageLoader load
public interface ImageLoadCallback {
    void onSuccess();

    void onError();
}
