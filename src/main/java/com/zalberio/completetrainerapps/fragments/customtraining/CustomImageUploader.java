/*
 * Reads the image saved under the custom cache directory, Base64-encodes its bytes and uploads
 * them for the current user, with the response going to CustomProgramFragment.ImageUploadCallback.
 * Before the read, the image button is hidden and a progress bar is shown. A read failure logs an
 * error, resets the fragment's upload state and skips the upload.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import com.zalberio.completetrainerapps.App;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import unnamed.BytesUtils;
import unnamed.DeferredTask;
import unnamed.MessageLogger;
import unnamed.SyncManager;
import unnamed.AppUtils;

public final class CustomImageUploader implements Runnable {

    public final CustomProgramFragment fragment;

    public CustomImageUploader(CustomProgramFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        InputStream inputStream = null;
        int i;
        String customImageData;
        // Views are changed here only on the main thread; on any other thread a DeferredTask is
        // posted there instead. The file reading below runs on whichever thread called run.
        if(!AppUtils.isMainThread()) {
            App.postToMainThread(new DeferredTask(fragment, 1));
        }
        else {
            fragment.customImageButton.setVisibility(8);
            fragment.customImageProgressBar.setVisibility(0);
        }
        try {
            String imagePath = SyncManager.getCustomCacheDir().concat("picked_custom_image");
            inputStream = new FileInputStream(imagePath);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies up to 1024 bytes at a time until read returns -1 at end of file, writing only
            // the i bytes actually read.
            while ((i = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, i);
            }
            customImageData = BytesUtils.toBase64(byteArrayOutputStream.toByteArray());
        } catch (Exception ex) {
            MessageLogger.logError("Error getting custom image data");
            fragment.resetImageUploadState();
            return;
        } finally {
            // Close runs on both the success and the error path; a failure to close is ignored and
            // does not change the outcome.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("customImageData", customImageData);
        SyncManager syncManager = fragment.app.getSyncState();
        syncManager.api.uploadCustomProgramImage(map, syncManager.user.getUID(), syncManager.user.getSecret()).enqueue(new CustomProgramFragment.ImageUploadCallback(fragment));
    }
}
