/*
 * Checks the audio and video encoder setup in MediaUtils against Robolectric's media shadows. The
 * audio test gives an extractor a video track ahead of an audio track and expects the audio
 * track's format. It then registers a fake AAC encoder whose configure step can be made to fail,
 * logs each format tried, and counts releases through a shadowed native_release. The video test
 * configures against TestMedia's AVC encoder.
 */
package ly.img.android

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.utils.MediaUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MediaUtilsTest {
  private val context = RuntimeEnvironment.getApplication()

  /** Counts the codecs released. */
  @Implements(MediaCodec::class)
  class ShadowReleaseCountingMediaCodec : ShadowMediaCodec() {
    @Implementation
    protected fun native_release() {
      released++
    }
  }

  companion object {
    /**
     * This counter is never reset, so it adds up across both calls: 2 after the first and 2 + 72
     * after the second.
     */
    var released = 0
  }

  @Test
  @Config(shadows = [ShadowReleaseCountingMediaCodec::class])
  fun audioFormatComesFromTheSourceAndTheEncoderFallsBackInOrder() {
    StateHandler(context)
    val uri = Uri.parse("file:///sdcard/sound.m4a")
    val dataSource = DataSource.toDataSource(context, uri, null)
    // The video track comes first, so the expected values match only if extractFormat moves on to
    // the audio track.
    ShadowMediaExtractor.addTrack(dataSource, MediaFormat.createVideoFormat("video/avc", 40, 20), ByteArray(1))
    ShadowMediaExtractor.addTrack(dataSource, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1).apply {
      setInteger(MediaFormat.KEY_CHANNEL_MASK, 16)
      setInteger(MediaFormat.KEY_BIT_RATE, 96000)
    }, ByteArray(1))
    val format = MediaUtils.Audio.extractFormat(AudioSource(uri))
    val keys = listOf(MediaFormat.KEY_SAMPLE_RATE, MediaFormat.KEY_CHANNEL_COUNT, MediaFormat.KEY_CHANNEL_MASK, MediaFormat.KEY_BIT_RATE)
    assertEquals(listOf(44100, 1, 16, 96000), keys.map { format.getInteger(it) })

    val tried = ArrayList<List<Int>>()
    // The encoder callback reads this var, so reassigning it below changes which sample rates
    // fail.
    var refuse = { sampleRate: Int -> sampleRate == 44100 }
    ShadowMediaCodec.addEncoder(MediaUtils.Audio.AUDIO_MIME_TYPE, ShadowMediaCodec.CodecConfig(1024, 1024, object : ShadowMediaCodec.CodecConfig.Codec {
      override fun process(input: ByteBuffer, output: ByteBuffer) {}
      override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        tried += keys.map { format.getInteger(it) }
        // A failing require makes configure throw, which the code under test treats as the encoder
        // refusing the format.
        require(!refuse(format.getInteger(MediaFormat.KEY_SAMPLE_RATE)))
      }
    }))
    MediaUtils.Audio.configureMatchingEncoderFor(format)
    // 44100 Hz is offered and refused twice, then 48000 Hz is accepted. Channel count, mask and
    // bit rate stay the same throughout, and both refused codecs are released.
    assertEquals(listOf(listOf(44100, 1, 16, 96000), listOf(44100, 1, 16, 96000), listOf(48000, 1, 16, 96000)), tried)
    assertEquals("each refused encoder is released", 2, released)

    refuse = { true }
    // With every format refused, the fallbacks run out and an IllegalStateException ends the call
    // after 72 more released attempts.
    assertThrows(IllegalStateException::class.java) { MediaUtils.Audio.configureMatchingEncoderFor(format) }
    assertEquals(2 + 72, released)
  }

  @Test
  fun videoEncoderAlignsTheSizeToTheBestAspectAndClampsTheBitRate() {
    TestMedia.registerAvcEncoder()
    val info = MediaUtils.Video.configureVideoEncoder(1920, 1080, 80_000_000, 30, 1)
    assertEquals("test.avc.encoder", info.codec.name)
    // The request is 16:9, but 1080 is not a multiple of the 16-pixel alignment. 1792 x 1008 is 7
    // times 256 x 144, the largest 16:9 size with both sides on 16 that fits within the request.
    // The bit rate of 80,000,000 is clamped to the registered 40,000,000.
    assertEquals(listOf(1792, 1008, 40_000_000), listOf(info.width, info.height, info.format.getInteger(MediaFormat.KEY_BIT_RATE)))
  }
}
