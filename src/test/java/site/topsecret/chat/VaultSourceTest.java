/*
 * Tests the VaultSource plugin: taking a photo through a permission request and CameraActivity,
 * picking files that are copied into cache/vault-import, reading those copies in base64 chunks,
 * discarding them, and asking MediaStore to delete the originals. JpegCamera stands in for the
 * camera so a picture yields four bytes, and Media answers MediaStore's delete request with a
 * PendingIntent, keeping the extras it got. vault() sends a call without waiting for its reply,
 * started() waits for the activity the plugin launches and remembers its intent, answer() returns
 * a result to that intent, and done() waits for the reply's latch. They must run in that order for
 * each call that starts an activity.
 */
package site.topsecret.chat;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VaultSourceTest.JpegCamera.class)
public class VaultSourceTest extends AppTestBase {

    /** The device camera; ShadowCamera hands the JPEG callback no bytes. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The JPEG callback runs at once with four bytes, so the saved photo is exactly 4
            // bytes long.
            jpeg.onPictureTaken(new byte[] {-1, -40, -1, -39}, null);
        }
    }

    /** MediaStore's delete request, which Robolectric's media provider lacks. */
    public static class Media extends ContentProvider {
        /**
         * Kept static so the test can read clip_data from the last request.
         */
        static Bundle asked;
        public boolean onCreate() { return true; }
        /**
         * Every call returns a "result" PendingIntent, whatever its method, which the activity
         * then launches as an intent-sender request.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            asked = extras;
            Bundle b = new Bundle();
            b.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent("x"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The intent last returned by started(), to which answer() sends a result.
     */
    private Intent started;

    private Reply vault(String method, String key, Object value) throws Exception {
        // Clearing first means started() sees only activities this call launches.
        shadowOf(activity).clearNextStartedActivities();
        return send("VaultSource", method, new JSObject().put(key, value));
    }

    private Intent started() throws Exception {
        // Peeking waits without consuming; the get then takes the intent off the queue.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, "not started");
        return started = shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private Reply answer(Reply r, int code, Intent data) throws Exception {
        shadowOf(activity).receiveResult(started, code, data);
        return done(r);
    }

    private Reply done(Reply r) throws Exception {
        until(() -> r.done.getCount() == 0, "no answer");
        return r;
    }

    @Test
    public void takePhotoAsksForCameraAndRejectsWhenDenied() throws Exception {
        // Without camera permission the plugin first requests CAMERA alone.
        Reply r = vault("takePhoto", "x", 0);
        String[] names = started().getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(CAMERA, String.join(",", names));
        // Result -1 with a grant of -1 (PERMISSION_DENIED) makes the call reject.
        answer(r, -1, new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {-1}));
        assertEquals("Cần cấp quyền máy ảnh để chụp ảnh vào két", r.error);
    }

    @Test
    public void takePhotoSavesJpegFromCameraActivityAndBackCancels() throws Exception {
        // Granting CAMERA and registering camera 0 lets CameraActivity open a camera.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // First pass presses the shutter, second pass presses back, and each result goes back to
        // the plugin.
        for (int i = 0; i < 2; i++) {
            Reply r = vault("takePhoto", "x", 0);
            Activity cam = Robolectric.buildActivity(CameraActivity.class, started()).setup().get();
            // The shutter is the second child of the first child of the content view.
            if (i == 0) ((ViewGroup) ((ViewGroup) cam.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
            else cam.onBackPressed();
            answer(r, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
            if (i == 1) assertEquals("Đã hủy chụp ảnh", r.error);
            else {
                File f = new File(r.data.getString("path"));
                assertEquals(new File(activity.getCacheDir(), "vault-import"), f.getParentFile());
                // The photo lands in vault-import as 4 bytes of image/jpeg.
                assertEquals("4 image/jpeg", f.length() + " " + r.data.getString("mime"));
            }
        }
    }

    @Test
    public void pickCopiesReadChunkStaysInsideAndDiscardRemoves() throws Exception {
        // b is a MediaStore image whose display name holds a slash; a is a document URI with no
        // metadata.
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "b/c.jpg");
        Uri a = Uri.parse("content://docs/a");
        Uri b = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        Thread[] reader = new Thread[1];
        // The stream for a records which thread reads it.
        shadowOf(activity.getContentResolver()).registerInputStream(a, new ByteArrayInputStream("hello".getBytes()) {
            @Override public synchronized int read(byte[] buf, int off, int len) {
                reader[0] = Thread.currentThread();
                return super.read(buf, off, len);
            }
        });
        shadowOf(activity.getContentResolver()).registerInputStream(b, new ByteArrayInputStream("xy".getBytes()));
        Reply r = vault("pick", "kind", "any");
        started();
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent data = new Intent();
        data.setClipData(clip);
        JSONArray files = answer(r, -1, data).data.getJSONArray("files");
        // Copies run off the main thread, so large picks do not freeze the app.
        assertNotSame(Looper.getMainLooper().getThread(), reader[0]);
        JSONObject f = files.getJSONObject(0), g = files.getJSONObject(1);
        // a gets the fallback name, the size of its 5 bytes and is not deletable; b keeps its
        // display name and image/jpeg type and is deletable.
        assertEquals("tep 5 false", f.getString("name") + " " + f.getLong("size") + " " + f.getBoolean("deletable"));
        assertEquals("b/c.jpg image/jpeg true", g.getString("name") + " " + g.getString("mime") + " " + g.getBoolean("deletable"));
        File dir = new File(activity.getCacheDir(), "vault-import");
        assertEquals(dir, new File(g.getString("path")).getParentFile());
        // The slash in the display name becomes an underscore, and the copy's file name ends in
        // _b_c.jpg.
        assertTrue(g.getString("path").endsWith("_b_c.jpg"));

        // The length is given as the string "3"; with no offset the read starts at 0.
        JSObject o = new JSObject().put("path", f.getString("path")).put("length", "3");
        JSObject c = call("VaultSource", "readChunk", o).data;
        // Of the 5 bytes, the first 3 come back base64-encoded; from offset 3 only 2 remain, so
        // read is 2 although 3 were asked for.
        assertEquals("aGVs 3 5", c.getString("data") + " " + c.getInt("read") + " " + c.getLong("size"));
        c = call("VaultSource", "readChunk", o.put("offset", "3")).data;
        assertEquals("bG8= 2", c.getString("data") + " " + c.getInt("read"));
        // A path outside vault-import is refused.
        o.put("path", new File("pom.xml").getAbsolutePath());
        assertEquals("Không đọc được tệp tạm", call("VaultSource", "readChunk", o).error);

        // Discarding both paths leaves vault-import empty.
        done(vault("discard", "paths", new JSArray().put(f.getString("path")).put(g.getString("path"))));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void deleteOriginalsAsksForMappedUrisElseResolvesFalse() throws Exception {
        // Registering Media under the "media" authority routes MediaStore's delete request to it.
        Robolectric.setupContentProvider(Media.class, "media");
        String image = "content://media/external/images/media/7", doc = "content://com.android.providers.media.documents/document/";
        // The images URI is passed through, and the documents URI video%3A9 is mapped to video 9
        // in external storage.
        Reply r = vault("deleteOriginals", "uris", new JSArray().put(image).put(doc + "video%3A9"));
        until(() -> shadowOf(activity).getLastIntentSenderRequest() != null, "not asked");
        ClipData c = Media.asked.getParcelable("clip_data");
        assertEquals(image, c.getItemAt(0).getUri().toString());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/9", c.getItemAt(1).getUri().toString());
        // Result -1 (RESULT_OK) on the intent-sender request resolves deleted as true.
        activity.getActivityResultRegistry().dispatchResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, -1, null);
        assertTrue(done(r).data.getBoolean("deleted"));
        // This pair resolves deleted as false with no result dispatched, so done() returns without
        // any prompt being answered.
        r = vault("deleteOriginals", "uris", new JSArray().put("content://docs/a").put(doc + "audio%3A3"));
        assertFalse(done(r).data.getBoolean("deleted"));
    }
}
