/*
 * Routes state-manager events to the matching callbacks on a RoxLoadOperation, split into
 * synchronous and worker-thread groups whose event names the three getters expose. Most handlers
 * forward straight to one method on the operation. The three trim-range events (start time, end
 * time and the replay in add) all pass the current TrimSettings model to onVideoRangeChanged.
 * Export completion is not delivered directly: it is queued on a shared TimeOutObject field with a
 * delay argument of 1000.
 */
package ly.img.android.pesdk.backend.operator.rox;

import ly.img.android.events.$EventCall_EditorSaveState_EXPORT_DONE;
import ly.img.android.events.$EventCall_EditorSaveState_EXPORT_START;
import ly.img.android.events.$EventCall_EditorShowState_IMAGE_RECT;
import ly.img.android.events.$EventCall_EditorShowState_PAUSE;
import ly.img.android.events.$EventCall_EditorShowState_RESUME;
import ly.img.android.events.$EventCall_TrimSettings_END_TIME;
import ly.img.android.events.$EventCall_TrimSettings_MUTE_STATE;
import ly.img.android.events.$EventCall_TrimSettings_START_TIME;
import ly.img.android.events.$EventCall_VideoState_REQUEST_NEXT_FRAME;
import ly.img.android.events.$EventCall_VideoState_REQUEST_SEEK;
import ly.img.android.events.$EventCall_VideoState_SEEK_START;
import ly.img.android.events.$EventCall_VideoState_SEEK_STOP;
import ly.img.android.events.$EventCall_VideoState_VIDEO_START;
import ly.img.android.events.$EventCall_VideoState_VIDEO_STOP;
import ly.img.android.pesdk.backend.model.state.TrimSettings;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.TimeOutObject;

/**
 * Delivers the state manager events to the matching callbacks in {@link RoxLoadOperation}
 * and manages the delayed (timeout) deliveries.
 */
@Deprecated
public class $RoxLoadOperation_EventAccessor
    extends $EventSet
    implements
    $EventCall_VideoState_VIDEO_STOP.WorkerThread<RoxLoadOperation>,
    $EventCall_TrimSettings_END_TIME.WorkerThread<RoxLoadOperation>,
    $EventCall_TrimSettings_MUTE_STATE.Synchrony<RoxLoadOperation>,
    $EventCall_VideoState_SEEK_START.WorkerThread<RoxLoadOperation>,
    $EventCall_VideoState_REQUEST_SEEK.WorkerThread<RoxLoadOperation>,
    $EventCall_EditorShowState_RESUME.Synchrony<RoxLoadOperation>,
    $EventCall_EditorShowState_IMAGE_RECT.WorkerThread<RoxLoadOperation>,
    $EventCall_VideoState_REQUEST_NEXT_FRAME.Synchrony<RoxLoadOperation>,
    $EventCall_EditorSaveState_EXPORT_DONE.WorkerThread<RoxLoadOperation>,
    $EventCall_EditorShowState_PAUSE.Synchrony<RoxLoadOperation>,
    $EventCall_VideoState_VIDEO_START.WorkerThread<RoxLoadOperation>,
    $EventCall_VideoState_SEEK_STOP.WorkerThread<RoxLoadOperation>,
    $EventCall_EditorSaveState_EXPORT_START.WorkerThread<RoxLoadOperation>,
    $EventCall_TrimSettings_START_TIME.WorkerThread<RoxLoadOperation>
{

    /**
     * Events delivered synchronously; each name matches a Synchrony interface above and a
     * $callEvent method without the WORKER_THREAD suffix.
     */
    private static final String[] synchronyEventNames = {
        "TrimSettings.MUTE_STATE",
        "EditorShowState.RESUME",
        "VideoState.REQUEST_NEXT_FRAME",
        "EditorShowState.PAUSE",};
    /**
     * No events are delivered on the main thread, so this stays empty.
     */
    private static final String[] mainThreadEventNames = {};
    /**
     * All ten names here match a WorkerThread interface above and a $callEvent method ending in
     * WORKER_THREAD.
     */
    private static final String[] workerThreadEventNames = {
        "VideoState.VIDEO_STOP",
        "TrimSettings.END_TIME",
        "VideoState.SEEK_START",
        "VideoState.REQUEST_SEEK",
        "EditorShowState.IMAGE_RECT",
        "EditorSaveState.EXPORT_DONE",
        "VideoState.VIDEO_START",
        "VideoState.SEEK_STOP",
        "EditorSaveState.EXPORT_START",
        "TrimSettings.START_TIME",
    };

    public $RoxLoadOperation_EventAccessor() {}

    @Override
    public synchronized void add(Object rawObject) {
        // The cast runs before super.add, so an object of the wrong type throws ClassCastException
        // and is never registered.
        RoxLoadOperation object = (RoxLoadOperation)rawObject;
        super.add(object);

        //region Simulate events that is sent before this item is added to the stateManager
        if (initStates.contains("TrimSettings.START_TIME") || initStates.contains("TrimSettings.END_TIME")) {
            // initStates holds events already sent before this object joined. If either trim
            // boundary fired, the range callback runs once here with the current TrimSettings, so
            // the operation does not wait for the next trim change. If both fired, it still runs
            // only once.
            object.onVideoRangeChanged(getStateModel(TrimSettings.class));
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

    @Override
    public void $callEvent_VideoState_VIDEO_STOP_WORKER_THREAD(RoxLoadOperation $this) {
        $this.onVideoStop();
    }

    @Override
    public void $callEvent_TrimSettings_END_TIME_WORKER_THREAD(RoxLoadOperation $this) {
        // End-time changes pass the whole TrimSettings model, as start-time changes do, so one
        // callback handles both boundaries.
        $this.onVideoRangeChanged(getStateModel(TrimSettings.class));
    }

    @Override
    public void $callEvent_TrimSettings_MUTE_STATE(RoxLoadOperation $this) {
        // Mute changes are delivered synchronously, unlike the trim-range events.
        $this.onMuteToggle();
    }

    @Override
    public void $callEvent_VideoState_SEEK_START_WORKER_THREAD(RoxLoadOperation $this) {
        $this.onVideoSeekStart();
    }

    @Override
    public void $callEvent_VideoState_REQUEST_SEEK_WORKER_THREAD(RoxLoadOperation $this) {
        $this.onVideoSeek();
    }

    @Override
    public void $callEvent_EditorShowState_RESUME(RoxLoadOperation $this) {
        $this.editorResume();
    }

    @Override
    public void $callEvent_EditorShowState_IMAGE_RECT_WORKER_THREAD(RoxLoadOperation $this) {
        // A new image rect leads to a texture upload on the worker thread.
        $this.uploadImageToTexture();
    }

    @Override
    public void $callEvent_VideoState_REQUEST_NEXT_FRAME(RoxLoadOperation $this) {
        // Synchronous, so the next export frame is requested in the same call that raised the
        // event.
        $this.onVideoExportRequestNextFrame();
    }

    //region Manage setTimeout stuff
    private TimeOutObject<RoxLoadOperation> onVideoExportDone = new TimeOutObject<RoxLoadOperation>()
        .setCallback(new TimeOutObject.Callback<RoxLoadOperation>() {
            @Override
            public void onTimeOut(RoxLoadOperation $this) {
                // Runs only when the timeout set in the EXPORT_DONE handler fires, not when the
                // event arrives.
                $this.onVideoExportDone();
            }
        });
    //endregion
    @Override
    public void $callEvent_EditorSaveState_EXPORT_DONE_WORKER_THREAD(RoxLoadOperation $this) {
        // Schedules onVideoExportDone through the shared TimeOutObject rather than calling it now.
        // The call runs later through onTimeOut above, with this $this as its argument.
        onVideoExportDone.setTimeOut(1000, $this);
    }

    @Override
    public void $callEvent_EditorShowState_PAUSE(RoxLoadOperation $this) {
        $this.editorPause();
    }

    @Override
    public void $callEvent_VideoState_VIDEO_START_WORKER_THREAD(RoxLoadOperation $this) {
        $this.onVideoStart();
    }

    @Override
    public void $callEvent_VideoState_SEEK_STOP_WORKER_THREAD(RoxLoadOperation $this) {
        $this.onVideoSeekStop();
    }

    @Override
    public void $callEvent_EditorSaveState_EXPORT_START_WORKER_THREAD(RoxLoadOperation $this) {
        // Export start gets the current TrimSettings so the operation knows the range to export.
        $this.onVideoExportStarts(getStateModel(TrimSettings.class));
    }

    @Override
    public void $callEvent_TrimSettings_START_TIME_WORKER_THREAD(RoxLoadOperation $this) {
        // Start-time changes use the same range callback as end-time changes and the replay in
        // add.
        $this.onVideoRangeChanged(getStateModel(TrimSettings.class));
    }
}
