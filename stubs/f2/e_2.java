package f2;

/** Stand-in (skeleton): translator factory. */
public class e_2 {
    public static f_2 a(g_2 options) { return new f_2(); }
}
