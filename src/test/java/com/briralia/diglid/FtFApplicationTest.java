/*
 * Robolectric tests that run FtFApplication against a local ParseServer on port 1337 and check
 * what reaches that server. startParse starts the server once, grants the network-state permission
 * and stores the credentials through StoreParseData. await then idles the main looper until the
 * expected request is recorded. The helpers are static so that FtFPushBroadcastReceiverTest can
 * reuse them through a static import.
 */
package com.briralia.diglid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.function.BooleanSupplier;

import parseserver.ParseServer;

@RunWith(RobolectricTestRunner.class)
public class FtFApplicationTest {

    // The SDK keeps its state for the whole JVM: one server and one pair of credentials serve all tests.
    static ParseServer server;

    static Application startParse() throws Exception {
        // Only the first call binds port 1337, and later tests reuse the server in the static
        // field, because a second server on the same port would fail to bind.
        if (server == null) server = new ParseServer(1337);
        var application = RuntimeEnvironment.getApplication();
        // A device grants it at install; the SDK sends queued events only with it.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        FtFApplication.StoreParseData(application, "diglid-app", "diglid-key");
        return application;
    }

    /** Idles the main looper, where the SDK's callbacks come, until done holds; 10 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of idling and a 50 ms sleep give the 10 s cap. The loop stops early once done
        // holds, and the final assertion lists every request the server recorded, to help diagnose
        // a timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out; the server took " + server.requests, done.getAsBoolean());
    }

    static void awaitRequest(String path, String body) throws InterruptedException {
        // A request counts only if its path starts with the prefix, its body contains the fragment
        // as plain text, and it carried the application id that startParse stored. A request sent
        // with other credentials never satisfies the wait.
        await(() -> server.requests.stream().anyMatch(r -> r.path().startsWith(path)
                && r.body().contains(body) && r.applicationId().equals("diglid-app")));
    }

    @Test
    public void storeParseDataKeepsCredentialsStartsParseAndSubscribes() throws Exception {
        var pdat = startParse().getSharedPreferences("pdat", 0);

        assertEquals("diglid-app", pdat.getString("aid", null));
        assertEquals("diglid-key", pdat.getString("cid", null));
        assertTrue(FtFApplication.sParseInitialized);
        awaitRequest("/parse/classes/_Installation", "\"channels\":{\"__op\":\"AddUnique\",\"objects\":[\"\"]}");
    }

    @Test
    public void launchWithOnlyApplicationIdStoredLeavesParseStopped() {
        var application = RuntimeEnvironment.getApplication();
        application.getSharedPreferences("pdat", 0).edit().putString("aid", "diglid-app").commit();
        // The flag is static, so an earlier test may have left it true. Clearing it makes the
        // assertion below depend on this launch alone.
        FtFApplication.sParseInitialized = false;

        // The preferences hold aid but no cid, so this launch checks that a half-stored pair of
        // credentials does not set the flag.
        application.onCreate();

        assertFalse(FtFApplication.sParseInitialized);
    }

    @Test
    public void analyticsEventSendsPlatformAndExtraOnlyWhenGiven() throws Exception {
        startParse();

        FtFApplication.AnalyticsEvent("LevelDone", "3");
        // The two awaits below expect that an empty extra leaves the extra dimension out, while
        // platform is present in both events.
        FtFApplication.AnalyticsEvent("GameQuit", "");

        awaitRequest("/parse/events/LevelDone", "\"dimensions\":{\"platform\":\"Android\",\"extra\":\"3\"}");
        awaitRequest("/parse/events/GameQuit", "\"dimensions\":{\"platform\":\"Android\"}");
    }
}
