package ch.jallevik.alpinepro.utils

import android.content.res.Resources

/**
 * Density-independent pixels to screen pixels, e.g. 160.px for a 160dp thumbnail.
 */
val Int.px: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

@JvmName("toPx")
fun Int.getPx(): Int = px

@JvmName("dpToPx")
fun getPx(dp: Int): Int = dp.px

/**
 * The number with the given count of decimals, e.g. 1523.46.format(1) is "1523.5".
 */
fun Double.format(digits: Int): String = "%.${digits}f".format(this)

@JvmName("formatNumber")
fun format(number: Double, digits: Int): String = number.format(digits)
