package unnamed;

import android.os.Bundle;

import com.facebook.FacebookException;

/**
 * Implement this interface to receive a callback providing the results of a dialog.
 */
public interface DialogCompletionListener 
{
    /**
     * Receives the dialog's result bundle and a FacebookException describing any failure.
     */
    public void onCompleted(Bundle values, FacebookException error);
}
