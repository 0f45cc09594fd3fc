/*
 * Exposes a native voice-call library to JavaScript, with each call identified by the long handle
 * that native create returns. create builds a listener whose callbacks tag each native event with
 * that handle and hand it to the single worker thread, which emits it to JS as "state",
 * "signaling", "relay", "senderKey" or "senderKeyDecrypted". The calls map is the shared registry
 * of live handles: every per-call method rejects a handle that is absent from it, and destroy
 * removes the handle before queuing native teardown behind pending events. Device audio enters
 * communication mode on each create and returns to normal when the last handle leaves the map.
 */
package site.topsecret.chat;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.tgcalls.TgCallsListener;
import org.tgcalls.TgCallsNative;

@CapacitorPlugin(name = "TgCalls")
public class TgCallsPlugin extends Plugin {

    // handle -> đang sống
    private final Map<Long, Boolean> calls = new ConcurrentHashMap<>();
    /**
     * A single thread, so events reach JS in the order native raised them. A destroy queued by
     * destroy() runs only after every event queued before it. Once teardown has shut it down,
     * events that native still raises are dropped.
     */
    private final ExecutorService worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Set once in ensureInit and never reset, so native init runs at most once per plugin
     * instance.
     */
    private volatile boolean initialized = false;
    /**
     * Holds the request from the latest enterCallAudio on Android O and later, so exitCallAudio
     * can abandon that same request. It stays null below O and after exit.
     */
    private AudioFocusRequest focusReq;

    /**
     * Switches to communication mode with the speaker off and takes transient voice focus. create
     * calls this once per call, so a second call replaces focusReq with a new request.
     */
    private void enterCallAudio() {
        // Chỉnh thẳng AudioManager
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(false);
        // AudioFocusRequest exists only from Android O. Older releases use the stream-based
        // request with a null listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAcceptsDelayedFocusGain(false).build();
            am.requestAudioFocus(focusReq);
        } else {
            am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    /**
     * Undoes enterCallAudio. Callers run it only when calls is empty, so a remaining live call
     * keeps communication mode.
     */
    private void exitCallAudio() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        am.setSpeakerphoneOn(false);
        am.setMode(AudioManager.MODE_NORMAL);
        // With no stored request (below O, or enter never ran) it falls back to the listener-less
        // abandon, which matches the null listener used below O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusReq != null) am.abandonAudioFocusRequest(focusReq);
        else am.abandonAudioFocus(null);
        focusReq = null;
    }

    /**
     * Writes two lowercase hex digits per byte, with negatives shown unsigned: {0x0a, (byte)0xff}
     * gives "0aff", and an empty array gives "". d must not be null.
     */
    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Being synchronized stops two concurrent callers from both running native init.
     */
    private synchronized void ensureInit() {
        if (!initialized) { TgCallsNative.init(); initialized = true; }
    }

    // ----- Gọi @PluginMethod -----

    @PluginMethod
    public void init(PluginCall call) {
        try {
            // Catching Throwable also covers errors such as a failed native library load, which
            // reject the JS call instead of crashing.
            ensureInit();
            JSObject ret = new JSObject();
            ret.put("versions", new JSONArray(Arrays.asList(TgCallsNative.supportedVersions())));
            call.resolve(ret);
        } catch (Throwable t) {
            call.reject("Kh\u00f4ng kh\u1edfi t\u1ea1o \u0111\u01b0\u1ee3c th\u01b0 vi\u1ec7n g\u1ecdi: " + t.getMessage());
        }
    }

    @PluginMethod
    public void create(PluginCall call) {
        // A missing config becomes an empty string. Native create judges it and signals an invalid
        // config with IllegalArgumentException, handled separately below.
        String jsConfig = call.getString("config", "");
        try {
            ensureInit();
            // sự kiện từ native được chuyển sang luồng worker rồi báo cho JS
            final long[] holder = new long[1];
            final TgCallsListener listener = new TgCallsListener() {
                @Override public void onStateChanged(int state) {
                    JSObject d = new JSObject(); d.put("handle", holder[0]); d.put("state", state);
                    // The JSObject is built on the native callback thread and only the emission
                    // moves to the worker. After shutdown the discard policy drops it silently.
                    worker.execute(() -> notifyListeners("state", d));
                }
                @Override public void onSignalingData(byte[] data) {
                    JSObject d = new JSObject(); d.put("handle", holder[0]); d.put("data", hex(data));
                    worker.execute(() -> notifyListeners("signaling", d));
                }
                @Override public void onRelayCallEvent(String events) {
                    try {
                        // The payload is Base64 text. Input shorter than the 6-byte header is
                        // dropped without an event, and any decode or parse error is swallowed.
                        byte[] raw = Base64.decode(events, Base64.DEFAULT);
                        if (raw.length < 6) return;
                        // int32 LE latest_seq + int16 LE endpoint_size + endpoint + ...
                        int latestSeq = (raw[0] & 0xff) | ((raw[1] & 0xff) << 8) | ((raw[2] & 0xff) << 16) | ((raw[3] & 0xff) << 24);
                        // The fields are little-endian: bytes 05 00 00 00 03 00 61 62 63 give seq
                        // 5, size 3 and endpoint "abc". The masks keep size between 0 and 65535.
                        int size = (raw[4] & 0xff) | ((raw[5] & 0xff) << 8);
                        // A declared endpoint length that runs past the end drops the event. Bytes
                        // after the endpoint are ignored.
                        if (raw.length < 6 + size) return;
                        String endpoint = new String(raw, 6, size, java.nio.charset.StandardCharsets.UTF_8);
                        JSObject d = new JSObject(); d.put("handle", holder[0]);
                        d.put("endpoint", endpoint); d.put("seq", latestSeq);
                        worker.execute(() -> notifyListeners("relay", d));
                    } catch (Throwable ignored) {}
                }
                @Override public void onSenderKey(byte[] key) {
                    JSObject d = new JSObject(); d.put("handle", holder[0]); d.put("data", hex(key));
                    worker.execute(() -> notifyListeners("senderKey", d));
                }
                @Override public void onSenderKeyDecrypted(int source, byte[] decrypted) {
                    JSObject d = new JSObject(); d.put("handle", holder[0]); d.put("source", source); d.put("data", hex(decrypted));
                    worker.execute(() -> notifyListeners("senderKeyDecrypted", d));
                }
            };
            // Audio switches to communication mode before the native call starts. If create fails
            // while no other call is live, the catches below restore it.
            enterCallAudio();
            // The handle is registered only after native create succeeds, so a throwing create
            // leaves calls unchanged and the emptiness test in the catches stays correct.
            long handle = TgCallsNative.create(jsConfig, listener);
            holder[0] = handle;
            calls.put(handle, Boolean.TRUE);
            JSObject ret = new JSObject(); ret.put("handle", handle);
            call.resolve(ret);
        } catch (IllegalArgumentException iae) {
            // Restores audio only when no earlier live call still needs communication mode.
            if (calls.isEmpty()) exitCallAudio();
            call.reject("C\u1ea5u h\u00ecnh cu\u1ed9c g\u1ecdi kh\u00f4ng h\u1ee3p l\u1ec7: " + iae.getMessage());
        } catch (Throwable t) {
            if (calls.isEmpty()) exitCallAudio();
            call.reject("Kh\u00f4ng t\u1ea1o \u0111\u01b0\u1ee3c cu\u1ed9c g\u1ecdi: " + t.getMessage());
        }
    }

    /**
     * Reads the raw JSON value so any numeric type works: 7 or 7.0 both give 7L, which matches the
     * Long keys in calls. A string or a missing value gives null, and every caller rejects that.
     */
    private static Long handleOf(PluginCall call) {
        Object raw = call.getData().opt("handle");
        return raw instanceof Number ? ((Number) raw).longValue() : null;
    }

    @PluginMethod
    public void receiveSignalingData(PluginCall call) {
        Long h = handleOf(call);
        String dataB64 = call.getString("data", "");
        if (h == null || !calls.containsKey(h)) { call.reject("Cu\u1ed9c g\u1ecdi kh\u00f4ng t\u1ed3n t\u1ea1i"); return; }
        try {
            // Signaling arrives from JS as Base64 but leaves through onSignalingData as hex.
            // Malformed Base64 throws IllegalArgumentException, which the catch turns into a
            // rejection.
            TgCallsNative.receiveSignalingData(h, Base64.decode(dataB64, Base64.DEFAULT));
            call.resolve();
        } catch (Throwable t) { call.reject("Kh\u00f4ng nh\u1eadn \u0111\u01b0\u1ee3c d\u1eef li\u1ec7u b\u00e1o hi\u1ec7u: " + t.getMessage()); }
    }

    @PluginMethod
    public void setMute(PluginCall call) {
        Long h = handleOf(call);
        if (h == null || !calls.containsKey(h)) { call.reject("Cu\u1ed9c g\u1ecdi kh\u00f4ng t\u1ed3n t\u1ea1i"); return; }
        // A missing mute flag means unmute.
        TgCallsNative.setMuteMicrophone(h, call.getBoolean("mute", false));
        call.resolve();
    }

    @PluginMethod
    public void setNetworkType(PluginCall call) {
        Long h = handleOf(call);
        if (h == null || !calls.containsKey(h)) { call.reject("Cu\u1ed9c g\u1ecdi kh\u00f4ng t\u1ed3n t\u1ea1i"); return; }
        // A missing type sends 0. The null check also covers a null from getInt.
        Integer type = call.getInt("type", 0);
        TgCallsNative.setNetworkType(h, type != null ? type : 0);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Long h = handleOf(call);
        if (h == null || !calls.containsKey(h)) { call.reject("Cu\u1ed9c g\u1ecdi kh\u00f4ng t\u1ed3n t\u1ea1i"); return; }
        // The handle stays in calls after stop, so it still answers per-call methods and still
        // needs destroy.
        TgCallsNative.stop(h);
        call.resolve();
    }

    @PluginMethod
    public void destroy(PluginCall call) {
        Long h = handleOf(call);
        // remove both checks and unregisters in one step, so a repeated destroy for the same
        // handle is rejected and the per-call methods refuse it at once.
        if (h == null || calls.remove(h) == null) { call.reject("Cu\u1ed9c g\u1ecdi kh\u00f4ng t\u1ed3n t\u1ea1i"); return; }
        if (calls.isEmpty()) exitCallAudio();
        // Because this is queued on the worker, native destroy runs after every event already
        // queued for any call.
        worker.execute(() -> TgCallsNative.destroy(h));
        call.resolve();
    }

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        // Acts on device audio routing, not on a call, so no handle is read. A missing on means
        // speaker off.
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) { call.reject("Kh\u00f4ng b\u1eadt \u0111\u01b0\u1ee3c loa"); return; }
        am.setSpeakerphoneOn(call.getBoolean("on", false));
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // plugin bị hủy giữa cuộc gọi -> dừng hết, không rò cuộc gọi
        // Each call is stopped, then destroyed on the worker after its queued events.
        for (Long h : calls.keySet()) {
            // Stop failures are swallowed so the remaining handles are still stopped and queued
            // for destroy.
            try { TgCallsNative.stop(h); } catch (Throwable ignored) {}
            worker.execute(() -> TgCallsNative.destroy(h));
        }
        // Audio is restored once for all of them.
        if (!calls.isEmpty()) { calls.clear(); exitCallAudio(); }
        // shutdown lets already queued tasks run but accepts no new ones.
        worker.shutdown();
        super.handleOnDestroy();
    }
}
