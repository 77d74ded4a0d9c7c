package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramFragment;

/**
 * Closing the custom image explanation of the program editor (kind 1) opens the system picker
 * for an image; the picked image comes back through the fragment's imageChooserLauncher.
 */
public final class ResultCallback4 implements ResultCallback6 {
    public final CustomProgramFragment fragment;
    public final int kind;

    public ResultCallback4(CustomProgramFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onResult(CustomDrillResult result) {
        if (kind != 1 || !fragment.isAdded()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            fragment.imageChooserLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.logError("CustomProgramFragment: no activity to pick an image: " + e.getMessage());
        }
    }
}
