package unnamed;

import android.widget.CompoundButton;

import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramFragment;

/**
 * Switches of the program editor's options write into the edited program: 0 chapters, 1 scoring,
 * 2 leaderboards, 3 stars, 4 free progression (the opposite of progressive unlocking), 5 display
 * progression. The options that depend on the changed one are enabled or disabled afterwards.
 */
public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final CustomProgramFragment fragment;
    public final int kind;

    public CheckedChangeHandler(CustomProgramFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (kind) {
            case 0:
                fragment.editedProgram.setWithChapters(checked);
                break;
            case 1:
                fragment.editedProgram.setScoringEnabled(checked);
                break;
            case 2:
                fragment.editedProgram.setLeaderboardsEnabled(checked);
                break;
            case 3:
                fragment.editedProgram.setStarsEnabled(checked);
                break;
            case 4:
                fragment.editedProgram.setProgressiveUnlocking(!checked);
                break;
            case 5:
                fragment.editedProgram.setDisplayProgression(checked);
                break;
            default:
                return;
        }
        fragment.refreshOptionStates();
    }
}
