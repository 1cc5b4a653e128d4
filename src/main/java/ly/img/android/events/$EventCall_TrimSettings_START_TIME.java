/*
 * Declares the worker-thread callback whose name and Object parameter match what
 * $EventSet.callEvent looks up for this event.
 */
package ly.img.android.events;

public class $EventCall_TrimSettings_START_TIME {
    public interface WorkerThread<T> {
        void $callEvent_TrimSettings_START_TIME_WORKER_THREAD(T $this);
    }
}
