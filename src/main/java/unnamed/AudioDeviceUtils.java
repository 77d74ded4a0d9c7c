package unnamed;

import android.annotation.TargetApi;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

/**
 * API-23 audio calls kept apart so that older devices never load them: the output devices (App
 * checks for Bluetooth A2DP) and the AudioTrack.Builder of the playback thread.
 */
@TargetApi(Build.VERSION_CODES.M)
public final class AudioDeviceUtils {
    private AudioDeviceUtils() {
    }

    public static AudioDeviceInfo[] getOutputDevices(AudioManager audioManager) {
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    }

    /** Called before the builder is made; nothing needs preparing since the builder is plain API 23. */
    public static void prepare() {
    }

    public static AudioTrack.Builder newBuilder() {
        return new AudioTrack.Builder();
    }

    /** The track streams: the app writes each mixed buffer as it is ready. */
    public static AudioTrack.Builder applyBuilder(AudioTrack.Builder builder) {
        return builder.setTransferMode(AudioTrack.MODE_STREAM);
    }
}
