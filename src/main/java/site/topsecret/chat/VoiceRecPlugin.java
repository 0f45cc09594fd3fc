/*
 * Records microphone audio into the shared vault-import cache folder, one recording at a time.
 * start builds a recorder through newRecorder, writes to a new uniquely named file and records the
 * start time. stop finalizes the file and returns its path, size and elapsed seconds, while cancel
 * discards it. A non-null rec marks an active recording, and releaseQuietly clears it.
 */
package site.topsecret.chat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.UUID;

/**
 * Ghi âm bằng MediaRecorder: start→stop trả tệp .ogg; cancel bỏ bản ghi.
 */
@CapacitorPlugin(name = "VoiceRec")
public class VoiceRecPlugin extends Plugin {

    /**
     * Non-null only between a successful prepare in start and the next releaseQuietly; start
     * rejects while it is set.
     */
    private MediaRecorder rec;
    /**
     * The file for the current or last attempt; stop and cancel clear it.
     */
    private File out;
    /**
     * Wall-clock milliseconds when recording actually began, used for the duration that stop
     * reports.
     */
    private long startTime;

    // Android 10+: OGG/Opus; trước đó MPEG-4/AAC. 48kHz mono 96k.
    private MediaRecorder newRecorder() {
        MediaRecorder r;
        // API 31 (S) and above use the constructor that takes a Context; older versions use the
        // no-argument one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            r = new MediaRecorder(getContext());
        } else {
            r = new MediaRecorder();
        }
        // MediaRecorder requires this order: audio source, then output format, then encoder, all
        // before setOutputFile and prepare.
        r.setAudioSource(MediaRecorder.AudioSource.MIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            r.setOutputFormat(MediaRecorder.OutputFormat.OGG);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
        } else {
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        r.setAudioChannels(1);
        r.setAudioSamplingRate(48000);
        r.setAudioEncodingBitRate(96000);
        return r;
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (rec != null) {
            call.reject("Đang ghi âm");
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            call.reject("Chưa có quyền micro");
            return;
        }
        File dir = new File(getContext().getCacheDir(), "vault-import");
        if (!dir.exists()) dir.mkdirs();
        out = new File(dir, UUID.randomUUID() + "_voice.ogg"); // trước Android 10 nội dung thực là mp4/aac
        try {
            rec = newRecorder();
            rec.setOutputFile(out.getAbsolutePath());
            // A failure in newRecorder, setOutputFile or prepare releases the recorder, so rec is
            // null again and a later start is allowed.
            rec.prepare();
        } catch (Exception e) {
            releaseQuietly();
            call.reject("Không ghi âm được: " + e.getMessage());
            return;
        }
        try {
            rec.start();
            // Set only after start succeeds, so a failed start leaves no timing behind.
            startTime = System.currentTimeMillis();
            call.resolve();
        } catch (Exception e) {
            releaseQuietly();
            call.reject("Không ghi âm được: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (rec == null) {
            call.reject("Chưa ghi âm");
            return;
        }
        try {
            // MediaRecorder.stop throws when no valid audio was captured, which is why the catch
            // reports the recording as too short and deletes the file.
            rec.stop();
            releaseQuietly();
            JSObject ret = new JSObject();
            ret.put("path", out.getAbsolutePath());
            ret.put("size", out.length());
            // This is elapsed wall time, not the decoded audio length; 2500 ms gives 2.5.
            ret.put("duration", (System.currentTimeMillis() - startTime) / 1000.0);
            call.resolve(ret);
        } catch (Exception e) {
            releaseQuietly();
            if (out != null) out.delete();
            call.reject("Ghi âm quá ngắn");
        } finally {
            // Runs on both success and failure, so the next start always creates a fresh file.
            out = null;
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Also works when idle: releaseQuietly returns early, out may be null, and the call still
        // resolves.
        releaseQuietly();
        if (out != null) out.delete();
        out = null;
        call.resolve();
    }

    /**
     * Release errors are ignored, and rec is set to null in either case so that start can run
     * again.
     */
    private void releaseQuietly() {
        if (rec == null) return;
        try {
            rec.release();
        } catch (Exception ignored) {
            // Bỏ qua lỗi khi giải phóng.
        }
        rec = null;
    }

    @Override
    protected void handleOnDestroy() {
        // Frees the recorder when the plugin is destroyed; the output file on disk is left in
        // place.
        releaseQuietly();
        super.handleOnDestroy();
    }
}
