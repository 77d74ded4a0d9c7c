/*
 * On touch exploration changes, sets accessibility importance for the delegate's icon when its
 * text view has input type 0.
 */
package unnamed;

import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {

    public final TextFieldDelegate delegate;

    public TouchExplorationListener(TextFieldDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean b) {
        TextFieldDelegate delegate = this.delegate;
        TextView textView = delegate.textView;
        if (textView != null) {
            // A null text view or any non-zero input type leaves the icon as it is.
            if (textView.getInputType() != 0) {
                return;
            }
            // hidden from accessibility (2) while touch exploration is on, else important (1)
            delegate.iconView.setImportantForAccessibility(b ? 2 : 1);
        }
    }
}
