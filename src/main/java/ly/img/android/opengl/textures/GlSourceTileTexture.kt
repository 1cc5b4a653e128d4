/*
 * Feeds textures with regions of the current source, either a still image or the video frame due
 * now. The public calls are synchronized on the instance and share the source, player, time and
 * flag fields. In preview, player() lazily prepares a MediaPlayer and updatePlayback starts or
 * pauses it. A Runnable on the main looper then ticks once per frame, loops the trim range and
 * fires onUpdate. In export (frame-by-frame), no player exists: startFrameByFrameMode and
 * waitForNextFrame step frameTime, and loadBufferedTexture reads the frame at
 * presentationTimeInNanoseconds.
 */
package ly.img.android.opengl.textures

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.cut
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.clamp

/**
 * Loads regions of the current source, an image or the current frame of a video, into textures.
 * In preview, a MediaPlayer on the video plays its sound and is the clock of the frames; in export,
 * the frames are stepped one by one.
 */
class GlSourceTileTexture : GlObject() {
  /** Called when the frame to show changed. */
  var onUpdate: (() -> Unit)? = null

  private var imageSource: ImageSource? = null
  private var videoSource: VideoSource? = null
  private var player: MediaPlayer? = null
  /**
   * The tick runs on the main thread, so onUpdate is invoked there during playback.
   */
  private val handler = Handler(Looper.getMainLooper())

  private var startTime = 0L
  /**
   * -1 stands for the end of the video; see rangeEnd.
   */
  private var endTime = -1L
  private var isPlaying = false
  private var isSeeking = false
  /**
   * While true, player() returns null, so no MediaPlayer is created and updatePlayback does
   * nothing.
   */
  private var isFrameByFrame = false

  /** The frame in frame-by-frame mode, else the time that playback goes on from. */
  private var frameTime = 0L
  /**
   * Starts at -1 so the first tick reports any valid frame time.
   */
  private var shownTime = -1L

  var isMuted = false
    /**
     * Also applies the new volume to a player that already exists; a player made later reads
     * volume when it is created.
     */
    @Synchronized set(value) {
      field = value
      player?.setVolume(volume, volume)
    }
  private val volume
    get() = if (isMuted) 0f else 1f

  /** The start of the frame to show. */
  val presentationTimeInNanoseconds: Long
    @Synchronized get() {
      // The player reports milliseconds, so they are converted to nanoseconds; without a player,
      // frameTime is used.
      val time = player?.let { it.currentPosition * 1_000_000L } ?: frameTime
      val source = videoSource ?: return time
      val frameDuration = source.frameDurationInNanoseconds
      // Clamps the time to the start of the last frame, then floors it to a frame boundary; e.g.
      // frame 33_333_333 ns and time 100_000_000 gives 3 frames, i.e. 99_999_999.
      return time.clamp(0, source.durationInNanoseconds - frameDuration) / frameDuration * frameDuration
    }

  /**
   * False for images; for video, it asks the source's extractor about the frame now shown.
   */
  val isKeyFrame: Boolean
    get() = videoSource?.isKeyFrame(presentationTimeInNanoseconds) ?: false

  /** The end of the trim range, or of the video when the trim end is -1. */
  private val rangeEnd: Long
    get() = videoSource!!.durationInNanoseconds.let { if (endTime < 0) it else endTime.butMax(it) }

  /**
   * One shared instance, so removeCallbacks can cancel the pending tick.
   */
  private val tick = Runnable { onTick() }

  fun hasSource() = imageSource != null || videoSource != null

  @Synchronized
  fun setSource(source: ImageSource, isExport: Boolean) {
    // Releases any previous player and decoders before switching to the image.
    stopVideoAndAudioDecoding()
    videoSource = null
    imageSource = source
  }

  @Synchronized
  fun setSource(source: VideoSource, isExport: Boolean) {
    stopVideoAndAudioDecoding()
    imageSource = null
    videoSource = source
    // In export mode, no player is ever made, so updatePlayback on the next line does nothing.
    isFrameByFrame = isExport
    updatePlayback()
  }

  /** Sets the trim range; an end of -1 is the end of the video. Playback loops in the range. */
  @Synchronized
  fun setTimeRange(startTimeInNanoseconds: Long, endTimeInNanoseconds: Long) {
    startTime = startTimeInNanoseconds
    endTime = endTimeInNanoseconds
  }

  /** Leaves frame-by-frame mode and plays or shows the video from the time. */
  @Synchronized
  fun setVideoAndAudioFrame(timeInNanoseconds: Long, playing: Boolean) {
    // The flag is cleared before seekTo so that player() in seekTo may create the player, which
    // updatePlayback then starts or pauses.
    isFrameByFrame = false
    isPlaying = playing
    seekTo(timeInNanoseconds)
    updatePlayback()
  }

  @Synchronized
  fun startVideo() {
    isPlaying = true
    updatePlayback()
  }

  @Synchronized
  fun stopVideo() {
    isPlaying = false
    updatePlayback()
  }

  @Synchronized
  fun seekTo(timeInNanoseconds: Long) {
    frameTime = timeInNanoseconds
    // If this call makes the player, the player has already seeked to frameTime during creation,
    // so the seek here repeats it.
    player()?.seekTo(milliseconds(timeInNanoseconds))
    // Fires even without a player, so frame-by-frame and paused views redraw at the new time.
    onUpdate?.invoke()
  }

  /** Pauses playback while the user scrubs. */
  @Synchronized
  fun seekStart() {
    isSeeking = true
    updatePlayback()
  }

  /** Plays on after scrubbing, if it played before. */
  @Synchronized
  fun seekStop() {
    isSeeking = false
    updatePlayback()
  }

  /** Releases the player and decoders; the next setVideoAndAudioFrame makes them again. */
  @Synchronized
  fun stopVideoAndAudioDecoding() {
    // Cancels the pending tick before the player goes away.
    handler.removeCallbacks(tick)
    player?.let {
      // Reads the position while the player is still set, so a player made later resumes at the
      // same frame.
      frameTime = presentationTimeInNanoseconds
      it.release()
    }
    player = null
    // The decoders inside the source reopen on their next use.
    videoSource?.release()
  }

  /** Stops the player; the current frame becomes the first one at or after the time. */
  @Synchronized
  fun startFrameByFrameMode(timeInNanoseconds: Long) {
    stopVideoAndAudioDecoding()
    isFrameByFrame = true
    val frameDuration = videoSource?.frameDurationInNanoseconds ?: 1
    // Rounds up to a frame boundary; e.g. frame 40_000_000 ns and time 50_000_000 gives
    // 80_000_000. Without a video source, the duration 1 leaves the time unchanged.
    frameTime = (timeInNanoseconds + frameDuration - 1) / frameDuration * frameDuration
  }

  /** Steps to the next frame; false, staying, when it lies past the range end or the last frame. */
  @Synchronized
  fun waitForNextFrame(): Boolean {
    // Returns false when there is no video source.
    val nextTime = frameTime + (videoSource ?: return false).frameDurationInNanoseconds
    // E.g. range end 1_000_000_000, frame 40_000_000, frameTime 960_000_000: next 1_000_000_000 is
    // not below the end, so it returns false.
    if (nextTime >= rangeEnd) return false
    frameTime = nextTime
    return true
  }

  /** Loads the region of the image or of the frame to show, scaled to the texture; false when none loads. */
  @Synchronized
  fun loadBufferedTexture(region: MultiRect, texture: GlTexture, waitForComplete: Boolean): Boolean {
    // The target size is the texture's current size; the image is tried first, then the video
    // frame, and if neither source yields a bitmap the call returns false.
    val bitmap = imageSource?.getBitmap(region, texture.width, texture.height)
        ?: videoSource?.getFrameAt(presentationTimeInNanoseconds)?.cut(region, texture.width, texture.height)
        ?: return false
    texture.bitmapToTexture(bitmap)
    return true
  }

  /**
   * Returns null with no video source or in frame-by-frame mode. Otherwise it reuses the player,
   * or makes one and prepares it synchronously on the calling thread at the current volume and
   * frameTime.
   */
  private fun player(): MediaPlayer? {
    val source = videoSource ?: return null
    if (isFrameByFrame) return null
    return player ?: MediaPlayer().also {
      it.setDataSource(StateHandler.appContext, source.uri)
      it.prepare()
      it.setVolume(volume, volume)
      it.seekTo(milliseconds(frameTime))
      player = it
    }
  }

  private fun updatePlayback() {
    // Without a player, as in export, nothing happens.
    val player = player() ?: return
    if (isPlaying && !isSeeking) {
      player.start()
      // Removes before posting so repeated starts never run two tick chains at once.
      handler.removeCallbacks(tick)
      handler.post(tick)
    } else if (player.isPlaying) {
      player.pause()
    }
  }

  /** While playing: loops in the trim range, and calls onUpdate when the frame to show changed. */
  @Synchronized
  private fun onTick() {
    // Returning without reposting ends the tick chain; updatePlayback starts a new one.
    val player = player ?: return
    if (!isPlaying || isSeeking) return
    val position = player.currentPosition * 1_000_000L
    // Loops playback; e.g. with a range of 2 s to 5 s, a position of 5.01 s seeks back to 2 s.
    // Before the range start, it also jumps to the start.
    if (position < startTime || position >= rangeEnd) {
      player.seekTo(milliseconds(startTime))
      player.start()
    }
    val time = presentationTimeInNanoseconds
    // onUpdate fires only when the frame changes, not on every tick.
    if (time != shownTime) {
      shownTime = time
      onUpdate?.invoke()
    }
    // Reposts after one frame in whole milliseconds; e.g. 33_333_333 ns waits 33 ms.
    handler.postDelayed(tick, videoSource!!.frameDurationInNanoseconds / 1_000_000)
  }

  /**
   * Truncates; e.g. 1_999_999 ns gives 1 ms.
   */
  private fun milliseconds(timeInNanoseconds: Long) = (timeInNanoseconds / 1_000_000).toInt()
}
