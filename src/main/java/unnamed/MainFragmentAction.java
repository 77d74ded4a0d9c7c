package unnamed;

import android.content.Intent;
import android.net.Uri;

import com.zalberio.completetrainerapps.fragments.MainFragment;

/**
 * Action 0 opens a web link and dismisses the dialog; every other value only dismisses it.
 */
public final class MainFragmentAction implements ResultCallback6
{
    public final int action;
    public final MainFragment fragment;

    public MainFragmentAction(MainFragment fragment, int action)
    {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onResult(CustomDrillResult dialog)
    {
        switch (action)
        {
            case 0:
                Intent android = new Intent("android.intent.action.VIEW",
                        Uri.parse("https://musicapp.example/blog/complete-music-trainer-released/"));
                try
                {
                    // The intent is started only when fragment.isAdded() returns true.
                    if (fragment.isAdded())
                    {
                        fragment.startActivity(android);
                    }
                }
                catch (Exception e)
                {
                    // Can't open link
                    MessageLogger.log("No app found to handle intent");
                }

                // Runs whether or not the link opened; the isShowing check skips a dialog already
                // dismissed.
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
                break;
            default:
                // "No": only closes the dialog
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
        }

    }
}
