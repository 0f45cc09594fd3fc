package f2;

/** Stand-in for the ML library's translator factory; throws for a language without a word table. */
public class e_2 {
    public static f_2 a(g_2 options) { return new f_2(WordTables.pairs(options.source, options.target)); }
}
