/*
 * Decodes images from a drawable resource, or from a Uri when one is given. size decodes only the
 * bounds, once, and keeps the result. getBitmap decodes the full image on every call and cuts out
 * a scaled region through the cut extension, which VideoSource frames use as well.
 */
package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.util.Size
import java.io.IOException
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** An image from a drawable resource or a Uri. */
class ImageSource private constructor(private val resId: Int, private val uri: Uri?) {

  /** The size of the image, or null when it doesn't decode. */
  val size: Size? by lazy {
    // With inJustDecodeBounds, decoding fills only outWidth and outHeight and returns no bitmap.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    decode(options)
    // A failed decode leaves non-positive dimensions, which map to null.
    if (options.outWidth > 0 && options.outHeight > 0) Size(options.outWidth, options.outHeight) else null
  }

  /** The region of the image, in its pixels, scaled to width x height; null when it doesn't decode. */
  fun getBitmap(region: RectF, width: Int, height: Int): Bitmap? = decode(BitmapFactory.Options())?.cut(region, width, height)

  private fun decode(options: BitmapFactory.Options): Bitmap? {
    val context = StateHandler.appContext
    // A null uri selects the resource path; otherwise the content resolver opens the stream.
    return if (uri == null) {
      BitmapFactory.decodeResource(context.resources, resId, options)
    } else try {
      // A null stream, or a stream that doesn't decode, yields null; the stream is closed either
      // way.
      context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    } catch (e: IOException) {
      null
    }
  }

  companion object {
    @JvmStatic
    fun create(resId: Int) = ImageSource(resId, null)

    @JvmStatic
    fun create(uri: Uri?) = ImageSource(0, uri)
  }
}

/** The region of this bitmap, cut out and scaled to width x height; null when it lies outside. */
internal fun Bitmap.cut(region: RectF, width: Int, height: Int): Bitmap? {
  val cut = Rect()
  // Rounds the float region to whole pixels, then clips it to the bitmap; e.g. (-10, 0, 50, 40) on
  // a 100 x 100 bitmap becomes (0, 0, 50, 40).
  region.round(cut)
  if (!cut.intersect(0, 0, this.width, this.height)) return null
  // Scales to width x height regardless of the clipped region's aspect ratio, with filtering on.
  return Bitmap.createScaledBitmap(Bitmap.createBitmap(this, cut.left, cut.top, cut.width(), cut.height()), width, height, true)
}
