/*
 * Builds a new MediaRecorder tied to the given context, a fresh instance on every call.
 */
package site.topsecret.chat;

import android.content.Context;
import android.media.MediaRecorder;

public abstract class MediaRecorderFactory {

    public static MediaRecorder newMediaRecorder(Context context) {
        return new MediaRecorder(context);
    }

}
