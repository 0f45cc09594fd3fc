/*
 * Exercises the app shell under Robolectric: the WebView client that serves bundled assets while
 * offline or after a main-frame error, the probe that reloads once the server answers, and the
 * back-press rules. It also covers intents forwarded to page JavaScript, the handoff from the
 * hidden UI to a shared background WebView, the daily battery-optimisation prompt and recovery of
 * that background page. grab() takes the bridge WebView, its client and the ConnectivityManager,
 * and clears the flags servedFromAssets and errorReloaded so one test's state does not reach the
 * next. The helpers fake requests, errors and capability sets, and advance the main looper by fake
 * time so delayed work runs at once.
 */
package site.topsecret.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static site.topsecret.chat.OfflineWebViewClient.*;

import android.content.Intent;
import android.net.*;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellTest extends AppTestBase {
    /**
     * APP is the URL the client loads once the network is back, HOST is the origin whose requests
     * are intercepted, BG is the background page, and SHOWN is the script the activity runs after
     * the background page lets go.
     */
    static final String APP = "https://chat.example/app/", BG = "https://chat.example/bg-tg.html",
            HOST = "https://app-host.example/app/", SHOWN = "window.mtUiShown && window.mtUiShown()";
    WebView wv;
    OfflineWebViewClient client;
    ConnectivityManager cm;

    @Before
    public void grab() {
        wv = bridge().getWebView();
        // The cast relies on the bridge having installed an OfflineWebViewClient on its WebView;
        // the test fails here otherwise.
        client = (OfflineWebViewClient) shadowOf(wv).getWebViewClient();
        cm = activity.getSystemService(ConnectivityManager.class);
        // Both flags outlive a single test, so each test resets them before it drives the client.
        servedFromAssets = false;
        errorReloaded = false;
    }

    /**
     * A minimal request that is never a redirect and has no gesture; the header map is a fresh
     * empty map on each call.
     */
    static WebResourceRequest req(String url, String method, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Only the error code matters to the client here; the description is empty.
     */
    static WebResourceError err(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return ""; }
        };
    }

    /**
     * The capability set has NET_CAPABILITY_VALIDATED or has nothing; the offline test shows an
     * unvalidated network still counts as offline.
     */
    static NetworkCapabilities caps(boolean validated) {
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        if (validated) shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return c;
    }

    /**
     * Sends a GET for HOST plus path; a null result means the client lets WebView fetch the
     * request from the network.
     */
    WebResourceResponse get(String path, boolean main) {
        return client.shouldInterceptRequest(wv, req(HOST + path, "GET", main));
    }

    /**
     * Runs every main-looper task due within ms of fake time, so timers such as the 60 s reload
     * fire without real waiting.
     */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    String js(WebView v) { return shadowOf(v).getLastEvaluatedJavascript(); }

    String url(WebView v) { return shadowOf(v).getLastLoadedUrl(); }

    WebView shared() { return BackgroundConnection.getSharedWebView(); }

    /**
     * Completes the latest evaluateJavascript callback with a JSON-encoded result, then idles so
     * the activity's reaction runs.
     */
    void answer(WebView v, String value) {
        shadowOf(v).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }

    /**
     * Stopping the activity asks the page through __mtUiIdle; no background view exists until the
     * page answers true, and only then is the shared one created.
     */
    WebView hide() {
        controller.pause().stop();
        assertTrue(js(wv).contains("__mtUiIdle"));
        assertNull(shared());
        answer(wv, "true");
        return shared();
    }

    @Test
    public void offlineUntilValidatedNetwork() throws Exception {
        Network n = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(n, caps(false));
        // With no validated network, the main-frame request for the root is answered from assets
        // as HTML, with the offline marker script placed just after <head>.
        WebResourceResponse r = get("", true);
        assertEquals("text/html", r.getMimeType());
        assertTrue(new String(r.getData().readAllBytes(), "UTF-8").contains("<head>\n<script>window.mtShellOffline=true;</script>"));
        assertTrue(servedFromAssets);
        // Every registered callback is told the same network is now validated, which makes the
        // client load APP and clear servedFromAssets.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onCapabilitiesChanged(n, caps(true));
        idle();
        assertEquals(APP, url(wv));
        assertFalse(servedFromAssets);
    }

    @Test
    public void mainFrameErrorSwitchesToAssets() {
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps(true));
        // On a validated network the root is not intercepted.
        assertNull(get("", true));
        wv.loadUrl("about:blank");
        // A sub-frame error, a main-frame error on another origin and code -11
        // (ERROR_FAILED_SSL_HANDSHAKE) each leave the loaded URL alone.
        client.onReceivedError(wv, req(HOST, "GET", false), err(-2));
        client.onReceivedError(wv, req(APP, "GET", true), err(-2));
        client.onReceivedError(wv, req(HOST, "GET", true), err(-11));
        assertEquals("about:blank", url(wv));
        // A main-frame ERROR_CONNECT (-6) on HOST reloads HOST.
        client.onReceivedError(wv, req(HOST, "GET", true), err(-6));
        assertEquals(HOST, url(wv));
        wv.loadUrl("about:blank");
        // A later main-frame error on HOST leaves the view on about:blank.
        client.onReceivedError(wv, req(HOST, "GET", true), err(-2));
        assertEquals("about:blank", url(wv));
        // Asset files under HOST are still served as subresources; path traversal, files not in
        // the assets, POSTs and other origins fall through to the network.
        assertNotNull(get("index.html", false));
        assertNull(get("x/../index.html", true));
        assertNull(get("no.js", true));
        assertNull(client.shouldInterceptRequest(wv, req(HOST, "POST", true)));
        assertNull(client.shouldInterceptRequest(wv, req(APP, "GET", true)));
        assertFalse(servedFromAssets);
    }

    @Test
    public void probeReloadsOnceServerAnswers() throws Exception {
        // Port 0 picks a free port; status is a one-element array so the handler lambda reads the
        // value the test changes later.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] status = {503};
        server.createContext("/version.json", x -> { x.sendResponseHeaders(status[0], -1); x.close(); });
        server.start();
        try {
            // Points the example hosts at the local server, so the probe's version.json request
            // gets 503 first.
            routeExampleHostsTo(server.getAddress().getPort());
            assertFalse(isServerReachable());
            status[0] = 200;
            // Marks an error reload as pending; after 15 s of fake time the probe sees 200, loads
            // APP and clears the flag. until keeps polling because the reload waits on a real HTTP
            // round trip.
            errorReloaded = true;
            later(15000);
            until(() -> APP.equals(url(wv)), "the probe did not reload");
            assertFalse(errorReloaded);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void backUsesHistoryThenTwoPressesWithin2s() {
        // With history, back navigates within the WebView and shows no toast.
        shadowOf(wv).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(wv).setCanGoBack(false);
        // With no history, the first press only shows the exit prompt.
        activity.onBackPressed();
        assertEquals("Nhấn Back lần nữa để thoát", ShadowToast.getTextOfLatestToast());
        // After 2.1 s the 2 s window has passed, so this press shows a second prompt instead of
        // leaving.
        later(2100);
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // A press inside the window moves the task to the back rather than finishing it.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void intentsReachThePage() {
        // The mt_call extra runs window.mtCallTap(); an answer of "wait" schedules a retry with a
        // new callback within 200 ms.
        controller.newIntent(new Intent().putExtra("mt_call", true));
        assertTrue(js(wv).contains("window.mtCallTap()"));
        ValueCallback<String> first = shadowOf(wv).getLastEvaluatedJavascriptCallback();
        answer(wv, "\"wait\"");
        later(200);
        ValueCallback<String> second = shadowOf(wv).getLastEvaluatedJavascriptCallback();
        assertNotSame(first, second);
        // An answer of "go" stops the retries, so a second later the last callback is unchanged.
        answer(wv, "\"go\"");
        later(1000);
        assertSame(second, shadowOf(wv).getLastEvaluatedJavascriptCallback());
        // The tag is written as a JSON string literal, so the quote in a"b reaches the page
        // escaped as \".
        controller.newIntent(new Intent().putExtra("mt_tag", "a\"b"));
        assertEquals("window.mtNotifTap && window.mtNotifTap(\"a\\\"b\")", js(wv));
        controller.newIntent(new Intent("site.topsecret.chat.LOCK"));
        assertEquals("window.mtLockToCalc && window.mtLockToCalc()", js(wv));
    }

    @Test
    public void hiddenUiRunsBackgroundPage() {
        // The hidden UI starts the background view on BG, driven by BackgroundWebViewClient.
        WebView bg = hide();
        assertEquals(BG, url(bg));
        assertTrue(shadowOf(bg).getWebViewClient() instanceof BackgroundWebViewClient);
        // On restart the shared view is cleared at once, but the background page is asked through
        // __mtBgIdle before anything is destroyed.
        controller.restart();
        idle();
        assertNull(shared());
        assertTrue(js(bg).contains("__mtBgIdle"));
        assertNotEquals(SHOWN, js(wv));
        // Only after the background page answers true is it destroyed and the foreground page told
        // through SHOWN.
        answer(bg, "true");
        assertTrue(shadowOf(bg).wasDestroyCalled());
        assertEquals(SHOWN, js(wv));
    }

    @Test
    public void batteryPromptAtMostOncePerDay() {
        // The first start asks to ignore battery optimisations for this package.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", asked.getAction());
        assertEquals("package:site.topsecret.chat", asked.getDataString());
        // Within a day of the last prompt, resuming does not ask again.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        var p = activity.getSharedPreferences("boot", 0);
        // A stamp exactly 86400000 ms (24 h) old allows another prompt.
        p.edit().putLong("battery_asked_at", System.currentTimeMillis() - 86400000L).commit();
        controller.pause().resume();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // Even with an old stamp, no prompt appears once the app already ignores optimisations.
        p.edit().putLong("battery_asked_at", 0).commit();
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("site.topsecret.chat", true);
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backgroundPageRecovers() {
        WebView bg = hide();
        BackgroundWebViewClient c = (BackgroundWebViewClient) shadowOf(bg).getWebViewClient();
        bg.loadUrl("about:blank");
        // A main-frame error schedules a reload of BG 60 s later: nothing has happened at 59 s,
        // and BG is loaded at 60 s.
        c.onReceivedError(bg, req(BG, "GET", true), err(-2));
        later(59000);
        assertEquals("about:blank", url(bg));
        later(1000);
        assertEquals(BG, url(bg));
        // The crash is reported as handled, the view is destroyed and the shared slot cleared; 5 s
        // later a new shared view loads BG.
        assertTrue(c.onRenderProcessGone(bg, null));
        assertTrue(shadowOf(bg).wasDestroyCalled());
        assertNull(shared());
        later(5000);
        assertEquals(BG, url(shared()));
    }

    @Test
    public void recoveryOnlyForSharedView() {
        WebView bg = hide();
        BackgroundWebViewClient c = (BackgroundWebViewClient) shadowOf(bg).getWebViewClient();
        bg.loadUrl("about:blank");
        // A sub-frame error schedules no reload, even after 61 s.
        c.onReceivedError(bg, req(BG, "GET", false), err(-2));
        later(61000);
        assertEquals("about:blank", url(bg));
        // Once this view is no longer the shared one, a main-frame error does not reload it.
        c.onReceivedError(bg, req(BG, "GET", true), err(-2));
        BackgroundConnection.setSharedWebView(null);
        later(61000);
        assertEquals("about:blank", url(bg));
        // A render crash on a view that is not shared destroys it and starts no replacement.
        c.onRenderProcessGone(bg, null);
        later(6000);
        assertNull(shared());
        assertTrue(shadowOf(bg).wasDestroyCalled());
    }
}
