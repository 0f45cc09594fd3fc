/*
 * Handles the install-result broadcast for the action site.topsecret.chat.UPDATE_RESULT and
 * branches on the PackageInstaller status. A pending-user-action status launches the system
 * confirmation screen and also posts a tap-to-confirm notification, while any other status first
 * clears that notification. Success deletes the downloaded APK, shows a toast and relaunches the
 * app. A signature conflict gets a plain explanation, a result flagged update_try_nouser starts
 * another install through AppUpdater.installApk, and anything else shows the installer's message.
 */
package site.topsecret.chat;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;

/**
 * Nhận kết quả cài đặt APK; lý do lỗi (status + message) in ra Toast để biết tại sao
 * tự cập nhật thất bại.
 */
public class UpdateReceiver extends BroadcastReceiver {
    /**
     * Errors while building or posting are swallowed, so the receiver's flow continues even when
     * notifications fail. The tag "update-confirm" with id 0 is what onReceive cancels later.
     */
    static void showUpdateConfirmNotification(Context context, Intent confirmIntent) {
        try {
            AppSetupPlugin.ensureChannel(context);
            // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this confirm
            // intent's extras, so the newest confirmation is the one a tap launches.
            PendingIntent pi = PendingIntent.getActivity(context, 1, confirmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, AppSetupPlugin.CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("C\u1ea7n x\u00e1c nh\u1eadn c\u1eadp nh\u1eadt M\u00e1y T\u00ednh")
                    .setContentText("Ch\u1ea1m \u0111\u1ec3 ho\u00e0n t\u1ea5t c\u00e0i \u0111\u1eb7t")
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            NotificationManagerCompat.from(context).notify("update-confirm", 0, b.build());
        } catch (Exception e) {}
    }

    static void relaunchAfterUpdate(Context context) {
        // This is null when the package has no launcher activity, and then neither the relaunch
        // nor its notification happens.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) return;
        // NEW_TASK is required to start an activity from a non-activity context such as a
        // receiver's.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try { context.startActivity(launch); } catch (Exception e) {}
        try {
            AppSetupPlugin.ensureChannel(context);
            // The notification is posted even when startActivity succeeded, so a tap can still
            // reopen the app.
            PendingIntent pi = PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, AppSetupPlugin.CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("M\u00e1y T\u00ednh \u0111\u00e3 c\u1eadp nh\u1eadt")
                    .setContentText("Ch\u1ea1m \u0111\u1ec3 m\u1edf l\u1ea1i")
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            NotificationManagerCompat.from(context).notify("update-done", 0, b.build());
        } catch (Exception e) {}
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent == null || !"site.topsecret.chat.UPDATE_RESULT".equals(intent.getAction())) return;
        // A missing status extra counts as STATUS_FAILURE, so such a result reaches the failure
        // branches below.
        int status = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
                android.content.pm.PackageInstaller.STATUS_FAILURE);
        String filePath = intent.getStringExtra("update_file");

        // Có kết quả (kể cả lỗi) thì gỡ thông báo "cần xác nhận" đi.
        if (status != android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // This runs for success and for every failure, so a stale confirmation prompt never
            // outlives the install result.
            NotificationManagerCompat.from(context).cancel("update-confirm", 0);
        }

        // Cần người dùng xác nhận: mở activity xác nhận và đồng thời hiện thông báo để chạm vào.
        if (status == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // EXTRA_INTENT đổi kiểu đọc theo Android 13
            Intent confirm = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // A pending status without a confirm intent ends silently at the return below.
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If the direct launch fails, the toast explains it and the notification posted
                // next still offers a way to confirm.
                try { context.startActivity(confirm); } catch (Exception e) {
                    Toast.makeText(context, "Kh\u00f4ng m\u1edf \u0111\u01b0\u1ee3c x\u00e1c nh\u1eadn c\u1eadp nh\u1eadt", Toast.LENGTH_LONG).show();
                }
                showUpdateConfirmNotification(context, confirm);
            }
            return;
        }
        // Thành công: xóa file tải về, báo và mở lại app.
        if (status == android.content.pm.PackageInstaller.STATUS_SUCCESS) {
            // The result of delete is ignored, so a file that cannot be deleted stays where it is.
            if (filePath != null) new File(filePath).delete();
            Toast.makeText(context, "\u0110\u00e3 c\u1eadp nh\u1eadt M\u00e1y T\u00ednh", Toast.LENGTH_LONG).show();
            relaunchAfterUpdate(context);
            return;
        }
        String raw = intent.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE);
        // xung đột chữ ký -> message gốc khó hiểu, thay bằng câu rõ ràng
        if (status == android.content.pm.PackageInstaller.STATUS_FAILURE_CONFLICT
                || (raw != null && raw.contains("signatures do not match"))) {
            Toast.makeText(context,
                    "B\u1ea3n n\u00e0y k\u00fd kh\u00e1c b\u1ea3n \u0111ang c\u00e0i. G\u1ee1 M\u00e1y T\u00ednh r\u1ed3i c\u00e0i l\u1ea1i t\u1eeb trang t\u1ea3i (d\u1eef li\u1ec7u tr\u00ean m\u00e1y s\u1ebd m\u1ea5t).",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // có cờ update_try_nouser thì thử cài lại một lần trước khi báo lỗi
        if (intent.getBooleanExtra("update_try_nouser", false) && filePath != null) {
            AppUpdater.installApk(context, new File(filePath), false);
            return;
        }
        // The installer's message is appended after a colon when one is present. Otherwise the
        // toast ends with the bare sentence.
        Toast.makeText(context, "Kh\u00f4ng c\u00e0i \u0111\u01b0\u1ee3c b\u1ea3n c\u1eadp nh\u1eadt" + (raw != null ? ": " + raw : ""),
                Toast.LENGTH_LONG).show();
    }
}
