/*
 * Each translate task runs on the calling thread and has ended when it is returned, unlike ML
 * Kit's background tasks.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ML library's on-device translator: translates word by word from the word tables,
 * longest table entry first (so "cảm ơn" is one word), leaving unknown words and punctuation as they are.
 */
public class Translator {
    private final Map<String, String> words;
    private final List<String> longestFirst;
    private boolean closed;

    Translator(Map<String, String> words) {
        this.words = words;
        longestFirst = new ArrayList<>(words.keySet());
        longestFirst.sort(Comparator.comparingInt(String::length).reversed());
    }

    public Task<String> translate(String text) {
        return Tasks.call(Runnable::run, () -> {
            if (closed) throw new IllegalStateException("translator closed");
            StringBuilder out = new StringBuilder();
            int i = 0;
            while (i < text.length()) {
                if (!Character.isLetter(text.charAt(i))) {
                    out.append(text.charAt(i++));
                    continue;
                }
                String hit = null;
                for (String w : longestFirst) {
                    int end = i + w.length();
                    // A match ignores case and needs a non-letter or the end of the text after it,
                    // so "Cats" stays as written.
                    if (text.regionMatches(true, i, w, 0, w.length())
                            && (end == text.length() || !Character.isLetter(text.charAt(end)))) {
                        hit = w;
                        break;
                    }
                }
                int end = i;
                if (hit != null) {
                    out.append(words.get(hit));
                    end += hit.length();
                } else {
                    while (end < text.length() && Character.isLetter(text.charAt(end))) end++;
                    out.append(text, i, end);
                }
                i = end;
            }
            return out.toString();
        });
    }

    public void close() { closed = true; }
}
