package f2;

import java.util.List;

/** Stand-in (skeleton): translation languages. */
public class c_2 {
    public static List<String> a() { return List.of(); }
}
