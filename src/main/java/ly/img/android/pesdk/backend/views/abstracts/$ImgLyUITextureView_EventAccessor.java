package ly.img.android.pesdk.backend.views.abstracts;

import ly.img.android.events.$EventCall_EditorShowState_RESUME;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.TimeOutObject;

/**
 * Delivers the state manager events to the matching callbacks in {@link ImgLyUITextureView}
 * and manages the delayed (timeout) deliveries.
 */
@Deprecated
public class $ImgLyUITextureView_EventAccessor
    extends $EventSet
    implements
    $EventCall_EditorShowState_RESUME.Synchrony<ImgLyUITextureView>
{

    /**
     * RESUME is the only event this view listens to.
     */
    private static final String[] synchronyEventNames = {
        "EditorShowState.RESUME",};
    private static final String[] mainThreadEventNames = {};
    private static final String[] workerThreadEventNames = {};

    public $ImgLyUITextureView_EventAccessor() {}

    @Override
    public synchronized void add(Object rawObject) {
        // Any other type fails here before it is registered.
        ImgLyUITextureView object = (ImgLyUITextureView)rawObject;
        super.add(object);

        //region Simulate events that is sent before this item is added to the stateManager
        if (initStates.contains("EditorShowState.RESUME")) {
            // A RESUME sent before registration is replayed through the same timeout as a live
            // RESUME, not called directly.
            onEditorResume.setTimeOut(1000, object);
        }
        //endregion
    }

    @Override
    public String[] getSynchronyEventNames() {
        return synchronyEventNames;
    }

    @Override
    public String[] getMainThreadEventNames() {
        return mainThreadEventNames;
    }

    @Override
    public String[] getWorkerThreadEventNames() {
        return workerThreadEventNames;
    }

    //region Manage setTimeout stuff
    private TimeOutObject<ImgLyUITextureView> onEditorResume = new TimeOutObject<ImgLyUITextureView>()
        .setCallback(new TimeOutObject.Callback<ImgLyUITextureView>() {
            @Override
            public void onTimeOut(ImgLyUITextureView $this) {
                $this.onEditorResume$pesdk_backend_core_release();
            }
        });
    //endregion
    @Override
    public void $callEvent_EditorShowState_RESUME(ImgLyUITextureView $this) {
        // RESUME is registered as a synchrony event, yet the handler only runs later from the
        // timeout callback.
        onEditorResume.setTimeOut(1000, $this);
    }
}
