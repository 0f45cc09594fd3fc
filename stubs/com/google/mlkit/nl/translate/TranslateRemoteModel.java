package com.google.mlkit.nl.translate;

/** Stand-in for the ML library's translation model of one language, named by its language code. */
public class TranslateRemoteModel {
    private final String language;
    TranslateRemoteModel(String language) { this.language = language; }
    public String getLanguage() { return language; }
    public static class Builder {
        private final String language;
        public Builder(String language) { this.language = language; }
        public TranslateRemoteModel build() { return new TranslateRemoteModel(language); }
    }
}
