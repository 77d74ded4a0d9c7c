package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.zalberio.completetrainerapps.App;

/**
 * End actions of the achievement-unlock toast that TaskRunnable2 kind 5 shows (it fades in over
 * 500 ms, then this runs):
 * 0 - the toast is in place: it stays HOLD_MS, then fades out and slides 32 dp up over 500 ms,
 *     then kind 1 runs;
 * 1 - the toast is gone: it is removed from its container and the next queued achievement is
 *     shown (TaskRunnable2 kind 5 does nothing when the queue is empty).
 * The 500 + HOLD_MS + 500 ms match the 4000 ms that kind 5 keeps between two toasts.
 */
public final class ToastEndAction implements Runnable {
    public static final long HOLD_MS = 3000L;
    public static final long FADE_MS = 500L;

    public final AchievementToastTask task;
    public final View toastView;
    public final int kind;

    public ToastEndAction(AchievementToastTask task, View toastView, int kind) {
        this.task = task;
        this.toastView = toastView;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                float offset = -32.0f * toastView.getResources().getDisplayMetrics().density;
                toastView.animate().alpha(0.0f).translationY(offset).setStartDelay(HOLD_MS)
                        .setDuration(FADE_MS).withEndAction(new ToastEndAction(task, toastView, 1)).start();
                return;
            }
            case 1: {
                ViewParent parent = toastView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(toastView);
                }
                App.postToMainThread(new TaskRunnable2(5, task));
                return;
            }
            default:
                throw new IllegalStateException("Unknown ToastEndAction kind " + kind);
        }
    }
}
