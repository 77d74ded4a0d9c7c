/*
 * Takes the image picked in the program editor, decodes it in two passes so a large photo is never
 * loaded at full size, writes it as a JPEG and only then queues the upload. Every early return or
 * failure leaves the stored image and the upload untouched.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import com.zalberio.completetrainerapps.fragments.customtraining.CustomImageUploader;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramFragment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Result of the image picker of the program editor (kind 0): the picked image is scaled down,
 * stored as "picked_custom_image" in the custom cache directory and uploaded in the background
 * by CustomImageUploader. A cancelled pick changes nothing.
 */
public final class ImageResultHandler implements ActivityResultCallback<ResultData> {
    /** Longest side of the stored image, in pixels. */
    public static final int MAX_SIZE = 512;

    public final CustomProgramFragment fragment;
    public final int kind;

    public ImageResultHandler(CustomProgramFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(ResultData result) {
        // Anything but a confirmed pick with a content Uri, or a fragment no longer attached, ends
        // here.
        if (result == null || result.resultCode != Activity.RESULT_OK || result.data == null
                || result.data.getData() == null || !fragment.isAdded()) {
            return;
        }
        Uri uri = result.data.getData();
        try {
            // First pass reads the size only, so a large photo is decoded already scaled down.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = fragment.activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // Halves the sample while the halved longest side stays at least MAX_SIZE: 4000x3000
            // gives 2 (2000), then 4 (1000), and stops at 8 (500), so it decodes at about
            // 1000x750. An unreadable size (-1) keeps 1.
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIZE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = fragment.activity.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            // A null result here also covers sources whose size could not be read in the first
            // pass.
            if (bitmap == null) {
                MessageLogger.logError("Picked custom image could not be decoded");
                return;
            }
            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // Sampling only halves, so an exact resize is still needed: 1000x750 becomes 512x384
            // (scale 0.512).
            if (longest > MAX_SIZE) {
                float scale = MAX_SIZE / (float) longest;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
            }
            // The directory must exist before the output stream opens the file.
            AppUtils.makeDirectories(SyncManager.getCustomCacheDir());
            try (OutputStream out = new FileOutputStream(SyncManager.getCustomCacheDir().concat("picked_custom_image"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (Exception e) {
            MessageLogger.logError("Error storing picked custom image: " + e.getMessage());
            return;
        }
        // Posted only after the file is written, since the uploader works from it.
        BackgroundTasks.getInstance().post("CustomProgramFragment.uploadCustomImage", new CustomImageUploader(fragment));
    }
}
