/*
 * Records one navigation entry: the screen, its argument bundle and whether it shows as an
 * overlay, plus a random uuid and a creation time fixed at construction. The arguments,
 * back-action flag and saved state stay mutable for later updates.
 */
package unnamed;

import android.os.Bundle;

import java.util.UUID;

public final class OverlayState {
    public Bundle args;
    public final boolean isOverlay;
    public boolean isBackAction;
    public final Screen screen;
    public Bundle savedInstanceState;
    public final long time;
    public final String uuid;

    public OverlayState(Screen screen, Bundle args, boolean isOverlay) {
        // A fresh random uuid keeps two entries for the same screen apart.
        this.uuid = UUID.randomUUID().toString();
        this.screen = screen;
        this.args = args;
        this.time = System.currentTimeMillis();
        this.isOverlay = isOverlay;
        this.isBackAction = false;
        this.savedInstanceState = null;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("{uuid=");
        sb.append(this.uuid);
        sb.append(", screen=");
        sb.append(this.screen.simpleName);
        Bundle bundle = this.args;
        // toString leaves out null bundles and false flags entirely instead of printing them as
        // empty or false.
        sb.append(bundle == null ? "" : ", args=".concat(bundle.toString()));
        sb.append(", time=");
        sb.append(AppUtils.formatDate("yyyy/MM/dd HH:mm:ss", this.time));
        sb.append(this.isOverlay ? ", isOverlay" : "");
        sb.append(this.isBackAction ? ", isBackAction" : "");
        Bundle stateBundle = this.savedInstanceState;
        sb.append(stateBundle != null ? ", savedInstanceState=".concat(stateBundle.toString()) : "");
        sb.append('}');
        return sb.toString();
    }

    /**
     * Shortcut for an entry with no arguments that is not an overlay.
     */
    public OverlayState(Screen screen) {
        this(screen, null, false);
    }
}
