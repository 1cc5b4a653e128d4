/*
 * Loads the editor's image or video source into a tiled GL texture and returns requested regions
 * of it as textures for the rendering pipeline. It also fills a small square preview texture that
 * all instances share. glSetup creates the tile and preview textures once, and uploads the source
 * once the load state has its source info. doOperation either passes through a texture that the
 * request already carries (composition mode) or reads the requested region from the tile texture.
 * Most video event handlers do nothing unless videoLoaded is set. During export, frames are pulled
 * one at a time through an atomic flag that the next non-preview request consumes.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.net.Uri
import android.opengl.GLES30
import android.support.annotation.AnyThread
import android.support.annotation.WorkerThread
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.R
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlSourceTileTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.clamp

open class RoxLoadOperation : RoxGlOperation() {
  private val loadState: LoadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
  private val saveState: EditorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
  private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
  private val videoState: VideoState by lazy { stateHandler.getStateModel(VideoState::class.java) }
  private val trimSettings: TrimSettings by lazy { stateHandler.getStateModel(TrimSettings::class.java) }
  private val loadSettings: LoadSettings by lazy { stateHandler.getStateModel(LoadSettings::class.java) }

  private var sourceUri: Uri? = null
  /**
   * Created once in glSetup; most handlers check isInitialized first because their events can
   * arrive before setup has run.
   */
  private lateinit var sourceTileTexture: GlSourceTileTexture

  /**
   * Resized to each request's width and height in doOperation and returned as the operation
   * result.
   */
  private val requestedTexture by RoxOperation.SetupInit<GlFrameBufferTexture> {
    GlFrameBufferTexture()
  }

  override val estimatedMemoryConsumptionFactor = 1f

  /**
   * Atomic because onVideoExportRequestNextFrame may run on any thread, while doOperation consumes
   * the flag with compareAndSet so that each request waits for exactly one frame.
   */
  private var waitForNextVideoFrame = AtomicBoolean(false)

  /**
   * Set on release and after export; the next preview request consumes it by calling reloadVideo.
   */
  private var reloadNeeded = false
  private var videoLoaded = false
  private var pictureLoaded = false

  override fun glSetup(): Boolean {
    if (!this::sourceTileTexture.isInitialized) {
      sourceTileTexture = GlSourceTileTexture().apply {
        onUpdate = {
          if (!saveState.isInExportMode) {
            flagAsDirty()
          }
        }
        setTimeRange(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds)
        // The start position is clamped into the trim range, e.g. start 2s, end 10s, presentation
        // 12s gives 10s.
        setVideoAndAudioFrame(
            videoState.presentationTimeInNanoseconds
                .clamp(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds),
            videoState.isPlaying
        )
        setTimeRange(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds)
      }

      // Preview edge is 72 scaled by uiDensity, e.g. density 2.0 gives a 144x144 pixel texture.
      previewTexture = GlFrameBufferTexture((72 * uiDensity).roundToInt(), (72 * uiDensity).roundToInt())
          .apply {
            setBehave(GLES30.GL_LINEAR)
          }
    }

    // Returns false until the load state has source info; in export mode frame-by-frame decoding
    // starts at the current presentation time.
    if (loadState.isSourceInfoReady) {
      uploadImageToTexture()
      if (saveState.isInExportMode) sourceTileTexture.startFrameByFrameMode(videoState.presentationTimeInNanoseconds)
      return true
    }
    return false
  }

  override fun onRelease() {
    super.onRelease()

    // Decoding stops here, so the next preview pass must reopen the video at the stored time.
    reloadNeeded = true
    if (this::sourceTileTexture.isInitialized) {
      sourceTileTexture.stopVideoAndAudioDecoding()
    }
  }

  val previewShape by RoxOperation.SetupInit<GlRect> {
    GlRect()
  }

  /**
   * True while requests carry their own source texture; leaving this mode in doOperation resets
   * the video and trim state.
   */
  var compositionMode = false

  override fun doOperation(requested: Requested): GlTexture? {

    val preLoaderAnswer = requested.sourceTextureAsRequestedOrNull()
    if (preLoaderAnswer != null) {

      // On the first switch into composition mode the running video is stopped and no longer
      // counts as loaded.
      if (!compositionMode && videoLoaded) {
        compositionMode = true
        sourceTileTexture.stopVideo()
        videoLoaded = false
      }

      compositionMode = true

      if (requested.isPreviewMode) {
        val previewTexture = previewTexture
        if (previewTexture != null) {
          // Square of side min(width, height) anchored at the origin, e.g. a 1920x1080 request
          // copies a 1080x1080 chunk into the preview.
          val previewRegion = MultiRect.obtain(0, 0, requested.width, requested.height).apply {
            val size = min(width, height)
            setSize(size, size, null)
          }
          previewTexture.copyChunkOf(preLoaderAnswer, previewRegion, requested.width, requested.height)
          previewRegion.recycle()
        }
      }

      return preLoaderAnswer
    }


    if (!requested.isPreviewMode) {
      // A non-preview render with neither a video nor a picture loaded cannot be complete.
      if (!videoLoaded && !pictureLoaded) {
        flagAsIncomplete()
      }
    }


    // Leaving composition mode: the loaded flags are recomputed from the tile texture, and time
    // and trim state are reset; if playing, playback restarts from the reset seek time of 0.
    if (compositionMode) {
      compositionMode = false
      videoLoaded = sourceTileTexture.hasSource() && loadState.sourceType == LoadState.SourceType.VIDEO
      pictureLoaded = sourceTileTexture.hasSource() && loadState.sourceType == LoadState.SourceType.IMAGE
      videoState.seekTimeInNanoseconds = 0L
      videoState.durationInNanoseconds = -1L
      videoState.presentationTimeInNanoseconds = 0L
      trimSettings.startTimeInNanoseconds = 0L
      trimSettings.endTimeInNanoseconds = -1L
      if (videoState.isPlaying) {
        onVideoSeek()
        onVideoStart()
      }
    }


    if (!requested.isPreviewMode) {

      // Non-preview renders make sure a source is set before reading from it.
      if (!sourceTileTexture.hasSource()) uploadImageToTexture()

      // Consumes one pending next-frame request and records whether the decoder delivered another
      // frame.
      if (waitForNextVideoFrame.compareAndSet(true, false)) {
        videoState.hasNextFrame = sourceTileTexture.waitForNextFrame()

      }
    } else if (reloadNeeded) {
      reloadNeeded = false
      reloadVideo()
    }
    // Mirrors the decoder's current frame time and key-frame status back into the shared video
    // state.
    videoState.presentationTimeInNanoseconds = sourceTileTexture.presentationTimeInNanoseconds
    videoState.keyFrame = sourceTileTexture.isKeyFrame

    requestedTexture.changeSize(requested.width, requested.height)
    val complete = sourceTileTexture.loadBufferedTexture(requested.region, requestedTexture, !requested.isPreviewMode)


    // loadBufferedTexture reports false while tiles of the region are still missing.
    if (!complete) {
      flagAsIncomplete()
    }

    if (requested.isPreviewMode) {
      val previewTexture = previewTexture
      if (previewTexture != null) {

        // The preview uses the square of side min(width, height) taken from the requested region.
        val previewRegion = MultiRect.obtain(requested.region).apply {
          val size = min(width, height)
          setSize(size, size, null)
        }
        sourceTileTexture
            .loadBufferedTexture(previewRegion, previewTexture, false)
        previewRegion.recycle()
      }

    }

    // Video uploads set canCache to false, so each video frame forces another pass.
    if (!canCache) {
      flagAsDirty()
    }

    return requestedTexture
  }

  /**
   * Clearing sourceUri makes uploadImageToTexture skip its unchanged-URI check; playback then
   * resumes at the clamped presentation time.
   */
  private fun reloadVideo() {
    // Set the Uri to a no loaded state
    sourceUri = null
    // Check and trigger a video resource reloading
    uploadImageToTexture()

    sourceTileTexture.setVideoAndAudioFrame(
        videoState.presentationTimeInNanoseconds
            .clamp(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds),
        videoState.isPlaying
    )
  }


  @AnyThread
  open fun onMuteToggle() {
    // Mute state applies only while a video is loaded.
    if (videoLoaded) sourceTileTexture.isMuted = trimSettings.isMuted
  }

  @AnyThread
  open fun editorPause() {
    if (this::sourceTileTexture.isInitialized) {
      // Decoding keeps running during export and during a permission-request pause.
      if (!saveState.isInExportMode && !showState.isPausedForPermissionRequest) {
        sourceTileTexture.stopVideoAndAudioDecoding()
      }
    }
  }

  @AnyThread
  open fun editorResume() {
    if (this::sourceTileTexture.isInitialized) {
      if (!saveState.isInExportMode && !showState.isPausedForPermissionRequest) {

        // Reapplies the trim range before resuming at the clamped presentation time, undoing
        // editorPause.
        sourceTileTexture.setTimeRange(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds)
        sourceTileTexture.setVideoAndAudioFrame(
            videoState.presentationTimeInNanoseconds
                .clamp(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds),
            videoState.isPlaying
        )
      }
    }
  }


  @WorkerThread
  open fun uploadImageToTexture() {
    if (!this::sourceTileTexture.isInitialized) return
    val newUri = loadSettings.source

    // The source is only replaced when the configured URI differs from the last recorded one.
    if (sourceUri != newUri) {
      when (loadState.sourceType) {
        LoadState.SourceType.BROKEN -> {
          videoLoaded = false
          // A bundled placeholder image stands in for a broken source.
          sourceTileTexture.setSource(ImageSource.create(R.drawable.imgly_broken_or_missing_file), false)
        }
        LoadState.SourceType.VIDEO -> {
          videoLoaded = true
          val source = loadSettings.source ?: return
          val videoSource = VideoSource.create(source)
          // An EMPTY video source leaves the texture untouched and sourceUri unrecorded.
          if (videoSource.sourceType != VideoSource.SOURCE_TYPE.EMPTY) {
            sourceTileTexture.setSource(videoSource, saveState.isInExportMode)
            sourceTileTexture.setTimeRange(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds)

            // Video frames change over time, so their results are not cached.
            canCache = false
            sourceUri = newUri
          }
        }
        else -> {
          videoLoaded = false
          pictureLoaded = true
          sourceTileTexture.setSource(ImageSource.create(loadSettings.source), saveState.isInExportMode)
          canCache = true
        }
      }
    }
  }

  @WorkerThread
  open fun onVideoSeek() {
    if (!videoLoaded) return
    // -1 means no seek is pending; the time is read once so that both the check and the seek use
    // the same value.
    val seekTime = videoState.seekTimeInNanoseconds
    if (seekTime > -1 && this::sourceTileTexture.isInitialized) {
      // Resets the request only if it is unchanged, so a newer seek written meanwhile is not lost.
      if (seekTime == videoState.seekTimeInNanoseconds) videoState.seekTimeInNanoseconds = -1
      sourceTileTexture.seekTo(seekTime)
    }
  }

  @WorkerThread
  open fun onVideoSeekStart() {
    if (!videoLoaded) return
    if (this::sourceTileTexture.isInitialized) sourceTileTexture.seekStart()
  }

  @WorkerThread
  open fun onVideoSeekStop() {
    if (!videoLoaded) return
    if (this::sourceTileTexture.isInitialized) sourceTileTexture.seekStop()
  }

  @WorkerThread
  open fun onVideoStart() {
    if (!videoLoaded) return
    if (this::sourceTileTexture.isInitialized) sourceTileTexture.startVideo()
  }

  @WorkerThread
  open fun onVideoStop() {
    if (!videoLoaded) return
    if (this::sourceTileTexture.isInitialized) sourceTileTexture.stopVideo()
  }

  @WorkerThread
  open fun onVideoRangeChanged(trimSettings: TrimSettings) {
    if (!videoLoaded) return
    if (this::sourceTileTexture.isInitialized) {
      sourceTileTexture.setTimeRange(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds)
    }
  }

  @WorkerThread
  open fun onVideoExportStarts(trimSettings: TrimSettings) {
    if (!videoLoaded) return

    if (this::sourceTileTexture.isInitialized)
      // Frame-by-frame export starts at the trim start, never below 0.
      sourceTileTexture.startFrameByFrameMode(trimSettings.startTimeInNanoseconds.butMin(0L))

    flagAsDirty()
  }

  @WorkerThread
  open fun onVideoExportDone() {
    if (!videoLoaded) return

    // The video is reopened after export unless the editor is finishing.
    reloadNeeded = !showState.isFinishingNow
    flagAsDirty()
  }

  @AnyThread
  open fun onVideoExportRequestNextFrame() {
    if (!videoLoaded) return

    // flagAsDirty triggers the render pass that consumes this flag.
    waitForNextVideoFrame.set(true)
    flagAsDirty()
  }

  companion object {
    /**
     * Shared by all instances and bound to the GL context; it stays null until glSetup creates it.
     */
    var previewTexture: GlFrameBufferTexture? by GlObject.GlContextBound<GlFrameBufferTexture?> {
      null
    }
  }
}
