/*
 * Builder passes the codes along without checks, and Translation.getClient rejects them later.
 */
package com.google.mlkit.nl.translate;

/** Stand-in for the ML library's translator options: the source and the target language. */
public class TranslatorOptions {
    final String source;
    final String target;

    TranslatorOptions(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public static class Builder {
        private String source;
        private String target;
        public Builder setSourceLanguage(String source) { this.source = source; return this; }
        public Builder setTargetLanguage(String target) { this.target = target; return this; }
        public TranslatorOptions build() { return new TranslatorOptions(source, target); }
    }
}
