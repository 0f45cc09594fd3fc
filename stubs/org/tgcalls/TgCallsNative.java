package org.tgcalls;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native call engine (a JNI library that is not rebuilt here). It carries no media
 * and opens no network: it checks the config, hands out handles and raises state changes on its own
 * thread, as the native engine does, so the plugin's events reach the page. Calls on an unknown
 * handle are ignored.
 */
public final class TgCallsNative {
    public static final int STATE_ESTABLISHED = 1;
    public static final int STATE_ENDED = 2;

    private static final class Call {
        final TgCallsListener listener;
        boolean established, ended, muted;
        int networkType;
        Call(TgCallsListener listener) { this.listener = listener; }
    }

    private static final Map<Long, Call> CALLS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tgcalls");
        t.setDaemon(true);
        return t;
    });

    /** Nothing to load: the stand-in is plain Java. */
    public static void init() {}

    /** The stand-in speaks only its own version. */
    public static String[] supportedVersions() { return new String[] {"standin-1"}; }

    /** A config that is not a JSON object is an IllegalArgumentException, as the plugin expects. */
    public static long create(String config, TgCallsListener listener) {
        try {
            new JSONObject(config);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        long handle = NEXT.getAndIncrement();
        // A new call is connecting (state 0); no change is raised before the caller holds its handle.
        CALLS.put(handle, new Call(listener));
        return handle;
    }

    /** Data from the peer: the first of it establishes the call. */
    public static void receiveSignalingData(long handle, byte[] data) {
        Call c = CALLS.get(handle);
        if (c == null || c.ended || c.established) return;
        c.established = true;
        report(handle, STATE_ESTABLISHED);
    }

    public static void setMuteMicrophone(long handle, boolean mute) {
        Call c = CALLS.get(handle);
        if (c != null) c.muted = mute;
    }

    public static void setNetworkType(long handle, int type) {
        Call c = CALLS.get(handle);
        if (c != null) c.networkType = type;
    }

    public static void stop(long handle) {
        Call c = CALLS.get(handle);
        if (c == null || c.ended) return;
        c.ended = true;
        report(handle, STATE_ENDED);
    }

    /** Frees the handle; events not yet raised for it are dropped. */
    public static void destroy(long handle) {
        CALLS.remove(handle);
    }

    private static void report(long handle, int state) {
        ENGINE.execute(() -> {
            Call c = CALLS.get(handle);
            if (c != null) c.listener.onStateChanged(state);
        });
    }
}
