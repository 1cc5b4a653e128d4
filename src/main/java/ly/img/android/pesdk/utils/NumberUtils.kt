package ly.img.android.pesdk.utils

import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin

/** A max below 0 (such as the trim end -1, "to the end") limits from below only. */
fun Long.clamp(min: Long, max: Long): Long = if (max < 0) butMin(min) else butMin(min).butMax(max)
