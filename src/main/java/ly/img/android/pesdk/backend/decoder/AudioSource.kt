/*
 * Reads the sample rate, channels and bit rate from the first audio track of a Uri, defaulting
 * each to 0.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaFormat
import android.net.Uri

/** The audio behind a Uri, described by the format of its first audio track. */
class AudioSource(uri: Uri) {
  /**
   * Read once when constructed; null when the Uri can't be opened or has no audio track.
   */
  private val format: MediaFormat? = uri.extract { firstTrack("audio/")?.let { getTrackFormat(it) } }

  fun getSampleRate() = value(MediaFormat.KEY_SAMPLE_RATE)

  fun getChannelCount() = value(MediaFormat.KEY_CHANNEL_COUNT)

  fun getChannelMode() = value(MediaFormat.KEY_CHANNEL_MASK)

  fun getBitRate() = value(MediaFormat.KEY_BIT_RATE)

  /** The value of the key, or 0 when the track or the key is missing. */
  private fun value(key: String) = format?.getInteger(key, 0) ?: 0
}
