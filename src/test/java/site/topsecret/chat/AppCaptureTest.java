package site.topsecret.chat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;

import com.getcapacitor.JSObject;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class AppCaptureTest extends AppTestBase {

    /** Lets one capture tick pass on the main looper, then lets the screen-rec thread encode it. */
    private static void tick() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(125));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && "screen-rec".equals(t.getName()) && t.isAlive()) {
                shadowOf(((HandlerThread) t).getLooper()).idle();
            }
        }
    }

    private File vault() {
        return new File(activity.getCacheDir(), "vault-import");
    }

    /** Job 16: start records the WebView, stop hands back an MP4 in vault-import that readChunk reads. */
    @Test
    public void recordsWebViewToMp4() throws Exception {
        // The fake encoder emits one byte per buffer, so every frame becomes a sample.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put((byte) 1)));
        assertTrue(call("AppCapture", "start", null).ok());
        assertEquals("Đang quay màn hình", call("AppCapture", "start", null).error);
        for (int i = 0; i < 8; i++) tick();
        Reply r = call("AppCapture", "stop", null);
        assertTrue(r.error, r.ok());
        // The first frame is taken at start, then one each 125 ms: 9 frames.
        assertEquals(1.125, r.data.getDouble("duration"), 0);
        File f = new File(r.data.getString("path"));
        assertEquals(vault(), f.getParentFile());
        assertTrue(f.getName().endsWith(".mp4"));
        // Nine frame samples and the end-of-stream one.
        assertEquals(10, f.length());
        assertEquals(f.length(), r.data.getLong("size"));
        Reply chunk = call("VaultSource", "readChunk", new JSObject().put("path", f.getPath()));
        assertEquals(f.length(), chunk.data.getLong("read"));
        assertEquals("Chưa quay màn hình", call("AppCapture", "stop", null).error);
    }

    /** cancel deletes the file and frees the plugin for a new recording. */
    @Test
    public void cancelDropsRecording() throws Exception {
        assertTrue(call("AppCapture", "start", null).ok());
        tick();
        assertEquals(1, vault().list().length);
        assertTrue(call("AppCapture", "cancel", null).ok());
        assertEquals(0, vault().list().length);
        assertEquals("Chưa quay màn hình", call("AppCapture", "stop", null).error);
        assertTrue(call("AppCapture", "start", null).ok());
    }
}
