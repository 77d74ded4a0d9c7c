/*
 * Maps an image URI to a file path. getFile names the file by the decimal hash code of the URI,
 * which can be negative and then starts with a minus sign. It places the file in the primary
 * directory, and switches to the fallback directory only when the primary one is missing and can't
 * be created.
 */
package unnamed;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;

import java.io.File;

/**
 * 这个类的功能是 记录文件存放路径和 文件的命名方式
 */
public final class FileCache {
    public final File cacheDir;
    public final File fallbackDir;
    public final HashCodeFileNameGenerator fileNameGenerator;

    // 默认的缓存路径以及 有一个专用的命名方法
    public FileCache(File fileDir, File cacheDir, HashCodeFileNameGenerator fileNameGenerator) {
        if (fileNameGenerator == null) {
            AppLogger.warn("fileNameGenerator argument must be not null");
            // throw null raises a NullPointerException right after the warning, so no instance is
            // built without a generator.
            throw null;
        }
        this.cacheDir = fileDir;// 默认的文件存储空间
        this.fallbackDir = cacheDir;//缓存路径
        this.fileNameGenerator = fileNameGenerator;
    }

    static {
        Bitmap.CompressFormat defCompressFormat = Bitmap.CompressFormat.PNG;
    }


    public final File getFile(String imageUri) {
        File dir = this.cacheDir;
        this.fileNameGenerator.getClass();
        String currentFileName = String.valueOf(imageUri.hashCode());
        // If the fallback directory can't be created either, the returned file still points into
        // the primary directory.
        if (!dir.exists() && !dir.mkdirs()) {
            File file = this.fallbackDir;
            if (file.exists() || file.mkdirs()) {
                dir = file;
            }

        }

        return new File(dir, currentFileName);
    }
}
