/*
 * Holds the trim range and the mute flag. Every assignment, even of an equal value, dispatches the
 * event named after the property, through this model's StateHandler.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class TrimSettings : StateObservable() {
  var startTimeInNanoseconds = 0L
    set(value) {
      field = value
      dispatchEvent("TrimSettings.START_TIME")
    }

  /** -1 trims nothing from the end of the video. */
  var endTimeInNanoseconds = -1L
    set(value) {
      field = value
      dispatchEvent("TrimSettings.END_TIME")
    }

  var isMuted = false
    set(value) {
      field = value
      dispatchEvent("TrimSettings.MUTE_STATE")
    }
}
