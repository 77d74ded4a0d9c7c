/*
 * Handles a drop onto a view. It requests permission for the dragged content, then hands the
 * ClipData to ViewPropertyTracker.receiveContent in a payload built with flag value 3. The
 * text-view variant first moves the cursor to the drop point inside a batch edit, so the content
 * is received at that offset. Both variants build with RetryState on API 31 and later and with
 * LegacyIntentBuilder below it. Both report the drop as handled.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.os.Build;
import android.text.Selection;
import android.text.Spannable;
import android.view.DragEvent;
import android.view.View;
import android.widget.TextView;

public abstract class DragAndDropHelper {
    public static boolean handleDropOnTextView(DragEvent dragEvent, TextView textView, Activity activity) {
        // Permission is requested before the ClipData is read, and the returned permissions object
        // is not kept.
        activity.requestDragAndDropPermissions(dragEvent);
        int offsetForPosition = textView.getOffsetForPosition(dragEvent.getX(), dragEvent.getY());
        textView.beginBatchEdit();
        try {
            Selection.setSelection((Spannable) textView.getText(), offsetForPosition);
            ClipData clipData = dragEvent.getClipData();
            DefaultIntentBuilder defaultIntentBuilder;
            if (Build.VERSION.SDK_INT >= 31) {
                defaultIntentBuilder = new RetryState(clipData, 3);
            } else {
                LegacyIntentBuilder legacyIntentBuilder = new LegacyIntentBuilder();
                defaultIntentBuilder = legacyIntentBuilder;
                legacyIntentBuilder.clipData = clipData;
                legacyIntentBuilder.flags = 3;
            }
            ViewPropertyTracker.receiveContent(textView, defaultIntentBuilder.build());
            return true;
        } finally {
            // This runs in finally, so it still runs if receiving throws and every beginBatchEdit
            // stays paired with an end.
            textView.endBatchEdit();
        }
    }

    public static boolean handleDropOnView(DragEvent dragEvent, View view, Activity activity) {
        activity.requestDragAndDropPermissions(dragEvent);
        ClipData clipData = dragEvent.getClipData();
        DefaultIntentBuilder defaultIntentBuilder;
        if (Build.VERSION.SDK_INT >= 31) {
            defaultIntentBuilder = new RetryState(clipData, 3);
        } else {
            LegacyIntentBuilder legacyIntentBuilder = new LegacyIntentBuilder();
            defaultIntentBuilder = legacyIntentBuilder;
            legacyIntentBuilder.clipData = clipData;
            legacyIntentBuilder.flags = 3;
        }
        ViewPropertyTracker.receiveContent(view, defaultIntentBuilder.build());
        return true;
    }
}
