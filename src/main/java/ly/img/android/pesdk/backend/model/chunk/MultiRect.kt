/*
 * Provides a RectF with width and height properties, resizing around a pivot, and a shared pool of
 * at most 16 instances. obtain takes a pooled instance or makes a new one and sets it; recycle
 * returns it to the pool. Access to the pool is synchronized.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.PointF
import android.graphics.RectF

class MultiRect private constructor() : RectF() {
  val width: Float
    get() = width()
  val height: Float
    get() = height()

  /**
   * Resizes around the pivot, given as a fraction of the rect (0.5, 0.5 is its centre); a null pivot
   * keeps the top-left corner.
   */
  fun setSize(width: Float, height: Float, pivot: PointF?) {
    // E.g. width 100 shrunk to 50 with pivot x 0.5 moves left by 25, which keeps the centre.
    val newLeft = left + (this.width - width) * (pivot?.x ?: 0f)
    val newTop = top + (this.height - height) * (pivot?.y ?: 0f)
    set(newLeft, newTop, newLeft + width, newTop + height)
  }

  /** Hands the rect back to the pool; it must not be used afterwards. */
  fun recycle() {
    synchronized(pool) {
      // Once the pool holds 16 rects, further recycled ones are dropped for the garbage collector.
      if (pool.size < MAX_POOL_SIZE) pool.add(this)
    }
  }

  companion object {
    private const val MAX_POOL_SIZE = 16
    private val pool = ArrayList<MultiRect>()

    @JvmStatic
    fun obtain(left: Int, top: Int, right: Int, bottom: Int): MultiRect = synchronized(pool) {
      // Takes the most recently recycled rect; the coordinates are set outside the lock, on the
      // caller's own instance.
      pool.removeLastOrNull() ?: MultiRect()
    }.apply { set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat()) }

    @JvmStatic
    fun obtain(rect: MultiRect): MultiRect = obtain(0, 0, 0, 0).apply { set(rect) }
  }
}
