/*
 * Carries a MediaPlayer error (the player plus its what and extra codes) and, when run, passes it
 * to the error listener held by the owning SoundPreviewManager; with no listener set, running it
 * does nothing.
 */
package unnamed;

import android.media.MediaPlayer;

import com.zalberio.completetrainerapps.fragments.SoundBanksFragment;

public final class MediaErrorNotifier implements Runnable {
    public final SoundPreviewManager owner;
    public final MediaPlayer player;
    public final int what;
    public final int extra;

    public MediaErrorNotifier(SoundPreviewManager owner, MediaPlayer player, int what, int extra) {
        this.owner = owner;
        this.player = player;
        this.what = what;
        this.extra = extra;
    }

    @Override
    public final void run() {
        MediaPlayer.OnErrorListener listener = (SoundBanksFragment) owner.errorListener;
        if (listener != null) {
            listener.onError(player, what, extra);
        }
    }
}
