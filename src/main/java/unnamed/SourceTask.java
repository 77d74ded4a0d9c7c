package unnamed;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;

/**
 * A task that repeats a call on the thread it is posted to (mostly the main thread). kind picks
 * what run does with the three arguments:
 * 0 - SoundBankUtil.showMessageDialog(activity, title, text);
 * 3 - sets the crash report custom key (holder, key, value) on the crash reporter's worker;
 * 4 - scrolls the form's ScrollView (second) to its first invalid field (third) and focuses it;
 * 10 - NavigationManager.resetAndGoToScreen(screen, bundle);
 * 11 - NavigationManager.updateCustomProgramDrillNavigation(chapter, uid);
 * 12 - shows the picked avatar file (second) in the image view (third), then runs the action.
 */
public final class SourceTask implements Runnable {
    public static final int SHOW_MESSAGE_DIALOG = 0;
    public static final int SET_CRASH_KEY = 3;
    public static final int SCROLL_TO_FIELD = 4;
    public static final int RESET_AND_GO_TO_SCREEN = 10;
    public static final int UPDATE_DRILL_NAVIGATION = 11;
    public static final int SHOW_PICKED_AVATAR = 12;

    public final Object owner;
    public final Object first;
    public final Object second;
    public final Runnable action;
    public final int kind;

    public SourceTask(Object owner, Object first, Object second, int kind) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.action = null;
        this.kind = kind;
    }

    public SourceTask(NavigationManager manager, CustomProgramChapter chapter, String uid) {
        this(manager, chapter, uid, UPDATE_DRILL_NAVIGATION);
    }

    public SourceTask(Activity activity, String filePath, ImageView imageView, Runnable action) {
        this.owner = activity;
        this.first = filePath;
        this.second = imageView;
        this.action = action;
        this.kind = SHOW_PICKED_AVATAR;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case SHOW_MESSAGE_DIALOG:
                SoundBankUtil.showMessageDialog((Activity) this.owner, (String) this.first, (String) this.second);
                return;
            case SET_CRASH_KEY:
                ((CrashHandlerHolder) this.owner).setCustomKey((String) this.first, (String) this.second);
                return;
            case SCROLL_TO_FIELD: {
                ScrollView scrollView = (ScrollView) this.first;
                View field = (View) this.second;
                scrollView.smoothScrollTo(0, field.getTop());
                field.requestFocus();
                return;
            }
            case RESET_AND_GO_TO_SCREEN:
                ((NavigationManager) this.owner).resetAndGoToScreen((Screen) this.first, (Bundle) this.second);
                return;
            case UPDATE_DRILL_NAVIGATION:
                ((NavigationManager) this.owner).updateCustomProgramDrillNavigation((CustomProgramChapter) this.first, (String) this.second);
                return;
            case SHOW_PICKED_AVATAR: {
                // Nothing is shown once the activity is finishing.
                if (((Activity) this.owner).isFinishing()) {
                    return;
                }
                ((ImageView) this.second).setImageBitmap(BitmapFactory.decodeFile((String) this.first));
                if (this.action != null) {
                    this.action.run();
                }
                return;
            }
            default:
                throw new IllegalStateException("Unknown SourceTask kind " + this.kind);
        }
    }
}
