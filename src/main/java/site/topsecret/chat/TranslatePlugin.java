/*
 * Each method turns one ML Kit Task into a resolve or reject of the JS call from that task's
 * success or failure listener. Translators are cached per source>target pair and reused across
 * translate calls. remove closes any cached pair that involves the deleted language, and
 * handleOnDestroy closes all of them along with the lazily created identifier. translate checks
 * the downloaded-model list on every call, so a missing pack is reported to JS, while download,
 * installed and remove manage packs explicitly.
 */
package site.topsecret.chat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Bridge Capacitor cho dịch và nhận diện ngôn ngữ trên máy. Bọc tác vụ bất đồng bộ thành Promise cho JS.
 */
@CapacitorPlugin(name = "Translate")
public class TranslatePlugin extends Plugin {

    /**
     * Keys are "source>target", for example "en>vi". Each translator stays open until remove or
     * handleOnDestroy closes it.
     */
    private final Map<String, Translator> translators = new HashMap<>();
    /**
     * Created on the first detect and reused afterwards. Nulled on destroy, so a later detect
     * builds a fresh one.
     */
    private LanguageIdentifier identifier;

    /**
     * wifiOnly defaults to true, so only an explicit false lets a download run without Wi-Fi.
     */
    private DownloadConditions conditions(PluginCall call) {
        DownloadConditions.Builder b = new DownloadConditions.Builder();
        if (call.getBoolean("wifiOnly", true)) b.requireWifi();
        return b.build();
    }

    @PluginMethod
    public void detect(PluginCall call) {
        String text = call.getString("text", "");
        try {
            if (identifier == null) identifier = LanguageIdentification.getClient();
            // The identifier's language code goes back to JS unchanged as "lang".
            identifier.identifyLanguage(text)
                    .addOnSuccessListener(lang -> {
                        JSObject ret = new JSObject();
                        ret.put("lang", lang);
                        call.resolve(ret);
                    })
                    .addOnFailureListener(e -> call.reject(String.valueOf(e.getMessage())));
        } catch (Exception e) {
            call.reject(String.valueOf(e.getMessage()));
        }
    }

    @PluginMethod
    public void download(PluginCall call) {
        String lang = call.getString("lang", "");
        try {
            // Resolves once the pack download completes and rejects with ML Kit's message on
            // failure. Exceptions thrown while building the model or starting the task reject
            // through the catch.
            RemoteModelManager.getInstance().download(new TranslateRemoteModel.Builder(lang).build(), conditions(call))
                    .addOnSuccessListener(v -> call.resolve())
                    .addOnFailureListener(e -> call.reject("Kh\u00f4ng t\u1ea3i \u0111\u01b0\u1ee3c g\u00f3i ng\u00f4n ng\u1eef: " + e.getMessage()));
        } catch (Exception e) {
            call.reject(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Resolves at once with no data and touches no model.
     */
    @PluginMethod
    public void ensureDefaults(PluginCall call) {
        // no-op
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Closing releases each translator, and clearing the map afterwards keeps translate from
        // reusing a closed one.
        for (Translator t : translators.values()) t.close();
        translators.clear();
        if (identifier != null) identifier.close();
        identifier = null;
        super.handleOnDestroy();
    }

    @PluginMethod
    public void installed(PluginCall call) {
        // Only language codes, such as "en", go back to JS under "installed".
        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class)
                .addOnSuccessListener(set -> {
                    JSArray arr = new JSArray();
                    for (TranslateRemoteModel m : set) arr.put(m.getLanguage());
                    JSObject ret = new JSObject();
                    ret.put("installed", arr);
                    call.resolve(ret);
                })
                .addOnFailureListener(e -> call.reject(String.valueOf(e.getMessage())));
    }

    @PluginMethod
    public void languages(PluginCall call) {
        JSArray arr = new JSArray();
        // Lists every language ML Kit supports, whether or not its pack is downloaded.
        for (String l : TranslateLanguage.getAllLanguages()) arr.put(l);
        JSObject ret = new JSObject();
        ret.put("all", arr);
        call.resolve(ret);
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String lang = call.getString("lang", "");
        // đóng các translator đang cache có liên quan rồi bỏ khỏi cache
        Iterator<Map.Entry<String, Translator>> it = translators.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Translator> e = it.next();
            // Matches only whole codes on either side: removing "vi" closes "en>vi" and "vi>fr"
            // but leaves "en>vie".
            if (e.getKey().startsWith(lang + ">") || e.getKey().endsWith(">" + lang)) {
                e.getValue().close();
                it.remove();
            }
        }
        // Cached translators are closed before the delete starts, whether or not the delete then
        // succeeds.
        RemoteModelManager.getInstance().deleteDownloadedModel(new TranslateRemoteModel.Builder(lang).build())
                .addOnSuccessListener(v -> call.resolve())
                .addOnFailureListener(e -> call.reject("Kh\u00f4ng x\u00f3a \u0111\u01b0\u1ee3c g\u00f3i ng\u00f4n ng\u1eef: " + e.getMessage()));
    }

    @PluginMethod
    public void translate(PluginCall call) {
        String text = call.getString("text", "");
        String source = call.getString("source", "");
        String target = call.getString("target", "");

        String key = source + ">" + target;
        Translator tr = translators.get(key);
        if (tr == null) {
            try {
                // The client is created and cached before the pack check, so a pair rejected for a
                // missing pack is reused once its packs are present. Any exception here rejects
                // with the unsupported-pair message and caches nothing.
                tr = Translation.getClient(new TranslatorOptions.Builder()
                        .setSourceLanguage(source).setTargetLanguage(target).build());
                translators.put(key, tr);
            } catch (Exception e) {
                call.reject("Kh\u00f4ng h\u1ed7 tr\u1ee3 c\u1eb7p ng\u00f4n ng\u1eef n\u00e0y");
                return;
            }
        }
        final Translator translator = tr;

        // Kiểm tra hai gói ngôn ngữ đã có trên máy chưa; chưa có thì nhắc tải.
        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class)
                .addOnSuccessListener(set -> {
                    Set<String> langs = new HashSet<>();
                    for (TranslateRemoteModel m : set) langs.add(m.getLanguage());
                    // Both codes must be among the downloaded packs. For en>vi with only "en"
                    // downloaded, the call rejects without ever reaching translate.
                    if (!langs.contains(source) || !langs.contains(target)) {
                        call.reject("Ch\u01b0a c\u00f3 g\u00f3i ng\u00f4n ng\u1eef tr\u00ean m\u00e1y. T\u1ea3i trong c\u00e0i \u0111\u1eb7t cu\u1ed9c tr\u00f2 chuy\u1ec7n.");
                        return;
                    }
                    // Translation starts only after the check passes, so the translator is never
                    // asked to work with a pack that is absent.
                    translator.translate(text)
                            .addOnSuccessListener(out -> {
                                JSObject ret = new JSObject();
                                ret.put("text", out);
                                call.resolve(ret);
                            })
                            .addOnFailureListener(e -> call.reject(String.valueOf(e.getMessage())));
                })
                .addOnFailureListener(e -> call.reject(String.valueOf(e.getMessage())));
    }
}
