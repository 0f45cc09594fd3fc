package site.topsecret.chat;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppSetup")
public class AppSetupPlugin extends Plugin {
    static void ensureChannel(Context context) {}
    static void showMessage(Context context, String title, String body, String tag) {}
    static void showCall(Context context, String title, String body, String tag, String mode) {}
}
