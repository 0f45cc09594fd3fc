/*
 * Runs the detection on the calling thread, so each task has ended when it is returned. ML Kit
 * instead finishes the task in the background.
 */
package com.google.mlkit.nl.languageid;

import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObjectFactory;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.base.Optional;

/**
 * Stand-in for the ML library's language identifier: hands on to optimaize language-detector and
 * answers the language code, or "und" when it is unsure.
 */
public class LanguageIdentifier {
    private LanguageDetector detector;
    private TextObjectFactory texts;
    private boolean closed;

    public Task<String> identifyLanguage(String text) {
        return Tasks.call(Runnable::run, () -> {
            if (closed) throw new IllegalStateException("language identifier closed");
            if (detector == null) {
                // The built-in profiles load on first use.
                detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                        .withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
                texts = CommonTextObjectFactories.forDetectingShortCleanText();
            }
            Optional<LdLocale> lang = detector.detect(texts.forText(text));
            return lang.isPresent() ? lang.get().getLanguage() : "und";
        });
    }

    public void close() {
        closed = true;
        detector = null;
    }
}
