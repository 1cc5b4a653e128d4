/*
 * Creates and holds one instance of each state model and routes events.
 * registerSettingsEventListener finds a generated accessor for the listener's class, or for its
 * nearest superclass that has one. dispatchEvent delivers to every accessor that lists the name:
 * synchronously on the caller's thread, posted to the main thread, or queued on a single worker
 * thread. Names already dispatched are kept in a set shared with each accessor.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Holds one instance of each state model and delivers the events that they dispatch to the
 * registered listeners, through the generated `$<SimpleName>_EventAccessor` of each listener's class.
 */
class StateHandler(context: Context) {
  val context: Context = context.applicationContext

  /**
   * Guarded by the instance lock through getStateModel.
   */
  private val stateModels = HashMap<Class<*>, Any>()
  /**
   * Insertion order, so accessors receive events in the order their classes were first registered.
   */
  private val eventSets = LinkedHashMap<Class<*>, `$EventSet`>()
  /**
   * Concurrent because dispatchEvent writes it without the lock; each accessor sees the same live
   * set as initStates.
   */
  private val dispatchedEvents: MutableSet<String> = ConcurrentHashMap.newKeySet()
  private val mainHandler = Handler(Looper.getMainLooper())

  /** The one background thread that runs the worker-thread events, in order. */
  internal val workerThread: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "StateHandler worker").apply { isDaemon = true }
  }

  init {
    // Every new handler replaces the shared context that the decoders read.
    appContext = this.context
  }

  @Synchronized
  fun <T : Any> getStateModel(stateClass: Class<T>): T = stateClass.cast(stateModels.getOrPut(stateClass) {
    stateClass.getDeclaredConstructor().newInstance().also { (it as StateObservable).stateHandler = this }
  })

  @Synchronized
  fun registerSettingsEventListener(listener: Any) {
    // Walks up the class chain; the first class with an accessor takes the listener. If no class
    // in the chain has one, the listener is dropped.
    var type: Class<*>? = listener.javaClass
    while (type != null) {
      // Only found accessors are cached, so a class without one is looked up again on every
      // registration.
      val eventSet = eventSets[type] ?: createEventSet(type)?.also { eventSets[type] = it }
      if (eventSet != null) {
        eventSet.add(listener)
        return
      }
      type = type.superclass
    }
  }

  private fun createEventSet(type: Class<*>): `$EventSet`? = try {
    // E.g. a listener of class a.b.Foo looks for a.b.$Foo_EventAccessor.
    val accessor = Class.forName("${type.`package`?.name}.\$${type.simpleName}_EventAccessor")
    (accessor.getDeclaredConstructor().newInstance() as `$EventSet`).also {
      it.stateHandler = this
      it.initStates = dispatchedEvents
    }
  } catch (e: ClassNotFoundException) {
    null
  }

  fun dispatchEvent(eventName: String) {
    // Recorded before delivery, so accessors already see the name during their own callback.
    dispatchedEvents.add(eventName)
    // Copies the accessors under the lock but calls them outside it, so callbacks can register
    // listeners or fetch models.
    for (eventSet in synchronized(this) { eventSets.values.toList() }) {
      // A single event name can be delivered in all three ways.
      if (eventName in eventSet.synchronyEventNames) eventSet.callEvent(eventName, "")
      if (eventName in eventSet.mainThreadEventNames) mainHandler.post { eventSet.callEvent(eventName, "_MAIN_THREAD") }
      // The single thread runs worker events one at a time in dispatch order.
      if (eventName in eventSet.workerThreadEventNames) workerThread.execute { eventSet.callEvent(eventName, "_WORKER_THREAD") }
    }
  }

  companion object {
    /** The application context of the newest StateHandler, for the decoders. */
    lateinit var appContext: Context
      /**
       * Lateinit: reading it before any StateHandler exists throws.
       */
      private set
  }
}
