/*
 * Tests AppUpdater and UpdateReceiver against a local HTTP server that serves the version JSON and
 * the APK for the example hosts. beforeStart runs before the activity starts: through reflection
 * it clears AppUpdater's static lastCheckTime and busy so the check on start runs, computes the
 * SHA-256 of the APK bytes and starts the server. Each response sends one byte, flushes, waits on
 * the hold latch and then sends the rest, so a test can freeze a download half written. check()
 * waits for any running check, clears the throttle, runs a new check and waits for it; click()
 * waits for a dialog by title prefix and presses its positive button. The tests cover the whole
 * flow from start to install, the rules a check follows, and how the receiver treats each
 * installer status.
 */
package site.topsecret.chat;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestBase {
    /**
     * Three bytes, so a complete download leaves update.apk 3 bytes long.
     */
    private static final byte[] APK = "apk".getBytes();
    private final File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update.apk");
    private String json, sha;
    private HttpServer server;
    private AtomicBoolean busy;
    /**
     * Read by the server thread, hence volatile; a count of 0 means the handler never blocks.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    @Override
    protected void beforeStart() {
        try {
            field("lastCheckTime").setLong(null, 0);
            busy = (AtomicBoolean) field("busy").get(null);
            busy.set(false);
            // BigInteger with signum 1 reads the digest as unsigned, and %064X pads it to 64
            // uppercase hex digits.
            sha = String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(APK)));
            // By default the server offers versionCode 2 with the matching hash and an empty
            // signer.
            serve(2, sha, "");
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (Exception e) { throw new RuntimeException(e); }
        server.createContext("/", ex -> {
            // json is read on each request, so a serve() call changes what the next check sees;
            // any path ending in .apk gets the APK bytes.
            byte[] b = ex.getRequestURI().getPath().endsWith(".apk") ? APK : json.getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b, 0, 1);
            ex.getResponseBody().flush();
            // An interrupt while held is turned into an IOException, which the handler's signature
            // allows.
            try { hold.await(); } catch (InterruptedException e) { throw new java.io.IOException(e); }
            ex.getResponseBody().write(b, 1, b.length - 1);
            ex.close();
        });
        server.start();
        routeExampleHostsTo(server.getAddress().getPort());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void stopServer() { hold.countDown(); server.stop(0); }

    private static Field field(String name) throws Exception {
        Field f = AppUpdater.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private void serve(int code, String sha, String signer) {
        json = "{\"versionCode\":" + code + ",\"apk\":\"a.apk\",\"sha256\":\"" + sha
                + "\",\"signer_sha256\":\"" + signer + "\"}";
    }

    /**
     * Waiting before and after matters: clearing lastCheckTime while a check runs could leave it
     * throttled, and returning early would miss its dialog.
     */
    private void check() throws Exception {
        await(() -> !busy.get());
        field("lastCheckTime").setLong(null, 0);
        AppUpdater.checkForUpdates(activity);
        await(() -> !busy.get());
    }

    /**
     * idle() after the condition lets dialogs or toasts posted to the main looper appear before
     * the caller looks.
     */
    private static void await(BooleanSupplier s) throws Exception {
        until(s, "timed out");
        idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void click(String title) throws Exception {
        // The latest dialog may be an older one, so this waits until its title has the wanted
        // prefix.
        await(() -> dialog() != null && shadowOf(dialog()).getTitle().toString().startsWith(title));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private boolean noted(String tag) {
        // Notifications are looked up by tag with id 0.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(tag, 0) != null;
    }

    /** Job 9: from the check on start to the installer's result. */
    @Test
    public void updatesFromStart() throws Exception {
        // Holding the server keeps the download partly written while the cache cleanup runs.
        hold = new CountDownLatch(1);
        click("Có bản");
        // A check while the download writes runs the cache cleanup, which must leave the download be.
        await(() -> String.join(",", activity.getCacheDir().list()).contains("update.apk"));
        AppUpdater.cleanupCachedApk(activity);
        hold.countDown();
        // The progress bar is the second child of the dialog's LinearLayout.
        ProgressBar bar = (ProgressBar) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1);
        var pi = activity.getPackageManager().getPackageInstaller();
        // An installer session means the download finished: the file holds all 3 bytes and the bar
        // reads 100.
        await(() -> !pi.getAllSessions().isEmpty());
        assertEquals(3, apk.length());
        assertEquals(100, bar.getProgress());
        // The session id is the request code of the result broadcast, so this PendingIntent
        // reaches UpdateReceiver the way the installer would report success.
        PendingIntent.getBroadcast(activity, pi.getAllSessions().get(0).getSessionId(), new Intent(activity, UpdateReceiver.class)
                .setAction("site.topsecret.chat.UPDATE_RESULT"), PendingIntent.FLAG_MUTABLE)
                .send(activity, 0, new Intent().putExtra(EXTRA_STATUS, STATUS_SUCCESS));
        idle();
        // Success shows the done toast, deletes the APK, starts the main activity and posts the
        // update-done notification.
        assertEquals("Đã cập nhật Máy Tính", toast());
        assertFalse(apk.exists());
        assertEquals(Intent.ACTION_MAIN, started().getAction());
        assertTrue(noted("update-done"));
    }

    @Test
    public void checkRules() throws Exception {
        // With no download running, the cleanup deletes a leftover APK.
        Files.write(apk.toPath(), APK);
        AppUpdater.cleanupCachedApk(activity);
        assertFalse(apk.exists());

        // A non-empty signer leads to a dialog with a different title.
        serve(2, sha, "ab");
        check();
        click("Cần cài lại");
        AlertDialog shown = dialog();
        // A check that finds versionCode 0 leaves the shown dialog in place rather than replacing
        // it.
        serve(0, sha, "");
        check();
        assertSame(shown, dialog());

        // Hash "00" does not match; with install permission off, the update dialog is followed by
        // a permission dialog that opens MANAGE_UNKNOWN_APP_SOURCES.
        serve(2, "00", "");
        var pm = shadowOf(activity.getPackageManager());
        pm.setCanRequestPackageInstalls(false);
        check();
        click("Có bản");
        click("Cho phép");
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", started().getAction());
        pm.setCanRequestPackageInstalls(true);
        // Once permission is granted, the check ends in a toast naming SHA-256; String.valueOf
        // keeps the wait from failing while no toast exists yet.
        AppUpdater.checkForUpdates(activity);
        await(() -> String.valueOf(toast()).contains("SHA-256"));
    }

    /**
     * update_file names the downloaded APK, update_try_nouser marks a retried install, and
     * EXTRA_INTENT carries the confirmation intent.
     */
    private void result(int status, String msg, boolean retry) {
        new UpdateReceiver().onReceive(activity.getApplication(),
                new Intent("site.topsecret.chat.UPDATE_RESULT").putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_STATUS_MESSAGE, msg).putExtra("update_file", apk.getPath())
                .putExtra("update_try_nouser", retry).putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
        idle();
    }

    @Test
    public void receiverResults() throws Exception {
        Files.write(apk.toPath(), APK);
        // Pending user action starts the confirmation intent and posts the update-confirm
        // notification.
        result(STATUS_PENDING_USER_ACTION, null, false);
        assertEquals("confirm", started().getAction());
        assertTrue(noted("update-confirm"));
        // A failure shows its message after a colon and removes the confirmation notification.
        result(STATUS_FAILURE, "boom", false);
        assertTrue(toast().endsWith(": boom"));
        assertFalse(noted("update-confirm"));
        // A conflict shows the signer message without needing a message extra.
        result(STATUS_FAILURE_CONFLICT, null, false);
        assertTrue(toast().startsWith("Bản này ký"));
        // Retried: Robolectric answers that commit without a status.
        result(STATUS_FAILURE, "boom", true);
        // On the retry, a plain failure gives the generic message, while a "signatures do not
        // match" failure still maps to the signer message.
        assertEquals("Không cài được bản cập nhật", toast());
        result(STATUS_FAILURE, "signatures do not match", true);
        assertTrue(toast().startsWith("Bản này ký"));
    }
}
