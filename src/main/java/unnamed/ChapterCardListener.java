package unnamed;

import android.os.Bundle;
import android.view.View;

import com.zalberio.completetrainerapps.fragments.ChaptersFragment;

/**
 * Click on a chapter card of ChaptersFragment (index 0-based): opens the drills of that chapter
 * of the fragment's level. kind is 0 for the card itself (the only kind used).
 */
public final class ChapterCardListener implements View.OnClickListener {

    public final ChaptersFragment fragment;
    public final int index;
    public final int kind;

    public ChapterCardListener(ChaptersFragment fragment, int index, int kind) {
        this.fragment = fragment;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind != 0) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt("level", fragment.level);
        args.putInt("chapter", index + 1);
        NavigationManager.getInstance().goToScreen2(Screen.DRILLS, fragment.uuid, args);
    }
}
