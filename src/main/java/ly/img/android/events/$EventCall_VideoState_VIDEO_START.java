/*
 * Declares the worker-thread callback whose name and Object parameter match what
 * $EventSet.callEvent looks up for this event.
 */
package ly.img.android.events;

public class $EventCall_VideoState_VIDEO_START {
    public interface WorkerThread<T> {
        void $callEvent_VideoState_VIDEO_START_WORKER_THREAD(T $this);
    }
}
