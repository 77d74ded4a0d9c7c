package unnamed;

import android.app.Activity;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.MyAccountFragment;

import java.util.HashMap;

/**
 * Result of the my-account avatar picker: the picked image is cropped to a square and stored as
 * "picked_avatar" off the main thread (BackgroundTask kind 0), shown, then sent as the user's new
 * avatarData (the screen reloads the user when the server accepts it).
 */
public final class MyAccountResultCallback implements ActivityResultCallback<ResultData> {
    public final MyAccountFragment fragment;

    public MyAccountResultCallback(MyAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(ResultData result) {
        if (!fragment.isAdded() || result == null || result.resultCode != Activity.RESULT_OK
                || result.data == null || result.data.getData() == null) {
            return;
        }
        Uri uri = result.data.getData();
        App.postToBackgroundThread(new BackgroundTask(fragment.activity, uri, fragment.avatarImage, new Runnable() {
            @Override
            public void run() {
                uploadPickedAvatar();
            }
        }, 0));
    }

    /** Sends the stored picked avatar; runs on the main thread after it was shown. */
    private void uploadPickedAvatar() {
        if (!fragment.isAdded() || fragment.app.getSyncState().user == null) {
            return;
        }
        HashMap<String, String> data = new HashMap<>();
        try {
            data.put("avatarData", SyncManager.getAvatarData("picked_avatar"));
        } catch (Exception e) {
            MessageLogger.showMessage(R.string.error_api_general_short);
            return;
        }
        fragment.updateSettings(data);
    }
}
