/*
 * Opens the store listing of one of two fixed packages. It first tries the market scheme and, if
 * no activity handles that, tries the web address of the same listing; if neither can be handled,
 * the click does nothing.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** An app of the "our other apps" dialog (0 the rhythm trainer, 1 the music reading trainer): opens its store page. */
public final class OtherAppListener implements View.OnClickListener {
    public final Activity activity;
    public final int app;

    public OtherAppListener(Activity activity, int app) {
        this.activity = activity;
        this.app = app;
    }

    @Override
    public void onClick(View view) {
        // An app value of 0 picks the rhythm trainer; any other value picks the music reading
        // trainer.
        String pkg = app == 0 ? "com.zalberio.completerhythmtrainer" : "com.zalberio.completemusicreadingtrainer";
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            // This fallback is for devices with no store app; a second ActivityNotFoundException
            // is ignored.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
