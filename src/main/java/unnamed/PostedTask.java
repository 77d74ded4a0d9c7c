package unnamed;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.fragments.customtraining.JoinCustomProgramFragment;
import com.zalberio.materialedittext.MaterialEditText;

/**
 * Posted by the join-program dialog when it was opened with a share code (kind 27): the code is
 * put into the code field and sent, as if the user had typed it and pressed join.
 */
public final class PostedTask implements Runnable {
    public final int kind;
    public final JoinCustomProgramFragment fragment;

    public PostedTask(int kind, JoinCustomProgramFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (!fragment.isAdded() || fragment.shareUid == null) {
            return;
        }
        ((MaterialEditText) fragment.mainContentLayout.findViewById(R.id.code)).setText(fragment.shareUid);
        fragment.joinCustomProgram();
    }
}
