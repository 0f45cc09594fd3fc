/*
 * A Capacitor plugin that brings photos, videos and other files into the private cache folder
 * vault-import, and can then remove the device originals. pick opens the system Photo Picker or
 * document chooser. pickResult copies every returned Uri into that folder on a background thread
 * and reports whether deleteTarget can map each Uri to a MediaStore entry. deleteOriginals later
 * runs the same Uris through deleteTarget into one system delete dialog. takePhoto and takeVideo
 * check permissions and launch CameraActivity to write into the same folder. readChunk streams
 * those cached files back as base64, and discard removes them; both only touch files directly
 * inside vault-import.
 */
package site.topsecret.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Nguồn ảnh/video cho két: mở bộ chọn ngay trong app và cho app xóa bản gốc.
 * - pick: Photo Picker/Files (chọn nhiều)
 * - deleteOriginals: createDeleteRequest (Android 11+) — một hộp thoại hệ thống
 *   xử lý cả ảnh và video
 * Tệp lấy về được chép vào cache riêng (vault-import); discard xóa tệp khỏi cache.
 */
@CapacitorPlugin(
    name = "VaultSource",
    permissions = {
        @Permission(alias = "camera", strings = {Manifest.permission.CAMERA}),
        @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO})
    }
)
public class VaultSourcePlugin extends Plugin {

    // Registered once in load with onDeleteResult as its callback. AndroidX only allows
    // registration before the activity is started, so this cannot be done per call inside
    // deleteOriginals.
    private ActivityResultLauncher<IntentSenderRequest> deleteLauncher;
    // The single call waiting for the delete dialog. Non-null means a dialog is in flight, and
    // deleteOriginals then rejects new requests; onDeleteResult takes and clears it.
    private PluginCall pendingDelete;

    @Override
    public void load() {
        deleteLauncher =
            getActivity().registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                this::onDeleteResult
            );
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        // True from API 30 (R), the same threshold below which deleteOriginals rejects, because
        // MediaStore.createDeleteRequest only exists from R.
        ret.put("canDeleteOriginal", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
        call.resolve(ret);
    }

    // ---------------------------------------------------------------- pick
    // Mở bộ chọn trong app (Photo Picker/Files, chọn nhiều); tệp được chép
    // về cache riêng rồi trả danh sách tệp.

    @PluginMethod
    public void pick(PluginCall call) {
        Intent intent;
        // kind defaults to "any", so the Photo Picker is used only for kind "media" on API 33+.
        // For example, kind "media" on API 31 falls to ACTION_OPEN_DOCUMENT narrowed to image and
        // video types.
        if ("media".equals(call.getString("kind", "any")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Photo Picker: trải nghiệm chọn ảnh trong app của hệ thống.
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            // Caps one Photo Picker session at 100 items.
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 100);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            if ("media".equals(call.getString("kind", "any"))) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
            }
        }
        // Applies to both intents, so results may arrive as ClipData rather than a single Uri;
        // pickResult handles both shapes.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The result is routed by name to pickResult, with the same PluginCall.
        startActivityForResult(call, intent, "pickResult");
    }

    @ActivityCallback
    private void pickResult(PluginCall call, ActivityResult result) {
        // The saved call can come back null, and then there is nothing to resolve or reject.
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("Đã hủy chọn tệp");
            return;
        }
        Intent data = result.getData();
        List<Uri> uris = new ArrayList<>();
        // Multiple selections come in ClipData and a single one in getData. If neither is set,
        // uris stays empty and the call resolves with an empty files array.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // The copies run on their own thread, so large files do not block the UI thread.
        new Thread(() -> {
            try {
                // The same folder is used by camera capture and voice recording, and it is the
                // only folder readChunk and discard accept.
                File dir = new File(getContext().getCacheDir(), "vault-import");
                if (!dir.exists()) dir.mkdirs();
                JSArray files = new JSArray();
                for (Uri uri : uris) {
                    String name = displayName(uri);
                    // The random UUID prefix keeps two picks with the same display name from
                    // overwriting each other. The regex turns each of \ / : * ? " < > | into "_",
                    // so "a/b:c.jpg" becomes "<uuid>_a_b_c.jpg".
                    File out = new File(dir, UUID.randomUUID() + "_" + name.replaceAll("[\\\\/:*?\"<>|]", "_"));
                    try (InputStream in = getContext().getContentResolver().openInputStream(uri);
                         OutputStream os = new FileOutputStream(out)) {
                        // openInputStream may return null. Throwing here closes the output stream,
                        // and the outer catch then rejects the whole call.
                        if (in == null) throw new IllegalStateException("Không đọc được tệp " + name);
                        byte[] buf = new byte[65536];
                        // Copies 64 KiB at a time and stops when read returns 0 or -1.
                        int n;
                        while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                    }
                    JSObject info = new JSObject();
                    info.put("uri", uri.toString());
                    info.put("path", out.getAbsolutePath());
                    info.put("name", name);
                    info.put("mime", getContext().getContentResolver().getType(uri));
                    // The size is taken from the local copy, not from the provider's metadata.
                    info.put("size", out.length());
                    // Chỉ Uri quy được về mục MediaStore mới xóa được bản gốc ở bước sau.
                    info.put("deletable", deleteTarget(uri) != null);
                    files.put(info);
                }
                JSObject ret = new JSObject();
                ret.put("files", files);
                // Resolves only after every Uri has been copied. A failure on any single Uri
                // rejects the whole call instead of returning a partial list.
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Không chép được tệp: " + e.getMessage());
            }
        }, "vault-import").start();
    }

    // Reads OpenableColumns.DISPLAY_NAME from the first row. A query error, a null cursor or no
    // row falls back to "tep".
    private String displayName(Uri uri) {
        String name = null;
        try (Cursor cursor = getContext().getContentResolver().query(
            uri,
            new String[] { OpenableColumns.DISPLAY_NAME },
            null,
            null,
            null
        )) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception ignored) {
            // Không lấy được tên: dùng tên mặc định.
        }
        return name == null ? "tep" : name;
    }

    /**
     * Quy một Uri nguồn về Uri mục MediaStore để xóa bản gốc:
     * - authority media: dùng trực tiếp, hoặc đổi Uri /picker/ (Photo Picker) về mục ảnh/video
     * - SAF media document image|video:ID
     * null = không xóa được.
     */
    private Uri deleteTarget(Uri uri) {
        if (uri == null) return null;
        // Uris from the "media" authority already point into MediaStore and are returned
        // unchanged, unless their path contains /picker/.
        if ("media".equals(uri.getAuthority())) {
            List<String> seg = uri.getPathSegments();
            Uri mediaUri = uri;
            // A Photo Picker Uri carries the item ID as its last segment. The resolver's MIME type
            // chooses the table: a video/mp4 item with last segment 42 becomes the video content
            // Uri plus "/42". A null or non-video type falls to the images table.
            if (uri.getPath() != null && uri.getPath().contains("/picker/") && !seg.isEmpty()) {
                String id = seg.get(seg.size() - 1);
                String type = getContext().getContentResolver().getType(uri);
                mediaUri = Uri.withAppendedPath(
                    type != null && type.startsWith("video/")
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id
                );
            }
            return mediaUri;
        }
        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            String docId = DocumentsContract.getDocumentId(uri); // "image:42" / "video:42"
            // The split is limited to 2 parts, so "image:42" yields ["image", "42"]. An ID with no
            // colon returns null, and any prefix other than image or video falls through to null.
            String[] parts = docId.split(":", 2);
            if (parts.length != 2) return null;
            if ("image".equals(parts[0])) return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, parts[1]);
            if ("video".equals(parts[0])) return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, parts[1]);
        }
        // Any other authority cannot be mapped, so pick reports deletable false and
        // deleteOriginals drops the Uri.
        return null;
    }

    // ------------------------------------------------- delete originals
    // Một hộp thoại hệ thống cho cả ảnh LẪN video. Chỉ xóa được Uri quy về
    // mục MediaStore.

    @PluginMethod
    public void deleteOriginals(PluginCall call) {
        // createDeleteRequest needs API 30 (R), matching what status reports as canDeleteOriginal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            call.reject("Cần Android 11 trở lên");
            return;
        }
        // Only one call fits in pendingDelete, so a second request is rejected while a dialog is
        // open.
        if (pendingDelete != null) {
            call.reject("Đang có yêu cầu xóa khác");
            return;
        }
        // Entries that deleteTarget cannot map are silently dropped. A parse or getString error
        // rejects the whole call instead.
        JSONArray uris = call.getArray("uris");
        List<Uri> target = new ArrayList<>();
        try {
            // A missing uris array skips the loop, leaves target empty and resolves with deleted
            // false.
            for (int i = 0; uris != null && i < uris.length(); i++) {
                Uri uri = deleteTarget(Uri.parse(uris.getString(i)));
                if (uri != null) target.add(uri);
            }
        } catch (Exception e) {
            call.reject("Đường dẫn tệp không hợp lệ");
            return;
        }
        if (target.isEmpty()) {
            // Không Uri nào quy được về MediaStore: không xóa được.
            JSObject none = new JSObject();
            none.put("deleted", false);
            call.resolve(none);
            return;
        }
        try {
            IntentSender sender = MediaStore.createDeleteRequest(
                getContext().getContentResolver(),
                target
            ).getIntentSender();
            // Stored before launching so that onDeleteResult can find the call. setKeepAlive keeps
            // the call usable after this method returns.
            pendingDelete = call;
            call.setKeepAlive(true);
            deleteLauncher.launch(new IntentSenderRequest.Builder(sender).build());
        } catch (Exception e) {
            // Cleared on failure so that a failed launch does not block every later delete
            // request.
            pendingDelete = null;
            call.reject("Không mở được hộp thoại xóa: " + e.getMessage());
        }
    }

    private void onDeleteResult(ActivityResult result) {
        // The slot is taken and cleared before resolving. Cancelling the dialog resolves with
        // deleted false rather than rejecting, and only RESULT_OK counts as deleted.
        PluginCall call = pendingDelete;
        pendingDelete = null;
        if (call == null) return;
        JSObject ret = new JSObject();
        ret.put("deleted", result.getResultCode() == Activity.RESULT_OK);
        call.resolve(ret);
    }

    // -------------------------------------------------------------- camera

    @PluginMethod
    public void takePhoto(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            // The permission result is routed by name to cameraPermsCallback, with the same call.
            requestPermissionForAlias("camera", call, "cameraPermsCallback");
            return;
        }
        launchCamera(call);
    }

    @PermissionCallback
    private void cameraPermsCallback(PluginCall call) {
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            launchCamera(call);
        } else {
            call.reject("Cần cấp quyền máy ảnh để chụp ảnh vào két");
        }
    }

    @PluginMethod
    public void takeVideo(PluginCall call) {
        if (
            getPermissionState("camera") != PermissionState.GRANTED ||
            getPermissionState("microphone") != PermissionState.GRANTED
        ) {
            // Requests both permissions together when either one is missing; the answer is routed
            // to videoPermsCallback.
            requestPermissionForAliases(new String[] { "camera", "microphone" }, call, "videoPermsCallback");
            return;
        }
        launchVideo(call);
    }

    @PermissionCallback
    private void videoPermsCallback(PluginCall call) {
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            launchVideo(call);
        } else {
            // Rejects when camera access is still not granted after the request.
            call.reject("Cần cấp quyền máy ảnh để quay video");
        }
    }

    private void launchCamera(PluginCall call) {
        launchInApp(call, false);
    }

    private void launchVideo(PluginCall call) {
        launchInApp(call, true);
    }

    /** Mở CameraActivity trong app để chụp ảnh hoặc quay video vào thư mục tạm. */
    private void launchInApp(PluginCall call, boolean video) {
        try {
            File dir = new File(getContext().getCacheDir(), "vault-import");
            if (!dir.exists()) dir.mkdirs();
            // Passes the folder as the "dir" extra and the mode as the "video" extra;
            // captureResult reads "path" and "video" extras from the result.
            Intent intent = new Intent(getContext(), CameraActivity.class);
            intent.putExtra("dir", dir.getAbsolutePath());
            intent.putExtra("video", video);
            startActivityForResult(call, intent, "captureResult");
        } catch (Exception e) {
            call.reject("Không mở được máy ảnh: " + e.getMessage());
        }
    }

    @ActivityCallback
    private void captureResult(PluginCall call, ActivityResult result) {
        Intent data = result.getData();
        String path = data != null ? data.getStringExtra("path") : null;
        File out = path != null ? new File(path) : null;
        // The extras are read before the null-call check so that the cleanup below can use them.
        boolean video = data != null && data.getBooleanExtra("video", false);
        if (call == null) return;
        // A cancelled capture, a missing file or an empty file deletes any leftover file and
        // rejects; the message depends on the returned video flag.
        if (result.getResultCode() != Activity.RESULT_OK || out == null || !out.exists() || out.length() == 0) {
            if (out != null) out.delete();
            call.reject(video ? "Đã hủy quay video" : "Đã hủy chụp ảnh");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("path", out.getAbsolutePath());
        // The name is made from the current time, such as anh-chup-123.jpg. It and the MIME type
        // are fixed by mode, not read from the file.
        ret.put("name", video ? "video-quay-" + System.currentTimeMillis() + ".mp4" : "anh-chup-" + System.currentTimeMillis() + ".jpg");
        ret.put("mime", video ? "video/mp4" : "image/jpeg");
        call.resolve(ret);
    }

    // --------------------------------------------------------- streaming read
    // Đọc từng mảnh tệp tạm (mặc định 1 MiB, tối đa 4 MiB mỗi lần), trả về base64.

    @PluginMethod
    public void readChunk(PluginCall call) {
        String path = call.getString("path", "");
        // offset/length nhận dạng chuỗi rồi parse; giá trị sai dùng mặc định.
        long offset;
        try {
            // Values arrive as strings. An unparsable offset such as "abc" becomes 0, and a
            // missing or bad length becomes 1048576 (1 MiB).
            offset = Long.parseLong(call.getString("offset", "0"));
        } catch (Exception notNumber) {
            offset = 0;
        }
        int length;
        try {
            length = Integer.parseInt(call.getString("length", "1048576"));
        } catch (Exception notNumber) {
            length = 1048576;
        }
        File cacheDir = new File(getContext().getCacheDir(), "vault-import");
        File file = new File(path);
        try {
            // Chỉ đọc được tệp nằm ngay trong thư mục tạm.
            if (!cacheDir.equals(file.getParentFile()) || !file.isFile()) {
                call.reject("Không đọc được tệp tạm");
                return;
            }
            // Clamps the buffer to 1 byte through 4 MiB. A length of 10 MiB gives 4 MiB, and a
            // length of -5 gives 1.
            byte[] buffer = new byte[Math.max(1, Math.min(length, 4 * 1024 * 1024))];
            int read;
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                // A negative offset makes seek throw, which rejects. An offset at or past the end
                // makes read return -1, giving empty data and read 0.
                raf.seek(offset);
                // A single read may fill less than the buffer, so the caller advances offset by
                // read and compares it with size to find the end.
                read = raf.read(buffer);
            }
            JSObject ret = new JSObject();
            // NO_WRAP keeps the base64 on one line with no newline characters.
            ret.put("data", read > 0 ? android.util.Base64.encodeToString(buffer, 0, read, android.util.Base64.NO_WRAP) : "");
            ret.put("read", Math.max(read, 0));
            ret.put("size", file.length());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Không đọc được tệp tạm: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------- discard

    @PluginMethod
    public void discard(PluginCall call) {
        // A missing paths array does nothing. Bad entries and files outside vault-import are
        // skipped, and the call always resolves, even when a delete fails.
        JSONArray paths = call.getArray("paths");
        File cache = new File(getContext().getCacheDir(), "vault-import");
        for (int i = 0; paths != null && i < paths.length(); i++) {
            try {
                File file = new File(paths.getString(i));
                // Chỉ xóa tệp nằm trong thư mục tạm.
                if (cache.equals(file.getParentFile())) file.delete();
            } catch (Exception ignored) {
                // Bỏ qua đường dẫn lỗi.
            }
        }
        call.resolve();
    }
}
