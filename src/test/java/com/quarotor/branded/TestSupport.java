package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

/**
 * What the tests read back: the services that the app started and the analytics events it logged.
 */
public class TestSupport {
    /**
     * Asserts the next started service and its action, com.quarotor.b93.ACTION_PLAYER_ and the
     * given name; null for none.
     */
    public static void assertStarted(Class<?> service, String action) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service == null ? null : service.getSimpleName() + " com.quarotor.b93.ACTION_PLAYER_" + action,
                intent == null ? null : intent.getComponent().getShortClassName().replace(".service.", "") + " " + intent.getAction());
    }

    public static String events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }
}
