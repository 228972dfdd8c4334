package com.fenladex.money.ui

/**
 * Slice colours for the pie charts. The palette length is also the most slices a chart shows
 * before the rest are merged into "others".
 */
enum class ChartTheme(private val colors: IntArray) {
    DEFAULT(intArrayOf(
            0xFF3F51B5.toInt(), 0xFFF44336.toInt(), 0xFF4CAF50.toInt(), 0xFFFF9800.toInt(),
            0xFF9C27B0.toInt(), 0xFF00BCD4.toInt(), 0xFFFFEB3B.toInt(), 0xFF795548.toInt(),
            0xFFE91E63.toInt(), 0xFF009688.toInt()));

    fun sliceColors(): IntArray = colors.copyOf()
}
