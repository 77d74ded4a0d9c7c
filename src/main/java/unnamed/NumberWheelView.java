package unnamed;

import android.content.Context;

/**
 * Wheel with one button per number from 0 to max (the inversions of a single-chord drill). The
 * ids are FIRST_ID plus the number, like the number buttons of ChordButtonsView.
 */
public final class NumberWheelView extends BaseWheelView {
    public static final int FIRST_ID = 888;

    public int max;

    public NumberWheelView(Context context) {
        super(context);
    }

    @Override
    public final void createButtons() {
        mainButtonCount = max + 1;
        for (int number = 0; number <= max; number++) {
            addWheelButton(FIRST_ID + number, "" + number, 0.0f);
        }
    }

    @Override
    public final void onButtonClicked(int id) {
        if (id >= FIRST_ID && listener instanceof ChordAnswerHandler) {
            ((ChordAnswerHandler) listener).onNumberSelected(id - FIRST_ID);
        }
    }
}
