package Z1;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for the task type that the on-device ML library returns (not served by any registry).
 * Runs the success or failure listeners registered with g/e once the task ends, or at registration
 * when it has already ended.
 */
public class Task<T> {
    private boolean done;
    private T result;
    private Exception error;
    private final List<OnSuccessListener<? super T>> onSuccess = new ArrayList<>();
    private final List<OnFailureListener> onFailure = new ArrayList<>();

    /** Runs the work now and returns the ended task: its result, or what it threw. */
    public static <T> Task<T> run(Callable<T> work) {
        Task<T> task = new Task<>();
        try {
            task.finish(work.call(), null);
        } catch (Exception e) {
            task.finish(null, e);
        }
        return task;
    }

    public Task<T> g(OnSuccessListener<? super T> l) {
        synchronized (this) {
            if (!done) {
                onSuccess.add(l);
                return this;
            }
        }
        if (error == null) l.onSuccess(result);
        return this;
    }

    public Task<T> e(OnFailureListener l) {
        synchronized (this) {
            if (!done) {
                onFailure.add(l);
                return this;
            }
        }
        if (error != null) l.onFailure(error);
        return this;
    }

    /** Ends the task once and runs the listeners registered so far. */
    public void finish(T value, Exception failure) {
        synchronized (this) {
            if (done) return;
            done = true;
            result = value;
            error = failure;
        }
        if (failure == null) for (OnSuccessListener<? super T> l : onSuccess) l.onSuccess(value);
        else for (OnFailureListener l : onFailure) l.onFailure(failure);
    }
}
