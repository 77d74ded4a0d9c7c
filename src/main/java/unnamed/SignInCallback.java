package unnamed;

import android.content.Intent;
import android.provider.MediaStore;

import com.zalberio.completetrainerapps.fragments.LoginFragment;

/**
 * Avatar choices of the login screen. Kind 0 opens the gallery (result to LoginFragmentCallback
 * kind 0); kind 1 opens the image file chooser (result to LoginFragmentCallback kind 3). Either
 * result is stored as "picked_avatar" and shown.
 */
public final class SignInCallback implements Runnable {
    public final LoginFragment fragment;
    public final int kind;

    public SignInCallback(LoginFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (!fragment.isAdded()) {
            return;
        }
        try {
            if (kind == 0) {
                fragment.avatarPickerLauncher.launch(galleryIntent());
            } else {
                fragment.activityResultLauncher.launch(fileIntent());
            }
        } catch (Exception e) {
            // No app handles the intent.
            MessageLogger.log("No app found to pick an avatar: " + e);
        }
    }

    /** An image from the gallery. */
    public static Intent galleryIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /** An image from any openable document. */
    public static Intent fileIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }
}
