package com.zalberio.completeeartrainer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.zalberio.completetrainerapps.App;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** S and J1: the app starts from its launcher and the main menu shows the mode cards. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheMainMenuCards() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse("the installation check sent the user away", activity.isFinishing());
        List<String> texts = Screen.visibleTexts(activity);
        for (int title : new int[] {R.string.easy_mode_title, R.string.classic_mode_title, R.string.arcade_mode_title,
                R.string.custom_training_title, R.string.achievements_title, R.string.leaderboards_title}) {
            assertTrue(app.getString(title) + " missing from " + texts, texts.contains(app.getString(title)));
        }
    }
}
