package unnamed;

import android.view.View;

/**
 * One row of the theory recycler list. type: 0 subtitle, 1 title, 2 text paragraph, 3 play
 * button, 4 finish button. The listener is used by the two button types only.
 */
public final class AdapterItem {
    public final int type;
    public final CharSequence text;
    public final View.OnClickListener listener;

    public AdapterItem(int type, CharSequence text, View.OnClickListener listener) {
        this.type = type;
        this.text = text;
        this.listener = listener;
    }
}
