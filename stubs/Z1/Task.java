package Z1;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/** Stand-in (skeleton): the task type returned by the on-device ML stand-ins. */
public class Task<T> {
    public Task<T> g(OnSuccessListener<? super T> l) { return this; }
    public Task<T> e(OnFailureListener l) { return this; }
}
