package site.topsecret.chat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.UUID;

/**
 * Quay WebView của app bằng ScreenRecorder: start→stop trả tệp .mp4 trong vault-import; cancel bỏ bản quay.
 */
@CapacitorPlugin(name = "AppCapture")
public class AppCapture extends Plugin {

    /**
     * A non-null recorder means a recording is in progress; start() refuses a second one. It is
     * only touched on the main thread, where the WebView and the recorder live.
     */
    private ScreenRecorder recorder;

    @PluginMethod
    public void start(PluginCall call) {
        bridge.executeOnMainThread(() -> {
            if (recorder != null) {
                call.reject("Đang quay màn hình");
                return;
            }
            File dir = new File(getContext().getCacheDir(), "vault-import");
            if (!dir.exists()) dir.mkdirs();
            ScreenRecorder r = new ScreenRecorder(bridge.getWebView(), new File(dir, UUID.randomUUID() + "_screen.mp4"));
            try {
                // Reads the WebView size, so it runs on the main thread.
                r.start();
            } catch (Exception e) {
                r.cancel();
                call.reject("Không quay được màn hình: " + e.getMessage());
                return;
            }
            recorder = r;
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        bridge.executeOnMainThread(() -> {
            ScreenRecorder r = recorder;
            if (r == null) {
                call.reject("Chưa quay màn hình");
                return;
            }
            recorder = null;
            // The callback runs on the main thread once the encoder has finished the file.
            r.stop(error -> {
                if (error != null) {
                    call.reject(error);
                    return;
                }
                File out = r.getOutputFile();
                JSObject ret = new JSObject();
                ret.put("path", out.getAbsolutePath());
                ret.put("size", out.length());
                // Seconds, as VoiceRec gives them: 40 frames give 5.0.
                ret.put("duration", r.getDurationMillis() / 1000.0);
                call.resolve(ret);
            });
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Resolves even when nothing is recording.
        bridge.executeOnMainThread(() -> {
            cancelRecording();
            call.resolve();
        });
    }

    private void cancelRecording() {
        if (recorder != null) recorder.cancel();
        recorder = null;
    }

    @Override
    protected void handleOnDestroy() {
        cancelRecording();
        super.handleOnDestroy();
    }
}
