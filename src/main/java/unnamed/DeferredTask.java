package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramFragment;

/**
 * A job posted to the main thread. kind 0 resets the custom image upload state of a
 * CustomProgramFragment, kind 1 shows its upload progress, kind 13 crashes the app on purpose
 * (menu "send report": the crash report carries the state of the app).
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public DeferredTask(int kind) {
        this(null, kind);
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((CustomProgramFragment) target).resetImageUploadState();
                return;
            case 1: {
                CustomProgramFragment fragment = (CustomProgramFragment) target;
                fragment.customImageButton.setVisibility(View.GONE);
                fragment.customImageProgressBar.setVisibility(View.VISIBLE);
                return;
            }
            case 13:
                throw new RuntimeException("Crash requested by the user to send a report");
            default:
                throw new IllegalArgumentException("Unknown DeferredTask kind " + kind);
        }
    }
}
