package Z1;

import java.util.Set;

/** Stand-in (skeleton): the model manager. */
public class d_2 {
    public static d_2 d() { return new d_2(); }
    public Task<Void> b(f2.d_2 model, b_2 conditions) { return new Task<>(); }
    public <T> Task<Set<T>> c(Class<T> type) { return new Task<>(); }
    public Task<Void> a(f2.d_2 model) { return new Task<>(); }
}
