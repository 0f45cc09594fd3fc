package c2;

/** Stand-in for the ML library's language identification factory: a_2.a() gives a new identifier. */
public class a_2 {
    public static c_2 a() { return new c_2(); }
}
