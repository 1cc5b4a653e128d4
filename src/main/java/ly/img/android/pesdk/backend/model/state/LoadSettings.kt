/*
 * Setting the source synchronously has LoadState inspect it, on the thread that sets it.
 */
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class LoadSettings : StateObservable() {
  var source: Uri? = null
    set(value) {
      field = value
      stateHandler.getStateModel(LoadState::class.java).readSourceInfo(value)
    }
}
