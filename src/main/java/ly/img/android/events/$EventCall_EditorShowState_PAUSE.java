/*
 * Declares the synchronous callback whose name and Object parameter match what $EventSet.callEvent
 * looks up for this event.
 */
package ly.img.android.events;

public class $EventCall_EditorShowState_PAUSE {
    public interface Synchrony<T> {
        void $callEvent_EditorShowState_PAUSE(T $this);
    }
}
