/*
 * Declares the worker-thread callback whose name and Object parameter match what
 * $EventSet.callEvent looks up for this event.
 */
package ly.img.android.events;

public class $EventCall_EditorShowState_IMAGE_RECT {
    public interface WorkerThread<T> {
        void $callEvent_EditorShowState_IMAGE_RECT_WORKER_THREAD(T $this);
    }
}
