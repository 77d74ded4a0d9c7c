package com.zalberio.completetrainerapps;

import java.lang.reflect.Method;
import org.robolectric.TestLifecycleApplication;

/**
 * The app as the tests run it (robolectric.properties). A test that starts no API replacement still
 * has the app's start-up requests (prices) go to this machine, where nothing answers, not to the app's
 * own host. After each test its audio stops, as when the app goes to the background: under
 * Robolectric an AudioTrack's blocking write returns at once, so an audio thread left playing would
 * spin through the rest of the suite.
 */
public class TestApp extends App implements TestLifecycleApplication {
    public TestApp() {
        if (System.getProperty("api.baseUrl") == null) System.setProperty("api.baseUrl", "http://127.0.0.1:9/v3/");
    }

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
