package unnamed;

import android.media.AudioTrack;
import android.os.Build;

/** Underrun count of a track (API 24); 0 before, so the latency tuning never grows the buffer there. */
public final class UnderrunCompat {
    private UnderrunCompat() {
    }

    public static int getUnderrunCount(AudioTrack track) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        return track.getUnderrunCount();
    }
}
