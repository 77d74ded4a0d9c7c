/*
 * Stops and releases the player while holding the manager's monitor, so this cannot overlap other
 * code synchronized on that manager.
 */
package unnamed;

import android.media.MediaPlayer;

/** Stops and releases a preview player off the main thread (release can block). */
public final class PlayerReleaseThread extends Thread {
    public final SoundPreviewManager manager;
    public final MediaPlayer player;

    public PlayerReleaseThread(SoundPreviewManager manager, MediaPlayer player) {
        this.manager = manager;
        this.player = player;
    }

    @Override
    public void run() {
        if (player == null) {
            return;
        }
        synchronized (manager) {
            try {
                // stop throws IllegalStateException in states such as idle or error; it is ignored
                // so that release still runs.
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
        }
    }
}
