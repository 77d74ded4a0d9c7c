package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.zalberio.completetrainerapps.App;

import java.io.IOException;

/**
 * Plays the sound bank previews (streamed from the preview server) for the sound banks screen.
 * One shared instance, so a preview survives the screen's recreation; the screen registers itself
 * as the listeners while it is resumed. A new preview stops the previous one (kept as the
 * secondary player until it is released).
 */
public final class SoundPreviewManager {
    private static SoundPreviewManager instance;

    public MediaPlayer.OnPreparedListener preparedListener;
    public MediaPlayer.OnCompletionListener completionListener;
    public MediaPlayer.OnErrorListener errorListener;
    /** The preview playing or being prepared, and the one it replaced. */
    public Object primaryPlayer;
    public Object secondaryPlayer;
    /** Address of the preview in primaryPlayer. */
    public String currentPreview;

    public static synchronized SoundPreviewManager getInstance() {
        if (instance == null) {
            instance = new SoundPreviewManager();
        }
        return instance;
    }

    /** Starts streaming url; it plays once prepared. Throws when the player can't take the address. */
    public synchronized void play(Context context, String url) throws IOException {
        MediaPlayer previous = (MediaPlayer) primaryPlayer;
        if (secondaryPlayer != null) {
            new PlayerReleaseThread(this, (MediaPlayer) secondaryPlayer).start();
        }
        secondaryPlayer = previous;
        if (previous != null) {
            try {
                previous.stop();
            } catch (IllegalStateException ignored) {
            }
        }
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // The player reports on the thread that made it (a background thread); the listeners (the
        // screen) are called on the main thread and read then, so a recreated screen gets them.
        player.setOnPreparedListener(mp -> {
            mp.start();
            App.postToMainThread(() -> {
                MediaPlayer.OnPreparedListener listener = preparedListener;
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            });
        });
        player.setOnCompletionListener(mp -> App.postToMainThread(() -> {
            MediaPlayer.OnCompletionListener listener = completionListener;
            if (listener != null) {
                listener.onCompletion(mp);
            }
        }));
        player.setOnErrorListener((mp, what, extra) -> {
            App.postToMainThread(() -> {
                MediaPlayer.OnErrorListener listener = errorListener;
                if (listener != null) {
                    listener.onError(mp, what, extra);
                }
            });
            return true;
        });
        primaryPlayer = player;
        currentPreview = url;
        player.setDataSource(context, android.net.Uri.parse(url));
        player.prepareAsync();
    }
}
