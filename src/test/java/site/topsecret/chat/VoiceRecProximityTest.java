/*
 * Runs Robolectric tests against the VoiceRec and Proximity plugins through call(), checking
 * either the reply's error text or its data. The VoiceRec tests grant the microphone permission
 * and then check the refusals: a second start, a stop with nothing recording, and a recorder whose
 * stop fails. The Proximity tests add a fake proximity sensor and start the plugin. They then push
 * readings and check the audio mode, the speakerphone state and the latest wake lock.
 */
package site.topsecret.chat;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecProximityTest extends AppTestBase {

    /**
     * Reduces a reply to "ok" or its error text, so each assertion compares one string.
     */
    private String voice(String method) throws Exception {
        Reply r = call("VoiceRec", method, null);
        return r.ok() ? "ok" : r.error;
    }

    /**
     * The permission is granted only on the shadow application, and voiceRecRules relies on start
     * being refused before this runs.
     */
    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
    }

    /** Job 13: start once, stop hands back the file. */
    @Test
    public void voiceRecStartStop() throws Exception {
        grant();
        assertEquals("ok", voice("start"));
        assertEquals("Đang ghi âm", voice("start"));
        Reply r = call("VoiceRec", "stop", null);
        // The file must land under a vault-import folder and carry a size and a non-negative
        // duration.
        assertTrue(r.data.getString("path").contains("/vault-import/") && r.data.has("size")
                && r.data.getDouble("duration") >= 0);
    }

    @Test
    public void voiceRecRules() throws Exception {
        assertEquals("Chưa có quyền micro", voice("start"));
        grant();
        voice("start");
        // The cancel ends the recording, so the stop that follows has nothing to stop.
        assertEquals("ok", voice("cancel"));
        assertEquals("Chưa ghi âm", voice("stop"));
        // stop throws when nothing was captured.
        voice("start");
        // Reflection replaces the plugin's private recorder with one whose stop throws, which
        // drives the plugin's too-short branch.
        Field rec = VoiceRecPlugin.class.getDeclaredField("rec");
        rec.setAccessible(true);
        rec.set(bridge().getPlugin("VoiceRec").getInstance(), new MediaRecorder(activity) {
            @Override public void stop() { throw new IllegalStateException(); }
        });
        assertEquals("Ghi âm quá ngắn", voice("stop"));
    }

    private SensorManager sm() {
        return activity.getSystemService(SensorManager.class);
    }

    private Sensor sensor(float range) throws Exception {
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(s).setMaximumRange(range);
        shadowOf(sm()).addSensor(s);
        // Each sensor() call also starts the plugin, so it can register on the sensor just added.
        assertTrue(call("Proximity", "start", null).ok());
        return s;
    }

    private int send(Sensor s, float value) {
        // Delivers one reading to the registered listeners, then returns the audio mode the plugin
        // left in place.
        shadowOf(sm()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] {value}).build());
        return activity.getSystemService(AudioManager.class).getMode();
    }

    private static boolean held() {
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    /** Job 15: near sets call mode, earpiece and screen off; far undoes all three. */
    @Test
    public void proximityNearAndFar() throws Exception {
        AudioManager am = activity.getSystemService(AudioManager.class);
        // Ringtone mode with the speakerphone on is the earlier state that a far reading must
        // bring back.
        am.setMode(MODE_RINGTONE);
        am.setSpeakerphoneOn(true);
        Sensor s = sensor(8);
        // With range 8, a reading of 0 is near, and a reading of 8 (equal to the range) counts as
        // far.
        assertEquals(MODE_IN_COMMUNICATION, send(s, 0));
        assertTrue(held() && !am.isSpeakerphoneOn());
        assertEquals(MODE_RINGTONE, send(s, 8));
        assertFalse(held() || !am.isSpeakerphoneOn());
        call("Proximity", "stop", null);
        assertTrue(shadowOf(sm()).getListeners().isEmpty());
    }

    @Test
    public void proximityRules() throws Exception {
        AudioManager am = activity.getSystemService(AudioManager.class);
        // A start made before any sensor exists still replies ok.
        assertTrue(call("Proximity", "start", null).ok());
        // Range 1: 1 reads far. A headset keeps the mode.
        Sensor s = sensor(1);
        am.setWiredHeadsetOn(true);
        assertEquals(MODE_NORMAL, send(s, 0));
        // The reading of 1 resets to far, so the next 0 is a new near transition without the
        // headset.
        send(s, 1);
        am.setWiredHeadsetOn(false);
        assertEquals(MODE_IN_COMMUNICATION, send(s, 0));
        call("Proximity", "stop", null);
        // Stopping while near brings the mode back to normal and releases the wake lock.
        assertEquals(MODE_NORMAL, am.getMode());
        assertFalse(held());
    }
}
