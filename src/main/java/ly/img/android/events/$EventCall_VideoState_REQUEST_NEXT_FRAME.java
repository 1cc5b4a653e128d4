/*
 * Declares the synchronous callback whose name and Object parameter match what $EventSet.callEvent
 * looks up for this event.
 */
package ly.img.android.events;

public class $EventCall_VideoState_REQUEST_NEXT_FRAME {
    public interface Synchrony<T> {
        void $callEvent_VideoState_REQUEST_NEXT_FRAME(T $this);
    }
}
