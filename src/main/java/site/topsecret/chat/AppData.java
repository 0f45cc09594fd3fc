/*
 * Registers an AppData plugin with the bridge; it declares no methods.
 */
package site.topsecret.chat;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppData")
public class AppData extends Plugin {
}
