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
                fragment.progressState.busy = true;
                fragment.customProgramDrill.setCustomDrillString(fragment.customDrill.serialize());
                fragment.customProgramDrill.setVersion();
                fragment.customProgramDrill.setScoringVersion();
                // The new scoring version makes the drill's old scores outdated: they are pruned
                // before the program's version is bumped, and the scores are saved only if some
                // were removed.
                boolean modified = fragment.programManager.pruneOutdatedScores(fragment.customProgramUID);
                fragment.customProgram.setVersion();
                // The updating flag is cleared before the save and the refresh run.
                fragment.progressState.busy = false;
                fragment.programManager.runInBackground(fragment.customProgramUID, false, modified);
                fragment.progressState.markSyncNeeded();
                onComplete.run();
                return;
            }
            default: {
                fragment.customDrill = DrillParser.loadCustomDrill(fragment.customDrillUID);
                onComplete.run();
            }
        }
    }
}
