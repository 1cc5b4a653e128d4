/*
 * Declares the synchronous callback whose name and Object parameter match what $EventSet.callEvent
 * looks up for this event.
 */
package ly.img.android.events;

public class $EventCall_EditorShowState_RESUME {
    public interface Synchrony<T> {
        void $callEvent_EditorShowState_RESUME(T $this);
    }
}
