/*
 * Keeps a texture together with a frame buffer that renders into it. Both GL handles are made
 * lazily on first use, so a GL context must be current then. changeSize reallocates storage and
 * reattaches it. copyChunkOf blits a scaled region of another texture into this one through a
 * temporary read frame buffer, and requires GLES 3.0 for the blit.
 */
package ly.img.android.opengl.textures

import android.opengl.GLES20
import android.opengl.GLES30
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** A texture that is the colour attachment of its own frame buffer. */
class GlFrameBufferTexture(width: Int = 0, height: Int = 0) : GlTexture() {
  /**
   * Generated on first access, which is the first changeSize that allocates; it must then run on a
   * thread with a current GL context.
   */
  private val frameBufferHandle: Int by lazy { IntArray(1).also { GLES20.glGenFramebuffers(1, it, 0) }[0] }

  init {
    // Width and height start at 0, so the default 0 x 0 returns early and allocates nothing until
    // a real size is set.
    changeSize(width, height)
  }

  /** Sets the minification and magnification filter, such as GL_LINEAR. */
  fun setBehave(filter: Int) {
    // Binds first because glTexParameteri acts on whichever texture is bound.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter)
  }

  /** Reallocates the texture, only when the size changes. */
  fun changeSize(width: Int, height: Int) {
    // Equal sizes skip reallocation, which keeps the existing pixels.
    if (width == this.width && height == this.height) return
    this.width = width
    this.height = height
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
    // Null data allocates uninitialised RGBA storage of the new size without uploading pixels.
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
    // Reattaches so the frame buffer points at the new storage.
    attach(frameBufferHandle, textureHandle)
  }

  /** Copies the chunk of texture, which is sourceWidth x sourceHeight, scaled into all of this texture. */
  fun copyChunkOf(texture: GlTexture, chunk: MultiRect, sourceWidth: Int, sourceHeight: Int) {
    // Maps chunk coordinates from the sourceWidth space into the texture's pixels; e.g.
    // sourceWidth 4000 on a 1000-wide texture gives 0.25, so chunk.left 800 becomes 200.
    val scaleX = texture.width / sourceWidth.toFloat()
    val scaleY = texture.height / sourceHeight.toFloat()
    // A throwaway frame buffer lets the other texture be the read side; it is deleted at the end
    // of the call.
    val readFrameBuffer = IntArray(1).also { GLES20.glGenFramebuffers(1, it, 0) }
    attach(readFrameBuffer[0], texture.textureHandle)
    GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, readFrameBuffer[0])
    GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, frameBufferHandle)
    // Linear filtering smooths the scaling when the chunk and this texture differ in size; the
    // destination always covers all of width x height.
    GLES30.glBlitFramebuffer(
        (chunk.left * scaleX).toInt(), (chunk.top * scaleY).toInt(), (chunk.right * scaleX).toInt(), (chunk.bottom * scaleY).toInt(),
        0, 0, width, height, GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR
    )
    // Binding GL_FRAMEBUFFER resets both the read and the draw binding to the default frame
    // buffer.
    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
    GLES20.glDeleteFramebuffers(1, readFrameBuffer, 0)
  }

  /**
   * Unbinds afterwards so that attaching leaves no frame buffer bound for later drawing.
   */
  private fun attach(frameBuffer: Int, texture: Int) {
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer)
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0)
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
  }
}
