/*
 * Drives one GL render step. Each render retries glSetup until it returns true, then clears the
 * dirty and incomplete flags and runs doOperation. onRelease forces setup again and bumps a
 * counter, so every SetupInit value is made anew on its next read. Binding a state handler also
 * registers the operation as an event listener.
 */
package ly.img.android.pesdk.backend.operator.rox

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

abstract class RoxOperation {
  /**
   * Set by bindStateHandler; reading it before binding throws.
   */
  lateinit var stateHandler: StateHandler
    private set

  /** The display density of the state handler's context. */
  val uiDensity: Float
    get() = stateHandler.context.resources.displayMetrics.density

  /** Whether a pass may be reused while the operation is not dirty. */
  var canCache = true

  /**
   * Starts dirty so the first pass always renders.
   */
  var isDirty = true
    private set
  var isIncomplete = false
    private set

  private var isSetup = false
  /**
   * Counts releases, so a SetupInit value can tell whether it was made before the latest release.
   */
  private var releaseCount = 0

  abstract val estimatedMemoryConsumptionFactor: Float

  fun bindStateHandler(stateHandler: StateHandler) {
    this.stateHandler = stateHandler
    // Events reach the operation through the accessor for its class or nearest superclass.
    stateHandler.registerSettingsEventListener(this)
  }

  fun flagAsDirty() {
    isDirty = true
  }

  fun flagAsIncomplete() {
    isIncomplete = true
  }

  /** Returns false while the operation can't be set up yet; it is called again on the next pass. */
  protected abstract fun glSetup(): Boolean

  /** Releases the GL state: setup runs again and every SetupInit value is made anew. */
  open fun onRelease() {
    isSetup = false
    releaseCount++
  }

  protected abstract fun doOperation(requested: Requested): GlTexture?

  /** One pass: null while setup fails, else the texture of doOperation. */
  fun render(requested: Requested): GlTexture? {
    // Retried on every pass until it succeeds, without cost once isSetup is true.
    if (!isSetup) isSetup = glSetup()
    if (!isSetup) return null
    // Cleared before doOperation, so flags raised during doOperation survive to the next pass.
    isDirty = false
    isIncomplete = false
    return doOperation(requested)
  }

  /** A value made on first read, and again on the first read after onRelease. */
  class SetupInit<T>(private val init: () -> T) : ReadOnlyProperty<RoxOperation, T> {
    private var value: T? = null
    /**
     * -1 never equals releaseCount, which starts at 0, so the first read always runs init.
     */
    private var madeAtRelease = -1

    override fun getValue(thisRef: RoxOperation, property: KProperty<*>): T {
      // E.g. made at count 0; after two onRelease calls the count is 2, so the next read makes it
      // again.
      if (madeAtRelease != thisRef.releaseCount) {
        value = init()
        madeAtRelease = thisRef.releaseCount
      }
      // The cast is unchecked because T may be nullable, and a null made by init is returned as it
      // is.
      @Suppress("UNCHECKED_CAST")
      return value as T
    }
  }
}
