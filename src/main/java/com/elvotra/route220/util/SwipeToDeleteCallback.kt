/*
 * Handles left swipes on RecyclerView rows and disables dragging. While a row slides, a red strip
 * fills the space it uncovers before the row itself is drawn.
 */
package com.elvotra.route220.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows swiped to the left; the swiped row shows a red background. Subclasses decide in onSwiped
 * what the swipe deletes.
 */
abstract class SwipeToDeleteCallback(context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
    private val background = ColorDrawable(Color.parseColor("#D32F2F"))

    /**
     * Returning false refuses every move. The constructor also gives no drag directions.
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val itemView = viewHolder.itemView
        // On a left swipe dX is negative, so right + dX is the left edge of the uncovered strip.
        // For example, right 1080 and dX -200 give a strip from 880 to 1080.
        background.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
        background.draw(c)
        // Called after the background is drawn, so the shifted row is painted over the red strip.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
