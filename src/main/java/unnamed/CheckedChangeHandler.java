package unnamed;

import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;

import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramFragment;

/**
 * Switches of the program editor's options write into the edited program: 0 chapters, 1 scoring,
 * 2 leaderboards, 3 stars, 4 free progression (the opposite of progressive unlocking), 5 display
 * progression. The row's state text follows, and the options that depend on the changed one are
 * enabled or disabled afterwards.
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
                label(fragment.chaptersOption, checked ? R.string.custom_program_with_chapters_enabled : R.string.custom_program_with_chapters_disabled);
                break;
            case 1:
                fragment.editedProgram.setScoringEnabled(checked);
                label(fragment.scoringOption, checked ? R.string.custom_program_scoring_enabled : R.string.custom_program_scoring_disabled);
                break;
            case 2:
                fragment.editedProgram.setLeaderboardsEnabled(checked);
                break;
            case 3:
                fragment.editedProgram.setStarsEnabled(checked);
                break;
            case 4:
                fragment.editedProgram.setProgressiveUnlocking(!checked);
                label(fragment.freeProgressionOption, checked ? R.string.custom_program_free_progression_enabled : R.string.custom_program_free_progression_disabled);
                break;
            case 5:
                fragment.editedProgram.setDisplayProgression(checked);
                label(fragment.displayProgressionOption, checked ? R.string.custom_program_display_progression_enabled : R.string.custom_program_display_progression_disabled);
                break;
            default:
                return;
        }
        // Leaderboards and stars depend on scoring too, so their texts follow the program.
        label(fragment.leaderboardsOption, fragment.editedProgram.areLeaderboardsEnabled() ? R.string.custom_program_leaderboards_enabled : R.string.custom_program_leaderboards_disabled);
        label(fragment.starsOption, fragment.editedProgram.areStarsEnabled() ? R.string.custom_program_stars_enabled : R.string.custom_program_stars_disabled);
        fragment.refreshOptionStates();
    }

    /** The option row's state text (its third child), as onCreateView sets it. */
    private static void label(ViewGroup option, int text) {
        ((TextView) option.getChildAt(2)).setText(text);
    }
}
