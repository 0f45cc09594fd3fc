package site.topsecret.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as its launcher does and calls plugin methods through the bridge, as the web app does. */
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        // Bridge.isMinimumWebViewInstalled reads the WebView package, which Robolectric leaves empty.
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        if (Boolean.getBoolean("chat.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        site.topsecret.chat.keystore.AndroidKeyStoreProvider.register();
        beforeStart();
        Intent launch = org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage("site.topsecret.chat");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle();
    }

    /** Runs before the launch, for tests that set the scene the app starts in. */
    protected void beforeStart() {}

    @After
    public void stopApp() {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Bridge bridge() {
        return activity.getBridge();
    }

    /**
     * Sends https requests for the *.example hosts to http://127.0.0.1:port (same path); other hosts
     * fail as there is no network. The handler is set once for the JVM; the port can change.
     */
    protected static void routeExampleHostsTo(int port) {
        System.setProperty("chat.test.port", String.valueOf(port));
        if (System.getProperty("chat.test.routed") != null) return;
        System.setProperty("chat.test.routed", "1");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!u.getHost().endsWith(".example")) throw new IOException("no network: " + u);
                return new URL("http", "127.0.0.1", Integer.getInteger("chat.test.port"), u.getFile()).openConnection();
            }
        });
    }

    /** The answer to one plugin call: data on resolve, or the reject message. */
    protected static final class Reply {
        public JSObject data;
        public String error;
        final CountDownLatch done = new CountDownLatch(1);
        public boolean ok() { return error == null; }
    }

    /** Calls a plugin method as the web app does and waits, running the main looper, for its answer. */
    protected Reply call(String plugin, String method, JSObject options) throws Exception {
        Reply reply = send(plugin, method, options);
        until(() -> reply.done.getCount() == 0, plugin + "." + method + " did not answer");
        return reply;
    }

    /** Calls a plugin method as the web app does without waiting, for answers that come after a started activity. */
    protected Reply send(String plugin, String method, JSObject options) {
        Reply reply = new Reply();
        Bridge bridge = bridge();
        MessageHandler capture = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult err) {
                try {
                    if (err != null) reply.error = new JSObject(err.toString()).getString("message");
                    else reply.data = ok == null ? new JSObject() : new JSObject(ok.toString());
                } catch (Exception e) {
                    reply.error = String.valueOf(e);
                }
                reply.done.countDown();
            }
        };
        bridge.callPluginMethod(plugin, method,
                new PluginCall(capture, plugin, "cb-" + method, method, options == null ? new JSObject() : options));
        return reply;
    }

    /** Runs the main looper until the condition holds, for at most about 30 s. */
    protected static void until(BooleanSupplier condition, String failure) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError(failure);
    }
}
