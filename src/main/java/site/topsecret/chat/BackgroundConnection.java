/*
 * Keeps one hidden, app-wide WebView that loads the background page while the activity UI is
 * hidden, and manages its start, wake and stop. Start, wake and stop are posted to the main-looper
 * handler, and sharedWebView is the shared state that BackgroundWebViewClient also reads and
 * clears. A start goes ahead only when there is no view yet, MainActivity.foreground is false and
 * uiHidden is true; a wake either pings the page or starts a view. A stop clears the field first,
 * asks the page to stop, then destroys the view after a fixed delay or once the page reports idle.
 * Messages posted by the page arrive through JsMessageListener and become notifications,
 * cancellations or log lines.
 */
package site.topsecret.chat;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

import org.json.JSONObject;

abstract class BackgroundConnection {
    // WebView chạy nền khi giao diện bị ẩn.
    private static WebView sharedWebView;
    /**
     * Bound to the main looper so that every posted runnable creates, scripts and destroys the
     * WebView on the UI thread, which WebView requires.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static Handler getMainHandler() {
        return mainHandler;
    }

    static WebView getSharedWebView() {
        return sharedWebView;
    }

    static void setSharedWebView(WebView webView) {
        sharedWebView = webView;
    }

    // Đánh thức kết nối nền; chưa có WebView thì tạo mới.
    static void wakeBackground(Context context) {
        // The application context is used because the background WebView outlives the activity
        // that triggers it.
        final Context c = context.getApplicationContext();
        // Posting lets callers on any thread request a wake; the checks below run only when the
        // post executes.
        mainHandler.post(() -> wakeWebView(c));
    }

    private static void wakeWebView(Context c) {
        // Read when the post runs rather than when it was queued, so a UI that came back in the
        // meantime cancels the wake.
        if (MainActivity.foreground) return; // app đang hiện trên màn hình
        WebView wv = sharedWebView;
        if (wv == null) {
            // startBackground posts again, and startBackgroundWebView repeats its own foreground
            // and uiHidden checks.
            startBackground(c); // chưa có WebView → tạo mới
            return;
        }
        try {
            // The && guard makes this a no-op if the page has not defined mtBgWake yet; a failure
            // on a dying view is swallowed.
            wv.evaluateJavascript("window.mtBgWake && window.mtBgWake()", null);
        } catch (Throwable ignored) {}
    }

    // Kiểm tra biểu thức JS mỗi 120 ms cho tới khi đúng hoặc quá hạn, rồi chạy done.
    static void waitUntilIdle(WebView view, String readyScript, long deadlineMs, Runnable done) {
        try {
            // The !! coerces the expression to a boolean, so the callback gets exactly the string
            // "true" or "false".
            view.evaluateJavascript(
                    "(function(){ return !!(" + readyScript + "); })()",
                    result -> {
                        // The deadline is checked only after a result arrives. For example, with a
                        // deadline of now + 5000 ms, a page that never becomes ready is polled
                        // roughly every 120 ms, and done runs on the first result after 5 s.
                        if ("true".equals(result) || System.currentTimeMillis() > deadlineMs) {
                            done.run();
                        } else {
                            // Re-posting instead of looping keeps the main thread free between
                            // checks.
                            mainHandler.postDelayed(
                                    () -> waitUntilIdle(view, readyScript, deadlineMs, done), 120L);
                        }
                    });
        } catch (Throwable t) {
            done.run(); // không đọc được
        }
    }

    // Nhận tin nhắn từ trang nền; chỉ chấp nhận đúng origin của app.
    static final class JsMessageListener implements WebViewCompat.WebMessageListener {

        /**
         * This is the application context passed from startBackgroundWebView.
         */
        private final Context context;

        JsMessageListener(Context context) {
            this.context = context;
        }

        @Override
        public void onPostMessage(WebView view, WebMessageCompat message,
                      Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
            if (message == null || sourceOrigin == null) return;
            // So khớp scheme + host + port với origin của app.
            String origin = sourceOrigin.getScheme() + "://" + sourceOrigin.getHost()
                    + (sourceOrigin.getPort() > 0 ? ":" + sourceOrigin.getPort() : "");
            // getPort() returns -1 when the URI has no port, so no suffix is added, and the
            // rebuilt string must match the app origin exactly.
            if (!"https://chat.example".equals(origin)) {
                return;
            }
            try {
                // Any parse or field error falls to the catch below, so a malformed message is
                // dropped silently.
                JSONObject json = new JSONObject(message.getData());
                // Field "t" selects the action, and unknown types are ignored.
                String type = json.optString("t", "");
                if ("notify".equals(type)) {
                    final String title = json.optString("title", "");
                    final String body = json.optString("body", "");
                    final String tag = json.optString("tag", "msg");
                    final boolean call = json.optBoolean("call", false);
                    final String mode = json.optString("mode", "ring");
                    // Values are captured as finals before posting so that the notification is
                    // built on the main thread.
                    getMainHandler().post(() -> {
                        if (call) AppSetupPlugin.showCall(context, title, body, tag, mode);
                        else AppSetupPlugin.showMessage(context, title, body, tag);
                    });
                } else if ("cancel".equals(type)) {
                    // Huỷ thông báo theo thẻ.
                    final String tag = json.optString("tag", "");
                    getMainHandler().post(() -> {
                        // An empty tag is skipped; otherwise only the notification posted with
                        // this tag and id 0 is removed.
                        if (!tag.isEmpty()) {
                            NotificationManagerCompat.from(context).cancel(tag, 0);
                        }
                    });
                } else if ("log".equals(type)) {
                    Log.d("BgTelegram", json.optString("msg", ""));
                }
            } catch (Exception ignored) {}
        }
    }

    // Tạo WebView nền trên luồng chính.
    static void startBackground(Context context) {
        final Context c = context.getApplicationContext();
        mainHandler.post(() -> startBackgroundWebView(c));
    }

    private static void startBackgroundWebView(Context context) {
        // Keeps at most one view, and creates it only while the UI is hidden; a UI shown between
        // the post and this run cancels the start.
        if (sharedWebView != null || MainActivity.foreground || !MainActivity.uiHidden) return;
        try {
            WebView webView = new WebView(context);
            WebSettings s = webView.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);
            s.setCacheMode(WebSettings.LOAD_DEFAULT);
            // Without this feature the page still loads, but its "MtBg" messages never reach the
            // app; the listener is limited to the app origin.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.addWebMessageListener(
                        webView,
                        "MtBg",
                        Collections.singleton("https://chat.example"),
                        new JsMessageListener(context));
            }
            webView.setWebViewClient(new BackgroundWebViewClient(context));
            // Set before loadUrl so that client callbacks during the load see this view as the
            // shared one, which reloadMainFrame and onRenderProcessGone compare against.
            sharedWebView = webView;
            webView.loadUrl("https://chat.example/bg-tg.html");
        } catch (Throwable t) { // Không tạo được WebView: bỏ kết nối nền.
            // Clears the reference so a later start can try again.
            sharedWebView = null;
            Log.w("BgTelegram", "khong mo duoc ket noi nen", t);
        }
    }

    // Destroy must happen on main.
    static void stopBackground() {
        mainHandler.post(BackgroundConnection::stopBackgroundWebView);
    }

    // Dừng kết nối nền, chờ trang rảnh rồi chạy tiếp then.
    static void stopBackgroundAsync(Runnable then) {
        mainHandler.post(() -> stopBackgroundThen(then));
    }

    private static void stopBackgroundWebView() {
        WebView webView = sharedWebView;
        if (webView == null) return;
        // Cleared before teardown so that a start posted afterwards builds a fresh view and
        // callbacks from the old view no longer match it.
        sharedWebView = null;
        try {
            webView.evaluateJavascript("window.mtBgStop && window.mtBgStop()", null);
        } catch (Throwable ignored) {}
        // This path does not wait for the page: it gives mtBgStop a fixed 2.5 s before destroying
        // the view.
        mainHandler.postDelayed(() -> destroyWebView(webView), 2500L);
    }

    private static void stopBackgroundThen(Runnable then) {
        WebView webView = sharedWebView;
        // then still runs when there is nothing to stop, so the caller's follow-up, such as
        // notifyUiShown, always happens.
        if (webView == null) {
            then.run();
            return;
        }
        sharedWebView = null;
        try {
            webView.evaluateJavascript("window.mtBgStop && window.mtBgStop()", null);
        } catch (Throwable ignored) {}
        // Waits up to 5 s for the page to set __mtBgIdle, or passes at once if the page has no
        // mtBgStop to wait for.
        waitUntilIdle(
                webView,
                "window.__mtBgIdle===true || typeof window.mtBgStop !== 'function'",
                System.currentTimeMillis() + 5_000L,
                () -> destroyThen(webView, then));
    }

    private static void destroyWebView(WebView view) {
        try { view.destroy(); } catch (Throwable ignored) {}
    }

    private static void destroyThen(WebView view, Runnable then) {
        try { view.destroy(); } catch (Throwable ignored) {}
        // then runs only after destroy, whether the page went idle or the wait timed out.
        then.run();
    }
}
