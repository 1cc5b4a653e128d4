/*
 * Reads metadata, frames and sync-frame positions of a video Uri. The frame decoder
 * (MediaMetadataRetriever) and the extractor are each made on first use and dropped by release,
 * after which the next call makes them again. Duration and frame count are cached once read. The
 * top-level extract and firstTrack helpers open a short-lived extractor; AudioSource and
 * hasVideoTrack also use them.
 */
package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.IOException
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** A video behind a Uri: its duration, frames and sync frames. */
class VideoSource private constructor(val uri: Uri) {
  enum class SOURCE_TYPE { EMPTY, URI }

  /**
   * EMPTY only when the Uri equals Uri.EMPTY.
   */
  val sourceType = if (uri == Uri.EMPTY) SOURCE_TYPE.EMPTY else SOURCE_TYPE.URI

  private var retriever: MediaMetadataRetriever? = null
  private var extractor: MediaExtractor? = null

  /**
   * Opens a new extractor on each read; false when the Uri can't be read.
   */
  val hasVideoTrack: Boolean
    get() = uri.extract { firstTrack("video/") != null } ?: false

  /**
   * Metadata is in milliseconds, so e.g. 10_000 becomes 10_000_000_000 ns; a missing value gives
   * 0, and the value is kept after release.
   */
  val durationInNanoseconds: Long by lazy { metadata(MediaMetadataRetriever.METADATA_KEY_DURATION) * 1_000_000 }

  val frameCount: Int by lazy { metadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT).toInt() }

  /** One frame lasts the duration over the frame count. */
  val frameDurationInNanoseconds: Long
    get() = durationInNanoseconds / frameCount

  /** The frame that starts at the time. */
  @Synchronized
  fun getFrameAt(timeInNanoseconds: Long): Bitmap? =
      retriever().getFrameAtTime(timeInNanoseconds / 1000, MediaMetadataRetriever.OPTION_CLOSEST)

  /** Whether the frame at the time is a sync frame: the previous sync frame lands on it. */
  @Synchronized
  fun isKeyFrame(timeInNanoseconds: Long): Boolean {
    // Made on first use, with the first video track selected if there is one.
    val extractor = extractor ?: MediaExtractor().also {
      it.setDataSource(StateHandler.appContext, uri, null)
      it.firstTrack("video/")?.let(it::selectTrack)
      extractor = it
    }
    extractor.seekTo(timeInNanoseconds / 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
    // Compares in microseconds; e.g. asking about 2_000_000 µs when the previous sync frame is at
    // 1_500_000 µs gives false.
    return extractor.sampleTime == timeInNanoseconds / 1000
  }

  /** Releases the frame decoder and the extractor; the next call makes them again. */
  @Synchronized
  fun release() {
    retriever?.release()
    retriever = null
    extractor?.release()
    extractor = null
  }

  /**
   * A missing key yields 0.
   */
  private fun metadata(key: Int): Long = retriever().extractMetadata(key)?.toLong() ?: 0

  @Synchronized
  private fun retriever() = retriever ?: MediaMetadataRetriever().also {
    it.setDataSource(StateHandler.appContext, uri)
    retriever = it
  }

  companion object {
    @JvmStatic
    fun create(uri: Uri) = VideoSource(uri)
  }
}

/** Runs block on a MediaExtractor of this Uri; null when the Uri can't be read as media. */
internal fun <T> Uri.extract(block: MediaExtractor.() -> T): T? {
  // A new extractor each call, released in finally whether block succeeds or throws.
  val extractor = MediaExtractor()
  return try {
    extractor.setDataSource(StateHandler.appContext, this, null)
    extractor.block()
  } catch (e: IOException) {
    null
  } finally {
    extractor.release()
  }
}

/** The index of the first track whose mime type starts with prefix, or null. */
internal fun MediaExtractor.firstTrack(prefix: String): Int? =
    (0 until trackCount).firstOrNull { getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true }
