package org.tgcalls;

/** Stand-in (skeleton): callbacks of the native call engine. */
public interface TgCallsListener {
    void onStateChanged(int state);
    void onSignalingData(byte[] data);
    void onRelayCallEvent(String events);
    void onSenderKey(byte[] key);
    void onSenderKeyDecrypted(int source, byte[] decrypted);
}
