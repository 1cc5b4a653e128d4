/*
 * Tracks whether an export is running, setting the flag before each event so listeners read the
 * new value.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class EditorSaveState : StateObservable() {
  var isInExportMode = false
    private set

  fun notifyExportStart() {
    isInExportMode = true
    dispatchEvent("EditorSaveState.EXPORT_START")
  }

  fun notifyExportDone() {
    isInExportMode = false
    dispatchEvent("EditorSaveState.EXPORT_DONE")
  }
}
