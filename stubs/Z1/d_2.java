package Z1;

import android.app.ActivityThread;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Stand-in for the ML library's model manager (one instance): keeps which translation language packs
 * are downloaded, in memory for the life of the process. A "download" succeeds for a language that
 * has a word table in f2, and, when the conditions ask for Wi-Fi, only on a Wi-Fi network.
 */
public class d_2 {
    private static final d_2 INSTANCE = new d_2();
    private final Set<String> downloaded = new ConcurrentSkipListSet<>();

    public static d_2 d() { return INSTANCE; }

    public Task<Void> b(f2.d_2 model, b_2 conditions) {
        return Task.run(() -> {
            if (!f2.c_2.a().contains(model.e())) throw new IllegalArgumentException("no language pack for " + model.e());
            if (conditions.wifi && !onWifi()) throw new IllegalStateException("waiting for Wi-Fi");
            downloaded.add(model.e());
            return null;
        });
    }

    /** The downloaded models; type must be the translation model class. */
    public <T> Task<Set<T>> c(Class<T> type) {
        return Task.run(() -> {
            Set<T> set = new LinkedHashSet<>();
            for (String lang : downloaded) set.add(type.cast(new f2.d_2.a_2(lang).a()));
            return set;
        });
    }

    public Task<Void> a(f2.d_2 model) {
        return Task.run(() -> {
            downloaded.remove(model.e());
            return null;
        });
    }

    // Callers pass no Context, so the stand-in takes the process's Application from the framework.
    private static boolean onWifi() {
        ConnectivityManager cm = ActivityThread.currentApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
