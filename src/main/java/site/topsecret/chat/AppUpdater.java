/*
 * Checks a JSON manifest for a newer build, asks the user, downloads the APK on a worker thread
 * while hashing it with SHA-256, and hands the verified file to PackageInstaller. checkForUpdates
 * is the entry point: it first resumes an update that was parked while the user granted install
 * permission, and otherwise starts a rate-limited check on a worker thread. The shared busy flag
 * keeps a check and a download from overlapping. Worker threads return every result through
 * mainHandler, so dialogs, progress and the install step run on the main thread. A cached
 * update.apk is pruned on each call unless it is still newer than the installed build.
 */
package site.topsecret.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

// Tự cập nhật ngoài Play: kiểm tra version.json, hỏi người dùng, tải APK,
// kiểm tra SHA-256 rồi cài qua PackageInstaller.
abstract class AppUpdater {
    private static final String UPDATE_RELEASE_URL =
            "https://updates.example/tai-ung-dung.html";
    private static final String BASE = "https://updates.example/downloads/";
    /**
     * Minimum gap in milliseconds between two network checks; 60 000 ms is one minute.
     */
    private static final long MIN_CHECK_INTERVAL = 60_000L;

    /**
     * Every view or dialog change made from a worker thread is posted here, because those objects
     * must only be touched on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while a check or a download owns the updater. Callers enter only through
     * compareAndSet(false, true), so a second caller returns without doing anything.
     */
    private static final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Time the last fetch started. It is kept only in memory, so a new process checks again at
     * once.
     */
    private static long lastCheckTime = 0;
    /**
     * An update the user accepted while install permission was still missing. checkForUpdates
     * consumes it, and the "later" button clears it.
     */
    private static UpdateInfo pendingUpdate = null;

    static void checkForUpdates(Activity activity) {
        // Cleanup runs on its own thread on every call, before either branch, because it does
        // package manager and file work.
        new Thread(() -> cleanupOldApk(activity), "app-update-cleanup").start();
        // The resume branch skips the rate limit, so returning from the settings screen with
        // permission granted restarts the download at once. It does not run while a check or
        // download is active.
        if (pendingUpdate != null && canInstallPackages(activity) && !busy.get()) {
            UpdateInfo u = pendingUpdate;
            // The field is cleared before posting, so a second call cannot resume the same update
            // twice.
            pendingUpdate = null;
            mainHandler.post(() -> resumeDownload(activity, u));
            return;
        }
        long now = System.currentTimeMillis();
        // The interval is tested before busy is claimed. For example, with lastCheckTime 100 000
        // and now 130 000 the gap is 30 000, which is under 60 000, so the call returns. A refused
        // compareAndSet also returns before lastCheckTime is updated.
        if (now - lastCheckTime < MIN_CHECK_INTERVAL || !busy.compareAndSet(false, true)) return;
        lastCheckTime = now;
        // now travels to the fetch, where it becomes the query parameter that defeats caching.
        new Thread(() -> fetchUpdateInfo(now, activity), "app-update-check").start();
    }

    /**
     * The cached APK is deleted when the package manager cannot parse it, or when its version code
     * is not above the installed one. With 42 installed, a cached 42 is deleted and a cached 43 is
     * kept for a later install.
     */
    static void cleanupCachedApk(Context ctx) {
        File old = new File(ctx.getCacheDir(), "update.apk");
        if (!old.exists()) return;
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), 0);
            PackageInfo downloaded = pm.getPackageArchiveInfo(old.getAbsolutePath(), 0);
            // From API 28 the long version code, which includes the major part, is used. Older
            // releases only have the int field.
            long installedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? installed.getLongVersionCode() : installed.versionCode;
            if (downloaded == null) {
                old.delete();
            } else {
                long downloadedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? downloaded.getLongVersionCode() : downloaded.versionCode;
                if (installedCode >= downloadedCode) old.delete();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Only onDownloadComplete calls this in this class, always with a hash-checked file and
     * tryNoUserAction false. The flag is also forwarded in the result broadcast.
     */
    static void installApk(Context ctx, File apk, boolean tryNoUserAction) {
        BackgroundConnection.stopBackground();
        KeepAliveService.cancelKeepAlive(ctx);
        // finishAffinity closes this activity and the ones below it in its task before the session
        // is written.
        if (ctx instanceof Activity) ((Activity) ctx).finishAffinity();
        PackageInstaller.Session session = null;
        try {
            PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(ctx.getPackageName());
            params.setSize(apk.length());
            // Skipping the user confirmation is only requested on API 34 and above; on older
            // releases the default behaviour applies.
            if (tryNoUserAction && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            // The session id is reused as the PendingIntent request code below, so each session
            // gets its own broadcast.
            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // fsync runs before the stream closes, so the written bytes are persisted before
                // commit.
                session.fsync(out);
            }
            // UpdateReceiver gets the file path and the flag back, so the result handler can act
            // on the same file.
            Intent cb = new Intent(ctx, UpdateReceiver.class)
                    .setAction("site.topsecret.chat.UPDATE_RESULT")
                    .putExtra("update_file", apk.getAbsolutePath())
                    .putExtra("update_try_nouser", tryNoUserAction);
            // FLAG_MUTABLE lets the installer add its status extras to the intent.
            // FLAG_UPDATE_CURRENT replaces the extras if the request code is reused.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, sessionId, cb,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // commit returns at once; the install outcome arrives only through the broadcast.
            session.commit(pi.getIntentSender());
            session.close();
        } catch (Exception e) {
            // A session left open by a failed copy is abandoned, which also discards its data.
            if (session != null) session.abandon();
            Toast.makeText(ctx, "Không cài được bản cập nhật, hãy thử lại", Toast.LENGTH_LONG).show();
        }
    }

    // === Version code ===

    private static int getVersionCode(Activity a) throws PackageManager.NameNotFoundException {
        PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
        // The long code is cast to int, dropping its upper bits, so it can be compared with the
        // manifest's int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) pi.getLongVersionCode() : pi.versionCode;
    }

    // === Fetch version.json off-main then cross-check signer ===

    private static void fetchUpdateInfo(long now, Activity activity) {
        try {
            // This runs on the check thread. The reply is capped at 65536 bytes; a longer manifest
            // is cut off, and the JSON parse then usually fails, which ends the check silently.
            String json = readText(BASE + "version.json?t=" + now, 65536);
            JSONObject obj = new JSONObject(json);
            // versionCode, apk and sha256 are required, because getInt and getString throw when
            // they are missing. The other fields fall back to empty strings or 0.
            int publishedCode = obj.getInt("versionCode");
            if (publishedCode <= getVersionCode(activity)) return; // không mới hơn bản đang cài
            UpdateInfo u = new UpdateInfo(publishedCode,
                    obj.optString("versionName", ""),
                    obj.getString("apk"),
                    obj.getString("sha256"),
                    obj.optLong("size", 0),
                    obj.optString("notes", ""),
                    obj.optString("signer_sha256", "").toLowerCase());
            // An empty signer_sha256 counts as a match. Otherwise the value is compared with the
            // lowercase hex digest of this app's first signing certificate, and both sides are
            // lowercase, so the case of the hex does not matter.
            boolean sameSigner = u.signerSha256.isEmpty() ||
                    u.signerSha256.equals(getSigningDigest(activity));
            // The prompt is posted to the main thread. The finally block clears busy on every
            // path, including the early return when no newer version exists.
            mainHandler.post(() -> showUpdatePrompt(activity, sameSigner, u));
        } catch (Exception ignored) {
            // mạng, JSON, IO: âm thầm
        } finally { busy.set(false); }
    }

    // === Prompt + download + install ===

    private static void showUpdatePrompt(Activity activity, boolean sameSigner, UpdateInfo u) {
        // The activity may have started finishing while the fetch ran, and a dialog must not be
        // attached to a finishing activity.
        if (activity.isFinishing()) return;
        if (sameSigner) {
            showUpdateAvailableDialog(activity, u);
        } else {
            showReinstallRequiredDialog(activity, u);
        }
    }

    /**
     * The dialog arguments are unused; this only adapts the click-listener signature.
     */
    private static void onUpdateConfirmed(Activity activity, UpdateInfo u,
                                          DialogInterface d, int w) {
        ensureInstallPermission(activity, u);
    }

    /**
     * The release page opens in whatever app handles the link; a failure to open it shows a toast.
     */
    private static void openDownloadPage(Activity activity, DialogInterface d, int w) {
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(UPDATE_RELEASE_URL));
        try { activity.startActivity(it); }
        catch (Exception e) {
            Toast.makeText(activity, "Không mở được trang tải", Toast.LENGTH_LONG).show();
        }
    }

    private static void showUpdateAvailableDialog(Activity activity, UpdateInfo u) {
        // For example, versionName "1.2", code 43 and empty notes give "Phiên bản 1.2 (mã 43)"
        // with no blank lines after it.
        String message = "Phiên bản " + u.versionName + " (mã " + u.versionCode + ")"
                + (u.notes.isEmpty() ? "" : "\n\n" + u.notes);
        new AlertDialog.Builder(activity)
                .setTitle("Có bản cập nhật mới")
                .setMessage(message)
                .setPositiveButton("Cập nhật", (d, w) -> onUpdateConfirmed(activity, u, d, w))
                .setNegativeButton("Để sau", null)
                .show();
    }

    /**
     * An APK signed with a different key cannot be installed over the current one, so no download
     * is offered here. The user is sent to the release page instead.
     */
    private static void showReinstallRequiredDialog(Activity activity, UpdateInfo u) {
        new AlertDialog.Builder(activity)
                .setTitle("Cần cài lại Máy Tính")
                .setMessage("Có phiên bản " + u.versionName +
                        ", nhưng bản này được ký khác bản đang cài nên không cập nhật đè được.\n\n" +
                        "Cách làm: mở trang tải, tải bản mới, gỡ Máy Tính trên máy này rồi cài bản mới.\n\n" +
                        "Lưu ý: dữ liệu trên máy (két, cài đặt, đăng nhập Telegram trên máy) sẽ mất. " +
                        "Tài khoản trên máy chủ vẫn giữ nguyên.")
                .setPositiveButton("Mở trang tải", (d, w) -> openDownloadPage(activity, d, w))
                .setNegativeButton("Để sau", null)
                .show();
    }

    /**
     * For example, 20 dp at a density of 2.75 rounds to 55 px.
     */
    private static int dpToPx(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    // Android 8+ cần quyền cài gói; nếu chưa có, giữ bản cập nhật chờ và hướng dẫn bật quyền.
    private static void ensureInstallPermission(Activity activity, UpdateInfo u) {
        // With permission already granted, the download starts at once. Otherwise the update is
        // parked, and checkForUpdates resumes it once the user comes back with the permission
        // enabled.
        if (canInstallPackages(activity)) {
            startDownload(activity, u);
            return;
        }
        pendingUpdate = u;
        // The dialog cannot be dismissed, so the user must choose one of its two buttons. "Later"
        // drops the parked update.
        new AlertDialog.Builder(activity)
                .setTitle("Cho phép Máy Tính cập nhật")
                .setMessage("Đây là bước cài đặt một lần duy nhất để Máy Tính tự cập nhật:\n\n" +
                        "1. Bấm \"Mở cài đặt\" bên dưới.\n" +
                        "2. Tìm công tắc \"Cho phép từ nguồn này\" và bật lên.\n" +
                        "3. Quay lại Máy Tính. Bản cập nhật sẽ tự tải và tiếp tục, không cần bấm lại.")
                .setCancelable(false)
                .setPositiveButton("Mở cài đặt",
                        (d, w) -> openUnknownSourcesSettings(activity, d, w))
                .setNegativeButton("Để sau",
                        (d, w) -> clearPendingUpdate(d, w))
                .show();
    }

    private static boolean canInstallPackages(Context ctx) {
        // Before API 26 there is no per-app install permission to query, so the check always
        // returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.getPackageManager().canRequestPackageInstalls();
    }

    // MANAGE_UNKNOWN_APP_SOURCES về thẳng công tắc này.
    private static void openUnknownSourcesSettings(Activity activity, DialogInterface d, int w) {
        // The package: URI makes the settings screen open on this app's own toggle.
        Intent it = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        try { activity.startActivity(it); }
        catch (Exception e) {
            Toast.makeText(activity, "Không mở được cài đặt, hãy vào Cài đặt > Ứng dụng > Máy Tính", Toast.LENGTH_LONG).show();
        }
    }

    private static void clearPendingUpdate(DialogInterface d, int w) {
        pendingUpdate = null;
    }

    // Tải trên luồng nền, hỗ trợ hủy. Vào cache dir (cleanupOldApk dọn khi mở lần sau).
    private static void startDownload(Activity activity, UpdateInfo u) {
        // busy is claimed before any UI is built, so a repeated tap or a late resume does nothing.
        // Only onDownloadComplete or onDownloadFailed releases it.
        if (!busy.compareAndSet(false, true)) return;

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dpToPx(activity, 20);
        content.setPadding(pad, pad, pad, pad);
        TextView status = new TextView(activity);
        status.setText("Đang tải " + u.versionName + "…");
        // The horizontal style is needed for a determinate bar on the 0 to 100 scale set below.
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(0);
        content.addView(status);
        content.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(activity, 8)));

        // The cancel button and the worker thread share this flag. The worker only reads it after
        // each chunk arrives, so a stalled read runs until its 30 s timeout.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        // Back and outside touches cannot dismiss the dialog, so the dialog is closed only by the
        // cancel button or by the end of the download.
        AlertDialog downloadDialog = new AlertDialog.Builder(activity)
                .setTitle("Cập nhật Máy Tính")
                .setView(content)
                .setCancelable(false)
                .setNegativeButton("Hủy", (d, w) -> cancelDownload(cancelled, d, w))
                .show();

        // The views are handed to the worker, but it touches them only through mainHandler posts.
        new Thread(() -> downloadApk(activity, u, cancelled, bar, status, downloadDialog),
                "app-update-download").start();
    }

    private static void cancelDownload(AtomicBoolean cancelled, DialogInterface d, int w) {
        cancelled.set(true);
    }

    /**
     * This runs on the main thread, from posts made by downloadApk.
     */
    private static void updateProgress(ProgressBar bar, int progress, TextView status, UpdateInfo u) {
        bar.setProgress(progress);
        status.setText("Đang tải " + u.versionName + "… " + progress + "%");
    }

    /**
     * busy is released before the install step. If the activity is finishing, the verified APK
     * stays in the cache, and cleanup keeps it while it remains newer.
     */
    private static void onDownloadComplete(AlertDialog dialog, Activity activity, File out) {
        dialog.dismiss();
        busy.set(false);
        if (!activity.isFinishing()) installApk(activity, out, false);
    }

    /**
     * Cancellation also ends here, and it shows no message. The exception message "sha" selects
     * the hash-mismatch text; any other failure gets the network text.
     */
    private static void onDownloadFailed(AlertDialog dialog, AtomicBoolean cancelled,
                                         Exception e, Activity activity) {
        dialog.dismiss();
        busy.set(false);
        if (cancelled.get()) return;
        Toast.makeText(activity,
                "sha".equals(e.getMessage()) ?
                        "Tệp tải về không đúng (SHA-256), đã hủy." :
                        "Không tải được bản cập nhật. Kiểm tra mạng rồi thử lại.",
                Toast.LENGTH_LONG).show();
    }

    private static void downloadApk(Activity activity, UpdateInfo u, AtomicBoolean cancelled,
                                    ProgressBar bar, TextView status, AlertDialog downloadDialog) {
        // Final path of the verified download, the same file that cleanupCachedApk inspects.
        File out = new File(activity.getCacheDir(), "update.apk");
        // The download is written beside the cached APK and moved there once verified, so the
        // cleanup that every check runs never sees a partial file.
        File part = new File(activity.getCacheDir(), "update.apk.part");
        try {
            // apkPath from the manifest is resolved relative to BASE.
            HttpURLConnection conn = openConnection(BASE + u.apkPath);
            // The server may report -1 when the length is unknown. In that case the manifest size
            // is used, and if that is 0 too the percentage stays at 0.
            long total = conn.getContentLengthLong();
            if (total <= 0) total = u.size;
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            try (InputStream in = conn.getInputStream();
                 OutputStream os = new FileOutputStream(part)) {
                byte[] buf = new byte[65536]; int n; long read = 0, lastPost = 0;
                while ((n = in.read(buf)) > 0) {
                    // Cancellation is thrown as an exception so it shares the failure path, which
                    // deletes the partial file.
                    if (cancelled.get()) throw new IOException("cancelled");
                    os.write(buf, 0, n); sha256.update(buf, 0, n); read += n;
                    // Progress is posted every 262144 bytes (256 KiB) or at the last byte. With
                    // full 64 KiB reads and a total of 1 000 000 bytes, the posts show 26, 52, 78
                    // and then 100.
                    if (read - lastPost >= 262144 || read == total) {
                        lastPost = read;
                        int pct = total > 0 ? (int) (read * 100 / total) : 0;
                        mainHandler.post(() -> updateProgress(bar, pct, status, u));
                    }
                }
            }
            // The digest is compared with the manifest hash, ignoring case.
            if (!toHex(sha256.digest()).equalsIgnoreCase(u.sha256))
                throw new IOException("sha");
            // A failed rename is treated like any other failure.
            if (!part.renameTo(out)) throw new IOException("rename");
            mainHandler.post(() -> onDownloadComplete(downloadDialog, activity, out));
        } catch (Exception e) {
            // Every failure, including cancellation and a hash mismatch, removes the partial file,
            // so no unverified bytes stay in the cache.
            part.delete();
            mainHandler.post(() -> onDownloadFailed(downloadDialog, cancelled, e, activity));
        }
    }

    // === Helper dùng chung ===

    // Mở kết nối; ném IOException nếu mã phản hồi không phải 2xx.
    private static HttpURLConnection openConnection(String urlStr) throws IOException {
        // getResponseCode below opens the connection. A status outside 200 to 299, such as 304,
        // throws an exception with that code.
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.setInstanceFollowRedirects(true);
        if (conn.getResponseCode() / 100 != 2) throw new IOException("http " + conn.getResponseCode());
        return conn;
    }

    /**
     * Reads until end of stream or until max bytes, whichever comes first. A multi-byte UTF-8
     * character cut at the limit decodes as a replacement character.
     */
    private static String readText(String urlStr, int max) throws IOException {
        try (InputStream is = openConnection(urlStr).getInputStream()) {
            byte[] buf = new byte[max]; int off = 0, n;
            while (off < max && (n = is.read(buf, off, max - off)) > 0) off += n;
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        }
    }

    /**
     * Only the first signer is hashed. Any exception, such as a missing certificate, yields an
     * empty string.
     */
    private static String getSigningDigest(Context c) {
        try {
            byte[] sig;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                sig = c.getPackageManager()
                        .getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                        .signingInfo.getApkContentsSigners()[0].toByteArray();
            } else {
                sig = c.getPackageManager()
                        .getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES)
                        .signatures[0].toByteArray();
            }
            return toHex(MessageDigest.getInstance("SHA-256").digest(sig));
        } catch (Exception e) { return ""; }
    }

    /**
     * x & 0xFF avoids sign extension, so byte -1 becomes "ff" and 10 becomes "0a". A 32-byte
     * digest gives 64 characters.
     */
    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    // Dọn APK đã tải nếu nó không mới hơn bản đang cài.
    private static void cleanupOldApk(Activity a) { cleanupCachedApk(a); }

    /**
     * The activity may have finished between the post and this call, so the download is not
     * started in that case.
     */
    private static void resumeDownload(Activity activity, UpdateInfo u) {
        if (!activity.isFinishing()) startDownload(activity, u);
    }

    /**
     * Immutable values parsed from the manifest. signerSha256 is lowercase or empty, and size is 0
     * when the manifest omits it.
     */
    static final class UpdateInfo {
        final int versionCode;
        final String versionName, apkPath, sha256, notes;
        final long size;
        final String signerSha256;
        UpdateInfo(int versionCode, String versionName, String apkPath, String sha256, long size, String notes,
                   String signerSha256) {
            this.versionCode = versionCode; this.versionName = versionName; this.apkPath = apkPath;
            this.sha256 = sha256; this.size = size; this.notes = notes;
            this.signerSha256 = signerSha256;
        }
    }
}
