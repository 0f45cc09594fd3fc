package com.google.mlkit.nl.translate;

import java.util.List;

/** Stand-in for the ML library's list of translation languages: those with a word table. */
public class TranslateLanguage {
    public static List<String> getAllLanguages() { return WordTables.LANGS; }
}
