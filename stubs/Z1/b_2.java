package Z1;

/** Stand-in for the ML library's model download conditions: a_2.b() asks for Wi-Fi. */
public class b_2 {
    final boolean wifi;

    b_2(boolean wifi) { this.wifi = wifi; }

    public static class a_2 {
        private boolean wifi;
        public a_2 b() { wifi = true; return this; }
        public b_2 a() { return new b_2(wifi); }
    }
}
