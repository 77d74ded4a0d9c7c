package unnamed;

import com.zalberio.completetrainerapps.App;

import java.util.ArrayList;

/**
 * Display-once items (overlay helpers, popup helpers, info cards, wizards). Each item has one plain
 * int preference, "display_once_<item>" (exported by cloud sync): how many chances the app had to
 * show it. An item counts as shown once that count reaches the item's minimum; showTip sets it so.
 */
public final class TipManager {
    // Every item, as stored (cloud sync slot 0 exports the positive ones)
    public static final String[] ITEMS = {
            "overlay_helper_section_score", "overlay_helper_custom_drill_save",
            "overlay_helper_drills_theory", "overlay_helper_drills_stars",
            "overlay_helper_drill_next", "overlay_helper_drill_replay",
            "overlay_helper_drill_correct", "overlay_helper_drill_natural",
            "overlay_helper_drill_comparative", "overlay_helper_drill_comparative_melodic",
            "overlay_helper_drill_spelling_fsharp", "overlay_helper_drill_results_share",
            "overlay_helper_drill_results_time_bonus", "overlay_helper_custom_program_share",
            "overlay_helper_custom_program_edit_mode", "overlay_helper_arcade_score",
            "overlay_helper_custom_drill_weights",
            "info_card_rate_the_app", "info_card_our_other_apps", "info_card_cloud_sync",
            "popup_helper_headset", "popup_helper_cloud_sync", "in_case_of_difficulty",
            "wizard_spelling_drill", "wizard_sound_drill", "wizard_arcade_drill"};

    private TipManager() {
    }

    // The preference key of an item ("in_case_of_difficulty" kept its popup-helper key)
    public static String prefKey(String item) {
        return "display_once_" + (item.equals("in_case_of_difficulty") ? "popup_helper_in_case_of_difficulty" : item);
    }

    public static String[] getDisplayOnceItems() {
        ArrayList<String> keys = new ArrayList<>();
        for (String item : ITEMS) keys.add(prefKey(item));
        return keys.toArray(new String[0]);
    }

    // Whether the item was shown at least minimum times
    public static boolean isTipShown(int minimum, String item) {
        return App.getIntPref(prefKey(item), 0) >= minimum;
    }

    /**
     * Marks the item shown (value minimum, kept if already higher) or not shown (0). The last
     * argument is taken by the callers for the write being immediate, which it always is.
     */
    public static void showTip(String item, boolean shown, int minimum, boolean immediate) {
        String key = prefKey(item);
        App.setIntPref(key, shown ? Math.max(minimum, App.getIntPref(key, 0)) : 0);
    }

    /**
     * Counts one more chance to show the item (while it is not shown yet) and returns the count. The
     * chance that reaches the minimum shows the item, and so marks it shown.
     */
    public static int getDisplayCount(int minimum, String item) {
        String key = prefKey(item);
        int count = App.getIntPref(key, 0);
        if (count < minimum) {
            count++;
            App.setIntPref(key, count);
        }
        return count;
    }

    /**
     * The count of a shown item, counting this chance: the main menu reads the cloud-sync popup's
     * at each visit after the popup, and shows the cloud-sync card from the 14th on.
     */
    public static int getTipValue(String item) {
        String key = prefKey(item);
        int count = App.getIntPref(key, 0);
        if (count > 0) {
            count++;
            App.setIntPref(key, count);
        }
        return count;
    }
}
