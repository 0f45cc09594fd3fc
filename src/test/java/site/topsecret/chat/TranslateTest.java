/*
 * Drives the Translate plugin: downloading, listing and removing language packs, translating with
 * the installed packs, the list of supported languages, the default Wi-Fi-only download rule and
 * language detection. Tests remove the packs they depend on first, so their results do not rest on
 * what earlier calls installed. t() turns alternating key and value arguments into the call's
 * JSObject; tr() translates from vi to fr and returns either the text or the error, so one
 * assertion covers both outcomes.
 */
package site.topsecret.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest extends AppTestBase {
    private static final String NO_PACK = "Chưa có gói ngôn ngữ trên máy";

    /**
     * kv must hold key, value pairs with String keys: an odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private Reply t(String method, Object... kv) throws Exception {
        JSObject o = new JSObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return call("Translate", method, o);
    }

    private String tr(String text) throws Exception {
        Reply r = t("translate", "text", text, "source", "vi", "target", "fr");
        return r.ok() ? r.data.getString("text") : r.error;
    }

    private String installed() throws Exception {
        // The installed codes are compared as JSON text, for example ["vi","fr"], so tests check
        // for a quoted code.
        return t("installed").data.getJSONArray("installed").toString();
    }

    /** Job 14: packs are downloaded, listed, used word by word and removed with their translators. */
    @Test
    public void downloadsTranslatesAndRemoves() throws Exception {
        // The removal results are ignored because either pack may already be absent.
        t("remove", "lang", "vi");
        t("remove", "lang", "fr");
        assertTrue(tr("xin chào").startsWith(NO_PACK));
        // wifiOnly false lets the download run on the test's default network.
        assertTrue(t("download", "lang", "vi", "wifiOnly", false).ok());
        assertTrue(t("download", "lang", "fr", "wifiOnly", false).ok());
        assertTrue(installed().contains("\"vi\"") && installed().contains("\"fr\""));
        // Words are mapped one by one, punctuation stays in place, and a name without an entry
        // ("Hà Nội") passes through unchanged.
        assertEquals("bonjour ami, merci! Hà Nội", tr("Xin chào bạn bè, cảm ơn! Hà Nội"));

        // Removing fr drops it from the list, and vi to fr fails again with the missing-pack
        // error.
        assertTrue(t("remove", "lang", "fr").ok());
        assertFalse(installed().contains("\"fr\""));
        assertTrue(tr("xin chào").startsWith(NO_PACK));
        // Downloading fr again makes the pair work, with "bạn" now giving "tu".
        t("download", "lang", "fr", "wifiOnly", false);
        assertEquals("tu", tr("bạn"));
    }

    @Test
    public void rejectsLanguagesWithoutTable() throws Exception {
        // Supported languages come back sorted as en, fr, vi.
        assertEquals("[\"en\",\"fr\",\"vi\"]", t("languages").data.getJSONArray("all").toString());
        Reply r = t("download", "lang", "xx", "wifiOnly", false);
        // A code with no table fails to download, and a pair that includes it is refused.
        assertTrue(r.error.startsWith("Không tải được gói ngôn ngữ"));
        assertEquals("Không hỗ trợ cặp ngôn ngữ này",
                t("translate", "text", "hi", "source", "en", "target", "xx").error);
    }

    @Test
    public void downloadWaitsForWifiByDefault() throws Exception {
        t("remove", "lang", "en");
        // With wifiOnly left out, the download is refused until the active network reports
        // TRANSPORT_WIFI.
        assertFalse(t("download", "lang", "en").ok());
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        assertTrue(t("download", "lang", "en").ok());
        assertTrue(installed().contains("\"en\""));
    }

    @Test
    public void detectsLanguage() throws Exception {
        assertEquals("vi", t("detect", "text", "Hôm nay trời rất đẹp, chúng tôi đi uống cà phê")
                .data.getString("lang"));
        assertEquals("fr", t("detect", "text", "Je voudrais une tasse de café avec du lait")
                .data.getString("lang"));
        // Text with no letters gives "und".
        assertEquals("und", t("detect", "text", "12345").data.getString("lang"));
    }
}
