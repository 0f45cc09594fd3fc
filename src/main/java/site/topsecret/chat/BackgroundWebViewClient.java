/*
 * Recovers the shared background WebView. A main-frame load error schedules a reload after 60 s,
 * and a renderer crash drops the shared reference, destroys the view and schedules a fresh start
 * after 5 s. Both paths compare the view with BackgroundConnection.getSharedWebView(), so a view
 * that was stopped or replaced meanwhile is not reloaded and triggers no restart.
 */
package site.topsecret.chat;

import android.content.Context;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class BackgroundWebViewClient extends WebViewClient {

    final Context context;

    BackgroundWebViewClient(Context context) {
        this.context = context;
    }

    // Lỗi ở khung chính: thử tải lại sau 60 giây.
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors on sub-resources are ignored; only a failed page load triggers the retry.
        if (request != null && request.isForMainFrame()) {
            BackgroundConnection.getMainHandler().postDelayed(() -> reloadMainFrame(view), 60_000L);
        }
    }

    private static void reloadMainFrame(WebView view) {
        if (BackgroundConnection.getSharedWebView() == view) {
            view.loadUrl("https://chat.example/bg-tg.html");
        }
    }

    // Renderer chết: bỏ WebView này và tạo lại sau 5 giây.
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // A view that is no longer shared is only destroyed, not restarted.
        if (BackgroundConnection.getSharedWebView() == view) {
            BackgroundConnection.setSharedWebView(null);
            BackgroundConnection.getMainHandler().postDelayed(
                    () -> restartBackground(context), 5_000L);
        }
        try { view.destroy(); } catch (Throwable ignored) {}
        // Returning false would let the system end the whole app process.
        return true; // đã xử lý; không cho Android tự xử lý
    }

    private static void restartBackground(Context context) {
        BackgroundConnection.startBackground(context);
    }
}
