/*
 * Runs the library the way a host would and prints what happens, with no assertions. One
 * StateHandler holds every settings and state model, and RoxLoadOperation instances bound to it
 * render an image source and then a video source, both set through LoadSettings. Playback, seeking
 * and export stepping are driven through VideoState and EditorSaveState. idle() runs between the
 * steps so that worker events land and the main Looper clock moves on. The run ends by configuring
 * an audio encoder and an AVC encoder.
 */
package ly.img.android

import android.media.MediaFormat
import java.io.File
import ly.img.android.TestMedia.ms
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.utils.MediaUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The example: what a host of the library does, with Robolectric standing in for the device.
 * Not part of the default test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class BackendExample {
  private val context = RuntimeEnvironment.getApplication()
  private val stateHandler = StateHandler(context)

  /**
   * Renders the 40 x 20 region at 40 x 20 and reports the texture size, which is null when render
   * gives nothing. It also reports the presentation time in milliseconds: 700_000_000 ns divided
   * by ms prints 700.
   */
  private fun RoxLoadOperation.pass(preview: Boolean): String {
    val texture = render(Requested(MultiRect.obtain(0, 0, 40, 20), 40, 20, preview))
    val videoState = stateHandler.getStateModel(VideoState::class.java)
    return "texture ${texture?.width}x${texture?.height}, presentation time ${videoState.presentationTimeInNanoseconds / ms} ms"
  }

  @Test
  fun run() {
    val loadSettings = stateHandler.getStateModel(LoadSettings::class.java)
    loadSettings.source = TestMedia.writeImage(File(context.cacheDir, "example.png"))
    println("image source: ${stateHandler.getStateModel(LoadState::class.java).sourceType}")
    val image = RoxLoadOperation().also { it.bindStateHandler(stateHandler) }
    println("image preview pass: ${image.pass(true)}; export pass: ${image.pass(false)}")

    loadSettings.source = TestMedia.registerVideo(context)
    println("video source: ${stateHandler.getStateModel(LoadState::class.java).sourceType}")
    val video = RoxLoadOperation().also { it.bindStateHandler(stateHandler) }
    val videoState = stateHandler.getStateModel(VideoState::class.java)
    println("video first pass: ${video.pass(true)}")
    videoState.startVideo()
    // Lets the started playback run for 300 ms of main-Looper time before the next frame is read.
    stateHandler.idle(300)
    println("played 300 ms: ${video.pass(true)}")
    videoState.seekTo(700 * ms)
    stateHandler.idle(0)
    println("seeked to 700 ms: ${video.pass(true)}")
    videoState.stopVideo()
    // Export start turns the video pass into frame stepping, and the idle lets that event be
    // handled before the export pass renders.
    stateHandler.getStateModel(EditorSaveState::class.java).notifyExportStart()
    stateHandler.idle(0)
    println("export frame: ${video.pass(false)}")
    repeat(3) {
      // Each requestNextFrame moves the following pass on by one frame, and hasNextFrame reports
      // whether another step remains.
      videoState.requestNextFrame()
      println("export next frame: ${video.pass(false)}, has next frame ${videoState.hasNextFrame}")
    }

    val audioFormat = MediaFormat.createAudioFormat(MediaUtils.Audio.AUDIO_MIME_TYPE, 44100, 2)
    val audioEncoder = MediaUtils.Audio.configureMatchingEncoderFor(audioFormat)
    println("AAC encoder configured for ${audioEncoder.inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)} Hz")
    TestMedia.registerAvcEncoder()
    // Asks for 1920 x 1080 at 8,000,000 bit/s and 30 frames a second. The configured size can
    // differ from the request, as MediaUtilsTest shows with 1792 x 1008 for this encoder.
    val encoder = MediaUtils.Video.configureVideoEncoder(1920, 1080, 8_000_000, 30, 1)
    println("AVC encoder: ${encoder.codec.name} at ${encoder.width}x${encoder.height}")
  }
}
