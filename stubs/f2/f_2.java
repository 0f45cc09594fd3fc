package f2;

/** Stand-in (skeleton): translator. */
public class f_2 {
    public Z1.Task<String> Q(String text) { return new Z1.Task<>(); }
    public void close() {}
}
