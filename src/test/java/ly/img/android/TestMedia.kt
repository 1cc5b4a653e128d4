/*
 * Fixtures shared by the tests and the example. idle() syncs the StateHandler worker and the main
 * Looper clock. writeImage writes a real PNG through ImageIO. registerVideo writes no file; it
 * registers one URI with the metadata retriever, extractor and player shadows, so frame grabs,
 * tracks and playback agree on one second and ten frames. registerAvcEncoder adds an AVC encoder
 * to the shadow codec list.
 */
package ly.img.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Waits for the worker-thread events, then runs the main Looper on for the time. */
fun StateHandler.idle(milliseconds: Long = 0) {
  // Waits on an empty task submitted to the worker, so events handed to it earlier are handled
  // before the clock moves.
  workerThread.submit {}.get()
  // Advances the paused main Looper by the given time and runs whatever falls due, so idle(300)
  // moves playback on by 300 ms.
  shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))
}

/** Media for the tests and the example, registered with Robolectric's shadows where Android decodes it. */
object TestMedia {
  /**
   * Nanoseconds per millisecond: 300 * ms is 300 ms in the nanosecond-based state.
   */
  val ms = 1_000_000L

  /** A 40 x 20 PNG, red on the left half and blue on the right. */
  fun writeImage(file: File): Uri {
    val image = BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 40) for (y in 0 until 20) image.setRGB(x, y, if (x < 20) 0xff0000 else 0x0000ff)
    ImageIO.write(image, "png", file)
    return Uri.fromFile(file)
  }

  /**
   * Red rises by 20 per frame, so frames 0 to 9 run from black to rgb(180, 0, 0) and stay
   * distinct.
   */
  fun frameColor(index: Int) = Color.rgb(index * 20, 0, 0)

  /** A 1 s video of ten 40 x 20 frames of 100 ms, frame i in frameColor(i). */
  fun registerVideo(context: Context): Uri {
    val uri = Uri.parse("file:///sdcard/video.mp4")
    val dataSource = DataSource.toDataSource(context, uri)
    // Metadata values are strings, and the duration is in milliseconds.
    ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
    ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "10")
    for (i in 0 until 10) {
      val frame = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(frameColor(i)) }
      // Frame times are in microseconds: i * 100,000 µs places frame i at i * 100 ms.
      ShadowMediaMetadataRetriever.addFrame(dataSource, i * 100_000L, frame)
    }
    val format = MediaFormat.createVideoFormat("video/avc", 40, 20)
    // Tracks are registered under the three-argument data source with null headers, and each one
    // carries a one-byte sample.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null), format, ByteArray(1))
    // A duration of 1000 ms and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(dataSource, ShadowMediaPlayer.MediaInfo(1000, 0))
    return uri
  }

  /** An AVC encoder "test.avc.encoder" of 64x64 to 3840x2160 in steps of 16, at 1000 to 40000000 bit/s. */
  fun registerAvcEncoder() {
    val format = MediaFormat().apply {
      setString(MediaFormat.KEY_MIME, "video/avc")
      // Sizes must fall on 16-pixel steps. Together with size-range and bitrate-range, this is why
      // MediaUtilsTest expects 1792 x 1008 and a bit rate clamped to 40,000,000.
      setString("alignment", "16x16")
      setString("block-size", "16x16")
      setString("size-range", "64x64-3840x2160")
      setString("bitrate-range", "1000-40000000")
      setString("frame-rate-range", "1-60")
    }
    val profileLevel = CodecProfileLevel().apply {
      profile = CodecProfileLevel.AVCProfileHigh
      level = CodecProfileLevel.AVCLevel52
    }
    val capabilities = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
        .setProfileLevels(arrayOf(profileLevel)).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface)).build()
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true).setCapabilities(capabilities).build())
  }
}
