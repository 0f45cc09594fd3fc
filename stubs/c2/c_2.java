package c2;

/** Stand-in (skeleton): language identifier. */
public class c_2 {
    public Z1.Task<String> S(String text) { return new Z1.Task<>(); }
    public void close() {}
}
