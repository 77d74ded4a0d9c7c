package unnamed;

import android.content.Context;

import com.zalberio.musictheory.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer wheel of the chord degree drills: one button per chord degree of the key (keyMode,
 * denseChords give the names; degrees, when set, limits the buttons to those degrees), ids
 * DEGREE_ID + degree, and when numberOfButtons is above 0 the inversions 0..numberOfButtons on
 * the inner ring, ids INVERSION_ID + inversion. Presses go to a DegreeWheelListener.
 */
public final class DrillWheelView extends BaseWheelView {
    public static final int DEGREE_ID = 600;
    public static final int INVERSION_ID = 650;

    public int keyMode;
    public boolean denseChords;
    public List<Integer> degrees;
    public int numberOfButtons;

    public DrillWheelView(Context context) {
        super(context);
    }

    @Override
    public final void createButtons() {
        ArrayList<String> names = Key.getChordDegreesNames(keyMode, denseChords, "{", "}");
        ArrayList<Integer> shown = new ArrayList<>();
        for (int degree = 0; degree < names.size(); degree++) {
            if (degrees == null || degrees.size() < 2 || degrees.contains(degree)) {
                shown.add(degree);
            }
        }
        mainButtonCount = shown.size();
        for (int degree : shown) {
            addWheelButton(DEGREE_ID + degree, names.get(degree), 0.0f);
        }
        if (numberOfButtons > 0) {
            secondaryButtonCount = numberOfButtons + 1;
            for (int inversion = 0; inversion <= numberOfButtons; inversion++) {
                addSecondaryButton(INVERSION_ID + inversion,
                        MiscHelpers.getChordInversionName(inversion, getResources(), true));
            }
        }
    }

    @Override
    public final void onButtonClicked(int id) {
        if (!(listener instanceof DegreeWheelListener)) {
            return;
        }
        DegreeWheelListener degreeListener = (DegreeWheelListener) listener;
        if (id >= INVERSION_ID) {
            degreeListener.onInversionSelected(id - INVERSION_ID);
        } else if (id >= DEGREE_ID) {
            degreeListener.onDegreeSelected(id - DEGREE_ID);
        }
    }
}
