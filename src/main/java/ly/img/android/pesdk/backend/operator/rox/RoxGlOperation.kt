package ly.img.android.pesdk.backend.operator.rox

/** An operation that renders with OpenGL ES into textures. */
abstract class RoxGlOperation : RoxOperation()
