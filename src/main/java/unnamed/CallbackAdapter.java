package unnamed;

import androidx.activity.result.ActivityResultCallback;

/**
 * Hands the result of an activity result launcher on to its handler. Kind 8: the image picked for
 * a custom program (ImageResultHandler).
 */
public final class CallbackAdapter implements ActivityResultCallback<ResultData> {
    public final int kind;
    public final ActivityResultCallback<ResultData> target;

    public CallbackAdapter(int kind, ActivityResultCallback<ResultData> target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onActivityResult(ResultData result) {
        target.onActivityResult(result);
    }
}
