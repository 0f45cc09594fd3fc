package site.topsecret.chat;

import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Service FCM riêng của app, kế thừa Service của plugin push để vẫn xử lý như gốc.
 * Ghi log mốc "FCM đến lúc nào", rồi đánh thức vòng giữ-kết-nối và kết nối nền.
 */
public class TgPushService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Runs the plugin's own handling first, so push events still reach JS as before.
        super.onMessageReceived(message);
        // Both values are epoch milliseconds, so their difference is the delivery delay.
        Log.i("TgPush", "FCM den luc " + System.currentTimeMillis()
                + " sentTime=" + message.getSentTime() + " id=" + message.getMessageId());
        // đánh thức vòng giữ-kết-nối
        KeepAliveService.startKeepAlive(this);
        BackgroundConnection.wakeBackground(getApplicationContext()); // đánh thức kết nối nền
    }
}
