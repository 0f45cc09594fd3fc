package site.topsecret.chat;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Cảm biến tiệm cận — phát hiện áp tai để chuyển âm thanh / tắt màn hình trong khi đang gọi.
// start(): bắt đầu nghe tiệm cận + giữ màn tối khi áp tai. stop(): dừng, trả chế độ âm thanh về như cũ.
@CapacitorPlugin(name = "Proximity")
public class ProximityPlugin extends Plugin implements SensorEventListener {

    private SensorManager sm;
    private Sensor sensor;
    private boolean running = false;
    private boolean near = false;
    private int savedMode = AudioManager.MODE_NORMAL;
    private boolean savedSpeaker = false;
    private boolean routed = false; // đã đổi MODE_IN_COMMUNICATION lúc áp tai chưa (để trả về)
    // Wake-lock tắt màn hình khi áp tai.
    private android.os.PowerManager.WakeLock lock;

    private void releaseLock() {
        try {
            if (lock != null && lock.isHeld()) lock.release();
        } catch (Exception ignored) {}
    }

    private void setNear(boolean value) {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        android.os.PowerManager pm = (android.os.PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (am == null || pm == null) return;
        if (value) {
            // Đang dùng tai nghe/Bluetooth thì để yên.
            boolean privateRoute = am.isWiredHeadsetOn() || am.isBluetoothA2dpOn() || am.isBluetoothScoOn();
            if (privateRoute) return;

            // The mode and speakerphone are captured on each near transition and restored on the
            // next far transition.
            savedMode = am.getMode();
            savedSpeaker = am.isSpeakerphoneOn();
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(false);
            routed = true;
            try {
                if (lock == null) lock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "site.topsecret.chat:prox");
                // Without reference counting, one release undoes any number of acquires.
                lock.setReferenceCounted(false);
                // If a far event never arrives, the lock expires after 600000 ms (10 minutes).
                if (!lock.isHeld()) lock.acquire(10 * 60 * 1000L); // trần an toàn 10 phút
            } catch (Exception ignored) {}
        } else {
            // Bỏ áp tai: nhả wake-lock, trả lại chế độ âm thanh cũ.
            releaseLock();
            if (routed) {
                am.setSpeakerphoneOn(savedSpeaker);
                am.setMode(savedMode);
                routed = false;
            }
        }
    }

    private void stopAll() {
        if (!running) return;
        running = false;
        try { sm.unregisterListener(this); } catch (Exception ignored) {}
        // setNear(false) restores the saved audio mode only if this plugin changed it.
        if (near) setNear(false); // đang giữ màn tối → nhả ra + trả loa
        releaseLock();
    }

    @Override protected void handleOnDestroy() { stopAll(); super.handleOnDestroy(); }

    @Override public void onAccuracyChanged(Sensor s, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!running) return;
        float distance = event.values[0];
        // Many sensors report only 0 or their maximum range. With a range of 8 the threshold is 5,
        // so 0 reads near and 8 reads far.
        float nearThreshold = Math.min(event.sensor.getMaximumRange(), 5f);
        boolean isNear = distance < nearThreshold;
        // Only transitions change audio and the wake-lock; repeated readings are ignored.
        if (isNear == near) return;
        near = isNear;
        setNear(isNear);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // A second start resolves without registering the listener again.
        if (running) { call.resolve(); return; }
        sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Having no proximity sensor resolves successfully, so the caller sees no error.
        if (sensor == null) { call.resolve(); return; } // không có cảm biến tiệm cận → bỏ qua
        running = true;
        near = false;
        sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        stopAll();
        call.resolve();
    }
}
