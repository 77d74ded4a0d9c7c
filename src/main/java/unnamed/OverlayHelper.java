package unnamed;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.CETActivity;

import java.util.Arrays;

/**
 * A session of one-time overlay helpers: the helpers are shown one after another, each as a dimmed
 * full-screen layer with its text (string resource "<key>_text"). A tap, a key release, a swipe or
 * back (CETActivity, NavigationManager.goBack2) calls next(), which marks the current helper as
 * shown (TipManager) and moves on; after the last one the session ends.
 */
public final class OverlayHelper {
    // The overlay helper keys (the first 17 of TipManager's items), and for each the minimum number of times the point where it can be
    // shown must be reached before it is shown (and the shown value it then gets)
    public static final String[] helperKeys = Arrays.copyOfRange(TipManager.ITEMS, 0, 17);
    // The weights helper waits for the second visit of the chooser; all others show at once
    public static final int[] minimumCounts = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2};

    public final CETActivity activity;
    public final String[] helpers;
    public int currentIndex;
    private View overlayView;

    public OverlayHelper(CETActivity activity, int currentIndex, String[] helpers) {
        this.activity = activity;
        this.helpers = helpers;
        this.currentIndex = currentIndex;
        show();
    }

    // The minimum count of a helper key (1 for keys not in the table)
    public static int getMinimumCount(String key) {
        for (int i = 0; i < helperKeys.length; i++) {
            if (helperKeys[i].equals(key)) {
                return minimumCounts[i];
            }
        }
        return 1;
    }

    /** Marks the current helper as shown and shows the next one, or ends the session. */
    public void next() {
        removeOverlay();
        if (currentIndex < helpers.length) {
            String key = helpers[currentIndex];
            TipManager.showTip(key, true, getMinimumCount(key), true);
            currentIndex++;
        }
        show();
    }

    // Shows the helper at currentIndex; helpers without a text are skipped
    private void show() {
        while (currentIndex < helpers.length) {
            String key = helpers[currentIndex];
            int textId = activity.getResources().getIdentifier(key + "_text", "string",
                    activity.getPackageName());
            if (textId != 0 && !activity.isFinishing()) {
                addOverlay(activity.getString(textId));
                return;
            }
            currentIndex++;
        }
        // Ended: the activity drops the session (posted too, for a session that ends inside its
        // constructor, before the activity holds it)
        endSession();
        activity.getWindow().getDecorView().post(this::endSession);
    }

    private void endSession() {
        if (activity.helperSession == this) {
            activity.helperSession = null;
        }
    }

    private void addOverlay(String text) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = (int) (24 * density);
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(18f);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundColor(0xCC000000);
        textView.setClickable(true);
        textView.setOnClickListener(v -> next());
        root.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlayView = textView;
    }

    private void removeOverlay() {
        if (overlayView != null) {
            ViewGroup parent = (ViewGroup) overlayView.getParent();
            if (parent != null) {
                parent.removeView(overlayView);
            }
            overlayView = null;
        }
    }
}
