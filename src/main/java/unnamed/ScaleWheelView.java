package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.zalberio.musictheory.Interval;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Answer wheel of the interval drills. scales holds the Interval answers. With listLayout every
 * interval has its own button (id INDEX_ID + its index in scales); otherwise the outer ring has
 * one button per interval number (NUMBER_ID + number) and the inner ring one per quality
 * (QUALITY_ID + quality), and an answer takes one of each.
 */
public final class ScaleWheelView extends BaseWheelView {
    public static final int INDEX_ID = 700;
    public static final int NUMBER_ID = 720;
    public static final int QUALITY_ID = 760;

    public ArrayList scales;
    public boolean listLayout;
    public Resources resources;

    public ScaleWheelView(Context context) {
        super(context);
    }

    @Override
    public final void createButtons() {
        Resources res = resources != null ? resources : getResources();
        if (listLayout) {
            mainButtonCount = scales.size();
            for (int i = 0; i < scales.size(); i++) {
                addWheelButton(INDEX_ID + i, MiscHelpers.getShortIntervalName((Interval) scales.get(i), res), 0.0f);
            }
            return;
        }
        TreeSet<Integer> numbers = new TreeSet<>();
        TreeSet<Integer> qualities = new TreeSet<>();
        for (Object item : scales) {
            Interval interval = (Interval) item;
            numbers.add(interval.getNumber());
            qualities.add(interval.getQuality());
        }
        mainButtonCount = numbers.size();
        for (int number : numbers) {
            // Numbers are 0-based: number 2 is the third
            addWheelButton(NUMBER_ID + number, "" + (number + 1), 0.0f);
        }
        secondaryButtonCount = qualities.size();
        for (int quality : qualities) {
            addSecondaryButton(QUALITY_ID + quality, MiscHelpers.getShortIntervalNameForNumber(res, quality));
        }
    }
}
