/*
 * The language order in LANGS is the column order of ROWS. pairs builds a new map on each call,
 * with column f as keys and column t as values, so pairs("en", "fr") maps "thank you" to "merci".
 */
package com.google.mlkit.nl.translate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The translation stand-in's data: a small word table per language (en, fr, vi), one row per meaning.
 * Kept as Java data because stubs/ is a source root only.
 */
final class WordTables {
    static final List<String> LANGS = List.of("en", "fr", "vi");

    private static final String[][] ROWS = {
        {"hello", "bonjour", "xin chào"},
        {"goodbye", "au revoir", "tạm biệt"},
        {"yes", "oui", "vâng"},
        {"no", "non", "không"},
        {"thank you", "merci", "cảm ơn"},
        {"please", "s'il vous plaît", "làm ơn"},
        {"I", "je", "tôi"},
        {"you", "tu", "bạn"},
        {"we", "nous", "chúng tôi"},
        {"he", "il", "anh ấy"},
        {"she", "elle", "cô ấy"},
        {"friend", "ami", "bạn bè"},
        {"love", "aime", "yêu"},
        {"family", "famille", "gia đình"},
        {"water", "eau", "nước"},
        {"food", "nourriture", "thức ăn"},
        {"rice", "riz", "cơm"},
        {"coffee", "café", "cà phê"},
        {"tea", "thé", "trà"},
        {"house", "maison", "nhà"},
        {"school", "école", "trường học"},
        {"book", "livre", "sách"},
        {"cat", "chat", "mèo"},
        {"dog", "chien", "chó"},
        {"day", "jour", "ngày"},
        {"night", "nuit", "đêm"},
        {"today", "aujourd'hui", "hôm nay"},
        {"tomorrow", "demain", "ngày mai"},
        {"yesterday", "hier", "hôm qua"},
        {"morning", "matin", "buổi sáng"},
        {"good", "bon", "tốt"},
        {"bad", "mauvais", "xấu"},
        {"big", "grand", "lớn"},
        {"small", "petit", "nhỏ"},
        {"new", "nouveau", "mới"},
        {"beautiful", "beau", "đẹp"},
        {"happy", "heureux", "vui"},
        {"eat", "manger", "ăn"},
        {"drink", "boire", "uống"},
        {"go", "aller", "đi"},
        {"come", "venir", "đến"},
        {"see", "voir", "thấy"},
        {"know", "savoir", "biết"},
        {"want", "vouloir", "muốn"},
        {"is", "est", "là"},
        {"and", "et", "và"},
        {"with", "avec", "với"},
        {"very", "très", "rất"},
        {"where", "où", "ở đâu"},
        {"what", "quoi", "gì"},
        {"when", "quand", "khi nào"},
        {"why", "pourquoi", "tại sao"},
        {"how", "comment", "thế nào"},
        {"name", "nom", "tên"},
        {"time", "temps", "thời gian"},
        {"money", "argent", "tiền"},
        {"phone", "téléphone", "điện thoại"},
        {"message", "message", "tin nhắn"},
        {"work", "travail", "công việc"},
    };

    /** Source word to target word; throws for a language without a table. */
    static Map<String, String> pairs(String from, String to) {
        int f = LANGS.indexOf(from), t = LANGS.indexOf(to);
        if (f < 0 || t < 0) throw new IllegalArgumentException("no word table for " + (f < 0 ? from : to));
        Map<String, String> words = new HashMap<>();
        for (String[] row : ROWS) words.put(row[f], row[t]);
        return words;
    }
}
