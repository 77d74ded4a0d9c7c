package unnamed;

import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.activities.SettingsActivity;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.completetrainerapps.fragments.SoundBanksFragment;
import com.zalberio.completetrainerapps.fragments.customdrills.OptionsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One listener class for several owners; kind picks the action.
 * 2: pull-to-refresh of a BaseFragment (refresh()).
 * 3: click on a settings header: SettingsActivity opens that preference screen.
 * 17: confirmed "reset to default values" of the custom drill options: forgets the last-saved
 *     options of the drill type and rebuilds the options.
 * 19: choice of the banks used by the random sound bank: every offered bank left unchecked is
 *     stored in random_excluded_sound_banks ("1,3"); a new random bank is picked and the
 *     frequency of the changes asked for.
 * 24: posted on the owner's dispatcher; runs the owner when it is a Runnable.
 */
public final class HeaderClickListener implements SwipeRefreshLayout.OnRefreshListener,
        Preference.OnPreferenceClickListener, ResultCallback6, Runnable {
    public final int kind;
    public final Object owner;

    public HeaderClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onRefresh() {
        if (kind == 2 && owner instanceof BaseFragment) {
            ((BaseFragment) owner).refresh();
        }
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (kind == 3 && owner instanceof SettingsActivity) {
            ((SettingsActivity) owner).showPreferenceFragment(preference);
            return true;
        }
        return false;
    }

    @Override
    public final void onResult(CustomDrillResult result) {
        if (kind != 17 || !(owner instanceof OptionsFragment)) {
            return;
        }
        OptionsFragment fragment = (OptionsFragment) owner;
        CustomDrill.setLastSaved(fragment.customDrill.getType(), "");
        fragment.hasSavedState = false;
        if (fragment.contentLayout != null && fragment.contentLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) fragment.contentLayout.getParent()).removeView(fragment.contentLayout);
        }
        fragment.onContentReady();
    }

    /**
     * Multi-choice answer (kind 19). which holds the checked positions of the dialog list, whose
     * entries follow SoundBanksFragment.soundBankIds. Returns true to let the dialog close.
     */
    public final boolean onSelection(CustomDrillResult dialog, Integer[] which, CharSequence[] text) {
        if (kind != 19 || !(owner instanceof SoundBanksFragment)) {
            return true;
        }
        SoundBanksFragment fragment = (SoundBanksFragment) owner;
        List<Integer> checked = which != null ? Arrays.asList(which) : java.util.Collections.<Integer>emptyList();
        StringBuilder excluded = new StringBuilder();
        if (fragment.soundBankIds != null) {
            for (int i = 0; i < fragment.soundBankIds.size(); i++) {
                if (!checked.contains(i)) {
                    if (excluded.length() > 0) {
                        excluded.append(',');
                    }
                    excluded.append(fragment.soundBankIds.get(i));
                }
            }
        }
        String value = excluded.toString();
        App.setStringPref("random_excluded_sound_banks", value);
        App.instance.appInfo.randomExcludedSoundBanks = value;
        fragment.updateSoundBankViews();
        if (!fragment.isAdded()) {
            return true;
        }
        fragment.activity.receiverManager.chooseRandomSoundBank();
        showFrequencyDialog(fragment);
        return true;
    }

    /**
     * Then how often the random bank changes (random_sound_bank_frequency): every question, every
     * 4, 6 or 8 questions, or at each drill (-1).
     */
    private static void showFrequencyDialog(SoundBanksFragment fragment) {
        final int[] frequencies = {1, 4, 6, 8, -1};
        ArrayList<CharSequence> options = new ArrayList<>();
        options.add(fragment.getString(R.string.sound_bank_random_frequency_question));
        for (int i = 1; i < 4; i++) {
            options.add(fragment.getString(R.string.sound_bank_random_frequency_question_X, frequencies[i]));
        }
        options.add(fragment.getString(R.string.sound_bank_random_frequency_drill));
        MaterialDialogBuilder builder = new MaterialDialogBuilder(fragment.activity);
        builder.setTitleResource(R.string.sound_bank_random_frequency_select);
        builder.setPositiveText(R.string.dialog_ok);
        builder.setNegativeText(R.string.dialog_cancel);
        builder.setItems(options);
        builder.selectedIndex = 0;
        for (int i = 0; i < frequencies.length; i++) {
            if (frequencies[i] == App.instance.appInfo.randomSoundBankFrequency) {
                builder.selectedIndex = i;
            }
        }
        builder.positiveButton = dialog -> ServiceNotifier.setRandomSoundBankFrequency(frequencies[dialog.builder.selectedIndex]);
        new CustomDrillResult(builder).show();
    }

    @Override
    public final void run() {
        if (owner instanceof Runnable) {
            ((Runnable) owner).run();
        }
    }
}
