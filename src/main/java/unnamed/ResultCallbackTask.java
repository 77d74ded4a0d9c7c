package unnamed;

import com.zalberio.completetrainerapps.fragments.customdrills.CustomDrillFragment;

/**
 * kind 0 writes the edited drill back into its program and saves it. Any other kind reloads the
 * drill by its UID. Both paths run onComplete afterwards.
 */
public final class ResultCallbackTask implements ResultCallback6 {
    public final int kind;
    public final CustomDrillFragment fragment;
    public final Runnable onComplete;

    public ResultCallbackTask(CustomDrillFragment fragment, Runnable onComplete, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.onComplete = onComplete;
    }

    @Override
    public final void onResult(CustomDrillResult result) {
        switch (kind) {
            case 0: {
                // Updates are held back while the drill and its program are rewritten
                fragment.progressState.updating = true;
                fragment.programDrill.setCustomDrillString(fragment.customDrill.getCustomDrillString());
                fragment.programDrill.setVersion();
                fragment.programDrill.setScoringVersion();
                // The modified flag is read before the program's version is bumped, and that
                // earlier value is the one passed to the save.
                boolean modified = fragment.programManager.isModified(fragment.customProgramUID);
                fragment.customProgram.setVersion();
                // The updating flag is cleared before the save and the refresh run.
                fragment.progressState.updating = false;
                fragment.programManager.saveCustomProgram(fragment.customProgramUID, false, modified);
                fragment.progressState.refresh();
                onComplete.run();
                return;
            }
            default: {
                fragment.customDrill = CustomDrillUtils.loadCustomDrill(fragment.customDrillUID);
                onComplete.run();
            }
        }
    }
}
