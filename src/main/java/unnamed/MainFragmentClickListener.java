package unnamed;

import android.view.View;

import com.zalberio.completetrainerapps.fragments.MainFragment;

/**
 * Clicks on the main menu cards. Actions: 0 continue where the user left off, 1 easy mode,
 * 2 classic mode, 3 arcade mode, 4 custom training, 5 achievements, 6 leaderboards, 7 our other
 * apps; info cards: 8 open / 9 dismiss "our other apps", 10 open / 11 dismiss cloud sync, 12 open
 * / 13 dismiss "rate the app". A dismissed info card is marked seen and removed.
 */
public final class MainFragmentClickListener implements View.OnClickListener {
    public final MainFragment fragment;
    public final int action;

    public MainFragmentClickListener(MainFragment fragment, int action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        NavigationManager navigation = NavigationManager.getInstance();
        String uuid = fragment.uuid;
        switch (action) {
            case 0:
                navigation.restoreHomeStack(uuid);
                break;
            case 1:
                navigation.goToScreen2(Screen.EASY_CHAPTERS, uuid, null);
                break;
            case 2:
                navigation.goToScreen2(Screen.LEVELS, uuid, null);
                break;
            case 3:
                navigation.goToScreen2(Screen.ARCADE, uuid, null);
                break;
            case 4:
                navigation.navigateToCustomTrainingOrWizard(false);
                break;
            case 5:
                navigation.goToScreen2(Screen.ACHIEVEMENTS, uuid, null);
                break;
            case 6:
                navigation.goToScreen2(Screen.LEADERBOARDS, uuid, null);
                break;
            case 7:
            case 8:
                SoundBankUtil.showOtherAppsDialog(fragment.activity);
                break;
            case 9:
                TipManager.showTip("info_card_our_other_apps", true, 1, true);
                fragment.updateOtherAppsCard();
                break;
            case 10:
                navigation.goToMyAccount();
                break;
            case 11:
                TipManager.showTip("info_card_cloud_sync", true, 1, true);
                fragment.updateCloudSyncCard();
                break;
            case 12:
                TipManager.showTip("info_card_rate_the_app", true, 1, true);
                MultiTypeHolder.openPlayStore(fragment.activity);
                fragment.updateRateTheAppCard();
                break;
            case 13:
                TipManager.showTip("info_card_rate_the_app", true, 1, true);
                fragment.updateRateTheAppCard();
                break;
            default:
                break;
        }
    }
}
