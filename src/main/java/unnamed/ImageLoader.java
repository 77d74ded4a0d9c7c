package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.zalberio.completetrainerapps.App;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images into views off the main thread. Sources: "file://<path>", "assets://<path>", or a
 * bare file name, taken from the assets folder "drawable/". Decoded asset images are kept in
 * memory; a missing or unreadable image leaves the view as it is and reports onError.
 */
public final class ImageLoader {
    private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<>());

    private ImageLoader() {
    }

    public static void initialize() {
        cache.clear();
    }

    // The suffix of the header images made for the screen density ("", "_hdpi", "_xhdpi", ...)
    public static String getImageSuffix(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return "";
        if (dpi <= DisplayMetrics.DENSITY_HIGH) return "_hdpi";
        if (dpi <= DisplayMetrics.DENSITY_XHIGH) return "_xhdpi";
        return "_xxhdpi";
    }

    // Decodes the header image of a page ("flexible_<pageKey>") into the cache
    public static void preload(Context context, String pageKey) {
        preload("flexible_" + pageKey + getImageSuffix(context) + ".webp");
    }

    public static void preload(String name) {
        App.postToBackgroundThread(() -> decode(name));
    }

    public static void load(String uri, ImageView view) {
        load(uri, view, false, null);
    }

    public static void load(String uri, ImageView view, ImageLoadCallback callback) {
        load(uri, view, false, callback);
    }

    /**
     * skipCache reads the source again even if it was decoded before (files that change, such as
     * avatars).
     */
    public static void load(String uri, ImageView view, boolean skipCache, ImageLoadCallback callback) {
        if (skipCache) cache.remove(uri);
        App.postToBackgroundThread(() -> {
            Bitmap bitmap = decode(uri);
            App.postToMainThread(() -> {
                if (bitmap != null && view != null) view.setImageBitmap(bitmap);
                if (callback != null) {
                    if (bitmap != null) callback.onSuccess();
                    else callback.onError();
                }
            });
        });
    }

    /**
     * Downloads url into the file path on the background thread, then reports on the main thread.
     * Without overwrite an existing file is kept and reported as a success. The cached decoding
     * of the file is dropped so the next load shows the new image. context is the requesting
     * screen (the callback is not tied to its lifecycle).
     */
    public static void downloadAsynchronously(Context context, String url, String path, boolean overwrite, ImageLoadCallback callback) {
        App.postToBackgroundThread(() -> {
            boolean ok;
            try {
                if (overwrite || !new java.io.File(path).exists()) {
                    AppUtils.downloadFile(url, path);
                }
                cache.remove("file://" + path);
                ok = true;
            } catch (Exception e) {
                AppLogger.logError("ImageLoader: unable to download " + url + ": " + e.getMessage());
                ok = false;
            }
            final boolean success = ok;
            if (callback != null) {
                App.postToMainThread(() -> {
                    if (success) callback.onSuccess();
                    else callback.onError();
                });
            }
        });
    }

    // Decodes the image (null when it can't be read); assets and files are cached
    public static Bitmap decode(String uri) {
        Bitmap bitmap = cache.get(uri);
        if (bitmap != null) return bitmap;
        try (InputStream in = open(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
        if (bitmap != null) cache.put(uri, bitmap);
        return bitmap;
    }

    private static InputStream open(String uri) throws Exception {
        if (uri.startsWith("file://")) return new FileInputStream(uri.substring("file://".length()));
        String path = uri.startsWith("assets://") ? uri.substring("assets://".length()) : "drawable/" + uri;
        return App.instance.getAssets().open(path);
    }
}
