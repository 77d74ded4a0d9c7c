/*
 * Static helper that sets a TextView's line height in the given dimension unit.
 */
package unnamed;

import android.widget.TextView;

public abstract class TextViewHelper {
    public static void setLineHeight(TextView textView, int unit, float lineHeight) {
        textView.setLineHeight(unit, lineHeight);
    }
}
