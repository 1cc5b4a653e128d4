/*
 * Wraps a GL 2D texture whose handle is made lazily, and takes its size from the bitmap uploaded
 * into it.
 */
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import ly.img.android.opengl.canvas.GlObject

/** An OpenGL ES 2D texture. */
open class GlTexture : GlObject() {
  /**
   * Generated on first access, which needs a current GL context on that thread.
   */
  val textureHandle: Int by lazy { IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0] }
  var width = 0
    protected set
  var height = 0
    protected set

  /** Uploads the bitmap; the texture takes its size. */
  fun bitmapToTexture(bitmap: Bitmap) {
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
    // Sizes and formats the storage from the bitmap, replacing any earlier storage.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
    width = bitmap.width
    height = bitmap.height
  }
}
