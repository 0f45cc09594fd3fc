package Z1;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.Callable;

/**
 * Stand-in for the task type that the on-device ML library returns (not served by any registry).
 * The stand-ins do their work at once, so a task has ended when it is returned: g runs its success
 * listener, or e its failure listener, as they are registered.
 */
public class Task<T> {
    private T result;
    private Exception error;

    /** Runs the work now and returns the ended task: its result, or what it threw. */
    public static <T> Task<T> run(Callable<T> work) {
        Task<T> task = new Task<>();
        try {
            task.result = work.call();
        } catch (Exception e) {
            task.error = e;
        }
        return task;
    }

    public Task<T> g(OnSuccessListener<? super T> l) {
        if (error == null) l.onSuccess(result);
        return this;
    }

    public Task<T> e(OnFailureListener l) {
        if (error != null) l.onFailure(error);
        return this;
    }
}
