package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.operator.rox.RoxOperation

/** A request for the region of the source, rendered at width x height. */
data class Requested(
    val region: MultiRect,
    val width: Int,
    val height: Int,
    val isPreviewMode: Boolean,
    val source: RoxOperation? = null
) {
  /** The source operation's texture for this same request, or null without a source operation. */
  fun sourceTextureAsRequestedOrNull(): GlTexture? = source?.render(copy(source = null))
}
