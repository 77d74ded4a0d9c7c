package unnamed;

import android.view.View;
import android.widget.TextView;

/**
 * The constructor does not set textView; it is assigned after construction.
 */
public final class TextViewHolder extends BaseViewHolder {
    public TextView textView;

    public TextViewHolder(View view) {
        super(view);
    }
}
