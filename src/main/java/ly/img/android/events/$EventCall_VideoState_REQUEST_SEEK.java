/*
 * Declares the worker-thread callback whose name and Object parameter match what
 * $EventSet.callEvent looks up for this event.
 */
package ly.img.android.events;

public class $EventCall_VideoState_REQUEST_SEEK {
    public interface WorkerThread<T> {
        void $callEvent_VideoState_REQUEST_SEEK_WORKER_THREAD(T $this);
    }
}
