/*
 * Drives the TgCalls plugin through the Capacitor bridge: init, creating calls, feeding signalling
 * data, mute, stop and destroy. It checks that call state events reach a listener registered the
 * way the web page registers one, and that the audio mode stays MODE_IN_COMMUNICATION while any
 * call exists. listen() must run before the calls whose events are awaited; each event is stored
 * in states, and awaitState polls that list until a matching handle and state appear.
 */
package site.topsecret.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.tgcalls.TgCallsNative.*;

import android.content.Context;
import android.media.AudioManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TgCallsTest extends AppTestBase {
    /**
     * Events may be appended while awaitState is iterating, which a copy-on-write list tolerates
     * without ConcurrentModificationException.
     */
    private final List<JSObject> states = new CopyOnWriteArrayList<>();

    private int mode() {
        return ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getMode();
    }

    /**
     * Builds the handle argument that every per-call method takes; callers chain further keys onto
     * it.
     */
    private JSObject h(long handle) {
        return new JSObject().put("handle", handle);
    }

    /** Listens for "state" as the web app does, through the plugin's addListener. */
    private void listen() throws Exception {
        // Each response the plugin sends for the kept addListener call, one per event, is parsed
        // into a JSObject; a parse failure becomes an AssertionError so the test fails rather than
        // missing the event.
        MessageHandler capture = new MessageHandler(bridge(), bridge().getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall c, PluginResult ok, PluginResult err) {
                try { states.add(new JSObject(ok.toString())); } catch (Exception e) { throw new AssertionError(e); }
            }
        };
        bridge().callPluginMethod("TgCalls", "addListener", new PluginCall(capture, "TgCalls", "cb-state",
                "addListener", new JSObject().put("eventName", "state")));
    }

    /**
     * Polls up to 3000 times at 10 ms, about 30 s, then fails, listing every event seen so far.
     */
    private void awaitState(long handle, int state) throws Exception {
        for (int i = 0; i < 3000; i++) {
            for (JSObject e : states) if (e.getLong("handle") == handle && e.getInt("state") == state) return;
            Thread.sleep(10);
        }
        throw new AssertionError("no state " + state + " for " + handle + ": " + states);
    }

    /** Job 12: a call's states reach the page; audio is in call mode until the last call goes. */
    @Test
    public void callEventsReachPageAndAudioFollowsCalls() throws Exception {
        listen();
        assertEquals("[\"standin-1\"]", call("TgCalls", "init", null).data.getJSONArray("versions").toString());
        long ha = call("TgCalls", "create", new JSObject().put("config", "{\"id\":1}")).data.getLong("handle");
        // Creating the first call switches the audio mode to MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mode());
        assertTrue(call("TgCalls", "receiveSignalingData", h(ha).put("data", "AQI=")).ok());
        awaitState(ha, STATE_ESTABLISHED);
        assertTrue(call("TgCalls", "setMute", h(ha).put("mute", true)).ok());
        // A second call is created before the first ends, so destroying the first keeps the
        // communication mode.
        long hb = call("TgCalls", "create", new JSObject().put("config", "{}")).data.getLong("handle");
        assertTrue(call("TgCalls", "stop", h(ha)).ok());
        awaitState(ha, STATE_ENDED);
        assertTrue(call("TgCalls", "destroy", h(ha)).ok());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mode());
        // A handle that was already destroyed is unknown, so a second destroy rejects.
        assertFalse(call("TgCalls", "destroy", h(ha)).ok());
        assertTrue(call("TgCalls", "destroy", h(hb)).ok());
        // Destroying the last call returns audio to MODE_NORMAL.
        assertEquals(AudioManager.MODE_NORMAL, mode());
        // Closing the app mid-call ends the call and its audio mode.
        call("TgCalls", "create", new JSObject().put("config", "{}"));
        // The call created just above is never destroyed; tearing down the activity must still end
        // it and restore MODE_NORMAL.
        controller.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, mode());
    }

    /** A malformed config leaves audio alone; calls on unknown handles reject. */
    @Test
    public void badConfigAndUnknownHandlesReject() throws Exception {
        Reply bad = call("TgCalls", "create", new JSObject().put("config", "{oops"));
        // The rejection message starts with a fixed prefix followed by the parse error, and audio
        // stays in MODE_NORMAL.
        assertTrue(bad.error, bad.error.startsWith("C\u1ea5u h\u00ecnh cu\u1ed9c g\u1ecdi kh\u00f4ng h\u1ee3p l\u1ec7: "));
        assertEquals(AudioManager.MODE_NORMAL, mode());
        // setMute, stop and destroy each give the same not-found error for a handle that was never
        // created.
        for (String m : new String[] {"setMute", "stop", "destroy"}) {
            assertEquals(m, "Cu\u1ed9c g\u1ecdi kh\u00f4ng t\u1ed3n t\u1ea1i", call("TgCalls", m, h(987654321L)).error);
        }
    }
}
