package site.topsecret.chat;

import android.app.Activity;

public class CameraActivity extends Activity {
}
