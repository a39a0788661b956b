/*
 * Robolectric tests of FtFPushBroadcastReceiver that imitate the Parse SDK's push broadcasts and
 * watch two results: posted notifications and messages to Unity. The Unity stub logs those
 * messages under the tag Unity. Each broadcast first runs startParse, so the local server can
 * record the AppOpened event.
 */
package com.briralia.diglid;

import static com.briralia.diglid.FtFApplicationTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FtFPushBroadcastReceiverTest {

    /** As the SDK's push service does on a device: a broadcast to the app's package. */
    private static Application broadcast(String action, String data) throws Exception {
        var application = startParse();
        // setPackage limits the intent to this app. Idling the main looper then delivers it to the
        // receiver before the caller checks any results.
        application.sendBroadcast(new Intent(action).setPackage(application.getPackageName()).putExtra("com.parse.Data", data));
        shadowOf(Looper.getMainLooper()).idle();
        return application;
    }

    private static void awaitUnity(String alert) throws InterruptedException {
        // The wait matches the exact line the stub logs for UnitySendMessage: game object
        // ParseHandler, method AddNotification and the alert. A message with any other alert does
        // not count.
        await(() -> ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(log -> log.msg.equals("ParseHandler AddNotification " + alert)));
    }

    @Test
    public void receivedPushShowsNotificationAndGivesAlertToUnity() throws Exception {
        // Creating the activity first marks Unity as loaded in the stub. Without that step, the
        // receiver's message to Unity would throw UnsatisfiedLinkError instead of being logged.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        var application = broadcast("com.parse.push.intent.RECEIVE", "{\"alert\":\"Gift waiting\"}");

        assertEquals(1, shadowOf(application.getSystemService(NotificationManager.class)).size());
        awaitUnity("Gift waiting");
    }

    @Test
    public void pushAlertIsEmptyForDataThatIsNotJsonOrHasNoAlert() {
        var receiver = new FtFPushBroadcastReceiver();
        // Text that cannot be parsed as JSON gives an empty alert rather than an exception, as
        // does JSON without an alert field.
        assertEquals("", receiver.getPushAlert("not json"));
        assertEquals("", receiver.getPushAlert("{\"title\":\"Diglid\"}"));
    }

    @Test
    public void openedPushTracksAppOpenedStartsGameAndGivesAlertToUnity() throws Exception {
        // The push_hash goes through with the push, and the AppOpened request awaited below must
        // carry it.
        String data = "{\"alert\":\"Come back\",\"push_hash\":\"5e1d0c\"}";

        Intent started = shadowOf(broadcast("com.parse.push.intent.OPEN", data)).getNextStartedActivity();

        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(data, started.getStringExtra("com.parse.Data"));
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masking keeps only the two flags under test, so other flags on the intent do not fail
        // the check, but both of these must be set.
        assertEquals(flags, started.getFlags() & flags);
        // Creating the activity from the started intent loads Unity in the stub, so the alert sent
        // to Unity is logged instead of throwing.
        Robolectric.buildActivity(UnityPlayerActivity.class, started).setup();
        awaitRequest("/parse/events/AppOpened", "\"push_hash\":\"5e1d0c\"");
        awaitUnity("Come back");
    }
}
