/*
 * Gives each state model its handler, which getStateModel sets. dispatchEvent before that throws,
 * because the property is lateinit.
 */
package ly.img.android.pesdk.backend.model.state.manager

/**
 * Base of the state models: each knows its StateHandler and sends its events through it.
 */
abstract class StateObservable {
  lateinit var stateHandler: StateHandler
    internal set

  protected fun dispatchEvent(eventName: String) = stateHandler.dispatchEvent(eventName)
}
