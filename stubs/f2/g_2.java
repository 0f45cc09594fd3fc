package f2;

/** Stand-in for the ML library's translator options: b() the source language, c() the target. */
public class g_2 {
    final String source;
    final String target;

    g_2(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public static class a_2 {
        private String source;
        private String target;
        public a_2 b(String source) { this.source = source; return this; }
        public a_2 c(String target) { this.target = target; return this; }
        public g_2 a() { return new g_2(source, target); }
    }
}
