/*
 * Static one-line wrappers around Notification.Builder and Notification.Action.Builder setters.
 * Each returns what the setter returns, the same builder, so calls can chain. The wrapped setters
 * exist from Android API level 24, so callers need that level.
 */
package unnamed;

import android.app.Notification;
import android.widget.RemoteViews;

public abstract class NotificationBuilderHelper {

    public static Notification.Action.Builder withGeneratedReplies(Notification.Action.Builder builder, boolean value) {
        return builder.setAllowGeneratedReplies(value);
    }

    public static Notification.Builder withCustomBigContent(Notification.Builder builder, RemoteViews view) {
        return builder.setCustomBigContentView(view);
    }

    public static Notification.Builder withCustomContent(Notification.Builder builder, RemoteViews view) {
        return builder.setCustomContentView(view);
    }

    public static Notification.Builder withCustomHeadsUpContent(Notification.Builder builder, RemoteViews view) {
        return builder.setCustomHeadsUpContentView(view);
    }

    public static Notification.Builder withRemoteInputHistory(Notification.Builder builder, CharSequence[] history) {
        return builder.setRemoteInputHistory(history);
    }
}
