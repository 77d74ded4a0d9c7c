package unnamed;

import android.annotation.TargetApi;
import android.media.AudioTrack;
import android.os.Build;

/** API-26 AudioTrack.Builder call, used when low latency is on. */
@TargetApi(Build.VERSION_CODES.O)
public final class AudioTrackCompat {
    private AudioTrackCompat() {
    }

    public static void setPerformanceMode(AudioTrack.Builder builder) {
        builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
    }
}
