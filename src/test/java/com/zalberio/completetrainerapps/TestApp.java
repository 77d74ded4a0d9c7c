package com.zalberio.completetrainerapps;

import java.lang.reflect.Method;
import org.robolectric.TestLifecycleApplication;

/**
 * The app as the tests run it (robolectric.properties): after each test its audio stops, as when the
 * app goes to the background. Under Robolectric an AudioTrack's blocking write returns at once, so an
 * audio thread left playing would spin through the rest of the suite.
 */
public class TestApp extends App implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        if (audioSession != null) audioSession.requestStop();
    }
}
