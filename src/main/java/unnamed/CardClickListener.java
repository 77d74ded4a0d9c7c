package unnamed;

import android.os.Bundle;
import android.view.View;

import com.zalberio.completetrainerapps.fragments.DrillsFragment;
import com.zalberio.completetrainerapps.fragments.EasyChaptersFragment;
import com.zalberio.completetrainerapps.fragments.EasyDrillsFragment;
import com.zalberio.completetrainerapps.fragments.LevelsFragment;

/**
 * Click on a card of a classic or easy list. kind 3: drill card of DrillsFragment (index = drill
 * position, 1-based); kind 5: drill card of EasyDrillsFragment (index = lesson, 1-based); kind 4: chapter card of EasyChaptersFragment (index 0-based, opens the easy
 * drills of chapter index+1); kind 6: level card of LevelsFragment (index 0-based, opens the
 * chapters of level index+1).
 */
public final class CardClickListener implements View.OnClickListener {

    public final Object fragment;
    public final int index;
    public final int kind;

    public CardClickListener(Object fragment, int index, int kind) {
        this.fragment = fragment;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 3:
                ((DrillsFragment) fragment).startDrill(index);
                return;
            case 5:
                ((EasyDrillsFragment) fragment).startDrill(index);
                return;
            case 4: {
                EasyChaptersFragment easyChaptersFragment = (EasyChaptersFragment) fragment;
                Bundle args = new Bundle();
                args.putInt("chapter", index + 1);
                NavigationManager.getInstance().goToScreen2(Screen.EASY_DRILLS, easyChaptersFragment.uuid, args);
                return;
            }
            case 6: {
                LevelsFragment levelsFragment = (LevelsFragment) fragment;
                Bundle args = new Bundle();
                args.putInt("level", index + 1);
                NavigationManager.getInstance().goToScreen2(Screen.CHAPTERS, levelsFragment.uuid, args);
                return;
            }
            default:
                break;
        }
    }
}
