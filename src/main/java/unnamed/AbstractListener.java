/*
 * Base animation-step listener: the final dispatch methods route start and end to onStart and
 * onEnd, and the other hooks do nothing unless a subclass overrides them.
 */
package unnamed;

public abstract class AbstractListener implements AnimationStepListener {
    @Override
    public final void dispatchStart(AnimationStep step) {
        onStart(step);
    }

    @Override
    public void onEnd(AnimationStep step) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public final void dispatchEnd(AnimationStep step) {
        onEnd(step);
    }

    @Override
    public void onCancel(AnimationStep step) {
    }
}
