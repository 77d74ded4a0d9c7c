package com.zalberio.completeeartrainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program as its users do (App, then CETActivity, under Robolectric) and prints what the
 * screen shows. Run it with the command in README.md; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        CETActivity activity = Robolectric.buildActivity(CETActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println(String.join("\n", Screen.visibleTexts(activity)));
    }
}
