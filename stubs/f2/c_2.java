package f2;

import java.util.List;

/** Stand-in for the ML library's list of translation languages: those with a word table. */
public class c_2 {
    public static List<String> a() { return WordTables.LANGS; }
}
