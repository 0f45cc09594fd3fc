/*
 * Runs a full-screen back-camera screen that saves one JPEG or one MP4 into a file named up front.
 * onCreate opens the camera and fixes its rotation, and surfaceCreated starts the preview once the
 * surface exists. onButton either takes the picture or toggles recording, and startRecording hands
 * the unlocked camera to a MediaRecorder. Each success or failure goes through done, which
 * releases camera and recorder, sets the result and finishes. onDestroy deletes the file unless
 * done marked it saved.
 */
package site.topsecret.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Máy ảnh trong app cho VaultSourcePlugin: xem trước và một nút. Chụp JPEG hoặc (extra "video")
 * quay MP4 vào một tệp mới trong thư mục "dir", rồi trả "path" và "video".
 * Back hoặc lỗi: RESULT_CANCELED và xóa tệp dở.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Null before a successful open and after release; a call on it then throws into a catch that
     * routes to done(false), which returns early once finishing.
     */
    private Camera camera;
    /**
     * Non-null only while a video is being recorded, so onButton uses it to choose between
     * starting and stopping.
     */
    private MediaRecorder recorder;
    private SurfaceHolder holder;
    private Button button;
    /**
     * The file is not created here: it appears only when the picture is written or the recorder
     * starts.
     */
    private File out;
    private boolean video;
    /**
     * Set by done; onDestroy keeps the file only when this is true.
     */
    private boolean saved;
    // Góc xoay từ cảm biến về màn hình, cho xem trước, ảnh và video.
    private int rotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video = getIntent().getBooleanExtra("video", false);
        // For a photo taken at millisecond time 123 the name is anh-123.jpg inside the dir extra.
        out = new File(getIntent().getStringExtra("dir"),
                (video ? "video-" : "anh-") + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));

        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        holder = preview.getHolder();
        holder.addCallback(this);
        button = new Button(this);
        button.setText(video ? "Quay" : "Chụp");
        button.setOnClickListener(this::onButton);
        root.addView(preview);
        root.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);

        try {
            // Opens the first back-facing camera or returns null when there is none, in which case
            // the next call on it throws into the catch.
            camera = Camera.open();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            // Adding 360 keeps the value non-negative before the modulo: sensor 90 with display
            // rotation 0 gives 90, rotation 1 gives 0, and sensor 0 with rotation 3 gives (0 - 270
            // + 360) % 360 = 90.
            rotation = (info.orientation - 90 * getWindowManager().getDefaultDisplay().getRotation() + 360) % 360;
            camera.setDisplayOrientation(rotation);
            Camera.Parameters params = camera.getParameters();
            // Sets the rotation written into each JPEG, so saved photos match the preview.
            params.setRotation(rotation);
            camera.setParameters(params);
        } catch (Exception e) {
            // Không có máy ảnh sau (open trả null) hoặc máy ảnh đang bận.
            done(false);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        try {
            // The preview can only be attached once the surface exists, which is why this runs
            // here and not in onCreate.
            camera.setPreviewDisplay(h);
            camera.startPreview();
        } catch (Exception e) {
            done(false);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {}

    private void onButton(View v) {
        try {
            if (!video) {
                // Disabled so a second tap cannot call takePicture while one is still pending.
                button.setEnabled(false);
                camera.takePicture(null, null, this::onPicture);
            } else if (recorder == null) {
                startRecording();
                // The label only changes after startRecording returned; a throw goes to
                // done(false), which releases the half-set recorder and deletes the file.
                button.setText("Dừng");
            } else {
                // stop() ném lỗi khi chưa ghi được khung hình nào: coi như hỏng.
                recorder.stop();
                done(true);
            }
        } catch (Exception e) {
            done(false);
        }
    }

    private void onPicture(byte[] jpeg, Camera c) {
        // A failed write leaves a partial file, which done(false) deletes.
        try (FileOutputStream os = new FileOutputStream(out)) {
            os.write(jpeg);
        } catch (Exception e) {
            done(false);
            return;
        }
        done(true);
    }

    private void startRecording() throws Exception {
        recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(this) : new MediaRecorder();
        // The camera must be unlocked before setCamera so MediaRecorder can use it.
        camera.unlock();
        recorder.setCamera(camera);
        // Micro bị từ chối vẫn quay được, chỉ không có tiếng.
        boolean audio = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // MediaRecorder needs its sources before the output format, and its encoders, sizes and
        // rates after it, so this order must be kept.
        if (audio) recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // Size, frame rate and bit rate come from the camcorder's high-quality profile.
        CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(p.videoFrameWidth, p.videoFrameHeight);
        recorder.setVideoFrameRate(p.videoFrameRate);
        recorder.setVideoEncodingBitRate(p.videoBitRate);
        // The audio encoder is set only when an audio source was set above.
        if (audio) recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Stores the rotation in the MP4 so players turn the video the same way as the preview.
        recorder.setOrientationHint(rotation);
        recorder.setOutputFile(out.getAbsolutePath());
        recorder.setPreviewDisplay(holder.getSurface());
        recorder.prepare();
        recorder.start();
    }

    private void done(boolean ok) {
        // done can be reached twice, for example from surfaceCreated after a failed open; this
        // guard keeps the first result and stops a later failure from deleting a saved file.
        if (isFinishing()) return;
        release();
        saved = ok;
        if (ok) {
            // The caller gets the absolute path and whether it is a video, for example path
            // …/video-123.mp4 with video true.
            setResult(RESULT_OK, new Intent().putExtra("path", out.getAbsolutePath()).putExtra("video", video));
        } else {
            out.delete();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        done(false);
    }

    @Override
    protected void onDestroy() {
        // Đóng giữa chừng (không qua done): bỏ tệp dở.
        release();
        // After done(true) saved is true and the file is kept; any other way out removes it.
        if (!saved) out.delete();
        super.onDestroy();
    }

    /**
     * Idempotent because each field is nulled, so done and onDestroy can both call it; the
     * recorder goes before the camera it was given through setCamera.
     */
    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
