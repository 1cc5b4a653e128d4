/*
 * Drives RoxLoadOperation through one StateHandler per test. Sources go in through LoadSettings,
 * passes run through render(), and time moves with idle(), which drains the StateHandler worker
 * before advancing the main Looper. GlRecorder's shadows capture each pass's uploads and blits.
 * Every MediaPlayer created is collected, so a rising count shows that the video was reloaded.
 * Video times are nanoseconds, written as milliseconds times ms, and TestMedia's video has ten
 * frames of 100 ms each.
 */
package ly.img.android

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import java.io.File
import ly.img.android.TestMedia.frameColor
import ly.img.android.TestMedia.ms
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxGlOperation
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUITextureView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlRecorder.ShadowGLUtils::class, GlRecorder.ShadowGLES30::class])
class RoxLoadOperationTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val handler = StateHandler(context)
  private val operation = RoxLoadOperation()
  private val players = ArrayList<MediaPlayer>()
  private val uploads = GlRecorder.uploads
  /**
   * These are getters, so each use looks the model up in the handler again.
   */
  private val videoState get() = model<VideoState>()
  private val trimSettings get() = model<TrimSettings>()

  private inline fun <reified T : Any> model() = handler.getStateModel(T::class.java)

  @Before
  fun setUp() {
    // The recorder lists are static, so without this, passes from earlier tests would show up
    // here.
    uploads.clear()
    GlRecorder.blits.clear()
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
  }

  private fun render(preview: Boolean, source: RoxOperation? = null): Any? {
    // Clearing on every pass leaves uploads holding only the bitmaps of this pass; the optional
    // source operation goes into the request.
    uploads.clear()
    return operation.render(Requested(MultiRect.obtain(0, 0, 40, 20), 40, 20, preview, source))
  }

  private fun loadVideo() {
    model<LoadSettings>().source = TestMedia.registerVideo(context)
    operation.bindStateHandler(handler)
    // One preview pass followed by idle() leaves the video opened, with its duration and first
    // frame known.
    render(true)
    handler.idle()
  }

  @Test
  @Config(qualifiers = "xhdpi")
  fun imageLoadsTheRequestedRegionAndFillsThePreview() {
    operation.bindStateHandler(handler)
    // Before any source is set, the pass yields nothing.
    assertNull(render(true))
    model<LoadSettings>().source = TestMedia.writeImage(File(context.cacheDir, "image.png"))

    // Region x 20 to 40 is the blue right half of the 40 x 20 image, so an export pass at 10 x 10
    // uploads exactly one 10 x 10 blue bitmap.
    val texture = operation.render(Requested(MultiRect.obtain(20, 0, 40, 20), 10, 10, false)) as GlFrameBufferTexture
    assertEquals(listOf(10, 10, Color.BLUE), uploads.map { listOf(it.width, it.height, it.getPixel(5, 5)) }.single())
    assertEquals(10, texture.width)
    assertFalse(operation.isDirty)

    render(true)
    // The preview pass uploads at least two bitmaps. Under this test's xhdpi qualifier the second
    // one is expected to be 144 x 144 and red at (100, 100).
    assertEquals(listOf(144, 144, Color.RED), uploads[1].let { listOf(it.width, it.height, it.getPixel(100, 100)) })
    // Unlike a loaded video, an image reports clean after it is rendered.
    assertFalse(operation.isDirty)
  }

  @Test
  fun missingFileLoadsTheBrokenFilePicture() {
    model<LoadSettings>().source = Uri.fromFile(File(context.cacheDir, "missing.png"))
    operation.bindStateHandler(handler)
    render(false)
    assertEquals(LoadState.SourceType.BROKEN, model<LoadState>().sourceType)
    // The broken-file picture is the only upload, and its corner is rgb(200, 40, 40).
    assertEquals(Color.rgb(200, 40, 40), uploads.single().getPixel(0, 0))
  }

  @Test
  fun videoPreviewFollowsPlaybackSeekTrimAndMute() {
    trimSettings.startTimeInNanoseconds = 200 * ms
    trimSettings.endTimeInNanoseconds = 800 * ms
    loadVideo()
    render(true)
    assertEquals(1000 * ms, videoState.durationInNanoseconds)
    assertEquals(200 * ms, videoState.presentationTimeInNanoseconds)
    // The trim start of 200 ms falls in frame 2 because frames last 100 ms. A loaded video reports
    // dirty.
    assertEquals(frameColor(2), uploads[0].getPixel(0, 0))
    assertTrue(operation.isDirty)

    videoState.startVideo()
    handler.idle(300)
    render(true)
    assertEquals(500 * ms, videoState.presentationTimeInNanoseconds)
    handler.idle(400)
    render(true)
    // From 500 ms, another 400 ms would reach 900, which is 100 past the trim end of 800. Playback
    // therefore wraps to 200 + 100 = 300 ms.
    assertEquals("loops from the trim end to its start", 300 * ms, videoState.presentationTimeInNanoseconds)

    videoState.seekStart()
    videoState.seekTo(600 * ms)
    handler.idle(200)
    render(true)
    // seekStart pauses playback, so 200 ms of idling leaves the time at the seek target. The
    // pending seek time reads -1 once the seek has been applied.
    assertEquals("paused while seeking", 600 * ms, videoState.presentationTimeInNanoseconds)
    assertEquals(-1L, videoState.seekTimeInNanoseconds)
    videoState.seekStop()
    trimSettings.endTimeInNanoseconds = -1
    handler.idle(300)
    render(true)
    // After seekStop, an end of -1 means no upper limit, so the time reaches 600 + 300 = 900 ms,
    // which is frame 9.
    assertEquals(900 * ms, videoState.presentationTimeInNanoseconds)
    assertEquals(frameColor(9), uploads[0].getPixel(0, 0))

    trimSettings.isMuted = true
    // Muting reaches the single player at once, with no idle, by setting its volume to 0.
    assertEquals(0f, shadowOf(players.single()).leftVolume)
    videoState.stopVideo()
    handler.idle(300)
    render(true)
    // Once the video is stopped, the time no longer moves.
    assertEquals(900 * ms, videoState.presentationTimeInNanoseconds)
  }

  @Test
  fun videoExportStepsFrameByFrameToTheTrimEndThenReloadsThePreview() {
    trimSettings.startTimeInNanoseconds = 250 * ms
    trimSettings.endTimeInNanoseconds = 600 * ms
    loadVideo()
    model<EditorSaveState>().notifyExportStart()
    handler.idle()
    val frames = ArrayList<Long>()
    render(false)
    do {
      frames += videoState.presentationTimeInNanoseconds
      videoState.requestNextFrame()
      render(false)
    } while (videoState.hasNextFrame)
    // With a trim of 250 to 600 ms, stepping yields 300, 400 and 500 ms. The pass after the last
    // request leaves the time at 500 ms and uploads only frame 5.
    assertEquals(listOf(300 * ms, 400 * ms, 500 * ms), frames)
    assertEquals(500 * ms, videoState.presentationTimeInNanoseconds)
    assertEquals(frameColor(5), uploads.single().getPixel(0, 0))

    model<EditorSaveState>().notifyExportDone()
    handler.idle(999)
    // After the export is done, the preview reloads only once 1000 ms have passed: there is no new
    // player at 999 ms and a second player at 1000 ms.
    render(true)
    assertEquals(1, players.size)
    handler.idle(1)
    render(true)
    assertEquals(2, players.size)

    model<EditorShowState>().isFinishingNow = true
    model<EditorSaveState>().notifyExportStart()
    model<EditorSaveState>().notifyExportDone()
    // While the editor is finishing, an export that ends brings no reload, even after 1000 ms.
    handler.idle(1000)
    render(true)
    assertEquals(2, players.size)
  }

  @Test
  fun pauseStopsDecodingAndResumeRestoresRangeAndFrame() {
    loadVideo()
    videoState.seekTo(300 * ms)
    handler.idle()
    render(true)
    model<EditorShowState>().onPause()
    // Pausing the editor releases the player. Resuming creates a second player and returns to 300
    // ms.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
    model<EditorShowState>().onResume()
    handler.idle()
    render(true)
    assertEquals(300 * ms, videoState.presentationTimeInNanoseconds)
    assertEquals(2, players.size)

    model<EditorShowState>().isPausedForPermissionRequest = true
    model<EditorShowState>().onPause()
    // A pause for a permission request leaves the new player prepared instead of releasing it.
    assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(players[1]).state)
  }

  @Test
  fun compositionHandsTheSourceTextureThroughThenResetsTheVideo() {
    loadVideo()
    videoState.startVideo()
    handler.idle()
    val sourceTexture = GlFrameBufferTexture(40, 20)
    val source = object : RoxGlOperation() {
      override val estimatedMemoryConsumptionFactor = 1f
      override fun glSetup() = true
      override fun doOperation(requested: Requested) = sourceTexture
    }
    // When given a source operation, the pass returns that texture as it is, pauses playback, and
    // blits once from a 20 x 20 source rectangle to 72 x 72.
    assertSame(sourceTexture, render(true, source))
    assertFalse(players.single().isPlaying)
    assertEquals(listOf(0, 0, 20, 20, 0, 0, 72, 72), GlRecorder.blits.single())

    videoState.durationInNanoseconds = 1000 * ms
    render(true)
    // The next pass without a source sets the duration to -1 and the trim to 0 to -1, and playback
    // runs again.
    assertEquals(-1L, videoState.durationInNanoseconds)
    assertEquals(listOf(0L, -1L), listOf(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds))
    assertTrue(players.single().isPlaying)
  }

  @Test
  fun releaseMakesSetupValuesAnewAndReloadsTheVideo() {
    loadVideo()
    val before = render(true)
    operation.onRelease()
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
    // After onRelease the player is ended, and the next pass builds a new result and a second
    // player.
    assertNotSame(before, render(true))
    assertEquals(2, players.size)
  }

  @Test
  fun eventsReachTheirHandlersOnTheAccessorsThreads() {
    val threads = HashMap<String, String>()
    trimSettings.endTimeInNanoseconds = 500 * ms
    val operation = object : RoxLoadOperation() {
      override fun onVideoRangeChanged(trimSettings: TrimSettings) {
        // Records the thread for each event. The range key carries the end time, so 500 ms appears
        // as 500000000.
        threads["range ${trimSettings.endTimeInNanoseconds}"] = Thread.currentThread().name
      }
      override fun onMuteToggle() {
        threads["mute"] = Thread.currentThread().name
      }
      override fun onVideoStop() {
        threads["stop"] = Thread.currentThread().name
      }
    }
    operation.bindStateHandler(handler)
    trimSettings.isMuted = true
    videoState.stopVideo()
    handler.idle()
    val caller = Thread.currentThread().name
    // Range and mute are handled on the calling thread, and stop on the StateHandler worker.
    // Because the map must match exactly, the range handler saw no end time other than 500 ms.
    assertEquals(mapOf("range ${500 * ms}" to caller, "mute" to caller, "stop" to "StateHandler worker"), threads)
  }

  @Test
  fun resumeRedrawsTheViewOneSecondAfterTheLastResume() {
    val view = ImgLyUITextureView(context)
    model<EditorShowState>().onResume()
    // The view is registered after the resume, and the redraw still comes 1000 ms after that
    // resume.
    handler.registerSettingsEventListener(view)
    shadowOf(view).clearWasInvalidated()
    handler.idle(999)
    assertFalse(shadowOf(view).wasInvalidated())
    handler.idle(1)
    assertTrue(shadowOf(view).wasInvalidated())

    shadowOf(view).clearWasInvalidated()
    model<EditorShowState>().onResume()
    handler.idle(500)
    model<EditorShowState>().onResume()
    handler.idle(999)
    // A second resume 500 ms in restarts the wait. At 500 + 999 ms after the first resume there is
    // no redraw, and at 1000 ms after the last resume there is one.
    assertFalse(shadowOf(view).wasInvalidated())
    handler.idle(1)
    assertTrue(shadowOf(view).wasInvalidated())
  }
}
