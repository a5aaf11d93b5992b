/*
 * Stand-in for the gradient helpers of the AAChartCore-Kotlin chart library (not served).
 */
package com.github.aachartmodel.aainfographics.aatools

enum class AALinearGradientDirection { ToTop, ToBottom, ToLeft, ToRight }

object AAGradientColor {
    /** The gradient as the chart model keeps it: its direction and its stops. */
    fun linearGradient(direction: AALinearGradientDirection, stops: Array<Array<Any>>): Map<String, Any> =
        mapOf("direction" to direction, "stops" to stops)
}
