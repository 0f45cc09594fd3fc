package c2;

/** Stand-in (skeleton): language identification client factory. */
public class a_2 {
    public static c_2 a() { return new c_2(); }
}
