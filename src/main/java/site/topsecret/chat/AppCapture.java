package site.topsecret.chat;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppCapture")
public class AppCapture extends Plugin {
}
