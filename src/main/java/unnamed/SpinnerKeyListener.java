package unnamed;

import android.view.KeyEvent;
import android.view.View;

import com.zalberio.completetrainerapps.fragments.SoundBanksFragment;

/** Same as SpinnerTouchListener for the keyboard (D-pad) use of the sound bank spinner. */
public final class SpinnerKeyListener implements View.OnKeyListener {
    public final SoundBanksFragment fragment;

    public SpinnerKeyListener(SoundBanksFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        fragment.skipPreviewDelay = true;
        return false;
    }
}
