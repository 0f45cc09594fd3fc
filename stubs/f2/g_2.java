package f2;

/** Stand-in (skeleton): translator options. */
public class g_2 {
    public static class a_2 {
        public a_2 b(String source) { return this; }
        public a_2 c(String target) { return this; }
        public g_2 a() { return new g_2(); }
    }
}
