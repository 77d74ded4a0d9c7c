/*
 * Drives the app under Robolectric from the main menu into classic mode, level 1 and its first two
 * chapters, then checks the drill cards shown. Preferences are seeded before the activity is
 * built. Each click goes through the Screen helpers, which settle the looper so the next screen is
 * showing before it is read.
 */
package com.zalberio.completeeartrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.View;
import com.zalberio.completetrainerapps.App;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J3: main menu -> classic mode -> level -> chapter -> the drill cards, with scores and locks. */
@RunWith(RobolectricTestRunner.class)
public class ClassicModeTest {
    @Test
    public void chapterListsItsDrillsWithScoresAndLocks() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Seeded before the activity exists, so the stored score is already there when the drill
        // cards load; the check for "420" below depends on it.
        App.setEncryptedIntPref("111_score", 420);
        App.setEncryptedIntPref("12_unlocked", 1);
        // setup() takes the activity through create, start and resume, and settle() then runs
        // posted work until the main menu shows.
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        Screen.settle();

        Screen.click(activity, res.getString(R.string.classic_mode_title));
        String level1 = res.getStringArray(R.array.levels)[0];
        // The visible texts go into the failure message, so a failed check shows what was on
        // screen.
        assertTrue(Screen.visibleTexts(activity).toString(), Screen.visibleTexts(activity).contains(level1));
        Screen.click(activity, level1);
        String chapter1 = res.getStringArray(R.array.l1_chapters)[0];
        Screen.click(activity, chapter1);

        List<String> texts = Screen.visibleTexts(activity);
        for (String exercise : res.getStringArray(R.array.l1_c1_drills)) {
            assertTrue(exercise + " missing from " + texts, texts.contains(exercise));
        }
        assertTrue("stored score not shown: " + texts, texts.contains("420"));
        // The title's parents are climbed until one holds a card_lock view, which is that drill's
        // card.
        View firstDrill = (View) Screen.find(activity.getWindow().getDecorView(), res.getStringArray(R.array.l1_c1_drills)[0]).getParent();
        while (firstDrill.findViewById(R.id.card_lock) == null) firstDrill = (View) firstDrill.getParent();
        // GONE means the first drill of chapter 1 is open to play.
        assertEquals(View.GONE, firstDrill.findViewById(R.id.card_lock).getVisibility());

        // Chapter 2 is open by progression, but its drills are not free: locked without a licence.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back returns to the chapter list, and settling lets it show before chapter 2 is clicked.
        Screen.settle();
        Screen.click(activity, res.getStringArray(R.array.l1_chapters)[1]);
        View drill = (View) Screen.find(activity.getWindow().getDecorView(), res.getStringArray(R.array.l1_c2_drills)[0]).getParent();
        while (drill.findViewById(R.id.card_lock) == null) drill = (View) drill.getParent();
        // No licence is set in this test, so this drill's card shows its lock.
        assertEquals(View.VISIBLE, drill.findViewById(R.id.card_lock).getVisibility());
    }
}
