package unnamed;

import android.app.Activity;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.completetrainerapps.fragments.SoundBanksFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.QuickCustomDrillsFragment;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final int primary;
    public final int secondary;
    public final Object target;

    public DeferredAction(Object target, int primary, int secondary, int kind) {
        this.kind = kind;
        this.target = target;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int secondary = this.secondary;
        int primary = this.primary;
        Object target = this.target;
        switch (kind) {
            default:
                ((android.widget.ListView)target).setSelectionFromTop(primary, secondary);
                ((android.widget.ListView)target).requestLayout();
                break;
            case 2: {
                BaseFragment fragment = (SoundBanksFragment)target;
                try {
                    SoundPreviewManager player = SoundPreviewManager.getInstance();
                    CETActivity activity = fragment.activity;
                    SoundBankUtil.checkSoundBankIndex(primary);
                    SoundBankUtil.checkSoundBankIndex(primary);
                    String soundBankName = SoundBankUtil.SOUND_BANK_NAMES[primary];
                    secondary++;
                    player.play(activity, System.getProperty("previews.baseUrl", "https://files.soundapp.example/preview/") + soundBankName + "/" + secondary + "");
                } catch (Exception e) {
                    App.postToMainThread(() -> ((SoundBanksFragment) fragment).onError(null, 0, 0));
                }
                break;
            }
            case 1: {
                QuickCustomDrillsFragment fragment = (QuickCustomDrillsFragment)target;
                fragment.reorderHelper.moveCard(primary, secondary);
                fragment.activity.invalidateOptionsMenu();
                fragment.reorderHelper.notifyAllCards();
                break;
            }
            case 0:
                SoundBankUtil.showBuyDialog((Activity)target, primary, secondary);
        }

    }
}
