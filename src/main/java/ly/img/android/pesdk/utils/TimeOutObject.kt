/*
 * Debounces an object onto the main thread: every setTimeOut drops whatever the handler still
 * holds, so only the newest object reaches the callback, which is read when the delay ends.
 */
package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper

/**
 * Calls its callback on the main Looper once a time-out has passed; a new time-out replaces the
 * one pending.
 */
class TimeOutObject<T> {
  fun interface Callback<T> {
    fun onTimeOut(obj: T)
  }

  private val handler = Handler(Looper.getMainLooper())
  private var callback: Callback<T>? = null

  fun setCallback(callback: Callback<T>) = apply { this.callback = callback }

  fun setTimeOut(timeInMilliseconds: Long, obj: T) {
    handler.removeCallbacksAndMessages(null)
    handler.postDelayed({ callback?.onTimeOut(obj) }, timeInMilliseconds)
  }
}
