package unnamed;

import com.zalberio.completetrainerapps.fragments.MyAccountFragment;

import java.util.HashMap;

/**
 * Avatar choices of the my-account screen. Kind 0 opens the gallery, kind 2 the image file
 * chooser (both answer to MyAccountResultCallback, which uploads the picture); kind 1 removes
 * the avatar by sending an empty avatarData.
 */
public final class MyAccountCallback implements Runnable {
    public final MyAccountFragment fragment;
    public final int kind;

    public MyAccountCallback(MyAccountFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (!fragment.isAdded() || fragment.app.getSyncState().user == null) {
            return;
        }
        if (kind == 1) {
            HashMap<String, String> data = new HashMap<>();
            data.put("avatarData", "");
            fragment.updateSettings(data);
            return;
        }
        try {
            fragment.resultLauncher.launch(kind == 0 ? SignInCallback.galleryIntent() : SignInCallback.fileIntent());
        } catch (Exception e) {
            MessageLogger.log("No app found to pick an avatar: " + e);
        }
    }
}
