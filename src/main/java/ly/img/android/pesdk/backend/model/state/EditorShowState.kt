/*
 * Holds what the editor view shows. Assigning imageRect dispatches IMAGE_RECT on every set, even
 * for an equal value. onPause and onResume only dispatch events; the two flags dispatch nothing.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Rect
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class EditorShowState : StateObservable() {
  var isPausedForPermissionRequest = false
  var isFinishingNow = false

  /** The rect that the image is shown in. */
  var imageRect = Rect()
    set(value) {
      field = value
      dispatchEvent("EditorShowState.IMAGE_RECT")
    }

  fun onPause() = dispatchEvent("EditorShowState.PAUSE")

  fun onResume() = dispatchEvent("EditorShowState.RESUME")
}
