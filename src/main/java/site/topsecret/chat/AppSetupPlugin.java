package site.topsecret.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Kênh thông báo "messages" và các hàm hiện thông báo tin nhắn / cuộc gọi cho kết nối nền.
 * Mỗi thông báo được đăng theo (tag, 0) để lệnh cancel của trang nền gỡ được.
 */
@CapacitorPlugin(name = "AppSetup")
public class AppSetupPlugin extends Plugin {
    static final String CHANNEL = "messages";

    // Tạo kênh "messages" (API 26+); tạo lại kênh đã có thì không đổi gì.
    static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Tin nh\u1eafn",
                NotificationManager.IMPORTANCE_HIGH));
    }

    // Thông báo tin nhắn; chạm vào mở app với mt_tag = tag.
    static void showMessage(Context context, String title, String body, String tag) {
        Intent open = new Intent(context, MainActivity.class).putExtra("mt_tag", tag);
        NotificationCompat.Builder b = builder(context, title, body, open, tag.hashCode())
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);
        post(context, tag, b.build());
    }

    // Thông báo cuộc gọi; chạm vào mở app với mt_call. Chỉ mode "ring" mới đổ chuông (lặp lại
    // âm báo tới khi thông báo bị gỡ), các mode khác hiện im lặng.
    static void showCall(Context context, String title, String body, String tag, String mode) {
        Intent open = new Intent(context, MainActivity.class).putExtra("mt_call", true);
        boolean ring = "ring".equals(mode);
        NotificationCompat.Builder b = builder(context, title, body, open, -1)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setSilent(!ring);
        Notification n = b.build();
        if (ring) n.flags |= Notification.FLAG_INSISTENT;
        post(context, tag, n);
    }

    // requestCode riêng theo thẻ để FLAG_UPDATE_CURRENT không ghi đè extra của thông báo khác.
    private static NotificationCompat.Builder builder(Context context, String title, String body,
                                                      Intent open, int requestCode) {
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, CHANNEL)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);
    }

    private static void post(Context context, String tag, Notification n) {
        ensureChannel(context);
        // Thiếu quyền POST_NOTIFICATIONS (Android 13+) thì bỏ qua.
        try {
            NotificationManagerCompat.from(context).notify(tag, 0, n);
        } catch (SecurityException ignored) {}
    }
}
