package unnamed;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Applies the system window insets of each insets pass as extra margins of a view (kind 4, the
 * floating action button of the custom training screen), on top of its initial margins.
 */
public final class WindowInsetsListener implements OnApplyWindowInsetsListener {
    public final int kind;
    public final View view;
    public final Margins initialMargins;

    public WindowInsetsListener(int kind, View view, Margins initialMargins) {
        this.kind = kind;
        this.view = view;
        this.initialMargins = initialMargins;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        InsetsApplier.applyMargins(v, initialMargins, insets.getInsets(WindowInsetsCompat.Type.systemBars()));
        return insets;
    }
}
