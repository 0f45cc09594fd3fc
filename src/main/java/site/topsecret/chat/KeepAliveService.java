package site.topsecret.chat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class KeepAliveService extends Service {
    static void startKeepAlive(Context context) {}
    static void cancelKeepAlive(Context context) {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
