/*
 * Builds and configures MediaCodec encoders. Audio tries combinations of a preferred format's
 * values and fixed fallbacks until an encoder for AUDIO_MIME_TYPE accepts one. Video picks an
 * encoder by name, fits the requested size and bit rate to its capabilities, and configures it for
 * Surface input. Both configure functions return a codec that is configured but not started, and
 * they release the codec themselves when configuration throws. On the video side,
 * configureVideoEncoder calls createVideoCodec, which calls findVideoCodec.
 */
package ly.img.android.pesdk.backend.utils

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.support.annotation.RequiresApi
import java.io.IOException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.reflect.KClass
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.kotlin_extension.butMax

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
object MediaUtils {

  object Audio {
    const val AUDIO_MIME_TYPE = "audio/mp4a-latm"

    /**
     * Values to try for one format key, in order. type selects getString or getInteger on the
     * preferred format and the cast applied to the chosen value, and a null fallback means the key
     * is left out.
     */
    private class AutoFallbackRule(val type: KClass<*>, vararg val fallbacks: Any?)

    /**
     * The first rule varies fastest between attempts. Fallback counts 1, 2, 2, 1, 1 give 2*3*3*2*2
     * = 72 combinations.
     */
    private var autoFormatRules = arrayOf(
        MediaFormat.KEY_MIME to AutoFallbackRule(String::class, AUDIO_MIME_TYPE),
        MediaFormat.KEY_SAMPLE_RATE to AutoFallbackRule(Int::class, 48000, 44100),
        MediaFormat.KEY_CHANNEL_COUNT to AutoFallbackRule(Int::class, 2, 1),
        MediaFormat.KEY_CHANNEL_MASK to AutoFallbackRule(Int::class, null),
        MediaFormat.KEY_BIT_RATE to AutoFallbackRule(Int::class, 128000)
    )

    /**
     * Sets no MIME key, and the channel mode is stored as the channel mask.
     */
    fun extractFormat(audioSource: AudioSource): MediaFormat {
      return MediaFormat().apply {
        setInteger(MediaFormat.KEY_SAMPLE_RATE, audioSource.getSampleRate())
        setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioSource.getChannelCount())
        setInteger(MediaFormat.KEY_CHANNEL_MASK, audioSource.getChannelMode())
        setInteger(MediaFormat.KEY_BIT_RATE, audioSource.getBitRate())
      }
    }

    /**
     * Combination 0 uses only bestAudioFormat's values, and later ones swap in fallbacks. The
     * first codec that configures is returned, and the caller owns it.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun configureMatchingEncoderFor(bestAudioFormat: MediaFormat): MediaCodec {
      // Number of fallback values of the rule at keyId.
      fun getTryCount(keyId: Int) = autoFormatRules[keyId].second.fallbacks.size

      // Fallback index of keyId for the given combination; -1 selects the value of bestAudioFormat.
      fun getTryIndex(tryNumber: Int, keyId: Int): Int {
        var divisor = 1
        for (k in 0 until keyId) {
          divisor *= getTryCount(k) + 1
        }
        // Reads the combination number as a mixed-radix number whose digit for each key has
        // fallbacks+1 values. For tryNumber 5 and keyId 1, divisor is 2 and (5 / 2) % 3 - 1 = 1,
        // which selects 44100.
        return (tryNumber / divisor) % (getTryCount(keyId) + 1) - 1
      }

      var tryMaxCombinations = 1
      for (i in autoFormatRules.indices) {
        tryMaxCombinations *= (getTryCount(i) + 1)
      }

      // Any Exception while building the format, creating the codec or configuring it moves on to
      // the next combination. After all 72 fail, IllegalStateException is thrown.
      for (i in 0 until tryMaxCombinations) {
        try {
          val tryFormat = MediaFormat().apply {
            for (keyId in autoFormatRules.indices) {
              val (key, rule) = autoFormatRules[keyId]
              val tryIndex = getTryIndex(i, keyId)

              // NotImplementedError is an Error, not an Exception, so it escapes the catch below
              // and ends the whole search.
              when (rule.type) {
                String::class -> {
                  val value = (if (tryIndex == -1) {
                    bestAudioFormat.getString(key)
                  } else {
                    rule.fallbacks[tryIndex]
                  }) ?: continue
                  setString(key, value as String)
                }
                Int::class -> {
                  val value = (if (tryIndex == -1) {
                    bestAudioFormat.getInteger(key)
                  } else {
                    rule.fallbacks[tryIndex]
                  }) ?: continue
                  setInteger(key, value as Int)
                }
                else -> throw NotImplementedError("AutoFallbackRule type is not implemented.")
              }
            }

            // These are set after the rule loop, so every attempt carries this MIME type and a 32
            // KiB max input size, whatever the rules chose.
            setString(
                MediaFormat.KEY_MIME,
                AUDIO_MIME_TYPE
            )
            setInteger(
                MediaFormat.KEY_MAX_INPUT_SIZE, 32 * 1024
            )
          }
          return MediaCodec.createEncoderByType(AUDIO_MIME_TYPE).apply {
            // The codec is released before rethrowing, so a failed attempt does not keep an
            // encoder while the next one is created.
            try {
              configure(tryFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            } catch (e: Exception) {
              release()
              throw e
            }
          }
        } catch (ignored: Exception) {
        }
      }
      throw IllegalStateException("AudioEncoder not supported")
    }
  }

  @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  object Video {

    private const val DEFAULT_MIME_TYPE = "video/avc"

    /**
     * The size is read back from the configured format, so it is the size actually chosen, which
     * can differ from the one requested.
     */
    class VideoEncoderInfo(val codec: MediaCodec, val format: MediaFormat) {
      val width: Int = format.getInteger(MediaFormat.KEY_WIDTH)
      val height: Int = format.getInteger(MediaFormat.KEY_HEIGHT)
    }

    fun configureVideoEncoder(
        width: Int,
        height: Int,
        bitRate: Int,
        frameRate: Int,
        iFrameIntervalInSeconds: Int,
        mimeType: String = DEFAULT_MIME_TYPE
    ): VideoEncoderInfo {

      var outputWidth = 0
      var outputHeight = 0
      var outputBitrate = 0
      val outputFrameRate = frameRate

      // The codec is picked for the requested size, before any alignment. An IOException is
      // rethrown as a RuntimeException.
      val videoCodec: MediaCodec = try {
        createVideoCodec(mimeType, width, height)
      } catch (e: IOException) {
        e.printStackTrace()
        throw RuntimeException(e)
      }

      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          val videoCapabilities = videoCodec.codecInfo.getCapabilitiesForType(mimeType).videoCapabilities
          var fromHeight = videoCapabilities.supportedHeights.lower
          var upperHeight = videoCapabilities.supportedHeights.upper
          // Scale the height to a multiple of the height alignment.
          val heightAlignment = videoCapabilities.heightAlignment
          // Heights below half the alignment round down, and others round up. Height 1080 with
          // alignment 16 gives 1080 + 8 = 1088, which butMax combines with the supported upper
          // height.
          upperHeight = upperHeight.butMax(
              if (height.toFloat() / heightAlignment < 0.5f) {
                height - height % heightAlignment
              } else {
                height + (heightAlignment - height % heightAlignment) % heightAlignment
              }
          )

          var bestWidth = width
          var bestHeight = height
          var lastAspectDiff = Float.MAX_VALUE
          val desiredAspect = width / height.toFloat()

          // Only heights upperHeight - k*alignment are tried. Each one gets the width that keeps
          // the input aspect, aligned and clamped to what the codec allows at that height.
          for (checkHeight in upperHeight downTo fromHeight step videoCapabilities.heightAlignment) {
            val perfectWidth = (checkHeight * desiredAspect).roundToInt()
            // Scale the width to a multiple of the width alignment.
            val widthAlignment = videoCapabilities.widthAlignment
            val alignedWidth = if (perfectWidth.toFloat() / widthAlignment < 0.5f) {
              perfectWidth - perfectWidth % widthAlignment
            } else {
              perfectWidth + (widthAlignment - perfectWidth % widthAlignment) % widthAlignment
            }
            val newWidth = videoCapabilities.getSupportedWidthsFor(checkHeight)
                .clamp(alignedWidth)
            val aspectDiff = abs(newWidth / checkHeight.toFloat() - desiredAspect)
            // Only a strictly smaller difference replaces the best, so the taller height wins a
            // tie. For 1920x1080, alignment 16 and upperHeight 1088, height 1088 gives width 1936
            // (difference about 0.0016). Height 720 gives exactly 1280 (difference 0), so 1280x720
            // is chosen if the ranges allow it.
            if (lastAspectDiff > aspectDiff) {
              lastAspectDiff = aspectDiff
              bestHeight = checkHeight
              bestWidth = newWidth
            }
          }

          outputWidth = bestWidth
          outputHeight = bestHeight
          // The bit rate is clamped into the encoder's supported range.
          outputBitrate = videoCapabilities.bitrateRange.clamp(bitRate)
        } else {
          // Round the size up to a multiple of 16.
          outputWidth = width + (16 - width % 16) % 16
          outputHeight = height + (16 - height % 16) % 16
          // Without capability data, the bit rate passes through unchanged.
          outputBitrate = bitRate
        }

        val format = MediaFormat.createVideoFormat(mimeType, outputWidth, outputHeight)

        // COLOR_FormatSurface means frames arrive through an input Surface, not byte buffers.
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        format.setInteger(
            MediaFormat.KEY_BIT_RATE,
            outputBitrate
        )
        format.setInteger(
            MediaFormat.KEY_FRAME_RATE,
            outputFrameRate
        )
        format.setInteger(
            MediaFormat.KEY_I_FRAME_INTERVAL,
            iFrameIntervalInSeconds
        )

        videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

        return VideoEncoderInfo(videoCodec, format)
      } catch (e: Exception) {
        // Any failure after the codec exists, including during sizing, releases it before
        // rethrowing.
        videoCodec.release()
        throw e
      }
    }

    /**
     * Returns the first encoder for mimeType (compared ignoring case) that supports the exact
     * size. Failing that, it returns the first whose maximum width and maximum height each reach
     * the size, or else null. It always returns null before Lollipop.
     */
    private fun findVideoCodec(
        mimeType: String,
        requiredWidth: Int,
        requiredHeight: Int,
        excludedCodecs: List<String>? = null
    ): String? {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null
      var fallbackCodecName: String? = null
      for (i in 0 until MediaCodecList.getCodecCount()) {
        val codecInfo = MediaCodecList.getCodecInfoAt(i)
        if (codecInfo.isEncoder) {
          if (excludedCodecs != null && excludedCodecs.contains(codecInfo.name)) continue
          val identifiedType = codecInfo.supportedTypes.any { it.equals(mimeType, true) }
          if (identifiedType) {
            val videoCapabilities = codecInfo.getCapabilitiesForType(mimeType).videoCapabilities

            // If size is supported return this.
            if (videoCapabilities.isSizeSupported(requiredWidth, requiredHeight)) {
              return codecInfo.name
            }

            // Our fallback option.
            if (fallbackCodecName == null &&
                videoCapabilities.supportedWidths.upper >= requiredWidth &&
                videoCapabilities.supportedHeights.upper >= requiredHeight
            ) {
              fallbackCodecName = codecInfo.name
            }
          }
        }
      }
      return fallbackCodecName
    }

    private fun createVideoCodec(
        mimeType: String,
        requiredWidth: Int,
        requiredHeight: Int,
        excludedCodecs: List<String>? = null
    ): MediaCodec {
      val codecName = findVideoCodec(mimeType, requiredWidth, requiredHeight, excludedCodecs)

      // Whenever no name is found, the default avc encoder is created, whatever mimeType was
      // requested.
      return if (codecName != null) {
        // If we get a codec name, we would like to use it in any case.
        MediaCodec.createByCodecName(codecName) ?: MediaCodec.createEncoderByType(DEFAULT_MIME_TYPE)
      } else {
        // No matching codec found, fall back to the default avc encoder.
        MediaCodec.createEncoderByType(DEFAULT_MIME_TYPE)
      }
    }

  }
}
