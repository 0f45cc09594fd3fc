package com.google.mlkit.nl.languageid;

/** Stand-in for the ML library's language identification entry point: getClient() gives a new identifier. */
public class LanguageIdentification {
    public static LanguageIdentifier getClient() { return new LanguageIdentifier(); }
}
