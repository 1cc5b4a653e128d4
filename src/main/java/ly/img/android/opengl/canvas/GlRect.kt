package ly.img.android.opengl.canvas

/** The rectangle shape that textures are drawn on. */
class GlRect : GlObject()
