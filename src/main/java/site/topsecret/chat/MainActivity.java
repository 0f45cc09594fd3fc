package site.topsecret.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import java.io.File;

import org.json.JSONObject;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Static flags alive, foreground and uiHidden are read by BackgroundConnection to decide whether
 * the background WebView may be created.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies before the window content is built.
        setTheme(R.style.AppTheme_NoActionBar);
        // Xoá thư mục tdlib cũ trên một luồng nền.
        cleanupTdlib();
        // Both flags are set before stopBackground so that any start already queued on the main
        // looper finds foreground true and creates nothing.
        alive = true;
        foreground = true;
        // App lên màn hình lại: ngưng kết nối nền.
        BackgroundConnection.stopBackground();
        // Plugins must be registered before super.onCreate, because BridgeActivity builds the
        // Capacitor bridge there.
        registerPlugin(SecureBrowserPlugin.class);
        registerPlugin(VaultSourcePlugin.class);
        registerPlugin(TgCallsPlugin.class);
        registerPlugin(AppData.class);
        registerPlugin(AppCapture.class);
        registerPlugin(AppSetupPlugin.class);
        registerPlugin(VoiceRecPlugin.class);
        registerPlugin(TranslatePlugin.class);
        registerPlugin(ProximityPlugin.class);

        AppSetupPlugin.ensureChannel(this);
        KeepAliveService.startKeepAlive(this);

        // Mở app từ thông báo cuộc gọi.
        if (getIntent() != null && getIntent().getBooleanExtra("mt_call", false)) {
            // The extra is removed so an activity recreated with the same intent does not replay
            // the call tap.
            getIntent().removeExtra("mt_call");
            callTapStartMillis = System.currentTimeMillis();
            Log.i("CallTap", "mo tu thong bao cuoc goi (onCreate)");
            // This is posted rather than called because the bridge does not exist until
            // super.onCreate below; triggerCallTap keeps retrying until the web layer is ready.
            handler.post(this::triggerCallTap);
        }

        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, because getBridge() only has a value from that point.
        getBridge().setWebViewClient(new OfflineWebViewClient(getBridge(), this));
        // Có mạng lại thì chỉ thử làm mới khi đang ở màn lỗi/offline.
        registerNetworkCallback();
        // Định kỳ thử lại khi đang ở màn lỗi/offline.
        handler.postDelayed(serverProbe, 15000L);
        installInsetsListener();

        // Xử lý intent khởi động sau khi bridge sẵn sàng.
        getWindow().getDecorView().post(this::handleLaunchIntent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls, such as in handleLaunchIntent, see the newest
        // intent.
        setIntent(intent);
        // Chạm thông báo cuộc gọi khi app đang mở.
        if (intent.getBooleanExtra("mt_call", false)) {
            intent.removeExtra("mt_call");
            callTapStartMillis = System.currentTimeMillis();
            Log.i("CallTap", "mo tu thong bao cuoc goi (onNewIntent)");
            triggerCallTap();
        }
        // Chạm thông báo: báo lớp web theo thẻ thông báo.
        String tag = intent.getStringExtra("mt_tag");
        if (tag != null) {
            intent.removeExtra("mt_tag");
            notifyNotificationTap(tag);
        }
        // Intent khoá → khoá về màn máy tính.
        handleLockIntent(intent);
    }

    // Intent LOCK: gọi window.mtLockToCalc để lớp web khoá app.
    private void handleLockIntent(Intent intent) {
        if (intent != null && "site.topsecret.chat.LOCK".equals(intent.getAction())) {
            intent.setAction(null); // chỉ xử lý một lần
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv != null) {
                wv.evaluateJavascript("window.mtLockToCalc && window.mtLockToCalc()", null);
            }
        }
    }

    // Xử lý intent khởi động (hiện chỉ có intent khoá).
    private void handleLaunchIntent() {
        handleLockIntent(getIntent());
    }

    // Báo lớp web rằng giao diện đã hiện lại.
    private void notifyUiShown() {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv != null) {
            wv.evaluateJavascript("window.mtUiShown && window.mtUiShown()", null);
        }
    }

    // Chạy khi lớp web đã rảnh (hoặc hết hạn chờ): bật kết nối nền.
    private void onBackgrounded() {
        uiHidden = true;
        BackgroundConnection.startBackground(getApplicationContext());
    }

    // Báo lớp web qua mtNotifTap về thông báo vừa chạm.
    private void notifyNotificationTap(String tag) {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv != null) {
            // JSONObject.quote turns the tag into a JS string literal, so a"b becomes "a\"b" and
            // cannot break out of the call.
            wv.evaluateJavascript("window.mtNotifTap && window.mtNotifTap(" + JSONObject.quote(tag) + ")", null);
        }
    }

    // Mạng đã được xác thực mà đang hiện trang lỗi thì tải lại app.
    private void registerNetworkCallback() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onCapabilitiesChanged(Network network,
                                                        NetworkCapabilities nc) {
                // The callback runs off the UI thread and fires often. Clearing servedFromAssets
                // first means only one reload is queued per recovery.
                if (OfflineWebViewClient.servedFromAssets
                        && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    OfflineWebViewClient.servedFromAssets = false;
                    runOnUiThread(this::reloadApp);
                }
            }
            private void reloadApp() {
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv != null) wv.loadUrl("https://chat.example/app/");
            }
        };
        cm.registerNetworkCallback(
            new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            networkCallback);
    }

    // Activity đang tồn tại.
    static volatile boolean alive;

    // foreground: giao diện đang hiện trên màn hình.
    // uiHidden: giao diện đã ẩn → cho phép bật kết nối nền.
    static volatile boolean foreground = false;
    /**
     * This starts as true and only becomes false in onStart.
     */
    static volatile boolean uiHidden = true;

    private long lastBackPressMillis = 0;
    private static final long BACK_EXIT_INTERVAL_MS = 2000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback networkCallback;
    private boolean probing = false;
    private final Runnable serverProbe = new Runnable() {
        @Override public void run() {
            // The probe is rescheduled before any early return, so it repeats every 15 s until
            // onDestroy removes it.
            handler.postDelayed(this, 15000L);
            if (probing) return; // lần thử trước chưa có kết quả
            if (!OfflineWebViewClient.errorReloaded && !OfflineWebViewClient.servedFromAssets) return;
            // probing is only read and written on the main thread; the worker thread only produces
            // ok.
            probing = true;
            new Thread(() -> {
                boolean ok = OfflineWebViewClient.isServerReachable();
                runOnUiThread(() -> {
                    probing = false;
                    if (!ok) return;
                    // Both offline flags are cleared before the reload, so the next probe returns
                    // early unless the page fails again.
                    OfflineWebViewClient.errorReloaded = false;
                    OfflineWebViewClient.servedFromAssets = false;
                    WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                    if (wv != null) wv.loadUrl("https://chat.example/app/");
                });
            }, "server-probe").start();
        }
    };

    // Mốc thời gian mở từ thông báo cuộc gọi; chờ giao diện tối đa 60 giây.
    private long callTapStartMillis = 0L;

    // Xoá thư mục tdlib cũ trên luồng nền.
    private void cleanupTdlib() {
        final File td = new File(getFilesDir(), "tdlib");
        if (!td.exists()) return;
        new Thread(() -> deleteTdlibFiles(td), "tdlib-cleanup").start();
    }

    private static void deleteTdlibFiles(File f) {
        deleteRecursively(f);
    }

    private static void deleteRecursively(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursively(k);
        // Children are deleted first because File.delete fails on a non-empty directory. Failures
        // are ignored and the rest is still attempted.
        f.delete();
    }

    private void resetBackPress() { lastBackPressMillis = 0; }

    // Gọi mtCallTap khi lớp web sẵn sàng; chưa sẵn sàng thì thử lại sau 200 ms.
    private void triggerCallTap() {
        // With 200 ms retries, the 60 s cap allows roughly 300 attempts before giving up.
        if (System.currentTimeMillis() - callTapStartMillis > 60_000L) {
            Log.w("CallTap", "het 60 giay cho giao dien");
            return;
        }
        WebView wv = (getBridge() != null ? getBridge().getWebView() : null);
        if (wv == null) {
            handler.postDelayed(this::triggerCallTap, 200);
            return;
        }
        wv.evaluateJavascript(
                "(function(){ if (window.mtCallTapReady && window.mtCallTapReady()) { window.mtCallTap(); return 'go'; } return 'wait'; })()",
                this::onCallTapResult);
    }

    private void onCallTapResult(String result) {
        // evaluateJavascript returns a JSON value, so the string arrives as "\"go\"" with quotes;
        // hence contains. A null or "wait" result retries after 200 ms.
        if (result != null && result.contains("go")) {
            Log.i("CallTap", "da goi mtCallTap sau " + (System.currentTimeMillis() - callTapStartMillis) + " ms");
        } else {
            handler.postDelayed(this::triggerCallTap, 200);
        }
    }

    // Đệm đáy view nội dung theo chênh lệch giữa hai loại insets.
    private void installInsetsListener() {
        View content = findViewById(android.R.id.content);
        if (content == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            // The padding is the first bottom value minus the second, floored at 0. For example,
            // 300 and 48 give 252, and 48 and 300 give 0.
            int bottom = Math.max(0, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                    - insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                    v.getPaddingRight(), bottom);
            return insets;
        });
    }

    @Override
    public void onBackPressed() {
        WebView webView = (getBridge() != null ? getBridge().getWebView() : null);
        // WebView có lịch sử thì quay lại.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // Nhấn Back hai lần trong 2 giây thì đưa app xuống nền.
        long now = System.currentTimeMillis();
        // Example: presses at 1000 ms and 2500 ms are 1500 ms apart, under 2000, so the task goes
        // back.
        if (now - lastBackPressMillis < BACK_EXIT_INTERVAL_MS) {
            // moveTaskToBack keeps the activity instead of finishing it, so onStop runs and the
            // background connection is not started through onDestroy.
            moveTaskToBack(true);
            return;
        }
        lastBackPressMillis = now;
        Toast.makeText(this, "Nhấn Back lần nữa để thoát", Toast.LENGTH_SHORT).show();
        handler.postDelayed(this::resetBackPress, BACK_EXIT_INTERVAL_MS);
    }

    @Override
    public void onPause() {
        // Giữ timer của WebView chạy khi tạm dừng.
        super.onPause();
        WebView wv = (getBridge() != null ? getBridge().getWebView() : null);
        if (wv != null) {
            // WebView timers are process-wide. Resuming them after super.onPause keeps JS timers
            // running in every WebView while paused.
            wv.resumeTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        KeepAliveService.startKeepAlive(this);
        requestBatteryExemption(); // hỏi tắt tối ưu pin, tối đa mỗi ngày một lần
    }

    private void requestBatteryExemption() {
        SharedPreferences prefs = getSharedPreferences("boot", MODE_PRIVATE);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            long now = System.currentTimeMillis();
            // The timestamp is saved before launching, so a failed launch is not retried until the
            // next day.
            if (now - prefs.getLong("battery_asked_at", 0L) < DateUtils.DAY_IN_MILLIS) return;
            prefs.edit().putLong("battery_asked_at", now).apply();
            try {
                // startActivity can throw when nothing handles this action; the failure is
                // ignored.
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Setting these before stopBackgroundAsync makes any queued startBackgroundWebView return
        // without creating a view.
        foreground = true;
        uiHidden = false;
        // notifyUiShown runs only after the background page is idle or 5 s pass and its WebView is
        // destroyed, so the two pages do not run together.
        BackgroundConnection.stopBackgroundAsync(this::notifyUiShown);
        AppUpdater.checkForUpdates(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        foreground = false;
        // Đổi cấu hình: không làm gì.
        if (isChangingConfigurations()) return;

        final WebView wv = (getBridge() != null ? getBridge().getWebView() : null);
        // Without a WebView there is nothing to wait for, so the background starts immediately.
        if (wv == null) {
            uiHidden = true;
            BackgroundConnection.startBackground(getApplicationContext());
            return;
        }

        // Báo lớp web ẩn giao diện, chờ nó rảnh (tối đa 8 giây) rồi bật kết nối nền.
        wv.evaluateJavascript("window.mtUiHidden && window.mtUiHidden()", null);
        // The check runs every 120 ms for up to 8 s, about 66 checks. A page without mtUiHidden
        // counts as ready, so it never waits the full time.
        BackgroundConnection.waitUntilIdle(
                wv,
                "window.__mtUiIdle===true || typeof window.mtUiHidden !== 'function'",
                System.currentTimeMillis() + 8_000L,
                this::onBackgrounded);
    }

    @Override
    public void onDestroy() {
        alive = false;
        uiHidden = true;
        // A configuration change recreates the activity, so the background connection is not
        // started then.
        if (!isChangingConfigurations()) {
            BackgroundConnection.startBackground(getApplicationContext());
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && networkCallback != null) {
            try { cm.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
        }
        // Only the pending probe is removed; a probe thread already running can still post its
        // result.
        handler.removeCallbacks(serverProbe);
        super.onDestroy();
    }

}
