/*
 * Copies a TextView's text direction heuristic onto a StaticLayout.Builder through ApiCompat, and
 * reports whether the view scrolls horizontally.
 */
package unnamed;

import android.text.StaticLayout;
import android.widget.TextView;

public final class StaticLayoutApi23 extends StaticLayoutCompat {
    @Override
    public void setTextDirection(StaticLayout.Builder staticLayoutBuilder, TextView textView) {
        ApiCompat.applyTextDirection(staticLayoutBuilder, textView.getTextDirectionHeuristic());
    }

    @Override
    public boolean canScrollHorizontally(TextView textView) {
        return textView.isHorizontallyScrollable();
    }
}
