/*
 * Runs one of two deferred actions chosen by kind: kind 0 sends target, as a NavigationManager,
 * back to custom training with key and flag; any other kind deletes the custom drill named by key
 * from a QuickCustomDrillsFragment target and posts the UI update to the main thread.
 */
package unnamed;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.customtraining.DrillDeleteRunnable;
import com.zalberio.completetrainerapps.fragments.customtraining.QuickCustomDrillsFragment;

public final class ActionRunnable implements Runnable
{
    public final int kind;
    public final Object target;
    public final String key;
    public final boolean flag;

    public ActionRunnable(int select, Object file, String mount, boolean install)
    {
        this.kind = select;
        this.target = file;
        this.key = mount;
        this.flag = install;
    }

    @Override
    public final void run()
    {
        switch (kind)
        {
            case 0:
                ((NavigationManager) target).resetAndGoToCustomTraining(key, flag);
                break;
            default:
                QuickCustomDrillsFragment file = ((QuickCustomDrillsFragment) target);
                // The delete is bracketed by startTask and finishTask with the same token t; if
                // any step between them throws, finishTask is not reached.
                long t = BackgroundTasks.getInstance().startTask();

                file.drillKeys = new String[]{key, App.getStringPref("customDrill_" + key, "")};
                file.drillCount = DrillParser.removeCustomDrill(key);
                file.drillUids = DrillParser.getCustomDrillIds();

                // Update UI.
                App.postToMainThread(new DrillDeleteRunnable(file, key, flag));

                BackgroundTasks.getInstance().finishTask(t);
        }
    }
}
