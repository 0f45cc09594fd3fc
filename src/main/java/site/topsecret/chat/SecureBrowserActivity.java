package site.topsecret.chat;

import android.app.Activity;

public class SecureBrowserActivity extends Activity {
}
