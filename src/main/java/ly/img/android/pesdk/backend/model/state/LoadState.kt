/*
 * Classifies a source Uri as an image, a video or broken, on the caller's thread. For a video, it
 * hands the duration to VideoState.
 */
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class LoadState : StateObservable() {
  enum class SourceType { UNKNOWN, IMAGE, VIDEO, BROKEN }

  var sourceType = SourceType.UNKNOWN
    private set

  /**
   * Volatile so other threads see readiness once it is set, after sourceType.
   */
  @Volatile
  var isSourceInfoReady = false
    private set

  /** IMAGE when the source decodes as an image, VIDEO when it holds a video track, else BROKEN. */
  internal fun readSourceInfo(uri: Uri?) {
    sourceType = when {
      uri == null -> SourceType.BROKEN
      // Tries an image first, by decoding only its bounds; anything else is probed as video.
      ImageSource.create(uri).size != null -> SourceType.IMAGE
      else -> with(VideoSource.create(uri)) {
        if (hasVideoTrack) {
          // Duration is read before release, and the lazy value keeps it.
          stateHandler.getStateModel(VideoState::class.java).durationInNanoseconds = durationInNanoseconds
          release()
          SourceType.VIDEO
        } else {
          SourceType.BROKEN
        }
      }
    }
    // Set last, and also for BROKEN, so readers know the classification has finished.
    isSourceInfoReady = true
  }
}
