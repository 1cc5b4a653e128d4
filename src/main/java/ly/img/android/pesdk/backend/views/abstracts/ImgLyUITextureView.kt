/*
 * A TextureView that the editor's resume hook redraws by invalidating it.
 */
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.view.TextureView

open class ImgLyUITextureView(context: Context) : TextureView(context) {
  internal fun onEditorResume() {
    invalidate()
  }
}
