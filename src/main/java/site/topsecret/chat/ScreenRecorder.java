/*
 * Records the WebView's drawn content into an H.264 MP4 file at 8 frames per second. start() sizes
 * the video, sets up the encoder and muxer, starts the worker thread and begins captureTask on the
 * main thread. captureTask draws the WebView into a bitmap every 125 ms and posts the pixels to
 * the worker, where encodeFrame converts them to YUV, queues them and drains output into the
 * muxer. stop() posts stopEncoding behind any frames still queued; stopEncoding sends
 * end-of-stream, finishes the file and reports through StopCallback. cancel() tears everything
 * down and deletes the file instead.
 */
package site.topsecret.chat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

// from data to video
final class ScreenRecorder {
    /**
     * error is null on success and a message otherwise. It is delivered on the main thread after
     * encoding, or directly on the calling thread when stop() runs before start().
     */
    interface StopCallback {
        //quản lý trả về
        void onFinished(String error);
    }

    /**
     * Drawn on the main thread, since View drawing belongs to the UI thread.
     */
    private final WebView webView;
    /**
     * Deleted by notifyStopped on any error and always deleted by cancel.
     */
    private final File outputFile;

    /**
     * captureTask and the final callback both run through this main-thread handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A HandlerThread can be started only once, so a single ScreenRecorder cannot record again
     * after stop or cancel.
     */
    private final HandlerThread workerThread = new HandlerThread("screen-rec");
    //hỗ trợ đa luồng
    private final AtomicInteger pendingFrames = new AtomicInteger();
    //lấy cục đệm
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Stays null until start() reaches the worker setup. stop() uses it to tell whether recording
     * ever began.
     */
    private Handler recordHandler;
    //trình ghi màn
    private MediaCodec encoder;
    /**
     * Created in start(). Samples are written to it only after the encoder reports its output
     * format.
     */
    private MediaMuxer muxer;

    /**
     * The encoded size: the WebView size scaled down and rounded to multiples of 16.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * The WebView's size in pixels when start() ran. Later size changes are not picked up.
     */
    private int sourceWidth;
    private int sourceHeight;
    /**
     * Base time for presentation timestamps, so the first frame is stamped near 0 µs.
     */
    private long startNanos;
    /**
     * Counts only frames handed to the worker. Frames dropped by the backlog check or a draw
     * failure are not counted.
     */
    private long frameCount;
    /**
     * Checked by captureTask on every run, so stop and cancel end the capture loop even if one
     * more post is already queued.
     */
    private boolean recording;
    /**
     * Becomes true on the first output-format event. Until then, output buffers are released
     * without being written.
     */
    private boolean muxerStarted;
    /**
     * Stays -1 until the muxer track is added.
     */
    private int videoTrack = -1;

    // chụp khung hình mỗi 125 ms
    private final Runnable captureTask = new Runnable() {
        @Override
        public void run() {
            // Ends the loop without reposting, so the loop stops for good.
            if (!recording) {
                return;
            }
            //Tiến hành ghi tiếp
            grabFrame();
            // Reposting after the work makes the real period 125 ms plus the capture time. The 125
            // ms matches the 8 fps frame rate set in start().
            mainHandler.postDelayed(this, 125);
        }
    };

    ScreenRecorder(WebView webView, File file) {
        this.webView = webView;
        this.outputFile = file;
    }

    private void grabFrame() {
        // If 3 frames are still waiting on the worker, this frame is skipped, which limits memory
        // use when encoding falls behind.
        if (pendingFrames.get() >= 3) {
            // bỏ khung nếu bộ mã hóa còn tồn quá nhiều
            return;
        }
        // The bitmap is created at video size, not WebView size, so less data is copied and
        // converted.
        Bitmap bitmap = Bitmap.createBitmap(this.videoWidth,
                                            this.videoHeight,
                                            Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            // Scales each axis on its own. For example, a 1080×1920 view recorded at 400×720 is
            // scaled by about 0.370 horizontally and 0.375 vertically.
            canvas.scale((float) this.videoWidth / this.sourceWidth,
                    (float) this.videoHeight / this.sourceHeight);
            // draw can throw at runtime, for example during layout changes.
            this.webView.draw(canvas);
        } catch (RuntimeException unused) {
            // The bitmap is freed and the frame is skipped without counting it.
            bitmap.recycle();
            return;
        }
        // Pixels are copied into their own array so the bitmap can be recycled at once, while the
        // worker uses the copy later.
        int[] pixels = new int[this.videoWidth * this.videoHeight];
        readPixels(bitmap, pixels);
        bitmap.recycle();
        // Timestamps come from the real capture time in microseconds, so gaps from dropped frames
        // stay visible in playback.
        long presentationTimeUs = (System.nanoTime() - this.startNanos) / 1000;
        this.frameCount++;
        // Incremented before posting and decremented at the start of encodeFrame, so the count
        // covers frames in transit.
        this.pendingFrames.incrementAndGet();
        this.recordHandler.post(() -> queueFrame(pixels, presentationTimeUs));
    }

    private void readPixels(Bitmap bitmap, int[] pixels) {
        // Fills the array row by row with a stride of videoWidth, as ARGB ints.
        bitmap.getPixels(pixels, 0, this.videoWidth, 0, 0, this.videoWidth, this.videoHeight);
    }

    /**
     * Values from 128 to 255 wrap to negative bytes, which is how an unsigned sample is stored.
     * For example, 235 is stored as -21.
     */
    private static byte clampToByte(int value) {
        // Phải chặn lại, chỉ ghi được 1byte thôi
        return (byte) Math.max(0, Math.min(255, value));
    }

    //Xử lý dữ liệu
    private boolean drainEncoder(boolean endOfStream) {
        // Counts only empty polls, and only while waiting for end of stream.
        int attempts = 0;
        while (true) {
            // Waits 10 000 µs per poll at end of stream. Mid-stream the wait is 0, so the worker
            // never blocks here.
            int outputIndex = this.encoder.dequeueOutputBuffer(this.bufferInfo, endOfStream ? 10000 : 0);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Nếu quá lâu thì thoát luôn
                if (endOfStream && ++attempts <= 300) {
                    continue;
                }
                // false means there is no more output for now, or end of stream was not seen in
                // time.
                return false;
            }
            // The format arrives before any frame data. The track has to be added and the muxer
            // started before writeSampleData is allowed.
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                this.videoTrack = this.muxer.addTrack(this.encoder.getOutputFormat());
                this.muxer.start();
                this.muxerStarted = true;
                continue;
            }
            // Other negative status codes just loop around and poll again.
            if (outputIndex >= 0) {
                ByteBuffer outputBuffer = encoder.getOutputBuffer(outputIndex);
                // Codec config data, which the track format already carries, is not written as a
                // sample.
                if (this.muxerStarted && this.bufferInfo.size > 0
                        && (this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    // Limits the buffer to the valid bytes the encoder reported.
                    outputBuffer.position(this.bufferInfo.offset);
                    outputBuffer.limit(this.bufferInfo.offset + this.bufferInfo.size);
                    this.muxer.writeSampleData(this.videoTrack, outputBuffer, this.bufferInfo);
                }
                // True only for the buffer that carries the end-of-stream flag queued by
                // stopEncoding.
                boolean isEndOfStream = (this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                //Giải phóng buffer
                encoder.releaseOutputBuffer(outputIndex, false);
                if (isEndOfStream) {
                    // The encoder has no more output after end of stream, so draining ends here.
                    return true;
                }
            }
        }
    }

    private void encodeFrame(int[] pixels, long presentationTimeUs) {
        // Decremented first, so a frame that fails or finds no encoder still frees its slot for
        // grabFrame.
        pendingFrames.decrementAndGet();
        MediaCodec encoder = this.encoder;
        // The encoder is already cleared by cancel or a finished stop, so late frames are dropped.
        if (encoder == null) {
            return;
        }
        try {
            // Waits up to 10 ms for an input slot. If none frees up, the frame is dropped, but the
            // output is still drained below.
            int inputIndex = encoder.dequeueInputBuffer(10000);
            if (inputIndex >= 0) {
                Image inputImage = this.encoder.getInputImage(inputIndex);
                // Without an image view of the buffer, an empty input is queued with the
                // timestamp, so the slot is returned to the encoder.
                if (inputImage == null) {
                    this.encoder.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, 0);
                } else {
                    convertToYuv(inputImage, pixels);
                    inputImage.close();
                    // Y takes w×h bytes and U plus V take half that again. For example, 400×720
                    // gives 432 000 bytes.
                    int size = this.videoWidth * this.videoHeight * 3 / 2;
                    //Nạp vào mới
                    this.encoder.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, 0);
                }
            }
            // A non-blocking drain after every frame keeps the encoder's output from filling up.
            drainEncoder(false);
        } catch (RuntimeException unused) {
        }
    }

    private static int alignDimension(int size) {
        // Rounds down to a multiple of 16, with a minimum of 16: 405 becomes 400 and 10 becomes
        // 16.
        return Math.max(16, (size / 16) * 16);
    }

    private void queueFrame(int[] pixels, long presentationTimeUs) {
        // The worker-thread entry point for each captured frame.
        encodeFrame(pixels, presentationTimeUs);
    }

    private void notifyStopped(String error, StopCallback stopCallback) {
        if (error != null) {
            // On failure the partial file is removed, so a file is left only after a successful
            // stop.
            this.outputFile.delete();
        }
        // Runs on the main thread, because stopEncoding posts this method through mainHandler.
        stopCallback.onFinished(error);
    }

    /**
     * Runs on the worker thread after all queued frames. It waits up to 50 x 100 ms = 5 s for an
     * input buffer to carry the end-of-stream flag.
     */
    private void stopEncoding(StopCallback stopCallback) {
        // Set on every path below, then copied into a final local for the callback lambda.
        String error;
        try {
            int inputIndex = -1;
            for (int i = 0; i < 50 && inputIndex < 0; i++) {
                inputIndex = encoder.dequeueInputBuffer(100000);
            }
            // No input slot after all retries, so the error path below reports the failure and
            // cleans up.
            if (inputIndex < 0) {
                throw new RuntimeException("b\u1ed9 m\u00e3 h\u00f3a kh\u00f4ng nh\u1eadn khung cu\u1ed1i");
            }
            // An empty buffer flagged as end of stream, stamped with the current time, tells the
            // encoder to flush every pending frame.
            this.encoder.queueInputBuffer(inputIndex, 0, 0, (System.nanoTime() - this.startNanos) / 1000,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // Blocks for up to about 3 s. false means end of stream never came out, which counts
            // as a failure.
            if (!drainEncoder(true)) {
                throw new RuntimeException("ch\u01b0a ghi xong video");
            }
            this.encoder.stop();
            this.encoder.release();
            this.encoder = null;
            // The muxer is stopped only if it was started, because stopping one that never started
            // throws.
            if (this.muxerStarted) {
                this.muxer.stop();
            }
            this.muxer.release();
            this.muxer = null;
            // If the encoder never produced a format, no frame reached the muxer. That is reported
            // as an error even though nothing threw.
            if (this.muxerStarted) {
                error = null;
            } else {
                error = "Ch\u01b0a c\u00f3 khung h\u00ecnh n\u00e0o";
            }
        } catch (RuntimeException e) {
            // The exception's message follows a fixed prefix.
            error = "L\u1ed7i khi l\u01b0u video: " + e.getMessage();
            // A failed stop still frees the codec and the output file.
            try { if (this.encoder != null) this.encoder.release(); } catch (RuntimeException ignored) {}
            // Each release has its own try block, so a failure freeing the encoder does not stop
            // the muxer from being released.
            try { if (this.muxer != null) this.muxer.release(); } catch (RuntimeException ignored) {}
            this.encoder = null;
            this.muxer = null;
        }
        // Ends the worker after its remaining messages. Frames still queued find encoder null and
        // return.
        this.workerThread.quitSafely();
        String message = error;
        // The result goes back to the main thread, where the file is deleted on error and the
        // caller is told.
        mainHandler.post(() -> notifyStopped(message, stopCallback));
    }

    // chuyển ARGB sang YUV 4:2:0
    private void convertToYuv(Image image, int[] pixels) {
        // Planes 0, 1 and 2 are Y, U and V in the flexible YUV 4:2:0 layout requested in start().
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        // Row and pixel strides come from the image, not assumed. Rows may be wider than the
        // video, and chroma may be interleaved with a pixel stride of 2.
        int yRowStride = planes[0].getRowStride();
        ByteBuffer uBuffer = planes[1].getBuffer();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();

        // Ghi Y
        for (int row = 0; row < videoHeight; row++) {
            for (int col = 0; col < videoWidth; col++) {
                int pixel = pixels[(row * videoWidth) + col];
                int red = (pixel >> 16) & 0xff;
                int green = (pixel >> 8) & 0xff;
                int blue = pixel & 0xff;
                // Uses the common BT.601 limited-range integer formula. White (255,255,255) gives
                // ((220×255+128)>>8)+16 = 235, and black gives 16.
                yBuffer.put((row * yRowStride) + col, clampToByte(((((red * 66) + (green * 129 + (blue * 25)) + 128) >> 8) + 16)));
            }
        }

        // Ghi UV
        for (int row = 0; row < videoHeight / 2; row++) {
            for (int col = 0; col < videoWidth / 2; col++) {
                int redSum = 0, greenSum = 0, blueSum = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int pixel = pixels[((row * 2) + dy) * videoWidth + (col * 2) + dx];
                        redSum += (pixel >> 16) & 0xff;
                        greenSum += (pixel >> 8) & 0xff;
                        blueSum += pixel & 0xff;
                    }
                }
                // Shifting right by 2 divides the 4-pixel sums to get the block average.
                int red = redSum >> 2;
                int green = greenSum >> 2;
                int blue = blueSum >> 2;
                // For any gray, the U weights cancel: -38-74+112 = 0, so U is 128.
                uBuffer.put((row * uRowStride) + (col * uPixelStride), clampToByte((((((red * -38) - (green * 74)) + (blue * 112) + 128) >> 8) + 128)));
                // The V weights also cancel for gray (112-94-18 = 0), giving 128.
                vBuffer.put((row * vRowStride) + (col * vPixelStride), clampToByte(((((red * 112) - (green * 94) - (blue * 18) + 128) >> 8) + 128)));
            }
        }
    }

    long getDurationMillis() {
        // A nominal length that assumes 125 ms per counted frame. For example, 80 frames give 10
        // 000 ms, which can differ from the real timestamp span.
        return this.frameCount * 125;
    }

    File getOutputFile() {
        return this.outputFile;
    }

    void cancel() {
        // Clearing the flag and removing the posted task together end the capture loop.
        this.recording = false;
        this.mainHandler.removeCallbacks(this.captureTask);
        try {
            // Stop and release failures are swallowed, so cancel always runs through to deleting
            // the file.
            if (this.encoder != null) {
                //Dừng lại
                this.encoder.stop();
                //Release trình phát
                this.encoder.release();
            }
        } catch (RuntimeException unused) {
        }
        this.encoder = null;
        try {
            if (this.muxer != null) {
                this.muxer.release();
            }
        } catch (RuntimeException unused) {
        }
        this.muxer = null;
        // The worker is quit only if start() got as far as creating its handler.
        if (this.recordHandler != null) {
            this.workerThread.quitSafely();
        }
        // The output is deleted unconditionally, so a cancelled recording leaves no file.
        this.outputFile.delete();
    }

    void start() throws IOException {
        //Lấy kích thước trước
        this.sourceWidth = this.webView.getWidth();
        this.sourceHeight = this.webView.getHeight();
        // Shrinks the longer side to at most 720 and never enlarges. For example, 1080×1920 gives
        // 0.375. A 0×0 view gives scale 1, and alignDimension then makes it 16×16.
        float scale = Math.min(1.0f, 720.0f / Math.max(this.sourceWidth, this.sourceHeight));
        // With scale 0.375, a width of 1080 becomes 405 and then 400, and a height of 1920 becomes
        // 720.
        this.videoWidth = alignDimension((int) (this.sourceWidth * scale));
        this.videoHeight = alignDimension((int) (this.sourceHeight * scale));
        // Tạo luồng video
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.videoWidth, this.videoHeight);
        // Xét màu.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // BitRate cũng vậy.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
        // 8 fps matches the 125 ms capture period.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 8);
        // Requests a key frame every 2 seconds, which is every 16 frames at 8 fps.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        // ENCODER
        this.encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // Cấu hình
        this.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Bật
        this.encoder.start();
        // MUXER
        this.muxer = new MediaMuxer(this.outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Started only after the encoder and muxer exist, so an exception above leaves
        // recordHandler null.
        this.workerThread.start();
        // Every encode step and the final stop run on this handler in posting order.
        this.recordHandler = new Handler(this.workerThread.getLooper());
        this.startNanos = System.nanoTime();
        // Set before the first post, because captureTask returns immediately while it is false.
        this.recording = true;
        // The first capture runs on the next main-loop turn, and later ones reschedule themselves.
        this.mainHandler.post(this.captureTask);
    }

    // Dừng
    void stop(StopCallback stopCallback) {
        // Stops capture before anything else, so no new frame is posted after the stop task.
        this.recording = false;
        this.mainHandler.removeCallbacks(this.captureTask);
        if (this.recordHandler == null) {
            // No recording ever started, so the callback fires at once with an error and nothing
            // is deleted.
            stopCallback.onFinished("Ch\u01b0a quay");
        } else {
            // Posted after every queued frame, so those frames are encoded before end of stream is
            // sent.
            this.recordHandler.post(() -> stopEncoding(stopCallback));
        }
    }
}
