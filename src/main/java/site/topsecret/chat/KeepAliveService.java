package site.topsecret.chat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Service chạy nền trước (dataSync) với thông báo thường trực, giữ tiến trình sống cho kết nối nền.
 */
public class KeepAliveService extends Service {
    private static final int NOTIFICATION_ID = 1;

    // Bật service; gọi lại khi đang chạy chỉ làm mới thông báo.
    static void startKeepAlive(Context context) {
        try {
            ContextCompat.startForegroundService(context, new Intent(context, KeepAliveService.class));
        } catch (Exception e) { // Android 12+ cấm bật service nền trước từ nền trong một số trường hợp.
            Log.w("KeepAlive", "khong bat duoc service", e);
        }
    }

    static void cancelKeepAlive(Context context) {
        context.stopService(new Intent(context, KeepAliveService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppSetupPlugin.ensureChannel(this);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, AppSetupPlugin.CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("\u0110ang gi\u1eef k\u1ebft n\u1ed1i")
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_MIN);
        ServiceCompat.startForeground(this, NOTIFICATION_ID, b.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // Bị hệ thống dừng thì tự bật lại.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
