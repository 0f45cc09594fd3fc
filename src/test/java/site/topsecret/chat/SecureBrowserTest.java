/*
 * Exercises the browser through the SecureBrowser plugin and SecureBrowserActivity. The first test
 * opens a URL, builds the activity from the captured intent, feeds page-finished events to the
 * WebView client by hand, then reads history, status and clear through plugin calls. The second
 * damages the stored history file and checks that it reads as empty and that the next page starts
 * a fresh history.
 */
package site.topsecret.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SecureBrowserTest extends AppTestBase {

    private static WebView webView(ActivityController<SecureBrowserActivity> b) {
        // The activity's only content view is its WebView, so it is child 0 of
        // android.R.id.content.
        return (WebView) ((ViewGroup) b.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void finished(WebView wv, String url) {
        // Robolectric loads no pages, so finishing is signalled by calling the client's
        // onPageFinished directly.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
    }

    private JSONArray history() throws Exception {
        Reply r = call("SecureBrowser", "historyList", null);
        assertTrue(r.ok());
        return r.data.getJSONArray("items");
    }

    private boolean running() throws Exception {
        return call("SecureBrowser", "status", null).data.getBoolean("running");
    }

    /** Job 10: open starts the browser, its pages go to the encrypted history, status follows it. */
    @Test
    public void opensBrowserWithEncryptedHistoryAndStatus() throws Exception {
        // open must refuse a javascript: URL.
        assertFalse(call("SecureBrowser", "open", new JSObject().put("url", "javascript:alert(1)")).ok());
        assertTrue(call("SecureBrowser", "open", new JSObject().put("url", "https://a.example/1")).ok());
        Intent i = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(SecureBrowserActivity.class.getName(), i.getComponent().getClassName());
        // REORDER_TO_FRONT lets a later open reach the running browser through onNewIntent instead
        // of starting another one.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        ActivityController<SecureBrowserActivity> b = Robolectric.buildActivity(SecureBrowserActivity.class, i).setup();
        WebView wv = webView(b);
        assertEquals("https://a.example/1", shadowOf(wv).getLastLoadedUrl());
        // Goes through onNewIntent, which loads the new url into the same WebView.
        b.newIntent(new Intent().putExtra("url", "https://b.example/2"));
        assertEquals("https://b.example/2", shadowOf(wv).getLastLoadedUrl());
        // Entries are appended, so the order of finished pages is the order in the history.
        finished(wv, "https://a.example/1");
        finished(wv, "https://b.example/2");

        JSONArray items = history();
        assertEquals(2, items.length());
        assertEquals("https://a.example/1", items.getJSONObject(0).getString("url"));
        assertEquals("https://b.example/2", items.getJSONObject(1).getString("url"));
        assertTrue(items.getJSONObject(1).getLong("time") > 0);
        File f = new File(activity.getFilesDir(), "browser-history.bin");
        // ISO-8859-1 maps each byte to one char, so a host stored as plain text would show up
        // here.
        assertFalse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("example"));

        // running needs both the open flag and the :browser process
        assertFalse(running());
        // With only the open flag set, status is false; a process named after :browser makes it
        // true, and destroying the activity clears the flag again.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = "site.topsecret.chat:browser";
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(p));
        assertTrue(running());
        b.pause().stop().destroy();
        assertFalse(running());

        // historyClear must leave an empty list behind.
        assertTrue(call("SecureBrowser", "historyClear", null).ok());
        assertEquals(0, history().length());
    }

    /** An altered history file fails its GCM tag and reads as empty; the next page starts a new one. */
    @Test
    public void alteredHistoryReadsEmpty() throws Exception {
        ActivityController<SecureBrowserActivity> b = Robolectric.buildActivity(SecureBrowserActivity.class,
                new Intent(activity, SecureBrowserActivity.class)).setup();
        WebView wv = webView(b);
        finished(wv, "https://a.example/1");
        File f = new File(activity.getFilesDir(), "browser-history.bin");
        byte[] data = Files.readAllBytes(f.toPath());
        // Flipping one bit in the last byte must make the read fail and count as empty history
        // instead of an error.
        data[data.length - 1] ^= 1;
        Files.write(f.toPath(), data);
        assertEquals(0, history().length());
        // addToHistory also treats the damaged file as empty, so the new page starts a one-entry
        // array.
        finished(wv, "https://b.example/2");
        assertEquals(1, history().length());
        b.destroy();
    }
}
