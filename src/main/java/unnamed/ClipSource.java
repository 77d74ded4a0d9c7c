/*
 * Exposes a clip item, its description, link and content URIs, and release.
 */
package unnamed;

import android.content.ClipDescription;
import android.net.Uri;

public interface ClipSource {
    Object getItem();
    Uri getLinkUri();
    ClipDescription getDescription();
    Uri getContentUri();
    void release();
}
