package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.zalberio.completetrainerapps.fragments.SoundBanksFragment;

/**
 * A touch on the sound bank spinner: the selection that follows comes from the user, so
 * SoundBanksFragment.selectSoundBank must not ignore it even right after a resume.
 */
public final class SpinnerTouchListener implements View.OnTouchListener {
    public final int kind;
    public final SoundBanksFragment fragment;

    public SpinnerTouchListener(int kind, SoundBanksFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        fragment.skipPreviewDelay = true;
        return false;
    }
}
