package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Edge-to-edge layout: the activities draw behind the system bars, and the views that must stay
 * clear of them get the system bar (and display cutout) insets as extra padding on the sides the
 * caller names. The latest insets of the current window are kept for screens that size views
 * themselves (getSystemInsets).
 */
public final class AppHolder {
    private static final AppHolder instance = new AppHolder();

    // The window set up last (the activity in front)
    private WeakReference<Activity> activityRef;
    private Insets systemInsets = Insets.NONE;
    // Padding and fixed height each view had before any insets were added: {l, t, r, b, height}
    private final WeakHashMap<View, int[]> initialSizes = new WeakHashMap<>();

    private AppHolder() {
    }

    public static AppHolder getInstance() {
        return instance;
    }

    /** The current system bar and cutout insets in pixels (NONE before the first insets pass). */
    public Insets getSystemInsets() {
        return systemInsets;
    }

    /**
     * Lets the activity's window draw behind the system bars and records the insets it gets.
     * With transparentNavigationBar the navigation bar is transparent too (the wizard draws its
     * illustration behind it); else it keeps its theme colour.
     */
    public static void setupWindow(Activity activity, boolean transparentNavigationBar) {
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        if (transparentNavigationBar) {
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        instance.activityRef = new WeakReference<>(activity);
        View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            Insets i = getInsets(insets);
            instance.systemInsets = i;
            // Left unconsumed so the views below get them too
            return insets;
        });
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * Adds the insets of the named sides to the view's padding on every insets pass (on top of
     * the padding it had first). A view with a fixed height grows by the top and bottom insets it
     * takes. label names the view in log messages.
     */
    public static void applyInsets(View view, String label, boolean left, boolean top,
                                   boolean right, boolean bottom) {
        if (view == null) {
            DebugLog.warn("AppHolder: no view for " + label);
            return;
        }
        int[] initial = instance.initialSizes.get(view);
        if (initial == null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            initial = new int[]{view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                    view.getPaddingBottom(), params != null ? params.height : -1};
            instance.initialSizes.put(view, initial);
        }
        final int[] base = initial;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets i = getInsets(insets);
            int l = left ? i.left : 0;
            int t = top ? i.top : 0;
            int r = right ? i.right : 0;
            int b = bottom ? i.bottom : 0;
            v.setPadding(base[0] + l, base[1] + t, base[2] + r, base[3] + b);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            if (params != null && base[4] > 0 && params.height != base[4] + t + b) {
                params.height = base[4] + t + b;
                v.setLayoutParams(params);
            }
            return insets;
        });
        requestApplyInsets(view);
    }

    /** Runs a new insets pass over the fragment's views (after a change of its layout). */
    public static void requestApplyInsets(Fragment fragment) {
        if (fragment != null && fragment.getView() != null) {
            requestApplyInsets(fragment.getView());
        } else {
            requestApplyInsets();
        }
    }

    /** Runs a new insets pass over the whole current window. */
    public static void requestApplyInsets() {
        Activity activity = instance.activityRef != null ? instance.activityRef.get() : null;
        if (activity != null && activity.getWindow() != null) {
            requestApplyInsets(activity.getWindow().getDecorView());
        }
    }

    private static void requestApplyInsets(View view) {
        if (ViewCompat.isAttachedToWindow(view)) {
            ViewCompat.requestApplyInsets(view);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    ViewCompat.requestApplyInsets(v);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private static Insets getInsets(WindowInsetsCompat insets) {
        return insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
    }
}
