package unnamed;

import android.view.View;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.fragments.ArcadeFragment;

/**
 * Click on an arcade card: kind 0 plays arcade drill number (the drill screen applies the
 * licence gate), kind 1 opens the leaderboard of that drill (section 5).
 */
public final class ArcadeCardListener implements View.OnClickListener {

    public final ArcadeFragment fragment;
    public final int number;
    public final int kind;

    public ArcadeCardListener(ArcadeFragment fragment, int number, int kind) {
        this.fragment = fragment;
        this.number = number;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            MultiTypeHolder.showDrill(number, 0, fragment.uuid);
        } else {
            CETActivity.submitLeaderboardScore(5, fragment.uuid, number, 0);
        }
    }
}
