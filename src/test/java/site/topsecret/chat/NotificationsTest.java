/*
 * Drives the background-page notification path and the push path under Robolectric. bg posts a
 * JSON message to BackgroundConnection's listener as if from a given origin and idles the main
 * looper; tap reads the intent held by a notification's PendingIntent. The first test covers
 * messages and calls posted by tag with id 0, ringing versus silent calls, origin checks on notify
 * and cancel, and a tap reaching the page script. The second hides the UI, delivers a push, and
 * checks the background WebView, the plugin event and the keep-alive service.
 */
package site.topsecret.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    private void bg(String origin, String json) {
        // The trailing true and null are the listener's main-frame flag and reply proxy.
        new BackgroundConnection.JsMessageListener(app).onPostMessage(bridge().getWebView(),
                new WebMessageCompat(json), Uri.parse(origin), true, null);
        idle();
    }

    private Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Job 6: notify, cancel and origin check from the background page; a tap reaches the page (job 4). */
    @Test
    public void backgroundPageNotifications() {
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        String o = "https://chat.example";
        bg(o, "{\"t\":\"notify\",\"title\":\"A\",\"body\":\"hi\",\"tag\":\"m1\"}");
        // Notifications are posted under (tag, 0), so the tag alone finds them.
        Notification msg = nm.getNotification("m1", 0);
        assertEquals("messages", msg.getChannelId());
        assertEquals("m1", tap(msg).getStringExtra("mt_tag"));

        // c1 sends no mode and is expected to ring; c2's silent mode must leave FLAG_INSISTENT
        // unset.
        bg(o, "{\"t\":\"notify\",\"call\":true,\"tag\":\"c1\"}");
        bg(o, "{\"t\":\"notify\",\"call\":true,\"tag\":\"c2\",\"mode\":\"silent\"}");
        Notification ring = nm.getNotification("c1", 0), quiet = nm.getNotification("c2", 0);
        assertTrue(tap(ring).getBooleanExtra("mt_call", false));
        assertNotEquals(0, ring.flags & Notification.FLAG_INSISTENT);
        assertEquals(0, quiet.flags & Notification.FLAG_INSISTENT);

        // A different origin must be ignored: x is never posted and c1 survives the cancel.
        bg("https://evil.example", "{\"t\":\"notify\",\"tag\":\"x\"}");
        bg("https://evil.example", "{\"t\":\"cancel\",\"tag\":\"c1\"}");
        assertNull(nm.getNotification("x", 0));
        assertNotNull(nm.getNotification("c1", 0));
        bg(o, "{\"t\":\"cancel\",\"tag\":\"m1\"}");
        assertNull(nm.getNotification("m1", 0));

        // Handing the tapped intent to the running activity must call the page hook with the tag
        // m1.
        controller.newIntent(tap(msg));
        assertEquals("window.mtNotifTap && window.mtNotifTap(\"m1\")",
                shadowOf(bridge().getWebView()).getLastEvaluatedJavascript());
    }

    /** Job 8: a push reaches the push plugin, keeps the process alive and wakes the background page. */
    @Test
    public void pushWakesBackground() throws Exception {
        // Hides the UI first, so the background WebView is created by the push rather than already
        // present.
        controller.pause().stop();
        MainActivity.uiHidden = true;
        idle();
        assertNull(BackgroundConnection.getSharedWebView());
        // Clears earlier starts, so the next started service is the one the push caused.
        shadowOf(app).clearStartedServices();

        Bundle b = new Bundle();
        b.putString("google.message_id", "p1");
        b.putString("k", "v");
        Robolectric.buildService(TgPushService.class).create().get().onMessageReceived(new RemoteMessage(b));
        idle();
        WebView bgView = BackgroundConnection.getSharedWebView();
        assertEquals("https://chat.example/bg-tg.html", shadowOf(bgView).getLastLoadedUrl());
        JSObject ev = call("PushNotifications", "addListener",
                new JSObject().put("eventName", "pushNotificationReceived")).data;
        assertEquals("v", ev.getJSObject("data").getString("k"));

        Intent keep = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), keep.getComponent().getClassName());
        // Two start commands show a repeated start is accepted and the service stays in the
        // foreground as dataSync on the messages channel.
        KeepAliveService svc = Robolectric.buildService(KeepAliveService.class, keep)
                .create().startCommand(0, 1).startCommand(0, 2).get();
        ShadowService s = shadowOf(svc);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, svc.getForegroundServiceType());
        assertEquals("messages", s.getLastForegroundNotification().getChannelId());
        KeepAliveService.cancelKeepAlive(app);
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
