/*
 * Collects extras, flags and a URI, then build() returns a WrappedValue.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;

public interface IntentBuilder {
    void setExtras(Bundle extras);

    void setIntentFlags(int v);

    void setUri(Uri uri);

    WrappedValue build();
}
