package f2;

/** Stand-in for the ML library's translation model of one language, named by its language code. */
public class d_2 {
    private final String lang;
    d_2(String lang) { this.lang = lang; }
    public String e() { return lang; }
    public static class a_2 {
        private final String lang;
        public a_2(String lang) { this.lang = lang; }
        public d_2 a() { return new d_2(lang); }
    }
}
