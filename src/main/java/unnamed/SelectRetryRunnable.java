/*
 * Carries the attempt count forward, so each posted retry calls onSelected2 with one more attempt
 * than the task was built with.
 */
package unnamed;

import com.zalberio.completetrainerapps.fragments.WizardFragment;

/** Retries WizardFragment.onSelected2 once the page view may be ready (one more attempt). */
public final class SelectRetryRunnable implements Runnable {
    public final WizardFragment fragment;
    public final boolean forceAddDrill;
    public final int attempts;

    public SelectRetryRunnable(WizardFragment fragment, boolean forceAddDrill, int attempts) {
        this.fragment = fragment;
        this.forceAddDrill = forceAddDrill;
        this.attempts = attempts;
    }

    @Override
    public void run() {
        // A task built with attempts 0 calls onSelected2(1, forceAddDrill), and forceAddDrill
        // passes through unchanged.
        fragment.onSelected2(attempts + 1, forceAddDrill);
    }
}
