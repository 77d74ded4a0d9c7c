package unnamed;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.customdrills.CustomDrillFragment;

/**
 * Background save of an edited quick custom drill (run through BackgroundTasks). Kind 0: the
 * change keeps the drill's score. Kind 1: the user accepted that the change resets the score, so
 * the stored score goes. onSaved runs on the main thread afterwards.
 */
public final class SaveDrillAction implements Runnable {
    public final CustomDrillFragment fragment;
    public final CustomDrill drill;
    public final Runnable onSaved;
    public final int kind;

    public SaveDrillAction(CustomDrillFragment fragment, CustomDrill drill, Runnable onSaved, int kind) {
        this.fragment = fragment;
        this.drill = drill;
        this.onSaved = onSaved;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            drill.removeProperty("score");
        }
        DrillParser.saveCustomDrill(fragment.customDrillUID, drill);
        App.postToMainThread(onSaved);
    }
}
