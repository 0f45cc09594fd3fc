package com.google.mlkit.nl.translate;

/** Stand-in for the ML library's translator entry point; throws for a language without a word table. */
public class Translation {
    public static Translator getClient(TranslatorOptions options) {
        return new Translator(WordTables.pairs(options.source, options.target));
    }
}
