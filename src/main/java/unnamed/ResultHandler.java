/*
 * Finishes the host fragment's activity when a dialog completes, in a way chosen by mode. Mode 0
 * replies with a protocol result intent built from the launch intent. Its code is 0
 * (RESULT_CANCELED) when an error arrived and -1 (RESULT_OK) otherwise. Any other mode replies
 * RESULT_OK with the results as extras. If the fragment is detached, nothing happens.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.internal.FacebookDialogFragment;
import com.facebook.internal.NativeProtocol;

public final class ResultHandler implements DialogCompletionListener {

    public final int mode;
    public final FacebookDialogFragment host;

    public ResultHandler(FacebookDialogFragment host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void onCompleted(Bundle results, FacebookException error) {
        switch (this.mode) {
            case 0: {
                Activity activity = this.host.getActivity();
                if (activity != null) {
                    Intent intent = activity.getIntent();
                    // getClass acts as a null check and throws if the activity has no intent.
                    intent.getClass();
                    activity.setResult(error != null ? 0 : -1, NativeProtocol.createProtocolResultIntent(intent, results, error));
                    activity.finish();
                }
                break;
            }
            default: {
                Activity activity = this.host.getActivity();
                if (activity != null) {
                    Intent intent = new Intent();
                    // A null results bundle becomes an empty one, so the intent always carries a
                    // bundle.
                    intent.putExtras(results == null ? new Bundle() : results);
                    activity.setResult(-1, intent);
                    activity.finish();
                }
                break;
            }
        }
    }
}
