package Z1;

/** Stand-in (skeleton): download conditions. */
public class b_2 {
    public static class a_2 {
        public a_2 b() { return this; }
        public b_2 a() { return new b_2(); }
    }
}
