/*
 * Reports whether a list has been scrolled far enough down to count as moved away from the top.
 * Scroll deltas are summed. Passing threshold downward reports true, passing it upward reports
 * false, and each report resets the sum. While the first item is visible, every scroll event
 * reports false.
 */
package com.synevik.library

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class ScrollThresholdListener(
    private val threshold: Float,
    private val callback: ((Boolean) -> Unit)?
) : RecyclerView.OnScrollListener() {

    private var triggered = false

    private var accumulatedScroll = 0f

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // The cast throws unless the RecyclerView uses a LinearLayoutManager.
        val firstPosition = (recyclerView.layoutManager as LinearLayoutManager)
            .findFirstVisibleItemPosition()

        when {
            // Being at the top wins over direction and repeats the callback on every event,
            // leaving the sum as it is.
            firstPosition == 0 -> {
                triggered = false
                callback?.invoke(false)
            }
            dy > 0 -> {
                // Example: with threshold 100, downward moves of 60 and then 50 sum to 110 and
                // report true once.
                accumulatedScroll += dy

                // Report once the downward scroll exceeds the threshold
                if (accumulatedScroll > threshold) {
                    accumulatedScroll = 0f
                    triggered = true
                    callback?.invoke(true)
                }
            }
            else -> {
                // A dy of 0 also lands here. A leftover downward sum must be undone first, so from
                // 40 an upward total beyond 140 is needed.
                accumulatedScroll += dy

                if (accumulatedScroll < -threshold) {
                    triggered = false
                    callback?.invoke(false)
                    accumulatedScroll = 0f
                }
            }
        }
    }
}
