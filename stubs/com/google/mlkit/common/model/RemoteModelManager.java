package com.google.mlkit.common.model;

import android.app.ActivityThread;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Stand-in for the ML library's model manager (one instance): keeps which translation language packs
 * are downloaded, in memory for the life of the process. A download succeeds for a language that
 * has a word table, and, when the conditions ask for Wi-Fi, only on a Wi-Fi network. Its tasks run
 * the work at once, so each has ended when it is returned.
 */
public class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();
    private final Set<String> downloaded = new ConcurrentSkipListSet<>();

    public static RemoteModelManager getInstance() { return INSTANCE; }

    public Task<Void> download(TranslateRemoteModel model, DownloadConditions conditions) {
        return Tasks.call(Runnable::run, () -> {
            if (!TranslateLanguage.getAllLanguages().contains(model.getLanguage())) {
                throw new IllegalArgumentException("no language pack for " + model.getLanguage());
            }
            if (conditions.isWifiRequired() && !onWifi()) throw new IllegalStateException("waiting for Wi-Fi");
            downloaded.add(model.getLanguage());
            return null;
        });
    }

    /** The downloaded models; modelType must be the translation model class. */
    public <T> Task<Set<T>> getDownloadedModels(Class<T> modelType) {
        return Tasks.call(Runnable::run, () -> {
            Set<T> set = new LinkedHashSet<>();
            for (String lang : downloaded) set.add(modelType.cast(new TranslateRemoteModel.Builder(lang).build()));
            return set;
        });
    }

    public Task<Void> deleteDownloadedModel(TranslateRemoteModel model) {
        return Tasks.call(Runnable::run, () -> {
            downloaded.remove(model.getLanguage());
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
