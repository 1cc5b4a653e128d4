/*
 * Gives GL wrappers a delegate that keeps a separate value for each EGL context. The delegate uses
 * whatever context is current on the calling thread as the key, so one property can hold a
 * distinct handle per context.
 */
package ly.img.android.opengl.canvas

import android.opengl.EGL14
import android.opengl.EGLContext
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Base of the OpenGL ES wrappers. */
abstract class GlObject {
  /** A property that holds one value for each current EGL context. */
  class GlContextBound<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    /**
     * Entries are never removed, so a context that is destroyed keeps its value here.
     */
    private val values = HashMap<EGLContext, T>()

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = synchronized(values) {
      val context = EGL14.eglGetCurrentContext()
      // On a miss, the initializer runs on the calling thread under the lock and its result is
      // stored for that context.
      if (context in values) values.getValue(context) else initializer().also { values[context] = it }
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
      // Keyed by the context current at the time of the call; with no current context, the key is
      // EGL_NO_CONTEXT.
      synchronized(values) { values[EGL14.eglGetCurrentContext()] = value }
    }
  }
}
