/*
 * Capacitor plugin that gives the web layer four calls. open launches SecureBrowserActivity in a
 * new task, or brings it to the front, optionally with a URL after a scheme check. status reports
 * true only when a process with the ":browser" suffix is listed and SecureFileStore says the
 * browser is open. historyList and historyClear read or delete the encrypted history file through
 * SecureFileStore.
 */
package site.topsecret.chat;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SecureBrowser")
public class SecureBrowserPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        // A missing url defaults to "", which opens the browser with no url extra instead of
        // rejecting the call.
        String url = call.getString("url", "");
        Intent i = new Intent(getContext(), SecureBrowserActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (url != null && !url.isEmpty()) {
            Uri u = Uri.parse(url);
            // The scheme is lowercased, so "HTTPS" passes, while a string with no scheme becomes
            // "" and is rejected like "ftp".
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
            if (!scheme.equals("https") && !scheme.equals("http")) {
                call.reject("Chỉ mở liên kết http/https");
                return;
            }
            // Passes the parsed Uri's string form, not the raw input.
            i.putExtra("url", u.toString());
        }
        getContext().startActivity(i);
        JSObject r = new JSObject();
        r.put("opened", true);
        call.resolve(r);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        // Both checks must be true; a stale open flag alone reports false.
        r.put("running", isBrowserRunning() && SecureFileStore.isBrowserOpen(getContext()));
        call.resolve(r);
    }

    // Đọc lịch sử duyệt đã lưu; lỗi hoặc chưa có thì trả danh sách rỗng.
    @PluginMethod
    public void historyList(PluginCall call) {
        String body = SecureFileStore.readEncryptedText(getContext(), "browser-history.bin");
        org.json.JSONArray arr;
        // A missing file or text that isn't a JSON array both yield an empty list, so the caller
        // never gets an error.
        try { arr = body == null ? new org.json.JSONArray() : new org.json.JSONArray(body); }
        catch (Exception e) { arr = new org.json.JSONArray(); }
        JSObject r = new JSObject();
        r.put("items", arr);
        call.resolve(r);
    }

    @PluginMethod
    public void historyClear(PluginCall call) {
        SecureFileStore.deleteFile(getContext(), "browser-history.bin");
        call.resolve();
    }

    private boolean isBrowserRunning() {
        try {
            ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Matches the process named after the package plus the ":browser" suffix.
            String wanted = getContext().getPackageName() + ":browser";
            // Any failure here, including a null process list, is caught and ends in false.
            for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                if (wanted.equals(p.processName)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

}
