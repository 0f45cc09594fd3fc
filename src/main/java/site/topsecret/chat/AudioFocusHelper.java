/*
 * Creates an AudioFocusRequest.Builder for the given focus gain and returns it unbuilt.
 */
package site.topsecret.chat;

import android.media.AudioFocusRequest;

public abstract class AudioFocusHelper {

    public static AudioFocusRequest.Builder newBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
