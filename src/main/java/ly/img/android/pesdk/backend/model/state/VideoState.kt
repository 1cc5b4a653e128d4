/*
 * Shares playback state: current time, pending seek, duration and flags. The start, stop, seek and
 * next-frame calls only record values and dispatch events for listeners to act on.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class VideoState : StateObservable() {
  var presentationTimeInNanoseconds = 0L

  /** -1 when no seek is pending. */
  @Volatile
  var seekTimeInNanoseconds = -1L

  /** -1 while unknown. */
  var durationInNanoseconds = -1L
  /**
   * Set from outside this class; nothing here dispatches on change.
   */
  var hasNextFrame = false
  var keyFrame = false
  var isPlaying = false
    private set

  fun startVideo() {
    isPlaying = true
    dispatchEvent("VideoState.VIDEO_START")
  }

  fun stopVideo() {
    isPlaying = false
    dispatchEvent("VideoState.VIDEO_STOP")
  }

  fun seekStart() = dispatchEvent("VideoState.SEEK_START")

  fun seekStop() = dispatchEvent("VideoState.SEEK_STOP")

  fun seekTo(timeInNanoseconds: Long) {
    // Stored before dispatch so handlers can read the requested time.
    seekTimeInNanoseconds = timeInNanoseconds
    dispatchEvent("VideoState.REQUEST_SEEK")
  }

  fun requestNextFrame() = dispatchEvent("VideoState.REQUEST_NEXT_FRAME")
}
