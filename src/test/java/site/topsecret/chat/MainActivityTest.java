/*
 * Checks that the launcher intent brings up the bridge with every listed plugin registered,
 * OfflineWebViewClient on its WebView, and MainActivity's static flags in the started state.
 */
package site.topsecret.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /** Job 1, and the README's start: the launcher intent brings up the bridge with every plugin. */
    @Test
    public void startsWithBridgePluginsAndOfflineClient() {
        WebView wv = bridge().getWebView();
        String[] plugins = {"SecureBrowser", "VaultSource", "TgCalls", "AppData", "AppCapture",
                "AppSetup", "VoiceRec", "Translate", "Proximity", "PushNotifications"};
        StringBuilder names = new StringBuilder();
        for (String p : plugins) {
            // getPlugin gives null for an unregistered name, so the message names the missing
            // plugin.
            assertNotNull(p, bridge().getPlugin(p));
            names.append(' ').append(p);
        }
        Object client = Shadows.shadowOf(wv).getWebViewClient();
        assertTrue(client instanceof OfflineWebViewClient);
        assertTrue(MainActivity.alive && MainActivity.foreground && !MainActivity.uiHidden);
        // Only logs the app name, URLs and plugin names; nothing is asserted here.
        System.out.println("Started " + activity.getString(R.string.app_name) + ": url=" + bridge().getServerUrl()
                + " webview=" + wv.getUrl() + " client=" + client.getClass().getSimpleName()
                + " plugins:" + names);
    }
}
