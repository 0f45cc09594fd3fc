package org.tgcalls;

/** Stand-in (skeleton): the native call engine. */
public final class TgCallsNative {
    public static void init() {}
    public static String[] supportedVersions() { return new String[0]; }
    public static long create(String config, TgCallsListener listener) { throw new UnsupportedOperationException(); }
    public static void receiveSignalingData(long handle, byte[] data) {}
    public static void setMuteMicrophone(long handle, boolean mute) {}
    public static void setNetworkType(long handle, int type) {}
    public static void stop(long handle) {}
    public static void destroy(long handle) {}
}
