/*
 * Declares the synchronous callback whose name and Object parameter match what $EventSet.callEvent
 * looks up for this event.
 */
package ly.img.android.events;

public class $EventCall_TrimSettings_MUTE_STATE {
    public interface Synchrony<T> {
        void $callEvent_TrimSettings_MUTE_STATE(T $this);
    }
}
