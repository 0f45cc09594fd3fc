package site.topsecret.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The browser that SecureBrowserPlugin.open starts in process ":browser". It loads the intent's url
 * and keeps each finished page in the encrypted history that historyList reads.
 */
public class SecureBrowserActivity extends Activity {
    private static final String HISTORY_FILE = "browser-history.bin";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // status báo trình duyệt đang mở khi cờ này còn
        SecureFileStore.setBrowserOpen(this, true);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                addToHistory(url, view.getTitle());
            }
        });
        setContentView(webView);
        loadFrom(getIntent());
    }

    // open with REORDER_TO_FRONT hands a new url to the running browser here.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadFrom(intent);
    }

    private void loadFrom(Intent intent) {
        String url = intent.getStringExtra("url");
        if (url != null) webView.loadUrl(url);
    }

    /** Appends {url, title, time} to the history array; a failed write loses only this entry. */
    private void addToHistory(String url, String title) {
        try {
            String body = SecureFileStore.readEncryptedText(this, HISTORY_FILE);
            JSONArray arr;
            // như historyList: lịch sử hỏng thì bắt đầu lại
            try { arr = body == null ? new JSONArray() : new JSONArray(body); }
            catch (Exception e) { arr = new JSONArray(); }
            JSONObject item = new JSONObject();
            item.put("url", url);
            item.put("title", title == null ? "" : title);
            item.put("time", System.currentTimeMillis());
            arr.put(item);
            SecureFileStore.writeEncryptedText(this, HISTORY_FILE, arr.toString());
        } catch (Exception e) {
            Log.w("SecureBrowser", "history not saved", e);
        }
    }

    @Override
    protected void onDestroy() {
        SecureFileStore.setBrowserOpen(this, false);
        webView.destroy();
        super.onDestroy();
    }
}
