/*
 * Runnable for achievement-unlock toasts in the current activity, with two behaviours selected by
 * mode. Mode 0 fades the toast out after a delay. When the fade ends, it posts a new ToastRunnable
 * with mode 1. Any other mode removes the toast from its container with a transition and, if the
 * owner still has toasts waiting, posts a follow-up task on the main thread.
 */
package unnamed;

import android.view.ViewGroup;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

import java.util.ArrayList;

public final class ToastRunnable implements Runnable
{
    public final int mode;
    public final ToastManager owner;
    public final ViewGroup toast;
    
    public ToastRunnable(final ToastManager owner, final ViewGroup toast, final int mode) {
        this.mode = mode;
        this.owner = owner;
        this.toast = toast;
    }
    
    @Override
    public final void run() {
        final int mode = this.mode;
        final ViewGroup toast = this.toast;
        final ToastManager owner = this.owner;
        switch (mode) {
            default: {
                final AppActivity currentActivity = App.instance.currentActivity;
                if (currentActivity != null) {
                    // The container is looked up in whatever activity is current when this runs;
                    // with no current activity nothing is removed.
                    final ViewGroup viewGroup = (ViewGroup)currentActivity.findViewById(R.id.achievement_unlock_toast_container);
                    // The delayed transition must start before removeView so the removal is
                    // animated.
                    TransitionUtils.beginDelayedTransition(viewGroup, null);
                    viewGroup.removeView(toast);
                    if (!((ArrayList)owner.pendingToasts).isEmpty()) {
                        // Posting TaskRunnable2 with code 5 and the owner hands control back to
                        // show the next pending toast.
                        App.postToMainThread(new TaskRunnable2(5, owner));
                    }
                    return;
                }
                break;
            }
            case 0: {
                // Waits 2500 ms, fades to transparent over 500 ms, then the end action runs this
                // class again with mode 1 to remove the view.
                toast.animate().alpha(0.0f).setDuration(500L).setStartDelay(2500L).withEndAction(new ToastRunnable(owner, toast, 1)).start();
            }
        }
    }
}
