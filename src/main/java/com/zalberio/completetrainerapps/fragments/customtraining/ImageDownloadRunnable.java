/*
 * Handles a custom image in two steps chosen by action. Action 0 downloads the named image and, on
 * success, posts a new instance with action 1 to the main thread. Any other action sets the image
 * on CustomProgramFragment, resets its upload state and hides the image chooser.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import com.zalberio.completetrainerapps.App;

import unnamed.MessageLogger;
import unnamed.SyncManager;

public final class ImageDownloadRunnable implements Runnable {
    public final int action;
    public final CustomProgramFragment.ImageUploadCallback object;
    public final String imageName;

    public ImageDownloadRunnable(CustomProgramFragment.ImageUploadCallback object, String imageName, int action) {
        this.action = action;
        this.object = object;
        this.imageName = imageName;
    }

    public final void run() {
        int i = this.action;
        String imageName = this.imageName;
        CustomProgramFragment.ImageUploadCallback callback = this.object;
        switch (i) {
            case 0: {
                // On a failed download the error is logged and the upload state reset on the
                // current thread, and no view update is posted.
                if (SyncManager.downloadCustomImage(imageName)) {
                    App.postToMainThread(new ImageDownloadRunnable(callback, imageName, 1));
                } else {
                    MessageLogger.logError("Error downloading custom image");
                    callback.fragment.resetImageUploadState();
                }
                break;
            }
            default: {
                CustomProgramFragment fragment = callback.fragment;
                fragment.setImage(imageName, true);
                fragment.resetImageUploadState();
                fragment.hideImageChooser();
                break;
            }
        }
    }
}
