package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.ActionMenuView;

import com.zalberio.completetrainerapps.App;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class MultiTarget implements MenuCallback, ViewTarget, ItemAppender, OptionsProvider {
    // selects which of the roles below this instance plays
    public int kind;
    public Object target;
    public boolean flag;


    // shared analytics logger
    public static MultiTarget getInstance() {
        // Double-checked locking; relies on instance being volatile.
        if (instance == null) {
            synchronized (MultiTarget.class) {
                if (instance == null) {
                    instance = new MultiTarget(0);
                }
            }
        }
        return instance;
    }

    public static volatile MultiTarget instance;

    /**
     * Kind 7 leaves target and flag unset; any other kind binds FirebaseAnalytics with logging
     * enabled.
     */
    public MultiTarget(int kind) {
        this.kind = kind;
        switch (kind) {
            case 7:
                break;
            default:
                target = FirebaseAnalytics.getInstance(App.instance);
                flag = true;
                break;
        }
    }


    // 1: BottomSheetBehavior
    public MultiTarget(BottomSheetBehavior behavior, boolean b) {
        kind = 1;
        target = behavior;
        flag = b;
    }

    public boolean isEnabled() {
        return flag;
    }


    // 2: weakly referenced ImageView
    public MultiTarget(ImageView imageView) {
        kind = 2;
        if (imageView == null) {
            ErrorHelper.fail("view must not be null");
            throw null;
        }
        // Weak, so this target never keeps the view alive; every accessor handles a collected
        // view.
        target = new WeakReference<>(imageView);
        flag = true;
    }

    @Override
    public boolean isCollected() {
        return ((WeakReference) target).get() == null;
    }

    @Override
    public View getView() {
        return (ImageView) ((WeakReference) target).get();
    }

    @Override
    public int getId() {
        View view = (View) ((WeakReference) target).get();
        // Falls back to this object's own hash once the view is collected.
        return view == null ? this.hashCode() : view.hashCode();
    }

    @Override
    public boolean setDrawable(Drawable drawable) {
        // Views are only touched on the main thread; elsewhere it logs and returns false.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            View view2 = (View) ((WeakReference) target).get();
            if (view2 != null) {
                ((ImageView)view2).setImageDrawable(drawable);
                // Animation drawables are started so they play once shown.
                if (!(drawable instanceof AnimationDrawable)) return true;
                ((AnimationDrawable)drawable).start();
                return true;
            }
            return false;
        }
        AppLogger2.log(5, null, "Can't set a drawable into view. You should call ImageLoader on UI thread for it.");
        return false;
    }

    @Override
    public boolean setBitmap(Bitmap bitmap) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            View view2 = (View) ((WeakReference) target).get();
            if (view2 != null) {
                ((ImageView)view2).setImageBitmap(bitmap);
                return true;
            }
            return false;
        }
        AppLogger2.log(5, null, "Can't set a bitmap into view. You should call ImageLoader on UI thread for it.");
        return false;
    }

    @Override
    public int getTargetWidth() {
        Reference reference = (WeakReference) target;
        View view = (View) reference.get();
        int n = 0;
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // -2 is WRAP_CONTENT
            if (flag && layoutParams != null && layoutParams.width != -2) {
                n = view.getWidth();
            }
            if (n <= 0 && layoutParams != null) {
                // Example: before layout, width 0 and MATCH_PARENT (-1) both fall through to
                // getMaxWidth.
                n = layoutParams.width;
            }
        }
        if (n <= 0) {
            ImageView imageView = (ImageView) reference.get();
            if (imageView != null) {
                return imageView.getMaxWidth();
            }
        }
        return n;
    }

    @Override
    public int getTargetHeight() {
        Reference reference = (WeakReference) target;
        View view = (View) reference.get();
        int n = 0;
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // -2 is WRAP_CONTENT
            if (flag && layoutParams != null && layoutParams.height != -2) {
                n = view.getHeight();
            }
            if (n <= 0 && layoutParams != null) {
                n = layoutParams.height;
            }
        }
        if (n <= 0) {
            ImageView imageView = (ImageView) reference.get();
            if (imageView != null) {
                return imageView.getMaxHeight();
            }
        }
        return n;
    }

    @Override
    public int getResizeMode() {
        ImageView imageView = (ImageView) ((WeakReference) target).get();
        if (imageView != null) {
            // Scale types that fit the whole image give 1; any other type or a collected view
            // gives 2.
            switch (imageView.getScaleType()) {
                case FIT_XY: 
                case FIT_START: 
                case FIT_CENTER: 
                case FIT_END: 
                case CENTER_INSIDE: {
                    return 1;
                }
            }
        }
        return 2;
    }


    // 3: TipManager
    public MultiTarget(Owner owner, TipManager tipManager) {
        kind = 3;
        flag = false;
        target = tipManager;
    }

    @Override
    public void onSignInResult(Object object) {
        flag = true;
        TipManager tipManager = (TipManager)target;
        Void result = (Void)object;
        SignInHubActivity signInHubActivity = (SignInHubActivity)tipManager.activity;
        signInHubActivity.setResult(signInHubActivity.M, signInHubActivity.N);
        signInHubActivity.finish();
    }

    @Override
    public void onMenuClosed(Result result, boolean bl) {
        ToolbarPresenter toolbarPresenter = (ToolbarPresenter)target;
        // Guards against re-entry while closing; flag is cleared again at the end.
        if (flag) {
            return;
        }
        flag = true;
        ActionMenuView actionMenuView = toolbarPresenter.toolbarWrapper.toolbar.menuView;
        if (actionMenuView != null) {
            MenuBarPresenter menuBarPresenter = actionMenuView.E;
            if (menuBarPresenter != null) {
                menuBarPresenter.closeMenus();
                ActionMenuPopupPresenter actionMenuPopupPresenter = menuBarPresenter.submenuPopup;
                if (actionMenuPopupPresenter != null && actionMenuPopupPresenter.isShowing()) {
                    actionMenuPopupPresenter.popup.dismiss();
                }
            }
        }
        // Same feature id as onMenuOpened passes.
        toolbarPresenter.windowCallback.onPanelClosed(108, result);
        flag = false;
    }

    @Override
    public boolean onMenuOpened(Result result) {
        ((ToolbarPresenter)target).windowCallback.onMenuOpened(108, result);
        return true;
    }

    // 4: comma-separated list, flag is true until the first item is appended
    @Override
    public void appendItem(Item item, int v) {
        StringBuilder stringBuilder = (StringBuilder)target;
        if (flag) {
            flag = false;
        } else {
            stringBuilder.append(", ");
        }
        stringBuilder.append(v);
    }

    @Override
    public String toString() {
        switch (kind) {
            case 3:
                return ((TipManager)target).toString();
        }
        return super.toString();
    }

    public MultiTarget(StringBuilder sb) {
        kind = 4;
        target = sb;
        flag = true;
    }

    /**
     * flag stays false.
     */
    public MultiTarget(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // 5: text direction detection, flag is the result when no direction is found
    public MultiTarget(DirectionAlgorithm directionAlgorithm, boolean defaultRtl) {
        this(5, directionAlgorithm);
        this.flag = defaultRtl;
    }

    public boolean isRtl(CharSequence text, int length) {
        // length must lie within text; bad input is reported and returns false.
        if (text == null || length < 0 || text.length() - length < 0) {
            GmsUtils.reportError();
            return false;
        }
        if (target == null) {
            return this.isEnabled();
        }
        int n = 2;
        // Stops at the first strong character; weak or neutral ones keep the scan going.
        for (int i = 0; i < length && n == 2; ++i) {
            byte by = Character.getDirectionality(text.charAt(i));
            // 1: strong left-to-right, 0: strong right-to-left, 2: undetermined
            switch (by) {
                case 0:
                case 14:
                case 15:
                    n = 1;
                    break;
                case 1:
                case 2:
                case 16:
                case 17:
                    n = 0;
                    break;
                default:
                    n = 2;
                    break;
            }
        }
        // Strong right-to-left gives true, strong left-to-right false, none found gives flag.
        // Example: "abc" gives false.
        boolean bl = n == 0;
        if (!bl) {
            if (n != 1) {
                return this.isEnabled();
            }
            return false;
        }
        return true;
    }

    public void logBillingEvent(BillingEvent billingEvent) {
        // flag true means setup failed; nothing is sent. Failures while sending are logged and
        // swallowed.
        if (flag) {
            Logger2.warn("BillingLogger", "Skipping logging since initialization failed.");
            return;
        }
        try {
            ((ServiceContainer)target).dispatch(new BillingEventRecord(billingEvent, Priority.DEFAULT), new GmsUtils(19));
        }
        catch (Throwable throwable) {
            Logger2.warn("BillingLogger", "logging failed.");
        }
    }

    /**
     * The last Option argument marks the type: 0 long, 1 boolean, 3 string.
     */
    public Option createLongOption(String str, long l) {
        Long value = l;
        return new Option(this, str, value, 0);
    }

    public Option createStringOption(String str, String str2) {
        return new Option(this, str, str2, 3);
    }

    public Option createBooleanOption(String str, boolean bl) {
        Boolean value = bl;
        return new Option(this, str, value, 1);
    }

    // 8: Uri
    public MultiTarget(Uri uri, boolean bl, boolean bl2) {
        kind = 8;
        target = uri;
        flag = bl;
    }

    public void setAnalyticsEnabled(boolean bl) {
        // flag mirrors the collection setting, so logSelectContent does nothing while disabled.
        flag = bl;
        FirebaseAnalytics firebaseAnalytics = (FirebaseAnalytics)target;
        Boolean bl2 = bl;
        AnalyticsCore core = firebaseAnalytics.a;
        core.getClass();
        core.submit(new AnalyticsCollectionEvent(core, bl2));
    }

    public void logEventWithId(int first, String second, String name) {
        // Example: 42 is sent as item id "42".
        this.logSelectContent(second, name, "" + first);
    }

    public void logSelectContent(String type, String n, String itemId) {
        if (!flag) return;
        Bundle bundle = new Bundle();
        // For type "events" the content type is the name instead.
        String a = type.equals("events") ? n : type;
        bundle.putString("content_type", a);
        bundle.putString("item_id", itemId);
        FirebaseAnalytics firebaseAnalytics = (FirebaseAnalytics)target;
        firebaseAnalytics.a.submit(new LogEventTask(firebaseAnalytics.a, null, "select_content", bundle, false));
    }
}
